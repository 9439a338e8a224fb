/*
 * Game state and helper routines are kept in static fields shared by all methods. Resources are
 * read from a chunked archive: loadResource reads the header, seekResource picks the chunk holding
 * an item and positions the stream, and readBytes returns the item's bytes. Tile queries, a
 * 266-byte save record in the record store, fixed-point trigonometry, square roots, interpolation,
 * segment intersection and a seeded random generator complete the set. loadResource must run
 * before any seek or read, and saveData must be loaded before the save accessors are used.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all methods read and write one shared state regardless of which
 * instance calls them.
 */
final class Game extends Canvas implements Runnable {
    public static BitmapFont[] objects = new BitmapFont[104];
    private static boolean dirty;
    public static int cameraX2;
    public static int gameState2;
    public static Actor player;
    public static Actor[] activeSprites;
    public static byte[] keyBuffer = new byte[64];
    private static int dirtyFlags;
    private static int pendingCount;
    /**
     * The resource fields below describe one open archive: the item count, the first item id of
     * each chunk, the byte offset table of the current chunk, and the bytes consumed from the
     * current stream.
     */
    private static byte[][][] archives;
    private static byte[] eventKeys = new byte[64];
    private static int[] eventValues = new int[64];
    private static byte audioFlagA;
    private static byte audioFlagB;
    private static int clipFlags;
    private static int pendingSlot = -1;
    private static boolean hasSave;
    static int cameraX3;
    static int cameraTarget;
    static int flashTimer;
    static int failTimer = 0;
    static int[] colorTable3;
    static boolean dialogOpen2;
    static int[] levelBits = new int[12];
    static int cameraTarget2;
    static Graphics graphics;
    static int[] scratchBuffer = null;
    static int keyFlags;
    static int keyFlags2;
    public static boolean paused = false;
    static int pauseState;
    public static int cameraX;
    public static int maxItems = 9;
    /**
     * Five parallel arrays describe up to five running size animations, one per slot; a slot is
     * free when its duration is negative.
     */
    private static Actor[] movers = null;
    private static int[] moverStartSize = new int[5];
    private static int[] moverTargetSize = new int[5];
    private static int[] moverProgress = new int[5];
    private static int[] moverDuration = new int[5];
    private static int[] moverStartX = new int[5];
    private static int[] moverStartY = new int[5];
    private static boolean idleFlag;
    private static int gameState = 8;
    public static int keyState;
    private static int transitionTimer = 0;
    private static int[] layoutTable;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int resourceOffset;
    private static short resourceSize;
    private static int[] resourceOffsets;
    private static short resourceCount;
    private static short[] resourceStarts;
    private static int resourceIndex;
    private static byte[] skipBuffer = new byte[256];
    private static int mapCols;
    static int mapHeight2;
    private static short[] layerRow;
    static boolean flag;
    /**
     * The save image is 266 bytes; each of three slots occupies 62 bytes starting at byte 5, and
     * bytes 191 to 201 and 193 to 197 hold shared values.
     */
    private static byte[] saveData;
    private static int[] sineTable;
    private static int[] atanTable = null;
    /**
     * These hold the side results of the last segment test, so callers read probeX and probeY
     * right after a true result.
     */
    private static long crossU = 0L;
    private static long crossV = 0L;
    private static long crossDen = 0L;
    private static int probeX = 0;
    private static int probeY = 0;
    private static int randomSeed;
    static int selectedMenuIndex = 0;
    static int currentSlot = -1;
    static int[] slotValues = new int[4];
    static byte[] levelFlags = {0, 0, 1};
    static byte[] defaultSpeeds = {50, 40, 30};
    static byte[] defaultDelays = {60, 80, 100};
    static byte[][] cmdTable = {{1, 0, 1}, {1, 0}, {1}};
    static short[][] hitTable;

    static void reset() {
        setView(0, 0);
        Game.maxItems = 9;
        // Clearing 0x200 here means every caller of reset also drops that player flag.
        Game.player.flags &= ~0x200;
    }

    private static void restartGame() {
        Actor.blocked = false;
        Game.player.setMode(0);
        reset();
        Game.player.flags &= ~0x200;
        Actor.setGlobalFlag(32);
    }

