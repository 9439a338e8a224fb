/*
 * Runs the camera and the list-style menus of a 176 by 220 canvas game, with all state held in
 * static fields that every method reads and writes. updateCamera moves cameraX and cameraY each
 * frame toward the player plus an eased look-ahead pan, chosen by mode fields and bit flags, then
 * clamps the view to barPositions. moveSelection turns held keys into a new choiceIndex, skipping
 * flagged rows, and then runs all actors. paintScreen uses the dirty flags either to repaint the
 * whole menu (through drawListItem for each visible row) or only to patch small regions from the
 * offscreen copy, and then draws arrows, buttons and the dialog on top.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the camera and menu code share one set of values; the menu fields
 * only hold a consistent state while a menu is showing.
 */
final class Game extends Canvas implements Runnable {
    static BitmapFont[] sprites;
    public static BitmapFont[] objects = new BitmapFont[104];
    private static BitmapFont backdrop;
    private static boolean dirty;
    public static int gameState;
    private static BitmapFont cursorSprite;
    private static int cursorY_SCORE;
    private static boolean cursorVisible_SCORE;
    public static Actor player;
    private static boolean busy;
    private static int cameraStep;
    public static Actor[] activeEntities;
    private static boolean demoMode;
    static boolean dialogOpen2;
    private static int fadeTimer;
    /**
     * Stays -1 until it is assigned; paintScreen compares it with 6 and passes it to
     * getScreenKind.
     */
    private static int screenId = -1;
    static Graphics graphics;
    static int[] scratchBuffer = null;
    static int keyState;
    static int pressedKeys;
    /**
     * Centre of the view in world units: updateCamera clamps it to 88 (half the 176 clip width)
     * inside barPositions horizontally and to 97 inside vertically.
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
     */
    public static int hoverIndex;
    /**
     * Vertical camera step taken this frame in updateCamera.
     */
    private static int fadeSteps;
    /**
     * Counts down while positive, which holds the camera still in the 0x40 mode; reaching 0 makes
     * it -1, and any negative value makes the camera move by exactly anchorX and anchorY.
     */
    private static int shakeTimer = -1;
    public static int anchorX;
    private static int anchorY;
    /**
     * Read as left, top, right and bottom world limits for the camera clamp.
     */
    public static int[] barPositions = {88, 97, 88, 97};
    /**
     * Eased horizontal look-ahead that updateCamera moves toward its target by at most 8 per frame
     * and copies into panX.
     */
    public static int currentLevel;
    /**
     * Eased vertical look-ahead that is moved the same way as currentLevel and copied into panY.
     */
    private static int offsetY;
    public static Actor boss;
    public static boolean cameraDisabled;
    /**
     * Bit flags read by updateCamera: 2 makes look-ahead follow facing, 8 changes the standing
     * test, 0x20 locks onto the player and 0x40 uses anchor movement.
     */
    public static int maxItems = 9;
    /**
     * Divisor for small vertical distances in updateCamera; 0 turns the scaling off.
     */
    public static int costTotal = 0;
    public static int bonusPoints = 0;
    /**
     * 30001 means no forced horizontal pan; any other value is used as the pan target, negated
     * while maxLevel is -1.
     */
    private static int forcedPanX = 30001;
    private static int forcedPanY = 30001;
    /**
     * Camera direction mode: 99 is normal following, 66 follows facing until the horizontal step
     * reaches zero and then goes back to 99, -1 and 1 force left or right, and other values give
     * no horizontal look-ahead.
     */
    public static int maxLevel = 99;
    private static int pageId;
    private static int contentX;
    private static int popupFlags;
    private static int buttonY;
    private static int listY;
    private static int itemX;
    private static int overlayX;
    private static int overlayY;
    private static boolean drawDecorations;
    private static boolean popupVisible;
    private static int popupAlpha;
    private static int[] itemTypes;
    private static int lastMenu;
    private static int choiceIndex;
    private static int choiceCount;
    private static int columns;
    private static int fontSize;
    private static int highlightColor;
    private static int itemHeight;
    private static int itemPadding;
    /**
     * Per-row flags, so choiceCount must not exceed 15: bit 2 rows are never drawn or selected,
     * bits 1 and 4 rows are drawn in palettes 12 and 5 but skipped by selection, and bit 8 draws
     * the selected label through drawLabel.
     */
    private static int[] itemFlags = new int[15];
    private static BitmapFont[] itemIcons = new BitmapFont[15];
    private static int[] itemIconY = new int[15];
    private static boolean needsRedraw;
    private static boolean dirty2;
    private static boolean inTransition;
    private static int highlightY;
    private static boolean fixedHeight;
    private static Actor scrollUp;
    private static int arrowAX;
    private static int arrowAY;
    private static Actor scrollDown;
    private static int arrowBX;
    private static int arrowBY;
    private static Actor buttonA;
    private static Actor buttonB;
    private static Actor dialog;
    private static boolean dialogOpen;
    private static boolean closing;
    /**
     * prevPage counts frames between marquee steps, nextPageIndex is the marquee start offset, and
     * dirty3 is its direction of +1 or -1; moving the selection resets all three.
     */
    private static int prevPage;
    private static int nextPageIndex;
    private static int dirty3;
    /**
     * Holds a row label plus a 0 terminator: at most 22 bytes are copied, or the whole label when
     * it is 22 bytes or shorter.
     */
    private static byte[] textBuffer = new byte[64];
    /**
     * Counts extra frames for which dirty2 is kept set after a full redraw.
     */
    private static int redrawFrames = 0;
    public static int chapter;
    public static int frameCount = 0;
    private static Image backBuffer;
    private static int[][] itemDefs;
    private static boolean dialogPending;
    private static int dragOffset;
    private static int dialogMsg;
    private static int lineHeight2;
    private static Image backBuffer2;
    private static Graphics backGfx;
    static short[] entityData;
    static Actor[] actors;
    private static byte[] savedFont;
    public static int score;
    private static int airTime;
    private static boolean inPause;
    /**
     * Read after drawSpriteWithFlags as x offset, y offset, width and height, then rewritten in
     * place as the icon's draw position.
     */
    static int[] clipBounds = new int[4];

