import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 遊戲畫面流程：畫面堆疊切換、旋轉縮放繪圖、轉場與結算畫面、鏡頭控制。
 */
public class GameScene {
    private static int[] scratchValues;

    // 找出堆疊中位於指定畫面之前的畫面，找不到時傳回 -1
    private static int findPreviousScreen(int screen) {
        if (GameState.currentScreen == screen) {
            return GameState.screenStack[GameState.stackTop];
        }
        for (int i = 1; i <= GameState.stackTop; i++) {
            if (GameState.screenStack[i] == screen) {
                return GameState.screenStack[i - 1];
            }
        }
        return -1;
    }

    static void pushScreen(int newScreen) {
        GameState.stackTop++;
        GameState.screenStack[GameState.stackTop] = GameState.currentScreen;
        GameState.savedArgs[GameState.stackTop] = GameState.screenArg;
        GameState.savedParams[GameState.stackTop] = GameState.screenParam;
        GameState.currentScreen = newScreen;
        GameState.screenTimer = 0;
        dispatch(GameState.currentScreen, 2); // enter
    }

    private static void popScreen() {
        dispatch(GameState.currentScreen, 3); // exit
        GameState.currentScreen = GameState.screenStack[GameState.stackTop];
        GameState.screenArg = GameState.savedArgs[GameState.stackTop];
        int prevParam = GameState.savedParams[GameState.stackTop];
        GameState.stackTop--;
        GameState.screenTimer = 0;
        setScreen(GameState.screenArg);
        GameState.screenParam = prevParam;
        GameState.dirty = true;
    }

    static void replaceScreen(int screen) {
        if (GameState.currentScreen >= 0)
            dispatch(GameState.currentScreen, 3);
        GameState.currentScreen = screen;
        GameState.screenTimer = 0;
        GameState.stackTop = 0;
        dispatch(GameState.currentScreen, 2);
    }


    // 第一個參數不參與比較，以 0 代替
    private static int minOfFour(int a, int b, int c, int d) {
        int min = 0 < b ? 0 : b;
        min = min < c ? min : c;
        return min < d ? min : d;
    }

    static void drawRotatedSprite(BitmapFont font, int frame, int style, int px, int py,
                                          int flags, int scale, int angle, int[] tempPixels) {
        if (scale == 100 && angle == 0) {
            if (frame == -1) {
                font.drawFrame(GameState.graphics, style, px, py, flags, 0, 0);
            } else {
                font.drawAnimFrame(GameState.graphics, frame, style, px, py, flags, 0, 0);
            }
            return;
        }
        GameState.measureSprite(font, frame, style, flags);
        int minX = GameState.spriteBounds[0];
        int minY = GameState.spriteBounds[1];
        int w = GameState.spriteBounds[2];
        int h = GameState.spriteBounds[3];
        if (w <= 0 || h <= 0) return;

        if (tempPixels == null) {
            Image canvas = Image.createImage(w, h);
            Graphics g = canvas.getGraphics();
            g.setColor(0xFFFF00FF);
            g.fillRect(0, 0, w, h);

            if (frame == -1) {
                font.drawFrame(g, style, -minX, -minY, flags, 0, 0);
            } else {
                font.drawAnimFrame(g, frame, style, -minX, -minY, flags, 0, 0);
            }

            if (GameState.rgbCache == null || GameState.rgbCache.length < w * h)
                GameState.rgbCache = new int[w * h];
            canvas.getRGB(GameState.rgbCache, 0, w, 0, 0, w, h);

            for (int i = 0; i < w * h; i++) {
                if ((GameState.rgbCache[i] & 0xFFFFFF) == (g.getDisplayColor(0xFFFF00FF) & 0xFFFFFF)) {
                    GameState.rgbCache[i] = 0;
                }
                if ((GameState.rgbCache[i] & 0xFFFFFF) == (g.getDisplayColor(0xFFBB00BB) & 0xFFFFFF)
                        || (GameState.rgbCache[i] & 0xFFFFFF) == (g.getDisplayColor(0xFFB200B2) & 0xFFFFFF)) {
                    GameState.rgbCache[i] = 0x4D000000; // 半透明黑色
                }
            }
        }

        // Fixed-point rotation
        int cosVal = GameState.cosOf(angle);
        int sinVal = GameState.sinOf(angle);
        int scaledCos = (cosVal * scale) / 100;
        int scaledSin = (sinVal * scale) / 100;
        int invCos = (cosVal * 100) / scale;
        int invSin = (sinVal * 100) / scale;

        int col0 = w * scaledSin;
        int col1 = w * scaledCos;
        int col2 = -h * scaledCos;
        int col3 = h * scaledSin;
        int corner3 = col0 + col2;
        int corner4 = col1 + col3;

        int minRotX = minOfFour(0, col0, col2, corner3);
        int minRotY = minOfFour(0, col1, col3, corner4);
        int rotW = GameState.maxOfFour(0, col0, col2, corner3) - minRotX;
        int rotH = GameState.maxOfFour(0, col1, col3, corner4) - minRotY;

        int dstX = minRotX >> 14;
        int dstY = minRotY >> 14;
        int dstW = 1 + (rotW + 16384 - 1 >> 14);
        int dstH = 1 + (rotH + 16384 - 1 >> 14);

        if (tempPixels == null) {
            if (GameState.rgbBuffer == null || GameState.rgbBuffer.length < dstW * dstH)
                GameState.rgbBuffer = new int[dstW * dstH];
            for (int dy = 0; dy < dstH; dy++) {
                for (int dx = 0; dx < dstW; dx++) {
                    int srcX = (dx + dstX) * invSin + (dy + dstY) * invCos >> 14;
                    int srcY = (dy + dstY) * invSin - (dx + dstX) * invCos >> 14;
                    if (0 <= srcX && srcX < w && 0 <= srcY && srcY < h) {
                        GameState.rgbBuffer[dx + dstW * dy] = GameState.rgbCache[srcX + w * srcY];
                    } else {
                        GameState.rgbBuffer[dx + dstW * dy] = 0;
                    }
                }
            }
        }

        int drawX = px + (minX * scaledSin - minY * scaledCos >> 14) + dstX;
        int drawY = py + (minX * scaledCos + minY * scaledSin >> 14) + dstY;
        GameState.graphics.drawRGB(tempPixels == null ? GameState.rgbBuffer : tempPixels, 0, dstW, drawX, drawY, dstW, dstH, true);
    }