    /**
     * The player mode becomes 13 while the pause flag is set; otherwise it becomes 0 unless
     * activeSlot is 2, 3 or 34, in which case the mode is left as it was.
     */
    static void autoSave() {
        if (Actor.getPauseFlag()) {
            Game.player.setMode(13);
        }
        else if (Actor.activeSlot != 2 && Actor.activeSlot != 3 && Actor.activeSlot != 34) {
            Game.player.setMode(0);
        }
        setState(6, 0);
        Game.player.clearChild2();
        // Bit 0 of keyState is set after the switch to state 6, which has no timed transition.
        Game.keyState |= 0x1;
    }

    static void restorePendingSlot() {
        // pendingSlot is not cleared here, so a second call replays the same slot again.
        if (Game.pendingSlot != -1) {
            setSlotState(-1);
            Game.currentSlot = -1;
            playSlot(11);
            prepareSlot(Game.pendingSlot);
            openSlot(Game.pendingSlot);
        }
    }

    private static void setState(final int state, final int millis) {
        // idleFlag is raised on every state change, not only on timed ones.
        Game.idleFlag = true;
        Game.gameState = state;
        if (state == 3) {
            // milliseconds to frames, rounded
            Game.transitionTimer = (millis * 12 + 500) / 1000;
        }
    }

    /**
     * Indices start at 100, so index 100 reads layoutTable[0]; anything below 100 is out of range.
     */
    private static int lookupTable(int index) {
        index -= 100;
        return Game.layoutTable[index];
    }

    static void addAnimation(Actor actor, final int delay, final int duration) {
        if (Game.movers == null) {
            Game.movers = new Actor[5];
        }
        if (actor == null) {
            return;
        }
        // A zero duration applies the new delay at once instead of taking an animation slot.
        if (duration == 0) {
            actor.delay = delay;
            actor.resizeBox(actor.getWidth(), actor.getHeight());
            return;
        }
        if (actor == Game.player && actor.delay != delay) {
            // Sound 36 plays when the player's delay is shrinking and 38 when it grows.
            playSlot((actor.delay > delay) ? 36 : 38);
            actor.replaceChild(getEntity(15, 2), 0, 0, actor.posX, actor.posY, 10, 12623872);
        }
        int i = 0;
        int freeAnim = -1;
        // The first slot with a negative duration is taken, so at least one free slot must exist.
        while (i < 5) {
            if (Game.moverDuration[i] < 0) {
                freeAnim = i;
                break;
            }
            ++i;
        }
        final int freeAnim2 = freeAnim;
        Game.movers[freeAnim2] = actor;
        Game.moverStartSize[freeAnim2] = actor.delay;
        Game.moverTargetSize[freeAnim2] = delay;
        Game.moverProgress[freeAnim2] = 0;
        Game.moverDuration[freeAnim2] = duration;
        // Sizes are stored as they would be at delay 100, for example a width of 50 at delay 200
        // is stored as 25; delay must not be zero.
        Game.moverStartX[freeAnim2] = actor.getWidth() * 100 / actor.delay;
        Game.moverStartY[freeAnim2] = actor.getHeight() * 100 / actor.delay;
    }

    private static void loadResource(final String name) {
        // Asking again for the open archive keeps the current stream and its position.
        if (Game.resourceName != null && name.compareTo(Game.resourceName) == 0) {
            return;
        }
        if (Game.resourceStream != null) {
            closeStream();
        }
        Game.resourceName = name;
        Game.resourceStream = name.getClass().getResourceAsStream(Game.resourceName);
        Game.resourceOffset = 0;
        // The header is little-endian: a 2-byte total item count, a 2-byte chunk count, then one
        // 2-byte first item id per chunk.
        Game.resourceSize = (short)readShort();
        Game.resourceStarts = new short[Game.resourceCount = (short)readShort()];
        for (int i = 0; i < Game.resourceCount; ++i) {
            Game.resourceStarts[i] = (short)readShort();
        }
        Game.resourceIndex = 0;
        // Chunk 0 follows the header in the base resource, so its offset table is read straight
        // away.
        readChunk();
    }

    private static void readChunk() {
        int chunkSize;
        // The last chunk runs to the total item count, for example starts {0, 40} with 100 items
        // give 40 items in chunk 0 and 60 in chunk 1.
        if (Game.resourceIndex == Game.resourceCount - 1) {
            chunkSize = Game.resourceSize - Game.resourceStarts[Game.resourceIndex];
        }
        else {
            chunkSize = Game.resourceStarts[Game.resourceIndex + 1] - Game.resourceStarts[Game.resourceIndex];
        }
        // One extra entry marks the end of the last item, so each item's length is the difference
        // of two neighbouring offsets.
        Game.resourceOffsets = new int[chunkSize + 1];
        for (int i = 0; i < chunkSize + 1; ++i) {
            Game.resourceOffsets[i] = ((readByte() & 0xFF) | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24);
        }
    }

