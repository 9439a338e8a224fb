/*
 * Keeps the game's static input, sound and resource state on a Canvas. Key events set bit masks
 * that the query methods read, and updateCombo matches held keys against fixed sequences to toggle
 * flags. Sounds are read as bytes and turned into prefetched Players, which a Hashtable finds by
 * id; playSlot and stopSound only set command codes for one channel, and updateChannels later
 * turns those codes into PlayerQueue requests. loadResources must run for a type before the tables
 * it fills are used, since it reads them from a resource stream in a fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class Game extends Canvas implements Runnable {

/**
 * All masks are cleared first, so only the newest key counts as held, tapped and down; pressing a
 * second key while one is held replaces the first.
 */
protected final void keyPressed(int k) {
clearKeys();
heldKeys |= getFlagBit(k);
keysTapped |= heldKeys;
keysDownFrame |= heldKeys;
}

// Advances the key sequence matching in comboPatterns by the keys held this frame.
private static void updateCombo() {
// Sequences advance only on frames where a key is held; with no key held the match state is kept
// unchanged.
if (anyHeld()) {
// With no sequence under way, the first row whose opening key is held is chosen, so an earlier row
// wins when two start with the same key; comboStep becomes 1.
if (comboIndex == -1) {
for (int i = 0; i < comboPatterns.length; ++i) {
if (isHeld(comboPatterns[i][0])) {
comboIndex = i;
++comboStep;
return;
}
}
} else {
// A wrong key drops the match entirely instead of retrying that key as the start of another row.
if (!isHeld(comboPatterns[comboIndex][comboStep])) {
comboStep = 0;
comboIndex = -1;
return;
}
++comboStep;
// Example: after four matching frames of row 3, comboStep is 4, equal to the row length, so bit 3
// is set in comboFlags.
if (comboPatterns[comboIndex].length == comboStep) {
switch (comboIndex) {
case 0:
// Row 0 toggles bit 0 and sets counters[6] to -1 when the bit ends up set, or to 0 when it is
// cleared.
if (((comboFlags ^= 1) & 1) != 0) {
counters[6] = -1;
} else {
counters[6] = 0;
}
break;
case 7:
Actor.controlsInverted = true;
break;
default:
comboFlags |= 1 << comboIndex;
}
comboStep = 0;
comboIndex = -1;
}
}
}
}

protected final void keyReleased(int k) {
int n = getFlagBit(k);
// The key is added to releasedKeys first, and that whole accumulated mask then clears the same
// bits from keysDownFrame, keysTapped and heldKeys; releasedKeys keeps growing until clearKeys
// runs.
keysDownFrame &= ~(releasedKeys |= n);
keysTapped &= ~releasedKeys;
heldKeys &= ~releasedKeys;
}

public static BitmapFont[] objects = new BitmapFont[104];

private static Actor hud = new Actor();

private static int[] counters = new int[10];

private static int lastCommand;


public static boolean isTapped(int n) {
return ((keysTapped & n) != 0) ? true : false;
}

public static boolean isHeld(int n) {
return ((heldKeys & n) != 0) ? true : false;
}

public static boolean isAnyReleased(int n) {
return ((releasedKeys & 0xa) != 0) ? true : false;
}

public static boolean anyTapped() {
return ((keysTapped & 0x1ffff) != 0) ? true : false;
}

public static boolean anyHeld() {
return (heldKeys != 0) ? true : false;
}

/**
 * keyPressed relies on this reset so each press starts from empty masks.
 */
public static void clearKeys() {
releasedKeys = 0;
heldKeys = 0;
keysTapped = 0;
keysDownFrame = 0;
}

private static int currentSound = -1;

private static byte clearBuffer[] = null;

private static short levelTilesA[][], levelTilesB[][];
static short[][] hitTable;
static int[] scratchBuffer = null;
private static int[][] layerTiles;
private static int cellIndex[];
static short[] fontOffsets;

static int cameraTarget = 0;
private static int backgroundColor = 6074720;
private static Game instance;
static int cursorX;
static int cursor;