    /** 圓形轉場畫面：0 更新，1 繪製，2 初始化。 */
    private static void runScreenState(int mode) {
        if (mode == 0) {
            GameState.setFrameRate(48);
            GameState.setFollowing(false);
            for (int i = 0; i < Sprite.activeCount; i++) {
                Sprite spr = Sprite.activeSprites[i];
                if (spr == null) continue;
                spr.update();
                if ((spr.flags & 0x40) != 0 && (spr.flags & 0x1000) == 0) {
                    Sprite.activeCount--;
                    Sprite.activeSprites[i] = Sprite.activeSprites[Sprite.activeCount];
                    Sprite.activeSprites[Sprite.activeCount] = null;
                    i--;
                }
            }
            if (GameState.player.isLastFrame()) {
                switch (GameState.state) {
                    case 0: // 圓形遮罩收縮
                        if (GameState.stateTimer != -1 || GameState.counter <= 0) {
                            GameState.stateTimer -= 10;
                            if (GameState.stateTimer <= 0) {
                                GameState.counter = 0; GameState.saveData[148] = 1;
                                GameState.state = 1;
                                GameState.stateAux = 20;
                            }
                        } else {
                            GameState.counter--;
                        }
                        break;
                    case 1: // 顯示文字後切換狀態
                        GameState.counter++;
                        GameState.flushFrame();
                        if (!(GameState.allDone() && GameState.counter >= 36) && GameState.stateAux != 0) break;
                        {
                        short flagIndex = GameState.player.findFlagIndex(3);
                        int slot = GameState.findSlotFor(flagIndex);
                        if (slot != -1) {
                            setScroll(220);
                            GameState.spawnAt(slot);
                            GameState.changeState(10);
                        } else {
                            GameState.changeState(23);
                        }
                        }
                        break;
                }
            } else {
                GameState.player.advanceAnimation();
            }
        } else if (mode == 1) {
            drawMenuBackdrop();
            repaintDirty(GameState.getActiveCount(), GameState.getLayer(0, true));
            paintFrame();
            GameState.setClip(0, 0, 176, 220);

            if (GameState.player.isLastFrame()) {
                Graphics g = GameState.graphics;
                int cx = GameState.player.x + 10 - (GameState.camX - 88);
                int cy = GameState.player.y - 50 - (GameState.camY - 97);
                int r = GameState.stateTimer;
                // 將圓形以外的區域塗黑
                g.setColor(0x000000);
                g.fillRect(0, 0, 176, cy - r + 1);
                g.fillRect(0, cy + r, 176, 220 - (cy + r));
                g.fillRect(0, cy - r, cx - r, 2 * r);
                g.fillRect(cx + r, cy - r, 176 - (cx + r), 2 * r);
                for (int dy = 0; dy < r; dy++) {
                    int dx = GameState.noiseAt(dy, r) & 0xFF;
                    g.drawLine(cx - r, cy + dy, cx - dx, cy + dy);
                    g.drawLine(cx + dx, cy + dy, cx + r, cy + dy);
                    g.drawLine(cx - r, cy - dy, cx - dx, cy - dy);
                    g.drawLine(cx + dx, cy - dy, cx + r, cy - dy);
                }
            }

            if (GameState.state != 1) return;
            GameState.graphics.setColor(0);
            GameState.graphics.fillRect(0, 0, 176, 220);
            GameState.fonts[0].setStyle(6);
            GameState.fonts[0].drawString(GameState.graphics, GameState.getString(42), 88, 80, 17);
            GameState.fonts[0].drawString(GameState.graphics, GameState.getString(43), 88, 140, 17);
        } else if (mode == 2) {
            try {
                Sprite.resetAll();
                GameState.setFrameRate(48);
                GameState.focus = GameState.player;
                Sprite.lockMask |= 0x7FFFFFFF;
                if (Sprite.currentScreenId != 34) GameState.player.setState(0);
                GameState.player.playAnimation(40);
                GameState.setTask(10);
                GameState.stateTimer = 176;
                GameState.counter = 0;
                GameState.state = 0;
            } catch (Exception e) {
            }
        }
    }