    private static void closeStream() {
        try {
            if (Game.resourceStream != null) {
                Game.resourceStream.close();
                Game.resourceStream = null;
            }
            // The offset is reset even when no stream was open, so the next stream counts from its
            // start.
            Game.resourceOffset = 0;
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static int seekResource(int offset) {
        int where = Game.resourceCount - 1;
        // The search finds the last chunk whose first id is at or below the requested id, for
        // example starts {0, 40} and id 45 select chunk 1.
        while (where >= 0 && Game.resourceStarts[where] > offset) {
            --where;
        }
        if (Game.resourceIndex != where) {
            Game.resourceIndex = where;
            closeStream();
            // Chunk 0 lives in the base resource after the header, while chunk k lives in a
            // resource named with a dot and k appended.
            if (Game.resourceIndex == 0) {
                Game.resourceStream = Game.resourceName.getClass().getResourceAsStream(Game.resourceName);
                // skip the header: total size, chunk count and chunk starts
                skipTo(4 + (Game.resourceCount << 1));
            }
            else {
                Game.resourceStream = Game.resourceName.getClass().getResourceAsStream(Game.resourceName + "." + Game.resourceIndex);
            }
            readChunk();
        }
        else if (Game.resourceStream == null) {
            if (Game.resourceIndex == 0) {
                Game.resourceStream = Game.resourceName.getClass().getResourceAsStream(Game.resourceName);
            }
            else {
                Game.resourceStream = Game.resourceName.getClass().getResourceAsStream(Game.resourceName + "." + Game.resourceIndex);
            }
        }
        // The id becomes an index local to the chunk, for example id 45 in a chunk starting at 40
        // becomes 5.
        offset -= Game.resourceStarts[Game.resourceIndex];
        final int startOffset = Game.resourceOffsets[offset];
        final int length = Game.resourceOffsets[offset + 1] - Game.resourceOffsets[offset] - 1;
        skipTo(startOffset);
        // The first byte of each item is read and dropped, which is why the length subtracts 1.
        readByte();
        return length;
    }

    private static byte[] readBytes(int n) {
        // The argument is an item id and is replaced by the payload length; a negative length
        // gives null.
        n = seekResource(n);
        if (n < 0) {
            return null;
        }
        final byte[] block = new byte[n];
        readFully(block, 0, block.length);
        return block;
    }

    private static void skipTo(final int offset) {
        if (Game.resourceOffset == offset) {
            return;
        }
        int delta = offset;
        // Streams only move forward, so seeking backwards reopens the current chunk's resource and
        // skips from byte 0 to the absolute offset.
        if (Game.resourceOffset > offset) {
            closeStream();
            if (Game.resourceIndex == 0) {
                Game.resourceStream = Game.resourceName.getClass().getResourceAsStream(Game.resourceName);
            }
            else {
                Game.resourceStream = Game.resourceName.getClass().getResourceAsStream(Game.resourceName + "." + Game.resourceIndex);
            }
        }
        else {
            // Moving forward needs only the distance from the current position.
            delta -= Game.resourceOffset;
        }
        skipBytes(delta);
    }

    private static void skipBytes(int n) {
        if (n == 0) {
            return;
        }
        if (Game.skipBuffer == null) {
            Game.skipBuffer = new byte[256];
        }
        // Skipping reads through a 256-byte buffer, for example 600 bytes are read as 256, 256 and
        // 88.
        while (n > 256) {
            readFully(Game.skipBuffer, 0, 256);
            n -= 256;
        }
        if (n > 0) {
            readFully(Game.skipBuffer, 0, n);
        }
    }

    private static int readByte() {
        try {
            final int ret = Game.resourceStream.read();
            // End of stream (-1) does not advance the position count.
            if (ret >= 0) {
                ++Game.resourceOffset;
            }
            return ret;
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static int readShort() {
        // Bytes are combined little-endian, low byte first.
        return (readByte() & 0xFF) | (readByte() & 0xFF) << 8;
    }

    private static int readFully(final byte[] buffer, int offset, int n) {
        try {
            int pos = 0;
            int total = n;
            // A single stream read may return fewer bytes than asked, so the loop repeats until
            // all n bytes have arrived.
            while (total > 0) {
                final int read = Game.resourceStream.read(buffer, pos, total);
                total -= read;
                pos += read;
            }
            Game.resourceOffset += n;
            return n;
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static int getTileType(final int x, final int y, final int flags) {
        // Columns outside the map always return 6, and rows above the map return -1.
        if (x < 0 || x >= Game.mapCols) {
            return 6;
        }
        if (y < 0) {
            return -1;
        }
        if (y >= Game.mapHeight2) {
            // Below the map the first 48 rows still return -1 and deeper rows return 6, for
            // example with a height of 20, row 60 gives -1 and row 70 gives 6.
            if (y - Game.mapHeight2 > 48) {
                return 6;
            }
            return -1;
        }
        else {
            // With flag bit 0 set, cells carrying 0x4000 return 6 before their tile value is
            // looked at.
            if (hasTileFlag(x, y) && (flags & 0x1) != 0x0) {
                return 6;
            }
            short value;
            if ((value = Game.layerRow[x + y * Game.mapCols]) == -1) {
                // An empty cell (-1) returns 6 when flag bit 1 is set and -1 otherwise.
                if ((flags & 0x2) != 0x0) {
                    return 6;
                }
                return -1;
            }
            else {
                // Game.flag records bit 15 of the cell only on this path, so after other returns
                // it holds an earlier value; the tile id is the low 14 bits.
                Game.flag = ((value & 0x8000) != 0x0);
                return value & 0x3FFF;
            }
        }
    }

    public static boolean hasTileFlag(final int x, final int y) {
        if (x < 0 || x >= Game.mapCols || y >= Game.mapHeight2 || y < 0) {
            return false;
        }
        final short value;
        // A cell with bit 15 set is a negative short, so it never counts as flagged here even with
        // 0x4000 set.
        if ((value = Game.layerRow[x + y * Game.mapCols]) <= 0 || (value & 0x4000) == 0x0) {
            return false;
        }
        return true;
    }

    public static void saveRecord() {
        try {
            final RecordStore store = RecordStore.openRecordStore("ShrekParty", true);
            // The save always lives in record 1; the first save adds it and later saves overwrite
            // it.
            if (store.getNumRecords() <= 0) {
                store.addRecord(Game.saveData, 0, 266);
            }
            else {
                store.setRecord(1, Game.saveData, 0, 266);
            }
            store.closeRecordStore();
        }
        catch (final Exception ex) {}
    }

    private static void loadRecord() {
        try {
            final RecordStore store = RecordStore.openRecordStore("ShrekParty", true);
            // An empty store creates defaults through initSave, which saves and then calls
            // loadRecord again, so this branch runs at most once per load.
            if (store.getNumRecords() <= 0) {
                store.closeRecordStore();
                initSave(true);
                return;
            }
            Game.saveData = new byte[266];
            store.getRecord(1, Game.saveData, 0);
            store.closeRecordStore();
        }
        catch (final Exception ex) {}
        Game.dialogOpen2 = (Game.saveData[1] != 0);
        Game.dirty = (Game.saveData[3] != 0);
        Game.hasSave = (Game.saveData[193] != 0);
        // The value at 194 is read big-endian from four bytes.
        Game.cameraX3 = readSaveInt(194);
    }

    private static void initSave(final boolean fresh) {
        byte keptByte3 = 0;
        byte keptByte2 = 0;
        // A reset that is not fresh keeps bytes 2 and 3 across the wipe.
        if (!fresh) {
            keptByte3 = Game.saveData[3];
            keptByte2 = Game.saveData[2];
        }
        Game.saveData = new byte[266];
        for (int i = 0; i < Game.saveData.length; ++i) {
            Game.saveData[i] = 0;
        }
        // Every slot from 1 to 3 gets the same starting fields; the level cap of -1 is stored as
        // the byte 0xFF.
        for (int j = 1; j <= 3; ++j) {
            setSaveField6(6, j);
            setSaveField7(2, j);
            setSaveLevelCap(-1, j);
            final byte[] saveData = Game.saveData;
            final int n = 192;
            saveData[n] &= (byte)~(1 << j);
            setSaveField7Zero(0, j);
            setSaveField8(0, j);
        }
        Game.saveData[191] = 2;
        Game.saveData[1] = 1;
        Game.saveData[192] = 0;
        // Bit 0 is set in bytes 199 and 200.
        for (int begin = 1; begin <= 2; ++begin) {
            setSaveBit(0, begin);
        }
        if (!fresh) {
            Game.saveData[3] = keptByte3;
            Game.saveData[2] = keptByte2;
        }
        saveRecord();
        loadRecord();
    }

    private static void writeSettings() {
        Game.saveData[1] = (byte)(Game.dialogOpen2 ? 1 : 0);
        Game.saveData[3] = (byte)(Game.dirty ? 1 : 0);
        saveRecord();
    }

    // each of the three save slots takes 62 bytes
    private static void setSaveField6(final int val, final int slot) {
        Game.saveData[5 + (slot - 1) * 62] = (byte)val;
    }

    private static void setSaveField7(final int val, final int slot) {
        Game.saveData[6 + (slot - 1) * 62] = (byte)val;
    }

    /**
     * Bytes 8 and 9 of a slot form a big-endian 16-bit value.
     */
    private static int getSaveField8(final int slot) {
        return ((Game.saveData[8 + (slot - 1) * 62] & 0xFF) << 8) + (Game.saveData[9 + (slot - 1) * 62] & 0xFF);
    }

    public static void setSaveField8(final int val, final int slot) {
        Game.saveData[8 + (slot - 1) * 62] = (byte)(val >> 8);
        Game.saveData[9 + (slot - 1) * 62] = (byte)val;
    }

    private static int getSaveFieldAt(final int index, final int slot) {
        // Values are spaced 5 bytes apart from byte 12 of the slot, for example index 0 in slot 2
        // reads bytes 74 to 77.
        return readSaveInt(index * 5 + 11 + 1 + (slot - 1) * 62);
    }

    private static int readSaveInt(final int offset) {
        return (Game.saveData[offset] & 0xFF) << 24 | (Game.saveData[offset + 1] & 0xFF) << 16 | (Game.saveData[offset + 2] & 0xFF) << 8 | (Game.saveData[offset + 3] & 0xFF);
    }

    private static void writeSaveInt(final int offset, final int value) {
        Game.saveData[offset] = (byte)(value >> 24);
        Game.saveData[offset + 1] = (byte)(value >> 16 & 0xFF);
        Game.saveData[offset + 2] = (byte)(value >> 8 & 0xFF);
        Game.saveData[offset + 3] = (byte)value;
    }

    private static boolean hasSaveBit(final int slot, final int bit) {
        // Bit flags start at byte 199, so the first argument picks the byte and the second the bit
        // within it.
        if ((Game.saveData[slot + 199] & 1 << bit) != 0x0) {
            return true;
        }
        return false;
    }

    private static boolean hasProgressBit(final int bit) {
        if ((Game.saveData[192] & 1 << bit) != 0x0) {
            return true;
        }
        return false;
    }

    private static int findHighestBit() {
        // Bytes 209 down to 200 are scanned for the bit chosen by byte 191, and the first index
        // found is returned; byte 199 is never checked, so -1 means none of 1 to 10 matched.
        for (int selected = Game.saveData[191], i = 10; i > 0; --i) {
            if (hasSaveBit(i, selected)) {
                return i;
            }
        }
        return -1;
    }

    private static void setSaveBit(final int index, final int bit) {
        final byte[] saveData = Game.saveData;
        final int n = index + 199;
        saveData[n] |= (byte)(1 << bit);
    }

    private static void setSaveByte191(final int val) {
        Game.saveData[191] = (byte)val;
    }

    private static void setSaveLevelCap(int val, final int slot) {
        // Values of 11 or more are stored as 10.
        if (val >= 11) {
            val = 10;
        }
        Game.saveData[10 + (slot - 1) * 62] = (byte)val;
    }

    private static void setSaveField7Zero(final int val, final int slot) {
        Game.saveData[7 + (slot - 1) * 62] = (byte)val;
    }

    static long isqrtLong(long n) {
        long res = 0L;
        // The digit-by-digit method starts at the highest even power of two, 2 to the 60th, and
        // returns the floor of the square root of a non-negative n.
        for (long bit = 1152921504606846976L; bit != 0L; bit >>= 2) {
            final long tmp = res + bit;
            res >>= 1;
            if (tmp <= n) {
                n -= tmp;
                res += bit;
            }
        }
        return res;
    }

    static int isqrt(int n) {
        int res = 0;
        // The same method with a start of 2 to the 28th covers all non-negative ints, for example
        // 17 gives 4.
        for (int bit = 268435456; bit != 0; bit >>= 2) {
            final int tmp = res + bit;
            res >>= 1;
            if (tmp <= n) {
                n -= tmp;
                res += bit;
            }
        }
        return res;
    }

    static int sinDegrees(final int angle) {
        // The angle is reduced into 0 to 90 by symmetry, for example 200 becomes -sin 20 and 135
        // becomes sin 45; sineTable must hold entries 0 to 90.
        if (angle >= 360) {
            return sinDegrees(angle - 360);
        }
        if (angle < 0) {
            return sinDegrees(angle + 360);
        }
        if (angle > 180) {
            return -sinDegrees(angle - 180);
        }
        if (angle > 90) {
            return sinDegrees(180 - angle);
        }
        return Game.sineTable[angle];
    }

    static int cosDegrees(final int angle) {
        return sinDegrees(angle + 90);
    }

    // angle in degrees with 14 fractional bits
    static int sinFixed(final int angle) {
        // The fraction blends two neighbouring degrees, for example 30.5 degrees is 30 * 16384 +
        // 8192 and gives the value halfway between the entries for 30 and 31.
        return lerp(sinDegrees(angle >> 14), sinDegrees((angle >> 14) + 1), angle & 0x3FFF, 0, 16384);
    }

    static int cosFixed(final int angle) {
        // 1474560 is 90 shifted left by 14, so a quarter turn is added.
        return sinFixed(angle + 1474560);
    }

    static int sinScaled(final int angle) {
        // The input carries 8 fractional bits; shifting by 6 brings it to 14, and the result is
        // shifted back down by 6.
        return sinFixed(angle << 6) >> 6;
    }

    static int cosScaled(final int angle) {
        return cosFixed(angle << 6) >> 6;
    }

    static int atan2(final int y, final int x) {
        if (Game.atanTable == null) {
            Game.atanTable = new int[46];
            for (int i = 0; i <= 45; ++i) {
                // Each entry is the tangent of i degrees with 14 fractional bits, built once from
                // the sine table; entry 45 is exactly 16384.
                Game.atanTable[i] = (Game.sineTable[i] << 14) / Game.sineTable[90 - i];
            }
        }
        int _y = (y >= 0) ? y : (-y);
        int _x = (x >= 0) ? x : (-x);
        int ans = 0;
        if (_y == 0 && _x == 0) {
            return 0;
        }
        // The smaller component is divided by the larger, so the ratio always falls within the
        // table's 0 to 45 degree range.
        int quo = (_y > _x) ? ((_x << 14) / _y) : ((_y << 14) / _x);
        int min = 0;
        int max = 45;
        while (min + 1 < max) {
            final int mid = (min + max) / 2;
            if (Game.atanTable[mid] > quo) {
                max = mid;
            }
            else {
                min = mid;
            }
        }
        // The closer of the two neighbouring degrees wins.
        if (Game.atanTable[max] - quo < quo - Game.atanTable[min]) {
            ans = max;
        }
        else {
            ans = min;
        }
        // Angles are measured from the positive y axis toward positive x, for example (y 0, x 5)
        // gives 90 and (y 1, x 1) gives 45.
        if (_x > _y) {
            ans = 90 - ans;
        }
        // The quadrant chooses the final angle within 0 to 360.
        if (y >= 0) {
            if (x >= 0) {
                return ans;
            }
            else {
                return 360 - ans;
            }
        }
        else if (x >= 0) {
            return 180 - ans;
        }
        else {
            return ans + 180;
        }
    }

    static int lerp(final int a, final int b, final int x, final int xa, final int xb) {
        // The result is a at xa and b at xb, computed with long intermediates and truncated toward
        // zero, for example a 0, b 100 and x 25 on 0 to 100 give 25.
        return (int)(((long)a * (xb - x) + (long)b * (x - xa)) / (xb - xa));
    }

    private static int lerp(final int a, final int b, final long x, final long xa, final long xb) {
        return (int)((a * (xb - x) + b * (x - xa)) / (xb - xa));
    }

    private static int lerpColor(final int a, final int b, final long n, final long n2, final long n3) {
        // Each 8-bit channel is blended separately from a at 0 to b at n3, for example halfway
        // from 0xFF000000 to 0 gives 0x7F000000.
        return (0xFF & lerp(0xFF & a >> 24, 0xFF & b >> 24, n, 0L, n3)) << 24 | (0xFF & lerp(0xFF & a >> 16, 0xFF & b >> 16, n, 0L, n3)) << 16 | (0xFF & lerp(0xFF & a >> 8, 0xFF & b >> 8, n, 0L, n3)) << 8 | (0xFF & lerp(0xFF & a, 0xFF & b, n, 0L, n3));
    }

    static int blendLevels(final int p0, final int p1, final int extra1, final int t, final int extra2, final int extra3) {
        // Nested interpolation makes a quadratic curve from p0 through control p1 to 140 as t runs
        // from 36 down to 18.
        return lerp(lerp(p0, p1, t, 36, 18), lerp(p1, 140, t, 36, 18), t, 36, 18);
    }

    private static boolean segmentsIntersect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        final long dx1 = n3 - n;
        final long dy1 = n4 - n2;
        final long dx2 = n7 - n5;
        final long dy2 = n8 - n6;
        // crossU over crossDen is the position along the first segment and crossV over crossDen
        // the position along the second; a zero crossDen means the segments are parallel.
        Game.crossU = dy2 * (n - n5) - dx2 * (n2 - n6);
        Game.crossV = dy1 * (n - n5) - dx1 * (n2 - n6);
        if ((Game.crossDen = dx2 * dy1 - dx1 * dy2) != 0L
                && (0L <= Game.crossU && Game.crossU <= Game.crossDen || Game.crossDen <= Game.crossU && Game.crossU <= 0L)
                && (0L <= Game.crossV && Game.crossV <= Game.crossDen || Game.crossDen <= Game.crossV && Game.crossV <= 0L)) {
            // For (0,0)-(10,0) against (5,-5)-(5,5), crossU is -50 and crossDen is -100, so the
            // hit point is (5, 0).
            Game.probeX = lerp(n, n3, Game.crossU, 0L, Game.crossDen);
            Game.probeY = lerp(n2, n4, Game.crossU, 0L, Game.crossDen);
            return true;
        }
        return false;
    }

    private static boolean triangleHit(final int x1, final int y1, final int x2, final int y2, final short[] rect) {
        // rect holds x0, y0, x1, y1 and its four edges are tested in turn; the first edge hit
        // leaves its point in probeX and probeY, and a segment lying wholly inside touches no edge
        // and gives false.
        return segmentsIntersect(x1, y1, x2, y2, rect[0], rect[1], rect[2], rect[1]) || segmentsIntersect(x1, y1, x2, y2, rect[2], rect[1], rect[2], rect[3]) || segmentsIntersect(x1, y1, x2, y2, rect[2], rect[3], rect[0], rect[3]) || segmentsIntersect(x1, y1, x2, y2, rect[0], rect[3], rect[0], rect[1]);
    }

    public static int nextRandom(int limit) {
        int ans = 0;
        // A zero limit returns 0 without advancing the seed.
        if (limit != 0) {
            Game.randomSeed = (Game.randomSeed * 59051 + 177149) % 14348907;
            // A negative remainder is flipped, so the result lies from 0 to one less than the
            // absolute value of limit.
            if ((ans = Game.randomSeed % limit) < 0) {
                ans = -ans;
            }
        }
        return ans;
    }

    private static int randomRange(final int min, final int max) {
        // For min below max the result lies from min up to but not including max.
        return nextRandom(max - min) + min;
    }

    private static int getFlagBit(int id) {
        // The sign is ignored, so -1 and 1 map to the same bit.
        if (id < 0) {
            id = -id;
        }
        switch (id) {
            // Key codes 48 to 57, the digit keys of Canvas, map to bits 0 to 9; 35 and 42 map to
            // bits 10 and 11, and 1 to 7 map to bits 12 to 18.
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 1: {
                return 16384;
            }
            case 2: {
                return 32768;
            }
            case 3: {
                return 4096;
            }
            case 4: {
                return 8192;
            }
            case 5: {
                return 65536;
            }
            case 6: {
                return 262144;
            }
            case 7: {
                return 131072;
            }
            case 35: {
                return 1024;
            }
            case 42: {
                return 2048;
            }
            // An unknown code gives 0, so it sets and tests no bit.
            default: {
                return 0;
            }
        }
    }
}
