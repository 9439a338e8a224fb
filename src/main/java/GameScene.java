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

    private static int[][] comboPatterns = {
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

    private static void pushCommand(int command, int arg) {
        GameState.commandTypes[GameState.commandCount] = (byte) command;                // push the command (important)
        GameState.commandArgs[GameState.commandCount] = arg;
        GameState.commandCount++;
    }

    private static boolean isWaitingForKey() {
        return (GameState.stateFlags & 0x200) != 0
                && GameState.commandIndex + 1 == GameState.commandCount;
    }

    /**
     * Draws the splash image into the buffer. Flag 2 loads the text bank before the image is loaded,
     * flag 1 frees the image afterwards.
     */
    private static void drawBackdropToBuffer(int flags) {
        if (GameState.splashImage == null) {
            BitmapFont.clearCache();
            if (flags != -1) {
                if ((flags & 2) != 0) {
                    GameState.loadTextBank(1);
                }
            }
            GameState.splashImage = loadSheet(GameState.splashImageIds[SELECTED_GRAPH], true, true, 0);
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

    private static void drawPrompt(int x, int y, int textY, int anchor, int width, int fontIndex, int palette) {
        if (GameState.frameCounter % 12 < 6) {
            GameState.fonts[fontIndex].setGroup(palette);
            GameState.fonts[fontIndex].drawString(GameState.graphics, GameState.getText(0), 88, textY, anchor);
        }
    }

    private static void drawBar(int startX, int startY, int width, int height, int maxValue, int currentValue, int fillColor, int borderColor) {
        if (currentValue > maxValue) {
            currentValue = maxValue;
        } else if (currentValue < 0) {
            currentValue = 0;
        }
        int scaled = (width << 8) / maxValue * currentValue;

        GameState.graphics.setClip(startX, startY, width + 2, height + 2);
        GameState.graphics.setColor(fillColor);
        GameState.graphics.fillRect(startX + 1, startY, scaled >> 8, height);
        GameState.graphics.setColor(borderColor);
        GameState.graphics.drawRect(startX, startY, width, height);
    }

    // values of 3 or less make the bar blink towards red
    private static void drawMeter(int left, int top, int width, int height, int max, int value) {
        int[] colors = {
            0, 0xd45a04, 0xfcc204, 0xfcfe0c, 0x54525c, 0x54525c, 0x747664
        };
        int cycle;
        if (value <= 3) {
            cycle = (int) (System.currentTimeMillis() % 500);
            if (cycle > 250) {
                cycle = 500 - cycle;
            }
            for (int i = 2; i <= 3; i++) {
                int red = colors[i] >> 16 & 0xff;
                int green = colors[i] >> 8 & 0xff;
                int blue = colors[i] & 0xff;
                colors[i] = red + ((0xff - red << 12) * cycle / 250 >> 12) << 16
                        | green + ((0 - green << 12) * cycle / 250 >> 12) << 8
                        | blue + ((0 - blue << 12) * cycle / 250 >> 12);
            }
        }

        GameState.graphics.setClip(49, 204, 0x5f, 0xd);
        GameState.graphics.setColor(colors[0]);
        GameState.graphics.fillRect(49, 204, 0x5f, 0xc);

        if (value < 0) {
            value = 0;
        }

        int filled = 0x5a00 / max * value >> 8;
        GameState.graphics.setColor(colors[1]);
        GameState.graphics.fillRect(51, 206, filled + 1, 8);
        GameState.graphics.setColor(colors[2]);
        GameState.graphics.fillRect(52, 207, filled - 1, 6);
        GameState.graphics.setColor(colors[3]);
        GameState.graphics.fillRect(52, 207, filled - 1, 1);

        int barX = filled + 51;
        int remaining = 90 - filled;
        if (max != value) {
            --barX;
            ++remaining;

            GameState.graphics.setColor(colors[4]);
            GameState.graphics.fillRect(barX, 206, 2, 8);
            barX += 2;
            remaining -= 2;
            GameState.graphics.setColor(colors[5]);
            GameState.graphics.fillRect(barX, 206, remaining, 2);
            GameState.graphics.setColor(colors[6]);
            GameState.graphics.fillRect(barX, 208, remaining, 6);
        }
    }

    private static void spawnLoadingLayout() {
        int layout = (GameState.levelLayouts[GameState.currentLevel] == -1) ? GameState.randomLayouts[GameState.randomLayoutIndex = ((GameState.random(GameState.randomLayouts.length)))] : GameState.levelLayouts[GameState.currentLevel];
        int[] parts = GameState.layoutImages[layout];
        for (int i = 0, j = parts.length; i < j; i += 5) {
            Sprite.drawImage(GameState.getImage(parts[i], parts[i + 1]), parts[i + 2], (parts[i + 3]), (parts[i + 4]), 1, 0x20000, 0);
        }
    }

    static void drawLoadingLayout() {
        Sprite.setDrawMode(1);
        int layout = (GameState.levelLayouts[GameState.currentLevel] == -1) ? GameState.randomLayouts[GameState.randomLayoutIndex] : GameState.levelLayouts[GameState.currentLevel];
        int[] entries = GameState.layoutTexts[layout];
        int wrapWidth;
        for (int i = 0, j = entries.length; i < j; i += 3) {
            wrapWidth = 156;
            if (entries[i] >= 0x10060 && entries[i] <= 0x10065) {
                wrapWidth = 116;
            }
            GameState.fonts[0].setGroup(6);
            GameState.fonts[0].drawText(GameState.graphics, GameState.getText(entries[i]), entries[i + 1], entries[i + 2], 0x1000003, wrapWidth, 0, -1);
        }
    }

    /** Marks a fixed list of sheet sets as still needed, so that unloadUnused keeps them loaded. */
    private static void markCommonSprites() {
        GameState.requestResource(0, 2);
        GameState.requestResource(0, 3);
        GameState.requestResource(1, 2);
        GameState.requestResource(35, 2);
        GameState.requestResource(13, 2);
        GameState.requestResource(14, 2);
        GameState.requestResource(4, 2);
        GameState.requestResource(12, 4);
        GameState.requestResource(2, 2);
        GameState.requestResource(20, 2);
    }

    private static void openMainMenu() {
        GameState.stateFlags = 0x20004;
        if (checkMenuSprites()) {
            GameState.clearLoadedMarks();   // clear the current scene
            GameState.unloadUnused();
            GameState.stateFlags = 0x10;
            markCommonSprites();
            GameState.unloadUnused();
            pushCommand(15, -1);
            pushCommand(22, -1);
            pushCommand(26, 6);
            GameState.setState(9);
        } else {
            GameState.setState(6);
        }
    }

    private static boolean checkMenuSprites() {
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

    private static void loadLevel(int level) {
        pushCommand(4, 2);
        GameState.levelStarted = false;

        Runtime.getRuntime().gc();
        try {
            Thread.sleep(30);
        } catch (Exception e) {
        }

        markCommonSprites();
        GameState.requestResource(15, 2);
        GameState.stateFlags = 0x10301;

        pushCommand(1, level + 6);
        pushCommand(17, -1);
        pushCommand(18, -1);
        pushCommand(11, -1);
        pushCommand(12, -1);
        pushCommand(13, -1);
        pushCommand(27, -1);
        pushCommand(1, 15);

        int pointIndex = level << 1;
        for (int i = 0; i < 1; i++) {
            int imageId = GameState.levelTileSets[pointIndex];
            int group = GameState.levelTileSets[pointIndex + 1];
            if (imageId >= 0) {
                pushCommand(19, 0 | (group & 0xff) << 16 | imageId & 0xffff);
            }
        }

        pushCommand(27, -1);
        pushCommand(14, GameState.getLevelMusic(level));
        pushCommand(15, -1);
        pushCommand(9, -1);
        pushCommand(6, -1);
        pushCommand(10, -1);

        GameState.screenArg = -1;  // no level progress yet
        pushCommand(26, 0x1a);
        GameState.levelLoaded = true;  // indicate level loaded
    }

    private static void unloadLevel() {
        GameState.eventId = 0;  // reset event ID
        GameState.autoScroll = false;  // reset loader type
        GameState.scrollDelta = 0;  // reset river move
        resetWorld();
        stopSoundsMatching(GameState.getLevelMusic(GameState.currentLevel));

        for (int i = 0; i < 1; i++) {
            if (GameState.cache[0] != null) {
                GameState.cache[0] = null;
            }
        }
        int chunk = GameState.currentLevel + 2;
        if (GameState.levelResources[chunk] != null) {
            for (int i = 0; i < GameState.levelResources[chunk].length; i++) {
                GameState.levelResources[chunk][i] = null;
            }
            GameState.levelResources[chunk] = null;
        }
        waitForGc();
    }

    private static void resetWorld() {
        GameState.setStat(2, 0, false);

        GameState.activeSound = -1;

        GameState.eventId = 0;
        closeDialog();
        GameState.fadeFrames = 0;

        // remove all players
        if (GameState.players != null) {
            for (int i = 0; i < GameState.playerSlots.length; i++) {
                if (GameState.scriptStates[i] >= 0) {
                    GameState.endSequence(i);
                }
            }
        }

        GameState.dialogActive = false;
        if (!GameState.keepMusic) {
            GameState.stopMusic(-1);
        }
        GameState.keepMusic = false;
        GameState.resetCamera();
        clearEntities(true);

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
        GameState.scriptStates = null;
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
    static void changeLevel(int level) {
        if (!GameState.introPlayed) {
            GameState.introPlayed = true;
            GameState.records[148] = 1;
            saveRecord();
        }
        GameState.autoScroll = false;  // reset loader type
        GameState.scrollDelta = 0;  // reset river move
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
        GameState.nextLevel = level;  // next level index
        unloadLevel();
        GameState.bufferGraphics.setColor(0xffcfe030);
        GameState.bufferGraphics.fillRect(0, 0, 0xc0, 0xe0);
        pushCommand(16, 3);
        markCommonSprites();
        GameState.unloadUnused();

        GameState.redrawAll = true;
        GameState.currentLevel = level;
        GameState.effectSprites = null;

        for (int i = 0; i < 5; i++) {
            GameState.effectEnd[i] = -1;
        }
        loadLevel(GameState.currentLevel);

        GameState.setState(9);
    }

    private static void restartLevel() {
        GameState.autoScroll = false;  // reset loader type
        GameState.scrollDelta = 0;  // reset river move
        GameState.eventId = 0;  // reset event ID
        unloadLevel();
        markCommonSprites();
        GameState.unloadUnused();
        GameState.effectSprites = null;
        resetWorld();
        drawBackdropToBuffer(3);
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
        int layer;
        int index;
        Sprite sprite;
        short[] offsets;
        short[] data;
        short[] box;

        flags = layer = index = 0;
        int entryCount = GameState.entryOffsets.length - 1;

        GameState.viewBounds[0] = (short) (GameState.cameraX - 264);
        GameState.viewBounds[1] = (short) (GameState.cameraY - 194);
        GameState.viewBounds[2] = (short) (GameState.cameraX + 264);
        GameState.viewBounds[3] = (short) (GameState.cameraY + 194);
        long viewMask = cellMask(GameState.viewBounds);

        short running = -1;
        if (GameState.scriptStates != null) {
            int i = 0;
            while (i < GameState.scriptStates.length) {
                if (GameState.scriptStates[i] >= 0) {
                    running = GameState.scriptStates[i];
                    break;
                }
                i++;
            }
        }

        offsets = GameState.entryOffsets;
        data = GameState.entryData;
        box = new short[4];
        while (index < entryCount) {
            short[] bounds = box;
            short offset = offsets[index];
            short id = data[offset + 1];
            boolean active = true;
            if ((sprite = GameState.entrySprites[index]) != null) {
                if (sprite.kind == 6 && sprite.area != null) {
                    Sprite.getBounds(sprite.area, bounds);
                } else if (sprite.kind == 8) {
                    Sprite.computeAreaBounds(data, offset, bounds, sprite, sprite.type);
                } else if (sprite.kind == 51) {
                    sprite.fillBounds(bounds);
                } else {
                    Sprite.getBounds(sprite.body, bounds);
                    if (sprite.type == 82) {
                        bounds[1] -= 48;
                    } else if (sprite.type == 151) {
                        bounds[1] -= 16;
                    }
                }
                entityType = sprite.type;
                flags = sprite.flags;
                layer = sprite.range;
            } else {
                // skip entries whose cells are off screen
                if (GameState.entryCellMasks[index] != -1L
                        && ((viewMask & GameState.entryCellMasks[index]) == 0L)
                        && running != 0) {
                    index++;
                    continue;
                }
                entityType = data[offset];
                if (Sprite.typeData[Sprite.typeOffsets[entityType] + 5] != 0) {
                    short groupId = data[offset + 4];
                    if ((active = GameState.isEntryActive(GameState.gameMode, index, groupId))) {
                        bounds = GameState.entryBounds[index];
                        flags = combineMask(index, (data[offset + 6] & 0xffff) | Sprite.typeData[Sprite.typeOffsets[entityType] + 8]);
                        layer = Sprite.typeData[Sprite.typeOffsets[entityType] + 9];
                    }
                }
                if (GameState.entryCellMasks[index] == -1L) {
                    GameState.entryCellMasks[index] = cellMask(bounds);
                }
            }

            if (active) {
                int dist = 3;
                if ((flags & 0x20) != 0
                        && (dist = Sprite.getVisibility(entityType, bounds, flags, layer)) >= 1
                        && (flags & 0x20010) != 0) {
                    dist = 1;
                }
                if (dist > 2 && GameState.trackedCount > 0 && GameState.isTracked(id)
                        && (dist = Sprite.getVisibility(entityType, bounds, flags, layer)) > 2) {
                    dist = 2;
                }

                if (dist <= 2) {
                    if (sprite == null) {
                        sprite = createActor(id, offset, GameState.entryOffsets[index + 1] - GameState.entryOffsets[index], index);
                        sprite.tag = (0x1000000 | index & 0xffffff);
                        sprite.flags = flags;
                    }
                    sprite.visibility = dist;
                } else if (sprite != null) {
                    // too far away
                    int slot = sprite.slot;
                    if ((GameState.sprites[slot].flags & 0x80000) != 0 || GameState.sprites[slot].isBusy()) {
                        sprite.visibility = dist;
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
        short[] box = GameState.entryBounds[entry];
        short offset = GameState.entryOffsets[entry];
        short type = GameState.entryData[offset];
        short frame = GameState.entryData[offset + 5];
        int w = Sprite.typeData[Sprite.typeOffsets[type] + 6];
        int h = Sprite.typeData[Sprite.typeOffsets[type] + 7];
        if (w < 0 || h < 0) {
            if (type == 83) {
                GameState.measureImage(GameState.images[GameState.entryData[offset + 7 + Sprite.dataOffset(type)]], -1, frame);
            } else if (type != 2 && type != 82) {
                if (type == 158) {
                    int[] result = GameState.measureResult;
                    short rows = GameState.entryData[offset + 7];
                    result[2] = 14;
                    result[3] = rows * 14;
                } else {
                    GameState.measureImage(GameState.getImage(Sprite.typeData[Sprite.typeOffsets[type] + 2], Sprite.typeData[Sprite.typeOffsets[type] + 3]), frame, 0);
                }
            } else {
                GameState.measureImage(GameState.images[GameState.entryData[offset + 7 + Sprite.dataOffset(type)]], frame, 0);
            }
            w = GameState.measureResult[2];
            h = GameState.measureResult[3];
        }
        short x = GameState.entryData[offset + 2];
        int y = GameState.entryData[offset + 3];
        if (type == 158) {
            y += h;
        }
        box[0] = (short) (x - (w >> 1));
        box[1] = (short) (y - h);
        box[2] = (short) (x + (w >> 1));
        box[3] = (short) y;
        int shape = Sprite.typeData[Sprite.typeOffsets[type] + 5];
        if (shape == 10) {
            short width = GameState.entryData[offset + 7];
            short height = GameState.entryData[offset + 7 + 1];
            box[0] = x;
            box[1] = (short) y;
            box[2] = (short) (x + width);
            box[3] = (short) (y + height);
            return;
        }
        if (shape != 6 && shape != 37) {
            if (shape == 4) {
                short columns = GameState.entryData[offset + 7 + 3];
                short rows = GameState.entryData[offset + 7 + 4];
                int areaWidth = columns * w;
                int areaHeight = rows * h;
                int left = x / w * w;
                int top = (y - (h >> 1)) / h * h;
                int centerX = left + (areaWidth >> 1);
                int bottom = top + areaHeight;
                box[0] = (short) (centerX - (areaWidth >> 1));
                box[1] = (short) (bottom - areaHeight);
                box[2] = (short) (centerX + (areaWidth >> 1));
                box[3] = (short) bottom;
                if (type == 82) {
                    box[1] -= 48;
                    return;
                }
                if (type == 151) {
                    box[1] -= 16;
                    return;
                }
            } else if (shape == 8) {
                Sprite.computeAreaBounds(GameState.entryData, offset, box, null, type);
            }
            return;
        }
        short offsetX = GameState.entryData[offset + 7 + 3];
        short offsetY = GameState.entryData[offset + 7 + 4];
        short width = GameState.entryData[offset + 7 + 1];
        short height = GameState.entryData[offset + 7 + 2];
        box[0] = (short) (x + offsetX);
        box[1] = (short) (y + offsetY);
        box[2] = (short) (box[0] + width);
        box[3] = (short) (box[1] + height);
    }

    private static int combineMask(int index, int flags) {
        int setBits = GameState.entryFlagChanges[index] & 0xf;
        int clearedBits = GameState.entryFlagChanges[index] >> 4 & 0xf;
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

    private static Sprite createActor(int id, int offset, int length, int index) {
        return allocActor(GameState.entryData, length, offset, index);
    }

    // creates a sort of clone of the given entity
    static Sprite allocActor(short[] data, int length, int offset, int index) {
        GameState.sprites[GameState.spriteCount].reset();
        LemmingsLogic.initEntity(GameState.sprites[GameState.spriteCount], data, length, offset, index);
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
    private static long cellMask(short[] box) {
        long mask;
        int maxColumn, columns;
        int firstColumn, rowIndex, lastColumn, lastRow;

        if (box[0] < 0) {
            box[0] = 0;
        }

        if (box[1] < 0) {
            box[1] = 0;
        }

        if (box[2] > GameState.levelWidth) {
            box[2] = (short) GameState.levelWidth;
        }

        if (box[3] > GameState.levelHeight) {
            box[3] = (short) GameState.levelHeight;
        }

        mask = 0L;
        maxColumn = (GameState.levelWidth - 1) / 704;
        lastColumn = box[2] / 704;
        firstColumn = box[0] / 704;
        rowIndex = 0;
        lastRow = 0;
        if (!GameState.isFlatLevel(GameState.currentLevel)) {
            rowIndex = box[1] / 582;
            lastRow = box[3] / 582;
        }

        columns = maxColumn + 1;
        long rowBit = 1L << rowIndex * columns;
        for (; rowIndex <= lastRow; rowIndex++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                mask |= rowBit << column;
            }
            rowBit <<= columns;
        }

        return mask;
    }

    private static int[] scratchBuffer;

    public static void dispatch(int screen, int phase) {
        if (phase == 4) {
            return;
        }

        switch (screen) {
            case 0:
                if (phase == 0) {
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
                if (phase == 1 && GameState.fullRedraw) {
                    GameState.graphics.setClip(0, 0, 176, 220);
                    GameState.graphics.setColor(0);
                    GameState.graphics.fillRect(0, 0, 176, 220);
                }
                break;
            case 1:
                if (GameState.animSprite == null) {
                    GameState.animSprite = new Sprite();
                }
                if (phase == 0) {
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
                if (phase == 1) {
                    GameState.clearScreen(16777215);
                    GameState.splashImages[0].drawAnimFrame(GameState.graphics, 0, 0, 88, 110, 0, 0, 0);
                    break;
                }
                if (phase == 2) {
                    GameState.loadTextBank(1);
                    GameState.savedSettings = new int[GameState.defaultSettings.length];
                    for (int i = 0; i < GameState.savedSettings.length; i++) {
                        GameState.savedSettings[i] = GameState.defaultSettings[i];
                    }
                    try {
                        openResource("/1");
                        GameState.splashImages[0] = loadSheet(0, true, false, 0);
                        closeStream();
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                }
                if (phase == 3) {
                    GameState.splashImages[0] = null;
                    GameState.animSprite.animation = null;
                    GameState.animSprite.anim = -1;
                    GameState.animSprite.scale = 100;
                }
                break;
            case 2:
                if (phase == 0) {
                    GameState.animSprite.advanceAnimation();
                    if (GameState.animSprite.isAnimationDone()) {
                        stepEntities();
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
                if (phase == 1) {
                    GameState.clearScreen(0);
                    GameState.animSprite.draw(false);
                    break;
                }
                if (phase == 2) {
                    try {
                        openResource("/1");
                        GameState.animSprite.animation = loadSheet(1, true, false, 0);
                        closeStream();
                    } catch (Exception ex) {
                    }
                    GameState.animSprite.setAnimation(0);
                    GameState.animSprite.x = 88;
                    GameState.animSprite.y = 110;
                }
                break;
            case 3:
                switch (phase) {
                    case 0:
                        if (GameState.isKeyPressed(65568)) {
                            openMainMenu();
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
                        drawPrompt(6, 88, 190, 3, 0, 0, 3);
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
                switch (phase) {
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
                if (phase == 0) {
                    int previousCheats = GameState.cheatFlags;
                    GameState.updateMenuInput();
                    handleMenuInput();
                    if (GameState.cheatFlags != previousCheats && (GameState.cheatFlags & 8) != 0) {
                        GameState.cheatFlags &= ~8;
                        byte slot = GameState.saveData[146];
                        for (int i = 0; i < 8; i++) {
                            unlockLevel(i, slot);
                        }
                        setSaveLevelCap(7, slot);
                        saveRecord();
                    }
                    if (GameState.cheatFlags != previousCheats && (GameState.cheatFlags & 0x10) != 0) {
                        GameState.cheatFlags &= ~0x10;
                        for (int i = 0; i < 8; i++) {
                            for (int j = 1; j <= 3; j++) {
                                unlockLevel(i, j);
                            }
                        }
                        for (int j = 1; j <= 3; j++) {
                            setSaveLevelCap(7, j);
                            setSavedPieces(1023, j);
                        }
                        saveRecord();
                    }
                    break;
                }
                if (phase == 1) {
                    drawMenu();
                    break;
                }
                if (phase == 2) {
                    if (GameState.backgroundImage == null) {
                        try {
                            openResource("/1");
                            GameState.backgroundImage = loadSheet(GameState.backgroundIds[0], true, true, 0);
                            closeStream();
                        } catch (Exception ex) {
                        }
                    }
                    GameState.initTileBuffer();
                    openMenu(0);
                    GameState.fonts[0].dirty = true;
                    break;
                }
                if (phase == 3) {
                    GameState.stopMusic(0);
                    disposeSprites();
                }
                break;
            case 7:
                if (phase == 0) {
                    if (findPreviousScreen(GameState.currentScreen) == 14 && GameState.isKeyPressed(327712)
                            || findPreviousScreen(GameState.currentScreen) == 6 && GameState.isKeyPressed(131072)) {
                        popScreen();
                        break;
                    }
                    if (!GameState.isKeyPressed(8256) && !GameState.isKeyPressed(65568)) {
                        if (GameState.isKeyPressed(4112)) {
                            if (GameState.saveSlot > 1) {
                                GameState.saveSlot--;
                            } else {
                                GameState.saveSlot = 3;
                            }
                            recalcTotals();
                            GameState.selectionChanged = true;
                            break;
                        }
                        GameState.updateMenuInput();
                        break;
                    }
                    if (GameState.saveSlot < 3) {
                        GameState.saveSlot++;
                    } else {
                        GameState.saveSlot = 1;
                    }
                    recalcTotals();
                    GameState.selectionChanged = true;
                    break;
                }
                if (phase == 1) {
                    drawMenu();
                    break;
                }
                if (phase == 2) {
                    openMenu(7);
                    recalcTotals();
                    break;
                }
                if (phase == 3) {
                    disposeSprites();
                    GameState.bufferDirty = true;
                }
                break;
            case 9:
                try {
                    if (phase == 0) {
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
                                for (int ticks = (GameState.loadClock >> 8) - startTicks; ticks > 0; ticks--) {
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
                            if (isWaitingForKey() && !GameState.isKeyPressed(65568)) {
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
                                            GameState.fonts[0] = loadSheet(0, false, true, 8);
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
                                        for (int i = 0; i < GameState.entryBounds.length; i++) {
                                            GameState.layoutEntity(i);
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
                                        if (GameState.sprites == null) {
                                            GameState.sprites = new Sprite[50];
                                            for (int i = 0; i < GameState.sprites.length; i++) {
                                                GameState.sprites[i] = new Sprite();
                                            }
                                        }
                                        GameState.spriteCount = 0;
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
                                        GameState.resetCameraMode();
                                        GameState.updateCamera(false);
                                        resetWalk();
                                        setSoftKeys(-1, -1);
                                        GameState.scrollLimit = 110;
                                        GameState.scrollOffset = 0;
                                        GameState.dirtyFlags = -1;
                                        GameState.setStat(8, GameState.saveData[5 + (GameState.saveSlot - 1) * 47], false);
                                        GameState.setStat(5, GameState.saveData[6 + (GameState.saveSlot - 1) * 47], false);
                                        GameState.setStat(1, getSavedPieces(GameState.saveSlot), false);
                                        GameState.setStat(3, GameState.getStat(8), false);
                                        GameState.setStat(0, GameState.saveData[4 + (GameState.saveSlot - 1) * 47], false);
                                        GameState.resultFlags = 0;
                                        GameState.statCounters[7] = 0;
                                        GameState.statCounters[8] = 0;
                                        GameState.statCounters[9] = 0;
                                        GameState.statCounters[10] = 0;
                                        GameState.statCounters[11] = 0;
                                        GameState.commandTimer = -1;
                                        GameState.bufferDirty = true;
                                        GameState.spawnObjects();
                                        for (int i = 0; i < GameState.spriteCount; i++) {
                                            if (GameState.sprites[i] != null) {
                                                GameState.sprites[i].updateTile();
                                            }
                                        }
                                        for (int i = 0; i < 2; i++) {
                                            if (GameState.players[i] != null) {
                                                GameState.players[i].updateTile();
                                            }
                                        }
                                        Sprite.spawnCounter = 0;
                                        int checkpoint;
                                        if ((checkpoint = GameState.indexOfScript(GameState.player.getParam(0))) != -1) {
                                            GameState.startScript(checkpoint);
                                            GameState.pendingPlayerReset = true;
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
                                            short type = (short) ((GameState.levelBuffer[pos++] & 0xff) + (GameState.levelBuffer[pos++] << 8));
                                            GameState.objectParams[0] = type;
                                            if (type != 2001 && type != 2000 && type != 2002) {
                                                for (int j = 1; j < fieldCount; j++) {
                                                    GameState.objectParams[j] = (short) ((GameState.levelBuffer[pos++] & 0xff) + (GameState.levelBuffer[pos++] << 8));
                                                }
                                                objectCount++;
                                                dataLength += fieldCount;
                                                if (type == 2) {
                                                    GameState.countItem(type, GameState.objectParams[8]);
                                                    continue;
                                                }
                                                GameState.countItem(type, 0);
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
                                        GameState.entryIds = new short[objectCount];
                                        GameState.entryCellMasks = new long[objectCount];
                                        for (int i = 0; i < objectCount; i++) {
                                            GameState.entryCellMasks[i] = -1L;
                                        }
                                        int readPos = 0;
                                        int objectIndex = 0;
                                        int dataPos = 0;
                                        GameState.objectSprites = new Sprite[objectCount];
                                        GameState.entryBounds = new short[objectCount][4];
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
                                                GameState.entryIds[objectIndex] = GameState.objectData[GameState.objectOffsets[objectIndex] + 1];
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
                                        GameState.scriptFlags = 0;
                                        GameState.activeScript = -1;
                                        int pos = 0;
                                        pos++;
                                        short scriptCount;
                                        GameState.scripts = new byte[scriptCount = data[0]][][];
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
                                        GameState.scriptsPaused = false;
                                        for (int i = 0; i < GameState.scriptStates.length; i++) {
                                            GameState.scriptStates[i] = -1;
                                        }
                                        GameState.trackedCount = 0;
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
                                        try {
                                            openResource("/16");
                                            for (int i = 0; i < GameState.soundDefs.length; i++) {
                                                if (GameState.soundDefs[i] != -1) {
                                                    int groups = GameState.soundDefs[i] >> 16 & 0xffff;
                                                    int soundId = GameState.soundDefs[i] & 0xff;
                                                    if ((groups & param) != 0 && soundId != 255) {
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
                                        drawBackdropToBuffer(param);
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
                                            GameState.tileSets[layer] = loadSheet(imageId, false, true, group);
                                            GameState.tileSets[layer].setGroup(group);
                                        }
                                        break;
                                    }
                                    case 20:
                                        GameState.loadRecord();
                                        break;
                                    case 22:
                                        GameState.stopMusic(-1);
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
                                        GameState.closeStream();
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
                            if (isWaitingForKey()) {
                                GameState.loadRedrawMask = 3;
                            }
                        }
                        break;
                    }
                    if (phase == 1) {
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
                            if (isWaitingForKey()) {
                                GameState.getImage(1, 2).drawFrame(GameState.graphics, 3, 0, 207, 0, 0, 0);
                                drawPrompt(6, 88, 216, 3, 0, 0, 6);
                            } else {
                                drawBar(15, 195, 146, 5, GameState.loadStepCount - 1, GameState.loadStep, 16711680, 16777215);
                            }
                        }
                        if (GameState.loadStep >= 2) {
                            GameState.loadRedrawMask = 0;
                        }
                        break;
                    }
                    if (phase == 2) {
                        GameState.loadingActive = false;
                        Sprite.clearAll();
                        GameState.loadStep = 0;
                        if ((GameState.loadFlags & 8) != 0) {
                            try {
                                if (GameState.animSprite.animation == null) {
                                    openResource("/1");
                                    GameState.animSprite.animation = loadSheet(1, true, false, 0);
                                    closeStream();
                                }
                            } catch (Exception ex) {
                            }
                            GameState.animSprite.setAnimation(0);
                            GameState.animSprite.x = 88;
                            GameState.animSprite.y = 110;
                        }
                        GameState.randomSeed = Math.abs((int) GameState.currentTime);
                        GameState.loadRedrawMask = 3;
                        GameState.showLoadingAnimations = false;
                        if ((GameState.loadFlags & 0x100) != 0) {
                            GameState.showLoadingAnimations = true;
                            spawnLoadingLayout();
                        }
                        break;
                    }
                    if (phase == 3) {
                        Sprite.clearAll();
                        GameState.loadStepCount = 0;
                        if ((GameState.loadFlags & 0x10000) != 0 || (GameState.loadFlags & 8) != 0) {
                            GameState.animSprite.animation = null;
                            GameState.animSprite.anim = -1;
                        }
                        GameState.loadRedrawMask = 0;
                        break;
                    }
                    if (phase == 5) {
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
                updateLevelState(phase);
                break;
            case 13:
                switch (phase) {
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
                        drawPrompt(6, 88, 215, 33, 0, 0, 3);
                        break;
                    case 2:
                        unlockLevel(0, 3);
                        if (GameState.unlockAllOn) {
                            GameState.unlockAll();
                            saveFlags();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                GameState.stateCounter++;
                switch (phase) {
                    case 0:
                        switch (GameState.storyStep) {
                            case 0:
                                if (GameState.isAnyKeyPressed() && GameState.stateCounter > 24 || GameState.stateCounter > 60) {
                                    GameState.storyStep++;
                                    if (GameState.saveData[146] == 2 && !isLevelUnlocked(0, 3)) {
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
                                openMainMenu();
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
                        GameState.stopMusic(-1);
                        GameState.storyStep = 0;
                        GameState.stateCounter = 0;
                        GameState.saveData[147] |= 1 << GameState.saveData[146];
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 15:
                if (phase == 0) {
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
                        unloadLevel();
                        stepEntities();
                        GameState.resetInput();
                        GameState.savedProgress = null;
                        restartLevel();
                        break;
                    }
                    GameState.menuSelection = 0;
                    unloadLevel();
                    openMainMenu();
                    break;
                }
                if (phase == 1) {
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
                if (phase == 2) {
                    setSavedLives(2, GameState.saveData[146]);
                    GameState.pendingAction = 21;
                    GameState.dialogConfirmed = false;
                }
                break;
            case 16:
                if (phase == 0) {
                    if (GameState.redrawFrames > 0) {
                        GameState.fullRedraw = true;
                        GameState.redrawFrames--;
                    }
                    GameState.updateMenuInput();
                    handleMenuInput();
                    break;
                }
                if (phase == 1) {
                    if (GameState.fullRedraw) {
                        GameState.graphics.setClip(0, 0, 176, 220);
                        GameState.dirtyFlags = -1;
                        drawTopBar();
                        repaintDirty(GameState.getViewX(), GameState.getViewY(0, true));
                        paintFrame();
                        drawFade();
                        if (GameState.gameMode != 3) {
                            drawOverlay();
                        }
                    }
                    if (!GameState.drawingUnderlay) {
                        drawMenu();
                    }
                    break;
                }
                if (phase == 2) {
                    GameState.redrawFrames = 2;
                    openMenu(1);
                    GameState.scriptsPaused = true;
                    GameState.stopMusic(0);
                    break;
                }
                if (phase == 3) {
                    GameState.initTileBuffer();
                    disposeSprites();
                    GameState.restoreGame();
                    refreshDialog();
                    if (GameState.pendingSound != -1) {
                        GameState.playSound(GameState.pendingSound);
                    }
                    GameState.backGraphics.setClip(0, 0, 192, 224);
                    break;
                }
                if (phase == 5) {
                    GameState.redrawFrames = 2;
                    GameState.stopMusic(-1);
                    openMenu(1);
                    GameState.menuSelection = 0;
                }
                break;
            case 17:
                runWipeScreen(phase);
                break;
            case 18:
                GameState.handleScreen18(phase);
                break;
            case 19:
                if (phase == 0) {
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
                                unloadLevel();
                                openMainMenu();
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
                if (phase == 1) {
                    if (GameState.fullRedraw) {
                        GameState.drawingUnderlay = true;
                        dispatch(GameState.stateStack[GameState.stateDepth], 1);
                        GameState.drawingUnderlay = false;
                    }
                    drawMenu();
                    break;
                }
                if (phase == 2) {
                    openMenu(4);
                    break;
                }
                if (phase == 3) {
                    GameState.dialogConfirmed = true;
                    disposeSprites();
                    break;
                }
                if (phase == 5) {
                    GameState.menuSelection = 1;
                    GameState.fullRedraw = true;
                }
                break;
            case 20:
                handleHelpScreen(phase);
                break;
            case 21:
                if (phase == 0) {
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
                if (phase == 1) {
                    drawMenu();
                    break;
                }
                if (phase == 2) {
                    openMenu(2);
                    GameState.menuSelection = 0;
                    for (int i = 7; i >= 0; i--) {
                        if (!isLevelUnlocked(i, GameState.saveSlot)) {
                            GameState.itemFlags[i] |= 2;
                        } else if (i == -1 && getSavedPieces(GameState.saveSlot) != 1023) {
                            GameState.itemFlags[i] = 1;
                        } else if (GameState.menuSelection == 0) {
                            GameState.menuSelection = i;
                        }
                    }
                    break;
                }
                if (phase == 3) {
                    disposeSprites();
                }
                break;
            case 22:
                if (phase == 0) {
                    GameState.updateMenuInput();
                    if (GameState.isKeyPressed(131072)) {
                        popScreen();
                        break;
                    }
                    if (GameState.isKeyPressed(327712)) {
                        BitmapFont.clearCache();
                        boolean chooseLevel = GameState.menuItemIds[GameState.savedParams[GameState.stateDepth]] == 65539;
                        GameState.saveSlot = GameState.menuSelection + 1;
                        if (chooseLevel) {
                            GameState.pushState(21);
                            break;
                        }
                        GameState.backgroundImage = null;
                        setSavedSlot(GameState.saveSlot);
                        GameState.beginLevel(0);
                    }
                    break;
                }
                if (phase == 1) {
                    drawMenu();
                    break;
                }
                if (phase == 2) {
                    openMenu(6);
                    break;
                }
                if (phase == 3) {
                    GameState.saveSlot = GameState.menuSelection + 1;
                    disposeSprites();
                }
                break;
            case 23:
                runResultsScreen(phase);
                break;
            case 24:
                if (phase == 0) {
                    if (GameState.isKeyPressed(131072)) {
                        popScreen();
                        break;
                    }
                    GameState.updateMenuInput();
                    handleMenuInput();
                    break;
                }
                if (phase == 1) {
                    drawMenu();
                    break;
                }
                if (phase != 5) {
                    if (phase == 2) {
                        openMenu(3);
                        break;
                    }
                    if (phase == 3) {
                        GameState.dirtyFlags = -1;
                        disposeSprites();
                        refreshDialog();
                        saveFlags();
                        GameState.bufferDirty = true;
                    }
                }
                break;
            case 26:
                handleBriefing(phase);
                break;
            default:
                break;
        }
        if (phase == 2) {
            GameState.fullRedraw = true;
        }
    }

/**
 * Screen flow: switching screens on the screen stack, rotated and scaled drawing, the transition and results screens, camera control.
 */
    private static int[] scratchValues;

    // finds the screen just below the given screen on the stack; returns -1 when there is none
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


    // the first argument takes no part in the comparison; 0 stands in for it
    private static int minOfFour(int a, int b, int c, int d) {
        int min = 0 < b ? 0 : b;
        min = min < c ? min : c;
        return min < d ? min : d;
    }

    static void drawRotatedSprite(BitmapFont font, int anim, int frameIndex, int px, int py,
                                          int flags, int scale, int angle, int[] rotatedPixels) {
        if (scale == 100 && angle == 0) {
            if (anim == -1) {
                font.drawFrame(GameState.graphics, frameIndex, px, py, flags, 0, 0);
            } else {
                font.drawAnimFrame(GameState.graphics, anim, frameIndex, px, py, flags, 0, 0);
            }
            return;
        }
        GameState.measureSprite(font, anim, frameIndex, flags);
        int minX = GameState.spriteBounds[0];
        int minY = GameState.spriteBounds[1];
        int w = GameState.spriteBounds[2];
        int h = GameState.spriteBounds[3];
        if (w <= 0 || h <= 0) return;

        if (rotatedPixels == null) {
            Image canvas = Image.createImage(w, h);
            Graphics g = canvas.getGraphics();
            g.setColor(0xFFFF00FF);
            g.fillRect(0, 0, w, h);

            if (anim == -1) {
                font.drawFrame(g, frameIndex, -minX, -minY, flags, 0, 0);
            } else {
                font.drawAnimFrame(g, anim, frameIndex, -minX, -minY, flags, 0, 0);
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
                    GameState.rgbCache[i] = 0x4D000000; // semi-transparent black
                }
            }
        }

        // Fixed-point rotation
        int sine = GameState.sinDegrees(angle);
        int cosine = GameState.cosDegrees(angle);
        int scaledSine = (sine * scale) / 100;
        int scaledCosine = (cosine * scale) / 100;
        int sineStep = (sine * 100) / scale;
        int cosineStep = (cosine * 100) / scale;

        int vec10x = w * scaledCosine;
        int vec10y = w * scaledSine;
        int vec01x = -h * scaledSine;
        int vec01y = h * scaledCosine;
        int vec11x = vec10x + vec01x;
        int vec11y = vec10y + vec01y;

        int minRotX = minOfFour(0, vec10x, vec01x, vec11x);
        int minRotY = minOfFour(0, vec10y, vec01y, vec11y);
        int rotW = GameState.maxOfFour(0, vec10x, vec01x, vec11x) - minRotX;
        int rotH = GameState.maxOfFour(0, vec10y, vec01y, vec11y) - minRotY;

        int dstX = minRotX >> 14;
        int dstY = minRotY >> 14;
        int dstW = 1 + (rotW + 16384 - 1 >> 14);
        int dstH = 1 + (rotH + 16384 - 1 >> 14);

        if (rotatedPixels == null) {
            if (GameState.rgbBuffer == null || GameState.rgbBuffer.length < dstW * dstH)
                GameState.rgbBuffer = new int[dstW * dstH];
            for (int dy = 0; dy < dstH; dy++) {
                for (int dx = 0; dx < dstW; dx++) {
                    int srcX = (dx + dstX) * cosineStep + (dy + dstY) * sineStep >> 14;
                    int srcY = (dy + dstY) * cosineStep - (dx + dstX) * sineStep >> 14;
                    if (0 <= srcX && srcX < w && 0 <= srcY && srcY < h) {
                        GameState.rgbBuffer[dx + dstW * dy] = GameState.rgbCache[srcX + w * srcY];
                    } else {
                        GameState.rgbBuffer[dx + dstW * dy] = 0;
                    }
                }
            }
        }

        int drawX = px + (minX * scaledCosine - minY * scaledSine >> 14) + dstX;
        int drawY = py + (minX * scaledSine + minY * scaledCosine >> 14) + dstY;
        GameState.graphics.drawRGB(rotatedPixels == null ? GameState.rgbBuffer : rotatedPixels, 0, dstW, drawX, drawY, dstW, dstH, true);
    }


    /** Circle transition screen: 0 updates, 1 paints, 2 initialises. */
    private static void runWipeScreen(int phase) {
        if (phase == 0) {
            GameState.setCameraFlags(48);
            GameState.updateCamera(false);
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
                switch (GameState.subState) {
                    case 0: // the circle mask shrinks
                        if (GameState.stateTimer != -1 || GameState.stateCounter <= 0) {
                            GameState.stateTimer -= 10;
                            if (GameState.stateTimer <= 0) {
                                GameState.stateCounter = 0; GameState.saveData[148] = 1;
                                GameState.subState = 1;
                                GameState.stateAux = 20;
                            }
                        } else {
                            GameState.stateCounter--;
                        }
                        break;
                    case 1: // show the text, then switch the state
                        GameState.stateCounter++;
                        GameState.flushFrame();
                        if (!(GameState.isAnyKeyPressed() && GameState.stateCounter >= 36) && GameState.stateAux != 0) break;
                        {
                        short flagIndex = GameState.player.findFlagIndex(3);
                        int slot = GameState.indexOfScript(flagIndex);
                        if (slot != -1) {
                            setFade(220);
                            GameState.startScript(slot);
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
        } else if (phase == 1) {
            drawMenuBackdrop();
            repaintDirty(GameState.getViewX(), GameState.getViewY(0, true));
            paintFrame();
            GameState.setClip(0, 0, 176, 220);

            if (GameState.player.isLastFrame()) {
                Graphics g = GameState.graphics;
                int cx = GameState.player.x + 10 - (GameState.camX - 88);
                int cy = GameState.player.y - 50 - (GameState.camY - 97);
                int r = GameState.stateTimer;
                // paint the area outside the circle black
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

            if (GameState.subState != 1) return;
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(0, 0, 176, 220);
            GameState.fonts[0].setStyle(6);
            GameState.fonts[0].drawString(GameState.graphics, GameState.getString(42), 88, 80, 17);
            GameState.fonts[0].drawString(GameState.graphics, GameState.getString(43), 88, 140, 17);
        } else if (phase == 2) {
            try {
                Sprite.resetAll();
                GameState.setCameraFlags(48);
                GameState.focus = GameState.player;
                Sprite.lockMask |= 0x7FFFFFFF;
                if (Sprite.currentScreenId != 34) GameState.player.setState(0);
                GameState.player.playAnimation(40);
                GameState.playSlot(10);
                GameState.stateTimer = 176;
                GameState.stateCounter = 0;
                GameState.subState = 0;
            } catch (Exception e) {
            }
        }
    }

    public static void selectNextScreen() {

        if (GameState.currentLevel == -1) {
            GameState.changeState(17);
            GameState.setBonusLevelDone(1, GameState.saveSlot);
        } else if (GameState.currentLevel + 1 < 8) {
            GameState.changeState(17);
        } else {
            GameState.changeState(14);
        }

    }

    /** Results screen: 0 updates and saves, 1 draws the statistics, 2 initialises. */
    private static void runResultsScreen(int phase) {
        if (phase == 0) {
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
                if(GameState.currentLevel + 1 == -1 && getSavedPieces(GameState.saveSlot) != 1023 && GameState.currentLevel < 5) {

                    unlockLevel(GameState.currentLevel + 1, GameState.saveSlot);
                    unlockLevel((GameState.currentLevel + 1) + 1, GameState.saveSlot);
                    setSaveLevelCap((GameState.currentLevel + 1) + 1, GameState.saveSlot);

                } else {
                    unlockLevel(GameState.currentLevel + 1, GameState.saveSlot);
                    setSaveLevelCap(GameState.currentLevel + 1, GameState.saveSlot);
                }

                writeInt(149, GameState.highScore);
                setSavedSlot(GameState.saveSlot);
                GameState.saveData[4 + (GameState.saveSlot - 1) * 47] = (byte) GameState.getStat(0);

                if (!GameState.isFlagged(GameState.currentLevel)) {
                    setSavedMaxHealth(GameState.getStat(8), GameState.saveSlot);
                    setSavedLives(GameState.getStat(5), GameState.saveSlot);
                }

                // written when the new score beats the record
                int score = computeScore();
                int baseIndex = GameState.saveSlot - 1;
                int scoreOffset = GameState.currentLevel * 5 + 11 + 1;
                if (score > getBestScore(GameState.currentLevel, GameState.saveSlot)) {
                    writeInt(baseIndex * 47 + scoreOffset, score);
                }

                saveRecord();

                saveRecord();

                unloadLevel();

                if (GameState.currentLevel == 7) {
                    GameState.screenParam = 0;
                    popScreen();
                    return;
                }
                if (GameState.currentLevel == -1) {
                    GameState.screenParam = 0;
                    openMainMenu();
                    return;
                }
                if(GameState.currentLevel + 1 == -1 && getSavedPieces(GameState.saveSlot) != 1023) {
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
        } else if (phase == 1) {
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
                    GameState.scoreValues[7], GameState.firstRowTotal, 100,
                    GameState.scoreValues[0], false);
            drawStatRow(GameState.loadFont(13, 2), 5, 18, 49,
                    GameState.scoreValues[8], GameState.secondRowTotal, 300,
                    GameState.scoreValues[1], false);
            drawStatRow(GameState.images[Sprite.tabIndex], 0, 18, 73,
                    Sprite.bonusCount, 5, 50,
                    GameState.scoreValues[2], false);
            drawStatRow(GameState.loadFont(1, 2), 28, 18, 97,
                    GameState.scoreValues[10] / 12, 300, 100,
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
            int record = getBestScore(GameState.currentLevel, GameState.saveSlot);
            if (GameState.scoreIndex == 6 && record < GameState.scoreValues[5]) {
                GameState.scoreValues[6] += 1000;
                if (GameState.scoreValues[6] > GameState.scoreValues[5]) {
                    GameState.scoreValues[6] = GameState.scoreValues[5];
                }
            } else {
                GameState.scoreValues[6] = record;
            }
            BitmapFont.setArg(GameState.scoreValues[6], 0);  // value = scoreValues[6]
            scoreFont.drawString(GameState.graphics, GameState.getString(35), 168, 179, 24);
        } else if (phase == 2) {
            GameState.resetScores();
            GameState.scoreSum = computeScore();
            GameState.scoreIndex = -1;
            nextScoreSlot();
            setSoftKeys(-1, 17);
            GameState.playSlot(24);
        }
    }

    private static void drawStatRow(BitmapFont icons, int iconFrame, int x, int y,
                                            int count, int target, int pointsEach,
                                            int rowScore, boolean asTime) {
        // draw the icon
        GameState.measureFrame(icons, -1, iconFrame);
        int iconX = 18 - (GameState.spriteBounds[0] + (GameState.spriteBounds[2] >> 1));
        int iconY = y + 23 - (GameState.spriteBounds[1] + GameState.spriteBounds[3]);
        icons.drawFrame(GameState.graphics, iconFrame, iconX, iconY, 0, 0, 0);

        BitmapFont font = GameState.fonts[0];
        // y + 7: count / target (in minutes and seconds when asTime)
        font.setStyle(5);
        if (asTime) {
            int minutes = count / 60;
            int seconds = count % 60;
            BitmapFont.setArg(target / 60, 0);
            BitmapFont.setArg((target % 60) / 10, 1);
            BitmapFont.setArg((target % 60) % 10, 2);
            BitmapFont.setArg(minutes, 3);
            BitmapFont.setArg(seconds / 10, 4);
            BitmapFont.setArg(seconds % 10, 5);
            font.drawString(GameState.graphics, GameState.getString(36), 42, y + 7, 20);
        } else {
            BitmapFont.setArg(count, 0);
            BitmapFont.setArg(target, 1);
            font.drawString(GameState.graphics, GameState.getString(33), 42, y + 7, 20);
        }
        // y + 17: points per item
        BitmapFont.setArg(pointsEach, 0);
        font.setStyle(2);
        font.drawString(GameState.graphics, GameState.getString(34), 42, y + 17, 20);
        // y + 17: the row's score
        BitmapFont.setArg(rowScore, 0);
        font.drawString(GameState.graphics, GameState.getString(35), 168, y + 17, 24);
    }

    // compute the total score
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

    // counter
    static void countItem(int type, int arg) {
        switch (type) {
            case 2:
                if (arg == 4) break;
                if (arg == 8) {
                    GameState.firstRowTotal += 10;
                    break;
                }
                GameState.firstRowTotal++;
                break;
            case 19:
                GameState.secondRowTotal++;
                break;
        }
    }

    // reset the camera state
    static void resetView() {
        GameState.camX = 0;
        GameState.camY = 0;
        GameState.camMoveX = 0;
        GameState.camMoveY = 0;
        GameState.lookAheadX = 0;
        GameState.lookAheadY = 0;
        GameState.cameraLocked = false;
        GameState.updateCamera(false);
        GameState.followMode = 99;
        GameState.setForcedPan(30001, 30001);
        GameState.setViewRect(0, 0, GameState.levelWidth, GameState.levelHeight);
        GameState.autoScroll = false;
        GameState.scrollDelta = 0;
    }

    // update the camera position; when smooth is true, move toward the target step by step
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
                boolean onPlatform = (GameState.player.flags & 0x10000000) != 0;
                boolean inWater = Sprite.mode == 3;
                boolean moveLeft = false;
                boolean moveRight = false;
                boolean slowScroll = false;
                if (GameState.followMode == 99 || GameState.followMode == 66) {
                    if (GameState.followMode == 66 || (GameState.camFlags & 2) != 0 || onPlatform || inWater) {
                        moveLeft = GameState.player.facingLeft;
                        moveRight = !GameState.player.facingLeft;
                    } else {
                        if (!onPlatform && vx < 0) moveLeft = true;
                        if (!onPlatform && vx > 0) moveRight = true;
                    }
                } else if (GameState.followMode == -1) {
                    moveLeft = true;
                } else if (GameState.followMode == 1) {
                    moveRight = true;
                }
                boolean jumping = false;
                boolean falling = false;
                boolean standing = false;
                if ((GameState.camFlags & 8) != 0) {
                    if (!onPlatform && (GameState.inputFlags & 0x4004) != 0 && vy < 0) {
                        jumping = GameState.keyHoldTicks > 0;
                    }
                    falling = !onPlatform && vy > 0;
                    standing = (vx == 0 && vy == 0) || onPlatform;
                } else {
                    jumping = !onPlatform && (GameState.inputFlags & 0x4004) != 0 && vy < 0;
                    if (jumping) jumping = GameState.keyHoldTicks > 0;
                    falling = !onPlatform && vy > 0;
                    standing = (vx != 0 && vy == 0) || onPlatform;
                }
                if (moveLeft || moveRight || slowScroll || GameState.camTargetX != 30001) {
                    int targetX = 0;
                    boolean fastXmove = Math.abs(vx) > 2816;
                    if (GameState.camTargetX != 30001) {
                        targetX = GameState.followMode == -1 ? -GameState.camTargetX : GameState.camTargetX;
                    } else if (moveRight) {
                        targetX = fastXmove ? 51 : 31;
                    } else if (moveLeft) {
                        targetX = fastXmove ? -51 : -31;
                    } else if (slowScroll) {
                        targetX = 0;
                    }
                    int xStep = (targetX - GameState.lookAheadX) / 2;
                    if (Math.abs(xStep) < 8) {
                        GameState.lookAheadX = targetX;
                    } else {
                        xStep = GameState.clampValue(xStep, -8, 8);
                        GameState.lookAheadX += xStep;
                    }
                }
                boolean reachedY = GameState.player.reachedY(GameState.camY);
                if (jumping || falling || standing || reachedY || GameState.camTargetY != 30001) {
                    int targetY = 0;
                    if (GameState.camTargetY != 30001) {
                        targetY = GameState.camTargetY;
                    } else if (reachedY) {
                        targetY = 50;
                    } else if (jumping) {
                        targetY = 0;
                    } else if (falling) {
                        targetY = 0;
                    } else if (standing) {
                        targetY = 0;
                    }
                    int yStep = (targetY - GameState.lookAheadY) / 2;
                    if (Math.abs(yStep) < 8) {
                        GameState.lookAheadY = targetY;
                    } else {
                        yStep = GameState.clampValue(yStep, -8, 8);
                        GameState.lookAheadY += yStep;
                    }
                }
                GameState.camOffX = GameState.lookAheadX;
                GameState.camOffY = GameState.lookAheadY;
                dx = GameState.player.x - GameState.camX;
                dy = ((GameState.player.bounds[1] + GameState.player.bounds[3]) >> 1) - 16 - GameState.camY;
                      
                boolean nearY = Math.abs(dy) < 97 ? true : false;
                if ((dy == 0 ? 0 : (nearY ? 1 : 0)) != 0 && GameState.verticalDivisor != 0) {
                    dy = dy << 8;
                    dy /= GameState.verticalDivisor;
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
                    if (GameState.anchorDelay > 0 && --GameState.anchorDelay == 0) {
                        GameState.anchorDelay = -1;
                    }
                    if (GameState.anchorDelay < 0) {
                        GameState.camX += GameState.anchorStepX - (GameState.camX - oldCamX);
                        GameState.camY += GameState.anchorStepY - (GameState.camY - oldCamY);
                        GameState.camMoveX = GameState.anchorStepX;
                        GameState.camMoveY = GameState.anchorStepY;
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

        if (GameState.camMoveX == 0 && GameState.followMode == 66) {
            GameState.followMode = 99;
        }
    }

    private static void openPauseMenu() {
        GameState.screenParam = 0;
        GameState.changeState(16);

    }

    // set the option text argument from the state of each toggle
    static void setToggleArg(int val, int textId) {
        int soundLabel = GameState.sfxOn ? 11 : 12;
        int musicLabel = GameState.unlockAllOn ? 11 : 12;
        if (textId == -1) {
            BitmapFont.setTextArg(soundLabel, 0);
        } else if (textId == -2) {
            BitmapFont.setTextArg(musicLabel, 0);
        } else if (textId == -4) {
            int vibrationLabel = GameState.vibeOn ? 11 : 12;
            BitmapFont.setTextArg(vibrationLabel, 0);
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
        int rightLabel = -1;
        int leftLabel = -1;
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
            rightLabel = -1;
            leftLabel = 17;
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
            if(highestUnlockedLevel() == -1 && !GameCanvas.gameInProgress || GameCanvas.slotProgress(GameCanvas.saveData[STORE_CURRENT_SLOT]) > 0 && isSlotCompleted(GameCanvas.saveData[STORE_CURRENT_SLOT]))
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
            rightLabel = -1;
            leftLabel = 17;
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
            rightLabel = 18;
            leftLabel = 17;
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
            rightLabel = 18;
            leftLabel = 17;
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
            rightLabel = -1;
            leftLabel = 17;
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
                rightLabel = 18;
                GameCanvas.itemY = 36;
                GameCanvas.titleY = 8;
                GameCanvas.showBackdrop = true;
                GameCanvas.textColor = 6;
                GameCanvas.panelBox = true;
            } else
            {
                GameCanvas.boxY = 0;
                GameCanvas.boxHeight = 220;
                leftLabel = -1;
                rightLabel = -1;
                GameCanvas.itemY = 204;
                GameCanvas.showBackdrop = false;
                GameCanvas.titleTextId = -1;
                GameCanvas.textColor = 8;
                GameCanvas.panelBox = false;
                if(GameCanvas.textPageId == 65620)
                {
                    if(findPreviousScreen(GameCanvas.gameState) == 14)
                        leftLabel = 19;
                    else
                        rightLabel = 18;
                } else
                {
                    rightLabel = 18;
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
            rightLabel = 18;
            leftLabel = 17;
            GameCanvas.titleY = 14;
            GameCanvas.itemX = 88;
            GameCanvas.itemY = 58;
            GameCanvas.itemGap = 17;
            GameCanvas.boxX = 0;
            GameCanvas.boxY = 0;
            GameCanvas.boxWidth = 176;
            GameCanvas.boxHeight = 220;
            GameCanvas.selection = GameCanvas.saveData[STORE_CURRENT_SLOT] - 1;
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
            if(!isLevelUnlocked(0, 3))
                GameCanvas.itemFlags[2] |= 2;
            Sprite icon = GameCanvas.getSprite(1, 2);
            for(int slot = 1; slot <= 3; slot++)
                if(isSlotCompleted(slot))
                {
                    GameCanvas.itemIcons[slot - 1] = icon;
                    GameCanvas.itemIconFrames[slot - 1] = 5;
                }

            break;
        }

        case 7:
            rightLabel = -1;
            leftLabel = -1;
            GameCanvas.menuItems = GameCanvas.levelList;
            GameCanvas.titleTextId = 65541;
            GameCanvas.menuScroll = 0;
            GameCanvas.textColor = 6;
            GameCanvas.selectedTextColor = 6;
            GameCanvas.highlightColor = 12963361;
            GameCanvas.titleColor = 6;
            if(findPreviousScreen(GameCanvas.gameState) == 14)
                leftLabel = 19;
            else
                rightLabel = 18;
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
        setSoftKeys(rightLabel, leftLabel);
        if(GameCanvas.showArrows)
        {
            if(!GameCanvas.fixedArrows)
            {
                GameCanvas.upArrowX = GameCanvas.itemX - 4;
                GameCanvas.downArrowX = GameCanvas.upArrowX;
            }
            GameCanvas.upArrowY = GameCanvas.itemY - 5 - 7 + 5;
            GameCanvas.downArrowY = GameCanvas.itemY + GameCanvas.visibleItems * 15 + 5 - 7 + 6;
            disposeSprites();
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
                    GameCanvas.currentLevel = GameCanvas.saveData[STORE_CURRENT_SLOT];
                    GameCanvas.titleSprite = null;
                    int slot = GameCanvas.currentLevel;
                    int savedLevel = GameCanvas.saveData[STORE_LEVEL_CAP + (slot - 1) * STORE_SLOT_SIZE];
                    if(savedLevel >= 0)
                    {
                        if(savedLevel == -1 && getSavedPieces(GameCanvas.currentLevel) != 1023)
                            savedLevel--;
                        GameCanvas.startLevel(savedLevel);
                        return;
                    }
                    int firstLevel = highestUnlockedLevel();
                    if(firstLevel < 0)
                    {
                        firstLevel = 0;
                        setSaveLevelCap(0, GameCanvas.currentLevel);
                    }
                    if(firstLevel == -1 && getSavedPieces(GameCanvas.currentLevel) != 1023)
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

    private static int dialogRedrawFrames = 2;
    private static int[] s_pathBuf;
    private static int[][] portalTable = {{-1, -1}, {-1, -1}, {4600, 620}, {-1, -1}, {5200, 790}, {-1, -1}, {3200, 1460},
            {-1, -1}, {9000, 400}, {-1, -1}, {-1, -1}};

    private static void disposeSprites() {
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
            GameState.totalScore += getBestScore(i, GameState.saveSlot);
        }
    }

    static void stepEntities() {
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


    private static void updateLevelState(int phase) {
        try {
            int frozen = GameState.trackedCount > 0 ? 1 : 0;
            if (phase == 0) {   // --- GAME LOGIC ---
                if (GameState.followMode == -1 || GameState.followMode == 1) {
                    GameState.followMode = 66;
                    GameState.setForcedPan(30001, 30000);
                }
                GameState.frameCounter++;
                for (int i = 0; i < 5; i++) {
                    if (GameState.effectSprites != null && GameState.effectSprites[i] != null && GameState.effectEnd[i] >= 0) {
                        GameState.effectSprites[i].scale = GameState.interpolate(GameState.effectStartScale[i], GameState.effectTargetScale[i], GameState.effectFrame[i], 0, GameState.effectEnd[i]);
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
                if (GameState.cinematicMode && !GameState.skippingScripts) {
                    if (GameState.isPressed(131072)) {
                        GameState.skippingScripts = true;
                        GameState.finishStep();
                        GameScene.closeDialog();
                    } else if (GameState.isPressed(262144)) {
                        GameScene.openPauseMenu();
                        return;
                    }
                    setSoftKeys(15, -1);
                    GameState.hoverSlot = -1;
                } else {
                    setSoftKeys(-1, -1);
                    GameState.hoverSlot = -1;
                    if (GameState.isPressed(262144)) {
                        GameScene.openPauseMenu();
                        return;
                    }
                }
                GameState.inputReady = true;
                GameState.updateInput();
                GameState.updateCursor();
                if (isFading()) GameScene.updateFade();
                boolean stayOnText;
                textBlock:
                if (GameState.currentText == null) stayOnText = false;
                else {
                    if ((GameState.scriptFlags & 0x1) != 0 || Sprite.lockTimer == Integer.MAX_VALUE) {
                        boolean dialogKeyPressed = false;
                        if (GameState.dialogType != 3 && GameState.isPressed(327712) || GameState.dialogType == 3 && GameState.isPressed(131072)) {
                            dialogKeyPressed = true;
                        }
                        if (dialogKeyPressed) {
                            if (GameState.dialogType == 3) {
                                GameScene.closeDialog();
                                stayOnText = false;
                                break textBlock;
                            }
                            nextDialogPage();
                            GameState.scrollLimit = GameState.dialogDuration;
                            GameState.advanceScreen();
                        }
                    }
                    if (GameState.dialogType == 3) {
                        setSoftKeys(15, -1);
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
                        BitmapFont scrollFont = GameState.fonts[GameState.dialogLayouts[3][0]];
                        int lineHeight = scrollFont.getLineHeight();
                        if (GameState.viewX + GameState.scrollOffset <= 35 + (-lineHeight) * GameState.scrollStep) {
                            nextDialogPage();
                            GameState.scrollLimit = GameState.dialogDuration;
                        }
                    } else if (GameState.isPressed(327712)) {
                        nextDialogPage();
                        GameState.advanceScreen();
                    }
                    if (GameState.dialogScripts[GameState.dialogId][GameState.dialogPage] <= -1 || GameState.currentText == null) {
                        GameScene.closeDialog();
                    }
                    stayOnText = GameState.currentText != null && GameState.scrollLimit <= 0;
                }
                if (stayOnText) return;
                GameScene.checkCheat();
                if ((GameState.cheatFlags & 64) != 0 && GameState.trackedCount <= 0) {
                    GameState.paused = !GameState.paused;
                    GameState.cheatFlags = (GameState.cheatFlags & -65 /*~64*/);
                    return;
                }
                if ((GameState.cheatFlags & 4) != 0 && GameState.trackedCount <= 0) {
                    GameState.openMenu();
                    GameState.cheatFlags = (GameState.cheatFlags & -5 /*~4*/);
                    return;
                }
                if ((GameState.cheatFlags & 2) != 0) {
                    GameState.cheatFlags = (GameState.cheatFlags & -3 /*~2*/);
                    GameState.setStat(5, GameState.getStat(5) + 1, false);
                }
                if ((GameState.cheatFlags & 32) != 0 && GameState.trackedCount <= 0) {
                    GameState.cheatFlags = (GameState.cheatFlags & -33 /*~32*/);
                    if (portalTable[GameState.currentStage][0] != -1) {
                        GameState.player.moveTo(portalTable[GameState.currentStage][0] << 8, portalTable[GameState.currentStage][1] << 8);
                    }
                }
                if (frozen != 0) {
                    if (GameState.skippingScripts) {
                        while (GameState.isScriptRunning()) {
                            GameScene.runScripts();
                            GameState.finishStep();
                            GameScene.closeDialog();
                        }
                        GameScene.startQueuedScript();
                        GameState.skippingScripts = false;
                    } else {
                        GameScene.runScripts();
                        GameScene.startQueuedScript();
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
                    GameState.statCounters[10]++;
                }
                GameState.frameFlags = 0;
                if (GameState.currentText == null || GameState.dialogType != 3) {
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
                    GameState.updateCamera(true);
                }
                if (GameState.nextStage != GameState.currentStage) {
                    GameState.changeStage(GameState.nextStage);
                }
                return;
            }
            if (phase == 1) {   // --- RENDERING ---
                drawTopBar();
                if (GameState.currentText == null || GameState.dialogType != 3) {
                    repaintDirty(GameState.getViewX(), GameState.getViewY(0, true));
                    paintFrame();
                }
                if (GameState.getStat(2) > 0) {
                    drawBar(44, 45, 88, 11, GameState.getStat(2), Sprite.barValue, -16711936, -1);
                }
                if (Sprite.pendingBonus > 0) {
                    int bonus = Sprite.pendingBonus;
                    String bonusText = new StringBuffer().append("").append(bonus / 10).append(bonus % 10).toString();
                    BitmapFont bonusFont;
                    GameState.measureSprite(bonusFont = GameState.getFont(35, 2), 0, 0, 0);
                    bonusFont.drawFrame(GameState.screen, 0, 0, 200, 69, 0, 0, 0);
                    GameState.fonts[0].drawText(GameState.screen, bonusText.getBytes(), 200 + GameState.spriteBounds[2], 69, 36);
                }
                Sprite.tickAll();
                Sprite target;
                if (GameState.arrowTargetId >= 0 && (target = GameState.findSprite(GameState.arrowTargetId)) != null) {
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
                                GameState.drawFrameAt(target.animation, target.anim, target.animFrame, markerX, markerY, 0, GameState.targetIconScale, 0);
                                String distanceText = new StringBuffer().append("").append(GameState.sqrtLong((long) (toX - GameState.hitX) * (toX - GameState.hitX) + (long) (toY - GameState.hitY) * (toY - GameState.hitY)) / GameState.scaleDivisor).toString();
                                GameState.fonts[0].setGroup(GameState.frameCounter % 6 < 3 ? 3 : 6);
                                GameState.fonts[0].drawText(GameState.screen, distanceText.getBytes(), markerX - 5, markerY + 7, 24);
                            }
                        }
                    }
                }
                if (!GameState.isBusy() && GameState.focusSprite != null && (GameState.isFlagged(GameState.currentStage) || (GameState.focusSprite.flags & 32) != 0 && GameState.focusSprite.mode != 30) && GameState.currentScreen == 10) {
                    drawMeter(49, 204, 94, 12, 12, GameState.focusSprite.args[2]);
                    GameState.clipToViewport(GameState.screen);
                    BitmapFont focusAnim;
                    (focusAnim = GameState.focusSprite.animation).setGroup(0);
                    focusAnim.drawFrame(GameState.screen, 13, 0, 20, 216, 0, 0, 0);
                }
                GameState.camOffX = 0;
                GameState.camOffY = 0;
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
                drawFade();
                drawDialog();
                drawOverlay();
                return;
            }
            if (phase == 4) {
                GameState.setBanner(-1);
                repaintAll();
                return;
            }
            if (phase != 5) {
                if (phase == 2) {
                    GameState.hoverSlot = -1;
                }
                return;
            }
            openPauseMenu();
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
        for (int i = 0; i < GameState.spriteCount; i++) {
            boolean take = false;
            GameState.spriteArray[i].tick();
            Sprite entity = GameState.spriteArray[i];
            if (entity.id >= 9999) {
                entity.stopMotion();
                if ((entity.flags & 32) != 0 && (entity.direction <= 1 || (entity.flags & 131088) != 0)) {
                    take = true;
                } else if (GameState.trackedCount > 0 && GameState.isSpriteInUse(entity)) {
                    take = true;
                }
            } else if (entity.type == 83) {
                take = entity.direction <= 2;
            } else {
                take = entity.direction <= 1;
            }
            if (take) {
                GameState.actorList[GameState.actorCount++] = entity;
            }
        }
    }

    /**
     * Draw sprites flagged with 0x80, optionally filtered by group.
     */
    private static void drawEntities(int group) {
        for (int i = 0; i < GameState.actorCount; i++) {
            Sprite entity;
            if (((entity = GameState.actorList[i]).flags & 0x80) != 0 && (group < 0 || group == entity.group)) {
                LemmingsLogic.updateEntity(GameState.actorList[i]);
            }
        }
    }

    static void handleDeathState(int phase) {
        switch (phase) {
            case 0:
                if (!isFading()) {
                    if (GameState.getStat(5) > 0) {
                        GameState.respawnAtCheckpoint();
                        GameState.changeState(10);
                    } else {
                        GameState.changeState(15);
                    }
                }
                GameScene.updateFade();
                return;
            case 1:
                drawFade();
                return;
            case 2:
                GameState.fadeTarget = 110;
                return;
            case 3:
                GameState.advanceScreen();
                return;
        }
    }

    static void respawnAtCheckpoint() {
        GameState.player = Sprite.initialSprite;
        Sprite.resetAll();
        GameState.actionTimer = -1;
        GameState.restoreNibbles(GameState.levelFlags, GameState.levelFlags.length);
        GameState.restoreNibbles(GameState.spawnNibbles, GameState.spawnNibbles.length);
        int cellTotal = GameState.entryOffsets.length - 1;
        for (int i = 0; i < cellTotal; i++)
            GameState.entryFlagChanges[i] = 0;
        for (int i = 0; i < Sprite.freeCount; i++)
            Sprite.freeList[i] = 0;
        Sprite.freeCount = 0;
        GameState.setStat(8, GameState.initialStats[8], false);
        GameState.setStat(1, GameScene.getSavedPieces(GameState.saveSlot), false);
        GameState.setStat(3, GameState.getStat(8), false);
        GameState.setStat(0, GameState.initialStats[0], false);
        GameState.resultFlags = 0;
        GameState.statCounts[11]++;
        System.arraycopy(GameState.statCounts, 0, GameState.statCounters, 0, GameState.statCounts.length);
        GameState.resetScroll();
        GameState.player.setPosition(0, 0);
        GameState.player.timer = 0;
        GameState.player.restore();
        GameState.setStat(3, GameState.getStat(8), false);
        GameState.setStat(5, GameState.getStat(5) - 1, false);
        Sprite.lockTimer &= 0x80000000;
        GameState.resetLayout();
        GameState.fadeTarget = 0;
        GameScene.clearEntities(false);
    }

    private static void drawDialog() {
        if (GameState.currentText == null) return;
        if (!GameState.needRedraw && GameState.dialogType == 2) return;
        if (GameState.needRedraw && dialogRedrawFrames == 1) {
            GameState.needRedraw = false;
            dialogRedrawFrames = 2;
        }
        if (GameState.needRedraw && dialogRedrawFrames > 1) {
            dialogRedrawFrames--;
        }
        if (GameState.dialogType == 2) {
            GameState.screen.setClip(0, 181, 176, 39);
            fillGradient(GameState.screen, 0, 181, 176, 39, 0, 0, false, false);
            GameState.screen.setColor(9291327);
            GameState.screen.drawLine(0, 182, 176, 182);
            GameState.screen.setColor(9291327);
            GameState.screen.drawLine(0, 218, 176, 218);
            int entry = GameState.dialogScripts[GameState.dialogId][GameState.dialogPage + 1] * 3;
            int bank = GameState.dialogIcons[entry];
            int sheet = GameState.dialogIcons[entry + 1];
            int frame = GameState.dialogIcons[entry + 2];
            BitmapFont portrait;
            if (bank >= 0 && sheet >= 0 && frame >= 0 && (portrait = GameState.getFont(sheet, bank)) != null) {
                portrait.drawFrame(GameState.screen, frame, 0, 28, 209, 0, 0, 0);
            }
            BitmapFont icons;
            (icons = GameState.getFont(1, 2)).drawFrame(GameState.screen, 7, 0, 169, 194, 0, 0, 0);
        }
        int[] view = GameState.dialogLayouts[GameState.dialogType];
        BitmapFont font = GameState.fonts[view[0]];
        int anchor = view[8];
        int visibleLines;
        int textY;
        if (GameState.dialogType == 3) {
            visibleLines = GameState.maxScroll;
            textY = GameState.viewX + GameState.scrollOffset;
        } else {
            int remaining = GameState.maxScroll - GameState.scrollPos;
            visibleLines = view[7] < remaining ? view[7] : remaining;
            if (remaining - visibleLines == 1) {
                visibleLines--;
            }
            textY = view[4];
        }
        font.setGroup(view[1]);
        int textX = view[3];
        if (GameState.dialogType == 3) {
            GameState.screen.setClip(0, 35, 176, 150);
        }
        GameState.scrollStep = font.drawWrapped(GameState.screen, GameState.currentText, textX, textY, anchor, view[5], GameState.scrollPos, visibleLines, view[2]);
    }

    public static void refreshDialog() {
        if (GameState.dialogType == 3 && GameState.currentScreen != 19 && GameState.currentScreen != 24) {
            GameState.viewX = 185;
        }
        GameState.needRedraw = true;
    }

    private static void closeDialog() {
        if (GameState.dialogType == 2) {
            GameState.dirtyFlags = -1;
        } else if (GameState.dialogType == 3) {
            GameState.restoreViewRect();
            GameScene.setFade(0);
        }
        GameState.currentText = null;
        GameState.dialogType = -1;
        BitmapFont.releaseData();
    }

    public static void nextDialogPage() {
        GameState.needRedraw = true;
        if (GameState.scrollPos + GameState.scrollStep < GameState.maxScroll) {
            GameState.scrollPos += GameState.scrollStep;
            return;
        }
        GameState.dialogPage += 2;
        GameState.currentText = null;
        if (GameState.dialogScripts[GameState.dialogId][GameState.dialogPage] >= 0) {
            GameState.currentText = GameState.getText(GameState.dialogScripts[GameState.dialogId][GameState.dialogPage]);
        }
        if (GameState.currentText != null) {
            int[] view = GameState.dialogLayouts[GameState.dialogType];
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

    private static boolean isFading() {
        if (GameState.fadeHeight != GameState.fadeTarget)
            return true;
        return false;
    }

    static void setFade(int height) {
        GameState.fadeHeight = height;
        GameState.fadeTarget = height;
    }

    private static void updateFade() {
        if (GameState.fadeTarget == GameState.fadeHeight) return;
        int delta;
        if ((delta = GameState.fadeTarget - GameState.fadeHeight) > -10 && delta < 10) {
            GameState.fadeHeight = GameState.fadeTarget;
        } else {
            GameState.fadeHeight += delta > 0 ? 10 : -10;
        }
        if (delta < 0) {
            GameState.dirtyFlags = -1;
        }
    }

    private static void drawFade() {
        if (GameState.fadeHeight <= 0) return;
        GameState.screen.setClip(0, 0, 176, 220);
        GameState.screen.setColor(0);
        GameState.screen.fillRect(0, 0, 176, GameState.fadeHeight);
        if (GameState.needRedraw || GameState.dialogType != 2) {
            GameState.screen.fillRect(0, 220 - GameState.fadeHeight, 176, GameState.fadeHeight);
        }
    }

    static void applyClip(Graphics graphics) {
        int clipHeight;
        if ((clipHeight = 220 - (GameState.fadeHeight << 1)) > 181 - GameState.fadeHeight) {
            clipHeight = 181 - GameState.fadeHeight;
        }
        GameState.screen.setClip(0, 0, 176, 220);
        if (!GameState.needRedraw && GameState.dialogType == 2) {
            graphics.setClip(0, GameState.fadeHeight, 176, clipHeight);
        }
        if (GameState.fadeHeight <= 0) {
            graphics.setClip(0, 26, 176, 155);
        }
    }

    private static void drawTopBar() {
        GameState.screen.setClip(0, 0, 176, 26);
        if (GameState.dirtyFlags == -1) {
            drawPanelBackground(0, 0, 176, 26);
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
            drawPanelBackground(13, 0, 38, 29);
            GameState.screen.setClip(0, 0, 176, 26);
            if (GameState.popup != null) {
                (GameState.popup).draw(false);
            } else if (GameState.currentScreen != 16 && (GameState.screenArg != 4 || findPreviousScreen(GameState.currentScreen) != 16)) {
                int portraitFrame = GameState.player.type == 0 ? 15 : 18;
                GameState.getFont(1, 2).drawTile(GameState.screen, portraitFrame, 2, 0, 0, 0, 0);
            } else {
                int portraitFrame = GameState.player.type == 0 ? 39 : 38;
                GameState.getFont(1, 2).drawTile(GameState.screen, portraitFrame, 0, 0, 0, 0, 0);
            }
            GameState.screen.setClip(0, 0, 176, 26);
        }
        if (GameState.isHudDirty(0) || GameState.isHudDirty(1) || GameState.isHudDirty(3) || GameState.isHudDirty(8)) {
            drawPanelBackground(83, -2, 130, 42);
            int score = GameState.getStat(0);
            GameState.screen.setClip(0, 0, 176, 26);
            BitmapFont iconFont;
            (iconFont = GameState.images[Sprite.selectedFont]).drawTile(GameState.screen, 0, 163, 15, 0, 0, 0);
            GameState.screen.setClip(0, 0, 176, 26);
            GameState.fonts[0].setGroup(6);
            GameState.fonts[0].drawText(GameState.screen, GameState.getText(32), 143, 17, 0);
            BitmapFont.setNumberArg(score, 0);
            GameState.fonts[0].drawText(GameState.screen, GameState.getText(26), 128, 17, 8);

            int maxHealth = GameState.getStat(8);
            drawPanelBackground(50, 0, 47, 14);
            int i = 0;
            int slot = 0;
            BitmapFont hudFont = GameState.getFont(1, 2);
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
                hudFont.drawTile(GameState.screen, frameIndex, drawX, drawY, 0, 0, 0);
                i += 2;
                slot++;
            }
        }
        if (GameState.isHudDirty(5)) {
            drawPanelBackground(55, 13, 13, 12);
            GameState.fonts[0].setGroup(6);
            GameState.fonts[0].drawText(GameState.screen, GameState.getText(32), 55, 15, 0);
            BitmapFont.setNumberArg(GameState.getStat(5), 0);
            drawPanelBackground(65, 15, 17, 20);
            GameState.fonts[0].drawText(GameState.screen, GameState.getText(24), 65, 15, 0);
        }
        GameState.dirtyFlags = 0;
    }

    private static void drawPanelBackground(int x, int y, int width, int height) {
        GameState.screen.setClip(x, y, width, height);
        GameState.getFont(1, 2).drawTile(GameState.screen, 0, 0, 0, 0, 0, 0);
    }

    static void collectBonus(int type) {
        switch (type) {
            case 1:
                GameState.playSlot(14);
                GameState.setStat(5, GameState.getStat(5) + 1, false);
                // fall through
            case 3:
                GameState.resultFlags |= 1 << type;
                break;
        }
    }

    static void updateStat(int index, int value, boolean checkBonus) {
        int limitIndex = index << 1;      // or n*2
        if (checkBonus && index == 0 && value == 100) {
            GameState.grantAward(1);
            value = 0;
        }
        int clamped;
        if ((clamped = GameState.clamp(value, GameState.rangeTable[limitIndex], GameState.rangeTable[limitIndex + 1])) != GameState.statCache[index]) {
            GameState.dirtyFlags |= 1 << index;
            GameState.statCache[index] = clamped;
        }
    }

    private static int[] values;

    private static void handleHelpScreen(final int phase) {
        if (phase == 0) {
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
                final Sprite sprite;
                if ((sprite = Sprite.active[j]) != null) {
                    sprite.update();
                    if ((sprite.flags & 0x40) != 0x0 && (sprite.flags & 0x1000) == 0x0) {
                        --Sprite.activeCount;
                        Sprite.active[j] = Sprite.active[Sprite.activeCount];
                        Sprite.active[Sprite.activeCount] = null;
                        --j;
                    }
                }
            }
        }
        else {
            if (phase == 1) {
                drawMenu();
                return;
            }
            if (phase == 2) {
                openMenu(5);
                Game.savedScrollOffset = Game.scrollOffset;
                Game.scrollOffset = 0;
                Game.scrollSpeed = 0;
                return;
            }
            if (phase == 3) {
                Game.textScrollMode = false;
                refreshDialog();
                disposeSprites();
                Game.fullRepaint = true;
                Game.scrollOffset = Game.savedScrollOffset;
            }
        }
    }

    private static void handleBriefing(final int phase) {
        final BitmapFont iconFont = Game.spriteSets[Sprite.selectedGraphic];
        if (phase == 0) {
            final int frameCount = iconFont.getFrameCount(0);
            if (Game.animTimer++ >= iconFont.getFrameDuration(0, Game.animFrame)) {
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
        else if (phase == 1) {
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
            final BitmapFont hudFont;
            (hudFont = Game.getGraphic(1, 2)).drawFrame(Game.screenGraphics, 41, 0, 0, 0, 0, 0);
            final BitmapFont font;
            (font = Game.fonts[0]).setPalette(6);
            font.drawString(Game.screenGraphics, Game.getText(65556 + Game.selection), 88, 10, 17);
            font.setPalette(9);
            font.drawString(Game.screenGraphics, Game.getText(65682), 88, 80, 17);
            font.setPalette(0);
            font.drawWrappedString(Game.screenGraphics, Game.getText(65670 + Game.selection), 88, 93, 17, 176, 0, -1);
            font.setPalette(9);
            font.drawString(Game.screenGraphics, Game.getText(65683), 88, 125, 17);
            font.setPalette(0);
            font.drawString(Game.screenGraphics, Game.getText(65684), 88, 137, 17);
            font.setPalette(9);
            BitmapFont.setNumberArg(5, 0);
            font.drawString(Game.screenGraphics, Game.getText(24), 63, 156, 17);
            font.drawString(Game.screenGraphics, Game.getText(32), 73, 156, 17);
            iconFont.drawAnimFrame(Game.screenGraphics, 0, Game.animFrame, 99, 163, 0, 0, 0);
            hudFont.drawFrame(Game.screenGraphics, 3, 0, 207, 0, 0, 0);
            drawPrompt(6, 88, 211, 17, 0, 0, 6);
        }
        else if (phase == 2) {
            Game.animTimer = (Game.animFrame = 0);
        }
    }

    private static void setSoftKey(final int side, final int textId) {
        final int slot = (side == 0) ? 1 : 0;
        if (Game.softKeyText[slot] != textId) {
            Game.softKeyText[slot] = textId;
            Game.softKeyDirty |= (byte)(1 << slot);
        }
    }

    private static void setSoftKeys(final int right, final int left) {
        setSoftKey(0, right);
        setSoftKey(1, left);
        Game.softKeyHighlight = false;
        Game.softKeyColor = -13148160;
    }

    private static void drawSoftKeys() {
        final int barHeight = Game.fonts[0].getHeight() + 2 - 2;
        final int barTop = 220 - barHeight;
        Game.screenGraphics.setClip(0, barTop, 176, barHeight);
        if (Game.softKeyColor != -1 && Game.softKeyColor != -1 && (Game.screenId != 4 || findPreviousScreen(Game.state) != 0) && Game.screenId != 0 && Game.screenId != 8) {
            final BitmapFont hudFont;
            (hudFont = Game.getGraphic(1, 2)).drawFrame(Game.screenGraphics, 3, 0, barTop, 0, 0, 0);
        }
        if (Game.softKeyHighlight) {
            final BitmapFont hudFont;
            (hudFont = Game.getGraphic(1, 2)).drawAnimFrame(Game.screenGraphics, 4, 0, 10, 222, 0, 0, 0);
        }
        Game.fonts[0].setPalette(6);
        if (Game.softKeyText[0] > 0) {
            final byte[] label = Game.getText(Game.softKeyText[0]);
            Game.fonts[0].drawString(Game.screenGraphics, label, 2, 222, 36);
        }
        if (Game.softKeyText[1] > 0) {
            final byte[] label = Game.getText(Game.softKeyText[1]);
            Game.fonts[0].drawString(Game.screenGraphics, label, 174, 222, 40);
        }
    }

    private static void drawBackground(final Graphics g, final int x, final int y) {
        g.drawImage(Game.backBuffer, 0, y, Graphics.TOP | Graphics.LEFT);
    }

    // Redraws only the tile columns and rows that scrolled into view, then copies the
    // wrapping 192x224 back buffer to the screen in up to four pieces.
    private static void repaintDirty(final int viewX, final int viewY) {
        final int[] layers = Game.layers;
        if (Game.skipRepaint) {
            Game.skipRepaint = false;
            return;
        }
        final int left = viewX / 16;
        int drawLeft = left;
        final int right = (viewX + 176 - 1) / 16;
        int drawRight = right;
        final int top = viewY / 16;
        final int bottom = (viewY + 194 - 1) / 16;
        for (int i = 0; i < layers.length; ++i) {
            final int layer;
            if ((layer = layers[i]) >= 0) {
                if (!Game.fullRepaint && (left != Game.cachedLeft || right != Game.cachedRight)) {
                    if (right >= Game.cachedLeft && left <= Game.cachedRight) {
                        if (left < Game.cachedLeft) {
                            drawLeft = Game.cachedLeft;
                            drawTileRegion(layer, left, top, Game.cachedLeft - 1, bottom);
                        }
                        else if (right > Game.cachedRight) {
                            drawRight = Game.cachedRight;
                            drawTileRegion(layer, Game.cachedRight + 1, top, right, bottom);
                        }
                    }
                    else {
                        Game.fullRepaint = true;
                    }
                }
                if (!Game.fullRepaint && (top != Game.cachedTop || bottom != Game.cachedBottom)) {
                    if (bottom >= Game.cachedTop && top <= Game.cachedBottom) {
                        if (top < Game.cachedTop) {
                            drawTileRegion(layer, drawLeft, top, drawRight, Game.cachedTop - 1);
                        }
                        else if (bottom > Game.cachedBottom) {
                            drawTileRegion(layer, drawLeft, Game.cachedBottom + 1, drawRight, bottom);
                        }
                    }
                    else {
                        Game.fullRepaint = true;
                    }
                }
                if (Game.fullRepaint) {
                    drawTileRegion(layer, left, top, right, bottom);
                }
            }
        }
        Game.fullRepaint = false;
        Game.cachedLeft = left;
        Game.cachedTop = top;
        Game.cachedRight = right;
        Game.cachedBottom = bottom;
        final int sourceX = viewX % 192;
        final int sourceY = viewY % 224;
        final int endX = (viewX + 176) % 192;
        final int endY = (viewY + 194) % 224;
        if (endX > sourceX) {
            if (endY > sourceY) {
                blitCache(sourceX, sourceY, 0, 26);
                return;
            }
            blitCache(sourceX, sourceY, 0, 26);
            blitCache(sourceX, 0, 0, 220 - endY);
        }
        else if (endY > sourceY) {
            blitCache(sourceX, sourceY, 0, 26);
            blitCache(0, sourceY, 176 - endX, 26);
        }
        else {
            blitCache(sourceX, sourceY, 0, 26);
            blitCache(sourceX, 0, 0, 220 - endY);
            blitCache(0, sourceY, 176 - endX, 26);
            blitCache(0, 0, 176 - endX, 220 - endY);
        }
    }

    private static void drawTileRegion(final int layer, final int fromColumn, final int fromRow, final int toColumn, final int toRow) {
        if (layer < 0) {
            return;
        }
        final byte[] tiles;
        if ((tiles = Game.layerTiles[layer]) == null) {
            return;
        }
        final byte[] flipTiles = Game.layerTiles[Game.layerInfo[layer][5]];
        final short flipMask = Game.layerInfo[layer][4];
        final BitmapFont tileSet = Game.tileSets[layer];
        final short mapWidth = Game.layerInfo[layer][0];
        // Regions reaching past the map edge wrap around the map
        final boolean wraps = toColumn >= mapWidth || toRow >= Game.layerInfo[layer][1];
        int index = fromColumn + fromRow * mapWidth;
        for (int i = fromRow; i <= toRow; ++i) {
            for (int j = fromColumn; j <= toColumn; ++j) {
                int cell;
                if (wraps) {
                    cell = (j % mapWidth + i % Game.layerInfo[layer][1] * mapWidth);
                }
                else {
                    cell = index;
                }
                int tile;
                if ((tile = (tiles[cell] & Game.layerInfo[layer][2])) == Game.layerInfo[layer][3]) {
                    tile = -1;
                }
                Game.paintTile(Game.backBufferGraphics, tileSet, j % 12 << 4, i % 14 << 4, tile, flipTiles[cell] & flipMask);
                ++index;
            }
            index += mapWidth - (toColumn - fromColumn) - 1;
        }
        final Graphics savedGraphics = Game.screenGraphics;
        Game.screenGraphics = Game.backBufferGraphics;
        for (int l = 0; l < Game.entityCount; ++l) {
            final Sprite sprite;
            if (((sprite = Game.entities[l]).flags & 0x80) != 0x0 && (layer < 0 || layer == sprite.layer) && (sprite.type == 83 || sprite.type == 84)) {
                final int regionX = fromColumn << 4;
                final int regionY = fromRow << 4;
                // The back buffer wraps at 192x224, so the region may need up to four clipped passes
                int clipX = regionX % 192;
                int clipWidth = toColumn - fromColumn + 1 << 4;
                int originX = regionX - clipX;
                for (int passX = 0; passX < 2; ++passX) {
                    int clipY = regionY % 224;
                    int clipHeight = toRow - fromRow + 1 << 4;
                    int originY = regionY - clipY;
                    for (int passY = 0; passY < 2; ++passY) {
                        Game.screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        final int[] region = { fromColumn << 4, fromRow << 4, toColumn + 1 << 4, toRow + 1 << 4 };
                        final int[] spriteBounds = { sprite.bounds[0], sprite.bounds[1], sprite.bounds[2], sprite.bounds[3] };
                        if (region[0] <= spriteBounds[2] && region[2] >= spriteBounds[0] && region[1] <= spriteBounds[3] && region[3] >= spriteBounds[1]) {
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
        Game.screenGraphics = savedGraphics;
    }

    private static void paintFrame() {
        Game.resetClip(Game.screenGraphics);
        Sprite.paintLayer(10);
        drawEntities(10);
        Sprite.paintLayer(13);
        if (!Sprite.isSlowed() || Game.isBoosted(Game.player) || ((Game.player.kind == 0) ? Game.player.counter : Game.getCounter(6)) % 3 < 2) {
            LemmingsLogic.updateEntity(Game.player);
        }
        drawEntities(11);
        Sprite.paintLayer(11);
        for (int i = 1; i <= 1; ++i) {
            Sprite.paintLayer(1);
            drawEntities(1);
        }
        drawEntities(12);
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

    static int getScrollOffset(final boolean clampToMap) {
        int top = Game.cameraY - 97;
        if (clampToMap) {
            top = Game.clamp(top, 0, Game.mapHeight - 194);
        }
        return top;
    }

    private static void blitCache(final int bufferX, final int bufferY, final int screenX, final int screenY) {
        Game.resetClip(Game.screenGraphics);
        Game.screenGraphics.drawImage(Game.backBuffer, screenX - bufferX, screenY - bufferY, 0);
    }

    static void fillTileRegion(final int layer, final int tile, final short[] rect) {
        final int firstColumn = (rect[0] + 8) / 16;
        final int firstRow = (rect[1] + 8) / 16;
        final int endColumn = (rect[2] + 8) / 16;
        final int endRow = (rect[3] + 8) / 16;
        final short mapWidth = Game.layerInfo[layer][0];
        for (int i = firstRow; i < endRow; ++i) {
            for (int j = firstColumn; j < endColumn; ++j) {
                final int cell = j + i * mapWidth;
                if (layer == 1) {
                    int attribute;
                    if (tile == 31 && ((attribute = (Game.tileAttributes[cell] & 0x7F)) & 0x40) == 0x40) {
                        Game.switchStates[((attribute & 0x3F) << 1) + (cell & 0x1)] = 0;
                    }
                    final int cellValue = ((tile & 0x4000) != 0x0) ? (0x40 | Game.lookupTile(tile & ~0x4000, cell)) : (tile & 0x7F);
                    Game.layerTiles[layer][cell] &= 0x80;
                    Game.layerTiles[layer][cell] |= (byte)cellValue;
                }
            }
        }
    }

    static void drawSprite(final Graphics graphics, final BitmapFont sheet, int x, final int y, final int frame, final int flip) {
        if (frame == -1) {
            return;
        }
        if (sheet.frameTable != null) {
            int flags;
            if (flip != 0) {
                flags = 1;
                x += 16;
            }
            else {
                flags = 0;
            }
            sheet.drawFrame(graphics, frame, x, y, flags, 0, 0);
            return;
        }
        int flags = 0;
        if (flip != 0) {
            flags = 1;
        }
        sheet.drawCell(graphics, frame, x, y, flags);
    }

    public static void removeEntity(final Sprite sprite, final boolean b) {
        if (sprite == null) {
            return;
        }
        for (int i = 0; i < Game.actorCount; ++i) {
            if (Game.actors[i] == sprite) {
                final boolean highHalf = Game.actors[i].kind == 2 && Sprite.typeData[Sprite.typeOffsets[Game.actors[i].type] + 12] == 5;
                Game.storeNibble(Game.actors[i].saveSlot, 1, highHalf);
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

    static boolean hasEntityAt(final short[] rect) {
        for (int i = 0; i < Game.entityCount; ++i) {
            final Sprite sprite;
            if ((sprite = Game.entities[i]) != null && sprite.kind == 8 && (sprite.flags & 0x20) != 0x0 && Sprite.intersects(sprite.bounds, rect)) {
                return true;
            }
        }
        return false;
    }

    private static void clearEntities(final boolean releasePlayers) {
        while (Game.actorCount > 0) {
            releaseActor(0);
        }
        if (Game.timers != null) {
            for (int i = 0; i < Game.timers.length; ++i) {
                Game.timers[i] = -1L;
            }
        }
        if (releasePlayers && Game.playerSlots != null) {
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

    static int getNibble(final int encoded, final int mask) {
        final int index = encoded & 0xFFFFFF;
        int bits;
        if ((encoded & 0x1000000) != 0x0) {
            bits = (Game.globalFlags[index] & mask);
        }
        else {
            bits = (Game.localFlags[index] & mask);
        }
        int nibble;
        if (mask == 240) {
            nibble = bits >> 4;
        }
        else {
            nibble = bits;
        }
        return nibble;
    }

    static void setNibble(final int encoded, final int nibble, final boolean highHalf) {
        if (encoded == 0) {
            return;
        }
        final int index = encoded & 0xFFFFFF;
        final byte[] table;
        if ((encoded & 0x1000000) != 0x0) {
            table = Game.globalFlags;
        }
        else {
            table = Game.localFlags;
        }
        byte high;
        if (highHalf) {
            high = (byte)(nibble << 4 & 0xF0);
        }
        else {
            high = (byte)(table[index] & 0xF0);
        }
        table[index] = (byte)(high | ((highHalf ? table[index] : nibble) & 0xF));
    }

    private static BitmapFont loadSheet(final int dataId, final boolean preload, final boolean keepData, final int palette) {
        try {
            final BitmapFont sheet = new BitmapFont();
            sheet.loadWithPalette(readEntry(dataId), 0, palette);
            if ((sheet.flags & 0x1000000) == 0x0 && (sheet.flags & 0x20000000) == 0x0) {
                sheet.flags |= 0x20000000;
                final byte[] imageData = readEntry(dataId + 1);
                sheet.images = new Image[1][1];
                sheet.images[0][0] = Image.createImage(imageData, 0, imageData.length);
            }
            if (preload) {
                sheet.buildImages(palette, 0, -1, -1);
                if (!keepData) {
                    sheet.release();
                }
            }
            return sheet;
        }
        catch (Exception ex) {
            return null;
        }
    }

    static void loadSpriteSets() {
        int i = 0;
        for (int j = 0; j < Game.groupStarts.length; ++j) {
            boolean opened = false;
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
                        if (!opened) {
                            Game.openResource(j + 2);
                            opened = true;
                        }
                        final byte[] entry = readEntry(i - Game.groupStarts[j]);
                        Game.spriteSets[i] = new BitmapFont();
                        Game.spriteSets[i].load(entry, 0);
                        final BitmapFont sheet;
                        if (((sheet = Game.spriteSets[i]).flags & 0x1000000) == 0x0 && (sheet.flags & 0x20000000) == 0x0) {
                            sheet.flags |= 0x20000000;
                            final byte[] imageData = readEntry(i - Game.groupStarts[j] + 1);
                            sheet.images = new Image[1][1];
                            sheet.images[0][0] = Image.createImage(imageData, 0, imageData.length);
                        }
                        final int options;
                        // 0x200: derive three extra palettes whose marked colors get new alpha values
                        if (((options = Game.getGfxOptions(i)) & 0x200) != 0x0) {
                            final int[] alphas = { 1073741824, 1610612736, Integer.MIN_VALUE };
                            final int[] basePalette = sheet.palettes[0];
                            sheet.paletteCount = 4;
                            sheet.palettes = new int[sheet.paletteCount][];
                            sheet.palettes[0] = basePalette;
                            for (int k = 1; k < sheet.paletteCount; ++k) {
                                sheet.palettes[k] = new int[basePalette.length];
                                for (int l = 0; l < basePalette.length; ++l) {
                                    if (basePalette[l] >>> 24 >= 240) {
                                        sheet.palettes[k][l] = ((basePalette[l] & 0xFFFFFF) | alphas[k - 1]);
                                    }
                                    else {
                                        sheet.palettes[k][l] = basePalette[l];
                                    }
                                }
                            }
                        }
                        // 0x100: the last palette supplies the alpha channel of the others
                        if ((options & 0x100) != 0x0) {
                            final int alphaPalette = sheet.paletteCount - 1;
                            for (int palette = 0; palette < sheet.paletteCount - 1; ++palette) {
                                for (int color = 0; color < sheet.palettes[palette].length; ++color) {
                                    sheet.palettes[palette][color] = ((sheet.palettes[palette][color] & 0xFFFFFF) | ((sheet.palettes[alphaPalette][color] & 0xFF) << 24));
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

    public static int toGlobalIndex(final int index, final int stage) {
        return index + Game.groupStarts[stage - 2];
    }

    public static void clearFlag(final int index, final int mask) {
        Game.gfxFlags[index] &= ~0x80;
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
    private static byte[][] loadChunks(final int entryId) {
        byte[][] chunks = null;
        try {
            Game.openResource(14);
            final byte[] entry = readEntry(entryId);
            int pos = 0;
            final int count = (entry[0] & 0xFF) | (entry[1] & 0xFF) << 8 | (entry[2] & 0xFF) << 16 | (entry[3] & 0xFF) << 24;
            pos += 4;
            chunks = new byte[count][];
            int prevEnd = 0;
            for (int i = 0; i < count; ++i) {
                final int end = (entry[pos] & 0xFF) | (entry[pos + 1] & 0xFF) << 8 | (entry[pos + 2] & 0xFF) << 16 | (entry[pos + 3] & 0xFF) << 24;
                pos += 4;
                chunks[i] = new byte[end - prevEnd];
                prevEnd = end;
            }
            for (int i = 0; i < count; ++i) {
                System.arraycopy(entry, pos, chunks[i], 0, chunks[i].length);
                pos += chunks[i].length;
            }
            Game.closeResource();
        }
        catch (Exception ex) {}
        return chunks;
    }

    private static boolean startQueuedScript() {
        if (Game.delay <= 0 && Game.pendingSound >= 0) {
            Game.loadSound(Game.pendingSound);
            Game.playSound(Game.pendingSound);
            Game.pendingSound = -1;
            return true;
        }
        return false;
    }

    static void stopScript(int index) {
        if (GameState.scriptStates[index] >= 0) {
            GameState.trackedCount--;
        }
        GameState.scriptStates[index] = -2;
        if (GameState.activeScript == -1) {
            if ((GameState.stateFlags & 1) != 0) {
                GameState.stateFlags &= ~1;
            }
            if (GameState.cameraDisabled && !GameState.controlRestored) {
                GameState.updateCamera(false);
            }
            GameState.cameraDisabled = false;
            GameState.controlRestored = false;
            if (GameState.isFlagged(GameState.currentLevel)) {
                GameState.dirtyFlags = -1;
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
            boolean held = GameState.cameraDisabled;
            GameState.cameraDisabled = false;
            GameState.updateCamera(true);
            GameState.cameraDisabled = held;
        }
        if (GameState.waitMode != 8) {
            if (GameState.waitMode == 0) {
                if (!GameState.hasInput()) {
                    GameState.finishStep();
                }
            } else if (GameState.waitMode == 1) {
                if (!isFading()) {
                    GameState.finishStep();
                }
            } else if (GameState.waitMode == 2) {
                if (!GameState.waiting()) {
                    GameState.finishStep();
                    GameState.stateFlags &= ~2;
                }
            } else if (GameState.waitMode == 6) {
                GameState.player.pos[2] = GameState.player.pos[2] / 2;
                if (Sprite.currentAction != 0 && Sprite.currentAction != 13 && Sprite.currentAction != 34) {
                    GameState.cameraDisabled = false;
                } else {
                    GameState.finishStep();
                }
            } else if (GameState.waitMode == 3) {
                if (GameState.waitTicks-- <= 0) {
                    GameState.finishStep();
                }
            } else if (GameState.waitMode == 4) {
                if (GameState.fadeFrames <= 0) {
                    GameState.finishStep();
                }
            } else if (GameState.waitMode == 5 && GameState.liveParticles <= 0) {
                GameState.fireworksActive = false;
                GameState.finishStep();
            }
        }
        if (GameState.scriptsPaused) {
            return;
        }
        Sprite commandTarget = null;
        for (int script = 0; script < GameState.scriptIds.length; script++) {
            if (GameState.scriptStates[script] >= 0) {
                int allDone = 1;
                byte[][] tracks = GameState.tracks[script];
                short frame = GameState.scriptStates[script];
                GameState.scriptStates[script] = (short) (GameState.scriptStates[script] + 1);
                for (int track = 0; track < tracks.length; track++) {
                    Sprite actor = null;
                    byte[] data = tracks[track];
                    if (GameState.trackPos[script][track] < data.length - 2) {
                        byte trackType;
                        switch (trackType = data[0]) {
                            case 1:
                                GameState.cameraDisabled = true;
                                break;
                            case 2:
                                actor = GameState.findEntity(GameState.trackEntity[script][track]);
                                break;
                            default:
                                break;
                        }
                        int pos = GameState.trackPos[script][track];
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
                                                GameState.fillTileRegion(value, value == 1 ? 31 : -1, Sprite.bounds);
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
                                                int entryIndex = indexOfId(id);
                                                int setBits;
                                                int clearBits = (setBits = flags >> 4 & 0xf) << 4;
                                                GameState.entryFlagChanges[entryIndex] |= setBits;
                                                GameState.entryFlagChanges[entryIndex] &= ~clearBits;
                                            }
                                            break;
                                        }
                                        case 102: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short duration = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            if (!GameState.skippingScripts) {
                                                GameState.openDialog(id, (duration * 12 + 500) / 1000, 2);
                                            }
                                            break;
                                        }
                                        case 103: {
                                            short target = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short speed = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            GameState.lastCommand = target;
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
                                            GameState.removeEntityFlags(id, flags);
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
                                            short scriptId = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            GameState.activeScript = GameState.indexOfScript(scriptId);
                                            break;
                                        }
                                        case 108:
                                            if (!GameState.skippingScripts) {
                                                short sound = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                GameState.playSound(sound);
                                            }
                                            break;
                                        case 109:
                                            GameState.stopMusic(-1);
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
                                                GameState.setViewRect(Sprite.bounds[0], Sprite.bounds[1], Sprite.bounds[2], Sprite.bounds[3]);
                                                break;
                                            }
                                            GameState.resetView();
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
                                            if (!GameState.skippingScripts) {
                                                GameState.openDialog(id, (duration * 12 + 500) / 1000, type);
                                            }
                                            break;
                                        }
                                        case 116:
                                            if (!GameState.skippingScripts) {
                                                short newMode = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                setWaitMode(newMode, (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8)));
                                            }
                                            break;
                                        case 117: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            GameState.setTimer(id, (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8)));
                                            break;
                                        }
                                        case 118: {
                                            short cameraMode;
                                            if ((cameraMode = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8))) == 0) {
                                                boolean held = GameState.cameraDisabled;
                                                GameState.cameraDisabled = false;
                                                GameState.updateCamera(false);
                                                GameState.cameraDisabled = held;
                                                break;
                                            }
                                            GameState.stateFlags |= 2;
                                            if (cameraMode == 2) {
                                                setWaitMode(2, 0);
                                            }
                                            break;
                                        }
                                        case 119: {
                                            short scene = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            GameState.player = GameState.getEntity(scene);
                                            break;
                                        }
                                        case 120: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short scale = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short ticks = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            if (!GameState.skippingScripts) {
                                                GameState.startResize(GameState.findEntity(id), scale, ticks);
                                                break;
                                            }
                                            GameState.startResize(GameState.findEntity(id), scale, 0);
                                            break;
                                        }
                                        case 121: {
                                            short target = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            GameState.arrowTargetId = target;
                                            break;
                                        }
                                        case 122:
                                            if (!GameState.skippingScripts) {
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
                                            if (!GameState.skippingScripts) {
                                                GameState.playSound(28);
                                            }
                                            break;
                                        }
                                        case 125:
                                            GameState.player.resetState();
                                            GameState.checkpointTimer = 48;
                                            break;
                                        case 126:
                                            break;
                                        case 128:
                                            GameState.redrawAll = true;
                                            GameState.tileSets[0].setMode(2);
                                            break;
                                        case 129:
                                            GameState.fireworksActive = true;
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
                                            int anchorX = (anchor = GameState.findEntity(GameState.trackEntity[script][slot])).x;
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
                                                GameState.resetView();
                                                break;
                                            case 1:
                                                GameState.fadeTarget = 28;
                                                break;
                                            case 2:
                                                GameState.cinematicMode = false;
                                                GameState.fadeTarget = 0;
                                                break;
                                            case 3:
                                                GameState.resetCameraMode();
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
                                                boolean held = GameState.cameraDisabled;
                                                GameState.cameraDisabled = false;
                                                GameState.updateCamera(false);
                                                GameState.cameraDisabled = held;
                                                break;
                                            }
                                            case 10:
                                                GameState.freezePlayer();
                                                break;
                                            case 11:
                                                GameState.playSound(23);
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
                                                GameState.fadeTarget = 110;
                                                break;
                                            case 1:
                                                closeDialog();
                                                GameState.fadeTarget = 0;
                                                break;
                                            case 2:
                                                if (arg2 >= 0 && arg2 < 8) {
                                                    GameState.nextStage = arg2;
                                                }
                                                break;
                                            case 3:
                                                GameState.scrollDelta = arg2;
                                                GameState.autoScroll = true;
                                                break;
                                            case 4:
                                                GameState.autoScroll = false;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (argCount == 3) {
                                        switch (arg1) {
                                            case 0:
                                                GameState.setScrollStep(arg2, arg3);
                                                GameState.setCameraFlags(74);
                                                GameState.player.flags |= 0x200;
                                                break;
                                            case 1:
                                                Sprite.retreating = true;
                                                Sprite.stopAll();
                                                GameState.setScrollStep(6, 0);
                                                GameState.setCameraFlags(74);
                                                GameState.player.flags |= 0x200;
                                                break;
                                            case 2:
                                                GameState.nextLevel = GameState.indexOfScript(arg2);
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
                            GameState.trackPos[script][track] = pos;
                        } else if (keyFrame < frame) {
                            GameState.trackPos[script][track] = pos;
                        }
                        if (GameState.trackPos[script][track] < data.length - 2) {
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
                    GameState.endSequence(script);
                }
            }
        }
    }

    private static void resetWalk() {
        Sprite.retreating = false;
        GameState.player.setAnimation(0);
        GameState.resetCameraMode();
        GameState.player.flags &= ~0x200;
        Sprite.globalFlags |= 0x20;
    }

    static void setIdleState() {
        if (Sprite.altIdle) {
            GameState.player.setAnimation(13);
        } else if (Sprite.currentAction != 2 && Sprite.currentAction != 3 && Sprite.currentAction != 34) {
            GameState.player.setAnimation(0);
        }
        setWaitMode(6, 0);
        GameState.stateFlags |= 1;
    }

    // mode 3 waits for the given time in milliseconds, converted to ticks
    private static void setWaitMode(int mode, int duration) {
        GameState.scriptsPaused = true;
        GameState.waitMode = mode;
        if (mode == 3) {
            GameState.waitTicks = (duration * 12 + 500) / 1000;
        }
    }

    private static int getOperandSize(int op) {
        return GameState.operandSizes[op - 100];
    }

    static int findFreeSlot() {
        for (int i = 0; i < 5; i++) {
            if (GameState.effectEnd[i] < 0) {
                return i;
            }
        }
        return -1;
    }

  private static final String STORE_NAME = "ShrekParty600k";
  private static final int STORE_DATA_LENGTH = 202;
  private static final int STORE_SLOT_SIZE = 47;
  private static final int STORE_MAX_HEALTH = 5;
  private static final int STORE_LIVES = 6;
  private static final int STORE_PIECES = 8;
  private static final int STORE_LEVEL_CAP = 10;
  private static final int STORE_LEVEL_STATS_START = 11;
  private static final int STORE_CURRENT_SLOT = 146;
  private static final int STORE_COMPLETED_SLOTS = 147;
  private static final int STORE_TOP_SCORE = 149;
  private static final int STORE_LEVEL_BITS_START = 153;

  private static int[] maxTileValues;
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

  static void openResource(String name)
    throws IOException
  {
    // if required file is already open
    if ((GameState.resourcePath != null) && (name.compareTo(GameState.resourcePath) == 0))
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
    GameState.resourcePath = name;
    GameState.resourceStream = name.getClass().getResourceAsStream(GameState.resourcePath);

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
    int chunk;
    
    for (chunk = GameState.blockCount - 1; chunk >= 0; --chunk)
    {
      // stop at the first chunk starting at or before the entry
      if (GameState.blockStarts[chunk] <= entryIndex)
      {
        // it is right
        break;
      }
    }

    // if need to change file
    if (GameState.blockIndex != chunk)
    {
      // change file
      GameState.blockIndex = chunk;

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

  private static void skipTo(int offset)
    throws IOException
  {
    // if stream is already at target position
    if (GameState.streamPosition == offset)
    {
      return;
    }

    int skip;
    if (GameState.streamPosition > offset)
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
      skip = offset;
    }
    else
    {
      // skip from current position to target position
      skip = offset - GameState.streamPosition;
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
    int pos = 0, remaining = len, read = 0;

    // while not full length 
    while (remaining > 0)
    {
      // read remaining bytes
      read = GameState.resourceStream.read(buff, pos, remaining);

      remaining -= read;
      pos += read;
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
        (maxTileValues[i] >= 128) &&
        (i != 1) &&
        !GameState.isFlagged(GameState.gameMode));

      // default shade
      GameState.bankSizes[i][5] = (short)(isBlack ? 1 : i);

      GameState.bankSizes[i][4] = (short)((i == 1) ? 32 : 128);
      GameState.bankSizes[i][3] = (short)((i == 1) ? 31 : (isBlack ? 127 : 255));
      GameState.bankSizes[i][2] = (short)((i == 1) ? 31 : (isBlack ? 127 : 255));

      // for all map cells
      for (int j = 0; j < GameState.rawBanks[i].length; j++)
      {
        short cellValue = (short)(GameState.rawBanks[i][j] & 255);

        // if transparent
        if (GameState.rawBanks[i][j] == -1)
        {
          cellValue = GameState.bankSizes[i][3];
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
          cellValue &= GameState.bankSizes[i][2];
        }

        GameState.shadeTables[i][j] |= cellValue;
      }

      // clear memory
      GameState.rawBanks[i] = null;
      GameState.bankMasks[i] = null;
      GameState.shadeTable = GameState.shadeTables[1];
    }

    // clear memory
    maxTileValues = null;
  }

  private static void loadBanks(int level)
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
      int bankEntry = bankIndex * 3;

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
        int count = GameScene.readByte();

        // read the tile value table
        byte[] tileValues = new byte[count << 1];
        readFully(tileValues, 0, tileValues.length);

        // read one flag bit per tile
        count = seekEntry(bankEntry + 2);
        byte[] mask = new byte[(count + 1) / 8 + 1];

        for (int i = 0; i < count; i++)
        {
          mask[i >> 3] |= (byte)((GameScene.readByte() != 0 ? 1 : 0) << (i & 7));
        }

        closeStream();

        GameState.bankMasks[bankIndex] = mask;

        if (maxTileValues == null)
        {
          maxTileValues = new int[2];
        }

        int maxValue = 0;

        // for all different tiles
        for (int j = 0; j < tileValues.length; j += 2)
        {
          // get the tile value
          byte tileValue = tileValues[j];

          // find highest value, ignoring -1
          if (tileValue != -1)
          {
            int unsignedValue = tileValue & 255;
            if (unsignedValue > maxValue)
            {
              maxValue = unsignedValue;
            }
          }
        }

        maxTileValues[bankIndex] = maxValue;

        // replace each tile index by its value from the value table
        for (int j = 0; j < map.length; j++)
        {
          map[j] = tileValues[(map[j] & 255) << 1];
        }

        // memorize bank
        GameState.rawBanks[bankIndex] = map;

        if (maxTileValues[bankIndex] > 254)
        {
          // clamp
          maxTileValues[bankIndex] = 254;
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
      int bankWidth = GameState.bankSizes[bankIndex][0] << 4;
      int bankHeight = GameState.bankSizes[bankIndex][1] << 4;

      if (GameState.maxWidth < bankWidth)
      {
        GameState.maxWidth = bankWidth;
      }

      if (GameState.maxHeight < bankHeight)
      {
        GameState.maxHeight = bankHeight;
      }

      if (GameState.isFlagged(level) && (bankIndex == 1))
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
  public static int getTileType(int x, int y, int flags)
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
    if (GameState.isBlocked(x, y) && ((flags & 1) != 0))
    {
      return 6;
    }

    int cell = x + (y * GameState.mapWidth);
    int tile;

    // if cell value is 31
    if ((tile = (GameState.shadeTable[cell] & 127)) == 31)
    {
      if ((flags & 2) != 0)
      {
        return 6;
      }

      return 31;
    }

    GameState.tileFlipped = (tile & 32) != 0;

    // if tile has varied access
    if ((tile & 64) == 64)
    {
      // return tile by type [tile type index, cell index]
      return GameState.flagValue(tile & 63, cell);
    }

    return tile & 31;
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

    GameState.unlockAllOn = (GameState.saveData[1] != 0);
    GameState.vibeOn = (GameState.saveData[3] != 0);
    GameState.sfxOn = (GameState.saveData[148] != 0);

    GameState.highScore = GameScene.readInt(GameScene.STORE_TOP_SCORE);
  }

  private static void resetRecord(boolean firstRun)
  {
    // first run?
    byte keptByte3 = 0;
    byte keptByte2 = 0;

    if (!firstRun)
    {
      // preserve last state
      keptByte3 = GameState.saveData[3];
      keptByte2 = GameState.saveData[2];
    }
    
    GameState.saveData = new byte[GameScene.STORE_DATA_LENGTH];

    
    // for all slots
    for (int slot = 1; slot <= 3; slot++)
    {
      GameScene.setSavedMaxHealth(0x6, slot);
      GameScene.setSavedLives(2, slot);
      GameScene.setSaveLevelCap(-1, slot);
      GameState.saveData[GameScene.STORE_COMPLETED_SLOTS] &= ~(1 << slot);
      GameState.setBonusLevelDone(0, slot);
      GameScene.setSavedPieces(0, slot);
    }
    
    GameScene.setSavedSlot(2);
    GameState.saveData[1] = 1;
    GameState.saveData[GameScene.STORE_COMPLETED_SLOTS] = 0;
    
    // set bits 1 and 2 of the first bit field
    for (int slot = 1; slot <= 2; slot++)
    {
      GameScene.unlockLevel(0, slot);
    }
    
    if (!firstRun)
    {
      GameState.saveData[3] = keptByte3;
      GameState.saveData[2] = keptByte2;
    }

    GameScene.saveRecord();
    GameState.loadRecord();
  }

  private static void saveFlags()
  {
    GameState.saveData[1] = (byte)(GameState.unlockAllOn ? 1 : 0);
    GameState.saveData[3] = (byte)(GameState.vibeOn ? 1 : 0);
    GameScene.saveRecord();
  }

  /** Returns starting data address for given slot. */
  public static int slotOffset(int slot)
  {
    return (slot - 1) * GameScene.STORE_SLOT_SIZE;
  }

  private static void setSavedMaxHealth(int maxHealth, int slot)
  {
    GameState.saveData[GameScene.STORE_MAX_HEALTH + ((slot - 1) * GameScene.STORE_SLOT_SIZE)] = (byte)maxHealth;
  }

  private static void setSavedLives(int lives, int slot)
  {
    GameState.saveData[GameScene.STORE_LIVES + ((slot - 1) * GameScene.STORE_SLOT_SIZE)] = (byte)lives;
  }

  private static int getSavedPieces(int slot)
  {
    return ((GameState.saveData[GameScene.STORE_PIECES + ((slot - 1) * GameScene.STORE_SLOT_SIZE)] & 255)
      << 8) + (GameState.saveData[GameScene.STORE_PIECES + 1 + ((slot - 1) * GameScene.STORE_SLOT_SIZE)] &
      255);
  }

  private static void setSavedPieces(int pieces, int slot)
  {
    GameState.saveData[GameScene.STORE_PIECES + ((slot - 1) * GameScene.STORE_SLOT_SIZE)] = (byte)(pieces >> 8);
    GameState.saveData[GameScene.STORE_PIECES + 1 + ((slot - 1) * GameScene.STORE_SLOT_SIZE)] =
      (byte)pieces;
  }

  /** Returns the best score saved for a level in a slot. */
  public static int getBestScore(int level, int slot)
  {
    return GameScene.readInt(GameScene.STORE_LEVEL_STATS_START + 1 + (level * 5) + ((slot - 1) * GameScene.STORE_SLOT_SIZE));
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

  private static boolean isLevelUnlocked(int levelIndex, int slot)
  {
    if ((GameState.saveData[GameScene.STORE_LEVEL_BITS_START + levelIndex] & (1 << slot)) != 0)
    {
      return true;
    }

    return false;
  }

  private static boolean isSlotCompleted(int slot)
  {
    if ((GameState.saveData[GameScene.STORE_COMPLETED_SLOTS] & (1 << slot)) != 0)
    {
      return true;
    }

    return false;
  }

  private static int highestUnlockedLevel()
  {
    // get selected slot
    int slot = GameState.saveData[GameScene.STORE_CURRENT_SLOT];

    // from highest
    for (int i = 7; i > 0; --i)
    {
      if (GameScene.isLevelUnlocked(i, slot))
      {
        // return first
        return i;
      }
    }

    return -1;
  }

  private static void unlockLevel(int levelIndex, int slot)
  {
    GameState.saveData[GameScene.STORE_LEVEL_BITS_START + levelIndex] |= (byte)(1 << slot);
  }

  private static void setSavedSlot(int slot)
  {
    GameState.saveData[GameScene.STORE_CURRENT_SLOT] = (byte)slot;
  }

  private static void setSaveLevelCap(int level, int slot)
  {
    if (level >= 8)
    {
      level = 7;
    }

    GameState.saveData[GameScene.STORE_LEVEL_CAP + ((slot - 1) * GameScene.STORE_SLOT_SIZE)] = (byte)level;
  }

  /** Returns an angle in degrees for the given vector, using a lookup table. */
  static int atan2Degrees(int y, int x)
  {
    if (GameState.atanTable == null)
    {
      GameState.atanTable = new int[45 + 1];
      for (int i = 0; i <= 45; ++i)
      {
        GameState.atanTable[i] = (GameState.sinTable[i] << 14) / GameState.sinTable[90 - i];
      }
    }

    int absY, absX, ratio;

    if (y < 0)
    {
      absY = -y;
    }
    else
    {
      absY = y;
    }

    if (x < 0)
    {
      absX = -x;
    }
    else
    {
      absX = x;
    }

    if ((absY == 0) && (absX == 0))
    {
      return 0;
    }

    if (absY > absX)
    {
      ratio = (absX << 14) / absY;
    }
    else
    {
      ratio = (absY << 14) / absX;
    }

    int l = 0, h = 45, m;
    while ((l + 1) < h)
    {
      m = (l + h) / 2;
      if (GameState.atanTable[m] > ratio)
      {
        h = m;
      }
      else
      {
        l = m;
      }
    }

    if ((GameState.atanTable[h] - ratio) < (ratio - GameState.atanTable[l]))
    {
      m = h;
    }
    else
    {
      m = l;
    }

    if (absX > absY)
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
    if (GameState.isAnyKeyPressed())
    {
      // if not in cheat mode
      if (GameState.cheatState == -1)
      {
        // find a sequence whose first key is pressed
        for (int i = 0; i < GameScene.cheatSequences.length; i++)
        {
          if (GameState.isKeyPressed(GameScene.cheatSequences[i][0]))
          {
            // memorize command
            GameState.cheatState = i;
            GameState.cheatIndex++;

            return;
          }
        }
      }
      else if (!GameState.isKeyPressed(GameScene.cheatSequences[GameState.cheatState][GameState.cheatIndex]))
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
                GameState.statCache[6] = -1;
              }
              else
              {
                GameState.statCache[6] = 0;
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
      GameState.ticksSincePress = 0;
    }
    
    GameState.ticksSincePress++;

    // increment time with pressing key
    if (GameState.prevKeys != GameState.keyState)
    {
      GameState.keyHoldTicks = -1;
    }

    if (GameState.prevKeys != 0)
    {
      GameState.keyHoldTicks++;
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
  static void playSound(int channelIndex, int soundIndex, int loops, int volume, int priority)
    throws MediaException
  {
    int playerIndex;

    // empty request
    if (soundIndex < 0)
    {
      return;
    }

    // if sound is not available on phone
    if ((playerIndex = lookupPlayerIndex(soundIndex)) < 0)
    {
      return;
    }

    boolean sameSound =
      ((GameState.playerIds[channelIndex] == playerIndex) && (GameState.playerStatus[channelIndex] == 1));

    // if it is not the same prepared sound
    if (!sameSound)
    {
      // if the channel is playing and the request may not replace it
      if ((GameState.players[channelIndex] != null) &&
        (GameState.players[channelIndex].getState() == Player.STARTED) &&
        ((GameState.playerPriority[channelIndex] < priority) ||
        ((GameState.playerIds[channelIndex] == playerIndex))))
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
    GameState.playerIds[channelIndex] = playerIndex;
    GameState.playerPriority[channelIndex] = priority;
    GameState.playerLoops[channelIndex] = loops;
    GameState.playerVolume[channelIndex] = volume;

    if (!sameSound)
    {
      GameState.playerStatus[channelIndex] = 0;
    }
  }

  /** Stops the player of a channel. */
  static void pauseSound(int channelIndex)
  {
    GameState.playerPriority[channelIndex] = 16;
    GameState.playerCommand[channelIndex] = 3;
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

    int playerIndex = GameState.playerIds[channelIndex];
    GameState.players[channelIndex] = Manager.createPlayer(new ByteArrayInputStream(GameState.soundData[playerIndex]), GameScene.mimeTypeFor(GameState.soundData[playerIndex][0]));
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
            GameState.startPlayer(0);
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
    int slot;

    // for all sound slots
    for (slot = 0; slot < GameState.soundSlots.length; slot++)
    {
      // if is not valid
      if (GameState.soundSlots[slot] == -1)
      {
        continue;
      }

      // skip slot 0 when mask is 4096
      if ((slot == 0) && (stopMask == 4096))
      {
        continue;
      }

      // unpack flags and sound code
      int flags = (GameState.soundSlots[slot] >> 16) & 65535;
      int soundId = GameState.soundSlots[slot] & 255;

      // if flags match the mask, dump sound
      if ((flags & stopMask) != 0)
      {
        // if given sound is active
        int id;
        if (GameState.activeSound == slot)
        {
          // inactive
          GameState.activeSound = -1;
        }

        // release sound
        try
        {
          // remove sound from memory
          if ((id = soundId) >= 0)
          {
            Integer key = new Integer(id);
            int playerIndex = GameScene.lookupPlayerIndex(id);

            // forget it on the channel if it is the current one
            for (int i = 0; i < 1; i++)
            {
              if (GameState.playerIds[0] == playerIndex)
              {
                GameState.playerIds[0] = -1;
              }
            }

            GameState.playerMap.remove(key);
            GameState.soundData[playerIndex] = null;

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
  static void playSlot(int soundSlot)
  {
    int priority, loops, soundId;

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
    loops = (GameState.soundSlots[soundSlot] & 4096) != 0 ? 0 : 1;
    priority = (GameState.soundSlots[soundSlot] >> 8) & 15;
    soundId = GameState.soundSlots[soundSlot] & 255;

    // start playing sound
    try
    {
      // if slot has bit 4096 set
      if (loops == 0)
      {
        // make current active
        GameState.activeSound = soundSlot;
      }

      // if sound is not mapped
      if (soundId == 255)
      {
        return;
      }

      GameState.startSound(0, soundId, loops, 100, priority);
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
