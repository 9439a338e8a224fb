public class LemmingsLogic {

    static void initEntity(Sprite sprite, short[] data, int length, int offset, int tileIndex) {
        sprite.tileIndex = tileIndex;
        if (sprite.tileIndex >= 0) {
            GameState.entities[sprite.tileIndex] = sprite;
        }

        sprite.scale = 100;
        sprite.angle = 0;
        sprite.type = data[offset];
        sprite.id = data[offset + 1];
        if (sprite.type == 86) {
            sprite.altForm = true;
        }

        sprite.flags = 0;
        sprite.flags |= data[offset + 6] & 0xffff;
        sprite.flags |= Sprite.spriteData[Sprite.typeOffset[sprite.type] + 8];
        sprite.facingLeft = (sprite.flags & 1) != 0;
        sprite.behavior = Sprite.spriteData[Sprite.typeOffset[sprite.type] + 5];
        if ((sprite.flags & 0x400000) != 0 && sprite.motion == null) {
            sprite.motion = new int[10];
        }

        sprite.setSize(Sprite.spriteData[Sprite.typeOffset[sprite.type] + 6], Sprite.spriteData[Sprite.typeOffset[sprite.type] + 7]);
        sprite.moveTo(data[offset + 2] << 8, data[offset + 3] << 8);
        sprite.setAnimation(data[offset + 5]);
        sprite.attr = Sprite.spriteData[Sprite.typeOffset[sprite.type] + 9];
        int extraCount;
        if ((extraCount = length - 7) > 0) {
            sprite.params = new short[extraCount];

            for (int index = 0; index < extraCount; index++) {
                sprite.params[index] = data[offset + 7 + index];
            }
        }

        if (sprite.hasHitbox()) {
            sprite.setHitbox(sprite.param(3), sprite.param(4), sprite.param(1), sprite.param(2));
        }

        if ((sprite.flags & 0x1000000) != 0) {
            sprite.stateFlags |= 4;
        }

        if ((sprite.flags & 0x800000) != 0) {
            sprite.placeAt(sprite.posX, sprite.posY, data[offset + 5]);
        }

        if (sprite.behavior == 10) {
            sprite.prepare();
        }

        sprite.state = 0;
        switch (sprite.type) {
            case 0 -> {
                sprite.vars = new int[9];
                sprite.setPhase(0);
                sprite.setState(0);
            }
            case 20 -> {
                sprite.links = new Sprite[1];
                sprite.vars = new int[28];
                sprite.vars[2] = 12;
            }
            case 27 -> {
                sprite.vars = new int[9];
                sprite.links = new Sprite[1];
            }
            case 55, 71, 86, 87, 97, 150 -> {
                sprite.vars = new int[9];
                sprite.vars[2] = 3;
            }
            case 66 -> {
                sprite.vars = new int[34];
                sprite.vars[2] = 12;
            }
            case 104 -> {
                sprite.vars = new int[14];
                sprite.vars[2] = 12;
                sprite.links = new Sprite[1];
            }
            case 105 -> {
                sprite.vars = new int[9];
                sprite.links = new Sprite[1];
            }
            case 113 -> {
                sprite.vars = new int[9];
                sprite.setPhase(0);
                sprite.setState(0);
            }
            case 126 -> sprite.vars = new int[9];
            default -> {
            }
        }
    }

    static short nextId() {
        return ++Sprite.idCounter;
    }

    static Sprite createEntity(int type, int x, int y) {
        short[] data;
        switch (type) {
            case 2:
                data = new short[10];
                data[0] = 2;
                data[1] = nextId();
                data[2] = (short) x;
                data[3] = (short) y;
                data[5] = 0;
                data[6] = 160;
                data[7] = 1;
                data[9] = (short) Sprite.spawnParam;
                return GameState.spawnFromData(data, data.length);
            case 7:
                data = new short[10];
                data[0] = 7;
                data[1] = nextId();
                data[2] = (short) x;
                data[3] = (short) y;
                data[5] = 0;
                data[6] = 160;
                data[7] = 3;
                data[8] = 3;
                data[9] = 10;
                return GameState.spawnFromData(data, data.length);
            case 8:
                data = new short[10];
                data[0] = 8;
                data[1] = nextId();
                data[2] = (short) x;
                data[3] = (short) y;
                data[5] = 0;
                data[6] = 160;
                data[7] = 1;
                return GameState.spawnFromData(data, data.length);
            case 11:
                data = new short[7];
                data[0] = 11;
                data[1] = nextId();
                data[2] = (short) x;
                data[3] = (short) y;
                data[5] = 1;
                data[6] = 160;
                return GameState.spawnFromData(data, data.length);
            case 19:
                data = new short[10];
                data[0] = 19;
                data[1] = nextId();
                data[2] = (short) x;
                data[3] = (short) y;
                data[5] = 0;
                data[6] = 160;
                data[7] = 1;
                return GameState.spawnFromData(data, data.length);
            case 32:
                data = new short[10];
                data[0] = 32;
                data[1] = nextId();
                data[2] = (short) x;
                data[3] = (short) y;
                data[5] = 10;
                data[6] = 160;
                data[7] = 3;
                data[8] = 0;
                data[9] = 0;
                return GameState.spawnFromData(data, data.length);
            case 44:
                data = new short[10];
                data[0] = 44;
                data[1] = nextId();
                data[2] = (short) x;
                data[3] = (short) y;
                data[5] = 0;
                data[6] = 160;
                data[7] = -1;
                return GameState.spawnFromData(data, data.length);
            case 46:
                data = new short[12];
                data[0] = 46;
                data[1] = nextId();
                data[2] = (short) x;
                data[3] = (short) y;
                data[5] = 5;
                data[6] = 160;
                data[7] = 9;
                data[8] = 8;
                data[9] = -4;
                data[10] = -8;
                return GameState.spawnFromData(data, data.length);
            case 65:
                data = new short[12];
                data[0] = 65;
                data[1] = nextId();
                data[2] = (short) x;
                data[3] = (short) y;
                data[5] = 2;
                data[6] = 160;
                data[7] = 18;
                data[8] = 7;
                data[9] = -9;
                data[10] = -7;
                return GameState.spawnFromData(data, data.length);
            case 105:
                data = new short[12];
                data[0] = 105;
                data[1] = nextId();
                data[2] = (short) x;
                data[3] = (short) y;
                data[5] = 3;
                data[6] = 160;
                data[7] = 11;
                data[8] = 10;
                data[9] = -5;
                data[10] = -10;
                return GameState.spawnFromData(data, data.length);
            case 120:
                data = new short[12];
                data[0] = 120;
                data[1] = nextId();
                data[2] = (short) x;
                data[3] = (short) y;
                data[5] = 5;
                data[6] = 160;
                data[7] = 20;
                data[8] = 20;
                data[9] = -10;
                data[10] = -20;
                return GameState.spawnFromData(data, data.length);
            case 126:
                data = new short[7];
                data[0] = (short) type;
                data[1] = nextId();
                data[2] = (short) x;
                data[3] = (short) y;
                data[5] = (short) (type == 126 ? 9 : 0);
                data[6] = 176;
                return GameState.spawnFromData(data, data.length);
            case 129:
                data = new short[10];
                data[0] = 129;
                data[1] = nextId();
                data[2] = (short) x;
                data[3] = (short) y;
                data[5] = 0;
                data[6] = 160;
                data[7] = 50;
                data[8] = 5000;
                data[9] = -1;
                return GameState.spawnFromData(data, data.length);
            default:
                return null;
        }
    }

    static boolean hasActiveTarget() {
        if (Sprite.activeTarget != null) {
            return true;
        } else {
            return false;
        }
    }

    static void updateEntity(Sprite sprite) {
        try {
            int savedAnim = sprite.anim;
            int x = sprite.posX;
            int y = sprite.posY;
            if (sprite.direction <= 0 && (sprite.flags & 0x80) != 0) {
                if (sprite.animation == null) {
                    return;
                }

                if (sprite.behavior == 51) {
                    sprite.drawSpecial();
                    return;
                }

                if ((sprite.flags & 0x800) != 0) {
                    sprite.moveBy(GameState.scrollSpeed << 8, 0);
                }

                if ((sprite.flags & 0x40000) != 0) {
                    x = GameState.cameraY;
                    GameState.setAnimFrame(sprite.animation, sprite.anim, sprite.frame);
                    y += GameState.spriteSizes[3] >> 1;
                }

                int screenX = x;
                int screenY = y;
                if ((sprite.flags & 0x400) == 0) {
                    int cameraX = GameState.cameraX;
                    int cameraY = GameState.cameraY;
                    screenX -= cameraX - 88;
                    screenY = screenY - (cameraY - 97) + 26;
                }

                int palette;
                if ((palette = sprite.palette) < 0) {
                    palette = Sprite.spriteData[Sprite.typeOffset[sprite.type] + 4] & 0xff;
                }

                if (palette != -1) {
                    sprite.animation.setPalette(palette);
                }

                int savedTint = sprite.animation.getTint();
                sprite.animation.tint = Sprite.spriteData[Sprite.typeOffset[sprite.type] + 4] >> 8 & 0xff;
                if (sprite.behavior == 4) {
                    // tiled sprite: draws its footprint cell by cell, clipped to the screen
                    int shiftX = x - sprite.posX;
                    int shiftY = y - sprite.posY;
                    sprite.bounds[0] += shiftX;
                    sprite.bounds[1] += shiftY;
                    int cellWidth = Sprite.spriteData[Sprite.typeOffset[sprite.type] + 6];
                    int cellHeight = Sprite.spriteData[Sprite.typeOffset[sprite.type] + 7];
                    int firstColumn = 0;
                    int firstRow = 0;
                    int columns = sprite.param(3);
                    int rows = sprite.param(4);
                    int scroll = GameState.getScroll();
                    int ground = GameState.sampleGround(1, true);
                    int left = sprite.bounds[0] - scroll;
                    int top = sprite.bounds[1] - ground;
                    if (left < 0) {
                        firstColumn = -left / cellWidth;
                        left %= cellWidth;
                    }

                    if (top < 0 && sprite.type != 82 && sprite.type != 151) {
                        firstRow = -top / cellHeight;
                        top %= cellHeight;
                    }

                    int right = sprite.bounds[2] - scroll;
                    int bottom = sprite.bounds[3] - ground;
                    if (right > 176) {
                        columns -= (right - 176) / cellWidth;
                    }

                    if (bottom > 194 && sprite.type != 82 && sprite.type != 151) {
                        rows -= (bottom - 194) / cellHeight;
                    }

                    top += 26;
                    int startX = left + (cellWidth >> 1);
                    int startY = top + cellHeight;
                    int drawX = startX;
                    int baseAnim = sprite.anim;
                    short firstRowAnim = sprite.param(6);
                    if (sprite.type == 82) {
                        int anim = sprite.anim;
                        int frame = sprite.frame;
                        int frameCount = sprite.animation.frameCount(anim);
                        int currentFrame = frame;

                        for (int column = firstColumn; column < columns; column++) {
                            if (sprite.footprint[column][0] >= -1) {
                                sprite.anim = anim;
                                sprite.frame = currentFrame;
                                short[] cell = {(short) (sprite.bounds[0] + column * cellWidth), sprite.bounds[1],
                                        (short) (sprite.bounds[0] + (column + 1) * cellWidth), sprite.bounds[3]};
                                short[] playerBounds = GameState.player.bounds;
                                if (Sprite.overlaps(playerBounds, cell) && playerBounds[3] <= cell[1]) {
                                    sprite.anim = 2;
                                    sprite.frame = 0;
                                }

                                sprite.draw(drawX, startY, 0);
                            }

                            currentFrame = (currentFrame + 3) % frameCount;
                            drawX += cellWidth;
                        }

                        sprite.anim = anim;
                        sprite.frame = frame;
                    } else {
                        for (int column = firstColumn; column < columns; column++) {
                            int drawY = startY;
                            byte[] cells = sprite.footprint[column];

                            for (int row = firstRow; row < rows; row++) {
                                sprite.setAnimation(row == 0 && firstRowAnim != -1 ? (int) firstRowAnim : baseAnim);
                                if (cells[row] >= -1) {
                                    sprite.draw(drawX, drawY, 0);
                                }

                                drawY += cellHeight;
                            }

                            drawX += cellWidth;
                        }
                    }

                    if (sprite.type == 151) {
                        int edgeX = startX;

                        for (int column = firstColumn; column < columns; column++) {
                            if (sprite.footprint[column][0] < -1) {
                                if (column == 0 || sprite.footprint[column - 1][0] >= -1) {
                                    sprite.setAnimation(5);
                                    sprite.draw(edgeX, startY, 0);
                                }

                                if (column == sprite.footprint.length - 1 || sprite.footprint[column + 1][0] >= -1) {
                                    sprite.setAnimation(6);
                                    sprite.draw(edgeX, startY, 0);
                                }
                            }

                            edgeX += cellWidth;
                        }
                    }

                    sprite.setAnimation(baseAnim);
                    sprite.bounds[0] -= shiftX;
                    sprite.bounds[1] -= shiftY;
                } else {
                    sprite.draw(screenX, screenY, sprite.drawFlags);
                    if (GameState.player == sprite && Sprite.playerMode == 33) {
                        int arcX = screenX - (Sprite.pulseSize >> 8);
                        int arcY = screenY - (Sprite.pulseSize >> 8) - 99;
                        int arcSize = 2 * (Sprite.pulseSize >> 8) - 1;
                        int arcAngle = (1999 * GameState.frameCounter >> 8) % 360;

                        for (int segment = 0; segment < 5; segment++) {
                            GameState.screen.setColor(16711680);
                            GameState.screen.drawArc(arcX, arcY, arcSize, arcSize, arcAngle, 27);
                            arcAngle += 27;
                            GameState.screen.setColor(GameState.frameCounter % 2 == 0 ? 16776960 : 65280);
                            GameState.screen.drawArc(arcX, arcY, arcSize, arcSize, arcAngle, 45);
                            arcAngle += 45;
                        }
                    }
                }

                sprite.animation.tint = savedTint;
            }

            sprite.anim = savedAnim;
        } catch (RuntimeException exception) {
            throw exception;
        }
    }

    static int computeGroundY(int x, int y) {
        int column = x / 16;
        int row = (y - 1) / 16;
        int tile = GameState.tileBit(column, row, 1);
        int tileMask;
        if (((tileMask = 1 << tile) & 0x1e0c01bf) == 0) {
            int offsetY;
            if ((offsetY = y % 16) > 1 && offsetY < 15) {
                return -1;
            }

            row = (y + 1) / 16;
            tile = GameState.tileBit(column, row, 1);
            if (((tileMask = 1 << tile) & 0x1e0c01bf) == 0) {
                return -1;
            }
        } else if ((tileMask & 0x100) != 0) {
            row--;
            tile = GameState.tileBit(column, row, 1);
            if (((tileMask = 1 << tile) & 0x1e0c01bf) == 0) {
                row++;
                tile = GameState.tileBit(column, row, 1);
                tileMask = 1 << tile;
            }
        }

        int groundY;
        if ((tileMask & 0x1e0c00bf) != 0) {
            int offsetX = x % 16;
            if (GameState.mirrored) {
                offsetX = 16 - offsetX;
                Sprite.inputMask |= 0x40;
            } else {
                Sprite.inputMask |= 0x80;
            }

            if ((tileMask & 0x1e00000f) != 0) {
                groundY = (row << 4) + ((tile - ((tileMask & 0xf) != 0 ? 0 : 25) << 4) + offsetX) / 4;
            } else if ((tileMask & 0xc0030) != 0) {
                groundY = (row << 4) + ((tile - ((tileMask & 0x30) != 0 ? 4 : 18) << 4) + offsetX) / 2;
                Sprite.inputMask |= 0x100;
            } else {
                groundY = (row << 4) + 8;
            }
        } else {
            groundY = row << 4;
        }

        return groundY;
    }

    static void stepEntity(Sprite sprite) {
        sprite.tick();
        if (sprite.motion != null) {
            Sprite.inputMask = 0;
            sprite.preMove();
            sprite.accelerate();
            boolean overridden = (sprite.stateFlags & 0x1000000) != 0 && (sprite.stateFlags & 0x40) == 0;
            int velocityX = overridden ? Sprite.overrideVx : sprite.motion[2];
            int velocityY = overridden ? Sprite.overrideVy : sprite.motion[3];
            Sprite.overrideVy = 0;
            Sprite.overrideVx = 0;
            int oldX = sprite.posX;
            int oldY = sprite.posY;
            sprite.moveBy(velocityX, velocityY);
            if ((sprite.events & 0x10) != 0) {
                velocityX = sprite.posX - oldX << 8;
            }

            if ((sprite.events & 0x20) != 0) {
                velocityY = sprite.posY - oldY << 8;
            }

            if (sprite.attached != null) {
                if (sprite.attached == GameState.player && GameState.lockTimer <= 0) {
                    sprite.attached.pushBy(velocityX, velocityY);
                    int dx = sprite.motion[4] - (sprite.posX << 8) - (sprite.attached.motion[4] - (sprite.attached.posX << 8));
                    int height = sprite.motion[5] - (sprite.bounds[3] - sprite.bounds[1]);
                    int dy = sprite.attached.motion[5] - height;
                    if (dx != 0 || dy != 0) {
                        sprite.attached.pushBy(dx, dy);
                    }
                } else {
                    sprite.attached.moveBy(velocityX, velocityY);
                    int dx = sprite.motion[4] - (sprite.posX << 8) - (sprite.attached.motion[4] - (sprite.attached.posX << 8));
                    int dy = sprite.motion[5] - (sprite.posY << 8) - (sprite.attached.motion[5] - (sprite.attached.posY << 8));
                    if (dx != 0 || dy != 0) {
                        sprite.attached.moveBy(dx, dy);
                    }
                }
            }
        }

        behaviorSwitch:
        switch (sprite.behavior) {
            case 0: {
                Sprite.frameFlags = 0;
                sprite.timer--;
                GameState.updateInputs();
                sprite.updateControls(50, 38, 0);
                if (GameState.wasPressed(10)) {
                    Sprite.keyState &= ~1;
                }

                Sprite.clearAll();
                if ((Sprite.keyState & 2) != 0) {
                    Sprite.actionMask |= 2;
                }

                if (GameState.isHeld(4240)) {
                    Sprite.actionMask |= 0x400;
                } else if ((GameState.inputBits & 0x1090) != 0) {
                    Sprite.actionMask |= 0x401;
                }

                if (GameState.isHeld(8768)) {
                    Sprite.actionMask |= 0x800;
                } else if ((GameState.inputBits & 0x2240) != 0) {
                    Sprite.actionMask |= 0x802;
                }

                if ((GameState.inputBits & 0x4000) != 0) {
                    Sprite.actionMask |= 0x80000;
                }

                if ((GameState.inputBits & 4) != 0) {
                    Sprite.actionMask |= 4;
                }

                if ((GameState.inputBits & 2) != 0) {
                    if ((Sprite.keyState & 1) != 0) {
                        Sprite.actionMask |= 1;
                    }

                    Sprite.actionMask |= 8;
                }

                if ((GameState.inputBits & 8) != 0) {
                    if ((Sprite.keyState & 1) != 0) {
                        Sprite.actionMask |= 2;
                    }

                    Sprite.actionMask |= 0x10;
                }

                if ((GameState.inputBits & 0x8100) != 0) {
                    Sprite.actionMask |= 0x20;
                }

                if ((GameState.inputBits & 0x10020) != 0) {
                    Sprite.actionMask |= 0x80;
                }

                if ((GameState.inputBits & 1) != 0) {
                    Sprite.actionMask |= 0x100000;
                }

                if ((GameState.inputBits & 0x32d0) != 0) {
                    Sprite.actionMask |= 0x100;
                }

                if ((GameState.inputBits & 0x8100) != 0) {
                    Sprite.actionMask |= 0x200;
                }

                if ((GameState.inputBits & 0x400e) != 0) {
                    Sprite.actionMask |= 0x40;
                }

                if ((GameState.inputBits & 0x400e) != 0) {
                    Sprite.actionMask |= 0x1000;
                }

                if ((GameState.inputBits & 0x8380) != 0) {
                    Sprite.actionMask |= 0x2000;
                }

                if ((GameState.inputBits & 0x1092) != 0) {
                    Sprite.actionMask |= 0x4000;
                }

                if ((GameState.inputBits & 0x2248) != 0) {
                    Sprite.actionMask |= 0x8000;
                }

                if ((GameState.inputBits & 0x8380) != 0) {
                    Sprite.actionMask |= 0x10000;
                }

                if ((GameState.inputBits & 0x80) != 0) {
                    Sprite.actionMask |= 0x20000;
                }

                if ((GameState.inputBits & 0x200) != 0) {
                    Sprite.actionMask |= 0x40000;
                }

                Sprite.actionMask &= ~Sprite.actionClear;
                if ((GameState.pendingInput & 1) != 0 || GameState.isLocked()) {
                    Sprite.actionMask = 0;
                }

                if (Sprite.actionTimer > 0 && --Sprite.actionTimer == 0) {
                    sprite.die();
                    break;
                }

                if (Sprite.playerMode != 9 && Sprite.playerMode != 10 && Sprite.playerMode != 19 && GameState.remaining(3) <= 0) {
                    sprite.handleTimeUp();
                    break;
                }

                if (GameState.remaining(3) > 0) {
                    int tile = sprite.tileAt(0, 2);
                    int tileMask;
                    if (((tileMask = 1 << tile) & 0x18000) != 0) {
                        if (tile == 15) {
                            int anim = sprite.anim;
                            GameState.triggerPickup();
                            sprite.respawn();
                            if (anim == 19 || anim == 36) {
                                sprite.setAnimation(anim);
                            }

                            Sprite.actionTimer = 6;
                            break;
                        }

                        if (tile == 16) {
                            sprite.die();
                        }
                        break;
                    }

                    if ((tileMask & 0x20000) != 0 && !Sprite.isHoldingItem()) {
                        sprite.knockBack(0, 0, 2, true);
                    }

                    if (!Sprite.leftHeld && !Sprite.rightHeld && !Sprite.upHeld && !Sprite.downHeld) {
                        if ((1 << sprite.tileAt(0, 1) & 0x3e00) != 0 && sprite.motion[3] >= 0) {
                            sprite.beginClimb();
                            break;
                        }

                        if ((1 << sprite.tileAt(0, 1) & 0x100000) != 0 && sprite.motion[3] >= 0) {
                            sprite.beginHang();
                            break;
                        }

                        int standTile = sprite.tileAt(0, 1);
                        if (sprite.type != 113 && (1 << standTile & 0x200000) != 0) {
                            sprite.beginLadder();
                            break;
                        }

                        if ((sprite.tileFlagsAt(0) & 0x1000000) != 0 && Sprite.playerMode != 3 && Sprite.playerMode != 19
                                && Sprite.playerMode != 5 && Sprite.playerMode != 11 && Sprite.playerMode != 4
                                && Sprite.playerMode != 15 && Sprite.playerMode != 17) {
                            sprite.beginCrawl();
                            break;
                        }

                        int surface;
                        if ((surface = sprite.probeSurface()) != 196611 && surface != 196612) {
                            if ((surface == 65537 || surface == 196610) && surface != 0 && GameState.mirrored == sprite.facingLeft
                                    && sprite.tryTurn(true, GameState.mirrored)) {
                                break;
                            }
                        } else {
                            if (Sprite.overrideVy == 0 && Sprite.playerMode != 8 && Sprite.playerMode != 3 && Sprite.playerMode != 19
                                    && Sprite.playerMode != 10 && Sprite.playerMode != 9) {
                                if (surface == 196611) {
                                    Sprite.levelParams[0] = 58;
                                    Sprite.levelParams[1] = 469;
                                    Sprite.levelParams[2] = 4693;
                                } else {
                                    Sprite.levelParams[0] = 58;
                                    Sprite.levelParams[1] = 469;
                                    Sprite.levelParams[2] = 3520;
                                }

                                if (Sprite.playerMode == 5) {
                                    Sprite.bonusTimer = 10;
                                } else {
                                    Sprite.bonusTimer = 0;
                                }

                                sprite.setState(8);
                            }

                            if (surface == 196611) {
                                if (GameState.mirrored) {
                                    Sprite.actionClear |= 0x10;
                                } else {
                                    Sprite.actionClear |= 8;
                                }
                            }
                        }
                    }

                    if (Sprite.downHeld && (sprite.tileFlagsAt(0) & 0x1000000) == 0) {
                        Sprite.downHeld = false;
                        sprite.setState(1);
                    }

                    if (Sprite.upHeld && (1 << sprite.tileAt(0, 1) & 0x200000) == 0) {
                        Sprite.upHeld = false;
                        sprite.setState(1);
                    }

                    if (Sprite.pendingSpecial) {
                        Sprite.pendingSpecial = false;
                        sprite.setState(27);
                    }
                }

                sprite.postUpdate();
                break;
            }
            case 2: {
                switch (sprite.state) {
                    case 5:
                        if (Sprite.grabbed != null) {
                            Sprite.grabbed.onHit();
                            sprite.breakApart();
                            Sprite.grabbed = null;
                            break behaviorSwitch;
                        }

                        if ((Sprite.inputMask & ~0xc0000) != 0) {
                            if ((Sprite.inputMask & 0x200000) == 0) {
                                sprite.breakApart();
                            }
                            break behaviorSwitch;
                        }

                        if (Math.abs(sprite.posX - sprite.startX) >= 180) {
                            sprite.breakApart();
                        }
                        break behaviorSwitch;
                    case 6:
                        break behaviorSwitch;
                    case 7: {
                        if (sprite.posX > GameState.player.posX) {
                            int distance = sprite.posX - GameState.player.posX << 8;
                            sprite.motion[2] = -Math.min(1792, distance);
                        } else {
                            int distance = GameState.player.posX - sprite.posX << 8;
                            sprite.motion[2] = Math.min(1792, distance);
                        }

                        if (sprite.posY > GameState.player.posY) {
                            int distance = sprite.posY - GameState.player.posY << 8;
                            sprite.motion[3] = -Math.min(1792, distance);
                        } else {
                            int distance = GameState.player.posY - sprite.posY << 8;
                            sprite.motion[3] = Math.min(1792, distance);
                        }

                        applyAction(sprite, true);
                        break behaviorSwitch;
                    }
                    case 9:
                        if (sprite.isAnimationDone()) {
                            int speed;
                            if (sprite.anim == 1) {
                                speed = -3840;
                            } else {
                                speed = 3840;
                            }

                            sprite.moveBy(speed, 1280);
                            sprite.setAnimation(3);
                            if (sprite.motion == null) {
                                sprite.motion = new int[10];
                            }

                            sprite.stateFlags = 16777217;
                            sprite.state = 18;
                        }
                        break behaviorSwitch;
                    case 18:
                        break;
                    case 19: {
                        if (sprite.posX > GameState.player.posX) {
                            int distance = sprite.posX - GameState.player.posX << 8;
                            sprite.motion[2] = -Math.min(1536, distance);
                        } else {
                            int distance = GameState.player.posX - sprite.posX << 8;
                            sprite.motion[2] = Math.min(1536, distance);
                        }

                        int holdY = GameState.player.posY - 54;
                        if (sprite.posY > holdY) {
                            int distance = sprite.posY - holdY << 8;
                            sprite.motion[3] = -Math.min(1536, distance);
                        } else {
                            int distance = holdY - sprite.posY << 8;
                            sprite.motion[3] = Math.min(1536, distance);
                        }

                        if (sprite.motion[2] == 0 && sprite.motion[3] == 0) {
                            sprite.stop();
                            GameState.player.attached = sprite;
                            GameState.player.setAnimation(60);
                            sprite.state = 2;
                        }
                        break behaviorSwitch;
                    }
                    case 25: {
                        int sequence;
                        if (sprite.posY - (GameState.cameraY - 97) <= 26
                                && (sequence = Sprite.spriteData[Sprite.typeOffset[sprite.type] + 13]) >= 0) {
                            if ((sprite.param(1) & 4) != 0) {
                                sprite.stateFlags &= 0xfeffffff;
                                Animation animation = sprite.animation;
                                int anim = sprite.anim;
                                if (Sprite.pickupCount >= 5) {
                                    Sprite.pickupCount = 0;
                                }

                                Sprite.pickupAnimation = animation;
                                Sprite.pickupFrames[Sprite.pickupCount++] = anim;
                                Sprite.pickupTimer = 36;
                                Sprite.pickupOffset = 0;
                            }

                            sprite.resetSequence();
                            sprite.runSequence(sequence);
                            break behaviorSwitch;
                        }

                        // fly towards the counter in the top bar
                        int relativeX = sprite.posX - (GameState.cameraX - 88);
                        int relativeY = sprite.posY - (GameState.cameraY - 97);
                        int dx = 143 - relativeX;
                        int dy = 26 - relativeY;
                        if (Math.abs(dx) > Math.abs(dy)) {
                            sprite.motion[2] = (dx < 0 ? -1 : 1) * 10240;
                            sprite.motion[3] = (dy << 8) / ((Math.abs(dx) << 8) / 10240 + 1);
                            break behaviorSwitch;
                        }

                        sprite.motion[2] = (dx << 8) / ((Math.abs(dy) << 8) / 10240 + 1);
                        sprite.motion[3] = (dy < 0 ? -1 : 1) * 10240;
                        break behaviorSwitch;
                    }
                    case 27:
                        if (sprite.motion == null && sprite.motion == null) {
                            sprite.motion = new int[10];
                        }

                        sprite.stateFlags = 16777217;
                        sprite.state = 28;
                        break behaviorSwitch;
                    case 28:
                        if ((Sprite.inputMask & 0x100000) == 0 && sprite.direction <= 1) {
                            break;
                        }

                        sprite.stop();
                        sprite.state = 2;
                        sprite.stateFlags &= ~1;
                        if (sprite.type == 7) {
                            sprite.state = 0;
                            sprite.stateFlags = 0;
                            break;
                        }

                        if (sprite.type == 32) {
                            sprite.timer = 0;
                        }
                        break;
                    case 36:
                        if (Sprite.grabbed != null) {
                            Sprite.grabbed.onHit();
                            sprite.stop();
                            sprite.moveTo(Sprite.grabbed.posX << 8, Sprite.grabbed.posY << 8);
                            sprite.state = 41;
                            sprite.setAnimation(7);
                            GameState.hasCarry = true;
                            GameState.carrying = true;
                            createEntity(19, sprite.posX, sprite.posY - 60).facingLeft = sprite.facingLeft;
                            break behaviorSwitch;
                        }

                        if ((Sprite.inputMask & ~0xc0000) != 0) {
                            if ((Sprite.inputMask & 0x200000) == 0) {
                                GameState.carriedSprite = null;
                                sprite.breakApart();
                            }
                            break behaviorSwitch;
                        }

                        if (Math.abs(sprite.posX - sprite.startX) >= 180) {
                            GameState.carriedSprite = null;
                            sprite.breakApart();
                        }
                        break behaviorSwitch;
                    case 40:
                        if ((Sprite.inputMask & 4) != 0) {
                            if (sprite.motion[2] > 0) {
                                sprite.motion[2] = -1536;
                            } else {
                                sprite.motion[2] = 1536;
                            }
                        }

                        if ((Sprite.inputMask & 8) != 0) {
                            sprite.counter++;
                            int bounce = -2304 + sprite.counter * -432;
                            if (sprite.motion[3] > 0) {
                                sprite.motion[3] = bounce;
                            } else {
                                sprite.motion[3] = -bounce;
                            }

                            sprite.setSpeedLimitY(-10240, 10240);
                        }

                        if (sprite.counter >= 10 && sprite.motion[3] > 0) {
                            sprite.finish();
                            break behaviorSwitch;
                        }

                        applyAction(sprite, true);
                        break behaviorSwitch;
                    case 41:
                        if (sprite.anim == 7 && sprite.frame == 24) {
                            GameState.playSound(26);
                        }

                        if (sprite.anim == 7 && sprite.isAnimationDone()) {
                            sprite.state = 18;
                            sprite.stateFlags = 16777216;
                            sprite.stop();
                            GameState.carriedSprite = null;
                            GameState.hasCarry = false;
                            GameState.carrying = false;
                            sprite.setAnimation(0);
                        }
                        break behaviorSwitch;
                    case 42:
                        if (sprite.anim == 5 && sprite.isAnimationDone()) {
                            sprite.setSpeedLimitX(-5120, 5120);
                            sprite.motion[2] = sprite.facingLeft ? -5120 : 5120;
                            sprite.stateFlags = 16777734;
                            sprite.startX = sprite.posX;
                            GameState.carriedSprite = sprite;
                            sprite.state = 36;
                            sprite.setAnimation(8);
                        }
                        break behaviorSwitch;
                    default:
                        if (hasFlag(32) && sprite.id >= 9999) {
                            GameState.handleSprite(sprite);
                            break behaviorSwitch;
                        }

                        if (sprite.type == 32) {
                            sprite.timer++;
                            if (sprite.timer > 72) {
                                sprite.breakApart();
                            }
                        }

                        sprite.flags &= ~0x20000;
                        if (sprite.state != 8) {
                            applyAction(sprite, true);
                        }
                        break behaviorSwitch;
                }

                applyAction(sprite, true);
                break;
            }
            case 3:
                sprite.updateWalker();
                break;
            case 4:
                sprite.updatePlatform();
                break;
            case 6: {
                sprite.setHitbox(sprite.param(3), sprite.param(4), sprite.param(1), sprite.param(2));
                if (sprite.isBoss() && sprite.state == 30 || GameState.lockTimer > 0) {
                    break;
                }

                int kind;
                int[] transitions;
                if (sprite.type == 27) {
                    kind = 0;
                    transitions = Sprite.frames27[sprite.state];
                } else if (sprite.type == 71) {
                    kind = 1;
                    transitions = Sprite.frames71[sprite.state];
                } else if (sprite.type == 55) {
                    kind = 2;
                    transitions = Sprite.frames55[sprite.state];
                } else if (sprite.type == 86) {
                    if (sprite.altForm) {
                        kind = 3;
                        transitions = Sprite.frames86Glad[sprite.state];
                    } else {
                        kind = 2;
                        transitions = Sprite.frames86[sprite.state];
                    }
                } else if (sprite.type == 87) {
                    kind = 2;
                    transitions = Sprite.frames87[sprite.state];
                } else {
                    if (sprite.type != 97 && sprite.type != 150) {
                        break;
                    }

                    kind = 4;
                    transitions = Sprite.frames97[sprite.state];
                }

                if (sprite.canSee(GameState.player)) {
                    sprite.events |= 2;
                }

                if (sprite.state != 1 && Math.abs(sprite.posX - GameState.player.posX) < 136
                        && Math.abs(sprite.posY - GameState.player.posY) < 80 && sprite.type != 41 && sprite.type != 71
                        && sprite.type != 55 && sprite.type != 86 && sprite.type != 87 && sprite.type != 97 && sprite.type != 150
                        && sprite.type != 118 && sprite.type != 124 && sprite.type != 64) {
                    applyActionCode(sprite, 1, 44, 0);
                }

                if (sprite.touches(GameState.player)) {
                    sprite.attackPlayer();
                }

                if (--sprite.timer <= 0) {
                    sprite.events |= 0x20;
                    if (sprite.isBoss() && Sprite.cursorSprite != null) {
                        Sprite.cursorSprite.destroy();
                        Sprite.cursorSprite = null;
                    }
                } else {
                    sprite.events |= 0x80;
                }

                if (sprite.pathNode < 0 || sprite.pathNode >= Sprite.entryCount) {
                    sprite.events |= 0x400;
                }

                if (sprite.vars != null) {
                    int dx = sprite.vars[0] - (sprite.posX + (sprite.motion[2] >> 8));
                    int dy = sprite.vars[1] - (sprite.posY + (sprite.motion[3] >> 8));
                    if (Math.abs(dx) >= Math.abs(dy)) {
                        if (sprite.motion[2] > 0 && dx < 0 || sprite.motion[2] < 0 && dx > 0 || sprite.motion[2] == 0 && dx == 0) {
                            sprite.events |= 0x1000;
                        }
                    } else if (sprite.motion[3] > 0 && dy < 0 || sprite.motion[3] < 0 && dy > 0 || sprite.motion[3] == 0 && dy == 0) {
                        sprite.events |= 0x1000;
                    }
                }

                int distance;
                if ((distance = sprite.posX - GameState.cameraX) < 0) {
                    distance = -distance;
                }

                if (distance > 97 + (sprite.bounds[2] - sprite.bounds[0] >> 1)) {
                    sprite.events |= 0x4000;
                }

                if (sprite.pathNode >= 0 && sprite.pathNode < Sprite.entryCount && findEntryIndex(Sprite.playerNodeId()) == sprite.pathNode) {
                    sprite.events |= 0x8000;
                }

                int nextX;
                if (sprite.vars != null && ((nextX = sprite.motion[4] + sprite.motion[2] + sprite.motion[0]) < sprite.vars[5] << 8
                        || nextX > sprite.vars[6] << 8
                        || nextX == sprite.motion[4] && (nextX == sprite.vars[5] << 8 || nextX == sprite.vars[6] << 8))) {
                    sprite.events |= 0x40000;
                }

                if ((Sprite.inputMask & 0x100000) != 0) {
                    sprite.events |= 0x80000;
                }

                int frontX;
                if (sprite.vars != null && ((frontX = sprite.motion[4] + 128) > GameState.player.posX << 8 && frontX > sprite.vars[5] << 8
                        || frontX < GameState.player.posX << 8 && frontX < sprite.vars[6] << 8)) {
                    sprite.events |= 0x200;
                }

                if (sprite.state == 0) {
                    sprite.stateFlags = 16777220;
                    if (kind == 5) {
                        sprite.stateFlags &= ~4;
                    }

                    sprite.setPathNode(findEntryIndex(sprite.param(0)));
                    sprite.state = sprite.pathNode >= 0 && sprite.pathNode < Sprite.entryCount ? 3 : 2;
                    if (sprite.state == 3) {
                        Sprite.loadTile(sprite.pathNode);
                        sprite.moveTo(Sprite.targetPoint[0] << 8, Sprite.targetPoint[1] << 8);
                        sprite.stop();
                    } else {
                        sprite.stateFlags &= 0xfeffffff;
                    }

                    int stateAnim;
                    if ((stateAnim = Sprite.animIndex[kind][sprite.state]) != -1) {
                        sprite.setAnimation(stateAnim);
                    }
                }

                int previousState = sprite.state;
                int index;
                // find the first transition whose trigger bits match the current events
                for (index = 0; index < transitions.length && (sprite.events & (transitions[index] >> 12 & 0xfffff)) == 0; index += 2) {
                }

                if (index < transitions.length) {
                    int nextState;
                    do {
                        int entry = transitions[index];
                        int action = entry >> 6 & 0x3f;
                        nextState = entry & 0x3f;
                        int argument = transitions[index + 1];
                        int result;
                        if ((result = applyActionCode(sprite, sprite.events, action, argument)) != 63) {
                            nextState = result;
                        }

                        index += 2;
                    } while (nextState == 63);

                    if (kind == 3 && !sprite.altForm) {
                        kind = 2;
                    }

                    sprite.state = nextState;
                    int stateAnim;
                    if ((stateAnim = Sprite.animIndex[kind][nextState]) != -1) {
                        sprite.setAnimation(stateAnim);
                    }

                    if (previousState != nextState && nextState == 1) {
                        sprite.flags |= 0x20000;
                        sprite.stateFlags &= ~4;
                        applyActionCode(sprite, sprite.events, 3, -1);
                        if (sprite.isOnScreen()) {
                            if (sprite.type != 71 && sprite.type != 97 && sprite.type != 150) {
                                GameState.playSound(4);
                                GameState.playSound(16);
                            } else {
                                GameState.playSound(4);
                                GameState.playSound(30);
                            }
                        }
                    }
                }

                if (sprite.state == 1) {
                    sprite.flags &= ~0xa0010;
                    sprite.stop();
                    GameState.playSpriteSound(sprite.soundId, 1, false);
                    if ((kind == 6 || kind == 7) && sprite.anim == 8 && sprite.atKeyFrame()) {
                        Sprite debris = createEntity(32, sprite.posX, sprite.posY);
                        debris.flags |= 0x20000;
                    }

                    boolean finished;
                    if (Sprite.animIndex[kind][sprite.state] == -1 && kind != 1 && kind != 4 && kind != 5 && kind != 2 && kind != 6
                            && kind != 10 && kind != 0 && kind != 7 && kind != 9 && kind != 8) {
                        finished = true;
                        applyActionCode(sprite, sprite.events, 3, -1);
                    } else {
                        finished = sprite.isAnimationDone();
                    }

                    if (finished) {
                        if (sprite.isBoss()) {
                            Sprite.frameFlags |= 0x20;
                            GameState.refreshView();
                            sprite.stop();
                            sprite.state = 30;
                            break;
                        }

                        if (sprite.direction <= 1 && (sprite.flags & 0x80000000) != 0) {
                            break;
                        }

                        GameState.handleSprite(sprite);
                    }
                    break;
                }

                if (sprite.state != 5 && sprite.state != 4) {
                    if (sprite.state == 3) {
                        if (sprite.canEnter(sprite.pathNode)) {
                            sprite.setPathNode(findEntryIndex(Sprite.targetPoint[2]));
                            sprite.state = sprite.pathNode >= 0 && sprite.pathNode < Sprite.entryCount ? 3 : 2;
                            if (sprite.state == 3) {
                                Sprite.loadTile(sprite.pathNode);
                                int acceleration = 128;
                                int maxSpeed = 512;
                                if (sprite.type == 27) {
                                    acceleration = 352;
                                    maxSpeed = 1173;
                                }

                                steerToward(sprite, Sprite.targetPoint[0], Sprite.targetPoint[1], acceleration, maxSpeed);
                            } else {
                                sprite.setDelay((Sprite.targetPoint[4] * 12 + 500) / 1000);
                                int stateAnim;
                                if ((stateAnim = Sprite.animIndex[kind][sprite.state]) != -1) {
                                    sprite.setAnimation(stateAnim);
                                }
                            }
                        } else if (previousState != 3) {
                            Sprite.loadTile(sprite.pathNode);
                            if (sprite.type != 27) {
                                steerToward(sprite, Sprite.targetPoint[0], Sprite.targetPoint[1], 128, 512);
                            } else {
                                steerToward(sprite, Sprite.targetPoint[0], Sprite.targetPoint[1], 352, 1173);
                            }
                        }
                    }
                } else {
                    sprite.stop();
                }

                if (sprite.motion[2] != 0) {
                    sprite.facingLeft = sprite.motion[2] > 0;
                }

                sprite.events = 1;
                if (GameState.player.attackBox != null && Sprite.overlaps(sprite.bounds, GameState.player.attackBox)
                        && sprite.state != 1 && !sprite.isBoss()) {
                    Sprite.grab(sprite, 1);
                }
                break;
            }
            case 8: {
                if (Sprite.leftHeld) {
                    sprite.stunByPlayer();
                }

                if (Sprite.rightHeld || Sprite.upHeld) {
                    sprite.stunByPlayer();
                }

                Sprite.loadTile(sprite.pathNode);
                int nextNode = findEntryIndex(Sprite.targetPoint[2]);
                if ((sprite.state & 0x80000000) != 0 && (sprite.state & 0xffffff) != 9 && (sprite.state & 0xffffff) != 13) {
                    sprite.counter--;
                    if (sprite.counter <= 0) {
                        if ((sprite.flags & 0x2000000) != 0) {
                            sprite.shootMissile();
                        } else if ((sprite.flags & 0x10000) != 0) {
                            sprite.shootBullet();
                        }
                    }
                }

                switch (sprite.state & 0xffffff) {
                    case 0: {
                        sprite.stateFlags = 0;
                        sprite.stateFlags |= 0x40;
                        sprite.stateFlags |= 4;
                        int firstNode = findEntryIndex(sprite.param(1));
                        sprite.stop();
                        if (firstNode >= 0 && firstNode < Sprite.entryCount) {
                            sprite.setPathNode(firstNode);
                            sprite.advancePath();
                        } else {
                            sprite.state = 2;
                        }

                        if ((sprite.flags & 0x2000000) != 0) {
                            sprite.counter = 12;
                        } else if ((sprite.flags & 0x10000) != 0) {
                            sprite.counter = 6;
                        }

                        sprite.placeAt(sprite.posX, sprite.posY, sprite.anim);
                        if (sprite.vars == null) {
                            sprite.vars = new int[]{sprite.anim};
                        }
                        break;
                    }
                    case 2:
                        sprite.stateFlags |= 4;
                        sprite.stop();
                        break;
                    case 3:
                        sprite.stateFlags |= 0x100;
                        sprite.stateFlags |= 0x1000000;
                        if (sprite.canEnter(sprite.pathNode)) {
                            sprite.stop();
                            sprite.setPathNode(nextNode);
                            int waitTime;
                            if ((waitTime = (Sprite.targetPoint[4] * 12 + 500) / 1000) > 0) {
                                sprite.timer = waitTime;
                                sprite.startAnimation(4, false);
                            } else {
                                sprite.advancePath();
                            }

                            sprite.stateFlags &= ~0x100;
                            sprite.stateFlags &= 0xfeffffff;
                        }
                        break;
                    case 4:
                        sprite.timer--;
                        if (sprite.timer <= 0) {
                            sprite.advancePath();
                        }
                        break;
                    case 9:
                        sprite.setAnimation(4);
                        sprite.setSpeedLimitY(-1, 1);
                        if (Sprite.isLeading(sprite)) {
                            Sprite.grabbed = GameState.player;
                            sprite.stateFlags &= ~0x100;
                        }

                        if (Sprite.grabbed != null && Sprite.grabbed != GameState.player) {
                            sprite.follow(Sprite.grabbed);
                        }

                        if ((Sprite.inputMask & 0x100000) != 0) {
                            sprite.stateFlags &= ~4;
                            sprite.onGround();
                        }
                        break;
                    case 13:
                        if ((Sprite.inputMask & 0x100000) != 0) {
                            sprite.onGround();
                        }

                        if (sprite.motion[3] <= 0) {
                            sprite.onPeak();
                        }
                        break;
                    case 14:
                        if (sprite.posY == sprite.targetY) {
                            sprite.stop();
                            sprite.startAnimation(0, false);
                            break;
                        }

                        if (sprite.posY + (sprite.motion[3] >> 8) <= sprite.targetY) {
                            sprite.stop();
                            sprite.motion[3] = sprite.targetY - sprite.posY << 8;
                            sprite.startAnimation(0, false);
                            break;
                        }

                        if (sprite.posY <= sprite.targetY + sprite.bounds[3] - sprite.bounds[1]) {
                            sprite.playAnimation(sprite.vars[0] + 2, sprite.vars[0], false);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 9:
                sprite.updateSwitch();
                break;
            case 10: {
                sprite.flags &= ~0x80;
                boolean triggered = false;
                boolean inside = rectContainsPoint(sprite.bounds, GameState.player.posX,
                        GameState.player.posY - (GameState.player.bounds[3] - GameState.player.bounds[1] >> 1));
                if (sprite.state == 6) {
                    if (GameState.lockTimer <= 0) {
                        GameState.playCue(sprite.param(3));
                        sprite.state = 2;
                    }
                    break;
                }

                short condition = sprite.param(2);
                if (inside) {
                    int requiredInput = 99999;
                    switch (condition) {
                        case 0:
                            triggered = true;
                            break;
                        case 1:
                            requiredInput = 327712;
                            break;
                        case 2:
                            if (Sprite.playerMode != 0 && Sprite.playerMode != 6) {
                                break;
                            }
                            requiredInput = 16388;
                            break;
                        case 3:
                            triggered = hasFlag(1);
                            break;
                        case 5:
                            triggered = !sprite.facingLeft;
                            break;
                        case 6:
                            triggered = Sprite.playerMode == 5;
                            break;
                        case 7:
                            triggered = Sprite.playerMode == 10;
                            break;
                        case 8:
                            if (GameState.markerX != -1) {
                                triggered = rectContainsPoint(sprite.bounds, GameState.markerX, GameState.markerY);
                                GameState.markerX = -1;
                                GameState.markerY = -1;
                            }
                            break;
                        case 9:
                            if (GameState.markerX2 != -1) {
                                triggered = rectContainsPoint(sprite.bounds, GameState.markerX2, GameState.markerY2);
                                GameState.markerX2 = -1;
                                GameState.markerY2 = -1;
                            }
                            break;
                        case 10:
                            if (GameState.player.anim != 25 && GameState.player.anim != 26 && GameState.player.anim != 27) {
                                break;
                            }
                            triggered = true;
                            break;
                        default:
                            break;
                    }

                    if (requiredInput != 99999 && (triggered = GameState.isHeld(requiredInput))) {
                        GameState.clearHighlight();
                    }
                } else if (condition == 4) {
                    triggered = sprite.facingLeft;
                }

                sprite.facingLeft = inside;
                if (triggered && (sprite.param(5) != 1 || GameState.keyTaken) && GameState.remaining(3) > 0 && GameState.lockTimer <= 0) {
                    GameState.setAlarm(sprite.param(3));
                    sprite.state = 6;
                    short delay;
                    int ticks;
                    if ((ticks = ((delay = sprite.param(4)) * 12 + 500) / 1000) > 0) {
                        sprite.setTimer(ticks);
                        break;
                    }

                    if (delay < 0) {
                        GameState.playSoundAt(sprite.id, 160);
                        sprite.setTimer(-1);
                    }
                }
                break;
            }
            case 11:
                sprite.updateSpawner();
                break;
            case 12:
                sprite.updateHazard();
                break;
            case 14:
            case 15:
            case 18:
            case 26:
            case 36:
            case 53:
                updateProjectile(sprite);
                break;
            case 25:
                updateBoss(sprite);
                break;
            case 32:
                sprite.updateElevator();
                break;
            case 37:
                sprite.updateConveyor();
                break;
            case 38:
                sprite.updateCrusher();
                break;
            case 39:
                sprite.updateFan();
                break;
            case 44:
                sprite.updateSpring();
                break;
            case 45:
                sprite.updateLift();
                break;
            case 49:
                sprite.updateBridge();
                break;
            case 51: {
                // swinging rope made of linked segments
                short segments = sprite.params[0];
                boolean still = sprite.params[1] == 0;
                boolean reversed = sprite.params[1] < 0;
                if (sprite.state == 0) {
                    sprite.vars = new int[2 + segments * 3];
                    sprite.state = 2;
                    sprite.counter = 0;
                }

                sprite.counter--;
                if (Sprite.swingRope == sprite || sprite.vars[1] > 3072) {
                    sprite.vars[1] = (sprite.vars[1] + 3072) % 92160;
                }

                int sway = reversed ? GameState.sin(sprite.vars[1]) : -GameState.sin(sprite.vars[1]);
                int bend = still ? 0 : (int) ((long) (segments * 153) * sway >> 8);
                int tilt = still ? 0 : (int) ((long) (segments * 153) * sway >> 8);
                sprite.vars[2] = 0;
                sprite.vars[3] = 0;
                sprite.vars[4] = tilt + 23040;

                for (int segment = 1; segment < segments; segment++) {
                    sprite.vars[2 + segment * 3] = sprite.vars[2 + 3 * (segment - 1)] + 14 * GameState.sin(sprite.vars[2 + 3 * (segment - 1) + 2]);
                    sprite.vars[2 + segment * 3 + 1] = sprite.vars[2 + 3 * (segment - 1) + 1] + 14 * GameState.cos(sprite.vars[2 + 3 * (segment - 1) + 2]);
                    sprite.vars[2 + segment * 3 + 2] = sprite.vars[2 + 3 * (segment - 1) + 2] + bend;
                }

                if (Sprite.playerMode != 29 && GameState.player.type == 0 && sprite.counter <= 0) {
                    sprite.vars[0] = -1;
                    int bestDistance = -1;

                    for (int segment = 0; segment < segments; segment++) {
                        int segmentX = sprite.posX + (sprite.vars[2 + segment * 3] >> 8);
                        int segmentY = sprite.posY + (sprite.vars[2 + segment * 3 + 1] >> 8);
                        if (Sprite.overlaps(new short[]{(short) (segmentX - 7), (short) (segmentY - 7), (short) (segmentX + 7), (short) (segmentY + 7)},
                                GameState.player.bounds)) {
                            int playerX = GameState.player.posX;
                            int playerY = GameState.player.posY - (GameState.player.bounds[3] - GameState.player.bounds[1]);
                            int distanceSquared = (segmentX - playerX) * (segmentX - playerX) + (segmentY - playerY) * (segmentY - playerY);
                            if (bestDistance == -1 || distanceSquared < bestDistance) {
                                sprite.vars[0] = segment << 8;
                                bestDistance = distanceSquared;
                            }
                        }
                    }

                    if (sprite.vars[0] != -1) {
                        Sprite.swingRope = sprite;
                        GameState.player.setState(29);
                        Sprite.swingRope = sprite;
                    }
                }
                break;
            }
            case 57:
                sprite.updatePendulum();
                break;
            default:
                break;
        }

        if (sprite.facingLeft) {
            sprite.drawFlags |= 1;
        } else {
            sprite.drawFlags &= ~1;
        }

        if (sprite.attached != null && (sprite.behavior == 8 || (Sprite.inputMask & 1) == 0) && (sprite.flags & 0x4000000) == 0) {
            sprite.attached.setFacing(sprite.facingLeft);
        }
    }

    private static void updateBoss(Sprite boss) {
        boss.setHitbox(boss.param(3), boss.param(4), boss.param(1), boss.param(2));
        if (boss.state != 30 && GameState.lockTimer <= 0) {
            switch (boss.state) {
                case 0: {
                    GameState.lead = boss;
                    boss.flags |= 0x20000;
                    boss.stateFlags = 16777222;
                    boss.stateFlags |= 4;
                    boss.consumeFlag(65536);
                    boss.stop();
                    Sprite.bossHits = 0;
                    boss.resetAttack();
                    boss.timer = GameState.bossTimings[boss.difficultyIndex()] * 42 / 100;
                    return;
                }
                case 1:
                    if (boss.isAnimationDone()) {
                        Sprite.frameFlags |= 0x20;
                        GameState.refreshView();
                        boss.stop();
                        boss.state = 30;
                    }
                    break;
                case 2:
                    if (boss.updateIntro()) {
                        return;
                    }
                    break;
                case 3: {
                    boolean reachedX = boss.moveAxisToward(boss.vars[0], 2, 4, false);
                    boolean reachedY = boss.moveAxisToward(boss.vars[1], 3, 5, false);
                    if (reachedX && reachedY) {
                        boss.stop();
                        if (boss.mode == 2) {
                            boss.stateFlags |= 4;
                            boss.consumeFlag(65536);
                            boss.stop();
                            Sprite.bossHits = 0;
                            boss.resetAttack();
                            return;
                        }
                    }
                    break;
                }
                case 4:
                    if (Sprite.overlaps(boss.attackBox, GameState.player.bounds)) {
                        boss.strike(0);
                    }

                    boss.timer--;
                    if (boss.timer < 0) {
                        if (boss.vars[9] > 0) {
                            boss.startAttack();
                            return;
                        }

                        boss.vars[12]++;
                        if (boss.vars[12] >= GameState.bossPatterns[boss.difficultyIndex()].length) {
                            boss.setAnimation(5);
                            boss.state = 12;
                            return;
                        }

                        boss.vars[11] = GameState.bossPatterns[boss.difficultyIndex()][boss.vars[12]];
                        boss.vars[9] = 3 + GameState.randomInt(3);
                        return;
                    }
                    break;
                case 9:
                    if (Sprite.overlaps(boss.bounds, GameState.player.bounds)) {
                        boss.strike(1);
                        boss.startRetreat();
                        return;
                    }

                    if ((Sprite.inputMask & 0x100000) != 0) {
                        boss.stop();
                        boss.setAnimation(8);
                        boss.startStun();
                        boss.timer = 60;
                        boss.state = 21;
                        return;
                    }
                    break;
                case 12: {
                    if (boss.anim == 5) {
                        if (boss.isAnimationDone()) {
                            boss.beginDescent();
                            return;
                        }
                        break;
                    }

                    boss.scale = GameState.scaleBetween(100, 10, boss.posY, Sprite.groundLevel, boss.vars[1] >> 8);
                    boolean reachedX = boss.moveAxisToward(boss.vars[0], 2, 4, false);
                    boolean reachedY = boss.moveAxisToward(boss.vars[1], 3, 5, false);
                    if (reachedX && reachedY) {
                        boss.scale = 100;
                        boss.stop();
                        boss.state = 23;
                        boss.timer = 6;
                        return;
                    }
                    break;
                }
                case 20:
                    if (Sprite.overlaps(boss.attackBox, GameState.player.bounds)) {
                        boss.strike(0);
                    }

                    if (boss.atKeyFrame()) {
                        GameState.playSound(27);
                        boss.vars[9]--;
                        int side = boss.facingLeft ? 1 : -1;
                        if (boss.vars[11] == 1) {
                            Sprite shot;
                            if (boss.anim == 1) {
                                shot = createEntity(105, boss.posX + side * 33, boss.posY - 35);
                            } else {
                                shot = createEntity(105, boss.posX + side * 33, boss.posY - 15);
                            }

                            shot.links[0] = boss;
                            shot.flags |= 0x20000;
                            shot.setSpeedLimitX(-25600, 25600);
                            shot.motion[2] = side * (2924 - GameState.bossTimings[boss.difficultyIndex()] * 1462 / 100);
                            shot.facingLeft = boss.facingLeft;
                        } else {
                            // drop three rocks spread across the screen, one of them may carry a bonus
                            int minX = GameState.cameraX - 88 + 11;
                            int maxX = GameState.cameraX + 88 - 11;
                            boolean dropBonus = GameState.randomInt(100) < GameState.bossChances[GameState.difficulty - 1];
                            int bonusIndex = GameState.randomInt(3);
                            int spacing = (maxX - minX) / 2;
                            int[] offsets = new int[3];
                            offsets[0] = 0;

                            for (int index = 1; index < 3; index++) {
                                offsets[index] = offsets[index - 1] + 70 + GameState.randomInt(spacing - 70);
                            }

                            int baseX = minX + GameState.randomInt(maxX - minX - offsets[2]);

                            for (int index = 0; index < 3; index++) {
                                Sprite rock = createEntity(105, offsets[index] + baseX, boss.posY - 127 - GameState.randomInt(31));
                                rock.flags |= 0x20000;
                                rock.setSpeedLimitY(-25600, 25600);
                                rock.motion[3] = 1570;
                                rock.setAnimation(10);
                                rock.vars[6] = dropBonus && index == bonusIndex ? 1 : 0;
                                Sprite.spawnEffect(offsets[index] + baseX, 0, 24, false);
                            }

                            boss.vars[9] = 0;
                        }
                    }

                    if (boss.isAnimationDone()) {
                        boss.state = 4;
                        boss.setAnimation(0);
                        boss.timer = GameState.bossTimings[boss.difficultyIndex()] * 12 / 100;
                        if (boss.vars[9] == 0) {
                            boss.timer += 24;
                            if (boss.vars[12] + 1 < GameState.bossPatterns[boss.difficultyIndex()].length) {
                                boss.setAnimation(14);
                                return;
                            }
                        }
                    }
                    break;
                case 21:
                    if (boss.anim == 8 && boss.isAnimationDone()) {
                        boss.setAnimation(9);
                    }

                    if (Sprite.bossHits <= 3) {
                        if (boss.tryCombo(9, 11, 12, 12)) {
                            return;
                        }
                    } else if (boss.anim == 9) {
                        boss.timer = 0;
                    }

                    if (boss.timer > 0) {
                        boss.animateIdle();
                    }

                    boss.timer--;
                    if (boss.timer <= 0 && boss.anim == 9) {
                        boss.startRetreat();
                        return;
                    }
                    break;
                case 23:
                    boss.timer--;
                    if (boss.timer == 0) {
                        boss.stateFlags |= 4;
                        boss.moveTo(GameState.player.posX << 8, boss.posY << 8);
                        boss.motion[2] = 0;
                        boss.motion[3] = 704;
                        boss.motion[0] = 0;
                        boss.motion[1] = 234;
                        boss.setSpeedLimitX(-10000, 10000);
                        boss.setSpeedLimitY(-10000, 10000);
                        Sprite.spawnEffect(boss.posX, 0, 24, false);
                        boss.setAnimation(7);
                        boss.state = 9;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void updateProjectile(Sprite item) {
        if (hasFlag(16)) {
            return;
        }

        if (item.type != 11) {
            item.setHitbox(item.param(2), item.param(3), item.param(0), item.param(1));
        }

        item.timer--;
        switch (item.state) {
            case 0:
                if (item.type != 38) {
                    item.stateFlags |= 0x1000000;
                    item.stateFlags |= 2;
                }

                item.setSpeedLimitX(-25600, 25600);
                item.setSpeedLimitY(-25600, 25600);
                if (item.behavior == 14) {
                    item.motion[2] = item.posX < GameState.player.posX ? 938 : -938;
                    item.motion[3] = 15;
                    item.motion[0] = item.posX < GameState.player.posX ? 187 : -187;
                    item.motion[1] = 64;
                    if (item.posX < GameState.player.posX) {
                        item.moveBy(10240, -7424);
                    } else {
                        item.moveBy(-10240, -7424);
                    }

                    item.params[4] = 0;
                    item.timer = 30;
                    item.state = 6;
                    return;
                }

                if (item.behavior == 26) {
                    item.params[4] = 0;
                    item.state = 6;
                    return;
                }

                if (item.behavior == 15) {
                    item.motion[2] = 0;
                    item.motion[3] = 2560;
                    if (item.facingLeft != GameState.player.posX > item.posX) {
                        item.motion[2] = -item.motion[2];
                    }

                    item.motion[0] = 0;
                    item.motion[1] = 256;
                    item.params[4] = 0;
                    item.emitAt(item.posX, item.posY, 8);
                    item.state = 6;
                    return;
                }

                if (item.behavior == 36) {
                    item.motion[2] = item.posX < GameState.player.posX ? 2252 : -2252;
                    item.motion[3] = -163;
                    item.motion[0] = item.posX < GameState.player.posX ? 55 : -55;
                    item.motion[1] = 128;
                    item.moveBy(item.posX < GameState.player.posX ? 13056 : -13056, -6144);
                    item.params[4] = 0;
                    item.timer = 30;
                    item.state = 6;
                    return;
                }

                if (item.behavior == 53) {
                    item.motion[3] = 1632;
                    item.state = 6;
                    return;
                }

                item.state = 2;
                return;
            case 1:
                if (item.links != null && item.links[0] != null && item.links[0].vars != null && item.links[0].vars.length > 6
                        && --item.links[0].vars[6] == 0) {
                    item.links[0].events |= 0x80000;
                }

                GameState.handleSprite(item);
                break;
            case 2:
                return;
            case 5:
                item.motion[0] = 1024;
                item.motion[1] = -2048;
                item.setSpeedLimitX(0, 3072);
                item.setSpeedLimitY(-6144, 0);
                return;
            case 6:
                if (item.behavior == 14) {
                    if (item.timer < 0) {
                        item.state = 1;
                        item.stop();
                    } else {
                        if (item.consumeFlag(2048)) {
                            if (item.facingLeft) {
                                item.moveBy(-15360, 0);
                            } else {
                                item.moveBy(15360, 0);
                            }

                            item.motion[2] = GameState.player.facingLeft ? -1877 : 1877;
                            item.motion[3] = 15;
                            item.motion[0] = GameState.player.facingLeft ? -281 : 281;
                            item.motion[1] = 25;
                            item.vars[0] = 2;
                        }

                        if (item.vars[0] == 0 && !Sprite.isHoldingItem() && Sprite.overlaps(GameState.player.bounds, item.bounds)) {
                            item.vars[0] = 1;
                        }

                        if (item.vars[0] == 1 && !Sprite.overlaps(GameState.player.bounds, item.bounds)) {
                            item.state = 1;
                            Sprite.pickUp(item, 1);
                            item.params[4] = 1;
                            item.stop();
                            return;
                        }

                        if (item.vars[0] == 2 && Sprite.overlaps(item.links[0].bounds, item.bounds)) {
                            applyActionCode(item.links[0], 53, 53, -1);
                            GameState.playSound(30);
                            item.stop();
                            item.state = 1;
                            return;
                        }

                        if ((Sprite.inputMask & 0x100000) != 0) {
                            if (item.vars[0] == 1) {
                                Sprite.pickUp(item, 1);
                                item.params[4] = 1;
                            }

                            item.stop();
                            item.state = 1;
                        }
                    }

                    if (item.state == 6 && Sprite.activeTarget != item) {
                        item.animateIdle();
                        return;
                    }
                    break;
                }

                if (item.behavior == 26) {
                    if (item.links[0] != null) {
                        int offset = item.posX - GameState.cameraX;
                        boolean offScreen;
                        if (item.links[0].posX > GameState.player.posX) {
                            offScreen = offset < -88;
                        } else {
                            offScreen = offset > 88;
                        }

                        if (offScreen) {
                            item.state = 1;
                            return;
                        }
                    } else if ((Sprite.inputMask & 0x100000) != 0) {
                        item.stop();
                        GameState.handleSprite(item);
                    }

                    if (Sprite.overlaps(GameState.player.bounds, item.bounds)) {
                        item.state = 11;
                        GameState.player.hitBy(item, 1, false);
                        item.params[4] = 1;
                        item.stop();
                        GameState.handleSprite(item);
                        return;
                    }
                    break;
                }

                if (item.behavior == 15) {
                    if (Sprite.overlaps(GameState.player.bounds, item.bounds)) {
                        item.state = 1;
                        GameState.player.hitBy(item, 1, false);
                        Sprite.pendingTarget = 7;
                        Sprite.activeTarget = null;
                        return;
                    }

                    if ((Sprite.inputMask & 0x100000) != 0) {
                        item.stop();
                        item.state = 11;
                        return;
                    }
                    break;
                }

                if (item.behavior == 36) {
                    if (item.timer < 0) {
                        item.state = 1;
                        item.stop();
                        return;
                    }

                    if (!Sprite.isHoldingItem() && Sprite.overlaps(GameState.player.bounds, item.bounds)) {
                        item.state = 1;
                        Sprite.pickUp(item, 1);
                        item.params[4] = 1;
                        item.stop();
                        return;
                    }

                    if ((Sprite.inputMask & 0x100000) != 0) {
                        GameState.playSound(33);
                        item.stop();
                        item.state = 1;
                        return;
                    }
                    break;
                }

                if (item.behavior == 53) {
                    if ((Sprite.inputMask & 0x100000) != 0) {
                        item.stop();
                        item.runSequence(0);
                        return;
                    }
                    break;
                }

                if ((Sprite.inputMask & 0x100000) != 0) {
                    item.shatter(Sprite.grabbed == GameState.player);
                    return;
                }
                break;
            case 11:
                if (item.behavior != 26 && item.behavior != 15) {
                    item.stop();
                    if (item.anim != 2) {
                        Sprite.copyRect(item.bounds, Sprite.blastRect);
                        if (Sprite.overlaps(GameState.player.bounds, item.bounds)) {
                            GameState.player.knockBack(5120, 0, 1, false);
                        }
                    }

                    if (item.isAnimationDone()) {
                        item.state = 1;
                    }
                } else {
                    if (!Sprite.isHoldingItem() && Sprite.overlaps(GameState.player.bounds, item.attackBox) && item.param(4) == 0 && item.anim != 26) {
                        if (item.behavior != 15) {
                            Sprite.pickUp(item, 1);
                        } else {
                            GameState.player.hitBy(item, 1, false);
                        }

                        item.params[4] = 1;
                    }

                    if (item.anim != 25 && item.anim != 38 && item.anim != 3 && item.anim != 42) {
                        if (item.anim == 26 && item.isAnimationDone()) {
                            GameState.handleSprite(item);
                        }
                    } else if (item.isAnimationDone()) {
                        if (item.anim != 42 && item.anim != 3) {
                            item.setAnimation(26);
                        } else {
                            GameState.handleSprite(item);
                        }

                        if (item.behavior == 26 && item.vars[6] == 1 && GameState.lead.vars[10] < 3) {
                            GameState.lead.vars[10]++;
                            createEntity(8, item.posX, item.posY);
                        }
                    }
                }

                item.stateFlags &= ~4;
                return;
            default:
                break;
        }
    }

    static void steerToward(Sprite sprite, int targetX, int targetY, int acceleration, int maxSpeed) {
        int dx = targetX - sprite.posX;
        int dy = targetY - sprite.posY;
        int distanceSquared = dx * dx + dy * dy;
        sprite.stop();
        if (distanceSquared == 0) {
            return;
        }

        int distance = GameState.sqrt(distanceSquared);
        int unitX = (dx << 8) / distance;
        int unitY = (dy << 8) / distance;
        sprite.motion[0] = acceleration * unitX >> 8;
        sprite.motion[1] = acceleration * unitY >> 8;
        int limitX = Math.abs(maxSpeed * unitX >> 8);
        int limitY = Math.abs(maxSpeed * unitY >> 8);
        sprite.setSpeedLimitX(-limitX, limitX);
        sprite.setSpeedLimitY(-limitY, limitY);
    }

    private static int applyActionCode(Sprite sprite, int events, int action, int argument) {
        int result = 63;
        switch (action) {
            case 2:
                GameState.player.hitBy(sprite, argument, false);
                break;
            case 3:
                if ((events & 8) != 0 && sprite.type != 27) {
                    GameState.player.awardPoints(99);
                    GameState.playSound(6);
                }

                if (sprite.links != null) {
                    for (int index = 0; index < sprite.links.length; index++) {
                        if (sprite.links[index] != null) {
                            Sprite.updateChild(sprite.links[index]);
                        }
                    }
                }
                break;
            case 4: {
                if (!Sprite.isCursorActive() && Sprite.playerMode != 8) {
                    if (sprite.state != 8) {
                        int hitArgument;
                        if ((hitArgument = argument >> 8 & 0xff) > 0) {
                            applyActionCode(sprite, events, 2, hitArgument);
                            break;
                        }

                        sprite.strike(0);
                    }
                    break;
                }

                if (Sprite.playerMode == 11 && sprite.vars != null && sprite.vars[2] > 0) {
                    break;
                }

                sprite.stop();
                result = 1;
                if (Sprite.playerMode == 5) {
                    int minimum = Sprite.minLimit + 4;
                    if (Sprite.levelParams[0] < minimum) {
                        Sprite.levelParams[0] = minimum;
                    }
                }

                if (sprite.type == 71) {
                    sprite.playAnimation(8, 9, false);
                    break;
                }

                if (sprite.type != 97 && sprite.type != 150) {
                    if (sprite.type == 27) {
                        sprite.playAnimation(3, 4, false);
                    }
                    break;
                }

                sprite.playAnimation(8, 9, false);
                break;
            }
            case 5:
            case 6:
                sprite.facingLeft = sprite.posX < GameState.player.posX;
                if (action == 6) {
                    sprite.facingLeft = !sprite.facingLeft;
                }
                break;
            case 7: {
                boolean dropsAtLastFrame = false;
                if (sprite.type == 71 && sprite.anim == 7) {
                    dropsAtLastFrame = true;
                }

                if ((sprite.type == 97 || sprite.type == 150) && sprite.anim == 7) {
                    dropsAtLastFrame = true;
                }

                if (dropsAtLastFrame) {
                    GameState.setAnimFrame(sprite.animation, sprite.anim, sprite.animation.frameCount(sprite.anim) - 1);
                    if (sprite.facingLeft) {
                        sprite.moveBy(-GameState.spriteSizes[0] - (GameState.spriteSizes[2] >> 1) << 8, 0);
                    } else {
                        sprite.moveBy(GameState.spriteSizes[0] + (GameState.spriteSizes[2] >> 1) << 8, 0);
                    }
                }

                setAction(createEntity(argument, sprite.posX, sprite.posY), 0);
                break;
            }
            case 8: {
                int targetX = GameState.player.posX;
                int targetY = Sprite.leftHeld ? GameState.player.posY : sprite.posY;
                sprite.vars[0] = targetX;
                sprite.vars[1] = targetY;
                int maxSpeed = 1024;
                if (argument != 0) {
                    maxSpeed = argument;
                }

                steerToward(sprite, targetX, targetY, 128, maxSpeed);
                break;
            }
            case 9: {
                // walk the path until a node lies away from the player
                int towardX = GameState.player.posX - sprite.posX;
                int towardY = GameState.player.posY - sprite.posY;
                boolean found = false;
                sprite.setPathNode(findEntryIndex(sprite.param(0)));
                int startNode = sprite.pathNode;

                while (!found) {
                    Sprite.loadTile(sprite.pathNode);
                    found = (Sprite.targetPoint[0] - sprite.posX) * towardX + (Sprite.targetPoint[1] - sprite.posY) * towardY < 0;
                    if (!found) {
                        int nextNode = findEntryIndex(Sprite.targetPoint[2]);
                        found = nextNode == startNode || nextNode == -1;
                        if (!found) {
                            sprite.setPathNode(nextNode);
                        }
                    }
                }

                Sprite.loadTile(sprite.pathNode);
                steerToward(sprite, Sprite.targetPoint[0], Sprite.targetPoint[1], 128, 512);
                break;
            }
            case 10:
                sprite.stateFlags = 16777479;
                break;
            case 12: {
                int target = argument >> 16 & 0xffff;
                int value;
                if (((value = argument & 0xffff) & 0x8000) != 0) {
                    value = sprite.vars[value & 0x7fff];
                }

                if (target != 1) {
                    sprite.timer = value;
                    break;
                }

                sprite.vars[8] = value;
                break;
            }
            case 13:
                sprite.setAnimation(argument);
                break;
            case 14:
                sprite.flags |= 0x20000;
                sprite.vars[0] = sprite.posX + 800;
                sprite.vars[1] = sprite.posY;
                steerToward(sprite, sprite.posX + 800, sprite.posY, 512, 4096);
                break;
            case 16: {
                sprite.flags |= 0x20000;
                int targetX = sprite.facingLeft ? sprite.bounds[2] + 18 : sprite.bounds[0] - 18;
                int targetY = sprite.posY;
                sprite.vars[0] = targetX;
                sprite.vars[1] = targetY;
                break;
            }
            case 17:
                sprite.strike(0);
                Sprite.pendingTarget = 7;
                Sprite.activeTarget = null;
                break;
            case 18:
                sprite.setSize(Sprite.spriteData[Sprite.typeOffset[sprite.type] + 6], Sprite.spriteData[Sprite.typeOffset[sprite.type] + 7]);
                break;
            case 19: {
                sprite.flags |= 0x20000;
                Sprite missile = createEntity(46, sprite.posX, sprite.posY);
                missile.vars = new int[1];
                missile.vars[0] = 0;
                missile.links = new Sprite[1];
                missile.links[0] = sprite;
                missile.facingLeft = sprite.facingLeft;
                GameState.playSound(8);
                break;
            }
            case 21:
                GameState.handleSprite(sprite);
                if (sprite.links != null) {
                    for (int index = 0; index < sprite.links.length; index++) {
                        if (sprite.links[index] != null) {
                            Sprite.updateChild(sprite.links[index]);
                        }
                    }
                }
                break;
            case 22:
                result = sprite.getState();
                break;
            case 23:
                sprite.motion[0] = 0;
                sprite.motion[1] = 0;
                sprite.motion[2] = argument >> 16;
                sprite.motion[3] = argument & 0xffff;
                break;
            case 25: {
                if ((events & 4) != 0) {
                    if (Sprite.playerMode != 10 && Sprite.playerMode != 11) {
                        int side = GameState.player.facingLeft ? -1 : 1;
                        GameState.player.launch(side, 16, 938, 3072, 0, 512);
                    }
                    break;
                }

                int side;
                if (GameState.player.motion[2] == 0) {
                    side = GameState.player.posX > sprite.posX ? 1 : -1;
                } else {
                    side = GameState.player.motion[2] > 0 ? 1 : -1;
                }

                Sprite.levelParams[0] = side;
                Sprite.levelParams[1] = 768;
                Sprite.levelParams[2] = 768;
                Sprite.levelParams[3] = 64;
                Sprite.levelParams[4] = 64;
                GameState.player.setState(3);
                break;
            }
            case 28:
                if (!Sprite.isCursorActive() && Sprite.playerMode != 8 || GameState.player.facingLeft != GameState.player.posX > sprite.posX) {
                    break;
                }

                if (Sprite.playerMode == 11) {
                    if ((events & 0x800) != 0) {
                        sprite.facingLeft = GameState.player.facingLeft;
                        if (sprite.type != 155 || sprite.type != 59) {
                            if (sprite.facingLeft) {
                                sprite.moveBy(-3840, 0);
                            } else {
                                sprite.moveBy(3840, 0);
                            }
                        }

                        boolean defeated;
                        if (sprite.vars != null) {
                            sprite.vars[2]--;
                            defeated = sprite.vars[2] <= 0;
                        } else {
                            defeated = true;
                        }

                        if (defeated) {
                            switch (sprite.type) {
                                case 55:
                                case 86:
                                case 87:
                                    sprite.playAnimation(2, 3, false);
                                    break;
                                case 71:
                                    sprite.playAnimation(8, 9, false);
                                    break;
                                case 97:
                                case 150:
                                    sprite.playAnimation(8, 9, false);
                                    break;
                                default:
                                    break;
                            }

                            result = 1;
                            break;
                        }

                        switch (sprite.type) {
                            case 55:
                            case 86:
                            case 87:
                                sprite.playAnimation(27, 0, false);
                                break;
                            case 71:
                                sprite.playAnimation(7, 0, false);
                                break;
                            case 97:
                            case 150:
                                sprite.playAnimation(7, 1, false);
                                break;
                            default:
                                break;
                        }

                        if (sprite.state == 6) {
                            result = 9;
                            applyActionCode(sprite, events, 12, 24);
                        }
                    }
                    break;
                }

                switch (sprite.type) {
                    case 55:
                    case 86:
                    case 87:
                        sprite.playAnimation(2, 3, false);
                        break;
                    case 71:
                        sprite.playAnimation(8, 9, false);
                        break;
                    case 97:
                    case 150:
                        sprite.playAnimation(8, 9, false);
                        break;
                    default:
                        break;
                }

                result = 1;
                break;
            case 29:
                if (sprite.canSee(GameState.player)) {
                    applyActionCode(sprite, events, 2, 1);
                }
                break;
            case 34:
                if (sprite.anim != argument) {
                    sprite.playAnimation(argument, sprite.anim, false);
                }
                break;
            case 35: {
                sprite.flags |= 0x20000;
                createEntity(65, sprite.posX, sprite.posY + 40).facingLeft = sprite.facingLeft;
                break;
            }
            case 38: {
                int unlockBit = argument >> 16 & 0xffff;
                if ((Sprite.unlockMask & unlockBit) == 0 && sprite.tryUnlock(argument & 0xff)) {
                    Sprite.unlockMask |= unlockBit;
                }
                break;
            }
            case 43:
                if (sprite.links[1] != null) {
                    sprite.links[1].destroy();
                    sprite.links[2].destroy();
                }
                break;
            case 44:
                GameState.spawnDir = sprite.posX > GameState.player.posX ? 1 : -1;
                GameState.setCamera(40, 30000);
                break;
            case 45:
                if (GameState.spawnDir != -1 && GameState.spawnDir != 1) {
                    break;
                }

                GameState.spawnDir = 66;
                GameState.setCamera(30001, 30000);
                break;
            case 46:
                sprite.stateFlags |= 4;
                break;
            case 47:
                sprite.stateFlags &= ~4;
                break;
            case 48:
                if (sprite.canSee(GameState.player)) {
                    applyActionCode(sprite, events, 2, 1);
                }
                break;
            case 49:
                if (sprite.canSee(GameState.player)) {
                    applyActionCode(sprite, events, 2, 1);
                }
                break;
            case 50:
                if (sprite.canSee(GameState.player)) {
                    applyActionCode(sprite, events, 2, 1);
                }
                break;
            case 51:
                if (sprite.canSee(GameState.player)) {
                    applyActionCode(sprite, events, 2, 1);
                }
                break;
            case 52: {
                sprite.flags |= 0x20000;
                createEntity(120, sprite.posX, sprite.posY).facingLeft = sprite.facingLeft;
                GameState.playSound(8);
                break;
            }
            case 53:
                sprite.playAnimation(8, 9, false);
                sprite.state = 1;
                break;
            case 54: {
                sprite.flags |= 0x20000;
                createEntity(156, sprite.posX, sprite.posY).facingLeft = sprite.facingLeft;
                GameState.playSound(8);
                break;
            }
            case 55:
                sprite.altForm = false;
                result = sprite.pathNode >= 0 && sprite.pathNode < Sprite.entryCount ? 3 : 2;
                break;
            default:
                break;
        }

        return result;
    }

    static void applyAction(Sprite sprite, boolean checkOverlap) {
        Sprite.copyRect(GameState.player.bounds, Sprite.targetRect);
        if (sprite.type == 0) {
            Sprite.targetRect[1] = (short) (Sprite.targetRect[3] - 44);
        } else if (sprite.type == 113) {
            Sprite.targetRect[1] = (short) (Sprite.targetRect[3] - 25);
        }

        if (!checkOverlap || Sprite.overlaps(sprite.bounds, Sprite.targetRect)) {
            int kind = Sprite.spriteData[Sprite.typeOffset[sprite.type] + 12];
            short collectFlags = sprite.param(1);
            if (kind == 7 && checkOverlap) {
                if (sprite.motion == null) {
                    sprite.motion = new int[10];
                }

                sprite.setSpeedLimitX(-1536, 1536);
                sprite.setSpeedLimitY(-1536, 1536);
                sprite.setAnimation(0);
                sprite.state = 19;
                GameState.player.setState(18);
                GameState.clearEvents();
                GameState.player.setAnimation(0);
                return;
            }

            if ((collectFlags & 4) != 0) {
                GameState.playSpriteSound(sprite.soundId, 1, true);
            } else {
                switch (kind) {
                    case 0:
                        if (collectFlags != 4 && collectFlags != 8) {
                            GameState.stats[7]++;
                        }
                        break;
                    case 5:
                        GameState.stats[8]++;
                        break;
                    default:
                        break;
                }
            }

            if (sprite.type == 8 && GameState.lead != null && (GameState.lead.type == 66 || GameState.lead.type == 104)) {
                GameState.lead.vars[10]--;
            }

            if (kind == 4) {
                if (sprite.state != 5 && sprite.state != 27 && sprite.state != 28 && !GameState.isBlockedBy(sprite)
                        && sprite.motion != null && sprite.motion[2] == 0 && sprite.motion[3] == 0) {
                    Sprite.grab(sprite, 3);
                }
                return;
            }

            if ((collectFlags & 4) == 0) {
                if ((collectFlags & 8) != 0) {
                    for (int index = 0; index < 10; index++) {
                        Sprite coin = createEntity(2, sprite.posX, sprite.posY);
                        coin.stateFlags = 16777280;
                        if (coin.motion == null) {
                            coin.motion = new int[10];
                        }

                        coin.setSpeedLimitX(-1792, 1792);
                        coin.setSpeedLimitY(-1792, 1792);
                        coin.flags |= 0xa0010;
                        coin.timer = index;
                        coin.mode = 7;
                        coin.state = 8;
                        GameState.addEntity(coin);
                    }
                } else {
                    Sprite.applyMode(kind, sprite.param(0));
                }
            }

            if (kind == 1) {
                GameState.playSound(3);
                GameState.playSpriteSound(sprite.soundId, 1, kind == 5);
                GameState.handleSprite(sprite);
                return;
            }

            if ((collectFlags & 2) != 0) {
                GameState.player.addForce(GameState.remaining(2));
            }

            if ((collectFlags & 1) != 0) {
                sprite.giveReward(sprite.param(2));
                sprite.finish();
            } else {
                if (kind != 1) {
                    if (kind == 0) {
                        if ((collectFlags & 4) == 0 && (collectFlags & 8) == 0) {
                            GameState.playSound(2);
                        } else {
                            GameState.playSound(3);
                            if ((collectFlags & 8) != 0) {
                                sprite.flags &= ~0x80;
                            }
                        }

                        if (sprite.motion == null) {
                            sprite.motion = new int[10];
                        }

                        sprite.setSpeedLimitX(-10240, 10240);
                        sprite.setSpeedLimitY(-10240, 10240);
                        sprite.stateFlags |= 0x40;
                        sprite.flags |= 0x20000;
                        sprite.state = 25;
                        return;
                    }

                    int sequence;
                    if ((sequence = Sprite.spriteData[Sprite.typeOffset[sprite.type] + 13]) >= 0) {
                        sprite.resetSequence();
                        sprite.runSequence(sequence);
                    } else {
                        GameState.playSpriteSound(sprite.soundId, 1, kind == 5);
                        GameState.handleSprite(sprite);
                    }
                }

                if (kind != 0) {
                    if (kind == 5) {
                        GameState.playSound(14);
                    } else {
                        GameState.playSound(3);
                    }
                }
            }

            sprite.stop();
            sprite.stateFlags = 0;
        }
    }

    static boolean getCounterNonZero() {
        if (GameState.remaining(6) != 0) {
            return true;
        } else {
            return false;
        }
    }

    static boolean rectsOverlap(short[] rect, short[] other) {
        if (rect[1] < other[3]) {
            return false;
        } else {
            int width = Math.max(other[2] - other[0], rect[2] - rect[0]);
            if (Math.abs(Math.max(other[2] - rect[2], other[0] - rect[0])) <= width) {
                return true;
            } else {
                return false;
            }
        }
    }

    private static void scatter(Sprite sprite) {
        sprite.timer = 10;
        sprite.mode = 40;
        sprite.state = 8;
        sprite.stateFlags = 16777216;
        sprite.setSpeedLimitX(-1536, 1536);
        sprite.setSpeedLimitY(-10240, 10240);
        if (GameState.randomInt(100) <= 50) {
            sprite.motion[2] = 1536;
        } else {
            sprite.motion[2] = -1536;
        }

        sprite.motion[3] = -2304;
        sprite.motion[0] = 0;
        sprite.motion[1] = 256;
        sprite.counter = 0;
        sprite.flags |= 0xa0010;
    }

    static void setAction(Sprite sprite, int hitFlags) {
        if (sprite.motion == null) {
            sprite.motion = new int[10];
        }

        switch (sprite.type) {
            case 2:
                if ((hitFlags & 8) != 0) {
                    scatter(sprite);
                    break;
                }

                sprite.timer = 10;
                sprite.mode = 7;
                sprite.state = 8;
                sprite.stateFlags = 16777280;
                sprite.setSpeedLimitX(-1792, 1792);
                sprite.setSpeedLimitY(-1792, 1792);
                sprite.flags |= 0xa0010;
                break;
            case 7:
            case 8:
                sprite.stateFlags = 16777217;
                break;
            case 19:
                scatter(sprite);
                sprite.setAnimation(1);
                break;
            default:
                break;
        }

        sprite.setTimer(6);
        sprite.flags |= 0x80;
    }

    static int indexOfEntityId(int id) {
        for (int index = 0; index < Sprite.idCount; index++) {
            if (Sprite.ids[index] == id) {
                return index;
            }
        }

        return -1;
    }

    static boolean rectContainsPoint(short[] rect, int x, int y) {
        if (rect[0] <= x && rect[2] >= x && rect[1] <= y && rect[3] >= y) {
            return true;
        } else {
            return false;
        }
    }

    static boolean hasFlag(int flag) {
        if ((Sprite.frameFlags & flag) != 0) {
            return true;
        } else {
            return false;
        }
    }

    static void setRect(short[] rect, int left, int top, int right, int bottom) {
        rect[0] = (short) left;
        rect[1] = (short) top;
        rect[2] = (short) right;
        rect[3] = (short) bottom;
    }

    static void addFlags(int flags) {
        GameState.flagBits |= flags;
    }

    static int getSpriteOffsetX(int index) {
        return Sprite.spriteRecords[index * 9 + 3];
    }

    static int getSpriteOffsetY(int index) {
        return Sprite.spriteRecords[index * 9 + 4];
    }

    static int getSpriteFrame(int index) {
        return Sprite.spriteRecords[index * 9 + 5];
    }

    static int findAuxIndex(int id) {
        if (id <= 0) {
            return -1;
        } else {
            for (int index = 0; index < Sprite.auxCount; index++) {
                if (Sprite.auxIds[index] == id) {
                    return index;
                }
            }

            return -1;
        }
    }

    static int findEntryIndex(int id) {
        if (id <= 0) {
            return -1;
        } else {
            for (int index = 0; index < Sprite.entryCount; index++) {
                if (Sprite.entryIds[index] == id) {
                    return index;
                }
            }

            return -1;
        }
    }

    static void updateByMode(Sprite sprite, int mode, int phase) {
        if (Sprite.hasSpecialInput) {
            if (GameState.isHeld(2048) && !sprite.flyMode) {
                sprite.flyMode = true;
            } else if (GameState.isHeld(2048) && sprite.flyMode) {
                sprite.flyMode = false;
            }
        }

        if (sprite.flyMode) {
            if ((GameState.inputBits & 0x4000) != 0 || (GameState.inputBits & 4) != 0) {
                sprite.moveBy(0, -7000);
            }

            if ((GameState.inputBits & 0x8000) != 0 || (GameState.inputBits & 0x100) != 0) {
                sprite.moveBy(0, 7000);
            }

            if ((GameState.inputBits & 0x1000) != 0 || (GameState.inputBits & 0x10) != 0) {
                sprite.moveBy(-7000, 0);
            }

            if ((GameState.inputBits & 0x2000) != 0 || (GameState.inputBits & 0x40) != 0) {
                sprite.moveBy(7000, 0);
                return;
            }
        } else {
            switch (mode) {
                case 0:
                    sprite.handleIdle(phase);
                    return;
                case 1:
                    sprite.handleWalk(phase);
                    return;
                case 2:
                    sprite.handleFall(phase);
                    return;
                case 3: {
                    if (phase == 1) {
                        if (Sprite.slideOn) {
                            GameState.sfxState = 8;
                        }

                        boolean attacked;
                        if ((Sprite.actionMask & 0x200) != 0 && sprite.type != 51) {
                            sprite.setState(7);
                            attacked = true;
                        } else {
                            attacked = false;
                        }

                        if (!attacked) {
                            int directionMask = Sprite.levelParams[0] == 0 ? 0 : Sprite.levelParams[0] < 0 ? 8 : 16;
                            boolean steering = (Sprite.actionMask & (0x80004 | directionMask)) != 0;
                            if (sprite.anim == 9 || sprite.anim == 19) {
                                steering = true;
                            }

                            boolean groundAhead;
                            if (!Sprite.launched && ((groundAhead = Sprite.isGroundAhead()) || Sprite.minLimit >= 3 && !steering)) {
                                if (groundAhead) {
                                    sprite.motion[3] = 0;
                                }

                                Sprite.launched = true;
                            }

                            if (!steering) {
                                sprite.pendingSlide = true;
                            }

                            if (sprite.pendingSlide && Sprite.levelParams[6] == 0 && sprite.tryMove(1642, 1642, true)) {
                                sprite.motion[0] = sprite.facingLeft ? -234 : 234;
                                Sprite.levelParams[0] = 0;
                                if ((Sprite.actionMask & 0x8001c) != 0) {
                                    Sprite.keyState |= 1;
                                }
                            }

                            if (Sprite.launched && !Sprite.sliding) {
                                if (Sprite.levelParams[0] < 0) {
                                    sprite.setSpeedLimitX(-Sprite.levelParams[1], -256);
                                } else if (Sprite.levelParams[0] > 0) {
                                    sprite.setSpeedLimitX(256, Sprite.levelParams[1]);
                                }

                                if (sprite.pendingSlide) {
                                    sprite.motion[0] = -(512 * Sprite.levelParams[0]);
                                }

                                sprite.motion[1] = 768;
                            } else {
                                sprite.applyJumpGravity(Sprite.sliding || steering);
                                sprite.applySteering(steering);
                            }

                            Sprite.stepCounter++;
                            if (sprite.motion[3] > 0 && Sprite.levelParams[5] == -1) {
                                sprite.setAnimation(10);
                            }

                            if (sprite.motion[3] < 0 && Sprite.isGroundAhead()) {
                                sprite.motion[2] = sprite.motion[2] * 192 >> 8;
                                sprite.setSpeedLimitY(0, 25600);
                            }

                            if (Sprite.stepCounter > Sprite.stepLimit || sprite.motion[3] > 0 && (Sprite.inputMask & 0x100000) != 0) {
                                if ((Sprite.inputMask & 0x100000) == 0) {
                                    sprite.setState(2);
                                    if (Sprite.levelParams[5] != -1) {
                                        sprite.setAnimation(Sprite.levelParams[5]);
                                    }
                                    break;
                                }

                                if (!sprite.isAgainstWall() && (Sprite.actionMask & 3) != 0) {
                                    Sprite.slideOn = true;
                                    sprite.setState(1);
                                    break;
                                }

                                if (sprite.motion[2] == 0) {
                                    Sprite.slideOn = true;
                                    sprite.setSpeedLimitX(0, 0);
                                    sprite.setState(0);
                                    break;
                                }

                                Sprite.slideOn = true;
                                sprite.motion[2] = GameState.clamp(sprite.motion[2], -256, 256);
                                sprite.setState(6);
                                break;
                            }
                        }
                    } else {
                        if (phase == 0) {
                            Sprite.sliding = false;
                            sprite.pendingSlide = false;
                            sprite.setSpeedLimitX(0, 0);
                            if (Sprite.levelParams[5] != -1) {
                                sprite.setAnimation(Sprite.levelParams[5]);
                            }

                            Sprite.keyState |= 1;
                            Sprite.highSpeed = false;
                            Sprite.highSpeedHold = false;
                            Sprite.launched = false;
                            if (Math.abs(sprite.motion[2]) > 1792) {
                                Sprite.highSpeed = true;
                                Sprite.highSpeedHold = true;
                            }

                            Sprite.jumpCurve = GameState.jumpProfile;
                            if ((Sprite.jumpSpeed = Math.abs(sprite.motion[2])) > 0) {
                                Sprite.jumpSpeed = 0;
                            }

                            Sprite.stepCounter = 0;
                            Sprite.stepLimit = Sprite.jumpCurve.length;
                            sprite.stateFlags &= ~1;
                            sprite.motion[0] = 0;
                            sprite.motion[1] = 0;
                            sprite.setPhase(0);
                            if (Sprite.levelParams[1] == 2201 && Sprite.levelParams[2] == 2201) {
                                sprite.motion[2] = 2201 * Sprite.levelParams[0];
                            } else {
                                sprite.setSpeedLimitX(-25600, 25600);
                            }

                            sprite.applySteering(true);
                            sprite.applyJumpGravity(true);
                            Sprite.stepCounter++;
                            if (Sprite.slideOn) {
                                GameState.sfxState = 8;
                            }

                            sprite.setSpeedLimitY(-25600, 25600);
                            Sprite.pendingTarget = 7;
                            Sprite.activeTarget = null;
                            sprite.stopMoving();
                            break;
                        }

                        if (phase == 2) {
                            GameState.sfxState = 0;
                            if (Sprite.launched) {
                                Sprite.keyState &= ~1;
                            }
                        }
                    }
                    return;
                }
                case 4:
                    sprite.handleClimb(phase);
                    return;
                case 5:
                    sprite.handleHang(phase);
                    return;
                case 6:
                    sprite.handleSkid(phase);
                    return;
                case 7:
                    sprite.handleAttack(phase);
                    return;
                case 8: {
                    if (phase == 1) {
                        if ((Sprite.actionMask & 0x20) != 0) {
                            sprite.setAnimation(36);
                        }

                        int forwardMask = Sprite.launchedFlag ? 1 : 2;
                        int backMask = Sprite.launchedFlag ? 2 : 1;
                        if ((Sprite.actionMask & 0x80) != 0) {
                            sprite.motion[0] = sprite.facingLeft ? -234 : 234;
                            sprite.setSpeedLimitX(-2112, 2112);
                            Sprite.bonusTimer = 10;
                        }

                        if (Sprite.bonusTimer < 1) {
                            if ((Sprite.actionMask & forwardMask) != 0) {
                                sprite.facingLeft = Sprite.launchedFlag;
                                sprite.setAnimation(15);
                                sprite.setSpeedLimitX(Sprite.launchX * 7 / 5, Sprite.launchY * 7 / 5);
                            }

                            if ((Sprite.actionMask & backMask) != 0) {
                                sprite.facingLeft = !Sprite.launchedFlag;
                                sprite.setAnimation(Sprite.currentPose(sprite.motion[2]));
                                sprite.motion[0] = Sprite.launchedFlag ? 234 : -234;
                                sprite.setSpeedLimitX(-2112, 2112);
                            } else {
                                sprite.facingLeft = Sprite.launchedFlag;
                                sprite.setAnimation(15);
                                sprite.setSpeedLimitX(Sprite.launchX, Sprite.launchY);
                            }
                        } else {
                            sprite.setAnimation(5);
                            Sprite.bonusTimer--;
                        }

                        if (sprite.hitWall()) {
                            sprite.jumpOff(99);
                            break;
                        }

                        if ((Sprite.actionMask & backMask) == 0 && Sprite.bonusTimer < 1) {
                            if (sprite.motion[2] > 0) {
                                sprite.motion[0] += Sprite.levelParams[0];
                                sprite.motion[0] = GameState.clamp(sprite.motion[0], 0, 938);
                            } else {
                                sprite.motion[0] -= Sprite.levelParams[0];
                                sprite.motion[0] = GameState.clamp(sprite.motion[0], -938, 0);
                            }
                        }

                        int surface;
                        if ((surface = sprite.probeSurface()) != 196611 && surface != 196612) {
                            sprite.setState(6);
                            break;
                        }
                    } else {
                        if (phase == 0) {
                            sprite.probeSurface();
                            sprite.tileAt(0, 2);
                            int minSpeed = GameState.mirrored ? -Sprite.levelParams[2] : Sprite.levelParams[1];
                            int maxSpeed = GameState.mirrored ? -Sprite.levelParams[1] : Sprite.levelParams[2];
                            Sprite.launchedFlag = GameState.mirrored;
                            sprite.setSpeedLimitX(minSpeed, maxSpeed);
                            Sprite.launchX = minSpeed;
                            Sprite.launchY = maxSpeed;
                            GameState.playSoundIndex(25);
                            if (Sprite.bonusTimer > 0) {
                                sprite.motion[0] = sprite.facingLeft ? -234 : 234;
                                sprite.setSpeedLimitX(-2112, 2112);
                                break;
                            }

                            sprite.facingLeft = Sprite.launchedFlag;
                            break;
                        }

                        if (phase == 2) {
                            Sprite.actionClear = Sprite.actionClear & ~8 & ~0x10;
                            Sprite.bonusTimer = 0;
                        }
                    }
                    return;
                }
                case 9:
                    sprite.handleCrouch(phase);
                    return;
                case 10:
                    sprite.handleLook(phase);
                    return;
                case 11:
                    sprite.handleLedge(phase);
                    return;
                case 12:
                    sprite.handleThrow(phase);
                    return;
                case 13: {
                    if (phase == 1) {
                        int tile = sprite.tileAt(0, 1);
                        boolean horizontalCurrent = (1 << tile & 0x3000) != 0;
                        boolean verticalCurrent = (1 << tile & 0xc00) != 0;
                        if (!(horizontalCurrent || verticalCurrent) && (Sprite.actionMask & 0x80) != 0) {
                            GameState.playSound(4);
                            sprite.setState(14);
                            break;
                        }

                        sprite.setSpeedLimitY(-1642, 1642);
                        sprite.setSpeedLimitX(-1642, 1642);
                        if (verticalCurrent) {
                            sprite.setSpeedLimitY(-3520, 3520);
                            if (tile == 10) {
                                sprite.motion[1] = -938;
                            } else if (tile == 11) {
                                sprite.motion[1] = 938;
                            }
                        } else if ((Sprite.actionMask & 0x2000) != 0 && !horizontalCurrent) {
                            sprite.motion[1] = 469;
                        } else if ((Sprite.actionMask & 0x1000) != 0 && !horizontalCurrent) {
                            sprite.motion[1] = -469;
                        } else if (sprite.motion[0] == 0) {
                            sprite.setSpeedLimitY(-1642, 704);
                            if (sprite.motion[1] < 0) {
                                sprite.motion[1] = 0;
                            }

                            sprite.motion[1] += 117;
                        } else {
                            sprite.motion[3] = 0;
                            sprite.motion[1] = 0;
                        }

                        if (horizontalCurrent) {
                            sprite.setSpeedLimitX(-3520, 3520);
                            if (tile == 13) {
                                sprite.motion[0] = -938;
                            } else if (tile == 12) {
                                sprite.motion[0] = 938;
                            }

                            if (Math.abs(sprite.motion[2]) == 3520 || (Sprite.actionMask & 0xf000) == 0) {
                                sprite.facingLeft = sprite.motion[2] < 0;
                            }
                        } else if ((Sprite.actionMask & 0x4000) != 0 && !verticalCurrent) {
                            sprite.facingLeft = true;
                            sprite.motion[0] = -469;
                            if (GameState.tileBit(sprite.tileColumn(0) - 1, sprite.tileRow(1), 1) != 9 && (Sprite.actionMask & 8) == 0) {
                                sprite.motion[1] = 938;
                            }
                        } else if ((Sprite.actionMask & 0x8000) != 0 && !verticalCurrent) {
                            sprite.facingLeft = false;
                            sprite.motion[0] = 469;
                            if (sprite.tileAt(1, 1) != 9 && (Sprite.actionMask & 0x10) == 0) {
                                sprite.motion[1] = 938;
                            }
                        } else {
                            boolean movingRight = sprite.motion[2] > 0;
                            int speed;
                            if ((speed = Math.abs(sprite.motion[2])) > 128) {
                                sprite.motion[0] = speed / 6;
                                sprite.motion[0] = movingRight ? -sprite.motion[0] : sprite.motion[0];
                            } else {
                                sprite.motion[2] = 0;
                                sprite.motion[0] = 0;
                            }
                        }

                        if (sprite.tileAt(0, 0) == 31 && sprite.motion[3] <= 0 && (Sprite.actionMask & 0x8001c) != 0) {
                            Sprite.leftHeld = false;
                            sprite.exitWater();
                            break;
                        }
                    } else if (phase == 0) {
                        sprite.setAnimation(33);
                        sprite.stateFlags &= ~1;
                        sprite.setSpeedLimitX(-1642, 1642);
                        sprite.setSpeedLimitY(-1642, 1642);
                        sprite.setPhase(2);
                        GameState.playSoundIndex(41);
                        sprite.stopMoving();
                    }
                    return;
                }
                case 14:
                    sprite.handleSwimJump(phase);
                    return;
                case 15:
                    sprite.handleDive(phase);
                    return;
                case 16:
                    sprite.handlePush(phase);
                    return;
                case 17:
                    sprite.handleDamage(phase);
                    return;
                case 18:
                    sprite.handleCarry(phase);
                    return;
                case 19:
                    sprite.handleLift(phase);
                    return;
                case 21:
                    sprite.handleHurt(phase);
                    return;
                case 22:
                    sprite.handleDeath(phase);
                    return;
                case 23:
                    sprite.handleVictory(phase);
                    return;
                case 24:
                    sprite.handleTeleport(phase);
                    return;
                case 25:
                    sprite.handleBounce(phase);
                    return;
                case 26: {
                    long cos = GameState.cosineOf(((Sprite) null).angle);
                    long sin = GameState.sineOf(((Sprite) null).angle);
                    int anchorX = ((Sprite) null).posX;
                    int anchorY = ((Sprite) null).posY;
                    int width = Sprite.spriteData[Sprite.typeOffset[((Sprite) null).type] + 6];
                    int height = Sprite.spriteData[Sprite.typeOffset[((Sprite) null).type] + 7];
                    int halfWidth = width / 2;
                    int halfHeight = height / 2;
                    if (phase == 1) {
                        sprite.moveTo((anchorX << 8) + (GameState.scaleBetween((int) (-cos * halfWidth), (int) (cos * halfWidth), Sprite.boardPos, -25600, 25600) >> 6)
                                - (int) ((halfHeight << 8) * -sin >> 14),
                                (anchorY << 8) + (GameState.scaleBetween((int) (-sin * halfWidth), (int) (sin * halfWidth), Sprite.boardPos, -25600, 25600) >> 6)
                                - (int) ((halfHeight << 8) * cos >> 14));
                        Sprite.boardSpeed = ((Sprite) null).angle * 51;
                        if ((Sprite.actionMask & 1) != 0) {
                            sprite.facingLeft = true;
                            Sprite.boardSpeed -= 1792;
                            sprite.setAnimation(2);
                        } else if ((Sprite.actionMask & 2) != 0) {
                            sprite.facingLeft = false;
                            Sprite.boardSpeed += 1792;
                            sprite.setAnimation(2);
                        } else if ((Sprite.actionMask & 0x80) != 0) {
                            if (sprite.facingLeft) {
                                Sprite.boardSpeed -= 2688;
                            } else {
                                Sprite.boardSpeed += 2688;
                            }

                            sprite.setAnimation(5);
                            Sprite.lastKickFrame = GameState.frameCounter;
                        } else {
                            sprite.setAnimation(0);
                        }

                        if ((Sprite.boardPos += Sprite.boardSpeed) >= -25600 && Sprite.boardPos <= 25600) {
                            if ((Sprite.actionMask & 8) != 0) {
                                sprite.facingLeft = true;
                                if (GameState.frameCounter - Sprite.lastKickFrame > 2) {
                                    sprite.jumpOff(-1);
                                    sprite.setState(3);
                                } else {
                                    sprite.turnWithAnim(41, -1);
                                }

                                ((Sprite) null).counter = 2;
                            } else if ((Sprite.actionMask & 0x10) != 0) {
                                sprite.facingLeft = false;
                                if (GameState.frameCounter - Sprite.lastKickFrame > 2) {
                                    sprite.jumpOff(1);
                                    sprite.setState(3);
                                } else {
                                    sprite.turnWithAnim(41, 1);
                                }

                                ((Sprite) null).counter = 2;
                            } else if ((Sprite.actionMask & 0x80004) != 0) {
                                if (GameState.frameCounter - Sprite.lastKickFrame > 2) {
                                    sprite.jumpOff(0);
                                    sprite.setState(3);
                                } else {
                                    sprite.turnWithAnim(41, sprite.facingLeft ? -1 : 1);
                                }

                                ((Sprite) null).counter = 2;
                            }
                        } else {
                            sprite.motion[3] = 3520;
                            sprite.setState(2);
                            ((Sprite) null).counter = 2;
                        }

                        if (Sprite.tiltDelay-- <= 0) {
                            if ((Sprite.tilt = (int) (Sprite.tilt + Sprite.boardPos * 947L / 25600L)) < -7680) {
                                Sprite.tilt = -7680;
                            } else if (Sprite.tilt > 7680) {
                                Sprite.tilt = 7680;
                            }
                        }

                        ((Sprite) null).angle = Sprite.tilt >> 8;
                        break;
                    }

                    if (phase == 0) {
                        Sprite.leftHeld = false;
                        Sprite.rightHeld = false;
                        Sprite.upHeld = false;
                        Sprite.downHeld = false;
                        sprite.setAnimation(Sprite.defaultPose());
                        sprite.stop();
                        sprite.stateFlags &= ~1;
                        Sprite.boardPos = GameState.scaleBetween(-25600, 25600,
                                (int) ((sprite.posX - anchorX) * cos + (sprite.posY - anchorY) * sin >> 14), -halfWidth, halfWidth);
                        Sprite.tilt = ((Sprite) null).angle << 8;
                        Sprite.tiltDelay = 4;
                    }
                    return;
                }
                case 27: {
                    if (phase == 1) {
                        if (Sprite.cannonTimer == -1) {
                            if ((Sprite.actionMask & 0x80) != 0) {
                                GameState.setCamera(30001, 30001);
                                GameState.carriedSprite = null;
                                Sprite.cannonTimer = 0;
                                sprite.setAnimation(36);
                                sprite.motion[2] = (int) (5120L * GameState.sin(Sprite.cannon.vars[1] - 90 << 8) >> 8);
                                sprite.motion[3] = (int) (5120L * GameState.cos(Sprite.cannon.vars[1] - 90 << 8) >> 8);
                                sprite.motion[0] = 0;
                                sprite.motion[1] = 256;
                                if (sprite.motion[2] > 0) {
                                    sprite.facingLeft = false;
                                } else if (sprite.motion[2] < 0) {
                                    sprite.facingLeft = true;
                                }

                                int offsetX = 20 * GameState.sin(Sprite.cannon.vars[1] - 90 << 8);
                                int offsetY = 20 * GameState.cos(Sprite.cannon.vars[1] - 90 << 8);
                                sprite.moveTo((Sprite.cannon.posX << 8) + offsetX, (Sprite.cannon.posY + 20 << 8) + offsetY);
                                GameState.playSound(37);
                                break;
                            }

                            if (Sprite.cannon.counter-- <= 0) {
                                Sprite.cannon.counter = 13;
                                Sprite.cannon.vars[0] = (Sprite.cannon.vars[0] + 1) % 8;
                                if (Sprite.cannon.params[Sprite.cannon.vars[0]] < 0) {
                                    Sprite.cannon.vars[0] = 0;
                                }

                                Sprite.cannon.vars[1] = Sprite.cannon.params[Sprite.cannon.vars[0]];
                                Sprite.cannon.switchTo(2, 2, false);
                                break;
                            }
                        } else {
                            GameState.hasCarry = false;
                            Sprite.cannonTimer++;
                            if (Sprite.inputBlocked()) {
                                sprite.motion[2] = 0;
                                sprite.setState(2);
                                break;
                            }

                            if (Sprite.cannonTimer > 25) {
                                sprite.setState(2);
                                break;
                            }

                            if ((Sprite.inputMask & 0x100000) != 0) {
                                if (sprite.motion[2] == 0) {
                                    sprite.setSpeedLimitX(0, 0);
                                    sprite.setState(0);
                                    break;
                                }

                                sprite.motion[2] = GameState.clamp(sprite.motion[2], -256, 256);
                                sprite.setState(6);
                                break;
                            }
                        }
                    } else if (phase == 0) {
                        Sprite.leftHeld = false;
                        Sprite.rightHeld = false;
                        Sprite.upHeld = false;
                        Sprite.downHeld = false;
                        sprite.setAnimation(Sprite.defaultPose());
                        sprite.stop();
                        sprite.setSpeedLimitX(-25600, 25600);
                        sprite.setSpeedLimitY(-25600, 25600);
                        Sprite.cannonTimer = -1;
                        sprite.setAnimation(56);
                        sprite.stateFlags &= ~1;
                        Sprite.cannon = Sprite.nextCannon;
                        Sprite.nextCannon = null;
                        sprite.moveTo(Sprite.cannon.posX << 8, Sprite.cannon.posY + 20 << 8);
                        short targetId = Sprite.cannon.params[8];
                        Sprite.cannon.vars[1] = Sprite.cannon.params[Sprite.cannon.vars[0]];
                        Sprite.cannon.counter = 13;
                        Sprite.cannon.switchTo(1, 2, false);
                        if (targetId > 0) {
                            int node;
                            int centerX = Sprite.centerX(node = Sprite.lookupId(targetId)) + Sprite.width(node) / 2;
                            int centerY = Sprite.centerY(node) + Sprite.height(node) / 2;
                            GameState.setCamera(centerX - Sprite.cannon.posX, centerY - Sprite.cannon.posY + 30);
                        } else {
                            GameState.setCamera(0, 30);
                        }

                        GameState.carriedSprite = null;
                    }
                    return;
                }
                case 28:
                    sprite.handleSpecial(phase);
                    return;
                case 29: {
                    if (phase == 1) {
                        sprite.stop();
                        int segment = Sprite.swingRope.vars[0] >> 8;
                        int segmentOffset = Sprite.swingRope.vars[0] & 0xff;
                        int segmentAngle = Sprite.swingRope.vars[2 + segment * 3 + 2];
                        int segmentX = Sprite.swingRope.vars[2 + segment * 3];
                        int segmentY = Sprite.swingRope.vars[2 + segment * 3 + 1];
                        int reach;
                        int offsetX;
                        if ((offsetX = (int) ((long) (reach = (sprite.bounds[3] - sprite.bounds[1] << 8) + segmentOffset * 14)
                                * GameState.sin(segmentAngle) >> 8)) > 0) {
                            offsetX = offsetX * 3 / 10;
                        }

                        int offsetY = (int) ((long) reach * GameState.cos(segmentAngle) >> 8);
                        sprite.moveTo((Sprite.swingRope.posX << 8) + segmentX + offsetX, (Sprite.swingRope.posY << 8) + segmentY + offsetY);
                        sprite.angle = (segmentAngle >> 8) - 90;
                        int pose = 57;
                        if (sprite.angle < -15) {
                            pose = 69;
                        } else if (sprite.angle > 15) {
                            pose = 68;
                        }

                        boolean climbable = Sprite.swingRope.params[1] == 0;
                        boolean swingsLeft = Sprite.swingRope.params[1] < 0;
                        boolean swingsRight = Sprite.swingRope.params[1] > 0;
                        if (climbable) {
                            if ((GameState.inputBits & 0x1010) != 0) {
                                sprite.facingLeft = true;
                            } else if ((GameState.inputBits & 0x2040) != 0) {
                                sprite.facingLeft = false;
                            } else if ((GameState.inputBits & 0x4004) != 0) {
                                if (Sprite.swingRope.vars[0] > 170) {
                                    pose = 59;
                                    Sprite.swingRope.vars[0] = Math.max(Sprite.swingRope.vars[0] - 102, 0);
                                }
                            } else if ((GameState.inputBits & 0x8100) != 0) {
                                Sprite.swingRope.vars[0] = Math.min(Sprite.swingRope.vars[0] + 153, (Sprite.swingRope.params[0] << 8) - 1);
                                if (Sprite.swingRope.vars[0] == (Sprite.swingRope.params[0] << 8) - 1) {
                                    GameState.player.motion[3] = 3520;
                                    GameState.player.setState(2);
                                    break;
                                }
                            }
                        } else {
                            Sprite.swingRope.vars[0] = Math.min(Sprite.swingRope.vars[0] + 204, (Sprite.swingRope.params[0] << 8) - 1);
                        }

                        sprite.setAnimation(pose);
                        if (climbable && (Sprite.actionMask & 8) != 0 && Sprite.swingRope.counter <= 0
                                || swingsRight && Sprite.swingRope.vars[1] >= 23040) {
                            sprite.facingLeft = true;
                            if (climbable) {
                                sprite.jumpOff(-1);
                                break;
                            }

                            sprite.leap(-1);
                        } else if (climbable && (Sprite.actionMask & 0x10) != 0 && Sprite.swingRope.counter <= 0
                                || swingsLeft && Sprite.swingRope.vars[1] >= 23040) {
                            sprite.facingLeft = false;
                            if (climbable) {
                                sprite.jumpOff(1);
                                break;
                            }

                            sprite.leap(1);
                        }
                    } else if (phase == 0) {
                        Sprite.swingRope.counter = 8;
                        sprite.stateFlags &= ~1;
                        sprite.setSpeedLimitX(0, 0);
                        sprite.setSpeedLimitY(0, 0);
                        sprite.setAnimation(57);
                        if (Sprite.swingRope.params[1] < 0) {
                            sprite.facingLeft = false;
                        }

                        if (Sprite.swingRope.params[1] > 0) {
                            sprite.facingLeft = true;
                            break;
                        }
                    } else if (phase == 2) {
                        Sprite.swingRope.counter = 8;
                        Sprite.swingRope = null;
                        sprite.angle = 0;
                    }
                    return;
                }
                case 30:
                    sprite.handleStomp(phase);
                    return;
                case 31:
                    sprite.handleGrab(phase);
                    return;
                case 32:
                    sprite.handlePole(phase);
                    return;
                case 33:
                    sprite.handleZipline(phase);
                    break;
                default:
                    break;
            }
        }
    }
}