    public static void selectNextScreen() {

        if (GameState.currentLevel == -1) {
            GameState.changeState(17);
            GameState.setPendingLevel(1, GameState.currentSet);
        } else if (GameState.currentLevel + 1 < 8) {
            GameState.changeState(17);
        } else {
            GameState.changeState(14);
        }

    }

    /** 結算畫面：0 更新與存檔，1 繪製統計，2 初始化。 */
    private static void runFrame(int mode) {
        if (mode == 0) {
            for (int i = 0; i < Sprite.activeCount; i++) {
                Sprite spr = Sprite.activeSprites[i];
                if (spr == null) continue;
                spr.update();
                if ((spr.flags & 0x40) != 0 && (spr.flags & 0x1000) == 0) {
                    Sprite.activeCount--;
                    Sprite.activeSprites[i] = Sprite.activeSprites[Sprite.activeCount];
                    Sprite.activeSprites[Sprite.activeCount] = null;
                    i--;
                }
            }
            if (GameState.isKeyDown(262144) || GameState.isKeyDown(32)) {
                if(GameState.currentLevel + 1 == -1 && getSlotCount(GameState.currentSet) != 1023 && GameState.currentLevel < 5) {

                    setBit(GameState.currentLevel + 1, GameState.currentSet);
                    setBit((GameState.currentLevel + 1) + 1, GameState.currentSet);
                    setSlotTimer((GameState.currentLevel + 1) + 1, GameState.currentSet);

                } else {
                    setBit(GameState.currentLevel + 1, GameState.currentSet);
                    setSlotTimer(GameState.currentLevel + 1, GameState.currentSet);
                }

                writeInt(149, GameState.lastValue);
                setLevelByte(GameState.currentSet);
                GameState.saveData[4 + (GameState.currentSet - 1) * 47] = (byte) GameState.fieldValue(0);

                if (!GameState.isLevelEmpty(GameState.currentLevel)) {
                    setSlotStatus(GameState.fieldValue(8), GameState.currentSet);
                    setSlotFlags(GameState.fieldValue(5), GameState.currentSet);
                }

                // 新分數高於紀錄時寫入
                int score = computeScore();
                int baseIndex = GameState.currentSet - 1;
                int value = GameState.currentLevel * 5 + 11 + 1;
                if (score > getSlotValue(GameState.currentLevel, GameState.currentSet)) {
                    writeInt(baseIndex * 47 + value, score);
                }

                saveRecord();

                saveRecord();

                resetAll();

                if (GameState.currentLevel == 7) {
                    GameState.screenParam = 0;
                    popScreen();
                    return;
                }
                if (GameState.currentLevel == -1) {
                    GameState.screenParam = 0;
                    startGame();
                    return;
                }
                if(GameState.currentLevel + 1 == -1 && getSlotCount(GameState.currentSet) != 1023) {
                    GameState.currentLevel = GameState.currentLevel + 1;
                }
                if (GameState.currentLevel + 1 < 8) {
                    GameState.startLevel(GameState.currentLevel + 1);
                    return;
                }

                GameState.screenParam = 0;
                popScreen();
                return;

            }
            if (GameState.scoreIndex >= 6) return;
            if (GameState.scoreValues[GameState.scoreIndex] == GameState.scoreLimit) {
                nextScoreSlot();
                return;
            }
            GameState.scoreValues[GameState.scoreIndex] += 1000;
            if (GameState.scoreValues[GameState.scoreIndex] >= GameState.scoreLimit) {
                GameState.scoreValues[GameState.scoreIndex] = GameState.scoreLimit;
            }
        } else if (mode == 1) {
            BitmapFont scoreFont = GameState.fonts[0];
            scoreFont.setStyle(3);
            GameState.graphics.setClip(0, 0, 176, 220);
            GameState.graphics.setColor(0xCFE030);
            GameState.graphics.fillRect(0, 0, 176, 220);

            BitmapFont headerSmall = GameState.loadFont(1, 2);
            headerSmall.drawFrame(GameState.graphics, 41, 0, 0, 0, 0, 0);

            scoreFont.setStyle(6);
            scoreFont.drawString(GameState.graphics, GameState.getString(42), 88, 14, 3);


            drawTopBar();

            GameState.graphics.setClip(0, 0, 176, 220);
            drawStatRow(GameState.loadFont(4, 2), 0, 18, 25,
                    GameState.scoreValues[7], GameState.statsA, 100,
                    GameState.scoreValues[0], false);
            drawStatRow(GameState.loadFont(13, 2), 5, 18, 49,
                    GameState.scoreValues[8], GameState.statsB, 300,
                    GameState.scoreValues[1], false);
            drawStatRow(GameState.fontPairs[Sprite.tabIndex], 0, 18, 73,
                    Sprite.bonusCount, 5, 50,
                    GameState.scoreValues[2], false);
            int totalTime = GameState.scoreValues[10];
            drawStatRow(GameState.loadFont(1, 2), 28, 18, 97,
                    totalTime / 12, 300, 100,
                    GameState.scoreValues[3], true);
            scoreFont.setStyle(2);
            scoreFont.drawString(GameState.graphics, GameState.getString(37), 11, 126, 20);
            BitmapFont.setArg(GameState.scoreValues[11], 0);
            BitmapFont.setArg(500, 1);
            scoreFont.drawString(GameState.graphics, GameState.getString(38), 11, 141, 20);
            if (GameState.scoreValues[4] == 0) {
                BitmapFont.setArg(0, 0);  // value = 0
                scoreFont.drawString(GameState.graphics, GameState.getString(24), 168, 141, 24);
            } else {
                scoreFont.setStyle(3);
                BitmapFont.setArg(GameState.scoreValues[4], 0);  // value = scoreValues[4]
                scoreFont.drawString(GameState.graphics, GameState.getString(39), 168, 141, 24);
            }
            GameState.graphics.setColor(0xFDFFA2);
            GameState.graphics.fillRect(10, 154, 158, 4);
            GameState.graphics.setColor(0x00DA00);
            GameState.graphics.drawLine(11, 155, 165, 155);
            scoreFont.setStyle(2);
            scoreFont.drawString(GameState.graphics, GameState.getString(40), 11, 166, 20);
            if (GameState.scoreIndex > 4) {
                BitmapFont.setArg(GameState.scoreValues[5], 0);  // value = scoreValues[5]
            } else {
                BitmapFont.setArg(0, 0);  // value = 0
            }   
            scoreFont.drawString(GameState.graphics, GameState.getString(35), 168, 166, 24);
            scoreFont.setStyle(8);
            scoreFont.drawString(GameState.graphics, GameState.getString(41), 11, 179, 20);
            int currentScore = getSlotValue(GameState.currentLevel, GameState.currentSet);
            if (GameState.scoreIndex == 6 && currentScore < GameState.scoreValues[5]) {
                GameState.scoreValues[6] += 1000;
                if (GameState.scoreValues[6] > GameState.scoreValues[5]) {
                    GameState.scoreValues[6] = GameState.scoreValues[5];
                }
            } else {
                GameState.scoreValues[6] = currentScore;
            }
            BitmapFont.setArg(GameState.scoreValues[6], 0);  // value = scoreValues[6]
            scoreFont.drawString(GameState.graphics, GameState.getString(35), 168, 179, 24);
        } else if (mode == 2) {
            GameState.resetScores();
            GameState.scoreSum = computeScore();
            GameState.scoreIndex = -1;
            nextScoreSlot();
            setSoftKeys(-1, 17);
            GameState.setTask(24);
        }
    }