    /**
     * Moves the camera one frame; when smooth is false it jumps straight to the target instead of
     * easing toward it.
     */
    public static void updateCamera(boolean smooth) {
        int dx = 0, dy = 0;     // delta follow
        // Zeroed first so the steps read as zero when the camera is disabled or snaps.
        hoverIndex = 0;
        fadeSteps = 0;

        // store position
        int origX = cameraX;
        // Start position for this frame, used by the 0x40 anchor mode to redo or cancel this
        // frame's movement.
        int origY = cameraY;

        // While disabled, the camera still gets the bounds clamp and the fall-out check below.
        if (!cameraDisabled) {

            // Boss framing: panX and panY become half the boss-player separation, for example boss
            // x 200 and player x 100 give 50, while dx and dy stay 0.
            if (boss != null && boss.speed <= 1 && (boss.flags & 0x20) != 0) {
                // boss center
                panX = (boss.posX - player.posX) / 2;
                panY = (boss.posY - player.posY) / 2;
                // 88 - 11 limits the horizontal pan to ±77.
                panX = clamp(panX, -(88 - 11), 88 - 11);
                panY = clamp(panY, -101, 101);
            }
            else {
                int playerVX = player.velocity[2];
                int playerVY = player.velocity[3];

                boolean playerDead = player.isHeroFlagged();
                boolean isRecoiling = Actor.isWaiting();

                boolean goRight, goLeft, brake;

                // A forced direction ignores velocity: -1 pans left, 1 pans right, and other
                // values pan neither way.
                if (maxLevel != 99 && maxLevel != 66) {
                    goLeft = (maxLevel == -1);
                    goRight = (maxLevel == 1);
                    brake = false;
                }
                else {
                    // Look-ahead follows facing in mode 66, with maxItems bit 2, when the hero
                    // flag is set or when Actor.isWaiting is true.
                    if (maxLevel == 66 || (maxItems & 2) != 0 || playerDead || isRecoiling) {
                        goLeft  = player.facingLeft;
                        goRight = !player.facingLeft;
                        brake = false;
                    } else {
                        goLeft = !playerDead && playerVX < 0;
                        goRight = !playerDead && playerVX > 0;
                        brake = playerDead;
                    }
                }

                boolean jumping, falling, standing;
                // With bit 8, standing means both velocities are zero; without it, standing means
                // moving sideways with no vertical velocity.
                if ((maxItems & 8) != 0) {
                    jumping = !playerDead && isTapped(16388) && playerVY < 0 && airTime > 0;
                    falling = !playerDead && playerVY > 0;
                    standing = (playerVX == 0 && playerVY == 0) || playerDead;
                } else {
                    jumping = !playerDead && isTapped(16388) && playerVY < 0 && airTime > 0;
                    falling = !playerDead && playerVY > 0;
                    standing = (playerVX != 0 && playerVY == 0) || playerDead;
                }

                if (goLeft || goRight || brake || forcedPanX != 30001) {
                    int targetPanX = 0;
                    // Beyond this speed the look-ahead is 51 instead of 31.
                    boolean fastMove = Math.abs(playerVX) > 0x0C00; // faster movement pans further ahead

                    // 30001 means no override is set
                    if (forcedPanX != 30001) {
                        boolean flip = (maxLevel != 99 && maxLevel == -1);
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
                    int step = targetPanX - currentLevel;
                    if (Math.abs(step / 2) < 8) currentLevel = targetPanX;
                    else {
                        step = clamp(step / 2, -8, 8);
                        currentLevel += step;
                    }
                }

                // A grounded player pans 50 down and overrides jumping, falling and standing,
                // which all aim at 0.
                boolean groundedPlayer = player.isOnGround(cameraY);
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

                    int step = targetPanY - offsetY;
                    if (Math.abs(step / 2) < 8) offsetY = targetPanY;
                    else {
                        step = clamp(step / 2, -8, 8);
                        offsetY += step;
                    }
                }

                //apply pan for follow
                panX = currentLevel;
                panY = offsetY;

                // distance from the camera to the player
                dx = player.getX() - cameraX;
                dy = player.getCenterY() - cameraY;

                int absDx = Math.abs(dx);
                int absDy = Math.abs(dy);

                // scale small vertical distances by costTotal in 8.8 fixed point
                if (absDy != 0 && absDy < 97 && costTotal != 0) {
                    dy = (dy << 8) / costTotal;
                    dy = dy >> 8;
                }
            }

            int targetX, targetY;
            // Bit 0x20 ignores the pan and aims at the player's x and vertical middle (posY minus
            // half the height).
            if ((maxItems & 0x20) != 0) {
                targetX = player.posX;
                targetY = player.posY - (player.getHeight() >> 1);
            } else {
                targetX = cameraX + dx + panX;  //absolute target
                targetY = cameraY + dy + panY;  //absolute target
            }

            // In busy mode x locks onto the player; y closes a quarter of the clamped half-gap
            // while cameraY is above player.posY (gap -40 gives a step of -5), and otherwise moves
            // by cameraStep.
            if (busy) {
                if (cameraY > player.posY) {
                    fadeSteps = clampHalfStep(player.posY - cameraY) >> 2;
                    cameraY += fadeSteps;
                } else cameraY += cameraStep;
                cameraX = player.posX;
            }
            else {
                if (!smooth) {
                    cameraX = targetX;
                    cameraY = targetY;
                    hoverIndex = 0;
                    fadeSteps = 0;
                } else {
                    // Moves half the remaining distance, at most 32 per frame: a 100-pixel gap
                    // gives 32 and a 10-pixel gap gives 5.
                    hoverIndex = clampHalfStep(targetX - cameraX);
                    fadeSteps = clampHalfStep(targetY - cameraY);
                    cameraX += hoverIndex;
                    cameraY += fadeSteps;
                    if ((maxItems & 0x40) != 0) {
                        // ANCHOR LOGIC restore/maintain offsets
                        if (shakeTimer > 0) {
                            shakeTimer--;
                            if (shakeTimer == 0) {
                                shakeTimer = -1;
                            }
                        }

                        if (shakeTimer < 0) {
                            // This sets the position to origX + anchorX, so the eased step above
                            // is replaced by the fixed anchor movement.
                            cameraX += (anchorX - (cameraX - origX));
                            cameraY += (anchorY - (cameraY - origY));
                            hoverIndex = anchorX;
                            fadeSteps = anchorY;
                        } else {
                            // While shakeTimer is positive the frame's movement is undone
                            // completely.
                            cameraX = origX; cameraY = origY; hoverIndex = 0; fadeSteps = 0;
                        }
                    } else if (Actor.activeSlot == 34) {
                        // auto-scroll driven by Actor.scale
                        cameraX += (((int)((Actor.scale * 1536L) >> 8)) >> 8) - hoverIndex;

                        if (player.posX - cameraX < -88) player.onTimedOut();
                    }
                }
            }
            // Pans are cleared so boss framing or look-ahead from this frame cannot carry into the
            // next frame's target.
            panX = 0; panY = 0;
        }

        // keep the view inside the bounds
        cameraX = clamp(cameraX, barPositions[0] + 88, barPositions[2] - 88);
        cameraY = clamp(cameraY, barPositions[1] + 97, barPositions[3] - 97);

        // if target reached, if forcedmode reset
        if (hoverIndex == 0 && maxLevel == 66) maxLevel = 99;


        // fallout
        if (player.kind == 51 && !demoMode && player.posY - 44 > cameraY + 97) {
            player.onTimedOut();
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

    private static void resetSelection() {
        choiceIndex = 0;
        setScreen(16);
    }

    /**
     * Handles list input: held keys move the selection, the selection skips flagged rows, and
     * Actor.runAll runs on every call.
     */
    private static void moveSelection() {
        // While closing is set, keys are ignored until the dialog's closing animation ends.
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
                    dirty2 = true;
                    prevPage = 0;
                    nextPageIndex = 0;
                    dirty3 = 1;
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

        if (dialogOpen) {
            // The closing animation 4 reaching its last frame re-enables input.
            if (dialog != null && dialog.anim == 4 && dialog.isLastFrame()) {
                closing = false;
            }
        }

        Actor.runAll();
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
        backBuffer2 = null;
    }

    /**
     * Repaints a horizontal band from backBuffer, drawn at y TOP and clipped to one pixel beyond
     * each edge, then restores the caller's clip and draws lines along the top and bottom of the
     * band.
     */
    private static void drawDivider(Graphics g, final int TOP, int height, int lineColor) {

        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setClip(0, TOP - 1, 176, height + 2);
        g.drawImage(backBuffer, 0, TOP, 0);
        g.setClip(cx, cy, cw, ch);

        // divider lines
        g.setColor(lineColor);
        g.drawLine(0, TOP, 176, TOP);
        g.drawLine(0, TOP + height, 176, TOP + height);
    }

    /**
     * Draws row i of the visible window, placed at 18 * (i - hiddenRows - startIndex) + listY; for
     * startIndex 2, i 5, hiddenRows 1 and listY 40 that is y 76. Returns false only for flag-2
     * rows so the caller counts them as skipped.
     */
    private static boolean drawListItem(int i, int startIndex, int hiddenRows) {
        int left = buttonY;
        int top = listY;
        if ((itemFlags[i] & 2) != 0) return false;
        if ((itemFlags[i] & 1) != 0) sprites[0].setActivePalette(12);
        else if ((itemFlags[i] & 4) != 0) sprites[0].setActivePalette(5);
        else if (choiceIndex == i && lastMenu != 7) {
            sprites[0].setActivePalette(fontSize);
            Graphics g = graphics;
            g.setColor(highlightColor);
            // The highlight bar starts 5 pixels above the text and is shared with paintScreen,
            // which repaints it over the patched regions.
            highlightY = 18 * (i - hiddenRows - startIndex) + top - 5;
            graphics.fillRect(0, highlightY, 176, 18);
            if (dialog != null) dialog.drawAt(19, 18 * (i - hiddenRows - startIndex) + top + 2);
        } else if (lastMenu == 0) {
            int[] types = itemTypes;
            if (types[i] == 65548) {
                sprites[0].setActivePalette(3);
                // Records the vertical middle of this row for the cursor strip that paintScreen
                // repaints.
                cursorY_SCORE = ((18 * (i - hiddenRows - startIndex) + top) + (sprites[0].getLineHeight() / 2)) - 1;
            } else sprites[0].setActivePalette(itemHeight);
        }
        else sprites[0].setActivePalette(itemHeight);

        int archiveId = itemTypes[i];
        byte[] data = null;
        // Entry 65548 picks its text by language 0, 1 or 2; any other language leaves data null.
        if (archiveId == 65548) {
            switch (GameSettings.getLanguage()) {
                case 0: data = getArchiveData(65548); break;
                case 1: data = getArchiveData(65549); break;
                case 2: data = getArchiveData(65547); break;
                default: break;
            }
        } else if (archiveId >= 0) data = getArchiveData(archiveId);
        else data = getArchiveData(30);

        // The charMap is saved here and restored at the end, so changes made while drawing the row
        // do not persist.
        savedFont = sprites[0].charMap;
        // Negative ids all draw entry 30 with argument 11 or 12, chosen by the toggle that matches
        // -1, -2 or -4.
        if (archiveId == -1) BitmapFont.setStringArg(inPause ? 11 : 12, 0);
        else if (archiveId == -2) BitmapFont.setStringArg(dialogOpen2 ? 11 : 12, 0);
        else if (archiveId == -4) BitmapFont.setStringArg(dirty ? 11 : 12, 0);
        int itemTop = 18 * (i - hiddenRows - startIndex) + top;
        if (choiceIndex == i) {
            if (lastMenu != 7) BitmapFont.waveEnabled = true;
            if (data.length > 22) {
                // long labels scroll back and forth
                if (lastMenu != 7 && ++prevPage > 5) {
                    prevPage = 0;
                    nextPageIndex += dirty3;
                    if (nextPageIndex >= data.length - 22) {
                        dirty3 = -1;
                        prevPage = -20;
                    }
                    if (nextPageIndex < 1) {
                        dirty3 = 1;
                        prevPage = -20;
                    }
                }
                //move start
                System.arraycopy(data, nextPageIndex, textBuffer, 0, 22);
                //end with
                textBuffer[22] = 0;
            } else {
                System.arraycopy(data, 0, textBuffer, 0, data.length);
                textBuffer[data.length] = 0;
            }
            if ((itemFlags[i] & 8) != 0) {
                drawLabel(graphics, textBuffer, sprites[0], left, itemTop, itemX, getEntity(0, 2), 0, 1);
            } else {
                if (lastMenu != 7) {
                    // Selecting a plain row outside the grid resets and removes both buttons.
                    if (buttonA != null) { buttonA.reset(); buttonA = null; }
                    if (buttonB != null) { buttonB.reset(); buttonB = null; }
                }
                sprites[0].drawString(graphics, textBuffer, left, itemTop, itemX);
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
            sprites[0].drawString(graphics, textBuffer, left, itemTop, itemX);
        }
        if (itemIcons[i] != null) {
            itemIcons[i].drawGlyph(graphics, itemIconY[i], 0, left + 40, itemTop - 2, 0, 0, 0);
        }

        if (lastMenu == 7) {
            // Grid rows also show getSaveFieldAt(i, chapter) at x 172 in palette 7, then palette 6
            // is set.
            byte[] label = getArchiveData(24);
            int flags = getSaveFieldAt(i, chapter);
            sprites[0].setActivePalette(7);
            BitmapFont.setIntArg(flags, 0);
            sprites[0].drawString(graphics, label, 172, itemTop, 8);
            sprites[0].setActivePalette(6);
        }

        sprites[0].charMap = savedFont;

        return true;
    }

    /**
     * Repaints the menu for one frame in layers: background restore, small patches from the
     * offscreen copy, list or detail content, then arrows, buttons and dialog on top.
     */
    private static void paintScreen() {
            if (dirty2 || needsRedraw || dialogPending) {
                graphics.setClip(0, 0, 176, 220);

                // Menus 8 and 1, and menu 4 on a kind-16 screen, only get the divider band
                // restored (when drawDecorations is set); all other menus restore the whole
                // offscreen copy.
                if (lastMenu != 8 && lastMenu != 1 && (lastMenu != 4 || getScreenKind(screenId) != 16)) {
                    if (lastMenu == 0) blitOffscreen(graphics, 0, 0);
                    else blitOffscreen(graphics, 0, 0);
                } else {
                    if (drawDecorations) drawDivider(graphics, overlayX, overlayY, -5592406);
                }
            }

            // restore scrolling arrows
            if (fixedHeight && !needsRedraw && !dirty2) {
                // topArrow
                graphics.setClip(arrowAX, arrowAY, 12, 12);
                blitOffscreen(graphics, 0, 0);

                // arrowBr
                graphics.setClip(arrowBX, arrowBY, 12, 12);
                blitOffscreen(graphics, 0, 0);

            }

            if (buttonA != null && !needsRedraw && !dirty2) {
                if (lastMenu != 3 || getScreenKind(screenId) != 16) {
                    if (getScreenKind(screenId) != 14) {
                        // The patch for buttonA starts 7 pixels left of its posX.
                        graphics.setClip(buttonA.posX - 12 + 5, buttonA.posY, 12, 12);
                        blitOffscreen(graphics, 0, 0);
                    }
                }

                if (dialogOpen) {
                    graphics.setColor(highlightColor);
                    graphics.fillRect(0, highlightY, 176, 18);
                }
            }

            if (buttonB != null && !needsRedraw && !dirty2) {
                if (lastMenu != 3 || getScreenKind(screenId) != 16) {
                    if (getScreenKind(screenId) != 14) {
                        graphics.setClip(buttonB.posX, buttonB.posY, 12, 12);
                        blitOffscreen(graphics, 0, 0);
                    }
                }
                if (dialogOpen) {
                    graphics.setColor(highlightColor);
                    graphics.fillRect(0, highlightY, 176, 18);
                }
            }


            //cursor redraws
            if (GameSettings.isMusicOn() && screenId == 6 && cursorVisible_SCORE) {
                graphics.setClip(152, cursorY_SCORE - 3, 21, 7);


                blitOffscreen(graphics, 0, 0);
                if (dialogOpen && itemTypes[choiceIndex] == 65548) {
                    graphics.setColor(highlightColor);
                    graphics.fillRect(0, highlightY, 176, 18);
                }
            }

            // Animation 3 of the dialog is patched in place; any other animation sets dirty2 so
            // the whole list is redrawn.
            if (dialogOpen && !needsRedraw && !dirty2) {
                if (dialog.anim == 3) {
                    setClipRect(dialog.posX - 19, dialog.posY - 17, 38, 34);
                    graphics.setColor(highlightColor);
                    graphics.fillRect(0, highlightY, 176, 18);
                }
                else {
                    dirty2 = true;
                }
            }

            boolean dialogDrawn = false;

            // No content is drawn while inTransition is set, even when the dirty flags are set.
            if ((needsRedraw || dirty2 || dialogPending) && !inTransition) {
                int sTop = buttonY;

                graphics.setClip(0, 0, 176, 220);
                // A pageId of -1 skips the header text and the popup shadow.
                if (pageId != -1) {
                    if (popupVisible) {
                        BitmapFont shadow = getEntity(1, 2);
                        shadow.drawCharParts(graphics, 41, 0, popupAlpha, 0, 0, 0);
                    }
                    if (lastMenu == 0) {
                        backdrop.drawCharParts(graphics, 1, 88, 110, 0, 0, 0);
                    } else {
                        sprites[0].setActivePalette(itemPadding);
                        sprites[0].drawWrapped(graphics, getArchiveData(pageId), 88, contentX, 16777219, popupFlags, 0, -1);
                    }
                }
                if (lastMenu != 5) {
                    dialogDrawn = true;

                    int cS, cE;
                    // select offset based on order in list
                    int disabledCount = 0;

                    // The window holds columns rows ending at the selection: choiceIndex 7,
                    // columns 5 and count 10 give rows 3 to 7, and one flag-2 row among them
                    // extends it to 8.
                    cS = clamp(choiceIndex + 1 - columns, 0, choiceCount);
                    cE = clamp(cS + columns, 0, choiceCount);

                    // count hidden rows in the visible window
                    for (int row = cS; row < cE; row++) {
                        if ((itemFlags[row] & 2) != 0) {
                            disabledCount++;
                        }
                    }
                    // if go down and not reached end of list, end need shift
                    if (cE >= choiceCount) cS -= disabledCount;
                    else cE += disabledCount;

                    //clear limits
                    cS = clamp(cS, 0, choiceCount);
                    cE = clamp(cE, 0, choiceCount);

                    int onScreenRow = 0;
                    for (int i = cS; i < cE; i++) {
                        if ((itemFlags[i] & 2) != 0) onScreenRow++;
                        else {
                            if (!drawListItem(i, cS, onScreenRow)) onScreenRow++;
                        }
                    }


                    // The grid menu adds a footer band from y 192 showing fadeTimer, and a title
                    // from entry 65553 + chapter - 1.
                    if (lastMenu == 7) {
                        graphics.setColor(highlightColor);
                        graphics.fillRect(0, 192, 176, 30);

                        byte[] label = getArchiveData(24);
                        sprites[0].setActivePalette(2);
                        sprites[0].drawString(graphics, getArchiveData(40), sTop, 197, 0);
                        sprites[0].setActivePalette(7);
                        BitmapFont.setIntArg(fadeTimer, 0);
                        sprites[0].drawString(graphics, label, 172, 197, 8);
                        sprites[0].setActivePalette(0);
                        drawLabel(graphics, getArchiveData(65553 + (chapter - 1)), sprites[0], 88, 26, 1, getEntity(0, 2), 0, 1);
                    }

                } else {
                    // Menu 5 shows either the pending message dialogMsg wrapped to 150 pixels, or
                    // the detail page of the selected item, both shifted by dragOffset.
                    if (dialogPending) {
                        int id = dialogMsg;

                        byte[] data2 = getArchiveData(id);
                        if (id == 65620)
                            BitmapFont.setStringArg(-1, 0);
                        sprites[0].setActivePalette(itemHeight);
                        lineHeight2 = sprites[0].drawWrapped(graphics, data2, 88, listY + dragOffset, 16777233, 150, 0, -1);
                    } else {
                        int kind = itemTypes[choiceIndex];
                        int[] list = itemDefs[kind];
                        int startY2 = 0;
                        int flags = 0;
                        sprites[0].setActivePalette(itemHeight);
                        // each entry: text id, icon set, icon index, icon frame
                        for (int j2 = 0; j2 < list.length; j2 += 4) {
                            int id2 = list[j2 + 0];
                            byte[] data3 = getArchiveData(id2);

                            BitmapFont fontA = null;
                            int paletteIndex = -1;
                            int startX = 88;
                            int padding = 16777233;
                            if (list[j2 + 1] != -1) {
                                fontA = getEntity(list[j2 + 1], list[j2 + 2]);
                                paletteIndex = list[j2 + 3];
                                startX = 30;
                                padding = 16777236;
                            }

                            // Text next to an icon starts at x 30 and wraps to 171 - 30 - 3 = 138
                            // pixels; text without an icon wraps to 168.
                            lineHeight2 = sprites[0].drawWrapped(graphics, data3, startX, startY2 + 28 + dragOffset, 0x1000000 | padding, (fontA != null ? (171 - startX) : 171) - 3, flags, -1);


                            if (fontA != null) {
                                int iconX = startX - 15;
                                // The icon is centred on the middle of the wrapped block:
                                // lineHeight2 lines times the font line height, halved.
                                int iconY = startY2 + 28 + (lineHeight2 * sprites[0].getLineHeight() >> 1);

                                drawSpriteWithFlags(fontA, -1, paletteIndex, flags);

                                // center the icon on (iconX, iconY)
                                clipBounds[0] = iconX - clipBounds[0] - (clipBounds[2] >> 1);
                                clipBounds[1] = iconY - clipBounds[1] - (clipBounds[3] >> 1);
                                fontA.drawCharParts(graphics, paletteIndex, clipBounds[0], clipBounds[1], flags, 0, 0);
                            }

                            // The next entry starts 5 pixels below this block.
                            startY2 += (lineHeight2 * sprites[0].getLineHeight()) + 5;
                        }
                        // The footer shows the position as choiceIndex + 1 of choiceCount.
                        BitmapFont.setIntArg(choiceIndex + 1, 0);
                        BitmapFont.setIntArg(choiceCount, 1);
                        sprites[0].setActivePalette(2);
                        drawLabel(graphics, getArchiveData(65619), sprites[0], 88, 200, 3, getEntity(0, 2), 0, 1);
                    }
                }

                setScreen2();
                // dirty2 stays set until redrawFrames reaches 3, so one change repaints the whole
                // list on four frames in a row, while needsRedraw lasts only one frame.
                if (redrawFrames < 3 && dirty2) redrawFrames++;
                else {
                    dirty2 = false;
                    redrawFrames = 0;
                }
                needsRedraw = false;

            }

            // redraw only the selected list item
            if (lastMenu != 5 && !dialogDrawn) {
                graphics.setClip(0, 0, 176, 220);

                int row = 0;
                int startEnd = 0;

                int cS, cE;

                cS = clamp(choiceIndex + 1 - columns, 0, choiceCount);
                cE = clamp(cS + columns, 0, choiceCount);

                for (row = cS; row < cE; row++) {
                    if ((itemFlags[row] & 2) != 0) {
                        startEnd++;
                    }
                }
                if (cE >= choiceCount) cS -= startEnd;
                else cE += startEnd;

                cS = clamp(cS, 0, choiceCount);
                cE = clamp(cE, 0, choiceCount);

                row = 0;
                for (int i = cS; i < cE; i++) {
                    if ((itemFlags[i] & 2) != 0) row++;
                    else {
                        if (choiceIndex == i) {
                            drawListItem(i, cS, row);
                            break;
                        }
                    }
                }
            }

            if (fixedHeight) {
                graphics.setClip(0, 0, 176, 220);

                // While the arrows show, dirty2 is set again on every frame, so the list is
                // repainted in full each frame.
                dirty2 = true;

                scrollUp.draw(false);
                scrollDown.draw(false);
            }



            // Buttons and the dialog are drawn last, with the full clip, so they stay above the
            // list content.
            graphics.setClip(0, 0, 176, 220);
            if (buttonA != null) buttonA.draw(false);
            if (buttonB != null) buttonB.draw(false);

            if (dialogOpen) {
                graphics.setClip(0, 0, 176, 220);
                dialog.draw(false);
            }
    }

}
