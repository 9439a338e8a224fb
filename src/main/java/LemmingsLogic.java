/**
 * Runs the per-frame rules for every sprite in a world whose state lives in static fields of Game
 * and Sprite. initEntity unpacks packed short records (type, id, x, y, animation, flag word, extra
 * params) into sprites. createEntity builds such records for sprites spawned at run time and
 * passes them to Game.spawnSprite. stepEntity moves a sprite, drags any attached target along,
 * then dispatches on its behavior code: player input, item pickup, table-driven enemy transitions
 * through applyActionCode, waypoint movers, trigger zones, projectiles, a boss and a swinging
 * rope; runPlayerState runs the player's numbered states in entry, update and exit phases, and
 * drawEntity maps world positions to the screen around the camera. Results pass between these
 * methods through shared fields such as Sprite.collisionFlags, Sprite.hitSprite, Sprite.inputKeys,
 * Sprite.playerState and Sprite.globalEvents, so the order of calls within a frame matters.
 */
public class LemmingsLogic {

    /**
     * Fills sprite from the record that starts at data[offset]; length is the record's total
     * number of shorts including the seven fixed ones. Fields read: [0] type, [1] id, [2] x and
     * [3] y in whole pixels, [5] starting animation, [6] flag word, and [7] onward copied into
     * params; slot 4 is not read. Per-type constants come from Sprite.typeData at
     * typeOffsets[type] plus 4 (palette and remap bytes), 5 (behavior), 6 and 7 (the size passed
     * to resize), 8 (flags) and 9 (layer).
     */
    static void initEntity(Sprite sprite, short[] data, int length, int offset, int tileIndex) {
        // A negative tileIndex keeps the sprite out of Game.actors; any other value overwrites
        // that slot, so two sprites given the same index leave only the later one registered.
        sprite.entityIndex = tileIndex;
        if (sprite.entityIndex >= 0) {
            Game.actors[sprite.entityIndex] = sprite;
        }

        sprite.scale = 100;
        sprite.angle = 0;
        sprite.type = data[offset];
        sprite.id = data[offset + 1];
        // Type 86 starts in its alternate form; the enemy update reads transitions86Alt while
        // altForm holds, and action 55 clears it.
        if (sprite.type == 86) {
            sprite.altForm = true;
        }

        // The record's flag word is masked to 16 unsigned bits and OR'd with the type's fixed
        // flags, so a record can add flag bits but never clear bits the type sets. Bit 1 of the
        // combined word gives the initial facing.
        sprite.flags = 0;
        sprite.flags |= data[offset + 6] & 0xffff;
        sprite.flags |= Sprite.typeData[Sprite.typeOffsets[sprite.type] + 8];
        sprite.facingLeft = (sprite.flags & 1) != 0;
        sprite.behavior = Sprite.typeData[Sprite.typeOffsets[sprite.type] + 5];
        // Flag 0x400000 asks for a 10-int motion array, allocated only when none exists, so a
        // reused sprite keeps its old array and values. Elsewhere motion[0] and motion[1] act as
        // per-frame acceleration and motion[2] and motion[3] as velocity, all in 1/256 pixel
        // units.
        if ((sprite.flags & 0x400000) != 0 && sprite.motion == null) {
            sprite.motion = new int[10];
        }

        sprite.resize(Sprite.typeData[Sprite.typeOffsets[sprite.type] + 6], Sprite.typeData[Sprite.typeOffsets[sprite.type] + 7]);
        // Record positions are whole pixels while moveTo takes 1/256 pixel units; shifting left by
        // 8 converts, so x = 100 becomes 25600.
        sprite.moveTo(data[offset + 2] << 8, data[offset + 3] << 8);
        sprite.setAnimation(data[offset + 5]);
        sprite.layer = Sprite.typeData[Sprite.typeOffsets[sprite.type] + 9];
        int extraCount;
        // Everything after the seven fixed fields becomes params. A record of exactly seven shorts
        // does not touch params, leaving whatever array the sprite already had. Example: the
        // 10-short coin record built by createEntity yields params of length 3 holding data[7],
        // data[8] and data[9].
        if ((extraCount = length - 7) > 0) {
            sprite.params = new short[extraCount];

            for (int index = 0; index < extraCount; index++) {
                sprite.params[index] = data[offset + 7 + index];
            }
        }

        // Mirrored sprites get their hitbox from params 1 to 4, passed in the order 3, 4, 1, 2,
        // the same order the enemy and boss updates use every frame.
        if (sprite.isMirrored()) {
            sprite.setHitbox(sprite.param(3), sprite.param(4), sprite.param(1), sprite.param(2));
        }

        // Type flag 0x1000000 turns on physics bit 4, the same bit that actions 46 and 47 later
        // set and clear.
        if ((sprite.flags & 0x1000000) != 0) {
            sprite.physics |= 4;
        }

        // Flag 0x800000 stores the spawn position and the record's animation through saveRespawn.
        if ((sprite.flags & 0x800000) != 0) {
            sprite.saveRespawn(sprite.x, sprite.y, data[offset + 5]);
        }

        // Behavior 10 sprites are the trigger zones that stepEntity handles; initTextZone prepares
        // them before their first step.
        if (sprite.behavior == 10) {
            sprite.initTextZone();
        }

        // mode is the state number each behavior switches on. Starting at 0 matters: enemies
        // (behavior 6), waypoint movers (8), the boss (25) and the rope (51) all do their one-time
        // setup in mode 0 on their first step.
        sprite.mode = 0;
        // Per-type scratch arrays are sized for the highest index each type's update code uses.
        // For enemy types 55, 71, 86, 87, 97 and 150, args[2] starts at 3 and holds the hits still
        // needed while the player is in state 11; action 28 takes one per hit and defeats the
        // enemy at 0.
        switch (sprite.type) {
            // Types 0 and 113 start with pose 0 and state 0; collectItem also singles out these
            // two types when it builds its overlap rectangle.
            case 0 -> {
                sprite.args = new int[9];
                sprite.applyPose(0);
                sprite.setState(0);
            }
            // Types 20, 27, 104 and 105 get a single child slot. Actions 3 and 21 free any child
            // stored there, and the boss stores itself in children[0] of the type 105 shots it
            // fires so updateProjectile can reach it.
            case 20 -> {
                sprite.children = new Sprite[1];
                sprite.args = new int[28];
                sprite.args[2] = 12;
            }
            case 27 -> {
                sprite.args = new int[9];
                sprite.children = new Sprite[1];
            }
            case 55, 71, 86, 87, 97, 150 -> {
                sprite.args = new int[9];
                sprite.args[2] = 3;
            }
            case 66 -> {
                sprite.args = new int[34];
                sprite.args[2] = 12;
            }
            case 104 -> {
                sprite.args = new int[14];
                sprite.args[2] = 12;
                sprite.children = new Sprite[1];
            }
            case 105 -> {
                sprite.args = new int[9];
                sprite.children = new Sprite[1];
            }
            case 113 -> {
                sprite.args = new int[9];
                sprite.applyPose(0);
                sprite.setState(0);
            }
            case 126 -> sprite.args = new int[9];
            default -> {
            }
        }
    }

    /**
     * Pre-increments the shared Sprite.lastId, so each record built by createEntity gets an id one
     * above the previous one; like any Java increment it wraps silently once the field passes its
     * largest value.
     */
    static short nextId() {
        return ++Sprite.lastId;
    }

    /**
     * Builds a record in the layout initEntity reads, spawns it through Game.spawnSprite and
     * returns the new sprite. x and y are whole pixels cast to short, so positions outside the
     * short range wrap; slot 4 stays 0. Every record uses flag word 160 except types 126 and 156,
     * which use 176. A type not listed returns null, and several callers set fields on the result
     * at once, so only listed types may be requested.
     */
    static Sprite createEntity(int type, int x, int y) {
        short[] data;
        switch (type) {
            case 2:
                // Coin record: params become [1, 0, Sprite.coinSpriteId], since data[8] is left at
                // 0.
                data = new short[10];
                data[0] = 2;
                data[1] = nextId();
                data[2] = (short) x;
                data[3] = (short) y;
                data[5] = 0;
                data[6] = 160;
                data[7] = 1;
                data[9] = (short) Sprite.coinSpriteId;
                return Game.spawnSprite(data, data.length);
            case 7:
                // Type 7 gets params [3, 3, 10]; in behavior 2 mode 28 this type comes to a full
                // stop and goes back to mode 0 with no physics.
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
                return Game.spawnSprite(data, data.length);
            case 8:
                // Types 8 and 19 carry a single param of 1 followed by two zeros. Type 8 is the
                // drop a boss rock can leave on impact, and type 19 is spawned above an item that
                // hits a sprite in mode 36.
                data = new short[10];
                data[0] = 8;
                data[1] = nextId();
                data[2] = (short) x;
                data[3] = (short) y;
                data[5] = 0;
                data[6] = 160;
                data[7] = 1;
                return Game.spawnSprite(data, data.length);
            case 11:
                // Type 11 uses the bare seven-short record, so it gets no new params;
                // updateProjectile skips its params-based hitbox call for this type.
                data = new short[7];
                data[0] = 11;
                data[1] = nextId();
                data[2] = (short) x;
                data[3] = (short) y;
                data[5] = 1;
                data[6] = 160;
                return Game.spawnSprite(data, data.length);
            case 19:
                data = new short[10];
                data[0] = 19;
                data[1] = nextId();
                data[2] = (short) x;
                data[3] = (short) y;
                data[5] = 0;
                data[6] = 160;
                data[7] = 1;
                return Game.spawnSprite(data, data.length);
            case 32:
                // Type 32 starts on animation 10 with params [3, 0, 0]; behavior 2 counts its
                // timer up and calls onBlockHit once it passes 72.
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
                return Game.spawnSprite(data, data.length);
            case 44:
                // Type 44 params are [-1, 0, 0].
                data = new short[10];
                data[0] = 44;
                data[1] = nextId();
                data[2] = (short) x;
                data[3] = (short) y;
                data[5] = 0;
                data[6] = 160;
                data[7] = -1;
                return Game.spawnSprite(data, data.length);
            case 46:
                // Twelve shorts give five params, here [9, 8, -4, -8, 0]. When updateProjectile
                // handles such a sprite, it passes params 2, 3, 0 and 1 to setHitbox (here -4, -8,
                // 9, 8) and uses params[4] as its hit marker, which starts at 0 from the unset
                // data[11].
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
                return Game.spawnSprite(data, data.length);
            case 65:
                // Type 65 uses the same twelve-short layout with params [18, 7, -9, -7, 0]; action
                // 35 spawns it 40 pixels below an enemy.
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
                return Game.spawnSprite(data, data.length);
            case 105:
                // Type 105 uses params [11, 10, -5, -10, 0]; the boss fires it as a shot or drops
                // three at once as rocks.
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
                return Game.spawnSprite(data, data.length);
            case 120:
                // Type 120, spawned by action 52, uses params [20, 20, -10, -20, 0].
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
                return Game.spawnSprite(data, data.length);
            case 156:
            case 126:
                // Types 156 and 126 share a seven-short record with flag word 176; only the
                // starting animation differs, 9 for 126 and 0 for 156.
                data = new short[7];
                data[0] = (short) type;
                data[1] = nextId();
                data[2] = (short) x;
                data[3] = (short) y;
                data[5] = (short) (type == 126 ? 9 : 0);
                data[6] = 176;
                return Game.spawnSprite(data, data.length);
            case 129:
                // Type 129 params are [50, 5000, -1].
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
                return Game.spawnSprite(data, data.length);
            default:
                return null;
        }
    }