    private static void drawStatRow(BitmapFont icons, int iconFrame, int x, int y,
                                            int count, int target, int pointsEach,
                                            int rowScore, boolean asTime) {
        // 繪製 icon
        GameState.measureFrame(icons, 0, 0);
        int iconX = 18 - (GameState.spriteBounds[0] + (GameState.spriteBounds[2] >> 1));
        int iconY = y + 23 - (GameState.spriteBounds[1] + GameState.spriteBounds[3]);
        icons.drawFrame(GameState.graphics, iconFrame, iconX, iconY, 0, 0, 0);

        BitmapFont t = GameState.fonts[0];
        // y + 7: 數量 / 目標（asTime 時以分秒顯示）
        t.setStyle(5);
        if (asTime) {
            int minutes = count / 60;
            int seconds = count % 60;
            BitmapFont.setArg(target / 60, 0);
            BitmapFont.setArg((target % 60) / 10, 1);
            BitmapFont.setArg((target % 60) % 10, 2);
            BitmapFont.setArg(minutes, 3);
            BitmapFont.setArg(seconds / 10, 4);
            BitmapFont.setArg(seconds % 10, 5);
            t.drawString(GameState.graphics, GameState.getString(36), 42, y + 7, 20);
        } else {
            BitmapFont.setArg(count, 0);
            BitmapFont.setArg(target, 1);
            t.drawString(GameState.graphics, GameState.getString(33), 42, y + 7, 20);
        }
        // y + 17: 每項分數
        BitmapFont.setArg(pointsEach, 0);
        t.setStyle(2);
        t.drawString(GameState.graphics, GameState.getString(34), 42, y + 17, 20);
        // y + 17: 該列得分
        BitmapFont.setArg(rowScore, 0);
        t.drawString(GameState.graphics, GameState.getString(35), 168, y + 17, 24);
    }

