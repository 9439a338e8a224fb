/*
 * Runs the game's loading screen as a queue of numbered operations. updateLoading is called with a
 * phase code. Phase 2 prepares the loading animation and its rate. Each phase 0 call runs the
 * operation at loadStep from loadOps/loadArgs and then advances. Phase 1 repaints the screen
 * regions named in dirtyRegions, as loadFlags selects. Phase 3 releases the loading actor. The
 * operations fill static level state: entity records, scripts, zones, tile layers, sprites, fonts
 * and sound tables, which other game code reads afterwards. Operations 11, 12, 13 and 17 read pack
 * entries without opening a pack, so they rely on a pack left open by an earlier queued step.
 */
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Every field is static, so the instance kept in instance and all the static helpers share one set
 * of loading, level, camera and sound state.
 */
final class Game extends Canvas implements Runnable {
    private static int colorValue = 6074720;
    private static Game instance;
    /**
     * Only index 0 is ever created, by load opcode 5, which also gives it charMap. Opcode 2
     * rebuilds that font's glyph cache.
     */
    static BitmapFont[] fonts;
    private static Actor loadingActor = new Actor();
    /**
     * One tile sprite per map layer, indexed by the layer number that opcodes 3 and 18 take from
     * the top byte of their argument.
     */
    private static BitmapFont[] layerSprites = new BitmapFont[5];
    /**
     * Global sprite table shared by all sprite packs. Opcode 15 loads an entry that spriteNeeded
     * marks while it is still null, and frees and nulls an entry that is no longer marked.
     */
    public static BitmapFont[] sprites = new BitmapFont[104];
    private static BitmapFont backgroundSprite;
    public static int stateValue;
    private static BitmapFont uiSprite;
    public static Actor player;
    public static Actor targetActor;
    private static boolean stateFlag;
    private static int auxValue;
    public static Actor[] actorPool;
    private static int actorCount;
    public static Actor[] mainActors;
    private static byte[] entityStates;
    public static byte[] byteBuffer = new byte[64];
    private static int[] saveData = new int[10];
    private static int selectedIndex;
    private static int sceneCounter;
    private static byte[][][] levelData;
    /**
     * Parallel queue of opcodes and their arguments. loadStep indexes the next entry and
     * loadOpCount is the number of queued entries, which also paces the progress display.
     */
    private static byte[] loadOps = new byte[64];
    private static int[] loadArgs = new int[64];
    private static byte loadOpCount;
    private static byte loadStep;
    /**
     * Bits read here: 1 redraws the background, 4 lets phase 5 turn on bit 1, 8 shows a centred
     * loading animation, 0x10 draws the background sprite, 0x100 draws the HUD, title and overlay
     * image, and 0x10000 animates an actor in the bottom bar.
     */
    private static int loadFlags;
    private static int activeItem = -1;
    /**
     * Zone tables filled by opcode 13, one row per zone. Bounds are pixel rectangles with
     * inclusive right and bottom edges, sizes are columns and rows, and tiles are row-major with
     * -1 for empty cells.
     */
    private static byte[] zoneStates;
    private static short[][] zoneSizes;
    private static short[][] zoneTiles;
    private static short[][] zoneBounds;
    private static boolean altMode;
    static int gameMode;
    static int subMode;
    static int eventCount;
    static int menuIndex;
    static int menuScroll = 0;
    static int[] menuItems;
    private static Actor focusActor;
    private static Actor hoverActor;
    private static int focusIndex = -1;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    /**
     * Opcode 10 clears only indexes 7 to 11 at level start. The lower entries keep their values.
     */
    static int[] levelStats = new int[12];
    private static long frameTime;
    /**
     * Both values are fixed point with 8 fraction bits. progressPos >> 8 is the number of
     * animation frames reached so far, and progressStep is added once per loading step.
     */
    private static int progressStep;
    private static int progressPos;
    private static int loadSeed;
    private static int previousScreen = -1;
    private static boolean drawHud;
    private static boolean loadingActive;
    private static byte[] levelBytes;
    static Graphics graphics;
    static int offsetX;
    static int offsetY;
    public static boolean optionEnabled = false;
    static int keyCode;
    public static int viewX;
    public static int viewY;
    public static int viewSpeed;
    /**
     * Left, top, right and bottom limits for the view. Opcode 10 keeps a start position at least
     * 88 pixels inside horizontally and 97 pixels inside vertically.
     */
    public static int[] cameraBounds = {88, 97, 88, 97};
    public static Actor cameraTarget;
    public static boolean cameraLocked;
    public static int gameFlags = 0;
    /**
     * Bit 1 covers the screen above the bottom bar (rows 0 to 179) and bit 2 covers the bottom bar
     * (rows 180 to 219). A value of 3 marks both for repainting.
     */
    private static int dirtyRegions;
    private static int currentLevel;
    public static int saveSlot;
    static int score;
    public static int timer = 0;
    private static int hudOffset;
    private static int hudY;
    private static int savedMoney;
    private static Image hudImage;
    private static boolean musicMuted;
    private static boolean levelStarted;
    private static boolean playerMissing = false;
    /**
     * Flattened level entity table built by opcode 11. Entity i occupies entityData from
     * entityOffsets[i] up to entityOffsets[i + 1], and its first short is its type.
     */
    private static short[] entityOffsets;
    static short[] entityData;
    private static byte[] entityFlags;
    private static short[] entityIds;
    private static long[] entityTimes;
    static Actor[] entityActors;
    private static short[][] entityRects;
    /**
     * Scratch space for one level record while opcode 11 decodes it. It holds the type at index 0
     * and the remaining shorts after it, at most 24 in total.
     */
    private static short[] recordBuffer = new short[24];
    private static byte[] charMap;
    /**
     * Marks which global sprite indexes the current level uses. Opcode 15 loads or frees entries
     * according to these marks.
     */
    private static boolean[] spriteNeeded = new boolean[104];
    /**
     * For each script, an array of parts. Each part is a raw byte copy ending in two extra bytes
     * that hold, little-endian, the offset of its command list within the part.
     */
    private static byte[][][] scripts;
    private static short[] scriptIds;
    private static short[] scriptStates;
    private static int[][] scriptOffsets;
    private static boolean scriptRunning;
    private static int[][] scriptParams;
    private static int currentScript = -1;
    public static int scriptTimer;
    private static boolean levelComplete;
    private static int scriptStep;
    /**
     * Per-layer tile arrays and their column and row counts. A tile of -1 is empty, the low 14
     * bits pick the frame, and bit 0x8000 marks a blocking tile.
     */
    private static short[][] layerTiles = new short[5][];
    private static short[][] layerSizes = new short[5][2];
    /**
     * Indexed by level number. It names the one layer that opcode 17 skips for that level. Because
     * no layer is numbered -1, the -1 entry means every layer is loaded.
     */
    private static byte[] hiddenLayer = {1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 1, -1};
    static int mapWidth;
    static int mapHeight;
    private static int tileColumns;
    static int tileRows;
    /**
     * Refers to layer 4's tile array, which has tileColumns by tileRows entries. Opcode 17 sets it
     * after all layers are read.
     */
    private static short[] collisionTiles;
    static boolean layersReady;
    private static byte[] saveBytes;
    private static int levelSeed;
    private static boolean soundPaused;
    private static int soundCount;
    /**
     * Per-sound tables sized by soundCount in opcode 23. The channel arrays that follow each hold
     * a single channel.
     */
    private static byte[][] soundData;
    private static int[] soundTypes;
    private static Player[] soundPlayers;
    private static Hashtable soundCache;
    private static Player[] channelPlayers;
    private static int[] channelSounds;
    private static int[] channelLoops;
    private static int[] channelVolumes;
    private static int[] channelPriorities;
    private static int[] channelStates;
    private static int[] channelTimes;
    private static PlayerQueue soundQueue = null;
    static int musicIndex = 0;
    /**
     * Each entry packs a group mask in its upper 16 bits and a sound id in its low byte. -1 marks
     * an unused entry, and opcode 14 skips id 255.
     */
    private static int[] resourceMasks;
    static int currentMusic = -1;
    static byte[] modeFlags = {0, 0, 1};
    static short[] shortTable;
    private static int[] backgroundIds;
    static final int[] specialSpriteIds;
    /**
     * First global sprite index of each sprite pack, in ascending order. Pack p covers indexes
     * from its start up to the next start, the last pack ending at 104, and opcode 15 opens it as
     * pack number p + 2.
     */
    private static int[] spritePackStarts;
    /**
     * Layout codes that decide where phase 1 draws hudImage. A level layout of -1 falls back to
     * the layout of previousScreen.
     */
    private static int[] screenLayouts;
    private static int[] levelLayouts;