public static int cameraX, cameraY;
private static int[][] itemDefs;

static int currentSlot = -1;
private static int pendingSlot2 = -1;

private static String[] mimeTypes = {
"audio/midi",
"audio/x-wav",
"audio/amr",
"audio/mp3"
};

private static byte[] midiTypeCodes = {'M', 'R', '#', 'I'};

private static boolean inPause;

private static byte[][] soundData;

public static int cameraX2;

private static int[] soundIds2;

private static Player[] loadedPlayers;

private static Hashtable playerIndexById;

private static Player[] activePlayers;

private static int[] channelCommand;
private static int[] channelSound;
private static int[] channelPriority;
private static int[] channelPlaying;
private static int[] channelTimeLeft;
private static int[] channelLoops;

private static PlayerQueue audioTask = null;

public static boolean paused = false;

/**
 * Searches midiTypeCodes for the code, and the index found picks the mime type at the same
 * position; a code with no match returns an empty string.
 */
private static String soundMimeType(byte code) {
int idx;
for (idx = 0; idx < midiTypeCodes.length && midiTypeCodes[idx] != code; ++idx) {
}
return idx < midiTypeCodes.length ? mimeTypes[idx] : "";
}

/**
 * Ids already mapped return at once and negative ids are ignored. The slot used is the first null
 * entry of soundData, so a free slot must exist. If creating the player fails, the bytes and the
 * id mapping are still stored with a null player, which startChannel later skips.
 */
private static void loadSound(int id) {
if (playerIndexById.get(new Integer(id)) != null) {
return;
}
int free = 0;
if (id < 0) {
return;
}
while (soundData[free] != null) {
++free;
}
soundData[free] = readBytes(id);
soundIds2[free] = id;
try {
loadedPlayers[free] = Manager.createPlayer(
new ByteArrayInputStream(soundData[free]), soundMimeType(soundData[free][0]));
loadedPlayers[free].realize();
loadedPlayers[free].prefetch();
} catch (Exception e) {
loadedPlayers[free] = null;
}
playerIndexById.put(new Integer(id), new Integer(free));
}

/**
 * Rebuilds a player from the bytes kept for that slot, so soundData[idx] must still be set.
 */
static void recreatePlayer(int idx) {
try {
loadedPlayers[idx] = Manager.createPlayer(
new ByteArrayInputStream(soundData[idx]), soundMimeType(soundData[idx][0]));
loadedPlayers[idx].realize();
loadedPlayers[idx].prefetch();
} catch (Exception e) {
loadedPlayers[idx] = null;
}
}

/**
 * Returns the slot shared by soundData and loadedPlayers, or -1 when the id is not mapped.
 */
private static int findSoundIndex(int id) {
Integer key = new Integer(id);
Integer in;
if ((in = (Integer) (playerIndexById.get(key))) == null) {
return -1;
}
return in.intValue();
}

/**
 * updateChannels acts on command 3 on its next pass.
 */
private static void resetChannel(int c) {
channelPriority[c] = 16;
channelCommand[c] = 3;
}

/**
 * Does nothing unless inPause is true, and a null player leaves channelPlaying unchanged.
 */
private static void startChannel(int c) {
if (!inPause) {
return;
}
int idx = channelSound[c];
activePlayers[c] = loadedPlayers[idx];
if (activePlayers[c] == null) {
return;
}
audioTask.enqueue(activePlayers[c], 3);
channelPlaying[c] = 1;
}

/**
 * Each channel's pending command runs once and is then set to 0. An exception skips that reset, so
 * the same command runs again on the next call.
 */
