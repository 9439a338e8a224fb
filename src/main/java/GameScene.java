import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScene {

    private static final int SELECTED_GRAPH = 0;

    private static int animStep = 2;

    private static int[] tempValues;

    private static int[][] bitMasks = {
        {0x0200, 0x0080, 0x0002, 0x0008}, {0x0010, 0x0010, 0x0040, 0x0040}, {0x0001, 0x0001, 0x0001, 0x0004}, {0x0002, 0x0002, 0x0002, 0x0008}, {0x0008, 0x0008, 0x0008, 0x0002}, {0x0080, 0x0008, 0x0002, 0x0200}, {0x0004, 0x0001, 0x0001, 0x0001}, {0x0100, 0x0004, 0x0008, 0x0008}
    };
    private static int[][] pairTable = {
        {-1, -1}, {-1, -1}, {4600, 620}, {-1, -1}, {5200, 790}, {-1, -1}, {3200, 1460}, {-1, -1}, {9000, 400}, {-1, -1}, {-1, -1}
    };

    private static void waitForGc() {
        long freeMemory = Runtime.getRuntime().freeMemory();
        Runtime.getRuntime().gc();

        try {
            Thread.sleep(30);
        } catch (Exception e) {
        }

        int i = 0;
        while (i < 10) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < freeMemory) {
                break;
            }
            i++;
        }
    }

    private static void pushCommand(int command, int id) {
        GameState.commandTypes[GameState.commandCount] = (byte) command;                // 压入命令（重要）
        GameState.commandArgs[GameState.commandCount] = id;
        GameState.commandCount++;
    }

    private static boolean hasPendingInput() {
        return (GameState.stateFlags & 0x200) != 0
                && GameState.commandIndex + 1 == GameState.commandCount;
    }

    /**
     * Draws the splash image into the buffer. Flag 2 loads the text bank before the image is loaded,
     * flag 1 frees the image afterwards.
     */
    private static void renderScreen(int flags) {
        if (GameState.splashImage == null) {
            BitmapFont.clearCache();
            if (flags != -1) {
                if ((flags & 2) != 0) {
                    GameState.loadTextBank(1);
                }
            }
            GameState.splashImage = loadImageData(GameState.splashImageIds[SELECTED_GRAPH], true, true, 0);
        }

        GameState.splashImage.setGroup(1);
        GameState.splashImage.drawChar(GameState.bufferGraphics, 0, 88, 110, 0, 0, 0);
        BitmapFont.clearCache();
        GameState.splashImage.setGroup(0);

        if (flags != -1) {
            if ((flags & 1) != 0) {
                GameState.splashImage = null;
            }
        }
    }

    private static void drawFusionOverlays(int teamId, int unitIndex, int drawX, int drawY, int fusionType, int currentIndex, int progress) {
        int blinkToggle;

        if ((blinkToggle = GameState.frameCounter % 12) < 6) {
            GameState.fonts[currentIndex].setGroup(progress);
            GameState.fonts[currentIndex].drawString(GameState.graphics, GameState.getText(0), 88, drawX, drawY);
        }
    }

    private static void drawBar(int startX, int startY, int width, int height, int maxValue, int currentValue, int pixelOffset, int pixelWidth) {
        if (currentValue > maxValue) {
            currentValue = maxValue;
        } else if (currentValue < 0) {
            currentValue = 0;
        }
        int amplitude = (width << 8) / maxValue * currentValue;

        GameState.graphics.setClip(startX, startY, width + 2, height + 2);
        GameState.graphics.setColor(pixelOffset);
        GameState.graphics.fillRect(startX + 1, startY, amplitude >> 8, height);
        GameState.graphics.setColor(pixelWidth);
        GameState.graphics.drawRect(startX, startY, width, height);
    }

    // values of 3 or less make the bar blink towards red
    private static void drawMeter(int spot, int x, int y, int t, int num, int amount) {
        int[] c = {
            0, 0xd45a04, 0xfcc204, 0xfcfe0c, 0x54525c, 0x54525c, 0x747664
        };
        int cycle;
        if (amount <= 3) {
            cycle = (int) (System.currentTimeMillis() % 500);
            if (cycle > 250) {
                cycle = 500 - cycle;
            }
            for (int i = 2; i <= 3; i++) {
                int red = c[i] >> 16 & 0xff;
                int green = c[i] >> 8 & 0xff;
                int blue = c[i] & 0xff;
                c[i] = red + ((0xff - red << 12) * cycle / 250 >> 12) << 16
                        | green + ((0 - green << 12) * cycle / 250 >> 12) << 8
                        | blue + ((0 - blue << 12) * cycle / 250 >> 12);
            }
        }

        GameState.graphics.setClip(49, 204, 0x5f, 0xd);
        GameState.graphics.setColor(c[0]);
        GameState.graphics.fillRect(49, 204, 0x5f, 0xc);

        if (amount < 0) {
            amount = 0;
        }

        int fx = 0x5a00 / num * amount >> 8;
        GameState.graphics.setColor(c[1]);
        GameState.graphics.fillRect(51, 206, fx + 1, 8);
        GameState.graphics.setColor(c[2]);
        GameState.graphics.fillRect(52, 207, fx - 1, 6);
        GameState.graphics.setColor(c[3]);
        GameState.graphics.fillRect(52, 207, fx - 1, 1);

        int barX = fx + 51;
        int wx = 90 - fx;
        if (num != amount) {
            --barX;
            ++wx;

            GameState.graphics.setColor(c[4]);
            GameState.graphics.fillRect(barX, 206, 2, 8);
            barX += 2;
            wx -= 2;
            GameState.graphics.setColor(c[5]);
            GameState.graphics.fillRect(barX, 206, wx, 2);
            GameState.graphics.setColor(c[6]);
            GameState.graphics.fillRect(barX, 208, wx, 6);
        }
    }

    private static void drawLayer() {
        int background = (GameState.levelLayouts[GameState.currentLevel] == -1) ? GameState.randomLayouts[GameState.randomLayoutIndex = ((GameState.random(GameState.randomLayouts.length)))] : GameState.levelLayouts[GameState.currentLevel];
        int[] grid = GameState.layoutImages[background];
        for (int i = 0, j = grid.length; i < j; i += 5) {
            Sprite.drawImage(GameState.getImage(grid[i], grid[i + 1]), grid[i + 2], (grid[i + 3]), (grid[i + 4]), 1, 0x20000, 0);
        }
    }

    static void drawIcons() {
        Sprite.setDrawMode(1);
        int icons = (GameState.levelLayouts[GameState.currentLevel] == -1) ? GameState.randomLayouts[GameState.randomLayoutIndex] : GameState.levelLayouts[GameState.currentLevel];
        int[] grid = GameState.layoutTexts[icons];
        int off;
        for (int i = 0, j = grid.length; i < j; i += 3) {
            off = 156;
            if (grid[i] >= 0x10060 && grid[i] <= 0x10065) {
                off = 116;
            }
            GameState.fonts[0].setGroup(6);
            GameState.fonts[0].drawText(GameState.graphics, GameState.getText(grid[i]), grid[i + 1], grid[i + 2], 0x1000003, off, 0, -1);
        }
    }

    /** Resets a fixed set of counters. */
    private static void resetSlots() {
        GameState.resetCounter(0, 2);
        GameState.resetCounter(0, 3);
        GameState.resetCounter(1, 2);
        GameState.resetCounter(35, 2);
        GameState.resetCounter(13, 2);
        GameState.resetCounter(14, 2);
        GameState.resetCounter(4, 2);
        GameState.resetCounter(12, 4);
        GameState.resetCounter(2, 2);
        GameState.resetCounter(20, 2);
    }

    private static void startGame() {
        GameState.stateFlags = 0x20004;
        if (initFreshState()) {
            GameState.clearScene();   //fu 清空当前场景
            GameState.refreshState();
            GameState.stateFlags = 0x10;
            resetSlots();
            GameState.refreshState();
            pushCommand(15, -1);
            pushCommand(22, -1);
            pushCommand(26, 6);
            GameState.setState(9);
        } else {
            GameState.setState(6);
        }
    }

    private static boolean initFreshState() {
        if (GameState.splashImage != null && GameState.splashImage.frames != null && GameState.splashImage.frames[SELECTED_GRAPH] != null) {
            return false;
        }
        GameState.splashImage = null;
        pushCommand(1, 1);
        pushCommand(16, -1);
        pushCommand(27, -1);
        pushCommand(14, 0x4000);
        pushCommand(14, 0x2000);
        return true;
    }

    private static void loadLevel(int levelInsertionPoint) {
        pushCommand(4, 2);
        GameState.levelStarted = false;

        Runtime.getRuntime().gc();
        try {
            Thread.sleep(30);
        } catch (Exception e) {
        }

        resetSlots();
        GameState.resetCounter(15, 2);
        GameState.stateFlags = 0x10301;

        pushCommand(1, levelInsertionPoint + 6);
        pushCommand(17, -1);
        pushCommand(18, -1);
        pushCommand(11, -1);
        pushCommand(12, -1);
        pushCommand(13, -1);
        pushCommand(27, -1);
        pushCommand(1, 15);

        int pointIndex = levelInsertionPoint << 1;
        for (int i = 0; i < 1; i++) {
            int start = GameState.levelStartPoints[pointIndex];
            int layer = GameState.levelStartPoints[pointIndex + 1];
            if (start >= 0) {
                pushCommand(19, 0 | (layer & 0xff) << 16 | start & 0xffff);
            }
        }

        pushCommand(27, -1);
        pushCommand(14, GameState.getLevelMusic(levelInsertionPoint));
        pushCommand(15, -1);
        pushCommand(9, -1);
        pushCommand(6, -1);
        pushCommand(10, -1);

        GameState.levelProgress = -1;  // no level progress yet
        pushCommand(26, 0x1a);
        GameState.levelLoaded = true;  // indicate level loaded
    }

    private static void resetAll() {
        GameState.eventId = 0;  // reset event ID
        GameState.loadFromSave = false;  // reset loader type
        GameState.riverMove = 0;  // reset river move
        resetWorld();
        stopSoundsMatching(GameState.getLevelMusic(GameState.currentLevel));

        for (int i = 0; i < 1; i++) {
            if (GameState.cache[0] != null) {
                GameState.cache[0] = null;
            }
        }
        int level = GameState.currentLevel + 2;
        if (GameState.levelResources[level] != null) {
            for (int i = 0; i < GameState.levelResources[level].length; i++) {
                GameState.levelResources[level][i] = null;
            }
            GameState.levelResources[level] = null;
        }
        waitForGc();
    }

    private static void resetWorld() {
        GameState.switchMusic(2, 0, false);

        GameState.activeSound = -1;

        GameState.eventId = 0;
        clearCurrent();
        GameState.cameraMode = 0;

        // remove all players
        if (GameState.players != null) {
            for (int i = 0; i < GameState.playerSlots.length; i++) {
                if (GameState.playerEntityIds[i] >= 0) {
                    GameState.removePlayer(i);
                }
            }
        }

        GameState.dialogActive = false;
        if (!GameState.keepMusic) {
            GameState.stopMusic(-1);
        }
        GameState.keepMusic = false;
        GameState.resetCamera();
        resetState(true);

        GameState.entryFlagChanges = null;
        GameState.entryOffsets = null;
        GameState.entryData = null;
        GameState.entrySprites = null;
        GameState.entryBounds = null;
        GameState.entryIds = null;
        GameState.entryCellMasks = null;
        GameState.tileMap = null;
        GameState.players = null;
        GameState.playerSlots = null;
        GameState.playerEntityIds = null;
        GameState.layerData = null;
        GameState.pathData = null;

        for (int i = 0; i < 2; i++) {
            GameState.backgroundLayers[i] = null;
            GameState.backgroundOffsets[i] = null;
        }

        GameState.backgroundImage = null;
        waitForGc();
    }

    /**
     * Switches to another level.
     */
    static void changeLevel(int index) {
        if (!GameState.giftUnlocked) {
            GameState.giftUnlocked = true;
            GameState.records[148] = 1;
            saveRecord();
        }
        GameState.loadFromSave = false;  // reset loader type
        GameState.riverMove = 0;  // reset river move
        GameState.eventId = 0;  // reset event ID
        if (GameState.splashImage != null && GameState.splashImage.frames != null && GameState.splashImage.frames[SELECTED_GRAPH] != null) {
            GameState.splashImage.frames[SELECTED_GRAPH] = null;
            Runtime.getRuntime().gc();
            try {
                Thread.sleep(30);
            } catch (Exception e) {
            }
        }
        try {
            for (int i = 0; i < 1; i++) {
                releasePlayer(0);
            }
        } catch (Exception e) {
        }
        stopSoundsMatching(0x4000);
        GameState.nextLevel = index;  // next level index
        resetAll();
        GameState.bufferGraphics.setColor(0xffcfe030);
        GameState.bufferGraphics.fillRect(0, 0, 0xc0, 0xe0);
        pushCommand(16, 3);
        resetSlots();
        GameState.refreshState();

        GameState.redrawAll = true;
        GameState.currentLevel = index;
        GameState.pendingScript = null;

        for (int i = 0; i < 5; i++) {
            GameState.partySlots[i] = -1;
        }
        loadLevel(GameState.currentLevel);

        GameState.setState(9);
    }

    private static void restartLevel() {
        GameState.loadFromSave = false;  // reset loader type
        GameState.riverMove = 0;  // reset river move
        GameState.eventId = 0;  // reset event ID
        resetAll();
        resetSlots();
        GameState.refreshState();
        GameState.pendingScript = null;
        resetWorld();
        renderScreen(3);
        loadLevel(GameState.currentLevel);
        GameState.setState(9);
    }

    static void clearFlags(int id, int flags) {
        int index;
        Sprite sprite;

        if ((sprite = GameState.findSprite(id)) != null) {
            sprite.flags &= ~flags;
        }

        if (id < 9999 && (index = indexOfId(id)) != -1) {
            int mask = (flags >> 4) & 0xf;

            GameState.entryFlagChanges[index] &= ~mask;
            GameState.entryFlagChanges[index] |= (mask << 4);
        }
    }

    static Sprite findActor(int id) {
        if (id <= 0) {
            return null;
        }

        int index = -1;
        Sprite sprite;

        if ((sprite = GameState.findSprite(id)) == null) {

            if ((index = indexOfId(id)) != -1) {
                sprite = createActor(id, GameState.entryOffsets[index], GameState.entryOffsets[index + 1] - GameState.entryOffsets[index], index);
            }

            if (sprite != null) {
                sprite.flags = combineMask(index, sprite.flags);
                sprite.flags |= 0x80000;
            }
        }

        return sprite;
    }

    /**
     * Creates sprites for the level entries near the camera and releases sprites that are out of range.
     */
    static void updateVisible() {
        int entityType;
        int flags;
        int repeatedDialogIndex;
        int index;
        Sprite selector;
        short[] entryEntities;
        short[] entityRectIds;
        short[] aIntList;

        flags = repeatedDialogIndex = index = 0;
        int entryCount = GameState.entryOffsets.length - 1;

        GameState.viewBounds[0] = (short) (GameState.cameraX - 264);
        GameState.viewBounds[1] = (short) (GameState.cameraY - 194);
        GameState.viewBounds[2] = (short) (GameState.cameraX + 264);
        GameState.viewBounds[3] = (short) (GameState.cameraY + 194);
        long x = cellMask(GameState.viewBounds);

        short entityIndex = -1;
        if (GameState.playerEntityIds != null) {
            int i = 0;
            while (i < GameState.playerEntityIds.length) {
                if (GameState.playerEntityIds[i] >= 0) {
                    entityIndex = GameState.playerEntityIds[i];
                    break;
                }
                i++;
            }
        }

        entryEntities = GameState.entryOffsets;
        entityRectIds = GameState.entryData;
        aIntList = new short[4];
        while (index < entryCount) {
            short[] bounds = aIntList;
            short entryStart = entryEntities[index];
            short entMask = entityRectIds[entryStart + 1];
            boolean success = true;
            if ((selector = GameState.entrySprites[index]) != null) {
                if (selector.kind == 6 && selector.area != null) {
                    Sprite.getBounds(selector.area, bounds);
                } else if (selector.kind == 8) {
                    Sprite.computeAreaBounds(entityRectIds, entryStart, bounds, selector, selector.type);
                } else if (selector.kind == 51) {
                    selector.fillBounds(bounds);
                } else {
                    Sprite.getBounds(selector.body, bounds);
                    if (selector.type == 82) {
                        bounds[1] -= 48;
                    } else if (selector.type == 151) {
                        bounds[1] -= 16;
                    }
                }
                entityType = selector.type;
                flags = selector.flags;
                repeatedDialogIndex = selector.range;
            } else {
                // skip entries whose cells are off screen
                if (GameState.entryCellMasks[index] != -1L
                        && ((x & GameState.entryCellMasks[index]) == 0L)
                        && entityIndex != 0) {
                    index++;
                    continue;
                }
                entityType = entityRectIds[entryStart];
                if (Sprite.typeData[Sprite.typeOffsets[entityType] + 5] != 0) {
                    short groupId = entityRectIds[entryStart + 4];
                    if ((success = GameState.isEntryActive(GameState.gameMode, index, groupId))) {
                        bounds = GameState.entryBounds[index];
                        flags = combineMask(index, (entityRectIds[entryStart + 6] & 0xffff) | Sprite.typeData[Sprite.typeOffsets[entityType] + 8]);
                        repeatedDialogIndex = Sprite.typeData[Sprite.typeOffsets[entityType] + 9];
                    }
                }
                if (GameState.entryCellMasks[index] == -1L) {
                    GameState.entryCellMasks[index] = cellMask(bounds);
                }
            }

            if (success) {
                int dist = 3;
                if ((flags & 0x20) != 0
                        && (dist = Sprite.getVisibility(entityType, bounds, flags, repeatedDialogIndex)) >= 1
                        && (flags & 0x20010) != 0) {
                    dist = 1;
                }
                if (dist > 2 && GameState.trackedCount > 0 && GameState.isTracked(entMask)
                        && (dist = Sprite.getVisibility(entityType, bounds, flags, repeatedDialogIndex)) > 2) {
                    dist = 2;
                }

                if (dist <= 2) {
                    if (selector == null) {
                        selector = createActor(entMask, entryStart, GameState.entryOffsets[index + 1] - GameState.entryOffsets[index], index);
                        selector.tag = (0x1000000 | index & 0xffffff);
                        selector.flags = flags;
                    }
                    selector.visibility = dist;
                } else if (selector != null) {
                    // too far away
                    int slot = selector.slot;
                    if ((GameState.sprites[slot].flags & 0x80000) != 0 || GameState.sprites[slot].isBusy()) {
                        selector.visibility = dist;
                    } else {
                        releaseActor(slot);
                    }
                }
            }
            index++;
        }
    }

    // computes the bounding rect of a level entry into entryBounds[entry]
    static void computeEntryBounds(int entry) {
        short[] aIntList = GameState.entryBounds[entry];
        short index = GameState.entryOffsets[entry];
        short type = GameState.entryData[index];
        short flags = GameState.entryData[index + 5];
        int w = Sprite.typeData[Sprite.typeOffsets[type] + 6];
        int h = Sprite.typeData[Sprite.typeOffsets[type] + 7];
        if (w < 0 || h < 0) {
            if (type == 83) {
                GameState.measureImage(GameState.images[GameState.entryData[index + 7 + Sprite.dataOffset(type)]], -1, flags);
            } else if (type != 2 && type != 82) {
                if (type == 158) {
                    int[] result = GameState.measureResult;
                    short rows = GameState.entryData[index + 7];
                    result[2] = 14;
                    result[3] = rows * 14;
                } else {
                    GameState.measureImage(GameState.getImage(Sprite.typeData[Sprite.typeOffsets[type] + 2], Sprite.typeData[Sprite.typeOffsets[type] + 3]), flags, 0);
                }
            } else {
                GameState.measureImage(GameState.images[GameState.entryData[index + 7 + Sprite.dataOffset(type)]], flags, 0);
            }
            w = GameState.measureResult[2];
            h = GameState.measureResult[3];
        }
        short x = GameState.entryData[index + 2];
        int y = GameState.entryData[index + 3];
        if (type == 158) {
            y += h;
        }
        aIntList[0] = (short) (x - (w >> 1));
        aIntList[1] = (short) (y - h);
        aIntList[2] = (short) (x + (w >> 1));
        aIntList[3] = (short) y;
        int entityType = Sprite.typeData[Sprite.typeOffsets[type] + 5];
        if (entityType == 10) {
            short width = GameState.entryData[index + 7];
            short height = GameState.entryData[index + 7 + 1];
            aIntList[0] = (short) x;
            aIntList[1] = (short) y;
            aIntList[2] = (short) (x + width);
            aIntList[3] = (short) (y + height);
            return;
        }
        if (entityType != 6 && entityType != 37) {
            if (entityType == 4) {
                short columns = GameState.entryData[index + 7 + 3];
                short rows = GameState.entryData[index + 7 + 4];
                int areaWidth = columns * w;
                int areaHeight = rows * h;
                int left = x / w * w;
                int top = (y - (h >> 1)) / h * h;
                int centerX = left + (areaWidth >> 1);
                int bottom = top + areaHeight;
                aIntList[0] = (short) (centerX - (areaWidth >> 1));
                aIntList[1] = (short) (bottom - areaHeight);
                aIntList[2] = (short) (centerX + (areaWidth >> 1));
                aIntList[3] = (short) bottom;
                if (type == 82) {
                    aIntList[1] -= 48;
                    return;
                }
                if (type == 151) {
                    aIntList[1] -= 16;
                    return;
                }
            } else if (entityType == 8) {
                Sprite.computeAreaBounds(GameState.entryData, index, aIntList, null, type);
            }
            return;
        }
        short offsetX = GameState.entryData[index + 7 + 3];
        short offsetY = GameState.entryData[index + 7 + 4];
        short width = GameState.entryData[index + 7 + 1];
        short height = GameState.entryData[index + 7 + 2];
        aIntList[0] = (short) (x + offsetX);
        aIntList[1] = (short) (y + offsetY);
        aIntList[2] = (short) (aIntList[0] + width);
        aIntList[3] = (short) (aIntList[1] + height);
    }

    private static int combineMask(int i, int flags) {
        int setBits = GameState.entryFlagChanges[i] & 0xf;
        int clearedBits = GameState.entryFlagChanges[i] >> 4 & 0xf;
        return (flags | setBits << 4) & ~(clearedBits << 4);
    }

    // merges the pending flag changes into the entry data and clears them
    static void applyFlagChanges() {
        int count = GameState.entryOffsets.length - 1;
        for (int i = 0; i < count; i++) {
            int index = GameState.entryOffsets[i] + 6;
            GameState.entryData[index] = (short) combineMask(i, GameState.entryData[index]);
            GameState.entryFlagChanges[i] = 0;
        }
    }

    private static Sprite createActor(int id, int entityIndex, int entityLength, int entityNumber) {
        Sprite sprite;

        sprite = allocActor(GameState.entryData, entityLength, entityIndex, entityNumber);

        return sprite;
    }

    // creates a sort of clone of the given entity
    static Sprite allocActor(short[] entityTable, int entityLength, int entryIndex, int entryArgument) {
        GameState.sprites[GameState.spriteCount].reset();
        LemmingsLogic.initEntity(GameState.sprites[GameState.spriteCount], entityTable, entityLength, entryIndex, entryArgument);
        GameState.sprites[GameState.spriteCount].activate();
        GameState.sprites[GameState.spriteCount].slot = GameState.spriteCount;
        GameState.spriteCount++;
        return GameState.sprites[GameState.spriteCount - 1];
    }

    static int findSlot(int id) {
        for (int i = 0; i < GameState.spriteCount; i++) {
            if (GameState.sprites[i] != null && GameState.sprites[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    // destroys the sprite data pointed by sprites[slot]
    private static void releaseActor(int slot) {
        Sprite last, original;

        if (GameState.spriteCount < 1) {
            return;
        }

        // swap the actor we want to free with the one at the bottom:
        last = GameState.sprites[GameState.spriteCount - 1];
        original = GameState.sprites[slot];

        GameState.sprites[GameState.spriteCount - 1] = original;
        GameState.sprites[slot] = last;

        original.flags &= ~0x80000;  // stop updating the actor
        original.release();
        GameState.sprites[slot].slot = slot;
        GameState.spriteCount--;
    }

    private static int indexOfId(int id) {
        int i, index;

        index = -1;
        for (i = 0; i < GameState.entryIds.length; i++) {
            if (GameState.entryIds[i] == id) {
                index = i;
                break;
            }
        }

        return index;
    }

    // returns the bit mask of the 704x582 level cells covered by the area, clamping the area to the level first
    private static long cellMask(short[] wa) {
        long mask;
        int end, shl;
        int ax, ay, dx, dy;

        if (wa[0] < 0) {
            wa[0] = 0;
        }

        if (wa[1] < 0) {
            wa[1] = 0;
        }

        if (wa[2] > GameState.levelWidth) {
            wa[2] = (short) GameState.levelWidth;
        }

        if (wa[3] > GameState.levelHeight) {
            wa[3] = (short) GameState.levelHeight;
        }

        mask = 0L;
        end = (GameState.levelWidth - 1) / 704;
        dx = wa[2] / 704;
        ax = wa[0] / 704;
        ay = 0;
        dy = 0;
        if (!GameState.isFlatLevel(GameState.currentLevel)) {
            ay = wa[1] / 582;
            dy = wa[3] / 582;
        }

        shl = end + 1;
        long row = 1L << ay * shl;
        for (; ay <= dy; ay++) {
            for (int col = ax; col <= dx; col++) {
                mask |= row << col;
            }
            row <<= shl;
        }

        return mask;
    }

    private static int[] scratchBuffer;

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
                        closeStream();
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
                        closeStream();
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
                            startGame();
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
                        drawFusionOverlays(6, 88, 190, 3, 0, 0, 3);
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
                    handleMenuInput();
                    if (GameState.cheatFlags != previousCheats && (GameState.cheatFlags & 8) != 0) {
                        GameState.cheatFlags &= ~8;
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
                    drawMenu();
                    break;
                }
                if (action == 2) {
                    if (GameState.backgroundImage == null) {
                        try {
                            openResource("/1");
                            GameState.backgroundImage = loadImageData(GameState.backgroundIds[0], true, true, 0);
                            closeStream();
                        } catch (Exception ex) {
                        }
                    }
                    GameState.initMenu();
                    openMenu(0);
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
                    if (findPreviousScreen(GameState.menuIndex) == 14 && GameState.isKeyPressed(327712)
                            || findPreviousScreen(GameState.menuIndex) == 6 && GameState.isKeyPressed(131072)) {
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
                    drawMenu();
                    break;
                }
                if (action == 2) {
                    openMenu(7);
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
                                            closeStream();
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
                                        GameState.setStat(1, getSlotCount(GameState.difficulty), false);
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
                                                            pos += getOperandSize(op);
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
                                            closeStream();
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
                        } else if ((GameState.loadFlags & 2) != 0) {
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
                                drawFusionOverlays(6, 88, 216, 3, 0, 0, 6);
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
                                    closeStream();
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
                updateState(action);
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
                        drawFusionOverlays(6, 88, 215, 33, 0, 0, 3);
                        break;
                    case 2:
                        setBit(0, 3);
                        if (GameState.settingsChanged) {
                            GameState.applySettings();
                            saveFlags();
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
                                startGame();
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
                    startGame();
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
                    handleMenuInput();
                    break;
                }
                if (action == 1) {
                    if (GameState.fullRedraw) {
                        GameState.graphics.setClip(0, 0, 176, 220);
                        GameState.highlightedItem = -1;
                        drawTopBar();
                        repaintDirty(GameState.getViewX(), GameState.getViewY(0, true));
                        paintFrame();
                        drawPanel();
                        if (GameState.gameMode != 3) {
                            drawOverlay();
                        }
                    }
                    if (!GameState.drawingUnderlay) {
                        drawMenu();
                    }
                    break;
                }
                if (action == 2) {
                    GameState.redrawFrames = 2;
                    openMenu(1);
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
                    openMenu(1);
                    GameState.menuSelection = 0;
                }
                break;
            case 17:
                runScreenState(action);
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
                                startGame();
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
                    drawMenu();
                    break;
                }
                if (action == 2) {
                    openMenu(4);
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
                handleAction(action);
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
                    drawMenu();
                    break;
                }
                if (action == 2) {
                    openMenu(2);
                    GameState.menuSelection = 0;
                    for (int i = 7; i >= 0; i--) {
                        if (!hasBit(i, GameState.difficulty)) {
                            GameState.itemFlags[i] |= 2;
                        } else if (i == -1 && getSlotCount(GameState.difficulty) != 1023) {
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
                        setLevelByte(GameState.difficulty);
                        GameState.beginLevel(0);
                    }
                    break;
                }
                if (action == 1) {
                    drawMenu();
                    break;
                }
                if (action == 2) {
                    openMenu(6);
                    break;
                }
                if (action == 3) {
                    GameState.difficulty = GameState.menuSelection + 1;
                    releaseResources();
                }
                break;
            case 23:
                runFrame(action);
                break;
            case 24:
                if (action == 0) {
                    if (GameState.isKeyPressed(131072)) {
                        popScreen();
                        break;
                    }
                    GameState.updateMenuInput();
                    handleMenuInput();
                    break;
                }
                if (action == 1) {
                    drawMenu();
                    break;
                }
                if (action != 5) {
                    if (action == 2) {
                        openMenu(3);
                        break;
                    }
                    if (action == 3) {
                        GameState.highlightedItem = -1;
                        releaseResources();
                        markDirty();
                        saveFlags();
                        GameState.bufferDirty = true;
                    }
                }
                break;
            case 26:
                processMenu(action);
                break;
            default:
                break;
        }
        if (action == 2) {
            GameState.fullRedraw = true;
        }
    }

/**
 * 遊戲畫面流程：畫面堆疊切換、旋轉縮放繪圖、轉場與結算畫面、鏡頭控制。
 */
    private static int[] scratchValues;

    // 找出堆疊中位於指定畫面之前的畫面，找不到時傳回 -1
    private static int findPreviousScreen(int screen) {
        if (GameState.currentScreen == screen) {
            return GameState.screenStack[GameState.stackTop];
        }
        for (int i = 1; i <= GameState.stackTop; i++) {
            if (GameState.screenStack[i] == screen) {
                return GameState.screenStack[i - 1];
            }
        }
        return -1;
    }

    static void pushScreen(int newScreen) {
        GameState.stackTop++;
        GameState.screenStack[GameState.stackTop] = GameState.currentScreen;
        GameState.savedArgs[GameState.stackTop] = GameState.screenArg;
        GameState.savedParams[GameState.stackTop] = GameState.screenParam;
        GameState.currentScreen = newScreen;
        GameState.screenTimer = 0;
        dispatch(GameState.currentScreen, 2); // enter
    }

    private static void popScreen() {
        dispatch(GameState.currentScreen, 3); // exit
        GameState.currentScreen = GameState.screenStack[GameState.stackTop];
        GameState.screenArg = GameState.savedArgs[GameState.stackTop];
        int prevParam = GameState.savedParams[GameState.stackTop];
        GameState.stackTop--;
        GameState.screenTimer = 0;
        openMenu(GameState.screenArg);
        GameState.screenParam = prevParam;
        GameState.dirty = true;
    }

    static void replaceScreen(int screen) {
        if (GameState.currentScreen >= 0)
            dispatch(GameState.currentScreen, 3);
        GameState.currentScreen = screen;
        GameState.screenTimer = 0;
        GameState.stackTop = 0;
        dispatch(GameState.currentScreen, 2);
    }


    // 第一個參數不參與比較，以 0 代替
    private static int minOfFour(int a, int b, int c, int d) {
        int min = 0 < b ? 0 : b;
        min = min < c ? min : c;
        return min < d ? min : d;
    }

    static void drawRotatedSprite(BitmapFont font, int frame, int style, int px, int py,
                                          int flags, int scale, int angle, int[] tempPixels) {
        if (scale == 100 && angle == 0) {
            if (frame == -1) {
                font.drawFrame(GameState.graphics, style, px, py, flags, 0, 0);
            } else {
                font.drawAnimFrame(GameState.graphics, frame, style, px, py, flags, 0, 0);
            }
            return;
        }
        GameState.measureSprite(font, frame, style, flags);
        int minX = GameState.spriteBounds[0];
        int minY = GameState.spriteBounds[1];
        int w = GameState.spriteBounds[2];
        int h = GameState.spriteBounds[3];
        if (w <= 0 || h <= 0) return;

        if (tempPixels == null) {
            Image canvas = Image.createImage(w, h);
            Graphics g = canvas.getGraphics();
            g.setColor(0xFFFF00FF);
            g.fillRect(0, 0, w, h);

            if (frame == -1) {
                font.drawFrame(g, style, -minX, -minY, flags, 0, 0);
            } else {
                font.drawAnimFrame(g, frame, style, -minX, -minY, flags, 0, 0);
            }

            if (GameState.rgbCache == null || GameState.rgbCache.length < w * h)
                GameState.rgbCache = new int[w * h];
            canvas.getRGB(GameState.rgbCache, 0, w, 0, 0, w, h);

            for (int i = 0; i < w * h; i++) {
                if ((GameState.rgbCache[i] & 0xFFFFFF) == (g.getDisplayColor(0xFFFF00FF) & 0xFFFFFF)) {
                    GameState.rgbCache[i] = 0;
                }
                if ((GameState.rgbCache[i] & 0xFFFFFF) == (g.getDisplayColor(0xFFBB00BB) & 0xFFFFFF)
                        || (GameState.rgbCache[i] & 0xFFFFFF) == (g.getDisplayColor(0xFFB200B2) & 0xFFFFFF)) {
                    GameState.rgbCache[i] = 0x4D000000; // 半透明黑色
                }
            }
        }

        // Fixed-point rotation
        int cosVal = GameState.cosOf(angle);
        int sinVal = GameState.sinOf(angle);
        int scaledCos = (cosVal * scale) / 100;
        int scaledSin = (sinVal * scale) / 100;
        int invCos = (cosVal * 100) / scale;
        int invSin = (sinVal * 100) / scale;

        int col0 = w * scaledSin;
        int col1 = w * scaledCos;
        int col2 = -h * scaledCos;
        int col3 = h * scaledSin;
        int corner3 = col0 + col2;
        int corner4 = col1 + col3;

        int minRotX = minOfFour(0, col0, col2, corner3);
        int minRotY = minOfFour(0, col1, col3, corner4);
        int rotW = GameState.maxOfFour(0, col0, col2, corner3) - minRotX;
        int rotH = GameState.maxOfFour(0, col1, col3, corner4) - minRotY;

        int dstX = minRotX >> 14;
        int dstY = minRotY >> 14;
        int dstW = 1 + (rotW + 16384 - 1 >> 14);
        int dstH = 1 + (rotH + 16384 - 1 >> 14);

        if (tempPixels == null) {
            if (GameState.rgbBuffer == null || GameState.rgbBuffer.length < dstW * dstH)
                GameState.rgbBuffer = new int[dstW * dstH];
            for (int dy = 0; dy < dstH; dy++) {
                for (int dx = 0; dx < dstW; dx++) {
                    int srcX = (dx + dstX) * invSin + (dy + dstY) * invCos >> 14;
                    int srcY = (dy + dstY) * invSin - (dx + dstX) * invCos >> 14;
                    if (0 <= srcX && srcX < w && 0 <= srcY && srcY < h) {
                        GameState.rgbBuffer[dx + dstW * dy] = GameState.rgbCache[srcX + w * srcY];
                    } else {
                        GameState.rgbBuffer[dx + dstW * dy] = 0;
                    }
                }
            }
        }

        int drawX = px + (minX * scaledSin - minY * scaledCos >> 14) + dstX;
        int drawY = py + (minX * scaledCos + minY * scaledSin >> 14) + dstY;
        GameState.graphics.drawRGB(tempPixels == null ? GameState.rgbBuffer : tempPixels, 0, dstW, drawX, drawY, dstW, dstH, true);
    }


    /** 圓形轉場畫面：0 更新，1 繪製，2 初始化。 */
    private static void runScreenState(int mode) {
        if (mode == 0) {
            GameState.setFrameRate(48);
            GameState.setFollowing(false);
            for (int i = 0; i < Sprite.activeCount; i++) {
                Sprite spr = Sprite.activeSprites[i];
                if (spr == null) continue;
                spr.update();
                if ((spr.flags & 0x40) != 0 && (spr.flags & 0x1000) == 0) {
                    Sprite.activeCount--;
                    Sprite.activeSprites[i] = Sprite.activeSprites[Sprite.activeCount];
                    Sprite.activeSprites[Sprite.activeCount] = null;
                    i--;
                }
            }
            if (GameState.player.isLastFrame()) {
                switch (GameState.state) {
                    case 0: // 圓形遮罩收縮
                        if (GameState.stateTimer != -1 || GameState.counter <= 0) {
                            GameState.stateTimer -= 10;
                            if (GameState.stateTimer <= 0) {
                                GameState.counter = 0; GameState.saveData[148] = 1;
                                GameState.state = 1;
                                GameState.stateAux = 20;
                            }
                        } else {
                            GameState.counter--;
                        }
                        break;
                    case 1: // 顯示文字後切換狀態
                        GameState.counter++;
                        GameState.flushFrame();
                        if (!(GameState.allDone() && GameState.counter >= 36) && GameState.stateAux != 0) break;
                        {
                        short flagIndex = GameState.player.findFlagIndex(3);
                        int slot = GameState.findSlotFor(flagIndex);
                        if (slot != -1) {
                            setScroll(220);
                            GameState.spawnAt(slot);
                            GameState.changeState(10);
                        } else {
                            GameState.changeState(23);
                        }
                        }
                        break;
                }
            } else {
                GameState.player.advanceAnimation();
            }
        } else if (mode == 1) {
            drawMenuBackdrop();
            repaintDirty(GameState.getActiveCount(), GameState.getLayer(0, true));
            paintFrame();
            GameState.setClip(0, 0, 176, 220);

            if (GameState.player.isLastFrame()) {
                Graphics g = GameState.graphics;
                int cx = GameState.player.x + 10 - (GameState.camX - 88);
                int cy = GameState.player.y - 50 - (GameState.camY - 97);
                int r = GameState.stateTimer;
                // 將圓形以外的區域塗黑
                g.setColor(0x000000);
                g.fillRect(0, 0, 176, cy - r + 1);
                g.fillRect(0, cy + r, 176, 220 - (cy + r));
                g.fillRect(0, cy - r, cx - r, 2 * r);
                g.fillRect(cx + r, cy - r, 176 - (cx + r), 2 * r);
                for (int dy = 0; dy < r; dy++) {
                    int dx = GameState.noiseAt(dy, r) & 0xFF;
                    g.drawLine(cx - r, cy + dy, cx - dx, cy + dy);
                    g.drawLine(cx + dx, cy + dy, cx + r, cy + dy);
                    g.drawLine(cx - r, cy - dy, cx - dx, cy - dy);
                    g.drawLine(cx + dx, cy - dy, cx + r, cy - dy);
                }
            }

            if (GameState.state != 1) return;
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(0, 0, 176, 220);
            GameState.fonts[0].setStyle(6);
            GameState.fonts[0].drawString(GameState.graphics, GameState.getString(42), 88, 80, 17);
            GameState.fonts[0].drawString(GameState.graphics, GameState.getString(43), 88, 140, 17);
        } else if (mode == 2) {
            try {
                Sprite.resetAll();
                GameState.setFrameRate(48);
                GameState.focus = GameState.player;
                Sprite.lockMask |= 0x7FFFFFFF;
                if (Sprite.currentScreenId != 34) GameState.player.setState(0);
                GameState.player.playAnimation(40);
                GameState.setTask(10);
                GameState.stateTimer = 176;
                GameState.counter = 0;
                GameState.state = 0;
            } catch (Exception e) {
            }
        }
    }

    public static void selectNextScreen() {

        if (GameState.currentLevel == -1) {
            GameState.changeState(17);
            GameState.setPendingLevel(1, GameState.currentSet);
        } else if (GameState.currentLevel + 1 < 8) {
            GameState.changeState(17);
        } else {
            GameState.changeState(14);
        }

    }

    /** 結算畫面：0 更新與存檔，1 繪製統計，2 初始化。 */
    private static void runFrame(int mode) {
        if (mode == 0) {
            for (int i = 0; i < Sprite.activeCount; i++) {
                Sprite spr = Sprite.activeSprites[i];
                if (spr == null) continue;
                spr.update();
                if ((spr.flags & 0x40) != 0 && (spr.flags & 0x1000) == 0) {
                    Sprite.activeCount--;
                    Sprite.activeSprites[i] = Sprite.activeSprites[Sprite.activeCount];
                    Sprite.activeSprites[Sprite.activeCount] = null;
                    i--;
                }
            }
            if (GameState.isKeyDown(262144) || GameState.isKeyDown(32)) {
                if(GameState.currentLevel + 1 == -1 && getSlotCount(GameState.currentSet) != 1023 && GameState.currentLevel < 5) {

                    setBit(GameState.currentLevel + 1, GameState.currentSet);
                    setBit((GameState.currentLevel + 1) + 1, GameState.currentSet);
                    setSlotTimer((GameState.currentLevel + 1) + 1, GameState.currentSet);

                } else {
                    setBit(GameState.currentLevel + 1, GameState.currentSet);
                    setSlotTimer(GameState.currentLevel + 1, GameState.currentSet);
                }

                writeInt(149, GameState.lastValue);
                setLevelByte(GameState.currentSet);
                GameState.saveData[4 + (GameState.currentSet - 1) * 47] = (byte) GameState.fieldValue(0);

                if (!GameState.isLevelEmpty(GameState.currentLevel)) {
                    setSlotStatus(GameState.fieldValue(8), GameState.currentSet);
                    setSlotFlags(GameState.fieldValue(5), GameState.currentSet);
                }

                // 新分數高於紀錄時寫入
                int score = computeScore();
                int baseIndex = GameState.currentSet - 1;
                int value = GameState.currentLevel * 5 + 11 + 1;
                if (score > getSlotValue(GameState.currentLevel, GameState.currentSet)) {
                    writeInt(baseIndex * 47 + value, score);
                }

                saveRecord();

                saveRecord();

                resetAll();

                if (GameState.currentLevel == 7) {
                    GameState.screenParam = 0;
                    popScreen();
                    return;
                }
                if (GameState.currentLevel == -1) {
                    GameState.screenParam = 0;
                    startGame();
                    return;
                }
                if(GameState.currentLevel + 1 == -1 && getSlotCount(GameState.currentSet) != 1023) {
                    GameState.currentLevel = GameState.currentLevel + 1;
                }
                if (GameState.currentLevel + 1 < 8) {
                    GameState.startLevel(GameState.currentLevel + 1);
                    return;
                }

                GameState.screenParam = 0;
                popScreen();
                return;

            }
            if (GameState.scoreIndex >= 6) return;
            if (GameState.scoreValues[GameState.scoreIndex] == GameState.scoreLimit) {
                nextScoreSlot();
                return;
            }
            GameState.scoreValues[GameState.scoreIndex] += 1000;
            if (GameState.scoreValues[GameState.scoreIndex] >= GameState.scoreLimit) {
                GameState.scoreValues[GameState.scoreIndex] = GameState.scoreLimit;
            }
        } else if (mode == 1) {
            BitmapFont scoreFont = GameState.fonts[0];
            scoreFont.setStyle(3);
            GameState.graphics.setClip(0, 0, 176, 220);
            GameState.graphics.setColor(0xCFE030);
            GameState.graphics.fillRect(0, 0, 176, 220);

            BitmapFont headerSmall = GameState.loadFont(1, 2);
            headerSmall.drawFrame(GameState.graphics, 41, 0, 0, 0, 0, 0);

            scoreFont.setStyle(6);
            scoreFont.drawString(GameState.graphics, GameState.getString(42), 88, 14, 3);


            drawTopBar();

            GameState.graphics.setClip(0, 0, 176, 220);
            drawStatRow(GameState.loadFont(4, 2), 0, 18, 25,
                    GameState.scoreValues[7], GameState.statsA, 100,
                    GameState.scoreValues[0], false);
            drawStatRow(GameState.loadFont(13, 2), 5, 18, 49,
                    GameState.scoreValues[8], GameState.statsB, 300,
                    GameState.scoreValues[1], false);
            drawStatRow(GameState.fontPairs[Sprite.tabIndex], 0, 18, 73,
                    Sprite.bonusCount, 5, 50,
                    GameState.scoreValues[2], false);
            int totalTime = GameState.scoreValues[10];
            drawStatRow(GameState.loadFont(1, 2), 28, 18, 97,
                    totalTime / 12, 300, 100,
                    GameState.scoreValues[3], true);
            scoreFont.setStyle(2);
            scoreFont.drawString(GameState.graphics, GameState.getString(37), 11, 126, 20);
            BitmapFont.setArg(GameState.scoreValues[11], 0);
            BitmapFont.setArg(500, 1);
            scoreFont.drawString(GameState.graphics, GameState.getString(38), 11, 141, 20);
            if (GameState.scoreValues[4] == 0) {
                BitmapFont.setArg(0, 0);  // value = 0
                scoreFont.drawString(GameState.graphics, GameState.getString(24), 168, 141, 24);
            } else {
                scoreFont.setStyle(3);
                BitmapFont.setArg(GameState.scoreValues[4], 0);  // value = scoreValues[4]
                scoreFont.drawString(GameState.graphics, GameState.getString(39), 168, 141, 24);
            }
            GameState.graphics.setColor(0xFDFFA2);
            GameState.graphics.fillRect(10, 154, 158, 4);
            GameState.graphics.setColor(0x00DA00);
            GameState.graphics.drawLine(11, 155, 165, 155);
            scoreFont.setStyle(2);
            scoreFont.drawString(GameState.graphics, GameState.getString(40), 11, 166, 20);
            if (GameState.scoreIndex > 4) {
                BitmapFont.setArg(GameState.scoreValues[5], 0);  // value = scoreValues[5]
            } else {
                BitmapFont.setArg(0, 0);  // value = 0
            }   
            scoreFont.drawString(GameState.graphics, GameState.getString(35), 168, 166, 24);
            scoreFont.setStyle(8);
            scoreFont.drawString(GameState.graphics, GameState.getString(41), 11, 179, 20);
            int currentScore = getSlotValue(GameState.currentLevel, GameState.currentSet);
            if (GameState.scoreIndex == 6 && currentScore < GameState.scoreValues[5]) {
                GameState.scoreValues[6] += 1000;
                if (GameState.scoreValues[6] > GameState.scoreValues[5]) {
                    GameState.scoreValues[6] = GameState.scoreValues[5];
                }
            } else {
                GameState.scoreValues[6] = currentScore;
            }
            BitmapFont.setArg(GameState.scoreValues[6], 0);  // value = scoreValues[6]
            scoreFont.drawString(GameState.graphics, GameState.getString(35), 168, 179, 24);
        } else if (mode == 2) {
            GameState.resetScores();
            GameState.scoreSum = computeScore();
            GameState.scoreIndex = -1;
            nextScoreSlot();
            setSoftKeys(-1, 17);
            GameState.setTask(24);
        }
    }

    private static void drawStatRow(BitmapFont icons, int iconFrame, int x, int y,
                                            int count, int target, int pointsEach,
                                            int rowScore, boolean asTime) {
        // 繪製 icon
        GameState.measureFrame(icons, -1, iconFrame);
        int iconX = 18 - (GameState.spriteBounds[0] + (GameState.spriteBounds[2] >> 1));
        int iconY = y + 23 - (GameState.spriteBounds[1] + GameState.spriteBounds[3]);
        icons.drawFrame(GameState.graphics, iconFrame, iconX, iconY, 0, 0, 0);

        BitmapFont t = GameState.fonts[0];
        // y + 7: 數量 / 目標（asTime 時以分秒顯示）
        t.setStyle(5);
        if (asTime) {
            int minutes = count / 60;
            int seconds = count % 60;
            BitmapFont.setArg(target / 60, 0);
            BitmapFont.setArg((target % 60) / 10, 1);
            BitmapFont.setArg((target % 60) % 10, 2);
            BitmapFont.setArg(minutes, 3);
            BitmapFont.setArg(seconds / 10, 4);
            BitmapFont.setArg(seconds % 10, 5);
            t.drawString(GameState.graphics, GameState.getString(36), 42, y + 7, 20);
        } else {
            BitmapFont.setArg(count, 0);
            BitmapFont.setArg(target, 1);
            t.drawString(GameState.graphics, GameState.getString(33), 42, y + 7, 20);
        }
        // y + 17: 每項分數
        BitmapFont.setArg(pointsEach, 0);
        t.setStyle(2);
        t.drawString(GameState.graphics, GameState.getString(34), 42, y + 17, 20);
        // y + 17: 該列得分
        BitmapFont.setArg(rowScore, 0);
        t.drawString(GameState.graphics, GameState.getString(35), 168, y + 17, 24);
    }

    // 計算總分
    private static int computeScore() {
        int totalTime = GameState.scoreValues[10];
        int avgTime = totalTime / 12;
        int timeLimit = 300;
        GameState.scoreValues[3] = 0;
        if (avgTime < timeLimit) {
            GameState.scoreValues[3] = (timeLimit - avgTime) * 100;
        }
        GameState.scoreValues[0] = GameState.scoreValues[7] * 100;
        GameState.scoreValues[1] = GameState.scoreValues[8] * 300;
        GameState.scoreValues[2] = Sprite.bonusCount * 50;
        GameState.scoreValues[4] = GameState.scoreValues[11] * 500;
        GameState.scoreValues[5] = GameState.scoreValues[3] + GameState.scoreValues[0]
                + GameState.scoreValues[1] + GameState.scoreValues[2] - GameState.scoreValues[4];
        if (GameState.scoreValues[5] < 0) GameState.scoreValues[5] = 0;
        return GameState.scoreValues[5];
    }

    private static void nextScoreSlot() {
        GameState.scoreIndex++;
        if (GameState.scoreIndex < 6) {
            GameState.scoreLimit = GameState.scoreValues[GameState.scoreIndex];
            GameState.scoreValues[GameState.scoreIndex] = 0;
        }
    }

    // ========================================================================
    // Utilities
    // ========================================================================

    // 計數器
    static void bumpCounter(int frameIndex, int caller) {
        switch (frameIndex) {
            case 2:
                if (caller == 4) break;
                if (caller == 8) {
                    GameState.statsA += 10;
                    break;
                }
                GameState.statsA++;
                break;
            case 19:
                GameState.statsB++;
                break;
        }
    }

    // 重設鏡頭狀態
    static void resetLevel() {
        GameState.camX = 0;
        GameState.camY = 0;
        GameState.camMoveX = 0;
        GameState.camMoveY = 0;
        GameState.camSpeedX = 0;
        GameState.camSpeedY = 0;
        GameState.cameraLocked = false;
        GameState.setFollowing(false);
        GameState.shakeTimer = 99;
        GameState.setLimit(30001, 30001);
        GameState.setClipRect(0, 0, GameState.screenW, GameState.screenH);
        GameState.autoScroll = false;
        GameState.scrollDelta = 0;
    }

    // 更新鏡頭位置；smooth 為 true 時逐步趨近目標
    static void updateCamera(boolean smooth) {
        int dx = 0, dy = 0;

        GameState.camMoveX = 0;
        GameState.camMoveY = 0;
        int oldCamX = GameState.camX;
        int oldCamY = GameState.camY;
        if (!GameState.cameraLocked) {
            if (GameState.focus != null && GameState.focus.direction <= 1 && (GameState.focus.flags & 0x20) != 0) {
                GameState.camOffX = (GameState.focus.x - GameState.player.x) / 2;
                GameState.camOffX = GameState.clampValue(GameState.camOffX, -77, 77);
                GameState.camOffY = (GameState.focus.y - GameState.player.y) / 2;
                GameState.camOffY = GameState.clampValue(GameState.camOffY, -101, 101);
            } else {
                int vx = GameState.player.motion[2];
                int vy = GameState.player.motion[3];
                boolean airborne = (GameState.player.flags & 0x10000000) != 0;
                boolean inWater = Sprite.mode == 3;
                boolean moveLeft = false;
                boolean moveRight = false;
                boolean slowScroll = false;
                if (GameState.shakeTimer == 99 || GameState.shakeTimer == 66) {
                    if (GameState.shakeTimer == 66 || (GameState.camFlags & 2) != 0 || airborne || inWater) {
                        moveLeft = GameState.player.facingLeft;
                        moveRight = !GameState.player.facingLeft;
                    } else {
                        if (!airborne && vx < 0) moveLeft = true;
                        if (!airborne && vx > 0) moveRight = true;
                    }
                } else if (GameState.shakeTimer == -1) {
                    moveLeft = true;
                } else if (GameState.shakeTimer == 1) {
                    moveRight = true;
                }
                boolean lookUp = false;
                boolean lookDown = false;
                boolean slopePan = false;
                if ((GameState.camFlags & 8) != 0) {
                    if (!airborne && (GameState.inputFlags & 0x4004) != 0 && vy < 0) {
                        lookUp = GameState.inputCount > 0;
                    }
                    lookDown = !airborne && vy > 0;
                    slopePan = (vx == 0 && vy == 0) || airborne;
                } else {
                    lookUp = !airborne && (GameState.inputFlags & 0x4004) != 0 && vy < 0;
                    if (lookUp) lookUp = GameState.inputCount > 0;
                    lookDown = !airborne && vy > 0;
                    slopePan = (vx != 0 && vy == 0) || airborne;
                }
                if (moveLeft || moveRight || slowScroll || GameState.camTargetX != 30001) {
                    int targetX = 0;
                    boolean fastXmove = Math.abs(vx) > 2816;
                    if (GameState.camTargetX != 30001) {
                        targetX = GameState.shakeTimer == -1 ? -GameState.camTargetX : GameState.camTargetX;
                    } else if (moveRight) {
                        targetX = fastXmove ? 51 : 31;
                    } else if (moveLeft) {
                        targetX = fastXmove ? -51 : -31;
                    } else if (slowScroll) {
                        targetX = 0;
                    }
                    int xStep = (targetX - GameState.camSpeedX) / 2;
                    if (Math.abs(xStep) < 8) {
                        GameState.camSpeedX = targetX;
                    } else {
                        xStep = GameState.clampValue(xStep, -8, 8);
                        GameState.camSpeedX += xStep;
                    }
                }
                boolean reachedY = GameState.player.reachedY(GameState.camY);
                if (lookUp || lookDown || slopePan || reachedY || GameState.camTargetY != 30001) {
                    int targetY = 0;
                    if (GameState.camTargetY != 30001) {
                        targetY = GameState.camTargetY;
                    } else if (reachedY) {
                        targetY = 50;
                    } else if (lookUp) {
                        targetY = 0;
                    } else if (lookDown) {
                        targetY = 0;
                    } else if (slopePan) {
                        targetY = 0;
                    }
                    int yStep = (targetY - GameState.camSpeedY) / 2;
                    if (Math.abs(yStep) < 8) {
                        GameState.camSpeedY = targetY;
                    } else {
                        yStep = GameState.clampValue(yStep, -8, 8);
                        GameState.camSpeedY += yStep;
                    }
                }
                GameState.camOffX = GameState.camSpeedX;
                GameState.camOffY = GameState.camSpeedY;
                dx = GameState.player.x - GameState.camX;
                dy = ((GameState.player.bounds[1] + GameState.player.bounds[3]) >> 1) - 16 - GameState.camY;
                Math.abs(dx);
                      
                boolean bl2 = Math.abs(dy) < 97 ? true : false;
                if ((dy == 0 ? 0 : (bl2 ? 1 : 0)) != 0 && GameState.zoom != 0) {
                    dy = dy << 8;
                    dy /= GameState.zoom;
                    dy = dy >> 8;
                }
            }
            int targetCamX = -1;
            int targetCamY = -1;
            if ((GameState.camFlags & 0x20) != 0) {
                targetCamX = GameState.player.x;
                targetCamY = GameState.player.y - (GameState.player.bounds[3] - GameState.player.bounds[1] >> 1);
            } else {
                targetCamX = GameState.camX + dx + GameState.camOffX;
                targetCamY = GameState.camY + dy + GameState.camOffY;
            }
            if (GameState.autoScroll) {
                    if (GameState.camY > GameState.player.y) {
                    GameState.camMoveY = GameState.clampStep(GameState.player.y - GameState.camY) >> 2;
                    GameState.camY += GameState.camMoveY;
                } else {
                    GameState.camY += GameState.scrollDelta;
                }
                GameState.camX = GameState.player.x;
            } else if (!smooth) {
                GameState.camX = targetCamX;
                GameState.camY = targetCamY;
                GameState.camMoveX = 0;
                GameState.camMoveY = 0;
            } else {
                GameState.camMoveX = GameState.clampStep(targetCamX - GameState.camX);
                GameState.camMoveY = GameState.clampStep(targetCamY - GameState.camY);
                GameState.camX += GameState.camMoveX;
                GameState.camY += GameState.camMoveY;
                if ((GameState.camFlags & 0x40) != 0) {
                    if (GameState.shakeFrames > 0 && --GameState.shakeFrames == 0) {
                        GameState.shakeFrames = -1;
                    }
                    if (GameState.shakeFrames < 0) {
                        GameState.camX += GameState.shakeX - (GameState.camX - oldCamX);
                        GameState.camY += GameState.shakeY - (GameState.camY - oldCamY);
                        GameState.camMoveX = GameState.shakeX;
                        GameState.camMoveY = GameState.shakeY;
                    } else {
                        GameState.camX = oldCamX;
                        GameState.camY = oldCamY;
                        GameState.camMoveX = 0;
                        GameState.camMoveY = 0;
                    }
                }
            }
            GameState.camOffX = 0;
            GameState.camOffY = 0;
        }

        GameState.camX = GameState.clampValue(GameState.camX, GameState.camBounds[0] + 88,
                GameState.camBounds[2] - 88);
        GameState.camY = GameState.clampValue(GameState.camY, GameState.camBounds[1] + 97,
                GameState.camBounds[3] - 97);

        if (GameState.camMoveX == 0 && GameState.shakeTimer == 66) {
            GameState.shakeTimer = 99;
        }
    }

    private static void resetToTitle() {
        GameState.screenParam = 0;
        GameState.changeState(16);

    }

    // 依各開關狀態設定選項文字參數
    static void playToggleSound(int val, int type) {
        int sfxVel = GameState.sfxOn ? 11 : 12;
        int bgmVel = GameState.musicOn ? 11 : 12;
        if (type == -1) {
            BitmapFont.setTextArg(sfxVel, 0);
        } else if (type == -2) {
            BitmapFont.setTextArg(bgmVel, 0);
        } else if (type == -4) {
            int vibeVel = GameState.vibeOn ? 11 : 12;
            BitmapFont.setTextArg(vibeVel, 0);
        }
    }

    private static void drawMenu()
    {
        if(GameCanvas.menuDirty || GameCanvas.menuRepaint || GameCanvas.textMode)
        {
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            if(GameCanvas.menuId != 8 && GameCanvas.menuId != 1 && (GameCanvas.menuId != 4 || findPreviousScreen(GameCanvas.gameState) != 16))
            {
                if(GameCanvas.menuId == 0)
                    GameCanvas.titleSprite.drawFrame(GameCanvas.graphics, 0, 88, 110, 0, 0, 0);
                else
                if((GameCanvas.menuId != 3 && GameCanvas.menuId != 5 || findPreviousScreen(GameCanvas.gameState) != 16) && findPreviousScreen(GameCanvas.gameState) != 14 && GameCanvas.gameState != 19)
                {
                    drawBackground(GameCanvas.graphics, 0, 0);
                } else
                {
                    GameCanvas.graphics.setColor(-3153872);
                    GameCanvas.graphics.fillRect(0, 0, 176, 220);
                }
                if(GameCanvas.menuId == 4 && findPreviousScreen(GameCanvas.gameState) == 0)
                {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, 176, 220);
                }
                if(GameCanvas.framedBox)
                {
                    // filled box with a one pixel border
                    Graphics g = GameCanvas.graphics;
                    int x = GameCanvas.boxX;
                    int y = GameCanvas.boxY;
                    int w = GameCanvas.boxWidth;
                    int h = GameCanvas.boxHeight;
                    g.setColor(-13148160);
                    g.fillRect(x, y, w, h);
                    g.setColor(-4466345);
                    g.drawLine(x - 1, y - 1, x + w, y - 1);
                    g.drawLine(x, y + h, x + w, y + h);
                    g.drawLine(x - 1, y, x - 1, y + h);
                    g.drawLine(x + w, y, x + w, y + h);
                } else
                if(GameCanvas.panelBox)
                    GameCanvas.drawPanel(GameCanvas.graphics, GameCanvas.boxY, GameCanvas.boxHeight, -5592406);
            } else
            if(GameCanvas.panelBox)
                GameCanvas.drawPanel(GameCanvas.graphics, GameCanvas.boxY, GameCanvas.boxHeight, -5592406);
        }
        if(GameCanvas.showArrows && !GameCanvas.menuRepaint && !GameCanvas.menuDirty)
        {
            GameCanvas.graphics.setClip(GameCanvas.upArrowX, GameCanvas.upArrowY, 9, 10);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(GameCanvas.upArrowX, GameCanvas.upArrowY, 9, 10);
            GameCanvas.graphics.setClip(GameCanvas.downArrowX, GameCanvas.downArrowY, 9, 10);
            if(GameCanvas.menuId == 7)
                GameCanvas.graphics.setColor(GameCanvas.highlightColor);
            GameCanvas.graphics.fillRect(GameCanvas.downArrowX, GameCanvas.downArrowY, 9, 10);
        }
        if(GameCanvas.leftKeyIcon != null && !GameCanvas.menuRepaint && !GameCanvas.menuDirty && (GameCanvas.menuId != 3 && GameCanvas.menuId != 5 || findPreviousScreen(GameCanvas.gameState) != 16) && findPreviousScreen(GameCanvas.gameState) != 14)
        {
            GameCanvas.graphics.setClip(GameCanvas.leftKeyIcon.x - 12 + 5, GameCanvas.leftKeyIcon.y, 12, 12);
            drawBackground(GameCanvas.graphics, 0, 0);
        }
        if(GameCanvas.rightKeyIcon != null && !GameCanvas.menuRepaint && !GameCanvas.menuDirty && (GameCanvas.menuId != 3 && GameCanvas.menuId != 5 || findPreviousScreen(GameCanvas.gameState) != 16) && findPreviousScreen(GameCanvas.gameState) != 14)
        {
            GameCanvas.graphics.setClip(GameCanvas.rightKeyIcon.x, GameCanvas.rightKeyIcon.y, 12, 12);
            drawBackground(GameCanvas.graphics, 0, 0);
        }
        boolean listDrawn = false;
        if((GameCanvas.menuRepaint || GameCanvas.menuDirty || GameCanvas.textMode) && !GameCanvas.contentHidden)
        {
            int textX = GameCanvas.itemX;
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            if(GameCanvas.titleTextId != -1)
            {
                if(GameCanvas.showBackdrop)
                    GameCanvas.getSprite(1, 2).drawFrame(GameCanvas.graphics, 41, 0, 0, 0, 0, 0);
                if(GameCanvas.menuId == 0)
                {
                    GameCanvas.titleSprite.drawFrame(GameCanvas.graphics, 1, 88, 110, 0, 0, 0);
                } else
                {
                    GameCanvas.fonts[0].setColor(GameCanvas.titleColor);
                    GameCanvas.fonts[0].drawWrapped(GameCanvas.graphics, GameCanvas.getText(GameCanvas.titleTextId), 88, GameCanvas.titleY, 16777219, GameCanvas.titleWidth, 0, -1);
                }
            }
            if(GameCanvas.menuId != 5)
            {
                listDrawn = true;
                int hidden = 0;
                int first = GameCanvas.clamp(GameCanvas.selection + 1 - GameCanvas.visibleItems, 0, GameCanvas.itemCount);
                int last = GameCanvas.clamp(first + GameCanvas.visibleItems, 0, GameCanvas.itemCount);
                for(int index = first; index < last; index++)
                    if((GameCanvas.itemFlags[index] & 2) != 0)
                        hidden++;

                // widen the visible window by the number of hidden entries in it
                if(last < GameCanvas.itemCount)
                    last += hidden;
                else
                    first -= hidden;
                int from = GameCanvas.clamp(first, 0, GameCanvas.itemCount);
                int to = GameCanvas.clamp(last, 0, GameCanvas.itemCount);
                int row = 0;
                for(int index = from; index < to; index++)
                    if(!GameCanvas.drawMenuItem(index, from, row))
                        row++;

                if(GameCanvas.menuId == 7)
                {
                    GameCanvas.graphics.setColor(GameCanvas.highlightColor);
                    GameCanvas.graphics.fillRect(0, 179, 176, 30);
                    byte[] valueText = GameCanvas.getText(24);
                    GameCanvas.fonts[0].setColor(2);
                    GameCanvas.fonts[0].drawText(GameCanvas.graphics, GameCanvas.getText(40), textX, 184, 0);
                    GameCanvas.fonts[0].setColor(7);
                    Sprite.setArg(GameCanvas.statValue, 0);
                    GameCanvas.fonts[0].drawText(GameCanvas.graphics, valueText, 166, 184, 8);
                    GameCanvas.fonts[0].setColor(0);
                    GameCanvas.drawLabel(GameCanvas.graphics, GameCanvas.getText(65553 + (GameCanvas.currentLevel - 1)), GameCanvas.fonts[0], 88, 30, 1, GameCanvas.getSprite(0, 2), 0, 1);
                }
            } else
            if(GameCanvas.textMode)
            {
                int pageId = GameCanvas.textPageId;
                byte[] text = GameCanvas.getText(pageId);
                if(pageId == 65620)
                    Sprite.setTextArg(-1, 0);
                GameCanvas.fonts[0].setColor(GameCanvas.textColor);
                GameCanvas.textLines = GameCanvas.fonts[0].drawWrapped(GameCanvas.graphics, text, 88, GameCanvas.itemY + GameCanvas.textScroll, 16777233, 150, 0, -1);
            } else
            {
                int page = GameCanvas.menuItems[GameCanvas.selection];
                int[] entries = GameCanvas.helpPages[page];
                int offsetY = 0;
                GameCanvas.fonts[0].setColor(GameCanvas.textColor);
                // each entry: text id, sprite set, sprite sheet, frame
                for(int entry = 0; entry < entries.length; entry += 4)
                {
                    byte[] text = GameCanvas.getText(entries[entry + 0]);
                    Sprite icon;
                    int frame;
                    int x;
                    int anchor;
                    if(entries[entry + 1] != -1)
                    {
                        icon = GameCanvas.getSprite(entries[entry + 1], entries[entry + 2]);
                        frame = entries[entry + 3];
                        x = 40;
                        anchor = 16777236;
                    } else
                    {
                        icon = null;
                        frame = -1;
                        x = 88;
                        anchor = 16777233;
                    }
                    int rowY = offsetY + 35;
                    GameCanvas.textLines = GameCanvas.fonts[0].drawWrapped(GameCanvas.graphics, text, x, rowY + GameCanvas.textScroll, 0x1000000 | anchor, (icon != null ? 176 - x : 176) - 3, 0, -1);
                    if(icon != null)
                    {
                        x -= 20;
                        int centerY = rowY + (GameCanvas.textLines * GameCanvas.fonts[0].getLineHeight() >> 1);
                        GameCanvas.computeFrameBounds(icon, -1, frame);
                        GameCanvas.frameBounds[0] = x - GameCanvas.frameBounds[0] - (GameCanvas.frameBounds[2] >> 1);
                        GameCanvas.frameBounds[1] = centerY - GameCanvas.frameBounds[1] - (GameCanvas.frameBounds[3] >> 1);
                        icon.drawFrame(GameCanvas.graphics, frame, GameCanvas.frameBounds[0], GameCanvas.frameBounds[1], 0, 0, 0);
                    }
                    offsetY = offsetY + GameCanvas.textLines * GameCanvas.fonts[0].getLineHeight();
                }

                Sprite.setArg(GameCanvas.selection + 1, 0);
                Sprite.setArg(GameCanvas.itemCount, 1);
                GameCanvas.fonts[0].setColor(2);
                GameCanvas.drawLabel(GameCanvas.graphics, GameCanvas.getText(65619), GameCanvas.fonts[0], 88, 197, 3, GameCanvas.getSprite(0, 2), 0, 1);
            }
            drawSoftKeys();
            GameCanvas.menuDirty = false;
            GameCanvas.menuRepaint = false;
        }
        if(GameCanvas.menuId != 5 && !listDrawn)
        {
            // only the selected entry needs to be drawn again
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            int hidden = 0;
            int first = GameCanvas.clamp(GameCanvas.selection + 1 - GameCanvas.visibleItems, 0, GameCanvas.itemCount);
            int last = GameCanvas.clamp(first + GameCanvas.visibleItems, 0, GameCanvas.itemCount);
            for(int index = first; index < last; index++)
                if((GameCanvas.itemFlags[index] & 2) != 0)
                    hidden++;

            if(last < GameCanvas.itemCount)
                last += hidden;
            else
                first -= hidden;
            int from = GameCanvas.clamp(first, 0, GameCanvas.itemCount);
            int to = GameCanvas.clamp(last, 0, GameCanvas.itemCount);
            int hiddenBefore = 0;
            for(int index = from; index < to; index++)
            {
                if((GameCanvas.itemFlags[index] & 2) != 0)
                {
                    hiddenBefore++;
                    continue;
                }
                if(GameCanvas.selection == index)
                {
                    GameCanvas.drawMenuItem(index, from, hiddenBefore);
                    break;
                }
            }

        }
        if(GameCanvas.showArrows)
        {
            GameCanvas.graphics.setClip(0, 0, 176, 220);
            GameCanvas.upArrow.paint(false);
            GameCanvas.downArrow.paint(false);
        }
        GameCanvas.graphics.setClip(0, 0, 176, 220);
        if(GameCanvas.leftKeyIcon != null)
            GameCanvas.leftKeyIcon.paint(false);
        if(GameCanvas.rightKeyIcon != null)
            GameCanvas.rightKeyIcon.paint(false);
    }

    static void moveSelection()
    {
        int count = GameCanvas.itemCount;
        if(count <= 0)
            return;
        boolean up = false;
        boolean moved = true;
        if(GameCanvas.isKeyPressed(16388))
        {
            if(GameCanvas.menuId != 8)
                GameCanvas.playSound(8);
            if(GameCanvas.menuId == 7)
            {
                if(GameCanvas.selection == GameCanvas.visibleItems - 1)
                    GameCanvas.selection = GameCanvas.itemCount - 1;
                else
                if(GameCanvas.selection - GameCanvas.visibleItems <= GameCanvas.visibleItems - 1)
                    GameCanvas.selection = GameCanvas.visibleItems - 1;
                else
                    GameCanvas.selection -= GameCanvas.visibleItems;
            } else
            {
                GameCanvas.selection += count - 1;
            }
            up = true;
        } else
        if(GameCanvas.isKeyPressed(33024))
        {
            if(GameCanvas.menuId != 8)
                GameCanvas.playSound(8);
            if(GameCanvas.menuId == 7)
            {
                if(GameCanvas.selection == GameCanvas.itemCount - 1)
                    GameCanvas.selection = GameCanvas.visibleItems - 1;
                else
                if(GameCanvas.selection + GameCanvas.visibleItems >= GameCanvas.itemCount)
                    GameCanvas.selection = GameCanvas.itemCount - 1;
                else
                    GameCanvas.selection += GameCanvas.visibleItems;
            } else
            {
                GameCanvas.selection++;
            }
        } else
        {
            moved = false;
        }
        if(moved)
        {
            GameCanvas.menuDirty = true;
            GameCanvas.menuAnimTick = 0;
            GameCanvas.menuAnimFrame = 0;
            GameCanvas.menuAnimStep = 1;
        }
        GameCanvas.selection %= count;
        int start = GameCanvas.selection;
        // step past entries that cannot be selected, stopping after one full round
        while((GameCanvas.itemFlags[GameCanvas.selection] & 2) != 0 || (GameCanvas.itemFlags[GameCanvas.selection] & 1) != 0 || (GameCanvas.itemFlags[GameCanvas.selection] & 4) != 0)
        {
            GameCanvas.selection = (GameCanvas.selection + (up ? count - 1 : 1)) % count;
            if(GameCanvas.selection == start)
                break;
        }
    }

    private static void openMenu(int menu)
    {
        if(menu < 0)
            return;
        int leftKey = -1;
        int rightKey = -1;
        GameCanvas.menuAnimTick = 0;
        GameCanvas.menuAnimFrame = 0;
        GameCanvas.menuAnimStep = 1;
        for(int index = 0; index < GameCanvas.itemFlags.length; index++)
            GameCanvas.itemFlags[index] = 0;

        for(int index = 0; index < GameCanvas.itemIcons.length; index++)
        {
            GameCanvas.itemIcons[index] = null;
            GameCanvas.itemIconFrames[index] = -1;
        }

        GameCanvas.visibleItems = -1;
        switch(menu)
        {
        case 0:
            GameCanvas.menuItems = GameCanvas.mainMenuList;
            GameCanvas.titleTextId = 65536;
            GameCanvas.menuScroll = 0;
            GameCanvas.textColor = 6;
            GameCanvas.selectedTextColor = 10;
            GameCanvas.highlightColor = 12963361;
            GameCanvas.titleColor = 6;
            leftKey = -1;
            rightKey = 17;
            GameCanvas.titleY = 14;
            GameCanvas.itemX = 88;
            GameCanvas.itemY = 109;
            GameCanvas.itemGap = 17;
            GameCanvas.boxX = 0;
            GameCanvas.boxY = 76;
            GameCanvas.boxWidth = 176;
            GameCanvas.boxHeight = 115;
            GameCanvas.showArrows = true;
            GameCanvas.fixedArrows = false;
            GameCanvas.framedBox = false;
            GameCanvas.panelBox = true;
            GameCanvas.visibleItems = 6;
            GameCanvas.selection = 0;
            GameCanvas.showBackdrop = false;
            GameCanvas.layoutMode = 0;
            GameCanvas.layoutOffset = 0;
            GameCanvas.rowSpacing = 28;
            GameCanvas.shiftX = 0;
            GameCanvas.shiftY = 0;
            if(GameCanvas.gameState == 6)
            {
                GameCanvas.rowSpacing = 19;
                GameCanvas.titleY = 19 / 2;
                GameCanvas.itemY = 90;
                GameCanvas.boxY = 80;
                GameCanvas.boxHeight = 115;
            }
            if(findTopBit() == -1 && !GameCanvas.gameInProgress || GameCanvas.slotProgress(GameCanvas.saveData[146]) > 0 && isUnlocked(GameCanvas.saveData[146]))
            {
                GameCanvas.itemFlags[0] |= 2;
                GameCanvas.selection = 1;
            }
            break;

        case 1:
        {
            GameCanvas.menuItems = GameCanvas.confirmList;
            GameCanvas.itemCount = GameCanvas.menuItems.length;
            GameCanvas.titleTextId = -1;
            GameCanvas.menuScroll = 0;
            GameCanvas.textColor = 6;
            GameCanvas.selectedTextColor = 10;
            GameCanvas.highlightColor = 12963361;
            GameCanvas.titleColor = 6;
            leftKey = -1;
            rightKey = 17;
            GameCanvas.itemX = 87;
            GameCanvas.boxX = 29;
            GameCanvas.boxWidth = 117;
            GameCanvas.showArrows = false;
            GameCanvas.fixedArrows = false;
            GameCanvas.framedBox = false;
            GameCanvas.panelBox = true;
            GameCanvas.showBackdrop = false;
            GameCanvas.layoutMode = 0;
            GameCanvas.layoutOffset = 0;
            GameCanvas.rowSpacing = 28;
            GameCanvas.shiftX = 0;
            GameCanvas.shiftY = 0;
            GameCanvas.selection = 0;
            GameCanvas.itemX = 87;
            GameCanvas.titleWidth = 107;
            int titleLines = 0;
            if(GameCanvas.titleTextId != -1)
            {
                byte[] title = GameCanvas.getText(GameCanvas.titleTextId);
                titleLines = GameCanvas.fonts[0].countLines(title, 0, Sprite.length(title) - 1, GameCanvas.titleWidth, Sprite.wrapFlags);
            }
            int halfTitle = titleLines * 15 >> 1;
            GameCanvas.boxHeight = (GameCanvas.itemCount + titleLines) * 15 + 32 + 8;
            // center the box vertically, title and items follow it
            GameCanvas.boxY = 110 - (GameCanvas.boxHeight >> 1);
            GameCanvas.titleY = GameCanvas.boxY + halfTitle + 16;
            GameCanvas.itemY = GameCanvas.titleY + halfTitle;
            break;
        }

        case 2:
            GameCanvas.menuItems = GameCanvas.levelList;
            GameCanvas.titleTextId = 65545;
            GameCanvas.menuScroll = 0;
            GameCanvas.textColor = 11;
            GameCanvas.selectedTextColor = 6;
            GameCanvas.highlightColor = 21759;
            GameCanvas.titleColor = 6;
            leftKey = 18;
            rightKey = 17;
            GameCanvas.titleY = 14;
            GameCanvas.itemX = 88;
            GameCanvas.itemY = 36;
            GameCanvas.itemGap = 17;
            GameCanvas.boxX = 0;
            GameCanvas.boxY = 0;
            GameCanvas.boxWidth = 176;
            GameCanvas.boxHeight = 220;
            GameCanvas.showArrows = false;
            GameCanvas.fixedArrows = false;
            GameCanvas.visibleItems = 12;
            GameCanvas.framedBox = false;
            GameCanvas.panelBox = false;
            GameCanvas.showBackdrop = true;
            GameCanvas.layoutMode = 0;
            GameCanvas.layoutOffset = 0;
            GameCanvas.rowSpacing = 28;
            GameCanvas.menuDirty = true;
            GameCanvas.shiftX = 0;
            GameCanvas.shiftY = 0;
            break;

        case 3:
            GameCanvas.menuItems = GameCanvas.optionsList;
            GameCanvas.titleTextId = 65540;
            GameCanvas.menuScroll = 0;
            GameCanvas.textColor = 6;
            GameCanvas.selectedTextColor = 10;
            GameCanvas.highlightColor = 12963361;
            GameCanvas.titleColor = 6;
            leftKey = 18;
            rightKey = 17;
            GameCanvas.titleY = 14;
            GameCanvas.itemX = 88;
            GameCanvas.itemY = 36;
            GameCanvas.itemGap = 17;
            GameCanvas.boxX = 0;
            GameCanvas.boxY = 0;
            GameCanvas.boxWidth = 176;
            GameCanvas.boxHeight = 220;
            GameCanvas.showArrows = false;
            GameCanvas.fixedArrows = false;
            GameCanvas.visibleItems = 10;
            GameCanvas.framedBox = false;
            GameCanvas.panelBox = false;
            GameCanvas.showBackdrop = true;
            GameCanvas.layoutMode = 0;
            GameCanvas.layoutOffset = 0;
            GameCanvas.rowSpacing = 28;
            GameCanvas.menuDirty = true;
            GameCanvas.shiftX = 0;
            GameCanvas.shiftY = 0;
            GameCanvas.selection = 1;
            for(int index = 0; index < GameCanvas.menuItems.length; index++)
            {
                if(GameCanvas.menuItems[index] != 9 && GameCanvas.menuItems[index] != 8 && GameCanvas.menuItems[index] != 10 && GameCanvas.menuItems[index] != 65695)
                {
                    if(GameCanvas.menuItems[index] == 29)
                        GameCanvas.itemFlags[index] |= 4;
                    else
                    if(GameCanvas.menuItems[index] == 22 && findPreviousScreen(GameCanvas.gameState) == 16)
                        GameCanvas.itemFlags[index] |= 2;
                } else
                {
                    GameCanvas.itemFlags[index] |= 4;
                    GameCanvas.itemFlags[index + 1] |= 8;
                }
            }

            break;

        case 4:
        {
            GameCanvas.titleTextId = GameCanvas.dialogId;
            GameCanvas.menuScroll = 0;
            GameCanvas.textColor = 6;
            GameCanvas.selectedTextColor = 10;
            GameCanvas.highlightColor = 12963361;
            GameCanvas.titleColor = 6;
            leftKey = -1;
            rightKey = 17;
            GameCanvas.showArrows = false;
            GameCanvas.fixedArrows = false;
            GameCanvas.itemGap = 17;
            switch(findPreviousScreen(GameCanvas.gameState))
            {
            case 0:
                GameCanvas.framedBox = true;
                GameCanvas.panelBox = false;
                break;

            default:
                GameCanvas.framedBox = false;
                GameCanvas.panelBox = true;
                break;
            }
            GameCanvas.boxX = 0;
            GameCanvas.boxWidth = 176;
            GameCanvas.selection = 1;
            GameCanvas.menuItems = GameCanvas.dialogList;
            GameCanvas.itemCount = GameCanvas.menuItems.length;
            GameCanvas.itemX = 88;
            GameCanvas.titleWidth = 166;
            byte[] title = GameCanvas.getText(GameCanvas.titleTextId);
            int titleLines = GameCanvas.fonts[0].countLines(title, 0, Sprite.length(title) - 1, GameCanvas.titleWidth, Sprite.wrapFlags);
            int halfTitle = titleLines * 15 >> 1;
            GameCanvas.boxHeight = (GameCanvas.itemCount + titleLines) * 15 + 10 + 32;
            GameCanvas.boxY = 110 - (GameCanvas.boxHeight >> 1);
            GameCanvas.titleY = GameCanvas.boxY + halfTitle + 16;
            GameCanvas.itemY = GameCanvas.titleY + halfTitle + 10;
            GameCanvas.showBackdrop = false;
            GameCanvas.layoutMode = 0;
            GameCanvas.layoutOffset = 0;
            GameCanvas.rowSpacing = 28;
            GameCanvas.shiftX = 0;
            GameCanvas.shiftY = 0;
            break;
        }

        case 5:
            GameCanvas.menuScroll = 0;
            GameCanvas.boxX = 0;
            GameCanvas.boxWidth = 176;
            GameCanvas.showArrows = false;
            GameCanvas.fixedArrows = false;
            GameCanvas.framedBox = false;
            GameCanvas.itemGap = 17;
            if(!GameCanvas.textMode)
            {
                GameCanvas.boxY = 30;
                GameCanvas.boxHeight = 150;
                GameCanvas.selection = 0;
                leftKey = 18;
                GameCanvas.itemY = 36;
                GameCanvas.titleY = 8;
                GameCanvas.showBackdrop = true;
                GameCanvas.textColor = 6;
                GameCanvas.panelBox = true;
            } else
            {
                GameCanvas.boxY = 0;
                GameCanvas.boxHeight = 220;
                rightKey = -1;
                leftKey = -1;
                GameCanvas.itemY = 204;
                GameCanvas.showBackdrop = false;
                GameCanvas.titleTextId = -1;
                GameCanvas.textColor = 8;
                GameCanvas.panelBox = false;
                if(GameCanvas.textPageId == 65620)
                {
                    if(findPreviousScreen(GameCanvas.gameState) == 14)
                        rightKey = 19;
                    else
                        leftKey = 18;
                } else
                {
                    leftKey = 18;
                }
            }
            GameCanvas.layoutMode = 0;
            GameCanvas.layoutOffset = 0;
            GameCanvas.rowSpacing = 28;
            GameCanvas.selectedTextColor = 10;
            GameCanvas.highlightColor = 12963361;
            GameCanvas.titleColor = 6;
            GameCanvas.shiftX = 0;
            GameCanvas.shiftY = 0;
            break;

        case 6:
        {
            GameCanvas.menuItems = GameCanvas.slotList;
            GameCanvas.titleTextId = 65552;
            GameCanvas.menuScroll = 0;
            GameCanvas.textColor = 11;
            GameCanvas.selectedTextColor = 6;
            GameCanvas.highlightColor = 21759;
            GameCanvas.titleColor = 6;
            leftKey = 18;
            rightKey = 17;
            GameCanvas.titleY = 14;
            GameCanvas.itemX = 88;
            GameCanvas.itemY = 58;
            GameCanvas.itemGap = 17;
            GameCanvas.boxX = 0;
            GameCanvas.boxY = 0;
            GameCanvas.boxWidth = 176;
            GameCanvas.boxHeight = 220;
            GameCanvas.selection = GameCanvas.saveData[146] - 1;
            GameCanvas.showArrows = false;
            GameCanvas.fixedArrows = false;
            GameCanvas.framedBox = false;
            GameCanvas.panelBox = false;
            GameCanvas.showBackdrop = true;
            GameCanvas.layoutMode = 0;
            GameCanvas.layoutOffset = 0;
            GameCanvas.rowSpacing = 28;
            GameCanvas.shiftX = 0;
            GameCanvas.shiftY = 0;
            if(!hasBit(0, 3))
                GameCanvas.itemFlags[2] |= 2;
            Sprite icon = GameCanvas.getSprite(1, 2);
            for(int slot = 1; slot <= 3; slot++)
                if(isUnlocked(slot))
                {
                    GameCanvas.itemIcons[slot - 1] = icon;
                    GameCanvas.itemIconFrames[slot - 1] = 5;
                }

            break;
        }

        case 7:
            leftKey = -1;
            rightKey = -1;
            GameCanvas.menuItems = GameCanvas.levelList;
            GameCanvas.titleTextId = 65541;
            GameCanvas.menuScroll = 0;
            GameCanvas.textColor = 6;
            GameCanvas.selectedTextColor = 6;
            GameCanvas.highlightColor = 12963361;
            GameCanvas.titleColor = 6;
            if(findPreviousScreen(GameCanvas.gameState) == 14)
                rightKey = 19;
            else
                leftKey = 18;
            GameCanvas.titleY = 14;
            GameCanvas.itemX = 10;
            GameCanvas.itemY = 54;
            GameCanvas.itemGap = 20;
            GameCanvas.boxX = 0;
            GameCanvas.boxY = 46;
            GameCanvas.boxWidth = 176;
            GameCanvas.boxHeight = 132;
            GameCanvas.showArrows = false;
            GameCanvas.fixedArrows = true;
            GameCanvas.visibleItems = 9;
            GameCanvas.framedBox = false;
            GameCanvas.panelBox = true;
            GameCanvas.upArrowX = 84;
            GameCanvas.downArrowX = 84;
            GameCanvas.selection = GameCanvas.visibleItems - 1;
            GameCanvas.showBackdrop = true;
            GameCanvas.layoutMode = 0;
            GameCanvas.layoutOffset = 0;
            GameCanvas.rowSpacing = 28;
            GameCanvas.shiftX = 0;
            GameCanvas.shiftY = 0;
            break;

        default:
            break;
        }
        if(GameCanvas.bufferGraphics != null)
            GameCanvas.bufferGraphics.setClip(0, 0, 192, 224);
        GameCanvas.menuId = menu;
        GameCanvas.itemCount = GameCanvas.menuItems.length;
        if(GameCanvas.visibleItems == -1)
            GameCanvas.visibleItems = GameCanvas.itemCount;
        setSoftKeys(leftKey, rightKey);
        if(GameCanvas.showArrows)
        {
            if(!GameCanvas.fixedArrows)
            {
                GameCanvas.upArrowX = GameCanvas.itemX - 4;
                GameCanvas.downArrowX = GameCanvas.upArrowX;
            }
            GameCanvas.upArrowY = GameCanvas.itemY - 5 - 7 + 5;
            GameCanvas.downArrowY = GameCanvas.itemY + GameCanvas.visibleItems * 15 + 5 - 7 + 6;
            releaseResources();
            Sprite arrows = GameCanvas.getSprite(0, 2);
            GameCanvas.upArrow = AnimatedSprite.create(arrows, 2, GameCanvas.upArrowX, GameCanvas.upArrowY, 0, 0, 0);
            GameCanvas.downArrow = AnimatedSprite.create(arrows, 3, GameCanvas.downArrowX, GameCanvas.downArrowY, 0, 0, 0);
        }
    }

    private static void handleMenuInput()
    {
        checkCheat();
        if(GameCanvas.isKeyPressed(327712))
        {
            if((GameCanvas.itemFlags[GameCanvas.selection] & 2) == 0 && (GameCanvas.itemFlags[GameCanvas.selection] & 1) == 0 && (GameCanvas.itemFlags[GameCanvas.selection] & 4) == 0)
            {
                if(GameCanvas.menuId != 8)
                    GameCanvas.playSound(27);
                switch(GameCanvas.menuItems[GameCanvas.selection])
                {
                case -4:
                    GameCanvas.menuDirty = true;
                    GameCanvas.vibrationEnabled = !GameCanvas.vibrationEnabled;
                    GameCanvas.vibrate(500);
                    return;

                case -2:
                    GameCanvas.menuDirty = true;
                    GameCanvas.toggleSound();
                    return;

                case -1:
                    GameCanvas.menuDirty = true;
                    GameCanvas.toggleMusic();
                    return;

                case 2:
                    GameCanvas.nextScene = -1;
                    GameCanvas.changeState(10);
                    return;

                case 3:
                    GameCanvas.dialogId = 21;
                    GameCanvas.openScreen(19);
                    return;

                case 22:
                    GameCanvas.dialogId = 23;
                    GameCanvas.openScreen(19);
                    return;

                case 65536:
                    GameCanvas.dialogId = 6;
                    GameCanvas.openScreen(19);
                    return;

                case 65537:
                    if(GameCanvas.gameInProgress)
                    {
                        GameCanvas.dialogId = 7;
                        GameCanvas.openScreen(19);
                        return;
                    }
                    GameCanvas.openScreen(22);
                    return;

                case 65538:
                {
                    GameCanvas.currentLevel = GameCanvas.saveData[146];
                    GameCanvas.titleSprite = null;
                    int level = GameCanvas.currentLevel;
                    int savedLevel = GameCanvas.saveData[10 + (level - 1) * 47];
                    if(savedLevel >= 0)
                    {
                        if(savedLevel == -1 && getSlotCount(GameCanvas.currentLevel) != 1023)
                            savedLevel--;
                        GameCanvas.startLevel(savedLevel);
                        return;
                    }
                    int firstLevel = findTopBit();
                    if(firstLevel < 0)
                    {
                        firstLevel = 0;
                        setSlotTimer(0, GameCanvas.currentLevel);
                    }
                    if(firstLevel == -1 && getSlotCount(GameCanvas.currentLevel) != 1023)
                        firstLevel--;
                    GameCanvas.startLevel(firstLevel);
                    return;
                }

                case 65539:
                    GameCanvas.openScreen(22);
                    return;

                case 65540:
                    GameCanvas.menuItems = GameCanvas.optionsList;
                    GameCanvas.openScreen(24);
                    break;

                case 65541:
                    GameCanvas.titleTextId = 65541;
                    GameCanvas.menuItems = GameCanvas.levelList;
                    GameCanvas.currentLevel = 1;
                    GameCanvas.openScreen(7);
                    return;

                case 65542:
                    GameCanvas.titleTextId = 65542;
                    GameCanvas.menuItems = GameCanvas.extrasList;
                    GameCanvas.openScreen(20);
                    return;

                case 65543:
                    GameCanvas.quit();
                    return;

                case 65544:
                    GameCanvas.dialogId = 4;
                    GameCanvas.openScreen(19);
                    return;

                default:
                    break;
                }
                return;
            }
            return;
        }
        if(GameCanvas.isKeyPressed(4112) || GameCanvas.isKeyPressed(8256))
        {
            switch(GameCanvas.menuItems[GameCanvas.selection])
            {
            case -4:
                GameCanvas.menuDirty = true;
                GameCanvas.vibrationEnabled = !GameCanvas.vibrationEnabled;
                GameCanvas.vibrate(500);
                break;

            case -2:
                GameCanvas.menuDirty = true;
                GameCanvas.toggleSound();
                return;

            case -1:
                GameCanvas.menuDirty = true;
                GameCanvas.toggleMusic();
                return;

            default:
                break;
            }
        }
    }

    private static int s_cursorStep = 2;
    private static int[] s_pathBuf;
    private static int[][] s_idleTimes = {{-1, -1}, {-1, -1}, {4600, 620}, {-1, -1}, {5200, 790}, {-1, -1}, {3200, 1460},
            {-1, -1}, {9000, 400}, {-1, -1}, {-1, -1}};

    private static void releaseResources() {
        if (GameState.mainBank != null) {
            GameState.mainBank.reset();
            GameState.mainBank = null;
            GameState.auxBank.reset();
            GameState.auxBank = null;
        }
        if (GameState.panelBank != null) {
            GameState.panelBank.reset();
            GameState.panelBank = null;
        }
        if (GameState.iconBank != null) {
            GameState.iconBank.reset();
            GameState.iconBank = null;
        }
    }

    private static void recalcTotals() {
        GameState.totalScore = 0;
        for (int i = 0; i < 8; i++) {
            GameState.totalScore += getSlotValue(i, GameState.selectedLevel);
        }
    }

    static void clearScene() {
        Sprite.hoverSprite = null;
        Sprite.hoverIndex = 7;
        for (int i = 0; i < GameState.actorCount; i++)
            LemmingsLogic.stepEntity(GameState.actorList[i]);
        GameState.player.tick();
        GameState.player.stopMotion();
        LemmingsLogic.stepEntity(GameState.player);
    }

    static void switchActiveSprite() {
        int slot = 0, fx = GameState.player.x, fy = GameState.player.y - 40 * GameState.player.scale / 100;
        int savedPhysics = GameState.player.physics;
        int savedScale = GameState.player.scale;
        int savedTimer = GameState.player.timer;

        for (int i = 0; i < 2; i++) {
            if (GameState.player == GameState.playerSlots[i]) {
                slot = i;
                break;
            }
        }
        do {
            if (++slot >= 2)
                slot = 0;
        } while (GameState.playerSlots[slot] == null);
        GameState.player.setAnimation(Sprite.idleAction());
        (GameState.player = GameState.playerSlots[slot]).moveTo(fx << 8, fy << 8);
        GameState.player.physics = savedPhysics;
        GameState.player.scale = savedScale;
        GameState.player.timer = savedTimer;
        GameState.player.setState(0);
        GameState.dirtyFlags = -1;
    }


    private static void updateState(int n) {
        try {
            int frozen = GameState.freezeTimer > 0 ? 1 : 0;
            if (n == 0) {   // --- GAME LOGIC ---
                if (GameState.bonusState == -1 || GameState.bonusState == 1) {
                    GameState.bonusState = 66;
                    GameState.postEvent(30001, 30000);
                }
                GameState.frameCounter++;
                for (int i = 0; i < 5; i++) {
                    if (GameState.effectSprites != null && GameState.effectSprites[i] != null && GameState.effectEnd[i] >= 0) {
                        GameState.effectSprites[i].scale = GameState.spawn(GameState.effectX[i], GameState.effectY[i], GameState.effectFrame[i], 0, GameState.effectEnd[i]);
                        GameState.effectSprites[i].setPosition(GameState.effectOffsetX[i], GameState.effectOffsetY[i]);
                        if (GameState.effectFrame[i] == GameState.effectEnd[i]) {
                            GameState.effectSprites[i] = null;
                            GameState.effectEnd[i] = -1;
                        }
                        GameState.effectFrame[i]++;
                    }
                }
                if (GameState.cooldown > 0)
                    GameState.cooldown--;
                if (GameState.menuEnabled && !GameState.menuOpen) {
                    if (GameState.isPressed(131072)) {
                        GameState.menuOpen = true;
                        GameState.smoothScroll();
                        GameScene.clearCurrent();
                    } else if (GameState.isPressed(262144)) {
                        GameScene.resetToTitle();
                        return;
                    }
                    setSoftKeys(15, -1);
                    int leftKey = -1;
                    int rightKey = -1;
                    GameState.hoverSlot = -1;
                } else {
                    setSoftKeys(-1, -1);
                    int leftKey = -1;
                    int rightKey = -1;
                    GameState.hoverSlot = -1;
                    if (GameState.isPressed(262144)) {
                        GameScene.resetToTitle();
                        return;
                    }
                }
                GameState.inputReady = true;
                GameState.updateInput();
                GameState.updateCursor();
                if (hasPendingChange()) GameScene.stepScroll();
                boolean stayOnText;
                textBlock:
                if (GameState.currentText == null) stayOnText = false;
                else {
                    if ((GameState.dialogFlags & 0x1) != 0 || Sprite.lockTimer == Integer.MAX_VALUE) {
                        boolean BIT_17_18_19_20 = false;
                        if (GameState.viewMode != 3 && GameState.isPressed(327712) || GameState.viewMode == 3 && GameState.isPressed(131072)) {
                            BIT_17_18_19_20 = true;
                        }
                        if (BIT_17_18_19_20) {
                            if (GameState.viewMode == 3) {
                                GameScene.clearCurrent();
                                stayOnText = false;
                                break textBlock;
                            }
                            advanceFrame();
                            GameState.scrollLimit = GameState.turnCount;
                            GameState.advanceScreen();
                        }
                    }
                    if (GameState.viewMode == 3) {
                        setSoftKeys(15, -1);
                        int leftKey = -1;
                        int rightKey = -1;
                        GameState.hoverSlot = -1;
                        GameState.inputReady = true;
                        if ((GameState.keysHeld & 16388) != 0) {
                            if (GameState.scrollSpeed > -5) GameState.scrollSpeed--;
                        } else if ((GameState.keysHeld & 33024) != 0) {
                            if (GameState.scrollSpeed < 5) GameState.scrollSpeed++;
                        } else if (GameState.scrollSpeed < 2) {
                            GameState.scrollSpeed++;
                        }
                        GameState.scrollOffset -= GameState.scrollSpeed;
                        if (GameState.scrollOffset > 0) {
                            GameState.scrollOffset = 0;
                        }
                        BitmapFont scrollFont = GameState.fonts[GameState.viewTable[3][0]];
                        int lineHeight = scrollFont.getLineHeight();
                        if (GameState.viewX + GameState.scrollOffset <= 35 + (-lineHeight) * GameState.scrollStep) {
                            advanceFrame();
                            GameState.scrollLimit = GameState.turnCount;
                        }
                    } else if (GameState.isPressed(327712)) {
                        advanceFrame();
                        GameState.advanceScreen();
                    }
                    if (GameState.levelMap[GameState.row][GameState.column] <= -1 || GameState.currentText == null) {
                        GameScene.clearCurrent();
                    }
                    stayOnText = GameState.currentText != null && GameState.scrollLimit <= 0;
                }
                if (stayOnText) return;
                GameScene.checkCheat();
                if ((GameState.pendingInput & 64) != 0 && GameState.freezeTimer <= 0) {
                    GameState.paused = !GameState.paused;
                    GameState.pendingInput = (GameState.pendingInput & -65 /*~64*/);
                    return;
                }
                if ((GameState.pendingInput & 4) != 0 && GameState.freezeTimer <= 0) {
                    GameState.openMenu();
                    GameState.pendingInput = (GameState.pendingInput & -5 /*~4*/);
                    return;
                }
                if ((GameState.pendingInput & 2) != 0) {
                    GameState.pendingInput = (GameState.pendingInput & -3 /*~2*/);
                    GameState.setStat(5, GameState.getStat(5) + 1, false);
                }
                if ((GameState.pendingInput & 32) != 0 && GameState.freezeTimer <= 0) {
                    GameState.pendingInput = (GameState.pendingInput & -33 /*~32*/);
                    if (s_idleTimes[GameState.currentStage][0] != -1) {
                        GameState.player.moveTo(s_idleTimes[GameState.currentStage][0] << 8, s_idleTimes[GameState.currentStage][1] << 8);
                    }
                }
                if (frozen != 0) {
                    if (GameState.menuOpen) {
                        while (GameState.hasMore()) {
                            GameScene.runScripts();
                            GameState.smoothScroll();
                            GameScene.clearCurrent();
                        }
                        GameScene.flushPending();
                        GameState.menuOpen = false;
                    } else {
                        GameScene.runScripts();
                        GameScene.flushPending();
                    }
                } else {
                    if (GameState.actionTimer >= 0 && --GameState.actionTimer < 0) {
                        switch (GameState.actionCode) {
                            case 0:
                                GameState.player.retreat();
                                break;
                        }
                        GameState.actionTimer = -1;
                    }
                    GameState.statsView[10]++;
                }
                GameState.frameFlags = 0;
                if (GameState.currentText == null || GameState.viewMode != 3) {
                    for (int i = 0; i < Sprite.spriteCount; i++) {
                        Sprite sprite;
                        if ((sprite = Sprite.spriteList[i]) != null) {
                            sprite.update();
                            if ((sprite.flags & 64) != 0 && (sprite.flags & 4096) == 0) {
                                Sprite.spriteList[i] = Sprite.spriteList[Sprite.spriteCount - 1];
                                Sprite.spriteList[Sprite.spriteCount - 1] = null;
                                Sprite.spriteCount--;
                                i--;
                            }
                        }
                    }
                    GameState.refreshTimers();
                    GameState.setCameraLock(true);
                }
                if (GameState.nextStage != GameState.currentStage) {
                    GameState.changeStage(GameState.nextStage);
                }
                return;
            }
            if (n == 1) {   // --- RENDERING ---
                drawTopBar();
                if (GameState.currentText == null || GameState.viewMode != 3) {
                    repaintDirty(GameState.currentTick(), GameState.getValue(0, true));
                    paintFrame();
                }
                if (GameState.getStat(2) > 0) {
                    drawBar(44, 45, 88, 11, GameState.getStat(2), Sprite.barValue, -16711936, -1);
                }
                if (Sprite.pendingBonus > 0) {
                    int bonus = Sprite.pendingBonus;
                    String bonusText = new StringBuffer().append("").append(bonus / 10).append(bonus % 10).toString();
                    BitmapFont bonusFont;
                    GameState.useFont(bonusFont = GameState.getFont(35, 2), 0, 0, 0);
                    bonusFont.drawFrame(GameState.screen, 0, 0, 200, 69, 0, 0, 0);
                    GameState.fonts[0].drawText(GameState.screen, bonusText.getBytes(), 200 + GameState.xOffsets[2], 69, 36);
                }
                Sprite.tickAll();
                Sprite target;
                if (GameState.targetIndex >= 0 && (target = GameState.findSprite(GameState.targetIndex)) != null) {
                    int playerCx = (GameState.player.bounds[0] + GameState.player.bounds[2]) / 2;
                    int playerCy = (GameState.player.bounds[1] + GameState.player.bounds[3]) / 2;
                    int targetCx = (target.bounds[0] + target.bounds[2]) / 2;
                    int targetCy = (target.bounds[1] + target.bounds[3]) / 2;
                    if (GameState.rectHit(playerCx, playerCy, targetCx, targetCy, GameState.player.bounds)) {
                        int fromX = GameState.hitX;
                        int fromY = GameState.hitY;
                        if (GameState.rectHit(fromX, fromY, targetCx, targetCy, target.bounds)) {
                            int toX = GameState.hitX;
                            int toY = GameState.hitY;
                            int camX = GameState.centreX;
                            int camY = GameState.centreY;
                            if (GameState.rectHit(fromX, fromY, toX, toY, new int[]{camX - 63, camY - 72, camX + 63, camY + 72})) {
                                int markerX = GameState.hitX - (camX - 88);
                                int markerY = GameState.hitY - (camY - 97) + 26;
                                int angle;
                                // round the angle to the nearest of eight directions
                                int direction = ((angle = GameState.angleOf(toX - fromX, toY - fromY)) + 360 + 22) % 360 / 45 * 45;
                                BitmapFont arrowFont;
                                GameState.drawFrameAt(arrowFont = GameState.getFont(14, 2), 15, 0, markerX + 5, markerY + 13, 0, 40, direction);
                                GameState.drawFrameAt(target.animation, target.anim, target.animFrame, markerX, markerY, 0, GameState.palette, 0);
                                String distanceText = new StringBuffer().append("").append(GameState.sqrtLong((long) (toX - GameState.hitX) * (toX - GameState.hitX) + (long) (toY - GameState.hitY) * (toY - GameState.hitY)) / GameState.scaleDivisor).toString();
                                GameState.fonts[0].setGroup(GameState.frameCounter % 6 < 3 ? 3 : 6);
                                GameState.fonts[0].drawText(GameState.screen, distanceText.getBytes(), markerX - 5, markerY + 7, 24);
                            }
                        }
                    }
                }
                if (!GameState.isBusy() && GameState.focusSprite != null && (GameState.isSaved(GameState.currentStage) || (GameState.focusSprite.flags & 32) != 0 && GameState.focusSprite.mode != 30) && GameState.sceneMode == 10) {
                    int meterOffset = 0;
                    drawMeter(49, 204, 94, 12, meterOffset + 12, GameState.focusSprite.args[2]);
                    GameState.flushScreen(GameState.screen);
                    BitmapFont focusAnim;
                    (focusAnim = GameState.focusSprite.animation).setGroup(0);
                    focusAnim.drawFrame(GameState.screen, 13, 0, 20, 216, 0, 0, 0);
                }
                GameState.scrollX = 0;
                GameState.scrollY = 0;
                if (GameState.actionTimer > 0) {
                    int minutes = GameState.actionTimer / 720;
                    int seconds = (GameState.actionTimer % 720) / 12;
                    BitmapFont.setNumberArg(minutes, 0);
                    int tens = seconds < 10 ? 0 : seconds / 10;
                    BitmapFont.setNumberArg(tens, 1);
                    BitmapFont.setNumberArg(seconds < 10 ? seconds : seconds % 10, 2);
                    GameState.fonts[0].drawText(GameState.screen, GameState.getText(25), 73, 32, 20);
                }
                if (GameState.clearScreen) {
                    GameState.screen.setClip(0, 0, 176, 220);
                    GameState.screen.setColor(16777215);
                    GameState.screen.fillRect(0, 0, 176, 220);
                    GameState.clearScreen = false;
                }
                drawPanel();
                drawLetterbox();
                drawOverlay();
                return;
            }
            if (n == 4) {
                GameState.setBanner(-1);
                repaintAll();
                return;
            }
            if (n != 5) {
                if (n == 2) {
                    int leftKey = -1;
                    int rightKey = -1;
                    GameState.hoverSlot = -1;
                }
                return;
            }
            resetToTitle();
        } catch (Error err) {
            Alert alert;
            (alert = new Alert("Exception")).setString(new StringBuffer().append("update").append(err.toString()).toString());
            alert.setTimeout(3000);
            Display.getDisplay(GloftSHKP.instance).setCurrent(alert);
        }
    }

    /**
     * Tick all sprites and collect the ones to be processed into actorList.
     */
    static void collectActive() {
        if (GameState.actorList == null)
            GameState.actorList = new Sprite[50];
        GameState.actorCount = 0;
        int discarded = 0;
        for (int i = 0; i < GameState.spriteCount; i++) {
            boolean void_tag = false;
            GameState.spriteArray[i].tick();
            Sprite entity = GameState.spriteArray[i];
            if (entity.id >= 9999) {
                entity.stopMotion();
                if ((entity.flags & 32) != 0 && (entity.direction <= 1 || (entity.flags & 131088) != 0)) {
                    void_tag = true;
                } else if (GameState.freezeTimer > 0 && GameState.isUnlocked(entity)) {
                    void_tag = true;
                }
            } else if (entity.type == 83) {
                void_tag = entity.direction <= 2;
            } else {
                void_tag = entity.direction <= 1;
            }
            if (void_tag) {
                GameState.actorList[GameState.actorCount++] = entity;
            }
        }
    }

    /**
     * Update sprites flagged with 0x80, optionally filtered by group.
     */
    private static void processFlagged(int filter) {
        for (int i = 0; i < GameState.actorCount; i++) {
            Sprite entity;
            if (((entity = GameState.actorList[i]).flags & 0x80) != 0 && (filter < 0 || filter == entity.group)) {
                LemmingsLogic.updateEntity(GameState.actorList[i]);
            }
        }
    }

    static void handleCommand(int cmd) {
        switch (cmd) {
            case 0:
                if (!hasPendingChange()) {
                    if (GameState.getStat(5) > 0) {
                        GameState.consumeItem();
                        GameState.setMusic(10);
                    } else {
                        GameState.setMusic(15);
                    }
                }
                GameScene.stepScroll();
                return;
            case 1:
                drawPanel();
                return;
            case 2:
                GameState.targetY = 110;
                return;
            case 3:
                GameState.advanceScreen();
                return;
        }
    }

    static void resetLevel2() {
        GameState.player = Sprite.initialSprite;
        Sprite.resetAll();
        GameState.actionTimer = -1;
        GameState.clearArray(GameState.levelFlags, GameState.levelFlags.length);
        GameState.clearArray(GameState.levelData, GameState.levelData.length);
        int cellTotal = GameState.cellFlags.length - 1;
        for (int i = 0; i < cellTotal; i++)
            GameState.cellCounts[i] = 0;
        for (int i = 0; i < Sprite.freeCount; i++)
            Sprite.freeList[i] = 0;
        Sprite.freeCount = 0;
        GameState.setStat(8, GameState.initialStats[8], false);
        GameState.setStat(1, GameScene.getSlotCount(GameState.selectedLevel), false);
        GameState.setStat(3, GameState.getStat(8), false);
        GameState.setStat(0, GameState.initialStats[0], false);
        GameState.resultFlags = 0;
        GameState.statCounts[11]++;
        System.arraycopy(GameState.statCounts, 0, GameState.statsView, 0, GameState.statCounts.length);
        GameState.resetScroll();
        GameState.player.setPosition(0, 0);
        GameState.player.timer = 0;
        GameState.player.restore();
        GameState.setStat(3, GameState.getStat(8), false);
        GameState.setStat(5, GameState.getStat(5) - 1, false);
        Sprite.lockTimer &= 0x80000000;
        GameState.resetLayout();
        GameState.targetY = 0;
        GameScene.resetState(false);
    }

    private static void drawLetterbox() {
        if (GameState.currentText == null) return;
        if (!GameState.needRedraw && GameState.viewMode == 2) return;
        if (GameState.needRedraw && s_cursorStep == 1) {
            GameState.needRedraw = false;
            s_cursorStep = 2;
        }
        if (GameState.needRedraw && s_cursorStep > 1) {
            s_cursorStep--;
        }
        if (GameState.viewMode == 2) {
            GameState.screen.setClip(0, 181, 176, 39);
            fillGradient(GameState.screen, 0, 181, 176, 39, 0, 0, false, false);
            GameState.screen.setColor(9291327);
            GameState.screen.drawLine(0, 182, 176, 182);
            GameState.screen.setColor(9291327);
            GameState.screen.drawLine(0, 218, 176, 218);
            int entry = GameState.levelMap[GameState.row][GameState.column + 1] * 3;
            int bank = GameState.colorTable[entry];
            int sheet = GameState.colorTable[entry + 1];
            int frame = GameState.colorTable[entry + 2];
            BitmapFont portrait;
            if (bank >= 0 && sheet >= 0 && frame >= 0 && (portrait = GameState.getFont(sheet, bank)) != null) {
                portrait.drawFrame(GameState.screen, frame, 0, 28, 209, 0, 0, 0);
            }
            BitmapFont icons;
            (icons = GameState.getFont(1, 2)).drawFrame(GameState.screen, 7, 0, 169, 194, 0, 0, 0);
        }
        int[] view = GameState.viewTable[GameState.viewMode];
        BitmapFont font = GameState.fonts[view[0]];
        int lineSpacing = view[8];
        int lastLine;
        int textY;
        if (GameState.viewMode == 3) {
            lastLine = GameState.maxScroll;
            textY = GameState.viewX + GameState.scrollOffset;
        } else {
            int remaining = GameState.maxScroll - GameState.scrollPos;
            lastLine = view[7] < remaining ? view[7] : remaining;
            if (remaining - lastLine == 1) {
                lastLine--;
            }
            textY = view[4];
        }
        font.setGroup(view[1]);
        int textX = view[3];
        if (GameState.viewMode == 3) {
            GameState.screen.setClip(0, 35, 176, 150);
        }
        GameState.scrollStep = font.drawWrapped(GameState.screen, GameState.currentText, textX, textY, lineSpacing, view[5], GameState.scrollPos, lastLine, view[2]);
    }

    public static void markDirty() {
        if (GameState.viewMode == 3 && GameState.sceneMode != 19 && GameState.sceneMode != 24) {
            GameState.viewX = 185;
        }
        GameState.needRedraw = true;
    }

    private static void clearCurrent() {
        if (GameState.viewMode == 2) {
            GameState.dirtyFlags = -1;
        } else if (GameState.viewMode == 3) {
            GameState.resetPlayer();
            GameScene.setScroll(0);
        }
        GameState.currentText = null;
        GameState.viewMode = -1;
        BitmapFont.releaseData();
    }

    public static void advanceFrame() {
        GameState.needRedraw = true;
        if (GameState.scrollPos + GameState.scrollStep < GameState.maxScroll) {
            GameState.scrollPos += GameState.scrollStep;
            return;
        }
        GameState.column += 2;
        GameState.currentText = null;
        if (GameState.levelMap[GameState.row][GameState.column] >= 0) {
            GameState.currentText = GameState.getText(GameState.levelMap[GameState.row][GameState.column]);
        }
        if (GameState.currentText != null) {
            int[] view = GameState.viewTable[GameState.viewMode];
            BitmapFont font;
            GameState.maxScroll = (font = GameState.fonts[view[0]]).wrapLines(GameState.currentText, 0, BitmapFont.stringLength(GameState.currentText) - 1, view[5], BitmapFont.lineBreaks);
            GameState.scrollPos = 0;
            GameState.scrollStep = 0;
        }
    }

    // --- Utility helpers ---
    private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int from, int to, boolean vertical, boolean reversed) {
        if (from == to) {
            graphics.setColor(from);
            graphics.fillRect(0, y, 176, height);
            return;
        }
        int startY = y;
        int endY;
        int turnY = endY = y + height;
        int steps = height;
        int red = from >> 16 & 255;
        int green = from >> 8 & 255;
        int blue = from & 255;
        int stepRed = ((to >> 16 & 255) - red << 7) / steps;
        int stepGreen = ((to >> 8 & 255) - green << 7) / steps;
        int stepBlue = ((to & 255) - blue << 7) / steps;
        int curRed = red << 7;
        int curGreen = green << 7;
        int curBlue = blue << 7;

        for (int line = startY; line < endY; line++) {
            if (line > turnY) {
                turnY = endY;
                stepRed = -stepRed;
                stepGreen = -stepGreen;
                stepBlue = -stepBlue;
            }
            graphics.setColor(0xff000000 | curRed >> 7 << 16 | curGreen >> 7 << 8 | curBlue >> 7);
            graphics.fillRect(0, line, 176, 1);
            curRed += stepRed;
            curGreen += stepGreen;
            curBlue += stepBlue;
        }
    }

    private static boolean hasPendingChange() {
        if (GameState.currentY != GameState.targetY)
            return true;
        return false;
    }

    static void setScroll(int value) {
        GameState.currentY = value;
        GameState.targetY = value;
    }

    private static void stepScroll() {
        if (GameState.targetY == GameState.currentY) return;
        int delta;
        if ((delta = GameState.targetY - GameState.currentY) > -10 && delta < 10) {
            GameState.currentY = GameState.targetY;
        } else {
            GameState.currentY += delta > 0 ? 10 : -10;
        }
        if (delta < 0) {
            GameState.dirtyFlags = -1;
        }
    }

    private static void drawPanel() {
        if (GameState.currentY <= 0) return;
        GameState.screen.setClip(0, 0, 176, 220);
        GameState.screen.setColor(0);
        GameState.screen.fillRect(0, 0, 176, GameState.currentY);
        if (GameState.needRedraw || GameState.viewMode != 2) {
            GameState.screen.fillRect(0, 220 - GameState.currentY, 176, GameState.currentY);
        }
    }

    static void applyClip(Graphics graphics) {
        int clipHeight;
        if ((clipHeight = 220 - (GameState.currentY << 1)) > 181 - GameState.currentY) {
            clipHeight = 181 - GameState.currentY;
        }
        GameState.screen.setClip(0, 0, 176, 220);
        if (!GameState.needRedraw && GameState.viewMode == 2) {
            graphics.setClip(0, GameState.currentY, 176, clipHeight);
        }
        if (GameState.currentY <= 0) {
            graphics.setClip(0, 26, 176, 155);
        }
    }

    private static void drawTopBar() {
        GameState.screen.setClip(0, 0, 176, 26);
        if (GameState.dirtyFlags == -1) {
            drawClipped(0, 0, 176, 26);
        }
        if (GameState.dirtyFlags == -1 || GameState.popup != null) {
            if (GameState.popup != null && (GameState.popup).anim == -1) {
                (GameState.popup).reset();
                GameState.popup = null;
            }
            if (GameState.popup == null && GameState.pendingPopup != -1) {
                GameState.popup = Sprite.spawnFromFont(GameState.getFont(1, 2), GameState.pendingPopup, 2, 0, 14, 401408, 0);
                GameState.pendingPopup = -1;
            }
            drawClipped(13, 0, 38, 29);
            GameState.screen.setClip(0, 0, 176, 26);
            if (GameState.popup != null) {
                (GameState.popup).draw(false);
            } else if (GameState.sceneMode != 16 && (GameState.prevMode != 4 || findPreviousScreen(GameState.sceneMode) != 16)) {
                int portraitFrame = GameState.player.type == 0 ? 15 : 18;
                GameState.getFont(1, 2).drawTile(GameState.screen, portraitFrame, 2, 0, 0, 0, 0);
            } else {
                int portraitFrame = GameState.player.type == 0 ? 39 : 38;
                GameState.getFont(1, 2).drawTile(GameState.screen, portraitFrame, 0, 0, 0, 0, 0);
            }
            GameState.screen.setClip(0, 0, 176, 26);
        }
        if (GameState.isFlagSet(0) || GameState.isFlagSet(1) || GameState.isFlagSet(3) || GameState.isFlagSet(8)) {
            drawClipped(83, -2, 130, 42);
            int score = GameState.getStat(0);
            GameState.screen.setClip(0, 0, 176, 26);
            BitmapFont iconFont;
            (iconFont = GameState.iconFonts[Sprite.selectedFont]).drawTile(GameState.screen, 0, 163, 15, 0, 0, 0);
            GameState.screen.setClip(0, 0, 176, 26);
            GameState.fonts[0].setGroup(6);
            GameState.fonts[0].drawText(GameState.screen, GameState.getText(32), 143, 17, 0);
            BitmapFont.setNumberArg(score, 0);
            GameState.fonts[0].drawText(GameState.screen, GameState.getText(26), 128, 17, 8);

            int maxHealth = GameState.getStat(8);
            drawClipped(50, 0, 47, 14);
            int i = 0;
            int slot = 0;
            BitmapFont numFont = GameState.getFont(1, 2);
            int filled = GameState.getStat(3);
            int frameIndex = 0;
            while (i < maxHealth) {
                if (i < filled) {
                    if (i + 1 < filled) {
                        frameIndex = 31;
                    } else {
                        frameIndex = 33;
                    }
                } else {
                    frameIndex = 32;
                }
                int drawX, drawY;
                if (slot < 3) {
                    drawX = 10 + slot * 9 + 50;
                    drawY = 0;
                } else {
                    drawX = 10 + (slot - 3) * 9 + 50 + 4;
                    drawY = 12;
                }
                numFont.drawTile(GameState.screen, frameIndex, drawX, drawY, 0, 0, 0);
                i += 2;
                slot++;
            }
        }
        if (GameState.isFlagSet(5)) {
            drawClipped(55, 13, 13, 12);
            GameState.fonts[0].setGroup(6);
            GameState.fonts[0].drawText(GameState.screen, GameState.getText(32), 55, 15, 0);
            BitmapFont.setNumberArg(GameState.getStat(5), 0);
            drawClipped(65, 15, 17, 20);
            GameState.fonts[0].drawText(GameState.screen, GameState.getText(24), 65, 15, 0);
        }
        GameState.dirtyFlags = 0;
    }

    private static void drawClipped(int x, int y, int width, int height) {
        GameState.screen.setClip(x, y, width, height);
        GameState.getFont(1, 2).drawTile(GameState.screen, 0, 0, 0, 0, 0, 0);
    }

    static void useItem(int item) {
        switch (item) {
            case 1:
                GameState.startStage(14);
                GameState.setStat(5, GameState.getStat(5) + 1, false);
                // fall through
            case 3:
                GameState.resultFlags |= 1 << item;
                break;
        }
    }

    static void updateStat(int n, int value, boolean force) {
        int i2 = n << 1;      // or n*2
        if (force && n == 0 && value == 100) {
            GameState.grantAward(1);
            value = 0;
        }
        int d1;
        if ((d1 = GameState.lookupValue(value, GameState.rangeTable[i2], GameState.rangeTable[i2 + 1])) != GameState.statCache[n]) {
            GameState.dirtyFlags |= 1 << n;
            GameState.statCache[n] = d1;
        }
    }

    private static int[] values;

    private static void handleAction(final int n) {
        if (n == 0) {
            if (Game.textScrollMode) {
                final int lineHeight = Game.fonts[0].getHeight();
                if (findPreviousScreen(Game.state) == 14 && Game.isKeyPressed(327712) || findPreviousScreen(Game.state) == 6 && Game.isKeyPressed(131072) || Game.scrollExtent + Game.scrollOffset <= Game.visibleLines * -lineHeight) {
                    popScreen();
                }
                // Held keys speed the scrolling text up or down; otherwise it drifts at a slow default speed
                if ((Game.heldKeys & 0x4004) != 0) {
                    if (Game.scrollSpeed > -8) {
                        Game.scrollSpeed--;
                    }
                }
                else if ((Game.heldKeys & 0x8100) != 0) {
                    if (Game.scrollSpeed < 8) {
                        Game.scrollSpeed++;
                    }
                }
                else if (Game.scrollSpeed < 2) {
                    Game.scrollSpeed++;
                }
                if ((Game.scrollOffset -= Game.scrollSpeed) > 0) {
                    Game.scrollOffset = 0;
                }
                Game.redraw = true;
            }
            else if (Game.isKeyPressed(4112)) {
                --Game.menuIndex;
                Game.redraw = true;
                if (Game.menuIndex == -1) {
                    Game.menuIndex = Game.menuCount - 1;
                }
            }
            else if (Game.isKeyPressed(8256)) {
                ++Game.menuIndex;
                Game.redraw = true;
                if (Game.menuIndex == Game.menuCount) {
                    if (Game.isKeyPressed(65568)) {
                        popScreen();
                        return;
                    }
                    Game.menuIndex = 0;
                }
            }
            else {
                if (Game.isKeyPressed(131072)) {
                    popScreen();
                    return;
                }
            }
            for (int j = 0; j < Sprite.activeCount; ++j) {
                final Sprite sprite2;
                if ((sprite2 = Sprite.active[j]) != null) {
                    sprite2.update();
                    if ((sprite2.flags & 0x40) != 0x0 && (sprite2.flags & 0x1000) == 0x0) {
                        --Sprite.activeCount;
                        Sprite.active[j] = Sprite.active[Sprite.activeCount];
                        Sprite.active[Sprite.activeCount] = null;
                        --j;
                    }
                }
            }
        }
        else {
            if (n == 1) {
                drawMenu();
                return;
            }
            if (n == 2) {
                openMenu(5);
                Game.savedScrollOffset = Game.scrollOffset;
                Game.scrollOffset = 0;
                Game.scrollSpeed = 0;
                return;
            }
            if (n == 3) {
                Game.textScrollMode = false;
                markDirty();
                releaseResources();
                Game.fullRepaint = true;
                Game.scrollOffset = Game.savedScrollOffset;
            }
        }
    }

    private static void processMenu(final int n) {
        final BitmapFont bitmapFont = Game.spriteSets[Sprite.selectedGraphic];
        if (n == 0) {
            final int frameCount = bitmapFont.getFrameCount(0);
            if (Game.animTimer++ >= bitmapFont.getFrameDuration(0, Game.animFrame)) {
                Game.animTimer = 1;
                if (++Game.animFrame >= frameCount) {
                    Game.animFrame = 0;
                }
            }
            if (Game.isKeyPressed(65568)) {
                if (Game.isUnlocked(Game.selection)) {
                    Game.setState(10);
                    return;
                }
                Game.applySelection();
                Game.setState(10);
            }
        }
        else if (n == 1) {
            Game.screenGraphics.setClip(0, 0, 176, 220);
            if (Game.background != null) {
                Game.background.setPalette(1);
                Game.background.drawFrame(Game.screenGraphics, 0, 88, 110, 0, 0, 0);
            }
            else {
                drawBackground(Game.screenGraphics, 0, 0);
            }
            Game.screenGraphics.setClip(0, 69, 176, 127);
            Game.screenGraphics.setColor(0);
            Game.screenGraphics.fillRect(0, 70, 176, 125);
            Game.screenGraphics.setColor(-12558328);
            Game.screenGraphics.fillRect(0, 71, 176, 124);
            Game.screenGraphics.setColor(-5592406);
            Game.screenGraphics.drawLine(0, 70, 176, 70);
            Game.screenGraphics.drawLine(0, 195, 176, 195);
            Game.screenGraphics.setClip(0, 0, 176, 220);
            final BitmapFont g;
            (g = Game.getGraphic(1, 2)).drawFrame(Game.screenGraphics, 41, 0, 0, 0, 0, 0);
            final BitmapFont bitmapFont2;
            (bitmapFont2 = Game.fonts[0]).setPalette(6);
            bitmapFont2.drawString(Game.screenGraphics, Game.getText(65556 + Game.selection), 88, 10, 17);
            bitmapFont2.setPalette(9);
            bitmapFont2.drawString(Game.screenGraphics, Game.getText(65682), 88, 80, 17);
            bitmapFont2.setPalette(0);
            bitmapFont2.drawWrappedString(Game.screenGraphics, Game.getText(65670 + Game.selection), 88, 93, 17, 176, 0, -1);
            bitmapFont2.setPalette(9);
            bitmapFont2.drawString(Game.screenGraphics, Game.getText(65683), 88, 125, 17);
            bitmapFont2.setPalette(0);
            bitmapFont2.drawString(Game.screenGraphics, Game.getText(65684), 88, 137, 17);
            bitmapFont2.setPalette(9);
            BitmapFont.setNumberArg(5, 0);
            bitmapFont2.drawString(Game.screenGraphics, Game.getText(24), 63, 156, 17);
            bitmapFont2.drawString(Game.screenGraphics, Game.getText(32), 73, 156, 17);
            bitmapFont.drawAnimFrame(Game.screenGraphics, 0, Game.animFrame, 99, 163, 0, 0, 0);
            g.drawFrame(Game.screenGraphics, 3, 0, 207, 0, 0, 0);
            drawFusionOverlays(6, 88, 211, 17, 0, 0, 6);
        }
        else if (n == 2) {
            Game.animTimer = (Game.animFrame = 0);
        }
    }

    private static void setSoftKey(final int n, final int n2) {
        final int n3 = (n == 0) ? 1 : 0;
        if (Game.softKeyText[n3] != n2) {
            Game.softKeyText[n3] = n2;
            Game.softKeyDirty |= (byte)(1 << n3);
        }
    }

    private static void setSoftKeys(final int n, final int n2) {
        setSoftKey(0, n);
        setSoftKey(1, n2);
        Game.softKeyHighlight = false;
        Game.softKeyColor = -13148160;
    }

    private static void drawSoftKeys() {
        final int n = Game.fonts[0].getHeight() + 2 - 2;
        final int n3 = 220 - n;
        Game.screenGraphics.setClip(0, n3, 176, n);
        if (Game.softKeyColor != -1 && Game.softKeyColor != -1 && (Game.screenId != 4 || findPreviousScreen(Game.state) != 0) && Game.screenId != 0 && Game.screenId != 8) {
            final BitmapFont g;
            (g = Game.getGraphic(1, 2)).drawFrame(Game.screenGraphics, 3, 0, n3, 0, 0, 0);
        }
        if (Game.softKeyHighlight) {
            final BitmapFont g2;
            (g2 = Game.getGraphic(1, 2)).drawAnimFrame(Game.screenGraphics, 4, 0, 10, 222, 0, 0, 0);
        }
        Game.fonts[0].setPalette(6);
        if (Game.softKeyText[0] > 0) {
            final byte[] u = Game.getText(Game.softKeyText[0]);
            Game.fonts[0].drawString(Game.screenGraphics, u, 2, 222, 36);
        }
        if (Game.softKeyText[1] > 0) {
            final byte[] u2 = Game.getText(Game.softKeyText[1]);
            Game.fonts[0].drawString(Game.screenGraphics, u2, 174, 222, 40);
        }
    }

    private static void drawBackground(final Graphics g, final int n, final int n2) {
        g.drawImage(Game.backBuffer, 0, n2, 20);
    }

    // Redraws only the tile columns and rows that scrolled into view, then copies the
    // wrapping 192x224 back buffer to the screen in up to four pieces.
    private static void repaintDirty(final int n, final int n2) {
        final int[] array = Game.layers;
        if (Game.skipRepaint) {
            Game.skipRepaint = false;
            return;
        }
        final int left = n / 16;
        int drawLeft = left;
        final int right = (n + 176 - 1) / 16;
        int drawRight = right;
        final int top = n2 / 16;
        final int bottom = (n2 + 194 - 1) / 16;
        for (int i = 0; i < array.length; ++i) {
            final int n12;
            if ((n12 = array[i]) >= 0) {
                if (!Game.fullRepaint && (left != Game.cachedLeft || right != Game.cachedRight)) {
                    if (right >= Game.cachedLeft && left <= Game.cachedRight) {
                        if (left < Game.cachedLeft) {
                            drawLeft = Game.cachedLeft;
                            drawTileRegion(n12, left, top, Game.cachedLeft - 1, bottom);
                        }
                        else if (right > Game.cachedRight) {
                            drawRight = Game.cachedRight;
                            drawTileRegion(n12, Game.cachedRight + 1, top, right, bottom);
                        }
                    }
                    else {
                        Game.fullRepaint = true;
                    }
                }
                if (!Game.fullRepaint && (top != Game.cachedTop || bottom != Game.cachedBottom)) {
                    if (bottom >= Game.cachedTop && top <= Game.cachedBottom) {
                        if (top < Game.cachedTop) {
                            drawTileRegion(n12, drawLeft, top, drawRight, Game.cachedTop - 1);
                        }
                        else if (bottom > Game.cachedBottom) {
                            drawTileRegion(n12, drawLeft, Game.cachedBottom + 1, drawRight, bottom);
                        }
                    }
                    else {
                        Game.fullRepaint = true;
                    }
                }
                if (Game.fullRepaint) {
                    drawTileRegion(n12, left, top, right, bottom);
                }
            }
        }
        Game.fullRepaint = false;
        Game.cachedLeft = left;
        Game.cachedTop = top;
        Game.cachedRight = right;
        Game.cachedBottom = bottom;
        final int n13 = n % 192;
        final int n14 = n2 % 224;
        final int n15 = (n + 176) % 192;
        final int n16 = (n2 + 194) % 224;
        if (n15 > n13) {
            if (n16 > n14) {
                blitCache(n13, n14, 0, 26);
                return;
            }
            blitCache(n13, n14, 0, 26);
            blitCache(n13, 0, 0, 220 - n16);
        }
        else if (n16 > n14) {
            blitCache(n13, n14, 0, 26);
            blitCache(0, n14, 176 - n15, 26);
        }
        else {
            blitCache(n13, n14, 0, 26);
            blitCache(n13, 0, 0, 220 - n16);
            blitCache(0, n14, 176 - n15, 26);
            blitCache(0, 0, 176 - n15, 220 - n16);
        }
    }

    private static void drawTileRegion(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n < 0) {
            return;
        }
        final byte[] array;
        if ((array = Game.layerTiles[n]) == null) {
            return;
        }
        final byte[] array2 = Game.layerTiles[Game.layerInfo[n][5]];
        final short n6 = Game.layerInfo[n][4];
        final BitmapFont font = Game.tileSets[n];
        final short n7 = Game.layerInfo[n][0];
        // Regions reaching past the map edge wrap around the map
        final boolean b = n4 >= n7 || n5 >= Game.layerInfo[n][1];
        int n8 = n2 + n3 * n7;
        for (int i = n3; i <= n5; ++i) {
            for (int j = n2; j <= n4; ++j) {
                int n9;
                if (b) {
                    n9 = (j % n7 + i % Game.layerInfo[n][1] * n7);
                }
                else {
                    n9 = n8;
                }
                int k;
                if ((k = (array[n9] & Game.layerInfo[n][2])) == Game.layerInfo[n][3]) {
                    k = -1;
                }
                Game.paintTile(Game.backBufferGraphics, font, j % 12 << 4, i % 14 << 4, k, array2[n9] & n6);
                ++n8;
            }
            n8 += n7 - (n4 - n2) - 1;
        }
        final Graphics ar = Game.screenGraphics;
        Game.screenGraphics = Game.backBufferGraphics;
        for (int l = 0; l < Game.entityCount; ++l) {
            final Sprite sprite;
            if (((sprite = Game.entities[l]).flags & 0x80) != 0x0 && (n < 0 || n == sprite.layer) && (sprite.type == 83 || sprite.type == 84)) {
                final int n10 = n2 << 4;
                final int n11 = n3 << 4;
                // The back buffer wraps at 192x224, so the region may need up to four clipped passes
                int clipX = n10 % 192;
                int clipWidth = n4 - n2 + 1 << 4;
                int originX = n10 - clipX;
                for (int passX = 0; passX < 2; ++passX) {
                    int clipY = n11 % 224;
                    int clipHeight = n5 - n3 + 1 << 4;
                    int originY = n11 - clipY;
                    for (int passY = 0; passY < 2; ++passY) {
                        Game.screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        final int[] array3 = { n2 << 4, n3 << 4, n4 + 1 << 4, n5 + 1 << 4 };
                        final int[] array4 = { sprite.bounds[0], sprite.bounds[1], sprite.bounds[2], sprite.bounds[3] };
                        if (array3[0] <= array4[2] && array3[2] >= array4[0] && array3[1] <= array4[3] && array3[3] >= array4[1]) {
                            sprite.draw(sprite.posX - originX, sprite.posY - originY, 0);
                        }
                        if (clipY + clipHeight <= 224) {
                            break;
                        }
                        originY += 224;
                        clipHeight -= 224 - clipY;
                        clipY = 0;
                    }
                    if (clipX + clipWidth <= 192) {
                        break;
                    }
                    originX += 192;
                    clipWidth -= 192 - clipX;
                    clipX = 0;
                }
            }
        }
        Game.backBufferGraphics.setClip(0, 0, 192, 224);
        Game.screenGraphics = ar;
    }

    private static void paintFrame() {
        Game.resetClip(Game.screenGraphics);
        Sprite.paintLayer(10);
        processFlagged(10);
        Sprite.paintLayer(13);
        if (!Sprite.isSlowed() || Game.isBoosted(Game.player) || ((Game.player.kind == 0) ? Game.player.counter : Game.getCounter(6)) % 3 < 2) {
            LemmingsLogic.updateEntity(Game.player);
        }
        processFlagged(11);
        Sprite.paintLayer(11);
        for (int i = 1; i <= 1; ++i) {
            Sprite.paintLayer(1);
            processFlagged(1);
        }
        processFlagged(12);
        Sprite.paintLayer(12);
        if (Game.showOverlay) {
            Game.drawOverlay();
        }
        if (Game.messageTimer > 0) {
            Game.fonts[0].setPalette(3);
            Game.fonts[0].drawString(Game.screenGraphics, Game.getText(66), 88, 215, 33);
            --Game.messageTimer;
        }
        if (Game.flashTimer > 0) {
            Game.drawFlash();
            --Game.flashTimer;
            Game.drawOverlay();
            Game.pendingColor = -1;
        }
    }

    static int getScrollOffset(final boolean b) {
        int n = Game.cameraY - 97;
        if (b) {
            n = Game.clamp(n, 0, Game.mapHeight - 194);
        }
        return n;
    }

    private static void blitCache(final int n, final int n2, final int n3, final int n4) {
        Game.resetClip(Game.screenGraphics);
        Game.screenGraphics.drawImage(Game.backBuffer, n3 - n, n4 - n2, 0);
    }

    static void updateTileBounds(final int n, final int n2, final short[] array) {
        final int n3 = (array[0] + 8) / 16;
        final int n4 = (array[1] + 8) / 16;
        final int n5 = (array[2] + 8) / 16;
        final int n6 = (array[3] + 8) / 16;
        final short mapWidth = Game.layerInfo[n][0];
        for (int i = n4; i < n6; ++i) {
            for (int j = n3; j < n5; ++j) {
                final int n7 = j + i * mapWidth;
                if (n == 1) {
                    int n9;
                    if (n2 == 31 && ((n9 = (Game.tileAttributes[n7] & 0x7F)) & 0x40) == 0x40) {
                        Game.switchStates[((n9 & 0x3F) << 1) + (n7 & 0x1)] = 0;
                    }
                    final int n10 = ((n2 & 0x4000) != 0x0) ? (0x40 | Game.lookupTile(n2 & ~0x4000, n7)) : (n2 & 0x7F);
                    Game.layerTiles[n][n7] &= 0x80;
                    Game.layerTiles[n][n7] |= (byte)n10;
                }
            }
        }
    }

    static void drawSprite(final Graphics graphics, final BitmapFont bitmapFont, int n, final int n2, final int n3, final int n4) {
        if (n3 == -1) {
            return;
        }
        if (bitmapFont.frameTable != null) {
            int n7;
            if (n4 != 0) {
                n7 = 1;
                n += 16;
            }
            else {
                n7 = 0;
            }
            bitmapFont.drawFrame(graphics, n3, n, n2, n7, 0, 0);
            return;
        }
        int n7 = 0;
        if (n4 != 0) {
            n7 = 1;
        }
        bitmapFont.drawCell(graphics, n3, n, n2, n7);
    }

    public static void removeEntity(final Sprite sprite, final boolean b) {
        if (sprite == null) {
            return;
        }
        for (int i = 0; i < Game.actorCount; ++i) {
            if (Game.actors[i] == sprite) {
                final boolean b2 = Game.actors[i].kind == 2 && Sprite.typeData[Sprite.typeOffsets[Game.actors[i].type] + 12] == 5;
                Game.storeNibble(Game.actors[i].saveSlot, 1, b2);
                if (sprite.isFocused()) {
                    Game.focused = null;
                }
                sprite.destroy();
                sprite.flags &= ~0x80;
                releaseActor(Game.actors[i].slot);
                return;
            }
        }
    }

    static boolean hasEntityAt(final short[] array) {
        for (int i = 0; i < Game.entityCount; ++i) {
            final Sprite sprite;
            if ((sprite = Game.entities[i]) != null && sprite.kind == 8 && (sprite.flags & 0x20) != 0x0 && Sprite.intersects(sprite.bounds, array)) {
                return true;
            }
        }
        return false;
    }

    private static void resetState(final boolean b) {
        while (Game.actorCount > 0) {
            releaseActor(0);
        }
        if (Game.timers != null) {
            for (int i = 0; i < Game.timers.length; ++i) {
                Game.timers[i] = -1L;
            }
        }
        if (b && Game.playerSlots != null) {
            Game.player = null;
            for (int j = 0; j < 2; ++j) {
                if (Game.playerSlots[j] != null) {
                    Game.playerSlots[j].destroy();
                    Game.playerSlots[j] = null;
                }
            }
        }
        Game.actorCount = 0;
        if (Game.entities != null) {
            for (int k = 0; k < Game.entities.length; ++k) {
                Game.entities[k] = null;
            }
        }
        Game.entityCount = 0;
        Game.focused = null;
    }

    static int getNibble(final int n, final int n2) {
        final int n3 = n & 0xFFFFFF;
        int n4;
        if ((n & 0x1000000) != 0x0) {
            n4 = (Game.globalFlags[n3] & n2);
        }
        else {
            n4 = (Game.localFlags[n3] & n2);
        }
        int n5;
        if (n2 == 240) {
            n5 = n4 >> 4;
        }
        else {
            n5 = n4;
        }
        return n5;
    }

    static void setNibble(final int n, final int n2, final boolean b) {
        if (n == 0) {
            return;
        }
        final int n3 = n & 0xFFFFFF;
        final byte[] array;
        if ((n & 0x1000000) != 0x0) {
            array = Game.globalFlags;
        }
        else {
            array = Game.localFlags;
        }
        byte b2;
        if (b) {
            b2 = (byte)(n2 << 4 & 0xF0);
        }
        else {
            b2 = (byte)(array[n3] & 0xF0);
        }
        array[n3] = (byte)(b2 | ((b ? array[n3] : n2) & 0xF));
    }

    private static BitmapFont loadImageData(final int n, final boolean b, final boolean b2, final int n2) {
        try {
            final BitmapFont bitmapFont = new BitmapFont();
            bitmapFont.loadWithPalette(readEntry(n), 0, n2);
            if ((bitmapFont.flags & 0x1000000) == 0x0 && (bitmapFont.flags & 0x20000000) == 0x0) {
                bitmapFont.flags |= 0x20000000;
                final byte[] entry = readEntry(n + 1);
                bitmapFont.images = new Image[1][1];
                bitmapFont.images[0][0] = Image.createImage(entry, 0, entry.length);
            }
            if (b) {
                bitmapFont.buildImages(n2, 0, -1, -1);
                if (!b2) {
                    bitmapFont.release();
                }
            }
            return bitmapFont;
        }
        catch (Exception ex) {
            return null;
        }
    }

    static void loadTileImages() {
        int i = 0;
        for (int j = 0; j < Game.groupStarts.length; ++j) {
            boolean b = false;
            int max;
            if (j < Game.groupStarts.length - 1) {
                max = Game.groupStarts[j + 1];
            }
            else {
                max = 93;
            }
            while (i < max) {
                if (Game.required[i] && Game.spriteSets[i] == null) {
                    try {
                        if (!b) {
                            Game.openResource(j + 2);
                            b = true;
                        }
                        final byte[] entry = readEntry(i - Game.groupStarts[j]);
                        Game.spriteSets[i] = new BitmapFont();
                        Game.spriteSets[i].load(entry, 0);
                        final BitmapFont bitmapFont;
                        if (((bitmapFont = Game.spriteSets[i]).flags & 0x1000000) == 0x0 && (bitmapFont.flags & 0x20000000) == 0x0) {
                            bitmapFont.flags |= 0x20000000;
                            final byte[] entry2 = readEntry(i - Game.groupStarts[j] + 1);
                            bitmapFont.images = new Image[1][1];
                            bitmapFont.images[0][0] = Image.createImage(entry2, 0, entry2.length);
                        }
                        final int options;
                        // 0x200: derive three extra palettes whose marked colors get new alpha values
                        if (((options = Game.getGfxOptions(i)) & 0x200) != 0x0) {
                            final int[] array4 = { 1073741824, 1610612736, Integer.MIN_VALUE };
                            final int[] array5 = bitmapFont.palettes[0];
                            bitmapFont.paletteCount = 4;
                            bitmapFont.palettes = new int[bitmapFont.paletteCount][];
                            bitmapFont.palettes[0] = array5;
                            for (int k = 1; k < bitmapFont.paletteCount; ++k) {
                                bitmapFont.palettes[k] = new int[array5.length];
                                for (int l = 0; l < array5.length; ++l) {
                                    if (array5[l] >>> 24 >= 240) {
                                        bitmapFont.palettes[k][l] = ((array5[l] & 0xFFFFFF) | array4[k - 1]);
                                    }
                                    else {
                                        bitmapFont.palettes[k][l] = array5[l];
                                    }
                                }
                            }
                        }
                        // 0x100: the last palette supplies the alpha channel of the others
                        if ((options & 0x100) != 0x0) {
                            final int alphaPalette = bitmapFont.paletteCount - 1;
                            for (int palette = 0; palette < bitmapFont.paletteCount - 1; ++palette) {
                                for (int color = 0; color < bitmapFont.palettes[palette].length; ++color) {
                                    bitmapFont.palettes[palette][color] = ((bitmapFont.palettes[palette][color] & 0xFFFFFF) | ((bitmapFont.palettes[alphaPalette][color] & 0xFF) << 24));
                                }
                            }
                        }
                        if (options != 0 && (options & 0x80) == 0x0) {
                            for (int m = 0; m < 4; ++m) {
                                if ((options & 1 << m) != 0x0) {
                                    Game.spriteSets[i].buildImages(m, 0, -1, -1);
                                    Game.gfxFlags[i] |= 0x80;
                                }
                            }
                            if ((options & 0x10) != 0x0) {
                                Game.spriteSets[i].release();
                            }
                            else if ((options & 0x40) != 0x0) {
                                Game.spriteSets[i].deferred = true;
                            }
                        }
                    }
                    catch (Exception ex) {}
                }
                else if (!Game.required[i] && Game.spriteSets[i] != null && (Game.getGfxOptions(i) & 0x1) == 0x0) {
                    Game.spriteSets[i].release();
                    Game.spriteSets[i] = null;
                    clearFlag(i, 128);
                }
                ++i;
            }
            Game.closeResource();
        }
    }

    public static int toGlobalIndex(final int n, final int n2) {
        return n + Game.groupStarts[n2 - 2];
    }

    public static void clearFlag(final int n, final int n2) {
        Game.gfxFlags[n] &= ~0x80;
    }

    private static void loadTables() {
        if (Game.tables == null) {
            Game.tables = new byte[10][][];
        }
        for (int i = 0; i < 2; ++i) {
            Game.tables[i] = loadChunks(i);
        }
    }

    // Entry layout: chunk count, then the end offset of each chunk, then the chunk data (little-endian ints)
    private static byte[][] loadChunks(final int n) {
        byte[][] array = null;
        try {
            Game.openResource(14);
            final byte[] entry = readEntry(n);
            int pos = 0;
            final int count = (entry[0] & 0xFF) | (entry[1] & 0xFF) << 8 | (entry[2] & 0xFF) << 16 | (entry[3] & 0xFF) << 24;
            pos += 4;
            array = new byte[count][];
            int n3 = 0;
            for (int i = 0; i < count; ++i) {
                final int n5 = (entry[pos] & 0xFF) | (entry[pos + 1] & 0xFF) << 8 | (entry[pos + 2] & 0xFF) << 16 | (entry[pos + 3] & 0xFF) << 24;
                pos += 4;
                array[i] = new byte[n5 - n3];
                n3 = n5;
            }
            for (int i = 0; i < count; ++i) {
                System.arraycopy(entry, pos, array[i], 0, array[i].length);
                pos += array[i].length;
            }
            Game.closeResource();
        }
        catch (Exception ex) {}
        return array;
    }

    private static boolean flushPending() {
        if (Game.delay <= 0 && Game.pendingSound >= 0) {
            Game.loadSound(Game.pendingSound);
            Game.playSound(Game.pendingSound);
            Game.pendingSound = -1;
            return true;
        }
        return false;
    }

    static void finishTask(int i) {
        if (GameState.entityDelay[i] >= 0) {
            GameState.delayCount--;
        }
        GameState.entityDelay[i] = -1 - 1; // -2
        if (GameState.pendingLevel == -1) {
            if ((GameState.stateFlags & 1) != 0) {
                GameState.stateFlags &= ~1;
            }
            if (GameState.inputHeld && !GameState.controlRestored) {
                GameState.applyAction(false);
            }
            GameState.inputHeld = false;
            GameState.controlRestored = false;
            if (GameState.isValidSlot(GameState.selectedSlot)) {
                GameState.focusedSlot = -1;
            }
            GameState.cinematicMode = false;
            GameState.stateFlags = 0;
            if (GameState.pendingPlayerReset) {
                GameState.player.resetState();
                GameState.pendingPlayerReset = false;
            }
        }
    }

    private static void runScripts() {
        if ((GameState.stateFlags & 2) != 0) {
            boolean held = GameState.inputHeld;
            GameState.inputHeld = false;
            GameState.applyAction(true);
            GameState.inputHeld = held;
        }
        if (GameState.mode != 8) {
            if (GameState.mode == 0) {
                if (!GameState.hasInput()) {
                    GameState.finishStep();
                }
            } else if (GameState.mode == 1) {
                if (!hasPendingChange()) {
                    GameState.finishStep();
                }
            } else if (GameState.mode == 2) {
                if (!GameState.waiting()) {
                    GameState.finishStep();
                    GameState.stateFlags &= ~2;
                }
            } else if (GameState.mode == 6) {
                GameState.player.pos[2] = GameState.player.pos[2] / 2;
                if (Sprite.currentAction != 0 && Sprite.currentAction != 13 && Sprite.currentAction != 34) {
                    GameState.inputHeld = false;
                } else {
                    GameState.finishStep();
                }
            } else if (GameState.mode == 3) {
                if (GameState.waitTicks-- <= 0) {
                    GameState.finishStep();
                }
            } else if (GameState.mode == 4) {
                if (GameState.alarm <= 0) {
                    GameState.finishStep();
                }
            } else if (GameState.mode == 5 && GameState.timer <= 0) {
                GameState.timerWait = false;
                GameState.finishStep();
            }
        }
        if (GameState.busy) {
            return;
        }
        Sprite commandTarget = null;
        for (int entity = 0; entity < GameState.trackCount.length; entity++) {
            if (GameState.entityDelay[entity] >= 0) {
                int allDone = 1;
                byte[][] entityTracks = GameState.tracks[entity];
                short frame = GameState.entityDelay[entity];
                GameState.entityDelay[entity] = (short) (GameState.entityDelay[entity] + 1);
                for (int track = 0; track < entityTracks.length; track++) {
                    Sprite actor = null;
                    byte[] data = entityTracks[track];
                    if (GameState.trackPos[entity][track] < data.length - 2) {
                        byte trackType;
                        switch (trackType = data[0]) {
                            case 1:
                                GameState.inputHeld = true;
                                break;
                            case 2:
                                actor = GameState.findEntity(GameState.trackEntity[entity][track]);
                                break;
                            default:
                                break;
                        }
                        int pos = GameState.trackPos[entity][track];
                        int targetX = 0;
                        int targetY = 0;
                        short targetFrame = -1;
                        int targetOp = 0;
                        // each step starts with its frame number and the number of ops it holds
                        short keyFrame = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        byte opCount = data[pos++];
                        int op = 0;
                        for (int opIndex = 0; opIndex < opCount; opIndex++) {
                            if ((op = data[pos++] & 0xff) >= 100) {
                                // commands run only on their own frame; the size table tells how far to skip
                                int opStart = pos;
                                int argPos = pos;
                                int opSize = getOperandSize(op);
                                if (frame == keyFrame) {
                                    switch (op) {
                                        case 100: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short value = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            int index;
                                            if ((index = Sprite.findIndex(id)) != -1) {
                                                Sprite.select(index);
                                                Sprite.bounds[2] = (short) (Sprite.bounds[0] + Sprite.bounds[2]);
                                                Sprite.bounds[3] = (short) (Sprite.bounds[1] + Sprite.bounds[3]);
                                                GameState.updateEntity(value, value == 1 ? 31 : -1, Sprite.bounds);
                                            }
                                            break;
                                        }
                                        case 101: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            int flags;
                                            if ((flags = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8))) == 16) {
                                                flags |= 0x80000;
                                            }
                                            Sprite sprite;
                                            if ((sprite = GameState.findEntity(id)) != null) {
                                                sprite.flags |= flags;
                                            }
                                            if (id < 9999) {
                                                int bank = indexOfId(id);
                                                int setBits;
                                                int clearBits = (setBits = flags >> 4 & 0xf) << 4;
                                                GameState.flagBanks[bank] |= setBits;
                                                GameState.flagBanks[bank] &= ~clearBits;
                                            }
                                            break;
                                        }
                                        case 102: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short duration = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            if (!GameState.muted) {
                                                GameState.startEffect(id, (duration * 12 + 500) / 1000, 2);
                                            }
                                            break;
                                        }
                                        case 103: {
                                            short target = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short speed = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            GameState.scrollTarget = target;
                                            GameState.scrollSpeed = speed * 12;
                                            break;
                                        }
                                        case 104: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            int flags;
                                            if ((flags = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8))) == 16) {
                                                flags |= 0x80000;
                                            }
                                            GameState.handleTrigger(id, flags);
                                            break;
                                        }
                                        case 105: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            Sprite sprite;
                                            if ((sprite = GameState.findEntity(id)) != null) {
                                                sprite.stop();
                                                sprite.flags |= 0x20000;
                                            }
                                            break;
                                        }
                                        case 106: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            Sprite sprite;
                                            if ((sprite = GameState.findEntity(id)) != null) {
                                                sprite.mode = 2;
                                                sprite.reset();
                                                if (sprite.target != null) {
                                                    GameState.releaseTarget(sprite.target);
                                                    sprite.target = null;
                                                }
                                                sprite.flags &= ~0x20000;
                                            }
                                            break;
                                        }
                                        case 107: {
                                            short level = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            GameState.pendingLevel = GameState.levelIndexOf(level);
                                            break;
                                        }
                                        case 108:
                                            if (!GameState.muted) {
                                                short sound = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                GameState.playSound(sound);
                                            }
                                            break;
                                        case 109:
                                            GameState.setLevelByte(-1);
                                            GameState.eventId = -1;
                                            break;
                                        case 110: {
                                            short animation = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            GameState.player.setAnimation(animation);
                                            break;
                                        }
                                        case 111: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            int index;
                                            if ((index = Sprite.findIndex(id)) != -1) {
                                                Sprite.select(index);
                                                Sprite.bounds[2] = (short) (Sprite.bounds[0] + Sprite.bounds[2]);
                                                Sprite.bounds[3] = (short) (Sprite.bounds[1] + Sprite.bounds[3]);
                                                GameState.drawRegion(Sprite.bounds[0], Sprite.bounds[1], Sprite.bounds[2], Sprite.bounds[3]);
                                                break;
                                            }
                                            GameState.loadTiles();
                                            break;
                                        }
                                        case 112: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            Sprite.select(Sprite.findIndex(id));
                                            Sprite.bounds[2] = (short) (Sprite.bounds[0] + Sprite.bounds[2]);
                                            Sprite.bounds[3] = (short) (Sprite.bounds[1] + Sprite.bounds[3]);
                                            break;
                                        }
                                        case 113: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short limit = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            Sprite sprite;
                                            if ((sprite = GameState.findEntity(id)) != null) {
                                                sprite.setMinLimit(limit);
                                            }
                                            break;
                                        }
                                        case 115: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short duration = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short type = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            if (!GameState.muted) {
                                                GameState.startEffect(id, (duration * 12 + 500) / 1000, type);
                                            }
                                            break;
                                        }
                                        case 116:
                                            if (!GameState.muted) {
                                                short newMode = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                setPendingState(newMode, (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8)));
                                            }
                                            break;
                                        case 117: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            GameState.setVariable(id, (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8)));
                                            break;
                                        }
                                        case 118: {
                                            short value;
                                            if ((value = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8))) == 0) {
                                                boolean held = GameState.inputHeld;
                                                GameState.inputHeld = false;
                                                GameState.applyAction(false);
                                                GameState.inputHeld = held;
                                                break;
                                            }
                                            GameState.stateFlags |= 2;
                                            if (value == 2) {
                                                setPendingState(2, 0);
                                            }
                                            break;
                                        }
                                        case 119: {
                                            short scene = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            GameState.player = GameState.loadScene(scene);
                                            break;
                                        }
                                        case 120: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short move = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short extra = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            if (!GameState.muted) {
                                                GameState.applyMove(GameState.findEntity(id), move, extra);
                                                break;
                                            }
                                            GameState.applyMove(GameState.findEntity(id), move, 0);
                                            break;
                                        }
                                        case 121: {
                                            short target = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            GameState.cameraTarget = target;
                                            break;
                                        }
                                        case 122:
                                            if (!GameState.muted) {
                                                GameState.cameraLocked = true;
                                            }
                                            break;
                                        case 123:
                                            Sprite.targetX = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            Sprite.targetY = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            GameState.player.setAnimation(33);
                                            break;
                                        case 124: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            Sprite.setFlag(id, 32);
                                            if (!GameState.muted) {
                                                GameState.playSound(28);
                                            }
                                            break;
                                        }
                                        case 125:
                                            GameState.player.resetState();
                                            GameState.cursor = 48;
                                            break;
                                        case 126:
                                            if (!GameState.muted) {
                                            }
                                            break;
                                        case 128:
                                            GameState.cutsceneOn = true;
                                            GameState.bitMasks[0].setMode(2);
                                            break;
                                        case 129:
                                            GameState.timerWait = true;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                pos = opStart + opSize;
                            } else {
                                int targetSet = 0;
                                switch (op) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41: {
                                        int x = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        int y = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        // -1 keeps the current coordinate
                                        int keepX = x == -1 ? 1 : 0;
                                        int keepY = y == -1 ? 1 : 0;
                                        if (keepX != 0) {
                                            if (actor != null) {
                                                x = actor.x;
                                            } else {
                                                x = GameState.cameraX;
                                            }
                                        }
                                        if (keepY != 0) {
                                            if (actor != null) {
                                                y = actor.y;
                                            } else {
                                                y = GameState.cameraY;
                                            }
                                        }
                                        if (frame <= keyFrame) {
                                            targetX = x;
                                            targetY = y;
                                            if (op == 11) {
                                                if (keepX == 0) {
                                                    targetX += 88;
                                                }
                                                if (keepY == 0) {
                                                    targetY += 97;
                                                }
                                            }
                                            targetFrame = keyFrame;
                                            targetOp = op;
                                        }
                                        continue;
                                    }
                                    case 13: {
                                        short slot = (short) (data[pos++] & 0xff);
                                        short offsetX = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        short offsetY = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        if (frame <= keyFrame) {
                                            Sprite anchor;
                                            int anchorX = (anchor = GameState.findEntity(GameState.trackEntity[entity][slot])).x;
                                            int anchorY = anchor.y;
                                            targetX = anchorX + offsetX;
                                            targetY = anchorY + offsetY;
                                            targetFrame = keyFrame;
                                            targetOp = op;
                                        }
                                        continue;
                                    }
                                    case 22:
                                    case 32:
                                    case 42:
                                        if (keyFrame <= frame) {
                                            actor.setFrame(data[pos]);
                                        }
                                        pos++;
                                        continue;
                                    case 23:
                                    case 43:
                                        if (keyFrame <= frame) {
                                            int bits;
                                            if (((bits = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                                    + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24))
                                                    & 0x10000) != 0) {
                                                actor.setFacingLeft(true);
                                            } else if ((bits & 0x800000) != 0) {
                                                actor.flags &= ~0x80;
                                            }
                                        }
                                        pos += 4;
                                        continue;
                                    case 24:
                                    case 44:
                                        if (keyFrame <= frame) {
                                            int bits;
                                            if (((bits = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                                    + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24))
                                                    & 0x10000) != 0) {
                                                actor.setFacingLeft(false);
                                            } else if ((bits & 0x800000) != 0) {
                                                actor.flags |= 0x80;
                                            }
                                        }
                                        pos += 4;
                                        continue;
                                    case 34:
                                    case 35:
                                    case 36: {
                                        short id = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        commandTarget = GameState.findEntity(id);
                                        targetSet = 1;
                                        break;
                                    }
                                    case 37:
                                    case 38:
                                    case 39:
                                        break;
                                    default:
                                        continue;
                                }
                                // ops 34..39 carry one to three arguments
                                int argCount = (op - 34) % 3 + 1;
                                short arg3 = -1;
                                short arg2 = -1;
                                short arg1 = -1;
                                if (argCount >= 1) {
                                    arg1 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                }
                                if (argCount >= 2) {
                                    arg2 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                }
                                if (argCount >= 3) {
                                    arg3 = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                }
                                if (commandTarget != null) {
                                    if (keyFrame == frame) {
                                        commandTarget.runCommand(arg1, arg2, arg3, argCount);
                                    }
                                    commandTarget = null;
                                } else if (targetSet == 0 && keyFrame == frame) {
                                    if (argCount == 1) {
                                        switch (arg1) {
                                            case 0:
                                                GameState.resetScene();
                                                break;
                                            case 1:
                                                GameState.overlayState = 28;
                                                break;
                                            case 2:
                                                GameState.cinematicMode = false;
                                                GameState.overlayState = 0;
                                                break;
                                            case 3:
                                                GameState.restoreControl();
                                                GameState.controlRestored = true;
                                                break;
                                            case 4:
                                                GameState.cinematicMode = true;
                                                break;
                                            case 5:
                                                GameState.cinematicMode = false;
                                                break;
                                            case 6:
                                                Sprite.visibleMask |= 0x7fffffff;
                                                break;
                                            case 7:
                                                Sprite.visibleMask &= 0x80000000;
                                                break;
                                            case 8:
                                                resetWalk();
                                                break;
                                            case 9: {
                                                boolean held = GameState.inputHeld;
                                                GameState.inputHeld = false;
                                                GameState.applyAction(false);
                                                GameState.inputHeld = held;
                                                break;
                                            }
                                            case 10:
                                                GameState.triggerEvent();
                                                break;
                                            case 11:
                                                GameState.queueEvent(23);
                                                break;
                                            case 13:
                                                if (GameState.player.heldItem != 0) {
                                                    Sprite.counters[0] = 0;
                                                    GameState.player.setAnimation(28);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (argCount == 2) {
                                        switch (arg1) {
                                            case 0:
                                                GameState.overlayState = 110;
                                                break;
                                            case 1:
                                                clearCurrent();
                                                GameState.overlayState = 0;
                                                break;
                                            case 2:
                                                if (arg2 >= 0 && arg2 < 8) {
                                                    GameState.colorVariant = arg2;
                                                }
                                                break;
                                            case 3:
                                                GameState.overrideValue = (short) arg2;
                                                GameState.overrideActive = true;
                                                break;
                                            case 4:
                                                GameState.overrideActive = false;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (argCount == 3) {
                                        switch (arg1) {
                                            case 0:
                                                GameState.startTransition((short) arg2, (short) arg3);
                                                GameState.setPhase(74);
                                                GameState.player.flags |= 0x200;
                                                break;
                                            case 1:
                                                Sprite.retreating = true;
                                                Sprite.stopAll();
                                                GameState.startTransition(6, 0);
                                                GameState.setPhase(74);
                                                GameState.player.flags |= 0x200;
                                                break;
                                            case 2:
                                                GameState.nextLevel = GameState.levelIndexOf(arg2);
                                                GameState.playSound(17);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                        if (keyFrame == frame) {
                            GameState.trackPos[entity][track] = pos;
                        } else if (keyFrame < frame) {
                            GameState.trackPos[entity][track] = pos;
                        }
                        if (GameState.trackPos[entity][track] < data.length - 2) {
                            allDone = 0;
                        }
                        if (targetFrame >= 0) {
                            // move the camera or the actor a step towards the target of this key frame
                            if (trackType == 1 && (GameState.stateFlags & 2) == 0) {
                                if (targetOp == 13) {
                                    GameState.cameraX = GameState.clamp(targetX, 88, GameState.worldWidth - 88);
                                    GameState.cameraY = GameState.clamp(targetY, 97, GameState.worldHeight - 97);
                                } else {
                                    int stepX = (targetX - GameState.cameraX) / (targetFrame - frame + 1);
                                    int stepY = (targetY - GameState.cameraY) / (targetFrame - frame + 1);
                                    GameState.cameraX = GameState.clamp(GameState.cameraX + stepX, 88, GameState.worldWidth - 88);
                                    GameState.cameraY = GameState.clamp(GameState.cameraY + stepY, 97, GameState.worldHeight - 97);
                                }
                            } else if (actor != null) {
                                int stepX = (targetX - actor.x) / (targetFrame - frame + 1);
                                actor.setVelocity(stepX << 8, (targetY - actor.y) / (targetFrame - frame + 1) << 8);
                                actor.updatePosition();
                                if (actor == GameState.player) {
                                    if (stepX < 0) {
                                        actor.setFacingLeft(true);
                                    } else if (stepX > 0) {
                                        actor.setFacingLeft(false);
                                    }
                                }
                            }
                        }
                    }
                }
                if (allDone != 0) {
                    GameState.endSequence(entity);
                }
            }
        }
    }

    private static void resetWalk() {
        Sprite.retreating = false;
        GameState.player.setAnimation(0);
        GameState.restoreControl();
        GameState.player.flags &= ~0x200;
        Sprite.globalFlags |= 0x20;
    }

    static void setIdleState() {
        if (Sprite.altIdle) {
            GameState.player.setAnimation(13);
        } else if (Sprite.currentAction != 2 && Sprite.currentAction != 3 && Sprite.currentAction != 34) {
            GameState.player.setAnimation(0);
        }
        setPendingState(6, 0);
        GameState.stateFlags |= 1;
    }

    // mode 3 waits for the given time in milliseconds, converted to ticks
    private static void setPendingState(int mode, int duration) {
        GameState.busy = true;
        GameState.mode = mode;
        if (mode == 3) {
            GameState.waitTicks = (duration * 12 + 500) / 1000;
        }
    }

    private static int getOperandSize(int op) {
        return GameState.operandSizes[op - 100];
    }

    static int findFreeSlot() {
        for (int i = 0; i < 5; i++) {
            if (GameState.slots[i] < 0) {
                return i;
            }
        }
        return -1;
    }

  private static final String STORE_NAME = "ShrekParty600k";
  private static final int STORE_DATA_LENGTH = 202;
  private static final int STORE_SLOT_SIZE = 47;
  private static final int STORE_LEVEL_STATUS = 5;
  private static final int STORE_LEVEL_RANK = 6;
  private static final int STORE_LEVEL_SCORE = 8;
  private static final int STORE_LEVEL_TIMER = 10;
  private static final int STORE_LEVEL_STATS_START = 11;
  private static final int STORE_SELECTED_LEVEL = 146;
  private static final int STORE_UNLOCKED_LEVELS = 147;
  private static final int STORE_TOP_SCORE = 149;
  private static final int STORE_LEVEL_BITS_START = 153;

  private static int[] shadeSource;
  private static int[][] cheatSequences = 
  { 
    { 512, 128, 2, 8 }, 
    { 16, 16, 64, 64 }, 
    { 1, 1, 1, 4 }, 
    { 2, 2, 2, 8 }, 
    { 8, 8, 8, 2 }, 
    { 128, 8, 2, 512 }, 
    { 4, 1, 1, 1 }, 
    { 256, 4, 8, 8 } 
  };

  static void openResource(String sceneCode)
    throws IOException
  {
    // if required file is already open
    if ((GameState.resourcePath != null) && (sceneCode.compareTo(GameState.resourcePath) == 0))
    {
      // just use it
      return;
    }

    // if any file is open
    if (GameState.resourceStream != null)
    {
      // close it
      closeStream();
    }

    // memorize new file and open it
    GameState.resourcePath = sceneCode;
    GameState.resourceStream = sceneCode.getClass().getResourceAsStream(GameState.resourcePath);

    // reset file position
    GameState.streamPosition = 0;

    // read total entry count
    GameState.blockTotal = (short)GameScene.readShort();

    // read chunks count
    GameState.blockStarts = new short[GameState.blockCount = (short)GameScene.readShort()];

    // for each chunk
    for (int i = 0; i < GameState.blockCount; i++)
    {
      // read index of its first entry
      GameState.blockStarts[i] = (short)GameScene.readShort();
    }

    GameState.blockIndex = 0;
    GameScene.readBlockTable();
  }

  private static void readBlockTable()
    throws IOException
    {
      // read file offset table
      int length;
  
      // if it is last chunk
      if (GameState.blockIndex == (GameState.blockCount - 1))
      {
        length = GameState.blockTotal - GameState.blockStarts[GameState.blockIndex];
      }
      else
      {
        length = GameState.blockStarts[GameState.blockIndex + 1] - GameState.blockStarts[GameState.blockIndex];
      }
  
      // set array length
      GameState.blockOffsets = new int[length + 1];
  
      // read all offsets
      for (int i = 0; i < (length + 1); i++)
      {
        GameState.blockOffsets[i] = (GameScene.readByte() & 255) |
          ((GameScene.readByte() & 255) << 8) | ((GameScene.readByte() & 255) << 16) |
          ((GameScene.readByte() & 255) << 24);
      }
    }

  static void closeStream()
    throws IOException
  {
    // close file
    if (GameState.resourceStream != null)
    {
      GameState.resourceStream.close();
      GameState.resourceStream = null;
    }

    // reset position
    GameState.streamPosition = 0;

    System.gc();
    try
    {
      Thread.sleep(30);
    }
    catch (Exception e)
    {
    }
  }

  private static int seekEntry(int entryIndex)
    throws IOException
  {
    // find chunk where entry start
    int frameIndex;
    
    for (frameIndex = GameState.blockCount - 1; frameIndex >= 0; --frameIndex)
    {
      // stop at the first chunk starting at or before the entry
      if (GameState.blockStarts[frameIndex] <= entryIndex)
      {
        // it is right
        break;
      }
    }

    // if need to change file
    if (GameState.blockIndex != frameIndex)
    {
      // change file
      GameState.blockIndex = frameIndex;

      GameScene.closeStream();

      // if 0, open main file => skip header
      if (GameState.blockIndex == 0)
      {
        // open file (main)
        GameState.resourceStream = GameState.resourcePath.getClass().getResourceAsStream(GameState.resourcePath);
        skipTo((2 + 2) + (GameState.blockCount << 1));
      }
      else
      {
        // open additional file
        GameState.resourceStream = GameState.resourcePath.getClass().getResourceAsStream(GameState.resourcePath + "." + GameState.blockIndex);
      }

      // read offset table for this file
      GameScene.readBlockTable();
    }
    else if (GameState.resourceStream == null)
    {
      // open file again (after closeStream)
      if (GameState.blockIndex == 0)
      {
        // if 0 => main file
        GameState.resourceStream = GameState.resourcePath.getClass().getResourceAsStream(GameState.resourcePath);
      }
      else
      {
        // open additional file
        GameState.resourceStream = GameState.resourcePath.getClass().getResourceAsStream(GameState.resourcePath + "." + GameState.blockIndex);
      }
    }

    // remove initial offset from index => index always starts at zero offset of current file
    entryIndex -= GameState.blockStarts[GameState.blockIndex];

    // jump to data offset
    int entryOffset = GameState.blockOffsets[entryIndex];
    int entryLen = GameState.blockOffsets[entryIndex + 1] - GameState.blockOffsets[entryIndex] - 1;
    skipTo(entryOffset);

    // skip data type
    GameScene.readByte();

    return entryLen;
  }

  private static byte[] readEntry(int entryIndex)
    throws IOException
  {
    // seek to entry and get its length
    int dsize = seekEntry(entryIndex);
    if (dsize < 0)
    {
      // return null
      return null;
    }

    // read entry bytes
    byte[] data = new byte[dsize];
    GameScene.readFully(data, 0, data.length);

    return data;
  }

  private static void skipTo(int toffset)
    throws IOException
  {
    // if stream is already at target position
    if (GameState.streamPosition == toffset)
    {
      return;
    }

    int skip;
    if (GameState.streamPosition > toffset)
    {
      // close and reopen file
      closeStream();
      if (GameState.blockIndex == 0)
      {
        // open file again
        GameState.resourceStream = GameState.resourcePath.getClass().getResourceAsStream(GameState.resourcePath);
      }
      else
      {
        GameState.resourceStream = GameState.resourcePath.getClass().getResourceAsStream(GameState.resourcePath + "." + GameState.blockIndex);
      }

      // skip offset
      skip = toffset;
    }
    else
    {
      // skip from current position to target position
      skip = toffset - GameState.streamPosition;
    }

    // skip data
    skipBytes(skip);
  }

  private static void skipBytes(int count)
    throws IOException
  {
    // skip bytes by reading them into a scratch buffer
    if (count == 0)
    {
      return;
    }

    if (GameState.skipBuffer == null)
    {
      GameState.skipBuffer = new byte[256];
    }

    while (count > 256)
    {
      // read one chunk data
      GameScene.readFully(GameState.skipBuffer, 0, 256);

      // decrement length
      count -= 256;
    }

    if (count > 0)
    {
      // read rest
      GameScene.readFully(GameState.skipBuffer, 0, count);
    }
  }

  private static int readByte()
    throws IOException
  {
    int i = GameState.resourceStream.read();

    // if a byte was read
    if (i >= 0)
    {
      GameState.streamPosition++;
    }

    return i;
  }

  private static int readShort()
    throws IOException
  {
    return (GameScene.readByte() & 255) | ((GameScene.readByte() & 255) << 8);
  }

  private static int readFully(byte[] buff, int offset, int len)
    throws IOException
  {
    int p = 0, l = len, read = 0;

    // while not full length 
    while (l > 0)
    {
      // read remaining bytes
      read = GameState.resourceStream.read(buff, p, l);

      l -= read;
      p += read;
    }

    GameState.streamPosition += len;

    return len;
  }

  private static void buildShades()
  {
    for (int i = 0; i < 2; i++)
    {
      if (GameState.rawBanks[i] != null)
      {
        GameState.shadeTables[i] = new byte[GameState.rawBanks[i].length];
      }
    }

    for (int i = 0; i < 2; i++)
    {
      boolean isBlack = !(
        (GameState.bankSizes[i][0] >= GameState.mapWidth) &&
        (GameState.bankSizes[i][1] >= GameState.mapHeight) &&
        (shadeSource[i] >= 128) &&
        (i != 1) &&
        !GameState.isBonusUnlocked(GameState.gameMode));

      // default shade
      GameState.bankSizes[i][5] = (short)(isBlack ? 1 : i);

      GameState.bankSizes[i][4] = (short)((i == 1) ? 32 : 128);
      GameState.bankSizes[i][3] = (short)((i == 1) ? 31 : (isBlack ? 127 : 255));
      GameState.bankSizes[i][2] = (short)((i == 1) ? 31 : (isBlack ? 127 : 255));

      // for all map cells
      for (int j = 0; j < GameState.rawBanks[i].length; j++)
      {
        short tmp = (short)(GameState.rawBanks[i][j] & 255);

        // if transparent
        if (GameState.rawBanks[i][j] == -1)
        {
          tmp = GameState.bankSizes[i][3];
        }
        else
        {
          // if mask on cell
          if ((GameState.bankMasks[i][j >> 3] & (1 << (j & 7))) != 0)
          {
            GameState.shadeTables[GameState.bankSizes[i][5]][j] |= GameState.bankSizes[i][4];
          }
        }

        if (i == 1)
        {
          tmp &= GameState.bankSizes[i][2];
        }

        GameState.shadeTables[i][j] |= tmp;
      }

      // clear memory
      GameState.rawBanks[i] = null;
      GameState.bankMasks[i] = null;
      GameState.shadeTable = GameState.shadeTables[1];
    }

    // clear memory
    shadeSource = null;
  }

  private static void loadBanks(int mode)
    throws IOException
  {
    TileLayer.bankImage = null;
    TileLayer.bankImage = new int[1];
    System.gc();
    try
    {
      Thread.sleep(30);
    }
    catch (Exception e)
    {
    }

    GameState.maxWidth = 0;
    GameState.maxHeight = 0;

    // for each bank
    for (int bankIndex = 0; bankIndex < 2; bankIndex++)
    {
      int bankEntry = 0 + (bankIndex * 3);

      GameState.bankSizes[bankIndex][0] = 0;
      GameState.bankSizes[bankIndex][1] = 0;

      byte[] map = readEntry(bankEntry);

      // if not exist
      if (map == null)
      {
        GameState.rawBanks[bankIndex] = null;
      }
      else
      {
        seekEntry(bankEntry + 1);

        // read bank size
        GameState.bankSizes[bankIndex][0] = (short)GameScene.readShort();
        GameState.bankSizes[bankIndex][1] = (short)GameScene.readShort();

        // read count of different tiles in this bank
        int memCount = GameScene.readByte();

        // read memory values
        byte[] mems = new byte[memCount << 1];
        readFully(mems, 0, mems.length);

        // read one flag bit per tile
        memCount = seekEntry(bankEntry + 2);
        byte[] tmp = new byte[(memCount + 1) / 8 + 1];

        for (int i = 0; i < memCount; i++)
        {
          tmp[i >> 3] |= (byte)((GameScene.readByte() != 0 ? 1 : 0) << (i & 7));
        }

        closeStream();

        GameState.bankMasks[bankIndex] = tmp;

        if (shadeSource == null)
        {
          shadeSource = new int[2];
        }

        int transMax = 0;

        // for all different tiles
        for (int j = 0; j < mems.length; j += 2)
        {
          // get memory
          byte daddyMemory = mems[j];

          // find highest value, ignoring -1
          if (daddyMemory != -1)
          {
            int memP = daddyMemory & 255;
            if (memP > transMax)
            {
              transMax = memP;
            }
          }
        }

        shadeSource[bankIndex] = transMax;

        // replace each tile index by its value from the memory table
        for (int j = 0; j < map.length; j++)
        {
          map[j] = mems[(map[j] & 255) << 1];
        }

        // memorize bank
        GameState.rawBanks[bankIndex] = map;

        if (shadeSource[bankIndex] > 254)
        {
          // clamp
          shadeSource[bankIndex] = 254;
        }

        System.gc();
        try
        {
          Thread.sleep(30);
        }
        catch (Exception ex)
        {
        }
      }

      // compute max bank size
      int mapWidth = GameState.bankSizes[bankIndex][0] << 4;
      int mapHeight = GameState.bankSizes[bankIndex][1] << 4;

      if (GameState.maxWidth < mapWidth)
      {
        GameState.maxWidth = mapWidth;
      }

      if (GameState.maxHeight < mapHeight)
      {
        GameState.maxHeight = mapHeight;
      }

      if (GameState.isBonusUnlocked(mode) && (bankIndex == 1))
      {
        GameState.rawBanks[bankIndex] = null;
      }
    }

    // bank 1 determines real level size
    GameState.mapWidth = GameState.bankSizes[1][0];
    GameState.mapHeight = GameState.bankSizes[1][1];

    closeStream();
    closeStream();

    System.gc();
    try
    {
      Thread.sleep(30);
    }
    catch (Exception e)
    {
    }
  }

  /** Returns tile type at given cell position. */
  public static int getTileType(int x, int y, int layer)
  {
    // if x is invalid
    if ((x < 0) || (x >= GameState.mapWidth))
    {
      return 6;
    }

    // if y is above the map
    if (y < 0)
    {
      return 31;
    }

    // if below the bottom level
    if (y >= GameState.mapHeight)
    {
      // if more than 48 below
      if ((y - GameState.mapHeight) > 48)
      {
        return 0x6;
      }
      else
      {
        return 31;
      }
    }

    // if blocked
    if (GameState.isBlocked(x, y) && ((layer & 1) != 0))
    {
      return 6;
    }

    int ct = x + (y * GameState.mapWidth);
    int t;

    // if cell value is 31
    if ((t = (GameState.shadeTable[ct] & 127)) == 31)
    {
      if ((layer & 2) != 0)
      {
        return 6;
      }

      return 31;
    }

    GameState.flagBit = (t & 32) != 0;

    // if tile has varied access
    if ((t & 64) == 64)
    {
      // return tile by type [tile type index, cell index]
      return GameState.flagValue(t & 63, ct);
    }

    return t & 31;
  }

  private static void saveRecord()
  {
    try
    {
      // open main store -> persistent data
      RecordStore rs = RecordStore.openRecordStore(GameScene.STORE_NAME, true);

      // if there is no record yet
      if (rs.getNumRecords() <= 0)
      {
        // append main data
        rs.addRecord(GameState.saveData, 0, GameScene.STORE_DATA_LENGTH);
      }
      else
      {
        // overwrite primary game data
        rs.setRecord(1, GameState.saveData, 0, GameScene.STORE_DATA_LENGTH);
      }

      // free associated resources
      rs.closeRecordStore();

      System.gc();
      try
      {
        Thread.sleep(30);
      }
      catch (Exception e)
      {
      }
    }
    catch (Exception e)
    {
      // ignore all exceptions
    }
  }

  /** Loads record for persistent data. */
  static void loadRecord()
  {
    try
    {
      // open main store -> persistent data
      RecordStore rs = RecordStore.openRecordStore(GameScene.STORE_NAME, true);

      // if there is no record
      if (rs.getNumRecords() <= 0)
      {
        // free store
        rs.closeRecordStore();

        System.gc();
        try
        {
          Thread.sleep(30);
        }
        catch (Exception e)
        {
        }

        GameScene.resetRecord(true);
        return;
      }

      // create record buffer
      GameState.saveData = new byte[GameScene.STORE_DATA_LENGTH];

      // get primary game data
      rs.getRecord(1, GameState.saveData, 0);

      // free record store
      rs.closeRecordStore();

      System.gc();
      try
      {
        Thread.sleep(30);
      }
      catch (Exception e)
      {
      }
    }
    catch (Exception ex)
    {
      // if any error, don't load saved data
    }

    GameState.musicOn = (GameState.saveData[1] != 0);
    GameState.soundOn = (GameState.saveData[3] != 0);
    GameState.sfxOn = (GameState.saveData[148] != 0);

    GameState.highScore = GameScene.readInt(GameScene.STORE_TOP_SCORE);
  }

  private static void resetRecord(boolean firstRun)
  {
    // first run?
    byte soundOn = 0;
    byte musicOn = 0;

    if (!firstRun)
    {
      // preserve last state
      soundOn = (byte)GameState.saveData[3];
      musicOn = (byte)GameState.saveData[2];
    }
    
    GameState.saveData = new byte[GameScene.STORE_DATA_LENGTH];

    // clear memory
    for (int i = 0; i < GameState.saveData.length; i++)
    {
      GameState.saveData[i] = 0;
    }
    
    // for all levels
    for (int i = 1; i <= 3; i++)
    {
      GameScene.setSlotStatus(0x6, i);
      GameScene.setSlotFlags(2, i);
      GameScene.setSlotTimer(-1, i);
      GameState.saveData[GameScene.STORE_UNLOCKED_LEVELS] &= ~(1 << i);
      GameState.setTileFlag(0, i);
      GameScene.setSlotCount(0, i);
    }
    
    GameScene.setLevelByte(2);
    GameState.saveData[1] = 1;
    GameState.saveData[GameScene.STORE_UNLOCKED_LEVELS] = 0;
    
    // set bits 1 and 2 of the first bit field
    for (int i = 1; i <= 2; i++)
    {
      GameScene.setBit(0, i);
    }
    
    if (!firstRun)
    {
      GameState.saveData[3] = soundOn;
      GameState.saveData[2] = musicOn;
    }

    GameScene.saveRecord();
    GameState.loadTables();
  }

  private static void saveFlags()
  {
    GameState.saveData[1] = (byte)(GameState.musicOn ? 1 : 0);
    GameState.saveData[3] = (byte)(GameState.soundOn ? 1 : 0);
    GameScene.saveRecord();
  }

  /** Returns starting data address for given level. */
  public static int slotOffset(int levelIndex)
  {
    return (levelIndex - 1) * GameScene.STORE_SLOT_SIZE;
  }

  private static void setSlotStatus(int flag, int levelIndex)
  {
    GameState.saveData[GameScene.STORE_LEVEL_STATUS + ((levelIndex - 1) * GameScene.STORE_SLOT_SIZE)] = (byte)flag;
  }

  private static void setSlotFlags(int rank, int levelIndex)
  {
    GameState.saveData[GameScene.STORE_LEVEL_RANK + ((levelIndex - 1) * GameScene.STORE_SLOT_SIZE)] = (byte)rank;
  }

  private static int getSlotCount(int levelIndex)
  {
    return ((GameState.saveData[GameScene.STORE_LEVEL_SCORE + ((levelIndex - 1) * GameScene.STORE_SLOT_SIZE)] & 255)
      << 8) + (GameState.saveData[GameScene.STORE_LEVEL_SCORE + 1 + ((levelIndex - 1) * GameScene.STORE_SLOT_SIZE)] &
      255);
  }

  private static void setSlotCount(int score, int levelIndex)
  {
    GameState.saveData[GameScene.STORE_LEVEL_SCORE + ((levelIndex - 1) * GameScene.STORE_SLOT_SIZE)] = (byte)(score >> 8);
    GameState.saveData[GameScene.STORE_LEVEL_SCORE + 1 + ((levelIndex - 1) * GameScene.STORE_SLOT_SIZE)] =
      (byte)score;
  }

  /** Returns saved stat value for level. */
  public static int getSlotValue(int statIndex, int levelIndex)
  {
    return GameScene.readInt(GameScene.STORE_LEVEL_STATS_START + 1 + (statIndex * 5) + ((levelIndex - 1) * GameScene.STORE_SLOT_SIZE));
  }

  private static int readInt(int offset)
  {
    return ((GameState.saveData[offset] & 255) << 24) | ((GameState.saveData[offset + 1] & 255) << 16) | ((GameState.saveData[offset + 2] & 255)
      << 8) | (GameState.saveData[offset + 3] & 255);
  }

  private static void writeInt(int offset, int toWrite)
  {
    GameState.saveData[offset] = (byte)(toWrite >> 24);
    GameState.saveData[offset + 1] = (byte)((toWrite >> 16) & 255);
    GameState.saveData[offset + 2] = (byte)((toWrite >> 8) & 255);
    GameState.saveData[offset + 3] = (byte)(toWrite & 255);
  }

  private static boolean hasBit(int levelIndex, int bitIndex)
  {
    if ((GameState.saveData[GameScene.STORE_LEVEL_BITS_START + levelIndex] & (1 << bitIndex)) != 0)
    {
      return true;
    }

    return false;
  }

  private static boolean isUnlocked(int levelIndex)
  {
    if ((GameState.saveData[GameScene.STORE_UNLOCKED_LEVELS] & (1 << levelIndex)) != 0)
    {
      return true;
    }

    return false;
  }

  private static int findTopBit()
  {
    // get selected level
    int levelIndex = GameState.saveData[GameScene.STORE_SELECTED_LEVEL];

    // from highest
    for (int i = 7; i > 0; --i)
    {
      if (GameScene.hasBit(i, levelIndex))
      {
        // return first
        return i;
      }
    }

    return -1;
  }

  private static void setBit(int levelIndex, int bitIndex)
  {
    GameState.saveData[GameScene.STORE_LEVEL_BITS_START + levelIndex] |= (byte)(1 << bitIndex);
  }

  private static void setLevelByte(int levelCode)
  {
    GameState.saveData[GameScene.STORE_SELECTED_LEVEL] = (byte)levelCode;
  }

  private static void setSlotTimer(int timer, int levelIndex)
  {
    if (timer >= 8)
    {
      timer = 7;
    }

    GameState.saveData[GameScene.STORE_LEVEL_TIMER + ((levelIndex - 1) * GameScene.STORE_SLOT_SIZE)] = (byte)timer;
  }

  /** Returns an angle in degrees for the given vector, using a lookup table. */
  static int atan2Degrees(int y, int x)
  {
    if (GameState.atanTable == null)
    {
      int tmp1, tmp2;

      GameState.atanTable = new int[45 + 1];
      for (int i = 0; i <= 45; ++i)
      {
        tmp1 = GameState.sinTable[i];
        tmp2 = GameState.sinTable[90 - i];

        GameState.atanTable[i] = (tmp1 << 14) / tmp2;
      }
    }

    int off, z, w;

    if (y < 0)
    {
      off = -y;
    }
    else
    {
      off = y;
    }

    if (x < 0)
    {
      z = -x;
    }
    else
    {
      z = x;
    }

    if ((off == 0) && (z == 0))
    {
      return 0;
    }

    if (off > z)
    {
      w = (z << 14) / off;
    }
    else
    {
      w = (off << 14) / z;
    }

    int l = 0, h = 45, m;
    while ((l + 1) < h)
    {
      m = (l + h) / 2;
      if (GameState.atanTable[m] > w)
      {
        h = m;
      }
      else
      {
        l = m;
      }
    }

    if ((GameState.atanTable[h] - w) < (w - GameState.atanTable[l]))
    {
      m = h;
    }
    else
    {
      m = l;
    }

    if (z > off)
    {
      m = 90 - m;
    }

    if (y >= 0)
    {
      if (x >= 0)
      {
        return m;
      }
      else
      {
        return 360 - m;
      }
    }
    else
    {
      if (x >= 0)
      {
        return 180 - m;
      }
      else
      {
        return 180 + m;
      }
    }
  }

  static boolean segmentsIntersect(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy)
  {
    long abX = bx - ax;
    long abY = by - ay;
    long cdX = dx - cx;
    long cdY = dy - cy;

    GameState.crossNum = cdY * (ax - cx) - cdX * (ay - cy);
    GameState.crossA = abY * (ax - cx) - abX * (ay - cy);

    // if the segments are not parallel and the crossing lies on both of them
    if (((GameState.crossDen = cdX * abY - abX * cdY) != 0)
      && (((0 <= GameState.crossNum) && (GameState.crossNum <= GameState.crossDen)) || ((GameState.crossDen <= GameState.crossNum) && (GameState.crossNum <= 0)))
      && (((0 <= GameState.crossA) && (GameState.crossA <= GameState.crossDen)) || ((GameState.crossDen <= GameState.crossA) && (GameState.crossA <= 0))))
    {
      GameState.hitX = GameState.interpolate(ax, bx, GameState.crossNum, 0L, GameState.crossDen);
      GameState.hitY = GameState.interpolate(ay, by, GameState.crossNum, 0L, GameState.crossDen);

      return true;
    }

    return false;
  }

  /** Cheat codes handling, etc. */
  private static void checkCheat()
  {
    if (GameState.isPaused())
    {
      // if not in cheat mode
      if (GameState.cheatState == -1)
      {
        // find a sequence whose first key is pressed
        for (int i = 0; i < GameScene.cheatSequences.length; i++)
        {
          if (GameState.keyPressed(GameScene.cheatSequences[i][0]))
          {
            // memorize command
            GameState.cheatState = i;
            GameState.cheatIndex++;

            return;
          }
        }
      }
      else if (!GameState.keyPressed(GameScene.cheatSequences[GameState.cheatState][GameState.cheatIndex]))
      {
        // reset current cheat sequence
        GameState.cheatIndex = 0;
        GameState.cheatState = -1;
      }
      else
      {
        // key pressed in cheat mode
        GameState.cheatIndex++;
        if (GameScene.cheatSequences[GameState.cheatState].length == GameState.cheatIndex)
        {
          // sequence entered
          switch (GameState.cheatState)
          {
            case 0 :
              // toggle
              if (((GameState.cheatMask ^= 1) & 1) != 0)
              {
                GameState.spriteFlags[6] = -1;
              }
              else
              {
                GameState.spriteFlags[6] = 0;
              }
              break;

            case 7 :
              Sprite.startSpin = true;
              break;

            default :
              GameState.cheatMask |= (1 << (GameState.cheatState));
              break;
          }

          GameState.cheatIndex = 0;
          GameState.cheatState = -1;
        }
      }
    }
  }

  public static void updateKeyTimers()
  {
    // increment time without pressing key
    if (GameState.keysPressed != 0)
    {
      GameState.holdFrames = 0;
    }
    
    GameState.holdFrames++;

    // increment time with pressing key
    if (GameState.prevKeys != GameState.keyState)
    {
      GameState.releasedKeys = -1;
    }

    if (GameState.prevKeys != 0)
    {
      GameState.releasedKeys++;
    }

    GameState.prevKeys = GameState.keyState;
    GameState.frameCount = 0;
    GameState.keysPressed = 0;
  }

  private static String mimeTypeFor(byte mediaCode)
  {
    int i = 0;
    while ((i < GameState.soundTypes.length) && (GameState.soundTypes[i] != mediaCode))
    {
      i++;
    }

    if (i < GameState.soundTypes.length)
    {
      return GameState.soundNames[i];
    }
    else
    {
      return "";
    }
  }

  /** Converts index of sound to player array index. */
  private static int lookupPlayerIndex(int soundCode)
  {
    Integer index = (Integer)GameState.playerMap.get(new Integer(soundCode));
    if (index == null)
    {
      return -1;
    }
    else
    {
      return index.intValue();
    }
  }

  /** Starts playing sound. */
  static void playSound(int channelIndex, int soundIndex, int looped, int volume, int priority)
    throws MediaException
  {
    int soundP;

    // empty request
    if (soundIndex < 0)
    {
      return;
    }

    // if sound is not available on phone
    if ((soundP = lookupPlayerIndex(soundIndex)) < 0)
    {
      return;
    }

    boolean sameSound =
      ((GameState.playerIds[channelIndex] == soundP) && (GameState.playerStatus[channelIndex] == 1));

    // if it is not the same prepared sound
    if (!sameSound)
    {
      // if the channel is playing and the request may not replace it
      if ((GameState.players[channelIndex] != null) &&
        (GameState.players[channelIndex].getState() == Player.STARTED) &&
        ((GameState.playerPriority[channelIndex] < priority) ||
        ((GameState.playerIds[channelIndex] == soundP))))
      {
        return;
      }

      // on channel 0
      if ((channelIndex == 0))
      {
        // stop current channel
        releasePlayer(channelIndex);
      }
    }

    GameState.playerCommand[channelIndex] = 2;
    GameState.playerIds[channelIndex] = soundP;
    GameState.playerPriority[channelIndex] = priority;
    GameState.playerX[channelIndex] = looped;
    GameState.playerY[channelIndex] = volume;

    if (!sameSound)
    {
      GameState.playerStatus[channelIndex] = 0;
    }
  }

  /** Stops playing sound slot. */
  static void pauseSound(int soundSlot)
  {
    GameState.playerPriority[soundSlot] = 16;
    GameState.playerCommand[soundSlot] = 3;
  }

  /** Starts stopping game sounds. */
  static void requestStop(int removeSlot)
  {
    // if nothing to process
    if (GameState.playerStatus == null)
    {
      return;
    }

    GameState.playerCommand[0] = 4;
  }

  /** Creates new player for desired channel. */
  static void createPlayer(int channelIndex)
    throws IOException, MediaException
  {
    // if sounds are disabled
    if (!GameState.soundEnabled)
    {
      return;
    }

    int activeSound = GameState.playerIds[channelIndex];
    GameState.players[channelIndex] = Manager.createPlayer(new ByteArrayInputStream(GameState.soundData[activeSound]), GameScene.mimeTypeFor(GameState.soundData[activeSound][0]));
    GameState.players[channelIndex].realize();
    GameState.players[channelIndex].prefetch();

    // control status
    if (GameState.players[channelIndex] == null)
    {
      return;
    }

    GameState.playerStatus[channelIndex] = 1;
  }

  static void processPlayerCommands()
  {
    if (GameState.playerCommand == null)
    {
      // no sounds
      return;
    }

    // process all channels
    for (int i = 0; i < 1; i++)
    {
      try
      {
        // if there is no command
        if (GameState.playerCommand[0] == 0)
        {
          continue;
        }
        
        switch (GameState.playerCommand[0])
        {
          // if we want to create new player
          case 1 :
            GameScene.createPlayer(0);
            break;

          // play new request
          case 2 :
            GameState.releaseSound(0);
            break;

          // just pause player
          case 3 :
            if (GameState.players[0] != null)
            {
              GameState.players[0].stop();
              GameState.playerStatus[0] = 1;
            }
            break;

          // stop player if started
          case 4 :
            if (GameState.players[0] != null)
            {
              if (GameState.players[0].getState() == Player.STARTED)
              {
                GameState.players[0].stop();
              }

              GameState.playerStatus[0] = 3;
            }
            break;

          case 5 :
            if (GameState.players[0] != null)
            {
              GameState.players[0].start();
              GameState.playerStatus[0] = 2;
            }
            break;
        }

        // reset command
        GameState.playerCommand[0] = 0;
      }
      catch (Exception ex)
      {
        GameState.playerCommand[0] = 0;
      }
    }
  }

  /** Removes player from given channel after stopping sound. */
  private static void releasePlayer(int channelIndex)
    throws MediaException
  {
    // if player is created
    if (GameState.players[channelIndex] != null)
    {
      // stop the player
      GameState.players[channelIndex].stop();
        
      GameState.players[channelIndex].close();
      GameState.players[channelIndex] = null;

      // run garbage collector
      System.gc();
      try
      {
        Thread.sleep(30);
      }
      catch (Exception e)
      {
      }
    }

    GameState.playerStatus[channelIndex] = 0;
    GameState.playerCommand[channelIndex] = 0;
  }

  /** Stops game sound slots. */
  private static void stopSoundsMatching(int stopMask)
  {
    int lastIntervalFlag;

    // for all sound slots
    for (lastIntervalFlag = 0; lastIntervalFlag < GameState.soundSlots.length; lastIntervalFlag++)
    {
      // if is not valid
      if (GameState.soundSlots[lastIntervalFlag] == -1)
      {
        continue;
      }

      // skip slot 0 when mask is 4096
      if ((lastIntervalFlag == 0) && (stopMask == 4096))
      {
        continue;
      }

      // unpack flags and sound code
      int flags = (GameState.soundSlots[lastIntervalFlag] >> 16) & 65535;
      int tmCode = GameState.soundSlots[lastIntervalFlag] & 255;

      // if flags match the mask, dump sound
      if ((flags & stopMask) != 0)
      {
        // if given sound is active
        int currFlag;
        if (GameState.activeSound == lastIntervalFlag)
        {
          // inactive
          GameState.activeSound = -1;
        }

        // release sound
        try
        {
          // remove sound from memory
          if ((currFlag = tmCode) >= 0)
          {
            Integer tmp = new Integer(currFlag);
            int dumpResult = GameScene.lookupPlayerIndex(currFlag);

            // forget it on the channel if it is the current one
            for (int i = 0; i < 1; i++)
            {
              if (GameState.playerIds[0] == dumpResult)
              {
                GameState.playerIds[0] = -1;
              }
            }

            GameState.playerMap.remove(tmp);
            GameState.soundData[dumpResult] = null;

            System.gc();
            try
            {
              Thread.sleep(30);
            }
            catch (Exception e)
            {
            }
          }
        }
        catch (Exception e)
        {
          // ignore
        }
      }
    }

    // reset last played sound
    GameState.lastSlot = -1;
  }

  /** Starts playing sound slot. */
  static void playEffect(int soundSlot)
  {
    int soundCode, flags, noise;

    if (soundSlot < 0)
    {
      return;
    }

    if (soundSlot >= GameState.soundSlots.length)
    {
      return;
    }

    // make sure it contain sound
    if (GameState.soundSlots[soundSlot] == -1)
    {
      return;
    }

    // take flags for sound
    flags = (GameState.soundSlots[soundSlot] & 4096) != 0 ? 0 : 1;
    soundCode = (GameState.soundSlots[soundSlot] >> 8) & 15;
    noise = GameState.soundSlots[soundSlot] & 255;

    // start playing sound
    try
    {
      // if slot has bit 4096 set
      if (flags == 0)
      {
        // make current active
        GameState.activeSound = soundSlot;
      }

      // if sound is not mapped
      if (noise == 255)
      {
        return;
      }

      GameState.startSound(0, noise, flags, 100, soundCode);
      GameState.lastSlot = soundSlot;
    }
    catch (Exception e)
    {
    }
  }

  static void handlePending()
  {
    if ((GameState.lastSlot == 0) || (GameState.lastSlot == 24))
    {
      try
      {
        GameScene.pauseSound(0);
      }
      catch (Exception ex)
      {
      }

      // continue processing
      GameScene.processPlayerCommands();

      // continue playing
      GameState.playSlot(GameState.lastSlot);
    }
  }
}
