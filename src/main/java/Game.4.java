/*
 * A single full-screen Canvas drives the whole game as numbered states, and handleState runs one
 * phase of a state per call: update, paint, enter, exit or resume. Static fields carry what the
 * states share: the camera, menu cursor and option flags, result counters, the level and slot
 * being played, and saveBuffer, which is persisted by saveData. Overlays are entered with
 * pushState and left with goBack; the confirm dialog (19) paints the state at stateTimer's stack
 * top first, with nestedPaint set, so its parent shows beneath it. Splash states hand off to state
 * 9 after loading, and from there play moves through the menus, level intro (17), level (10),
 * results (23) and retry screen (15).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every state case reads and writes the same fields directly. The instance
 * is kept only so it can be handed to TextEntry.init as the canvas.
 */
final class Game extends Canvas implements Runnable {
    private static Game instance;
    static Sprite[] fonts;
    /**
     * Shared by splash states 2 and 5. Each loads its own sprite into it on enter and releases it
     * on exit.
     */
    private static Actor splashActor = new Actor();
    /**
     * Fixed table of 104 loaded sprites. sprites[0] holds state 1's logo only between that state's
     * enter and exit, and sprites[Actor.iconSprite] supplies the collectible icon drawn by states
     * 23 and 26.
     */
    public static Sprite[] sprites = new Sprite[104];
    private static Sprite backgroundSprite;
    /**
     * Never read or written in handleState.
     */
    private static boolean drawFlag;
    public static int valueX;
    public static int valueY;
    private static Sprite inputSprite;
    private static int inputY;
    private static boolean inputPainted;
    public static Actor hero;
    public static Actor companion;
    public static boolean autoMode;
    public static Actor[] party;
    public static Actor[] enemies;
    /**
     * Fixed 64-byte scratch buffer; it is allocated once here and not resized in this method.
     */
    public static byte[] byteBuffer = new byte[64];
    /**
     * statsBackup and levelStats both hold 10 ints. The results commit in state 23 reads
     * levelStats[0], [5] and [8].
     */
    private static int[] statsBackup = new int[10];
    private static int[] levelStats = new int[10];
    private static int highlightIndex;
    /**
     * Per-level byte data. handleState never indexes it; loadData and the level states own it.
     */
    private static byte[][][] levelData;
    private static byte currentMode;
    /**
     * Set to a different value before each batch of loadResource calls in states 1 and 2, and set
     * again just before the switch to state 9, so each batch and the loader see their own value.
     */
    private static int loadFlags;
    private static boolean gameCompleted;
    private static boolean finalSequence;
    /**
     * Written to saveBuffer at offset 194 when a level's results are committed in state 23.
     */
    static int progress;
    static int progressMax;
    /**
     * Timer shared by states 3, 4, 5, 14 and 17. Each state resets it on enter, so a leftover
     * value never carries from one state to the next.
     */
    private static int stateTimer;
    static int resultCode;
    /**
     * Filled on enter of state 1 as a separate array copied from defaultSpeedTable, so later
     * changes to speedTable leave the defaults untouched.
     */
    static int[] speedTable;
    static boolean cheatsEnabled;
    private static int firstBarMax;
    private static int secondBarMax;
    private static int startScore;
    /**
     * Result screen counters. Entries 0 to 3 are the animated bar counts, 4 is the bonus line, 5
     * the level total, 6 the best-score display, 7 and 8 the first two bar values, 10 a time count
     * (shown divided by 12), and 11 a total value.
     */
    static int[] results = new int[12];
    /**
     * Value the current result entry counts up to in state 23. It is set outside handleState,
     * apparently by nextResult.
     */
    private static int countTarget;
    /**
     * Set to -1 on enter of state 23 and then advanced by nextResult. Counting stops once it
     * reaches 6, and index 6 also switches the best-score line into its animated mode.
     */
    private static int resultIndex;
    private static boolean endingSeen = false;
    /**
     * stateStack and menuIdStack are parallel stacks 8 deep, with stackTop at -1 when empty. State
     * 19 repaints stateStack[stackTop] under itself, and state 22 reads menuIdStack[stackTop] to
     * decide whether it was opened for level selection.
     */
    private static int[] stateStack = new int[8];
    private static int[] menuIdStack = new int[8];
    private static int stackTop = -1;
    /**
     * Menu id used by the states 6, 7 and 20 checks: getMenuType(currentMenu) chooses which key
     * closes the screen, and id 6 enables the text-entry icon.
     */
    private static int currentMenu = -1;
    /**
     * States 1 and 15 compare it against 54 and 60 before moving on. How it advances is not shown
     * here.
     */
    static int frameCount;
    static Graphics graphics;
    static int[] intBuffer = null;
    static int originX;
    static int originY;
    public static boolean hudVisible = false;
    private static Actor promptActor;
    private static int subState;
    /**
     * Radius of the closing wipe in state 17. Enter sets it to 176, and each update takes 10 off,
     * so 176 drops to -4 on the 18th update and ends the wipe. A value of -1 makes substate 0 wait
     * on stateTimer instead.
     */
    private static int wipeSize;
    /**
     * Countdown driven by updateCountdown in state 17. Reaching 0 ends substate 1 without a key
     * press.
     */
    private static int remaining = 0;
    static int tally;
    public static int cameraX;
    public static int cameraY;
    public static int cameraDX;
    public static int cameraDY;
    /**
     * Screen-space point the camera centres on: x 88 is half the 176-pixel width, and y 97 is the
     * value state 17 subtracts from cameraY when placing the wipe.
     */
    public static int[] viewCenter = {88, 97, 88, 97};
    public static int cameraMode;
    public static Actor cameraTarget;
    public static boolean cameraLocked;
    /**
     * State 17 sets it to 48 both on enter and on every update.
     */
    public static int viewRange = 9;
    public static int shakeX = 0;
    public static int shakeY = 0;
    public static int shakeTime = 0;
    public static int capValue = 99;
    /**
     * Set to 2 on enter and on resume of state 16. Each update spends one and forces fullRedraw,
     * so the game scene behind the pause menu is repainted on the first two frames.
     */
    private static int redrawCount;
    private static int listTop;
    private static int headerY;
    private static int cursor;
    private static int optionCount;
    /**
     * Per-option flags for the current menu. State 21 ORs 2 into every locked level and assigns 1
     * to level 3 while the slot's unlock mask is incomplete.
     */
    private static int[] optionFlags = new int[15];
    /**
     * Set when state 7 changes the slot, so the menu refreshes the slot's data.
     */
    private static boolean selectionChanged;
    /**
     * Forces the next paint to redraw the whole screen instead of a small clipped area. It is set
     * after every enter phase and by several input handlers.
     */
    private static boolean fullRedraw;
    /**
     * True only while state 19 paints its parent state, so the parent can skip drawing its own
     * menu or text under the dialog.
     */
    private static boolean nestedPaint;
    private static Actor menuActor;
    private static boolean menuActorEnabled;
    private static boolean menuClosing;
    /**
     * Remembers a select press that arrived while isMenuBusy() was true. States 21 and 22 retry it
     * every update until the menu is free, so the press is not lost.
     */
    private static int pendingKey;
    /**
     * Level index 0 to 10. It also offsets string ids such as 65646, 65658 and 65670 on the
     * briefing screens.
     */
    private static int selectedLevel;
    /**
     * Save slot number in the range 1 to 3. Slot changes wrap at both ends, and saveBuffer offsets
     * use (slot - 1) * 62.
     */
    public static int slot;
    static Actor[] actorPool;
    public static int tick = 0;
    private static int hudMode;
    private static int transitionY;
    /**
     * Cursor value captured when the confirm dialog (19) closes. States 0 and 15 treat 0 as the
     * first option.
     */
    private static int confirmChoice;
    /**
     * Set by state 19's exit. States 0 and 15 read it on their next update and clear it, so the
     * dialog's answer is used only once.
     */
    private static boolean confirmed;
    private static int loadTarget;
    private static Image panelImage;
    private static boolean inGame;
    /**
     * In state 20, true makes the screen auto-scroll text instead of moving a cursor. The exit
     * phase clears it.
     */
    private static boolean scrolling;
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
    private static int lineCount;
    /**
     * Frame index and tick counter for the looping animations in states 25 and 26. Both are zeroed
     * on enter.
     */
    private static int tutorialFrame = 0;
    private static int tutorialTimer = 0;
    private static int iconFrame = 0;
    private static int iconTimer = 0;
    private static Graphics bufferGraphics;
    private static boolean menuDone;
    private static boolean tutorialShown = false;
    static short[] shortData;
    static Actor[] effects;
    private static boolean resumed;
    public static int scoreBonus;
    static int bonusTimer;
    static int bonusX;
    static int bonusY;
    static boolean bonusActive;
    /**
     * Persistent save image. Byte 191 is the active slot, 192 a bitmask of slots that have seen
     * the intro, and 193 is set to 1 when the ending is reached. Offset 194 holds progress. Each
     * slot has a 62-byte block starting at offset 4, with five bytes per level record.
     */
    private static byte[] saveBuffer;
    /**
     * Bit flags changed by the menu. State 6 acts on bit 8 (unlock every level in the current
     * slot) and bit 0x10 (unlock everything in all three slots) only in the frame where the flags
     * changed.
     */
    private static int unlockFlags;
    static int menuOption = 0;
    /**
     * Sound to play when the pause menu (16) exits; -1 means none.
     */
    static int pendingSound = -1;
    static int[] keyMap = new int[4];
    /**
     * Fifteen speeds mirrored around 0 at index 7, so index 7 - n and 7 + n are equal and
     * opposite; for example index 3 is -2048 and index 11 is 2048.
     */
    private static int[] defaultSpeedTable = {-6912, -4608, -3072, -2048, -1280, -768, -256, 0, 256, 768, 1280, 2048, 3072, 4608, 6912};
    static byte[] levelTypes = {0, 0, 1};
    static byte[] levelLimits = {50, 40, 30};
    static byte[][] levelPattern = {{1, 0, 1}, {1, 0}, {1}};
    static short[][] pathTable;
    static short[] pathNodes;
    static short[] pathXs;
    static short[] pathYs;
    static final int[] colorTable;
    private static int[] menuKinds;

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
                    // dialog exits it sets confirmed, and the next update here acts on
                    // confirmChoice and then moves to state 3.
                    int currentPhase = phase;
                    if (phase == 0) {
                        if (!confirmed) {
                            pushState(19);
                            break;
                        }
                        confirmed = false;
                        // Choice 0 starts a fresh game and marks inGame; any other choice
                        // continues the saved one. Both paths then go to state 3.
                        if (confirmChoice == 0) {
                            startNewGame();
                            inGame = true;
                            setMusic(-1);
                            playSound(0);
                        } else {
                            continueGame();
                        }
                        setState(3);
                        break;
                    }
                    // While the dialog is up, this paint runs with fullRedraw and only fills the
                    // 176x220 screen with colour 0, so the dialog draws over a plain screen.
                    if (currentPhase == 1 && fullRedraw) {
                        graphics.setClip(0, 0, 176, 220);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                    }
                    break;
                }
            case 1:
                {
                    int currentPhase = phase;
                    if (phase == 0) {
                        // Holds the logo until frameCount passes 54, then queues the first
                        // resource batch and hands off to state 9.
                        if (frameCount > 54) {
                            loadFlags = 4;
                            loadResource(24, -1);
                            loadResource(5, -1);
                            loadData(0, 2);
                            loadResource(15, -1);
                            loadResource(19, -1);
                            loadResource(25, 2);
                            setState(9);
                        }
                        break;
                    }
                    if (currentPhase == 1) {
                        clearScreen(16777215);
                        sprites[0].paintAnimFrame(graphics, 0, 0, 88, 110, 0, 0, 0);
                        break;
                    }
                    if (currentPhase == 2) {
                        prepareScreen(1);
                        // Copies defaultSpeedTable element by element into a new array, so
                        // speedTable can be changed without touching the defaults.
                        speedTable = new int[defaultSpeedTable.length];
                        for (int index = 0; index < speedTable.length; index++) {
                            int speed = defaultSpeedTable[index];
                            speedTable[index] = speed;
                        }
                        // The logo comes from pack "/1". On any failure the exception is dropped
                        // and sprites[0] is not assigned.
                        try {
                            openPack("/1");
                            sprites[0] = loadSprite(0, true, false, 0);
                            closePack();
                            break;
                        } catch (Exception ex) {
                            break;
                        }
                    }
                    // Exit drops the logo sprite and releases splashActor. The timer of 100 is
                    // left set for the next use of splashActor.
                    if (currentPhase == 3) {
                        sprites[0] = null;
                        splashActor.release();
                        splashActor.timer = 100;
                    }
                    break;
                }
            case 2:
                {
                    int currentPhase = phase;
                    if (phase == 0) {
                        splashActor.update();
                        // Nothing loads until the splash animation ends. Then sounds, resource
                        // batches, text entry sized to the 176x220 screen and initGame run in that
                        // order before state 9 takes over with loadTarget 5.
                        if (splashActor.isAnimDone()) {
                            loadSounds();
                            loadFlags = 131076;
                            loadResource(23, -1);
                            loadResource(14, 8192);
                            loadResource(0, -1);
                            loadResource(15, -1);
                            TextEntry.init(GloftSHKP.instance, instance, 176, 220);
                            loadResource(7, -1);
                            initGame();
                            loadTarget = 5;
                            loadResource(25, 4);
                            loadFlags = 8;
                            setState(9);
                        }
                        break;
                    }
                    if (currentPhase == 1) {
                        clearScreen(0);
                        splashActor.paint(false);
                        break;
                    }
                    if (currentPhase == 2) {
                        // A failed sprite load is ignored, and the anim and position below are
                        // still applied so the actor stays in a defined state.
                        try {
                            openPack("/1");
                            splashActor.sprite = loadSprite(1, true, false, 0);
                            closePack();
                        } catch (Exception ex) {}
                        splashActor.setAnim(0);
                        splashActor.setPosition(88, 110);
                    }
                    break;
                }
            case 3:
                {
                    int currentPhase = phase;
                    switch (phase) {
                        case 0:
                            // Title screen: key mask 65568 advances to the next state, and every
                            // other key is ignored.
                            if (isKeyPressed(65568)) {
                                nextState();
                            }
                            break;
                        case 1:
                            {
                                // The prompt's clip width is its text width plus 10 pixels of
                                // margin.
                                int textWidth = fonts[0].getTextWidth(getString(0)) + 10;
                                // A full redraw paints both background frames once. Later frames
                                // repaint only frame 0 inside a 20-pixel band centred on the
                                // prompt, so the prompt can blink cheaply. For example, a text
                                // width of 60 gives a clip from x 53 to 123 and y 180 to 200.
                                if (fullRedraw) {
                                    graphics.setClip(0, 0, 176, 220);
                                    backgroundSprite.paintFrame(graphics, 0, 88, 110, 0, 0, 0);
                                    backgroundSprite.paintFrame(graphics, 1, 88, 110, 0, 0, 0);
                                    fullRedraw = false;
                                } else {
                                    graphics.setClip(88 - (textWidth >> 1), 180, textWidth, 20);
                                    backgroundSprite.paintFrame(graphics, 0, 88, 110, 0, 0, 0);
                                }
                                drawPrompt(6, 88, 190, 3, 0, 0, 3);
                                break;
                            }
                        case 2:
                            stateTimer = 0;
                            playSound(0);
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 4:
                {
                    int currentPhase = phase;
                    switch (phase) {
                        case 0:
                            // Timed message: enter sets stateTimer to 30, and each update
                            // decrements first and compares after, so the switch to state 0
                            // happens on the 31st update, when the timer reaches -1.
                            if (--stateTimer < 0) {
                                setState(0);
                            }
                            break;
                        case 1:
                            {
                                if (fullRedraw) {
                                    clearScreen(0);
                                }
                                fonts[0].setPalette(8);
                                fonts[0].drawTextWrapped(graphics, getString(65638), 88, 110, 16777219, 156, 0, -1);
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
                    int currentPhase = phase;
                    switch (phase) {
                        case 0:
                            splashActor.update();
                            // Same 31-update timing as state 4, with the splash animation updated
                            // each frame and drawn under the text.
                            if (--stateTimer < 0) {
                                setState(0);
                            }
                            break;
                        case 1:
                            {
                                if (fullRedraw) {
                                    clearScreen(0);
                                }
                                fonts[0].setPalette(8);
                                fonts[0].drawTextWrapped(graphics, getString(65644), 88, 25, 16777233, 156, 0, -1);
                                splashActor.paint(false);
                                break;
                            }
                        case 2:
                            {
                                // Sprite 2 from pack "/1" is loaded into the shared splashActor
                                // and placed near the bottom of the screen at (88, 190). Load
                                // errors are ignored.
                                try {
                                    openPack("/1");
                                    splashActor.sprite = loadSprite(2, true, false, 0);
                                    closePack();
                                } catch (Exception ex) {}
                                splashActor.setAnim(0);
                                splashActor.setPosition(88, 190);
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
                    int currentPhase = phase;
                    if (phase == 0) {
                        // Snapshots the flags so the checks below react only in the frame where
                        // updateMenu or updateScene changed them, not on every frame while a bit
                        // stays set.
                        int previousFlags = unlockFlags;
                        inGame = false;
                        updateMenu();
                        updateScene();
                        // Bit 8 unlocks all eleven levels (0 to 10) for the slot stored at
                        // saveBuffer[191], makes level 10 available and saves at once.
                        if (unlockFlags != previousFlags && (unlockFlags & 8) != 0) {
                            unlockFlags &= ~4;
                            byte currentSlot = saveBuffer[191];
                            for (int level = 0; level < 11; level++) {
                                unlockLevel(level, currentSlot);
                            }
                            setLevelAvailable(10, currentSlot);
                            saveData();
                        }
                        // Bit 0x10 clears itself, then unlocks every level in all three slots,
                        // makes level 10 available, writes the full unlock mask 1023 that states
                        // 21 and 23 test against, and saves.
                        if (unlockFlags != previousFlags && (unlockFlags & 0x10) != 0) {
                            unlockFlags &= ~0x10;
                            for (int level = 0; level < 11; level++) {
                                for (int slotIndex = 1; slotIndex <= 3; slotIndex++) {
                                    unlockLevel(level, slotIndex);
                                }
                            }
                            for (int slotIndex = 1; slotIndex <= 3; slotIndex++) {
                                setLevelAvailable(10, slotIndex);
                                setUnlockMask(1023, slotIndex);
                            }
                            saveData();
                        }
                        break;
                    }
                    if (currentPhase == 1) {
                        paintMenu();
                        // The text-entry icon is repainted only inside its own 21x7 clip at x 152,
                        // and only for menu 6, so the rest of the menu is left untouched.
                        if (TextEntry.isActive() && inputSprite != null && currentMenu == 6) {
                            graphics.setClip(152, inputY - 3, 21, 7);
                            inputPainted = TextEntry.paintIcon(graphics, inputSprite.moduleImages[0][0], 152, inputY, 6);
                        }
                        break;
                    }
                    // Enter frees level resources before building menu 0 and disables font 0 after
                    // clearing its cache. State 14's substate 4 turns the font back on.
                    if (currentPhase == 2) {
                        releaseResources();
                        initMenu(0);
                        fonts[0].resetCache();
                        fonts[0].enabled = false;
                        break;
                    }
                    if (currentPhase == 3) {
                        setMusic(0);
                        closeMenu();
                    }
                    break;
                }
            case 7:
                {
                    int currentPhase = phase;
                    if (phase == 0) {
                        // The close key depends on the menu type: mask 327712 for type 14 and mask
                        // 131072 for type 6.
                        if (getMenuType(currentMenu) == 14 && isKeyPressed(327712) || getMenuType(currentMenu) == 6 && isKeyPressed(131072)) {
                            goBack();
                            break;
                        }
                        // When neither of the two keys that move forward is pressed, the backward
                        // key (4112) is checked, and only if that is absent too does the menu get
                        // its normal update.
                        if (!isKeyPressed(8256) && !isKeyPressed(65568)) {
                            if (isKeyPressed(4112)) {
                                // Backward wraps 1 to 3, for example slot 1 goes to 3. Forward
                                // wraps 3 to 1. Each change reloads the slot's data and flags the
                                // selection as changed.
                                if (slot > 1) {
                                    slot--;
                                } else {
                                    slot = 3;
                                }
                                refreshSlot();
                                selectionChanged = true;
                                break;
                            }
                            updateMenu();
                            break;
                        }
                        if (slot < 3) {
                            slot++;
                        } else {
                            slot = 1;
                        }
                        refreshSlot();
                        selectionChanged = true;
                        break;
                    }
                    if (currentPhase == 1) {
                        paintMenu();
                        break;
                    }
                    if (currentPhase == 2) {
                        initMenu(7);
                        refreshSlot();
                        break;
                    }
                    // menuDone tells whoever pushed this state that the slot picker has finished.
                    if (currentPhase == 3) {
                        closeMenu();
                        menuDone = true;
                    }
                    break;
                }
            case 8:
                {
                    int currentPhase = phase;
                    switch (phase) {
                        case 0:
                            {
                                // Key groups are tested in a fixed order and the first match wins,
                                // so one code is passed to TextEntry per frame; 0 means no key. A
                                // true return means the entry is complete, so the text is
                                // committed and the state moves on.
                                int key = 0;
                                if (isKeyPressed(16388)) {
                                    key = 21;
                                } else if (isKeyPressed(33024)) {
                                    key = 32;
                                } else if (isKeyPressed(4240)) {
                                    key = 23;
                                } else if (isKeyPressed(8768)) {
                                    key = 24;
                                } else if (isKeyPressed(327712)) {
                                    key = 25;
                                } else if (isKeyPressed(131072)) {
                                    key = 26;
                                }
                                if (TextEntry.handleKey(key)) {
                                    commitText();
                                    nextState();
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
                                int length = (bytes = getString(65550)).length;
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
                    updateGameState(phase);
                    break;
                } catch (Exception ex) {
                    break;
                }
            case 10:
                updateLevelState(phase);
                break;
            case 13:
                {
                    int currentPhase = phase;
                    switch (phase) {
                        case 0:
                            // Info screen: either of two key masks closes it with goBack.
                            if (!isKeyPressed(32) && !isKeyPressed(65568)) {
                                break;
                            }
                            goBack();
                            break;
                        case 1:
                            {
                                clearScreen(0);
                                fonts[0].setPalette(8);
                                fonts[0].drawText(graphics, getString(45), 88, 40, 3);
                                fonts[0].setPalette(8);
                                fonts[0].drawTextWrapped(graphics, getString(47), 88, 105, 16777219, 166, 0, -1);
                                fonts[0].setPalette(8);
                                fonts[0].drawTextWrapped(graphics, getString(46), 88, 145, 16777219, 166, 0, -1);
                                drawPrompt(6, 88, 215, 33, 0, 0, 3);
                                break;
                            }
                        case 2:
                            // Entering this screen always unlocks level 0 in slot 3. With cheats
                            // on, everything is also unlocked and progress is recounted.
                            unlockLevel(0, 3);
                            if (cheatsEnabled) {
                                unlockAll();
                                refreshProgress();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 14:
                {
                    int currentPhase = phase;
                    // Incremented for every phase, paint included, so the 24 and 60 thresholds
                    // below count handleState calls rather than update frames. The enter phase
                    // zeroes it after this increment.
                    stateTimer++;
                    switch (currentPhase) {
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
                                    if (anyKeyPressed() && stateTimer > 24 || stateTimer > 60) {
                                        subState++;
                                        if (saveBuffer[191] == 2 && !isLevelUnlocked(0, 3)) {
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
                                    fonts[0].enabled = true;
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
                                    playEffect(-1, 17);
                                    if (TextEntry.isActive()) {
                                        if (isKeyPressed(262144)) {
                                            skipText();
                                            pushState(8);
                                            subState++;
                                        }
                                        break;
                                    }
                                    subState++;
                                    break;
                                case 7:
                                    nextState();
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
                                        clearScreen(0);
                                        fonts[0].setPalette(8);
                                        fonts[0].drawTextWrapped(graphics, getString(44), 88, 110, 3, 176, 0, -1);
                                        break;
                                    }
                                case 5:
                                    if (backgroundSprite == null) {
                                        graphics.setColor(-3153872);
                                        graphics.fillRect(0, 0, 176, 220);
                                        break;
                                    }
                                    backgroundSprite.paintFrame(graphics, 0, 88, 110, 0, 0, 0);
                                    break;
                                case 6:
                                    if (TextEntry.isActive()) {
                                        if (backgroundSprite == null) {
                                            graphics.setColor(-3153872);
                                            graphics.fillRect(0, 0, 176, 220);
                                        } else {
                                            backgroundSprite.paintFrame(graphics, 0, 88, 110, 0, 0, 0);
                                        }
                                        fonts[0].setPalette(2);
                                        fonts[0].drawTextWrapped(graphics, getString(65645), 88, 110, 16777219, 166, 0, -1);
                                        paintSoftKeys();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            {
                                setMusic(-1);
                                subState = 0;
                                stateTimer = 0;
                                // Marks the slot stored at saveBuffer[191] in the bitmask at
                                // saveBuffer[192]; for example slot 2 sets bit value 4.
                                byte currentSlot = saveBuffer[191];
                                saveBuffer[192] |= 1 << currentSlot;
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                }
            case 15:
                {
                    int currentPhase = phase;
                    if (phase == 0) {
                        // Retry screen. It waits for 60 frames or a key, then clears the actors
                        // and pushes the confirm dialog, while layer 11 keeps animating. After the
                        // dialog, choice 0 restarts the level; any other choice resets it and
                        // leaves.
                        if (!confirmed) {
                            if (frameCount >= 60 || anyKeyPressed()) {
                                Actor.clearAll();
                                fullRedraw = true;
                                pushState(19);
                            }
                            Actor.updateLayer(11);
                            break;
                        }
                        confirmed = false;
                        if (confirmChoice == 0) {
                            restartLevel();
                            break;
                        }
                        cursor = 0;
                        resetLevel();
                        nextState();
                        break;
                    }
                    if (currentPhase == 1) {
                        clearScreen(0);
                        // Nothing beyond the clear is drawn while painting under the dialog or
                        // once a choice is made, so the dialog stays readable.
                        if (!nestedPaint && !confirmed) {
                            byte[] text = getString(65640);
                            fonts[0].setPalette(3);
                            fonts[0].drawText(graphics, text, 88, 55, 17);
                            // The hero frame depends on kind: anim 52 for kind 51, anim 51
                            // otherwise. It and layer 11 are drawn only when the hero's status is
                            // 0.
                            if (hero.status == 0) {
                                int anim = 51;
                                if (hero.kind == 51) {
                                    anim = 52;
                                }
                                hero.sprite.paintAnimFrame(graphics, anim, 0, 88, 165, 0, 0, 0);
                                Actor.paintLayer(11);
                            }
                        }
                        break;
                    }
                    if (currentPhase == 2) {
                        // Enter adds 2 to the score of the slot in saveBuffer[191], sets
                        // loadTarget to 21 and, for a hero with status 0, spawns an icon on layer
                        // 11 at the hero's frame position.
                        addToScore(2, saveBuffer[191]);
                        loadTarget = 21;
                        confirmed = false;
                        if (hero.status == 0) {
                            Sprite iconSprite;
                            Actor.spawn(iconSprite = getSprite(12, 2), 10, 88, 165, 11, 131072);
                        }
                    }
                    break;
                }
            case 16:
                {
                    int currentPhase = phase;
                    if (phase == 0) {
                        // A full redraw is forced for redrawCount frames after enter or resume, so
                        // the scene under the pause menu is rebuilt before the menu draws over it.
                        if (redrawCount > 0) {
                            fullRedraw = true;
                            redrawCount--;
                        }
                        updateMenu();
                        updateScene();
                        break;
                    }
                    if (currentPhase == 1) {
                        if (fullRedraw) {
                            graphics.setClip(0, 0, 176, 220);
                            highlightIndex = -1;
                            paintBackground();
                            Actor.graphics = graphics;
                            int offset = 0;
                            // Moves the camera so its x is 88 left of getCameraX(0), half the
                            // screen width, before the actors are painted.
                            setCamera(getCameraX(0) - 88, getCameraY(0, true));
                            paintActors();
                            Actor.graphics = graphics;
                            paintHud();
                            // The overlay is skipped when hudMode is 3.
                            if (hudMode != 3) {
                                paintOverlay();
                            }
                        }
                        if (!nestedPaint) {
                            paintMenu();
                        }
                        break;
                    }
                    if (currentPhase == 2) {
                        redrawCount = 2;
                        initMenu(1);
                        resumed = true;
                        setMusic(0);
                        break;
                    }
                    // Exit frees the menu and restores the screen, plays any queued pendingSound,
                    // and resets the off-screen buffer's clip to its full 192x224 area.
                    if (currentPhase == 3) {
                        releaseResources();
                        closeMenu();
                        freeMenu();
                        restoreScreen();
                        if (pendingSound != -1) {
                            playSound(pendingSound);
                        }
                        bufferGraphics.setClip(0, 0, 192, 224);
                        break;
                    }
                    // Resuming, as opposed to entering, stops the music and puts the cursor back
                    // on the first option.
                    if (currentPhase == 5) {
                        redrawCount = 2;
                        setMusic(-1);
                        initMenu(1);
                        cursor = 0;
                    }
                    break;
                }
            case 17:
                {
                    int currentPhase = phase;
                    if (phase == 0) {
                        int range = 48;
                        viewRange = 48;
                        setPaused(false);
                        Actor.updateAll();
                        // Until the hero becomes visible, only the hero is updated and the wipe
                        // does not advance.
                        if (!hero.isVisible()) {
                            hero.update();
                            break;
                        }
                        switch (subState) {
                            case 0:
                                if (wipeSize == -1 && stateTimer > 0) {
                                    stateTimer--;
                                    break;
                                }
                                // Shrinks the wipe by 10 per update. When it reaches 0, a normal
                                // level shows the result prompt; the final sequence first jumps to
                                // level 6, and once it is on level 6 it marks the game completed,
                                // saves and restarts at level 0.
                                if ((wipeSize -= 10) <= 0) {
                                    stateTimer = 0;
                                    if (!finalSequence) {
                                        subState = 1;
                                        tally = 0;
                                        promptActor = Actor.spawn(getSprite(16, 2), 1, cameraX, cameraY, 3, 524288);
                                    } else if (selectedLevel != 6) {
                                        startLevel(6);
                                    } else {
                                        endingSeen = true;
                                        finalSequence = false;
                                        gameCompleted = true;
                                        saveBuffer[193] = 1;
                                        saveData();
                                        startLevel(0);
                                    }
                                }
                                break;
                            case 1:
                                stateTimer++;
                                updateCountdown();
                                // Results are shown once the countdown ends, or after a key press
                                // once at least 36 updates have passed, so an early press cannot
                                // skip the first part.
                                if (anyKeyPressed() && stateTimer >= 36 || remaining == 0) {
                                    finishLevel();
                                    showResults();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    if (currentPhase == 1) {
                        updateCamera();
                        paintBackground();
                        Actor.graphics = graphics;
                        int offset = 0;
                        setCamera(getCameraX(0) - 88, getCameraY(0, true));
                        paintActors();
                        Actor.graphics = graphics;
                        setClipRect(0, 0, 176, 220);
                        if (hero.isVisible()) {
                            if (finalSequence) {
                                // The wipe is centred on the screen in the final sequence,
                                // otherwise near the hero in screen coordinates. For example, a
                                // hero at (300, 400) with the camera at (250, 350) gives a centre
                                // of 300 + 10 - 162 = 148 and 400 - 50 - 253 = 97.
                                paintWipe(graphics, 88, 110, wipeSize, 0, null);
                            } else {
                                paintWipe(graphics, hero.posX + 10 - (cameraX - 88), hero.posY - 50 - (cameraY - 97), wipeSize, 0, null);
                            }
                        }
                        hudVisible = true;
                        Actor.paintLayer(3);
                        if (subState == 1) {
                            fonts[0].setPalette(6);
                            fonts[0].drawText(graphics, getString(42), 88, 25, 17);
                            fonts[0].drawText(graphics, getString(43), 88, 200, 17);
                            paintPrompt();
                        }
                        break;
                    }
                    if (currentPhase == 2) {
                        try {
                            Actor.clearAll();
                            hero.reset();
                            int range = 48;
                            viewRange = 48;
                            cameraTarget = hero;
                            // Locks the actors with the widest mask for the intro. The exit phase
                            // unlocks the same mask, but only when a prompt actor was spawned.
                            Actor.lock(Integer.MAX_VALUE);
                            // On levels of type 34 the hero keeps its current substate and action.
                            // Its intro anim and sound are applied only when this is not the final
                            // sequence.
                            if (Actor.levelType != 34) {
                                hero.setSubState(0);
                            }
                            if (!finalSequence) {
                                if (hero.kind == 51) {
                                    hero.setAnim(41);
                                } else {
                                    hero.setAnim(40);
                                }
                                if (Actor.levelType != 34) {
                                    hero.setAction(30, 3, 24576);
                                }
                                playSound(10);
                            }
                            wipeSize = 176;
                            stateTimer = 0;
                            subState = 0;
                            break;
                        } catch (Exception ex) {
                            break;
                        }
                    }
                    if (currentPhase == 3 && promptActor != null) {
                        Actor.removeAll();
                        Actor.clearAll();
                        promptActor.release();
                        promptActor = null;
                        Actor.unlock(Integer.MAX_VALUE);
                    }
                    break;
                }
            case 18:
                {
                    int currentPhase = phase;
                    switch (phase) {
                        case 0:
                            // Stays in this state while updateEnding returns true. Afterwards, any
                            // active actors mean the next level is prepared and played (state 10);
                            // none leads to the retry screen (15).
                            if (!updateEnding()) {
                                if (Actor.getActiveCount() > 0) {
                                    prepareNextLevel();
                                    setState(10);
                                } else {
                                    setState(15);
                                }
                            }
                            updateTransition();
                            break;
                        case 1:
                            paintHud();
                            break;
                        case 2:
                            transitionY = 110;
                            break;
                        case 3:
                            releaseResources();
                            break;
                        default:
                            break;
                    }
                    break;
                }
            case 19:
                {
                    int currentPhase = phase;
                    if (phase == 0) {
                        // When the menu actor plays its closing anim 4, input is ignored until
                        // that anim ends. The choice is then read from the cursor before goBack
                        // and applyChoice run.
                        if (menuActorEnabled && menuActor.currentAnim == 4) {
                            updateMenu();
                            if (menuActor.isAnimDone()) {
                                menuClosing = false;
                                confirmChoice = cursor;
                                goBack();
                                applyChoice();
                            }
                            break;
                        }
                        if (isKeyPressed(327712)) {
                            playSound(27);
                            // A confirm press with an animated menu actor starts the closing anim
                            // and defers the choice. Without one, the choice is applied at once.
                            if (menuActorEnabled && menuActor.currentAnim != 4) {
                                menuActor.setAnim(4);
                                menuClosing = true;
                                break;
                            }
                            confirmChoice = cursor;
                            goBack();
                            applyChoice();
                            break;
                        }
                        updateMenu();
                        break;
                    }
                    if (currentPhase == 1) {
                        // On full redraws, the state below the dialog is painted first with
                        // nestedPaint set, so it can leave out its own overlays.
                        if (fullRedraw) {
                            nestedPaint = true;
                            handleState(stateStack[stackTop], 1);
                            nestedPaint = false;
                        }
                        paintMenu();
                        break;
                    }
                    if (currentPhase == 2) {
                        initMenu(4);
                        break;
                    }
                    if (currentPhase == 3) {
                        confirmed = true;
                        closeMenu();
                        break;
                    }
                    // On resume the cursor defaults to the second option, and the whole screen is
                    // redrawn.
                    if (currentPhase == 5) {
                        cursor = 1;
                        fullRedraw = true;
                    }
                    break;
                }
            case 20:
                {
                    int currentPhase = phase;
                    if (phase == 0) {
                        if (scrolling) {
                            int lineSpacing = fonts[0].getLineSpacing();
                            // Scrolling ends on a type-specific close key or when the text has
                            // moved fully off the top. For example, 20 lines at a spacing of 10
                            // end once listTop + scrollOffset reaches -200.
                            if (getMenuType(currentMenu) == 14 && isKeyPressed(327712) || getMenuType(currentMenu) == 6 && isKeyPressed(131072) || listTop + scrollOffset <= lineCount * -lineSpacing) {
                                goBack();
                            }
                            // Holding one key lowers the rate toward -8 and the other raises it
                            // toward 8. With no key held the rate drifts up to 2, so text keeps
                            // scrolling on its own.
                            if (isKeyDown(16388)) {
                                if (scrollSpeed > -8) {
                                    scrollSpeed--;
                                }
                            } else if (isKeyDown(33024)) {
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
                        } else if (isKeyPressed(4112)) {
                            cursor--;
                            fullRedraw = true;
                            if (cursor == -1) {
                                cursor = optionCount - 1;
                            }
                        } else if (!isKeyPressed(8256) && !isKeyPressed(65568)) {
                            if (isKeyPressed(131072)) {
                                goBack();
                                break;
                            }
                            Actor.updateAll();
                        } else {
                            cursor++;
                            fullRedraw = true;
                            if (cursor == optionCount) {
                                if (isKeyPressed(65568)) {
                                    goBack();
                                    break;
                                }
                                cursor = 0;
                            }
                        }
                        Actor.updateAll();
                        break;
                    }
                    if (currentPhase == 1) {
                        paintMenu();
                        break;
                    }
                    if (currentPhase == 2) {
                        initMenu(5);
                        savedScrollOffset = scrollOffset;
                        scrollOffset = 0;
                        scrollSpeed = 0;
                        break;
                    }
                    if (currentPhase == 3) {
                        scrolling = false;
                        restoreScreen();
                        closeMenu();
                        menuDone = true;
                        scrollOffset = savedScrollOffset;
                    }
                    break;
                }
            case 21:
                {
                    int currentPhase = phase;
                    if (phase == 0) {
                        updateMenu();
                        // Select is taken from this frame's keys or from a press kept while the
                        // menu was busy. A busy menu keeps the press in pendingKey, which is
                        // retried each update until accepted.
                        if (!menuClosing && (isKeyPressed(327712) || pendingKey == 327712)) {
                            if (isMenuBusy()) {
                                pendingKey = 327712;
                                break;
                            }
                            pendingKey = 0;
                            if (menuActorEnabled) {
                                menuActor.setAnim(3);
                            }
                            // The chosen level is copied from the cursor before goBack, and that
                            // copy is what startLevel receives.
                            selectedLevel = cursor;
                            goBack();
                            startLevel(selectedLevel);
                            break;
                        }
                        if (!menuClosing && isKeyPressed(131072)) {
                            goBack();
                        }
                        break;
                    }
                    if (currentPhase == 1) {
                        paintMenu();
                        break;
                    }
                    if (currentPhase == 2) {
                        initMenu(2);
                        cursor = 0;
                        // Scans from level 10 down to 0. Locked levels are flagged 2, level 3 is
                        // set to 1 while the unlock mask is incomplete, and the cursor starts on
                        // the highest level that passes both checks; it stays 0 if only level 0
                        // does.
                        for (int level = 10; level >= 0; level--) {
                            if (!isLevelUnlocked(level, slot)) {
                                optionFlags[level] |= 2;
                            } else if (level == 3 && getUnlockMask(slot) != 1023) {
                                optionFlags[level] = 1;
                            } else if (cursor == 0) {
                                cursor = level;
                            }
                        }
                        break;
                    }
                    if (currentPhase == 3) {
                        closeMenu();
                    }
                    break;
                }
            case 22:
                {
                    int currentPhase = phase;
                    if (phase == 0) {
                        updateMenu();
                        if (!menuClosing && isKeyPressed(131072)) {
                            goBack();
                            break;
                        }
                        if (!menuClosing && (isKeyPressed(327712) || pendingKey == 327712)) {
                            if (isMenuBusy()) {
                                pendingKey = 327712;
                                break;
                            }
                            pendingKey = 0;
                            if (menuActorEnabled) {
                                menuActor.setAnim(3);
                            }
                            // A menu of kind 65539 opens level select for the chosen slot. Any
                            // other kind loads the slot and starts level 0 directly.
                            int special = menuKinds[menuIdStack[stackTop]] == 65539 ? 1 : 0;
                            slot = cursor + 1;
                            if (special != 0) {
                                pushState(21);
                                break;
                            }
                            loadSlot(slot);
                            startLevel(0);
                        }
                        break;
                    }
                    if (currentPhase == 1) {
                        paintMenu();
                        break;
                    }
                    if (currentPhase == 2) {
                        initMenu(6);
                        break;
                    }
                    if (currentPhase == 3) {
                        // Exit stores the highlighted slot, so backing out still leaves slot
                        // matching the cursor.
                        slot = cursor + 1;
                        closeMenu();
                    }
                    break;
                }
            case 23:
                {
                    int currentPhase = phase;
                    if (phase == 0) {
                        Actor.updateAll();
                        // Without a skip key, each frame adds 1000 to the current result until it
                        // reaches countTarget, clamped, and the next frame moves to the next
                        // result. For example, a target of 2500 shows 1000, 2000 and 2500.
                        if (!isKeyPressed(262144) && !isKeyPressed(32)) {
                            if (resultIndex < 6) {
                                if (results[resultIndex] == countTarget) {
                                    nextResult();
                                    break;
                                }
                                results[resultIndex] += 1000;
                                if (results[resultIndex] >= countTarget) {
                                    results[resultIndex] = countTarget;
                                }
                            }
                            break;
                        }
                        int index = 0;
                        // Finishing level 2 while the slot's unlock mask is incomplete unlocks
                        // both 3 and 4 but makes only 4 available, so level 3 is passed over.
                        // Every other level unlocks the next one and makes it available.
                        if (selectedLevel + 1 == 3 && getUnlockMask(slot) != 1023 && selectedLevel < 8) {
                            unlockLevel(selectedLevel + 1, slot);
                            unlockLevel(selectedLevel + 2, slot);
                            setLevelAvailable(selectedLevel + 2, slot);
                        } else {
                            unlockLevel(selectedLevel + 1, slot);
                            setLevelAvailable(selectedLevel + 1, slot);
                        }
                        writeInt(194, progress);
                        loadSlot(slot);
                        int firstStat = levelStats[0];
                        int slotNumber = slot;
                        int statValue = firstStat;
                        byte[] buffer = saveBuffer;
                        int slotCopy = slotNumber;
                        // The slot's first byte, at offset 4 + (slot - 1) * 62, stores
                        // levelStats[0] truncated to a byte.
                        buffer[4 + (slotNumber - 1) * 62] = (byte) statValue;
                        // Totals and score gained are added to the slot only for levels that
                        // isSpecialLevel rejects.
                        if (!isSpecialLevel(selectedLevel)) {
                            addToTotal(levelStats[8], slot);
                            addToScore(levelStats[5], slot);
                        }
                        int score;
                        if ((score = getScore()) > getRecord(selectedLevel, slot)) {
                            int level = selectedLevel;
                            int slotValue = slot;
                            int newRecord = score;
                            int recordSlot = slotValue;
                            int recordLevel = level;
                            int recordSlotCopy = recordSlot;
                            // A new best score is written at offset level * 5 + 12 + (slot - 1) *
                            // 62. For example, level 2 in slot 3 lands at 10 + 12 + 124 = 146.
                            writeInt(level * 5 + 11 + 1 + (recordSlot - 1) * 62, newRecord);
                        }
                        saveData();
                        saveData();
                        resetLevel();
                        // Level 10 and the last level return to the menu, and level 3 moves to the
                        // next state. When level 3 was passed over, selectedLevel is bumped first,
                        // so level 2 continues straight to level 4.
                        if (selectedLevel == 10) {
                            cursor = 0;
                            goBack();
                            break;
                        }
                        if (selectedLevel == 3) {
                            cursor = 0;
                            nextState();
                            break;
                        }
                        if (selectedLevel + 1 == 3 && getUnlockMask(slot) != 1023) {
                            selectedLevel++;
                        }
                        if (selectedLevel + 1 < 11) {
                            startLevel(selectedLevel + 1);
                            break;
                        }
                        cursor = 0;
                        goBack();
                        break;
                    }
                    if (currentPhase == 1) {
                        Sprite font;
                        (font = fonts[0]).setPalette(3);
                        graphics.setClip(0, 0, 176, 220);
                        paintBackdrop(graphics, 0, 0);
                        Sprite frameSprite;
                        (frameSprite = getSprite(1, 2)).paintFrame(graphics, 41, 0, headerY, 0, 0, 0);
                        font.setPalette(6);
                        font.drawText(graphics, getString(42), 88, 10, 3);
                        paintSoftKeys();
                        graphics.setClip(0, 0, 176, 220);
                        int index = 0;
                        // Levels 3 and 11 have no icon row, so their rows are spaced 35 pixels
                        // apart instead of 27 to fill the same area.
                        int rowGap = selectedLevel != 3 && selectedLevel != 11 ? 27 : 35;
                        paintResultBar(getSprite(4, 2), 4, 18, 25, results[7], firstBarMax, 100, results[0], false);
                        int rowY = rowGap + 25;
                        paintResultBar(getSprite(13, 2), 5, 18, rowY, results[8], secondBarMax, 300, results[1], false);
                        int nextRowY = rowY + rowGap;
                        if (selectedLevel != 3 && selectedLevel != 11) {
                            paintResultBar(sprites[Actor.iconSprite], 0, 18, nextRowY, Actor.iconCount, 5, 50, results[2], false);
                            nextRowY += rowGap;
                        }
                        // The time bar shows results[10] divided by 12 against a maximum of 300.
                        int timeValue = results[10] / 12;
                        paintResultBar(getSprite(1, 2), 28, 18, nextRowY, timeValue, 300, 100, results[3], true);
                        int totalY = nextRowY + (rowGap + 20);
                        font.setPalette(2);
                        font.drawText(graphics, getString(37), 11, totalY - 15, 20);
                        Sprite.setParam(results[11], 0);
                        Sprite.setParam(500, 1);
                        font.drawText(graphics, getString(38), 11, totalY, 20);
                        if (results[4] == 0) {
                            Sprite.setParam(0, 0);
                            font.drawText(graphics, getString(24), 168, totalY, 24);
                        } else {
                            font.setPalette(3);
                            Sprite.setParam(results[4], 0);
                            font.drawText(graphics, getString(39), 168, totalY, 24);
                        }
                        graphics.setColor(-131166);
                        graphics.fillRect(10, 172, 158, 4);
                        graphics.setColor(-16721408);
                        graphics.drawLine(11, 173, 165, 173);
                        font.setPalette(2);
                        font.drawText(graphics, getString(40), 11, 179, 20);
                        // The total is shown only after counting passes index 4; before that 0 is
                        // displayed.
                        if (resultIndex > 4) {
                            Sprite.setParam(results[5], 0);
                        } else {
                            Sprite.setParam(0, 0);
                        }
                        font.drawText(graphics, getString(35), 168, 179, 24);
                        font.setPalette(8);
                        font.drawText(graphics, getString(41), 11, 192, 20);
                        int record = getRecord(selectedLevel, slot);
                        // The best line counts up by 1000 per paint toward the new total, only
                        // once every result is done and the stored record is lower. Otherwise it
                        // shows the stored record.
                        if (resultIndex == 6 && record < results[5]) {
                            results[6] += 1000;
                            if (results[6] > results[5]) {
                                results[6] = results[5];
                            }
                        } else {
                            results[6] = record;
                        }
                        Sprite.setParam(results[6], 0);
                        font.drawText(graphics, getString(35), 168, 192, 24);
                        break;
                    }
                    if (currentPhase == 2) {
                        releaseResources();
                        // Enter takes the current score as the starting point, sets resultIndex to
                        // -1 and calls nextResult so counting begins, then draws the background
                        // into the buffer when it is loaded.
                        startScore = getScore();
                        resultIndex = -1;
                        nextResult();
                        playEffect(-1, 17);
                        playSound(24);
                        if (backgroundSprite != null) {
                            drawToBuffer(backgroundSprite, 0, 88, 110, 1);
                        }
                    }
                    break;
                }
            case 24:
                {
                    int currentPhase = phase;
                    if (phase == 0) {
                        if (!menuClosing && isKeyPressed(131072)) {
                            goBack();
                            break;
                        }
                        updateMenu();
                        updateScene();
                        break;
                    }
                    if (currentPhase == 1) {
                        paintMenu();
                        break;
                    }
                    if (currentPhase != 5) {
                        if (currentPhase == 2) {
                            initMenu(3);
                            break;
                        }
                        // Exit recounts progress after the screen is restored, so changes made in
                        // the menu show up in the caller's progress.
                        if (currentPhase == 3) {
                            highlightIndex = -1;
                            closeMenu();
                            restoreScreen();
                            refreshProgress();
                            menuDone = true;
                        }
                    }
                    break;
                }
            case 25:
                {
                    int currentPhase = phase;
                    Sprite arrowSprite = getSprite(0, 3);
                    Sprite tutorialSprite = getSprite(13, 2);
                    if (currentPhase == 0) {
                        int frames = tutorialSprite.getFrameCount(0);
                        // The post-increment counts this tick, so the timer restarts at 1 when the
                        // frame advances. A frame lasting 3 therefore shows for 4 ticks, and the
                        // frame index wraps to 0 after the last one.
                        if (tutorialTimer++ >= tutorialSprite.getFrameDuration(0, tutorialFrame)) {
                            tutorialTimer = 1;
                            if (++tutorialFrame >= frames) {
                                tutorialFrame = 0;
                            }
                        }
                        // Key mask 65568 leaves the tutorial for the results state, 23.
                        if (isKeyPressed(65568)) {
                            setState(23);
                        }
                        tick++;
                        break;
                    }
                    if (currentPhase == 1) {
                        graphics.setClip(0, 0, 176, 220);
                        if (backgroundSprite != null) {
                            backgroundSprite.setPalette(1);
                            backgroundSprite.paintFrame(graphics, 0, 88, 110, 0, 0, 0);
                        } else {
                            graphics.setColor(-3153872);
                            graphics.fillRect(0, 0, 176, 220);
                        }
                        Sprite font = fonts[0];
                        paintArrow(88, 135);
                        Sprite frameSprite;
                        (frameSprite = getSprite(1, 2)).paintFrame(graphics, 41, 0, 4, 0, 0, 0);
                        font.setPalette(6);
                        font.drawText(graphics, getString(65685), 88, 3, 17);
                        font.setPalette(6);
                        font.drawText(graphics, getString(65658 + selectedLevel), 88, 14, 17);
                        font.setPalette(6);
                        font.drawText(graphics, getString(65687), 88, 40, 17);
                        tutorialSprite.paintAnimFrame(graphics, 0, tutorialFrame, 88, 80, 0, 0, 0);
                        int arrowFrames = arrowSprite.getFrameCount(60);
                        arrowSprite.paintAnimFrame(graphics, 60, arrowFrames - 1, 88, 135, 0, 0, 0);
                        font.setPalette(6);
                        font.drawTextWrapped(graphics, getString(65686), 88, 150, 16777233, 176, 0, -1);
                        frameSprite.paintFrame(graphics, 3, 0, 208, 0, 0, 0);
                        drawPrompt(6, 88, 211, 17, 0, 0, 6);
                        break;
                    }
                    if (currentPhase == 2) {
                        tutorialFrame = 0;
                        tutorialTimer = 0;
                        loadStrings(1);
                        initTutorial();
                        break;
                    }
                    if (currentPhase == 3) {
                        tutorialShown = false;
                    }
                    break;
                }
            case 26:
                {
                    int currentPhase = phase;
                    Sprite iconSprite = sprites[Actor.iconSprite];
                    if (currentPhase == 0) {
                        // The icon animates only on levels that have a collectible row; levels 3
                        // and 11 skip it.
                        if (selectedLevel != 3 && selectedLevel != 11) {
                            int frames = iconSprite.getFrameCount(0);
                            if (iconTimer++ >= iconSprite.getFrameDuration(0, iconFrame)) {
                                iconTimer = 1;
                                if (++iconFrame >= frames) {
                                    iconFrame = 0;
                                }
                            }
                        }
                        if (isKeyPressed(65568)) {
                            int level;
                            // The expression is 1 for levels 0, 3, 4, 6, 8, 10 and 11, so
                            // markTutorialSeen runs only for levels 1, 2, 5, 7 and 9 before play
                            // starts in state 10.
                            if (((level = selectedLevel) != 0 && level != 3 && level != 4 && level != 6 && level != 8 && level != 10
                                    && level != 11 ? 0 : 1) == 0) {
                                markTutorialSeen();
                            }
                            setState(10);
                        }
                        break;
                    }
                    if (currentPhase == 1) {
                        graphics.setClip(0, 0, 176, 220);
                        if (backgroundSprite != null) {
                            backgroundSprite.setPalette(1);
                            backgroundSprite.paintFrame(graphics, 0, 88, 110, 0, 0, 0);
                        } else {
                            paintBackdrop(graphics, 0, 0);
                        }
                        // The lower panel image is drawn inside its own clip and framed by two
                        // horizontal lines, then the clip is reset to the full screen.
                        graphics.setClip(0, 119, 176, 87);
                        graphics.drawImage(panelImage, 0, 120, 0);
                        graphics.setColor(-5592406);
                        graphics.drawLine(0, 120, 176, 120);
                        graphics.drawLine(0, 205, 176, 205);
                        graphics.setClip(0, 0, 176, 220);
                        Sprite frameSprite;
                        (frameSprite = getSprite(1, 2)).paintFrame(graphics, 41, 0, 4, 0, 0, 0);
                        Sprite font;
                        (font = fonts[0]).setPalette(6);
                        font.drawText(graphics, getString(65646 + selectedLevel), 88, 3, 17);
                        int subtitleId = 65556 + selectedLevel;
                        // Levels 3 and 11 show neither a subtitle nor the goal and icon lines; a
                        // single wrapped description is drawn higher on the screen instead.
                        if (selectedLevel != 3 && selectedLevel != 11) {
                            font.drawText(graphics, getString(subtitleId), 88, 35, 17);
                        }
                        font.setPalette(9);
                        font.drawText(graphics, getString(65658 + selectedLevel), 88, 14, 17);
                        font.drawTextWrapped(graphics, getString(65567 + selectedLevel), 88, 47, 16777233, 166, 0, -1);
                        if (selectedLevel != 3 && selectedLevel != 11) {
                            font.setPalette(9);
                            font.drawText(graphics, getString(65682), 88, 124, 17);
                            font.setPalette(0);
                            font.drawTextWrapped(graphics, getString(65670 + selectedLevel), 88, 136, 17, 176, 0, -1);
                            font.setPalette(9);
                            font.drawText(graphics, getString(65683), 88, 160, 17);
                            font.setPalette(0);
                            font.drawText(graphics, getString(65684), 88, 172, 17);
                            font.setPalette(9);
                            Sprite.setParam(5, 0);
                            font.drawText(graphics, getString(24), 69, 190, 17);
                            font.drawText(graphics, getString(32), 79, 190, 17);
                            iconSprite.paintAnimFrame(graphics, 0, iconFrame, 99, 195, 0, 0, 0);
                        } else {
                            font.setPalette(9);
                            font.drawText(graphics, getString(65682), 88, 130, 17);
                            font.setPalette(0);
                            font.drawTextWrapped(graphics, getString(65670 + selectedLevel), 88, 140, 17, 176, 0, -1);
                        }
                        frameSprite.paintFrame(graphics, 3, 0, 208, 0, 0, 0);
                        drawPrompt(6, 88, 211, 17, 0, 0, 6);
                        break;
                    }
                    if (currentPhase == 2) {
                        tutorialFrame = 0;
                        tutorialTimer = 0;
                        iconFrame = 0;
                        iconTimer = 0;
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
}