    // 計算總分
    private static int computeScore() {
        int totalTime = GameState.scoreValues[10];
        int avgTime = totalTime / 12;
        int timeLimit = 300;
        GameState.scoreValues[3] = 0;
        if (avgTime < timeLimit) {
            GameState.scoreValues[3] = (timeLimit - avgTime) * 100;
        }
        GameState.scoreValues[0] = GameState.scoreValues[7] * 100;
        GameState.scoreValues[1] = GameState.scoreValues[8] * 300;
        GameState.scoreValues[2] = Sprite.bonusCount * 50;
        GameState.scoreValues[4] = GameState.scoreValues[11] * 500;
        GameState.scoreValues[5] = GameState.scoreValues[3] + GameState.scoreValues[0]
                + GameState.scoreValues[1] + GameState.scoreValues[2] - GameState.scoreValues[4];
        if (GameState.scoreValues[5] < 0) GameState.scoreValues[5] = 0;
        return GameState.scoreValues[5];
    }

    private static void nextScoreSlot() {
        GameState.scoreIndex++;
        if (GameState.scoreIndex < 6) {
            GameState.scoreLimit = GameState.scoreValues[GameState.scoreIndex];
            GameState.scoreValues[GameState.scoreIndex] = 0;
        }
    }

    // ========================================================================
    // Utilities
    // ========================================================================

    // 計數器
    static void bumpCounter(int frameIndex, int caller) {
        switch (frameIndex) {
            case 2:
                if (caller == 4) break;
                if (caller == 8) {
                    GameState.statsA += 10;
                    break;
                }
                GameState.statsA++;
                break;
            case 19:
                GameState.statsB++;
                break;
        }
    }

