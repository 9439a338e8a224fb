/*
 * Runs the game's canvas. A background thread converts wall-clock time into 83 ms logic ticks,
 * sends each tick to the current screen's event handler, ages the key-tracking counters and paints
 * synchronously. This happens only while the canvas is not paused. The platform visibility
 * callbacks drive the pause flag: hideNotify pauses and notifies the screen, while showNotify and
 * clear resume, which sets up a one-time reinitialisation that the loop runs before its next tick.
 * Almost all state sits in static fields shared by the loop and the callbacks. Once the screen id
 * becomes 12 the loop ends and the MIDlet is destroyed.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
    static BitmapFont[] sprites;
    private static Actor hud = new Actor();
    private static BitmapFont[] imageCache = new BitmapFont[5];
    public static BitmapFont[] objects = new BitmapFont[104];
    private static BitmapFont backdrop;
    static int cooldown;
    private static boolean dirty;
    public static int lastTouchX;
    public static int lastTouchY;
    public static int cameraX2;
    public static int gameState2;
    private static BitmapFont cursorSprite;
    private static int cursorY;
    private static boolean cursorVisible;
    public static Actor player;
    public static Actor target;
    private static boolean busy;
    private static int cameraStep;
    public static boolean paused3;
    public static boolean soundOn;
    public static Actor[] activeSprites;
    private static int activeCount;
    public static Actor[] activeEntities;
    private static byte[] levelData;
    public static byte[] keyBuffer = new byte[64];
    private static int[] backupCounts = new int[10];
    private static int[] backupLevels = new int[12];
    private static int[] counters = new int[10];
    private static int dirtyFlags;
    private static int pendingCount;
    private static byte[][][] archives;
    /**
     * Parallel to eventValues. Both hold 64 entries, and queueEvent writes both at index
     * audioFlagA.
     */
    private static byte[] eventKeys = new byte[64];
    private static int[] eventValues = new int[64];
    /**
     * Write cursor for the event arrays. As a byte it wraps from 127 to -128, and any value of 64
     * or more is outside both arrays, so callers must keep fewer than 64 events queued.
     */
    private static byte audioFlagA;
    /**
     * Read cursor compared with audioFlagA in hasPendingInput. It counts as pending only when it
     * sits exactly one entry behind.
     */
    private static byte audioFlagB;
    /**
     * Bit 512 of this mask must be set for hasPendingInput to report anything.
     */
    private static int clipFlags;
    private static int lastCommand;
    private static int currentSound = -1;
    private static byte[] clearBuffer;
    private static short[][] levelTilesA;
    private static short[][] levelTilesB;
    private static short[][] hitBoxes;
    private static int[] dirtyRows = new int[32];
    private static int pendingSlot = -1;
    private static boolean hasSave;
    private static boolean demoMode;
    static int cameraX3;
    static int animPhase;
    static int cameraTarget;
    private static int stateTimer;
    static int flashTimer;
    static int bannerTimer = 0;
    static int[] colorTable3;
    private static Actor[] popups = new Actor[4];
    private static Actor pendingScene;
    private static Actor previousScene;
    private static int pendingTip = -1;
    private static int lastCounter;
    static boolean dialogOpen2;
    private static int healthBonus;
    private static int animTimer;
    private static int shakeTimer2;
    private static int fadeTimer;
    static int[] levelBits = new int[12];
    private static int maxStat;
    private static int statIndex;
    /**
     * Main pause gate, true from construction. While it is set the run loop only sleeps or yields.
     * Only resume clears it, and pauseGame and hideNotify set it again.
     */
    private static boolean paused2;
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
    private static int scrollStep;
    private static int scrollAccum;
    private static int tickTime;
    private static int randomSlot = -1;
    private static boolean showHud;
    private static boolean active;
    private static byte[] levelData2;
    private static boolean skipReset = false;
    private static short[] viewRect = new short[4];
    private static int[] soundIds = new int[8];
    private static int[] channelVolumes = new int[8];
    private static int[] trackIndexes = new int[8];
    private static int activeTrack = -1;
    /**
     * Starts at -1 and is passed to handleScreenEvent with every event code. The value 10 makes
     * the loop yield instead of sleeping 20 ms, and 12 ends the loop and destroys the MIDlet.
     */
    private static int screenId = -1;
    /**
     * Incremented once for each logic tick the loop dispatches, so it counts processed ticks
     * rather than painted frames.
     */
    static int cameraX4;
    static Graphics graphics;
    private static long lastFrameTime = -1;
    private static int[] frameTimes = new int[10];
    private static int frameTimeIndex = 0;
    private static int[] screenPixels = null;
    private static int[] fadePalette = null;
    private static int pendingEvents = 0;
    private static boolean needFadeInit = false;
    private static int[] rotateBuffer = null;
    static int[] scratchBuffer = null;
    static int pressedKeys;
    static int cursorX;
    public static boolean paused = false;
    private static Actor activeDialog;
    private static int introPhase;
    private static int dialogTimer;
    private static int particleCount = 0;
    private static int focusCount = 0;
    private static Particle[] particles = null;
    static int cursor;
    private static boolean flashScreen = false;
    public static int cameraX;
    public static int cameraY;
    private static int panX;
    private static int panY;
    public static int hoverIndex;
    private static int fadeSteps;
    private static int activeItem = -1;
    public static int anchorX;
    private static int shakeTimer;
    public static int[] barPositions = {88, 97, 88, 97};
    public static int currentLevel;
    private static int anchorY;
    public static Actor boss;
    public static boolean cameraDisabled;
    public static int maxItems = 9;
    public static int cursorIndex = 0;
    public static int costTotal = 0;
    public static int bonusPoints = 0;
    private static int forcedPanX = 30001;
    private static int forcedPanY = 30001;
    public static int maxLevel = 99;
    private static int[] savedCenter = new int[4];
    private static int startCenterX;
    private static int startCenterY;
    private static int[] savedClip = new int[4];
    private static int blinkCount;
    private static int pageId;
    private static int contentX;
    private static int popupFlags;
    private static int buttonY;
    private static int listY;
    private static int itemX;
    private static int panelX;
    private static int overlayX;
    private static int panelWidth;
    private static int overlayY;
    private static boolean hasFrame;
    private static boolean hasShadow;
    private static boolean popupVisible;
    private static int padding;
    private static int popupAlpha;
    private static int lineHeight;
    private static int offsetX;
    private static int offsetY2;
    private static int[] itemTypes;
    private static int lastMenu;
    private static int choiceIndex;
    private static int firstIndex;
    private static int choiceCount;
    private static int columns;
    private static int fontSize;
    private static int highlightColor;
    private static int itemHeight;
    private static int itemPadding;
    private static int[] itemFlags = new int[15];
    private static BitmapFont[] itemIcons = new BitmapFont[15];
    private static int[] itemIconY = new int[15];
    private static boolean needsRedraw;
    private static boolean dirty2;
    private static boolean inTransition;
    private static int highlightY;
    private static boolean fixedHeight;
    private static boolean wrapped;
    private static Actor scrollUp;
    private static int arrowAX;
    private static int arrowAY;
    private static Actor scrollDown;
    private static int arrowBX;
    private static int arrowBY;
    private static Actor buttonA;
    private static Actor buttonB;
    private static int dirtyFlags2;
    private static Actor dialog;
    private static boolean dialogOpen;
    private static boolean closing;
    private static int inputState;
    private static int prevPage;
    private static int nextPageIndex;
    private static int dirty3;
    private static byte[] textBuffer = new byte[64];
    private static int redrawFrames = 0;
    private static int currentLayer;
    private static int pendingLevel;
    public static int chapter;
    static Actor[] sideSprites;
    static int maxItems2;
    private static Actor[] movers = null;
    private static int[] moverStartSize = new int[5];
    private static int[] moverTargetSize = new int[5];
    private static int[] moverProgress = new int[5];
    private static int[] moverDuration = new int[5];
    private static int[] moverStartX = new int[5];
    private static int[] moverStartY = new int[5];
    public static int frameCount = 0;
    private static int[][] slotPositions = new int[5][2];
    private static int selectedIndex = -1;
    private static int distDivisor = 15;
    private static int hitSize = 20;
    private static boolean clearScreen = false;
    private static byte[] mapData;
    private static int frameIndex;
    private static int mapRow;
    private static int pauseTimer;
    private static int prevStart;
    private static int mode;
    private static int scrollPos;
    private static int scrollEnd;
    private static int scrollStep2;
    private static boolean layoutDirty;
    private static int[][] animFrames;
    private static int pendingResets;
    private static int currentY;
    private static int defaultResource;
    private static int menuLock;
    private static boolean exitRequested;
    private static int nextPage;
    private static Image backBuffer;
    private static boolean reloadAssets;
    private static int[][] itemDefs;
    private static boolean dialogPending;
    private static int dragOffset;
    private static int dragSpeed;
    private static int savedSlide;
    private static int dialogMsg;
    private static int lineHeight2;
    private static int animFrameA = 0;
    private static int animTickA = 0;
    private static int animFrameB = 0;
    private static int animTickB = 0;
    private static int[] textValues = new int[2];
    private static int textDirty;
    private static int colorLast = -1;
    private static boolean hasHint = false;
    private static Image backBuffer2;
    private static Graphics backGfx;
    private static boolean fullRepaint;
    private static int clipX0;
    private static int clipY0;
    private static int clipX1;
    private static int clipY1;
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
     * Static fields can be reached through a null-typed expression without dereferencing it, so
     * this is simply 184 + 6 = 190. It works only because barHeight and barEdgeWidth are declared,
     * and so initialised, earlier in the class.
     */
    private static int barImageHeight = ((Game) null).barHeight + ((Game) null).barEdgeWidth;
    private static int barCapWidth = 22;
    private static int barLeftCap = 6;
    private static int barMidWidth = 7;
    private static int barRightCap = 6;
    /**
     * Sums the three cap and middle widths declared just above: 6 + 7 + 6 = 19. It depends on the
     * same textual initialisation order.
     */
    private static int barTotalWidth = ((Game) null).barLeftCap + ((Game) null).barMidWidth + ((Game) null).barRightCap;
    private static int barMaxValue = 12800;
    private static int barScaleFixed = 512;
    private static int barPixelsPerUnit = 38;
    private static boolean fastPath = false;
    private static short[] entityOffsets;
    static short[] entityData;
    private static byte[] cellFlags;
    private static short[] entityIds;
    private static long[] entityFlags;
    static Actor[] actors;
    private static short[][] entityBoxes;
    private static short[] eventArgs = new short[24];
    private static byte[] charIndex;
    private static byte[] savedFont;
    private static boolean[] loadedMarks = new boolean[104];
    private static short[] tileFlags = {0, 0, 17, 17, 17, 17, 0, 0, 17, 17, 17, 17, 64, 17, 17, 17, 0, 0, 17, 17, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 17, 17, 17, 0, 17, 273, 17, 257, 0, 0, 17, 320, 17, 0, 0, 320, 320, 17, 17, 0, 17,
            17, 0, 17, 512, 17, 17, 17, 0, 0, 0, 17, 17, 17, 17, 17, 17, 0, 0, 17, 0, 17, 17, 0, 0, 0, 0, 273, 273, 17,
            320, 17, 17, 0, 17, 17, 0, 320, 17, 17, 17, 17, 17, 17, 17, 17, 0, 0, 17, 512, 17, 512};
    private static byte[][][] entityData2;
    private static short[] scriptIds;
    private static short[] entityStates;
    private static int[][] scriptOffsets;
    private static boolean idleFlag;
    private static boolean pendingExit;
    private static boolean lockedInput;
    private static boolean cutscene;
    private static int gameState = 8;
    private static int[][] entityOwners;
    private static int activeScript = -1;
    public static int keyState;
    private static boolean levelComplete;
    private static int busyCount;
    private static int transitionTimer = 0;
    private static int[] layoutTable;
    private static boolean mapLoaded = false;
    private static boolean mapLocked = false;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int resourceOffset;
    private static short resourceSize;
    private static int[] resourceOffsets;
    private static short resourceCount;
    private static short[] resourceStarts;
    private static int resourceIndex;
    private static byte[] skipBuffer = new byte[256];
    private static short[][] tileMaps = new short[5][];
    private static short[][] tileDims = new short[5][2];
    private static byte[] layerSkip = {1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 1, -1};
    static int mapWidth;
    static int mapHeight;
    private static int mapCols;
    static int mapHeight2;
    private static short[] layerRow;
    static boolean flag;
    private static byte[] saveData;
    private static int[] sineTable;
    private static int[] atanTable = null;
    private static long startMillis = 0L;
    private static long pauseMillis = 0L;
    private static long accumMillis = 0L;
    private static int probeX = 0;
    private static int probeY = 0;
    private static int randomSeed;
    /**
     * Per-tick key accumulator. The loop reads it to restart releaseFrame and then zeroes it, so
     * it holds only what is set between two ticks.
     */
    private static int heldKeys;
    /**
     * The key set that the loop compares against the previous tick's value, kept in keysTapped, to
     * decide whether airTime restarts.
     */
    private static int keysDownFrame;
    private static int keysTapped;
    /**
     * Counts consecutive ticks on which the same non-zero key set persisted. It returns to -1 on
     * the tick where the set changes. If the set stays at 5, the ticks give -1, 0, 1 and so on.
     */
    private static int airTime;
    /**
     * Zeroed on every tick, like heldKeys.
     */
    private static int releasedKeys;
    /**
     * Ticks since the last tick on which heldKeys was non-zero. It reads 1 on that tick itself and
     * rises by one on each quiet tick after it.
     */
    private static int releaseFrame;
    private static int[][] comboPatterns = {{512, 128, 2, 8}, {16, 16, 64, 64}, {1, 1, 1, 4}, {2, 2, 2, 8}, {8, 8, 8, 2},
            {128, 8, 2, 512}, {4, 1, 1, 1}, {256, 4, 8, 8}};
    private static int[][] portalTable = {{-1, -1}, {-1, -1}, {4600, 620}, {-1, -1}, {5200, 790}, {-1, -1}, {3200, 1460},
            {-1, -1}, {9000, 400}, {-1, -1}, {-1, -1}};
    private static int comboFlags;
    private static int comboStep = 0;
    private static int comboIndex = -1;
    private static byte[] midiTypeCodes = {77, 82, 35, 73};
    private static String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mp3"};
    private static boolean inPause;
    private static int soundCount;
    private static byte[][] soundData;
    private static int[] soundIds2;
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
    private static int[] channelPlaying;
    private static int[] channelTimeLeft;
    private static int[] channelLoops;
    private static PlayerQueue audioTask = null;
    static int counter = 0;
    private static int[] itemFlags2;
    static int currentSlot = -1;
    /**
     * When this equals 0 or 24 at resume-time reinitialisation, channel 0 is reset and this slot
     * is played again. The initial value of -1 matches neither.
     */
    private static int pendingSlot2 = -1;
    static int[] clipBounds = new int[4];
    private static int[] cellIndex;
    private static int[][] layerTiles;
    private static int[] menuIds = {2, 5, 7, 9, 11};
    private static int[] curveTable = {-6912, -4608, -3072, -2048, -1280, -768, -256, 0, 256, 768, 1280, 2048, 3072, 4608, 6912};
    private static int[] wobbleTable = {-3, 3, -3, 3, -2, 2, 0};
    private static int[] layerFlags;
    static byte[] levelFlags = {0, 0, 1};
    static byte[] defaultSpeeds = {50, 40, 30};
    static byte[] defaultDelays = {60, 80, 100};
    static byte[][] cmdTable = {{1, 0, 1}, {1, 0}, {1}};
    static short[][] hitTable;
    static short[] enemyData;
    static short[] fontOffsets;
    static short[] bossData;
    private static int[] stepAdd = {0, 1, 2};
    private static int[] stepMul = {2, 2, 2};
    private static int[] overlayIds = new int[]{4};
    static final int[] colorTable = new int[]{27};
    private static short[] archiveNames = new short[]{27};
    private static int[] entityBase = new int[]{0, 56, 57, 99, 100};
    private static int[] stepData = new int[]{4, 0, 4, 0, 5, 0, 6, 0, 4, 0, 4, 0, 5, 0, 6, 0, 4, 0, 4, 0, 5, 0, 6, 0, 4, 0, 4, 0, 5, 0, 6, 0,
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
    private static int[][] lookupGrid;
    private static int[][] offsetGrid;
    private static int[] colorTable2 = new int[]{0, 6, 2, 4, 5, 1, 3, 7, 8, 9, 10, 11, 12, 13};
    private static int[] altColorTable = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, -1, -1};
    private static DataInputStream resourceStream2;
    private static int loadedMask;

    static {
        (new int[1])[0] = 62;
    }

    /**
     * Registers itself as both the MIDlet's canvas and the static instance, then starts paused so
     * the loop does nothing until showNotify or clear calls resume. The screen is chosen and
     * full-screen mode is set before the thread starts, so the first loop pass already sees
     * screenId and the pause flag.
     */
    Game() {
        GloftSHKP.canvas = this;
        instance = this;
        paused2 = true;
        lastTouchX = -1;
        lastTouchY = -1;
        cameraX2 = -1;
        gameState2 = -1;
        paused3 = true;
        busy = false;
        cameraStep = 0;
        setFullScreenMode(true);
        setScreen(1);
        new Thread(this).start();
    }

    /**
     * Resumes exactly as becoming visible does, then queues a repaint. The repaint has no effect
     * until the platform services it.
     */
    public final void clear() {
        resume();
        repaint();
    }

    /**
     * Runs only on the first call after a resume, because paused2 is set at once. Repeated hide
     * events therefore send one channel command and one screen event 4. Channel 0 gets command 4
     * before updateChannels applies it, and the screen is told about the pause after the sound
     * change.
     */
    public static void pauseGame() {
        if (!paused2) {
            paused2 = true;
            int i = 0;
            if (channelPlaying != null) {
                channelCommand[i] = 4;
            }

            updateChannels();
            handleScreenEvent(screenId, 4);
        }
    }

    /**
     * Passes -1 to stopSound, whose handling of that value is defined there.
     */
    public static void resetGame2() {
        stopSound(-1);
    }

    /**
     * Calls pauseGame only after the constructor has set instance. paused2 is then forced true
     * even when that call was skipped, so a hide during construction still stops the loop.
     */
    protected final void hideNotify() {
        if (instance != null) {
            pauseGame();
        }
        paused2 = true;
    }

    protected final void showNotify() {
        resume();
    }

    /**
     * The tick clock is reset on every call, even when already running, so the next loop pass
     * counts ticks from now. The reinitialisation flags are armed only on a real transition out of
     * pause. Setting dirtyFlags to -1 marks every bit dirty and dirtyFlags2 to 3 marks both of its
     * low bits. clearKeys runs in every case so keys held across the pause do not carry over.
     */
    private void resume() {
        lastTickMillis = System.currentTimeMillis();
        if (paused2) {
            needsInit = true;
            paused2 = false;
            dirtyFlags = -1;
            if (!displayShown) {
                Display.getDisplay(GloftSHKP.instance).setCurrent(this);
            }

            displayShown = true;
            dirty2 = true;
            dirtyFlags2 = 3;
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

            if (!paused2) {
                int i;
                if (needsInit) {
                    // The reinitialisation order is panel reset, then optional channel restart and
                    // replay, then screen event 5, so the screen sees its resume event after sound
                    // is restored. A failure in resetChannel is swallowed so the replay and the
                    // screen event still happen.
                    resetPanel();
                    if (pendingSlot2 == 0 || pendingSlot2 == 24) {
                        try {
                            resetChannel(0);
                        } catch (Exception e) {
                        }

                        updateChannels();
                        playSlot(pendingSlot2);
                    }

                    handleScreenEvent(screenId, 5);
                    needsInit = false;
                }

                // logic runs in 83 ms ticks, at most one per frame
                long now = System.currentTimeMillis();
                long ticks;
                // Counts 83 ms boundaries crossed rather than dividing the elapsed milliseconds.
                // With lastTickMillis at 1000 (bucket 12) and now at 1078 (bucket 12) the result
                // is 0 ticks, but at 1085 (bucket 13) it is 1. It is capped at 4, and a backward
                // clock step gives a negative count, which dispatches nothing.
                long elapsedTicks = ticks = Math.min(4L, now / 83L - lastTickMillis / 83L);
                lastTickMillis = now;

                // Even when several ticks elapsed only one logic event 0 is sent, so a slow frame
                // drops time instead of catching up.
                for (i = 0; (long)i < Math.min(elapsedTicks, 1L); ++i) {
                    handleScreenEvent(screenId, 0);
                    ++cameraX4;
                }

                // Sound updates, key aging and painting happen only on passes where a tick
                // boundary was crossed. Passes between boundaries only advance elapsedTime.
                if (ticks > 0L) {
                    updateChannels();
                    if (heldKeys != 0) {
                        releaseFrame = 0;
                    }

                    ++releaseFrame;
                    // keysTapped still holds the previous tick's set here. A change restarts the
                    // run at -1, and the increment below counts only when the previous set was
                    // non-zero.
                    if (keysTapped != keysDownFrame) {
                        airTime = -1;
                    }

                    if (keysTapped != 0) {
                        ++airTime;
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
     * Stores the key in the low 8 bits only, so 300 is kept as 44, while the value keeps all 32
     * bits. Nothing checks the cursor against the array length.
     */
    private static void queueEvent(int key, int value) {
        eventKeys[audioFlagA] = (byte)key;
        eventValues[audioFlagA] = value;
        ++audioFlagA;
    }

    /**
     * True only when bit 512 of clipFlags is set and exactly one event lies between the read and
     * write cursors. With audioFlagB at 2 it holds for audioFlagA 3, but not for 4. The bytes are
     * widened before adding, so audioFlagB at 127 gives 128, which a byte audioFlagA can never
     * equal.
     */
    private static boolean hasPendingInput() {
        return (clipFlags & 512) != 0 && audioFlagB + 1 == audioFlagA;
    }
}