    /**
     * True while Sprite.interactTarget holds a sprite. This class clears it, and sets interactType
     * 7 with it, when a jump starts, on action 17 and when a behavior-15 projectile hits the
     * player.
     */
    static boolean hasActiveTarget() {
        if (Sprite.interactTarget != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws one sprite relative to the camera. Nothing is drawn unless flag 0x80 is set and
     * visibility is 0 or less. World positions become screen positions by subtracting cameraX - 88
     * and cameraY - 97 and then adding 26, so a sprite exactly at the camera lands at (88, 123).
     */
    static void drawEntity(Sprite sprite) {
        try {
            int savedAnim = sprite.anim;
            int x = sprite.x;
            int y = sprite.y;
            if (sprite.visibility <= 0 && (sprite.flags & 0x80) != 0) {
                if (sprite.animation == null) {
                    return;
                }

                // Behavior 51 draws itself through drawChain and returns before the remap index is
                // touched, so nothing needs restoring.
                if (sprite.behavior == 51) {
                    sprite.drawChain();
                    return;
                }

                // Flag 0x800 shifts the sprite by the camera's horizontal delta, scaled to 1/256
                // pixels. x and y were read before the shift, so this draw still uses the old
                // position, while the tiled path's shiftX picks up the difference.
                if ((sprite.flags & 0x800) != 0) {
                    sprite.translate(Game.cameraDX << 8, 0);
                }

                // Flag 0x40000 fixes the vertical draw position to the camera: y becomes cameraY
                // plus half of Game.clipBounds[3] as filled in by measureFrame for the current
                // frame.
                if ((sprite.flags & 0x40000) != 0) {
                    y = Game.cameraY;
                    Game.measureFrame(sprite.animation, sprite.anim, sprite.animFrame);
                    y += Game.clipBounds[3] >> 1;
                }

                int screenX = x;
                int screenY = y;
                // Flag 0x400 marks positions that are already screen coordinates, so the camera
                // transform is skipped.
                if ((sprite.flags & 0x400) == 0) {
                    screenX -= Game.cameraX - 88;
                    screenY = screenY - (Game.cameraY - 97) + 26;
                }

                int palette;
                // A negative per-sprite palette falls back to the low byte of type data entry 4.
                if ((palette = sprite.palette) < 0) {
                    palette = Sprite.typeData[Sprite.typeOffsets[sprite.type] + 4] & 0xff;
                }

                if (palette != -1) {
                    sprite.animation.setActivePalette(palette);
                }

                // The high byte of type data entry 4 is the remap index for this draw only; the
                // previous index is put back at the end so later draws with the same animation
                // object see it unchanged.
                int savedRemap = sprite.animation.getRemapIndex();
                sprite.animation.setRemapIndex(Sprite.typeData[Sprite.typeOffsets[sprite.type] + 4] >> 8 & 0xff);
                if (sprite.behavior == 4) {
                    // tiled sprite: draws its footprint cell by cell, clipped to the screen
                    int shiftX = x - sprite.x;
                    // The offset between the draw point and the sprite's real position is non-zero
                    // only after flags 0x800 or 0x40000 moved it. It is added to bounds for the
                    // grid arithmetic and subtracted again after drawing.
                    int shiftY = y - sprite.y;
                    sprite.bounds[0] += shiftX;
                    sprite.bounds[1] += shiftY;
                    // Every cell has the type's base size; params 3 and 4 give the grid's column
                    // and row counts, and sprite.cells[column][row] holds one byte per cell, with
                    // values below -1 not drawn.
                    int cellWidth = Sprite.typeData[Sprite.typeOffsets[sprite.type] + 6];
                    int cellHeight = Sprite.typeData[Sprite.typeOffsets[sprite.type] + 7];
                    int firstColumn = 0;
                    int firstRow = 0;
                    int columns = sprite.param(3);
                    int rows = sprite.param(4);
                    int viewLeft = Game.getScreenX(1);
                    int viewTop = Game.getScreenY(1, true);
                    int left = sprite.bounds[0] - viewLeft;
                    int top = sprite.bounds[1] - viewTop;
                    // Columns wholly left of the view are skipped and left keeps the remainder.
                    // Example: left = -40 with cellWidth 16 gives firstColumn 2 and left -8, so
                    // the first drawn column starts 8 pixels off screen at its true place.
                    if (left < 0) {
                        firstColumn = -left / cellWidth;
                        left %= cellWidth;
                    }

                    // Types 82 and 151 are not clipped vertically, so every row is kept.
                    if (top < 0 && sprite.type != 82 && sprite.type != 151) {
                        firstRow = -top / cellHeight;
                        top %= cellHeight;
                    }

                    int right = sprite.bounds[2] - viewLeft;
                    int bottom = sprite.bounds[3] - viewTop;
                    // Trailing columns past the 176-pixel view width are dropped by lowering the
                    // column limit. Example: right = 210 with cellWidth 16 removes (210 - 176) /
                    // 16 = 2 columns.
                    if (right > 176) {
                        columns -= (right - 176) / cellWidth;
                    }

                    // Rows get the same trimming against a 194-pixel view height, again except for
                    // types 82 and 151.
                    if (bottom > 194 && sprite.type != 82 && sprite.type != 151) {
                        rows -= (bottom - 194) / cellHeight;
                    }

                    // The 26-pixel top offset matches the camera transform above. startX is the
                    // middle of the first drawn column and startY the bottom of the first drawn
                    // row; these are the points passed to drawAt.
                    top += 26;
                    int startX = left + (cellWidth >> 1);
                    int startY = top + cellHeight;
                    int drawX = startX;
                    int baseAnim = sprite.anim;
                    // Param 6 can name a different animation for row 0; -1 keeps the base
                    // animation on every row. Since setAnimation runs per cell, the base animation
                    // is put back after the grid.
                    short firstRowAnim = sprite.param(6);
                    // Type 82 draws a single row. Neighbouring columns run the animation 3 frames
                    // apart, wrapping at its frame count. A column that the player overlaps with
                    // its bottom edge at or above the column's top shows animation 2, frame 0
                    // instead.
                    if (sprite.type == 82) {
                        int anim = sprite.anim;
                        int frame = sprite.animFrame;
                        int frameCount = sprite.animation.getAnimFrameCount(anim);
                        int currentFrame = frame;

                        for (int column = firstColumn; column < columns; column++) {
                            // Cells below -1 are skipped, but the frame offset and x position
                            // still advance, so skipped cells still count toward the stagger.
                            if (sprite.cells[column][0] >= -1) {
                                sprite.anim = anim;
                                sprite.animFrame = currentFrame;
                                short[] cell = {(short) (sprite.bounds[0] + column * cellWidth), sprite.bounds[1],
                                        (short) (sprite.bounds[0] + (column + 1) * cellWidth), sprite.bounds[3]};
                                short[] playerBounds = Game.player.bounds;
                                if (Sprite.intersects(playerBounds, cell) && playerBounds[3] <= cell[1]) {
                                    sprite.anim = 2;
                                    sprite.animFrame = 0;
                                }

                                sprite.drawAt(drawX, startY, 0);
                            }

                            currentFrame = (currentFrame + 3) % frameCount;
                            drawX += cellWidth;
                        }

                        // The per-column animation and frame changes are undone here so they do
                        // not carry into the sprite's own animation state.
                        sprite.anim = anim;
                        sprite.animFrame = frame;
                    } else {
                        for (int column = firstColumn; column < columns; column++) {
                            int drawY = startY;
                            byte[] cells = sprite.cells[column];

                            for (int row = firstRow; row < rows; row++) {
                                sprite.setAnimation(row == 0 && firstRowAnim != -1 ? firstRowAnim : baseAnim);
                                if (cells[row] >= -1) {
                                    sprite.drawAt(drawX, drawY, 0);
                                }

                                drawY += cellHeight;
                            }

                            drawX += cellWidth;
                        }
                    }

                    // Type 151 adds edge pieces in row 0 around undrawn cells. At each such cell,
                    // animation 5 is drawn when the cell to its left is drawn or it is the grid's
                    // first column, and animation 6 when the cell to its right is drawn or it is
                    // the last. Both pieces sit at the undrawn cell's own position.
                    if (sprite.type == 151) {
                        int edgeX = startX;

                        for (int column = firstColumn; column < columns; column++) {
                            if (sprite.cells[column][0] < -1) {
                                if (column == 0 || sprite.cells[column - 1][0] >= -1) {
                                    sprite.setAnimation(5);
                                    sprite.drawAt(edgeX, startY, 0);
                                }

                                if (column == sprite.cells.length - 1 || sprite.cells[column + 1][0] >= -1) {
                                    sprite.setAnimation(6);
                                    sprite.drawAt(edgeX, startY, 0);
                                }
                            }

                            edgeX += cellWidth;
                        }
                    }

                    sprite.setAnimation(baseAnim);
                    sprite.bounds[0] -= shiftX;
                    sprite.bounds[1] -= shiftY;
                } else {
                    // drawFlags carries the mirror bit that stepEntity syncs to facingLeft.
                    sprite.drawAt(screenX, screenY, sprite.drawFlags);
                    // The player in state 33 gets a ring drawn around a point 99 pixels above its
                    // draw point. It is five repeats of a 27-degree arc in one colour and a
                    // 45-degree arc that switches between two colours on even and odd frames,
                    // covering 360 degrees. pulseSize gives the radius in 1/256 pixels, and the
                    // start angle advances by 1999/256 degrees per frame.
                    if (Game.player == sprite && Sprite.playerState == 33) {
                        int arcX = screenX - (Sprite.pulseSize >> 8);
                        int arcY = screenY - (Sprite.pulseSize >> 8) - 99;
                        int arcSize = 2 * (Sprite.pulseSize >> 8) - 1;
                        int arcAngle = (1999 * Game.frameCount >> 8) % 360;

                        for (int segment = 0; segment < 5; segment++) {
                            Game.graphics.setColor(16711680);
                            Game.graphics.drawArc(arcX, arcY, arcSize, arcSize, arcAngle, 27);
                            arcAngle += 27;
                            Game.graphics.setColor(Game.frameCount % 2 == 0 ? 16776960 : 65280);
                            Game.graphics.drawArc(arcX, arcY, arcSize, arcSize, arcAngle, 45);
                            arcAngle += 45;
                        }
                    }
                }

                // Restoring the remap index here covers both the tiled and single-draw paths.
                sprite.animation.setRemapIndex(savedRemap);
            }

            sprite.anim = savedAnim;
        } catch (RuntimeException exception) {
            throw exception;
        }
    }

    /**
     * Returns the pixel y of the walkable surface at pixel (x, y) in tile layer 1 (16-pixel
     * tiles), or -1. The tile holding y - 1 is tried first; if its type is not in mask 0x1e0c01bf,
     * y must be within one pixel of a tile boundary and the tile holding y + 1 is tried instead.
     * Sloped types add a height that depends on x within the tile and set Sprite.collisionFlags
     * bit 0x80, or 0x40 when Game.tileFlipped, plus 0x100 for the half-gradient group.
     */
    static int computeGroundY(int x, int y) {
        int column = x / 16;
        int row = (y - 1) / 16;
        int tile = Game.getTileType(column, row, 1);
        int tileMask;
        // Type membership is a bit test: tile type t belongs to the set when bit t of the mask is
        // set. Example: tile 4 gives tileMask 0x10, which is inside 0x1e0c01bf.
        if (((tileMask = 1 << tile) & 0x1e0c01bf) == 0) {
            int offsetY;
            // Remainders 2 to 14 mean y sits inside a tile rather than at its edge, so there is no
            // surface to report; only remainders 0, 1 and 15 go on to the second probe.
            if ((offsetY = y % 16) > 1 && offsetY < 15) {
                return -1;
            }

            row = (y + 1) / 16;
            tile = Game.getTileType(column, row, 1);
            if (((tileMask = 1 << tile) & 0x1e0c01bf) == 0) {
                return -1;
            }
        } else if ((tileMask & 0x100) != 0) {
            // Tile type 8, the only type behind bit 0x100, looks one row up. If that tile is not
            // in the set, the original row is read again so tileMask still matches the tile in
            // use.
            row--;
            tile = Game.getTileType(column, row, 1);
            if (((tileMask = 1 << tile) & 0x1e0c01bf) == 0) {
                row++;
                tile = Game.getTileType(column, row, 1);
                tileMask = 1 << tile;
            }
        }

        int groundY;
        // This mask is the first one without bit 8, so among the accepted types only type 8
        // reaches the flat else branch, which reports the tile's top edge.
        if ((tileMask & 0x1e0c00bf) != 0) {
            int offsetX = x % 16;
            // Game.tileFlipped, read after the lookups above, mirrors the position inside the tile
            // so a flipped slope rises the other way.
            if (Game.tileFlipped) {
                offsetX = 16 - offsetX;
                Sprite.collisionFlags |= 0x40;
            } else {
                Sprite.collisionFlags |= 0x80;
            }

            // Quarter-gradient slopes, types 0 to 3 and 25 to 28: the tile's index within its
            // group times 16, plus offsetX, divided by 4, is added to the tile's top. Example:
            // tile 2 at offsetX 8 in row 5 gives 80 + (32 + 8) / 4 = 90.
            if ((tileMask & 0x1e00000f) != 0) {
                groundY = (row << 4) + ((tile - ((tileMask & 0xf) != 0 ? 0 : 25) << 4) + offsetX) / 4;
            } else if ((tileMask & 0xc0030) != 0) {
                // Half-gradient slopes, types 4, 5, 18 and 19, are measured from 4 or 18 and
                // divided by 2. Example: tile 5 at offsetX 4 in row 3 gives 48 + (16 + 4) / 2 =
                // 58.
                groundY = (row << 4) + ((tile - ((tileMask & 0x30) != 0 ? 4 : 18) << 4) + offsetX) / 2;
                Sprite.collisionFlags |= 0x100;
            } else {
                // Type 7 is the only type left in this mask and reports a surface 8 pixels below
                // the tile's top.
                groundY = (row << 4) + 8;
            }
        } else {
            groundY = row << 4;
        }

        return groundY;
    }

    /**
     * Advances one sprite by one frame. A sprite with a motion array first runs acceleration and
     * collision resolution, then moves and carries its target with it. The behavior switch comes
     * next and reads what that pass left in shared fields such as Sprite.collisionFlags. Finally
     * the mirror bit in drawFlags is synced to facingLeft and the facing is passed on to the
     * target.
     */
    static void stepEntity(Sprite sprite) {
        sprite.updateVisibility();
        if (sprite.motion != null) {
            // Cleared before resolveCollisions so this sprite's behavior code sees only the
            // collisions from its own movement.
            Sprite.collisionFlags = 0;
            sprite.applyAcceleration();
            sprite.resolveCollisions();
            // With physics bit 0x1000000 set and bit 0x40 clear, the step uses the displacement
            // that collision resolution left in Sprite.resolvedDx and resolvedDy instead of the
            // raw velocity. Both shared values are zeroed straight after so they cannot carry into
            // another sprite.
            boolean overridden = (sprite.physics & 0x1000000) != 0 && (sprite.physics & 0x40) == 0;
            int velocityX = overridden ? Sprite.resolvedDx : sprite.motion[2];
            int velocityY = overridden ? Sprite.resolvedDy : sprite.motion[3];
            Sprite.resolvedDy = 0;
            Sprite.resolvedDx = 0;
            int oldX = sprite.x;
            int oldY = sprite.y;
            sprite.translate(velocityX, velocityY);
            // Event bits 0x10 and 0x20 replace the carried displacement with the distance
            // translate actually produced, in 1/256 pixels, so the target moves exactly as far as
            // this sprite did.
            if ((sprite.events & 0x10) != 0) {
                velocityX = sprite.x - oldX << 8;
            }

            if ((sprite.events & 0x20) != 0) {
                velocityY = sprite.y - oldY << 8;
            }

            // The attached target follows this sprite. The player, when no script holds busyCount
            // above 0, gets the displacement as its velocity; any other target is translated
            // directly. A second correction then applies the difference between the two sprites'
            // sub-pixel parts (motion[4] against x << 8). For the player, the vertical part
            // compares the player's motion[5] with this sprite's motion[5] minus its bounds
            // height.
            if (sprite.target != null) {
                if (sprite.target == Game.player && Game.busyCount <= 0) {
                    sprite.target.setVelocity(velocityX, velocityY);
                    int dx = sprite.motion[4] - (sprite.x << 8) - (sprite.target.motion[4] - (sprite.target.x << 8));
                    int height = sprite.motion[5] - (sprite.bounds[3] - sprite.bounds[1]);
                    int dy = sprite.target.motion[5] - height;
                    if (dx != 0 || dy != 0) {
                        sprite.target.setVelocity(dx, dy);
                    }
                } else {
                    sprite.target.translate(velocityX, velocityY);
                    int dx = sprite.motion[4] - (sprite.x << 8) - (sprite.target.motion[4] - (sprite.target.x << 8));
                    int dy = sprite.motion[5] - (sprite.y << 8) - (sprite.target.motion[5] - (sprite.target.y << 8));
                    if (dx != 0 || dy != 0) {
                        sprite.target.translate(dx, dy);
                    }
                }
            }
        }

        // The label lets cases inside behavior 2's mode switch leave the whole dispatch; a plain
        // break there only leaves the inner switch and reaches the collectItem call after it.
        behaviorSwitch:
        switch (sprite.behavior) {
            // Player behavior: maps this frame's held and tapped keys onto Sprite.inputKeys bits,
            // checks hazards and special tiles under the player, then runs the current state
            // through tickState. Each tile case that starts a new mode uses break and so skips
            // tickState for that frame.
            case 0: {
                // Zeroed at the start of each player step, so a bit another sprite sets, such as
                // 0x20 from a finished mount or boss, stays visible until the player's next step.
                Sprite.globalEvents = 0;
                sprite.timer--;
                Game.updateCombo();
                sprite.setAttackHitbox(50, 38, 0);
                // Mask 10 covers keys 2 and 8, the same taps tested below; releasing either clears
                // jumpFlags bit 1, which those taps need in order to add input bits 1 and 2.
                if (Game.isAnyReleased(10)) {
                    Sprite.jumpFlags &= ~1;
                }

                // inputKeys is rebuilt from nothing each frame; jumpFlags bit 2 keeps input bit 2
                // set across frames.
                Sprite.clearInput();
                if ((Sprite.jumpFlags & 2) != 0) {
                    Sprite.inputKeys |= 2;
                }

                // isHeld(4240) uses the same keys as tap mask 0x1090 (4240 is 0x1090), and 8768
                // matches 0x2240 the same way. Holding sets only 0x400 or 0x800, while a tap
                // without a hold also adds 1 or 2.
                if (Game.isHeld(4240)) {
                    Sprite.inputKeys |= 0x400;
                } else if ((Game.keysTapped & 0x1090) != 0) {
                    Sprite.inputKeys |= 0x401;
                }

                if (Game.isHeld(8768)) {
                    Sprite.inputKeys |= 0x800;
                } else if ((Game.keysTapped & 0x2240) != 0) {
                    Sprite.inputKeys |= 0x802;
                }

                if ((Game.keysTapped & 0x4000) != 0) {
                    Sprite.inputKeys |= 0x80000;
                }

                if ((Game.keysTapped & 4) != 0) {
                    Sprite.inputKeys |= 4;
                }

                // Taps on key 2 or key 8 always add input 8 or 0x10, and add 1 or 2 only while
                // jumpFlags bit 1 is set.
                if ((Game.keysTapped & 2) != 0) {
                    if ((Sprite.jumpFlags & 1) != 0) {
                        Sprite.inputKeys |= 1;
                    }

                    Sprite.inputKeys |= 8;
                }

                if ((Game.keysTapped & 8) != 0) {
                    if ((Sprite.jumpFlags & 1) != 0) {
                        Sprite.inputKeys |= 2;
                    }

                    Sprite.inputKeys |= 0x10;
                }

                if ((Game.keysTapped & 0x8100) != 0) {
                    Sprite.inputKeys |= 0x20;
                }

                if ((Game.keysTapped & 0x10020) != 0) {
                    Sprite.inputKeys |= 0x80;
                }

                if ((Game.keysTapped & 1) != 0) {
                    Sprite.inputKeys |= 0x100000;
                }

                if ((Game.keysTapped & 0x32d0) != 0) {
                    Sprite.inputKeys |= 0x100;
                }

                if ((Game.keysTapped & 0x8100) != 0) {
                    Sprite.inputKeys |= 0x200;
                }

                if ((Game.keysTapped & 0x400e) != 0) {
                    Sprite.inputKeys |= 0x40;
                }

                if ((Game.keysTapped & 0x400e) != 0) {
                    Sprite.inputKeys |= 0x1000;
                }

                if ((Game.keysTapped & 0x8380) != 0) {
                    Sprite.inputKeys |= 0x2000;
                }

                if ((Game.keysTapped & 0x1092) != 0) {
                    Sprite.inputKeys |= 0x4000;
                }

                if ((Game.keysTapped & 0x2248) != 0) {
                    Sprite.inputKeys |= 0x8000;
                }

                if ((Game.keysTapped & 0x8380) != 0) {
                    Sprite.inputKeys |= 0x10000;
                }

                if ((Game.keysTapped & 0x80) != 0) {
                    Sprite.inputKeys |= 0x20000;
                }

                if ((Game.keysTapped & 0x200) != 0) {
                    Sprite.inputKeys |= 0x40000;
                }

                // lockedKeys removes inputs that other code has locked, such as the direction bit
                // set on surface 196611 below; script flag 1 or Game.isBusy() blanks every input.
                Sprite.inputKeys &= ~Sprite.lockedKeys;
                if ((Game.scriptFlags & 1) != 0 || Game.isBusy()) {
                    Sprite.inputKeys = 0;
                }

                // actionTimer counts down one per player step and calls kill() when it reaches 0.
                // The respawn path below sets it to 6, so the kill comes on the sixth step after
                // that.
                if (Sprite.actionTimer > 0 && --Sprite.actionTimer == 0) {
                    sprite.kill();
                    break;
                }

                // With counter 3 at or below 0 the player dies, unless already in state 9, 10 or
                // 19.
                if (Sprite.playerState != 9 && Sprite.playerState != 10 && Sprite.playerState != 19 && Game.getCounter(3) <= 0) {
                    sprite.die();
                    break;
                }

                // Tile tests run only while counter 3 is positive. The tile at tileTypeAt(0, 2) is
                // tested against 0x18000, which holds types 15 and 16. Type 15 resets and respawns
                // the player, keeping animation 19 or 36 if one was showing; type 16 calls kill().
                if (Game.getCounter(3) > 0) {
                    int tile = sprite.tileTypeAt(0, 2);
                    int tileMask;
                    if (((tileMask = 1 << tile) & 0x18000) != 0) {
                        if (tile == 15) {
                            int anim = sprite.anim;
                            Game.resetPlayer();
                            sprite.respawn();
                            if (anim == 19 || anim == 36) {
                                sprite.setAnimation(anim);
                            }

                            Sprite.actionTimer = 6;
                            break;
                        }

                        if (tile == 16) {
                            sprite.kill();
                        }
                        break;
                    }

                    // Mask 0x20000 is tile type 17, which knocks the player back unless
                    // invulnerable; tileMask still comes from tileTypeAt(0, 2).
                    if ((tileMask & 0x20000) != 0 && !Sprite.isInvulnerable()) {
                        sprite.knockBack(0, 0, 2, true);
                    }

                    // Starts of water, hanging, ladder and climbing are tested only while none of
                    // those modes is active.
                    if (!Sprite.inWater && !Sprite.barMode && !Sprite.ladderMode && !Sprite.climbMode) {
                        // Types 9 to 13 (mask 0x3e00) enter water and type 20 (0x100000) starts a
                        // hang, both only with a vertical speed that is not upward. Type 21
                        // (0x200000) starts a ladder for any sprite type except 113.
                        if ((1 << sprite.tileTypeAt(0, 1) & 0x3e00) != 0 && sprite.motion[3] >= 0) {
                            sprite.enterWater();
                            break;
                        }

                        if ((1 << sprite.tileTypeAt(0, 1) & 0x100000) != 0 && sprite.motion[3] >= 0) {
                            sprite.startHang();
                            break;
                        }

                        int standTile = sprite.tileTypeAt(0, 1);
                        if (sprite.type != 113 && (1 << standTile & 0x200000) != 0) {
                            sprite.startLadder();
                            break;
                        }

                        // Bit 0x1000000 from tileFlagsBelow starts a climb, except in states 3,
                        // 19, 5, 11, 4, 15 and 17.
                        if ((sprite.tileFlagsBelow(0) & 0x1000000) != 0 && Sprite.playerState != 3 && Sprite.playerState != 19
                                && Sprite.playerState != 5 && Sprite.playerState != 11 && Sprite.playerState != 4
                                && Sprite.playerState != 15 && Sprite.playerState != 17) {
                            sprite.startClimb();
                            break;
                        }

                        // groundType returns a surface code. Codes 196611 and 196612 lead to state
                        // 8 below. Codes 65537 and 196610 let checkDropOrSlide act when the
                        // player's facing matches Game.tileFlipped.
                        int surface;
                        if ((surface = sprite.groundType()) != 196611 && surface != 196612) {
                            if ((surface == 65537 || surface == 196610) && surface != 0 && Game.tileFlipped == sprite.facingLeft
                                    && sprite.checkDropOrSlide(true, Game.tileFlipped)) {
                                break;
                            }
                        } else {
                            // State 8 is entered only from a state other than 8, 3, 19, 10 and 9.
                            // The two codes differ only in actionParams[2], which state 8's entry
                            // uses as the far speed limit. On an unflipped tile the limits become
                            // 469 to 4693 for code 196611 and 469 to 3520 for 196612; on a flipped
                            // tile they are the negatives, swapped.
                            if (Sprite.resolvedDy == 0 && Sprite.playerState != 8 && Sprite.playerState != 3 && Sprite.playerState != 19
                                    && Sprite.playerState != 10 && Sprite.playerState != 9) {
                                if (surface == 196611) {
                                    Sprite.actionParams[0] = 58;
                                    Sprite.actionParams[1] = 469;
                                    Sprite.actionParams[2] = 4693;
                                } else {
                                    Sprite.actionParams[0] = 58;
                                    Sprite.actionParams[1] = 469;
                                    Sprite.actionParams[2] = 3520;
                                }

                                // Coming from state 5 gives bonusTimer 10, which state 8 counts
                                // down while showing animation 5 before normal steering resumes.
                                if (Sprite.playerState == 5) {
                                    Sprite.bonusTimer = 10;
                                } else {
                                    Sprite.bonusTimer = 0;
                                }

                                sprite.setState(8);
                            }

                            // On code 196611 one direction bit is locked out of input, 0x10 on a
                            // flipped tile and 8 otherwise; state 8's exit phase unlocks both.
                            if (surface == 196611) {
                                if (Game.tileFlipped) {
                                    Sprite.lockedKeys |= 0x10;
                                } else {
                                    Sprite.lockedKeys |= 8;
                                }
                            }
                        }
                    }

                    // Leaving the climb flag or the ladder tile ends that mode and returns to
                    // state 1.
                    if (Sprite.climbMode && (sprite.tileFlagsBelow(0) & 0x1000000) == 0) {
                        Sprite.climbMode = false;
                        sprite.setState(1);
                    }

                    if (Sprite.ladderMode && (1 << sprite.tileTypeAt(0, 1) & 0x200000) == 0) {
                        Sprite.ladderMode = false;
                        sprite.setState(1);
                    }

                    // cannonPending is consumed once to enter state 27, whose entry takes
                    // Sprite.nextCannon.
                    if (Sprite.cannonPending) {
                        Sprite.cannonPending = false;
                        sprite.setState(27);
                    }
                }

                sprite.tickState();
                break;
            }
            // Item behavior; mode selects how the item moves this frame. Cases that end with break
            // behaviorSwitch skip the collectItem call after the inner switch, while modes 18 and
            // 28 use a plain break and reach it.
            case 2: {
                switch (sprite.mode) {
                    // Mode 5 flies until something stops it. Hitting a sprite marks that sprite
                    // and calls onBlockHit. Any collision bit outside 0xc0000 also calls
                    // onBlockHit, unless 0x200000 is among them. Travelling 180 pixels from startX
                    // calls it too.
                    case 5:
                        if (Sprite.hitSprite != null) {
                            Sprite.hitSprite.markHit();
                            sprite.onBlockHit();
                            Sprite.hitSprite = null;
                            break behaviorSwitch;
                        }

                        if ((Sprite.collisionFlags & ~0xc0000) != 0) {
                            if ((Sprite.collisionFlags & 0x200000) == 0) {
                                sprite.onBlockHit();
                            }
                            break behaviorSwitch;
                        }

                        if (Math.abs(sprite.x - sprite.startX) >= 180) {
                            sprite.onBlockHit();
                        }
                        break behaviorSwitch;
                    case 6:
                        break behaviorSwitch;
                    // Chases the player on both axes: each speed is the remaining distance in
                    // 1/256 pixels, capped at 1792 (7 pixels per frame), so it slows as it closes
                    // in. Example: 3 pixels away gives 768. collectItem then checks for overlap
                    // every frame.
                    case 7: {
                        if (sprite.x > Game.player.x) {
                            int distance = sprite.x - Game.player.x << 8;
                            sprite.motion[2] = -Math.min(1792, distance);
                        } else {
                            int distance = Game.player.x - sprite.x << 8;
                            sprite.motion[2] = Math.min(1792, distance);
                        }

                        if (sprite.y > Game.player.y) {
                            int distance = sprite.y - Game.player.y << 8;
                            sprite.motion[3] = -Math.min(1792, distance);
                        } else {
                            int distance = Game.player.y - sprite.y << 8;
                            sprite.motion[3] = Math.min(1792, distance);
                        }

                        collectItem(sprite, true);
                        break behaviorSwitch;
                    }
                    // When the animation loops, the item is nudged 15 pixels sideways (left on
                    // animation 1) and 5 pixels down. It then switches to animation 3, gets
                    // physics 0x1000001 and rests in mode 18.
                    case 9:
                        if (sprite.animationLooped()) {
                            int speed;
                            if (sprite.anim == 1) {
                                speed = -3840;
                            } else {
                                speed = 3840;
                            }

                            sprite.translate(speed, 1280);
                            sprite.setAnimation(3);
                            if (sprite.motion == null) {
                                sprite.motion = new int[10];
                            }

                            sprite.physics = 16777217;
                            sprite.mode = 18;
                        }
                        break behaviorSwitch;
                    case 18:
                        break;
                    // Mode 19, set by collectItem for kind 7 items, rises to 54 pixels above the
                    // player at up to 1536 per axis. Once both speeds reach 0 it stops, becomes
                    // the player's target, and the player shows animation 60.
                    case 19: {
                        if (sprite.x > Game.player.x) {
                            int distance = sprite.x - Game.player.x << 8;
                            sprite.motion[2] = -Math.min(1536, distance);
                        } else {
                            int distance = Game.player.x - sprite.x << 8;
                            sprite.motion[2] = Math.min(1536, distance);
                        }

                        int holdY = Game.player.y - 54;
                        if (sprite.y > holdY) {
                            int distance = sprite.y - holdY << 8;
                            sprite.motion[3] = -Math.min(1536, distance);
                        } else {
                            int distance = holdY - sprite.y << 8;
                            sprite.motion[3] = Math.min(1536, distance);
                        }

                        if (sprite.motion[2] == 0 && sprite.motion[3] == 0) {
                            sprite.stopMotion();
                            Game.player.target = sprite;
                            Game.player.setAnimation(60);
                            sprite.mode = 2;
                        }
                        break behaviorSwitch;
                    }
                    case 25: {
                        int sequence;
                        // A screen y of 26 or less means the item has reached the bar. If type
                        // data entry 13 holds a non-negative debris sequence, the item turns into
                        // debris. With param 1 bit 4 it also stores its animation in collectAnims,
                        // a five-slot ring that restarts at slot 0 when full, and sets
                        // collectTimer to 36.
                        if (sprite.y - (Game.cameraY - 97) <= 26
                                && (sequence = Sprite.typeData[Sprite.typeOffsets[sprite.type] + 13]) >= 0) {
                            if ((sprite.param(1) & 4) != 0) {
                                sprite.physics &= 0xfeffffff;
                                if (Sprite.collectCount >= 5) {
                                    Sprite.collectCount = 0;
                                }

                                Sprite.collectAnimation = sprite.animation;
                                Sprite.collectAnims[Sprite.collectCount++] = sprite.anim;
                                Sprite.collectTimer = 36;
                                Sprite.collectFrame = 0;
                            }

                            sprite.resetAnimation();
                            sprite.becomeDebris(sequence);
                            break behaviorSwitch;
                        }

                        // fly towards the counter in the top bar
                        int relativeX = sprite.x - (Game.cameraX - 88);
                        int relativeY = sprite.y - (Game.cameraY - 97);
                        int dx = 143 - relativeX;
                        int dy = 26 - relativeY;
                        // The target point (143, 26) is in screen space. The longer axis moves at
                        // 10240 (40 pixels per frame) and the shorter one is scaled so both arrive
                        // together; the +1 keeps the divisor above 0. Example: dx = 100, dy = 20
                        // gives motion[3] = 5120 / (25600 / 10240 + 1) = 5120 / 3 = 1706.
                        if (Math.abs(dx) > Math.abs(dy)) {
                            sprite.motion[2] = (dx < 0 ? -1 : 1) * 10240;
                            sprite.motion[3] = (dy << 8) / ((Math.abs(dx) << 8) / 10240 + 1);
                            break behaviorSwitch;
                        }

                        sprite.motion[2] = (dx << 8) / ((Math.abs(dy) << 8) / 10240 + 1);
                        sprite.motion[3] = (dy < 0 ? -1 : 1) * 10240;
                        break behaviorSwitch;
                    }
                    // Mode 27 switches on physics 0x1000001 and waits in mode 28 from the next
                    // frame.
                    case 27:
                        if (sprite.motion == null) {
                            sprite.motion = new int[10];
                        }

                        sprite.physics = 16777217;
                        sprite.mode = 28;
                        break behaviorSwitch;
                    // Mode 28 waits for collision bit 0x100000 or visibility above 1, then stops.
                    // Type 7 returns to mode 0 with no physics; any other type goes to mode 2 with
                    // physics bit 1 cleared, and type 32 also restarts its timer.
                    case 28:
                        if ((Sprite.collisionFlags & 0x100000) == 0 && sprite.visibility <= 1) {
                            break;
                        }

                        sprite.stopMotion();
                        sprite.mode = 2;
                        sprite.physics &= ~1;
                        if (sprite.type == 7) {
                            sprite.mode = 0;
                            sprite.physics = 0;
                            break;
                        }

                        if (sprite.type == 32) {
                            sprite.timer = 0;
                        }
                        break;
                    // Mode 36 ends the same ways as mode 5 but also clears Game.target. On a
                    // sprite hit, the item moves to that sprite's position, plays animation 7 in
                    // mode 41, sets both carry flags, and spawns a type 19 sprite 60 pixels above
                    // it facing the same way.
                    case 36:
                        if (Sprite.hitSprite != null) {
                            Sprite.hitSprite.markHit();
                            sprite.stopMotion();
                            sprite.moveTo(Sprite.hitSprite.x << 8, Sprite.hitSprite.y << 8);
                            sprite.mode = 41;
                            sprite.setAnimation(7);
                            Game.hasCarry = true;
                            Game.carrying = true;
                            createEntity(19, sprite.x, sprite.y - 60).facingLeft = sprite.facingLeft;
                            break behaviorSwitch;
                        }

                        if ((Sprite.collisionFlags & ~0xc0000) != 0) {
                            if ((Sprite.collisionFlags & 0x200000) == 0) {
                                Game.target = null;
                                sprite.onBlockHit();
                            }
                            break behaviorSwitch;
                        }

                        if (Math.abs(sprite.x - sprite.startX) >= 180) {
                            Game.target = null;
                            sprite.onBlockHit();
                        }
                        break behaviorSwitch;
                    // Mode 40, set by scatter, bounces. Collision bit 4 reverses sideways speed at
                    // 1536. Bit 8 counts a bounce in stepIndex and reverses vertical speed with
                    // magnitude 2304 plus 432 per bounce, so the first bounce gives 2736. After 10
                    // bounces the item hides on its next downward frame.
                    case 40:
                        if ((Sprite.collisionFlags & 4) != 0) {
                            if (sprite.motion[2] > 0) {
                                sprite.motion[2] = -1536;
                            } else {
                                sprite.motion[2] = 1536;
                            }
                        }

                        if ((Sprite.collisionFlags & 8) != 0) {
                            sprite.stepIndex++;
                            int bounce = -2304 + sprite.stepIndex * -432;
                            if (sprite.motion[3] > 0) {
                                sprite.motion[3] = bounce;
                            } else {
                                sprite.motion[3] = -bounce;
                            }

                            sprite.setSpeedLimitsY(-10240, 10240);
                        }

                        if (sprite.stepIndex >= 10 && sprite.motion[3] > 0) {
                            sprite.hide();
                            break behaviorSwitch;
                        }

                        collectItem(sprite, true);
                        break behaviorSwitch;
                    // Sound slot 26 plays on frame 24 of animation 7. When that animation loops,
                    // the carry ends, physics becomes 0x1000000 and the item rests in mode 18.
                    case 41:
                        if (sprite.anim == 7 && sprite.animFrame == 24) {
                            Game.playSlot(26);
                        }

                        if (sprite.anim == 7 && sprite.animationLooped()) {
                            sprite.mode = 18;
                            sprite.physics = 16777216;
                            sprite.stopMotion();
                            Game.target = null;
                            Game.hasCarry = false;
                            Game.carrying = false;
                            sprite.setAnimation(0);
                        }
                        break behaviorSwitch;
                    // After animation 5 loops, the item launches at 5120 (20 pixels per frame) the
                    // way it faces. It records startX for mode 36's 180-pixel limit and becomes
                    // Game.target.
                    case 42:
                        if (sprite.anim == 5 && sprite.animationLooped()) {
                            sprite.setSpeedLimitsX(-5120, 5120);
                            sprite.motion[2] = sprite.facingLeft ? -5120 : 5120;
                            sprite.physics = 16777734;
                            sprite.startX = sprite.x;
                            Game.target = sprite;
                            sprite.mode = 36;
                            sprite.setAnimation(8);
                        }
                        break behaviorSwitch;
                    // Global event 32 removes items whose id is 9999 or above. Type 32 calls
                    // onBlockHit whenever its timer is above 72, and items in mode 8 skip the
                    // pickup check.
                    default:
                        if (hasGlobalEvent(32) && sprite.id >= 9999) {
                            Game.removeSprite(sprite);
                            break behaviorSwitch;
                        }

                        if (sprite.type == 32) {
                            sprite.timer++;
                            if (sprite.timer > 72) {
                                sprite.onBlockHit();
                            }
                        }

                        sprite.flags &= ~0x20000;
                        if (sprite.mode != 8) {
                            collectItem(sprite, true);
                        }
                        break behaviorSwitch;
                }

                collectItem(sprite, true);
                break;
            }
            case 3:
                sprite.removeWhenDone();
                break;
            case 4:
                sprite.updateBlockGrid();
                break;
            // Enemy behavior driven by transition tables. Each frame it gathers event bits and
            // picks the first transition whose trigger bits overlap them, from the table for its
            // type and current mode. It then runs that transition's actions through
            // applyActionCode and enters the resulting state. Mode 1 is the defeat state; mode 3
            // follows waypoints, and mode 2 is used when there are none.
            case 6: {
                sprite.setHitbox(sprite.param(3), sprite.param(4), sprite.param(1), sprite.param(2));
                // Mounts in mode 30, and every enemy while a script keeps busyCount above 0, skip
                // the rest of the update.
                if (sprite.isMount() && sprite.mode == 30 || Game.busyCount > 0) {
                    break;
                }

                // kind selects the row of Sprite.enemyAnims that maps states to animations. Only
                // types 27, 71, 55, 86, 87, 97 and 150 continue; any other type leaves here.
                int kind;
                int[] transitions;
                if (sprite.type == 27) {
                    kind = 0;
                    transitions = Sprite.transitions27[sprite.mode];
                } else if (sprite.type == 71) {
                    kind = 1;
                    transitions = Sprite.transitions71[sprite.mode];
                } else if (sprite.type == 55) {
                    kind = 2;
                    transitions = Sprite.transitions55[sprite.mode];
                } else if (sprite.type == 86) {
                    if (sprite.altForm) {
                        kind = 3;
                        transitions = Sprite.transitions86Alt[sprite.mode];
                    } else {
                        kind = 2;
                        transitions = Sprite.transitions86[sprite.mode];
                    }
                } else if (sprite.type == 87) {
                    kind = 2;
                    transitions = Sprite.transitions87[sprite.mode];
                } else {
                    if (sprite.type != 97 && sprite.type != 150) {
                        break;
                    }

                    kind = 4;
                    transitions = Sprite.transitions97[sprite.mode];
                }

                // Event bits gathered this frame: 2 hitbox touches the player, 0x20 timer ran out,
                // 0x80 timer still running, 0x400 no valid waypoint, 0x1000 reached args[0..1],
                // 0x4000 far from the camera, 0x8000 the id from Sprite.waypointNext() resolves to
                // the current waypoint, 0x40000 would leave args[5..6], 0x80000 collision bit
                // 0x100000, 0x200 can still move toward the player within args[5..6].
                if (sprite.hitboxTouches(Game.player)) {
                    sprite.events |= 2;
                }

                // Action 44 makes the camera follow toward this sprite once the player is within
                // 136 by 80 pixels of it. Of the types that reach this point, only type 27 is not
                // in the exclusion list.
                if (sprite.mode != 1 && Math.abs(sprite.x - Game.player.x) < 136
                        && Math.abs(sprite.y - Game.player.y) < 80 && sprite.type != 41 && sprite.type != 71
                        && sprite.type != 55 && sprite.type != 86 && sprite.type != 87 && sprite.type != 97 && sprite.type != 150
                        && sprite.type != 118 && sprite.type != 124 && sprite.type != 64) {
                    applyActionCode(sprite, 1, 44, 0);
                }

                if (sprite.touches(Game.player)) {
                    sprite.classifyContact();
                }

                // timer counts down every frame; on reaching 0, a mount also releases the cursor
                // sprite.
                if (--sprite.timer <= 0) {
                    sprite.events |= 0x20;
                    if (sprite.isMount() && Sprite.cursorSprite != null) {
                        Sprite.cursorSprite.release();
                        Sprite.cursorSprite = null;
                    }
                } else {
                    sprite.events |= 0x80;
                }

                if (sprite.waypointIndex < 0 || sprite.waypointIndex >= Sprite.waypointCount) {
                    sprite.events |= 0x400;
                }

                if (sprite.args != null) {
                    // Looks one step ahead on the axis with the larger remaining distance. If the
                    // velocity already points past args[0..1], or both velocity and distance are
                    // 0, event 0x1000 reports arrival. Example: args[0] = 100, x = 98 and
                    // motion[2] = 768 give dx = -1 against a positive speed.
                    int dx = sprite.args[0] - (sprite.x + (sprite.motion[2] >> 8));
                    int dy = sprite.args[1] - (sprite.y + (sprite.motion[3] >> 8));
                    if (Math.abs(dx) >= Math.abs(dy)) {
                        if (sprite.motion[2] > 0 && dx < 0 || sprite.motion[2] < 0 && dx > 0 || sprite.motion[2] == 0 && dx == 0) {
                            sprite.events |= 0x1000;
                        }
                    } else if (sprite.motion[3] > 0 && dy < 0 || sprite.motion[3] < 0 && dy > 0 || sprite.motion[3] == 0 && dy == 0) {
                        sprite.events |= 0x1000;
                    }
                }

                int distance;
                if ((distance = sprite.x - Game.cameraX) < 0) {
                    distance = -distance;
                }

                // The far-from-camera test adds half the sprite's width. Example: width 30 sets
                // the threshold at 97 + 15 = 112 pixels.
                if (distance > 97 + (sprite.bounds[2] - sprite.bounds[0] >> 1)) {
                    sprite.events |= 0x4000;
                }

                if (sprite.waypointIndex >= 0 && sprite.waypointIndex < Sprite.waypointCount && findWaypointIndex(Sprite.waypointNext()) == sprite.waypointIndex) {
                    sprite.events |= 0x8000;
                }

                int nextX;
                // nextX is the sub-pixel position after one more velocity and acceleration step.
                // Event 0x40000 fires when it would fall outside args[5]..args[6] (pixels, shifted
                // into 1/256 units). It also fires when the sprite is not moving and already sits
                // exactly on one of those bounds.
                if (sprite.args != null && ((nextX = sprite.motion[4] + sprite.motion[2] + sprite.motion[0]) < sprite.args[5] << 8
                        || nextX > sprite.args[6] << 8
                        || nextX == sprite.motion[4] && (nextX == sprite.args[5] << 8 || nextX == sprite.args[6] << 8))) {
                    sprite.events |= 0x40000;
                }

                if ((Sprite.collisionFlags & 0x100000) != 0) {
                    sprite.events |= 0x80000;
                }

                int frontX;
                if (sprite.args != null && ((frontX = sprite.motion[4] + 128) > Game.player.x << 8 && frontX > sprite.args[5] << 8
                        || frontX < Game.player.x << 8 && frontX < sprite.args[6] << 8)) {
                    sprite.events |= 0x200;
                }

                // One-time setup: physics 0x1000004, then the first waypoint is the one whose id
                // is param 0. With one, the enemy moves onto it, stops and enters mode 3; without
                // one it enters mode 2 with physics bit 0x1000000 cleared.
                if (sprite.mode == 0) {
                    sprite.physics = 16777220;
                    if (kind == 5) {
                        sprite.physics &= ~4;
                    }

                    sprite.setWaypoint(findWaypointIndex(sprite.param(0)));
                    sprite.mode = sprite.waypointIndex >= 0 && sprite.waypointIndex < Sprite.waypointCount ? 3 : 2;
                    if (sprite.mode == 3) {
                        Sprite.loadWaypoint(sprite.waypointIndex);
                        sprite.moveTo(Sprite.waypoint[0] << 8, Sprite.waypoint[1] << 8);
                        sprite.stopMotion();
                    } else {
                        sprite.physics &= 0xfeffffff;
                    }

                    int stateAnim;
                    if ((stateAnim = Sprite.enemyAnims[kind][sprite.mode]) != -1) {
                        sprite.setAnimation(stateAnim);
                    }
                }

                // previousState lets the code below spot a fresh entry into mode 1 or mode 3.
                int previousState = sprite.mode;
                int index;
                // find the first transition whose trigger bits match the current events
                for (index = 0; index < transitions.length && (sprite.events & (transitions[index] >> 12 & 0xfffff)) == 0; index += 2) {
                }

                // A table row holds pairs of ints. The first packs trigger bits in bits 12 to 31,
                // an action in bits 6 to 11 and a next state in bits 0 to 5; the second is the
                // action's argument. Example: entry 0x2041 fires on event 2, runs action 1 and
                // goes to state 1. No match leaves the mode unchanged.
                if (index < transitions.length) {
                    int nextState;
                    // Next state 63 chains: its action runs and then the following pair runs too,
                    // whatever that pair's trigger bits, until a pair names a real state. An
                    // action that returns something other than 63 overrides the pair's state.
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

                    // kind 3 only applies while altForm holds. An action in the chain, such as 55,
                    // can clear altForm, so the animation lookup then falls back to kind 2.
                    if (kind == 3 && !sprite.altForm) {
                        kind = 2;
                    }

                    sprite.mode = nextState;
                    int stateAnim;
                    if ((stateAnim = Sprite.enemyAnims[kind][nextState]) != -1) {
                        sprite.setAnimation(stateAnim);
                    }

                    // On entering mode 1, flag 0x20000 is set, physics bit 4 is cleared, and
                    // action 3 runs (a player bounce on event 8, then the children are freed). Two
                    // sound slots play if the enemy is on screen: 4 with 16, or 4 with 30 for
                    // types 71, 97 and 150.
                    if (previousState != nextState && nextState == 1) {
                        sprite.flags |= 0x20000;
                        sprite.physics &= ~4;
                        applyActionCode(sprite, sprite.events, 3, -1);
                        if (sprite.isOnScreen()) {
                            if (sprite.type != 71 && sprite.type != 97 && sprite.type != 150) {
                                Game.playSlot(4);
                                Game.playSlot(16);
                            } else {
                                Game.playSlot(4);
                                Game.playSlot(30);
                            }
                        }
                    }
                }

                // Mode 1: the enemy stops, writes save nibble 1 under saveKey, and waits for its
                // animation to loop; only kind 3 with no animation for this state finishes at
                // once. When finished, a mount parks in mode 30 and raises global event 0x20. A
                // sprite with flag 0x80000000 stays while its visibility is 1 or less, and
                // anything else is removed.
                if (sprite.mode == 1) {
                    sprite.flags &= ~0xa0010;
                    sprite.stopMotion();
                    Game.setStateNibble(sprite.saveKey, 1, false);
                    if ((kind == 6 || kind == 7) && sprite.anim == 8 && sprite.onLastFrame()) {
                        Sprite debris = createEntity(32, sprite.x, sprite.y);
                        debris.flags |= 0x20000;
                    }

                    boolean finished;
                    if (Sprite.enemyAnims[kind][sprite.mode] == -1 && kind != 1 && kind != 4 && kind != 5 && kind != 2 && kind != 6
                            && kind != 10 && kind != 0 && kind != 7 && kind != 9 && kind != 8) {
                        finished = true;
                        applyActionCode(sprite, sprite.events, 3, -1);
                    } else {
                        finished = sprite.animationLooped();
                    }

                    if (finished) {
                        if (sprite.isMount()) {
                            Sprite.globalEvents |= 0x20;
                            Game.resetCameraMode();
                            sprite.stopMotion();
                            sprite.mode = 30;
                            break;
                        }

                        if (sprite.visibility <= 1 && (sprite.flags & 0x80000000) != 0) {
                            break;
                        }

                        Game.removeSprite(sprite);
                    }
                    break;
                }

                // Modes 4 and 5 hold still. In mode 3, reaching the current waypoint moves on to
                // the one named by waypoint[2]. With no next waypoint the enemy drops to mode 2
                // and starts a countdown of waypoint[4] × 12 / 1000, rounded, so 1000 gives 12.
                if (sprite.mode != 5 && sprite.mode != 4) {
                    if (sprite.mode == 3) {
                        if (sprite.stepToWaypoint(sprite.waypointIndex)) {
                            sprite.setWaypoint(findWaypointIndex(Sprite.waypoint[2]));
                            sprite.mode = sprite.waypointIndex >= 0 && sprite.waypointIndex < Sprite.waypointCount ? 3 : 2;
                            if (sprite.mode == 3) {
                                Sprite.loadWaypoint(sprite.waypointIndex);
                                // Type 27 steers harder, with acceleration 352 and top speed 1173
                                // rather than 128 and 512.
                                int acceleration = 128;
                                int maxSpeed = 512;
                                if (sprite.type == 27) {
                                    acceleration = 352;
                                    maxSpeed = 1173;
                                }

                                steerToward(sprite, Sprite.waypoint[0], Sprite.waypoint[1], acceleration, maxSpeed);
                            } else {
                                sprite.startCountdown((Sprite.waypoint[4] * 12 + 500) / 1000);
                                int stateAnim;
                                if ((stateAnim = Sprite.enemyAnims[kind][sprite.mode]) != -1) {
                                    sprite.setAnimation(stateAnim);
                                }
                            }
                        } else if (previousState != 3) {
                            // On the first frame of mode 3 after a transition, steering toward the
                            // loaded waypoint is set up; later frames keep that acceleration.
                            Sprite.loadWaypoint(sprite.waypointIndex);
                            if (sprite.type != 27) {
                                steerToward(sprite, Sprite.waypoint[0], Sprite.waypoint[1], 128, 512);
                            } else {
                                steerToward(sprite, Sprite.waypoint[0], Sprite.waypoint[1], 352, 1173);
                            }
                        }
                    }
                } else {
                    sprite.stopMotion();
                }

                // facingLeft becomes true while moving right and false while moving left; a zero
                // speed keeps the last value.
                if (sprite.motion[2] != 0) {
                    sprite.facingLeft = sprite.motion[2] > 0;
                }

                // events restarts at 1 for the next frame. Bits other sprites add before then,
                // such as 0x80000 from a projectile whose owner count reaches 0, are kept for the
                // next lookup.
                sprite.events = 1;
                // While the player's hitbox overlaps this enemy, and it is neither defeated nor a
                // mount, it is offered as interaction target type 1.
                if (Game.player.hitbox != null && Sprite.intersects(sprite.bounds, Game.player.hitbox)
                        && sprite.mode != 1 && !sprite.isMount()) {
                    Sprite.offerTarget(sprite, 1);
                }
                break;
            }
            // Waypoint mover. The low 24 bits of mode hold the state. While bit 31 is set,
            // stepIndex counts down and, on reaching 0, calls startFall with flag 0x2000000 or
            // startRespawn with flag 0x10000; states 9 and 13 pause the countdown.
            case 8: {
                // The player being in water, bar or ladder mode makes the mover release its rider.
                if (Sprite.inWater) {
                    sprite.releaseRider();
                }

                if (Sprite.barMode || Sprite.ladderMode) {
                    sprite.releaseRider();
                }

                // The next waypoint index is resolved before the switch so state 3 can move on the
                // moment it arrives.
                Sprite.loadWaypoint(sprite.waypointIndex);
                int nextNode = findWaypointIndex(Sprite.waypoint[2]);
                if ((sprite.mode & 0x80000000) != 0 && (sprite.mode & 0xffffff) != 9 && (sprite.mode & 0xffffff) != 13) {
                    sprite.stepIndex--;
                    if (sprite.stepIndex <= 0) {
                        if ((sprite.flags & 0x2000000) != 0) {
                            sprite.startFall();
                        } else if ((sprite.flags & 0x10000) != 0) {
                            sprite.startRespawn();
                        }
                    }
                }

                switch (sprite.mode & 0xffffff) {
                    // Setup: physics 0x44, then the path starts at the waypoint whose id is param
                    // 1, or the mover parks in state 2 without one. The countdown starts at 12 or
                    // 6 by flag. The start position and animation are saved for respawn, and
                    // args[0] keeps the starting animation for state 14.
                    case 0: {
                        sprite.physics = 0;
                        sprite.physics |= 0x40;
                        sprite.physics |= 4;
                        int firstNode = findWaypointIndex(sprite.param(1));
                        sprite.stopMotion();
                        if (firstNode >= 0 && firstNode < Sprite.waypointCount) {
                            sprite.setWaypoint(firstNode);
                            sprite.startWaypoint();
                        } else {
                            sprite.mode = 2;
                        }

                        if ((sprite.flags & 0x2000000) != 0) {
                            sprite.stepIndex = 12;
                        } else if ((sprite.flags & 0x10000) != 0) {
                            sprite.stepIndex = 6;
                        }

                        sprite.saveRespawn(sprite.x, sprite.y, sprite.anim);
                        if (sprite.args == null) {
                            sprite.args = new int[]{sprite.anim};
                        }
                        break;
                    }
                    case 2:
                        sprite.physics |= 4;
                        sprite.stopMotion();
                        break;
                    case 3:
                        sprite.physics |= 0x100;
                        sprite.physics |= 0x1000000;
                        // Physics bits 0x100 and 0x1000000 stay on while travelling and are
                        // cleared on arrival. The wait is waypoint[4] × 12 / 1000, rounded: 41
                        // gives 0 and starts the next leg at once, while 42 gives 1 and passes
                        // through state 4.
                        if (sprite.stepToWaypoint(sprite.waypointIndex)) {
                            sprite.stopMotion();
                            sprite.setWaypoint(nextNode);
                            int waitTime;
                            if ((waitTime = (Sprite.waypoint[4] * 12 + 500) / 1000) > 0) {
                                sprite.timer = waitTime;
                                sprite.setMode(4, false);
                            } else {
                                sprite.startWaypoint();
                            }

                            sprite.physics &= ~0x100;
                            sprite.physics &= 0xfeffffff;
                        }
                        break;
                    case 4:
                        sprite.timer--;
                        if (sprite.timer <= 0) {
                            sprite.startWaypoint();
                        }
                        break;
                    // State 9 holds animation 4 and limits vertical speed to ±1. The player's head
                    // inside it makes the player the hit sprite; any other hit sprite gets
                    // onTouched, and collision bit 0x100000 starts a bounce.
                    case 9:
                        sprite.setAnimation(4);
                        sprite.setSpeedLimitsY(-1, 1);
                        if (Sprite.containsPlayerHead(sprite)) {
                            Sprite.hitSprite = Game.player;
                            sprite.physics &= ~0x100;
                        }

                        if (Sprite.hitSprite != null && Sprite.hitSprite != Game.player) {
                            sprite.onTouched(Sprite.hitSprite);
                        }

                        if ((Sprite.collisionFlags & 0x100000) != 0) {
                            sprite.physics &= ~4;
                            sprite.startBounce();
                        }
                        break;
                    // State 13 bounces on collision bit 0x100000 and starts rising once its
                    // vertical speed is no longer downward.
                    case 13:
                        if ((Sprite.collisionFlags & 0x100000) != 0) {
                            sprite.startBounce();
                        }

                        if (sprite.motion[3] <= 0) {
                            sprite.startRise();
                        }
                        break;
                    // State 14 returns to startY. If the next step would reach or pass it,
                    // motion[3] is set to the exact remaining distance and the mover goes back to
                    // state 0. Example: y = 105, startY = 100 and motion[3] = -1536 give 99, so
                    // motion[3] becomes -1280. Within one body height of startY, animation args[0]
                    // + 2 plays.
                    case 14:
                        if (sprite.y == sprite.startY) {
                            sprite.stopMotion();
                            sprite.setMode(0, false);
                            break;
                        }

                        if (sprite.y + (sprite.motion[3] >> 8) <= sprite.startY) {
                            sprite.stopMotion();
                            sprite.motion[3] = sprite.startY - sprite.y << 8;
                            sprite.setMode(0, false);
                            break;
                        }

                        if (sprite.y <= sprite.startY + sprite.bounds[3] - sprite.bounds[1]) {
                            sprite.playAnimation(sprite.args[0] + 2, sprite.args[0], false);
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 9:
                sprite.updateCheckpoint();
                break;
            case 10: {
                sprite.flags &= ~0x80;
                boolean triggered = false;
                boolean inside = rectContainsPoint(sprite.bounds, Game.player.x,
                        Game.player.y - (Game.player.bounds[3] - Game.player.bounds[1] >> 1));
                if (sprite.mode == 6) {
                    if (Game.busyCount <= 0) {
                        Game.rewindScript(sprite.param(3));
                        sprite.mode = 2;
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
                            if (Sprite.playerState != 0 && Sprite.playerState != 6) {
                                break;
                            }
                            requiredInput = 16388;
                            break;
                        case 3:
                            triggered = hasGlobalEvent(1);
                            break;
                        case 5:
                            triggered = !sprite.facingLeft;
                            break;
                        case 6:
                            triggered = Sprite.playerState == 5;
                            break;
                        case 7:
                            triggered = Sprite.playerState == 10;
                            break;
                        case 8:
                            if (Game.grabX != -1) {
                                triggered = rectContainsPoint(sprite.bounds, Game.grabX, Game.grabY);
                                Game.grabX = -1;
                                Game.grabY = -1;
                            }
                            break;
                        case 9:
                            if (Game.dropX != -1) {
                                triggered = rectContainsPoint(sprite.bounds, Game.dropX, Game.dropY);
                                Game.dropX = -1;
                                Game.dropY = -1;
                            }
                            break;
                        case 10:
                            if (Game.player.anim != 25 && Game.player.anim != 26 && Game.player.anim != 27) {
                                break;
                            }
                            triggered = true;
                            break;
                        default:
                            break;
                    }

                    if (requiredInput != 99999 && (triggered = Game.isHeld(requiredInput))) {
                        Game.clearKeys();
                    }
                } else if (condition == 4) {
                    triggered = sprite.facingLeft;
                }

                sprite.facingLeft = inside;
                if (triggered && (sprite.param(5) != 1 || Game.keyTaken) && Game.getCounter(3) > 0 && Game.busyCount <= 0) {
                    Game.startScript(sprite.param(3));
                    sprite.mode = 6;
                    short delay;
                    int ticks;
                    if ((ticks = ((delay = sprite.param(4)) * 12 + 500) / 1000) > 0) {
                        sprite.hideFor(ticks);
                        break;
                    }

                    if (delay < 0) {
                        Game.removeEntityFlags(sprite.id, 160);
                        sprite.hideFor(-1);
                    }
                }
                break;
            }
            case 11:
                sprite.restoreWhenDone();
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
                sprite.startPatrol();
                break;
            case 37:
                sprite.updateChest();
                break;
            case 38:
                sprite.updateProjectile();
                break;
            case 39:
                sprite.updatePortal();
                break;
            case 44:
                sprite.updateSpring();
                break;
            case 45:
                sprite.updatePlatform();
                break;
            case 49:
                sprite.initRotator();
                break;
            case 51: {
                // swinging rope made of linked segments
                short segments = sprite.params[0];
                boolean still = sprite.params[1] == 0;
                boolean reversed = sprite.params[1] < 0;
                if (sprite.mode == 0) {
                    sprite.args = new int[2 + segments * 3];
                    sprite.mode = 2;
                    sprite.stepIndex = 0;
                }

                sprite.stepIndex--;
                if (Sprite.swingRope == sprite || sprite.args[1] > 3072) {
                    sprite.args[1] = (sprite.args[1] + 3072) % 92160;
                }

                int sway = reversed ? Game.sinScaled(sprite.args[1]) : -Game.sinScaled(sprite.args[1]);
                int bend = still ? 0 : (int) ((long) (segments * 153) * sway >> 8);
                int tilt = still ? 0 : (int) ((long) (segments * 153) * sway >> 8);
                sprite.args[2] = 0;
                sprite.args[3] = 0;
                sprite.args[4] = tilt + 23040;

                for (int segment = 1; segment < segments; segment++) {
                    sprite.args[2 + segment * 3] = sprite.args[2 + 3 * (segment - 1)] + 14 * Game.sinScaled(sprite.args[2 + 3 * (segment - 1) + 2]);
                    sprite.args[2 + segment * 3 + 1] = sprite.args[2 + 3 * (segment - 1) + 1] + 14 * Game.cosScaled(sprite.args[2 + 3 * (segment - 1) + 2]);
                    sprite.args[2 + segment * 3 + 2] = sprite.args[2 + 3 * (segment - 1) + 2] + bend;
                }

                if (Sprite.playerState != 29 && Game.player.type == 0 && sprite.stepIndex <= 0) {
                    sprite.args[0] = -1;
                    int bestDistance = -1;

                    for (int segment = 0; segment < segments; segment++) {
                        int segmentX = sprite.x + (sprite.args[2 + segment * 3] >> 8);
                        int segmentY = sprite.y + (sprite.args[2 + segment * 3 + 1] >> 8);
                        if (Sprite.intersects(new short[]{(short) (segmentX - 7), (short) (segmentY - 7), (short) (segmentX + 7), (short) (segmentY + 7)},
                                Game.player.bounds)) {
                            int playerX = Game.player.x;
                            int playerY = Game.player.y - (Game.player.bounds[3] - Game.player.bounds[1]);
                            int distanceSquared = (segmentX - playerX) * (segmentX - playerX) + (segmentY - playerY) * (segmentY - playerY);
                            if (bestDistance == -1 || distanceSquared < bestDistance) {
                                sprite.args[0] = segment << 8;
                                bestDistance = distanceSquared;
                            }
                        }
                    }

                    if (sprite.args[0] != -1) {
                        Sprite.swingRope = sprite;
                        Game.player.setState(29);
                        Sprite.swingRope = sprite;
                    }
                }
                break;
            }
            case 57:
                sprite.updateWarp();
                break;
            default:
                break;
        }

        if (sprite.facingLeft) {
            sprite.drawFlags |= 1;
        } else {
            sprite.drawFlags &= ~1;
        }

        if (sprite.target != null && (sprite.behavior == 8 || (Sprite.collisionFlags & 1) == 0) && (sprite.flags & 0x4000000) == 0) {
            sprite.target.setFacing(sprite.facingLeft);
        }
    }

    private static void updateBoss(Sprite boss) {
        boss.setHitbox(boss.param(3), boss.param(4), boss.param(1), boss.param(2));
        if (boss.mode != 30 && Game.busyCount <= 0) {
            switch (boss.mode) {
                case 0: {
                    Game.boss = boss;
                    boss.flags |= 0x20000;
                    boss.physics = 16777222;
                    boss.physics |= 4;
                    boss.consumeEvent(65536);
                    boss.stopMotion();
                    Sprite.hitCount = 0;
                    boss.startHit();
                    boss.timer = Game.defaultDelays[boss.healthTier()] * 42 / 100;
                    return;
                }
                case 1:
                    if (boss.animationLooped()) {
                        Sprite.globalEvents |= 0x20;
                        Game.resetCameraMode();
                        boss.stopMotion();
                        boss.mode = 30;
                    }
                    break;
                case 2:
                    if (boss.updateChase()) {
                        return;
                    }
                    break;
                case 3: {
                    boolean reachedX = boss.approach(boss.args[0], 2, 4, false);
                    boolean reachedY = boss.approach(boss.args[1], 3, 5, false);
                    if (reachedX && reachedY) {
                        boss.stopMotion();
                        if (boss.nextMode == 2) {
                            boss.physics |= 4;
                            boss.consumeEvent(65536);
                            boss.stopMotion();
                            Sprite.hitCount = 0;
                            boss.startHit();
                            return;
                        }
                    }
                    break;
                }
                case 4:
                    if (Sprite.intersects(boss.hitbox, Game.player.bounds)) {
                        boss.hurtPlayer(0);
                    }

                    boss.timer--;
                    if (boss.timer < 0) {
                        if (boss.args[9] > 0) {
                            boss.startAttack();
                            return;
                        }

                        boss.args[12]++;
                        if (boss.args[12] >= Game.cmdTable[boss.healthTier()].length) {
                            boss.setAnimation(5);
                            boss.mode = 12;
                            return;
                        }

                        boss.args[11] = Game.cmdTable[boss.healthTier()][boss.args[12]];
                        boss.args[9] = 3 + Game.nextRandom(3);
                        return;
                    }
                    break;
                case 9:
                    if (Sprite.intersects(boss.bounds, Game.player.bounds)) {
                        boss.hurtPlayer(1);
                        boss.startDash();
                        return;
                    }

                    if ((Sprite.collisionFlags & 0x100000) != 0) {
                        boss.stopMotion();
                        boss.setAnimation(8);
                        boss.clearHits();
                        boss.timer = 60;
                        boss.mode = 21;
                        return;
                    }
                    break;
                case 12: {
                    if (boss.anim == 5) {
                        if (boss.animationLooped()) {
                            boss.startLeap();
                            return;
                        }
                        break;
                    }

                    boss.scale = Game.lerp(100, 10, boss.y, Sprite.leapStartY, boss.args[1] >> 8);
                    boolean reachedX = boss.approach(boss.args[0], 2, 4, false);
                    boolean reachedY = boss.approach(boss.args[1], 3, 5, false);
                    if (reachedX && reachedY) {
                        boss.scale = 100;
                        boss.stopMotion();
                        boss.mode = 23;
                        boss.timer = 6;
                        return;
                    }
                    break;
                }
                case 20:
                    if (Sprite.intersects(boss.hitbox, Game.player.bounds)) {
                        boss.hurtPlayer(0);
                    }

                    if (boss.onLastFrame()) {
                        Game.playSlot(27);
                        boss.args[9]--;
                        int side = boss.facingLeft ? 1 : -1;
                        if (boss.args[11] == 1) {
                            Sprite shot;
                            if (boss.anim == 1) {
                                shot = createEntity(105, boss.x + side * 33, boss.y - 35);
                            } else {
                                shot = createEntity(105, boss.x + side * 33, boss.y - 15);
                            }

                            shot.children[0] = boss;
                            shot.flags |= 0x20000;
                            shot.setSpeedLimitsX(-25600, 25600);
                            shot.motion[2] = side * (2924 - Game.defaultDelays[boss.healthTier()] * 1462 / 100);
                            shot.facingLeft = boss.facingLeft;
                        } else {
                            // drop three rocks spread across the screen, one of them may carry a bonus
                            int minX = Game.cameraX - 88 + 11;
                            int maxX = Game.cameraX + 88 - 11;
                            boolean dropBonus = Game.nextRandom(100) < Game.bonusDropChance[Game.saveSlot - 1];
                            int bonusIndex = Game.nextRandom(3);
                            int spacing = (maxX - minX) / 2;
                            int[] offsets = new int[3];
                            offsets[0] = 0;

                            for (int index = 1; index < 3; index++) {
                                offsets[index] = offsets[index - 1] + 70 + Game.nextRandom(spacing - 70);
                            }

                            int baseX = minX + Game.nextRandom(maxX - minX - offsets[2]);

                            for (int index = 0; index < 3; index++) {
                                Sprite rock = createEntity(105, offsets[index] + baseX, boss.y - 127 - Game.nextRandom(31));
                                rock.flags |= 0x20000;
                                rock.setSpeedLimitsY(-25600, 25600);
                                rock.motion[3] = 1570;
                                rock.setAnimation(10);
                                rock.args[6] = dropBonus && index == bonusIndex ? 1 : 0;
                                Sprite.spawnMarker(offsets[index] + baseX, 0, 24, false);
                            }

                            boss.args[9] = 0;
                        }
                    }

                    if (boss.animationLooped()) {
                        boss.mode = 4;
                        boss.setAnimation(0);
                        boss.timer = Game.defaultDelays[boss.healthTier()] * 12 / 100;
                        if (boss.args[9] == 0) {
                            boss.timer += 24;
                            if (boss.args[12] + 1 < Game.cmdTable[boss.healthTier()].length) {
                                boss.setAnimation(14);
                                return;
                            }
                        }
                    }
                    break;
                case 21:
                    if (boss.anim == 8 && boss.animationLooped()) {
                        boss.setAnimation(9);
                    }

                    if (Sprite.hitCount <= 3) {
                        if (boss.takeHits(9, 11, 12, 12)) {
                            return;
                        }
                    } else if (boss.anim == 9) {
                        boss.timer = 0;
                    }

                    if (boss.timer > 0) {
                        boss.checkHitbox();
                    }

                    boss.timer--;
                    if (boss.timer <= 0 && boss.anim == 9) {
                        boss.startDash();
                        return;
                    }
                    break;
                case 23:
                    boss.timer--;
                    if (boss.timer == 0) {
                        boss.physics |= 4;
                        boss.moveTo(Game.player.x << 8, boss.y << 8);
                        boss.motion[2] = 0;
                        boss.motion[3] = 704;
                        boss.motion[0] = 0;
                        boss.motion[1] = 234;
                        boss.setSpeedLimitsX(-10000, 10000);
                        boss.setSpeedLimitsY(-10000, 10000);
                        Sprite.spawnMarker(boss.x, 0, 24, false);
                        boss.setAnimation(7);
                        boss.mode = 9;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private static void updateProjectile(Sprite projectile) {
        if (hasGlobalEvent(16)) {
            return;
        }

        if (projectile.type != 11) {
            projectile.setHitbox(projectile.param(2), projectile.param(3), projectile.param(0), projectile.param(1));
        }

        projectile.timer--;
        switch (projectile.mode) {
            case 0:
                if (projectile.type != 38) {
                    projectile.physics |= 0x1000000;
                    projectile.physics |= 2;
                }

                projectile.setSpeedLimitsX(-25600, 25600);
                projectile.setSpeedLimitsY(-25600, 25600);
                if (projectile.behavior == 14) {
                    projectile.motion[2] = projectile.x < Game.player.x ? 938 : -938;
                    projectile.motion[3] = 15;
                    projectile.motion[0] = projectile.x < Game.player.x ? 187 : -187;
                    projectile.motion[1] = 64;
                    if (projectile.x < Game.player.x) {
                        projectile.translate(10240, -7424);
                    } else {
                        projectile.translate(-10240, -7424);
                    }

                    projectile.params[4] = 0;
                    projectile.timer = 30;
                    projectile.mode = 6;
                    return;
                }

                if (projectile.behavior == 26) {
                    projectile.params[4] = 0;
                    projectile.mode = 6;
                    return;
                }

                if (projectile.behavior == 15) {
                    projectile.motion[2] = 0;
                    projectile.motion[3] = 2560;
                    if (projectile.facingLeft != Game.player.x > projectile.x) {
                        projectile.motion[2] = -projectile.motion[2];
                    }

                    projectile.motion[0] = 0;
                    projectile.motion[1] = 256;
                    projectile.params[4] = 0;
                    projectile.drawFrameAt(projectile.x, projectile.y, 8);
                    projectile.mode = 6;
                    return;
                }

                if (projectile.behavior == 36) {
                    projectile.motion[2] = projectile.x < Game.player.x ? 2252 : -2252;
                    projectile.motion[3] = -163;
                    projectile.motion[0] = projectile.x < Game.player.x ? 55 : -55;
                    projectile.motion[1] = 128;
                    projectile.translate(projectile.x < Game.player.x ? 13056 : -13056, -6144);
                    projectile.params[4] = 0;
                    projectile.timer = 30;
                    projectile.mode = 6;
                    return;
                }

                if (projectile.behavior == 53) {
                    projectile.motion[3] = 1632;
                    projectile.mode = 6;
                    return;
                }

                projectile.mode = 2;
                return;
            case 1:
                if (projectile.children != null && projectile.children[0] != null && projectile.children[0].args != null && projectile.children[0].args.length > 6
                        && --projectile.children[0].args[6] == 0) {
                    projectile.children[0].events |= 0x80000;
                }

                Game.removeSprite(projectile);
                break;
            case 2:
                return;
            case 5:
                projectile.motion[0] = 1024;
                projectile.motion[1] = -2048;
                projectile.setSpeedLimitsX(0, 3072);
                projectile.setSpeedLimitsY(-6144, 0);
                return;
            case 6:
                if (projectile.behavior == 14) {
                    if (projectile.timer < 0) {
                        projectile.mode = 1;
                        projectile.stopMotion();
                    } else {
                        if (projectile.consumeEvent(2048)) {
                            if (projectile.facingLeft) {
                                projectile.translate(-15360, 0);
                            } else {
                                projectile.translate(15360, 0);
                            }

                            projectile.motion[2] = Game.player.facingLeft ? -1877 : 1877;
                            projectile.motion[3] = 15;
                            projectile.motion[0] = Game.player.facingLeft ? -281 : 281;
                            projectile.motion[1] = 25;
                            projectile.args[0] = 2;
                        }

                        if (projectile.args[0] == 0 && !Sprite.isInvulnerable() && Sprite.intersects(Game.player.bounds, projectile.bounds)) {
                            projectile.args[0] = 1;
                        }

                        if (projectile.args[0] == 1 && !Sprite.intersects(Game.player.bounds, projectile.bounds)) {
                            projectile.mode = 1;
                            Sprite.knockPlayer(projectile, 1);
                            projectile.params[4] = 1;
                            projectile.stopMotion();
                            return;
                        }

                        if (projectile.args[0] == 2 && Sprite.intersects(projectile.children[0].bounds, projectile.bounds)) {
                            applyActionCode(projectile.children[0], 53, 53, -1);
                            Game.playSlot(30);
                            projectile.stopMotion();
                            projectile.mode = 1;
                            return;
                        }

                        if ((Sprite.collisionFlags & 0x100000) != 0) {
                            if (projectile.args[0] == 1) {
                                Sprite.knockPlayer(projectile, 1);
                                projectile.params[4] = 1;
                            }

                            projectile.stopMotion();
                            projectile.mode = 1;
                        }
                    }

                    if (projectile.mode == 6 && Sprite.interactTarget != projectile) {
                        projectile.checkHitbox();
                        return;
                    }
                    break;
                }

                if (projectile.behavior == 26) {
                    if (projectile.children[0] != null) {
                        int offset = projectile.x - Game.cameraX;
                        boolean offScreen;
                        if (projectile.children[0].x > Game.player.x) {
                            offScreen = offset < -88;
                        } else {
                            offScreen = offset > 88;
                        }

                        if (offScreen) {
                            projectile.mode = 1;
                            return;
                        }
                    } else if ((Sprite.collisionFlags & 0x100000) != 0) {
                        projectile.stopMotion();
                        Game.removeSprite(projectile);
                    }

                    if (Sprite.intersects(Game.player.bounds, projectile.bounds)) {
                        projectile.mode = 11;
                        Game.player.knockAwayFrom(projectile, 1, false);
                        projectile.params[4] = 1;
                        projectile.stopMotion();
                        Game.removeSprite(projectile);
                        return;
                    }
                    break;
                }

                if (projectile.behavior == 15) {
                    if (Sprite.intersects(Game.player.bounds, projectile.bounds)) {
                        projectile.mode = 1;
                        Game.player.knockAwayFrom(projectile, 1, false);
                        Sprite.interactType = 7;
                        Sprite.interactTarget = null;
                        return;
                    }

                    if ((Sprite.collisionFlags & 0x100000) != 0) {
                        projectile.stopMotion();
                        projectile.mode = 11;
                        return;
                    }
                    break;
                }

                if (projectile.behavior == 36) {
                    if (projectile.timer < 0) {
                        projectile.mode = 1;
                        projectile.stopMotion();
                        return;
                    }

                    if (!Sprite.isInvulnerable() && Sprite.intersects(Game.player.bounds, projectile.bounds)) {
                        projectile.mode = 1;
                        Sprite.knockPlayer(projectile, 1);
                        projectile.params[4] = 1;
                        projectile.stopMotion();
                        return;
                    }

                    if ((Sprite.collisionFlags & 0x100000) != 0) {
                        Game.playSlot(33);
                        projectile.stopMotion();
                        projectile.mode = 1;
                        return;
                    }
                    break;
                }

                if (projectile.behavior == 53) {
                    if ((Sprite.collisionFlags & 0x100000) != 0) {
                        projectile.stopMotion();
                        projectile.becomeDebris(0);
                        return;
                    }
                    break;
                }

                if ((Sprite.collisionFlags & 0x100000) != 0) {
                    projectile.trigger(Sprite.hitSprite == Game.player);
                    return;
                }
                break;
            case 11:
                if (projectile.behavior != 26 && projectile.behavior != 15) {
                    projectile.stopMotion();
                    if (projectile.anim != 2) {
                        Sprite.copyRect(projectile.bounds, Sprite.blastRect);
                        if (Sprite.intersects(Game.player.bounds, projectile.bounds)) {
                            Game.player.knockBack(5120, 0, 1, false);
                        }
                    }

                    if (projectile.animationLooped()) {
                        projectile.mode = 1;
                    }
                } else {
                    if (!Sprite.isInvulnerable() && Sprite.intersects(Game.player.bounds, projectile.hitbox) && projectile.param(4) == 0 && projectile.anim != 26) {
                        if (projectile.behavior != 15) {
                            Sprite.knockPlayer(projectile, 1);
                        } else {
                            Game.player.knockAwayFrom(projectile, 1, false);
                        }

                        projectile.params[4] = 1;
                    }

                    if (projectile.anim != 25 && projectile.anim != 38 && projectile.anim != 3 && projectile.anim != 42) {
                        if (projectile.anim == 26 && projectile.animationLooped()) {
                            Game.removeSprite(projectile);
                        }
                    } else if (projectile.animationLooped()) {
                        if (projectile.anim != 42 && projectile.anim != 3) {
                            projectile.setAnimation(26);
                        } else {
                            Game.removeSprite(projectile);
                        }

                        if (projectile.behavior == 26 && projectile.args[6] == 1 && Game.boss.args[10] < 3) {
                            Game.boss.args[10]++;
                            createEntity(8, projectile.x, projectile.y);
                        }
                    }
                }

                projectile.physics &= ~4;
                return;
            default:
                break;
        }
    }

    static void steerToward(Sprite sprite, int targetX, int targetY, int acceleration, int maxSpeed) {
        int dx = targetX - sprite.x;
        int dy = targetY - sprite.y;
        int distanceSquared = dx * dx + dy * dy;
        sprite.stopMotion();
        if (distanceSquared == 0) {
            return;
        }

        int distance = Game.isqrt(distanceSquared);
        int unitX = (dx << 8) / distance;
        int unitY = (dy << 8) / distance;
        sprite.motion[0] = acceleration * unitX >> 8;
        sprite.motion[1] = acceleration * unitY >> 8;
        int limitX = Math.abs(maxSpeed * unitX >> 8);
        int limitY = Math.abs(maxSpeed * unitY >> 8);
        sprite.setSpeedLimitsX(-limitX, limitX);
        sprite.setSpeedLimitsY(-limitY, limitY);
    }

    private static int applyActionCode(Sprite sprite, int events, int action, int argument) {
        int result = 63;
        switch (action) {
            case 2:
                Game.player.knockAwayFrom(sprite, argument, false);
                break;
            case 3:
                if ((events & 8) != 0 && sprite.type != 27) {
                    Game.player.bouncePlayer(99);
                    Game.playSlot(6);
                }

                if (sprite.children != null) {
                    for (int index = 0; index < sprite.children.length; index++) {
                        if (sprite.children[index] != null) {
                            Sprite.markFree(sprite.children[index]);
                        }
                    }
                }
                break;
            case 4: {
                if (!Sprite.isAttacking() && Sprite.playerState != 8) {
                    if (sprite.mode != 8) {
                        int hitArgument;
                        if ((hitArgument = argument >> 8 & 0xff) > 0) {
                            applyActionCode(sprite, events, 2, hitArgument);
                            break;
                        }

                        sprite.hurtPlayer(0);
                    }
                    break;
                }

                if (Sprite.playerState == 11 && sprite.args != null && sprite.args[2] > 0) {
                    break;
                }

                sprite.stopMotion();
                result = 1;
                if (Sprite.playerState == 5) {
                    int minimum = Sprite.stateTicks + 4;
                    if (Sprite.actionParams[0] < minimum) {
                        Sprite.actionParams[0] = minimum;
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
                sprite.facingLeft = sprite.x < Game.player.x;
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
                    Game.measureFrame(sprite.animation, sprite.anim, sprite.animation.getAnimFrameCount(sprite.anim) - 1);
                    if (sprite.facingLeft) {
                        sprite.translate(-Game.clipBounds[0] - (Game.clipBounds[2] >> 1) << 8, 0);
                    } else {
                        sprite.translate(Game.clipBounds[0] + (Game.clipBounds[2] >> 1) << 8, 0);
                    }
                }

                applySubtype(createEntity(argument, sprite.x, sprite.y), 0);
                break;
            }
            case 8: {
                int targetX = Game.player.x;
                int targetY = Sprite.inWater ? Game.player.y : sprite.y;
                sprite.args[0] = targetX;
                sprite.args[1] = targetY;
                int maxSpeed = 1024;
                if (argument != 0) {
                    maxSpeed = argument;
                }

                steerToward(sprite, targetX, targetY, 128, maxSpeed);
                break;
            }
            case 9: {
                // walk the path until a node lies away from the player
                int towardX = Game.player.x - sprite.x;
                int towardY = Game.player.y - sprite.y;
                boolean found = false;
                sprite.setWaypoint(findWaypointIndex(sprite.param(0)));
                int startNode = sprite.waypointIndex;

                while (!found) {
                    Sprite.loadWaypoint(sprite.waypointIndex);
                    found = (Sprite.waypoint[0] - sprite.x) * towardX + (Sprite.waypoint[1] - sprite.y) * towardY < 0;
                    if (!found) {
                        int nextNode = findWaypointIndex(Sprite.waypoint[2]);
                        found = nextNode == startNode || nextNode == -1;
                        if (!found) {
                            sprite.setWaypoint(nextNode);
                        }
                    }
                }

                Sprite.loadWaypoint(sprite.waypointIndex);
                steerToward(sprite, Sprite.waypoint[0], Sprite.waypoint[1], 128, 512);
                break;
            }
            case 10:
                sprite.physics = 16777479;
                break;
            case 12: {
                int target = argument >> 16 & 0xffff;
                int value;
                if (((value = argument & 0xffff) & 0x8000) != 0) {
                    value = sprite.args[value & 0x7fff];
                }

                if (target != 1) {
                    sprite.timer = value;
                    break;
                }

                sprite.args[8] = value;
                break;
            }
            case 13:
                sprite.setAnimation(argument);
                break;
            case 14:
                sprite.flags |= 0x20000;
                sprite.args[0] = sprite.x + 800;
                sprite.args[1] = sprite.y;
                steerToward(sprite, sprite.x + 800, sprite.y, 512, 4096);
                break;
            case 16: {
                sprite.flags |= 0x20000;
                int targetX = sprite.facingLeft ? sprite.bounds[2] + 18 : sprite.bounds[0] - 18;
                sprite.args[0] = targetX;
                sprite.args[1] = sprite.y;
                break;
            }
            case 17:
                sprite.hurtPlayer(0);
                Sprite.interactType = 7;
                Sprite.interactTarget = null;
                break;
            case 18:
                sprite.resize(Sprite.typeData[Sprite.typeOffsets[sprite.type] + 6], Sprite.typeData[Sprite.typeOffsets[sprite.type] + 7]);
                break;
            case 19: {
                sprite.flags |= 0x20000;
                Sprite missile = createEntity(46, sprite.x, sprite.y);
                missile.args = new int[1];
                missile.args[0] = 0;
                missile.children = new Sprite[1];
                missile.children[0] = sprite;
                missile.facingLeft = sprite.facingLeft;
                Game.playSlot(8);
                break;
            }
            case 21:
                Game.removeSprite(sprite);
                if (sprite.children != null) {
                    for (int index = 0; index < sprite.children.length; index++) {
                        if (sprite.children[index] != null) {
                            Sprite.markFree(sprite.children[index]);
                        }
                    }
                }
                break;
            case 22:
                result = sprite.damage();
                break;
            case 23:
                sprite.motion[0] = 0;
                sprite.motion[1] = 0;
                sprite.motion[2] = argument >> 16;
                sprite.motion[3] = argument & 0xffff;
                break;
            case 25: {
                if ((events & 4) != 0) {
                    if (Sprite.playerState != 10 && Sprite.playerState != 11) {
                        int side = Game.player.facingLeft ? -1 : 1;
                        Game.player.startKnockback(side, 16, 938, 3072, 0, 512);
                    }
                    break;
                }

                int side;
                if (Game.player.motion[2] == 0) {
                    side = Game.player.x > sprite.x ? 1 : -1;
                } else {
                    side = Game.player.motion[2] > 0 ? 1 : -1;
                }

                Sprite.actionParams[0] = side;
                Sprite.actionParams[1] = 768;
                Sprite.actionParams[2] = 768;
                Sprite.actionParams[3] = 64;
                Sprite.actionParams[4] = 64;
                Game.player.setState(3);
                break;
            }
            case 28:
                if (!Sprite.isAttacking() && Sprite.playerState != 8 || Game.player.facingLeft != Game.player.x > sprite.x) {
                    break;
                }

                if (Sprite.playerState == 11) {
                    if ((events & 0x800) != 0) {
                        sprite.facingLeft = Game.player.facingLeft;
                        if (sprite.type != 155 || sprite.type != 59) {
                            if (sprite.facingLeft) {
                                sprite.translate(-3840, 0);
                            } else {
                                sprite.translate(3840, 0);
                            }
                        }

                        boolean defeated;
                        if (sprite.args != null) {
                            sprite.args[2]--;
                            defeated = sprite.args[2] <= 0;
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

                        if (sprite.mode == 6) {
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
                if (sprite.hitboxTouches(Game.player)) {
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
                createEntity(65, sprite.x, sprite.y + 40).facingLeft = sprite.facingLeft;
                break;
            }
            case 38: {
                int unlockBit = argument >> 16 & 0xffff;
                if ((Sprite.unlockMask & unlockBit) == 0 && sprite.triggerCue(argument & 0xff)) {
                    Sprite.unlockMask |= unlockBit;
                }
                break;
            }
            case 43:
                if (sprite.children[1] != null) {
                    sprite.children[1].release();
                    sprite.children[2].release();
                }
                break;
            case 44:
                Game.followMode = sprite.x > Game.player.x ? 1 : -1;
                Game.setForcedPan(40, 30000);
                break;
            case 45:
                if (Game.followMode != -1 && Game.followMode != 1) {
                    break;
                }

                Game.followMode = 66;
                Game.setForcedPan(30001, 30000);
                break;
            case 46:
                sprite.physics |= 4;
                break;
            case 47:
                sprite.physics &= ~4;
                break;
            case 48:
                if (sprite.hitboxTouches(Game.player)) {
                    applyActionCode(sprite, events, 2, 1);
                }
                break;
            case 49:
                if (sprite.hitboxTouches(Game.player)) {
                    applyActionCode(sprite, events, 2, 1);
                }
                break;
            case 50:
                if (sprite.hitboxTouches(Game.player)) {
                    applyActionCode(sprite, events, 2, 1);
                }
                break;
            case 51:
                if (sprite.hitboxTouches(Game.player)) {
                    applyActionCode(sprite, events, 2, 1);
                }
                break;
            case 52: {
                sprite.flags |= 0x20000;
                createEntity(120, sprite.x, sprite.y).facingLeft = sprite.facingLeft;
                Game.playSlot(8);
                break;
            }
            case 53:
                sprite.playAnimation(8, 9, false);
                sprite.mode = 1;
                break;
            case 54: {
                sprite.flags |= 0x20000;
                createEntity(156, sprite.x, sprite.y).facingLeft = sprite.facingLeft;
                Game.playSlot(8);
                break;
            }
            case 55:
                sprite.altForm = false;
                result = sprite.waypointIndex >= 0 && sprite.waypointIndex < Sprite.waypointCount ? 3 : 2;
                break;
            default:
                break;
        }

        return result;
    }

    static void collectItem(Sprite sprite, boolean checkOverlap) {
        Sprite.copyRect(Game.player.bounds, Sprite.targetRect);
        if (sprite.type == 0) {
            Sprite.targetRect[1] = (short) (Sprite.targetRect[3] - 44);
        } else if (sprite.type == 113) {
            Sprite.targetRect[1] = (short) (Sprite.targetRect[3] - 25);
        }

        if (!checkOverlap || Sprite.intersects(sprite.bounds, Sprite.targetRect)) {
            int kind = Sprite.typeData[Sprite.typeOffsets[sprite.type] + 12];
            short collectFlags = sprite.param(1);
            if (kind == 7 && checkOverlap) {
                if (sprite.motion == null) {
                    sprite.motion = new int[10];
                }

                sprite.setSpeedLimitsX(-1536, 1536);
                sprite.setSpeedLimitsY(-1536, 1536);
                sprite.setAnimation(0);
                sprite.mode = 19;
                Game.player.setState(18);
                Game.clearKeys();
                Game.player.setAnimation(0);
                return;
            }

            if ((collectFlags & 4) != 0) {
                Game.setStateNibble(sprite.saveKey, 1, true);
            } else {
                switch (kind) {
                    case 0:
                        if (collectFlags != 4 && collectFlags != 8) {
                            Game.results[7]++;
                        }
                        break;
                    case 5:
                        Game.results[8]++;
                        break;
                    default:
                        break;
                }
            }

            if (sprite.type == 8 && Game.boss != null && (Game.boss.type == 66 || Game.boss.type == 104)) {
                Game.boss.args[10]--;
            }

            if (kind == 4) {
                if (sprite.mode != 5 && sprite.mode != 27 && sprite.mode != 28 && !Game.isSpriteInUse(sprite)
                        && sprite.motion != null && sprite.motion[2] == 0 && sprite.motion[3] == 0) {
                    Sprite.offerTarget(sprite, 3);
                }
                return;
            }

            if ((collectFlags & 4) == 0) {
                if ((collectFlags & 8) != 0) {
                    for (int index = 0; index < 10; index++) {
                        Sprite coin = createEntity(2, sprite.x, sprite.y);
                        coin.physics = 16777280;
                        if (coin.motion == null) {
                            coin.motion = new int[10];
                        }

                        coin.setSpeedLimitsX(-1792, 1792);
                        coin.setSpeedLimitsY(-1792, 1792);
                        coin.flags |= 0xa0010;
                        coin.timer = index;
                        coin.nextMode = 7;
                        coin.mode = 8;
                        Game.addEntity(coin);
                    }
                } else {
                    Sprite.addStat(kind, sprite.param(0));
                }
            }

            if (kind == 1) {
                Game.playSlot(3);
                Game.setStateNibble(sprite.saveKey, 1, kind == 5);
                Game.removeSprite(sprite);
                return;
            }

            if ((collectFlags & 2) != 0) {
                Game.player.stun(Game.getCounter(2));
            }

            if ((collectFlags & 1) != 0) {
                sprite.setRespawnDelay(sprite.param(2));
                sprite.hide();
            } else {
                if (kind != 1) {
                    if (kind == 0) {
                        if ((collectFlags & 4) == 0 && (collectFlags & 8) == 0) {
                            Game.playSlot(2);
                        } else {
                            Game.playSlot(3);
                            if ((collectFlags & 8) != 0) {
                                sprite.flags &= ~0x80;
                            }
                        }

                        if (sprite.motion == null) {
                            sprite.motion = new int[10];
                        }

                        sprite.setSpeedLimitsX(-10240, 10240);
                        sprite.setSpeedLimitsY(-10240, 10240);
                        sprite.physics |= 0x40;
                        sprite.flags |= 0x20000;
                        sprite.mode = 25;
                        return;
                    }

                    int sequence;
                    if ((sequence = Sprite.typeData[Sprite.typeOffsets[sprite.type] + 13]) >= 0) {
                        sprite.resetAnimation();
                        sprite.becomeDebris(sequence);
                    } else {
                        Game.setStateNibble(sprite.saveKey, 1, kind == 5);
                        Game.removeSprite(sprite);
                    }
                }

                if (kind != 0) {
                    if (kind == 5) {
                        Game.playSlot(14);
                    } else {
                        Game.playSlot(3);
                    }
                }
            }

            sprite.stopMotion();
            sprite.physics = 0;
        }
    }

    static boolean isShielded() {
        if (Game.getCounter(6) != 0) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isBelow(short[] rect, short[] other) {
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
        sprite.nextMode = 40;
        sprite.mode = 8;
        sprite.physics = 16777216;
        sprite.setSpeedLimitsX(-1536, 1536);
        sprite.setSpeedLimitsY(-10240, 10240);
        if (Game.nextRandom(100) <= 50) {
            sprite.motion[2] = 1536;
        } else {
            sprite.motion[2] = -1536;
        }

        sprite.motion[3] = -2304;
        sprite.motion[0] = 0;
        sprite.motion[1] = 256;
        sprite.stepIndex = 0;
        sprite.flags |= 0xa0010;
    }

    static void applySubtype(Sprite sprite, int subtype) {
        if (sprite.motion == null) {
            sprite.motion = new int[10];
        }

        switch (sprite.type) {
            case 2:
                if ((subtype & 8) != 0) {
                    scatter(sprite);
                    break;
                }

                sprite.timer = 10;
                sprite.nextMode = 7;
                sprite.mode = 8;
                sprite.physics = 16777280;
                sprite.setSpeedLimitsX(-1792, 1792);
                sprite.setSpeedLimitsY(-1792, 1792);
                sprite.flags |= 0xa0010;
                break;
            case 7:
            case 8:
                sprite.physics = 16777217;
                break;
            case 19:
                scatter(sprite);
                sprite.setAnimation(1);
                break;
            default:
                break;
        }

        sprite.hideFor(6);
        sprite.flags |= 0x80;
    }

    static int findSavedBlock(int id) {
        for (int index = 0; index < Sprite.savedBlockCount; index++) {
            if (Sprite.savedBlockIds[index] == id) {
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

    static boolean hasGlobalEvent(int flag) {
        if ((Sprite.globalEvents & flag) != 0) {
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
        Game.flagBits |= flags;
    }

    static int getItemType(int index) {
        return Sprite.itemData[index * 9 + 3];
    }

    static int getItemSubtype(int index) {
        return Sprite.itemData[index * 9 + 4];
    }

    static int getItemSheet(int index) {
        return Sprite.itemData[index * 9 + 5];
    }

    static int findItemIndex(int id) {
        if (id <= 0) {
            return -1;
        } else {
            for (int index = 0; index < Sprite.itemCount; index++) {
                if (Sprite.itemIds[index] == id) {
                    return index;
                }
            }

            return -1;
        }
    }

    static int findWaypointIndex(int id) {
        if (id <= 0) {
            return -1;
        } else {
            for (int index = 0; index < Sprite.waypointCount; index++) {
                if (Sprite.waypointIds[index] == id) {
                    return index;
                }
            }

            return -1;
        }
    }

    static void runPlayerState(Sprite sprite, int playerState, int phase) {
        if (Sprite.hasSpecialInput) {
            if (Game.isHeld(2048) && !sprite.noCollision) {
                sprite.noCollision = true;
            } else if (Game.isHeld(2048) && sprite.noCollision) {
                sprite.noCollision = false;
            }
        }

        if (sprite.noCollision) {
            if ((Game.keysTapped & 0x4000) != 0 || (Game.keysTapped & 4) != 0) {
                sprite.translate(0, -7000);
            }

            if ((Game.keysTapped & 0x8000) != 0 || (Game.keysTapped & 0x100) != 0) {
                sprite.translate(0, 7000);
            }

            if ((Game.keysTapped & 0x1000) != 0 || (Game.keysTapped & 0x10) != 0) {
                sprite.translate(-7000, 0);
            }

            if ((Game.keysTapped & 0x2000) != 0 || (Game.keysTapped & 0x40) != 0) {
                sprite.translate(7000, 0);
                return;
            }
        } else {
            switch (playerState) {
                case 0:
                    sprite.stateIdle(phase);
                    return;
                case 1:
                    sprite.stateMove(phase);
                    return;
                case 2:
                    sprite.stateFall(phase);
                    return;
                case 3: {
                    if (phase == 1) {
                        if (Sprite.canBounce) {
                            Game.verticalDivisor = 8;
                        }

                        boolean attacked;
                        if ((Sprite.inputKeys & 0x200) != 0 && sprite.type != 51) {
                            sprite.setState(7);
                            attacked = true;
                        } else {
                            attacked = false;
                        }

                        if (!attacked) {
                            int directionMask = Sprite.actionParams[0] == 0 ? 0 : Sprite.actionParams[0] < 0 ? 8 : 16;
                            boolean steering = (Sprite.inputKeys & (0x80004 | directionMask)) != 0;
                            if (sprite.anim == 9 || sprite.anim == 19) {
                                steering = true;
                            }

                            boolean ceilingHit;
                            if (!Sprite.jumpPeaked && ((ceilingHit = Sprite.hitCeiling()) || Sprite.stateTicks >= 3 && !steering)) {
                                if (ceilingHit) {
                                    sprite.motion[3] = 0;
                                }

                                Sprite.jumpPeaked = true;
                            }

                            if (!steering) {
                                sprite.pendingSlide = true;
                            }

                            if (sprite.pendingSlide && Sprite.actionParams[6] == 0 && sprite.steerInAir(1642, 1642, true)) {
                                sprite.motion[0] = sprite.facingLeft ? -234 : 234;
                                Sprite.actionParams[0] = 0;
                                if ((Sprite.inputKeys & 0x8001c) != 0) {
                                    Sprite.jumpFlags |= 1;
                                }
                            }

                            if (Sprite.jumpPeaked && !Sprite.launched) {
                                if (Sprite.actionParams[0] < 0) {
                                    sprite.setSpeedLimitsX(-Sprite.actionParams[1], -256);
                                } else if (Sprite.actionParams[0] > 0) {
                                    sprite.setSpeedLimitsX(256, Sprite.actionParams[1]);
                                }

                                if (sprite.pendingSlide) {
                                    sprite.motion[0] = -(512 * Sprite.actionParams[0]);
                                }

                                sprite.motion[1] = 768;
                            } else {
                                sprite.applyJumpCurve(Sprite.launched || steering);
                                sprite.applyJumpSpeed(steering);
                            }

                            Sprite.jumpCurveIndex++;
                            if (sprite.motion[3] > 0 && Sprite.actionParams[5] == -1) {
                                sprite.setAnimation(10);
                            }

                            if (sprite.motion[3] < 0 && Sprite.hitCeiling()) {
                                sprite.motion[2] = sprite.motion[2] * 192 >> 8;
                                sprite.setSpeedLimitsY(0, 25600);
                            }

                            if (Sprite.jumpCurveIndex > Sprite.jumpCurveLength || sprite.motion[3] > 0 && (Sprite.collisionFlags & 0x100000) != 0) {
                                if ((Sprite.collisionFlags & 0x100000) == 0) {
                                    sprite.setState(2);
                                    if (Sprite.actionParams[5] != -1) {
                                        sprite.setAnimation(Sprite.actionParams[5]);
                                    }
                                    break;
                                }

                                if (!sprite.turnAround() && (Sprite.inputKeys & 3) != 0) {
                                    Sprite.canBounce = true;
                                    sprite.setState(1);
                                    break;
                                }

                                if (sprite.motion[2] == 0) {
                                    Sprite.canBounce = true;
                                    sprite.setSpeedLimitsX(0, 0);
                                    sprite.setState(0);
                                    break;
                                }

                                Sprite.canBounce = true;
                                sprite.motion[2] = Game.clamp(sprite.motion[2], -256, 256);
                                sprite.setState(6);
                                break;
                            }
                        }
                    } else {
                        if (phase == 0) {
                            Sprite.launched = false;
                            sprite.pendingSlide = false;
                            sprite.setSpeedLimitsX(0, 0);
                            if (Sprite.actionParams[5] != -1) {
                                sprite.setAnimation(Sprite.actionParams[5]);
                            }

                            Sprite.jumpFlags |= 1;
                            Sprite.useAltSpeed = false;
                            Sprite.useAltGravity = false;
                            Sprite.jumpPeaked = false;
                            if (Math.abs(sprite.motion[2]) > 1792) {
                                Sprite.useAltSpeed = true;
                                Sprite.useAltGravity = true;
                            }

                            Sprite.jumpCurve = Game.curveTable;
                            if ((Sprite.jumpSpeedBonus = Math.abs(sprite.motion[2])) > 0) {
                                Sprite.jumpSpeedBonus = 0;
                            }

                            Sprite.jumpCurveIndex = 0;
                            Sprite.jumpCurveLength = Sprite.jumpCurve.length;
                            sprite.physics &= ~1;
                            sprite.motion[0] = 0;
                            sprite.motion[1] = 0;
                            sprite.applyPose(0);
                            if (Sprite.actionParams[1] == 2201 && Sprite.actionParams[2] == 2201) {
                                sprite.motion[2] = 2201 * Sprite.actionParams[0];
                            } else {
                                sprite.setSpeedLimitsX(-25600, 25600);
                            }

                            sprite.applyJumpSpeed(true);
                            sprite.applyJumpCurve(true);
                            Sprite.jumpCurveIndex++;
                            if (Sprite.canBounce) {
                                Game.verticalDivisor = 8;
                            }

                            sprite.setSpeedLimitsY(-25600, 25600);
                            Sprite.interactType = 7;
                            Sprite.interactTarget = null;
                            sprite.resetPose();
                            break;
                        }

                        if (phase == 2) {
                            Game.verticalDivisor = 0;
                            if (Sprite.jumpPeaked) {
                                Sprite.jumpFlags &= ~1;
                            }
                        }
                    }
                    return;
                }
                case 4:
                    sprite.stateCrouch(phase);
                    return;
                case 5:
                    sprite.stateRun(phase);
                    return;
                case 6:
                    sprite.stateSkid(phase);
                    return;
                case 7:
                    sprite.stateGroundPound(phase);
                    return;
                case 8: {
                    if (phase == 1) {
                        if ((Sprite.inputKeys & 0x20) != 0) {
                            sprite.setAnimation(36);
                        }

                        int forwardMask = Sprite.launchedFlag ? 1 : 2;
                        int backMask = Sprite.launchedFlag ? 2 : 1;
                        if ((Sprite.inputKeys & 0x80) != 0) {
                            sprite.motion[0] = sprite.facingLeft ? -234 : 234;
                            sprite.setSpeedLimitsX(-2112, 2112);
                            Sprite.bonusTimer = 10;
                        }

                        if (Sprite.bonusTimer < 1) {
                            if ((Sprite.inputKeys & forwardMask) != 0) {
                                sprite.facingLeft = Sprite.launchedFlag;
                                sprite.setAnimation(15);
                                sprite.setSpeedLimitsX(Sprite.launchX * 7 / 5, Sprite.launchY * 7 / 5);
                            } else if ((Sprite.inputKeys & backMask) != 0) {
                                sprite.facingLeft = !Sprite.launchedFlag;
                                sprite.setAnimation(Sprite.moveAnim(sprite.motion[2]));
                                sprite.motion[0] = Sprite.launchedFlag ? 234 : -234;
                                sprite.setSpeedLimitsX(-2112, 2112);
                            } else {
                                sprite.facingLeft = Sprite.launchedFlag;
                                sprite.setAnimation(15);
                                sprite.setSpeedLimitsX(Sprite.launchX, Sprite.launchY);
                            }
                        } else {
                            sprite.setAnimation(5);
                            Sprite.bonusTimer--;
                        }

                        if (sprite.jumpPressed()) {
                            sprite.startJump(99);
                            break;
                        }

                        if ((Sprite.inputKeys & backMask) == 0 && Sprite.bonusTimer < 1) {
                            if (sprite.motion[2] > 0) {
                                sprite.motion[0] += Sprite.actionParams[0];
                                sprite.motion[0] = Game.clamp(sprite.motion[0], 0, 938);
                            } else {
                                sprite.motion[0] -= Sprite.actionParams[0];
                                sprite.motion[0] = Game.clamp(sprite.motion[0], -938, 0);
                            }
                        }

                        int surface;
                        if ((surface = sprite.groundType()) != 196611 && surface != 196612) {
                            sprite.setState(6);
                            break;
                        }
                    } else {
                        if (phase == 0) {
                            sprite.groundType();
                            sprite.tileTypeAt(0, 2);
                            int minSpeed = Game.tileFlipped ? -Sprite.actionParams[2] : Sprite.actionParams[1];
                            int maxSpeed = Game.tileFlipped ? -Sprite.actionParams[1] : Sprite.actionParams[2];
                            Sprite.launchedFlag = Game.tileFlipped;
                            sprite.setSpeedLimitsX(minSpeed, maxSpeed);
                            Sprite.launchX = minSpeed;
                            Sprite.launchY = maxSpeed;
                            Game.setCameraFlags(25);
                            if (Sprite.bonusTimer > 0) {
                                sprite.motion[0] = sprite.facingLeft ? -234 : 234;
                                sprite.setSpeedLimitsX(-2112, 2112);
                                break;
                            }

                            sprite.facingLeft = Sprite.launchedFlag;
                            break;
                        }

                        if (phase == 2) {
                            Sprite.lockedKeys = Sprite.lockedKeys & ~8 & ~0x10;
                            Sprite.bonusTimer = 0;
                        }
                    }
                    return;
                }
                case 9:
                    sprite.stateHurt(phase);
                    return;
                case 10:
                    sprite.stateKnockback(phase);
                    return;
                case 11:
                    sprite.stateAttack(phase);
                    return;
                case 12:
                    sprite.stateStunned(phase);
                    return;
                case 13: {
                    if (phase == 1) {
                        int tile = sprite.tileTypeAt(0, 1);
                        boolean horizontalCurrent = (1 << tile & 0x3000) != 0;
                        boolean verticalCurrent = (1 << tile & 0xc00) != 0;
                        if (!(horizontalCurrent || verticalCurrent) && (Sprite.inputKeys & 0x80) != 0) {
                            Game.playSlot(4);
                            sprite.setState(14);
                            break;
                        }

                        sprite.setSpeedLimitsY(-1642, 1642);
                        sprite.setSpeedLimitsX(-1642, 1642);
                        if (verticalCurrent) {
                            sprite.setSpeedLimitsY(-3520, 3520);
                            if (tile == 10) {
                                sprite.motion[1] = -938;
                            } else if (tile == 11) {
                                sprite.motion[1] = 938;
                            }
                        } else if ((Sprite.inputKeys & 0x2000) != 0 && !horizontalCurrent) {
                            sprite.motion[1] = 469;
                        } else if ((Sprite.inputKeys & 0x1000) != 0 && !horizontalCurrent) {
                            sprite.motion[1] = -469;
                        } else if (sprite.motion[0] == 0) {
                            sprite.setSpeedLimitsY(-1642, 704);
                            if (sprite.motion[1] < 0) {
                                sprite.motion[1] = 0;
                            }

                            sprite.motion[1] += 117;
                        } else {
                            sprite.motion[3] = 0;
                            sprite.motion[1] = 0;
                        }

                        if (horizontalCurrent) {
                            sprite.setSpeedLimitsX(-3520, 3520);
                            if (tile == 13) {
                                sprite.motion[0] = -938;
                            } else if (tile == 12) {
                                sprite.motion[0] = 938;
                            }

                            if (Math.abs(sprite.motion[2]) == 3520 || (Sprite.inputKeys & 0xf000) == 0) {
                                sprite.facingLeft = sprite.motion[2] < 0;
                            }
                        } else if ((Sprite.inputKeys & 0x4000) != 0 && !verticalCurrent) {
                            sprite.facingLeft = true;
                            sprite.motion[0] = -469;
                            if (Game.getTileType(sprite.tileColumn(0) - 1, sprite.tileRow(1), 1) != 9 && (Sprite.inputKeys & 8) == 0) {
                                sprite.motion[1] = 938;
                            }
                        } else if ((Sprite.inputKeys & 0x8000) != 0 && !verticalCurrent) {
                            sprite.facingLeft = false;
                            sprite.motion[0] = 469;
                            if (sprite.tileTypeAt(1, 1) != 9 && (Sprite.inputKeys & 0x10) == 0) {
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

                        if (sprite.tileTypeAt(0, 0) == 31 && sprite.motion[3] <= 0 && (Sprite.inputKeys & 0x8001c) != 0) {
                            Sprite.inWater = false;
                            sprite.startClimbJump();
                            break;
                        }
                    } else if (phase == 0) {
                        sprite.setAnimation(33);
                        sprite.physics &= ~1;
                        sprite.setSpeedLimitsX(-1642, 1642);
                        sprite.setSpeedLimitsY(-1642, 1642);
                        sprite.applyPose(2);
                        Game.setCameraFlags(41);
                        sprite.resetPose();
                    }
                    return;
                }
                case 14:
                    sprite.stateDash(phase);
                    return;
                case 15:
                    sprite.stateSlide(phase);
                    return;
                case 16:
                    sprite.stateDrift(phase);
                    return;
                case 17:
                    sprite.stateGrab(phase);
                    return;
                case 18:
                    sprite.stateInteract(phase);
                    return;
                case 19:
                    sprite.stateTransition(phase);
                    return;
                case 21:
                    sprite.handleHurt(phase);
                    return;
                case 22:
                    sprite.stateClimb(phase);
                    return;
                case 23:
                    sprite.stateLadder(phase);
                    return;
                case 24:
                    sprite.stateHang(phase);
                    return;
                case 25:
                    sprite.stateJump(phase);
                    return;
                case 26: {
                    long cos = Game.cosDegrees(sprite.target.angle);
                    long sin = Game.sinDegrees(sprite.target.angle);
                    int anchorX = sprite.target.x;
                    int anchorY = sprite.target.y;
                    int width = Sprite.typeData[Sprite.typeOffsets[sprite.target.type] + 6];
                    int height = Sprite.typeData[Sprite.typeOffsets[sprite.target.type] + 7];
                    int halfWidth = width / 2;
                    int halfHeight = height / 2;
                    if (phase == 1) {
                        sprite.moveTo((anchorX << 8) + (Game.lerp((int) (-cos * halfWidth), (int) (cos * halfWidth), Sprite.boardPos, -25600, 25600) >> 6)
                                - (int) ((halfHeight << 8) * -sin >> 14),
                                (anchorY << 8) + (Game.lerp((int) (-sin * halfWidth), (int) (sin * halfWidth), Sprite.boardPos, -25600, 25600) >> 6)
                                - (int) ((halfHeight << 8) * cos >> 14));
                        Sprite.boardSpeed = sprite.target.angle * 51;
                        if ((Sprite.inputKeys & 1) != 0) {
                            sprite.facingLeft = true;
                            Sprite.boardSpeed -= 1792;
                            sprite.setAnimation(2);
                        } else if ((Sprite.inputKeys & 2) != 0) {
                            sprite.facingLeft = false;
                            Sprite.boardSpeed += 1792;
                            sprite.setAnimation(2);
                        } else if ((Sprite.inputKeys & 0x80) != 0) {
                            if (sprite.facingLeft) {
                                Sprite.boardSpeed -= 2688;
                            } else {
                                Sprite.boardSpeed += 2688;
                            }

                            sprite.setAnimation(5);
                            Sprite.lastKickFrame = Game.frameCount;
                        } else {
                            sprite.setAnimation(0);
                        }

                        if ((Sprite.boardPos += Sprite.boardSpeed) >= -25600 && Sprite.boardPos <= 25600) {
                            if ((Sprite.inputKeys & 8) != 0) {
                                sprite.facingLeft = true;
                                if (Game.frameCount - Sprite.lastKickFrame > 2) {
                                    sprite.startJump(-1);
                                    sprite.setState(3);
                                } else {
                                    sprite.startLongJump(41, -1);
                                }

                                sprite.target.stepIndex = 2;
                            } else if ((Sprite.inputKeys & 0x10) != 0) {
                                sprite.facingLeft = false;
                                if (Game.frameCount - Sprite.lastKickFrame > 2) {
                                    sprite.startJump(1);
                                    sprite.setState(3);
                                } else {
                                    sprite.startLongJump(41, 1);
                                }

                                sprite.target.stepIndex = 2;
                            } else if ((Sprite.inputKeys & 0x80004) != 0) {
                                if (Game.frameCount - Sprite.lastKickFrame > 2) {
                                    sprite.startJump(0);
                                    sprite.setState(3);
                                } else {
                                    sprite.startLongJump(41, sprite.facingLeft ? -1 : 1);
                                }

                                sprite.target.stepIndex = 2;
                            }
                        } else {
                            sprite.motion[3] = 3520;
                            sprite.setState(2);
                            sprite.target.stepIndex = 2;
                        }

                        if (Sprite.tiltDelay-- <= 0) {
                            if ((Sprite.tilt = (int) (Sprite.tilt + Sprite.boardPos * 947L / 25600L)) < -7680) {
                                Sprite.tilt = -7680;
                            } else if (Sprite.tilt > 7680) {
                                Sprite.tilt = 7680;
                            }
                        }

                        sprite.target.angle = Sprite.tilt >> 8;
                        break;
                    }

                    if (phase == 0) {
                        Sprite.inWater = false;
                        Sprite.barMode = false;
                        Sprite.ladderMode = false;
                        Sprite.climbMode = false;
                        sprite.setAnimation(Sprite.standAnim());
                        sprite.stopMotion();
                        sprite.physics &= ~1;
                        Sprite.boardPos = Game.lerp(-25600, 25600,
                                (int) ((sprite.x - anchorX) * cos + (sprite.y - anchorY) * sin >> 14), -halfWidth, halfWidth);
                        Sprite.tilt = sprite.target.angle << 8;
                        Sprite.tiltDelay = 4;
                    }
                    return;
                }
                case 27: {
                    if (phase == 1) {
                        if (Sprite.cannonTicks == -1) {
                            if ((Sprite.inputKeys & 0x80) != 0) {
                                Game.setForcedPan(30001, 30001);
                                Game.target = null;
                                Sprite.cannonTicks = 0;
                                sprite.setAnimation(36);
                                sprite.motion[2] = (int) (5120L * Game.sinScaled(Sprite.cannon.args[1] - 90 << 8) >> 8);
                                sprite.motion[3] = (int) (5120L * Game.cosScaled(Sprite.cannon.args[1] - 90 << 8) >> 8);
                                sprite.motion[0] = 0;
                                sprite.motion[1] = 256;
                                if (sprite.motion[2] > 0) {
                                    sprite.facingLeft = false;
                                } else if (sprite.motion[2] < 0) {
                                    sprite.facingLeft = true;
                                }

                                int offsetX = 20 * Game.sinScaled(Sprite.cannon.args[1] - 90 << 8);
                                int offsetY = 20 * Game.cosScaled(Sprite.cannon.args[1] - 90 << 8);
                                sprite.moveTo((Sprite.cannon.x << 8) + offsetX, (Sprite.cannon.y + 20 << 8) + offsetY);
                                Game.playSlot(37);
                                break;
                            }

                            if (Sprite.cannon.stepIndex-- <= 0) {
                                Sprite.cannon.stepIndex = 13;
                                Sprite.cannon.args[0] = (Sprite.cannon.args[0] + 1) % 8;
                                if (Sprite.cannon.params[Sprite.cannon.args[0]] < 0) {
                                    Sprite.cannon.args[0] = 0;
                                }

                                Sprite.cannon.args[1] = Sprite.cannon.params[Sprite.cannon.args[0]];
                                Sprite.cannon.playRotated(2, 2, false);
                                break;
                            }
                        } else {
                            Game.hasCarry = false;
                            Sprite.cannonTicks++;
                            if (Sprite.hitWall()) {
                                sprite.motion[2] = 0;
                                sprite.setState(2);
                                break;
                            }

                            if (Sprite.cannonTicks > 25) {
                                sprite.setState(2);
                                break;
                            }

                            if ((Sprite.collisionFlags & 0x100000) != 0) {
                                if (sprite.motion[2] == 0) {
                                    sprite.setSpeedLimitsX(0, 0);
                                    sprite.setState(0);
                                    break;
                                }

                                sprite.motion[2] = Game.clamp(sprite.motion[2], -256, 256);
                                sprite.setState(6);
                                break;
                            }
                        }
                    } else if (phase == 0) {
                        Sprite.inWater = false;
                        Sprite.barMode = false;
                        Sprite.ladderMode = false;
                        Sprite.climbMode = false;
                        sprite.setAnimation(Sprite.standAnim());
                        sprite.stopMotion();
                        sprite.setSpeedLimitsX(-25600, 25600);
                        sprite.setSpeedLimitsY(-25600, 25600);
                        Sprite.cannonTicks = -1;
                        sprite.setAnimation(56);
                        sprite.physics &= ~1;
                        Sprite.cannon = Sprite.nextCannon;
                        Sprite.nextCannon = null;
                        sprite.moveTo(Sprite.cannon.x << 8, Sprite.cannon.y + 20 << 8);
                        short targetId = Sprite.cannon.params[8];
                        Sprite.cannon.args[1] = Sprite.cannon.params[Sprite.cannon.args[0]];
                        Sprite.cannon.stepIndex = 13;
                        Sprite.cannon.playRotated(1, 2, false);
                        if (targetId > 0) {
                            int node;
                            int centerX = Sprite.zoneLeft(node = Sprite.findZone(targetId)) + Sprite.zoneWidth(node) / 2;
                            int centerY = Sprite.zoneTop(node) + Sprite.zoneHeight(node) / 2;
                            Game.setForcedPan(centerX - Sprite.cannon.x, centerY - Sprite.cannon.y + 30);
                        } else {
                            Game.setForcedPan(0, 30);
                        }

                        Game.target = null;
                    }
                    return;
                }
                case 28:
                    sprite.stateCustomAnim(phase);
                    return;
                case 29: {
                    if (phase == 1) {
                        sprite.stopMotion();
                        int segment = Sprite.swingRope.args[0] >> 8;
                        int segmentOffset = Sprite.swingRope.args[0] & 0xff;
                        int segmentAngle = Sprite.swingRope.args[2 + segment * 3 + 2];
                        int segmentX = Sprite.swingRope.args[2 + segment * 3];
                        int segmentY = Sprite.swingRope.args[2 + segment * 3 + 1];
                        int reach;
                        int offsetX;
                        if ((offsetX = (int) ((long) (reach = (sprite.bounds[3] - sprite.bounds[1] << 8) + segmentOffset * 14)
                                * Game.sinScaled(segmentAngle) >> 8)) > 0) {
                            offsetX = offsetX * 3 / 10;
                        }

                        int offsetY = (int) ((long) reach * Game.cosScaled(segmentAngle) >> 8);
                        sprite.moveTo((Sprite.swingRope.x << 8) + segmentX + offsetX, (Sprite.swingRope.y << 8) + segmentY + offsetY);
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
                            if ((Game.keysTapped & 0x1010) != 0) {
                                sprite.facingLeft = true;
                            } else if ((Game.keysTapped & 0x2040) != 0) {
                                sprite.facingLeft = false;
                            } else if ((Game.keysTapped & 0x4004) != 0) {
                                if (Sprite.swingRope.args[0] > 170) {
                                    pose = 59;
                                    Sprite.swingRope.args[0] = Math.max(Sprite.swingRope.args[0] - 102, 0);
                                }
                            } else if ((Game.keysTapped & 0x8100) != 0) {
                                Sprite.swingRope.args[0] = Math.min(Sprite.swingRope.args[0] + 153, (Sprite.swingRope.params[0] << 8) - 1);
                                if (Sprite.swingRope.args[0] == (Sprite.swingRope.params[0] << 8) - 1) {
                                    Game.player.motion[3] = 3520;
                                    Game.player.setState(2);
                                    break;
                                }
                            }
                        } else {
                            Sprite.swingRope.args[0] = Math.min(Sprite.swingRope.args[0] + 204, (Sprite.swingRope.params[0] << 8) - 1);
                        }

                        sprite.setAnimation(pose);
                        if (climbable && (Sprite.inputKeys & 8) != 0 && Sprite.swingRope.stepIndex <= 0
                                || swingsRight && Sprite.swingRope.args[1] >= 23040) {
                            sprite.facingLeft = true;
                            if (climbable) {
                                sprite.startJump(-1);
                                break;
                            }

                            sprite.startHighJump(-1);
                        } else if (climbable && (Sprite.inputKeys & 0x10) != 0 && Sprite.swingRope.stepIndex <= 0
                                || swingsLeft && Sprite.swingRope.args[1] >= 23040) {
                            sprite.facingLeft = false;
                            if (climbable) {
                                sprite.startJump(1);
                                break;
                            }

                            sprite.startHighJump(1);
                        }
                    } else if (phase == 0) {
                        Sprite.swingRope.stepIndex = 8;
                        sprite.physics &= ~1;
                        sprite.setSpeedLimitsX(0, 0);
                        sprite.setSpeedLimitsY(0, 0);
                        sprite.setAnimation(57);
                        if (Sprite.swingRope.params[1] < 0) {
                            sprite.facingLeft = false;
                        }

                        if (Sprite.swingRope.params[1] > 0) {
                            sprite.facingLeft = true;
                            break;
                        }
                    } else if (phase == 2) {
                        Sprite.swingRope.stepIndex = 8;
                        Sprite.swingRope = null;
                        sprite.angle = 0;
                    }
                    return;
                }
                case 30:
                    sprite.stateCelebrate(phase);
                    return;
                case 31:
                    sprite.stateSwing(phase);
                    return;
                case 32:
                    sprite.stateRope(phase);
                    return;
                case 33:
                    sprite.stateMessage(phase);
                    break;
                default:
                    break;
            }
        }
    }
}