    // 重設鏡頭狀態
    static void resetLevel() {
        GameState.camX = 0;
        GameState.camY = 0;
        GameState.camMoveX = 0;
        GameState.camMoveY = 0;
        GameState.camSpeedX = 0;
        GameState.camSpeedY = 0;
        GameState.cameraLocked = false;
        GameState.setFollowing(false);
        GameState.shakeTimer = 99;
        GameState.setLimit(30001, 30001);
        GameState.setClipRect(0, 0, GameState.screenW, GameState.screenH);
        GameState.autoScroll = false;
        GameState.scrollDelta = 0;
    }

    // 更新鏡頭位置；smooth 為 true 時逐步趨近目標
    static void updateCamera(boolean smooth) {
        int dx = 0, dy = 0;

        GameState.camMoveX = 0;
        GameState.camMoveY = 0;
        int oldCamX = GameState.camX;
        int oldCamY = GameState.camY;
        if (!GameState.cameraLocked) {
            if (GameState.focus != null && GameState.focus.direction <= 1 && (GameState.focus.flags & 0x20) != 0) {
                GameState.camOffX = (GameState.focus.x - GameState.player.x) / 2;
                GameState.camOffX = GameState.clampValue(GameState.camOffX, -77, 77);
                GameState.camOffY = (GameState.focus.y - GameState.player.y) / 2;
                GameState.camOffY = GameState.clampValue(GameState.camOffY, -101, 101);
            } else {
                int vx = GameState.player.motion[2];
                int vy = GameState.player.motion[3];
                boolean airborne = (GameState.player.flags & 0x10000000) != 0;
                boolean inWater = Sprite.mode == 3;
                boolean moveLeft = false;
                boolean moveRight = false;
                boolean slowScroll = false;
                if (GameState.shakeTimer == 99 || GameState.shakeTimer == 66) {
                    if (GameState.shakeTimer == 66 || (GameState.camFlags & 2) != 0 || airborne || inWater) {
                        moveLeft = GameState.player.facingLeft;
                        moveRight = !GameState.player.facingLeft;
                    } else {
                        if (!airborne && vx < 0) moveLeft = true;
                        if (!airborne && vx > 0) moveRight = true;
                    }
                } else if (GameState.shakeTimer == -1) {
                    moveLeft = true;
                } else if (GameState.shakeTimer == 1) {
                    moveRight = true;
                }
                boolean lookUp = false;
                boolean lookDown = false;
                boolean slopePan = false;
                if ((GameState.camFlags & 8) != 0) {
                    if (!airborne && (GameState.inputFlags & 0x4004) != 0 && vy < 0) {
                        lookUp = GameState.inputCount > 0;
                    }
                    lookDown = !airborne && vy > 0;
                    slopePan = (vx == 0 && vy == 0) || airborne;
                } else {
                    lookUp = !airborne && (GameState.inputFlags & 0x4004) != 0 && vy < 0;
                    if (lookUp) lookUp = GameState.inputCount > 0;
                    lookDown = !airborne && vy > 0;
                    slopePan = (vx != 0 && vy == 0) || airborne;
                }
                if (moveLeft || moveRight || slowScroll || GameState.camTargetX != 30001) {
                    int targetX = 0;
                    boolean fastXmove = Math.abs(vx) > 2816;
                    if (GameState.camTargetX != 30001) {
                        targetX = GameState.shakeTimer == -1 ? -GameState.camTargetX : GameState.camTargetX;
                    } else if (moveRight) {
                        targetX = fastXmove ? 51 : 31;
                    } else if (moveLeft) {
                        targetX = fastXmove ? -51 : -31;
                    } else if (slowScroll) {
                        targetX = 0;
                    }
                    int xStep = (targetX - GameState.camSpeedX) / 2;
                    if (Math.abs(xStep) < 8) {
                        GameState.camSpeedX = targetX;
                    } else {
                        xStep = GameState.clampValue(xStep, -8, 8);
                        GameState.camSpeedX += xStep;
                    }
                }
                boolean reachedY = GameState.player.reachedY(GameState.camY);
                if (lookUp || lookDown || slopePan || reachedY || GameState.camTargetY != 30001) {
                    int targetY = 0;
                    if (GameState.camTargetY != 30001) {
                        targetY = GameState.camTargetY;
                    } else if (reachedY) {
                        targetY = 50;
                    } else if (lookUp) {
                        targetY = 0;
                    } else if (lookDown) {
                        targetY = 0;
                    } else if (slopePan) {
                        targetY = 0;
                    }
                    int yStep = (targetY - GameState.camSpeedY) / 2;
                    if (Math.abs(yStep) < 8) {
                        GameState.camSpeedY = targetY;
                    } else {
                        yStep = GameState.clampValue(yStep, -8, 8);
                        GameState.camSpeedY += yStep;
                    }
                }
                GameState.camOffX = GameState.camSpeedX;
                GameState.camOffY = GameState.camSpeedY;
                dx = GameState.player.x - GameState.camX;
                dy = ((GameState.player.bounds[1] + GameState.player.bounds[3]) >> 1) - 16 - GameState.camY;
                Math.abs(dx);
                      
                boolean bl2 = Math.abs(dy) < 97 ? true : false;
                if ((dy == 0 ? 0 : (bl2 ? 1 : 0)) != 0 && GameState.zoom != 0) {
                    dy = dy << 8;
                    dy /= GameState.zoom;
                    dy = dy >> 8;
                }
            }
            int targetCamX = -1;
            int targetCamY = -1;
            if ((GameState.camFlags & 0x20) != 0) {
                targetCamX = GameState.player.x;
                targetCamY = GameState.player.y - (GameState.player.bounds[3] - GameState.player.bounds[1] >> 1);
            } else {
                targetCamX = GameState.camX + dx + GameState.camOffX;
                targetCamY = GameState.camY + dy + GameState.camOffY;
            }
            if (GameState.autoScroll) {
                    if (GameState.camY > GameState.player.y) {
                    GameState.camMoveY = GameState.clampStep(GameState.player.y - GameState.camY) >> 2;
                    GameState.camY += GameState.camMoveY;
                } else {
                    GameState.camY += GameState.scrollDelta;
                }
                GameState.camX = GameState.player.x;
            } else if (!smooth) {
                GameState.camX = targetCamX;
                GameState.camY = targetCamY;
                GameState.camMoveX = 0;
                GameState.camMoveY = 0;
            } else {
                GameState.camMoveX = GameState.clampStep(targetCamX - GameState.camX);
                GameState.camMoveY = GameState.clampStep(targetCamY - GameState.camY);
                GameState.camX += GameState.camMoveX;
                GameState.camY += GameState.camMoveY;
                if ((GameState.camFlags & 0x40) != 0) {
                    if (GameState.shakeFrames > 0 && --GameState.shakeFrames == 0) {
                        GameState.shakeFrames = -1;
                    }
                    if (GameState.shakeFrames < 0) {
                        GameState.camX += GameState.shakeX - (GameState.camX - oldCamX);
                        GameState.camY += GameState.shakeY - (GameState.camY - oldCamY);
                        GameState.camMoveX = GameState.shakeX;
                        GameState.camMoveY = GameState.shakeY;
                    } else {
                        GameState.camX = oldCamX;
                        GameState.camY = oldCamY;
                        GameState.camMoveX = 0;
                        GameState.camMoveY = 0;
                    }
                }
            }
            GameState.camOffX = 0;
            GameState.camOffY = 0;
        }

        GameState.camX = GameState.clampValue(GameState.camX, GameState.camBounds[0] + 88,
                GameState.camBounds[2] - 88);
        GameState.camY = GameState.clampValue(GameState.camY, GameState.camBounds[1] + 97,
                GameState.camBounds[3] - 97);

        if (GameState.camMoveX == 0 && GameState.shakeTimer == 66) {
            GameState.shakeTimer = 99;
        }
    }

    private static void resetToTitle() {
        GameState.screenParam = 0;
        GameState.changeState(16);

    }

    // 依各開關狀態設定選項文字參數
    static void playToggleSound(int val, int type) {
        int sfxVel = GameState.sfxOn ? 11 : 12;
        int bgmVel = GameState.musicOn ? 11 : 12;
        if (type == -1) {
            BitmapFont.setTextArg(sfxVel, 0);
        } else if (type == -2) {
            BitmapFont.setTextArg(bgmVel, 0);
        } else if (type == -4) {
            int vibeVel = GameState.vibeOn ? 11 : 12;
            BitmapFont.setTextArg(vibeVel, 0);
        }
    }
}
