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

}
