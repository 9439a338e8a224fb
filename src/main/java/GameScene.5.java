import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameScene {

    private static int s_cursorStep = 2;
    private static int[] s_pathBuf;
    private static int[][] s_idleTimes = {{-1, -1}, {-1, -1}, {4600, 620}, {-1, -1}, {5200, 790}, {-1, -1}, {3200, 1460},
            {-1, -1}, {9000, 400}, {-1, -1}, {-1, -1}};

    private static void releaseResources() {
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
            GameState.totalScore += getSlotValue(i, GameState.selectedLevel);
        }
    }

    static void clearScene() {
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


    private static void updateState(int n) {
        try {
            int frozen = GameState.freezeTimer > 0 ? 1 : 0;
            if (n == 0) {   // --- GAME LOGIC ---
                if (GameState.bonusState == -1 || GameState.bonusState == 1) {
                    GameState.bonusState = 66;
                    GameState.postEvent(30001, 30000);
                }
                GameState.frameCounter++;
                for (int i = 0; i < 5; i++) {
                    if (GameState.effectSprites != null && GameState.effectSprites[i] != null && GameState.effectEnd[i] >= 0) {
                        GameState.effectSprites[i].scale = GameState.spawn(GameState.effectX[i], GameState.effectY[i], GameState.effectFrame[i], 0, GameState.effectEnd[i]);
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
                if (GameState.menuEnabled && !GameState.menuOpen) {
                    if (GameState.isPressed(131072)) {
                        GameState.menuOpen = true;
                        GameState.smoothScroll();
                        GameScene.clearCurrent();
                    } else if (GameState.isPressed(262144)) {
                        GameScene.resetToTitle();
                        return;
                    }
                    setSoftKeys(15, -1);
                    int leftKey = -1;
                    int rightKey = -1;
                    GameState.hoverSlot = -1;
                } else {
                    setSoftKeys(-1, -1);
                    int leftKey = -1;
                    int rightKey = -1;
                    GameState.hoverSlot = -1;
                    if (GameState.isPressed(262144)) {
                        GameScene.resetToTitle();
                        return;
                    }
                }
                GameState.inputReady = true;
                GameState.updateInput();
                GameState.updateCursor();
                if (hasPendingChange()) GameScene.stepScroll();
                boolean stayOnText;
                textBlock:
                if (GameState.currentText == null) stayOnText = false;
                else {
                    if ((GameState.dialogFlags & 0x1) != 0 || Sprite.lockTimer == Integer.MAX_VALUE) {
                        boolean BIT_17_18_19_20 = false;
                        if (GameState.viewMode != 3 && GameState.isPressed(327712) || GameState.viewMode == 3 && GameState.isPressed(131072)) {
                            BIT_17_18_19_20 = true;
                        }
                        if (BIT_17_18_19_20) {
                            if (GameState.viewMode == 3) {
                                GameScene.clearCurrent();
                                stayOnText = false;
                                break textBlock;
                            }
                            advanceFrame();
                            GameState.scrollLimit = GameState.turnCount;
                            GameState.advanceScreen();
                        }
                    }
                    if (GameState.viewMode == 3) {
                        setSoftKeys(15, -1);
                        int leftKey = -1;
                        int rightKey = -1;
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
                        BitmapFont scrollFont = GameState.fonts[GameState.viewTable[3][0]];
                        int lineHeight = scrollFont.getLineHeight();
                        if (GameState.viewX + GameState.scrollOffset <= 35 + (-lineHeight) * GameState.scrollStep) {
                            advanceFrame();
                            GameState.scrollLimit = GameState.turnCount;
                        }
                    } else if (GameState.isPressed(327712)) {
                        advanceFrame();
                        GameState.advanceScreen();
                    }
                    if (GameState.levelMap[GameState.row][GameState.column] <= -1 || GameState.currentText == null) {
                        GameScene.clearCurrent();
                    }
                    stayOnText = GameState.currentText != null && GameState.scrollLimit <= 0;
                }
                if (stayOnText) return;
                GameScene.checkCheat();
                if ((GameState.pendingInput & 64) != 0 && GameState.freezeTimer <= 0) {
                    GameState.paused = !GameState.paused;
                    GameState.pendingInput = (GameState.pendingInput & -65 /*~64*/);
                    return;
                }
                if ((GameState.pendingInput & 4) != 0 && GameState.freezeTimer <= 0) {
                    GameState.openMenu();
                    GameState.pendingInput = (GameState.pendingInput & -5 /*~4*/);
                    return;
                }
                if ((GameState.pendingInput & 2) != 0) {
                    GameState.pendingInput = (GameState.pendingInput & -3 /*~2*/);
                    GameState.setStat(5, GameState.getStat(5) + 1, false);
                }
                if ((GameState.pendingInput & 32) != 0 && GameState.freezeTimer <= 0) {
                    GameState.pendingInput = (GameState.pendingInput & -33 /*~32*/);
                    if (s_idleTimes[GameState.currentStage][0] != -1) {
                        GameState.player.moveTo(s_idleTimes[GameState.currentStage][0] << 8, s_idleTimes[GameState.currentStage][1] << 8);
                    }
                }
                if (frozen != 0) {
                    if (GameState.menuOpen) {
                        while (GameState.hasMore()) {
                            GameScene.runScripts();
                            GameState.smoothScroll();
                            GameScene.clearCurrent();
                        }
                        GameScene.flushPending();
                        GameState.menuOpen = false;
                    } else {
                        GameScene.runScripts();
                        GameScene.flushPending();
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
                    GameState.statsView[10]++;
                }
                GameState.frameFlags = 0;
                if (GameState.currentText == null || GameState.viewMode != 3) {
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
                    GameState.setCameraLock(true);
                }
                if (GameState.nextStage != GameState.currentStage) {
                    GameState.changeStage(GameState.nextStage);
                }
                return;
            }
            if (n == 1) {   // --- RENDERING ---
                drawTopBar();
                if (GameState.currentText == null || GameState.viewMode != 3) {
                    repaintDirty(GameState.currentTick(), GameState.getValue(0, true));
                    paintFrame();
                }
                if (GameState.getStat(2) > 0) {
                    drawBar(44, 45, 88, 11, GameState.getStat(2), Sprite.barValue, -16711936, -1);
                }
                if (Sprite.pendingBonus > 0) {
                    int bonus = Sprite.pendingBonus;
                    String bonusText = new StringBuffer().append("").append(bonus / 10).append(bonus % 10).toString();
                    BitmapFont bonusFont;
                    GameState.useFont(bonusFont = GameState.getFont(35, 2), 0, 0, 0);
                    bonusFont.drawFrame(GameState.screen, 0, 0, 200, 69, 0, 0, 0);
                    GameState.fonts[0].drawText(GameState.screen, bonusText.getBytes(), 200 + GameState.xOffsets[2], 69, 36);
                }
                Sprite.tickAll();
                Sprite target;
                if (GameState.targetIndex >= 0 && (target = GameState.findSprite(GameState.targetIndex)) != null) {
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
                                GameState.drawFrameAt(target.animation, target.anim, target.animFrame, markerX, markerY, 0, GameState.palette, 0);
                                String distanceText = new StringBuffer().append("").append(GameState.sqrtLong((long) (toX - GameState.hitX) * (toX - GameState.hitX) + (long) (toY - GameState.hitY) * (toY - GameState.hitY)) / GameState.scaleDivisor).toString();
                                GameState.fonts[0].setGroup(GameState.frameCounter % 6 < 3 ? 3 : 6);
                                GameState.fonts[0].drawText(GameState.screen, distanceText.getBytes(), markerX - 5, markerY + 7, 24);
                            }
                        }
                    }
                }
                if (!GameState.isBusy() && GameState.focusSprite != null && (GameState.isSaved(GameState.currentStage) || (GameState.focusSprite.flags & 32) != 0 && GameState.focusSprite.mode != 30) && GameState.sceneMode == 10) {
                    int meterOffset = 0;
                    drawMeter(49, 204, 94, 12, meterOffset + 12, GameState.focusSprite.args[2]);
                    GameState.flushScreen(GameState.screen);
                    BitmapFont focusAnim;
                    (focusAnim = GameState.focusSprite.animation).setGroup(0);
                    focusAnim.drawFrame(GameState.screen, 13, 0, 20, 216, 0, 0, 0);
                }
                GameState.scrollX = 0;
                GameState.scrollY = 0;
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
                drawPanel();
                drawLetterbox();
                drawOverlay();
                return;
            }
            if (n == 4) {
                GameState.setBanner(-1);
                repaintAll();
                return;
            }
            if (n != 5) {
                if (n == 2) {
                    int leftKey = -1;
                    int rightKey = -1;
                    GameState.hoverSlot = -1;
                }
                return;
            }
            resetToTitle();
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
        int discarded = 0;
        for (int i = 0; i < GameState.spriteCount; i++) {
            boolean void_tag = false;
            GameState.spriteArray[i].tick();
            Sprite entity = GameState.spriteArray[i];
            if (entity.id >= 9999) {
                entity.stopMotion();
                if ((entity.flags & 32) != 0 && (entity.direction <= 1 || (entity.flags & 131088) != 0)) {
                    void_tag = true;
                } else if (GameState.freezeTimer > 0 && GameState.isUnlocked(entity)) {
                    void_tag = true;
                }
            } else if (entity.type == 83) {
                void_tag = entity.direction <= 2;
            } else {
                void_tag = entity.direction <= 1;
            }
            if (void_tag) {
                GameState.actorList[GameState.actorCount++] = entity;
            }
        }
    }

    /**
     * Update sprites flagged with 0x80, optionally filtered by group.
     */
    private static void processFlagged(int filter) {
        for (int i = 0; i < GameState.actorCount; i++) {
            Sprite entity;
            if (((entity = GameState.actorList[i]).flags & 0x80) != 0 && (filter < 0 || filter == entity.group)) {
                LemmingsLogic.updateEntity(GameState.actorList[i]);
            }
        }
    }

    static void handleCommand(int cmd) {
        switch (cmd) {
            case 0:
                if (!hasPendingChange()) {
                    if (GameState.getStat(5) > 0) {
                        GameState.consumeItem();
                        GameState.setMusic(10);
                    } else {
                        GameState.setMusic(15);
                    }
                }
                GameScene.stepScroll();
                return;
            case 1:
                drawPanel();
                return;
            case 2:
                GameState.targetY = 110;
                return;
            case 3:
                GameState.advanceScreen();
                return;
        }
    }

    static void resetLevel2() {
        GameState.player = Sprite.initialSprite;
        Sprite.resetAll();
        GameState.actionTimer = -1;
        GameState.clearArray(GameState.levelFlags, GameState.levelFlags.length);
        GameState.clearArray(GameState.levelData, GameState.levelData.length);
        int cellTotal = GameState.cellFlags.length - 1;
        for (int i = 0; i < cellTotal; i++)
            GameState.cellCounts[i] = 0;
        for (int i = 0; i < Sprite.freeCount; i++)
            Sprite.freeList[i] = 0;
        Sprite.freeCount = 0;
        GameState.setStat(8, GameState.initialStats[8], false);
        GameState.setStat(1, GameScene.getSlotCount(GameState.selectedLevel), false);
        GameState.setStat(3, GameState.getStat(8), false);
        GameState.setStat(0, GameState.initialStats[0], false);
        GameState.resultFlags = 0;
        GameState.statCounts[11]++;
        System.arraycopy(GameState.statCounts, 0, GameState.statsView, 0, GameState.statCounts.length);
        GameState.resetScroll();
        GameState.player.setPosition(0, 0);
        GameState.player.timer = 0;
        GameState.player.restore();
        GameState.setStat(3, GameState.getStat(8), false);
        GameState.setStat(5, GameState.getStat(5) - 1, false);
        Sprite.lockTimer &= 0x80000000;
        GameState.resetLayout();
        GameState.targetY = 0;
        GameScene.resetState(false);
    }

    private static void drawLetterbox() {
        if (GameState.currentText == null) return;
        if (!GameState.needRedraw && GameState.viewMode == 2) return;
        if (GameState.needRedraw && s_cursorStep == 1) {
            GameState.needRedraw = false;
            s_cursorStep = 2;
        }
        if (GameState.needRedraw && s_cursorStep > 1) {
            s_cursorStep--;
        }
        if (GameState.viewMode == 2) {
            GameState.screen.setClip(0, 181, 176, 39);
            fillGradient(GameState.screen, 0, 181, 176, 39, 0, 0, false, false);
            GameState.screen.setColor(9291327);
            GameState.screen.drawLine(0, 182, 176, 182);
            GameState.screen.setColor(9291327);
            GameState.screen.drawLine(0, 218, 176, 218);
            int entry = GameState.levelMap[GameState.row][GameState.column + 1] * 3;
            int bank = GameState.colorTable[entry];
            int sheet = GameState.colorTable[entry + 1];
            int frame = GameState.colorTable[entry + 2];
            BitmapFont portrait;
            if (bank >= 0 && sheet >= 0 && frame >= 0 && (portrait = GameState.getFont(sheet, bank)) != null) {
                portrait.drawFrame(GameState.screen, frame, 0, 28, 209, 0, 0, 0);
            }
            BitmapFont icons;
            (icons = GameState.getFont(1, 2)).drawFrame(GameState.screen, 7, 0, 169, 194, 0, 0, 0);
        }
        int[] view = GameState.viewTable[GameState.viewMode];
        BitmapFont font = GameState.fonts[view[0]];
        int lineSpacing = view[8];
        int lastLine;
        int textY;
        if (GameState.viewMode == 3) {
            lastLine = GameState.maxScroll;
            textY = GameState.viewX + GameState.scrollOffset;
        } else {
            int remaining = GameState.maxScroll - GameState.scrollPos;
            lastLine = view[7] < remaining ? view[7] : remaining;
            if (remaining - lastLine == 1) {
                lastLine--;
            }
            textY = view[4];
        }
        font.setGroup(view[1]);
        int textX = view[3];
        if (GameState.viewMode == 3) {
            GameState.screen.setClip(0, 35, 176, 150);
        }
        GameState.scrollStep = font.drawWrapped(GameState.screen, GameState.currentText, textX, textY, lineSpacing, view[5], GameState.scrollPos, lastLine, view[2]);
    }

    public static void markDirty() {
        if (GameState.viewMode == 3 && GameState.sceneMode != 19 && GameState.sceneMode != 24) {
            GameState.viewX = 185;
        }
        GameState.needRedraw = true;
    }

    private static void clearCurrent() {
        if (GameState.viewMode == 2) {
            GameState.dirtyFlags = -1;
        } else if (GameState.viewMode == 3) {
            GameState.resetPlayer();
            GameScene.setScroll(0);
        }
        GameState.currentText = null;
        GameState.viewMode = -1;
        BitmapFont.releaseData();
    }

    public static void advanceFrame() {
        GameState.needRedraw = true;
        if (GameState.scrollPos + GameState.scrollStep < GameState.maxScroll) {
            GameState.scrollPos += GameState.scrollStep;
            return;
        }
        GameState.column += 2;
        GameState.currentText = null;
        if (GameState.levelMap[GameState.row][GameState.column] >= 0) {
            GameState.currentText = GameState.getText(GameState.levelMap[GameState.row][GameState.column]);
        }
        if (GameState.currentText != null) {
            int[] view = GameState.viewTable[GameState.viewMode];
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

    private static boolean hasPendingChange() {
        if (GameState.currentY != GameState.targetY)
            return true;
        return false;
    }

    static void setScroll(int value) {
        GameState.currentY = value;
        GameState.targetY = value;
    }

    private static void stepScroll() {
        if (GameState.targetY == GameState.currentY) return;
        int delta;
        if ((delta = GameState.targetY - GameState.currentY) > -10 && delta < 10) {
            GameState.currentY = GameState.targetY;
        } else {
            GameState.currentY += delta > 0 ? 10 : -10;
        }
        if (delta < 0) {
            GameState.dirtyFlags = -1;
        }
    }

    private static void drawPanel() {
        if (GameState.currentY <= 0) return;
        GameState.screen.setClip(0, 0, 176, 220);
        GameState.screen.setColor(0);
        GameState.screen.fillRect(0, 0, 176, GameState.currentY);
        if (GameState.needRedraw || GameState.viewMode != 2) {
            GameState.screen.fillRect(0, 220 - GameState.currentY, 176, GameState.currentY);
        }
    }

    static void applyClip(Graphics graphics) {
        int clipHeight;
        if ((clipHeight = 220 - (GameState.currentY << 1)) > 181 - GameState.currentY) {
            clipHeight = 181 - GameState.currentY;
        }
        GameState.screen.setClip(0, 0, 176, 220);
        if (!GameState.needRedraw && GameState.viewMode == 2) {
            graphics.setClip(0, GameState.currentY, 176, clipHeight);
        }
        if (GameState.currentY <= 0) {
            graphics.setClip(0, 26, 176, 155);
        }
    }

    private static void drawTopBar() {
        GameState.screen.setClip(0, 0, 176, 26);
        if (GameState.dirtyFlags == -1) {
            drawClipped(0, 0, 176, 26);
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
            drawClipped(13, 0, 38, 29);
            GameState.screen.setClip(0, 0, 176, 26);
            if (GameState.popup != null) {
                (GameState.popup).draw(false);
            } else if (GameState.sceneMode != 16 && (GameState.prevMode != 4 || findPreviousEntry(GameState.sceneMode) != 16)) {
                int portraitFrame = GameState.player.type == 0 ? 15 : 18;
                GameState.getFont(1, 2).drawTile(GameState.screen, portraitFrame, 2, 0, 0, 0, 0);
            } else {
                int portraitFrame = GameState.player.type == 0 ? 39 : 38;
                GameState.getFont(1, 2).drawTile(GameState.screen, portraitFrame, 0, 0, 0, 0, 0);
            }
            GameState.screen.setClip(0, 0, 176, 26);
        }
        if (GameState.isFlagSet(0) || GameState.isFlagSet(1) || GameState.isFlagSet(3) || GameState.isFlagSet(8)) {
            drawClipped(83, -2, 130, 42);
            int score = GameState.getStat(0);
            GameState.screen.setClip(0, 0, 176, 26);
            BitmapFont iconFont;
            (iconFont = GameState.iconFonts[Sprite.selectedFont]).drawTile(GameState.screen, 0, 163, 15, 0, 0, 0);
            GameState.screen.setClip(0, 0, 176, 26);
            GameState.fonts[0].setGroup(6);
            GameState.fonts[0].drawText(GameState.screen, GameState.getText(32), 143, 17, 0);
            BitmapFont.setNumberArg(score, 0);
            GameState.fonts[0].drawText(GameState.screen, GameState.getText(26), 128, 17, 8);

            int maxHealth = GameState.getStat(8);
            drawClipped(50, 0, 47, 14);
            int i = 0;
            int slot = 0;
            BitmapFont numFont = GameState.getFont(1, 2);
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
                numFont.drawTile(GameState.screen, frameIndex, drawX, drawY, 0, 0, 0);
                i += 2;
                slot++;
            }
        }
        if (GameState.isFlagSet(5)) {
            drawClipped(55, 13, 13, 12);
            GameState.fonts[0].setGroup(6);
            GameState.fonts[0].drawText(GameState.screen, GameState.getText(32), 55, 15, 0);
            BitmapFont.setNumberArg(GameState.getStat(5), 0);
            drawClipped(65, 15, 17, 20);
            GameState.fonts[0].drawText(GameState.screen, GameState.getText(24), 65, 15, 0);
        }
        GameState.dirtyFlags = 0;
    }

    private static void drawClipped(int x, int y, int width, int height) {
        GameState.screen.setClip(x, y, width, height);
        GameState.getFont(1, 2).drawTile(GameState.screen, 0, 0, 0, 0, 0, 0);
    }

    static void useItem(int item) {
        switch (item) {
            case 1:
                GameState.startStage(14);
                GameState.setStat(5, GameState.getStat(5) + 1, false);
                // fall through
            case 3:
                GameState.resultFlags |= 1 << item;
                break;
        }
    }

    static void updateStat(int n, int value, boolean force) {
        int i2 = n << 1;      // or n*2
        if (force && n == 0 && value == 100) {
            GameState.grantAward(1);
            value = 0;
        }
        int d1;
        if ((d1 = GameState.lookupValue(value, GameState.rangeTable[i2], GameState.rangeTable[i2 + 1])) != GameState.statCache[n]) {
            GameState.dirtyFlags |= 1 << n;
            GameState.statCache[n] = d1;
        }
    }


}
