public class GameScene {
    private static int[] scratchBuffer;

    static void finishTask(int i) {
        if (GameState.entityDelay[i] >= 0) {
            GameState.delayCount--;
        }
        GameState.entityDelay[i] = -1 - 1; // -2
        if (GameState.pendingLevel == -1) {
            if ((GameState.stateFlags & 1) != 0) {
                GameState.stateFlags &= ~1;
            }
            if (GameState.inputHeld && !GameState.controlRestored) {
                GameState.applyAction(false);
            }
            GameState.inputHeld = false;
            GameState.controlRestored = false;
            if (GameState.isValidSlot(GameState.selectedSlot)) {
                GameState.focusedSlot = -1;
            }
            GameState.cinematicMode = false;
            GameState.stateFlags = 0;
            if (GameState.pendingPlayerReset) {
                GameState.player.resetState();
                GameState.pendingPlayerReset = false;
            }
        }
    }

    private static void runScripts() {
        if ((GameState.stateFlags & 2) != 0) {
            boolean held = GameState.inputHeld;
            GameState.inputHeld = false;
            GameState.applyAction(true);
            GameState.inputHeld = held;
        }
        if (GameState.mode != 8) {
            if (GameState.mode == 0) {
                if (!GameState.hasInput()) {
                    GameState.finishStep();
                }
            } else if (GameState.mode == 1) {
                if (!isScrolling()) {
                    GameState.finishStep();
                }
            } else if (GameState.mode == 2) {
                if (!GameState.waiting()) {
                    GameState.finishStep();
                    GameState.stateFlags &= ~2;
                }
            } else if (GameState.mode == 6) {
                GameState.player.pos[2] = GameState.player.pos[2] / 2;
                if (Sprite.currentAction != 0 && Sprite.currentAction != 13 && Sprite.currentAction != 34) {
                    GameState.inputHeld = false;
                } else {
                    GameState.finishStep();
                }
            } else if (GameState.mode == 3) {
                if (GameState.waitTicks-- <= 0) {
                    GameState.finishStep();
                }
            } else if (GameState.mode == 4) {
                if (GameState.alarm <= 0) {
                    GameState.finishStep();
                }
            } else if (GameState.mode == 5 && GameState.timer <= 0) {
                GameState.timerWait = false;
                GameState.finishStep();
            }
        }
        if (GameState.busy) {
            return;
        }
        Sprite commandTarget = null;
        for (int entity = 0; entity < GameState.trackCount.length; entity++) {
            if (GameState.entityDelay[entity] >= 0) {
                int allDone = 1;
                byte[][] entityTracks = GameState.tracks[entity];
                short frame = GameState.entityDelay[entity];
                GameState.entityDelay[entity] = (short) (GameState.entityDelay[entity] + 1);
                for (int track = 0; track < entityTracks.length; track++) {
                    Sprite actor = null;
                    byte[] data = entityTracks[track];
                    if (GameState.trackPos[entity][track] < data.length - 2) {
                        byte trackType;
                        switch (trackType = data[0]) {
                            case 1:
                                GameState.inputHeld = true;
                                break;
                            case 2:
                                actor = GameState.findEntity(GameState.trackEntity[entity][track]);
                                break;
                            default:
                                break;
                        }
                        int pos = GameState.trackPos[entity][track];
                        int targetX = 0;
                        int targetY = 0;
                        short targetFrame = -1;
                        // each step starts with its frame number and the number of ops it holds
                        short keyFrame = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        byte opCount = data[pos++];
                        int op = 0;
                        for (int opIndex = 0; opIndex < opCount; opIndex++) {
                            if ((op = data[pos++] & 0xff) >= 100) {
                                // commands run only on their own frame; the size table tells how far to skip
                                int opStart = pos;
                                int argPos = pos;
                                int opSize = getOperandSize(op);
                                if (frame == keyFrame) {
                                    switch (op) {
                                        case 100: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short value = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            int index;
                                            if ((index = Sprite.findIndex(id)) != -1) {
                                                Sprite.select(index);
                                                Sprite.bounds[2] = (short) (Sprite.bounds[0] + Sprite.bounds[2]);
                                                Sprite.bounds[3] = (short) (Sprite.bounds[1] + Sprite.bounds[3]);
                                                GameState.updateEntity(value, value == 1 ? 31 : -1, Sprite.bounds);
                                            }
                                            break;
                                        }
                                        case 101: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            int flags;
                                            if ((flags = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8))) == 16) {
                                                flags |= 0x80000;
                                            }
                                            Sprite sprite;
                                            if ((sprite = GameState.findEntity(id)) != null) {
                                                sprite.flags |= flags;
                                            }
                                            if (id < 9999) {
                                                int bank = lookupPlayerIndex(id);
                                                int setBits;
                                                int clearBits = (setBits = flags >> 4 & 0xf) << 4;
                                                GameState.flagBanks[bank] |= setBits;
                                                GameState.flagBanks[bank] &= ~clearBits;
                                            }
                                            break;
                                        }
                                        case 102: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short duration = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            if (!GameState.muted) {
                                                GameState.startEffect(id, (duration * 12 + 500) / 1000, 2);
                                            }
                                            break;
                                        }
                                        case 103: {
                                            short target = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short speed = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            GameState.scrollTarget = target;
                                            GameState.scrollSpeed = speed * 12;
                                            break;
                                        }
                                        case 104: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            int flags;
                                            if ((flags = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8))) == 16) {
                                                flags |= 0x80000;
                                            }
                                            GameState.handleTrigger(id, flags);
                                            break;
                                        }
                                        case 105: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            Sprite sprite;
                                            (sprite = GameState.findEntity(id)).stop();
                                            sprite.flags |= 0x20000;
                                            break;
                                        }
                                        case 106: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            Sprite sprite;
                                            if ((sprite = GameState.findEntity(id)) != null) {
                                                sprite.mode = 2;
                                                sprite.reset();
                                                if (sprite.target != null) {
                                                    GameState.releaseTarget(sprite.target);
                                                    sprite.target = null;
                                                }
                                                sprite.flags &= ~0x20000;
                                            }
                                            break;
                                        }
                                        case 107: {
                                            short level = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            GameState.pendingLevel = GameState.levelIndexOf(level);
                                            break;
                                        }
                                        case 108:
                                            if (!GameState.muted) {
                                                short sound = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                GameState.playSound(sound);
                                            }
                                            break;
                                        case 109:
                                            GameState.setLevelByte(-1);
                                            GameState.eventId = -1;
                                            break;
                                        case 110: {
                                            short animation = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            GameState.player.setAnimation(animation);
                                            break;
                                        }
                                        case 111: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            int index;
                                            if ((index = Sprite.findIndex(id)) != -1) {
                                                Sprite.select(index);
                                                Sprite.bounds[2] = (short) (Sprite.bounds[0] + Sprite.bounds[2]);
                                                Sprite.bounds[3] = (short) (Sprite.bounds[1] + Sprite.bounds[3]);
                                                GameState.drawRegion(Sprite.bounds[0], Sprite.bounds[1], Sprite.bounds[2], Sprite.bounds[3]);
                                                break;
                                            }
                                            GameState.loadTiles();
                                            break;
                                        }
                                        case 112: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            Sprite.select(Sprite.findIndex(id));
                                            Sprite.bounds[2] = (short) (Sprite.bounds[0] + Sprite.bounds[2]);
                                            Sprite.bounds[3] = (short) (Sprite.bounds[1] + Sprite.bounds[3]);
                                            break;
                                        }
                                        case 113: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short limit = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            Sprite sprite;
                                            if ((sprite = GameState.findEntity(id)) != null) {
                                                sprite.setMinLimit(limit);
                                            }
                                            break;
                                        }
                                        case 115: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short duration = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short type = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            if (!GameState.muted) {
                                                GameState.startEffect(id, (duration * 12 + 500) / 1000, type);
                                            }
                                            break;
                                        }
                                        case 116:
                                            if (!GameState.muted) {
                                                short newMode = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                                argPos += 2;
                                                setPendingState(newMode, (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8)));
                                            }
                                            break;
                                        case 117: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            GameState.setVariable(id, (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8)));
                                            break;
                                        }
                                        case 118: {
                                            short value;
                                            if ((value = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8))) == 0) {
                                                boolean held = GameState.inputHeld;
                                                GameState.inputHeld = false;
                                                GameState.applyAction(false);
                                                GameState.inputHeld = held;
                                                break;
                                            }
                                            GameState.stateFlags |= 2;
                                            if (value == 2) {
                                                setPendingState(2, 0);
                                            }
                                            break;
                                        }
                                        case 119: {
                                            short scene = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            GameState.player = GameState.loadScene(scene);
                                            break;
                                        }
                                        case 120: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short move = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            short extra = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            if (!GameState.muted) {
                                                GameState.applyMove(GameState.findEntity(id), move, extra);
                                                break;
                                            }
                                            GameState.applyMove(GameState.findEntity(id), move, 0);
                                            break;
                                        }
                                        case 121: {
                                            short target = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            GameState.cameraTarget = target;
                                            break;
                                        }
                                        case 122:
                                            if (!GameState.muted) {
                                                GameState.cameraLocked = true;
                                            }
                                            break;
                                        case 123:
                                            Sprite.targetX = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            argPos += 2;
                                            Sprite.targetY = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            GameState.player.setAnimation(33);
                                            break;
                                        case 124: {
                                            short id = (short) ((data[argPos] & 0xff) + ((data[argPos + 1] & 0xff) << 8));
                                            Sprite.setFlag(id, 32);
                                            if (!GameState.muted) {
                                                GameState.playSound(28);
                                            }
                                            break;
                                        }
                                        case 125:
                                            GameState.player.resetState();
                                            GameState.cursor = 48;
                                            break;
                                        case 126:
                                            if (!GameState.muted) {
                                            }
                                            break;
                                        case 128:
                                            GameState.cutsceneOn = true;
                                            GameState.bitMasks[0].setMode(2);
                                            break;
                                        case 129:
                                            GameState.timerWait = true;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                pos = opStart + opSize;
                            } else {
                                int targetSet = 0;
                                switch (op) {
                                    case 11:
                                    case 12:
                                    case 21:
                                    case 31:
                                    case 41: {
                                        int x = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        int y = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        // -1 keeps the current coordinate
                                        int keepX = x == -1 ? 1 : 0;
                                        int keepY = y == -1 ? 1 : 0;
                                        if (keepX != 0) {
                                            if (actor != null) {
                                                x = actor.x;
                                            } else {
                                                x = GameState.cameraX;
                                            }
                                        }
                                        if (keepY != 0) {
                                            if (actor != null) {
                                                y = actor.y;
                                            } else {
                                                y = GameState.cameraY;
                                            }
                                        }
                                        if (frame <= keyFrame) {
                                            targetX = x;
                                            targetY = y;
                                            if (op == 11) {
                                                if (keepX == 0) {
                                                    targetX += 88;
                                                }
                                                if (keepY == 0) {
                                                    targetY += 97;
                                                }
                                            }
                                            targetFrame = keyFrame;
                                        }
                                        continue;
                                    }
                                    case 13: {
                                        short slot = (short) (data[pos++] & 0xff);
                                        short offsetX = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        short offsetY = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        if (frame <= keyFrame) {
                                            Sprite anchor;
                                            int anchorX = (anchor = GameState.findEntity(GameState.trackEntity[entity][slot])).x;
                                            int anchorY = anchor.y;
                                            targetX = anchorX + offsetX;
                                            targetY = anchorY + offsetY;
                                            targetFrame = keyFrame;
                                        }
                                        continue;
                                    }
                                    case 22:
                                    case 32:
                                    case 42:
                                        if (keyFrame <= frame) {
                                            actor.setFrame(data[pos]);
                                        }
                                        pos++;
                                        continue;
                                    case 23:
                                    case 43:
                                        if (keyFrame <= frame) {
                                            int bits;
                                            if (((bits = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                                    + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24))
                                                    & 0x10000) != 0) {
                                                actor.setFacingLeft(true);
                                            } else if ((bits & 0x800000) != 0) {
                                                actor.flags &= ~0x80;
                                            }
                                        }
                                        pos += 4;
                                        continue;
                                    case 24:
                                    case 44:
                                        if (keyFrame <= frame) {
                                            int bits;
                                            if (((bits = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8)
                                                    + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24))
                                                    & 0x10000) != 0) {
                                                actor.setFacingLeft(false);
                                            } else if ((bits & 0x800000) != 0) {
                                                actor.flags |= 0x80;
                                            }
                                        }
                                        pos += 4;
                                        continue;
                                    case 34:
                                    case 35:
                                    case 36: {
                                        short id = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                        pos += 2;
                                        commandTarget = GameState.findEntity(id);
                                        targetSet = 1;
                                        break;
                                    }
                                    case 37:
                                    case 38:
                                    case 39:
                                        break;
                                    default:
                                        continue;
                                }
                                // ops 34..39 carry one to three arguments
                                int argCount = (op - 34) % 3 + 1;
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
                                if (commandTarget != null) {
                                    if (keyFrame == frame) {
                                        commandTarget.runCommand(arg1, arg2, arg3, argCount);
                                    }
                                    commandTarget = null;
                                } else if (targetSet == 0 && keyFrame == frame) {
                                    if (argCount == 1) {
                                        switch (arg1) {
                                            case 0:
                                                GameState.resetScene();
                                                break;
                                            case 1:
                                                GameState.overlayState = 28;
                                                break;
                                            case 2:
                                                GameState.cinematicMode = false;
                                                GameState.overlayState = 0;
                                                break;
                                            case 3:
                                                GameState.restoreControl();
                                                GameState.controlRestored = true;
                                                break;
                                            case 4:
                                                GameState.cinematicMode = true;
                                                break;
                                            case 5:
                                                GameState.cinematicMode = false;
                                                break;
                                            case 6:
                                                Sprite.visibleMask |= 0x7fffffff;
                                                break;
                                            case 7:
                                                Sprite.visibleMask &= 0x80000000;
                                                break;
                                            case 8:
                                                resetWalk();
                                                break;
                                            case 9: {
                                                boolean held = GameState.inputHeld;
                                                GameState.inputHeld = false;
                                                GameState.applyAction(false);
                                                GameState.inputHeld = held;
                                                break;
                                            }
                                            case 10:
                                                GameState.triggerEvent();
                                                break;
                                            case 11:
                                                GameState.queueEvent(23);
                                                break;
                                            case 13:
                                                if (GameState.player.heldItem != 0) {
                                                    Sprite.counters[0] = 0;
                                                    GameState.player.setAnimation(28);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (argCount == 2) {
                                        switch (arg1) {
                                            case 0:
                                                GameState.overlayState = 110;
                                                break;
                                            case 1:
                                                clearCurrent();
                                                GameState.overlayState = 0;
                                                break;
                                            case 2:
                                                if (arg2 >= 0 && arg2 < 8) {
                                                    GameState.colorVariant = arg2;
                                                }
                                                break;
                                            case 3:
                                                GameState.overrideValue = (short) arg2;
                                                GameState.overrideActive = true;
                                                break;
                                            case 4:
                                                GameState.overrideActive = false;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (argCount == 3) {
                                        switch (arg1) {
                                            case 0:
                                                GameState.startTransition((short) arg2, (short) arg3);
                                                GameState.setPhase(74);
                                                GameState.player.flags |= 0x200;
                                                break;
                                            case 1:
                                                Sprite.retreating = true;
                                                Sprite.stopAll();
                                                GameState.startTransition(6, 0);
                                                GameState.setPhase(74);
                                                GameState.player.flags |= 0x200;
                                                break;
                                            case 2:
                                                GameState.nextLevel = GameState.levelIndexOf(arg2);
                                                GameState.playSound(17);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                        if (keyFrame == frame) {
                            GameState.trackPos[entity][track] = pos;
                        } else if (keyFrame < frame) {
                            GameState.trackPos[entity][track] = pos;
                        }
                        if (GameState.trackPos[entity][track] < data.length - 2) {
                            allDone = 0;
                        }
                        if (targetFrame >= 0) {
                            // move the camera or the actor a step towards the target of this key frame
                            if (trackType == 1 && (GameState.stateFlags & 2) == 0) {
                                if (op == 13) {
                                    GameState.cameraX = GameState.clamp(targetX, 88, GameState.worldWidth - 88);
                                    GameState.cameraY = GameState.clamp(targetY, 97, GameState.worldHeight - 97);
                                } else {
                                    int stepX = (targetX - GameState.cameraX) / (targetFrame - frame + 1);
                                    int stepY = (targetY - GameState.cameraY) / (targetFrame - frame + 1);
                                    GameState.cameraX = GameState.clamp(GameState.cameraX + stepX, 88, GameState.worldWidth - 88);
                                    GameState.cameraY = GameState.clamp(GameState.cameraY + stepY, 97, GameState.worldHeight - 97);
                                }
                            } else if (actor != null) {
                                int stepX = (targetX - actor.x) / (targetFrame - frame + 1);
                                actor.setVelocity(stepX << 8, (targetY - actor.y) / (targetFrame - frame + 1) << 8);
                                actor.updatePosition();
                                if (actor == GameState.player) {
                                    if (stepX < 0) {
                                        actor.setFacingLeft(true);
                                    } else if (stepX > 0) {
                                        actor.setFacingLeft(false);
                                    }
                                }
                            }
                        }
                    }
                }
                if (allDone != 0) {
                    GameState.endSequence(entity);
                }
            }
        }
    }

    private static void resetWalk() {
        Sprite.retreating = false;
        GameState.player.setAnimation(0);
        GameState.restoreControl();
        GameState.player.flags &= ~0x200;
        Sprite.globalFlags |= 0x20;
    }

    static void setIdleState() {
        if (Sprite.altIdle) {
            GameState.player.setAnimation(13);
        } else if (Sprite.currentAction != 2 && Sprite.currentAction != 3 && Sprite.currentAction != 34) {
            GameState.player.setAnimation(0);
        }
        setPendingState(6, 0);
        GameState.stateFlags |= 1;
    }

    // mode 3 waits for the given time in milliseconds, converted to ticks
    private static void setPendingState(int mode, int duration) {
        GameState.busy = true;
        GameState.mode = mode;
        if (mode == 3) {
            GameState.waitTicks = (duration * 12 + 500) / 1000;
        }
    }

    private static int getOperandSize(int op) {
        return GameState.operandSizes[op - 100];
    }

    static int findFreeSlot() {
        for (int i = 0; i < 5; i++) {
            if (GameState.slots[i] < 0) {
                return i;
            }
        }
        return -1;
    }
}
