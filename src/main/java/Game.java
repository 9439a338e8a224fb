/*
 * Runs the game's canvas. A background thread converts wall-clock time into 83 ms logic ticks,
 * sends each tick to the current screen's event handler, ages the key-tracking counters and paints
 * synchronously. This happens only while the canvas is not paused. The platform visibility
 * callbacks drive the pause flag: hideNotify pauses and notifies the screen, while showNotify and
 * resumeGame resume, which sets up a one-time reinitialisation that the loop runs before its next tick.
 * Almost all state sits in static fields shared by the loop and the callbacks. Once the screen id
 * becomes 12 the loop ends and the MIDlet is destroyed.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Extends the LCDUI Canvas for painting and visibility callbacks, and implements Runnable so the
 * constructor can start its own loop thread. The constructor stores itself in instance, so static
 * code reaches the most recently built canvas through that field.
 */
final class Game extends Canvas implements Runnable {
    private static int backgroundColor = 6074720;
    /**
     * Set by the constructor. hideNotify calls pauseGame only once this is non-null.
     */
    private static Game instance;
    /**
     * Only index 0 is ever created, by load opcode 5, which also gives it charMap. Opcode 2
     * rebuilds that font's glyph cache.
     */
    static BitmapFont[] fonts;
    /**
     * Shared by splash states 2 and 5. Each loads its own sprite into it on enter and releases it
     * on exit.
     */
    static Sprite splashActor = new Sprite();
    /**
     * One tile sprite per map layer, indexed by the layer number that opcodes 3 and 18 take from
     * the top byte of their argument.
     * Fixed table of five sheets; script command 128 switches entry 0 to palette 2.
     */
    private static BitmapFont[] imageCache = new BitmapFont[5];
    /**
     * Global sprite table shared by all sprite packs. Opcode 15 loads an entry that loadedMarks
     * marks while it is still null, and frees and nulls an entry that is no longer marked.
     * Fixed table of 104 loaded sprites. objects[0] holds state 1's logo only between that state's
     * enter and exit, and objects[Sprite.keyItemSpriteId] supplies the collectible icon drawn by states
     * 23 and 26.
     * Fixed table of 104 slots.
     * Holds 104 loaded sets, the same size as loadedMarks; a set is found at spritePackStarts[stage - 2]
     * plus its per-stage index.
     */
    public static BitmapFont[] objects = new BitmapFont[104];
    private static BitmapFont backdrop;
    static int cooldown;
    /**
     * The vibration setting, kept in byte 3 of the save record.
     * Flipped by the -4 menu item, always together with a vibrate(500) call, whether chosen by
     * confirm or by left/right.
     */
    private static boolean vibrationOn;
    public static int lastTouchX;
    public static int lastTouchY;
    public static int cameraX2;
    public static int gameState2;
    private static BitmapFont cursorSprite;
    private static int cursorY;
    private static boolean cursorVisible;
    /**
     * The actor that many commands act on directly; command 119 replaces it with the actor
     * returned by getEntity, and later commands in the same frame already use the new one.
     */
    public static Sprite player;
    public static Sprite target;
    /**
     * Set together with cameraStep by the two-argument event 3, which takes the value from its
     * second argument; event 4 clears it.
     */
    private static boolean verticalScroll;
    private static int cameraStep;
    public static boolean paused3;
    public static boolean cuesEnabled;
    /**
     * Pool of reusable actors; the live ones are always packed in indices 0 to activeCount-1, and
     * each live actor's activeIndex holds its own index.
     */
    public static Sprite[] activeSprites;
    static int activeCount;
    public static Sprite[] activeEntities;
    /**
     * Nibble table used by getStateNibble and setStateNibble when bit 24 of the encoded index is set.
     */
    private static byte[] entityNibbles;
    /**
     * Fixed 64-byte scratch buffer; it is allocated once here and never resized.
     * Nibble table used when bit 24 of the encoded index is clear.
     */
    public static byte[] spawnNibbles = new byte[64];
    /**
     * backupCounts and counters both hold 10 ints. The results commit in state 23 reads
     * counters[0], [5] and [8].
     * Same length as counters (10), because backupState copies counters into it in full.
     */
    private static int[] backupCounts = new int[10];
    /**
     * Same length as results (12), which backupState copies into it.
     */
    private static int[] backupLevels = new int[12];
    /**
     * Game counters indexed by number. `setCounter` clamps each to its pair in `counterLimits` and
     * sets the matching `dirtyFlags` bit; the HUD reads 0, 1, 3, 5 and 8 from here.
     */
    private static int[] counters = new int[10];
    /**
     * One bit per counter index that needs redrawing; -1 sets every bit and forces the whole panel
     * to be repainted. `drawHud` resets it to 0 after every draw.
     */
    private static int dirtyFlags;
    /**
     * Event bits raised by `collectBonus`; bit value 8 makes `drawHud` start a heart popup and is
     * then cleared.
     */
    private static int hudEvents;
    /**
     * Text archives by index, read through getArchiveData; updateLoading and loadArchives fill it.
     */
    private static byte[][][] archives;
    /**
     * Parallel to loadArgs. Both hold 64 entries, and queueLoadOp writes both at index
     * loadOpCount.
     * Parallel queue of opcodes and their arguments. loadStep indexes the next entry and
     * loadOpCount is the number of queued entries, which also paces the progress display.
     */
    private static byte[] loadOps = new byte[64];
    private static int[] loadArgs = new int[64];
    /**
     * Write cursor for the event arrays. As a byte it wraps from 127 to -128, and any value of 64
     * or more is outside both arrays, so callers must keep fewer than 64 events queued.
     */
    private static byte loadOpCount;
    /**
     * Read cursor compared with loadOpCount in isWaitingForKey. It counts as pending only when it
     * sits exactly one entry behind.
     */
    private static byte loadStep;
    /**
     * Bit 512 of this mask must be set for isWaitingForKey to report anything.
     * Bits read by updateLoading: 1 redraws the background, 4 lets phase 5 turn on bit 1, 8 shows a centred
     * loading animation, 0x10 draws the background sprite, 0x100 draws the HUD, title and overlay
     * image, and 0x10000 animates an actor in the bottom bar.
     * Set to a different value before each batch of loadResource calls in states 1 and 2, and set
     * again just before the switch to state 9, so each batch and the loader see their own value.
     */
    private static int loadFlags;
    /**
     * Written by command 103 together with commandTimer, which holds the script's timer
     * multiplied by 12 (5 gives 60) and stays -1 until the first such command.
     */
    private static int lastCommand;
    private static int commandTimer = -1;
    /**
     * Zone tables filled by opcode 13, one row per zone. Bounds are pixel rectangles with
     * inclusive right and bottom edges, sizes are columns and rows, and tiles are row-major with
     * -1 for empty cells.
     * Parallel to zoneBounds by index: command 112 writes one byte here for every rectangle in
     * zoneBounds that overlaps a node's rectangle.
     */
    private static byte[] zoneStates;
    private static short[][] zoneSizes;
    private static short[][] zoneTiles;
    private static short[][] zoneBounds;
    /**
     * One 32-bit mask per visible tile row, with bit n standing for the nth visible tile column;
     * pass 0 of drawObjectLayer sets bits and drawTileLayers skips those tiles on layer 3.
     */
    private static int[] dirtyRows = new int[32];
    /**
     * Stays -1 until the three-argument event 2 stores the result of indexOfScript for its second
     * argument here.
     */
    private static int pendingSlot = -1;
    private static boolean introPlayed;
    private static boolean demoMode;
    /**
     * Written to saveData at offset 194 when a level's results are committed in state 23.
     */
    static int savedProgress;
    static int screenOffsetY;
    /**
     * Set from command 126's argument, and only when not skipping.
     */
    static int cameraTarget;
    /**
     * Timer shared by states 3, 4, 5, 14 and 17. Each state resets it on enter, so a leftover
     * value never carries from one state to the next.
     */
    private static int stateTimer;
    /**
     * Command 125 sets this to 48 after resetting the player's event.
     */
    static int checkpointTimer;
    static int bannerTimer = 0;
    /**
     * Filled on enter of state 1 as a separate array copied from curveTable, so later
     * changes to speedTable leave the defaults untouched.
     */
    static int[] speedTable;
    private static Sprite[] popups = new Sprite[4];
    private static Sprite coinPopup;
    private static Sprite statusPopup;
    /**
     * Status animation queued by `showStatusAnimation`; -1 means none is waiting.
     */
    static int pendingStatus = -1;
    /**
     * Half-heart offset that `drawHud` subtracts, doubled, from the shown health while a heart
     * popup plays.
     */
    private static int heartPhase;
    static boolean unlockAllOn;
    private static int firstRowTotal;
    private static int secondRowTotal;
    private static int resultScore;
    private static int slotTotal;
    /**
     * Opcode 10 clears only indexes 7 to 11 at level start. The lower entries keep their values.
     * Result screen counters. Entries 0 to 3 are the animated bar counts, 4 is the bonus line, 5
     * the level total, 6 the best-score display, 7 and 8 the first two bar values, 10 a time count
     * (shown divided by 12), and 11 a total value.
     */
    static int[] results = new int[12];
    /**
     * Value the current result entry counts up to in state 23. It is set outside handleState,
     * by nextScoreSlot.
     */
    private static int maxStat;
    /**
     * Set to -1 on enter of state 23 and then advanced by nextScoreSlot. Counting stops once it
     * reaches 6, and index 6 also switches the best-score line into its animated mode.
     */
    private static int statIndex;
    /**
     * Main pause gate, true from construction. While it is set the run loop only sleeps or yields.
     * Only resume clears it, and pauseGame and hideNotify set it again.
     */
    private static boolean loopPaused;
    /**
     * Set by resume and consumed exactly once by the run loop, which then repeats the panel, sound
     * and screen reinitialisation before the next tick.
     */
    private static boolean needsInit;
    /**
     * Makes resume call Display.setCurrent only on the first resume. Later resumes rely on the
     * canvas already being current.
     */
    private static boolean displayShown;
    /**
     * Wall-clock reference for tick counting. Both resume and the loop reset it to the current
     * time, so time spent hidden or paused never turns into a burst of ticks.
     */
    private static long lastTickMillis = 0L;
    /**
     * Grows by 83 on every unpaused loop pass, whether or not a tick was counted on that pass.
     */
    private static long elapsedTime;
    /**
     * Both values are fixed point with 8 fraction bits. progressPos >> 8 is the number of
     * animation frames reached so far, and progressStep is added once per loading step.
     */
    private static int progressStep;
    private static int progressPos;
    private static int tickTime;
    /**
     * Index into screenLayouts chosen by spawnLoadingLayout and reused by drawLoadingLayout, so both draw
     * from the same table.
     */
    private static int randomSlot = -1;
    private static boolean showHud;
    private static boolean loadingPainted;
    private static byte[] levelRecords;
    /**
     * One-shot switch: when set, the next resetWorld skips stopSound(-1) and then clears it.
     */
    private static boolean skipReset = false;
    private static short[] viewRect = new short[4];
    /**
     * stateStack and selectionStack are parallel stacks 8 deep, with stackTop at -1 when empty. State
     * 19 repaints stateStack[stackTop] under itself, and state 22 reads selectionStack[stackTop] to
     * decide whether it was opened for level selection.
     * These three arrays form one stack of up to 8 saved levels, all indexed by stackTop. A
     * ninth nested pushState would index past them.
     */
    private static int[] stateStack = new int[8];
    private static int[] menuStack = new int[8];
    private static int[] selectionStack = new int[8];
    /**
     * -1 means the stack is empty; changeState sets it to 0 and pushState pre-increments it.
     */
    private static int stackTop = -1;
    /**
     * Starts at -1 and is passed to handleState with every event code. The value 10 makes
     * the loop yield instead of sleeping 20 ms, and 12 ends the loop and destroys the MIDlet.
     * Menu id used by the states 6, 7 and 20 checks: findPreviousState(screenId) chooses which key
     * closes the screen, and id 6 enables the text-entry icon.
     * Stays -1 until it is assigned; paintMenu compares it with 6 and passes it to
     * findPreviousState.
     */
    private static int screenId = -1;
    /**
     * Incremented once for each logic tick the loop dispatches, so it counts processed ticks
     * rather than painted frames.
     * States 1 and 15 compare it against 54 and 60 before moving on. How it advances is described
     * above.
     */
    static int screenTicks;
    static Graphics graphics;
    private static long lastFrameTime = -1;
    /**
     * Ring of the last 10 frame intervals in milliseconds, written by paint.
     */
    private static int[] frameTimes = new int[10];
    private static int frameTimeIndex = 0;
    /**
     * Full-screen ARGB capture (176 by 220) taken on the first paint after initFade; it is
     * released once the fade frames run out.
     */
    private static int[] screenPixels = null;
    private static int[] fadePalette = null;
    /**
     * Wait mode 4 ends as soon as this is zero or below.
     */
    private static int fadeFrames = 0;
    private static boolean needFadeInit = false;
    private static int[] rotateBuffer = null;
    static int[] scratchBuffer = null;
    static int rotatedWidth;
    static int rotatedHeight;
    public static boolean paused = false;
    private static Sprite activeDialog;
    private static int subState;
    /**
     * Radius of the closing wipe in state 17. Enter sets it to 176, and each update takes 10 off,
     * so 176 drops to -4 on the 18th update and ends the wipe. A value of -1 makes substate 0 wait
     * on stateTimer instead.
     */
    private static int wipeRadius;
    private static int particleCount = 0;
    /**
     * Countdown driven by updateParticles in state 17. Reaching 0 ends substate 1 without a key
     * press.
     * Wait mode 5 ends as soon as this is zero or below, which also unlocks the map.
     */
    private static int liveParticles = 0;
    private static Particle[] particles = null;
    static int particleStage;
    private static boolean flashScreen = false;
    /**
     * Centre of the view in world units: updateCamera clamps it to 88 (half the 176 clip width)
     * inside cameraBounds horizontally and to 97 inside vertically.
     * Script moves keep cameraX within 88..mapWidth-88 and cameraY within 97..mapHeight-97 through
     * clamp.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Look-ahead offsets added to the camera target; updateCamera sets them to zero at the end of
     * each enabled frame.
     */
    private static int panX;
    private static int panY;
    /**
     * In updateCamera this is the horizontal camera step taken this frame; a zero step ends the
     * forced mode 66.
     * Wait mode 2 ends only when this and cameraDY are both zero.
     */
    public static int cameraDX;
    /**
     * Vertical camera step taken this frame in updateCamera.
     */
    private static int cameraDY;
    /**
     * Counts down while positive, which holds the camera still in the 0x40 mode; reaching 0 makes
     * it -1, and any negative value makes the camera move by exactly anchorStepX and anchorStepY.
     */
    private static int anchorDelay = -1;
    public static int anchorStepX;
    private static int anchorStepY;
    /**
     * Left, top, right and bottom limits for the view. Opcode 10 keeps a start position at least
     * 88 pixels inside horizontally and 97 pixels inside vertically.
     * Its start values are half the view: x 88 is half the 176-pixel width, and y 97 is the
     * value state 17 subtracts from cameraY when placing the wipe.
     * Left, top, right, bottom in world coordinates, 176 by 194 when set by centerViewRect.
     * Read as left, top, right and bottom world limits for the camera clamp.
     */
    public static int[] cameraBounds = {88, 97, 88, 97};
    /**
     * Eased horizontal look-ahead that updateCamera moves toward its target by at most 8 per frame
     * and copies into panX.
     */
    public static int lookAheadX;
    /**
     * Eased vertical look-ahead that is moved the same way as lookAheadX and copied into panY.
     */
    static int lookAheadY;
    public static Sprite boss;
    /**
     * Every frame that a camera channel is processed sets this; the forced camera updates clear it
     * only around their call and restore it afterwards.
     */
    public static boolean cameraDisabled;
    /**
     * State 17 sets it to 48 both on enter and on every update.
     * Bit flags read by updateCamera: 2 makes look-ahead follow facing, 8 changes the standing
     * test, 0x20 locks onto the player and 0x40 uses anchor movement.
     * Starts at 9; the three-argument events 0 and 1 raise it to 74.
     */
    public static int cameraFlags = 9;
    public static int cursorIndex = 0;
    /**
     * Divisor for small vertical distances in updateCamera; 0 turns the scaling off.
     */
    public static int verticalDivisor = 0;
    public static int bonusPoints = 0;
    /**
     * 30000 is the "keep" sentinel in setForcedPan, so these starting values of 30001 are real
     * stored limits.
     * 30001 means no forced horizontal pan; any other value is used as the pan target, negated
     * while followMode is -1.
     */
    private static int forcedPanX = 30001;
    private static int forcedPanY = 30001;
    /**
     * Camera direction mode: 99 is normal following, 66 follows facing until the horizontal step
     * reaches zero and then goes back to 99, -1 and 1 force left or right, and other values give
     * no horizontal look-ahead.
     */
    public static int followMode = 99;
    private static int[] viewportBounds = new int[4];
    private static int startCenterX;
    private static int startCenterY;
    private static int[] savedClip = new int[4];
    /**
     * Set to 2 on enter and on resume of state 16. Each update spends one and forces fullRedraw,
     * so the game scene behind the pause menu is repainted on the first two frames.
     */
    private static int redrawCount;
    private static int pageId;
    private static int headerY;
    private static int headerWidth;
    private static int listX;
    private static int listY;
    private static int itemAnchor;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static boolean hasFrame;
    private static boolean hasDivider;
    private static boolean popupVisible;
    private static int padding;
    private static int popupY;
    private static int lineHeight;
    private static int offsetX;
    private static int offsetY;
    private static int[] itemTypes;
    private static int lastMenu;
    private static int choiceIndex;
    private static int firstIndex;
    private static int choiceCount;
    private static int columns;
    private static int selectedPalette;
    private static int highlightColor;
    private static int itemPalette;
    private static int headerPalette;
    /**
     * Per-option flags for the current menu. State 21 ORs 2 into every locked level and assigns 1
     * to level 3 while the slot's unlock mask is incomplete.
     * Per-row flags, so choiceCount must not exceed 15: bit 2 rows are never drawn or selected,
     * bits 1 and 4 rows are drawn in palettes 12 and 5 but skipped by selection, and bit 8 draws
     * the selected label through drawLabel.
     * Per-item bits for the current page; handleInput ignores confirm on an item whose flags have
     * bit 1, 2 or 4 set.
     */
    private static int[] itemFlags = new int[15];
    /**
     * Icon sheet of each item and the frame drawn from it, -1 when the item has no icon; setupPage resets both
     * arrays on every page.
     */
    private static BitmapFont[] itemIcons = new BitmapFont[15];
    private static int[] itemIconGlyph = new int[15];
    /**
     * Set when state 7 changes the slot, so the menu refreshes the slot's data.
     */
    private static boolean needsRedraw;
    /**
     * Forces the next paint to redraw the whole screen instead of a small clipped area. It is set
     * after every enter phase and by several input handlers.
     */
    private static boolean fullRedraw;
    /**
     * True only while state 19 paints its parent state, so the parent can skip drawing its own
     * menu or text under the dialog.
     */
    private static boolean inTransition;
    private static int highlightY;
    private static boolean fixedHeight;
    private static boolean wrapped;
    private static Sprite scrollUp;
    private static int scrollUpX;
    private static int scrollUpY;
    private static Sprite scrollDown;
    private static int scrollDownX;
    private static int scrollDownY;
    private static Sprite leftArrow;
    private static Sprite rightArrow;
    /**
     * Bit 1 covers the screen above the bottom bar (rows 0 to 179) and bit 2 covers the bottom bar
     * (rows 180 to 219). A value of 3 marks both for repainting.
     */
    private static int dirtyRegions;
    private static Sprite menuActor;
    private static boolean menuActorEnabled;
    /**
     * Set by startClosing while the menu actor plays its closing sequence; handleInput returns at once
     * while it is set, and setupPage skips creating a menu actor.
     */
    private static boolean closing;
    /**
     * Remembers a select press that arrived while startClosing() returned true. States 21 and 22 retry it
     * every update until the menu is free, so the press is not lost.
     * Key code kept from a press that only started the close animation; a later handleInput call
     * treats it as if that key were held again.
     */
    private static int pendingKey;
    /**
     * marqueeDelay counts frames between marquee steps, marqueeOffset is the marquee start offset, and
     * marqueeStep is its direction of +1 or -1; moving the selection resets all three.
     */
    private static int marqueeDelay;
    private static int marqueeOffset;
    private static int marqueeStep;
    /**
     * Holds a row label plus a 0 terminator: at most 22 bytes are copied, or the whole label when
     * it is 22 bytes or shorter.
     */
    private static byte[] textBuffer = new byte[64];
    /**
     * Counts extra frames for which fullRedraw is kept set after a full redraw.
     */
    private static int redrawFrames = 0;
    /**
     * Level index 0 to 10. It also offsets string ids such as 65646, 65658 and 65670 on the
     * briefing screens.
     */
    private static int levelNumber;
    /**
     * Two-argument event 2 only accepts values 0 to 10 here.
     */
    private static int pendingLevel;
    /**
     * Save slot number in the range 1 to 3. Slot changes wrap at both ends, and saveData offsets
     * use (saveSlot - 1) * 62.
     */
    public static int saveSlot;
    static Sprite[] nearEntities;
    static int nearCount;
    /**
     * Five parallel arrays describe up to five running size animations, one per slot; a slot is
     * free when its duration is negative.
     */
    private static Sprite[] movers = null;
    private static int[] moverStartSize = new int[5];
    private static int[] moverTargetSize = new int[5];
    private static int[] moverProgress = new int[5];
    private static int[] moverDuration = new int[5];
    private static int[] moverStartX = new int[5];
    private static int[] moverStartY = new int[5];
    public static int frameCount = 0;
    private static int[][] slotPositions = new int[5][2];
    private static int arrowTargetId = -1;
    private static int distDivisor = 15;
    private static int targetIconScale = 20;
    private static boolean clearScreen = false;
    /**
     * Wait mode 0 ends once this is null.
     */
    private static byte[] dialogText;
    /**
     * Index of the current text id in the script row; the script holds text id and icon index in
     * pairs, so it moves in steps of 2.
     */
    private static int dialogPage;
    private static int dialogId;
    private static int pageDuration;
    private static int dialogDuration;
    private static int dialogType;
    private static int dialogLineStart;
    private static int dialogLineCount;
    private static int dialogLinesShown;
    private static boolean dialogDirty;
    /**
     * Per dialog type: font index, style, a final draw argument, x, y, the width argument shared
     * by `wrapText` and `drawMarkup`, the maximum lines per page, and the anchor.
     */
    private static int[][] dialogLayouts;
    /**
     * Events set it to 28 or 110 and reset it to 0.
     */
    private static int fadeTarget;
    /**
     * Height in pixels of the black bars `drawFade` paints from the top and bottom edges;
     * `updateFade` moves it toward `fadeTarget`.
     */
    private static int fadeHeight;
    private static int shownCoins;
    /**
     * Cursor value captured when the confirm dialog (19) closes. States 0 and 15 treat 0 as the
     * first option.
     */
    private static int confirmChoice;
    /**
     * Set by state 19's exit. States 0 and 15 read it on their next update and clear it, so the
     * dialog's answer is used only once.
     */
    private static boolean confirmClosed;
    private static int confirmPage;
    private static Image shadeImage;
    private static boolean musicStarted;
    private static int[][] itemDefs;
    /**
     * In state 20, true makes the screen auto-scroll text instead of moving a cursor. The exit
     * phase clears it.
     */
    private static boolean scrollingText;
    private static int scrollOffset;
    /**
     * Signed scroll rate, kept between -8 and 8 and drifting up to 2 when no key is held.
     */
    private static int scrollSpeed;
    /**
     * Keeps the caller's scrollOffset across state 20, which zeroes scrollOffset on enter and
     * restores it on exit.
     */
    private static int savedScrollOffset;
    /**
     * Read by setupPage case 5: message 65620 picks soft-key label 19 on screen kind 14 and label
     * 18 otherwise.
     */
    private static int dialogMsg;
    private static int lineCount;
    /**
     * Frame index and tick counter for the looping animations in states 25 and 26. Both are zeroed
     * on enter.
     */
    private static int tutorialFrame = 0;
    private static int tutorialTick = 0;
    private static int keyIconFrame = 0;
    private static int keyIconTick = 0;
    /**
     * Text ids of the soft-key labels; slot 0 is drawn on the left, slot 1 on the right, and 0 or
     * below draws nothing.
     */
    private static int[] softKeyLabels = new int[2];
    private static int softKeyDirty;
    private static int softKeyColor = -1;
    private static boolean hasHint = false;
    /**
     * 192x224 off-screen image holding a 12x14 grid of 16-pixel tiles, one tile wider and taller
     * than the 176x194 map view needs.
     */
    private static Image tileBuffer;
    private static Graphics backGfx;
    private static boolean fullRepaint;
    /**
     * Tile column and row range that the buffer currently holds, used by `scrollMap` to find which
     * strips are new.
     */
    private static int bufferFirstColumn;
    private static int bufferFirstRow;
    private static int bufferLastColumn;
    private static int bufferLastRow;
    /**
     * Map index for each drawing pass in order; a negative entry skips that pass.
     */
    private static int[] layerOrder = {0, 1};
    private static boolean barVisible = false;
    private static int barBase = 0;
    private static Image barFullImage = null;
    private static Image barEmptyImage = null;
    private static int barBorderColor = -1157627904;
    private static int barAccentColor = -1594032384;
    private static int barShadowColor = -1057161472;
    private static int barFillColor = 16580352;
    private static int barHeight = 184;
    private static int barEdgeWidth = 6;
    /**
     * 184 + 6 = 190 rows: the bar body plus its bottom edge. It works only because barHeight and
     * barEdgeWidth are declared, and so initialised, earlier in the class.
     * Works out to 184 + 6 = 190 rows: the bar body plus its bottom edge.
     */
    private static int barImageHeight = barHeight + barEdgeWidth;
    private static int barFullWidth = 22;
    private static int barLeftCap = 6;
    private static int barMidWidth = 7;
    private static int barRightCap = 6;
    /**
     * Sums the three cap and middle widths declared just above: 6 + 7 + 6 = 19. It depends on the
     * same textual initialisation order.
     * Works out to 6 + 7 + 6 = 19 pixels, the width of the three-column empty-bar image.
     */
    private static int barTotalWidth = barLeftCap + barMidWidth + barRightCap;
    private static int barWaveStep = 12800;
    private static int barScaleFixed = 512;
    private static int barPixelsPerUnit = 38;
    private static boolean playerMissing = false;
    /**
     * Flattened level entity table built by opcode 11. Entity i occupies entityData from
     * entityOffsets[i] up to entityOffsets[i + 1], and its first short is its type.
     * Start offsets of each stored entity in entityData, plus one final end offset, so entity i
     * spans entityOffsets[i] to entityOffsets[i + 1].
     */
    private static short[] entityOffsets;
    static short[] entityData;
    /**
     * Per stored entity: the low nibble holds flag bits to set and the high nibble holds bits to
     * clear; see applyEntityFlags.
     * One byte per scripted actor, found through findEntityIndex; command 101 sets low-nibble bits
     * here for actor ids below 9999.
     */
    private static byte[] entityFlagChanges;
    private static short[] entityIds;
    private static long[] entityViewMasks;
    static Sprite[] actors;
    private static short[][] entityBoxes;
    /**
     * Scratch space for one level record while opcode 11 decodes it. It holds the type at index 0
     * and the remaining shorts after it, at most 24 in total.
     */
    private static short[] recordBuffer = new short[24];
    private static byte[] charIndex;
    private static byte[] savedCharMap;
    /**
     * Marks which global sprite indexes the current level uses. Opcode 15 loads or frees entries
     * according to these marks.
     */
    private static boolean[] loadedMarks = new boolean[104];
    private static short[] spriteFlags = {0, 0, 17, 17, 17, 17, 0, 0, 17, 17, 17, 17, 64, 17, 17, 17, 0, 0, 17, 17, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 17, 17, 17, 0, 17, 273, 17, 257, 0, 0, 17, 320, 17, 0, 0, 320, 320, 17, 17, 0, 17,
            17, 0, 17, 512, 17, 17, 17, 0, 0, 0, 17, 17, 17, 17, 17, 17, 0, 0, 17, 0, 17, 17, 0, 0, 0, 0, 273, 273, 17,
            320, 17, 17, 0, 17, 17, 0, 320, 17, 17, 17, 17, 17, 17, 17, 17, 0, 0, 17, 512, 17, 512};
    /**
     * For each script, an array of parts. Each part is a raw byte copy ending in two extra bytes
     * that hold, little-endian, the offset of its command list within the part.
     * Indexed [track][channel]; byte 0 of each channel's data selects camera (1) or actor (2), and
     * the blocks follow.
     */
    private static byte[][][] scriptData;
    /**
     * Only its length is used in runScripts, as the number of tracks.
     */
    private static short[] scriptIds;
    /**
     * Negative means the slot is not running: stopScript stores -2, and startScript stores 0 and
     * counts the slot in busyCount.
     * Per track, the frame to run next; a negative value marks an idle track.
     */
    private static short[] scriptFrames;
    /**
     * Per track and channel, the read position kept between frames; it only moves past a block
     * once that block's key frame is reached.
     */
    private static int[][] scriptOffsets;
    /**
     * Stops the tracks only; the wait mode is still checked every call.
     */
    private static boolean scriptsPaused;
    /**
     * While set, commands that start screens, sounds, states, delays or effects drop those
     * effects, but position, flag and state changes still apply.
     */
    private static boolean skippingScripts;
    /**
     * Event 4 sets it, events 5 and 2 clear it.
     */
    private static boolean lockedInput;
    private static boolean cutscene;
    /**
     * 8 means no wait is active.
     */
    private static int waitMode = 8;
    /**
     * Per track and channel, the actor id used to find the channel's actor and, for command 13, an
     * anchor actor.
     */
    private static int[][] scriptActorIds;
    /**
     * -1 means no script is waiting for startQueuedScript.
     */
    private static int pendingScript = -1;
    /**
     * Bit 2 makes the camera update every tick and keeps camera channels from moving it; command
     * 118 sets it and wait mode 2 clears it.
     */
    public static int scriptFlags;
    private static boolean checkpointPending;
    static int busyCount;
    private static int waitTicks = 0;
    private static int[] commandArgLengths;
    private static boolean mapLoaded = false;
    /**
     * Command 129 sets it; the end of wait mode 5 clears it.
     */
    private static boolean fireworksActive = false;
    private static String resourceName;
    private static InputStream resourceStream;
    /**
     * The resource fields below describe one open archive: the item count, the first item id of
     * each chunk, the byte offset table of the current chunk, and the bytes consumed from the
     * current stream.
     */
    private static int streamPosition;
    private static short resourceItemCount;
    private static int[] itemOffsets;
    private static short chunkCount;
    private static short[] chunkStarts;
    private static int chunkIndex;
    private static byte[] skipBuffer = new byte[256];
    /**
     * Per-layer tile arrays and their column and row counts. A tile of -1 is empty, the low 14
     * bits pick the frame, and bit 0x8000 mirrors the tile.
     * One tile map per layer, 0 to 4, stored row-major; tileDims holds the matching width and
     * height in tiles.
     * Tile arrays per map index, each row-major with the width and height given in `tileDims`.
     */
    private static short[][] tileMaps = new short[5][];
    private static short[][] tileDims = new short[5][2];
    /**
     * Indexed by level number. It names the one layer that opcode 17 skips for that level. Because
     * no layer is numbered -1, the -1 entry means every layer is loaded.
     * Indexed by `levelNumber`, gives the pass number `scrollMap` leaves out; -1 matches no pass, so
     * every layer is drawn.
     */
    private static byte[] layerSkip = {1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 1, -1};
    /**
     * Upper camera bounds come from mapWidth and mapHeight minus 88 and 97.
     */
    static int mapWidth;
    static int mapHeight;
    private static int mapCols;
    static int mapRows;
    /**
     * Refers to layer 4's tile array, which has mapCols by mapRows entries. Opcode 17 sets it
     * after all layers are read.
     */
    private static short[] collisionTiles;
    static boolean tileFlipped;
    /**
     * Persistent save image. Byte 191 is the active slot, 192 a bitmask of slots that have seen
     * the intro, and 193 is set to 1 when the ending is reached. Offset 194 holds progress. Each
     * slot has a 62-byte block starting at offset 4, with five bytes per level record.
     * Read as records of 62 bytes per save slot, with the 1-based selected slot number stored at
     * index 191.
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
    /**
     * Per-tick key accumulator. The loop reads it to restart ticksSincePress and then zeroes it, so
     * it holds only what is set between two ticks.
     */
    private static int heldKeys;
    /**
     * The key set that the loop compares against the previous tick's value, kept in keysTapped, to
     * decide whether keyHoldTicks restarts.
     */
    private static int keysDownFrame;
    static int keysTapped;
    /**
     * Counts consecutive ticks on which the same non-zero key set persisted. It returns to -1 on
     * the tick where the set changes. If the set stays at 5, the ticks give -1, 0, 1 and so on.
     */
    private static int keyHoldTicks;
    /**
     * Zeroed on every tick, like heldKeys.
     */
    private static int releasedKeys;
    /**
     * Ticks since the last tick on which heldKeys was non-zero. It reads 1 on that tick itself and
     * rises by one on each quiet tick after it.
     */
    private static int ticksSincePress;
    private static int[][] comboPatterns = {{512, 128, 2, 8}, {16, 16, 64, 64}, {1, 1, 1, 4}, {2, 2, 2, 8}, {8, 8, 8, 2},
            {128, 8, 2, 512}, {4, 1, 1, 1}, {256, 4, 8, 8}};
    private static int[][] portalTable = {{-1, -1}, {-1, -1}, {4600, 620}, {-1, -1}, {5200, 790}, {-1, -1}, {3200, 1460},
            {-1, -1}, {9000, 400}, {-1, -1}, {-1, -1}};
    /**
     * Bit flags changed by the menu. State 6 acts on bit 8 (unlock every level in the current
     * slot) and bit 0x10 (unlock everything in all three slots) only in the frame where the flags
     * changed.
     */
    private static int comboFlags;
    private static int comboStep = 0;
    private static int comboIndex = -1;
    private static byte[] soundTypeCodes = {77, 82, 35, 73};
    private static String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mp3"};
    private static boolean soundEnabled;
    private static int soundCount;
    /**
     * Per-sound tables sized by soundCount in opcode 23. The channel arrays that follow each hold
     * a single channel.
     */
    private static byte[][] soundData;
    private static int[] loadedSoundIds;
    private static Player[] loadedPlayers;
    private static Hashtable playerIndexById;
    private static Player[] activePlayers;
    /**
     * Per-channel command slots. pauseGame writes 4 into slot 0 before calling updateChannels.
     */
    private static int[] channelCommand;
    private static int[] channelSound;
    private static int[] channelPriority;
    /**
     * pauseGame checks this for null before touching channelCommand, so pausing before the channel
     * arrays exist skips the command write.
     */
    private static int[] channelState;
    private static int[] channelVolume;
    private static int[] channelLoops;
    private static PlayerQueue audioTask = null;
    static int counter = 0;
    /**
     * Each entry packs a group mask in its upper 16 bits and a sound id in its low byte. -1 marks
     * an unused entry, and opcode 14 skips id 255.
     */
    private static int[] soundSlots;
    /**
     * Sound to play when the pause menu (16) exits; -1 means none.
     * Command 109 stops the loop and resets this to -1.
     */
    static int musicSlot = -1;
    /**
     * When this equals 0 or 24 at resume-time reinitialisation, channel 0 is reset and this slot
     * is played again. The initial value of -1 matches neither.
     */
    private static int requestedSlot = -1;
    /**
     * Scratch rectangle that the measuring calls in layoutEntity fill; layoutEntity reads index 2
     * as the width and index 3 as the height.
     * Read after measureFrame as x offset, y offset, width and height, then rewritten in
     * place as the icon's draw position.
     */
    static int[] clipBounds = new int[4];
    private static int[] dialogIcons;
    private static int[][] dialogScripts;
    /**
     * Level steps that route leaveLevelCleared to state 25 instead of 23.
     */
    private static int[] tutorialLevels = {2, 5, 7, 9, 11};
    /**
     * Fifteen speeds mirrored around 0 at index 7, so index 7 - n and 7 + n are equal and
     * opposite; for example index 3 is -2048 and index 11 is 2048.
     */
    static int[] curveTable = {-6912, -4608, -3072, -2048, -1280, -768, -256, 0, 256, 768, 1280, 2048, 3072, 4608, 6912};
    private static int[] wobbleTable = {-3, 3, -3, 3, -2, 2, 0};
    /**
     * Minimum and maximum for each counter, stored as pairs at index*2 and index*2+1.
     */
    private static int[] counterLimits;
    static byte[] levelFlags = {0, 0, 1};
    static byte[] bonusDropChance = {50, 40, 30};
    static byte[] defaultDelays = {60, 80, 100};
    static byte[][] cmdTable = {{1, 0, 1}, {1, 0}, {1}};
    static short[][] hitTable;
    static short[] grabPath;
    static short[] altGrabPath;
    static short[] bossData;
    /**
     * Per-saveSlot values for `adjustForDifficulty`, indexed by `saveSlot - 1`, so
     * `saveSlot` must be 1 to 3.
     */
    private static int[] stepAdd = {0, 1, 2};
    private static int[] stepMul = {2, 2, 2};
    private static int[] backdropIds = new int[]{4};
    static final int[] specialSpriteIds = new int[]{27};
    private static short[] archiveNames = new short[]{27};
    /**
     * First global sprite index of each sprite pack, in ascending order. Pack p covers indexes
     * from its start up to the next start, the last pack ending at 104, and opcode 15 opens it as
     * pack number p + 2.
     */
    private static int[] spritePackStarts = new int[]{0, 56, 57, 99, 100};
    private static int[] levelTileSets = new int[]{4, 0, 4, 0, 5, 0, 6, 0, 4, 0, 4, 0, 5, 0, 6, 0, 4, 0, 4, 0, 5, 0, 6, 0, 4, 0, 4, 0, 5, 0, 6, 0,
            0, 0, 1, 0, 2, 0, 3, 0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 2, 1, 0, 7, 0, 8, 0, 4, 2, 1, 0, 7, 0, 8, 0, 0, 1, 1,
            1, 2, 1, 3, 1, 0, 1, 1, 1, 2, 1, 3, 1, 4, 1, 4, 0, 5, 1, 6, 1, 4, 0, -1, 0, -1, 0, -1, 0};
    private static int[] layerSetIndex = new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    private static int[] flagTable = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static int[] slotLayout = new int[]{7, 16, 4, 30, 1, 1, 1, 1, 1, 1, 1, 1, 6, 14, 5, 30, 1, 1, 1, 1, 1, 1, 1, 1, 2, 16, 2, 85, 1, 8,
            1, 8, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 14, 2, 60, 6, 16, 3, 60, 1, 1, 1, 1, 4, 14, 2,
            80, 6, 16, 3, 80, 1, 1, 1, 1, 6, 16, 1, 50, 1, 1, 1, 1, 1, 1, 1, 1, 6, 16, 2, 16, 4, 8, 4, 8, 1, 1, 1,
            1, 4, 14, 2, 65, 6, 16, 3, 65, 1, 1, 1, 1, 4, 14, 2, 40, 6, 16, 3, 40, 1, 1, 1, 1, 1, 21, 1, 32, 1, 16,
            1, 16, 1, 1, 1, 1, 1, 1, 4, 180, 1, 1, 1, 1, 1, 1, 1, 1};
    private static int[] itemsMain = new int[]{65538, 65537, 65539, 65548, 65540, 65541, 65542, 65543, 65544};
    private static int[] itemsLevel = new int[]{2, 3, 65540, 65542, 65536, 65544};
    private static int[] itemsShop = new int[]{65567, 65568, 65569, 65570, 65571, 65572, 65573, 65574, 65575, 65576, 65577};
    private static int[] itemsOptions = new int[]{65556, 65557, 65558, 65559, 65560, 65561, 65562, 65563, 65564, 65565, 65566};
    private static int[] itemsHelp = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
    private static int[] itemsExtra = new int[]{9, -1, 29, 65695, -4, 29, 22};
    private static int[] itemsDetail = new int[]{13, 16};
    private static int[] itemsConfirm = new int[]{65553, 65554, 65555};
    private static int[][] layoutSprites;
    private static int[][] layoutTexts;
    /**
     * Layout codes that decide where phase 1 draws shadeImage. A level layout of -1 falls back to
     * the layout of screenLayouts[randomSlot].
     */
    private static int[] screenLayouts = new int[]{0, 6, 2, 4, 5, 1, 3, 7, 8, 9, 10, 11, 12, 13};
    private static int[] levelLayouts = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1};
    private static DataInputStream tableStream;
    private static int loadedMask;
    static int playerIndex;
    static int grabX = -1;
    static int grabY = -1;
    static int dropX = -1;
    static int dropY = -1;
    static int options;
    static boolean hintsDisabled;
    static boolean showWalkHint;
    static int walkHint;
    static int walkTicks;
    static boolean hasCarry;
    static boolean carrying;
    static boolean keyTaken;
    static int flagBits;
    private static short[] levelShorts;

    /**
     * Registers itself as both the MIDlet's canvas and the static instance, then starts paused so
     * the loop does nothing until showNotify or resumeGame calls resume. The screen is chosen and
     * full-screen mode is set before the thread starts, so the first loop pass already sees
     * screenId and the pause flag.
     */
    Game() {
        GloftSHKP.engine = this;
        instance = this;
        loopPaused = true;
        lastTouchX = -1;
        lastTouchY = -1;
        cameraX2 = -1;
        gameState2 = -1;
        paused3 = true;
        verticalScroll = false;
        cameraStep = 0;
        setFullScreenMode(true);
        changeState(1);
        new Thread(this).start();
    }

    /**
     * Resumes exactly as becoming visible does, then queues a repaint. The repaint has no effect
     * until the platform services it.
     */
    public final void resumeGame() {
        resume();
        repaint();
    }

    /**
     * Runs only on the first call after a resume, because loopPaused is set at once. Repeated hide
     * events therefore send one channel command and one screen event 4. Channel 0 gets command 4
     * before updateChannels applies it, and the screen is told about the pause after the sound
     * change.
     */
    public static void pauseGame() {
        if (!loopPaused) {
            loopPaused = true;
            if (channelState != null) {
                channelCommand[0] = 4;
            }

            updateChannels();
            handleState(screenId, 4);
        }
    }

    /**
     * Passes -1 to stopSound, whose handling of that value is defined there.
     */
    public static void stopAllSounds() {
        stopSound(-1);
    }

    /**
     * Calls pauseGame only after the constructor has set instance. loopPaused is then forced true
     * even when that call was skipped, so a hide during construction still stops the loop.
     */
    protected final void hideNotify() {
        if (instance != null) {
            pauseGame();
        }
        loopPaused = true;
    }

    protected final void showNotify() {
        resume();
    }

    /**
     * The tick clock is reset on every call, even when already running, so the next loop pass
     * counts ticks from now. The reinitialisation flags are armed only on a real transition out of
     * pause. Setting dirtyFlags to -1 marks every bit dirty and dirtyRegions to 3 marks both of its
     * low bits. clearKeys runs in every case so keys held across the pause do not carry over.
     */
    private void resume() {
        lastTickMillis = System.currentTimeMillis();
        if (loopPaused) {
            needsInit = true;
            loopPaused = false;
            dirtyFlags = -1;
            if (!displayShown) {
                Display.getDisplay(GloftSHKP.instance).setCurrent(this);
            }

            displayShown = true;
            fullRedraw = true;
            dirtyRegions = 3;
        }

        clearKeys();
    }

    /**
     * Stops only when screenId becomes 12, then asks the MIDlet to destroy itself. Each pass
     * sleeps 20 ms, or yields on screen 10. It then does nothing more while paused. Otherwise it
     * performs any pending reinitialisation, counts ticks, dispatches at most one logic event,
     * updates sound and keys, and paints synchronously.
     */
    public final void run() {
        lastTickMillis = System.currentTimeMillis();

        while (screenId != 12) {
            if (screenId != 10) {
                try {
                    Thread.sleep(20L);
                } catch (Exception e) {
                }
            } else {
                Thread.yield();
            }

            if (!loopPaused) {
                int i;
                if (needsInit) {
                    // The reinitialisation order is panel reset, then optional channel restart and
                    // replay, then screen event 5, so the screen sees its resume event after sound
                    // is restored. A failure in resetChannel is swallowed so the replay and the
                    // screen event still happen.
                    initTileBuffer();
                    if (requestedSlot == 0 || requestedSlot == 24) {
                        try {
                            resetChannel(0);
                        } catch (Exception e) {
                        }

                        updateChannels();
                        playSlot(requestedSlot);
                    }

                    handleState(screenId, 5);
                    needsInit = false;
                }

                // logic runs in 83 ms ticks, at most one per frame
                long now = System.currentTimeMillis();
                // Counts 83 ms boundaries crossed rather than dividing the elapsed milliseconds.
                // With lastTickMillis at 1000 (bucket 12) and now at 1078 (bucket 12) the result
                // is 0 ticks, but at 1085 (bucket 13) it is 1. It is capped at 4, and a backward
                // clock step gives a negative count, which dispatches nothing.
                long ticks = Math.min(4L, now / 83L - lastTickMillis / 83L);
                lastTickMillis = now;

                // Even when several ticks elapsed only one logic event 0 is sent, so a slow frame
                // drops time instead of catching up.
                for (i = 0; (long)i < Math.min(ticks, 1L); ++i) {
                    handleState(screenId, 0);
                    ++screenTicks;
                }

                // Sound updates, key aging and painting happen only on passes where a tick
                // boundary was crossed. Passes between boundaries only advance elapsedTime.
                if (ticks > 0L) {
                    updateChannels();
                    if (heldKeys != 0) {
                        ticksSincePress = 0;
                    }

                    ++ticksSincePress;
                    // keysTapped still holds the previous tick's set here. A change restarts the
                    // run at -1, and the increment below counts only when the previous set was
                    // non-zero.
                    if (keysTapped != keysDownFrame) {
                        keyHoldTicks = -1;
                    }

                    if (keysTapped != 0) {
                        ++keyHoldTicks;
                    }

                    // Clearing the per-tick accumulators after the comparison means input recorded
                    // before this point is seen by exactly one tick.
                    keysTapped = keysDownFrame;
                    releasedKeys = 0;
                    heldKeys = 0;
                    this.repaint();
                    // serviceRepaints blocks until paint has finished, so drawing never overlaps
                    // the next loop pass's logic.
                    this.serviceRepaints();
                }

                elapsedTime += 83L;
            }
        }

        GloftSHKP.instance.destroyApp(true);
    }

    /**
     * Samples free memory, then yields up to 10 times and stops early as soon as free memory falls
     * below that sample. At most 10 yields happen when the figure stays the same or rises.
     */
    private static void waitForMemoryRelease() {
        long freeMemory = Runtime.getRuntime().freeMemory();

        for (int i = 0; i < 10; ++i) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < freeMemory) {
                break;
            }
        }

    }

    /**
     * Stores the opcode in the low 8 bits only, so 300 is kept as 44, while the argument keeps all 32
     * bits. Nothing checks the cursor against the array length.
     */
    private static void queueLoadOp(int opcode, int arg) {
        loadOps[loadOpCount] = (byte)opcode;
        loadArgs[loadOpCount] = arg;
        ++loadOpCount;
    }

    /**
     * True only when bit 512 of loadFlags is set and exactly one event lies between the read and
     * write cursors. With loadStep at 2 it holds for loadOpCount 3, but not for 4. The bytes are
     * widened before adding, so loadStep at 127 gives 128, which a byte loadOpCount can never
     * equal.
     */
    private static boolean isWaitingForKey() {
        return (loadFlags & 512) != 0 && loadStep + 1 == loadOpCount;
    }

/*
 * Runs the game's loading screen as a queue of numbered operations. updateLoading is called with a
 * phase code. Phase 2 prepares the loading animation and its rate. Each phase 0 call runs the
 * operation at loadStep from loadOps/loadArgs and then advances. Phase 1 repaints the screen
 * regions named in dirtyRegions, as loadFlags selects. Phase 3 releases the loading actor. The
 * operations fill static level state: entity records, scripts, zones, tile layers, sprites, fonts
 * and sound tables, which other game code reads afterwards. Operations 11, 12, 13 and 17 read pack
 * entries without opening a pack, so they rely on a pack left open by an earlier queued step.
 * Every field is static, so the instance kept in instance and all the static helpers share one set
 * of loading, level, camera and sound state.
 */

    // phase 0: run one loading step, 1: paint, 2: begin, 3: end, 5: enable full clear
    private static void updateLoading(int phase) {
        // Phase 0 does nothing until phase 1 has set loadingPainted, so the screen is painted once
        // before the first operation runs.
        if (phase == 0) {
            if (!loadingPainted) {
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
                // before = 1 and after = 3, so updateAnimation runs twice.
                int before = progressPos >> 8;
                for (int frames = ((progressPos += progressStep) >> 8) - before; frames > 0; frames--) {
                    splashActor.updateAnimation();
                }
                // Actors only tick during loading when the HUD variant of the loading screen is
                // active.
                if (showHud) {
                    Sprite.updateAllEffects();
                }
            }

            // wait for the key before the last step when the flags ask for it
            if (isWaitingForKey() && !isTapped(65568)) {
                return;
            }

            // An exception from any operation is swallowed and loadStep still advances, so a
            // failing step is skipped rather than retried.
            try {
                switch (opcode) {
                    case 0:
                        initTileBuffer();
                        break;

                    case 1:
                        loadResource(arg);
                        break;

                    case 2:  // reset font
                        // The cache is switched off and cleared before being rebuilt in palette 8,
                        // so glyphs cached in another palette are dropped.
                        fonts[0].cachePixels = false;
                        fonts[0].reset();
                        fonts[0].cacheFrames(8, 0, -1, -1);
                        break;

                    case 3: {
                        // arg carries the layer in bits 24 and up and the palette in bits 16 to
                        // 23. Example: 0x01030000 caches layer 1's tiles in palette 3.
                        int layer = arg >> 24;
                        int palette = arg >> 16 & 0xff;
                        imageCache[layer].setActivePalette(palette);
                        int tileCount;
                        // A layer with no tiles caches nothing, but its sprite data is still freed
                        // below.
                        if (tileMaps[layer] == null) {
                            tileCount = 0;
                        } else {
                            tileCount = tileMaps[layer].length;
                        }
                        for (int i = 0; i < tileCount; i++) {
                            short tile;
                            if ((tile = tileMaps[layer][i]) != -1) {
                                // Masking with 0x3fff removes flag bits such as the 0x8000
                                // blocking mark before the frame number is used.
                                imageCache[layer].cachePartImages(palette, tile & 0x3fff);
                                if (levelNumber == 10 && layer == 0) {
                                    imageCache[layer].cachePartImages(2, tile & 0x3fff);
                                }
                            }
                        }
                        // Raw data is freed once every used frame is cached. This step therefore
                        // needs opcodes 17 and 18 to have filled tileMaps and imageCache
                        // first.
                        imageCache[layer].clearPixelData();
                        break;
                    }

                    case 4:
                        loadResources(arg);
                        break;

                    case 5:  // load the font and its character map
                        try {
                            fonts = new BitmapFont[1];
                            // The map array is allocated once and refilled on each run.
                            if (charIndex == null) {
                                charIndex = new byte[256];
                            }
                            byte[] chars = getArchiveData(67);
                            int length = chars.length;
                            // Each byte value maps to -1 (no glyph) unless it appears in the
                            // character string, in which case it maps to its position there. If a
                            // byte appears twice, the later position wins.
                            for (int i = 0; i < 256; i++) {
                                charIndex[i] = -1;
                            }
                            for (int i = 0; i < length; i++) {
                                byte ch = chars[i];
                                charIndex[ch & 0xff] = (byte) i;
                            }
                            loadResource("/0");
                            // The font comes from pack "/0", which is opened and closed around the
                            // read so that no pack stays open.
                            fonts[0] = loadSheet(0, true, true, 8);
                            closeStream();
                            fonts[0].format = 1;
                            fonts[0].charMap = charIndex;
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
                        // Clears the target and camera links held in Sprite before new actors
                        // exist.
                        Sprite.pendingCount = 0;
                        Sprite.pendingList = null;
                        Sprite.pendingIndex = 0;
                        target = null;
                        Sprite.focusIndex = -1;
                        Sprite.hoverIndex = -1;
                        Sprite.frozen = false;
                        // Taken before the loops, so main actors are created only when no player
                        // existed before this step. Otherwise activeEntities keeps its earlier actors.
                        playerMissing = player == null;
                        for (int i = 0; i < actors.length; i++) {
                            actors[i] = null;
                        }
                        for (int i = 0; i < entityBoxes.length; i++) {
                            layoutEntity(i);
                        }
                        int entity = 0;
                        int created = 0;
                        // entityOffsets ends with the end position of entityData, so it has one
                        // more entry than there are entities and each length is the difference of
                        // two neighbours.
                        int last = entityOffsets.length - 1;
                        if (activeEntities == null) {
                            activeEntities = new Sprite[2];
                        }
                        for (; entity < last; entity++) {
                            short offset = entityOffsets[entity];  // start of the entity in entityData
                            int length = entityOffsets[entity + 1] - entityOffsets[entity];
                            // Only records whose type gives frame value 5 equal to zero become
                            // main actors, in record order.
                            if (Sprite.frameValueAt(entityData[offset], 5) == 0 && playerMissing) {
                                activeEntities[created++] = new Sprite(entityData, length, offset, entity);
                            }
                        }
                        // The first created actor becomes the player. If none were created, player
                        // takes whatever is already stored in slot 0.
                        player = activeEntities[0];
                        break;
                    }

                    case 7:
                        // Seed taken from the current frame time.
                        randomSeed = (int) elapsedTime;
                        // The pool of 128 actors is allocated once and reused by later loads. Only
                        // activeCount is reset.
                        if (activeSprites == null) {
                            activeSprites = new Sprite[128];
                            for (int i = 0; i < activeSprites.length; i++) {
                                activeSprites[i] = new Sprite();
                            }
                        }
                        activeCount = 0;
                        createBackBuffer();
                        break;

                    case 8:
                        TextEntry.init(GloftSHKP.instance, Display.getDisplay(GloftSHKP.instance), 176, 220);
                        break;

                    case 9: {
                        // archives entries sit two places above the level number. Example: level
                        // 3 reads archive index 5 into archives[5].
                        int index = levelNumber + 2;
                        archives[index] = readArchive(index, 0);
                        break;
                    }

                    case 10: {
                        // Starts the level: it resets the scene, HUD, timers and selection, then
                        // restores the stats from the save data.
                        resetView();
                        shownCoins = counters[0];
                        coinPopup = null;
                        statusPopup = null;
                        pendingStatus = -1;
                        frameCount = 0;
                        cameraTarget = 0;
                        resetCameraMode();
                        updateCamera(false);
                        resetPlayer();
                        setSoftKeys(-1, -1);
                        fadeHeight = 110;
                        fadeTarget = 0;
                        dirtyFlags = -1;
                        // values from the save data of the current slot
                        setCounter(8, saveData[5 + (saveSlot - 1) * 62], false);
                        setCounter(5, saveData[6 + (saveSlot - 1) * 62], false);
                        setCounter(1, getSavedPieces(saveSlot), false);
                        setCounter(3, counters[8], false);
                        setCounter(0, saveData[4 + (saveSlot - 1) * 62], false);
                        hudEvents = 0;
                        results[7] = 0;
                        results[8] = 0;
                        results[9] = 0;
                        results[10] = 0;
                        results[11] = 0;
                        commandTimer = -1;
                        fullRepaint = true;
                        // Only the first activeCount pool actors are reset. Opcode 7 sets
                        // activeCount to 0, so after that step this loop resets none.
                        for (int i = 0; i < activeCount; i++) {
                            if (activeSprites[i] != null) {
                                activeSprites[i].initType();
                            }
                        }
                        for (int i = 0; i < 2; i++) {
                            if (activeEntities[i] != null) {
                                activeEntities[i].initType();
                            }
                        }
                        Sprite.resetAll();
                        short startId;
                        // demoMode takes the start id from attribute 4 instead of attribute 0.
                        if (!demoMode) {
                            startId = player.param(0);
                        } else {
                            startId = player.param(4);
                        }
                        int scriptIndex;
                        // A start id that matches a script resets that script's slot and sets
                        // checkpointPending. With no match (index -1), the player's checkpoint is set
                        // instead.
                        if ((scriptIndex = indexOfScript(startId)) != -1) {
                            startScript(scriptIndex);
                            checkpointPending = true;
                        } else {
                            player.setCheckpoint();
                        }
                        short startX = player.param(1);
                        short startY = player.param(2);
                        // A start coordinate of -1 on either axis keeps the previous view.
                        // Otherwise each coordinate goes through clamp with limits 88 and 97
                        // pixels inside cameraBounds.
                        if (startX != -1 && startY != -1) {
                            cameraX = clamp(startX, cameraBounds[0] + 88, cameraBounds[2] - 88);
                            cameraY = clamp(startY, cameraBounds[1] + 97, cameraBounds[3] - 97);
                        }
                        Sprite.collisionCount = 0;
                        Sprite.clearInteractTarget();
                        // Pre-loads cells 0 to 4 of the HUD sprite so that the HUD is ready when
                        // play begins.
                        BitmapFont hudSheet = getSheet(1, 2);
                        hudSheet.preloadCells(0, 4);
                        Sprite.initSavedBlocks();
                        break;
                    }

                    // level entities
                    case 11: {
                        // Entry 15 of the open pack holds the level records. Each record is a
                        // length byte counting its shorts, the type included, followed by that
                        // many little-endian shorts.
                        levelRecords = readBytes(15);
                        // each record: length in shorts, then the shorts; the first one is the type
                        byte recordLength;
                        // First pass: it only marks the sprites to load. The increment uses the
                        // length read inside the body and skips length times 2 bytes counted from
                        // the type.
                        for (int pos = 0; pos < levelRecords.length; pos += recordLength << 1) {
                            recordLength = levelRecords[pos++];
                            // The low byte is masked and the high byte is left signed, so the
                            // short keeps its sign.
                            short type = (short) ((levelRecords[pos] & 0xff) + (levelRecords[pos + 1] << 8));
                            // Types 2000, 2001 and 2002 are geometry records with no sprite.
                            if (type != 2001 && type != 2000 && type != 2002) {
                                // Types 83, 84, 2 and 82 carry an explicit sprite id. Other types
                                // take the sprite index and its second markNeeded argument from
                                // their frame values, and type 15 uses specialSpriteIds[0].
                                if (type != 83 && type != 84 && type != 2 && type != 82) {
                                    int spriteIndex;
                                    if (type == 15) {
                                        spriteIndex = specialSpriteIds[0];
                                    } else {
                                        spriteIndex = Sprite.frameValueAt(type, 2);
                                    }
                                    if (spriteIndex >= 0) {
                                        markNeeded(spriteIndex, Sprite.frameValueAt(type, 3));
                                    }
                                } else {
                                    // The id sits 14 bytes plus two per Sprite.animationParamIndex(type) past the type's
                                    // first byte. Example: an index of 1 puts it at bytes 16 and 17,
                                    // which is short 8 of the record.
                                    int valuePos = pos + 14 + (Sprite.animationParamIndex(type) << 1);
                                    short spriteId = (short) ((levelRecords[valuePos] & 0xff) + (levelRecords[valuePos + 1] << 8));
                                    if (type == 2) {
                                        short mode;
                                        // For type 2, the short just before the sprite id selects
                                        // which Sprite field receives the id: mode 4 fills
                                        // Sprite.keyItemSpriteId, and any other mode fills
                                        // Sprite.coinSpriteId.
                                        if ((mode = (short) ((levelRecords[valuePos - 2] & 0xff) + (levelRecords[valuePos - 1] << 8))) == 4) {
                                            Sprite.keyItemSpriteId = spriteId;
                                        } else {
                                            Sprite.coinSpriteId = spriteId;
                                        }
                                    }
                                    if (spriteId >= 0) {
                                        // Converts a global id to a pack and a local index.
                                        // Example: starts {0, 30, 60} and id 45 stop at pack 2,
                                        // giving markNeeded(15, 3). An id at or beyond the last
                                        // start matches no pack and is not marked.
                                        for (int pack = 0; pack < spritePackStarts.length; pack++) {
                                            if (spriteId < spritePackStarts[pack]) {
                                                markNeeded(spriteId - spritePackStarts[pack - 1], pack + 2 - 1);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The geometry tables are cleared here, because the second pass below adds
                        // every shape, node and tile record to them again.
                        Sprite.resetWaypoints();
                        Sprite.resetZones();
                        Sprite.resetItems();
                        heartPhase = 0;
                        firstRowTotal = 0;
                        secondRowTotal = 0;
                        resultScore = 0;
                        int pos = 0;
                        int entityTotal = 0;
                        int dataLength = 0;
                        // Second pass: it hands geometry records to Sprite and counts non-geometry
                        // entities and their total shorts, which size the tables below.
                        while (pos < levelRecords.length) {
                            byte length = levelRecords[pos++];
                            short type = (short) ((levelRecords[pos++] & 0xff) + (levelRecords[pos++] << 8));
                            recordBuffer[0] = type;
                            if (type != 2001 && type != 2000 && type != 2002) {
                                for (int i = 1; i < length; i++) {
                                    recordBuffer[i] = (short) ((levelRecords[pos++] & 0xff) + (levelRecords[pos++] << 8));
                                }
                                entityTotal++;
                                dataLength += length;
                                // Type 2 passes its ninth short to countItem, and every other
                                // entity passes 0.
                                if (type == 2) {
                                    countItem(type, recordBuffer[8]);
                                    continue;
                                }
                                countItem(type, 0);
                                continue;
                            }
                            for (int i = 1; i < length; i++) {
                                recordBuffer[i] = (short) ((levelRecords[pos++] & 0xff) + (levelRecords[pos++] << 8));
                            }
                            if (type == 2001) {
                                Sprite.addWaypoint(recordBuffer[2], recordBuffer[3], recordBuffer[4], recordBuffer[5], recordBuffer[6], recordBuffer[1]);
                                continue;
                            }
                            if (type == 2000) {
                                Sprite.addZone(recordBuffer[2], recordBuffer[3], recordBuffer[4], recordBuffer[5], recordBuffer[1]);
                                continue;
                            }
                            if (type == 2002) {
                                Sprite.addItem(recordBuffer[2], recordBuffer[3], recordBuffer[4], recordBuffer[5], recordBuffer[6], recordBuffer[7], recordBuffer[8], recordBuffer[9], recordBuffer[10], recordBuffer[1]);
                            }
                        }
                        // All per-entity arrays are sized from the counts found in the second
                        // pass.
                        entityFlagChanges = new byte[entityTotal];
                        entityOffsets = new short[entityTotal + 1];
                        entityData = new short[dataLength];
                        entityNibbles = new byte[entityTotal];
                        entityIds = new short[entityTotal];
                        entityViewMasks = new long[entityTotal];
                        for (int i = 0; i < entityTotal; i++) {
                            // -1 marks an entity whose visibility mask is not computed yet.
                            entityViewMasks[i] = -1L;
                        }
                        int readPos = 0;
                        int entity = 0;
                        int writePos = 0;
                        actors = new Sprite[entityTotal];
                        entityBoxes = new short[entityTotal][4];
                        // Third pass: it copies each entity record into entityData and skips
                        // geometry records.
                        while (readPos < levelRecords.length) {
                            byte length = levelRecords[readPos++];
                            short type;
                            if ((type = (short) ((levelRecords[readPos++] & 0xff) + (levelRecords[readPos++] << 8))) != 2001 && type != 2000
                                    && type != 2002) {
                                entityOffsets[entity] = (short) writePos;
                                entityData[writePos++] = type;
                                for (int i = 1; i < length; i++) {
                                    entityData[writePos++] = (short) ((levelRecords[readPos++] & 0xff) + (levelRecords[readPos++] << 8));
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
                        levelRecords = null;
                        break;
                    }

                    // scripts
                    case 12: {
                        // Script data from pack entry 16. It is a signed count byte, then per
                        // script a little-endian id, a part count byte and two skipped bytes.
                        byte[] data = readBytes(16);
                        scriptFlags = 0;
                        pendingScript = -1;
                        int pos = 0;
                        short scriptTotal = (short) data[pos++];
                        scriptData = new byte[scriptTotal][][];
                        scriptIds = new short[scriptTotal];
                        scriptOffsets = new int[scriptTotal][];
                        scriptActorIds = new int[scriptTotal][];
                        for (int script = 0; script < scriptTotal; script++) {
                            scriptIds[script] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            pos += 2;
                            byte partCount = data[pos++];
                            pos += 2;
                            scriptData[script] = new byte[partCount][];
                            scriptOffsets[script] = new int[partCount];
                            scriptActorIds[script] = new int[partCount];
                            for (int part = 0; part < partCount; part++) {
                                // A part starts with a type byte and one skipped byte. Type 2 adds
                                // a 2-byte parameter, and a 2-byte command count follows.
                                int start = pos;
                                byte partType = data[pos++];
                                pos++;
                                switch (partType) {
                                    case 2: {
                                        int param = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
                                        scriptActorIds[script][part] = param;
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
                                        // from commandLength. Lower codes use the fixed sizes below,
                                        // and unlisted codes have no operands.
                                        if ((code = data[pos++] & 0xff) >= 100) {
                                            pos += commandLength(code);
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
                                scriptData[script][part] = new byte[length + 2];
                                scriptOffsets[script][part] = commandsStart - start;
                                System.arraycopy(data, start, scriptData[script][part], 0, length);
                                scriptData[script][part][length] = (byte) scriptOffsets[script][part];
                                scriptData[script][part][length + 1] = (byte) (scriptOffsets[script][part] >> 8);
                            }
                        }
                        scriptFrames = new short[scriptTotal];
                        scriptsPaused = false;
                        for (int i = 0; i < scriptFrames.length; i++) {
                            // -1 marks a script that has not started.
                            scriptFrames[i] = -1;
                        }
                        busyCount = 0;
                        // Reads the offsets back from each part's last two bytes. This gives the
                        // same values as the offsets set above.
                        for (int script = 0; script < scriptIds.length; script++) {
                            byte[][] parts = scriptData[script];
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
                        if ((data = readBytes(17)) != null) {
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
                                int left = readBigEndianShort(data, pos);
                                int top = readBigEndianShort(data, pos + 2);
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
                                        int value = readBigEndianShort(data, pos);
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
                            // Sound pack "/32" is kept open while matching entries are loaded. Any
                            // failure ends the step silently.
                            loadResource("/32");
                            for (int i = 0; i < soundSlots.length; i++) {
                                if (soundSlots[i] != -1) {
                                    int group = soundSlots[i] >> 16 & 0xffff;
                                    int id = soundSlots[i] & 0xff;
                                    // An entry is loaded when its group mask shares a bit with arg.
                                    // Example: arg 2 loads entries whose group has bit 1 set.
                                    if ((group & arg) != 0 && id != 255) {
                                        loadSound(id);
                                    }
                                }
                            }
                            closeStream();
                            break;
                        } catch (Exception ignored) {
                            break;
                        }

                    // load the sprites needed by the level, free the others
                    case 15: {
                        // Runs before loading so that later sprite marks start from a known state.
                        unloadUnused();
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
                                if (loadedMarks[index] && objects[index] == null) {
                                    try {
                                        // A pack is opened only when one of its sprites actually
                                        // needs loading.
                                        if (!packOpened) {
                                            loadResource(pack + 2);
                                            packOpened = true;
                                        }
                                        // Entries in a pack are numbered by the sprite's local
                                        // index.
                                        byte[] data = readBytes(index - spritePackStarts[pack]);
                                        objects[index] = new BitmapFont();
                                        objects[index].load(data, 0);
                                        BitmapFont sprite = objects[index];
                                        // A sprite with neither flag set takes its image from the
                                        // entry after its own. The 0x20000000 bit is then set so
                                        // that this later check sees it.
                                        if ((sprite.flags & 0x1000000) == 0 && (sprite.flags & 0x20000000) == 0) {
                                            sprite.flags |= 0x20000000;
                                            byte[] imageData = readBytes(index - spritePackStarts[pack] + 1);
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
                                                    objects[index].cacheFrames(p, 0, -1, -1);
                                                    spriteFlags[index] |= 0x80;
                                                }
                                            }
                                            if ((flags & 0x10) != 0) {
                                                objects[index].clearPixelData();
                                            } else if ((flags & 0x40) != 0) {
                                                objects[index].cachePixels = false;
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                } else if (!loadedMarks[index] && objects[index] != null) {
                                    // An unneeded sprite is freed and its entity flag 128 cleared,
                                    // so that entities stop relying on it.
                                    objects[index].clearPixelData();
                                    objects[index] = null;
                                    clearSheetFlag(index, 128);
                                }
                            }
                            // The close runs after every pack, whether or not it was opened.
                            // Errors are ignored.
                            try {
                                closeStream();
                            } catch (Exception ignored) {
                            }
                        }
                        // The needed-sprite marks are cleared once loading is done.
                        clearLoadedMarks();
                        break;
                    }

                    case 16:
                        // Both sprites are loaded once and kept across later loads.
                        if (backdrop == null) {
                            backdrop = loadSheet(backdropIds[0], false, true, 0);
                        }
                        if (cursorSprite == null) {
                            cursorSprite = loadSheet(6, true, false, 0);
                        }
                        break;

                    // map layers
                    case 17: {
                        // Layer L reads entry 3L for tile indexes, entry 3L+1 for the size and
                        // value table, and entry 3L+2 for blocking bytes. Example: layer 2 uses
                        // entries 6, 7 and 8.
                        int level = levelNumber;
                        mapWidth = 0;
                        mapHeight = 0;
                        for (int layer = 0; layer < 5; layer++) {
                            if (layerSkip[level] != layer) {
                                int entry = layer * 3;
                                tileDims[layer][0] = 0;
                                tileDims[layer][1] = 0;
                                byte[] tileIndexes;
                                if ((tileIndexes = readBytes(entry)) == null) {
                                    tileMaps[layer] = null;
                                } else {
                                    seekResource(entry + 1);
                                    short width = tileDims[layer][0] = (short) readShort();
                                    short height = tileDims[layer][1] = (short) readShort();
                                    // The count byte gives the number of table values, and each
                                    // value takes two bytes.
                                    byte[] tileValues = new byte[readByte() << 1];
                                    readFully(tileValues, 0, tileValues.length);
                                    closeStream();
                                    tileMaps[layer] = new short[width * height];
                                    for (int i = 0; i < tileMaps[layer].length; i++) {
                                        // Each tile byte indexes a table of little-endian shorts.
                                        // Example: index 5 reads bytes 10 and 11.
                                        int valuePos = (tileIndexes[i] & 0xff) << 1;
                                        tileMaps[layer][i] = (short) ((tileValues[valuePos] & 0xff) + ((tileValues[valuePos + 1] & 0xff) << 8));
                                    }
                                    byte[] blocking = readBytes(entry + 2);
                                    for (int i = 0; i < tileMaps[layer].length; i++) {
                                        // A nonzero blocking byte sets bit 0x8000 on the tile.
                                        if (blocking[i] != 0) {
                                            tileMaps[layer][i] |= 0x8000;
                                        }
                                    }
                                }
                                // The map size is the largest layer size in pixels, using 16-pixel
                                // tiles.
                                int layerWidth = tileDims[layer][0] << 4;
                                int layerHeight = tileDims[layer][1] << 4;
                                if (mapWidth < layerWidth) {
                                    mapWidth = layerWidth;
                                }
                                if (mapHeight < layerHeight) {
                                    mapHeight = layerHeight;
                                }
                                // For flagged levels, layer 4's tiles are dropped after its size
                                // has counted toward the map size.
                                if (isFlagged(level) && layer == 4) {
                                    tileMaps[layer] = null;
                                }
                            }
                        }
                        // Layer 4 serves as the collision layer.
                        mapCols = tileDims[4][0];
                        mapRows = tileDims[4][1];
                        collisionTiles = tileMaps[4];
                        closeStream();
                        break;
                    }

                    case 18: {
                        // arg carries the layer in its top byte, the palette in bits 16 to 23 and
                        // the sprite id in its low 16 bits. A layer sprite that already exists is
                        // kept.
                        int layer = arg >> 24;
                        int spriteId = arg & 0xffff;
                        int palette = arg >> 16 & 0xff;
                        if (imageCache[layer] == null) {
                            imageCache[layer] = loadSheet(spriteId, false, true, palette);
                            imageCache[layer].setActivePalette(palette);
                        }
                        break;
                    }

                    case 19:
                        loadRecord();
                        break;

                    case 21:
                        // When music is not muted, all players are closed and music slot 0 starts
                        // again.
                        if (!musicStarted) {
                            stopSound(-1);
                            musicSlot = -1;
                            playSlot(0);
                        }
                        break;

                    case 22:
                        popState();
                        break;

                    case 23:  // sound setup
                        // Starts a new queue thread each time this step runs, and sets up one
                        // channel and 39 sound slots.
                        audioTask = new PlayerQueue();
                        new Thread(audioTask).start();
                        activePlayers = new Player[1];
                        channelCommand = new int[1];
                        channelSound = new int[1];
                        channelPriority = new int[1];
                        channelState = new int[1];
                        channelVolume = new int[1];
                        channelLoops = new int[1];
                        soundCount = 39;
                        playerIndexById = new Hashtable<>(soundCount);
                        soundData = new byte[soundCount][];
                        loadedPlayers = new Player[soundCount];
                        loadedSoundIds = new int[soundCount];
                        soundEnabled = false;
                        break;

                    case 24:
                        loadArchives();
                        break;

                    case 25:
                        changeState(arg);
                        break;

                    case 26:
                        try {
                            closeStream();
                            break;
                        } catch (Exception ignored) {
                            break;
                        }

                    case 27:
                        // Resets the display before the event, unlike opcode 25.
                        clearKeys();
                        changeState(arg);
                        break;

                    default:
                        break;
                }
            } catch (Exception ignored) {
            }

            // The step advances even when the operation failed.
            loadStep++;
            if (isWaitingForKey()) {
                // Waiting for the key marks both screen regions for repainting.
                dirtyRegions = 3;
                return;
            }
        } else if (phase == 1) {
            loadingPainted = true;
            // Full screen is 176 by 220 pixels.
            graphics.setClip(0, 0, 176, 220);

            if ((loadFlags & 8) != 0) {
                fillScreen(0);
                splashActor.draw(false);
            }

            if ((loadFlags & 0x10) != 0 && backdrop != null) {
                backdrop.setActivePalette(0);
                backdrop.drawParts(graphics, 0, 88, 110, 0, 0, 0);
                backdrop.drawParts(graphics, 1, 88, 110, 0, 0, 0);
            }

            if ((loadFlags & 1) != 0) {
                if ((dirtyRegions & 1) != 0) {
                    graphics.setClip(0, 0, 176, 180);  // area above the bottom bar

                    if (!demoMode && backdrop != null) {
                        backdrop.setActivePalette(1);
                        backdrop.drawParts(graphics, 0, 88, 110, 0, 0, 0);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                    }

                    if (!demoMode && (loadFlags & 0x100) != 0) {
                        // A level layout of -1 uses the previous screen's layout. Layouts below 8
                        // draw the overlay at y 120, and others draw it clipped to rows 40 to 179.
                        int layout = levelLayouts[levelNumber] == -1 ? screenLayouts[randomSlot] : levelLayouts[levelNumber];
                        if (layout < 8) {
                            graphics.drawImage(shadeImage, 0, 120, 0);
                        } else {
                            graphics.setClip(0, 40, 176, 140);
                            graphics.drawImage(shadeImage, 0, 40, 0);
                        }
                    }
                }

                if ((dirtyRegions & 2) != 0) {
                    graphics.setClip(0, 180, 176, 40);  // bottom bar

                    if (!demoMode && backdrop != null) {
                        backdrop.setActivePalette(1);
                        backdrop.drawParts(graphics, 0, 88, 110, 0, 0, 0);
                    } else {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                    }

                    // In the bottom bar, only the overlay's top 15 rows are shown, and only for
                    // layouts below 8.
                    if (!demoMode && (loadFlags & 0x100) != 0
                            && (levelLayouts[levelNumber] == -1 ? screenLayouts[randomSlot] : levelLayouts[levelNumber]) < 8) {
                        graphics.setClip(0, 180, 176, 15);
                        graphics.drawImage(shadeImage, 0, 180, 0);
                    }
                }
            } else if ((loadFlags & 2) != 0) {
                drawGradientBand(graphics, 0, 0, 176, 220, -16777216, -16777216, false, false);
            }

            graphics.setClip(0, 0, 176, 220);

            if ((loadFlags & 0x100) != 0) {
                if ((dirtyRegions & 1) != 0 && !demoMode) {
                    // The level title string is chosen by adding levelNumber to a base string id.
                    BitmapFont hudSheet = getSheet(1, 2);
                    hudSheet.drawParts(graphics, 41, 0, 4, 0, 0, 0);
                    fonts[0].setActivePalette(6);
                    fonts[0].drawString(graphics, getArchiveData(65646 + levelNumber), 88, 9, 17);

                    if (showHud) {
                        drawLoadingLayout();
                    }
                } else if ((dirtyRegions & 1) != 0 && demoMode && levelNumber == 6) {
                    fonts[0].setActivePalette(6);
                }
            }

            if ((dirtyRegions & 2) != 0) {
                // Waiting for the key shows a prompt. Otherwise the animated actor is shown if bit
                // 0x10000 is set, and otherwise a progress bar unless loadFlags is exactly 4.
                if (isWaitingForKey()) {
                    BitmapFont hudSheet = getSheet(1, 2);
                    hudSheet.drawParts(graphics, 3, 0, 208, 0, 0, 0);
                    drawPrompt(6, 88, 215, 3, 0, 0, 6);
                } else if ((loadFlags & 0x10000) != 0) {
                    BitmapFont hudSheet = getSheet(1, 2);
                    hudSheet.drawParts(graphics, 3, 0, 208, 0, 0, 0);
                    splashActor.animation.drawAnimFrame(graphics, 1, 0, 18, 207, 0, 0, 0);
                    splashActor.draw(false);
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
            loadingPainted = false;
            Sprite.releaseAll();
            loadStep = 0;
            if ((loadFlags & 0x10000) != 0) {
                try {
                    loadResource("/1");
                    splashActor.animation = loadSheet(3, true, false, 0);
                    closeStream();
                } catch (Exception ignored) {
                }

                splashActor.setAnimation(0);
                splashActor.placeAt(18, 207);
                int partCount = splashActor.animation.getAnimFrameCount(splashActor.anim);
                // Spreads the animation's parts over the queued steps. Example: 12 parts and 8
                // operations give 384, or 1.5 frames per step. loadOpCount has to be set before
                // this phase.
                progressStep = (partCount << 8) / loadOpCount;
                progressPos = 0;
            }

            // The centred animation uses sprite 1 only when no loading sprite is already set.
            if ((loadFlags & 8) != 0) {
                try {
                    if (splashActor.animation == null) {
                        loadResource("/1");
                        splashActor.animation = loadSheet(1, true, false, 0);
                        closeStream();
                    }
                } catch (Exception ignored) {
                }

                splashActor.setAnimation(0);
                splashActor.placeAt(88, 110);
            }

            // The seed comes from the frame time, made non-negative.
            tickTime = Math.abs((int) elapsedTime);
            dirtyRegions = 3;
            showHud = false;
            // With the HUD variant, showHud lets phase 0 tick actors and phase 1 call drawLoadingLayout.
            if ((loadFlags & 0x100) != 0) {
                showHud = true;
                spawnLoadingLayout();
                return;
            }
        } else if (phase == 3) {
            Sprite.releaseAll();
            // Emptying the queue count means a new set of operations has to be queued before the
            // next load.
            loadOpCount = 0;
            if ((loadFlags & 0x10000) != 0 || (loadFlags & 8) != 0) {
                splashActor.release();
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

/*
 * Keeps the game's shared state in static fields and draws HUD pieces, tears down
 * and rebuilds levels, and manages entities. A level starts in enterLevel, which calls unloadLevel
 * (which in turn calls resetWorld), then setupLevel, then changeState(9); restartLevel repeats
 * only resetWorld and setupLevel. setupLevel does no loading itself: it queues numbered events for
 * later handling. Stored entities live as slices of entityData. getEntity turns them into pooled
 * Sprite objects on demand, and entityFlagChanges holds flag changes for entities that have no live actor
 * yet. layoutEntity and computeVisibilityMask derive boxes and screen-cell bitmasks from that
 * data.
 */

	/**
	 * Draws archive entry 0 at the fixed x 88 and the given textY, using the given font, palette
	 * and anchor.
	 */
	private static void drawPrompt(int x, int y, int textY, int anchor, int width, int fontIndex, int palette) {

		// visible during the first half of each 12-frame blink cycle
		if (screenTicks % 12 < 6) {
			fonts[fontIndex].setActivePalette(palette);
			fonts[fontIndex].drawString(graphics, getArchiveData(0), 88, textY, anchor);
		}

	}

	private static void drawProgressBar(int x, int y, int width, int height, int max, int value, int fillColor, int borderColor) {
		int scaled;

		if (value > max) {
			value = max;
		} else if (value < 0) {
			value = 0;
		}

		// 8-bit fixed point keeps the fraction before the multiply: width 100, max 10, value 5
		// gives 25600 / 10 * 5 = 12800, and 12800 >> 8 = 50 pixels.
		scaled = (width << 8) / max * value;
		graphics.setClip(x, y, width + 2, height + 2);
		graphics.setColor(fillColor);
		graphics.fillRect(x + 1, y, scaled >> 8, height);
		graphics.setColor(borderColor);
		graphics.drawRect(x, y, width, height);
	}

	private static void drawHealthBar(int x, int y, int width, int height, int max, int value) {
		int phase;
		int[] colors;
		int i;

		colors = new int[] { 0, 13916676, 16564740, 16580108, 5526108, 5526108, 7632484 };

		// At a value of 3 or less, phase runs as a triangle wave from 0 up to 250 and back over
		// every 500 ms.
		if (value <= 3) {
			phase = (int) (System.currentTimeMillis() % 500L);
			if (phase > 250) {
				phase = 500 - phase;
			}

			// pulse the bar colours toward pure red
			for (i = 2; i <= 3; i++) {
				int red = (colors[i] >> 16) & 255;
				int green = (colors[i] >> 8) & 255;
				int blue = colors[i] & 255;
				// Each channel moves toward (255, 0, 0) by phase/250 in 12-bit fixed point: at
				// phase 0 the colour is unchanged, and at phase 250 it is fully red.
				colors[i] = ((red + (((255 - red) << 12) * phase / 250 >> 12)) << 16)
						| ((green + (((0 - green) << 12) * phase / 250 >> 12)) << 8)
						| (blue + (((0 - blue) << 12) * phase / 250 >> 12));
			}
		}

		graphics.setClip(49, 204, 95, 13);
		graphics.setColor(colors[0]);
		graphics.fillRect(49, 204, 95, 12);

		if (value < 0) {
			value = 0;
		}

		// 23040 is 90 << 8, so filled is 90 * value / max pixels; for example max 10 and value 5
		// give (2304 * 5) >> 8 = 45.
		int filled = (23040 / max * value) >> 8;
		graphics.setColor(colors[1]);
		graphics.fillRect(51, 206, filled + 1, 8);
		graphics.setColor(colors[2]);
		graphics.fillRect(52, 207, filled - 1, 6);
		graphics.setColor(colors[3]);
		graphics.fillRect(52, 207, filled - 1, 1);

		int left = filled + 51;
		int remaining = 90 - filled;

		// A full bar has no empty part. Otherwise a 2-pixel divider starts one pixel into the
		// fill, and the rest of the 90 pixels is drawn in two bands.
		if (max == value) {
			return;
		}

		left--;
		remaining++;
		graphics.setColor(colors[4]);
		graphics.fillRect(left, 206, 2, 8);
		left += 2;
		remaining -= 2;
		graphics.setColor(colors[5]);
		graphics.fillRect(left, 206, remaining, 2);
		graphics.setColor(colors[6]);
		graphics.fillRect(left, 208, remaining, 6);

	}

	private static void spawnLoadingLayout() {
		int layout;
		int i;

		// A value of -1 in levelLayouts for this layer means a random layout is picked from
		// screenLayouts. drawLoadingLayout depends on this call having set randomSlot.
		if (levelLayouts[levelNumber] == -1) {
			randomSlot = nextRandom(screenLayouts.length);
			layout = screenLayouts[randomSlot];
		} else {
			layout = levelLayouts[levelNumber];
		}

		int[] parts;
		int length = (parts = layoutSprites[layout]).length;
		// Entries come in groups of five: two values select the sheet, and three more go to
		// Sprite.spawnEffect on layer 3.
		for (i = 0; i < length; i += 5) {
			Sprite.spawnEffect(getSheet(parts[i], parts[i + 1]), parts[i + 2], parts[i + 3], parts[i + 4], 3, 131072, 0);
		}

	}

	private static void drawLoadingLayout() {
		Sprite.drawEffects(3);
		int layout;
		int i;
		int wrapWidth;
		int textX;
		layout = levelLayouts[levelNumber] == -1 ? screenLayouts[randomSlot] : levelLayouts[levelNumber];

		int[] entries;
		int length = (entries = layoutTexts[layout]).length;
		// Entries come in triples of text id, x and y. Ids 65632 to 65637 wrap at 116 pixels
		// instead of 156.
		for (i = 0; i < length; i += 3) {
			wrapWidth = 156;
			if (entries[i] >= 65632 && entries[i] <= 65637) {
				wrapWidth = 116;
			}

			fonts[0].setActivePalette(6);
			textX = entries[i + 1];
			int textY = entries[i + 2];
			fonts[0].drawWrapped(graphics, getArchiveData(entries[i]), textX, textY, 16777219, wrapWidth, 0, -1);
		}

	}

	private static void markCommonSprites() {
		markNeeded(0, 2);
		markNeeded(0, 3);
		markNeeded(1, 2);
		markNeeded(45, 2);
		markNeeded(13, 2);
		markNeeded(14, 2);
		markNeeded(4, 2);
		markNeeded(12, 4);
		markNeeded(2, 2);
		markNeeded(55, 2);
		markNeeded(0, 5);
		markNeeded(16, 2);
	}

	private static void openMainMenu() {
		loadFlags = 131076;
		// If the backdrop image is missing, checkMenuSprites has already queued its loading
		// events, and this branch adds more before showing screen 9. If the backdrop is present,
		// screen 6 opens at once and loadFlags stays 131076.
		if (checkMenuSprites()) {
			clearLoadedMarks();
			unloadUnused();
			loadFlags = 16;
			markCommonSprites();
			queueLoadOp(15, -1);
			queueLoadOp(21, -1);
			queueLoadOp(25, 6);
			changeState(9);
			return;
		}

		createBackBuffer();
		changeState(6);
	}

	private static boolean checkMenuSprites() {
		// When image 0 of the backdrop is loaded, nothing is queued. Otherwise the backdrop is
		// dropped and load events are queued ahead of those openMainMenu adds.
		if (backdrop != null && backdrop.images != null && backdrop.images[0] != null) {
			return false;
		}

		backdrop = null;
		queueLoadOp(1, 1);
		queueLoadOp(16, -1);
		queueLoadOp(26, -1);
		queueLoadOp(14, 16384);
		queueLoadOp(14, 8192);
		return true;
	}

	private static void setupLevel(int level) {
		queueLoadOp(4, 2);
		barVisible = false;
		BitmapFont sheet;
		if (isFlagged(level) && (sheet = getSheet(0, 3)) != null) {
			sheet.reset();
		}

		if ((sheet = getSheet(12, 2)) != null) {
			sheet.clearImages(15, -1);
		}

		markCommonSprites();
		markNeeded(47, 2);
		markNeeded(12, 2);
		markNeeded(15, 2);
		loadFlags = 66305;
		queueLoadOp(1, level + 7);
		queueLoadOp(17, -1);
		queueLoadOp(11, -1);
		queueLoadOp(12, -1);
		queueLoadOp(13, -1);
		queueLoadOp(26, -1);
		queueLoadOp(1, 31);
		// levelTileSets holds 8 values per level, a (spriteId, palette) pair for each of 4 layers.
		int step = level << 3;

		for (int layer = 0; layer < 4; layer++) {
			int spriteId = levelTileSets[step];
			int palette = levelTileSets[step + 1];
			step += 2;
			if (spriteId >= 0) {
				// Packs the layer into bits 24 and up, the low byte of palette into bits 16 to 23, and
				// spriteId into bits 0 to 15. For example, layer 2, palette 5 and spriteId 300 give 33882412.
				// Layers whose spriteId is negative are skipped.
				queueLoadOp(18, (layer << 24) | ((palette & 255) << 16) | (spriteId & 0xffff));
			}
		}

		queueLoadOp(26, -1);
		// The shift binds after the addition, so the value is 1 << (level + 1); level 2 gives 8.
		queueLoadOp(14, 1 << level + 1);
		queueLoadOp(15, -1);
		queueLoadOp(9, -1);
		queueLoadOp(6, -1);
		queueLoadOp(10, -1);
		lastMenu = -1;
		// Demo mode queues event 27 instead of event 25 as the final step.
		if (demoMode) {
			queueLoadOp(27, 10);
			return;
		}

		queueLoadOp(25, 26);
	}

	private static int readBigEndianShort(byte[] data, int offset) {
		// Reads a big-endian unsigned 16-bit value: bytes 0x01 and 0x02 give 258. Results range
		// from 0 to 65535.
		return ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
	}

	private static void unloadLevel() {
		bannerTimer = 0;
		verticalScroll = false;
		cameraStep = 0;
		resetWorld();
		zoneStates = null;
		zoneBounds = null;
		zoneSizes = null;
		zoneTiles = null;
		// Releases the sound group of the current layer, using the same 1 << (layer + 1) bit that
		// setupLevel queued.
		releaseSounds(1 << levelNumber + 1);

		// Only slots 0 to 3 are cleared; imageCache[4] is kept.
		for (int i = 0; i < 4; i++) {
			if (imageCache[i] != null) {
				imageCache[i] = null;
			}
		}

		waitForMemoryRelease();
	}

	private static void resetWorld() {
		setCounter(2, 0, false);
		musicSlot = -1;
		bannerTimer = 0;
		closeDialog();
		fadeFrames = 0;
		// Slots must be released while scriptIds and scriptFrames still exist, because both arrays
		// are set to null further down.
		if (scriptData != null) {
			for (int i = 0; i < scriptIds.length; i++) {
				if (scriptFrames[i] >= 0) {
					stopScript(i);
				}
			}
		}

		mapLoaded = false;
		fireworksActive = false;
		if (!skipReset) {
			stopSound(-1);
		}

		skipReset = false;
		entityNibbles = null;

		for (int i = 0; i < spawnNibbles.length; i++) {
			spawnNibbles[i] = 0;
		}

		clearAll(true);
		entityFlagChanges = null;
		entityOffsets = null;
		entityData = null;
		actors = null;
		entityBoxes = null;
		entityIds = null;
		entityViewMasks = null;
		boss = null;
		scriptData = null;
		scriptIds = null;
		scriptFrames = null;
		scriptOffsets = null;
		scriptActorIds = null;

		for (int i = 0; i < 5; i++) {
			tileMaps[i] = null;
		}

		collisionTiles = null;
		waitForMemoryRelease();
	}

	private static void enterLevel(int level) {
		// Asking for level 0 with no save starts demo mode on level 6 instead.
		if (!introPlayed && level == 0) {
			demoMode = true;
			level = 6;
		}

		verticalScroll = false;
		cameraStep = 0;
		bannerTimer = 0;
		if (backdrop != null && backdrop.images != null && backdrop.images[0] != null) {
			backdrop.images[0] = null;
		}

		releaseSounds(16384);
		pendingLevel = level;
		unloadLevel();
		markCommonSprites();
		unloadUnused();
		fullRepaint = true;
		levelNumber = level;
		movers = null;

		// -1 marks every mover duration slot as unset for the new level.
		for (int i = 0; i < 5; i++) {
			moverDuration[i] = -1;
		}

		setupLevel(levelNumber);
		changeState(9);
	}

	private static void restartLevel() {
		verticalScroll = false;
		cameraStep = 0;
		bannerTimer = 0;
		// Keeps the sprites, tile tables and hit boxes that unloadLevel would drop, and rebuilds
		// only the world for the same layer.
		resetWorld();
		setupLevel(levelNumber);
		changeState(9);
	}

	static void removeEntityFlags(int id, int flags) {
		Sprite actor;
		if ((actor = findSprite(id)) != null) {
			actor.flags &= ~flags;
		}

		int index;
		// Ids of 9999 and above are never recorded here. Bits 4 to 7 of flags are stored in the
		// high (clear) nibble and removed from the low (set) nibble. For example, flags 0x30
		// removes 3 from the low nibble and adds 0x30.
		if (id < 9999 && (index = findEntityIndex(id)) != -1) {
			int bits;
			int clearedBits = (bits = (flags >> 4) & 15) << 4;
			entityFlagChanges[index] &= ~bits;
			entityFlagChanges[index] |= clearedBits;
		}

	}

	static Sprite getEntity(int id) {
		// A live actor is returned as it is. Otherwise an actor is built from the stored slice and
		// then marked with 0x80000, the bit that releaseEntity clears.
		if (id <= 0) {
			return null;
		}

		Sprite actor;
		if ((actor = findSprite(id)) == null) {
			int index;
			if ((index = findEntityIndex(id)) != -1) {
				actor = createEntityFromData(id, entityOffsets[index], entityOffsets[index + 1] - entityOffsets[index], index);
			}

			if (actor != null) {
				actor.flags = applyEntityFlags(index, actor.flags);
				actor.flags |= 524288;
			}
		}

		return actor;
	}

	static void layoutEntity(int index) {
		// Writes left, top, right and bottom into entityBoxes[index]. The size comes from frame
		// values 6 and 7; if either is negative, a measuring call fills clipBounds instead.
		short[] box = entityBoxes[index];
		short offset = entityOffsets[index];
		short type = entityData[offset];
		short frame = entityData[offset + 5];
		int width = Sprite.frameValueAt(type, 6);
		int height = Sprite.frameValueAt(type, 7);
		if (width < 0 || height < 0) {
			if (type == 83 || type == 84) {
				short objectIndex = entityData[offset + 7 + Sprite.animationParamIndex(type)];
				BitmapFont sheet = objects[objectIndex];
				measureFrame(sheet, -1, frame, 0);
			} else if (type != 2 && type != 82) {
				if (type == 116) {
					short size = entityData[offset + 7];
					// Height is 72 + 10 * size and width is 1.5 times that: size 2 gives 92 by
					// 138.
					clipBounds[3] = 16 + size * 10 + 56;
					clipBounds[2] = clipBounds[3] * 3 / 2;
				} else if (type != 158 && type != 161) {
					if (type == 117) {
						clipBounds[2] = 60 + (entityData[offset + 7] << 1);
						clipBounds[3] = 60 + (entityData[offset + 7] << 1);
					} else {
						BitmapFont sheet = getSheet(Sprite.frameValueAt(type, 2), Sprite.frameValueAt(type, 3));
						measureFrame(sheet, frame, 0, 0);
					}
				} else {
					Sprite.fillBounds(offset, clipBounds);
				}
			} else {
				short objectIndex = entityData[offset + 7 + Sprite.animationParamIndex(type)];
				BitmapFont sheet = objects[objectIndex];
				measureFrame(sheet, frame, 0, 0);
			}

			width = clipBounds[2];

			height = clipBounds[3];
		}

		short posX = entityData[offset + 2];
		int posY = entityData[offset + 3];
		// By default the box is centred on posX with its bottom at posY. Types 116 and 158 move
		// the bottom down by one height, and type 117 by half a height, which centres it
		// vertically.
		if (type == 116 || type == 158) {
			posY += height;
		}

		if (type == 117) {
			posY += height / 2;
		}

		box[0] = (short) (posX - (width >> 1));
		box[1] = (short) (posY - height);
		box[2] = (short) (posX + (width >> 1));

		box[3] = (short) posY;
		int shape;
		// Some shapes replace the default box with sizes and offsets read from the words after
		// offset + 7.
		if ((shape = Sprite.frameValueAt(type, 5)) == 10) {
			short sizeX = entityData[offset + 7];
			short sizeY = entityData[offset + 7 + 1];
			box[0] = posX;
			box[1] = (short) posY;
			box[2] = (short) (posX + sizeX);
			box[3] = (short) (posY + sizeY);
		} else if (shape == 6 || shape == 37) {
			short dx = entityData[offset + 7 + 3];
			short dy = entityData[offset + 7 + 4];
			short sizeX = entityData[offset + 7 + 1];
			short sizeY = entityData[offset + 7 + 2];
			box[0] = (short) (posX + dx);
			box[1] = (short) (posY + dy);
			box[2] = (short) (box[0] + sizeX);
			box[3] = (short) (box[1] + sizeY);
		} else if (shape == 46) {
			short dx = entityData[offset + 7 + 2];
			short dy = entityData[offset + 7 + 3];
			short sizeX = entityData[offset + 7];
			short sizeY = entityData[offset + 7 + 1];
			box[0] = (short) (posX + dx);
			box[1] = (short) (posY + dy);
			box[2] = (short) (box[0] + sizeX);
			box[3] = (short) (box[1] + sizeY);
		} else if (shape == 4) {
			short columns = entityData[offset + 7 + 3];
			short rows = entityData[offset + 7 + 4];
			int totalWidth = columns * width;
			int totalHeight = rows * height;
			// snap the position to the tile grid
			int gridX = posX / width;
			int centerX = gridX * width;
			int bottom = (posY - (height >> 1)) / height * height;
			centerX += totalWidth >> 1;
			bottom += totalHeight;
			box[0] = (short) (centerX - (totalWidth >> 1));
			box[1] = (short) (bottom - totalHeight);
			box[2] = (short) (centerX + (totalWidth >> 1));

			box[3] = (short) bottom;
			// Types 82 and 151 extend the top edge upward by 48 and 16 pixels.
			if (type == 82) {
				box[1] -= 48;
			} else if (type == 151) {
				box[1] -= 16;
			}
		} else if (shape == 8) {
			Sprite.typeBounds(entityData, offset, box, null, type);
		}

	}

	private static int applyEntityFlags(int index, int flags) {
		int setBits = entityFlagChanges[index] & 15;
		int clearedBits = (entityFlagChanges[index] >> 4) & 15;
		// Only bits 4 to 7 are affected. Set bits are added first and clear bits are removed
		// after, so a bit that is in both nibbles ends up cleared.
		return (flags | setBits << 4) & ~(clearedBits << 4);
	}

	static void commitEntityFlags() {
		// The last entry of entityOffsets is only an end marker, so there is one fewer entity than
		// offsets.
		int count = entityOffsets.length - 1;

		for (int i = 0; i < count; i++) {
			// Writes the pending changes into the stored flag word at offset + 6, then empties the
			// pending nibbles.
			int flagIndex = entityOffsets[i] + 6;
			entityData[flagIndex] = (short) applyEntityFlags(i, entityData[flagIndex]);
			entityFlagChanges[i] = 0;
		}

	}

	private static Sprite createEntityFromData(int id, int offset, int length, int index) {
		return createEntity(entityData, length, offset, index);
	}

	private static Sprite createEntity(short[] data, int length, int offset, int index) {
		// Takes the next free pooled actor. activeCount must be below activeSprites.length.
		activeSprites[activeCount].reset();
		LemmingsLogic.initEntity(activeSprites[activeCount], data, length, offset, index);
		activeSprites[activeCount].initType();
		activeSprites[activeCount].activeIndex = activeCount;

		activeCount++;
		return activeSprites[activeCount - 1];
	}

	static int findEntitySlot(int id) {
		for (int i = 0; i < activeCount; i++) {
			if (activeSprites[i] != null && activeSprites[i].id == id) {
				return i;
			}
		}

		return -1;
	}

	private static void releaseEntity(int slot) {
		if (activeCount < 1) {
			return;
		}
		// move the last active entity into the freed slot
		Sprite last = activeSprites[activeCount - 1];
		activeSprites[activeCount - 1] = activeSprites[slot];
		activeSprites[slot].flags &= ~0x80000;
		activeSprites[slot].releaseRider();
		activeSprites[slot].dispose();
		activeSprites[slot] = last;

		activeSprites[slot].activeIndex = slot;
		activeCount--;

	}

	private static int findEntityIndex(int id) {
		// A linear search that returns the first matching entity index, or -1.
		int found = -1;

		for (int i = 0; i < entityIds.length; i++) {
			if (entityIds[i] == id) {
				found = i;
				break;
			}
		}

		return found;
	}

	private static long computeVisibilityMask(short[] box) {
		// Clamps the caller's box in place to the map bounds, so the caller sees the clamped
		// values.
		if (box[0] < 0) {
			box[0] = 0;
		}

		if (box[1] < 0) {
			box[1] = 0;
		}

		if (box[2] > mapWidth) {
			box[2] = (short) mapWidth;
		}

		if (box[3] > mapHeight) {
			box[3] = (short) mapHeight;
		}

		// one bit per 704x582 screen cell covered by the box
		long mask = 0L;
		// Bits run row by row, with columns = (mapWidth - 1) / 704 + 1 bits per row. With mapWidth
		// 1500 there are 3 columns; x 600 to 800 in row 0 gives mask 3, and the same span in row 1
		// gives 24. If the current layer is flagged, every box counts as row 0.
		int columns = (mapWidth - 1) / 704;
		int lastColumn = (box[2] - 1) / 704;
		int firstColumn = box[0] / 704;
		int row = 0;
		int lastRow = 0;
		if (!isFlagged(levelNumber)) {
			row = box[1] / 582;
			lastRow = (box[3] - 1) / 582;
		}

		columns++;
		long rowBit = 1L << (row * columns);

		for (; row <= lastRow; row++) {
			for (int column = firstColumn; column <= lastColumn; column++) {
				mask |= rowBit << column;
			}
			rowBit <<= columns;
		}

		return mask;
	}


/*
 * A single full-screen Canvas drives the whole game as numbered states, and handleState runs one
 * phase of a state per call: update, paint, enter, exit or resume. Static fields carry what the
 * states share: the camera, menu cursor and option flags, result counters, the level and slot
 * being played, and saveData, which is persisted by saveRecord. Overlays are entered with
 * pushState and left with popState; the confirm dialog (19) paints the state at stateTimer's stack
 * top first, with inTransition set, so its parent shows beneath it. Splash states hand off to state
 * 9 after loading, and from there play moves through the menus, level intro (17), level (10),
 * results (23) and retry screen (15).
 * All state is static, so every state case reads and writes the same fields directly. The instance
 * is kept only so it can be handed to TextEntry.init as the canvas.
 */

    // Runs one phase of the given state: 0 update, 1 paint, 2 enter, 3 exit, 5 resume.
    private static void handleState(int state, int phase) {
        // Phase 4 is ignored by every state. Returning here also skips the trailing fullRedraw
        // step, which only matters for phase 2.
        if (phase == 4) {
            return;
        }
        switch (state) {
            case 0:
                {
                    // New-game/continue gate. The first update pushes the confirm dialog. When the
                    // dialog exits it sets confirmClosed, and the next update here acts on
                    // confirmChoice and then moves to state 3.
                    if (phase == 0) {
                        if (!confirmClosed) {
                            pushState(19);
                            break;
                        }
                        confirmClosed = false;
                        // Choice 0 starts a fresh game and marks musicStarted; any other choice
                        // continues the saved one. Both paths then go to state 3.
                        if (confirmChoice == 0) {
                            enableSound();
                            musicStarted = true;
                            stopSound(-1);
                            playSlot(0);
                        } else {
                            disableSound();
                        }
                        changeState(3);
                        break;
                    }
                    // While the dialog is up, this paint runs with fullRedraw and only fills the
                    // 176x220 screen with colour 0, so the dialog draws over a plain screen.
                    if (phase == 1 && fullRedraw) {
                        graphics.setClip(0, 0, 176, 220);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                    }
                    break;
                }
            case 1:
                {
                    if (phase == 0) {
                        // Holds the logo until screenTicks passes 54, then queues the first
                        // resource batch and hands off to state 9.
                        if (screenTicks > 54) {
                            loadFlags = 4;
                            queueLoadOp(24, -1);
                            queueLoadOp(5, -1);
                            markNeeded(0, 2);
                            queueLoadOp(15, -1);
                            queueLoadOp(19, -1);
                            queueLoadOp(25, 2);
                            changeState(9);
                        }
                        break;
                    }
                    if (phase == 1) {
                        fillScreen(16777215);
                        objects[0].drawAnimFrame(graphics, 0, 0, 88, 110, 0, 0, 0);
                        break;
                    }
                    if (phase == 2) {
                        loadResources(1);
                        // Copies curveTable element by element into a new array, so
                        // speedTable can be changed without touching the defaults.
                        speedTable = new int[curveTable.length];
                        for (int index = 0; index < speedTable.length; index++) {
                            speedTable[index] = curveTable[index];
                        }
                        // The logo comes from pack "/1". On any failure the exception is dropped
                        // and objects[0] is not assigned.
                        try {
                            loadResource("/1");
                            objects[0] = loadSheet(0, true, false, 0);
                            closeStream();
                            break;
                        } catch (Exception ex) {
                            break;
                        }
                    }
                    // Exit drops the logo sprite and releases splashActor. The timer of 100 is
                    // left set for the next use of splashActor.
                    if (phase == 3) {
                        objects[0] = null;
                        splashActor.release();
                        splashActor.scale = 100;
                    }
                    break;
                }
            case 2:
                {
                    if (phase == 0) {
                        splashActor.updateAnimation();
                        // Nothing loads until the splash animation ends. Then sounds, resource
                        // batches, text entry sized to the 176x220 screen and initGame run in that
                        // order before state 9 takes over with confirmPage 5.
                        if (splashActor.animationLooped()) {
                            clearLoadedMarks();
                            loadFlags = 131076;
                            queueLoadOp(23, -1);
                            queueLoadOp(14, 8192);
                            queueLoadOp(0, -1);
                            queueLoadOp(15, -1);
                            TextEntry.init(GloftSHKP.instance, instance, 176, 220);
                            queueLoadOp(7, -1);
                            initGame();
                            confirmPage = 5;
                            queueLoadOp(25, 4);
                            loadFlags = 8;
                            changeState(9);
                        }
                        break;
                    }
                    if (phase == 1) {
                        fillScreen(0);
                        splashActor.draw(false);
                        break;
                    }
                    if (phase == 2) {
                        // A failed sprite load is ignored, and the anim and position below are
                        // still applied so the actor stays in a defined state.
                        try {
                            loadResource("/1");
                            splashActor.animation = loadSheet(1, true, false, 0);
                            closeStream();
                        } catch (Exception ex) {}
                        splashActor.setAnimation(0);
                        splashActor.placeAt(88, 110);
                    }
                    break;
                }
            case 3:
                {
                    switch (phase) {
                        case 0:
                            // Title screen: key mask 65568 advances to the next state, and every
                            // other key is ignored.
                            if (isHeld(65568)) {
                                openMainMenu();
                            }
                            break;
                        case 1:
                            {
                                // The prompt's clip width is its text width plus 10 pixels of
                                // margin.
                                int textWidth = fonts[0].measureText(getArchiveData(0)) + 10;
                                // A full redraw paints both background frames once. Later frames
                                // repaint only frame 0 inside a 20-pixel band centred on the
                                // prompt, so the prompt can blink cheaply. For example, a text
                                // width of 60 gives a clip from x 53 to 123 and y 180 to 200.
                                if (fullRedraw) {
                                    graphics.setClip(0, 0, 176, 220);
                                    backdrop.drawParts(graphics, 0, 88, 110, 0, 0, 0);
                                    backdrop.drawParts(graphics, 1, 88, 110, 0, 0, 0);
                                    fullRedraw = false;
                                } else {
                                    graphics.setClip(88 - (textWidth >> 1), 180, textWidth, 20);
                                    backdrop.drawParts(graphics, 0, 88, 110, 0, 0, 0);
                                }
                                drawPrompt(6, 88, 190, 3, 0, 0, 3);
                                break;
                            }
                        case 2:
                            stateTimer = 0;
                            playSlot(0);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 4:
                {
                    switch (phase) {
                        case 0:
                            // Timed message: enter sets stateTimer to 30, and each update
                            // decrements first and compares after, so the switch to state 0
                            // happens on the 31st update, when the timer reaches -1.
                            if (--stateTimer < 0) {
                                changeState(0);
                            }
                            break;
                        case 1:
                            {
                                if (fullRedraw) {
                                    fillScreen(0);
                                }
                                fonts[0].setActivePalette(8);
                                fonts[0].drawWrapped(graphics, getArchiveData(65638), 88, 110, 16777219, 156, 0, -1);
                                break;
                            }
                        case 2:
                            stateTimer = 30;
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 5:
                {
                    switch (phase) {
                        case 0:
                            splashActor.updateAnimation();
                            // Same 31-update timing as state 4, with the splash animation updated
                            // each frame and drawn under the text.
                            if (--stateTimer < 0) {
                                changeState(0);
                            }
                            break;
                        case 1:
                            {
                                if (fullRedraw) {
                                    fillScreen(0);
                                }
                                fonts[0].setActivePalette(8);
                                fonts[0].drawWrapped(graphics, getArchiveData(65644), 88, 25, 16777233, 156, 0, -1);
                                splashActor.draw(false);
                                break;
                            }
                        case 2:
                            {
                                // Sprite 2 from pack "/1" is loaded into the shared splashActor
                                // and placed near the bottom of the screen at (88, 190). Load
                                // errors are ignored.
                                try {
                                    loadResource("/1");
                                    splashActor.animation = loadSheet(2, true, false, 0);
                                    closeStream();
                                } catch (Exception ex) {}
                                splashActor.setAnimation(0);
                                splashActor.placeAt(88, 190);
                                stateTimer = 30;
                                break;
                            }
                        case 3:
                            splashActor.release();
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 6:
                {
                    if (phase == 0) {
                        // Snapshots the flags so the checks below react only in the frame where
                        // moveSelection or handleInput changed them, not on every frame while a bit
                        // stays set.
                        int previousFlags = comboFlags;
                        musicStarted = false;
                        moveSelection();
                        handleInput();
                        // Bit 8 unlocks all eleven levels (0 to 10) for the slot stored at
                        // saveData[191], makes level 10 available and saves at once.
                        if (comboFlags != previousFlags && (comboFlags & 8) != 0) {
                            comboFlags &= ~8;
                            byte slot = saveData[191];
                            for (int level = 0; level < 11; level++) {
                                unlockLevel(level, slot);
                            }
                            setSaveLevelCap(10, slot);
                            saveRecord();
                        }
                        // Bit 0x10 clears itself, then unlocks every level in all three slots,
                        // makes level 10 available, writes the full unlock mask 1023 that states
                        // 21 and 23 test against, and saves.
                        if (comboFlags != previousFlags && (comboFlags & 0x10) != 0) {
                            comboFlags &= ~0x10;
                            for (int level = 0; level < 11; level++) {
                                for (int slotIndex = 1; slotIndex <= 3; slotIndex++) {
                                    unlockLevel(level, slotIndex);
                                }
                            }
                            for (int slotIndex = 1; slotIndex <= 3; slotIndex++) {
                                setSaveLevelCap(10, slotIndex);
                                setSavedPieces(1023, slotIndex);
                            }
                            saveRecord();
                        }
                        break;
                    }
                    if (phase == 1) {
                        paintMenu();
                        // The text-entry icon is repainted only inside its own 21x7 clip at x 152,
                        // and only for menu 6, so the rest of the menu is left untouched.
                        if (TextEntry.isActive() && cursorSprite != null && screenId == 6) {
                            graphics.setClip(152, cursorY - 3, 21, 7);
                            cursorVisible = TextEntry.paintIcon(graphics, cursorSprite.images[0][0], 152, cursorY, 6);
                        }
                        break;
                    }
                    // Enter frees level resources before building menu 0 and disables font 0 after
                    // clearing its cache. State 14's substate 4 turns the font back on.
                    if (phase == 2) {
                        initTileBuffer();
                        setupPage(0);
                        fonts[0].reset();
                        fonts[0].cachePixels = false;
                        break;
                    }
                    if (phase == 3) {
                        stopSound(0);
                        disposeSprites();
                    }
                    break;
                }
            case 7:
                {
                    if (phase == 0) {
                        // The close key depends on the menu type: mask 327712 for type 14 and mask
                        // 131072 for type 6.
                        if (findPreviousState(screenId) == 14 && isHeld(327712) || findPreviousState(screenId) == 6 && isHeld(131072)) {
                            popState();
                            break;
                        }
                        // When neither of the two keys that move forward is pressed, the backward
                        // key (4112) is checked, and only if that is absent too does the menu get
                        // its normal update.
                        if (!isHeld(8256) && !isHeld(65568)) {
                            if (isHeld(4112)) {
                                // Backward wraps 1 to 3, for example slot 1 goes to 3. Forward
                                // wraps 3 to 1. Each change reloads the slot's data and flags the
                                // selection as changed.
                                if (saveSlot > 1) {
                                    saveSlot--;
                                } else {
                                    saveSlot = 3;
                                }
                                computeTotal();
                                needsRedraw = true;
                                break;
                            }
                            moveSelection();
                            break;
                        }
                        if (saveSlot < 3) {
                            saveSlot++;
                        } else {
                            saveSlot = 1;
                        }
                        computeTotal();
                        needsRedraw = true;
                        break;
                    }
                    if (phase == 1) {
                        paintMenu();
                        break;
                    }
                    if (phase == 2) {
                        setupPage(7);
                        computeTotal();
                        break;
                    }
                    // Exit sets fullRepaint, so the next scrollMap redraws the whole tile buffer, which the menu page painted over.
                    if (phase == 3) {
                        disposeSprites();
                        fullRepaint = true;
                    }
                    break;
                }
            case 8:
                {
                    switch (phase) {
                        case 0:
                            {
                                // Key groups are tested in a fixed order and the first match wins,
                                // so one code is passed to TextEntry per frame; 0 means no key. A
                                // true return means the entry is complete, so the text is
                                // committed and the state moves on.
                                int key = 0;
                                if (isHeld(16388)) {
                                    key = 21;
                                } else if (isHeld(33024)) {
                                    key = 32;
                                } else if (isHeld(4240)) {
                                    key = 23;
                                } else if (isHeld(8768)) {
                                    key = 24;
                                } else if (isHeld(327712)) {
                                    key = 25;
                                } else if (isHeld(131072)) {
                                    key = 26;
                                }
                                if (TextEntry.handleKey(key)) {
                                    commitText();
                                    openMainMenu();
                                }
                                break;
                            }
                        case 1:
                            TextEntry.paint(graphics);
                            break;
                        case 2:
                            try {
                                // decode the UTF-8 bytes of the string resource
                                String text = null;
                                byte[] bytes;
                                int length = (bytes = getArchiveData(65550)).length;
                                StringBuffer buffer = new StringBuffer(length / 2 + 2);
                                int pos = 0;
                                while (pos < length) {
                                    if ((bytes[pos] & 0x80) == 0) {
                                        buffer.append((char) (bytes[pos++] & 0xff));
                                    } else if ((bytes[pos] & 0xe0) == 192) {
                                        // Checks that the second byte exists and is a 10xxxxxx
                                        // continuation byte before both are consumed by the
                                        // post-increments.
                                        if (pos + 1 >= length || (bytes[pos + 1] & 0xc0) != 128) {
                                            throw new Exception();
                                        }
                                        buffer.append((char) ((bytes[pos++] & 0x1f) << 6 | bytes[pos++] & 0x3f));
                                    } else {
                                        if ((bytes[pos] & 0xf0) != 224) {
                                            throw new Exception();
                                        }
                                        if (pos + 2 >= length || (bytes[pos + 1] & 0xc0) != 128
                                                || (bytes[pos + 2] & 0xc0) != 128) {
                                            throw new Exception();
                                        }
                                        buffer.append((char) ((bytes[pos++] & 0xf) << 12 | (bytes[pos++] & 0x3f) << 6
                                                | bytes[pos++] & 0x3f));
                                    }
                                    // The uppercased copy is rebuilt after each decoded character,
                                    // so once the loop ends text holds the whole string in upper
                                    // case.
                                    text = buffer.toString().toUpperCase();
                                }
                                TextEntry.setText(text, 0);
                                break;
                            } catch (Exception ex) {
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                }
            case 9:
                // Any exception from the game-state update is swallowed, so a failure in one frame
                // does not stop the loop.
                try {
                    updateLoading(phase);
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 10:
                updateLevelState(phase);
                break;
            case 13:
                {
                    switch (phase) {
                        case 0:
                            // Info screen: either of two key masks closes it with popState.
                            if (!isHeld(32) && !isHeld(65568)) {
                                break;
                            }
                            popState();
                            break;
                        case 1:
                            {
                                fillScreen(0);
                                fonts[0].setActivePalette(8);
                                fonts[0].drawString(graphics, getArchiveData(45), 88, 40, 3);
                                fonts[0].setActivePalette(8);
                                fonts[0].drawWrapped(graphics, getArchiveData(47), 88, 105, 16777219, 166, 0, -1);
                                fonts[0].setActivePalette(8);
                                fonts[0].drawWrapped(graphics, getArchiveData(46), 88, 145, 16777219, 166, 0, -1);
                                drawPrompt(6, 88, 215, 33, 0, 0, 3);
                                break;
                            }
                        case 2:
                            // Entering this screen always unlocks level 0 in slot 3. With cheats
                            // on, everything is also unlocked and progress is recounted.
                            unlockLevel(0, 3);
                            if (unlockAllOn) {
                                unlockAll();
                                writeSettings();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 14:
                {
                    // Incremented for every phase, paint included, so the 24 and 60 thresholds
                    // below count handleState calls rather than update frames. The enter phase
                    // zeroes it after this increment.
                    stateTimer++;
                    switch (phase) {
                        case 0:
                            // Intro script. Each update advances subState by one, and some steps
                            // push another state (13, 23, 7, 8) first, so the script continues at
                            // the next step when that state is popped.
                            switch (subState) {
                                case 0:
                                    // Moves on after a key once more than 24 ticks have passed, or
                                    // by itself after 60. Slot 2 with level 0 of slot 3 still
                                    // locked gets the info screen; otherwise subState is bumped
                                    // twice and step 1 is skipped.
                                    if (anyHeld() && stateTimer > 24 || stateTimer > 60) {
                                        subState++;
                                        if (saveData[191] == 2 && !isLevelUnlocked(0, 3)) {
                                            pushState(13);
                                        } else {
                                            subState++;
                                        }
                                    }
                                    break;
                                case 1:
                                    subState++;
                                    break;
                                case 2:
                                    subState++;
                                    pushState(23);
                                    break;
                                case 3:
                                    subState++;
                                    pushState(7);
                                    break;
                                case 4:
                                    fonts[0].cachePixels = true;
                                    subState++;
                                    startGameplay();
                                    break;
                                case 5:
                                    subState++;
                                    break;
                                // While text entry is active, this step waits for key mask 262144,
                                // then skips the current text and opens the entry state. Once
                                // entry is no longer active, it simply moves on.
                                case 6:
                                    setSoftKeys(-1, 17);
                                    if (TextEntry.isActive()) {
                                        if (isHeld(262144)) {
                                            stopSound(-1);
                                            pushState(8);
                                            subState++;
                                        }
                                        break;
                                    }
                                    subState++;
                                    break;
                                case 7:
                                    openMainMenu();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            switch (subState) {
                                case 0:
                                    {
                                        // Substate 0 shows a centred message on a colour 0
                                        // background. Substates 5 and 6 repaint the background
                                        // sprite, or a flat fill if it is not loaded.
                                        fillScreen(0);
                                        fonts[0].setActivePalette(8);
                                        fonts[0].drawWrapped(graphics, getArchiveData(44), 88, 110, 3, 176, 0, -1);
                                        break;
                                    }
                                case 5:
                                    if (backdrop == null) {
                                        graphics.setColor(-3153872);
                                        graphics.fillRect(0, 0, 176, 220);
                                        break;
                                    }
                                    backdrop.drawParts(graphics, 0, 88, 110, 0, 0, 0);
                                    break;
                                case 6:
                                    if (TextEntry.isActive()) {
                                        if (backdrop == null) {
                                            graphics.setColor(-3153872);
                                            graphics.fillRect(0, 0, 176, 220);
                                        } else {
                                            backdrop.drawParts(graphics, 0, 88, 110, 0, 0, 0);
                                        }
                                        fonts[0].setActivePalette(2);
                                        fonts[0].drawWrapped(graphics, getArchiveData(65645), 88, 110, 16777219, 166, 0, -1);
                                        paintSoftKeys();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            {
                                stopSound(-1);
                                subState = 0;
                                stateTimer = 0;
                                // Marks the slot stored at saveData[191] in the bitmask at
                                // saveData[192]; for example slot 2 sets bit value 4.
                                byte slot = saveData[191];
                                saveData[192] |= 1 << slot;
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                }
            case 15:
                {
                    if (phase == 0) {
                        // Retry screen. It waits for 60 frames or a key, then clears the actors
                        // and pushes the confirm dialog, while layer 11 keeps animating. After the
                        // dialog, choice 0 restarts the level; any other choice resets it and
                        // leaves.
                        if (!confirmClosed) {
                            if (screenTicks >= 60 || anyHeld()) {
                                Sprite.releaseAll();
                                fullRedraw = true;
                                pushState(19);
                            }
                            Sprite.updateEffects(11);
                            break;
                        }
                        confirmClosed = false;
                        if (confirmChoice == 0) {
                            restartLevel();
                            break;
                        }
                        choiceIndex = 0;
                        unloadLevel();
                        openMainMenu();
                        break;
                    }
                    if (phase == 1) {
                        fillScreen(0);
                        // Nothing beyond the clear is drawn while painting under the dialog or
                        // once a choice is made, so the dialog stays readable.
                        if (!inTransition && !confirmClosed) {
                            byte[] text = getArchiveData(65640);
                            fonts[0].setActivePalette(3);
                            fonts[0].drawString(graphics, text, 88, 55, 17);
                            // The hero frame depends on kind: anim 52 for kind 51, anim 51
                            // otherwise. It and layer 11 are drawn only when the hero's status is
                            // 0.
                            if (player.behavior == 0) {
                                int anim = 51;
                                if (player.type == 51) {
                                    anim = 52;
                                }
                                player.animation.drawAnimFrame(graphics, anim, 0, 88, 165, 0, 0, 0);
                                Sprite.drawEffects(11);
                            }
                        }
                        break;
                    }
                    if (phase == 2) {
                        // Enter adds 2 to the score of the slot in saveData[191], sets
                        // confirmPage to 21 and, for a hero with status 0, spawns an icon on layer
                        // 11 at the hero's frame position.
                        setSavedLives(2, saveData[191]);
                        confirmPage = 21;
                        confirmClosed = false;
                        if (player.behavior == 0) {
                            Sprite.spawnEffect(getSheet(12, 2), 10, 88, 165, 11, 131072, 0);
                        }
                    }
                    break;
                }
            case 16:
                {
                    if (phase == 0) {
                        // A full redraw is forced for redrawCount frames after enter or resume, so
                        // the scene under the pause menu is rebuilt before the menu draws over it.
                        if (redrawCount > 0) {
                            fullRedraw = true;
                            redrawCount--;
                        }
                        moveSelection();
                        handleInput();
                        break;
                    }
                    if (phase == 1) {
                        if (fullRedraw) {
                            graphics.setClip(0, 0, 176, 220);
                            dirtyFlags = -1;
                            drawHud();
                            Sprite.graphics = graphics;
                            // Moves the camera so its x is 88 left of getSlotX(0), half the
                            // screen width, before the actors are painted.
                            scrollMap(getSlotX(0) - 88, getScreenY(0, true));
                            renderScene();
                            Sprite.graphics = graphics;
                            drawFade();
                            // The overlay is skipped when dialogType is 3.
                            if (dialogType != 3) {
                                drawDialog();
                            }
                        }
                        if (!inTransition) {
                            paintMenu();
                        }
                        break;
                    }
                    if (phase == 2) {
                        redrawCount = 2;
                        setupPage(1);
                        scriptsPaused = true;
                        stopSound(0);
                        break;
                    }
                    // Exit frees the menu and restores the screen, plays any queued musicSlot,
                    // and resets the off-screen buffer's clip to its full 192x224 area.
                    if (phase == 3) {
                        initTileBuffer();
                        disposeSprites();
                        resumeIfNotWaiting();
                        refreshDialog();
                        if (musicSlot != -1) {
                            playSlot(musicSlot);
                        }
                        backGfx.setClip(0, 0, 192, 224);
                        break;
                    }
                    // Resuming, as opposed to entering, stops the music and puts the cursor back
                    // on the first option.
                    if (phase == 5) {
                        redrawCount = 2;
                        stopSound(-1);
                        setupPage(1);
                        choiceIndex = 0;
                    }
                    break;
                }
            case 17:
                {
                    if (phase == 0) {
                        cameraFlags = 48;
                        updateCamera(false);
                        Sprite.updateAllEffects();
                        // Until the hero becomes visible, only the hero is updated and the wipe
                        // does not advance.
                        if (!player.onLastFrame()) {
                            player.updateAnimation();
                            break;
                        }
                        switch (subState) {
                            case 0:
                                if (wipeRadius == -1 && stateTimer > 0) {
                                    stateTimer--;
                                    break;
                                }
                                // Shrinks the wipe by 10 per update. When it reaches 0, a normal
                                // level shows the result prompt; the final sequence first jumps to
                                // level 6, and once it is on level 6 it marks the game completed,
                                // saves and restarts at level 0.
                                if ((wipeRadius -= 10) <= 0) {
                                    stateTimer = 0;
                                    if (!demoMode) {
                                        subState = 1;
                                        particleStage = 0;
                                        activeDialog = Sprite.spawnEffect(getSheet(16, 2), 1, cameraX, cameraY, 3, 524288, 0);
                                    } else if (levelNumber != 6) {
                                        enterLevel(6);
                                    } else {
                                        skipReset = true;
                                        demoMode = false;
                                        introPlayed = true;
                                        saveData[193] = 1;
                                        saveRecord();
                                        enterLevel(0);
                                    }
                                }
                                break;
                            case 1:
                                stateTimer++;
                                updateParticles();
                                // Results are shown once the countdown ends, or after a key press
                                // once at least 36 updates have passed, so an early press cannot
                                // skip the first part.
                                if (anyHeld() && stateTimer >= 36 || liveParticles == 0) {
                                    clearParticles();
                                    leaveLevelCleared();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (phase == 1) {
                        updateCamera(true);
                        drawHud();
                        Sprite.graphics = graphics;
                        scrollMap(getSlotX(0) - 88, getScreenY(0, true));
                        renderScene();
                        Sprite.graphics = graphics;
                        setClipRect(0, 0, 176, 220);
                        if (player.onLastFrame()) {
                            if (demoMode) {
                                // The wipe is centred on the screen in the final sequence,
                                // otherwise near the hero in screen coordinates. For example, a
                                // hero at (300, 400) with the camera at (250, 350) gives a centre
                                // of 300 + 10 - 162 = 148 and 400 - 50 - 253 = 97.
                                drawSpotlight(graphics, 88, 110, wipeRadius, 0, null);
                            } else {
                                drawSpotlight(graphics, player.x + 10 - (cameraX - 88), player.y - 50 - (cameraY - 97), wipeRadius, 0, null);
                            }
                        }
                        paused = true;
                        Sprite.drawEffects(3);
                        if (subState == 1) {
                            fonts[0].setActivePalette(6);
                            fonts[0].drawString(graphics, getArchiveData(42), 88, 25, 17);
                            fonts[0].drawString(graphics, getArchiveData(43), 88, 200, 17);
                            drawParticles();
                        }
                        break;
                    }
                    if (phase == 2) {
                        try {
                            Sprite.releaseAll();
                            player.stopMotion();
                            cameraFlags = 48;
                            boss = player;
                            // Locks the actors with the widest mask for the intro. The exit phase
                            // unlocks the same mask, but only when a prompt actor was spawned.
                            Sprite.lockKeys(Integer.MAX_VALUE);
                            // On levels of type 34 the hero keeps its current substate and action.
                            // Its intro anim and sound are applied only when this is not the final
                            // sequence.
                            if (Sprite.playerState != 34) {
                                player.setState(0);
                            }
                            if (!demoMode) {
                                if (player.type == 51) {
                                    player.setAnimation(41);
                                } else {
                                    player.setAnimation(40);
                                }
                                if (Sprite.playerState != 34) {
                                    player.setAction(30, 3, 24576);
                                }
                                playSlot(10);
                            }
                            wipeRadius = 176;
                            stateTimer = 0;
                            subState = 0;
                            break;
                        } catch (Exception ex) {
                            break;
                        }
                    }
                    if (phase == 3 && activeDialog != null) {
                        Sprite.removeAll();
                        Sprite.releaseAll();
                        activeDialog.release();
                        activeDialog = null;
                        Sprite.unlockKeys(Integer.MAX_VALUE);
                    }
                    break;
                }
            case 18:
                {
                    switch (phase) {
                        case 0:
                            // Stays in this state while the bars are still closing (isFading).
                            // Afterwards, a life left (counter 5) means a respawn at the checkpoint
                            // and play (state 10); none leads to the retry screen (15).
                            if (!isFading()) {
                                if (getCounter(5) > 0) {
                                    respawnAtCheckpoint();
                                    changeState(10);
                                } else {
                                    changeState(15);
                                }
                            }
                            updateFade();
                            break;
                        case 1:
                            drawFade();
                            break;
                        case 2:
                            fadeTarget = 110;
                            break;
                        case 3:
                            initTileBuffer();
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 19:
                {
                    if (phase == 0) {
                        // When the menu actor plays its closing anim 4, input is ignored until
                        // that anim ends. The choice is then read from the cursor before popState
                        // and applyChoice run.
                        if (menuActorEnabled && menuActor.anim == 4) {
                            moveSelection();
                            if (menuActor.animationLooped()) {
                                closing = false;
                                confirmChoice = choiceIndex;
                                popState();
                                applyChoice();
                            }
                            break;
                        }
                        if (isHeld(327712)) {
                            playSlot(27);
                            // A confirm press with an animated menu actor starts the closing anim
                            // and defers the choice. Without one, the choice is applied at once.
                            if (menuActorEnabled && menuActor.anim != 4) {
                                menuActor.setAnimation(4);
                                closing = true;
                                break;
                            }
                            confirmChoice = choiceIndex;
                            popState();
                            applyChoice();
                            break;
                        }
                        moveSelection();
                        break;
                    }
                    if (phase == 1) {
                        // On full redraws, the state below the dialog is painted first with
                        // inTransition set, so it can leave out its own overlays.
                        if (fullRedraw) {
                            inTransition = true;
                            handleState(stateStack[stackTop], 1);
                            inTransition = false;
                        }
                        paintMenu();
                        break;
                    }
                    if (phase == 2) {
                        setupPage(4);
                        break;
                    }
                    if (phase == 3) {
                        confirmClosed = true;
                        disposeSprites();
                        break;
                    }
                    // On resume the cursor defaults to the second option, and the whole screen is
                    // redrawn.
                    if (phase == 5) {
                        choiceIndex = 1;
                        fullRedraw = true;
                    }
                    break;
                }
            case 20:
                {
                    if (phase == 0) {
                        if (scrollingText) {
                            int lineSpacing = fonts[0].getLineHeight();
                            // Scrolling ends on a type-specific close key or when the text has
                            // moved fully off the top. For example, 20 lines at a spacing of 10
                            // end once listY + scrollOffset reaches -200.
                            if (findPreviousState(screenId) == 14 && isHeld(327712) || findPreviousState(screenId) == 6 && isHeld(131072) || listY + scrollOffset <= lineCount * -lineSpacing) {
                                popState();
                            }
                            // Holding one key lowers the rate toward -8 and the other raises it
                            // toward 8. With no key held the rate drifts up to 2, so text keeps
                            // scrolling on its own.
                            if (isTapped(16388)) {
                                if (scrollSpeed > -8) {
                                    scrollSpeed--;
                                }
                            } else if (isTapped(33024)) {
                                if (scrollSpeed < 8) {
                                    scrollSpeed++;
                                }
                            } else if (scrollSpeed < 2) {
                                scrollSpeed++;
                            }
                            // Subtracting the rate moves the text up. A negative rate can push it
                            // back down, but the offset is clamped at 0, so the text never goes
                            // below its starting position.
                            if ((scrollOffset -= scrollSpeed) > 0) {
                                scrollOffset = 0;
                            }
                            fullRedraw = true;
                        } else if (isHeld(4112)) {
                            choiceIndex--;
                            fullRedraw = true;
                            if (choiceIndex == -1) {
                                choiceIndex = choiceCount - 1;
                            }
                        } else if (!isHeld(8256) && !isHeld(65568)) {
                            if (isHeld(131072)) {
                                popState();
                                break;
                            }
                        } else {
                            choiceIndex++;
                            fullRedraw = true;
                            if (choiceIndex == choiceCount) {
                                if (isHeld(65568)) {
                                    popState();
                                    break;
                                }
                                choiceIndex = 0;
                            }
                        }
                        Sprite.updateAllEffects();
                        break;
                    }
                    if (phase == 1) {
                        paintMenu();
                        break;
                    }
                    if (phase == 2) {
                        setupPage(5);
                        savedScrollOffset = scrollOffset;
                        scrollOffset = 0;
                        scrollSpeed = 0;
                        break;
                    }
                    if (phase == 3) {
                        scrollingText = false;
                        refreshDialog();
                        disposeSprites();
                        fullRepaint = true;
                        scrollOffset = savedScrollOffset;
                    }
                    break;
                }
            case 21:
                {
                    if (phase == 0) {
                        moveSelection();
                        // Select is taken from this frame's keys or from a press kept while the
                        // menu was busy. A busy menu keeps the press in pendingKey, which is
                        // retried each update until accepted.
                        if (!closing && (isHeld(327712) || pendingKey == 327712)) {
                            if (startClosing()) {
                                pendingKey = 327712;
                                break;
                            }
                            pendingKey = 0;
                            if (menuActorEnabled) {
                                menuActor.setAnimation(3);
                            }
                            // The chosen level is copied from the cursor before popState, and that
                            // copy is what enterLevel receives.
                            levelNumber = choiceIndex;
                            popState();
                            enterLevel(levelNumber);
                            break;
                        }
                        if (!closing && isHeld(131072)) {
                            popState();
                        }
                        break;
                    }
                    if (phase == 1) {
                        paintMenu();
                        break;
                    }
                    if (phase == 2) {
                        setupPage(2);
                        choiceIndex = 0;
                        // Scans from level 10 down to 0. Locked levels are flagged 2, level 3 is
                        // set to 1 while the unlock mask is incomplete, and the cursor starts on
                        // the highest level that passes both checks; it stays 0 if only level 0
                        // does.
                        for (int level = 10; level >= 0; level--) {
                            if (!isLevelUnlocked(level, saveSlot)) {
                                itemFlags[level] |= 2;
                            } else if (level == 3 && getSavedPieces(saveSlot) != 1023) {
                                itemFlags[level] = 1;
                            } else if (choiceIndex == 0) {
                                choiceIndex = level;
                            }
                        }
                        break;
                    }
                    if (phase == 3) {
                        disposeSprites();
                    }
                    break;
                }
            case 22:
                {
                    if (phase == 0) {
                        moveSelection();
                        if (!closing && isHeld(131072)) {
                            popState();
                            break;
                        }
                        if (!closing && (isHeld(327712) || pendingKey == 327712)) {
                            if (startClosing()) {
                                pendingKey = 327712;
                                break;
                            }
                            pendingKey = 0;
                            if (menuActorEnabled) {
                                menuActor.setAnimation(3);
                            }
                            // A main-menu item of kind 65539 (the one this screen was pushed
                            // from) opens level select for the chosen slot. Any other kind loads
                            // the slot and starts level 0 directly.
                            int toLevelSelect = itemsMain[selectionStack[stackTop]] == 65539 ? 1 : 0;
                            saveSlot = choiceIndex + 1;
                            if (toLevelSelect != 0) {
                                pushState(21);
                                break;
                            }
                            loadSlot(saveSlot);
                            enterLevel(0);
                        }
                        break;
                    }
                    if (phase == 1) {
                        paintMenu();
                        break;
                    }
                    if (phase == 2) {
                        setupPage(6);
                        break;
                    }
                    if (phase == 3) {
                        // Exit stores the highlighted slot, so backing out still leaves slot
                        // matching the cursor.
                        saveSlot = choiceIndex + 1;
                        disposeSprites();
                    }
                    break;
                }
            case 23:
                {
                    if (phase == 0) {
                        Sprite.updateAllEffects();
                        // Without a skip key, each frame adds 1000 to the current result until it
                        // reaches maxStat, clamped, and the next frame moves to the next
                        // result. For example, a target of 2500 shows 1000, 2000 and 2500.
                        if (!isHeld(262144) && !isHeld(32)) {
                            if (statIndex < 6) {
                                if (results[statIndex] == maxStat) {
                                    nextScoreSlot();
                                    break;
                                }
                                results[statIndex] += 1000;
                                if (results[statIndex] >= maxStat) {
                                    results[statIndex] = maxStat;
                                }
                            }
                            break;
                        }
                        // Finishing level 2 while the slot's unlock mask is incomplete unlocks
                        // both 3 and 4 but makes only 4 available, so level 3 is passed over.
                        // Every other level unlocks the next one and makes it available.
                        if (levelNumber + 1 == 3 && getSavedPieces(saveSlot) != 1023 && levelNumber < 8) {
                            unlockLevel(levelNumber + 1, saveSlot);
                            unlockLevel(levelNumber + 2, saveSlot);
                            setSaveLevelCap(levelNumber + 2, saveSlot);
                        } else {
                            unlockLevel(levelNumber + 1, saveSlot);
                            setSaveLevelCap(levelNumber + 1, saveSlot);
                        }
                        writeSaveInt(194, savedProgress);
                        loadSlot(saveSlot);
                        // The slot's first byte, at offset 4 + (slot - 1) * 62, stores
                        // counters[0] truncated to a byte.
                        saveData[4 + (saveSlot - 1) * 62] = (byte) counters[0];
                        // Totals and score gained are added to the slot only for levels that
                        // isFlagged rejects.
                        if (!isFlagged(levelNumber)) {
                            setSavedMaxHealth(counters[8], saveSlot);
                            setSavedLives(counters[5], saveSlot);
                        }
                        int score;
                        if ((score = computeScore()) > getBestScore(levelNumber, saveSlot)) {
                            // A new best score is written at offset level * 5 + 12 + (slot - 1) *
                            // 62. For example, level 2 in slot 3 lands at 10 + 12 + 124 = 146.
                            writeSaveInt(levelNumber * 5 + 11 + 1 + (saveSlot - 1) * 62, score);
                        }
                        saveRecord();
                        saveRecord();
                        unloadLevel();
                        // Level 10 and the last level return to the menu, and level 3 moves to the
                        // next state. When level 3 was passed over, levelNumber is bumped first,
                        // so level 2 continues straight to level 4.
                        if (levelNumber == 10) {
                            choiceIndex = 0;
                            popState();
                            break;
                        }
                        if (levelNumber == 3) {
                            choiceIndex = 0;
                            openMainMenu();
                            break;
                        }
                        if (levelNumber + 1 == 3 && getSavedPieces(saveSlot) != 1023) {
                            levelNumber++;
                        }
                        if (levelNumber + 1 < 11) {
                            enterLevel(levelNumber + 1);
                            break;
                        }
                        choiceIndex = 0;
                        popState();
                        break;
                    }
                    if (phase == 1) {
                        BitmapFont font;
                        (font = fonts[0]).setActivePalette(3);
                        graphics.setClip(0, 0, 176, 220);
                        blitOffscreen(graphics, 0, 0);
                        getSheet(1, 2).drawParts(graphics, 41, 0, popupY, 0, 0, 0);
                        font.setActivePalette(6);
                        font.drawString(graphics, getArchiveData(42), 88, 10, 3);
                        paintSoftKeys();
                        graphics.setClip(0, 0, 176, 220);
                        // Levels 3 and 11 have no icon row, so their rows are spaced 35 pixels
                        // apart instead of 27 to fill the same area.
                        int rowGap = levelNumber != 3 && levelNumber != 11 ? 27 : 35;
                        drawResultRow(getSheet(4, 2), 4, 18, 25, results[7], firstRowTotal, 100, results[0], false);
                        int rowY = rowGap + 25;
                        drawResultRow(getSheet(13, 2), 5, 18, rowY, results[8], secondRowTotal, 300, results[1], false);
                        int nextRowY = rowY + rowGap;
                        if (levelNumber != 3 && levelNumber != 11) {
                            drawResultRow(objects[Sprite.keyItemSpriteId], 0, 18, nextRowY, Sprite.collectCount, 5, 50, results[2], false);
                            nextRowY += rowGap;
                        }
                        // The time bar shows results[10] divided by 12 against a maximum of 300.
                        int timeValue = results[10] / 12;
                        drawResultRow(getSheet(1, 2), 28, 18, nextRowY, timeValue, 300, 100, results[3], true);
                        int totalY = nextRowY + (rowGap + 20);
                        font.setActivePalette(2);
                        font.drawString(graphics, getArchiveData(37), 11, totalY - 15, 20);
                        BitmapFont.setIntArg(results[11], 0);
                        BitmapFont.setIntArg(500, 1);
                        font.drawString(graphics, getArchiveData(38), 11, totalY, 20);
                        if (results[4] == 0) {
                            BitmapFont.setIntArg(0, 0);
                            font.drawString(graphics, getArchiveData(24), 168, totalY, 24);
                        } else {
                            font.setActivePalette(3);
                            BitmapFont.setIntArg(results[4], 0);
                            font.drawString(graphics, getArchiveData(39), 168, totalY, 24);
                        }
                        graphics.setColor(-131166);
                        graphics.fillRect(10, 172, 158, 4);
                        graphics.setColor(-16721408);
                        graphics.drawLine(11, 173, 165, 173);
                        font.setActivePalette(2);
                        font.drawString(graphics, getArchiveData(40), 11, 179, 20);
                        // The total is shown only after counting passes index 4; before that 0 is
                        // displayed.
                        if (statIndex > 4) {
                            BitmapFont.setIntArg(results[5], 0);
                        } else {
                            BitmapFont.setIntArg(0, 0);
                        }
                        font.drawString(graphics, getArchiveData(35), 168, 179, 24);
                        font.setActivePalette(8);
                        font.drawString(graphics, getArchiveData(41), 11, 192, 20);
                        int record = getBestScore(levelNumber, saveSlot);
                        // The best line counts up by 1000 per paint toward the new total, only
                        // once every result is done and the stored record is lower. Otherwise it
                        // shows the stored record.
                        if (statIndex == 6 && record < results[5]) {
                            results[6] += 1000;
                            if (results[6] > results[5]) {
                                results[6] = results[5];
                            }
                        } else {
                            results[6] = record;
                        }
                        BitmapFont.setIntArg(results[6], 0);
                        font.drawString(graphics, getArchiveData(35), 168, 192, 24);
                        break;
                    }
                    if (phase == 2) {
                        initTileBuffer();
                        // Enter takes the current score as the starting point, sets statIndex to
                        // -1 and calls nextScoreSlot so counting begins, then draws the background
                        // into the buffer when it is loaded.
                        resultScore = computeScore();
                        statIndex = -1;
                        nextScoreSlot();
                        setSoftKeys(-1, 17);
                        playSlot(24);
                        if (backdrop != null) {
                            drawToTileBuffer(backdrop, 0, 88, 110, 1);
                        }
                    }
                    break;
                }
            case 24:
                {
                    if (phase == 0) {
                        if (!closing && isHeld(131072)) {
                            popState();
                            break;
                        }
                        moveSelection();
                        handleInput();
                        break;
                    }
                    if (phase == 1) {
                        paintMenu();
                        break;
                    }
                    if (phase != 5) {
                        if (phase == 2) {
                            setupPage(3);
                            break;
                        }
                        // Exit saves the settings after the screen is restored.
                        if (phase == 3) {
                            dirtyFlags = -1;
                            disposeSprites();
                            refreshDialog();
                            writeSettings();
                            fullRepaint = true;
                        }
                    }
                    break;
                }
            case 25:
                {
                    BitmapFont arrowSprite = getSheet(0, 3);
                    BitmapFont tutorialSprite = getSheet(13, 2);
                    if (phase == 0) {
                        int frames = tutorialSprite.getAnimFrameCount(0);
                        // The post-increment counts this tick, so the timer restarts at 1 when the
                        // frame advances. A frame lasting 3 therefore shows for 4 ticks, and the
                        // frame index wraps to 0 after the last one.
                        if (tutorialTick++ >= tutorialSprite.getFrameDuration(0, tutorialFrame)) {
                            tutorialTick = 1;
                            if (++tutorialFrame >= frames) {
                                tutorialFrame = 0;
                            }
                        }
                        // Key mask 65568 leaves the tutorial for the results state, 23.
                        if (isHeld(65568)) {
                            changeState(23);
                        }
                        frameCount++;
                        break;
                    }
                    if (phase == 1) {
                        graphics.setClip(0, 0, 176, 220);
                        if (backdrop != null) {
                            backdrop.setActivePalette(1);
                            backdrop.drawParts(graphics, 0, 88, 110, 0, 0, 0);
                        } else {
                            graphics.setColor(-3153872);
                            graphics.fillRect(0, 0, 176, 220);
                        }
                        BitmapFont font = fonts[0];
                        drawBeam(88, 135);
                        BitmapFont frameSprite;
                        (frameSprite = getSheet(1, 2)).drawParts(graphics, 41, 0, 4, 0, 0, 0);
                        font.setActivePalette(6);
                        font.drawString(graphics, getArchiveData(65685), 88, 3, 17);
                        font.setActivePalette(6);
                        font.drawString(graphics, getArchiveData(65658 + levelNumber), 88, 14, 17);
                        font.setActivePalette(6);
                        font.drawString(graphics, getArchiveData(65687), 88, 40, 17);
                        tutorialSprite.drawAnimFrame(graphics, 0, tutorialFrame, 88, 80, 0, 0, 0);
                        int arrowFrames = arrowSprite.getAnimFrameCount(60);
                        arrowSprite.drawAnimFrame(graphics, 60, arrowFrames - 1, 88, 135, 0, 0, 0);
                        font.setActivePalette(6);
                        font.drawWrapped(graphics, getArchiveData(65686), 88, 150, 16777233, 176, 0, -1);
                        frameSprite.drawParts(graphics, 3, 0, 208, 0, 0, 0);
                        drawPrompt(6, 88, 211, 17, 0, 0, 6);
                        break;
                    }
                    if (phase == 2) {
                        tutorialFrame = 0;
                        tutorialTick = 0;
                        loadResources(1);
                        markTime();
                        break;
                    }
                    if (phase == 3) {
                        barVisible = false;
                    }
                    break;
                }
            case 26:
                {
                    BitmapFont iconSprite = objects[Sprite.keyItemSpriteId];
                    if (phase == 0) {
                        // The icon animates only on levels that have a collectible row; levels 3
                        // and 11 skip it.
                        if (levelNumber != 3 && levelNumber != 11) {
                            int frames = iconSprite.getAnimFrameCount(0);
                            if (keyIconTick++ >= iconSprite.getFrameDuration(0, keyIconFrame)) {
                                keyIconTick = 1;
                                if (++keyIconFrame >= frames) {
                                    keyIconFrame = 0;
                                }
                            }
                        }
                        if (isHeld(65568)) {
                            int level;
                            // The expression is 1 for levels 0, 3, 4, 6, 8, 10 and 11, so
                            // markTutorialSeen runs only for levels 1, 2, 5, 7 and 9 before play
                            // starts in state 10.
                            if (((level = levelNumber) != 0 && level != 3 && level != 4 && level != 6 && level != 8 && level != 10
                                    && level != 11 ? 0 : 1) == 0) {
                                markTutorialSeen();
                            }
                            changeState(10);
                        }
                        break;
                    }
                    if (phase == 1) {
                        graphics.setClip(0, 0, 176, 220);
                        if (backdrop != null) {
                            backdrop.setActivePalette(1);
                            backdrop.drawParts(graphics, 0, 88, 110, 0, 0, 0);
                        } else {
                            blitOffscreen(graphics, 0, 0);
                        }
                        // The lower panel image is drawn inside its own clip and framed by two
                        // horizontal lines, then the clip is reset to the full screen.
                        graphics.setClip(0, 119, 176, 87);
                        graphics.drawImage(shadeImage, 0, 120, 0);
                        graphics.setColor(-5592406);
                        graphics.drawLine(0, 120, 176, 120);
                        graphics.drawLine(0, 205, 176, 205);
                        graphics.setClip(0, 0, 176, 220);
                        BitmapFont frameSprite;
                        (frameSprite = getSheet(1, 2)).drawParts(graphics, 41, 0, 4, 0, 0, 0);
                        BitmapFont font;
                        (font = fonts[0]).setActivePalette(6);
                        font.drawString(graphics, getArchiveData(65646 + levelNumber), 88, 3, 17);
                        int subtitleId = 65556 + levelNumber;
                        // Levels 3 and 11 show neither a subtitle nor the goal and icon lines; a
                        // single wrapped description is drawn higher on the screen instead.
                        if (levelNumber != 3 && levelNumber != 11) {
                            font.drawString(graphics, getArchiveData(subtitleId), 88, 35, 17);
                        }
                        font.setActivePalette(9);
                        font.drawString(graphics, getArchiveData(65658 + levelNumber), 88, 14, 17);
                        font.drawWrapped(graphics, getArchiveData(65567 + levelNumber), 88, 47, 16777233, 166, 0, -1);
                        if (levelNumber != 3 && levelNumber != 11) {
                            font.setActivePalette(9);
                            font.drawString(graphics, getArchiveData(65682), 88, 124, 17);
                            font.setActivePalette(0);
                            font.drawWrapped(graphics, getArchiveData(65670 + levelNumber), 88, 136, 17, 176, 0, -1);
                            font.setActivePalette(9);
                            font.drawString(graphics, getArchiveData(65683), 88, 160, 17);
                            font.setActivePalette(0);
                            font.drawString(graphics, getArchiveData(65684), 88, 172, 17);
                            font.setActivePalette(9);
                            BitmapFont.setIntArg(5, 0);
                            font.drawString(graphics, getArchiveData(24), 69, 190, 17);
                            font.drawString(graphics, getArchiveData(32), 79, 190, 17);
                            iconSprite.drawAnimFrame(graphics, 0, keyIconFrame, 99, 195, 0, 0, 0);
                        } else {
                            font.setActivePalette(9);
                            font.drawString(graphics, getArchiveData(65682), 88, 130, 17);
                            font.setActivePalette(0);
                            font.drawWrapped(graphics, getArchiveData(65670 + levelNumber), 88, 140, 17, 176, 0, -1);
                        }
                        frameSprite.drawParts(graphics, 3, 0, 208, 0, 0, 0);
                        drawPrompt(6, 88, 211, 17, 0, 0, 6);
                        break;
                    }
                    if (phase == 2) {
                        tutorialFrame = 0;
                        tutorialTick = 0;
                        keyIconFrame = 0;
                        keyIconTick = 0;
                    }
                    break;
                }
            default:
                break;
        }
        // Every enter phase ends with fullRedraw set, so a state's first paint always redraws the
        // whole screen.
        if (phase == 2) {
            fullRedraw = true;
        }
    }

/*
 * Static state drives a Canvas through a stack of numbered screen states, each driven by
 * handleState: code 2 when a state is entered, 3 when it is left, and 1 on every paint.
 * paint sets graphics only for the length of that dispatch, so the drawing helpers here work
 * only inside it. The helpers rotate and scale sprite frames in software into ARGB buffers and
 * fill gradients. They also run a two-stage particle burst, lay out the result board and work out
 * the level score. The rest tracks the view rectangle, cursor and pending action.
 */

    /**
     * If state is the current one, the answer is the top of the stack. Otherwise, entry i holds
     * the state that was current when level i was pushed, so entry i-1 is the one beneath it. The
     * search starts at 1 because entry 0 has no predecessor, and it returns -1 when state is not
     * on the stack.
     */
    private static int findPreviousState(int state) {
        if (screenId == state) {
            return stateStack[stackTop];
        }

        for (int i = 1; i <= stackTop; i++) {
            if (stateStack[i] == state) {
                return stateStack[i - 1];
            }
        }

        return -1;
    }

    /**
     * Saves the current state with its page and selection, then sends event 2 to the new state
     * only after screenId and screenTicks are updated. This lets the handler see itself as
     * current.
     */
    private static void pushState(int newState) {
        stackTop++;
        stateStack[stackTop] = screenId;
        menuStack[stackTop] = lastMenu;
        selectionStack[stackTop] = choiceIndex;
        screenId = newState;
        screenTicks = 0;
        handleState(screenId, 2);
    }

    /**
     * Event 3 goes to the leaving state before it is replaced. setupPage runs before the saved
     * selection is written back, so the stored selection is what remains whatever setupPage sets.
     */
    private static void popState() {
        handleState(screenId, 3);
        screenId = stateStack[stackTop];
        lastMenu = menuStack[stackTop];
        int savedSelection = selectionStack[stackTop];
        stackTop--;
        screenTicks = 0;
        setupPage(lastMenu);
        choiceIndex = savedSelection;
        needsRedraw = true;
    }

    /**
     * Replaces the state outright. stackTop becomes 0, so everything pushed earlier is dropped.
     * Event 3 is skipped on the first call, while screenId is still -1.
     */
    public static void changeState(int newState) {
        if (screenId >= 0) {
            handleState(screenId, 3);
        }

        screenId = newState;
        screenTicks = 0;
        stackTop = 0;
        handleState(screenId, 2);
    }

    // Captures the screen for a fade when requested, records frame times and renders the active state.
    public final void paint(Graphics g) {
        try {
            // Grabs whatever the Graphics currently holds, in 8888 ARGB format, before this frame
            // draws over it.
            if (needFadeInit) {
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                screenPixels = new int[176 * 220];
                dg.getPixels(screenPixels, 0, 176, 0, 0, 176, 220, 8888);
                needFadeInit = false;
            }

            // The first paint only records a timestamp. After that, each interval is stored and
            // the index wraps modulo 10.
            if (frameTimes != null) {
                long now = System.currentTimeMillis();
                if (lastFrameTime != -1L) {
                    frameTimes[frameTimeIndex++] = (int) (now - lastFrameTime);
                }
                frameTimeIndex %= frameTimes.length;
                lastFrameTime = now;
            }

            graphics = g;
            Sprite.graphics = g;
            handleState(screenId, 1);
            graphics = null;
            Sprite.graphics = null;

            // While a fade runs, dirtyFlags is set to -1 and needsRedraw is set on every frame so
            // the screen keeps redrawing. Once the count reaches zero, both fade buffers are
            // freed.
            if (fadeFrames > 0) {
                fadeFrames--;
                dirtyFlags = -1;
                needsRedraw = true;
            } else {
                fadePalette = null;
                screenPixels = null;
            }
        } catch (Error e) {
            Alert alert = new Alert("Exception");
            alert.setString("paint" + e.toString());
            alert.setTimeout(3000);
            Display.getDisplay(GloftSHKP.instance).setCurrent(alert);
        }
    }

    private static void initFade() {
        needFadeInit = true;
        fadePalette = new int[81];
        for (int i = 0; i < 81; i++) {
            // Alpha-only ramp kept in the top byte
            fadePalette[i] = ~0xffffff & 0 + (i * 2 - 240) * i * i * -255 / (6400 * 80) << 24;
        }
        fadeFrames = 20;
    }

    private static void fillScreen(int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, 176, 220);
        graphics.fillRect(0, 0, 176, 220);
    }

    /**
     * The first argument is never read; 0 stands in for it, which matches every call here.
     * maxOfFour does the same.
     */
    private static int minOfFour(int x1, int x2, int x3, int x4) {
        int min2, min1;
        min1 = ((0 < x2) ? 0 : x2);
        min2 = ((x3 < x4) ? x3 : x4);
        return ((min1 < min2) ? min1 : min2);
    }

    private static int maxOfFour(int x1, int x2, int x3, int x4) {
        int max2, max1;
        max1 = ((0 > x2) ? 0 : x2);
        max2 = ((x3 > x4) ? x3 : x4);
        return ((max1 > max2) ? max1 : max2);
    }

    /**
     * Scale is a percentage, so 100 means unscaled. At scale 100 and angle 0 the glyph is drawn
     * directly. Any other pair captures the frame into rotateBuffer, inverse-maps each output
     * pixel into scratchBuffer and draws that with alpha. When rotatedPixels is given, capture and
     * resampling are skipped. scratchBuffer then keeps its last contents, and rotatedPixels is used
     * only on the fallback path. rotatedWidth and rotatedHeight report the output size to callers.
     */
    static void drawRotated(BitmapFont font, int seqGroup, int seq, int x, int y, int align, int scale,
            int angleDeg, int[] rotatedPixels) {
        // Draws a sprite frame scaled and rotated
        if ((scale == 100) && (angleDeg == 0)) {
            if (seqGroup == -1) {
                font.drawParts(graphics, seq, x, y, align, 0, 0);
            } else {
                font.drawAnimFrame(graphics, seqGroup, seq, x, y, align, 0, 0);
            }
            return;
        }

        // Device methods don't allow rotation or scaling, so we do it by hand

        // Sequence / glyph dimensions
        measureFrame(font, seqGroup, seq, align);
        // measureFrame leaves the frame's offset and size in clipBounds. An empty frame
        // draws nothing and leaves rotatedWidth and rotatedHeight as they were.
        int ox = clipBounds[0], oy = clipBounds[1], swidth = clipBounds[2], sheight = clipBounds[3];
        if ((swidth <= 0) || (sheight <= 0)) {
            return;
        }

        // Convert original glyph data to Java RGB array
        if (rotatedPixels == null) {
            Image img;
            // The frame is drawn at (-ox, -oy) so its box's top-left lands at the image origin.
            img = DirectUtils.createImage(swidth, sheight, 0);
            Graphics imageGraphics = img.getGraphics();
            if (seqGroup == -1) {
                font.drawParts(imageGraphics, seq, -ox, -oy, align, 0, 0);
            } else {
                font.drawAnimFrame(imageGraphics, seqGroup, seq, -ox, -oy, align, 0, 0);
            }

            // Both scratch buffers only grow and are reused by later calls.
            if ((rotateBuffer == null) || (rotateBuffer.length < (swidth * sheight))) {
                rotateBuffer = new int[swidth * sheight];
            }
            DirectUtils.getDirectGraphics(imageGraphics).getPixels(rotateBuffer, 0, swidth, 0, 0, swidth, sheight, 8888);
        }

        // Values are treated as fixed point with 14 fractional bits, as the >> 14 shifts show. The
        // cosine is taken as the sine of angle + 90.
        int ssin = sinDegrees(angleDeg);
        angleDeg += 90;
        int scos = sinDegrees(angleDeg);

        // Scaled, rotated glyph vectors
        int scosScol = (scos * scale) / 100;
        int ssinScol = (ssin * scale) / 100;
        // The inverse factors undo the scale when mapping back. At scale 200, downCos is half of
        // scos, so every output step advances half a source pixel.
        int downCos = (scos * 100) / scale;
        int downSin = (ssin * 100) / scale;
        int vec10x = swidth * scosScol, vec10y = swidth * ssinScol;
        int vec01x = -sheight * ssinScol, vec01y = sheight * scosScol;
        int vec11x = vec10x + vec01x, vec11y = vec10y + vec01y;

        // Bounding box of rotated glyph
        int x1, y1, x2, y2, bboxWidth, bboxHeight;
        x1 = minOfFour(0, vec10x, vec01x, vec11x);
        y1 = minOfFour(0, vec10y, vec01y, vec11y);
        x2 = maxOfFour(0, vec10x, vec01x, vec11x);
        y2 = maxOfFour(0, vec10y, vec01y, vec11y);
        bboxWidth = (x2 - x1);
        bboxHeight = (y2 - y1);
        // An arithmetic shift floors the minimum corner. The extent is rounded up by adding (1 <<
        // 14) - 1 before shifting.
        int fixdXMin = (x1 >> 14), fixdYMin = (y1 >> 14);
        int fixdXMax = ((bboxWidth + (1 << 14) - 1) >> 14), fixdYMax = ((bboxHeight + (1 << 14) - 1) >> 14);
        // One extra column and row keep the last partial pixel. An unrotated 10-pixel-wide glyph
        // at scale 200 gives 20 + 1 = 21 columns if sinDegrees(90) is 1 << 14.
        bboxWidth = 1 + fixdXMax;
        bboxHeight = 1 + fixdYMax;

        // Render rotated image
        if (rotatedPixels == null) {
            if ((scratchBuffer == null) || (scratchBuffer.length < (bboxWidth * bboxHeight))) {
                scratchBuffer = new int[bboxWidth * bboxHeight];
            }

            for (int pixPtrOut = 0, sy = 0; sy < bboxHeight; sy++) {
                for (int sx = 0; sx < bboxWidth; sx++) {
                    // The output pixel is shifted by the box minimum, then rotated by the negative
                    // angle and divided by the scale to find its nearest source pixel.
                    int spx = sx + fixdXMin, spy = sy + fixdYMin;

                    // Convert source (x, y) to destination texture coordinates
                    int px = ((spx * downCos) + (spy * downSin)) >> 14, py = ((spy * downCos) - (spx * downSin)) >> 14;

                    // Sample from source and place to destination
                    if ((0 <= px) && (px < swidth) && (0 <= py) && (py < sheight)) {
                        scratchBuffer[pixPtrOut + sx] = rotateBuffer[px + (py * swidth)];
                    } else {
                        // Pixels that map outside the source get 0, which drawRGB with alpha on
                        // treats as fully transparent.
                        scratchBuffer[pixPtrOut + sx] = 0;
                    }
                }

                pixPtrOut += bboxWidth;
            }
        }

        // The anchor offset is rotated and scaled too, so the sprite turns around its anchor point
        // rather than its box corner.
        x1 = (((ox * scosScol) - (oy * ssinScol)) >> 14);
        y1 = (((ox * ssinScol) + (oy * scosScol)) >> 14);

        try {
            try {
                graphics.drawRGB(scratchBuffer,
                        0,
                        bboxWidth,
                        x + x1 + fixdXMin,
                        y + y1 + fixdYMin,
                        bboxWidth,
                        bboxHeight,
                        true);
            } catch (Exception e1) {
            }
        } catch (Exception e) {
            x1 = x + x1 + fixdXMin;
            y1 = y + y1 + fixdYMin;
            int width = bboxWidth, height = bboxHeight,
                    startCol = 0, startRow = 0;

            // Negative destination edges are trimmed by moving the start offset inside the buffer
            // while keeping the stride at bboxWidth.
            if (x1 < 0) {
                width += x1;
                startCol = -x1;
                x1 = 0;
            }
            if (y1 < 0) {
                height += y1;
                startRow = -y1;
                y1 = 0;
            }

            if ((width <= 0) || (height <= 0)) {
                return;
            }

            graphics.drawRGB((rotatedPixels == null) ? scratchBuffer : rotatedPixels,
                    startRow * bboxWidth + startCol,
                    bboxWidth,
                    x1,
                    y1,
                    width,
                    height,
                    true);
        }

        // Recorded for callers that reuse the output buffer.
        rotatedWidth = bboxWidth;
        rotatedHeight = bboxHeight;
    }

    static void drawRotated(BitmapFont font, int seqGroup, int seq, int x, int y, int align, int scale,
            int angleDeg) {
        drawRotated(font, seqGroup, seq, x, y, align, scale, angleDeg, null);
    }

    /**
     * For each row, the left edge is interpolated from c1 to c3 and the right edge from c2 to c4,
     * then the row is filled between those two colors. easeLeft and easeRight switch each edge to a quadratic
     * ease: with h = 4 and yy = 2, the weight is 4/16 = 0.25 instead of 2/4 = 0.5.
     */
    private static void fillGradient(int[] imgData, int width, int c1, int c2, int c3, int c4, int x, int y, int w, int h, boolean easeLeft, boolean easeRight) {
        int leftColor, rightColor;
        for (int yy = 0, pos = x + (y * width); yy < h; yy++) {
            int t = yy;
            int range = h;
            if (easeLeft) {
                t = yy * yy;
                range = h * h;
            }
            leftColor = lerpColor(c1, c3, t, 0L, range);
            t = yy;
            range = h;
            if (easeRight) {
                t = yy * yy;
                range = h * h;
            }
            rightColor = lerpColor(c2, c4, t, 0L, range);
            for (int xx = 0; xx < w; xx++) {
                imgData[pos] = lerpColor(leftColor, rightColor, xx, 0L, w);
                pos++;
            }
            // Skips the rest of the stride, so the rectangle can sit inside a wider image.
            pos += (width - w);
        }
    }

    /**
     * Picks a random angle and a random magnitude and converts them to an x,y vector in the
     * magnitude's units. Angles from 250 to 290 lean toward sin = -1, which is negative y, upward
     * on screen.
     */
    private static int[] rotatedOffset(int minLength, int maxLength, int minAngle, int maxAngle) {
        int angle;
        long cos;
        long sin;
        int length;

        angle = randomRange(minAngle, maxAngle);
        cos = sinDegrees(angle + 90);
        sin = sinDegrees(angle);
        length = randomRange(minLength, maxLength);
        return new int[] { (int) (length * cos >> 14), (int) (length * sin >> 14) };
    }

    private static void addParticle(Particle p) {
        // Once all 260 slots are used, further particles are silently dropped.
        if (particleCount < particles.length) {
            particles[particleCount++] = p;
            liveParticles++;
        }
    }

    // Particle effect: stage 0 spawns the first particles, stage 1 advances them.
    private static void updateParticles() {
        int[] velocity;

        switch (particleStage) {
            case 0: // Init
                particleCount = 0;
                liveParticles = 0;
                particles = new Particle[260];
                for (int i = 0; i < 5; i++) {
                    velocity = rotatedOffset(4096, 4097, 250, 290);
                    int lifetime = randomRange(10, 20);
                    addParticle(new Particle(22528, 56320, velocity[0], velocity[1], 1, lifetime, i * 10, 0));
                }
                particleStage = 1;
                break;

            case 1: // Run
                // The loop runs backward from the count taken at its start, so particles spawned
                // during this pass are not updated until the next frame.
                for (int i = particleCount - 1; i >= 0; i--) {
                    Particle p;
                    if ((p = particles[i]).isAlive()) {
                        p.update();
                        if (!p.isAlive()) {
                            liveParticles--;
                            if (p.kind == 1) {
                                flashScreen = true;
                                // Each dying kind-1 particle triggers a one-frame flash and 50
                                // kind-0 particles at its position. Five launchers at 51 particles
                                // each totals 255, which fits within the 260 slots.
                                for (int j = 0; j < 50; j++) {
                                    velocity = rotatedOffset(1024, 2048, 0, 360);
                                    int animId = nextRandom(getSheet(47, 2).animFrameCounts.length);
                                    addParticle(new Particle(Particle.getX(p), Particle.getY(p), velocity[0], velocity[1], 0, 30, 0, animId));
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    private static void clearParticles() {
        particleCount = 0;
        liveParticles = 0;
        particles = null;
    }

    private static void drawParticles() {
        // A flash frame paints the whole screen white and draws no particles.
        if (flashScreen) {
            flashScreen = false;
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0x00ffffff);
            graphics.fillRect(0, 0, 176, 220);
        } else {
            for (int i = 0; i < particleCount; i++) {
                if (particles[i].isAlive()) {
                    particles[i].render(graphics);
                }
            }
        }
    }

    /**
     * The hero item found through player attribute 3 takes priority. Only when indexOfScript returns
     * -1 does levelNumber choose between states 25 and 23.
     */
    private static void leaveLevelCleared() {
        int nextState;
        int scriptIndex;

        if ((scriptIndex = indexOfScript(player.param(3))) != -1) {
            setFade(220);
            startScript(scriptIndex);
            nextState = 10;
        } else {
            boolean inArray = false;
            for (int i = 0; i < tutorialLevels.length; i++) {
                if (levelNumber == tutorialLevels[i]) {
                    inArray = true;
                }
            }
            nextState = inArray ? 25 : 23;
        }
        changeState(nextState);
    }

    static void chooseEndAction() {
        if (levelNumber == 3) {
            changeState(17);
            if (demoMode) {
                return;
            }
            setBonusLevelDone(1, saveSlot);
        } else if (levelNumber + 1 >= 11 && !demoMode) {
            changeState(14);
        } else {
            changeState(17);
        }
    }

    /**
     * Draws the board frame, the hero sprite and the stat strings. asTime switches between raw
     * numbers and m:ss digits. Anchors 20 and 24 equal Graphics TOP|LEFT and TOP|RIGHT.
     */
    private static void drawResultRow(BitmapFont sheet, int frame, int iconX, int rowY, int value, int maxValue, int pointsEach, int rowScore, boolean asTime) {
        measureFrame(sheet, -1, frame, 0);
        // Centers the hero frame horizontally on x = 18 and puts its bottom edge at rowY + 23,
        // using the box that measureFrame left in clipBounds.
        int frameX = 18 - (clipBounds[0] + (clipBounds[2] >> 1));
        int frameY = rowY + 23 - (clipBounds[1] + clipBounds[3]);
        sheet.drawParts(graphics, frame, frameX, frameY, 0, 0, 0);

        BitmapFont font = fonts[0];
        font.setActivePalette(5);

        if (!asTime) {
            BitmapFont.setIntArg(value, 0);
            BitmapFont.setIntArg(maxValue, 1);
            font.drawString(graphics, getArchiveData(33), 42, rowY + 7, 20);
        } else {
            // Both values are split into minutes, tens of seconds and units. For example, maxValue =
            // 125 gives arguments 2, 0 and 5.
            int minutes = value / 60;
            int seconds = value % 60;
            BitmapFont.setIntArg(maxValue / 60, 0);
            BitmapFont.setIntArg(maxValue % 60 / 10, 1);
            BitmapFont.setIntArg(maxValue % 60 % 10, 2);
            BitmapFont.setIntArg(minutes, 3);
            BitmapFont.setIntArg(seconds / 10, 4);
            BitmapFont.setIntArg(seconds % 10, 5);
            font.drawString(graphics, getArchiveData(36), 42, rowY + 7, 20);
        }

        BitmapFont.setIntArg(pointsEach, 0);
        font.setActivePalette(2);
        font.drawString(graphics, getArchiveData(34), 42, rowY + 17, 20);

        BitmapFont.setIntArg(rowScore, 0);
        font.drawString(graphics, getArchiveData(35), 168, rowY + 17, 24);
    }

    /**
     * With results[10] = 1200, seconds is 100 and the time bonus is 20000. Adding 5 × 100, 2 × 300
     * and 3 bonuses × 50, then subtracting 1 × 500, gives 20750. A negative total becomes 0.
     */
    private static int computeScore() {
        int seconds = results[10] / 12;

        results[3] = 0;
        if (seconds < 300) {
            results[3] = (300 - seconds) * 100;
        }

        results[0] = results[7] * 100;
        results[1] = results[8] * 300;
        results[2] = Sprite.collectCount * 50;
        results[4] = results[11] * 500;
        results[5] = results[3] + results[0] + results[1] + results[2] - results[4];
        if (results[5] < 0) {
            results[5] = 0;
        }

        return results[5];
    }

    /**
     * Moves to the next slot, then stashes its value in maxStat and zeros the slot. Only
     * slots 0 to 5 are touched, which are the ones computeScore fills.
     */
    private static void nextScoreSlot() {
        statIndex++;
        if (statIndex < 6) {
            maxStat = results[statIndex];
            results[statIndex] = 0;
        }
    }

    /**
     * Type 2 adds 1 to firstRowTotal, adds 10 for arg 8 and nothing for arg 4. Types 6 and 19 count
     * steps and coins; every other type is ignored.
     */
    public static void countItem(int type, int arg) {
        switch (type) {
        case 2:
            switch (arg) {
            case 4:

                break;

            case 8:
                firstRowTotal += 10;
                break;

            default:
                firstRowTotal++;
                break;
            }
            break;

        case 6:
            slotTotal++;
            break;

        case 19:
            secondRowTotal++;
            break;

        }
    }

    public static void saveViewport() {
        System.arraycopy(cameraBounds, 0, viewportBounds, 0, 4);
        startCenterX = cameraX;
        startCenterY = cameraY;
    }

    /**
     * 30000 leaves that axis unchanged, so one limit can be updated alone.
     */
    public static void setForcedPan(int x, int y) {
        if (x != 30000) {
            forcedPanX = x;
        }
        if (y != 30000) {
            forcedPanY = y;
        }
    }

    public static void setCameraFlags(int flags) {
        cameraFlags = flags;
    }

    /**
     * Cursor (100, 100) gives the rectangle (12, 3, 188, 197).
     */
    public static void centerViewRect() {
        setViewRect(cameraX - 88, cameraY - 97, cameraX - 88 + 176, cameraY - 97 + 194);
    }

    /**
     * Keeps only one previous rectangle, so a second call before restoreViewRect loses the first.
     * It uses savedClip, not the copy taken by saveViewport.
     */
    private static void setViewRect(int x1, int y1, int x2, int y2) {
        savedClip[0] = cameraBounds[0];
        savedClip[1] = cameraBounds[1];
        savedClip[2] = cameraBounds[2];
        savedClip[3] = cameraBounds[3];
        cameraBounds[0] = x1;
        cameraBounds[1] = y1;
        cameraBounds[2] = x2;
        cameraBounds[3] = y2;
    }

    public static void restoreViewRect() {
        cameraBounds[0] = savedClip[0];
        cameraBounds[1] = savedClip[1];
        cameraBounds[2] = savedClip[2];
        cameraBounds[3] = savedClip[3];
    }

    private static void resetView() {
        cameraX = 0;
        cameraY = 0;
        cameraDX = 0;
        cameraDY = 0;
        lookAheadX = 0;
        lookAheadY = 0;
        cameraDisabled = false;
        updateCamera(false);
        followMode = 99;
        // 30001 is not the keep sentinel, so both limits return to their starting values.
        setForcedPan(30001, 30001);
        setViewRect(0, 0, mapWidth, mapHeight);
        verticalScroll = false;
        cameraStep = 0;
    }

    /**
     * Clearing anchorDelay is what lets isStepScrolling return true.
     */
    private static void setScrollStep(int stepX, int stepY) {
        anchorDelay = -1;
        anchorStepX = stepX;
        anchorStepY = stepY;
    }

    /**
     * The default cameraFlags of 9 has bit 0x40 clear, so this stays false until the mask is changed.
     */
    public static boolean isStepScrolling() {
        if (((cameraFlags & 0x40) != 0) && (anchorDelay == -1)) {
            return true;
        }
        return false;
    }

/*
 * Runs the camera and the list-style menus of a 176 by 220 canvas game, with all state held in
 * static fields that every method reads and writes. updateCamera moves cameraX and cameraY each
 * frame toward the player plus an eased look-ahead pan, chosen by mode fields and bit flags, then
 * clamps the view to cameraBounds. moveSelection turns held keys into a new choiceIndex, skipping
 * flagged rows, and then runs all actors. paintMenu uses the dirty flags either to repaint the
 * whole menu (through drawListItem for each visible row) or only to patch small regions from the
 * offscreen copy, and then draws arrows, buttons and the menu actor on top.
 * Every member is static, so the camera and menu code share one set of values; the menu fields
 * only hold a consistent state while a menu is showing.
 */

    /**
     * Moves the camera one frame; when smooth is false it jumps straight to the target instead of
     * easing toward it.
     */
    public static void updateCamera(boolean smooth) {
        int dx = 0, dy = 0;     // delta follow
        // Zeroed first so the steps read as zero when the camera is disabled or snaps.
        cameraDX = 0;
        cameraDY = 0;

        // store position
        int origX = cameraX;
        // Start position for this frame, used by the 0x40 anchor mode to redo or cancel this
        // frame's movement.
        int origY = cameraY;

        // While disabled, the camera still gets the bounds clamp and the fall-out check below.
        if (!cameraDisabled) {

            // Boss framing: panX and panY become half the boss-player separation, for example boss
            // x 200 and player x 100 give 50, and the camera aims at the point halfway between.
            if (boss != null && boss.visibility <= 1 && (boss.flags & 0x20) != 0) {
                dx = player.x - cameraX;
                dy = player.getCenterY() - cameraY;
                // boss center
                panX = (boss.x - player.x) / 2;
                panY = (boss.y - player.y) / 2;
                // 88 - 11 limits the horizontal pan to ±77.
                panX = clamp(panX, -(88 - 11), 88 - 11);
                panY = clamp(panY, -101, 101);
            }
            else {
                int playerVX = player.motion[2];
                int playerVY = player.motion[3];

                boolean onPlatform = player.isRiding();
                boolean isRecoiling = Sprite.isCarrying();

                boolean goRight, goLeft, brake;

                // A forced direction ignores velocity: -1 pans left, 1 pans right, and other
                // values pan neither way.
                if (followMode != 99 && followMode != 66) {
                    goLeft = (followMode == -1);
                    goRight = (followMode == 1);
                    brake = false;
                }
                else {
                    // Look-ahead follows facing in mode 66, with cameraFlags bit 2, when the hero
                    // flag is set or when Sprite.isCarrying is true.
                    if (followMode == 66 || (cameraFlags & 2) != 0 || onPlatform || isRecoiling) {
                        goLeft  = player.facingLeft;
                        goRight = !player.facingLeft;
                        brake = false;
                    } else {
                        goLeft = !onPlatform && playerVX < 0;
                        goRight = !onPlatform && playerVX > 0;
                        brake = onPlatform;
                    }
                }

                boolean jumping, falling, standing;
                // With bit 8, standing means both velocities are zero; without it, standing means
                // moving sideways with no vertical velocity.
                if ((cameraFlags & 8) != 0) {
                    jumping = !onPlatform && isTapped(16388) && playerVY < 0 && keyHoldTicks > 0;
                    falling = !onPlatform && playerVY > 0;
                    standing = (playerVX == 0 && playerVY == 0) || onPlatform;
                } else {
                    jumping = !onPlatform && isTapped(16388) && playerVY < 0 && keyHoldTicks > 0;
                    falling = !onPlatform && playerVY > 0;
                    standing = (playerVX != 0 && playerVY == 0) || onPlatform;
                }

                if (goLeft || goRight || brake || forcedPanX != 30001) {
                    int targetPanX = 0;
                    // Beyond this speed the look-ahead is 51 instead of 31.
                    boolean fastMove = Math.abs(playerVX) > 0x0C00; // faster movement pans further ahead

                    // 30001 means no override is set
                    if (forcedPanX != 30001) {
                        boolean flip = (followMode != 99 && followMode == -1);
                        targetPanX = flip ? -forcedPanX : forcedPanX;
                    } else if (goRight) {
                        targetPanX = fastMove ? 51 : 31;
                    } else if (goLeft) {
                        targetPanX = fastMove ? -51 : -31;
                    } else if (brake) {
                        targetPanX = 0;
                    }

                    // Eases by half the gap but at most 8 per frame, and snaps once half the gap
                    // is under 8; from 0 toward 51 the pan goes 0, 8, 16, 24, 32, 40, then 51.
                    int step = targetPanX - lookAheadX;
                    if (Math.abs(step / 2) < 8) lookAheadX = targetPanX;
                    else {
                        step = clamp(step / 2, -8, 8);
                        lookAheadX += step;
                    }
                }

                // A grounded player pans 50 down and overrides jumping, falling and standing,
                // which all aim at 0.
                boolean groundedPlayer = player.isFallingFar(cameraY);
                if (jumping || falling || standing || groundedPlayer || forcedPanY != 30001) {

                    int targetPanY = 0;
                    if (forcedPanY != 30001) {
                        targetPanY = forcedPanY;
                    } else if (groundedPlayer) { // if player grounded

                        targetPanY = 50;
                    } else if (jumping) {
                        targetPanY = 0;
                    } else if (falling) {
                        targetPanY = 0;
                    } else if (standing) {
                        targetPanY = 0;
                    }

                    int step = targetPanY - lookAheadY;
                    if (Math.abs(step / 2) < 8) lookAheadY = targetPanY;
                    else {
                        step = clamp(step / 2, -8, 8);
                        lookAheadY += step;
                    }
                }

                //apply pan for follow
                panX = lookAheadX;
                panY = lookAheadY;

                // distance from the camera to the player
                dx = player.x - cameraX;
                dy = player.getCenterY() - cameraY;

                int absDx = Math.abs(dx);
                int absDy = Math.abs(dy);

                // scale small vertical distances by verticalDivisor in 8.8 fixed point
                if (absDy != 0 && absDy < 97 && verticalDivisor != 0) {
                    dy = (dy << 8) / verticalDivisor;
                    dy = dy >> 8;
                }
            }

            int targetX, targetY;
            // Bit 0x20 ignores the pan and aims at the player's x and vertical middle (y minus
            // half the height).
            if ((cameraFlags & 0x20) != 0) {
                targetX = player.x;
                targetY = player.y - (player.getHeight() >> 1);
            } else {
                targetX = cameraX + dx + panX;  //absolute target
                targetY = cameraY + dy + panY;  //absolute target
            }

            // In verticalScroll mode x locks onto the player; y closes a quarter of the clamped half-gap
            // while cameraY is above player.y (gap -40 gives a step of -5), and otherwise moves
            // by cameraStep.
            if (verticalScroll) {
                if (cameraY > player.y) {
                    cameraDY = clampHalfStep(player.y - cameraY) >> 2;
                    cameraY += cameraDY;
                } else cameraY += cameraStep;
                cameraX = player.x;
            }
            else {
                if (!smooth) {
                    cameraX = targetX;
                    cameraY = targetY;
                    cameraDX = 0;
                    cameraDY = 0;
                } else {
                    // Moves half the remaining distance, at most 32 per frame: a 100-pixel gap
                    // gives 32 and a 10-pixel gap gives 5.
                    cameraDX = clampHalfStep(targetX - cameraX);
                    cameraDY = clampHalfStep(targetY - cameraY);
                    cameraX += cameraDX;
                    cameraY += cameraDY;
                    if ((cameraFlags & 0x40) != 0) {
                        // ANCHOR LOGIC restore/maintain offsets
                        if (anchorDelay > 0) {
                            anchorDelay--;
                            if (anchorDelay == 0) {
                                anchorDelay = -1;
                            }
                        }

                        if (anchorDelay < 0) {
                            // This sets the position to origX + anchorStepX, so the eased step above
                            // is replaced by the fixed anchor movement.
                            cameraX += (anchorStepX - (cameraX - origX));
                            cameraY += (anchorStepY - (cameraY - origY));
                            cameraDX = anchorStepX;
                            cameraDY = anchorStepY;
                        } else {
                            // While anchorDelay is positive the frame's movement is undone
                            // completely.
                            cameraX = origX; cameraY = origY; cameraDX = 0; cameraDY = 0;
                        }
                    } else if (Sprite.playerState == 34) {
                        // auto-scroll driven by Sprite.autoScrollSpeed
                        cameraX += (((int)((Sprite.autoScrollSpeed * 1536L) >> 8)) >> 8) - cameraDX;

                        if (player.x - cameraX < -88) player.kill();
                    }
                }
            }
            // Pans are cleared so boss framing or look-ahead from this frame cannot carry into the
            // next frame's target.
            panX = 0; panY = 0;
        }

        // keep the view inside the bounds
        cameraX = clamp(cameraX, cameraBounds[0] + 88, cameraBounds[2] - 88);
        cameraY = clamp(cameraY, cameraBounds[1] + 97, cameraBounds[3] - 97);

        // if target reached, if forcedmode reset
        if (cameraDX == 0 && followMode == 66) followMode = 99;


        // fallout
        if (player.type == 51 && !demoMode && player.y - 44 > cameraY + 97) {
            player.kill();
        }
    }

    /**
     * Halves the delta with truncation toward zero, so ±1 gives no movement, and caps the result
     * at ±32.
     */
    private static int clampHalfStep(int delta) {
        delta = delta / 2;
        return clamp(delta, -32, 32);
    }

    private static void openPauseMenu() {
        choiceIndex = 0;
        changeState(16);
    }

    /**
     * Handles list input: held keys move the selection, the selection skips flagged rows, and
     * Sprite.updateAllEffects runs on every call.
     */
    private static void moveSelection() {
        // While closing is set, keys are ignored until the menu actor's closing animation ends.
        if (!closing) {
            if (choiceCount > 0) {
                boolean moved = true;
                boolean isUp = false;
                if (isHeld(16388)) {
                    isUp = true;
                    if (lastMenu != 8) playSlot(8);

                    // For grid menu 7 with columns 3 and count 9, index 2 wraps to 8, indices 3 to
                    // 5 go to 2, and index 8 goes to 5; other menus step back one and wrap through
                    // the modulo below.
                    if (lastMenu == 7) {
                        if (choiceIndex == columns - 1) choiceIndex = choiceCount - 1;
                        else if (choiceIndex - columns <= columns - 1) choiceIndex = columns - 1;
                        else choiceIndex -= columns;
                    } else choiceIndex = choiceIndex + choiceCount - 1;
                } else if (isHeld(33024)) {
                    if (lastMenu != 8) playSlot(8);

                    if (lastMenu == 7) {
                        // For the grid with columns 3 and count 9, index 8 wraps to 2, index 7
                        // goes to 8 because 10 is past the end, and index 2 goes to 5.
                        if (choiceIndex == choiceCount - 1) choiceIndex = columns - 1;
                        else if (choiceIndex + columns >= choiceCount) choiceIndex = choiceCount - 1;
                        else choiceIndex += columns;
                    } else choiceIndex += 1;
                } else moved = false;

                // Any move restarts the marquee and marks the list for a full repaint.
                if (moved) {
                    fullRedraw = true;
                    marqueeDelay = 0;
                    marqueeOffset = 0;
                    marqueeStep = 1;
                }

                choiceIndex %= choiceCount;
                int startIndex = choiceIndex;

                //find next available for selection
                while ((itemFlags[choiceIndex] & 2) != 0 ||
                        (itemFlags[choiceIndex] & 1) != 0 ||
                        (itemFlags[choiceIndex] & 4) != 0) {
                    choiceIndex += (isUp) ? choiceCount - 1 : 1;
                    // modula for skipping
                    choiceIndex %= choiceCount;
                    //avoid infinite loop
                    if (choiceIndex == startIndex) {
                        break;
                    }
                }
            }
        }

        if (menuActorEnabled) {
            // The closing animation 4 reaching its last frame re-enables input.
            if (menuActor != null && menuActor.anim == 4 && menuActor.onLastFrame()) {
                closing = false;
            }
        }

        Sprite.updateAllEffects();
    }

    /**
     * Drops the backdrop, cursor and second back buffer references and calls the loader cleanup
     * helpers.
     */
    private static void releaseResources() {
        backdrop = null;
        cursorSprite = null;
        unloadUnused();
        clearLoadedMarks();
        backGfx = null;
        tileBuffer = null;
    }

    /**
     * Repaints a horizontal band from shadeImage, drawn at y top and clipped to one pixel beyond
     * each edge, then restores the caller's clip and draws lines along the top and bottom of the
     * band.
     */
    private static void drawDivider(Graphics g, final int top, int height, int lineColor) {

        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setClip(0, top - 1, 176, height + 2);
        g.drawImage(shadeImage, 0, top, 0);
        g.setClip(cx, cy, cw, ch);

        // divider lines
        g.setColor(lineColor);
        g.drawLine(0, top, 176, top);
        g.drawLine(0, top + height, 176, top + height);
    }

    /**
     * Draws row i of the visible window, placed at 18 * (i - hiddenRows - startIndex) + listY; for
     * startIndex 2, i 5, hiddenRows 1 and listY 40 that is y 76. Returns false only for flag-2
     * rows so the caller counts them as skipped.
     */
    private static boolean drawListItem(int i, int startIndex, int hiddenRows) {
        int left = listX;
        int top = listY;
        if ((itemFlags[i] & 2) != 0) return false;
        if ((itemFlags[i] & 1) != 0) fonts[0].setActivePalette(12);
        else if ((itemFlags[i] & 4) != 0) fonts[0].setActivePalette(5);
        else if (choiceIndex == i && lastMenu != 7) {
            fonts[0].setActivePalette(selectedPalette);
            graphics.setColor(highlightColor);
            // The highlight bar starts 5 pixels above the text and is shared with paintMenu,
            // which repaints it over the patched regions.
            highlightY = 18 * (i - hiddenRows - startIndex) + top - 5;
            graphics.fillRect(0, highlightY, 176, 18);
            if (menuActor != null) menuActor.placeAt(19, 18 * (i - hiddenRows - startIndex) + top + 2);
        } else if (lastMenu == 0) {
            if (itemTypes[i] == 65548) {
                fonts[0].setActivePalette(3);
                // Records the vertical middle of this row for the cursor strip that paintMenu
                // repaints.
                cursorY = ((18 * (i - hiddenRows - startIndex) + top) + (fonts[0].getLineHeight() / 2)) - 1;
            } else fonts[0].setActivePalette(itemPalette);
        }
        else fonts[0].setActivePalette(itemPalette);

        int textId = itemTypes[i];
        byte[] data = null;
        // Entry 65548 picks its text by language 0, 1 or 2; any other language leaves data null.
        if (textId == 65548) {
            switch (TextEntry.getLanguage()) {
                case 0: data = getArchiveData(65548); break;
                case 1: data = getArchiveData(65549); break;
                case 2: data = getArchiveData(65547); break;
                default: break;
            }
        } else if (textId >= 0) data = getArchiveData(textId);
        else data = getArchiveData(30);

        // The charMap is saved here and restored at the end, so changes made while drawing the row
        // do not persist.
        savedCharMap = fonts[0].charMap;
        // Negative ids all draw entry 30 with argument 11 or 12, chosen by the toggle that matches
        // -1, -2 or -4.
        if (textId == -1) BitmapFont.setStringArg(soundEnabled ? 11 : 12, 0);
        else if (textId == -2) BitmapFont.setStringArg(unlockAllOn ? 11 : 12, 0);
        else if (textId == -4) BitmapFont.setStringArg(vibrationOn ? 11 : 12, 0);
        int itemTop = 18 * (i - hiddenRows - startIndex) + top;
        if (choiceIndex == i) {
            if (lastMenu != 7) BitmapFont.waveEnabled = true;
            if (data.length > 22) {
                // long labels scroll back and forth
                if (lastMenu != 7 && ++marqueeDelay > 5) {
                    marqueeDelay = 0;
                    marqueeOffset += marqueeStep;
                    if (marqueeOffset >= data.length - 22) {
                        marqueeStep = -1;
                        marqueeDelay = -20;
                    }
                    if (marqueeOffset < 1) {
                        marqueeStep = 1;
                        marqueeDelay = -20;
                    }
                }
                //move start
                System.arraycopy(data, marqueeOffset, textBuffer, 0, 22);
                //end with
                textBuffer[22] = 0;
            } else {
                System.arraycopy(data, 0, textBuffer, 0, data.length);
                textBuffer[data.length] = 0;
            }
            if ((itemFlags[i] & 8) != 0) {
                drawLabel(graphics, textBuffer, fonts[0], left, itemTop, itemAnchor, getSheet(0, 2), 0, 1);
            } else {
                if (lastMenu != 7) {
                    // Selecting a plain row outside the grid resets and removes both buttons.
                    if (leftArrow != null) { leftArrow.release(); leftArrow = null; }
                    if (rightArrow != null) { rightArrow.release(); rightArrow = null; }
                }
                fonts[0].drawString(graphics, textBuffer, left, itemTop, itemAnchor);
            }
            BitmapFont.waveEnabled = false;
        }
        else {
            if (data.length > 22) {
                System.arraycopy(data, 0, textBuffer, 0, 22);
                //end with
                textBuffer[22] = 0;
            } else {
                System.arraycopy(data, 0, textBuffer, 0, data.length);
                textBuffer[data.length] = 0;
            }
            fonts[0].drawString(graphics, textBuffer, left, itemTop, itemAnchor);
        }
        if (itemIcons[i] != null) {
            itemIcons[i].drawAnimFrame(graphics, itemIconGlyph[i], 0, left + 40, itemTop - 2, 0, 0, 0);
        }

        if (lastMenu == 7) {
            // Grid rows also show getBestScore(i, saveSlot) at x 172 in palette 7, then palette 6
            // is set.
            byte[] label = getArchiveData(24);
            int fieldValue = getBestScore(i, saveSlot);
            fonts[0].setActivePalette(7);
            BitmapFont.setIntArg(fieldValue, 0);
            fonts[0].drawString(graphics, label, 172, itemTop, 8);
            fonts[0].setActivePalette(6);
        }

        fonts[0].charMap = savedCharMap;

        return true;
    }

    /**
     * Repaints the menu for one frame in layers: background restore, small patches from the
     * offscreen copy, list or detail content, then arrows, buttons and menu actor on top.
     */
    private static void paintMenu() {
            if (fullRedraw || needsRedraw || scrollingText) {
                graphics.setClip(0, 0, 176, 220);

                // Menus 8 and 1, and menu 4 on a kind-16 screen, only get the divider band
                // restored (when hasDivider is set); all other menus restore the whole
                // offscreen copy.
                if (lastMenu != 8 && lastMenu != 1 && (lastMenu != 4 || findPreviousState(screenId) != 16)) {
                    if (lastMenu == 0) blitOffscreen(graphics, 0, 0);
                    else blitOffscreen(graphics, 0, 0);
                } else {
                    if (hasDivider) drawDivider(graphics, panelY, panelHeight, -5592406);
                }
            }

            // restore scrolling arrows
            if (fixedHeight && !needsRedraw && !fullRedraw) {
                // scrollUp
                graphics.setClip(scrollUpX, scrollUpY, 12, 12);
                blitOffscreen(graphics, 0, 0);

                // scrollDown
                graphics.setClip(scrollDownX, scrollDownY, 12, 12);
                blitOffscreen(graphics, 0, 0);

            }

            if (leftArrow != null && !needsRedraw && !fullRedraw) {
                if (lastMenu != 3 || findPreviousState(screenId) != 16) {
                    if (findPreviousState(screenId) != 14) {
                        // The patch for leftArrow starts 7 pixels left of its x.
                        graphics.setClip(leftArrow.x - 12 + 5, leftArrow.y, 12, 12);
                        blitOffscreen(graphics, 0, 0);
                    }
                }

                if (menuActorEnabled) {
                    graphics.setColor(highlightColor);
                    graphics.fillRect(0, highlightY, 176, 18);
                }
            }

            if (rightArrow != null && !needsRedraw && !fullRedraw) {
                if (lastMenu != 3 || findPreviousState(screenId) != 16) {
                    if (findPreviousState(screenId) != 14) {
                        graphics.setClip(rightArrow.x, rightArrow.y, 12, 12);
                        blitOffscreen(graphics, 0, 0);
                    }
                }
                if (menuActorEnabled) {
                    graphics.setColor(highlightColor);
                    graphics.fillRect(0, highlightY, 176, 18);
                }
            }


            //cursor redraws
            if (TextEntry.isMusicOn() && screenId == 6 && cursorVisible) {
                graphics.setClip(152, cursorY - 3, 21, 7);


                blitOffscreen(graphics, 0, 0);
                if (menuActorEnabled && itemTypes[choiceIndex] == 65548) {
                    graphics.setColor(highlightColor);
                    graphics.fillRect(0, highlightY, 176, 18);
                }
            }

            // Animation 3 of the menu actor is patched in place; any other animation sets fullRedraw so
            // the whole list is redrawn.
            if (menuActorEnabled && !needsRedraw && !fullRedraw) {
                if (menuActor.anim == 3) {
                    setClipRect(menuActor.x - 19, menuActor.y - 17, 38, 34);
                    graphics.setColor(highlightColor);
                    graphics.fillRect(0, highlightY, 176, 18);
                }
                else {
                    fullRedraw = true;
                }
            }

            boolean listDrawn = false;

            // No content is drawn while inTransition is set, even when the dirty flags are set.
            if ((needsRedraw || fullRedraw || scrollingText) && !inTransition) {
                int footerX = listX;

                graphics.setClip(0, 0, 176, 220);
                // A pageId of -1 skips the header text and the popup shadow.
                if (pageId != -1) {
                    if (popupVisible) {
                        BitmapFont shadow = getSheet(1, 2);
                        shadow.drawParts(graphics, 41, 0, popupY, 0, 0, 0);
                    }
                    if (lastMenu == 0) {
                        backdrop.drawParts(graphics, 1, 88, 110, 0, 0, 0);
                    } else {
                        fonts[0].setActivePalette(headerPalette);
                        fonts[0].drawWrapped(graphics, getArchiveData(pageId), 88, headerY, 16777219, headerWidth, 0, -1);
                    }
                }
                if (lastMenu != 5) {
                    listDrawn = true;

                    int firstRow, endRow;
                    // select offset based on order in list
                    int disabledCount = 0;

                    // The window holds columns rows ending at the selection: choiceIndex 7,
                    // columns 5 and count 10 give rows 3 to 7, and one flag-2 row among them
                    // extends it to 8.
                    firstRow = clamp(choiceIndex + 1 - columns, 0, choiceCount);
                    endRow = clamp(firstRow + columns, 0, choiceCount);

                    // count hidden rows in the visible window
                    for (int row = firstRow; row < endRow; row++) {
                        if ((itemFlags[row] & 2) != 0) {
                            disabledCount++;
                        }
                    }
                    // if go down and not reached end of list, end need shift
                    if (endRow >= choiceCount) firstRow -= disabledCount;
                    else endRow += disabledCount;

                    //clear limits
                    firstRow = clamp(firstRow, 0, choiceCount);
                    endRow = clamp(endRow, 0, choiceCount);

                    int hiddenRows = 0;
                    for (int i = firstRow; i < endRow; i++) {
                        if ((itemFlags[i] & 2) != 0) hiddenRows++;
                        else {
                            if (!drawListItem(i, firstRow, hiddenRows)) hiddenRows++;
                        }
                    }


                    // The grid menu adds a footer band from y 192 showing slotTotal, and a title
                    // from entry 65553 + saveSlot - 1.
                    if (lastMenu == 7) {
                        graphics.setColor(highlightColor);
                        graphics.fillRect(0, 192, 176, 30);

                        byte[] label = getArchiveData(24);
                        fonts[0].setActivePalette(2);
                        fonts[0].drawString(graphics, getArchiveData(40), footerX, 197, 0);
                        fonts[0].setActivePalette(7);
                        BitmapFont.setIntArg(slotTotal, 0);
                        fonts[0].drawString(graphics, label, 172, 197, 8);
                        fonts[0].setActivePalette(0);
                        drawLabel(graphics, getArchiveData(65553 + (saveSlot - 1)), fonts[0], 88, 26, 1, getSheet(0, 2), 0, 1);
                    }

                } else {
                    // Menu 5 shows either the pending message dialogMsg wrapped to 150 pixels, or
                    // the detail page of the selected item, both shifted by scrollOffset.
                    if (scrollingText) {
                        int id = dialogMsg;

                        byte[] messageText = getArchiveData(id);
                        if (id == 65620)
                            BitmapFont.setStringArg(-1, 0);
                        fonts[0].setActivePalette(itemPalette);
                        lineCount = fonts[0].drawWrapped(graphics, messageText, 88, listY + scrollOffset, 16777233, 150, 0, -1);
                    } else {
                        int kind = itemTypes[choiceIndex];
                        int[] list = itemDefs[kind];
                        int entryY = 0;
                        int flags = 0;
                        fonts[0].setActivePalette(itemPalette);
                        // each entry: text id, icon set, icon index, icon frame
                        for (int j = 0; j < list.length; j += 4) {
                            int textId = list[j + 0];
                            byte[] entryText = getArchiveData(textId);

                            BitmapFont iconSet = null;
                            int iconFrame = -1;
                            int startX = 88;
                            int anchor = 16777233;
                            if (list[j + 1] != -1) {
                                iconSet = getSheet(list[j + 1], list[j + 2]);
                                iconFrame = list[j + 3];
                                startX = 30;
                                anchor = 16777236;
                            }

                            // Text next to an icon starts at x 30 and wraps to 171 - 30 - 3 = 138
                            // pixels; text without an icon wraps to 168.
                            lineCount = fonts[0].drawWrapped(graphics, entryText, startX, entryY + 28 + scrollOffset, 0x1000000 | anchor, (iconSet != null ? (171 - startX) : 171) - 3, flags, -1);


                            if (iconSet != null) {
                                int iconX = startX - 15;
                                // The icon is centred on the middle of the wrapped block:
                                // lineCount lines times the font line height, halved.
                                int iconY = entryY + 28 + (lineCount * fonts[0].getLineHeight() >> 1);

                                measureFrame(iconSet, -1, iconFrame, flags);

                                // center the icon on (iconX, iconY)
                                clipBounds[0] = iconX - clipBounds[0] - (clipBounds[2] >> 1);
                                clipBounds[1] = iconY - clipBounds[1] - (clipBounds[3] >> 1);
                                iconSet.drawParts(graphics, iconFrame, clipBounds[0], clipBounds[1], flags, 0, 0);
                            }

                            // The next entry starts 5 pixels below this block.
                            entryY += (lineCount * fonts[0].getLineHeight()) + 5;
                        }
                        // The footer shows the position as choiceIndex + 1 of choiceCount.
                        BitmapFont.setIntArg(choiceIndex + 1, 0);
                        BitmapFont.setIntArg(choiceCount, 1);
                        fonts[0].setActivePalette(2);
                        drawLabel(graphics, getArchiveData(65619), fonts[0], 88, 200, 3, getSheet(0, 2), 0, 1);
                    }
                }

                paintSoftKeys();
                // fullRedraw stays set until redrawFrames reaches 3, so one change repaints the whole
                // list on four frames in a row, while needsRedraw lasts only one frame.
                if (redrawFrames < 3 && fullRedraw) redrawFrames++;
                else {
                    fullRedraw = false;
                    redrawFrames = 0;
                }
                needsRedraw = false;

            }

            // redraw only the selected list item
            if (lastMenu != 5 && !listDrawn) {
                graphics.setClip(0, 0, 176, 220);

                int row = 0;
                int disabledCount = 0;

                int firstRow, endRow;

                firstRow = clamp(choiceIndex + 1 - columns, 0, choiceCount);
                endRow = clamp(firstRow + columns, 0, choiceCount);

                for (row = firstRow; row < endRow; row++) {
                    if ((itemFlags[row] & 2) != 0) {
                        disabledCount++;
                    }
                }
                if (endRow >= choiceCount) firstRow -= disabledCount;
                else endRow += disabledCount;

                firstRow = clamp(firstRow, 0, choiceCount);
                endRow = clamp(endRow, 0, choiceCount);

                row = 0;
                for (int i = firstRow; i < endRow; i++) {
                    if ((itemFlags[i] & 2) != 0) row++;
                    else {
                        if (choiceIndex == i) {
                            drawListItem(i, firstRow, row);
                            break;
                        }
                    }
                }
            }

            if (fixedHeight) {
                graphics.setClip(0, 0, 176, 220);

                // While the arrows show, fullRedraw is set again on every frame, so the list is
                // repainted in full each frame.
                fullRedraw = true;

                scrollUp.draw(false);
                scrollDown.draw(false);
            }



            // Buttons and the menu actor are drawn last, with the full clip, so they stay above the
            // list content.
            graphics.setClip(0, 0, 176, 220);
            if (leftArrow != null) leftArrow.draw(false);
            if (rightArrow != null) rightArrow.draw(false);

            if (menuActorEnabled) {
                graphics.setClip(0, 0, 176, 220);
                menuActor.draw(false);
            }
    }


/*
 * Builds and runs the game's menu pages and switches the controlled actor, all through static
 * state shared by every method. setupPage fills the layout fields, per-item flags and icons for
 * one page, paints its background into backGfx and creates the scroll-arrow and menu actors.
 * handleInput reads keys, checks the selected item's flags and dispatches on its item type. When a
 * menu actor is active, startClosing first plays its closing sequence and pendingKey keeps the pending
 * key so the action runs on a later call. drawLabel keeps two arrow actors beside a text label,
 * and swapPlayer hands the player's position and stats to the next of the first two active
 * entities.
 */

    // Sets up the layout and items of the given menu page and draws its background.
    private static void setupPage(int menuId) {
        // Negative ids set up nothing and leave lastMenu and all layout fields from the previous
        // page.
        if (menuId < 0) {
            return;
        }
        int rightSoftKey = -1;
        int leftSoftKey = -1;
        marqueeDelay = 0;
        marqueeOffset = 0;
        marqueeStep = 1;

        // Flags from the previous page must not carry over, or items on the new page would stay
        // disabled.
        for (int i = 0; i < itemFlags.length; i++) {
            itemFlags[i] = 0;
        }

        for (int i = 0; i < itemIcons.length; i++) {
            itemIcons[i] = null;
            itemIconGlyph[i] = -1;
        }

        // -1 is the sentinel that makes the later step use the item count as the number of visible
        // rows.
        columns = -1;
        switch (menuId) {
            case 0:
                itemTypes = itemsMain;
                pageId = 65536;
                firstIndex = 0;
                selectedPalette = 6;
                headerPalette = 10;
                highlightColor = 0xC5CE21;
                itemPalette = 6;
                rightSoftKey = -1;
                leftSoftKey = 17;
                headerY = 14;
                listX = 88;
                listY = 114;
                itemAnchor = 17;
                panelX = 0;
                panelY = 95;
                panelWidth = 176;
                panelHeight = 110;
                fixedHeight = true;
                wrapped = false;
                hasFrame = false;
                hasDivider = true;
                columns = 5;
                choiceIndex = 0;
                popupVisible = true;
                padding = 0;
                popupY = 4;
                lineHeight = 20;
                offsetX = 0;
                offsetY = 0;
                // On screen 6 only headerY differs from the values above: lineHeight / 2 gives
                // 10.
                if (screenId == 6) {
                    lineHeight = 20;
                    headerY = lineHeight / 2;
                    listY = 114;
                    panelY = 95;
                    panelHeight = 110;
                }
                // With a save found, the first item is disabled only when the selected slot's byte
                // at offset 7 is positive and that slot has its progress bit; with no save it is
                // always disabled, and either way the cursor then starts on item 1.
                if (highestUnlockedLevel() != -1 || introPlayed) {
                    byte slot = saveData[191];
                    // Slot numbers are 1-based, so slot 2 reads saveData[7 + 62] = saveData[69].
                    if (saveData[7 + (slot - 1) * 62] > 0 && isSlotCompleted(saveData[191])) {
                        itemFlags[0] |= 2;
                        choiceIndex = 1;
                    }
                } else {
                    itemFlags[0] |= 2;
                    choiceIndex = 1;
                }
                // Every item of type 65548 gets bit 2, which keeps handleInput from acting on it.
                if (!TextEntry.isSupported()) {
                    for (int i = 0; i < itemTypes.length; i++) {
                        if (itemTypes[i] == 65548) {
                            itemFlags[i] |= 2;
                        }
                    }
                }
                menuActorEnabled = true;
                break;

            case 1:
                choiceCount = (itemTypes = itemsLevel).length;
                pageId = -1;
                firstIndex = 0;
                selectedPalette = 6;
                headerPalette = 10;
                highlightColor = 0xC5CE21;
                itemPalette = 6;
                rightSoftKey = -1;
                leftSoftKey = 17;
                listX = 87;
                panelX = 29;
                panelWidth = 117;
                fixedHeight = false;
                wrapped = false;
                hasFrame = false;
                hasDivider = true;
                popupVisible = false;
                padding = 0;
                popupY = 4;
                lineHeight = 20;
                offsetX = 0;
                offsetY = 0;
                choiceIndex = 0;
                menuActorEnabled = false;
                headerWidth = 107;
                int rows = 0;
                if (pageId != -1) {
                    byte[] bytes = Game.getArchiveData(pageId);
                    rows = fonts[0].wrapText(bytes, 0, BitmapFont.byteLength(bytes) - 1, headerWidth, BitmapFont.lineStarts);
                }
                // Center the panel vertically around the wrapped text and the item list
                int halfTextHeight = rows * 18 >> 1;
                // Example: 3 items and 2 text rows give panelHeight = 5 * 18 + 45 = 135, panelY =
                // 110 - 67 = 43, halfTextHeight = 18, headerY = 43 + 18 + 16 = 77 and listY = 77 + 18 + 5 =
                // 100.
                panelHeight = (choiceCount + rows) * 18 + 5 + 32 + 8;
                listY = (headerY = (panelY = 110 - (panelHeight >> 1)) + halfTextHeight + 16) + halfTextHeight + 5;
                break;

            case 2:
                itemTypes = itemsShop;
                pageId = 65545;
                firstIndex = 0;
                selectedPalette = 11;
                headerPalette = 6;
                highlightColor = 0x54FF;
                itemPalette = 6;
                rightSoftKey = 18;
                leftSoftKey = 17;
                headerY = 14;
                listX = 88;
                listY = 36;
                itemAnchor = 17;
                panelX = 0;
                panelY = 0;
                panelWidth = 176;
                panelHeight = 220;
                fixedHeight = true;
                wrapped = false;
                columns = 9;
                hasFrame = false;
                hasDivider = false;
                popupVisible = true;
                padding = 0;
                popupY = 4;
                lineHeight = 20;
                fullRedraw = true;
                offsetX = 0;
                offsetY = 0;
                menuActorEnabled = true;
                break;
            case 3:
                itemTypes = itemsExtra;
                pageId = 65540;
                firstIndex = 0;
                selectedPalette = 6;
                headerPalette = 10;
                highlightColor = 0xC5CE21;
                itemPalette = 6;
                rightSoftKey = 18;
                leftSoftKey = 17;
                headerY = 14;
                listX = 88;
                listY = 36;
                itemAnchor = 17;
                panelX = 0;
                panelY = 0;
                panelWidth = 176;
                panelHeight = 220;
                fixedHeight = false;
                wrapped = false;
                columns = 10;
                hasFrame = false;
                hasDivider = false;
                popupVisible = true;
                padding = 0;
                popupY = 4;
                lineHeight = 20;
                fullRedraw = true;
                offsetX = 0;
                offsetY = 0;
                choiceIndex = 1;
                // Items of types 8, 9, 10 and 65695 get bit 4 and mark the following item with bit
                // 8; type 29 only gets bit 4; type 22 is disabled with bit 2 on screen kind 16.
                for (int k = 0; k < itemTypes.length; k++) {
                    if (itemTypes[k] == 9 || itemTypes[k] == 8 || itemTypes[k] == 10 || itemTypes[k] == 65695) {
                        itemFlags[k] |= 4;
                        itemFlags[k + 1] |= 8;
                    } else if (itemTypes[k] == 29) {
                        itemFlags[k] |= 4;
                    } else if (itemTypes[k] == 22 && findPreviousState(screenId) == 16) {
                        itemFlags[k] |= 2;
                    }
                }

                menuActorEnabled = true;
                break;
            case 4:
                // The page id comes from confirmPage, which handleInput sets before opening screen
                // 19.
                pageId = confirmPage;
                firstIndex = 0;
                selectedPalette = 6;
                headerPalette = 10;
                highlightColor = 0xC5CE21;
                itemPalette = 6;
                rightSoftKey = -1;
                leftSoftKey = 17;
                fixedHeight = false;
                wrapped = false;
                itemAnchor = 17;
                // Screen kind 0 draws a framed panel on black; every other kind uses the shadow
                // divider.
                switch (findPreviousState(screenId)) {
                case 0:
                    hasFrame = true;
                    hasDivider = false;
                    break;

                default:
                    hasFrame = false;
                    hasDivider = true;
                    break;
                }
                panelX = 0;
                panelWidth = 176;
                choiceIndex = 1;
                choiceCount = (itemTypes = itemsDetail).length;
                listX = 88;
                headerWidth = 166;

                byte[] detailText = getArchiveData(pageId);
                int lines = fonts[0]
                        .wrapText(detailText, 0, BitmapFont.byteLength(detailText) - 1, headerWidth,
                                BitmapFont.lineStarts);
                // Same centring as case 1 but with 10 pixels of gap; example: 2 items and 2 lines
                // give panelHeight = 114, panelY = 53, textHalf = 18, headerY = 87 and listY =
                // 115.
                int textHalf = lines * 18 >> 1;
                panelHeight = (choiceCount + lines) * 18 + 10 + 32;
                listY = (headerY = (panelY = 110 - (panelHeight >> 1)) + textHalf + 16) + textHalf + 10;

                popupVisible = false;
                padding = 0;
                popupY = 4;
                lineHeight = 20;
                offsetX = 0;
                offsetY = 0;
                // No menu actor is made on screen kind 16, so startClosing returns false there
                // at once.
                menuActorEnabled = (findPreviousState(screenId) != 0x10);
                break;

            case 5:
                // This case never assigns itemTypes, so the page keeps whatever item array was set
                // last.
                firstIndex = 0;
                panelX = 0;
                panelWidth = 176;
                fixedHeight = false;
                wrapped = false;
                hasFrame = false;
                itemAnchor = 17;

                // Without a pending dialog, a boxed layout at y 24 with height 170 is used; with
                // one pending, the page is a full-screen strip whose list sits at y 204 with no
                // title.
                if (!scrollingText) {
                    panelY = 24;
                    panelHeight = 170;
                    choiceIndex = 0;
                    rightSoftKey = 18;
                    listY = 36;
                    headerY = 14;
                    popupVisible = true;
                    selectedPalette = 6;
                    hasDivider = true;
                } else {
                    panelY = 0;
                    panelHeight = 220;
                    leftSoftKey = -1;
                    rightSoftKey = -1;
                    listY = 204;
                    popupVisible = false;
                    pageId = -1;
                    selectedPalette = 8;
                    hasDivider = false;
                    if (dialogMsg == 65620) {
                        if (findPreviousState(screenId) == 14) {
                            leftSoftKey = 19;
                        } else {
                            rightSoftKey = 18;
                        }
                    } else {
                        rightSoftKey = 18;
                    }
                }

                padding = 0;
                popupY = 4;
                lineHeight = 20;
                headerPalette = 10;
                highlightColor = 0xC5CE21;
                itemPalette = 6;
                offsetX = 0;
                offsetY = 0;
                menuActorEnabled = false;
                break;

            case 6:
                itemTypes = itemsConfirm;
                pageId = 65552;
                firstIndex = 0;
                selectedPalette = 11;
                headerPalette = 6;
                highlightColor = 0x54FF;
                itemPalette = 6;
                rightSoftKey = 18;
                leftSoftKey = 17;
                headerY = 14;
                listX = 88;
                listY = 58;
                itemAnchor = 17;
                panelX = 0;
                panelY = 0;
                panelWidth = 176;
                panelHeight = 220;
                // The 1-based slot number in saveData[191] becomes a 0-based cursor index, so slot
                // 1 selects item 0.
                choiceIndex = saveData[191] - 1;
                fixedHeight = false;
                wrapped = false;
                hasFrame = false;
                hasDivider = false;
                popupVisible = true;
                padding = 0;
                popupY = 4;
                lineHeight = 20;
                offsetX = 0;
                offsetY = 0;
                menuActorEnabled = true;
                // The third item is disabled unless save bit (0, 3) is set.
                if (!isLevelUnlocked(0, 3)) {
                    itemFlags[2] |= 2;
                }
                BitmapFont iconImage = getSheet(1, 2);
                // Slots 1 to 3 map to items 0 to 2; each slot with its progress bit gets the same
                // icon, glyph 5.
                for (int n = 1; n <= 3; n++) {
                    if (isSlotCompleted(n)) {
                        int iconIdx = n - 1;
                        itemIcons[iconIdx] = iconImage;
                        itemIconGlyph[iconIdx] = 5;
                    }
                }
                break;

            case 7:
                rightSoftKey = -1;
                leftSoftKey = -1;
                itemTypes = itemsShop;
                pageId = 65541;
                firstIndex = 0;
                selectedPalette = 6;
                headerPalette = 6;
                highlightColor = 0xC5CE21;
                itemPalette = 6;
                if (findPreviousState(screenId) == 14) {
                    leftSoftKey = 19;
                } else {
                    rightSoftKey = 18;
                }
                headerY = 14;
                listX = 10;
                listY = 56;
                itemAnchor = 20;
                panelX = 0;
                panelY = 45;
                panelWidth = 176;
                panelHeight = 147;
                fixedHeight = true;
                wrapped = true;
                columns = 8;
                hasFrame = false;
                hasDivider = true;
                // Wrapped pages place both arrows at x 82 here, because the fixed-height step
                // below only computes arrow x when wrapped is false.
                scrollDownX = scrollUpX = 82;
                // The cursor starts on the last visible row, index 7 for 8 columns.
                choiceIndex = columns - 1;
                popupVisible = true;
                padding = 0;
                popupY = 4;
                lineHeight = 20;
                offsetX = 0;
                offsetY = 0;
                menuActorEnabled = false;
                break;
        }

        if (backGfx != null) {
            // The clip is reset to the whole buffer before painting, because drawing on a previous
            // page may have narrowed it.
            backGfx.setClip(0, 0, 192, 224);
        }
        // Pages 1 and 8, and page 4 on screen kind 16, keep whatever is already in backGfx and get
        // no background, frame or divider.
        if (!(menuId == 8 || menuId == 1
                || (menuId == 4 && findPreviousState(screenId) == 16))) {
            if (menuId == 4 && findPreviousState(screenId) == 0) {
                backGfx.setColor(0);
                backGfx.fillRect(0, 0, 176, 220);
            } else if (backdrop != null) {
                // The backdrop is drawn centred at (88, 110); frame 0 is used only for the main
                // menu page and frame 1 for all other pages.
                if (menuId == 0) {
                    drawToTileBuffer(backdrop, 0, 88, 110, 0);
                } else {
                    drawToTileBuffer(backdrop, 0, 88, 110, 1);
                }
            } else {
                backGfx.setColor(backgroundColor);
                backGfx.fillRect(0, 0, 176, 220);
            }
            if (hasFrame) {
                // Filled panel with a one-pixel border
                backGfx.setColor(-13148160);
                // panelY acts as the panel's top y and panelHeight as its height; the border lines
                // sit one pixel outside that rectangle.
                backGfx.fillRect(panelX, panelY, panelWidth, panelHeight);
                backGfx.setColor(-4466345);
                backGfx.drawLine(panelX - 1, panelY - 1, panelX + panelWidth, panelY - 1);
                backGfx.drawLine(panelX, panelY + panelHeight, panelX + panelWidth, panelY + panelHeight);
                backGfx.drawLine(panelX - 1, panelY, panelX - 1, panelY + panelHeight);
                backGfx.drawLine(panelX + panelWidth, panelY, panelX + panelWidth, panelY + panelHeight);
            } else if (hasDivider) {
                drawDivider(backGfx, panelY, panelHeight, 0xFFAAAAAA);
            }
        }

        // Recorded so handleInput can skip the confirm sound on page 8.
        lastMenu = menuId;
        // Done after the switch so pages that reuse the previous itemTypes, such as case 5, still
        // get a matching count.
        choiceCount = itemTypes.length;
        if (columns == -1) {
            columns = choiceCount;
        }
        // leftSoftKey and rightSoftKey stay -1 unless the chosen case sets them.
        setSoftKeys(rightSoftKey, leftSoftKey);
        if (fixedHeight) {
            if (!wrapped) {
                // Non-wrapped pages put both arrows at listX - 6, which gives 82 for the common
                // listX of 88.
                scrollDownX = scrollUpX = listX - 6;
            }
            // Arrows sit 14 pixels above the list and 4 pixels below its last row; example for
            // page 0: listY 114 and 5 rows give 100 and 114 + 90 - 4 = 200.
            scrollUpY = (listY - 5 - 9);
            scrollDownY = (listY + columns * 18 + 5 - 9);
            // This also releases the menu actor and label arrows, so fixed-height pages that need a
            // menu actor rely on the step below to create a new one.
            disposeSprites();
            BitmapFont arrowImg = getSheet(0, 2);
            scrollUp = Sprite.spawnEffect(arrowImg, 2, scrollUpX, scrollUpY, 0, 0, 0);
            scrollDown = Sprite.spawnEffect(arrowImg, 3, scrollDownX, scrollDownY, 0, 0, 0);
        }
        // Any existing menu actor is reset before a new one is made, so only one is ever kept;
        // no new one is made while a close animation runs.
        if (menuActorEnabled && !closing) {
            if (menuActor != null) {
                menuActor.release();
                menuActor = null;
            }
            menuActor = Sprite.spawnEffect(getSheet(0, 5), 3, 0, 0, 0, 0, 0);
        }
    }

    private static void handleInput() {
        // updateCombo runs before the closing check, so it is called on every frame, even while a
        // menu actor closes.
        updateCombo();
        if (closing) {
            return;
        }
        // A press is handled either when key 327712 is held or when an earlier press was kept in
        // pendingKey; pendingKey is cleared first so the kept press fires only once.
        if (isHeld(327712) || pendingKey == 327712) {
            pendingKey = 0;
            // Only items with none of bits 1, 2 or 4 act; a blocked item just consumes the press.
            if (((itemFlags[choiceIndex] & 2) == 0) && ((itemFlags[choiceIndex] & 1) == 0) && ((itemFlags[choiceIndex] & 4) == 0)) {
                // While a menu actor is active, the first press only starts its closing sequence and
                // keeps the key, so the action runs on a later call.
                if (startClosing()) {
                    pendingKey = 327712;
                    return;
                }
                if (menuActorEnabled) {
                    menuActor.setAnimation(3);
                }
                if (lastMenu != 8) {
                    playSlot(27);
                }
                switch (itemTypes[choiceIndex]) {
                case 65536:
                    confirmPage = 6;
                    pushState(19);
                    break;

                case 65539:
                    pushState(22);
                    break;

                case 65537:
                    if (introPlayed) {
                        confirmPage = 7;
                        pushState(19);
                    } else {
                        pushState(22);
                    }
                    break;

                case 65538:
                    // saveSlot is set to the selected slot, and savedLevel is read from that slot's
                    // byte at offset 10.
                    byte slot = (byte) (saveSlot = saveData[191]);
                    int savedLevel;
                    if ((savedLevel = saveData[10 + (slot - 1) * 62]) >= 0) {
                        // Example: a stored value of 3 becomes 2 unless field 8 equals 1023; with
                        // field 8 equal to 1023 and the progress bit set, 3 is used regardless.
                        if (savedLevel == 3 && getSavedPieces(saveSlot) != 1023) {
                            savedLevel--;
                        }
                        if (getSavedPieces(saveSlot) == 1023 && isSlotCompleted(saveData[191])) {
                            savedLevel = 3;
                        }
                        enterLevel(savedLevel);
                    } else {
                        int level;
                        // With no stored value, the highest set bit is used; if none is set, level
                        // 0 is used and saved as the saveSlot's cap, with the same 3-to-2 limit
                        // applied.
                        if ((level = highestUnlockedLevel()) < 0) {
                            level = 0;
                            setSaveLevelCap(0, saveSlot);
                        }
                        if (level == 3 && getSavedPieces(saveSlot) != 1023) {
                            level--;
                        }
                        enterLevel(level);
                    }
                    break;

                case 65548:
                    releaseResources();
                    pushState(8);
                    stopSound(-1);
                    break;

                case 3:
                    confirmPage = 21;
                    pushState(19);
                    break;
                case 22:
                    confirmPage = 23;
                    pushState(19);
                    break;

                case 65540:
                    itemTypes = itemsExtra;
                    pushState(24);
                    break;

                case 65541:
                    // pageId and itemTypes are assigned here, before the screen opens.
                    pageId = 65541;
                    itemTypes = itemsOptions;
                    saveSlot = 1;
                    pushState(7);
                    break;

                case 65542:
                    pageId = 65542;
                    itemTypes = itemsHelp;
                    pushState(20);
                    break;

                case 65543:
                    requestExit();
                    break;

                case 65544:
                    confirmPage = 4;
                    pushState(19);
                    break;

                case -2:
                    fullRedraw = true;
                    toggleFlag();
                    break;

                case -1:
                    fullRedraw = true;
                    toggleSound();
                    break;

                case -4:
                    fullRedraw = true;
                    vibrationOn = !vibrationOn;
                    vibrate(500);
                    break;

                case 2:
                    dirtyFlags = -1;
                    changeState(10);
                    break;

                }
                return;
            }
            return;
        }
        // Left and right only change the toggle items -1, -2 and -4; any other item type falls
        // through the switch and just clears pendingKey.
        if (isHeld(4112) || isHeld(8256) || pendingKey == 4240 || pendingKey == 8768) {
            if ((itemTypes[choiceIndex] == -1 || itemTypes[choiceIndex] == -2 || itemTypes[choiceIndex] == -3 || itemTypes[choiceIndex] == -4) && startClosing()) {
                // The kept code records which direction started the close animation, so the same
                // branch runs again later.
                if (isHeld(4240)) {
                    pendingKey = 4240;
                } else {
                    pendingKey = 8768;
                }
                return;
            }
            if (menuActorEnabled) {
                menuActor.setAnimation(3);
            }
            switch (itemTypes[choiceIndex]) {
                case -1: // Toggle overlay
                    fullRedraw = true;
                    toggleSound();
                    break;
                case -2: // Toggle flag
                    fullRedraw = true;
                    Game.toggleFlag();
                    break;
                case -4: // Vibrate
                    fullRedraw = true;
                    vibrationOn = !vibrationOn;
                    vibrate(500);
                    break;
            }
            pendingKey = 0;
        }
    }

    private static void disposeSprites() {
        // The two scroll arrows are always created together, so checking scrollUp is enough for
        // both.
        if (scrollUp != null) {
            scrollUp.release();
            scrollUp = null;
            scrollDown.release();
            scrollDown = null;
        }
        if (leftArrow != null) {
            leftArrow.release();
            leftArrow = null;
        }
        if (rightArrow != null) {
            rightArrow.release();
            rightArrow = null;
        }
        if (menuActor != null) {
            menuActor.release();
            menuActor = null;
        }
    }

    private static boolean startClosing() {
        // Returns false when no menu actor is active, so callers act at once.
        if (!menuActorEnabled) {
            return menuActorEnabled;
        }
        // Once the menu actor is already on sequence 4, this returns false and lets the kept action go
        // through.
        if (menuActor.anim != 4) {
            menuActor.setAnimation(4);
            closing = true;
            return true;
        }
        return false;
    }

    private static void requestExit() {
        // setupPage case 5 reads these two fields to pick the strip layout and its highlight.
        scrollingText = true;
        dialogMsg = 65620;
        Game.pushState(20);
    }

    private static void drawLabel(Graphics g, byte[] label, BitmapFont font, int x, int y, int align, BitmapFont arrowSet, int defaultAnim, int gap) {
        // The arrows sit 15 pixels outside each end of the text; example: a 40-pixel label at x 88
        // places them at 53 and 123.
        int arrowDx = (font.measureText(label) >> 1) + 15;
        int arrowY = y;
        // Align bit 2 means y is the text's vertical centre, so the arrows are raised by half the
        // font's base height to match.
        if ((align & 2) != 0) {
            arrowY -= font.getBaseHeight() >> 1;
        }
        // An arrow actor is kept across frames while its sprite, sequence and position stay the
        // same, and is rebuilt only when one of them changes.
        if (leftArrow != null && (
               leftArrow.animation != arrowSet ||
               leftArrow.anim != 0 ||
               leftArrow.x != x - arrowDx ||
               leftArrow.y != arrowY)) {
            leftArrow.release();
            leftArrow = null;
        }
        if (leftArrow == null) {
            leftArrow = Sprite.spawnEffect(arrowSet, 0, x - arrowDx, arrowY, 3, 0, 0);
        }
        if (rightArrow != null && (
               rightArrow.animation != arrowSet ||
               rightArrow.anim != 1 ||
               rightArrow.x != x + arrowDx ||
               rightArrow.y != arrowY)) {
            rightArrow.release();
            rightArrow = null;
        }
        if (rightArrow == null) {
            rightArrow = Sprite.spawnEffect(arrowSet, 1, x + arrowDx, arrowY, 3, 0, 0);
        }
        font.drawString(g, label, x, y, align);
    }

    private static void computeTotal() {
        slotTotal = 0;
        // Sums save fields 0 to 10 of the current saveSlot into slotTotal, starting from zero.
        for (int i = 0; i < 11; i++) {
            slotTotal += getBestScore(i, saveSlot);
        }
    }

    public static void swapPlayer() {
        int curPlayer = 0;

        int x = player.x;
        // The new player is placed above the old one by 70% of its scale; example: y 100 and
        // scale 20 give 100 - 14 = 86.
        int y = player.y - ((player.scale * 70) / 100);

        int savedPhysics = player.physics;
        int savedScale = player.scale;
        int savedTimer = player.timer;

        // Only the first two active entities take part; if the player is neither, the search
        // starts from index 0 and the next pick is index 1.
        for (int i = 0; i < 2; i++) {
            if (player == activeEntities[i]) {
                curPlayer = i;
                break;
            }

        }

        // Steps to the next slot and wraps after index 1, skipping nulls; at least one of the
        // first two entries must be non-null, or this loop never ends.
        do {
            if (++curPlayer >= 2) {
                curPlayer = 0;
            }

        } while (activeEntities[curPlayer] == null);
        // The outgoing player is switched to the sequence given by standAnim before the
        // reference moves.
        player.setAnimation(Sprite.standAnim());
        player = activeEntities[curPlayer];
        // moveTo takes coordinates shifted left by 8, so the pixel position is converted before
        // the call.
        player.moveTo(x << 8, y << 8);
        player.physics = savedPhysics;
        player.scale = savedScale;
        player.timer = savedTimer;
        player.setState(0);
        // All dirty bits are set so the next frame redraws everything.
        dirtyFlags = -1;
    }


/*
 * Draws and runs the game screen: renderScene builds each frame in a fixed order from
 * drawObjectLayer, drawTileLayers, drawBeam and Sprite.drawEffects passes, inside a
 * 176-pixel-wide viewport that starts 26 pixels down and is 194 tall. Static arrays shared by
 * every method hold the per-layer tile maps, cached tile sets, the active sprite and entity lists,
 * and two byte tables read and written a nibble at a time. readArchive fills the archives table,
 * and getArchiveData reads it with a packed archive/entry id. Script slots, tracked by
 * scriptFrames and busyCount, decide whether work is pending and which sprite ids a running script
 * refers to.
 * The game's main canvas class; it implements the Canvas and Runnable interfaces.
 */

   /**
    * Does nothing unless barVisible is set. Otherwise it tints the viewport with the ARGB border
    * colour, builds the two bar images on the first call, and draws a filled part centred on x
    * with the empty image on both sides of it. The first of those side images is drawn mirrored
    * with transform 2 and anchored TOP|RIGHT (40) at drawX; the second is anchored TOP|LEFT (36)
    * at drawX + totalWidth.
    */
   private static void drawBeam(int x, int y) {
      if(barVisible) {
         DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
         dg.setARGBColor(barBorderColor);
         if(screenId == 25) {
            graphics.fillRect(0, 14, 176, 194);
         } else {
            graphics.fillRect(0, 26, 176, 194);
         }

         int elapsed = frameCount - barBase;
         // Fixed point: the sinScaled result is multiplied by 512 and shifted right by 16 in
         // total, so it ends up divided by 128 and rounded down.
         int flicker = (int)((long)barScaleFixed * sinScaled(frameCount * barWaveStep) >> 8) >> 8;
         // 22 - (512 >> 8) = 20, plus flicker rounded down to an even number; for example, flicker 5
         // gives 20 + 4 = 24 pixels.
         int totalWidth = barFullWidth - (barScaleFixed >> 8) + (flicker / 2 << 1);
         // The bar lengthens by 38 pixels per frame after barBase and stops at 190 rows; 5 frames
         // give 5 * 38 = 190, the full height.
         int fillHeight = Math.min(barHeight + 6, elapsed * barPixelsPerUnit);
         int drawX = x - totalWidth / 2;
         int drawY = y + 6;
         int[] rgb;
         // the bar images are built once and cached
         if(barFullImage == null) {
            rgb = new int[barFullWidth * barImageHeight];
            fillGradient(rgb, barFullWidth, barFillColor, barFillColor, barShadowColor, barShadowColor, 0, 0, barFullWidth, barHeight, false, false);
            fillGradient(rgb, barFullWidth, barShadowColor, barShadowColor, barFillColor, barFillColor, 0, barHeight, barFullWidth, barEdgeWidth, false, false);
            barFullImage = Image.createRGBImage(rgb, barFullWidth, barImageHeight, true);
            rgb = new int[barTotalWidth * barImageHeight];
            fillGradient(rgb, barTotalWidth, barFillColor, barFillColor, barShadowColor, barAccentColor, 0, 0, barLeftCap, barHeight, false, true);
            fillGradient(rgb, barTotalWidth, barFillColor, barFillColor, barAccentColor, barAccentColor, barLeftCap, 0, barMidWidth, barHeight, true, true);
            fillGradient(rgb, barTotalWidth, barFillColor, barFillColor, barAccentColor, barFillColor, barLeftCap + barMidWidth, 0, barRightCap, barHeight, true, true);
            fillGradient(rgb, barTotalWidth, barShadowColor, barAccentColor, barFillColor, barFillColor, 0, barHeight, barLeftCap, barEdgeWidth, false, false);
            fillGradient(rgb, barTotalWidth, barAccentColor, barAccentColor, barFillColor, barFillColor, barLeftCap, barHeight, barMidWidth, barEdgeWidth, false, false);
            fillGradient(rgb, barTotalWidth, barAccentColor, barFillColor, barFillColor, barFillColor, barLeftCap + barMidWidth, barHeight, barRightCap, barEdgeWidth, false, false);
            barEmptyImage = Image.createRGBImage(rgb, barTotalWidth, barImageHeight, true);
         }

         // Screen 25 lets the bar spread over the whole 176x220 display; every other screen keeps
         // it inside the viewport.
         if(screenId == 25) {
            graphics.setClip(0, 0, 176, 220);
         } else {
            graphics.setClip(0, 26, 176, 194);
         }

         // Each draw copies the bottom fillHeight rows of its image and places them top-anchored
         // at drawY, so the visible part grows downward as fillHeight rises.
         graphics.drawRegion(barFullImage, 0, barImageHeight - fillHeight, totalWidth, fillHeight, 0, drawX, drawY, 36);
         graphics.drawRegion(barEmptyImage, 0, barImageHeight - fillHeight, barTotalWidth, fillHeight, 0, drawX + totalWidth, drawY, 36);
         graphics.drawRegion(barEmptyImage, 0, barImageHeight - fillHeight, barTotalWidth, fillHeight, 2, drawX, drawY, 40);
      }

   }

   /**
    * Layers are drawn from fromLayer to toLayer inclusive. Tiles are never drawn for layer 1 or
    * for a layer with no map, but Sprite.drawEffects and drawLayer still run for every layer in the
    * range.
    */
   private static void drawTileLayers(int fromLayer, int toLayer) {
      for(int layer = fromLayer; layer <= toLayer; ++layer) {
         if(1 != layer && tileMaps[layer] != null) {
            // Layer 3 leaves out tiles whose dirtyRows bit was set by object pass 0.
            int skipCovered = layer == 3?1:0;
            int sx = getSlotX(layer) - 88;
            int sy = getScreenY(layer, true);
            int floorTileX = sx / 16;
            int floorTileY = sy / 16;
            // The last visible column: for sx = 40, floorTileX = 2 and ceilTileX = (40 + 175) / 16
            // = 13.
            int ceilTileX = (sx + 176 - 1) / 16;
            int ceilTileY = (sy + 194 - 1) / 16;
            short mapW = tileDims[layer][0];
            short mapH = tileDims[layer][1];
            short[] tiles = tileMaps[layer];
            BitmapFont set = imageCache[layer];
            // The pixel offset of the first column, which can be negative; sx = 40 gives 32 - 40 =
            // -8, so that column is drawn 8 pixels past the left edge.
            int startDx = (floorTileX << 4) - sx;
            int dy = (floorTileY << 4) - sy;

            for(int tileY = floorTileY; tileY <= ceilTileY; ++tileY) {
               int dx = startDx;
               // The modulo on both axes makes the map repeat when the view runs past its width or
               // height.
               int rowStart = (tileY % mapH) * mapW;

               for(int tileX = floorTileX; tileX <= ceilTileX; ++tileX) {
                  int mapIndex = tileX % mapW + rowStart;
                  if(skipCovered == 0 || (dirtyRows[tileY - floorTileY] & 1 << tileX - floorTileX) == 0) {
                     // The low 14 bits (mask 16383) give the frame, -1 stays the empty tile, and
                     // the second mask's bit becomes drawFrame's flipCode. The 26 moves each tile
                     // down into the viewport.
                     drawFrame(graphics, set, dx, dy + 26, tiles[mapIndex] == -1?-1:tiles[mapIndex] & 16383, tiles[mapIndex] & 0x8000);
                  }

                  dx += 16;
               }

               dy += 16;
            }
         }

         Sprite.drawEffects(layer);
         drawLayer(layer);
      }

   }

   private static void renderScene() {
      // Pass 0 below only fills dirtyRows, so the bits must be cleared first or bits from the last
      // frame would hide layer-3 tiles.
      clearDirtyRows();
      drawObjectLayer(0);
      clipToViewport(graphics);
      drawLayer(0);
      drawTileLayers(1, 1);
      drawTileLayers(2, 2);
      // Converts the player's world position to screen position, with the camera centred at 88 and
      // 97 (half of 176 and 194) and 26 added for the viewport top.
      drawBeam(player.x - (cameraX - 88), player.y - (cameraY - 97) + 26);
      Sprite.drawEffects(10);
      drawLayer(10);
      // Screen 17 repaints the region at slot 0's scroll position, then draws the object and
      // middle layers again over it.
      if(screenId == 17) {
         int slotX = getSlotX(0);
         int screenY = getScreenY(0, true);
         scrollMap(slotX - 88, screenY);
         clearDirtyRows();
         drawObjectLayer(0);
         clipToViewport(graphics);
         drawTileLayers(2, 2);
         Sprite.drawEffects(10);
         clipToViewport(graphics);
      }

      Sprite.drawEffects(13);
      // while blinking, the player is drawn on two of every three frames
      if(Sprite.isInvulnerable() && !isUsedByScript(player.id)) {
         int blink;
         // Mode 0 blinks on the player's damage counter; other modes blink on counters[6].
         if(player.behavior == 0) {
            blink = player.timer;
         } else {
            blink = counters[6];
         }

         if(blink % 3 < 2) {
            LemmingsLogic.drawEntity(player);
         }
      } else {
         LemmingsLogic.drawEntity(player);
      }

      drawLayer(11);
      Sprite.drawEffects(11);
      drawTileLayers(3, 3);
      drawObjectLayer(1);
      drawLayer(12);
      Sprite.drawEffects(12);
      if(fireworksActive) {
         updateParticles();
         drawParticles();
      }

      // Shows archive entry 66, which getArchiveData reads as archive 0, entry 66, centred at the
      // bottom (anchor 33 is HCENTER|BOTTOM), for pulseSize frames.
      if(checkpointTimer > 0) {
         fonts[0].setActivePalette(3);
         fonts[0].drawString(graphics, getArchiveData(66), 88, 215, 33);
         --checkpointTimer;
      }

      // bannerTimer counts down through three phases. Above 48 the banner slides in from the left:
      // 72 gives 88 - 148 = -60, and 49 gives 88 - 6 = 82. From 48 to 24 it stays centred at 88.
      // Below 24 it slides out to the right: 23 gives 236 - 141 = 95, and 1 gives 230.
      if(bannerTimer > 0) {
         fonts[0].setActivePalette(3);
         int bannerX = 88;
         if(bannerTimer < 24) {
            bannerX = 236 - bannerTimer * 148 / 24;
         }

         if(bannerTimer > 48) {
            bannerX = 88 - (bannerTimer - 24 - 24) * 148 / 24;
         }

         // From 47 to 25 the banner is hidden when bannerTimer % 5 is 3 or 4, so it blinks on two
         // of every five frames.
         if(bannerTimer >= 48 || bannerTimer <= 24 || bannerTimer % 5 <= 2) {
            fonts[0].drawWrapped(graphics, getArchiveData(68), bannerX, 215, 33, 176, 0, -1);
         }

         --bannerTimer;
         updateParticles();
         drawParticles();
         if(bannerTimer == 0) {
            clearParticles();
         }

         // -1 sets every dirty flag, so the whole HUD is redrawn while the banner moves.
         dirtyFlags = -1;
      }

   }

   static int getScreenX(int slot) {
      return getSlotX(slot) - 88;
   }

   /**
    * Centres the slot's y in the 194-row view, subtracts screenOffsetY and clamps the result to 0
    * through mapHeight - 194. For example, a slot y of 50 gives -47 - screenOffsetY, which clamps to
    * 0.
    */
   static int getScreenY(int slot, boolean raw) {
      int y = getSlotY(slot) - 97;
      int viewTop = y - screenOffsetY;
      return clamp(viewTop, 0, mapHeight - 194);
   }

   private static void drawBackground(int bufferX, int bufferY, int screenX, int screenY) {
      clipToViewport(graphics);
      graphics.drawImage(tileBuffer, screenX - bufferX, screenY - bufferY, 0);
   }

   private static void clearDirtyRows() {
      for(int i = 0; i < 32; ++i) {
         dirtyRows[i] = 0;
      }

   }

   /**
    * Skipped when levelNumber is flagged. It uses slot 3's scroll and goes through every hit box
    * whose zoneStates entry is not 1 and whose tile span overlaps the screen. Pass 0 only sets
    * dirtyRows bits for the covered tiles, for drawTileLayers to read. Any other pass draws the
    * object's own wrapping tile grid (zoneTiles, with its size in zoneSizes) using the tile
    * set picked by layerSetIndex.
    */
   private static void drawObjectLayer(int pass) {
      if(zoneBounds != null) {
         if(!isFlagged(levelNumber)) {
            int sx = getSlotX(3) - 88;
            int sy = getScreenY(3, true);
            int floorTileX = sx / 16;
            int floorTileY = sy / 16;
            int ceilTileX = (sx + 176 - 1) / 16;
            int ceilTileY = (sy + 194 - 1) / 16;
            int boxCount = zoneBounds.length;
            int setIndex = layerSetIndex[levelNumber];
            BitmapFont set = imageCache[setIndex];
            clipToViewport(graphics);

            for(int obj = 0; obj < boxCount; ++obj) {
               short[] box = zoneBounds[obj];
               if(zoneStates[obj] != 1) {
                  int left = box[0];
                  int top = box[1];
                  int right = box[2];
                  int bottom = box[3];
                  int tl = left / 16;
                  int tt = top / 16;
                  int tr = right / 16;
                  int tb = bottom / 16;
                  if(tl <= ceilTileX && tr >= floorTileX && tt <= ceilTileY && tb >= floorTileY) {
                     int dx = left - sx;
                     int startDy = top - sy + 26;
                     short mapW = zoneSizes[obj][0];
                     short mapH = zoneSizes[obj][1];
                     int xOffset = tl % mapW;
                     int yOffset = tt % mapH;
                     short[] tiles = zoneTiles[obj];

                     for(int tileX = tl; tileX <= tr; ++tileX) {
                        int dy = startDy;
                        int column = (tileX - xOffset) % mapW;
                        // columns outside the screen are skipped
                        if(dx <= 176 && dx + 16 >= 0) {
                           for(int tileY = tt; tileY <= tb; ++tileY) {
                              if(pass == 0) {
                                 int dirtyX = tileX - floorTileX;
                                 int dirtyY = tileY - floorTileY;
                                 // Only offsets from 0 to 31 fit in a 32-bit row mask. For
                                 // example, tile column 5 with floorTileX = 3 sets bit 2.
                                 if(dirtyX < 32 && dirtyY < 32 && dirtyX >= 0 && dirtyY >= 0) {
                                    dirtyRows[dirtyY] |= 1 << dirtyX;
                                 }
                              } else {
                                 short frame;
                                 if((frame = tiles[column + (tileY - yOffset) % mapH * mapW]) != -1) {
                                    drawFrame(graphics, set, dx, dy, frame & 16383, frame & 0x8000);
                                 }

                                 dy += 16;
                              }
                           }
                        }

                        dx += 16;
                     }
                  }
               }
            }

         }
      }
   }

   /**
    * Snaps each edge of rect to the nearest tile boundary by adding half a tile before dividing,
    * then fills columns tl to tr - 1 and rows tt to tb - 1. For example, x edges 20 and 60 give
    * (28 / 16, 68 / 16) = (1, 4), so columns 1 to 3 are filled. The map has no wrapping here, so a
    * rect past the map edge throws an array index exception.
    */
   public static void fillTileRegion(int layer, int tile, short[] rect) {
      byte tileSize = 16;
      short left = rect[0];
      short top = rect[1];
      short right = rect[2];
      short bottom = rect[3];
      int tl = (left + tileSize / 2) / 16;
      int tt = (top + tileSize / 2) / 16;
      int tr = (right + tileSize / 2) / 16;
      int tb = (bottom + tileSize / 2) / 16;
      int mapW = tileDims[layer][0];

      for(int y = tt; y < tb; ++y) {
         for(int x = tl; x < tr; ++x) {
            tileMaps[layer][x + y * mapW] = (short)tile;
         }
      }

   }

   /**
    * idx -1 draws nothing. A nonzero flipCode selects flag 1 on both drawing paths, and on the
    * part-based path it also moves x right by 16, one tile width.
    */
   private static void drawFrame(Graphics g, BitmapFont set, int x, int y, int idx, int flipCode) {
      if(idx != -1) {
         if(set.partCounts != null) {
            int flags = 0;
            if(flipCode != 0) {
               ++flags;
               x += 16;
            }

            set.drawParts(g, idx, x, y, flags, 0, 0);
         } else {
            int lcdFlags = 0;
            if(flipCode != 0) {
               lcdFlags = 1;
            }

            set.drawFrame(g, idx, x, y, lcdFlags);
         }

      }
   }

   public static void clipToViewport(Graphics g) {
      g.setClip(0, 26, 176, 194);
   }

   public static void setClipRect(int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
   }

   /**
    * Creates the entity through createEntity and sets bit 524288 in its flags before returning it.
    */
   public static Sprite spawnSprite(short[] data, int length) {
      Sprite spawned = createEntity(data, length, 0, -1);
      spawned.flags |= 524288;
      return spawned;
   }

   /**
    * Finds the sprite by reference among the first activeCount entries; a null or unknown sprite
    * changes nothing. On a match it clears target if the sprite is hidden, releases the sprite and
    * its child, clears flag bit 128 and returns after the first match.
    */
   public static void removeSprite(Sprite spawnedSprite) {
      Sprite sprite = spawnedSprite;
      if(spawnedSprite != null) {
         for(int i = 0; i < activeCount; ++i) {
            if(activeSprites[i] == sprite) {
               setStateNibble(activeSprites[i].saveKey, 1, activeSprites[i].behavior == 2 && Sprite.typeData[Sprite.typeOffsets[activeSprites[i].type] + 12] == 5);
               if(sprite.isHidden()) {
                  target = null;
               }

               sprite.releaseRider();
               sprite.dispose();
               sprite.flags &= -129;
               releaseEntity(activeSprites[i].activeIndex);
               return;
            }
         }

      }
   }

   /**
    * True when any of the first nearCount slots holds a behavior-8 actor with flag 32 set whose bounds
    * overlap the rectangle rect.
    */
   public static boolean hasPlatformIn(short[] rect) {
      for(int i = 0; i < nearCount; ++i) {
         Sprite sprite;
         if((sprite = nearEntities[i]) != null && sprite.behavior == 8 && (sprite.flags & 32) != 0 && Sprite.intersects(sprite.bounds, rect)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Matches on id, which serves as the sprite id here. The two cached entities are searched
    * before the active list, and the first match wins.
    */
   public static Sprite findSprite(int id) {
      Sprite found;
      if((found = findMainActor(id)) != null) {
         return found;
      } else {
         for(int i = 0; i < activeCount; ++i) {
            if(activeSprites[i] != null && activeSprites[i].id == id) {
               return activeSprites[i];
            }
         }

         return null;
      }
   }

   private static Sprite findMainActor(int id) {
      for(int i = 0; i < 2; ++i) {
         if(activeEntities[i] != null && activeEntities[i].id == id) {
            return activeEntities[i];
         }
      }

      return null;
   }

   /**
    * The loop ends only because releaseEntity(0) lowers activeCount on each call. When releasePlayers
    * is true, player and both cached entities are released and set to null; when it is false they
    * are left alone. Sprite and slot counts are reset either way.
    */
   private static void clearAll(boolean releasePlayers) {
      while(activeCount > 0) {
         releaseEntity(0);
      }

      int i;
      if(entityViewMasks != null) {
         for(i = 0; i < entityViewMasks.length; ++i) {
            entityViewMasks[i] = -1L;
         }
      }

      if(releasePlayers && activeEntities != null) {
         player = null;

         for(i = 0; i < 2; ++i) {
            if(activeEntities[i] != null) {
               activeEntities[i].releaseRider();
               activeEntities[i].dispose();
               activeEntities[i] = null;
            }
         }
      }

      activeCount = 0;
      if(nearEntities != null) {
         for(i = 0; i < nearEntities.length; ++i) {
            nearEntities[i] = null;
         }
      }

      nearCount = 0;
      target = null;
   }

   public static BitmapFont getSheet(int index, int stage) {
      // Stages start at 2, so stage 2 uses spritePackStarts[0].
      int base = spritePackStarts[stage - 2];
      return objects[index + base];
   }

   /**
    * A non-negative chapterMask counts as a bit mask: if bit (saveSlot - 1) is clear the cell is blocked.
    * Otherwise the cell is walkable unless the low nibble of table[index] is 1. For saveSlot 1, an
    * even chapterMask is blocked.
    */
   public static boolean isEntryActive(byte[] table, int index, int chapterMask) {
      if(chapterMask >= 0 && (chapterMask & 1 << saveSlot - 1) == 0) {
         return false;
      }

      if((table[index] & 15) != 1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Copies counters and results into the phase arrays first, then rewrites both nibble tables
    * in place with saveNibbles.
    */
   public static void backupState() {
      System.arraycopy(counters, 0, backupCounts, 0, backupCounts.length);
      System.arraycopy(results, 0, backupLevels, 0, backupLevels.length);
      saveNibbles(entityNibbles, entityNibbles.length);
      saveNibbles(spawnNibbles, spawnNibbles.length);
   }

   /**
    * Copies each byte's low nibble into both halves: 0x35 becomes 0x55.
    */
   private static void saveNibbles(byte[] data, int length) {
      for(int i = 0; i < length; ++i) {
         int hi = data[i] & 15;
         int lo = data[i] & 15;
         data[i] = (byte)(hi << 4 | lo);
      }

   }

   /**
    * Copies each byte's high nibble into both halves: 0x35 becomes 0x33.
    */
   private static void restoreNibbles(byte[] data, int length) {
      for(int i = 0; i < length; ++i) {
         int hi = (data[i] & 240) >> 4;
         int lo = (data[i] & 240) >> 4;
         data[i] = (byte)(hi << 4 | lo);
      }

   }

   /**
    * The low 24 bits give the index and bit 24 picks the table. For example, 0x1000005 reads
    * entityNibbles[5] & 15.
    */
   public static int getStateNibble(int encoded, int mask) {
      int index = encoded & 16777215;
      int value;
      if((encoded & 16777216) != 0) {
         value = entityNibbles[index] & 15;
      } else {
         value = spawnNibbles[index] & 15;
      }

      return value;
   }

   /**
    * An encoded value of 0 is ignored. With bothHalves set the byte gets the nibble in both halves;
    * without it only the low half is replaced. For example, with 0xA3 and nibble 7, bothHalves false
    * gives 0xA7 and bothHalves true gives 0x77.
    */
   public static void setStateNibble(int encoded, int nibble, boolean bothHalves) {
      if(encoded != 0) {
         int index = encoded & 16777215;
         byte[] table;
         if((encoded & 16777216) != 0) {
            table = entityNibbles;
         } else {
            table = spawnNibbles;
         }

         table[index] = (byte)((bothHalves?nibble << 4 & 240:table[index] & 240) | nibble & 15);
      }

   }

   /**
    * The data resource comes first. If neither of the two flag bits is set, the resource at dataId
    * + 1 is decoded as the set's single image. Preloading caches the region and drops the pixel
    * data unless keepData is set. Any exception makes the method return null.
    */
   private static BitmapFont loadSheet(int dataId, boolean preload, boolean keepData, int variant) {
      try {
         BitmapFont set = new BitmapFont();
         set.load(readBytes(dataId), 0, variant);
         if((set.flags & 16777216) == 0 && (set.flags & 536870912) == 0) {
            set.flags |= 536870912;
            byte[] imageData = readBytes(dataId + 1);
            set.images = new Image[1][1];
            set.images[0][0] = Image.createImage(imageData, 0, imageData.length);
         }

         if(preload) {
            set.cacheFrames(variant, 0, -1, -1);
            if(!keepData) {
               set.clearPixelData();
            }
         }

         return set;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Together with clearLoadedMarks and unloadUnused, used in this order: clear the marks, mark
    * every set still needed, then unload the rest.
    */
   private static void markNeeded(int index, int stage) {
      int stageIndex = stage - 2;
      loadedMarks[index + spritePackStarts[stageIndex]] = true;
   }

   private static void clearLoadedMarks() {
      for(int i = 0; i < loadedMarks.length; ++i) {
         loadedMarks[i] = false;
      }

   }

   private static void unloadUnused() {
      for(int i = 0; i < objects.length; ++i) {
         if(!loadedMarks[i] && objects[i] != null) {
            objects[i].clearPixelData();
            objects[i] = null;
            clearSheetFlag(i, 128);
         }
      }

   }

   /**
    * Builds a path such as "/7" from the id. A failed open is ignored.
    */
   private static void loadResource(int resourceId) {
      String path = (new StringBuffer()).append("/").append(resourceId).toString();

      try {
         loadResource(path);
      } catch (Exception e) {
         ;
      }

   }

   private static void clearSheetFlag(int index, int mask) {
      spriteFlags[index] &= -129;
   }

   /**
    * The 14-slot table is created only once; each call reloads archives 0 and 1, both through name
    * index 0.
    */
   private static void loadArchives() {
      if(archives == null) {
         archives = new byte[14][][];
      }

      for(int i = 0; i < 2; ++i) {
         archives[i] = readArchive(i, 0);
      }

   }

   private static byte[][] readArchive(int archiveId, int nameIndex) {
      byte[][] entries = null;

      try {
         loadResource(archiveNames[nameIndex]);
         byte[] raw = readBytes(archiveId);
         int pos = 0;
         // Layout: a 4-byte little-endian entry count, then one little-endian cumulative end
         // offset per entry, then the entry bytes back to back. For example, count 2 with offsets
         // 10 and 25 gives entries of 10 and 15 bytes.
         int size = raw[pos++] & 255 | (raw[pos++] & 255) << 8 | (raw[pos++] & 255) << 16 | (raw[pos++] & 255) << 24;
         entries = new byte[size][];
         int prevOffset = 0;

         for(int i = 0; i < size; ++i) {
            int offset = raw[pos++] & 255 | (raw[pos++] & 255) << 8 | (raw[pos++] & 255) << 16 | (raw[pos++] & 255) << 24;
            entries[i] = new byte[offset - prevOffset];
            prevOffset = offset;
         }

         for(int i = 0; i < size; ++i) {
            System.arraycopy(raw, pos, entries[i], 0, entries[i].length);
            pos += entries[i].length;
         }

         try {
            closeStream();
         } catch (Exception e) {
            ;
         }
      } catch (Exception e) {
         // whatever was read so far is returned
      }

      return entries;
   }

   /**
    * The high 16 bits give the archive and the low 16 bits the entry, so 0x00010003 reads
    * archives[1][3]. An archive that is not loaded or an index that is out of range returns null
    * through the catch.
    */
   static byte[] getArchiveData(int encodedId) {
      int archive = encodedId >> 16 & 0xFFFF;
      int entry = encodedId & 0xFFFF;

      try {
         return archives[archive][entry];
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Fills scriptOffsets[index] from the last two bytes of each of the script's buffers, so every
    * buffer needs at least two bytes.
    */
   public static void rewindScript(int index) {
      byte[][] buffers = scriptData[index];

      for(int i = 0; i < buffers.length; ++i) {
         byte[] buffer = buffers[i];
         scriptOffsets[index][i] = (buffer[buffer.length - 2] & 255) + ((buffer[buffer.length - 1] & 255) << 8);
      }

   }

   /**
    * busyCount rises only when the slot goes from negative to 0, so calling this again on a
    * running slot does not count it twice.
    */
   public static void startScript(int index) {
      if(scriptFrames[index] < 0) {
         ++busyCount;
      }

      scriptFrames[index] = 0;
   }

   /**
    * Acts only when no slot is running and a script is waiting: it refreshes that script's
    * offsets, starts its slot and clears pendingScript. It returns whether this happened.
    */
   private static boolean startQueuedScript() {
      if(!isScriptRunning() && pendingScript >= 0) {
         rewindScript(pendingScript);
         startScript(pendingScript);
         pendingScript = -1;
         return true;
      } else {
         return false;
      }
   }

   /**
    * busyCount drops only if the slot was running. If no script is waiting, input, camera and
    * cutscene state go back to normal: the camera updates only if it was disabled outside a
    * cutscene, and a finished level resets the player's input.
    */
   private static void stopScript(int index) {
      if(scriptFrames[index] >= 0) {
         --busyCount;
      }

      scriptFrames[index] = -2;
      if(pendingScript == -1) {
         if((scriptFlags & 1) != 0) {
            scriptFlags &= -2;
         }

         if(cameraDisabled && !cutscene) {
            updateCamera(false);
         }

         cameraDisabled = false;
         cutscene = false;
         if(isFlagged(levelNumber)) {
            dirtyFlags = -1;
         }

         lockedInput = false;
         scriptFlags = 0;
         if(checkpointPending) {
            player.setCheckpoint();
            checkpointPending = false;
         }
      }

   }

   private static void resumeIfNotWaiting() {
      if(waitMode == 8) {
         scriptsPaused = false;
      }

   }

   public static int indexOfScript(int id) {
      for(int i = 0; i < scriptIds.length; ++i) {
         if(scriptIds[i] == id) {
            return i;
         }
      }

      return -1;
   }

   public static boolean isScriptRunning() {
      if(busyCount > 0) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean isBusy() {
      if(scriptsPaused) {
         return false;
      } else {
         return isScriptRunning();
      }
   }

   /**
    * Returns false at once when no slot is running; otherwise it checks the owner ids of every
    * running slot. scriptActorIds[i] must have at least as many entries as scriptData[i].
    */
   private static boolean isUsedByScript(int id) {
      if(busyCount <= 0) {
         return false;
      } else {
         for(int i = 0; i < scriptIds.length; ++i) {
            if(scriptFrames[i] >= 0) {
               for(int j = 0; j < scriptData[i].length; ++j) {
                  if(scriptActorIds[i][j] == id) {
                     return true;
                  }
               }
            }
         }

         return false;
      }
   }

   public static boolean isSpriteInUse(Sprite sprite) {
      return isUsedByScript(sprite.id);
   }

   /**
    * Setting waitMode to 8 first means resumeIfNotWaiting always clears scriptsPaused here.
    */
   private static void endWait() {
      waitMode = 8;
      resumeIfNotWaiting();
   }

/*
 * Runs scripted sequences one frame at a time: each call to runScripts first checks the current
 * wait mode, then, unless scripts are paused, walks every active track and each of its byte-coded
 * channels. A channel is a run of blocks, each holding a 16-bit little-endian key frame, a command
 * count and the commands. A block is read again on every frame until its key frame is reached, so
 * move commands can step the camera or an actor toward a target, while one-shot commands fire only
 * on the key frame itself. Static fields carry all shared state: camera, player, per-actor state
 * bytes, region flags, read offsets and wait state. A track whose channels are all used up is
 * released at the end of the frame.
 * All state lives in static fields, so every caller sees one shared game; runScripts reads and
 * writes most of them, including the camera, the player, the flags and the script tables.
 */

    // Advances every running script by one frame and applies the commands due on it.
    private static void runScripts() {
        // While script flag 2 is set the camera is updated every tick.
        if ((scriptFlags & 2) != 0) {
            // The camera update runs with cameraDisabled cleared, and the old value is written
            // back right after, so following the camera every tick leaves the flag as channels and
            // other code set it.
            boolean savedCameraDisabled = cameraDisabled;
            cameraDisabled = false;
            updateCamera(true);
            cameraDisabled = savedCameraDisabled;
        }
        // Wait mode 8 means no wait; the other modes end once their condition is met.
        if (waitMode != 8) {
            if (waitMode == 0) {
                if (dialogText == null) {
                    endWait();
                }
            } else if (waitMode == 1) {
                // Wait mode 1 ends on the first tick the fade bars are not moving.
                if (!isFading()) {
                    endWait();
                }
            } else if (waitMode == 2) {
                // Ending wait mode 2 also clears bit 2 of scriptFlags, which stops the per-tick
                // camera update above.
                if (cameraDX == 0 && cameraDY == 0) {
                    endWait();
                    scriptFlags &= ~2;
                }
            } else if (waitMode == 6) {
                // Wait mode 6 halves the player's velocity[2] on every tick until
                // Sprite.isSpecialMap is true, e.g. 40, 20, 10, 5, 2, 1, 0; integer division also
                // takes -1 to 0. Until then cameraDisabled is cleared on each tick.
                player.motion[2] = player.motion[2] / 2;
                if (Sprite.isSpecialMap()) {
                    endWait();
                } else {
                    cameraDisabled = false;
                }
            } else if (waitMode == 3) {
                // Post-decrement: with waitTicks at 2 the checks see 2, 1 and then 0, so the wait
                // ends on the third tick and leaves waitTicks at -1.
                if (waitTicks-- <= 0) {
                    endWait();
                }
            } else if (waitMode == 4) {
                if (fadeFrames <= 0) {
                    endWait();
                }
            } else if (waitMode == 5 && liveParticles <= 0) {
                // Ending wait mode 5 (the fireworks of command 129 are over) unlocks the map and
                // drops the particles before the general reset.
                fireworksActive = false;
                clearParticles();
                endWait();
            }
        }
        // Only the tracks stop while paused; the wait handling above has already run for this
        // call.
        if (scriptsPaused) {
            return;
        }
        // eventActor lives across all tracks and channels: an actor event (34 to 36) sets it, and
        // the dispatch further down clears it right after that event's arguments are read.
        Sprite eventActor = null;
        // scriptData, scriptFrames, scriptOffsets and scriptActorIds all use this same track
        // index.
        for (int track = 0; track < scriptIds.length; track++) {
            // The frame used in this pass is the value before the increment, so a track at 0
            // handles frame 0 now and frame 1 on the next call.
            if (scriptFrames[track] >= 0) {
                // Starts at 1 and is cleared by any channel that still has data after this frame,
                // so a track is released only when every channel is used up.
                int finished = 1;
                byte[][] channels = scriptData[track];
                short frame = scriptFrames[track]++;
                for (int channel = 0; channel < channels.length; channel++) {
                    // channelActor is reset for each channel, so an actor found
                    // for one channel never carries over to the next.
                    Sprite channelActor = null;
                    byte[] data = channels[channel];
                    // A channel counts as used up once its read offset is within two bytes of the
                    // end, and it is then skipped entirely.
                    if (scriptOffsets[track][channel] < data.length - 2) {
                        // The first byte tells whether the channel drives the camera or an actor.
                        byte channelType;
                        switch (channelType = data[0]) {
                            case 1:
                                // A camera channel sets cameraDisabled on every frame it is
                                // processed; the camera itself is moved further down once a target
                                // is known.
                                cameraDisabled = true;
                                break;
                            case 2:
                                // An actor channel looks up its actor by the id stored for this
                                // track and channel; if none is found, no movement is applied
                                // below.
                                channelActor = findMainActor(scriptActorIds[track][channel]);
                                break;
                            default:
                                break;
                        }
                        // pos is a local cursor that starts at the saved offset; the saved offset
                        // is only advanced after the commands, depending on the key frame.
                        int pos = scriptOffsets[track][channel];
                        // targetFrame stays -1 unless a move command sets a target, so no movement
                        // happens for blocks without one.
                        int targetX = 0;
                        int targetY = 0;
                        short targetFrame = -1;
                        // The move command that set the target; the camera step below checks it
                        // against 13.
                        int targetOp = 0;
                        // The key frame is two bytes, low byte first, e.g. 0x2C then 0x01 give 44
                        // + 256 = 300; the next byte is the number of commands.
                        short keyFrame = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        byte commandCount = data[pos++];
                        int command = 0;
                        for (int commandIndex = 0; commandIndex < commandCount; commandIndex++) {
                            // Commands from 100 on are one-shot actions run on their key frame.
                            if ((command = data[pos++] & 0xff) >= 100) {
                                // argStart and argLength let the cursor jump past a fixed argument
                                // length from commandLength, whether or not the command fires this
                                // frame and however many bytes its case reads.
                                int argStart = pos;
                                int argPos = pos;
                                byte[] args = data;
                                int argLength = commandLength(command);
                                // One-shot commands fire only when the frame equals the key frame;
                                // on earlier frames the block is parsed past without effect, and a
                                // block first reached after its key frame skips them.
                                if (frame == keyFrame) {
                                    switch (command) {
                                        case 100:
                                            {
                                                // Node id then tile id; the node's rectangle is
                                                // filled with the tile, and an id with no node does
                                                // nothing.
                                                short nodeId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short tile = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                int nodeIndex;
                                                if ((nodeIndex = Sprite.findZone(nodeId)) != -1) {
                                                    Sprite.loadZone(nodeIndex);
                                                    // Sprite.zoneRect is turned from x, y, width, height into
                                                    // corner form, e.g. x 16 and width 32 give a right
                                                    // edge of 48, before it is used as a region.
                                                    Sprite.zoneRect[2] = (short) (Sprite.zoneRect[0] + Sprite.zoneRect[2]);
                                                    Sprite.zoneRect[3] = (short) (Sprite.zoneRect[1] + Sprite.zoneRect[3]);
                                                    fillTileRegion(tile, -1, Sprite.zoneRect);
                                                }
                                                break;
                                            }
                                        case 101:
                                            {
                                                short actorId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                int flagBits;
                                                // A flag value of exactly 16 also gets bit 0x80000;
                                                // any other value is used unchanged.
                                                if ((flagBits = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8)))
                                                        == 16) {
                                                    flagBits |= 0x80000;
                                                }
                                                Sprite target;
                                                // A cached live actor takes the extra flags; the
                                                // state byte is updated even when none is found.
                                                if ((target = findMainActor(actorId)) != null) {
                                                    target.flags |= flagBits;
                                                }
                                                // For ids below 9999, bits 4 to 7 of the flags
                                                // become set bits in the state byte's low nibble and
                                                // the same bits shifted up are cleared: for
                                                // 16|0x80000, (flags>>4)&0xf is 1, so bit 0x01 is
                                                // set and bit 0x10 cleared.
                                                if (actorId < 9999) {
                                                    int stateIndex = findEntityIndex(actorId);
                                                    int setBits;
                                                    int clearBits = (setBits = flagBits >> 4 & 0xf) << 4;
                                                    entityFlagChanges[stateIndex] |= setBits;
                                                    entityFlagChanges[stateIndex] &= ~clearBits;
                                                }
                                                break;
                                            }
                                        case 102:
                                            {
                                                short dialogId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short duration = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                if (!skippingScripts) {
                                                    // The duration is scaled by 12/1000 with rounding:
                                                    // 1000 gives 12, 40 gives (480+500)/1000 = 0, 42
                                                    // gives 1; the mode is always 2 here.
                                                    openDialog(dialogId, (duration * 12 + 500) / 1000, 2);
                                                }
                                                break;
                                            }
                                        case 103:
                                            {
                                                short commandId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short timer = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                lastCommand = commandId;
                                                // Multiplied by 12, so a timer argument of 5 stores
                                                // 60.
                                                commandTimer = timer * 12;
                                                break;
                                            }
                                        case 104:
                                            {
                                                short actorId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                int flagBits;
                                                if ((flagBits = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8)))
                                                        == 16) {
                                                    flagBits |= 0x80000;
                                                }
                                                // Same rule as command 101, with 16 becoming
                                                // 16|0x80000, but the flags go to removeEntityFlags
                                                // instead of a cached actor and the state byte.
                                                removeEntityFlags(actorId, flagBits);
                                                break;
                                            }
                                        case 105:
                                            {
                                                short actorId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                Sprite target;
                                                if ((target = findMainActor(actorId)) != null) {
                                                    target.stopMotion();
                                                    target.flags |= 0x20000;
                                                }
                                                break;
                                            }
                                        case 106:
                                            {
                                                short actorId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                Sprite target;
                                                // Only a cached actor is stopped; an unknown id is
                                                // ignored.
                                                if ((target = findMainActor(actorId)) != null) {
                                                    target.stopAttached();
                                                    target.flags &= ~0x20000;
                                                }
                                                break;
                                            }
                                        case 107:
                                            {
                                                // Stores the result of indexOfScript for the script id
                                                // in pendingScript, which starts at -1.
                                                pendingScript = indexOfScript((short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8)));
                                                break;
                                            }
                                        case 108:
                                            if (!skippingScripts) {
                                                playSlot((short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8)));
                                            }
                                            break;
                                        case 109:
                                            // Stops the loop by passing -1 and forgets the loop
                                            // id.
                                            stopSound(-1);
                                            musicSlot = -1;
                                            break;
                                        case 110:
                                            {
                                                player.setState((short) ((args[argPos] & 0xff)
                                                        + ((args[argPos + 1] & 0xff) << 8)));
                                                break;
                                            }
                                        case 111:
                                            {
                                                int nodeIndex;
                                                // A known node sets the view to its rectangle in
                                                // corner form; an unknown node id resets the view
                                                // instead.
                                                if ((nodeIndex = Sprite.findZone((short) ((args[argPos] & 0xff)
                                                        + ((args[argPos + 1] & 0xff) << 8)))) != -1) {
                                                    Sprite.loadZone(nodeIndex);
                                                    Sprite.zoneRect[2] = (short) (Sprite.zoneRect[0] + Sprite.zoneRect[2]);
                                                    Sprite.zoneRect[3] = (short) (Sprite.zoneRect[1] + Sprite.zoneRect[3]);
                                                    setViewRect(Sprite.zoneRect[0], Sprite.zoneRect[1], Sprite.zoneRect[2], Sprite.zoneRect[3]);
                                                    break;
                                                }
                                                resetView();
                                                break;
                                            }
                                        case 112:
                                            {
                                                short nodeId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short flagValue = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                // The node's rectangle is turned into corners, then
                                                // every overlapping region gets the value cast to a
                                                // byte, so only its low 8 bits are kept, e.g. 300
                                                // becomes 44.
                                                Sprite.loadZone(Sprite.findZone(nodeId));
                                                Sprite.zoneRect[2] = (short) (Sprite.zoneRect[0] + Sprite.zoneRect[2]);
                                                Sprite.zoneRect[3] = (short) (Sprite.zoneRect[1] + Sprite.zoneRect[3]);
                                                for (int region = 0; region < zoneBounds.length; region++) {
                                                    if (Sprite.intersects(Sprite.zoneRect, zoneBounds[region])) {
                                                        zoneStates[region] = (byte) flagValue;
                                                    }
                                                }
                                                break;
                                            }
                                        case 113:
                                            {
                                                short actorId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short jumpValue = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                Sprite target;
                                                if ((target = findMainActor(actorId)) != null) {
                                                    // The jump value goes to a cached actor only; an
                                                    // unknown id is ignored.
                                                    target.startHighJump(jumpValue);
                                                }
                                                break;
                                            }
                                        case 115:
                                            {
                                                short dialogId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short duration = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short mode = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                if (!skippingScripts) {
                                                    // Same rounding as command 102, but the mode comes
                                                    // from a third script argument.
                                                    openDialog(dialogId, (duration * 12 + 500) / 1000, mode);
                                                }
                                                break;
                                            }
                                        case 116:
                                            if (!skippingScripts) {
                                                short waitMode = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                // Both state arguments are read only when not
                                                // skipping, which is harmless because the cursor is
                                                // reset from argLength afterwards.
                                                setWaitMode(waitMode, (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8)));
                                            }
                                            break;
                                        case 117:
                                            {
                                                short timerAction = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                // Timers are set even while skipping.
                                                setTimer(timerAction, (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8)));
                                                break;
                                            }
                                        case 118:
                                            {
                                                short cameraMode;
                                                // Mode 0 forces a single camera update now; any
                                                // other mode sets scriptFlags bit 2 so the camera is
                                                // updated every tick at the top of this method, and
                                                // mode 2 also calls setWaitMode(2, 0).
                                                if ((cameraMode = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8)))
                                                        == 0) {
                                                    boolean savedCameraDisabled = cameraDisabled;
                                                    cameraDisabled = false;
                                                    updateCamera(false);
                                                    cameraDisabled = savedCameraDisabled;
                                                    break;
                                                }
                                                scriptFlags |= 2;
                                                if (cameraMode == 2) {
                                                    setWaitMode(2, 0);
                                                }
                                                break;
                                            }
                                        case 119:
                                            {
                                                player = getEntity((short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8)));
                                                break;
                                            }
                                        case 120:
                                            {
                                                short actorId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short scale = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                short ticks = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                if (!skippingScripts) {
                                                    // While skipping, the scale change still happens, but
                                                    // at once (a duration of 0).
                                                    startResize(findMainActor(actorId), scale, ticks);
                                                    break;
                                                }
                                                startResize(findMainActor(actorId), scale, 0);
                                                break;
                                            }
                                        case 121:
                                            {
                                                // Stores the script's icon id; arrowTargetId is -1 until a
                                                // script sets it.
                                                arrowTargetId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                break;
                                            }
                                        case 122:
                                            if (!skippingScripts) {
                                                clearScreen = true;
                                            }
                                            break;
                                        case 123:
                                            // The target point is written to Sprite's static fields
                                            // before the player's action is set to 33.
                                            Sprite.lowTextId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            Sprite.highTextId = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                            player.setState(33);
                                            break;
                                        case 124:
                                            {
                                                // The amount is drained with a fixed second argument
                                                // of 30 even while skipping; only the sound on slot
                                                // 28 is dropped.
                                                Sprite.applyDamage((short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8)), 30);
                                                if (!skippingScripts) {
                                                    playSlot(28);
                                                }
                                                break;
                                            }
                                        case 125:
                                            // Resets the player's event and starts checkpointTimer at
                                            // 48.
                                            player.setCheckpoint();
                                            checkpointTimer = 48;
                                            break;
                                        case 126:
                                            if (!skippingScripts) {
                                                short value = (short) ((args[argPos] & 0xff) + ((args[argPos + 1] & 0xff) << 8));
                                                cameraTarget = value;
                                            }
                                            break;
                                        case 127:
                                            player.setState(34);
                                            break;
                                        case 128:
                                            // Marks the palette as swapped and switches the first
                                            // UI sheet to palette 2.
                                            fullRepaint = true;
                                            imageCache[0].setActivePalette(2);
                                            break;
                                        case 129:
                                            // Locks the map and rewinds particleStage to 0; the end
                                            // of wait mode 5 unlocks it.
                                            fireworksActive = true;
                                            particleStage = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Always resumes right after the fixed-length arguments, whatever
                                // the case read.
                                pos = argStart + argLength;
                            } else {
                                // Set to 1 only by actor events, so a failed actor lookup is not
                                // mistaken for a global event.
                                int hasTarget = 0;
                                switch (command) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41:
                                        {
                                            // Move target; -1 keeps the current coordinate.
                                            int x = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            int y = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            // A coordinate of -1 is replaced by the channel
                                            // actor's current position, or by the camera position
                                            // when the channel has no actor.
                                            int useCurrentX = x == -1 ? 1 : 0;
                                            int useCurrentY = y == -1 ? 1 : 0;
                                            if (useCurrentX != 0) {
                                                if (channelActor != null) {
                                                    x = channelActor.x;
                                                } else {
                                                    x = cameraX;
                                                }
                                            }
                                            if (useCurrentY != 0) {
                                                if (channelActor != null) {
                                                    y = channelActor.y;
                                                } else {
                                                    y = cameraY;
                                                }
                                            }
                                            // The target is taken only while the key frame is
                                            // current or still ahead; a later move in the same
                                            // block overwrites an earlier one, so the last move
                                            // read wins.
                                            if (frame <= keyFrame) {
                                                targetX = x;
                                                targetY = y;
                                                // Command 11 shifts explicit coordinates by 88 and
                                                // 97, the same amounts used as the lower camera
                                                // bounds: x 100 gives a target of 188, while a -1
                                                // coordinate keeps the current value unshifted.
                                                if (command == 11) {
                                                    if (useCurrentX == 0) {
                                                        targetX += 88;
                                                    }
                                                    if (useCurrentY == 0) {
                                                        targetY += 97;
                                                    }
                                                }
                                                targetFrame = keyFrame;
                                                targetOp = command;
                                            }
                                            // continue goes straight to the next command, so moves
                                            // never reach the event dispatch below.
                                            continue;
                                        }
                                    case 13:
                                        {
                                            // Move target relative to another actor of the track.
                                            short actorSlot = (short) (data[pos++] & 0xff);
                                            short offsetX = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            short offsetY = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            if (frame <= keyFrame) {
                                                Sprite anchor;
                                                // The anchor is the actor of another channel in the
                                                // same track, picked by the slot byte; the target is
                                                // its position plus the signed offsets, e.g. an
                                                // anchor at x 50 with offset -10 gives 40.
                                                int baseX = (anchor = findMainActor(scriptActorIds[track][actorSlot])).x;
                                                int baseY = anchor.y;
                                                targetX = baseX + offsetX;
                                                targetY = baseY + offsetY;
                                                targetFrame = keyFrame;
                                                targetOp = command;
                                            }
                                            continue;
                                        }
                                    case 22:
                                    case 32:
                                    case 42:
                                        // Sequence and flip commands apply only once the key frame
                                        // is reached, which is the pass that also moves the offset
                                        // past the block.
                                        if (keyFrame <= frame) {
                                            channelActor.setAnimation(data[pos]);
                                        }
                                        // The byte is used up on every pass, even while waiting,
                                        // so the cursor stays aligned with the next command.
                                        pos++;
                                        continue;
                                    case 23:
                                    case 43:
                                        if (keyFrame <= frame) {
                                            int flagBits;
                                            // When the value built from the four bytes has 0x10000
                                            // set, the actor is flipped; otherwise 0x800000 clears
                                            // actor flag 0x80.
                                            if (((flagBits = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                                    + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24))
                                                    & 0x10000) != 0) {
                                                channelActor.setFacingLeft(true);
                                            } else if ((flagBits & 0x800000) != 0) {
                                                channelActor.flags &= ~0x80;
                                            }
                                        }
                                        // All four flag bytes are always skipped, whether or not
                                        // the key frame has been reached.
                                        pos += 4;
                                        continue;
                                    case 24:
                                    case 44:
                                        if (keyFrame <= frame) {
                                            int flagBits;
                                            if (((flagBits = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                                    + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24))
                                                    & 0x10000) != 0) {
                                                // Mirror of commands 23 and 43: 0x10000 unflips the
                                                // actor, otherwise 0x800000 sets flag 0x80.
                                                channelActor.setFacingLeft(false);
                                            } else if ((flagBits & 0x800000) != 0) {
                                                channelActor.flags |= 0x80;
                                            }
                                        }
                                        pos += 4;
                                        continue;
                                    case 34:
                                    case 35:
                                    case 36:
                                        {
                                            // The actor id comes before the event arguments; a
                                            // failed lookup still sets hasTarget, so the event is
                                            // dropped instead of running as a global event.
                                            short actorId = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                            pos += 2;
                                            eventActor = findMainActor(actorId);
                                            hasTarget = 1;
                                            break;
                                        }
                                    case 37:
                                    case 38:
                                    case 39:
                                        // Global events have no actor id and go straight to the
                                        // argument reading below.
                                        break;
                                    default:
                                        // Other opcodes below 100 carry no arguments here; only
                                        // the opcode byte is used up.
                                        continue;
                                }
                                // Events 34..39 carry one to three arguments.
                                int argCount = (command - 34) % 3 + 1;
                                // (command-34)%3+1 maps 34 and 37 to one argument, 35 and 38 to
                                // two, 36 and 39 to three; arguments that are not read stay -1.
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
                                // Arguments are read on every pass to keep the cursor aligned, but
                                // the event fires only on the exact key frame; eventActor is
                                // cleared either way, so it never leaks into a later command.
                                if (eventActor != null) {
                                    if (keyFrame == frame) {
                                        eventActor.runCommand(arg1, arg2, arg3, argCount);
                                    }
                                    eventActor = null;
                                } else if (hasTarget == 0 && keyFrame == frame) {
                                    if (argCount == 1) {
                                        switch (arg1) {
                                            case 0:
                                                resetView();
                                                break;
                                            case 1:
                                                fadeTarget = 28;
                                                break;
                                            case 2:
                                                lockedInput = false;
                                                fadeTarget = 0;
                                                break;
                                            case 3:
                                                // Resets the camera mode first, then sets cutscene.
                                                resetCameraMode();
                                                cutscene = true;
                                                break;
                                            case 4:
                                                lockedInput = true;
                                                break;
                                            case 5:
                                                lockedInput = false;
                                                break;
                                            case 6:
                                                Sprite.lockKeys(Integer.MAX_VALUE);
                                                break;
                                            case 7:
                                                Sprite.unlockKeys(Integer.MAX_VALUE);
                                                break;
                                            case 8:
                                                resetPlayer();
                                                break;
                                            case 9:
                                                {
                                                    // Forces one camera update with cameraDisabled
                                                    // cleared and then restores the flag, as command 118
                                                    // mode 0 does.
                                                    boolean savedCameraDisabled = cameraDisabled;
                                                    cameraDisabled = false;
                                                    updateCamera(false);
                                                    cameraDisabled = savedCameraDisabled;
                                                    break;
                                                }
                                            case 10:
                                                freezePlayer();
                                                break;
                                            case 11:
                                                playSlot(23);
                                                break;
                                            case 13:
                                                // Only a player whose kind is not 0 has motion[0]
                                                // zeroed and its action set to 28.
                                                if (player.type != 0) {
                                                    Sprite.actionParams[0] = 0;
                                                    player.setState(28);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (argCount == 2) {
                                        switch (arg1) {
                                            case 0:
                                                fadeTarget = 110;
                                                break;
                                            case 1:
                                                closeDialog();
                                                fadeTarget = 0;
                                                break;
                                            case 2:
                                                // Only values 0 to 10 are accepted; 11 or -1 leave
                                                // pendingLevel as it was.
                                                if (arg2 >= 0 && arg2 < 11) {
                                                    pendingLevel = arg2;
                                                }
                                                break;
                                            case 3:
                                                // The second argument becomes the held value and the
                                                // hold is switched on; event 4 switches it off.
                                                cameraStep = arg2;
                                                verticalScroll = true;
                                                break;
                                            case 4:
                                                verticalScroll = false;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (argCount == 3) {
                                        switch (arg1) {
                                            case 0:
                                                {
                                                    // The second and third arguments become the
                                                    // camera's fixed step per frame (cameraFlags bit
                                                    // 0x40), then cameraFlags is 74 and player flag
                                                    // 0x200 is set.
                                                    setScrollStep(arg2, arg3);
                                                    cameraFlags = 74;
                                                    player.flags |= 0x200;
                                                    break;
                                                }
                                            case 1:
                                                {
                                                    // Blocks Sprite, resets the scale and scrolls the
                                                    // camera right by 6 per frame, with the same
                                                    // cameraFlags and flag changes as event 0.
                                                    Sprite.retreating = true;
                                                    Sprite.clearInput();
                                                    setScrollStep(6, 0);
                                                    cameraFlags = 74;
                                                    player.flags |= 0x200;
                                                    break;
                                                }
                                            case 2:
                                                // Remembers the index for the second argument, then
                                                // plays slot 17.
                                                pendingSlot = indexOfScript(arg2);
                                                playSlot(17);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                        // The saved offset moves past the block only once its key frame is reached
                        // or passed; before that the same block is read again next frame, which is
                        // what lets moves step gradually. A block with key frame 10 first read at
                        // frame 7 is read again at 8, 9 and 10, then left behind.
                        if (keyFrame == frame) {
                            scriptOffsets[track][channel] = pos;
                        } else if (keyFrame < frame) {
                            scriptOffsets[track][channel] = pos;
                        }
                        // Checked after the offset update, so a channel whose last block was
                        // consumed this frame already counts as used up.
                        if (scriptOffsets[track][channel] < data.length - 2) {
                            finished = 0;
                        }
                        // Step the camera or the channel's actor towards the pending target.
                        if (targetFrame >= 0) {
                            // Camera channels move the camera only while bit 2 of scriptFlags is
                            // clear; with it set, the per-tick update at the top of this method
                            // drives the camera instead.
                            if (channelType == 1 && (scriptFlags & 2) == 0) {
                                // If the target was set by opcode 13, the camera jumps straight
                                // to the clamped target instead of stepping.
                                if (targetOp == 13) {
                                    cameraX = clamp(targetX, 88, mapWidth - 88);
                                    cameraY = clamp(targetY, 97, mapHeight - 97);
                                } else {
                                    // Otherwise each frame covers an equal share of the remaining
                                    // distance: camera at 100, target 200, key frame 10 and frame
                                    // 6 give a divisor of 5 and a step of 20. On the key frame the
                                    // divisor is 1, so it lands exactly unless clamped, and
                                    // integer division truncates the earlier steps.
                                    int stepX = (targetX - cameraX) / (targetFrame - frame + 1);
                                    int stepY = (targetY - cameraY) / (targetFrame - frame + 1);
                                    cameraX = clamp(cameraX + stepX, 88, mapWidth - 88);
                                    cameraY = clamp(cameraY + stepY, 97, mapHeight - 97);
                                }
                            } else if (channelActor != null) {
                                // Actors use the same formula, but the steps are shifted left by 8
                                // before move, so a step of 20 is passed as 5120; updateVisibility runs
                                // after every step.
                                int stepX = (targetX - channelActor.x) / (targetFrame - frame + 1);
                                channelActor.setVelocity(stepX << 8, (targetY - channelActor.y) / (targetFrame - frame + 1) << 8);
                                channelActor.updateVisibility();
                                // The player's facing follows the sign of the horizontal step, and
                                // a zero step keeps the current facing.
                                if (channelActor == player) {
                                    if (stepX < 0) {
                                        channelActor.setFacingLeft(true);
                                    } else if (stepX > 0) {
                                        channelActor.setFacingLeft(false);
                                    }
                                }
                            }
                        }
                    }
                }
                // Releases the track's slot once no channel has data left.
                if (finished != 0) {
                    stopScript(track);
                }
            }
        }
    }

/*
 * Game state and helper routines are kept in static fields shared by all methods. Resources are
 * read from a chunked archive: loadResource reads the header, seekResource picks the chunk holding
 * an item and positions the stream, and readBytes returns the item's bytes. Tile queries, a
 * 266-byte save record in the record store, fixed-point trigonometry, square roots, interpolation,
 * segment intersection and a seeded random generator complete the set. loadResource must run
 * before any seek or read, and saveData must be loaded before the save accessors are used.
 * Every field is static, so all methods read and write one shared state regardless of which
 * instance calls them.
 */

    static void resetCameraMode() {
        setScrollStep(0, 0);
        Game.cameraFlags = 9;
        // Clearing 0x200 here means every caller of resetCameraMode also drops that player flag.
        Game.player.flags &= ~0x200;
    }

    static void resetPlayer() {
        Sprite.retreating = false;
        Game.player.setState(0);
        resetCameraMode();
        Game.player.flags &= ~0x200;
        Sprite.addGlobalEvents(32);
    }

    /**
     * The player mode becomes 13 while the pause flag is set; otherwise it becomes 0 unless
     * Sprite.playerState is 2, 3 or 34, in which case the mode is left as it was.
     */
    static void freezePlayer() {
        if (Sprite.inWater) {
            Game.player.setState(13);
        }
        else if (Sprite.playerState != 2 && Sprite.playerState != 3 && Sprite.playerState != 34) {
            Game.player.setState(0);
        }
        setWaitMode(6, 0);
        Game.player.releaseRider();
        // Bit 0 of scriptFlags is set after the switch to state 6, which has no timed transition.
        Game.scriptFlags |= 0x1;
    }

    static void restorePendingSlot() {
        // pendingSlot is not cleared here, so a second call replays the same slot again.
        if (Game.pendingSlot != -1) {
            stopSound(-1);
            Game.musicSlot = -1;
            playSlot(11);
            rewindScript(Game.pendingSlot);
            startScript(Game.pendingSlot);
        }
    }

    private static void setWaitMode(final int waitMode, final int millis) {
        // scriptsPaused is raised on every state change, not only on timed ones.
        Game.scriptsPaused = true;
        Game.waitMode = waitMode;
        if (waitMode == 3) {
            // milliseconds to frames, rounded
            Game.waitTicks = (millis * 12 + 500) / 1000;
        }
    }

    /**
     * Opcodes start at 100, so opcode 100 reads commandArgLengths[0]; anything below 100 is out of range.
     */
    private static int commandLength(int opcode) {
        opcode -= 100;
        return Game.commandArgLengths[opcode];
    }

    static void startResize(Sprite actor, final int scale, final int duration) {
        if (Game.movers == null) {
            Game.movers = new Sprite[5];
        }
        if (actor == null) {
            return;
        }
        // A zero duration applies the new scale at once instead of taking an animation slot.
        if (duration == 0) {
            actor.scale = scale;
            actor.resize(actor.getWidth(), actor.getHeight());
            return;
        }
        if (actor == Game.player && actor.scale != scale) {
            // Sound 36 plays when the player's scale is shrinking and 38 when it grows.
            playSlot((actor.scale > scale) ? 36 : 38);
            actor.addEffect(getSheet(15, 2), 0, 0, actor.x, actor.y, 10, 12623872);
        }
        int i = 0;
        int freeSlot = -1;
        // The first slot with a negative duration is taken, so at least one free slot must exist.
        while (i < 5) {
            if (Game.moverDuration[i] < 0) {
                freeSlot = i;
                break;
            }
            ++i;
        }
        final int freeAnim2 = freeSlot;
        Game.movers[freeAnim2] = actor;
        Game.moverStartSize[freeAnim2] = actor.scale;
        Game.moverTargetSize[freeAnim2] = scale;
        Game.moverProgress[freeAnim2] = 0;
        Game.moverDuration[freeAnim2] = duration;
        // Sizes are stored as they would be at scale 100, for example a width of 50 at scale 200
        // is stored as 25; the scale must not be zero.
        Game.moverStartX[freeAnim2] = actor.getWidth() * 100 / actor.scale;
        Game.moverStartY[freeAnim2] = actor.getHeight() * 100 / actor.scale;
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
        Game.resourceStream = Game.class.getResourceAsStream(Game.resourceName);
        Game.streamPosition = 0;
        // The header is little-endian: a 2-byte total item count, a 2-byte chunk count, then one
        // 2-byte first item id per chunk.
        Game.resourceItemCount = (short)readShort();
        Game.chunkStarts = new short[Game.chunkCount = (short)readShort()];
        for (int i = 0; i < Game.chunkCount; ++i) {
            Game.chunkStarts[i] = (short)readShort();
        }
        Game.chunkIndex = 0;
        // Chunk 0 follows the header in the base resource, so its offset table is read straight
        // away.
        readChunk();
    }

    private static void readChunk() {
        int chunkSize;
        // The last chunk runs to the total item count, for example starts {0, 40} with 100 items
        // give 40 items in chunk 0 and 60 in chunk 1.
        if (Game.chunkIndex == Game.chunkCount - 1) {
            chunkSize = Game.resourceItemCount - Game.chunkStarts[Game.chunkIndex];
        }
        else {
            chunkSize = Game.chunkStarts[Game.chunkIndex + 1] - Game.chunkStarts[Game.chunkIndex];
        }
        // One extra entry marks the end of the last item, so each item's length is the difference
        // of two neighbouring offsets.
        Game.itemOffsets = new int[chunkSize + 1];
        for (int i = 0; i < chunkSize + 1; ++i) {
            Game.itemOffsets[i] = ((readByte() & 0xFF) | (readByte() & 0xFF) << 8 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24);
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
            Game.streamPosition = 0;
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static int seekResource(int id) {
        int chunk = Game.chunkCount - 1;
        // The search finds the last chunk whose first id is at or below the requested id, for
        // example starts {0, 40} and id 45 select chunk 1.
        while (chunk >= 0 && Game.chunkStarts[chunk] > id) {
            --chunk;
        }
        if (Game.chunkIndex != chunk) {
            Game.chunkIndex = chunk;
            closeStream();
            // Chunk 0 lives in the base resource after the header, while chunk k lives in a
            // resource named with a dot and k appended.
            if (Game.chunkIndex == 0) {
                Game.resourceStream = Game.class.getResourceAsStream(Game.resourceName);
                // skip the header: total size, chunk count and chunk starts
                skipTo(4 + (Game.chunkCount << 1));
            }
            else {
                Game.resourceStream = Game.class.getResourceAsStream(Game.resourceName + "." + Game.chunkIndex);
            }
            readChunk();
        }
        else if (Game.resourceStream == null) {
            if (Game.chunkIndex == 0) {
                Game.resourceStream = Game.class.getResourceAsStream(Game.resourceName);
            }
            else {
                Game.resourceStream = Game.class.getResourceAsStream(Game.resourceName + "." + Game.chunkIndex);
            }
        }
        // The id becomes an index local to the chunk, for example id 45 in a chunk starting at 40
        // becomes 5.
        id -= Game.chunkStarts[Game.chunkIndex];
        final int startOffset = Game.itemOffsets[id];
        final int length = Game.itemOffsets[id + 1] - Game.itemOffsets[id] - 1;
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
        if (Game.streamPosition == offset) {
            return;
        }
        int delta = offset;
        // Streams only move forward, so seeking backwards reopens the current chunk's resource and
        // skips from byte 0 to the absolute offset.
        if (Game.streamPosition > offset) {
            closeStream();
            if (Game.chunkIndex == 0) {
                Game.resourceStream = Game.class.getResourceAsStream(Game.resourceName);
            }
            else {
                Game.resourceStream = Game.class.getResourceAsStream(Game.resourceName + "." + Game.chunkIndex);
            }
        }
        else {
            // Moving forward needs only the distance from the current position.
            delta -= Game.streamPosition;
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
                ++Game.streamPosition;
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
            Game.streamPosition += n;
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
        if (y >= Game.mapRows) {
            // Below the map the first 48 rows still return -1 and deeper rows return 6, for
            // example with a height of 20, row 60 gives -1 and row 70 gives 6.
            if (y - Game.mapRows > 48) {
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
            if ((value = Game.collisionTiles[x + y * Game.mapCols]) == -1) {
                // An empty cell (-1) returns 6 when flag bit 1 is set and -1 otherwise.
                if ((flags & 0x2) != 0x0) {
                    return 6;
                }
                return -1;
            }
            else {
                // Game.tileFlipped records bit 15 of the cell only on this path, so after other returns
                // it holds an earlier value; the tile id is the low 14 bits.
                Game.tileFlipped = ((value & 0x8000) != 0x0);
                return value & 0x3FFF;
            }
        }
    }

    public static boolean hasTileFlag(final int x, final int y) {
        if (x < 0 || x >= Game.mapCols || y >= Game.mapRows || y < 0) {
            return false;
        }
        final short value;
        // A cell with bit 15 set is a negative short, so it never counts as flagged here even with
        // 0x4000 set.
        if ((value = Game.collisionTiles[x + y * Game.mapCols]) <= 0 || (value & 0x4000) == 0x0) {
            return false;
        }
        return true;
    }

    public static boolean saveRecord() {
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
            return true;
        }
        catch (final Exception ex) {
            return false;
        }
    }

    private static void loadRecord() {
        try {
            final RecordStore store = RecordStore.openRecordStore("ShrekParty", true);
            // An empty store creates defaults through initSave, which saves and, once the save has
            // landed, calls loadRecord again, so this branch runs at most once per load.
            if (store.getNumRecords() <= 0) {
                store.closeRecordStore();
                initSave(true);
                return;
            }
            Game.saveData = new byte[266];
            store.getRecord(1, Game.saveData, 0);
            store.closeRecordStore();
        }
        catch (final Exception ex) {
            // A store that cannot be opened or read starts from the defaults.
            initSave(true);
            return;
        }
        Game.unlockAllOn = (Game.saveData[1] != 0);
        Game.vibrationOn = (Game.saveData[3] != 0);
        Game.introPlayed = (Game.saveData[193] != 0);
        // The value at 194 is read big-endian from four bytes.
        Game.savedProgress = readSaveInt(194);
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
        // Every slot from 1 to 3 gets the same starting fields; the level cap of -1 is stored as
        // the byte 0xFF.
        for (int slot = 1; slot <= 3; ++slot) {
            setSavedMaxHealth(6, slot);
            setSavedLives(2, slot);
            setSaveLevelCap(-1, slot);
            Game.saveData[192] &= (byte)~(1 << slot);
            setBonusLevelDone(0, slot);
            setSavedPieces(0, slot);
        }
        Game.saveData[191] = 2;
        Game.saveData[1] = 1;
        Game.saveData[192] = 0;
        // Level 0 (byte 199) is unlocked for slots 1 and 2: bits 1 and 2.
        for (int slot = 1; slot <= 2; ++slot) {
            unlockLevel(0, slot);
        }
        if (!fresh) {
            Game.saveData[3] = keptByte3;
            Game.saveData[2] = keptByte2;
        }
        if (saveRecord()) {
            loadRecord();
        }
    }

    private static void writeSettings() {
        Game.saveData[1] = (byte)(Game.unlockAllOn ? 1 : 0);
        Game.saveData[3] = (byte)(Game.vibrationOn ? 1 : 0);
        saveRecord();
    }

    // each of the three save slots takes 62 bytes
    private static void setSavedMaxHealth(final int val, final int slot) {
        Game.saveData[5 + (slot - 1) * 62] = (byte)val;
    }

    private static void setSavedLives(final int val, final int slot) {
        Game.saveData[6 + (slot - 1) * 62] = (byte)val;
    }

    /**
     * Bytes 8 and 9 of a slot form a big-endian 16-bit value.
     */
    private static int getSavedPieces(final int slot) {
        return ((Game.saveData[8 + (slot - 1) * 62] & 0xFF) << 8) + (Game.saveData[9 + (slot - 1) * 62] & 0xFF);
    }

    public static void setSavedPieces(final int val, final int slot) {
        Game.saveData[8 + (slot - 1) * 62] = (byte)(val >> 8);
        Game.saveData[9 + (slot - 1) * 62] = (byte)val;
    }

    private static int getBestScore(final int level, final int slot) {
        // Values are spaced 5 bytes apart from byte 12 of the slot, for example level 0 in slot 2
        // reads bytes 74 to 77.
        return readSaveInt(level * 5 + 11 + 1 + (slot - 1) * 62);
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

    private static boolean isLevelUnlocked(final int level, final int slot) {
        // Bit flags start at byte 199, so the first argument picks the byte and the second the bit
        // within it.
        if ((Game.saveData[level + 199] & 1 << slot) != 0x0) {
            return true;
        }
        return false;
    }

    private static boolean isSlotCompleted(final int slot) {
        if ((Game.saveData[192] & 1 << slot) != 0x0) {
            return true;
        }
        return false;
    }

    private static int highestUnlockedLevel() {
        // Bytes 209 down to 200 are scanned for the bit chosen by byte 191, and the first index
        // found is returned; byte 199 is never checked, so -1 means none of 1 to 10 matched.
        for (int slot = Game.saveData[191], level = 10; level > 0; --level) {
            if (isLevelUnlocked(level, slot)) {
                return level;
            }
        }
        return -1;
    }

    private static void unlockLevel(final int level, final int slot) {
        Game.saveData[level + 199] |= (byte)(1 << slot);
    }

    private static void setSavedSlot(final int slot) {
        Game.saveData[191] = (byte)slot;
    }

    private static void setSaveLevelCap(int val, final int slot) {
        // Values of 11 or more are stored as 10.
        if (val >= 11) {
            val = 10;
        }
        Game.saveData[10 + (slot - 1) * 62] = (byte)val;
    }

    private static void setBonusLevelDone(final int val, final int slot) {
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
        // The same method with a start of 2 to the 30th covers all non-negative ints, for example
        // 17 gives 4.
        for (int bit = 1073741824; bit != 0; bit >>= 2) {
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
        int absY = (y >= 0) ? y : (-y);
        int absX = (x >= 0) ? x : (-x);
        int ans = 0;
        if (absY == 0 && absX == 0) {
            return 0;
        }
        // The smaller component is divided by the larger, so the ratio always falls within the
        // table's 0 to 45 degree range.
        int quo = (absY > absX) ? ((absX << 14) / absY) : ((absY << 14) / absX);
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
        if (absX > absY) {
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

    private static int lerpColor(final int a, final int b, final long x, final long xa, final long xb) {
        // Each 8-bit channel is blended separately from a at 0 to b at xb, for example halfway
        // from 0xFF000000 to 0 gives 0x7F000000.
        return (0xFF & lerp(0xFF & a >> 24, 0xFF & b >> 24, x, 0L, xb)) << 24 | (0xFF & lerp(0xFF & a >> 16, 0xFF & b >> 16, x, 0L, xb)) << 16 | (0xFF & lerp(0xFF & a >> 8, 0xFF & b >> 8, x, 0L, xb)) << 8 | (0xFF & lerp(0xFF & a, 0xFF & b, x, 0L, xb));
    }

    static int blendLevels(final int p0, final int p1, final int p2, final int t, final int tStart, final int tEnd) {
        // Nested interpolation makes a quadratic curve from p0 through control p1 to 140 as t runs
        // from 36 down to 18.
        return lerp(lerp(p0, p1, t, 36, 18), lerp(p1, 140, t, 36, 18), t, 36, 18);
    }

    private static boolean segmentsIntersect(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4) {
        final long dx1 = x2 - x1;
        final long dy1 = y2 - y1;
        final long dx2 = x4 - x3;
        final long dy2 = y4 - y3;
        // crossU over crossDen is the position along the first segment and crossV over crossDen
        // the position along the second; a zero crossDen means the segments are parallel.
        Game.crossU = dy2 * (x1 - x3) - dx2 * (y1 - y3);
        Game.crossV = dy1 * (x1 - x3) - dx1 * (y1 - y3);
        if ((Game.crossDen = dx2 * dy1 - dx1 * dy2) != 0L
                && (0L <= Game.crossU && Game.crossU <= Game.crossDen || Game.crossDen <= Game.crossU && Game.crossU <= 0L)
                && (0L <= Game.crossV && Game.crossV <= Game.crossDen || Game.crossDen <= Game.crossV && Game.crossV <= 0L)) {
            // For (0,0)-(10,0) against (5,-5)-(5,5), crossU is -50 and crossDen is -100, so the
            // hit point is (5, 0).
            Game.probeX = lerp(x1, x2, Game.crossU, 0L, Game.crossDen);
            Game.probeY = lerp(y1, y2, Game.crossU, 0L, Game.crossDen);
            return true;
        }
        return false;
    }

    private static boolean segmentHitsRect(final int x1, final int y1, final int x2, final int y2, final short[] rect) {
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

    private static int keyBit(int keyCode) {
        // The sign is ignored, so -1 and 1 map to the same bit.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            // Key codes 48 to 57, the digit keys of Canvas, map to bits 0 to 9; 35 and 42 map to
            // bits 10 and 11, and 1 to 7 map to bits 12 to 18.
            case Canvas.KEY_NUM0: {
                return 1;
            }
            case Canvas.KEY_NUM1: {
                return 2;
            }
            case Canvas.KEY_NUM2: {
                return 4;
            }
            case Canvas.KEY_NUM3: {
                return 8;
            }
            case Canvas.KEY_NUM4: {
                return 16;
            }
            case Canvas.KEY_NUM5: {
                return 32;
            }
            case Canvas.KEY_NUM6: {
                return 64;
            }
            case Canvas.KEY_NUM7: {
                return 128;
            }
            case Canvas.KEY_NUM8: {
                return 256;
            }
            case Canvas.KEY_NUM9: {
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
            case Canvas.KEY_POUND: {
                return 1024;
            }
            case Canvas.KEY_STAR: {
                return 2048;
            }
            // An unknown code gives 0, so it sets and tests no bit.
            default: {
                return 0;
            }
        }
    }

/*
 * Keeps the game's static input, sound and resource state on a Canvas. Key events set bit masks
 * that the query methods read, and updateCombo matches held keys against fixed sequences to toggle
 * flags. Sounds are read as bytes and turned into prefetched Players, which a Hashtable finds by
 * id; playSlot and stopSound only set command codes for one channel, and updateChannels later
 * turns those codes into PlayerQueue requests. loadResources must run for a type before the tables
 * it fills are used, since it reads them from a resource stream in a fixed order.
 */

/**
 * All masks are cleared first, so only the newest key counts as held, tapped and down; pressing a
 * second key while one is held replaces the first.
 */
protected final void keyPressed(int keyCode) {
clearKeys();
heldKeys |= keyBit(keyCode);
keysTapped |= heldKeys;
keysDownFrame |= heldKeys;
}

// Advances the key sequence matching in comboPatterns by the keys held this frame.
static void updateCombo() {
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
Sprite.startSpin = true;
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

protected final void keyReleased(int keyCode) {
// The key is added to releasedKeys first, and that whole accumulated mask then clears the same
// bits from keysDownFrame, keysTapped and heldKeys; releasedKeys keeps growing until clearKeys
// runs.
keysDownFrame &= ~(releasedKeys |= keyBit(keyCode));
keysTapped &= ~releasedKeys;
heldKeys &= ~releasedKeys;
}

public static boolean isTapped(int mask) {
return ((keysTapped & mask) != 0) ? true : false;
}

public static boolean isHeld(int mask) {
return ((heldKeys & mask) != 0) ? true : false;
}

public static boolean isAnyReleased(int mask) {
return ((releasedKeys & mask) != 0) ? true : false;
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

/**
 * Searches soundTypeCodes for the code, and the index found picks the mime type at the same
 * position; a code with no match returns an empty string.
 */
private static String soundMimeType(byte code) {
int idx;
for (idx = 0; idx < soundTypeCodes.length && soundTypeCodes[idx] != code; ++idx) {
}
return idx < soundTypeCodes.length ? mimeTypes[idx] : "";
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
loadedSoundIds[free] = id;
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
Integer index;
if ((index = (Integer) (playerIndexById.get(key))) == null) {
return -1;
}
return index.intValue();
}

/**
 * updateChannels acts on command 3 on its next pass.
 */
private static void resetChannel(int c) {
channelPriority[c] = 16;
channelCommand[c] = 3;
}

/**
 * Does nothing unless soundEnabled is true, and a null player leaves channelState unchanged.
 */
private static void startChannel(int c) {
if (!soundEnabled) {
return;
}
int idx = channelSound[c];
activePlayers[c] = loadedPlayers[idx];
if (activePlayers[c] == null) {
return;
}
audioTask.enqueue(activePlayers[c], 3);
channelState[c] = 1;
}

/**
 * Each channel's pending command runs once and is then set to 0, also when it throws.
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
if (!soundEnabled) {
break;
}
idx = channelSound[c];
if (channelSound[c] != idx || channelState[c] != 1) {
startChannel(c);
}
if (channelState[c] == 1 && activePlayers[c] != null) {
// A loop setting of 0 means endless looping through setLoopCount(-1); other values are passed on
// as the loop count.
if (channelLoops[c] == 0) {
activePlayers[c].setLoopCount(-1);
} else {
activePlayers[c].setLoopCount(channelLoops[c]);
}
audioTask.enqueue(activePlayers[c], 2);
channelState[c] = 2;
}
break;
case 1:
startChannel(c);
break;
case 4:
System.out.println("Pause: start channel: " + c);
if (activePlayers[c] != null) {
audioTask.enqueue(activePlayers[c], 3);
channelState[c] = 3;
}
break;
case 3:
if (activePlayers[c] != null) {
audioTask.enqueue(activePlayers[c], 3);
channelState[c] = 1;
}
break;
case 5:
if (activePlayers[c] != null) {
audioTask.enqueue(activePlayers[c], 2);
channelState[c] = 2;
}
break;
}
channelCommand[c] = 0;
}
} catch (Exception err) {
channelCommand[c] = 0;
}
}
}

/**
 * Bits 16 to 31 of each soundSlots entry hold a mask, and the low byte holds a sound id. Entries
 * whose mask shares a bit with flagMask have their id unmapped and their bytes dropped, except
 * entry 0 when flagMask is 4096.
 */
private static void releaseSounds(int flagMask) {
for (int i = 0; i < soundSlots.length; ++i) {
if (soundSlots[i] != -1) {
if (i == 0 && flagMask == 4096) {
continue;
}
int mask = soundSlots[i] >> 16 & 0xffff;
int id = soundSlots[i] & 0xff;
if ((mask & flagMask) != 0) {
if (musicSlot == i) {
musicSlot = -1;
}
try {
if (id == -1 || id < 0) {
continue;
}
Integer key = new Integer(id);
int idx;
if ((idx = findSoundIndex(id)) < 0) {
continue;
}
for (int c = 0; c < 1; ++c) {
if (channelSound[c] == idx) {
channelSound[c] = -1;
}
}
playerIndexById.remove(key);
// Clearing the bytes frees the slot for loadSound's search; its player is closed and dropped.
soundData[idx] = null;
loadedPlayers[idx].close();
loadedPlayers[idx] = null;
} catch (Exception err) {
}
}
}
}
requestedSlot = -1;
}

/**
 * An entry with bit 0x1000 set gets mode 0, which loops endlessly and records musicSlot;
 * otherwise the sound plays once. Example: entry 0x00000305 gives mode 1, priority 3 and sound id
 * 5.
 */
static void playSlot(int slot) {
if (slot < 0 || slot >= soundSlots.length) {
return;
}
if (soundSlots[slot] == -1) {
return;
}
int mode = ((soundSlots[slot] & 0x1000) != 0) ? 0 : 1;
int priority = soundSlots[slot] >> 8 & 0xf;
int id = soundSlots[slot] & 0xff;
try {
int idx = 0;
if (mode == 0) {
musicSlot = slot;
}
if (id >= 0) {
// A player that is not STARTED is dropped, so the channel is treated as idle.
if (activePlayers[idx] != null&&activePlayers[idx].getState() != Player.STARTED) {
activePlayers[idx] = null;
channelState[idx] = 0;
}
int soundIdx;
if ((soundIdx = findSoundIndex(id)) >= 0) {
boolean alreadyPlaying = channelSound[idx] == soundIdx && channelState[idx] == 1;
if (!alreadyPlaying) {
// When the channel is at state 2 with a smaller priority value than the request, the request is
// only recorded in requestedSlot and nothing else changes.
if (channelState[idx] == 2 && channelPriority[idx] < priority) {
requestedSlot = slot;
return;
}
if (idx == 0 && activePlayers[idx] != null) {
audioTask.enqueue(activePlayers[idx], 3);
activePlayers[idx] = null;
}
channelState[idx] = 0;
channelCommand[idx] = 0;
}
// Only the command is set here; the sound starts on the next updateChannels call.
channelCommand[idx] = 2;
channelSound[idx] = soundIdx;
channelPriority[idx] = priority;
channelLoops[idx] = mode;
channelVolume[idx] = 100;
if (!alreadyPlaying) {
channelState[idx] = 0;
}
}
}
requestedSlot = slot;
} catch (Exception err) {
}
}

static void stopSound(int slot) {
try {
if (slot == -1) {
resetChannel(0);
requestedSlot = -1;
} else {
resetChannel(0);
requestedSlot = -1;
}
} catch (Exception err) {
}
}

static void vibrate(int millis) {
try {
if (vibrationOn) {
Display.getDisplay(GloftSHKP.instance).vibrate(500);
}
} catch (Exception e) {
}
}

static void setCameraTarget(int value) {
cameraTarget = value;
}

private static boolean isFlagged(int level) {
return flagTable[level] == 1 ? true : false;
}

static void measureFrame(BitmapFont font, int anim, int frame) {
measureFrame(font, anim, frame, 0);
}

/**
 * Each bound is shifted right by 8, which divides by 256 rounding down, and right and bottom then
 * become width and height. Example: {256, 512, 2816, 3072} becomes {1, 2, 10, 10}.
 */
static void measureFrame(BitmapFont font, int anim, int frame, int flags) {
if (anim >= 0) {
font.computeAnimFrameBounds(clipBounds, anim, frame, 0, 0, flags, 0, 0);
} else {
font.computeBounds(clipBounds, frame, 0, 0, flags, 0, 0);
}
for (int i = 0; i < 4; ++i) {
clipBounds[i] >>= 8;
}
clipBounds[2] -= clipBounds[0];
clipBounds[3] -= clipBounds[1];
}

/**
 * Returns value limited to the range min to max. If min exceeds max, values below min become min
 * and all others become max.
 */
static int clamp(int value, int min, int max) {
if (value < min) {
value = min;
} else if (value > max) {
value = max;
}
return value;
}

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

// Key sequences recognised by updateCombo().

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
tableStream =
new DataInputStream(Game.class.getResourceAsStream("/a1"));
Sprite.stateAnims = readIntArray();
Sprite.enemyAnims = readIntMatrix();
Sprite.transitions27 = readIntMatrix();
Sprite.transitions71 = readIntMatrix();
Sprite.transitions55 = readIntMatrix();
Sprite.transitions86Alt = readIntMatrix();
Sprite.transitions86 = readIntMatrix();
Sprite.transitions87 = readIntMatrix();
Sprite.transitions97 = readIntMatrix();
Sprite.climbAnims = readIntMatrix();
Sprite.kickAnims = readIntMatrix();
Sprite.gridJ = readIntMatrix();
Sprite.gridK = readIntMatrix();
Sprite.colorTable = readIntMatrix();
Sprite.gridCosts = readIntMatrix();
Sprite.typeData = readIntArray();
Sprite.typeOffsets = readIntArray();
dialogLayouts = readIntMatrix();
commandArgLengths = readIntArray();
sineTable = readIntArray();
dialogIcons = readIntArray();
dialogScripts = readIntMatrix();
hitTable = readShortMatrix();
grabPath = readShortArray();
altGrabPath = readShortArray();
bossData = readShortArray();
break;
case 1:
tableStream =
new DataInputStream(Game.class.getResourceAsStream("/a0"));
itemDefs = readIntMatrix();
levelShorts = readShortArray();
soundSlots = readIntArray();
counterLimits = readIntArray();
layoutSprites = readIntMatrix();
layoutTexts = readIntMatrix();
break;
}
loadedMask |= type;
tableStream.close();
tableStream = null;
}
} catch (Exception e) {
}
}

/**
 * The format is a short count followed by that many ints. Any read error, including end of stream,
 * returns null.
 */
private static int[] readIntArray() {
try {
int[] data = new int[tableStream.readShort()];
for (int i = 0; i < data.length; ++i) {
data[i] = tableStream.readInt();
}
return data;
} catch (Exception exception) {
}
return null;
}

private static short[] readShortArray() {
try {
short[] data = new short[tableStream.readShort()];
for (int i = 0; i < data.length; ++i) {
data[i] = tableStream.readShort();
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
int[][] data = new int[tableStream.readShort()][];
for (int i = 0; i < data.length; ++i) {
data[i] = readIntArray();
}
return data;
} catch (Exception exception) {
}
return null;
}

private static short[][] readShortMatrix() {
try {
short[][] data = new short[tableStream.readShort()][];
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


/*
 * Draws the dialog boxes, black fade bars, HUD panel, soft-key bar and scrolling tile map onto the
 * 176x220 screen through the shared `graphics`. Dialog state is set by `openDialog`, advanced by
 * `nextDialogPage`, drawn by `drawDialog` and cleared by `closeDialog`. `dirtyFlags` is a bitmask
 * that `setCounter`, `updateFade` and `closeDialog` raise. `drawHud` redraws only the panel parts
 * it flags and then clears it. The tile map is kept in a wrapping off-screen buffer, so
 * `initTileBuffer` must run before `scrollMap`. `scrollMap` then repaints only the newly exposed
 * tiles and copies the buffer below the 26-pixel HUD.
 */
    private static int scrollY;

    /**
     * Draws the current dialog page using its type's layout. Type 2 is a bottom box with a
     * portrait and a "more" marker; type 3 is full-screen text shifted by `scrollY +
     * scrollOffset`. The line count it reports drives paging in `nextDialogPage`.
     */
    private static void drawDialog() {
        if (dialogText == null) {
            return;
        }
        // A bottom box that is not dirty is already on screen, so it is not repainted.
        if (!dialogDirty && dialogType == 2) {
            return;
        }
        if (dialogType == 2) {
            // bottom dialog box with a portrait and a "more" marker
            graphics.setClip(0, 180, 176, 40);
            // Both colours are 0 here, so `drawGradientBand` takes its solid-fill branch.
            drawGradientBand(graphics, 0, 180, 176, 40, 0, 0, false, false);
            graphics.setColor(9291327);
            graphics.drawLine(0, 181, 176, 181);
            graphics.setColor(9291327);
            graphics.drawLine(0, 218, 176, 218);
            // The odd entry after the current text id selects a triple in `dialogIcons` (set, group,
            // frame); any negative value means no portrait.
            int iconBase = dialogScripts[dialogId][dialogPage + 1] * 3;
            int iconSet = dialogIcons[iconBase];
            int iconGroup = dialogIcons[iconBase + 1];
            int iconFrame = dialogIcons[iconBase + 2];
            BitmapFont portrait;
            if (iconSet >= 0 && iconGroup >= 0 && iconFrame >= 0 && (portrait = getSheet(iconGroup, iconSet)) != null) {
                portrait.drawAnimFrame(graphics, iconFrame, 0, 18, 217, 0, 0, 0);
            }
            getSheet(1, 2).drawAnimFrame(graphics, 7, 0, 169, 191, 0, 0, 0);
        }
        int[] layout = dialogLayouts[dialogType];
        BitmapFont font = fonts[layout[0]];
        int anchor = layout[8];
        int visibleLines;
        int textY;
        if (dialogType == 3) {
            visibleLines = dialogLineCount;
            textY = scrollY + scrollOffset;
        } else {
            // Shows up to the layout's line limit, but when exactly one line would be left for the
            // next page, one fewer is shown. For example, a limit of 3 with 4 lines remaining
            // gives pages of 2 and 2 instead of 3 and 1.
            int remaining = dialogLineCount - dialogLineStart;
            visibleLines = layout[7] < remaining ? layout[7] : remaining;
            if (remaining - visibleLines == 1) {
                visibleLines--;
            }
            textY = layout[4];
        }
        font.setActivePalette(layout[1]);
        int textX = layout[3];
        if (dialogType == 3) {
            // Full-screen text is clipped to the band between y 35 and 185, so lines scroll into
            // and out of view.
            graphics.setClip(0, 35, 176, 150);
        }
        // The number of lines actually drawn is stored so that `nextDialogPage` knows where the
        // next page starts.
        dialogLinesShown = font.drawMarkup(graphics, dialogText, textX, textY, anchor, layout[5], dialogLineStart, visibleLines, layout[2]);
    }

    /**
     * Marks the dialog for repainting and, for scrolling text outside states 19 and 24, restarts
     * the scroll at y 185, the bottom of its clip band.
     */
    private static void refreshDialog() {
        if (dialogType == 3 && screenId != 19 && screenId != 24) {
            scrollY = 185;
        }
        dialogDirty = true;
    }

    /**
     * Starts script `scriptId` as a dialog of the given type and loads its first page. The page
     * index starts at -2 so that the `nextDialogPage` call at the end lands on entry 0.
     */
    private static void openDialog(int scriptId, int duration, int type) {
        BitmapFont.resetHighlight();
        dialogId = scriptId;
        pageDuration = duration;
        dialogDuration = duration;
        dialogType = type;
        dialogPage = -2;
        dialogLineStart = 0;
        dialogLineCount = 0;
        dialogLinesShown = 0;
        if (type == 3) {
            // scrolling full-screen text
            scrollY = 185;
            scrollOffset = 0;
            scrollSpeed = 0;
            // Bars of 220 pixels from each edge black out the whole screen at once behind the
            // scrolling text, with no fade-in.
            setFade(220);
        }
        nextDialogPage();
    }

    /**
     * Ends the dialog. A bottom box sets every HUD dirty bit so the panel is repainted; scrolling
     * text restores the view and removes the fade bars at once. After this, `drawDialog` draws
     * nothing until `openDialog` runs.
     */
    private static void closeDialog() {
        if (dialogType == 2) {
            dirtyFlags = -1;
        } else if (dialogType == 3) {
            restoreViewRect();
            setFade(0);
        }
        dialogText = null;
        dialogType = -1;
        BitmapFont.resetHighlight();
    }

    /**
     * Advances the dialog. If the current text still has lines past those last drawn, the page
     * window just moves down. Otherwise it loads the next script entry; a negative text id leaves
     * `dialogText` null, which ends drawing.
     */
    static void nextDialogPage() {
        dialogDirty = true;
        if (dialogLineStart + dialogLinesShown < dialogLineCount) {
            dialogLineStart += dialogLinesShown;
            return;
        }
        dialogPage += 2;
        dialogText = null;
        if (dialogScripts[dialogId][dialogPage] >= 0) {
            dialogText = getArchiveData(dialogScripts[dialogId][dialogPage]);
        }
        if (dialogText != null) {
            int[] layout = dialogLayouts[dialogType];
            BitmapFont font = fonts[layout[0]];
            // Lines are counted with the same font and width argument as the later drawing, so
            // paging matches what is shown. The end index is the text length minus one.
            dialogLineCount = font.wrapText(dialogText, 0, BitmapFont.byteLength(dialogText) - 1, layout[5], BitmapFont.lineStarts);
            dialogLineStart = 0;
            dialogLinesShown = 0;
        }
    }

    /**
     * Fills rows `top` to `top + height - 1` across the full 176-pixel width, blending linearly
     * from `fromColor` to `toColor`; equal colours give one solid rectangle.
     */
    private static void drawGradientBand(Graphics graphics, int left, int top, int width, int height, int fromColor, int toColor, boolean mirrored, boolean dithered) {
        if (fromColor == toColor) {
            graphics.setColor(fromColor);
            graphics.fillRect(0, top, 176, height);
            return;
        }
        int end;
        int mirrorAt = end = top + height;
        int steps = height;
        int red = fromColor >> 16 & 0xff;
        int green = fromColor >> 8 & 0xff;
        int blue = fromColor & 0xff;
        // colour steps in 7-bit fixed point
        int redStep = ((toColor >> 16 & 0xff) - red << 7) / steps;
        int greenStep = ((toColor >> 8 & 0xff) - green << 7) / steps;
        int blueStep = ((toColor & 0xff) - blue << 7) / steps;
        int redValue = red << 7;
        int greenValue = green << 7;
        int blueValue = blue << 7;
        // Each channel carries 7 fractional bits. Blue 0 to 255 over 40 rows gives a step of (255
        // << 7) / 40 = 816, so the second row has blue 816 >> 7 = 6.
        for (int row = top; row < end; row++) {
            if (row > mirrorAt) {
                mirrorAt = end;
                redStep = -redStep;
                greenStep = -greenStep;
                blueStep = -blueStep;
            }
            graphics.setColor(0xff000000 | redValue >> 7 << 16 | greenValue >> 7 << 8 | blueValue >> 7);
            graphics.fillRect(0, row, 176, 1);
            redValue += redStep;
            greenValue += greenStep;
            blueValue += blueStep;
        }
    }

    private static boolean isFading() {
        if (fadeHeight != fadeTarget) {
            return true;
        }
        return false;
    }

    /**
     * Sets the height and its target together, so the bars change at once and `isFading` reports false.
     */
    private static void setFade(int height) {
        fadeHeight = height;
        fadeTarget = height;
    }

    public static boolean isFadeActive() {
        if (fadeHeight != 0) {
            return true;
        }
        return false;
    }

    /**
     * Moves the bar height 10 pixels per call toward the target and snaps when the gap is under
     * 10. From 220 to 0 it passes 210, 200 and so on; at 10 the gap is exactly -10, which still
     * steps to 0.
     */
    private static void updateFade() {
        if (fadeTarget == fadeHeight) {
            return;
        }
        int difference;
        if ((difference = fadeTarget - fadeHeight) > -10 && difference < 10) {
            fadeHeight = fadeTarget;
        } else {
            fadeHeight += difference > 0 ? 10 : -10;
        }
        // Shrinking bars uncover the HUD, so every panel part is marked for redrawing.
        if (difference < 0) {
            dirtyFlags = -1;
        }
    }

    private static void drawFade() {
        if (fadeHeight <= 0) {
            return;
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, fadeHeight);
        // While a bottom dialog box is shown and not dirty, the bottom bar is skipped so the box
        // stays visible.
        if (dialogDirty || dialogType != 2) {
            graphics.fillRect(0, 220 - fadeHeight, 176, fadeHeight);
        }
    }

    /**
     * Repaints the parts of the 26-pixel top panel that `dirtyFlags` flags: the heart popup, the
     * status portrait, the collected pieces with coins and hearts, and counter 5. Every panel part
     * is restored from frame 0 under its own clip before it is drawn.
     */
    private static void drawHud() {
        graphics.setClip(0, 0, 176, 26);
        // A full redraw first paints the whole panel background.
        if (dirtyFlags == -1) {
            drawPanelBackground(0, 0, 176, 26);
        }
        // Places the heart popup over the heart that changed. With `counters[3]` = 5 and phase 0,
        // the phase becomes 1 and health 3, so heart 3 / 2 = 1 sits at x 70, y 0. With health 7,
        // the second row gives x 60 + (7 - 6) / 2 * 10 + 5 = 65, y 7.
        if ((hudEvents & 8) != 0 || heartPhase > 0 && popups[3] == null) {
            int health;
            if ((heartPhase = (health = counters[3]) % 2 - heartPhase) != 0) {
                health -= heartPhase << 1;
            } else {
                health--;
            }
            int heartX;
            int heartY;
            if (health / 2 < 3) {
                heartX = 55 + health / 2 * 10 + 5;
                heartY = 0;
            } else {
                heartX = 60 + (health - 6) / 2 * 10 + 5;
                heartY = 7;
            }
            popups[3] = Sprite.spawnEffect(getSheet(12, 2), 19, heartX, heartY + 8, 3, 401408, 0);
            hudEvents &= ~8;
        }
        Sprite heartPopup;
        if ((heartPopup = popups[3]) != null) {
            // The health bit is set both while the popup runs and in the frame it is released, so
            // the hearts are repainted with and then without the phase offset.
            if (!heartPopup.animationLooped() && (heartPopup.flags & 0x1000) == 0) {
                dirtyFlags |= 8;
            } else {
                dirtyFlags |= 8;
                popups[3].release();
                popups[3] = null;
            }
        }
        // The status area is painted on a full redraw or every frame while a status popup exists;
        // a popup whose animation reached -1 is released first so a queued one can start.
        if (dirtyFlags == -1 || statusPopup != null) {
            if (statusPopup != null && statusPopup.anim == -1) {
                statusPopup.release();
                statusPopup = null;
            }
            if (statusPopup == null && pendingStatus != -1) {
                statusPopup = Sprite.spawnEffect(getSheet(1, 2), pendingStatus, 2, 2, 14, 401408, 0);
                pendingStatus = -1;
            }
            drawPanelBackground(13, 0, 38, 29);
            // `drawPanelBackground` leaves a narrow clip, so the panel clip is set again before
            // the portrait is drawn.
            graphics.setClip(0, 0, 176, 26);
            if (statusPopup != null) {
                statusPopup.draw(false);
            } else if (player.type != 50 && player.type != 51) {
                // Outside state 16 (and substate 4 under it), one portrait and name frame pair per
                // player kind is drawn; inside it, a two-frame pair whose left and right order
                // swaps with the kind.
                if (screenId != 16 && (lastMenu != 4 || findPreviousState(screenId) != 16)) {
                    int portraitFrame = player.type == 0 ? 15 : 18;
                    getSheet(1, 2).drawParts(graphics, portraitFrame, 2, 2, 0, 0, 0);
                    int nameFrame = player.type == 0 ? 20 : 19;
                    getSheet(1, 2).drawParts(graphics, nameFrame, 33, 10, 0, 0, 0);
                } else {
                    int leftFrame = player.type == 0 ? 39 : 38;
                    getSheet(1, 2).drawParts(graphics, leftFrame, 0, 2, 0, 0, 0);
                    int rightFrame = player.type == 0 ? 38 : 39;
                    int rightX = player.type == 0 ? 33 : 25;
                    getSheet(1, 2).drawParts(graphics, rightFrame, rightX - 2, 2, 0, 0, 0);
                }
            } else if (screenId != 16 && (lastMenu != 4 || findPreviousState(screenId) != 16)) {
                int portraitFrame = player.type == 50 ? 42 : 43;
                getSheet(1, 2).drawParts(graphics, portraitFrame, 10, 2, 0, 0, 0);
            } else {
                int portraitFrame = player.type == 50 ? 44 : 45;
                getSheet(1, 2).drawParts(graphics, portraitFrame, 10, 2, 0, 0, 0);
            }
            graphics.setClip(0, 0, 176, 26);
        }
        // This block covers counters 0, 1, 3 and 8 (coins, collected pieces, health, max health)
        // and is redrawn every frame while the coin popup plays.
        if (isHudDirty(0) || isHudDirty(1) || coinPopup != null || isHudDirty(3) || isHudDirty(8)) {
            int collected = counters[1];
            BitmapFont hudSprite = getSheet(1, 2);
            drawPanelBackground(80, -3, 130, 42);
            hudSprite.drawParts(graphics, 4, 100, 2, 0, 0, 0);
            // one marker per collected piece
            for (int bit = 0; bit < 10; bit++) {
                if ((collected & 1 << bit) != 0) {
                    hudSprite.drawParts(graphics, bit + 5, 100, 2, 0, 0, 0);
                }
            }
            int coins = counters[0];
            if (coinPopup != null) {
                // The popup's frame is picked by `lerp` from its timer between 100 and 150
                // over the animation's frame range; a stopped or ended popup is released.
                if (!coinPopup.onLastFrame() && coinPopup.anim != -1) {
                    coinPopup.scale = lerp(100, 150, coinPopup.animFrame, 0, coinPopup.animation.getAnimFrameCount(coinPopup.anim) - 1);
                } else {
                    coinPopup.release();
                    coinPopup = null;
                }
            }
            // A new coin popup starts only when none is running, so a count change during a popup
            // is picked up after it ends.
            if (coinPopup == null && shownCoins != coins) {
                shownCoins = coins;
                coinPopup = Sprite.spawnEffect(objects[Sprite.coinSpriteId], 1, 165, 17, 14, 401408, 0);
            }
            graphics.setClip(0, 0, 176, 26);
            if (coinPopup != null) {
                coinPopup.draw(false);
            } else {
                objects[Sprite.coinSpriteId].drawParts(graphics, 3, 154, 7, 0, 0, 0);
            }
            graphics.setClip(0, 0, 176, 26);
            fonts[0].setActivePalette(6);
            fonts[0].drawString(graphics, getArchiveData(32), 139, 17, 0);
            BitmapFont.setIntArg(coins, 0);
            fonts[0].drawString(graphics, getArchiveData(26), 139, 17, 8);
            int maxHealth = counters[8];
            drawPanelBackground(45, 0, 50, 9);
            int points = 0;
            int heart = 0;
            BitmapFont heartSprite = getSheet(1, 2);
            int health = counters[3] - (heartPhase << 1);
            // each heart holds two health points, three hearts per row
            while (points < maxHealth) {
                int heartFrame;
                // Each heart covers two points: full if both are within health, half if only the
                // first is, empty otherwise. Max 6 and health 3 give full, half, empty.
                if (points < health) {
                    if (points + 1 < health) {
                        heartFrame = 31;
                    } else {
                        heartFrame = 33;
                    }
                } else {
                    heartFrame = 32;
                }
                int heartX;
                int heartY;
                // Hearts 0 to 2 sit at x 55, 65, 75 on row y 0; later ones shift 5 pixels right to
                // x 60, 70, 80 on row y 7.
                if (heart < 3) {
                    heartX = 55 + heart * 10;
                    heartY = 0;
                } else {
                    heartX = 60 + (heart - 3) * 10;
                    heartY = 7;
                }
                heartSprite.drawParts(graphics, heartFrame, heartX, heartY, 0, 0, 0);
                points += 2;
                heart++;
            }
        }
        // Counter 5 is drawn further left when the player kind is 50 or 51, matching the narrower
        // portrait those kinds use.
        if (isHudDirty(5)) {
            int iconX;
            int valueX;
            if (player.type != 50 && player.type != 51) {
                iconX = 55;
                valueX = 65;
            } else {
                iconX = 35;
                valueX = 45;
            }
            drawPanelBackground(iconX, 15, 13, 12);
            fonts[0].setActivePalette(6);
            fonts[0].drawString(graphics, getArchiveData(32), iconX, 17, 0);
            BitmapFont.setIntArg(counters[5], 0);
            drawPanelBackground(valueX, 17, 17, 20);
            fonts[0].drawString(graphics, getArchiveData(24), valueX, 17, 0);
        }
        // Every flag is consumed here; parts not redrawn this frame keep their previous pixels.
        dirtyFlags = 0;
    }

    /**
     * Queues status animation 9; `drawHud` creates it once any current status popup has finished.
     */
    public static void showStatusAnimation(int type) {
        pendingStatus = 9;
    }

    /**
     * Restores panel background frame 0 inside the given rectangle only, by clipping before
     * drawing it at the origin.
     */
    private static void drawPanelBackground(int left, int top, int width, int height) {
        graphics.setClip(left, top, width, height);
        getSheet(1, 2).drawParts(graphics, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Type 1 plays sound 14 while commandTimer is -1, adds one to counter 5, then also sets event
     * bit 1. Type 3 sets event bit 3 (value 8), which `drawHud` turns into a heart popup.
     */
    static void collectBonus(int type) {
        switch (type) {
            case 1:
                if (commandTimer == -1) {
                    playSlot(14);
                }
                setCounter(5, counters[5] + 1, false);
                // falls through
            case 3:
                // Shared by cases 1 and 3: records the event bit for the type.
                hudEvents |= 1 << type;
                break;
            default:
                break;
        }
    }

    /**
     * Stores a counter after clamping it to its limits and marks its HUD bit only if the stored
     * value changes. An unchanged value causes no redraw.
     */
    static void setCounter(int index, int value, boolean checkBonus) {
        int limitIndex = index << 1;
        // With the bonus check, reaching exactly 100 on counter 0 converts to a bonus: 99 + 1
        // raises counter 5 and stores 0. A value that jumps past 100 is only clamped.
        if (checkBonus && index == 0 && value == 100) {
            collectBonus(1);
            value = 0;
        }
        int clamped;
        if ((clamped = clamp(value, counterLimits[limitIndex], counterLimits[limitIndex + 1])) != counters[index]) {
            dirtyFlags |= 1 << index;
            counters[index] = clamped;
        }
    }

    static int getCounter(int index) {
        return counters[index];
    }

    private static boolean isHudDirty(int index) {
        if ((dirtyFlags & 1 << index) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Counts counter 6 down to 0 and never below. It sets no dirty bit, so the HUD does not redraw
     * for it.
     */
    static void decreaseTimer() {
        if (counters[6] > 0) {
            counters[6]--;
        }
    }

    /**
     * At saveSlot 3, a value of 5 becomes 5 + 2 = 7 additively, or 5 * 2 = 10 multiplicatively.
     */
    static int adjustForDifficulty(int value, boolean additive) {
        if (additive) {
            return value + stepAdd[saveSlot - 1];
        }
        return value * stepMul[saveSlot - 1];
    }

    private static void applyChoice() {
        // While actions are blocked, the queued input is discarded instead of run.
        if (confirmChoice != 0) {
            stateTimer = 0;
            return;
        }
        switch (confirmPage) {
            case 4:
                changeState(12);
                return;
            case 6:
                particleStage = 0;
                unloadLevel();
                openMainMenu();
                return;
            case 7:
                initSave(false);
                saveRecord();
                pushState(22);
                return;
            case 21:
                restartLevel();
                return;
            case 23:
                initSave(false);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a 176x170 translucent overlay. 29920 is 176 * 170, and each ARGB pixel is black with
     * alpha 0x90, kept because alpha processing is requested.
     */
    private static void createBackBuffer() {
        int[] pixels = new int[29920];
        for (int row = 0; row < 170; row++) {
            for (int column = 0; column < 176; column++) {
                pixels[row * 176 + column] = -1879048192;
            }
        }
        shadeImage = Image.createRGBImage(pixels, 176, 170, true);
    }

    private static void enableSound() {
        soundEnabled = true;
        playSlot(11);
    }

    private static void disableSound() {
        stopSound(-1);
        soundEnabled = false;
    }

    private static void toggleSound() {
        if (soundEnabled) {
            disableSound();
            return;
        }
        enableSound();
    }

    private static void toggleFlag() {
        unlockAllOn = !unlockAllOn;
    }

    private static void setSoftKeyLabel(int side, int textId) {
        // Side 0 maps to slot 1, which is drawn on the right, and side 1 maps to the left slot. A
        // slot is flagged dirty only when its text id changes.
        int slot = side == 0 ? 1 : 0;
        if (softKeyLabels[slot] != textId) {
            softKeyLabels[slot] = textId;
            softKeyDirty |= 1 << slot;
        }
    }

    private static void setSoftKeys(int right, int left) {
        setSoftKeyLabel(0, right);
        setSoftKeyLabel(1, left);
        hasHint = false;
        softKeyColor = -13148160;
    }

    private static void paintSoftKeys() {
        graphics.setClip(0, 208, 176, 12);
        // The soft-key bar background appears only when a colour is set and the screen is not in
        // substate 0 or 8, or in substate 4 under state 0.
        if (softKeyColor != -1 && softKeyColor != -1 && (lastMenu != 4 || findPreviousState(screenId) != 0) && lastMenu != 0 && lastMenu != 8) {
            getSheet(1, 2).drawParts(graphics, 3, 0, 208, 0, 0, 0);
        }
        if (hasHint) {
            getSheet(1, 2).drawAnimFrame(graphics, 4, 0, 10, 218, 0, 0, 0);
        }
        fonts[0].setActivePalette(6);
        if (softKeyLabels[0] > 0) {
            byte[] label = getArchiveData(softKeyLabels[0]);
            // The anchors are the `Graphics` values LEFT|BOTTOM (36) and RIGHT|BOTTOM (40),
            // aligning the labels to the screen edges at y 218.
            fonts[0].drawString(graphics, label, 2, 218, 36);
        }
        if (softKeyLabels[1] > 0) {
            byte[] label = getArchiveData(softKeyLabels[1]);
            fonts[0].drawString(graphics, label, 174, 218, 40);
        }
    }

    /**
     * Creates the buffer and its `Graphics` once and marks it invalid, so the next `scrollMap`
     * repaints the whole view.
     */
    private static void initTileBuffer() {
        if (tileBuffer == null) {
            tileBuffer = Image.createImage(192, 224);
        }
        if (backGfx == null) {
            backGfx = tileBuffer.getGraphics();
        }
        fullRepaint = true;
    }

    private static void drawToTileBuffer(BitmapFont sprite, int frame, int x, int y, int palette) {
        sprite.setActivePalette(palette);
        sprite.drawParts(backGfx, 0, 88, 110, 0, 0, 0);
    }

    /**
     * Anchor 20 is TOP|LEFT in `Graphics`.
     */
    private static void blitOffscreen(Graphics graphics, int x, int y) {
        graphics.drawImage(tileBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // Redraws only the tile columns and rows that scrolled into view since the last call;
    // the buffer wraps around, so it is copied to the screen in up to four pieces.
    private static void scrollMap(int left, int top) {
        int firstColumn;
        int drawFirstColumn = firstColumn = left / 16;
        int lastColumn;
        // The view is 176x194 pixels in 16-pixel tiles. With left = 40, columns 2 to (40 + 175) /
        // 16 = 13 are visible; top = 0 gives rows 0 to 12.
        int drawLastColumn = lastColumn = (left + 176 - 1) / 16;
        int firstRow = top / 16;
        int lastRow = (top + 194 - 1) / 16;
        for (int layer = 0; layer < layerOrder.length; layer++) {
            int mapIndex;
            // Passes whose number equals `layerSkip[levelNumber]` (the level's unused layer) or
            // whose map index is negative are skipped.
            if (layerSkip[levelNumber] != layer && (mapIndex = layerOrder[layer]) >= 0) {
                // If the new column range overlaps the buffered one, only the strip that came into
                // view is drawn. The bounds used by the row pass are narrowed so those columns are
                // not drawn twice. With no overlap, the whole buffer is redrawn.
                if (!fullRepaint && (firstColumn != bufferFirstColumn || lastColumn != bufferLastColumn)) {
                    if (lastColumn >= bufferFirstColumn && firstColumn <= bufferLastColumn) {
                        if (firstColumn < bufferFirstColumn) {
                            drawFirstColumn = bufferFirstColumn;
                            drawTileRegion(mapIndex, firstColumn, firstRow, bufferFirstColumn - 1, lastRow);
                        } else if (lastColumn > bufferLastColumn) {
                            drawLastColumn = bufferLastColumn;
                            drawTileRegion(mapIndex, bufferLastColumn + 1, firstRow, lastColumn, lastRow);
                        }
                    } else {
                        fullRepaint = true;
                    }
                }
                // Same for rows, drawn only across the columns the column pass did not already
                // fill.
                if (!fullRepaint && (firstRow != bufferFirstRow || lastRow != bufferLastRow)) {
                    if (lastRow >= bufferFirstRow && firstRow <= bufferLastRow) {
                        if (firstRow < bufferFirstRow) {
                            drawTileRegion(mapIndex, drawFirstColumn, firstRow, drawLastColumn, bufferFirstRow - 1);
                        } else if (lastRow > bufferLastRow) {
                            drawTileRegion(mapIndex, drawFirstColumn, bufferLastRow + 1, drawLastColumn, lastRow);
                        }
                    } else {
                        fullRepaint = true;
                    }
                }
                if (fullRepaint) {
                    drawTileRegion(mapIndex, firstColumn, firstRow, lastColumn, lastRow);
                }
            }
        }
        // The buffered range is updated only after all passes, so every layer compares against the
        // same previous window.
        fullRepaint = false;
        bufferFirstColumn = firstColumn;
        bufferFirstRow = firstRow;
        bufferLastColumn = lastColumn;
        bufferLastRow = lastRow;
        // The buffer wraps every 192 by 224 pixels, so the view may cross its edge. One copy
        // suffices when it does not cross; crossing one axis needs a second piece from buffer
        // column or row 0, and crossing both needs four.
        int sourceX = left % 192;
        int sourceY = top % 224;
        int endX = (left + 176) % 192;
        int endY = (top + 194) % 224;
        if (endX > sourceX) {
            if (endY > sourceY) {
                drawBackground(sourceX, sourceY, 0, 26);
                return;
            }
            drawBackground(sourceX, sourceY, 0, 26);
            // The wrapped lower piece starts on screen at 220 - endY. With top = 50, endY is 244 %
            // 224 = 20 and the piece lands at y 200, which is 26 + (224 - 50).
            drawBackground(sourceX, 0, 0, 220 - endY);
            return;
        }
        if (endY > sourceY) {
            drawBackground(sourceX, sourceY, 0, 26);
            // The wrapped right piece lands at x 176 - endX. With left = 100, endX is 276 % 192 =
            // 84, giving x 92, which equals 192 - 100.
            drawBackground(0, sourceY, 176 - endX, 26);
            return;
        }
        drawBackground(sourceX, sourceY, 0, 26);
        drawBackground(sourceX, 0, 0, 220 - endY);
        drawBackground(0, sourceY, 176 - endX, 26);
        drawBackground(0, 0, 176 - endX, 220 - endY);
    }

    /**
     * Draws map tiles in the given inclusive column and row range into the cells of the wrapping
     * buffer. A null map draws nothing.
     */
    private static void drawTileRegion(int mapIndex, int fromColumn, int fromRow, int toColumn, int toRow) {
        short[] tiles;
        if ((tiles = tileMaps[mapIndex]) == null) {
            return;
        }
        BitmapFont tileSet = imageCache[mapIndex];
        short mapWidth = tileDims[mapIndex][0];
        short mapHeight = tileDims[mapIndex][1];
        // regions reaching past the map edge wrap around
        boolean wraps = !(toColumn < mapWidth && toRow < mapHeight);
        int index = fromColumn + fromRow * mapWidth;
        // Without wrapping, the index walks the row-major array: each row advances (to - from + 1)
        // inside the loop, and adding `rowSkip - 1` makes the total per row exactly `mapWidth`.
        int rowSkip = mapWidth - (toColumn - fromColumn);
        for (int row = fromRow; row <= toRow; row++) {
            // Buffer cells repeat every 14 rows and 12 columns, so a new strip overwrites the
            // tiles that scrolled out.
            int bufferRow = row % 14;
            for (int column = fromColumn; column <= toColumn; column++) {
                int bufferColumn = column % 12;
                if (wraps) {
                    index = column % mapWidth + row % mapHeight * mapWidth;
                }
                // low 14 bits hold the tile, the top bit a flip flag
                drawFrame(backGfx, tileSet, bufferColumn << 4, bufferRow << 4, tiles[index] == -1 ? -1 : tiles[index] & 0x3fff, tiles[index] & 0x8000);
                index++;
            }
            index += rowSkip - 1;
        }
    }

    /**
     * Records `frameCount` only on the first call; later calls keep that time until
     * `clearTimeMark` runs.
     */
    static void markTime() {
        if (!barVisible) {
            barVisible = true;
            barBase = frameCount;
        }
    }

    static void clearTimeMark() {
        barVisible = false;
    }

    /**
     * Adds a sprite spawned during the frame to the frame's entity list (nearEntities, counted by
     * nearCount), so it is updated and drawn from this frame on.
     */
    static void addEntity(Sprite sprite) {
        if (nearEntities != null && nearCount < nearEntities.length) {
            nearEntities[nearCount++] = sprite;
        }
    }

    /**
     * When true, resolveCollisions does not pull a standing sprite down to the ground. Nothing in
     * this program turns gravity off.
     */
    static boolean isGravityOff() {
        return false;
    }

    /**
     * A short vibration. Like vibrate it runs only while the vibration setting (vibrationOn) is on.
     */
    static void rumble() {
        try {
            if (vibrationOn) {
                Display.getDisplay(GloftSHKP.instance).vibrate(100);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Boot step of state 2, after the first loads are queued: queues the menu backdrop and cursor
     * from pack "/1" (and the menu sounds) when they are missing, and marks the shared sheets, so
     * the op 15 already in the queue loads them. The title then finds its backdrop and the
     * state-0 confirm dialog its sheets (0,5) and (1,2).
     */
    private static void initGame() {
        checkMenuSprites();
        markCommonSprites();
    }

    /**
     * The promotion screen (state 8) has finished. The stand-in in stubs/TextEntry leaves nothing
     * to take back, so there is nothing to do before the caller returns to the main menu.
     */
    private static void commitText() {
    }

    /**
     * Unlocks every level of every slot, with level 10 reachable and all ten pieces, as cheat row
     * 4 does in state 6. The caller saves through writeSettings.
     */
    private static void unlockAll() {
        for (int level = 0; level < 11; level++) {
            for (int slotIndex = 1; slotIndex <= 3; slotIndex++) {
                unlockLevel(level, slotIndex);
            }
        }
        for (int slotIndex = 1; slotIndex <= 3; slotIndex++) {
            setSaveLevelCap(10, slotIndex);
            setSavedPieces(1023, slotIndex);
        }
    }

    /**
     * Makes slot (1 to 3) the current one: saveSlot, and save byte 191, which Continue and the
     * cheat rows read.
     */
    private static void loadSlot(int slot) {
        saveSlot = slot;
        setSavedSlot(slot);
    }

    /**
     * Called from the briefing (state 26) before play starts on levels 1, 2, 5, 7 and 9. Nothing
     * in the program reads such a mark, so there is nothing to record.
     */
    private static void markTutorialSeen() {
    }

    /**
     * PlayerQueue found the player of sound index back at its start: the channel holding that
     * player is marked idle, so the next playSlot may take it.
     */
    static void finishPlayer(int index) {
        for (int c = 0; c < activePlayers.length; c++) {
            if (activePlayers[c] == loadedPlayers[index]) {
                channelState[c] = 0;
            }
        }
    }

    /**
     * Called at the end of Sprite.die for the player. A player who dies in state 0 plays the death
     * transition, whose event 18 opens state 18 once the animation is over; any other death starts
     * no transition, so state 18 is opened here at once.
     */
    static void onPlayerDeath() {
        if (Sprite.playerState != 19) {
            changeState(18);
        }
    }

    /**
     * State 18 with a life left: the player comes back at the last checkpoint with the world,
     * counters and results as backupState saved them there, one life less and one more death in
     * results[11]; the bars open again as state 10 runs.
     */
    static void respawnAtCheckpoint() {
        player = Sprite.checkpointSprite;
        Sprite.releaseAll();
        // The entities go back to the checkpoint below, a boss with them: it sets itself again
        // when it comes back to life.
        boss = null;
        // Both nibble tables go back to the halves that backupState copied at the checkpoint, and
        // the pending entity flag changes made since then are dropped.
        restoreNibbles(entityNibbles, entityNibbles.length);
        restoreNibbles(spawnNibbles, spawnNibbles.length);
        int count = entityOffsets.length - 1;
        for (int i = 0; i < count; i++) {
            entityFlagChanges[i] = 0;
        }
        for (int i = 0; i < Sprite.savedBlockCount; i++) {
            Sprite.savedBlockMasks[i] = 0;
        }
        Sprite.savedBlockCount = 0;
        setCounter(8, backupCounts[8], false);
        setCounter(1, getSavedPieces(saveSlot), false);
        setCounter(3, getCounter(8), false);
        setCounter(0, backupCounts[0], false);
        hudEvents = 0;
        backupLevels[11]++;
        System.arraycopy(backupLevels, 0, results, 0, backupLevels.length);
        player.timer = 0;
        // The same pair as the pit respawn in LemmingsLogic; the camera is reset afterwards so
        // that it snaps to the respawned player.
        resetPlayer();
        player.respawn();
        resetView();
        setCounter(3, getCounter(8), false);
        setCounter(5, getCounter(5) - 1, false);
        Sprite.lockedKeys &= 0x80000000;
        fadeTarget = 0;
        clearAll(false);
    }

    /**
     * Ending step 4, after the records screen: nothing is left to prepare here; the next steps
     * paint the backdrop and offer the promotion component before the menu.
     */
    static void startGameplay() {
    }

    /**
     * Level countdown in ticks (12 per second), shown as m:ss while positive; -1 means no
     * countdown. When it runs out, actionCode picks what happens (0 kills the player).
     */
    static int actionTimer = -1;
    static int actionCode;

    /**
     * State 10, the level. Phase 0 updates the entities, the dialog, the cheat bits, the scripts,
     * the effects and the camera; phase 1 draws the HUD, the scene and the overlays; phase 5
     * (back from a hide) opens the pause menu. The left soft key opens the pause menu; while input
     * is locked by a script, the right soft key skips the running scripts.
     */
    private static void updateLevelState(int phase) {
        try {
            boolean frozen = busyCount > 0;
            if (phase == 0) {
                // A forced pan direction lasts one tick, then the camera follows the facing.
                if (followMode == -1 || followMode == 1) {
                    followMode = 66;
                    setForcedPan(30001, 30000);
                }
                frameCount++;
                // Size changes started by startResize; a slot whose duration is -1 is free.
                for (int i = 0; i < 5; i++) {
                    if (movers != null && movers[i] != null && moverDuration[i] >= 0) {
                        movers[i].scale = lerp(moverStartSize[i], moverTargetSize[i], moverProgress[i], 0, moverDuration[i]);
                        movers[i].resize(moverStartX[i], moverStartY[i]);
                        if (moverProgress[i] == moverDuration[i]) {
                            movers[i] = null;
                            moverDuration[i] = -1;
                        }
                        moverProgress[i]++;
                    }
                }
                if (cooldown > 0) {
                    cooldown--;
                }
                if (lockedInput && !skippingScripts) {
                    if (isHeld(131072)) {
                        skippingScripts = true;
                        endWait();
                        closeDialog();
                    } else if (isHeld(262144)) {
                        openPauseMenu();
                        return;
                    }
                    setSoftKeys(15, -1);
                } else {
                    setSoftKeys(-1, -1);
                    if (isHeld(262144)) {
                        openPauseMenu();
                        return;
                    }
                }
                // The stored entities near the view come to life (updateVisible sets their
                // distance); every entity plays its animation and counts down its respawn and
                // mode-8 timers; those near the view go into nearEntities, dynamic ones (id 9999
                // and up) only while active, or while a running script refers to them.
                updateVisible();
                if (nearEntities == null) {
                    nearEntities = new Sprite[50];
                }
                nearCount = 0;
                for (int i = 0; i < activeCount; i++) {
                    boolean take;
                    Sprite entity = activeSprites[i];
                    entity.updateAnimation();
                    entity.updateRespawn();
                    if (entity.id >= 9999) {
                        take = (entity.flags & 32) != 0 && (entity.visibility <= 1 || (entity.flags & 131088) != 0)
                                || frozen && isSpriteInUse(entity);
                    } else if (entity.type == 83) {
                        take = entity.visibility <= 2;
                    } else {
                        take = entity.visibility <= 1;
                    }
                    if (take) {
                        nearEntities[nearCount++] = entity;
                    }
                }
                // The entities offer themselves as the nearest target anew on every tick.
                Sprite.nearestTarget = null;
                Sprite.nearestType = 7;
                for (int i = 0; i < nearCount; i++) {
                    LemmingsLogic.stepEntity(nearEntities[i]);
                }
                player.updateAnimation();
                player.updateRespawn();
                LemmingsLogic.stepEntity(player);
                if (isFading()) {
                    updateFade();
                }
                // An open dialog: select pages it (back closes full-screen text) and the press is
                // used up; a dialog opened without a duration holds the rest of the tick.
                boolean stayOnText = false;
                if (dialogText != null) {
                    boolean closed = false;
                    if ((scriptFlags & 1) != 0 || Sprite.lockedKeys == Integer.MAX_VALUE) {
                        if (dialogType != 3 && isHeld(327712) || dialogType == 3 && isHeld(131072)) {
                            if (dialogType == 3) {
                                closeDialog();
                                closed = true;
                            } else {
                                nextDialogPage();
                                pageDuration = dialogDuration;
                                clearKeys();
                            }
                        }
                    }
                    if (!closed) {
                        if (dialogType == 3) {
                            setSoftKeys(15, -1);
                            // UP/2 and DOWN/8 change the scroll speed; it drifts back to 2.
                            if ((keysTapped & 16388) != 0) {
                                if (scrollSpeed > -5) {
                                    scrollSpeed--;
                                }
                            } else if ((keysTapped & 33024) != 0) {
                                if (scrollSpeed < 5) {
                                    scrollSpeed++;
                                }
                            } else if (scrollSpeed < 2) {
                                scrollSpeed++;
                            }
                            scrollOffset -= scrollSpeed;
                            if (scrollOffset > 0) {
                                scrollOffset = 0;
                            }
                            int lineHeight = fonts[dialogLayouts[3][0]].getLineHeight();
                            if (scrollY + scrollOffset <= 35 - lineHeight * dialogLinesShown) {
                                nextDialogPage();
                                pageDuration = dialogDuration;
                            }
                        } else if (isHeld(327712)) {
                            nextDialogPage();
                            clearKeys();
                        }
                        if (dialogScripts[dialogId][dialogPage] <= -1 || dialogText == null) {
                            closeDialog();
                        }
                        stayOnText = dialogText != null && pageDuration <= 0;
                    }
                }
                if (stayOnText) {
                    return;
                }
                // Cheat bits set by updateCombo (which the player's step runs).
                if ((comboFlags & 64) != 0 && busyCount <= 0) {
                    paused = !paused;
                    comboFlags &= ~64;
                    return;
                }
                if ((comboFlags & 2) != 0) {
                    comboFlags &= ~2;
                    setCounter(5, getCounter(5) + 1, false);
                }
                if ((comboFlags & 32) != 0 && busyCount <= 0) {
                    comboFlags &= ~32;
                    if (portalTable[levelNumber][0] != -1) {
                        player.moveTo(portalTable[levelNumber][0] << 8, portalTable[levelNumber][1] << 8);
                    }
                }
                if (frozen) {
                    if (skippingScripts) {
                        // Skipping: the scripts run to their end at once.
                        while (isScriptRunning()) {
                            runScripts();
                            endWait();
                            closeDialog();
                        }
                        startQueuedScript();
                        skippingScripts = false;
                    } else {
                        runScripts();
                        startQueuedScript();
                    }
                } else {
                    if (actionTimer >= 0 && --actionTimer < 0) {
                        switch (actionCode) {
                            case 0:
                                player.kill();
                                break;
                        }
                        actionTimer = -1;
                    }
                    // The level time in ticks, read by the results.
                    results[10]++;
                }
                if (dialogText == null || dialogType != 3) {
                    Sprite.updateAllEffects();
                    decreaseTimer();
                    updateCamera(true);
                }
                if (pendingLevel != levelNumber) {
                    enterLevel(pendingLevel);
                }
                return;
            }
            if (phase == 1) {
                drawHud();
                // Full-screen text hides the scene.
                if (dialogText == null || dialogType != 3) {
                    scrollMap(getScreenX(0), getScreenY(0, true));
                    renderScene();
                }
                if (getCounter(2) > 0) {
                    drawProgressBar(44, 45, 88, 11, getCounter(2), Sprite.stunTicks, -16711936, -1);
                }
                if (Sprite.countdownSeconds > 0) {
                    int seconds = Sprite.countdownSeconds;
                    String text = "" + seconds / 10 + seconds % 10;
                    BitmapFont icon = getSheet(35, 2);
                    measureFrame(icon, 0, 0, 0);
                    icon.drawAnimFrame(graphics, 0, 0, 200, 69, 0, 0, 0);
                    fonts[0].drawString(graphics, text.getBytes(), 200 + clipBounds[2], 69, 36);
                }
                Sprite.drawCollectBanner();
                // An arrow at the edge of the view points at the script's target actor, with its
                // icon and distance.
                Sprite arrowTarget;
                if (arrowTargetId >= 0 && (arrowTarget = findSprite(arrowTargetId)) != null) {
                    int playerCx = (player.bounds[0] + player.bounds[2]) / 2;
                    int playerCy = (player.bounds[1] + player.bounds[3]) / 2;
                    int targetCx = (arrowTarget.bounds[0] + arrowTarget.bounds[2]) / 2;
                    int targetCy = (arrowTarget.bounds[1] + arrowTarget.bounds[3]) / 2;
                    if (segmentHitsRect(playerCx, playerCy, targetCx, targetCy, player.bounds)) {
                        int fromX = probeX;
                        int fromY = probeY;
                        if (segmentHitsRect(fromX, fromY, targetCx, targetCy, arrowTarget.bounds)) {
                            int toX = probeX;
                            int toY = probeY;
                            int camX = cameraX;
                            int camY = cameraY;
                            short[] view = {(short) (camX - 63), (short) (camY - 72), (short) (camX + 63), (short) (camY + 72)};
                            if (segmentHitsRect(fromX, fromY, toX, toY, view)) {
                                int markerX = probeX - (camX - 88);
                                int markerY = probeY - (camY - 97) + 26;
                                // rounded to the nearest of eight directions
                                int direction = (atan2(toX - fromX, toY - fromY) + 360 + 22) % 360 / 45 * 45;
                                drawRotated(getSheet(14, 2), 15, 0, markerX + 5, markerY + 13, 0, 40, direction);
                                drawRotated(arrowTarget.animation, arrowTarget.anim, arrowTarget.animFrame, markerX, markerY, 0, targetIconScale, 0);
                                String distance = "" + isqrtLong((long) (toX - probeX) * (toX - probeX) + (long) (toY - probeY) * (toY - probeY)) / distDivisor;
                                fonts[0].setActivePalette(frameCount % 6 < 3 ? 3 : 6);
                                fonts[0].drawString(graphics, distance.getBytes(), markerX - 5, markerY + 7, 24);
                            }
                        }
                    }
                }
                // The boss health meter with its portrait.
                if (!isBusy() && boss != null && (isFlagged(levelNumber) || (boss.flags & 32) != 0 && boss.mode != 30) && screenId == 10) {
                    drawHealthBar(49, 204, 94, 12, 12, boss.args[2]);
                    clipToViewport(graphics);
                    BitmapFont portrait = boss.animation;
                    portrait.setActivePalette(0);
                    portrait.drawAnimFrame(graphics, 13, 0, 20, 216, 0, 0, 0);
                }
                panX = 0;
                panY = 0;
                if (actionTimer > 0) {
                    int minutes = actionTimer / 720;
                    int seconds = actionTimer % 720 / 12;
                    BitmapFont.setIntArg(minutes, 0);
                    BitmapFont.setIntArg(seconds < 10 ? 0 : seconds / 10, 1);
                    BitmapFont.setIntArg(seconds < 10 ? seconds : seconds % 10, 2);
                    fonts[0].drawString(graphics, getArchiveData(25), 73, 32, 20);
                }
                // One white frame, asked for by script command 122.
                if (clearScreen) {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 176, 220);
                    clearScreen = false;
                }
                drawFade();
                drawDialog();
                return;
            }
            if (phase == 5) {
                openPauseMenu();
            }
        } catch (Error err) {
            Alert alert = new Alert("Exception");
            alert.setString("update" + err.toString());
            alert.setTimeout(3000);
            Display.getDisplay(GloftSHKP.instance).setCurrent(alert);
        }
    }

    /**
     * Brings the stored entities near the view to life as pooled actors and releases those that
     * went too far (unless held by a script or persistent). The camera covers 264 x 194 around its
     * centre; an entity of a behaviour other than 0 exists only in the slots its record's short 4
     * names (-1 = all) and while its nibble in entityNibbles is not 1.
     */
    static void updateVisible() {
        int type = 0;
        int flags = 0;
        int group = 0;
        int count = entityOffsets.length - 1;
        viewRect[0] = (short) (cameraX - 264);
        viewRect[1] = (short) (cameraY - 194);
        viewRect[2] = (short) (cameraX + 264);
        viewRect[3] = (short) (cameraY + 194);
        long viewMask = computeVisibilityMask(viewRect);
        short running = -1;
        if (scriptFrames != null) {
            for (int i = 0; i < scriptFrames.length; i++) {
                if (scriptFrames[i] >= 0) {
                    running = scriptFrames[i];
                    break;
                }
            }
        }
        short[] box = new short[4];
        for (int index = 0; index < count; index++) {
            short[] bounds = box;
            short offset = entityOffsets[index];
            short id = entityData[offset + 1];
            boolean listed = true;
            Sprite actor = actors[index];
            if (actor != null) {
                if (actor.behavior == 6 && actor.hitbox != null) {
                    Sprite.copyRect(actor.hitbox, bounds);
                } else if (actor.behavior == 8) {
                    Sprite.typeBounds(entityData, offset, bounds, actor, actor.type);
                } else if (actor.behavior == 51) {
                    actor.chainBounds(bounds);
                } else {
                    Sprite.copyRect(actor.bounds, bounds);
                    if (actor.type == 82) {
                        bounds[1] -= 48;
                    } else if (actor.type == 151) {
                        bounds[1] -= 16;
                    }
                }
                type = actor.type;
                flags = actor.flags;
                group = actor.layer;
            } else {
                if (entityViewMasks[index] != -1L && (viewMask & entityViewMasks[index]) == 0L && running != 0) {
                    continue;
                }
                type = entityData[offset];
                if (Sprite.typeData[Sprite.typeOffsets[type] + 5] != 0) {
                    if (listed = isEntryActive(entityNibbles, index, entityData[offset + 4])) {
                        bounds = entityBoxes[index];
                        flags = applyEntityFlags(index, (entityData[offset + 6] & 0xffff) | Sprite.typeData[Sprite.typeOffsets[type] + 8]);
                        group = Sprite.typeData[Sprite.typeOffsets[type] + 9];
                    }
                }
                if (entityViewMasks[index] == -1L) {
                    entityViewMasks[index] = computeVisibilityMask(bounds);
                }
            }
            if (listed) {
                int distance = 3;
                if ((flags & 0x20) != 0 && (distance = Sprite.visibilityLevel(type, bounds, flags, group)) >= 1 && (flags & 0x20010) != 0) {
                    distance = 1;
                }
                if (distance > 2 && busyCount > 0 && isUsedByScript(id) && (distance = Sprite.visibilityLevel(type, bounds, flags, group)) > 2) {
                    distance = 2;
                }
                if (distance <= 2) {
                    if (actor == null) {
                        actor = createEntityFromData(id, offset, entityOffsets[index + 1] - offset, index);
                        actor.saveKey = 0x1000000 | index & 0xffffff;
                        actor.flags = flags;
                    }
                    actor.visibility = distance;
                } else if (actor != null) {
                    int slot = actor.activeIndex;
                    if ((activeSprites[slot].flags & 0x80000) != 0 || activeSprites[slot].isPersistent()) {
                        actor.visibility = distance;
                    } else {
                        releaseEntity(slot);
                    }
                }
            }
        }
    }

    /**
     * Draws the entities of the visible list whose flag 0x80 is set and whose layer is the given
     * group (any layer when it is negative).
     */
    static void drawLayer(int group) {
        for (int i = 0; i < nearCount; i++) {
            Sprite entity = nearEntities[i];
            if ((entity.flags & 0x80) != 0 && (group < 0 || group == entity.layer)) {
                LemmingsLogic.drawEntity(entity);
            }
        }
    }

    /**
     * World x at the centre of the view for a layer or pass slot. Every slot scrolls with the
     * camera; a layer smaller than the map repeats when drawn.
     */
    static int getSlotX(int slot) {
        return cameraX;
    }

    static int getSlotY(int slot) {
        return cameraY;
    }

    /**
     * Script command 117: starts the level countdown with the action it fires at the end.
     */
    static void setTimer(int action, int ticks) {
        actionCode = action;
        actionTimer = ticks;
    }

    /**
     * Lets a caught Throwable leave through `throw rethrow(t)`: an unchecked one as it is, a
     * checked one wrapped.
     */
    static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t.toString());
    }
}
