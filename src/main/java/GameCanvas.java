/*
 * Draws the dialog boxes, black fade bars, HUD panel, soft-key bar and scrolling tile map onto the
 * 176x220 screen through the shared `gfx`. Dialog state is set by `openDialog`, advanced by
 * `nextDialogPage`, drawn by `drawDialog` and cleared by `closeDialog`. `hudDirty` is a bitmask
 * that `setCounter`, `updateFade` and `closeDialog` raise. `drawHud` redraws only the panel parts
 * it flags and then clears it. The tile map is kept in a wrapping off-screen buffer, so
 * `initTileBuffer` must run before `scrollMap`. `scrollMap` then repaints only the newly exposed
 * tiles and copies the buffer below the 26-pixel HUD.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Part of the main game canvas class. This excerpt holds the drawing of the status panel, the
// HUD, the scrolling tile map and the overlay and text state that these use.
final class GameCanvas extends Canvas implements Runnable {
    private static int backgroundColor = 6074720;
    private static GameCanvas instance;
    static Sprite[] fonts;
    private static Actor emptyActor = new Actor();
    private static Sprite[] layerSprites = new Sprite[5];
    public static Sprite[] spriteBank = new Sprite[104];
    private static Sprite backdrop;
    private static boolean backdropShown;
    public static int tickCounter;
    private static Sprite overlaySprite;
    public static Actor player;
    public static Actor target;
    public static boolean actionPending;
    public static boolean levelDone;
    public static Actor[] activeSprites;
    public static Actor[] activeEntities;
    public static byte[] keyBuffer = new byte[64];
    /**
     * Game counters indexed by number. `setCounter` clamps each to its pair in `counterLimits` and
     * sets the matching `hudDirty` bit; the HUD reads 0, 1, 3, 5 and 8 from here.
     */
    private static int[] counters = new int[10];
    /**
     * One bit per counter index that needs redrawing; -1 sets every bit and forces the whole panel
     * to be repainted. `drawHud` resets it to 0 after every draw.
     */
    private static int hudDirty;
    /**
     * Event bits raised by `collectBonus`; bit value 8 makes `drawHud` start a heart popup and is
     * then cleared.
     */
    private static int hudEvents;
    static int currentLevel;
    static int[] lookupTable;
    private static Actor[] popups = new Actor[4];
    private static Actor coinPopup;
    private static Actor statusPopup;
    /**
     * Status animation queued by `showStatusAnimation`; -1 means none is waiting.
     */
    private static int pendingStatusAnimation = -1;
    /**
     * Half-heart offset that `drawHud` subtracts, doubled, from the shown health while a heart
     * popup plays.
     */
    private static int healthAnimPhase;
    static boolean settingEnabled;
    private static int state = -1;
    static int pendingInput;
    static Graphics gfx;
    static int offsetX;
    static int offsetY;
    public static boolean suspended = false;
    static int elapsed;
    public static int keyState;
    public static int oldKeyState;
    public static int chapter;
    public static int stage;
    public static Actor pendingScene;
    public static boolean scenePending;
    public static int lives = 9;
    public static int menuIndex = 0;
    private static int scrollY;
    private static int subState;
    private static int stepCounter;
    private static int layerMode;
    public static int difficulty;
    static int sceneIndex;
    public static int frameCount = 0;
    private static byte[] dialogText;
    /**
     * Index of the current text id in the script row; the script holds text id and icon index in
     * pairs, so it moves in steps of 2.
     */
    private static int dialogPage;
    private static int dialogId;
    private static int dialogParam;
    private static int dialogParamStart;
    private static int dialogType;
    private static int dialogLineStart;
    private static int dialogLineCount;
    private static int dialogLinesShown;
    private static boolean dialogDirty;
    /**
     * Per dialog type: font index, style, a final draw argument, x, y, the width argument shared
     * by `countLines` and `drawTextBlock`, the maximum lines per page, and the anchor.
     */
    private static int[][] dialogLayouts;
    private static int fadeTarget;
    /**
     * Height in pixels of the black bars `drawFade` paints from the top and bottom edges;
     * `updateFade` moves it toward `fadeTarget`.
     */
    private static int fadeLevel;
    private static int shownCoins;
    private static int actionBlock;
    private static int pendingAction;
    private static Image shadeImage;
    private static int scrollOffset;
    private static int scrollSpeed;
    /**
     * Text ids of the soft-key labels; slot 0 is drawn on the left, slot 1 on the right, and 0 or
     * below draws nothing.
     */
    private static int[] softKeyLabels = new int[2];
    private static int softKeyDirty;
    private static int softKeyColor = -1;
    private static boolean softKeyArrow = false;
    /**
     * 192x224 off-screen image holding a 12x14 grid of 16-pixel tiles, one tile wider and taller
     * than the 176x194 map view needs.
     */
    private static Image tileBuffer;
    private static Graphics tileGfx;
    private static boolean tileBufferInvalid;
    /**
     * Tile column and row range that the buffer currently holds, used by `scrollMap` to find which
     * strips are new.
     */
    private static int bufferedLeft;
    private static int bufferedTop;
    private static int bufferedRight;
    private static int bufferedBottom;
    /**
     * Map index for each drawing pass in order; a negative entry skips that pass.
     */
    private static int[] layerOrder = {0, 1};
    private static boolean timeMarked = false;
    private static int markedTime = 0;
    /**
     * Tile arrays per map index, each row-major with the width and height given in `mapSizes`.
     */
    private static short[][] tileMaps = new short[5][];
    private static short[][] mapSizes = new short[5][2];
    /**
     * Indexed by `layerMode`, gives the pass number `scrollMap` leaves out; -1 matches no pass, so
     * every layer is drawn.
     */
    private static byte[] hiddenLayer = {1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 1, -1};
    private static boolean pauseActive;
    static int currentSound = -1;
    private static int[] iconData;
    private static int[][] dialogScripts;
    /**
     * Minimum and maximum for each counter, stored as pairs at index*2 and index*2+1.
     */
    private static int[] counterLimits;
    static byte[] startFlags = {0, 0, 1};
    static byte[] defaultSpeeds = {50, 40, 30};
    static byte[] defaultDelays = {60, 80, 100};
    static byte[][] cmdTable = {{1, 0, 1}, {1, 0}, {1}};
    static short[][] hitTable;
    static short[] enemyData;
    static short[] fontOffsets;
    static short[] bossData;
    /**
     * Per-difficulty values for `adjustForDifficulty`, indexed by `difficulty - 1`, so
     * `difficulty` must be 1 to 3.
     */
    private static int[] stepAdd = {0, 1, 2};
    private static int[] stepMul = {2, 2, 2};
    static final int[] colorTable;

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
            gfx.setClip(0, 180, 176, 40);
            // Both colours are 0 here, so `fillGradient` takes its solid-fill branch.
            fillGradient(gfx, 0, 180, 176, 40, 0, 0, false, false);
            gfx.setColor(9291327);
            gfx.drawLine(0, 181, 176, 181);
            gfx.setColor(9291327);
            gfx.drawLine(0, 218, 176, 218);
            // The odd entry after the current text id selects a triple in `iconData` (set, group,
            // frame); any negative value means no portrait.
            int iconBase = dialogScripts[dialogId][dialogPage + 1] * 3;
            int iconSet = iconData[iconBase];
            int iconGroup = iconData[iconBase + 1];
            int iconFrame = iconData[iconBase + 2];
            Sprite portrait;
            if (iconSet >= 0 && iconGroup >= 0 && iconFrame >= 0 && (portrait = getEntity(iconGroup, iconSet)) != null) {
                portrait.drawAnimationFrame(gfx, iconFrame, 0, 18, 217, 0, 0, 0);
            }
            getEntity(1, 2).drawAnimationFrame(gfx, 7, 0, 169, 191, 0, 0, 0);
        }
        int[] layout = dialogLayouts[dialogType];
        Sprite font = fonts[layout[0]];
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
        font.setStyle(layout[1]);
        int textX = layout[3];
        if (dialogType == 3) {
            // Full-screen text is clipped to the band between y 35 and 185, so lines scroll into
            // and out of view.
            gfx.setClip(0, 35, 176, 150);
        }
        // The number of lines actually drawn is stored so that `nextDialogPage` knows where the
        // next page starts.
        dialogLinesShown = font.drawTextBlock(gfx, dialogText, textX, textY, anchor, layout[5], dialogLineStart, visibleLines, layout[2]);
    }

    /**
     * Marks the dialog for repainting and, for scrolling text outside states 19 and 24, restarts
     * the scroll at y 185, the bottom of its clip band.
     */
    private static void refreshDialog() {
        if (dialogType == 3 && state != 19 && state != 24) {
            scrollY = 185;
        }
        dialogDirty = true;
    }

    /**
     * Starts script `scriptId` as a dialog of the given type and loads its first page. The page
     * index starts at -2 so that the `nextDialogPage` call at the end lands on entry 0.
     */
    private static void openDialog(int scriptId, int param, int type) {
        Sprite.resetTextState();
        dialogId = scriptId;
        dialogParam = param;
        dialogParamStart = param;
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
            hudDirty = -1;
        } else if (dialogType == 3) {
            restoreView();
            setFade(0);
        }
        dialogText = null;
        dialogType = -1;
        Sprite.resetTextState();
    }

    /**
     * Advances the dialog. If the current text still has lines past those last drawn, the page
     * window just moves down. Otherwise it loads the next script entry; a negative text id leaves
     * `dialogText` null, which ends drawing.
     */
    private static void nextDialogPage() {
        dialogDirty = true;
        if (dialogLineStart + dialogLinesShown < dialogLineCount) {
            dialogLineStart += dialogLinesShown;
            return;
        }
        dialogPage += 2;
        dialogText = null;
        if (dialogScripts[dialogId][dialogPage] >= 0) {
            dialogText = getText(dialogScripts[dialogId][dialogPage]);
        }
        if (dialogText != null) {
            int[] layout = dialogLayouts[dialogType];
            Sprite font = fonts[layout[0]];
            // Lines are counted with the same font and width argument as the later drawing, so
            // paging matches what is shown. The end index is the text length minus one.
            dialogLineCount = font.countLines(dialogText, 0, Sprite.textLength(dialogText) - 1, layout[5], Sprite.wrapMode);
            dialogLineStart = 0;
            dialogLinesShown = 0;
        }
    }

    /**
     * Fills rows `top` to `top + height - 1` across the full 176-pixel width, blending linearly
     * from `fromColor` to `toColor`; equal colours give one solid rectangle.
     */
    private static void fillGradient(Graphics graphics, int left, int top, int width, int height, int fromColor, int toColor, boolean mirrored, boolean dithered) {
        if (fromColor == toColor) {
            graphics.setColor(fromColor);
            graphics.fillRect(0, top, 176, height);
            return;
        }
        int start = top;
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
        for (int row = start; row < end; row++) {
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
        if (fadeLevel != fadeTarget) {
            return true;
        }
        return false;
    }

    /**
     * Sets level and target together, so the bars change at once and `isFading` reports false.
     */
    private static void setFade(int level) {
        fadeLevel = level;
        fadeTarget = level;
    }

    public static boolean isFadeActive() {
        if (fadeLevel != 0) {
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
        if (fadeTarget == fadeLevel) {
            return;
        }
        int difference;
        if ((difference = fadeTarget - fadeLevel) > -10 && difference < 10) {
            fadeLevel = fadeTarget;
        } else {
            fadeLevel += difference > 0 ? 10 : -10;
        }
        // Shrinking bars uncover the HUD, so every panel part is marked for redrawing.
        if (difference < 0) {
            hudDirty = -1;
        }
    }

    private static void drawFade() {
        if (fadeLevel <= 0) {
            return;
        }
        gfx.setClip(0, 0, 176, 220);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 176, fadeLevel);
        // While a bottom dialog box is shown and not dirty, the bottom bar is skipped so the box
        // stays visible.
        if (dialogDirty || dialogType != 2) {
            gfx.fillRect(0, 220 - fadeLevel, 176, fadeLevel);
        }
    }

    /**
     * Repaints the parts of the 26-pixel top panel that `hudDirty` flags: the heart popup, the
     * status portrait, the collected pieces with coins and hearts, and counter 5. Every panel part
     * is restored from frame 0 under its own clip before it is drawn.
     */
    private static void drawHud() {
        gfx.setClip(0, 0, 176, 26);
        // A full redraw first paints the whole panel background.
        if (hudDirty == -1) {
            drawPanelBackground(0, 0, 176, 26);
        }
        // Places the heart popup over the heart that changed. With `counters[3]` = 5 and phase 0,
        // the phase becomes 1 and health 3, so heart 3 / 2 = 1 sits at x 70, y 0. With health 7,
        // the second row gives x 60 + (7 - 6) / 2 * 10 + 5 = 65, y 7.
        if ((hudEvents & 8) != 0 || healthAnimPhase > 0 && popups[3] == null) {
            int health;
            if ((healthAnimPhase = (health = counters[3]) % 2 - healthAnimPhase) != 0) {
                health -= healthAnimPhase << 1;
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
            popups[3] = Actor.create(getEntity(12, 2), 19, heartX, heartY + 8, 3, 401408);
            hudEvents &= ~8;
        }
        Actor heartPopup;
        if ((heartPopup = popups[3]) != null) {
            // The health bit is set both while the popup runs and in the frame it is released, so
            // the hearts are repainted with and then without the phase offset.
            if (!heartPopup.isFinished() && (heartPopup.flags & 0x1000) == 0) {
                hudDirty |= 8;
            } else {
                hudDirty |= 8;
                popups[3].release();
                popups[3] = null;
            }
        }
        // The status area is painted on a full redraw or every frame while a status popup exists;
        // a popup whose animation reached -1 is released first so a queued one can start.
        if (hudDirty == -1 || statusPopup != null) {
            if (statusPopup != null && statusPopup.animation == -1) {
                statusPopup.release();
                statusPopup = null;
            }
            if (statusPopup == null && pendingStatusAnimation != -1) {
                statusPopup = Actor.create(getEntity(1, 2), pendingStatusAnimation, 2, 2, 14, 401408);
                pendingStatusAnimation = -1;
            }
            drawPanelBackground(13, 0, 38, 29);
            // `drawPanelBackground` leaves a narrow clip, so the panel clip is set again before
            // the portrait is drawn.
            gfx.setClip(0, 0, 176, 26);
            if (statusPopup != null) {
                statusPopup.draw(false);
            } else if (player.kind != 50 && player.kind != 51) {
                // Outside state 16 (and substate 4 under it), one portrait and name frame pair per
                // player kind is drawn; inside it, a two-frame pair whose left and right order
                // swaps with the kind.
                if (state != 16 && (subState != 4 || parentState(state) != 16)) {
                    int portraitFrame = player.kind == 0 ? 15 : 18;
                    getEntity(1, 2).drawFrame(gfx, portraitFrame, 2, 2, 0, 0, 0);
                    int nameFrame = player.kind == 0 ? 20 : 19;
                    getEntity(1, 2).drawFrame(gfx, nameFrame, 33, 10, 0, 0, 0);
                } else {
                    int leftFrame = player.kind == 0 ? 39 : 38;
                    getEntity(1, 2).drawFrame(gfx, leftFrame, 0, 2, 0, 0, 0);
                    int rightFrame = player.kind == 0 ? 38 : 39;
                    int rightX = player.kind == 0 ? 33 : 25;
                    getEntity(1, 2).drawFrame(gfx, rightFrame, rightX - 2, 2, 0, 0, 0);
                }
            } else if (state != 16 && (subState != 4 || parentState(state) != 16)) {
                int portraitFrame = player.kind == 50 ? 42 : 43;
                getEntity(1, 2).drawFrame(gfx, portraitFrame, 10, 2, 0, 0, 0);
            } else {
                int portraitFrame = player.kind == 50 ? 44 : 45;
                getEntity(1, 2).drawFrame(gfx, portraitFrame, 10, 2, 0, 0, 0);
            }
            gfx.setClip(0, 0, 176, 26);
        }
        // This block covers counters 0, 1, 3 and 8 (coins, collected pieces, health, max health)
        // and is redrawn every frame while the coin popup plays.
        if (isHudDirty(0) || isHudDirty(1) || coinPopup != null || isHudDirty(3) || isHudDirty(8)) {
            int collected = counters[1];
            Sprite hudSprite = getEntity(1, 2);
            drawPanelBackground(80, -3, 130, 42);
            hudSprite.drawFrame(gfx, 4, 100, 2, 0, 0, 0);
            // one marker per collected piece
            for (int bit = 0; bit < 10; bit++) {
                if ((collected & 1 << bit) != 0) {
                    hudSprite.drawFrame(gfx, bit + 5, 100, 2, 0, 0, 0);
                }
            }
            int coins = counters[0];
            if (coinPopup != null) {
                // The popup's frame is picked by `interpolate` from its timer between 100 and 150
                // over the animation's frame range; a stopped or ended popup is released.
                if (!coinPopup.isStopped() && coinPopup.animation != -1) {
                    coinPopup.frame = interpolate(100, 150, coinPopup.timer, 0, coinPopup.sprite.getFrameCount(coinPopup.animation) - 1);
                } else {
                    coinPopup.release();
                    coinPopup = null;
                }
            }
            // A new coin popup starts only when none is running, so a count change during a popup
            // is picked up after it ends.
            if (coinPopup == null && shownCoins != coins) {
                shownCoins = coins;
                coinPopup = Actor.create(spriteBank[Actor.playerSpriteIndex], 1, 165, 17, 14, 401408);
            }
            gfx.setClip(0, 0, 176, 26);
            if (coinPopup != null) {
                coinPopup.draw(false);
            } else {
                spriteBank[Actor.playerSpriteIndex].drawFrame(gfx, 3, 154, 7, 0, 0, 0);
            }
            gfx.setClip(0, 0, 176, 26);
            fonts[0].setStyle(6);
            fonts[0].drawString(gfx, getText(32), 139, 17, 0);
            Sprite.setArgument(coins, 0);
            fonts[0].drawString(gfx, getText(26), 139, 17, 8);
            int maxHealth = counters[8];
            drawPanelBackground(45, 0, 50, 9);
            int points = 0;
            int slot = 0;
            Sprite heartSprite = getEntity(1, 2);
            int health = counters[3] - (healthAnimPhase << 1);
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
                if (slot < 3) {
                    heartX = 55 + slot * 10;
                    heartY = 0;
                } else {
                    heartX = 60 + (slot - 3) * 10;
                    heartY = 7;
                }
                heartSprite.drawFrame(gfx, heartFrame, heartX, heartY, 0, 0, 0);
                points += 2;
                slot++;
            }
        }
        // Counter 5 is drawn further left when the player kind is 50 or 51, matching the narrower
        // portrait those kinds use.
        if (isHudDirty(5)) {
            int iconX;
            int valueX;
            if (player.kind != 50 && player.kind != 51) {
                iconX = 55;
                valueX = 65;
            } else {
                iconX = 35;
                valueX = 45;
            }
            drawPanelBackground(iconX, 15, 13, 12);
            fonts[0].setStyle(6);
            fonts[0].drawString(gfx, getText(32), iconX, 17, 0);
            Sprite.setArgument(counters[5], 0);
            drawPanelBackground(valueX, 17, 17, 20);
            fonts[0].drawString(gfx, getText(24), valueX, 17, 0);
        }
        // Every flag is consumed here; parts not redrawn this frame keep their previous pixels.
        hudDirty = 0;
    }

    /**
     * Queues status animation 9; `drawHud` creates it once any current status popup has finished.
     */
    public static void showStatusAnimation(int type) {
        pendingStatusAnimation = 9;
    }

    /**
     * Restores panel background frame 0 inside the given rectangle only, by clipping before
     * drawing it at the origin.
     */
    private static void drawPanelBackground(int left, int top, int width, int height) {
        gfx.setClip(left, top, width, height);
        getEntity(1, 2).drawFrame(gfx, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Type 1 plays sound 14 when nothing is playing, adds one to counter 5, then also sets event
     * bit 1. Type 3 sets event bit 3 (value 8), which `drawHud` turns into a heart popup.
     */
    static void collectBonus(int type) {
        switch (type) {
            case 1:
                if (currentSound == -1) {
                    playSound(14);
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
            hudDirty |= 1 << index;
            counters[index] = clamped;
        }
    }

    static int getCounter(int index) {
        return counters[index];
    }

    private static boolean isHudDirty(int index) {
        if ((hudDirty & 1 << index) != 0) {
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
     * At difficulty 3, a value of 5 becomes 5 + 2 = 7 additively, or 5 * 2 = 10 multiplicatively.
     */
    static int adjustForDifficulty(int value, boolean additive) {
        if (additive) {
            return value + stepAdd[difficulty - 1];
        }
        return value * stepMul[difficulty - 1];
    }

    private static void runPendingAction() {
        // While actions are blocked, the queued input is discarded instead of run.
        if (actionBlock != 0) {
            pendingInput = 0;
            return;
        }
        switch (pendingAction) {
            case 4:
                requestState(12);
                return;
            case 6:
                stepCounter = 0;
                prepareGame();
                startGame();
                return;
            case 7:
                applySettings(false);
                resetGame();
                enterState(22);
                return;
            case 21:
                showMenu();
                return;
            case 23:
                applySettings(false);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a 176x170 translucent overlay. 29920 is 176 * 170, and each ARGB pixel is black with
     * alpha 0x90, kept because alpha processing is requested.
     */
    private static void createShadeImage() {
        int[] pixels = new int[29920];
        for (int row = 0; row < 170; row++) {
            for (int column = 0; column < 176; column++) {
                pixels[row * 176 + column] = -1879048192;
            }
        }
        shadeImage = Image.createRGBImage(pixels, 176, 170, true);
    }

    private static void pause() {
        pauseActive = true;
        playSound(11);
    }

    private static void resume() {
        stopSound(-1);
        pauseActive = false;
    }

    private static void togglePause() {
        if (pauseActive) {
            resume();
            return;
        }
        pause();
    }

    private static void toggleSetting() {
        settingEnabled = !settingEnabled;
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

    private static void setSoftKeys(int first, int second) {
        setSoftKeyLabel(0, first);
        setSoftKeyLabel(1, second);
        softKeyArrow = false;
        softKeyColor = -13148160;
    }

    private static void drawSoftKeys() {
        gfx.setClip(0, 208, 176, 12);
        // The soft-key bar background appears only when a colour is set and the screen is not in
        // substate 0 or 8, or in substate 4 under state 0.
        if (softKeyColor != -1 && softKeyColor != -1 && (subState != 4 || parentState(state) != 0) && subState != 0 && subState != 8) {
            getEntity(1, 2).drawFrame(gfx, 3, 0, 208, 0, 0, 0);
        }
        if (softKeyArrow) {
            getEntity(1, 2).drawAnimationFrame(gfx, 4, 0, 10, 218, 0, 0, 0);
        }
        fonts[0].setStyle(6);
        if (softKeyLabels[0] > 0) {
            byte[] label = getText(softKeyLabels[0]);
            // The anchors are the `Graphics` values LEFT|BOTTOM (36) and RIGHT|BOTTOM (40),
            // aligning the labels to the screen edges at y 218.
            fonts[0].drawString(gfx, label, 2, 218, 36);
        }
        if (softKeyLabels[1] > 0) {
            byte[] label = getText(softKeyLabels[1]);
            fonts[0].drawString(gfx, label, 174, 218, 40);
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
        if (tileGfx == null) {
            tileGfx = tileBuffer.getGraphics();
        }
        tileBufferInvalid = true;
    }

    private static void drawToTileBuffer(Sprite sprite, int x, int y, int anchor, int style) {
        sprite.setStyle(style);
        sprite.drawFrame(tileGfx, 0, 88, 110, 0, 0, 0);
    }

    /**
     * Anchor 20 is TOP|LEFT in `Graphics`.
     */
    private static void drawTileBuffer(Graphics graphics, int x, int y) {
        graphics.drawImage(tileBuffer, 0, 0, 20);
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
            // Passes whose number equals `hiddenLayer[layerMode]` or whose map index is negative
            // are skipped.
            if (hiddenLayer[layerMode] != layer && (mapIndex = layerOrder[layer]) >= 0) {
                // If the new column range overlaps the buffered one, only the strip that came into
                // view is drawn. The bounds used by the row pass are narrowed so those columns are
                // not drawn twice. With no overlap, the whole buffer is redrawn.
                if (!tileBufferInvalid && (firstColumn != bufferedLeft || lastColumn != bufferedRight)) {
                    if (lastColumn >= bufferedLeft && firstColumn <= bufferedRight) {
                        if (firstColumn < bufferedLeft) {
                            drawFirstColumn = bufferedLeft;
                            drawTileRegion(mapIndex, firstColumn, firstRow, bufferedLeft - 1, lastRow);
                        } else if (lastColumn > bufferedRight) {
                            drawLastColumn = bufferedRight;
                            drawTileRegion(mapIndex, bufferedRight + 1, firstRow, lastColumn, lastRow);
                        }
                    } else {
                        tileBufferInvalid = true;
                    }
                }
                // Same for rows, drawn only across the columns the column pass did not already
                // fill.
                if (!tileBufferInvalid && (firstRow != bufferedTop || lastRow != bufferedBottom)) {
                    if (lastRow >= bufferedTop && firstRow <= bufferedBottom) {
                        if (firstRow < bufferedTop) {
                            drawTileRegion(mapIndex, drawFirstColumn, firstRow, drawLastColumn, bufferedTop - 1);
                        } else if (lastRow > bufferedBottom) {
                            drawTileRegion(mapIndex, drawFirstColumn, bufferedBottom + 1, drawLastColumn, lastRow);
                        }
                    } else {
                        tileBufferInvalid = true;
                    }
                }
                if (tileBufferInvalid) {
                    drawTileRegion(mapIndex, firstColumn, firstRow, lastColumn, lastRow);
                }
            }
        }
        // The buffered range is updated only after all passes, so every layer compares against the
        // same previous window.
        tileBufferInvalid = false;
        bufferedLeft = firstColumn;
        bufferedTop = firstRow;
        bufferedRight = lastColumn;
        bufferedBottom = lastRow;
        // The buffer wraps every 192 by 224 pixels, so the view may cross its edge. One copy
        // suffices when it does not cross; crossing one axis needs a second piece from buffer
        // column or row 0, and crossing both needs four.
        int sourceX = left % 192;
        int sourceY = top % 224;
        int endX = (left + 176) % 192;
        int endY = (top + 194) % 224;
        if (endX > sourceX) {
            if (endY > sourceY) {
                blitBufferRegion(sourceX, sourceY, 0, 26);
                return;
            }
            blitBufferRegion(sourceX, sourceY, 0, 26);
            // The wrapped lower piece starts on screen at 220 - endY. With top = 50, endY is 244 %
            // 224 = 20 and the piece lands at y 200, which is 26 + (224 - 50).
            blitBufferRegion(sourceX, 0, 0, 220 - endY);
            return;
        }
        if (endY > sourceY) {
            blitBufferRegion(sourceX, sourceY, 0, 26);
            // The wrapped right piece lands at x 176 - endX. With left = 100, endX is 276 % 192 =
            // 84, giving x 92, which equals 192 - 100.
            blitBufferRegion(0, sourceY, 176 - endX, 26);
            return;
        }
        blitBufferRegion(sourceX, sourceY, 0, 26);
        blitBufferRegion(sourceX, 0, 0, 220 - endY);
        blitBufferRegion(0, sourceY, 176 - endX, 26);
        blitBufferRegion(0, 0, 176 - endX, 220 - endY);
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
        Sprite tileSet = layerSprites[mapIndex];
        short mapWidth = mapSizes[mapIndex][0];
        short mapHeight = mapSizes[mapIndex][1];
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
                drawTile(tileGfx, tileSet, bufferColumn << 4, bufferRow << 4, tiles[index] == -1 ? -1 : tiles[index] & 0x3fff, tiles[index] & 0x8000);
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
        if (!timeMarked) {
            timeMarked = true;
            markedTime = frameCount;
        }
    }

    static void clearTimeMark() {
        timeMarked = false;
    }
}