    // phase 0: run one loading step, 1: paint, 2: begin, 3: end, 5: enable full clear
    private static void updateLoading(int phase) {
        // Phase 0 does nothing until phase 1 has set loadingActive, so the screen is painted once
        // before the first operation runs.
        if (phase == 0) {
            if (!loadingActive) {
                return;
            }

            // The opcode and argument are read before the operation runs. loadStep only moves at
            // the end, once the operation has finished or thrown.
            byte opcode = loadOps[loadStep];
            int arg = loadArgs[loadStep];
            dirtyRegions |= 2;               // mark bottom region dirty

            // advance the progress animation
            if ((loadFlags & 0x10000) != 0) {
                // The frame count is the whole part of the fixed-point position, and the fraction
                // carries over. Example: with progressStep 384, moving from 384 to 768 gives
                // before = 1 and after = 3, so nextFrame runs twice.
                int before = progressPos >> 8;
                for (int frames = ((progressPos += progressStep) >> 8) - before; frames > 0; frames--) {
                    loadingActor.nextFrame();
                }
                // Actors only tick during loading when the HUD variant of the loading screen is
                // active.
                if (drawHud) {
                    Actor.tick();
                }
            }

            // wait while input is pending
            if (hasPendingInput() && !isKeyDown(65568)) {
                return;
            }

            // An exception from any operation is swallowed and loadStep still advances, so a
            // failing step is skipped rather than retried.
            try {
                switch (opcode) {
                    case 0:
                        releaseResources();
                        break;

                    case 1:
                        openPackByIndex(arg);
                        break;

                    case 2:  // reset font
                        // The cache is switched off and cleared before being rebuilt in palette 8,
                        // so glyphs cached in another palette are dropped.
                        fonts[0].cacheEnabled = false;
                        fonts[0].resetCache();
                        fonts[0].buildCache(8, 0, -1, -1);
                        break;

                    case 3: {
                        // arg carries the layer in bits 24 and up and the palette in bits 16 to
                        // 23. Example: 0x01030000 caches layer 1's tiles in palette 3.
                        int layer = arg >> 24;
                        int palette = arg >> 16 & 0xff;
                        layerSprites[layer].setPalette(palette);
                        int tileCount;
                        // A layer with no tiles caches nothing, but its sprite data is still freed
                        // below.
                        if (layerTiles[layer] == null) {
                            tileCount = 0;
                        } else {
                            tileCount = layerTiles[layer].length;
                        }
                        for (int i = 0; i < tileCount; i++) {
                            short tile;
                            if ((tile = layerTiles[layer][i]) != -1) {
                                // Masking with 0x3fff removes flag bits such as the 0x8000
                                // blocking mark before the frame number is used.
                                layerSprites[layer].cacheFrames(palette, tile & 0x3fff);
                                if (currentLevel == 10 && layer == 0) {
                                    layerSprites[layer].cacheFrames(2, tile & 0x3fff);
                                }
                            }
                        }
                        // Raw data is freed once every used frame is cached. This step therefore
                        // needs opcodes 17 and 18 to have filled layerTiles and layerSprites
                        // first.
                        layerSprites[layer].freeData();
                        break;
                    }

                    case 4:
                        loadResources(arg);
                        break;

                    case 5:  // load the font and its character map
                        try {
                            fonts = new BitmapFont[1];
                            // The map array is allocated once and refilled on each run.
                            if (charMap == null) {
                                charMap = new byte[256];
                            }
                            byte[] chars = getStringBytes(67);
                            int length = chars.length;
                            // Each byte value maps to -1 (no glyph) unless it appears in the
                            // character string, in which case it maps to its position there. If a
                            // byte appears twice, the later position wins.
                            for (int i = 0; i < 256; i++) {
                                charMap[i] = -1;
                            }
                            for (int i = 0; i < length; i++) {
                                byte ch = chars[i];
                                charMap[ch & 0xff] = (byte) i;
                            }
                            openPack("/0");
                            // The font comes from pack "/0", which is opened and closed around the
                            // read so that no pack stays open.
                            fonts[0] = loadSprite(0, true, true, 8);
                            closePack();
                            fonts[0].fontMode = 1;
                            fonts[0].charMap = charMap;
                            fonts[0].initialize();
                            fonts[0].resetSpacing(-1);
                            // Lines are spaced 3 pixels further apart than the font's own line
                            // height.
                            fonts[0].setLineHeight(fonts[0].getLineHeight() + 3);
                            break;
                        } catch (Exception ignored) {
                            break;
                        }

                    case 6: {
                        // Clears the target and camera links held in Actor before new actors
                        // exist.
                        Actor.barPositions = 0;
                        Actor.cameraX = null;
                        Actor.cameraY = 0;
                        targetActor = null;
                        Actor.lastTargetId = -1;
                        Actor.lastTargetType = -1;
                        Actor.targetLocked = false;
                        // Taken before the loops, so main actors are created only when no player
                        // existed before this step. Otherwise mainActors keeps its earlier actors.
                        playerMissing = player == null;
                        for (int i = 0; i < entityActors.length; i++) {
                            entityActors[i] = null;
                        }
                        for (int i = 0; i < entityRects.length; i++) {
                            resetEntity(i);
                        }
                        int entity = 0;
                        int created = 0;
                        // entityOffsets ends with the end position of entityData, so it has one
                        // more entry than there are entities and each length is the difference of
                        // two neighbours.
                        int last = entityOffsets.length - 1;
                        if (mainActors == null) {
                            mainActors = new Actor[2];
                        }
                        for (; entity < last; entity++) {
                            short offset = entityOffsets[entity];  // start of the entity in entityData
                            int length = entityOffsets[entity + 1] - entityOffsets[entity];
                            // Only records whose type gives frame value 5 equal to zero become
                            // main actors, in record order.
                            if (Actor.frameValueAt(entityData[offset], 5) == 0 && playerMissing) {
                                mainActors[created++] = new Actor(entityData, length, offset, entity);
                            }
                        }
                        // The first created actor becomes the player. If none were created, player
                        // takes whatever is already stored in slot 0.
                        player = mainActors[0];
                        break;
                    }

                    case 7:
                        // Seed taken from the current frame time.
                        levelSeed = (int) frameTime;
                        // The pool of 128 actors is allocated once and reused by later loads. Only
                        // actorCount is reset.
                        if (actorPool == null) {
                            actorPool = new Actor[128];
                            for (int i = 0; i < actorPool.length; i++) {
                                actorPool[i] = new Actor();
                            }
                        }
                        actorCount = 0;
                        createBackBuffer();
                        break;

                    case 8:
                        GameSettings.init(GloftSHKP.midlet, GloftSHKP.display, 176, 220);
                        break;

                    case 9: {
                        // levelData entries sit two places above the level number. Example: level
                        // 3 reads archive index 5 into levelData[5].
                        int index = currentLevel + 2;
                        levelData[index] = readArchive(index, 0);
                        break;
                    }

                    case 10: {
                        // Starts the level: it resets the scene, HUD, timers and selection, then
                        // restores the stats from the save data.
                        resetScene();
                        savedMoney = saveData[0];
                        focusActor = null;
                        hoverActor = null;
                        focusIndex = -1;
                        timer = 0;
                        eventCount = 0;
                        reset();
                        refreshHud(false);
                        restartGame();
                        setTextValues(-1, -1);
                        hudY = 110;
                        hudOffset = 0;
                        selectedIndex = -1;
                        // values from the save data of the current slot
                        setStat(8, saveBytes[5 + (saveSlot - 1) * 62], false);
                        setStat(5, saveBytes[6 + (saveSlot - 1) * 62], false);
                        setStat(1, getSaveValue(saveSlot), false);
                        setStat(3, saveData[8], false);
                        setStat(0, saveBytes[4 + (saveSlot - 1) * 62], false);
                        sceneCounter = 0;
                        levelStats[7] = 0;
                        levelStats[8] = 0;
                        levelStats[9] = 0;
                        levelStats[10] = 0;
                        levelStats[11] = 0;
                        activeItem = -1;
                        levelStarted = true;
                        // Only the first actorCount pool actors are reset. Opcode 7 sets
                        // actorCount to 0, so after that step this loop resets none.
                        for (int i = 0; i < actorCount; i++) {
                            if (actorPool[i] != null) {
                                actorPool[i].reset();
                            }
                        }
                        for (int i = 0; i < 2; i++) {
                            if (mainActors[i] != null) {
                                mainActors[i].reset();
                            }
                        }
                        Actor.resetAll();
                        short startId;
                        // altMode takes the start id from attribute 4 instead of attribute 0.
                        if (!altMode) {
                            startId = player.getAttribute(0);
                        } else {
                            startId = player.getAttribute(4);
                        }
                        int scriptIndex;
                        // A start id that matches a script resets that script's slot and sets
                        // levelComplete. With no match (index -1), the player's event is cleared
                        // instead.
                        if ((scriptIndex = indexOfId(startId)) != -1) {
                            resetSlot(scriptIndex);
                            levelComplete = true;
                        } else {
                            player.clearEvent();
                        }
                        short startX = player.getAttribute(1);
                        short startY = player.getAttribute(2);
                        // A start coordinate of -1 on either axis keeps the previous view.
                        // Otherwise each coordinate goes through clamp with limits 88 and 97
                        // pixels inside cameraBounds.
                        if (startX != -1 && startY != -1) {
                            viewX = clamp(startX, cameraBounds[0] + 88, cameraBounds[2] - 88);
                            viewY = clamp(startY, cameraBounds[1] + 97, cameraBounds[3] - 97);
                        }
                        Actor.lastCaught = 0;
                        Actor.clearBestTarget();
                        // Pre-loads cells 0 to 4 of the HUD sprite so that the HUD is ready when
                        // play begins.
                        BitmapFont hud = getSprite(1, 2);
                        hud.preloadCells(0, 4);
                        Actor.initLists();
                        break;
                    }

                    // level entities
                    case 11: {
                        // Entry 15 of the open pack holds the level records. Each record is a
                        // length byte counting its shorts, the type included, followed by that
                        // many little-endian shorts.
                        levelBytes = readPackEntry(15);
                        // each record: length in shorts, then the shorts; the first one is the type
                        byte recordLength;
                        // First pass: it only marks the sprites to load. The increment uses the
                        // length read inside the body and skips length times 2 bytes counted from
                        // the type.
                        for (int pos = 0; pos < levelBytes.length; pos += recordLength << 1) {
                            recordLength = levelBytes[pos++];
                            // The low byte is masked and the high byte is left signed, so the
                            // short keeps its sign.
                            short type = (short) ((levelBytes[pos] & 0xff) + (levelBytes[pos + 1] << 8));
                            // Types 2000, 2001 and 2002 are geometry records with no sprite.
                            if (type != 2001 && type != 2000 && type != 2002) {
                                // Types 83, 84, 2 and 82 carry an explicit sprite id. Other types
                                // take the sprite index and its second markLoaded argument from
                                // their frame values, and type 15 uses specialSpriteIds[0].
                                if (type != 83 && type != 84 && type != 2 && type != 82) {
                                    int spriteIndex;
                                    if (type == 15) {
                                        spriteIndex = specialSpriteIds[0];
                                    } else {
                                        spriteIndex = Actor.frameValueAt(type, 2);
                                    }
                                    if (spriteIndex >= 0) {
                                        markLoaded(spriteIndex, Actor.frameValueAt(type, 3));
                                    }
                                } else {
                                    // The id sits 14 bytes plus two per typeCode past the type's
                                    // first byte. Example: typeCode 1 puts it at bytes 16 and 17,
                                    // which is short 8 of the record.
                                    int valuePos = pos + 14 + (Actor.typeCode(type) << 1);
                                    short spriteId = (short) ((levelBytes[valuePos] & 0xff) + (levelBytes[valuePos + 1] << 8));
                                    if (type == 2) {
                                        short mode;
                                        // For type 2, the short just before the sprite id selects
                                        // which Actor field receives the id: mode 4 fills
                                        // specialSpriteId, and any other mode fills
                                        // defaultSpriteId.
                                        if ((mode = (short) ((levelBytes[valuePos - 2] & 0xff) + (levelBytes[valuePos - 1] << 8))) == 4) {
                                            Actor.specialSpriteId = spriteId;
                                        } else {
                                            Actor.defaultSpriteId = spriteId;
                                        }
                                    }
                                    if (spriteId >= 0) {
                                        // Converts a global id to a pack and a local index.
                                        // Example: starts {0, 30, 60} and id 45 stop at pack 2,
                                        // giving markLoaded(15, 3). An id at or beyond the last
                                        // start matches no pack and is not marked.
                                        for (int pack = 0; pack < spritePackStarts.length; pack++) {
                                            if (spriteId < spritePackStarts[pack]) {
                                                markLoaded(spriteId - spritePackStarts[pack - 1], pack + 2 - 1);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The geometry tables are cleared here, because the second pass below adds
                        // every shape, node and tile record to them again.
                        Actor.resetShapeTable();
                        Actor.resetPathCount();
                        Actor.resetTileTable();
                        areaX = 0;
                        areaY = 0;
                        areaWidth = 0;
                        areaHeight = 0;
                        int pos = 0;
                        int entityTotal = 0;
                        int dataLength = 0;
                        // Second pass: it hands geometry records to Actor and counts non-geometry
                        // entities and their total shorts, which size the tables below.
                        while (pos < levelBytes.length) {
                            byte length = levelBytes[pos++];
                            short type = (short) ((levelBytes[pos++] & 0xff) + (levelBytes[pos++] << 8));
                            recordBuffer[0] = type;
                            if (type != 2001 && type != 2000 && type != 2002) {
                                for (int i = 1; i < length; i++) {
                                    recordBuffer[i] = (short) ((levelBytes[pos++] & 0xff) + (levelBytes[pos++] << 8));
                                }
                                entityTotal++;
                                dataLength += length;
                                // Type 2 passes its ninth short to applyEvent, and every other
                                // entity passes 0.
                                if (type == 2) {
                                    applyEvent(type, recordBuffer[8]);
                                    continue;
                                }
                                applyEvent(type, 0);
                                continue;
                            }
                            for (int i = 1; i < length; i++) {
                                recordBuffer[i] = (short) ((levelBytes[pos++] & 0xff) + (levelBytes[pos++] << 8));
                            }
                            if (type == 2001) {
                                Actor.addShape(recordBuffer[2], recordBuffer[3], recordBuffer[4], recordBuffer[5], recordBuffer[6], recordBuffer[1]);
                                continue;
                            }
                            if (type == 2000) {
                                Actor.addNode(recordBuffer[2], recordBuffer[3], recordBuffer[4], recordBuffer[5], recordBuffer[1]);
                                continue;
                            }
                            if (type == 2002) {
                                Actor.addTile(recordBuffer[2], recordBuffer[3], recordBuffer[4], recordBuffer[5], recordBuffer[6], recordBuffer[7], recordBuffer[8], recordBuffer[9], recordBuffer[10], recordBuffer[1]);
                            }
                        }
                        // All per-entity arrays are sized from the counts found in the second
                        // pass.
                        entityFlags = new byte[entityTotal];
                        entityOffsets = new short[entityTotal + 1];
                        entityData = new short[dataLength];
                        entityStates = new byte[entityTotal];
                        entityIds = new short[entityTotal];
                        entityTimes = new long[entityTotal];
                        for (int i = 0; i < entityTotal; i++) {
                            // -1 marks an entity with no recorded time.
                            entityTimes[i] = -1L;
                        }
                        int readPos = 0;
                        int entity = 0;
                        int writePos = 0;
                        entityActors = new Actor[entityTotal];
                        entityRects = new short[entityTotal][4];
                        // Third pass: it copies each entity record into entityData and skips
                        // geometry records.
                        while (readPos < levelBytes.length) {
                            byte length = levelBytes[readPos++];
                            short type;
                            if ((type = (short) ((levelBytes[readPos++] & 0xff) + (levelBytes[readPos++] << 8))) != 2001 && type != 2000
                                    && type != 2002) {
                                entityOffsets[entity] = (short) writePos;
                                entityData[writePos++] = type;
                                for (int i = 1; i < length; i++) {
                                    entityData[writePos++] = (short) ((levelBytes[readPos++] & 0xff) + (levelBytes[readPos++] << 8));
                                }
                                // An entity's id is the short after its type.
                                entityIds[entity] = entityData[entityOffsets[entity] + 1];
                                entity++;
                                continue;
                            }
                            // The type was already consumed, so the remaining (length - 1) shorts
                            // are skipped. Example: length 7 skips 12 bytes.
                            readPos += length - 1 << 1;
                        }
                        // Writes the final end offset that lets opcode 6 work out the last
                        // entity's length.
                        entityOffsets[entity] = (short) writePos;
                        // The raw bytes are released once they have been copied.
                        levelBytes = null;
                        break;
                    }

                    // scripts
                    case 12: {
                        // Script data from pack entry 16. It is a signed count byte, then per
                        // script a little-endian id, a part count byte and two skipped bytes.
                        byte[] data = readPackEntry(16);
                        scriptTimer = 0;
                        currentScript = -1;
                        int pos = 0;
                        short scriptTotal = (short) data[pos++];
                        scripts = new byte[scriptTotal][][];
                        scriptIds = new short[scriptTotal];
                        scriptOffsets = new int[scriptTotal][];
                        scriptParams = new int[scriptTotal][];
                        for (int script = 0; script < scriptTotal; script++) {
                            scriptIds[script] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            pos += 2;
                            byte partCount = data[pos++];
                            pos += 2;
                            scripts[script] = new byte[partCount][];
                            scriptOffsets[script] = new int[partCount];
                            scriptParams[script] = new int[partCount];
                            for (int part = 0; part < partCount; part++) {
                                // A part starts with a type byte and one skipped byte. Type 2 adds
                                // a 2-byte parameter, and a 2-byte command count follows.
                                int start = pos;
                                byte partType = data[pos++];
                                pos++;
                                switch (partType) {
                                    case 2: {
                                        int param = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                        scriptParams[script][part] = param;
                                        pos += 2;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                short commandCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                pos += 2;
                                int commandsStart = pos;
                                // Each command is two skipped bytes, an action count byte and the
                                // actions. Parsing only measures sizes here, so that the part can
                                // be copied whole.
                                for (int command = 0; command < commandCount; command++) {
                                    pos += 2;
                                    byte actionCount = data[pos++];
                                    for (int action = 0; action < actionCount; action++) {
                                        int code;
                                        // Action codes of 100 and above take their operand size
                                        // from lookupTable. Lower codes use the fixed sizes below,
                                        // and unlisted codes have no operands.
                                        if ((code = data[pos++] & 0xff) >= 100) {
                                            pos += lookupTable(code);
                                        } else {
                                            // skip the operands of the action
                                            switch (code) {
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
                                                    // Sizes grow by two bytes per code, plus two. Code
                                                    // 34 skips 4 bytes, 35 skips 6 and 36 skips 8.
                                                    pos += ((code - 34) % 3 + 1 << 1) + 2;
                                                    break;
                                                case 37:
                                                case 38:
                                                case 39:
                                                    // Code 37 skips 2 bytes, 38 skips 4 and 39 skips 6.
                                                    pos += (code - 34) % 3 + 1 << 1;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                                int length = pos - start;
                                // The copy gets two extra bytes that hold the command-list offset,
                                // low byte first.
                                scripts[script][part] = new byte[length + 2];
                                scriptOffsets[script][part] = commandsStart - start;
                                System.arraycopy(data, start, scripts[script][part], 0, length);
                                scripts[script][part][length] = (byte) scriptOffsets[script][part];
                                scripts[script][part][length + 1] = (byte) (scriptOffsets[script][part] >> 8);
                            }
                        }
                        scriptStates = new short[scriptTotal];
                        scriptRunning = false;
                        for (int i = 0; i < scriptStates.length; i++) {
                            // -1 marks a script that has not started.
                            scriptStates[i] = -1;
                        }
                        scriptStep = 0;
                        // Reads the offsets back from each part's last two bytes. This gives the
                        // same values as the offsets set above.
                        for (int script = 0; script < scriptIds.length; script++) {
                            byte[][] parts = scripts[script];
                            for (int part = 0; part < parts.length; part++) {
                                byte[] bytes = parts[part];
                                scriptOffsets[script][part] = (bytes[bytes.length - 2] & 0xff) + ((bytes[bytes.length - 1] & 0xff) << 8);
                            }
                        }
                        break;
                    }

                    // zones
                    case 13: {
                        byte[] data;
                        // Zones are optional. When entry 17 is missing, the zone tables keep their
                        // earlier contents.
                        if ((data = readPackEntry(17)) != null) {
                            int pos = 0;
                            byte zoneCount = data[pos++];
                            zoneStates = new byte[zoneCount];
                            zoneBounds = new short[zoneCount][4];
                            zoneSizes = new short[zoneCount][2];
                            zoneTiles = new short[zoneCount][];
                            for (int zone = 0; zone < zoneCount; zone++) {
                                zoneStates[zone] = 0;
                                // Zone positions and sizes are in 16-pixel tiles, and bounds are
                                // stored inclusive in pixels. Example: left 2 with width 3 gives x
                                // from 32 to 64.
                                int left = readShort(data, pos);
                                int top = readShort(data, pos + 2);
                                zoneBounds[zone][0] = (short) (left << 4);
                                zoneBounds[zone][1] = (short) (top << 4);
                                zoneBounds[zone][2] = (short) (left + (data[pos + 4] & 0xff) - 1 << 4);
                                zoneBounds[zone][3] = (short) (top + (data[pos + 5] & 0xff) - 1 << 4);
                                pos += 6;
                                // After six header bytes come the column and row counts, then
                                // columns times rows little-endian tile shorts in row-major order.
                                int columns = data[pos] & 0xff;
                                int rows = data[pos + 1] & 0xff;
                                pos += 2;
                                zoneSizes[zone][0] = (short) columns;
                                zoneSizes[zone][1] = (short) rows;
                                zoneTiles[zone] = new short[columns * rows];
                                int tile = 0;
                                for (int row = 0; row < rows; row++) {
                                    for (int column = 0; column < columns; column++) {
                                        int value = readShort(data, pos);
                                        pos += 2;
                                        // 0xFFFF marks an empty zone cell.
                                        if ((value & 0xffff) == 65535) {
                                            zoneTiles[zone][tile++] = -1;
                                        } else {
                                            zoneTiles[zone][tile++] = (short) value;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }

                    case 14:
                        try {
                            // Sound pack "/32" is kept open while matching entries are played. Any
                            // failure ends the step silently.
                            openPack("/32");
                            for (int i = 0; i < resourceMasks.length; i++) {
                                if (resourceMasks[i] != -1) {
                                    int group = resourceMasks[i] >> 16 & 0xffff;
                                    int id = resourceMasks[i] & 0xff;
                                    // An entry plays when its group mask shares a bit with arg.
                                    // Example: arg 2 plays entries whose group has bit 1 set.
                                    if ((group & arg) != 0 && id != 255) {
                                        playSound(id);
                                    }
                                }
                            }
                            closePack();
                            break;
                        } catch (Exception ignored) {
                            break;
                        }

                    // load the sprites needed by the level, free the others
                    case 15: {
                        // Runs before loading so that later sprite marks start from a known state.
                        clearUnused();
                        int index = 0;
                        for (int pack = 0; pack < spritePackStarts.length; pack++) {
                            boolean packOpened = false;
                            int end;
                            if (pack < spritePackStarts.length - 1) {
                                end = spritePackStarts[pack + 1];
                            } else {
                                end = 104;
                            }
                            // index continues from the previous pack, so each pack only scans its
                            // own range of the 104 global sprites.
                            for (; index < end; index++) {
                                if (spriteNeeded[index] && sprites[index] == null) {
                                    try {
                                        // A pack is opened only when one of its sprites actually
                                        // needs loading.
                                        if (!packOpened) {
                                            openPackByIndex(pack + 2);
                                            packOpened = true;
                                        }
                                        // Entries in a pack are numbered by the sprite's local
                                        // index.
                                        byte[] data = readPackEntry(index - spritePackStarts[pack]);
                                        sprites[index] = new BitmapFont();
                                        sprites[index].load(data, 0);
                                        BitmapFont sprite = sprites[index];
                                        // A sprite with neither flag set takes its image from the
                                        // entry after its own. The 0x20000000 bit is then set so
                                        // that this later check sees it.
                                        if ((sprite.flags & 0x1000000) == 0 && (sprite.flags & 0x20000000) == 0) {
                                            sprite.flags |= 0x20000000;
                                            byte[] imageData = readPackEntry(index - spritePackStarts[pack] + 1);
                                            sprite.images = new Image[1][1];
                                            sprite.images[0][0] = Image.createImage(imageData, 0, imageData.length);
                                        }
                                        short flags;
                                        // spriteFlags bits used here: 0x200 adds faded palettes,
                                        // 0x100 copies alpha from the last palette, bits 0 to 3
                                        // choose palettes to cache, 0x80 marks the cache as built,
                                        // 0x10 frees data and 0x40 disables the cache.
                                        if (((flags = spriteFlags[index]) & 0x200) != 0) {
                                            // add three palettes with reduced alpha
                                            int[] alphas = {1073741824, 1610612736, Integer.MIN_VALUE};
                                            int[] basePalette = sprite.palettes[0];
                                            sprite.paletteCount = 4;
                                            sprite.palettes = new int[sprite.paletteCount][];
                                            sprite.palettes[0] = basePalette;
                                            for (int p = 1; p < sprite.paletteCount; p++) {
                                                sprite.palettes[p] = new int[basePalette.length];
                                                for (int c = 0; c < basePalette.length; c++) {
                                                    // Only nearly opaque colours, with alpha of 240 or
                                                    // more, get the new alpha from alphas. Other colours
                                                    // are copied unchanged.
                                                    if (basePalette[c] >>> 24 >= 240) {
                                                        sprite.palettes[p][c] = basePalette[c] & 0xffffff | alphas[p - 1];
                                                    } else {
                                                        sprite.palettes[p][c] = basePalette[c];
                                                    }
                                                }
                                            }
                                        }
                                        if ((flags & 0x100) != 0) {
                                            // the last palette holds the alpha of the others
                                            int alphaPalette = sprite.paletteCount - 1;
                                            sprite.hasAlpha = true;
                                            for (int p = 0; p < sprite.paletteCount - 1; p++) {
                                                for (int c = 0; c < sprite.palettes[p].length; c++) {
                                                    sprite.palettes[p][c] = sprite.palettes[p][c] & 0xffffff
                                                            | (sprite.palettes[alphaPalette][c] & 0xff) << 24;
                                                }
                                            }
                                        }
                                        // Caches are built only once per sprite index, because
                                        // setting 0x80 makes later loads skip this block.
                                        if (flags != 0 && (flags & 0x80) == 0) {
                                            for (int p = 0; p < 4; p++) {
                                                if ((flags & 1 << p) != 0) {
                                                    sprites[index].buildCache(p, 0, -1, -1);
                                                    spriteFlags[index] |= 0x80;
                                                }
                                            }
                                            if ((flags & 0x10) != 0) {
                                                sprites[index].freeData();
                                            } else if ((flags & 0x40) != 0) {
                                                sprites[index].cacheEnabled = false;
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                } else if (!spriteNeeded[index] && sprites[index] != null) {
                                    // An unneeded sprite is freed and its entity flag 128 cleared,
                                    // so that entities stop relying on it.
                                    sprites[index].freeData();
                                    sprites[index] = null;
                                    clearEntityFlag(index, 128);
                                }
                            }
                            // The close runs after every pack, whether or not it was opened.
                            // Errors are ignored.
                            try {
                                closePack();
                            } catch (Exception ignored) {
                            }
                        }
                        // The needed-sprite marks are cleared once loading is done.
                        clearLoadedMarks();
                        break;
                    }

                    case 16:
                        // Both sprites are loaded once and kept across later loads.
                        if (backgroundSprite == null) {
                            backgroundSprite = loadSprite(backgroundIds[0], false, true, 0);
                        }
                        if (uiSprite == null) {
                            uiSprite = loadSprite(6, true, false, 0);
                        }
                        break;

                    // map layers
                    case 17: {
                        // Layer L reads entry 3L for tile indexes, entry 3L+1 for the size and
                        // value table, and entry 3L+2 for blocking bytes. Example: layer 2 uses
                        // entries 6, 7 and 8.
                        int level = currentLevel;
                        mapWidth = 0;
                        mapHeight = 0;
                        for (int layer = 0; layer < 5; layer++) {
                            if (hiddenLayer[level] != layer) {
                                int entry = 0 + layer * 3;
                                layerSizes[layer][0] = 0;
                                layerSizes[layer][1] = 0;
                                byte[] tileIndexes;
                                if ((tileIndexes = readPackEntry(entry)) == null) {
                                    layerTiles[layer] = null;
                                } else {
                                    seekPackEntry(entry + 1);
                                    short width = layerSizes[layer][0] = (short) readPackShort();
                                    short height = layerSizes[layer][1] = (short) readPackShort();
                                    // The count byte gives the number of table values, and each
                                    // value takes two bytes.
                                    byte[] tileValues = new byte[readPackByte() << 1];
                                    readFully(tileValues, 0, tileValues.length);
                                    closePack();
                                    layerTiles[layer] = new short[width * height];
                                    for (int i = 0; i < layerTiles[layer].length; i++) {
                                        // Each tile byte indexes a table of little-endian shorts.
                                        // Example: index 5 reads bytes 10 and 11.
                                        int valuePos = (tileIndexes[i] & 0xff) << 1;
                                        layerTiles[layer][i] = (short) ((tileValues[valuePos] & 0xff) + ((tileValues[valuePos + 1] & 0xff) << 8));
                                    }
                                    byte[] blocking = readPackEntry(entry + 2);
                                    for (int i = 0; i < layerTiles[layer].length; i++) {
                                        // A nonzero blocking byte sets bit 0x8000 on the tile.
                                        if (blocking[i] != 0) {
                                            layerTiles[layer][i] |= 0x8000;
                                        }
                                    }
                                }
                                // The map size is the largest layer size in pixels, using 16-pixel
                                // tiles.
                                int layerWidth = layerSizes[layer][0] << 4;
                                int layerHeight = layerSizes[layer][1] << 4;
                                if (mapWidth < layerWidth) {
                                    mapWidth = layerWidth;
                                }
                                if (mapHeight < layerHeight) {
                                    mapHeight = layerHeight;
                                }
                                // For flagged levels, layer 4's tiles are dropped after its size
                                // has counted toward the map size.
                                if (isFlagged(level) && layer == 4) {
                                    layerTiles[layer] = null;
                                }
                            }
                        }
                        // Layer 4 serves as the collision layer.
                        tileColumns = layerSizes[4][0];
                        tileRows = layerSizes[4][1];
                        collisionTiles = layerTiles[4];
                        closePack();
                        break;
                    }

                    case 18: {
                        // arg carries the layer in its top byte, the palette in bits 16 to 23 and
                        // the sprite id in its low 16 bits. A layer sprite that already exists is
                        // kept.
                        int layer = arg >> 24;
                        int spriteId = arg & 0xffff;
                        int palette = arg >> 16 & 0xff;
                        if (layerSprites[layer] == null) {
                            layerSprites[layer] = loadSprite(spriteId, false, true, palette);
                            layerSprites[layer].setPalette(palette);
                        }
                        break;
                    }

                    case 19:
                        loadRecord();
                        break;

                    case 21:
                        // When music is not muted, all players are closed and music slot 0 starts
                        // again.
                        if (!musicMuted) {
                            closePlayers(-1);
                            currentMusic = -1;
                            playSlot(0);
                        }
                        break;

                    case 22:
                        cleanLayerArrays();
                        break;

                    case 23:  // sound setup
                        // Starts a new queue thread each time this step runs, and sets up one
                        // channel and 39 sound slots.
                        soundQueue = new PlayerQueue();
                        new Thread(soundQueue).start();
                        channelPlayers = new Player[1];
                        channelSounds = new int[1];
                        channelLoops = new int[1];
                        channelVolumes = new int[1];
                        channelPriorities = new int[1];
                        channelStates = new int[1];
                        channelTimes = new int[1];
                        soundCount = 39;
                        soundCache = new Hashtable<>(soundCount);
                        soundData = new byte[soundCount][];
                        soundPlayers = new Player[soundCount];
                        soundTypes = new int[soundCount];
                        soundPaused = false;
                        break;

                    case 24:
                        resetTextState();
                        break;

                    case 25:
                        runEvent(arg);
                        break;

                    case 26:
                        try {
                            closePack();
                            break;
                        } catch (Exception ignored) {
                            break;
                        }

                    case 27:
                        // Resets the display before the event, unlike opcode 25.
                        resetDisplay();
                        runEvent(arg);
                        break;

                    default:
                        break;
                }
            } catch (Exception ignored) {
            }

            // The step advances even when the operation failed.
            loadStep++;
            if (hasPendingInput()) {
                // Pending input marks both screen regions for repainting.
                dirtyRegions = 3;
                return;
            }
        } else if (phase == 1) {
            loadingActive = true;
            // Full screen is 176 by 220 pixels.
            graphics.setClip(0, 0, 176, 220);

            if ((loadFlags & 8) != 0) {
                setDrawMode(0);
                loadingActor.paint(false);
            }

            if ((loadFlags & 0x10) != 0 && backgroundSprite != null) {
                backgroundSprite.setPalette(0);
                backgroundSprite.drawCharParts(graphics, 0, 88, 110, 0, 0, 0);
                backgroundSprite.drawCharParts(graphics, 1, 88, 110, 0, 0, 0);
            }

            if ((loadFlags & 1) != 0) {
                if ((dirtyRegions & 1) != 0) {
                    graphics.setClip(0, 0, 176, 180);  // area above the bottom bar

                    if (!altMode && backgroundSprite != null) {
                        backgroundSprite.setPalette(1);
                        backgroundSprite.drawCharParts(graphics, 0, 88, 110, 0, 0, 0);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                    }

                    if (!altMode && (loadFlags & 0x100) != 0) {
                        // A level layout of -1 uses the previous screen's layout. Layouts below 8
                        // draw the overlay at y 120, and others draw it clipped to rows 40 to 179.
                        int layout = levelLayouts[currentLevel] == -1 ? screenLayouts[previousScreen] : levelLayouts[currentLevel];
                        if (layout < 8) {
                            graphics.drawImage(hudImage, 0, 120, 0);
                        } else {
                            graphics.setClip(0, 40, 176, 140);
                            graphics.drawImage(hudImage, 0, 40, 0);
                        }
                    }
                }

                if ((dirtyRegions & 2) != 0) {
                    graphics.setClip(0, 180, 176, 40);  // bottom bar

                    if (!altMode && backgroundSprite != null) {
                        backgroundSprite.setPalette(1);
                        backgroundSprite.drawCharParts(graphics, 0, 88, 110, 0, 0, 0);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                    }

                    // In the bottom bar, only the overlay's top 15 rows are shown, and only for
                    // layouts below 8.
                    if (!altMode && (loadFlags & 0x100) != 0
                            && (levelLayouts[currentLevel] == -1 ? screenLayouts[previousScreen] : levelLayouts[currentLevel]) < 8) {
                        graphics.setClip(0, 180, 176, 15);
                        graphics.drawImage(hudImage, 0, 180, 0);
                    }
                }
            } else if ((loadFlags & 2) != 0 && (loadFlags & 1) != 0) {
                drawGradientBand(graphics, 0, 0, 176, 220, -16777216, -16777216, false, false);
            }

            graphics.setClip(0, 0, 176, 220);

            if ((loadFlags & 0x100) != 0) {
                if ((dirtyRegions & 1) != 0 && !altMode) {
                    // The level title string is chosen by adding currentLevel to a base string id.
                    BitmapFont hud = getSprite(1, 2);
                    hud.drawCharParts(graphics, 41, 0, 4, 0, 0, 0);
                    fonts[0].setPalette(6);
                    fonts[0].drawString(graphics, getStringBytes(65646 + currentLevel), 88, 9, 17);

                    if (drawHud) {
                        drawItems();
                    }
                } else if ((dirtyRegions & 1) != 0 && altMode && currentLevel == 6) {
                    fonts[0].setPalette(6);
                }
            }

            if ((dirtyRegions & 2) != 0) {
                // Pending input shows a prompt. Otherwise the animated actor is shown if bit
                // 0x10000 is set, and otherwise a progress bar unless loadFlags is exactly 4.
                if (hasPendingInput()) {
                    BitmapFont hud = getSprite(1, 2);
                    hud.drawCharParts(graphics, 3, 0, 208, 0, 0, 0);
                    drawSprite(6, 88, 215, 3, 0, 0, 6);
                } else if ((loadFlags & 0x10000) != 0) {
                    BitmapFont hud = getSprite(1, 2);
                    hud.drawCharParts(graphics, 3, 0, 208, 0, 0, 0);
                    loadingActor.sprite.drawGlyph(graphics, 1, 0, 18, 207, 0, 0, 0);
                    loadingActor.paint(false);
                } else if (loadFlags != 4) {
                    // The bar runs from 0 to loadOpCount - 1 with loadStep as its value.
                    drawProgressBar(15, 195, 146, 5, loadOpCount - 1, loadStep, 16711680, 16777215);
                }
            }

            // Both regions stay marked, so the next paint redraws the whole screen.
            dirtyRegions = 3;
            return;
        } else if (phase == 2) {
            // Operations wait until phase 1 has painted once, and the queue restarts at step 0.
            loadingActive = false;
            Actor.updateAll();
            loadStep = 0;
            if ((loadFlags & 0x10000) != 0) {
                try {
                    openPack("/1");
                    loadingActor.sprite = loadSprite(3, true, false, 0);
                    closePack();
                } catch (Exception ignored) {
                }

                loadingActor.setSequence(0);
                loadingActor.placeAt(18, 207);
                int partCount = loadingActor.sprite.getPartCount(loadingActor.anim);
                // Spreads the animation's parts over the queued steps. Example: 12 parts and 8
                // operations give 384, or 1.5 frames per step. loadOpCount has to be set before
                // this phase.
                progressStep = (partCount << 8) / loadOpCount;
                progressPos = 0;
            }

            // The centred animation uses sprite 1 only when no loading sprite is already set.
            if ((loadFlags & 8) != 0) {
                try {
                    if (loadingActor.sprite == null) {
                        openPack("/1");
                        loadingActor.sprite = loadSprite(1, true, false, 0);
                        closePack();
                    }
                } catch (Exception ignored) {
                }

                loadingActor.setSequence(0);
                loadingActor.placeAt(88, 110);
            }

            // The seed comes from the frame time, made non-negative.
            loadSeed = Math.abs((int) frameTime);
            dirtyRegions = 3;
            drawHud = false;
            // With the HUD variant, drawHud lets phase 0 tick actors and phase 1 draw items.
            if ((loadFlags & 0x100) != 0) {
                drawHud = true;
                drawEffects();
                return;
            }
        } else if (phase == 3) {
            Actor.updateAll();
            // Emptying the queue count means a new set of operations has to be queued before the
            // next load.
            loadOpCount = 0;
            if ((loadFlags & 0x10000) != 0 || (loadFlags & 8) != 0) {
                loadingActor.release();
            }
            // Nothing is marked dirty once loading ends.
            dirtyRegions = 0;
            return;
        } else if (phase == 5) {
            // Only loads that set bit 4 gain the background redraw of bit 1.
            if ((loadFlags & 4) != 0) {
                loadFlags |= 1;
            }
            dirtyRegions = 3;
        }
    }
}
