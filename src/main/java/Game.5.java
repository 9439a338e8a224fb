/*
 * Static state drives a Canvas through a stack of numbered screen states, each driven by
 * handleScreenEvent: code 2 when a state is entered, 3 when it is left, and 1 on every paint.
 * paint sets canvasGraphics only for the length of that dispatch, so the drawing helpers here work
 * only inside it. The helpers rotate and scale sprite frames in software into ARGB buffers and
 * fill gradients. They also run a two-stage particle burst, lay out the result board and work out
 * the level score. The rest tracks the view rectangle, cursor and pending action.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Game extends Canvas implements Runnable {
    static BitmapFont[] fontSprites;
    /**
     * Fixed table of 104 slots, filled outside the code shown.
     */
    public static BitmapFont[] objects = new BitmapFont[104];
    public static int frameCount;
    public static int gameState2;
    public static Actor player;
    private static boolean paused;
    private static int pauseTicks;
    public static boolean isRunning;
    public static Actor[] menuItems;
    public static Actor[] screenStack;
    private static int lastSelected;
    private static boolean showHint;
    static int levelNumber;
    static int playerCount;
    static int rowCount;
    private static int hitStreak;
    private static int coinsTaken;
    private static int stepCount;
    static int[] scoreParts = new int[12];
    private static int pendingValue;
    private static int scoreIndex;
    /**
     * These three arrays form one stack of up to 8 saved levels, all indexed by stateDepth. A
     * ninth nested pushState would index past them.
     */
    private static int[] stateIdStack = new int[8];
    private static int[] statePageStack = new int[8];
    private static int[] stateSelectionStack = new int[8];
    /**
     * -1 means the stack is empty; changeState sets it to 0 and pushState pre-increments it.
     */
    private static int stateDepth = -1;
    private static int currentState = -1;
    static int stateTicks;
    static Graphics canvasGraphics;
    private static long lastFrameTime = -1L;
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
    private static int fadeFrames = 0;
    private static boolean needFadeInit = false;

    private static int[] rotateBuffer = null;
    static int[] rotateOutBuffer = null;
    static int outWidth;
    static int outHeight;

    private static int particleCount = 0;
    private static int liveParticles = 0;
    private static Particle[] particles = null;
    static int particleStage;
    private static boolean flashScreen = false;
    public static int cursorX;
    public static int cursorY;
    public static int tapCount;
    private static int holdTicks;
    private static int pendingAction = -1;
    public static int actionCode;
    private static int actionParam;
    /**
     * Left, top, right, bottom in world coordinates, 176 by 194 when set by centerViewRect.
     */
    public static int[] viewRect = {88, 97, 88, 97};
    public static int touchState;
    private static int dragTicks;
    public static Actor overlayScreen;
    public static boolean wasTouched;
    public static int keyMask = 9;
    public static int scoreTotal = 0;
    public static int levelScore = 0;
    public static int bonusCount = 0;
    /**
     * 30000 is the "keep" sentinel in setClipLimits, so these starting values of 30001 are real
     * stored limits.
     */
    private static int clipX = 30001;
    private static int clipY = 30001;
    public static int timeLeft = 99;
    private static int[] savedViewRect = new int[4];
    private static int savedCursorX;
    private static int savedCursorY;
    private static int[] savedClip = new int[4];
    private static int statePage;
    private static int stateSelection;
    private static boolean redrawNeeded;
    private static int levelStep;
    public static int bonusScore;
    static Actor[] actorList;
    static int hudOffset;
    static int maxX;
    static int maxY;
    static int[] layoutBox = new int[4];
    /**
     * Level steps that route chooseMenuAction to state 25 instead of 23.
     */
    private static int[] menuIds = {2, 5, 7, 9, 11};

    /**
     * If state is the current one, the answer is the top of the stack. Otherwise, entry i holds
     * the state that was current when level i was pushed, so entry i-1 is the one beneath it. The
     * search starts at 1 because entry 0 has no predecessor, and it returns -1 when state is not
     * on the stack.
     */
    private static int findPreviousState(int state) {
        if (currentState == state) {
            return stateIdStack[stateDepth];
        }

        for (int i = 1; i <= stateDepth; i++) {
            if (stateIdStack[i] == state) {
                return stateIdStack[i - 1];
            }
        }

        return -1;
    }

    /**
     * Saves the current state with its page and selection, then sends event 2 to the new state
     * only after currentState and stateTicks are updated. This lets the handler see itself as
     * current.
     */
    private static void pushState(int newState) {
        stateDepth++;
        stateIdStack[stateDepth] = currentState;
        statePageStack[stateDepth] = statePage;
        stateSelectionStack[stateDepth] = stateSelection;
        currentState = newState;
        stateTicks = 0;
        handleScreenEvent(currentState, 2);
    }

    /**
     * Event 3 goes to the leaving state before it is replaced. setupPage runs before the saved
     * selection is written back, so the stored selection is what remains whatever setupPage sets.
     */
    private static void popState() {
        handleScreenEvent(currentState, 3);
        currentState = stateIdStack[stateDepth];
        statePage = statePageStack[stateDepth];
        int savedSelection = stateSelectionStack[stateDepth];
        stateDepth--;
        stateTicks = 0;
        setupPage(statePage);
        stateSelection = savedSelection;
        redrawNeeded = true;
    }

    /**
     * Replaces the state outright. stateDepth becomes 0, so everything pushed earlier is dropped.
     * Event 3 is skipped on the first call, while currentState is still -1.
     */
    public static void changeState(int newState) {
        if (currentState >= 0) {
            handleScreenEvent(currentState, 3);
        }

        currentState = newState;
        stateTicks = 0;
        stateDepth = 0;
        handleScreenEvent(currentState, 2);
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

            canvasGraphics = g;
            Actor.graphics = g;
            handleScreenEvent(currentState, 1);
            canvasGraphics = null;
            Actor.graphics = null;

            // While a fade runs, lastSelected is reset and redrawNeeded is set on every frame so
            // the screen keeps redrawing. Once the count reaches zero, both fade buffers are
            // freed.
            if (fadeFrames > 0) {
                fadeFrames--;
                lastSelected = -1;
                redrawNeeded = true;
            } else {
                fadePalette = null;
                screenPixels = null;
            }
        } catch (Error e) {
            Alert alert2 = new Alert("Exception");
            alert2.setString("paint" + e.toString());
            alert2.setTimeout(3000);
            Display.getDisplay(GloftSHKP.instance).setCurrent(alert2);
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
        canvasGraphics.setColor(color);
        canvasGraphics.setClip(0, 0, 176, 220);
        canvasGraphics.fillRect(0, 0, 176, 220);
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
     * pixel into rotateOutBuffer and draws that with alpha. When rgbOut is given, capture and
     * resampling are skipped. rotateOutBuffer then keeps its last contents, and rgbOut is used
     * only on the fallback path. outWidth and outHeight report the output size to callers.
     */
    static void drawRotated(BitmapFont font, int seqGroup, int seq, int x, int y, int align, int scale,
            int angleDeg, int[] rgbOut) {
        // Draws a sprite frame scaled and rotated
        if ((scale == 100) && (angleDeg == 0)) {
            if (seqGroup == -1) {
                font.drawCharParts(canvasGraphics, seq, x, y, align, 0, 0);
            } else {
                font.drawGlyph(canvasGraphics, seqGroup, seq, x, y, align, 0, 0);
            }
            return;
        }

        // Device methods don't allow rotation or scaling, so we do it by hand

        // Sequence / glyph dimensions
        drawSpriteWithFlags(font, seqGroup, seq, align);
        // drawSpriteWithFlags leaves the frame's offset and size in layoutBox. An empty frame
        // draws nothing and leaves outWidth and outHeight as they were.
        int ox = layoutBox[0], oy = layoutBox[1], swidth = layoutBox[2], sheight = layoutBox[3];
        if ((swidth <= 0) || (sheight <= 0)) {
            return;
        }

        // Convert original glyph data to Java RGB array
        if (rgbOut == null) {
            Image img;
            // The frame is drawn at (-ox, -oy) so its box's top-left lands at the image origin.
            img = DirectUtils.createImage(swidth, sheight, 0);
            Graphics g2 = img.getGraphics();
            if (seqGroup == -1) {
                font.drawCharParts(g2, seq, -ox, -oy, align, 0, 0);
            } else {
                font.drawGlyph(g2, seqGroup, seq, -ox, -oy, align, 0, 0);
            }

            // Both scratch buffers only grow and are reused by later calls.
            if ((rotateBuffer == null) || (rotateBuffer.length < (swidth * sheight))) {
                rotateBuffer = new int[swidth * sheight];
            }
            DirectUtils.getDirectGraphics(g2).getPixels(rotateBuffer, 0, swidth, 0, 0, swidth, sheight, 8888);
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
        if (rgbOut == null) {
            if ((rotateOutBuffer == null) || (rotateOutBuffer.length < (bboxWidth * bboxHeight))) {
                rotateOutBuffer = new int[bboxWidth * bboxHeight];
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
                        rotateOutBuffer[pixPtrOut + sx] = rotateBuffer[px + (py * swidth)];
                    } else {
                        // Pixels that map outside the source get 0, which drawRGB with alpha on
                        // treats as fully transparent.
                        rotateOutBuffer[pixPtrOut + sx] = 0;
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
                canvasGraphics.drawRGB(rotateOutBuffer,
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

            canvasGraphics.drawRGB((rgbOut == null) ? rotateOutBuffer : rgbOut,
                    startRow * bboxWidth + startCol,
                    bboxWidth,
                    x1,
                    y1,
                    width,
                    height,
                    true);
        }

        // Recorded for callers that reuse the output buffer.
        outWidth = bboxWidth;
        outHeight = bboxHeight;
    }

    static void drawRotated(BitmapFont font, int seqGroup, int seq, int x, int y, int align, int scale,
            int angleDeg) {
        drawRotated(font, seqGroup, seq, x, y, align, scale, angleDeg, null);
    }

    /**
     * For each row, the left edge is interpolated from c1 to c3 and the right edge from c2 to c4,
     * then the row is filled between those two colors. g1 and g2 switch each edge to a quadratic
     * ease: with h = 4 and yy = 2, the weight is 4/16 = 0.25 instead of 2/4 = 0.5.
     */
    private static void fillGradient(int[] imgData, int width, int c1, int c2, int c3, int c4, int x, int y, int w, int h, boolean g1, boolean g2) {
        int fixed1, fixed2;
        for (int yy = 0, pos = x + (y * width); yy < h; yy++) {
            int t = yy;
            int range = h;
            if (g1) {
                t = yy * yy;
                range = h * h;
            }
            fixed1 = lerpColor(c1, c3, t, 0L, range);
            t = yy;
            range = h;
            if (g2) {
                t = yy * yy;
                range = h * h;
            }
            fixed2 = lerpColor(c2, c4, t, 0L, range);
            for (int xx = 0; xx < w; xx++) {
                imgData[pos] = lerpColor(fixed1, fixed2, xx, 0L, w);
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
    private static int[] rotatedOffset(int minm, int maxm, int mina, int maxa) {
        int rot;
        long cos;
        long sin;
        int m;

        rot = randomRange(mina, maxa);
        cos = sinDegrees(rot + 90);
        sin = sinDegrees(rot);
        m = randomRange(minm, maxm);
        return new int[] { (int) (m * cos >> 14), (int) (m * sin >> 14) };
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
        int[] os;

        switch (particleStage) {
            case 0: // Init
                particleCount = 0;
                liveParticles = 0;
                particles = new Particle[260];
                for (int i = 0; i < 5; i++) {
                    os = rotatedOffset(4096, 4097, 250, 290);
                    int rand2 = randomRange(10, 20);
                    addParticle(new Particle(22528, 56320, os[0], os[1], 1, rand2, i * 10, 0));
                }
                particleStage = 1;
                break;

            case 1: // Run
                // The loop runs backward from the count taken at its start, so particles spawned
                // during this pass are not updated until the next frame.
                for (int i = particleCount - 1; i >= 0; i--) {
                    BitmapFont sprite;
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
                                    os = rotatedOffset(1024, 2048, 0, 360);
                                    int rand = nextRandom((sprite = getEntity(47, 2)).glyphCounts.length);
                                    addParticle(new Particle(Particle.getX(p), Particle.getY(p), os[0], os[1], 0, 30, 0, rand));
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
            canvasGraphics.setClip(0, 0, 176, 220);
            canvasGraphics.setColor(0x00ffffff);
            canvasGraphics.fillRect(0, 0, 176, 220);
        } else {
            for (int i = 0; i < particleCount; i++) {
                if (particles[i].isAlive()) {
                    particles[i].render(canvasGraphics);
                }
            }
        }
    }

    /**
     * The hero item found through player attribute 3 takes priority. Only when indexOfId returns
     * -1 does levelStep choose between states 25 and 23.
     */
    private static void chooseMenuAction() {
        int nextState;
        short curGreatHeroId;
        int heroItemIdx;

        if ((heroItemIdx = indexOfId(curGreatHeroId = player.getAttribute(3))) != -1) {
            setDelay(220);
            resetSlot(heroItemIdx);
            nextState = 10;
        } else {
            boolean inArray = false;
            for (int i = 0; i < menuIds.length; i++) {
                if (levelStep == menuIds[i]) {
                    inArray = true;
                }
            }
            nextState = inArray ? 25 : 23;
        }
        changeState(nextState);
    }

    private static void chooseEndAction() {
        if (levelStep == 3) {
            changeState(17);
            if (showHint) {
                return;
            }
            setSaveField7Zero(1, bonusScore);
        } else if (levelStep + 1 >= 11 && !showHint) {
            changeState(14);
        } else {
            changeState(17);
        }
    }

    /**
     * Draws the board frame, the hero sprite and the stat strings. showPar switches between raw
     * numbers and m:ss digits. Anchors 20 and 24 equal Graphics TOP|LEFT and TOP|RIGHT.
     */
    private static void drawResultBoard(BitmapFont boardEntity, int heroEntity, int timeM, int clock, int parTime, int parCli, int bestCli, int bestScore, boolean showPar) {
        drawSpriteWithFlags(boardEntity, 0, 0, 0);
        // Centers the hero frame horizontally on x = 18 and puts its bottom edge at clock + 23,
        // using the box that drawSpriteWithFlags left in layoutBox.
        int frameX = 18 - (layoutBox[0] + (layoutBox[2] >> 1));
        int frameY = clock + 23 - (layoutBox[1] + layoutBox[3]);
        boardEntity.drawCharParts(canvasGraphics, heroEntity, frameX, frameY, 0, 0, 0);

        BitmapFont font = fontSprites[0];
        font.setActivePalette(5);

        if (!showPar) {
            BitmapFont.setIntArg(parTime, 0);
            BitmapFont.setIntArg(parCli, 1);
            font.drawString(canvasGraphics, getArchiveData(33), 42, clock + 7, 20);
        } else {
            // Both values are split into minutes, tens of seconds and units. For example, parCli =
            // 125 gives arguments 2, 0 and 5.
            int minutes = parTime / 60;
            int seconds = parTime % 60;
            BitmapFont.setIntArg(parCli / 60, 0);
            BitmapFont.setIntArg(parCli % 60 / 10, 1);
            BitmapFont.setIntArg(parCli % 60 % 10, 2);
            BitmapFont.setIntArg(minutes, 3);
            BitmapFont.setIntArg(seconds / 10, 4);
            BitmapFont.setIntArg(seconds % 10, 5);
            font.drawString(canvasGraphics, getArchiveData(36), 42, clock + 7, 20);
        }

        BitmapFont.setIntArg(bestCli, 0);
        font.setActivePalette(2);
        font.drawString(canvasGraphics, getArchiveData(34), 42, clock + 17, 20);

        BitmapFont.setIntArg(bestScore, 0);
        font.drawString(canvasGraphics, getArchiveData(35), 168, clock + 17, 24);
    }

    /**
     * With scoreParts[10] = 1200, min is 100 and the time bonus is 20000. Adding 5 × 100, 2 × 300
     * and 3 bonuses × 50, then subtracting 1 × 500, gives 20750. A negative total becomes 0.
     */
    private static int computeScore() {
        int min = scoreParts[10] / 12;

        scoreParts[3] = 0;
        if (min < 300) {
            scoreParts[3] = (300 - min) * 100;
        }

        scoreParts[0] = scoreParts[7] * 100;
        scoreParts[1] = scoreParts[8] * 300;
        scoreParts[2] = Actor.bonusCount * 50;
        scoreParts[4] = scoreParts[11] * 500;
        scoreParts[5] = scoreParts[3] + scoreParts[0] + scoreParts[1] + scoreParts[2] - scoreParts[4];
        if (scoreParts[5] < 0) {
            scoreParts[5] = 0;
        }

        return scoreParts[5];
    }

    /**
     * Moves to the next slot, then stashes its value in pendingValue and zeros the slot. Only
     * slots 0 to 5 are touched, which are the ones computeScore fills.
     */
    private static void nextScoreSlot() {
        scoreIndex++;
        if (scoreIndex < 6) {
            pendingValue = scoreParts[scoreIndex];
            scoreParts[scoreIndex] = 0;
        }
    }

    /**
     * Event 2 adds 1 to hitStreak, adds 10 for arg 8 and nothing for arg 4. Events 6 and 19 count
     * steps and coins; every other event is ignored.
     */
    public static void countEvent(int event, int arg) {
        switch (event) {
        case 2:
            switch (arg) {
            case 4:

                break;

            case 8:
                hitStreak += 10;
                break;

            default:
                hitStreak++;
                break;
            }
            break;

        case 6:
            stepCount++;
            break;

        case 19:
            coinsTaken++;
            break;

        }
    }

    public static void saveViewport() {
        System.arraycopy(viewRect, 0, savedViewRect, 0, 4);
        savedCursorX = cursorX;
        savedCursorY = cursorY;
    }

    /**
     * 30000 leaves that axis unchanged, so one limit can be updated alone.
     */
    public static void setClipLimits(int mx, int my) {
        if (mx != 30000) {
            clipX = mx;
        }
        if (my != 30000) {
            clipY = my;
        }
    }

    public static void setKeyMask(int mask) {
        keyMask = mask;
    }

    /**
     * Cursor (100, 100) gives the rectangle (12, 3, 188, 197).
     */
    public static void centerViewRect() {
        setViewRect(cursorX - 88, cursorY - 97, cursorX - 88 + 176, cursorY - 97 + 194);
    }

    /**
     * Keeps only one previous rectangle, so a second call before restoreViewRect loses the first.
     * It uses savedClip, not the copy taken by saveViewport.
     */
    private static void setViewRect(int x1, int y1, int x2, int y2) {
        savedClip[0] = viewRect[0];
        savedClip[1] = viewRect[1];
        savedClip[2] = viewRect[2];
        savedClip[3] = viewRect[3];
        viewRect[0] = x1;
        viewRect[1] = y1;
        viewRect[2] = x2;
        viewRect[3] = y2;
    }

    public static void restoreViewRect() {
        viewRect[0] = savedClip[0];
        viewRect[1] = savedClip[1];
        viewRect[2] = savedClip[2];
        viewRect[3] = savedClip[3];
    }

    private static void resetView() {
        cursorX = 0;
        cursorY = 0;
        tapCount = 0;
        holdTicks = 0;
        touchState = 0;
        dragTicks = 0;
        wasTouched = false;
        updateCamera(false);
        timeLeft = 99;
        // 30001 is not the keep sentinel, so both limits return to their starting values.
        setClipLimits(30001, 30001);
        setViewRect(0, 0, maxX, maxY);
        paused = false;
        pauseTicks = 0;
    }

    /**
     * Clearing pendingAction is what lets isActionReady return true.
     */
    private static void setAction(int code, int param) {
        pendingAction = -1;
        actionCode = code;
        actionParam = param;
    }

    /**
     * The default keyMask of 9 has bit 0x40 clear, so this stays false until the mask is changed.
     */
    public static boolean isActionReady() {
        if (((keyMask & 0x40) != 0) && (pendingAction == -1)) {
            return true;
        }
        return false;
    }
}