private static void updateChannels() {
if (channelCommand == null) {
return;
}
for (int c = 0; c < 1; ++c) {
try {
if (channelCommand[c] == 0) {
}else{
switch (channelCommand[c]) {
case 2:
int idx = 0;
if (!inPause) {
break;
}
idx = channelSound[c];
if (channelSound[c] != idx || channelPlaying[c] != 1) {
startChannel(c);
}
if (channelPlaying[c] == 1 && activePlayers[c] != null) {
// A loop setting of 0 means endless looping through setLoopCount(-1); other values are passed on
// as the loop count.
if (channelLoops[c] == 0) {
activePlayers[c].setLoopCount(-1);
} else {
activePlayers[c].setLoopCount(channelLoops[c]);
}
audioTask.enqueue(activePlayers[c], 2);
channelPlaying[c] = 2;
}
break;
case 1:
startChannel(c);
break;
case 4:
int idx2 = 0;
System.out.println("Pause: start channel: " + c);
if (activePlayers[c] != null) {
audioTask.enqueue(activePlayers[c], 3);
channelPlaying[c] = 3;
}
break;
case 3:
idx2 = 0;
if (activePlayers[c] != null) {
audioTask.enqueue(activePlayers[c], 3);
channelPlaying[c] = 1;
}
break;
case 5:
idx2 = 0;
if (activePlayers[c] != null) {
audioTask.enqueue(activePlayers[c], 2);
channelPlaying[c] = 2;
}
break;
}
channelCommand[c] = 0;
}
} catch (Exception err) {
}
}
}

private static int[] itemFlags2;

/**
 * Bits 16 to 31 of each itemFlags2 entry hold a mask, and the low byte holds a sound id. Entries
 * whose mask shares a bit with flagMask have their id unmapped and their bytes dropped, except
 * entry 0 when flagMask is 4096.
 */
private static void releaseSounds(int flagMask) {
for (int i = 0; i < itemFlags2.length; ++i) {
if (itemFlags2[i] != -1) {
if (i == 0 && flagMask == 4096) {
continue;
}
int pri = itemFlags2[i] >> 16 & 0xffff;
int id = itemFlags2[i] & 0xff;
if ((pri & flagMask) != 0) {
if (currentSlot == i) {
currentSlot = -1;
}
try {
int sid = id;
if (id == -1 || sid < 0) {
continue;
}
Integer key = new Integer(sid);
int idx;
if ((idx = findSoundIndex(sid)) < 0) {
continue;
}
for (int c = 0; c < 1; ++c) {
if (channelSound[c] == idx) {
channelSound[c] = -1;
}
}
playerIndexById.remove(key);
// Clearing the bytes frees the slot for loadSound's search; loadedPlayers[idx] is left as it is.
soundData[idx] = null;
} catch (Exception err) {
}
}
}
}
pendingSlot2 = -1;
}

/**
 * An entry with bit 0x1000 set gets mode 0, which loops endlessly and records currentSlot;
 * otherwise the sound plays once. Example: entry 0x00000305 gives mode 1, priority 3 and sound id
 * 5.
 */
static void playSlot(int slot) {
if (slot < 0 || slot >= itemFlags2.length) {
return;
}
if (itemFlags2[slot] == -1) {
return;
}
int mode = ((itemFlags2[slot] & 0x1000) != 0) ? 0 : 1;
int priority = itemFlags2[slot] >> 8 & 0xf;
int id = itemFlags2[slot] & 0xff;
try {
int volume = 100;
int idx = 0;
if (mode == 0) {
currentSlot = slot;
}
int sid = id;
if (sid >= 0) {
// A player whose state is not 400 is dropped, so the channel is treated as idle.
if (activePlayers[idx] != null&&activePlayers[idx].getState() != 400) {
activePlayers[idx] = null;
channelPlaying[idx] = 0;
}
int soundIdx;
if ((soundIdx = findSoundIndex(sid)) >= 0) {
boolean alreadyPlaying = channelSound[idx] == soundIdx && channelPlaying[idx] == 1;
if (!alreadyPlaying) {
// When the channel is at state 2 with a smaller priority value than the request, the request is
// only recorded in pendingSlot2 and nothing else changes.
if (channelPlaying[idx] == 2 && channelPriority[idx] < priority) {
pendingSlot2 = slot;
return;
}
if (idx == 0 && activePlayers[idx] != null) {
audioTask.enqueue(activePlayers[idx], 3);
activePlayers[idx] = null;
}
channelPlaying[idx] = 0;
channelCommand[idx] = 0;
}
// Only the command is set here; the sound starts on the next updateChannels call.
channelCommand[idx] = 2;
channelSound[idx] = soundIdx;
channelPriority[idx] = priority;
channelLoops[idx] = mode;
channelTimeLeft[idx] = volume;
if (!alreadyPlaying) {
channelPlaying[idx] = 0;
}
}
}
pendingSlot2 = slot;
} catch (Exception err) {
}
}

