import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameScene {

    private static int[] scratchBuffer;

    private static int[][] bitMasks = {
        {512, 128, 2, 8},
        {16, 16, 64, 64},
        {1, 1, 1, 4},
        {2, 2, 2, 8},
        {8, 8, 8, 2},
        {128, 8, 2, 512},
        {4, 1, 1, 1},
        {256, 4, 8, 8},
    };
    private static int[][] pairTable = {
        {-1, -1}, {-1, -1}, {4600, 620}, {-1, -1}, {5200, 790},
        {-1, -1}, {3200, 1460}, {-1, -1}, {9000, 400}, {-1, -1}, {-1, -1},
    };

    public static void dispatch(int screen, int action) {
        if (action == 4) {
            return;
        }

        switch (screen) {
            case 0:
                if (action == 0) {
                    if (!GameState.dialogConfirmed) {
                        GameState.pushState(19);
                        break;
                    }
                    GameState.dialogConfirmed = false;
                    if (GameState.dialogChoice == 0) {
                        GameState.onDialogYes();
                    } else {
                        GameState.onDialogNo();
                    }
                    GameState.setState(3);
                    break;
                }
                if (action == 1 && GameState.fullRedraw) {
                    GameState.graphics.setClip(0, 0, 176, 220);
                    GameState.graphics.setColor(0);
                    GameState.graphics.fillRect(0, 0, 176, 220);
                }
                break;
            case 1:
                if (GameState.animSprite == null) {
                    GameState.animSprite = new Sprite();
                }
                if (action == 0) {
                    if (GameState.stateTimer > 54) {
                        GameState.loadFlags = 4;
                        pushCommand(25, -1);
                        pushCommand(5, -1);
                        GameState.requestResource(0, 2);
                        pushCommand(15, -1);
                        pushCommand(20, -1);
                        pushCommand(26, 2);
                        GameState.setState(9);
                    }
                    break;
                }
                if (action == 1) {
                    GameState.clearScreen(16777215);
                    GameState.splashImages[0].drawAnimFrame(GameState.graphics, 0, 0, 88, 110, 0, 0, 0);
                    break;
                }
                if (action == 2) {
                    GameState.loadTextBank(1);
                    GameState.savedSettings = new int[GameState.defaultSettings.length];
                    for (int i = 0; i < GameState.savedSettings.length; i++) {
                        int n = GameState.defaultSettings[i];
                        GameState.savedSettings[i] = n;
                    }
                    try {
                        openResource("/1");
                        GameState.splashImages[0] = loadImageData(0, true, false, 0);
                        closeResource();
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                }
                if (action == 3) {
                    GameState.splashImages[0] = null;
                    GameState.animSprite.animation = null;
                    GameState.animSprite.anim = -1;
                    GameState.animSprite.scale = 100;
                }
                break;
            case 2:
                if (action == 0) {
                    GameState.animSprite.advanceAnimation();
                    if (GameState.animSprite.isAnimationDone()) {
                        clearScene();
                        GameState.loadFlags = 131076;
                        pushCommand(24, -1);
                        pushCommand(14, 8192);
                        pushCommand(0, -1);
                        pushCommand(15, -1);
                        pushCommand(7, -1);
                        queueLevelLoad();
                        GameState.pendingAction = 5;
                        pushCommand(26, 4);
                        GameState.loadFlags = 8;
                        GameState.setState(9);
                    }
                    break;
                }
                if (action == 1) {
                    GameState.clearScreen(0);
                    GameState.animSprite.draw(false);
                    break;
                }
                if (action == 2) {
                    try {
                        openResource("/1");
                        GameState.animSprite.animation = loadImageData(1, true, false, 0);
                        closeResource();
                    } catch (Exception ex) {
                    }
                    GameState.animSprite.setAnimation(0);
                    GameState.animSprite.x = 88;
                    GameState.animSprite.y = 110;
                }
                break;
            case 3:
                switch (action) {
                    case 0:
                        if (GameState.isKeyPressed(65568)) {
                            returnToMenu();
                        }
                        break;
                    case 1: {
                        int width = GameState.fonts[0].textWidth(GameState.getText(0)) + 10;
                        if (GameState.fullRedraw) {
                            GameState.graphics.setClip(0, 0, 176, 220);
                            GameState.backgroundImage.drawFrame(GameState.graphics, 0, 88, 110, 0, 0, 0);
                            GameState.backgroundImage.drawFrame(GameState.graphics, 1, 88, 110, 0, 0, 0);
                            GameState.fullRedraw = false;
                        } else {
                            GameState.graphics.setClip(88 - (width >> 1), 180, width, 20);
                            GameState.backgroundImage.drawFrame(GameState.graphics, 0, 88, 110, 0, 0, 0);
                        }
                        drawSprite(6, 88, 190, 3, 0, 0, 3);
                        break;
                    }
                    case 2:
                        GameState.stateCounter = 0;
                        GameState.playSound(0);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (action) {
                    case 0:
                        if (--GameState.stateCounter < 0) {
                            GameState.setState(0);
                        }
                        break;
                    case 1:
                        if (GameState.fullRedraw) {
                            GameState.clearScreen(0);
                        }
                        GameState.fonts[0].setGroup(8);
                        GameState.fonts[0].drawWrappedText(GameState.graphics, GameState.getText(65638), 88, 110, 16777219, 156, 0, -1);
                        break;
                    case 2:
                        GameState.stateCounter = 30;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                if (action == 0) {
                    int previousCheats = GameState.cheatFlags;
                    GameState.updateMenuInput();
                    handleKeys();
                    if (GameState.cheatFlags != previousCheats && (GameState.cheatFlags & 8) != 0) {
                        GameState.cheatFlags &= ~4;
                        byte slot = GameState.saveData[146];
                        for (int i = 0; i < 8; i++) {
                            setBit(i, slot);
                        }
                        setSlotTimer(7, slot);
                        saveRecord();
                    }
                    if (GameState.cheatFlags != previousCheats && (GameState.cheatFlags & 0x10) != 0) {
                        GameState.cheatFlags &= ~0x10;
                        for (int i = 0; i < 8; i++) {
                            for (int j = 1; j <= 3; j++) {
                                setBit(i, j);
                            }
                        }
                        for (int j = 1; j <= 3; j++) {
                            setSlotTimer(7, j);
                            setSlotCount(1023, j);
                        }
                        saveRecord();
                    }
                    break;
                }
                if (action == 1) {
                    paintScreen();
                    break;
                }
                if (action == 2) {
                    if (GameState.backgroundImage == null) {
                        try {
                            openResource("/1");
                            GameState.backgroundImage = loadImageData(GameState.backgroundIds[0], true, true, 0);
                            closeResource();
                        } catch (Exception ex) {
                        }
                    }
                    GameState.initMenu();
                    setScreen(0);
                    GameState.fonts[0].dirty = true;
                    break;
                }
                if (action == 3) {
                    GameState.playMusic(0);
                    releaseResources();
                }
                break;
            case 7:
                if (action == 0) {
                    if (getItemType(GameState.menuIndex) == 14 && GameState.isKeyPressed(327712)
                            || getItemType(GameState.menuIndex) == 6 && GameState.isKeyPressed(131072)) {
                        popScreen();
                        break;
                    }
                    if (!GameState.isKeyPressed(8256) && !GameState.isKeyPressed(65568)) {
                        if (GameState.isKeyPressed(4112)) {
                            if (GameState.difficulty > 1) {
                                GameState.difficulty--;
                            } else {
                                GameState.difficulty = 3;
                            }
                            recalcTotals();
                            GameState.selectionChanged = true;
                            break;
                        }
                        GameState.updateMenuInput();
                        break;
                    }
                    if (GameState.difficulty < 3) {
                        GameState.difficulty++;
                    } else {
                        GameState.difficulty = 1;
                    }
                    recalcTotals();
                    GameState.selectionChanged = true;
                    break;
                }
                if (action == 1) {
                    paintScreen();
                    break;
                }
                if (action == 2) {
                    setScreen(7);
                    recalcTotals();
                    break;
                }
                if (action == 3) {
                    releaseResources();
                    GameState.bufferDirty = true;
                }
                break;
            case 9:
                try {
                    if (action == 0) {
                        if (GameState.loadingActive) {
                            if (GameState.loadStep == 0 || GameState.loadStep == GameState.loadStepCount - 1) {
                                System.gc();
                                try {
                                    Thread.sleep(30L);
                                } catch (Exception ex) {
                                }
                                BitmapFont.freeCache();
                            }
                            // one queued loading command runs per frame
                            byte command = GameState.loadCommands[GameState.loadStep];
                            int param = GameState.loadParams[GameState.loadStep];
                            GameState.loadRedrawMask |= 2;
                            if ((GameState.loadFlags & 0x10000) != 0) {
                                int startTicks = GameState.loadClock >> 8;
                                for (int ticks = ((GameState.loadClock = GameState.loadClock) >> 8) - startTicks; ticks > 0; ticks--) {
                                    GameState.animSprite.advanceAnimation();
                                }
                                if (GameState.showLoadingAnimations) {
                                    for (int i = 0; i < Sprite.activeCount; i++) {
                                        Sprite sprite;
                                        if ((sprite = Sprite.active[i]) != null) {
                                            sprite.update();
                                            if ((sprite.flags & 0x40) != 0 && (sprite.flags & 0x1000) == 0) {
                                                Sprite.activeCount--;
                                                Sprite.active[i] = Sprite.active[Sprite.activeCount];
                                                Sprite.active[Sprite.activeCount] = null;
                                                i--;
                                            }
                                        }
                                    }
                                }
                            }
                            if (hasPendingInput() && !GameState.isKeyPressed(65568)) {
                                break;
                            }
                            try {
                                switch (command) {
                                    case 0:
                                        if (GameState.backBuffer == null) {
                                            GameState.backBuffer = Image.createImage(192, 224);
                                        }
                                        if (GameState.backGraphics == null) {
                                            GameState.backGraphics = GameState.backBuffer.getGraphics();
                                        }
                                        GameState.bufferDirty = true;
                                        break;
                                    case 1:
                                        GameState.loadSection(param);
                                        break;
                                    case 3: {
                                        int layer = param >> 24;
                                        int group = param >> 16 & 0xff;
                                        GameState.tileSets[layer].setGroup(group);
                                        int length = GameState.tileMaps[layer].length;
                                        for (int i = 0; i < length; i++) {
                                            int tile;
                                            if ((tile = GameState.tileMaps[layer][i] & GameState.tileMasks[layer][2]) != GameState.tileMasks[layer][3]) {
                                                GameState.tileSets[layer].cacheGlyphs(group, tile & 0x3fff);
                                                if (GameState.levelIndex == 10 && layer == 0) {
                                                    GameState.tileSets[layer].cacheGlyphs(2, tile & 0x3fff);
                                                }
                                            }
                                        }
                                        GameState.tileSets[layer].releaseData();
                                        break;
                                    }
                                    case 4:
                                        GameState.loadTextBank(param);
                                        break;
                                    case 5:
                                        try {
                                            GameState.fonts = new BitmapFont[1];
                                            if (GameState.charMap == null) {
                                                GameState.charMap = new byte[256];
                                            }
                                            byte[] chars;
                                            int length = (chars = GameState.getText(67)).length;
                                            for (int i = 0; i < 256; i++) {
                                                GameState.charMap[i] = -1;
                                            }
                                            for (int i = 0; i < length; i++) {
                                                byte ch = chars[i];
                                                GameState.charMap[ch & 0xff] = (byte) i;
                                            }
                                            openResource("/0");
                                            GameState.fonts[0] = loadImageData(0, false, true, 8);
                                            closeResource();
                                            GameState.fonts[0].spacing = 1;
                                            GameState.fonts[0].charMap = GameState.charMap;
                                            GameState.fonts[0].init();
                                            GameState.fonts[0].setColor(-1);
                                            GameState.fonts[0].setLineHeight(GameState.fonts[0].getLineHeight() + 3);
                                            break;
                                        } catch (Exception ex) {
                                            break;
                                        }
                                    case 6: {
                                        Sprite.pendingCount = 0;
                                        Sprite.pendingList = null;
                                        Sprite.pendingIndex = 0;
                                        GameState.focusObject = null;
                                        Sprite.focusIndex = -1;
                                        Sprite.hoverIndex = -1;
                                        Sprite.frozen = false;
                                        GameState.createPlayers = GameState.player == null;
                                        for (int i = 0; i < GameState.objectSprites.length; i++) {
                                            GameState.objectSprites[i] = null;
                                        }
                                        for (int i = 0; i < GameState.objectStates.length; i++) {
                                            GameState.resetObject(i);
                                        }
                                        int index = 0;
                                        int playerCount = 0;
                                        int last = GameState.objectOffsets.length - 1;
                                        if (GameState.players == null) {
                                            GameState.players = new Sprite[2];
                                        }
                                        for (; index < last; index++) {
                                            short offset = GameState.objectOffsets[index];
                                            int length = GameState.objectOffsets[index + 1] - GameState.objectOffsets[index];
                                            short type = GameState.objectData[offset];
                                            if (Sprite.typeData[Sprite.typeOffsets[type] + 5] == 0 && GameState.createPlayers) {
                                                GameState.players[playerCount++] = new Sprite(GameState.objectData, length, offset, index);
                                            }
                                        }
                                        GameState.player = GameState.players[0];
                                        break;
                                    }
                                    case 7:
                                        GameState.levelStartTime = (int) GameState.currentTime;
                                        if (GameState.effects == null) {
                                            GameState.effects = new Sprite[50];
                                            for (int i = 0; i < GameState.effects.length; i++) {
                                                GameState.effects[i] = new Sprite();
                                            }
                                        }
                                        GameState.effectCount = 0;
                                        break;
                                    case 9: {
                                        int chunk = GameState.levelIndex + 2;
                                        GameState.chunks[chunk] = loadChunks(chunk);
                                        break;
                                    }
                                    case 10: {
                                        GameState.resetView();
                                        GameState.messageQueue = null;
                                        GameState.messageText = null;
                                        GameState.messageIndex = -1;
                                        GameState.messageTimer = 0;
                                        GameState.resetScore();
                                        GameState.setPaused(false);
                                        resetWalk();
                                        setSoftKeys(-1, -1);
                                        GameState.scrollLimit = 110;
                                        GameState.scrollOffset = 0;
                                        GameState.highlightedItem = -1;
                                        GameState.setStat(8, GameState.saveData[5 + (GameState.difficulty - 1) * 47], false);
                                        GameState.setStat(5, GameState.saveData[6 + (GameState.difficulty - 1) * 47], false);
                                        GameState.setStat(1, getUnlockMask(GameState.difficulty), false);
                                        GameState.setStat(3, GameState.getSetting(8), false);
                                        GameState.setStat(0, GameState.saveData[4 + (GameState.difficulty - 1) * 47], false);
                                        GameState.bonusCount = 0;
                                        GameState.statCounters[7] = 0;
                                        GameState.statCounters[8] = 0;
                                        GameState.statCounters[9] = 0;
                                        GameState.statCounters[10] = 0;
                                        GameState.statCounters[11] = 0;
                                        GameState.lastTrigger = -1;
                                        GameState.bufferDirty = true;
                                        GameState.spawnObjects();
                                        for (int i = 0; i < GameState.effectCount; i++) {
                                            if (GameState.effects[i] != null) {
                                                GameState.effects[i].updateTile();
                                            }
                                        }
                                        for (int i = 0; i < 2; i++) {
                                            if (GameState.players[i] != null) {
                                                GameState.players[i].updateTile();
                                            }
                                        }
                                        Sprite.spawnCounter = 0;
                                        int checkpoint;
                                        if ((checkpoint = GameState.findCheckpoint(GameState.player.getParam(0))) != -1) {
                                            GameState.restoreCheckpoint(checkpoint);
                                            GameState.checkpointRestored = true;
                                        } else {
                                            GameState.player.resetPosition();
                                        }
                                        short cameraX = GameState.player.getParam(1);
                                        short cameraY = GameState.player.getParam(2);
                                        if (cameraX != -1 && cameraY != -1) {
                                            GameState.placeCamera(cameraX, cameraY);
                                        }
                                        Sprite.collisionCount = 0;
                                        Sprite.layerMask = 7;
                                        Sprite.collisionList = null;
                                        GameState.getImage(1, 2).cacheCommon(0, 4);
                                        if (Sprite.queuedIds == null) {
                                            Sprite.queuedIds = new short[64];
                                        }
                                        if (Sprite.queuedValues == null) {
                                            Sprite.queuedValues = new int[64];
                                        }
                                        Sprite.queuedCount = 0;
                                        break;
                                    }
                                    case 11: {
                                        GameState.levelBuffer = readEntry(6);
                                        byte count;
                                        for (int i = 0; i < GameState.levelBuffer.length; i += count << 1) {
                                            count = GameState.levelBuffer[i++];
                                            int entryPos = i;
                                            short type;
                                            if ((type = (short) ((GameState.levelBuffer[entryPos] & 0xff) + (GameState.levelBuffer[entryPos + 1] << 8))) != 2001
                                                    && type != 2000 && type != 2002) {
                                                if (type != 83 && type != 2 && type != 82) {
                                                    int imageId;
                                                    if (type == 15) {
                                                        imageId = GameState.playerImageIds[0];
                                                    } else {
                                                        imageId = Sprite.typeData[Sprite.typeOffsets[type] + 2];
                                                    }
                                                    if (imageId >= 0) {
                                                        GameState.requestResource(imageId, Sprite.typeData[Sprite.typeOffsets[type] + 3]);
                                                    }
                                                } else {
                                                    int paramPos = i + 14 + (Sprite.getParamCount(type) << 1);
                                                    short target = (short) ((GameState.levelBuffer[paramPos] & 0xff) + (GameState.levelBuffer[paramPos + 1] << 8));
                                                    if (type == 2) {
                                                        if ((short) ((GameState.levelBuffer[paramPos - 2] & 0xff)
                                                                + (GameState.levelBuffer[paramPos - 1] << 8)) == 4) {
                                                            Sprite.exitTarget = target;
                                                        } else {
                                                            Sprite.entryTarget = target;
                                                        }
                                                    }
                                                    if (target >= 0) {
                                                        for (int j = 0; j < GameState.imageRanges.length; j++) {
                                                            if (target < GameState.imageRanges[j]) {
                                                                GameState.requestResource(target - GameState.imageRanges[j - 1], j + 2 - 1);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        Sprite.zoneCount = 0;
                                        Sprite.boxCount = 0;
                                        Sprite.pathCount = 0;
                                        GameState.regionCount = 0;
                                        GameState.linkCount = 0;
                                        GameState.markerCount = 0;
                                        int pos = 0;
                                        int objectCount = 0;
                                        int dataLength = 0;
                                        while (pos < GameState.levelBuffer.length) {
                                            byte fieldCount = GameState.levelBuffer[pos++];
                                            short[] params = GameState.objectParams;
                                            short type = (short) ((GameState.levelBuffer[pos++] & 0xff) + (GameState.levelBuffer[pos++] << 8));
                                            params[0] = type;
                                            if (type != 2001 && type != 2000 && type != 2002) {
                                                for (int j = 1; j < fieldCount; j++) {
                                                    GameState.objectParams[j] = (short) ((GameState.levelBuffer[pos++] & 0xff) + (GameState.levelBuffer[pos++] << 8));
                                                }
                                                objectCount++;
                                                dataLength += fieldCount;
                                                if (type == 2) {
                                                    GameState.writeIntro(type, GameState.objectParams[8]);
                                                    continue;
                                                }
                                                GameState.writeIntro(type, 0);
                                                continue;
                                            }
                                            for (int j = 1; j < fieldCount; j++) {
                                                GameState.objectParams[j] = (short) ((GameState.levelBuffer[pos++] & 0xff) + (GameState.levelBuffer[pos++] << 8));
                                            }
                                            if (type == 2001) {
                                                Sprite.addTriggerZone(GameState.objectParams[2], GameState.objectParams[3], GameState.objectParams[4],
                                                        GameState.objectParams[5], GameState.objectParams[6], GameState.objectParams[1]);
                                                continue;
                                            }
                                            if (type == 2000) {
                                                Sprite.addTriggerBox(GameState.objectParams[2], GameState.objectParams[3], GameState.objectParams[4],
                                                        GameState.objectParams[5], GameState.objectParams[1]);
                                                continue;
                                            }
                                            if (type == 2002) {
                                                Sprite.addTriggerPath(GameState.objectParams[2], GameState.objectParams[3], GameState.objectParams[4],
                                                        GameState.objectParams[5], GameState.objectParams[6], GameState.objectParams[7],
                                                        GameState.objectParams[8], GameState.objectParams[9], GameState.objectParams[10],
                                                        GameState.objectParams[1]);
                                            }
                                        }
                                        GameState.objectStatus = new byte[objectCount];
                                        GameState.objectOffsets = new short[objectCount + 1];
                                        GameState.objectData = new short[dataLength];
                                        GameState.objectFlags = new byte[objectCount];
                                        GameState.objectKinds = new short[objectCount];
                                        GameState.objectTimes = new long[objectCount];
                                        for (int i = 0; i < objectCount; i++) {
                                            GameState.objectTimes[i] = -1L;
                                        }
                                        int readPos = 0;
                                        int objectIndex = 0;
                                        int dataPos = 0;
                                        GameState.objectSprites = new Sprite[objectCount];
                                        GameState.objectStates = new short[objectCount][4];
                                        while (readPos < GameState.levelBuffer.length) {
                                            byte fieldCount = GameState.levelBuffer[readPos++];
                                            short type;
                                            if ((type = (short) ((GameState.levelBuffer[readPos++] & 0xff) + (GameState.levelBuffer[readPos++] << 8))) != 2001
                                                    && type != 2000 && type != 2002) {
                                                GameState.objectOffsets[objectIndex] = (short) dataPos;
                                                GameState.objectData[dataPos++] = type;
                                                for (int j = 1; j < fieldCount; j++) {
                                                    GameState.objectData[dataPos++] = (short) ((GameState.levelBuffer[readPos++] & 0xff) + (GameState.levelBuffer[readPos++] << 8));
                                                }
                                                GameState.objectKinds[objectIndex] = GameState.objectData[GameState.objectOffsets[objectIndex] + 1];
                                                objectIndex++;
                                                continue;
                                            }
                                            readPos += fieldCount - 1 << 1;
                                        }
                                        GameState.objectOffsets[objectIndex] = (short) dataPos;
                                        GameState.levelBuffer = null;
                                        break;
                                    }
                                    case 12: {
                                        byte[] data = readEntry(7);
                                        GameState.scriptCursor = 0;
                                        GameState.activeScript = -1;
                                        int pos = 0;
                                        pos++;
                                        short scriptCount;
                                        GameState.scripts = new byte[scriptCount = (short) data[0]][][];
                                        GameState.scriptIds = new short[scriptCount];
                                        GameState.scriptEntryOffsets = new int[scriptCount][];
                                        GameState.scriptParams = new int[scriptCount][];
                                        for (int i = 0; i < scriptCount; i++) {
                                            GameState.scriptIds[i] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            byte pageCount = data[pos++];
                                            pos += 2;
                                            GameState.scripts[i] = new byte[pageCount][];
                                            GameState.scriptEntryOffsets[i] = new int[pageCount];
                                            GameState.scriptParams[i] = new int[pageCount];
                                            for (int j = 0; j < pageCount; j++) {
                                                int start = pos;
                                                byte pageType = data[pos++];
                                                pos++;
                                                switch (pageType) {
                                                    case 2: {
                                                        int value = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                                        GameState.scriptParams[i][j] = value;
                                                        pos += 2;
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                                short commandCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                                pos += 2;
                                                int entry = pos;
                                                for (int k = 0; k < commandCount; k++) {
                                                    pos += 2;
                                                    byte opCount = data[pos++];
                                                    for (int m = 0; m < opCount; m++) {
                                                        int op;
                                                        if ((op = data[pos++] & 0xff) >= 100) {
                                                            pos += getOpcodeSize(op);
                                                        } else {
                                                            switch (op) {
                                                                case 11:
                                                                case 12:
                                                                case 21:
                                                                case 31:
                                                                case 41:
                                                                    pos += 2;
                                                                    pos += 2;
                                                                    break;
                                                                case 13:
                                                                    pos++;
                                                                    pos += 2;
                                                                    pos += 2;
                                                                    break;
                                                                case 22:
                                                                case 32:
                                                                case 42:
                                                                    pos++;
                                                                    break;
                                                                case 23:
                                                                case 24:
                                                                case 43:
                                                                case 44:
                                                                    pos += 4;
                                                                    break;
                                                                case 34:
                                                                case 35:
                                                                case 36:
                                                                    pos += ((op - 34) % 3 + 1 << 1) + 2;
                                                                    break;
                                                                case 37:
                                                                case 38:
                                                                case 39:
                                                                    pos += (op - 34) % 3 + 1 << 1;
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                }
                                                int size = pos - start;
                                                GameState.scripts[i][j] = new byte[size + 2];
                                                GameState.scriptEntryOffsets[i][j] = entry - start;
                                                System.arraycopy(data, start, GameState.scripts[i][j], 0, size);
                                                GameState.scripts[i][j][size] = (byte) GameState.scriptEntryOffsets[i][j];
                                                GameState.scripts[i][j][size + 1] = (byte) (GameState.scriptEntryOffsets[i][j] >> 8);
                                            }
                                        }
                                        GameState.scriptStates = new short[scriptCount];
                                        GameState.scriptsRunning = false;
                                        for (int i = 0; i < GameState.scriptStates.length; i++) {
                                            GameState.scriptStates[i] = -1;
                                        }
                                        GameState.scriptTimer = 0;
                                        for (int i = 0; i < GameState.scriptIds.length; i++) {
                                            byte[][] pages = GameState.scripts[i];
                                            for (int j = 0; j < pages.length; j++) {
                                                byte[] page = pages[j];
                                                GameState.scriptEntryOffsets[i][j] = (page[page.length - 2] & 0xff)
                                                        + ((page[page.length - 1] & 0xff) << 8);
                                            }
                                        }
                                        break;
                                    }
                                    case 14: {
                                        int groupMask = param;
                                        try {
                                            openResource("/16");
                                            for (int i = 0; i < GameState.soundDefs.length; i++) {
                                                if (GameState.soundDefs[i] != -1) {
                                                    int groups = GameState.soundDefs[i] >> 16 & 0xffff;
                                                    int soundId = GameState.soundDefs[i] & 0xff;
                                                    if ((groups & groupMask) != 0 && soundId != 255) {
                                                        if (GameState.soundIndex.get(new Integer(soundId)) == null) {
                                                            int slot = 0;
                                                            if (soundId >= 0) {
                                                                for (; GameState.soundData[slot] != null; slot++) {}
                                                                GameState.soundData[slot] = readEntry(soundId);
                                                                GameState.soundIds[slot] = soundId;
                                                                GameState.soundIndex.put(new Integer(soundId), new Integer(slot));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            closeResource();
                                            break;
                                        } catch (Exception ex) {
                                            break;
                                        }
                                    }
                                    case 15:
                                        GameState.resetInput();
                                        GameState.resetEvents();
                                        GameState.resetHud();
                                        break;
                                    case 16:
                                        renderScreen(param);
                                        break;
                                    case 17:
                                        loadBanks(GameState.levelIndex);
                                        break;
                                    case 18:
                                        buildShades();
                                        break;
                                    case 19: {
                                        int layer = param >> 24;
                                        int imageId = param & 0xffff;
                                        int group = param >> 16 & 0xff;
                                        if (GameState.tileSets[layer] == null) {
                                            GameState.tileSets[layer] = loadImageData(imageId, false, true, group);
                                            GameState.tileSets[layer].setGroup(group);
                                        }
                                        break;
                                    }
                                    case 20:
                                        GameState.prepareHud();
                                        break;
                                    case 22:
                                        GameState.playMusic(-1);
                                        GameState.pendingSound = -1;
                                        GameState.playSound(0);
                                        break;
                                    case 23:
                                        popScreen();
                                        break;
                                    case 24:
                                        GameState.soundPlayers = new Player[1];
                                        GameState.soundStates = new int[1];
                                        GameState.soundVolumes = new int[1];
                                        GameState.soundLoops = new int[1];
                                        GameState.soundPriorities = new int[1];
                                        GameState.soundTimes = new int[1];
                                        GameState.soundDurations = new int[1];
                                        GameState.soundCapacity = 39;
                                        GameState.soundIndex = new Hashtable<>(GameState.soundCapacity);
                                        GameState.soundData = new byte[GameState.soundCapacity][];
                                        GameState.soundIds = new int[GameState.soundCapacity];
                                        GameState.soundBusy = false;
                                        break;
                                    case 25:
                                        loadTables();
                                        break;
                                    case 26:
                                        GameState.setState(param);
                                        break;
                                    case 27:
                                        GameState.refreshSound();
                                        break;
                                    case 28:
                                        GameState.flushInput();
                                        GameState.setState(param);
                                        break;
                                    default:
                                        break;
                                }
                            } catch (Exception ex) {
                            }
                            GameState.loadStep++;
                            if (hasPendingInput()) {
                                GameState.loadRedrawMask = 3;
                            }
                        }
                        break;
                    }
                    if (action == 1) {
                        GameState.loadingActive = true;
                        GameState.graphics.setClip(0, 0, 176, 220);
                        if ((GameState.loadFlags & 8) != 0) {
                            GameState.clearScreen(0);
                            GameState.animSprite.draw(false);
                        }
                        if ((GameState.loadFlags & 0x10) != 0) {
                            if (GameState.backgroundImage != null) {
                                GameState.backgroundImage.setGroup(0);
                                GameState.backgroundImage.drawFrame(GameState.graphics, 0, 88, 110, 0, 0, 0);
                                GameState.backgroundImage.drawFrame(GameState.graphics, 1, 88, 110, 0, 0, 0);
                            } else {
                                GameState.graphics.setColor(-3153872);
                                GameState.graphics.fillRect(0, 0, 176, 220);
                            }
                        }
                        if ((GameState.loadFlags & 1) != 0) {
                            if ((GameState.loadRedrawMask & 1) != 0) {
                                GameState.graphics.setClip(0, 0, 176, 190);
                                if (GameState.backgroundImage != null) {
                                    GameState.backgroundImage.setGroup(1);
                                    GameState.backgroundImage.drawFrame(GameState.graphics, 0, 88, 110, 0, 0, 0);
                                } else {
                                    drawBackground(GameState.graphics, 0, 8);
                                }
                            }
                            if ((GameState.loadRedrawMask & 2) != 0) {
                                GameState.graphics.setClip(0, 190, 176, 30);
                                if (GameState.backgroundImage != null) {
                                    GameState.backgroundImage.setGroup(1);
                                    GameState.backgroundImage.drawFrame(GameState.graphics, 0, 88, 110, 0, 0, 0);
                                } else {
                                    drawBackground(GameState.graphics, 0, 8);
                                }
                            }
                        } else if ((GameState.loadFlags & 2) != 0 && (GameState.loadFlags & 1) != 0) {
                            fillGradient(GameState.graphics, 0, 0, 176, 220, -16777216, -16777216, false, false);
                        }
                        GameState.graphics.setClip(0, 0, 176, 220);
                        if ((GameState.loadFlags & 0x100) != 0 && (GameState.loadRedrawMask & 1) != 0) {
                            GameState.getImage(1, 2).drawFrame(GameState.graphics, 41, 0, 0, 0, 0, 0);
                            BitmapFont font = GameState.fonts[0];
                            font.setGroup(6);
                            int textId = 65556 + GameState.levelIndex;
                            font.drawText(GameState.graphics, GameState.getText(textId), 88, 10, 17);
                            if (GameState.showLoadingAnimations) {
                                GameState.drawLoadingSprites();
                            }
                        }
                        if ((GameState.loadRedrawMask & 2) != 0) {
                            if (hasPendingInput()) {
                                GameState.getImage(1, 2).drawFrame(GameState.graphics, 3, 0, 207, 0, 0, 0);
                                drawSprite(6, 88, 216, 3, 0, 0, 6);
                            } else {
                                drawBar(15, 195, 146, 5, GameState.loadStepCount - 1, GameState.loadStep, 16711680, 16777215);
                            }
                        }
                        if (GameState.loadStep >= 2) {
                            GameState.loadRedrawMask = 0;
                        }
                        break;
                    }
                    if (action == 2) {
                        GameState.loadingActive = false;
                        Sprite.clearAll();
                        GameState.loadStep = 0;
                        if ((GameState.loadFlags & 8) != 0) {
                            try {
                                if (GameState.animSprite.animation == null) {
                                    openResource("/1");
                                    GameState.animSprite.animation = loadImageData(1, true, false, 0);
                                    closeResource();
                                }
                            } catch (Exception ex) {
                            }
                            GameState.animSprite.setAnimation(0);
                            GameState.animSprite.x = 88;
                            GameState.animSprite.y = 110;
                        }
                        GameState.randomSeed = Math.abs(GameState.randomSeed = (int) GameState.currentTime);
                        GameState.loadRedrawMask = 3;
                        GameState.showLoadingAnimations = false;
                        if ((GameState.loadFlags & 0x100) != 0) {
                            GameState.showLoadingAnimations = true;
                            drawLayer();
                        }
                        break;
                    }
                    if (action == 3) {
                        Sprite.clearAll();
                        GameState.loadStepCount = 0;
                        if ((GameState.loadFlags & 0x10000) != 0 || (GameState.loadFlags & 8) != 0) {
                            GameState.animSprite.animation = null;
                            GameState.animSprite.anim = -1;
                        }
                        GameState.loadRedrawMask = 0;
                        break;
                    }
                    if (action == 5) {
                        if ((GameState.loadFlags & 4) != 0) {
                            GameState.loadFlags |= 1;
                        }
                        GameState.loadRedrawMask = 3;
                    }
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 10:
                handleScreen10(action);
                break;
            case 13:
                switch (action) {
                    case 0:
                        if (GameState.isKeyPressed(32)) {
                            popScreen();
                        }
                        break;
                    case 1:
                        GameState.clearScreen(0);
                        GameState.fonts[0].setGroup(8);
                        GameState.fonts[0].drawText(GameState.graphics, GameState.getText(45), 88, 40, 3);
                        GameState.fonts[0].setGroup(8);
                        GameState.fonts[0].drawWrappedText(GameState.graphics, GameState.getText(47), 88, 105, 16777219, 166, 0, -1);
                        GameState.fonts[0].setGroup(8);
                        GameState.fonts[0].drawWrappedText(GameState.graphics, GameState.getText(46), 88, 145, 16777219, 166, 0, -1);
                        drawSprite(6, 88, 215, 33, 0, 0, 3);
                        break;
                    case 2:
                        setBit(0, 3);
                        if (GameState.settingsChanged) {
                            GameState.applySettings();
                            saveSettings();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                GameState.stateCounter++;
                switch (action) {
                    case 0:
                        switch (GameState.storyStep) {
                            case 0:
                                if (GameState.isAnyKeyPressed() && GameState.stateCounter > 24 || GameState.stateCounter > 60) {
                                    GameState.storyStep++;
                                    if (GameState.saveData[146] == 2 && !hasBit(0, 3)) {
                                        GameState.pushState(13);
                                    } else {
                                        GameState.storyStep++;
                                    }
                                }
                                break;
                            case 1:
                                GameState.storyStep++;
                                break;
                            case 2:
                                GameState.storyStep++;
                                GameState.pushState(23);
                                break;
                            case 3:
                                GameState.storyStep++;
                                GameState.pushState(7);
                                break;
                            case 4:
                                GameState.fonts[0].dirty = true;
                                GameState.storyStep++;
                                GameState.advanceStory();
                                break;
                            case 5:
                                GameState.storyStep++;
                                break;
                            case 6:
                                returnToMenu();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        switch (GameState.storyStep) {
                            case 0:
                                GameState.clearScreen(0);
                                GameState.fonts[0].setGroup(8);
                                GameState.fonts[0].drawWrappedText(GameState.graphics, GameState.getText(44), 88, 110, 3, 176, 0, -1);
                                break;
                            case 5:
                                if (GameState.backgroundImage == null) {
                                    GameState.graphics.setColor(-3153872);
                                    GameState.graphics.fillRect(0, 0, 176, 220);
                                    break;
                                }
                                GameState.backgroundImage.drawFrame(GameState.graphics, 0, 88, 110, 0, 0, 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2: {
                        GameState.playMusic(-1);
                        GameState.storyStep = 0;
                        GameState.stateCounter = 0;
                        byte slot = GameState.saveData[146];
                        GameState.saveData[147] |= 1 << slot;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 15:
                if (action == 0) {
                    if (!GameState.dialogConfirmed) {
                        if (GameState.stateTimer >= 60 || GameState.isAnyKeyPressed()) {
                            Sprite.clearAll();
                            GameState.fullRedraw = true;
                            GameState.pushState(19);
                        }
                        Sprite.tickEffect(11);
                        break;
                    }
                    GameState.dialogConfirmed = false;
                    if (GameState.dialogChoice == 0) {
                        resetAll();
                        clearScene();
                        GameState.resetInput();
                        GameState.savedProgress = null;
                        restartLevel();
                        break;
                    }
                    GameState.menuSelection = 0;
                    resetAll();
                    returnToMenu();
                    break;
                }
                if (action == 1) {
                    GameState.clearScreen(0);
                    if (!GameState.drawingUnderlay && !GameState.dialogConfirmed) {
                        byte[] text = GameState.getText(65640);
                        GameState.fonts[0].setGroup(3);
                        GameState.fonts[0].drawText(GameState.graphics, text, 88, 55, 17);
                        if (GameState.player.state == 0) {
                            GameState.player.animation.drawAnimFrame(GameState.graphics, 51, 0, 88, 165, 0, 0, 0);
                            Sprite.drawEffect(11);
                        }
                    }
                    break;
                }
                if (action == 2) {
                    setSlotFlags(2, GameState.saveData[146]);
                    GameState.pendingAction = 21;
                    GameState.dialogConfirmed = false;
                }
                break;
            case 16:
                if (action == 0) {
                    if (GameState.redrawFrames > 0) {
                        GameState.fullRedraw = true;
                        GameState.redrawFrames--;
                    }
                    GameState.updateMenuInput();
                    handleKeys();
                    break;
                }
                if (action == 1) {
                    if (GameState.fullRedraw) {
                        GameState.graphics.setClip(0, 0, 176, 220);
                        GameState.highlightedItem = -1;
                        drawBackdrop();
                        drawScene(GameState.getViewX(), GameState.getViewY(0, true));
                        drawEntities();
                        drawEffects();
                        if (GameState.gameMode != 3) {
                            drawOverlay();
                        }
                    }
                    if (!GameState.drawingUnderlay) {
                        paintScreen();
                    }
                    break;
                }
                if (action == 2) {
                    GameState.redrawFrames = 2;
                    setScreen(1);
                    GameState.scriptsRunning = true;
                    GameState.playMusic(0);
                    break;
                }
                if (action == 3) {
                    GameState.initMenu();
                    releaseResources();
                    GameState.restoreGame();
                    markDirty();
                    if (GameState.pendingSound != -1) {
                        GameState.playSound(GameState.pendingSound);
                    }
                    GameState.backGraphics.setClip(0, 0, 192, 224);
                    break;
                }
                if (action == 5) {
                    GameState.redrawFrames = 2;
                    GameState.playMusic(-1);
                    setScreen(1);
                    GameState.menuSelection = 0;
                }
                break;
            case 17:
                handleScreen17(action);
                break;
            case 18:
                GameState.handleScreen18(action);
                break;
            case 19:
                if (action == 0) {
                    if (GameState.isKeyPressed(327712)) {
                        GameState.playSound(27);
                        GameState.dialogChoice = GameState.menuSelection;
                        popScreen();
                        if (GameState.dialogChoice != 0) {
                            GameState.stateTimer = 0;
                            break;
                        }
                        switch (GameState.pendingAction) {
                            case 4:
                                GameState.setState(12);
                                break;
                            case 6:
                                GameState.menuSelection = 0;
                                resetAll();
                                returnToMenu();
                                break;
                            case 7:
                                resetRecord(false);
                                saveRecord();
                                GameState.pushState(22);
                                break;
                            case 21:
                                restartLevel();
                                break;
                            case 23:
                                resetRecord(false);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    GameState.updateMenuInput();
                    break;
                }
                if (action == 1) {
                    if (GameState.fullRedraw) {
                        GameState.drawingUnderlay = true;
                        dispatch(GameState.stateStack[GameState.stateDepth], 1);
                        GameState.drawingUnderlay = false;
                    }
                    paintScreen();
                    break;
                }
                if (action == 2) {
                    setScreen(4);
                    break;
                }
                if (action == 3) {
                    GameState.dialogConfirmed = true;
                    releaseResources();
                    break;
                }
                if (action == 5) {
                    GameState.menuSelection = 1;
                    GameState.fullRedraw = true;
                }
                break;
            case 20:
                handleScreen20(action);
                break;
            case 21:
                if (action == 0) {
                    GameState.updateMenuInput();
                    if (GameState.isKeyPressed(327712)) {
                        GameState.backgroundImage = null;
                        GameState.levelIndex = GameState.menuSelection;
                        popScreen();
                        GameState.beginLevel(GameState.levelIndex);
                        break;
                    }
                    if (GameState.isKeyPressed(131072)) {
                        popScreen();
                    }
                    break;
                }
                if (action == 1) {
                    paintScreen();
                    break;
                }
                if (action == 2) {
                    setScreen(2);
                    GameState.menuSelection = 0;
                    for (int i = 7; i >= 0; i--) {
                        if (!hasBit(i, GameState.difficulty)) {
                            GameState.itemFlags[i] |= 2;
                        } else if (i == -1 && getUnlockMask(GameState.difficulty) != 1023) {
                            GameState.itemFlags[i] = 1;
                        } else if (GameState.menuSelection == 0) {
                            GameState.menuSelection = i;
                        }
                    }
                    break;
                }
                if (action == 3) {
                    releaseResources();
                }
                break;
            case 22:
                if (action == 0) {
                    GameState.updateMenuInput();
                    if (GameState.isKeyPressed(131072)) {
                        popScreen();
                        break;
                    }
                    if (GameState.isKeyPressed(327712)) {
                        BitmapFont.clearCache();
                        boolean chooseLevel = GameState.menuItemIds[GameState.menuItems[GameState.stateDepth]] == 65539;
                        GameState.difficulty = GameState.menuSelection + 1;
                        if (chooseLevel) {
                            GameState.pushState(21);
                            break;
                        }
                        GameState.backgroundImage = null;
                        startLevel(GameState.difficulty);
                        GameState.beginLevel(0);
                    }
                    break;
                }
                if (action == 1) {
                    paintScreen();
                    break;
                }
                if (action == 2) {
                    setScreen(6);
                    break;
                }
                if (action == 3) {
                    GameState.difficulty = GameState.menuSelection + 1;
                    releaseResources();
                }
                break;
            case 23:
                handleScreen23(action);
                break;
            case 24:
                if (action == 0) {
                    if (GameState.isKeyPressed(131072)) {
                        popScreen();
                        break;
                    }
                    GameState.updateMenuInput();
                    handleKeys();
                    break;
                }
                if (action == 1) {
                    paintScreen();
                    break;
                }
                if (action != 5) {
                    if (action == 2) {
                        setScreen(3);
                        break;
                    }
                    if (action == 3) {
                        GameState.highlightedItem = -1;
                        releaseResources();
                        markDirty();
                        saveSettings();
                        GameState.bufferDirty = true;
                    }
                }
                break;
            case 26:
                handleScreen26(action);
                break;
            default:
                break;
        }
        if (action == 2) {
            GameState.fullRedraw = true;
        }
    }
}