static void stopSound(int slot) {
try {
if (slot == -1) {
resetChannel(0);
pendingSlot2 = -1;
} else {
resetChannel(0);
pendingSlot2 = -1;
}
} catch (Exception err) {
}
}

private static boolean dirty;

static void vibrate2(int i) {
try {
if (dirty) {
Display.getDisplay(GloftSHKP.instance).vibrate(500);
}
} catch (Exception e) {
}
}

static int[] clipBounds = new int[4];
static void setMenuState(int i) {
cameraTarget = i;
}

static int gameState2 = 0;

private static boolean isFlagged(int index) {
return flagTable[index] == 1 ? true : false;
}

static void drawSprite(BitmapFont font, int a, int b) {
drawSpriteWithFlags(font, a, b, 0);
}

/**
 * Each bound is shifted right by 8, which divides by 256 rounding down, and right and bottom then
 * become width and height. Example: {256, 512, 2816, 3072} becomes {1, 2, 10, 10}.
 */
static void drawSpriteWithFlags(BitmapFont font, int a, int b, int animIdx) {
if (a >= 0) {
font.getAnimFrameRect(clipBounds, a, b, 0, 0, animIdx, 0, 0);
} else {
font.getFrameRect(clipBounds, b, 0, 0, animIdx, 0, 0);
}
for (int i = 0; i < 4; ++i) {
clipBounds[i] >>= 8;
}
clipBounds[2] -= clipBounds[0];
clipBounds[3] -= clipBounds[1];
}

/**
 * Returns n limited to the range v to x. If v exceeds x, values below v become v and all others
 * become x.
 */
static int clamp(int n, int v, int x) {
if (n < v) {
n = v;
} else if (n > x) {
n = x;
}
return n;
}

private static int[][] animFrames;

public static int frameCount = 0;
private static int[] layoutTable;
private static int[] sineTable;

// Blacks out the 176x220 screen outside a circle of the given radius around (x, y).
private static void drawSpotlight(Graphics g, int x, int y, int radius, int type, int[] bounds) {
int left = x - radius;
int right = x + radius;
int top = y - radius;
int bottom = y + radius;
g.setColor(0);
g.fillRect(0, 0, 176, top + 1);
g.fillRect(0, bottom, 176, 220 - bottom);
g.fillRect(0, top, left, bottom - top);
g.fillRect(right, top, 176 - right, bottom - top);
for (int dy = 0; dy < radius; ++dy) {
int half = ((byte) isqrt(radius * radius - dy * dy)) & 0xff;
int yy = y + dy;
g.drawLine(left, yy, x - half, yy);
g.drawLine(x + half, yy, right, yy);
yy = y - dy;
g.drawLine(left, yy, x - half, yy);
g.drawLine(x + half, yy, right, yy);
}
}

private static int heldKeys;
private static int keysDownFrame;
private static int keysTapped;
private static int releasedKeys;

// Key sequences recognised by updateCombo().
private static int[][] comboPatterns = {
{1 << 9, 1 << 7, 1 << 1, 1 << 3},
{1 << 4, 1 << 4, 1 << 6, 1 << 6},
{1 << 0, 1 << 0, 1 << 0, 1 << 2},
{1 << 1, 1 << 1, 1 << 1, 1 << 3},
{1 << 3, 1 << 3, 1 << 3, 1 << 1},
{1 << 7, 1 << 3, 1 << 1, 1 << 9},
{1 << 2, 1 << 0, 1 << 0, 1 << 0},
{1 << 8, 1 << 2, 1 << 3, 1 << 3},
};

private static int comboStep = 0;

private static int comboIndex = -1;

private static int comboFlags;
public static int gameState;

/**
 * Each type bit is loaded at most once, and loadedMask records the types already done. The reads
 * must follow the layout of the stream exactly. An exception leaves the bit clear, so a later call
 * tries the type again.
 */
private static void loadResources(int type) {
try {
if ((loadedMask & type) == 0) {
switch (type) {
case 2:
resourceStream2 =
new DataInputStream("".getClass().getResourceAsStream("/a1"));
Actor.eventBuf = readIntArray();
Actor.animTable = readIntMatrix();
Actor.gridD = readIntMatrix();
Actor.gridC = readIntMatrix();
Actor.crouchAnims = readIntMatrix();
Actor.gridE = readIntMatrix();
Actor.fallAnims = readIntMatrix();
Actor.attackAnims = readIntMatrix();
Actor.ceilTable = readIntMatrix();
Actor.climbAnims = readIntMatrix();
Actor.kickAnims = readIntMatrix();
Actor.gridJ = readIntMatrix();
Actor.gridK = readIntMatrix();
Actor.colorTable = readIntMatrix();
Actor.gridCosts = readIntMatrix();
Actor.frameTable = readIntArray();
Actor.frameOffsets = readIntArray();
animFrames = readIntMatrix();
layoutTable = readIntArray();
sineTable = readIntArray();
cellIndex = readIntArray();
layerTiles = readIntMatrix();
hitTable = readShortMatrix();
enemyData = readShortArray();
fontOffsets = readShortArray();
bossData = readShortArray();
break;
case 1:
resourceStream2 =
new DataInputStream("".getClass().getResourceAsStream("/a0"));
itemDefs = readIntMatrix();
levelShorts = readShortArray();
itemFlags2 = readIntArray();
layerFlags = readIntArray();
rowTables = readIntMatrix();
colTables = readIntMatrix();
break;
}
loadedMask |= type;
resourceStream2.close();
resourceStream2 = null;
}
} catch (Exception e) {
}
}

private static int[] flagTable;
private static int[][] rowTables;
private static int[][] colTables;

private static int layerFlags[];

static int counter = 0;
static int currentLevelId;
static boolean toggleA;
static int[] stateValues = new int[12];
static Graphics screenGraphics;
private static DataInputStream resourceStream2;
private static int loadedMask;

/**
 * The format is a short count followed by that many ints. Any read error, including end of stream,
 * returns null.
 */
private static int[] readIntArray() {
try {
int[] data = new int[resourceStream2.readShort()];
for (int i = 0; i < data.length; ++i) {
data[i] = resourceStream2.readInt();
}
return data;
} catch (Exception exception) {
}
return null;
}

private static short[] readShortArray() {
try {
short[] data = new short[resourceStream2.readShort()];
for (int i = 0; i < data.length; ++i) {
data[i] = resourceStream2.readShort();
}
return data;
} catch (Exception exception) {
}
return null;
}

/**
 * The format is a short row count, then each row as its own counted int array. A row that fails to
 * read becomes null, and the loop still reads the rows after it.
 */
private static int[][] readIntMatrix() {
try {
int[][] data = new int[resourceStream2.readShort()][];
for (int i = 0; i < data.length; ++i) {
data[i] = readIntArray();
}
return data;
} catch (Exception exception) {
}
return null;
}

private static short hitBoxes[][];

private static short[][] readShortMatrix() {
try {
short[][] data = new short[resourceStream2.readShort()][];
for (int i = 0; i < data.length; ++i) {
data[i] = readShortArray();
}
return data;
} catch (Exception exception) {
}
return null;
}

static Player[] getPlayers() {
return loadedPlayers;
}

static short[] enemyData;

static final int[] colorTable;

static short[] bossData;

}
