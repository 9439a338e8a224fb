/*
 * Draws and runs the game screen: renderScene builds each frame in a fixed order from
 * drawObjectLayer, drawTileLayers, drawHealthBar and Actor.paintLayer passes, inside a
 * 176-pixel-wide viewport that starts 26 pixels down and is 194 tall. Static arrays shared by
 * every method hold the per-layer tile maps, cached tile sets, the active sprite and entity lists,
 * and two byte tables read and written a nibble at a time. readArchive fills the archives table,
 * and getArchiveData reads it with a packed archive/entry id. Script slots, tracked by
 * entityStates and busyCount, decide whether work is pending and which sprite ids a running script
 * refers to.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画布类，实现Canvas和Runnable接口
 */
final class Game extends Canvas implements Runnable {

   private static Game instance;
   static BitmapFont[] sprites;
   private static BitmapFont[] imageCache = new BitmapFont[5];
   /**
    * Holds 104 loaded sets, the same size as loadedMarks; a set is found at entityBase[stage - 2]
    * plus its per-stage index.
    */
   public static BitmapFont[] objects = new BitmapFont[104];
   public static int cameraX2;
   public static int gameState2;
   private static int cursorY;
   private static boolean cursorVisible;
   public static Actor player;
   public static Actor target;
   private static boolean busy;
   private static int cameraStep;
   public static boolean soundOn;
   public static Actor[] activeSprites;
   private static int activeCount;
   public static Actor[] activeEntities;
   /**
    * Nibble table used by getTileNibble and setTileNibble when bit 24 of the encoded index is set.
    */
   private static byte[] levelData;
   /**
    * Nibble table used when bit 24 of the encoded index is clear.
    */
   public static byte[] keyBuffer = new byte[64];
   /**
    * Same length as counters (10), because backupState copies counters into it in full.
    */
   private static int[] phaseA = new int[10];
   /**
    * Same length as levelBits (12), which backupState copies into it.
    */
   private static int[] phaseB = new int[12];
   private static int[] counters = new int[10];
   private static int dirtyFlags;
   private static byte[][][] archives;
   private static byte[] pixelBuffer2;
   private static short[][] levelTilesA;
   private static short[][] levelTilesB;
   private static short[][] hitBoxes;
   /**
    * One 32-bit mask per visible tile row, with bit n standing for the nth visible tile column;
    * pass 0 of drawObjectLayer sets bits and drawTileLayers skips those tiles on layer 3.
    */
   private static int[] dirtyRows = new int[32];
   static int cameraX3;
   static int animPhase;
   static int cameraTarget;
   static int flashTimer;
   static int bannerTimer = 0;
   static int[] colorTable3;
   static int[] levelBits = new int[12];
   private static int screenId = -1;
   static Graphics graphics;
   public static int cameraX;
   public static int cameraY;
   public static Actor levelState;
   public static boolean cameraDisabled;
   public static int maxItems = 9;
   public static int cursorIndex = 0;
   public static int costTotal = 0;
   private static int currentLayer;
   public static int chapter;
   static Actor[] entitySlots;
   static int maxItems2;
   public static int frameCount = 0;
   private static Image backBuffer2;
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
    * Works out to 184 + 6 = 190 rows: the bar body plus its bottom edge.
    */
   private static int barImageHeight = ((Game) null).barHeight + ((Game) null).barEdgeWidth;
   private static int barCapWidth = 22;
   private static int barLeftCap = 6;
   private static int barMidWidth = 7;
   private static int barRightCap = 6;
   /**
    * Works out to 6 + 7 + 6 = 19 pixels, the width of the three-column empty-bar image.
    */
   private static int barTotalWidth = ((Game) null).barLeftCap + ((Game) null).barMidWidth + ((Game) null).barRightCap;
   private static int barMaxValue = 12800;
   private static int barScaleFixed = 512;
   private static int barPixelsPerUnit = 38;
   static short[] entityData;
   private static long[] entityFlags;
   static Actor[] actors;
   private static boolean[] loadedMarks = new boolean[104];
   private static byte[][][] entityData2;
   private static short[] scriptIds;
   /**
    * Negative means the slot is not running: releaseSlot stores -2, and resetSlot stores 0 and
    * counts the slot in busyCount.
    */
   private static short[] entityStates;
   private static int[][] scriptOffsets;
   private static boolean idleFlag;
   private static boolean lockedInput;
   private static boolean cutscene;
   private static int gameState = 8;
   private static int[][] entityOwners;
   /**
    * -1 means no script is waiting for tryFlushPending.
    */
   private static int activeScript = -1;
   public static int keyState;
   private static boolean levelComplete;
   private static int busyCount;
   private static boolean mapLocked = false;
   /**
    * One tile map per layer, 0 to 4, stored row-major; tileDims holds the matching width and
    * height in tiles.
    */
   private static short[][] tileMaps = new short[5][];
   private static short[][] tileDims = new short[5][2];
   static int mapWidth;
   static int mapHeight;
   static int counter = 0;
   private static short[] archiveNames;
   private static int[] entityBase;
   private static int[] layerSetIndex;

   /**
    * Does nothing unless barVisible is set. Otherwise it tints the viewport with the ARGB border
    * colour, builds the two bar images on the first call, and draws a filled part centred on x
    * with the empty image on both sides of it. The first of those side images is drawn mirrored
    * with transform 2 and anchored TOP|RIGHT (40) at drawX; the second is anchored TOP|LEFT (36)
    * at drawX + totalWidth.
    */
   private static void drawHealthBar(int x, int y) {
      if(barVisible) {
         DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
         dg.setARGBColor(barBorderColor);
         if(screenId == 25) {
            graphics.fillRect(0, 14, 176, 194);
         } else {
            graphics.fillRect(0, 26, 176, 194);
         }

         int elapsed = frameCount - barBase;
         // Fixed point: the sinScaled result is multiplied by 512 and shifted right by 16 in
         // total, so it ends up divided by 128 and rounded down.
         int value = (int)((long)barScaleFixed * (long)sinScaled(frameCount * barMaxValue) >> 8) >> 8;
         // 22 - (512 >> 8) = 20, plus value rounded down to an even number; for example, value 5
         // gives 20 + 4 = 24 pixels.
         int totalWidth = barCapWidth - (barScaleFixed >> 8) + (value / 2 << 1);
         // The bar lengthens by 38 pixels per frame after barBase and stops at 190 rows; 5 frames
         // give 5 * 38 = 190, the full height.
         int fillHeight = Math.min(barHeight + 6, elapsed * barPixelsPerUnit);
         int drawX = x - totalWidth / 2;
         int drawY = y + 6;
         int[] rgb;
         // the bar images are built once and cached
         if(barFullImage == null) {
            rgb = new int[barCapWidth * barImageHeight];
            drawBarPart(rgb, barCapWidth, barFillColor, barFillColor, barShadowColor, barShadowColor, 0, 0, barCapWidth, barHeight, false, false);
            drawBarPart(rgb, barCapWidth, barShadowColor, barShadowColor, barFillColor, barFillColor, 0, barHeight, barCapWidth, barEdgeWidth, false, false);
            barFullImage = Image.createRGBImage(rgb, barCapWidth, barImageHeight, true);
            rgb = new int[barTotalWidth * barImageHeight];
            drawBarPart(rgb, barTotalWidth, barFillColor, barFillColor, barShadowColor, barAccentColor, 0, 0, barLeftCap, barHeight, false, true);
            drawBarPart(rgb, barTotalWidth, barFillColor, barFillColor, barAccentColor, barAccentColor, barLeftCap, 0, barMidWidth, barHeight, true, true);
            drawBarPart(rgb, barTotalWidth, barFillColor, barFillColor, barAccentColor, barFillColor, barLeftCap + barMidWidth, 0, barRightCap, barHeight, true, true);
            drawBarPart(rgb, barTotalWidth, barShadowColor, barAccentColor, barFillColor, barFillColor, 0, barHeight, barLeftCap, barEdgeWidth, false, false);
            drawBarPart(rgb, barTotalWidth, barAccentColor, barAccentColor, barFillColor, barFillColor, barLeftCap, barHeight, barMidWidth, barEdgeWidth, false, false);
            drawBarPart(rgb, barTotalWidth, barAccentColor, barFillColor, barFillColor, barFillColor, barLeftCap + barMidWidth, barHeight, barRightCap, barEdgeWidth, false, false);
            barEmptyImage = Image.createRGBImage(rgb, barTotalWidth, barImageHeight, true);
         }

         // Screen 25 lets the bar spread over the whole 176x220 display; every other screen keeps
         // it inside the viewport.
         if(screenId == 25) {
            graphics.setClip(0, 0, 176, 220);
         } else {
            graphics.setClip(0, 26, 176, 194);
         }

         // Each draw copies the bottom fillHeight rows of its image and places them top-anchored
         // at drawY, so the visible part grows downward as fillHeight rises.
         graphics.drawRegion(barFullImage, 0, barImageHeight - fillHeight, totalWidth, fillHeight, 0, drawX, drawY, 36);
         graphics.drawRegion(barEmptyImage, 0, barImageHeight - fillHeight, barTotalWidth, fillHeight, 0, drawX + totalWidth, drawY, 36);
         graphics.drawRegion(barEmptyImage, 0, barImageHeight - fillHeight, barTotalWidth, fillHeight, 2, drawX, drawY, 40);
      }

   }

   /**
    * Layers are drawn from fromLayer to toLayer inclusive. Tiles are never drawn for layer 1 or
    * for a layer with no map, but Actor.paintLayer and drawLayer still run for every layer in the
    * range.
    */
   private static void drawTileLayers(int fromLayer, int toLayer) {
      for(int layer = fromLayer; layer <= toLayer; ++layer) {
         if(1 != layer && tileMaps[layer] != null) {
            // Layer 3 leaves out tiles whose dirtyRows bit was set by object pass 0.
            int skipNonDirty = layer == 3?1:0;
            int curLayer = layer;
            int sx = getSlotX(layer) - 88;
            int sy = getScreenY(layer, true);
            int floorTileX = sx / 16;
            int floorTileY = sy / 16;
            // The last visible column: for sx = 40, floorTileX = 2 and ceilTileX = (40 + 175) / 16
            // = 13.
            int ceilTileX = (sx + 176 - 1) / 16;
            int ceilTileY = (sy + 194 - 1) / 16;
            short mapW = tileDims[layer][0];
            short mapH = tileDims[layer][1];
            short[] tiles = tileMaps[layer];
            BitmapFont set = imageCache[layer];
            int dyIdx = 0;
            // The pixel offset of the first column, which can be negative; sx = 40 gives 32 - 40 =
            // -8, so that column is drawn 8 pixels past the left edge.
            int startDy = (floorTileX << 4) - sx;
            int dy = (floorTileY << 4) - sy;

            for(int tileY = floorTileY; tileY <= ceilTileY; ++tileY) {
               int dx = startDy;
               // The modulo on both axes makes the map repeat when the view runs past its width or
               // height.
               int tileIndex = (tileY % mapH) * mapW;

               for(int tileX = floorTileX; tileX <= ceilTileX; ++tileX) {
                  int mapIndex = tileX % mapW + tileIndex;
                  if(skipNonDirty == 0 || (dirtyRows[tileY - floorTileY] & 1 << tileX - floorTileX) == 0) {
                     // The low 14 bits (mask 16383) give the frame, -1 stays the empty tile, and
                     // the second mask's bit becomes drawFrame's flipCode. The 26 moves each tile
                     // down into the viewport.
                     drawFrame(graphics, set, dx, dy + 26, tiles[mapIndex] == -1?-1:tiles[mapIndex] & 16383, tiles[mapIndex] & '耀');
                  }

                  dx += 16;
               }

               dy += 16;
            }
         }

         Actor.paintLayer(layer);
         drawLayer(layer);
      }

   }

   private static void renderScene() {
      // Pass 0 below only fills dirtyRows, so the bits must be cleared first or bits from the last
      // frame would hide layer-3 tiles.
      clearDirtyRows();
      drawObjectLayer(0);
      clipToViewport(graphics);
      drawLayer(0);
      drawTileLayers(1, 1);
      drawTileLayers(2, 2);
      // Converts the player's world position to screen position, with the camera centred at 88 and
      // 97 (half of 176 and 194) and 26 added for the viewport top.
      drawHealthBar(player.posX - (cameraX - 88), player.posY - (cameraY - 97) + 26);
      Actor.paintLayer(10);
      drawLayer(10);
      // Screen 17 repaints the region at slot 0's scroll position, then draws the object and
      // middle layers again over it.
      if(screenId == 17) {
         int playerIdx = 0;
         int slotX = getSlotX(0);
         int screenY = getScreenY(0, true);
         repaintRegion(slotX - 88, screenY);
         clearDirtyRows();
         drawObjectLayer(0);
         clipToViewport(graphics);
         drawTileLayers(2, 2);
         Actor.paintLayer(10);
         clipToViewport(graphics);
      }

      Actor.paintLayer(13);
      Actor p;
      // while blinking, the player is drawn on two of every three frames
      if(Actor.hasLives() && !isReferencedBy((p = player).velX)) {
         int blink;
         // Mode 0 blinks on the player's damage counter; other modes blink on counters[6].
         if(player.mode == 0) {
            blink = player.damage;
         } else {
            blink = counters[6];
         }

         if(blink % 3 < 2) {
            player.draw();
         }
      } else {
         player.draw();
      }

      drawLayer(11);
      Actor.paintLayer(11);
      drawTileLayers(3, 3);
      drawObjectLayer(1);
      drawLayer(12);
      Actor.paintLayer(12);
      if(mapLocked) {
         refreshHud();
         refreshScore();
      }

      // Shows archive entry 66, which getArchiveData reads as archive 0, entry 66, centred at the
      // bottom (anchor 33 is HCENTER|BOTTOM), for flashTimer frames.
      if(flashTimer > 0) {
         sprites[0].setActivePalette(3);
         sprites[0].drawString(graphics, getArchiveData(66), 88, 215, 33);
         --flashTimer;
      }

      // bannerTimer counts down through three phases. Above 48 the banner slides in from the left:
      // 72 gives 88 - 148 = -60, and 49 gives 88 - 6 = 82. From 48 to 24 it stays centred at 88.
      // Below 24 it slides out to the right: 23 gives 236 - 141 = 95, and 1 gives 230.
      if(bannerTimer > 0) {
         sprites[0].setActivePalette(3);
         int bannerX = 88;
         if(bannerTimer < 24) {
            bannerX = 236 - bannerTimer * 148 / 24;
         }

         if(bannerTimer > 48) {
            bannerX = 88 - (bannerTimer - 24 - 24) * 148 / 24;
         }

         // From 47 to 25 the banner is hidden when bannerTimer % 5 is 3 or 4, so it blinks on two
         // of every five frames.
         if(bannerTimer >= 48 || bannerTimer <= 24 || bannerTimer % 5 <= 2) {
            sprites[0].drawWrapped(graphics, getArchiveData(68), bannerX, 215, 33, 176, 0, -1);
         }

         --bannerTimer;
         refreshHud();
         refreshScore();
         if(bannerTimer == 0) {
            endBanner();
         }

         // -1 sets every dirty flag, so the whole HUD is redrawn while the banner moves.
         dirtyFlags = -1;
      }

   }

   static int getScreenX(int slot) {
      return getSlotX(slot) - 88;
   }

   /**
    * Centres the slot's y in the 194-row view, subtracts animPhase and clamps the result to 0
    * through mapHeight - 194. For example, a slot y of 50 gives -47 - animPhase, which clamps to
    * 0.
    */
   static int getScreenY(int slot, boolean raw) {
      int y = getSlotY(slot) - 97;
      int target = y - animPhase;
      return clamp(target, 0, mapHeight - 194);
   }

   private static void drawBackground(int localX, int localY, int screenX, int screenY) {
      clipToViewport(graphics);
      graphics.drawImage(backBuffer2, screenX - localX, screenY - localY, 0);
   }

   private static void clearDirtyRows() {
      for(int i = 0; i < 32; ++i) {
         dirtyRows[i] = 0;
      }

   }

   /**
    * Skipped when currentLayer is flagged. It uses slot 3's scroll and goes through every hit box
    * whose pixelBuffer2 entry is not 1 and whose tile span overlaps the screen. Pass 0 only sets
    * dirtyRows bits for the covered tiles, for drawTileLayers to read. Any other pass draws the
    * object's own wrapping tile grid (levelTilesB, with its size in levelTilesA) using the tile
    * set picked by layerSetIndex.
    */
   private static void drawObjectLayer(int pass) {
      if(hitBoxes != null) {
         if(!isFlagged(currentLayer)) {
            int slot = 3;
            int sx = getSlotX(3) - 88;
            int sy = getScreenY(3, true);
            int floorTileX2 = sx / 16;
            int floorTileY2 = sy / 16;
            int ceilTileX2 = (sx + 176 - 1) / 16;
            int ceilTileY2 = (sy + 194 - 1) / 16;
            int boxCount = hitBoxes.length;
            int objects = 0;
            int setIndex = layerSetIndex[currentLayer];
            BitmapFont set = imageCache[setIndex];
            clipToViewport(graphics);

            for(int obj = 0; obj < boxCount; ++obj) {
               short[] box = hitBoxes[obj];
               if(pixelBuffer2[obj] != 1) {
                  int left = box[0];
                  int top = box[1];
                  int right = box[2];
                  int bottom = box[3];
                  int tl = left / 16;
                  int tt = top / 16;
                  int tr = right / 16;
                  int tb = bottom / 16;
                  if(tl <= ceilTileX2 && tr >= floorTileX2 && tt <= ceilTileY2 && tb >= floorTileY2) {
                     int dx = left - sx;
                     int startDy = top - sy + 26;
                     short mapW = levelTilesA[obj][0];
                     short mapH = levelTilesA[obj][1];
                     int xOffset = tl % mapW;
                     int yOffset = tt % mapH;
                     short[] tiles = levelTilesB[obj];

                     for(int tileX = tl; tileX <= tr; ++tileX) {
                        int dy = startDy;
                        int column = (tileX - xOffset) % mapW;
                        // columns outside the screen are skipped
                        if(dx <= 176 && dx + 16 >= 0) {
                           for(int tileY = tt; tileY <= tb; ++tileY) {
                              if(pass == 0) {
                                 int dirtyX = tileX - floorTileX2;
                                 int dirtyY = tileY - floorTileY2;
                                 // Only offsets from 0 to 31 fit in a 32-bit row mask. For
                                 // example, tile column 5 with floorTileX2 = 3 sets bit 2.
                                 if(dirtyX < 32 && dirtyY < 32 && dirtyX >= 0 && dirtyY >= 0) {
                                    dirtyRows[dirtyY] |= 1 << dirtyX;
                                 }
                              } else {
                                 short frame;
                                 if((frame = tiles[column + (tileY - yOffset) % mapH * mapW]) != -1) {
                                    drawFrame(graphics, set, dx, dy, frame & 16383, frame & '耀');
                                 }

                                 dy += 16;
                              }
                           }
                        }

                        dx += 16;
                     }
                  }
               }
            }

         }
      }
   }

   /**
    * Snaps each edge of rect to the nearest tile boundary by adding half a tile before dividing,
    * then fills columns tl to tr - 1 and rows tt to tb - 1. For example, x edges 20 and 60 give
    * (28 / 16, 68 / 16) = (1, 4), so columns 1 to 3 are filled. The map has no wrapping here, so a
    * rect past the map edge throws an array index exception.
    */
   public static void fillTileRegion(int layer, int tile, short[] rect) {
      byte base = 16;
      short left = rect[0];
      short top = rect[1];
      short right = rect[2];
      short bottom = rect[3];
      int tl = (left + base / 2) / 16;
      int tt = (top + base / 2) / 16;
      int tr = (right + base / 2) / 16;
      int tb = (bottom + base / 2) / 16;
      int mapW = tileDims[layer][0];

      for(int y = tt; y < tb; ++y) {
         for(int x = tl; x < tr; ++x) {
            tileMaps[layer][x + y * mapW] = (short)tile;
         }
      }

   }

   /**
    * idx -1 draws nothing. A nonzero flipCode selects flag 1 on both drawing paths, and on the
    * part-based path it also moves x right by 16, one tile width.
    */
   private static void drawFrame(Graphics g, BitmapFont set, int x, int y, int idx, int flipCode) {
      if(idx != -1) {
         if(set.partCounts != null) {
            int flags = 0;
            if(flipCode != 0) {
               ++flags;
               x += 16;
            }

            set.drawCharParts(g, idx, x, y, flags, 0, 0);
         } else {
            int lcdFlags = 0;
            if(flipCode != 0) {
               lcdFlags = 1;
            }

            set.drawFrame(g, idx, x, y, lcdFlags);
         }

      }
   }

   public static void clipToViewport(Graphics g) {
      g.setClip(0, 26, 176, 194);
   }

   public static void setClipRect(int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
   }

   /**
    * Creates the entity through createEntity and sets bit 524288 in its flags before returning it.
    */
   public static Actor spawnSprite(short[] box, int mode) {
      Actor spawned = createEntity(box, mode, 0, -1);
      spawned.flags |= 524288;
      return spawned;
   }

   /**
    * Finds the sprite by reference among the first activeCount entries; a null or unknown sprite
    * changes nothing. On a match it clears target if the sprite is hidden, releases the sprite and
    * its child, clears flag bit 128 and returns after the first match.
    */
   public static void removeSprite(Actor spawnedSprite) {
      int mark = 1;
      Actor sprite = spawnedSprite;
      if(spawnedSprite != null) {
         for(int i = 0; i < activeCount; ++i) {
            if(activeSprites[i] == sprite) {
               clamp(activeSprites[i].velY, 1, activeSprites[i].getSize());
               if(sprite.isHidden()) {
                  target = null;
               }

               sprite.clearChild2();
               sprite.release();
               sprite.flags &= -129;
               releaseEntity(activeSprites[i].speedX);
               return;
            }
         }

      }
   }

   /**
    * True when any of the first maxItems2 slots holds a mode-8 actor with flag 32 set whose bounds
    * overlap the person rectangle.
    */
   public static boolean hasSpriteWith(short[] person) {
      for(int i = 0; i < maxItems2; ++i) {
         Actor slot;
         if((slot = entitySlots[i]) != null && slot.mode == 8 && (slot.flags & 32) != 0 && Actor.rectsOverlap(slot.bounds, person)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Matches on velX, which serves as the sprite id here. The two cached entities are searched
    * before the active list, and the first match wins.
    */
   public static Actor findSprite(int id) {
      Actor found;
      if((found = findCachedSprite(id)) != null) {
         return found;
      } else {
         for(int i = 0; i < activeCount; ++i) {
            if(activeSprites[i] != null && activeSprites[i].velX == id) {
               return activeSprites[i];
            }
         }

         return null;
      }
   }

   private static Actor findCachedSprite(int id) {
      for(int i = 0; i < 2; ++i) {
         if(activeEntities[i] != null && activeEntities[i].velX == id) {
            return activeEntities[i];
         }
      }

      return null;
   }

   /**
    * The loop ends only because releaseEntity(0) lowers activeCount on each call. When keepPlayer
    * is true, player and both cached entities are released and set to null; when it is false they
    * are left alone. Sprite and slot counts are reset either way.
    */
   private static void clearAll(boolean keepPlayer) {
      while(activeCount > 0) {
         releaseEntity(0);
      }

      int i;
      if(entityFlags != null) {
         for(i = 0; i < entityFlags.length; ++i) {
            entityFlags[i] = -1L;
         }
      }

      if(keepPlayer && activeEntities != null) {
         player = null;

         for(i = 0; i < 2; ++i) {
            if(activeEntities[i] != null) {
               activeEntities[i].clearChild2();
               activeEntities[i].release();
               activeEntities[i] = null;
            }
         }
      }

      activeCount = 0;
      if(entitySlots != null) {
         for(i = 0; i < entitySlots.length; ++i) {
            entitySlots[i] = null;
         }
      }

      maxItems2 = 0;
      target = null;
   }

   public static BitmapFont getEntity(int index, int stage) {
      // Stages start at 2, so stage 2 uses entityBase[0].
      int base = entityBase[stage - 2];
      return objects[index + base];
   }

   /**
    * A non-negative y counts as a bit mask: if bit (chapter - 1) is clear the cell is blocked.
    * Otherwise the cell is walkable unless the low nibble of mapData[x] is 1. For chapter 1, an
    * even y is blocked.
    */
   public static boolean isWalkable(byte[] mapData, int x, int y) {
      if(y >= 0 && (y & 1 << chapter - 1) == 0) {
         return false;
      }

      int tile;
      if((tile = mapData[x] & 15) != 1) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Copies counters and levelBits into the phase arrays first, then rewrites both nibble tables
    * in place with packNibbles.
    */
   public static void backupState() {
      System.arraycopy(counters, 0, phaseA, 0, phaseA.length);
      System.arraycopy(levelBits, 0, phaseB, 0, phaseB.length);
      packNibbles(levelData, levelData.length);
      packNibbles(keyBuffer, keyBuffer.length);
   }

   /**
    * Copies each byte's low nibble into both halves: 0x35 becomes 0x55.
    */
   private static void packNibbles(byte[] data, int length) {
      for(int i = 0; i < length; ++i) {
         int hi = data[i] & 15;
         int lo = data[i] & 15;
         data[i] = (byte)(hi << 4 | lo);
      }

   }

   /**
    * Copies each byte's high nibble into both halves: 0x35 becomes 0x33.
    */
   private static void unpackNibbles(byte[] data, int length) {
      for(int i = 0; i < length; ++i) {
         int hi = (data[i] & 240) >> 4;
         int lo = (data[i] & 240) >> 4;
         data[i] = (byte)(hi << 4 | lo);
      }

   }

   /**
    * The low 24 bits give the index and bit 24 picks the table. For example, 0x1000005 reads
    * levelData[5] & 15.
    */
   public static int getTileNibble(int encoded, int mode) {
      int index = encoded & 16777215;
      int value;
      if((encoded & 16777216) != 0) {
         value = levelData[index] & 15;
      } else {
         value = keyBuffer[index] & 15;
      }

      return value;
   }

   /**
    * An encoded value of 0 is ignored. With high set the byte gets the nibble in both halves;
    * without it only the low half is replaced. For example, with 0xA3 and nibble 7, high false
    * gives 0xA7 and high true gives 0x77.
    */
   public static void setTileNibble(int encoded, int nibble, boolean high) {
      if(encoded != 0) {
         int index = encoded & 16777215;
         byte[] target;
         if((encoded & 16777216) != 0) {
            target = levelData;
         } else {
            target = keyBuffer;
         }

         target[index] = (byte)((high?nibble << 4 & 240:target[index] & 240) | nibble & 15);
      }

   }

   /**
    * The data resource comes first. If neither of the two flag bits is set, the resource at dataId
    * + 1 is decoded as the set's single image. Preloading caches the region and drops the pixel
    * data unless keepData is set. Any exception makes the method return null.
    */
   private static BitmapFont loadEntity(int dataId, boolean preload, boolean keepData, int variant) {
      try {
         BitmapFont set = new BitmapFont();
         set.load(readBytes(dataId), 0, variant);
         if((set.flags & 16777216) == 0 && (set.flags & 536870912) == 0) {
            set.flags |= 536870912;
            byte[] imageData = readBytes(dataId + 1);
            set.images = new Image[1][1];
            set.images[0][0] = Image.createImage(imageData, 0, imageData.length);
         }

         if(preload) {
            set.cacheRegion(variant, 0, -1, -1);
            if(!keepData) {
               set.clearPixelData();
            }
         }

         return set;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Together with clearLoadedMarks and unloadUnused, used in this order: clear the marks, mark
    * every set still needed, then unload the rest.
    */
   private static void markLoaded(int key, int stage) {
      boolean[] marks = loadedMarks;
      int stageIndex = stage - 2;
      int entityKey = key;
      marks[key + entityBase[stageIndex]] = true;
   }

   private static void clearLoadedMarks() {
      for(int i = 0; i < loadedMarks.length; ++i) {
         loadedMarks[i] = false;
      }

   }

   private static void unloadUnused() {
      for(int i = 0; i < objects.length; ++i) {
         if(!loadedMarks[i] && objects[i] != null) {
            objects[i].clearPixelData();
            objects[i] = null;
            clearEntityFlag(i, 128);
         }
      }

   }

   /**
    * Builds a path such as "/7" from the id. A failed open is ignored.
    */
   private static void loadResource(int resourceId) {
      String path = (new StringBuffer()).append("/").append(resourceId).toString();

      try {
         openResource(path);
      } catch (Exception e) {
         ;
      }

   }

   private static void clearEntityFlag(int index, int mask) {
      entityAttrs[index] &= -129;
   }

   /**
    * The 14-slot table is created only once; each call reloads archives 0 and 1, both through name
    * index 0.
    */
   private static void loadArchives() {
      if(archives == null) {
         archives = new byte[14][][];
      }

      for(int i = 0; i < 2; ++i) {
         archives[i] = readArchive(i, 0);
      }

   }

   private static byte[][] readArchive(int archiveId, int nameIndex) {
      byte[][] entries = null;

      try {
         loadResource(archiveNames[nameIndex]);
         byte[] raw = readBytes(archiveId);
         int pos = 0;
         // Layout: a 4-byte little-endian entry count, then one little-endian cumulative end
         // offset per entry, then the entry bytes back to back. For example, count 2 with offsets
         // 10 and 25 gives entries of 10 and 15 bytes.
         int size = raw[pos++] & 255 | (raw[pos++] & 255) << 8 | (raw[pos++] & 255) << 16 | (raw[pos++] & 255) << 24;
         entries = new byte[size][];
         int prevOffset = 0;

         for(int i = 0; i < size; ++i) {
            int offset = raw[pos++] & 255 | (raw[pos++] & 255) << 8 | (raw[pos++] & 255) << 16 | (raw[pos++] & 255) << 24;
            entries[i] = new byte[offset - prevOffset];
            prevOffset = offset;
         }

         for(int i = 0; i < size; ++i) {
            System.arraycopy(raw, pos, entries[i], 0, entries[i].length);
            pos += entries[i].length;
         }

         try {
            closeStream();
         } catch (Exception e) {
            ;
         }
      } catch (Exception e) {
         // whatever was read so far is returned
      }

      return entries;
   }

   /**
    * The high 16 bits give the archive and the low 16 bits the entry, so 0x00010003 reads
    * archives[1][3]. An archive that is not loaded or an index that is out of range returns null
    * through the catch.
    */
   static byte[] getArchiveData(int encodedId) {
      int archive = encodedId >> 16 & '\uffff';
      int entry = encodedId & '\uffff';

      try {
         return archives[archive][entry];
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Fills scriptOffsets[index] from the last two bytes of each of the script's buffers, so every
    * buffer needs at least two bytes.
    */
   public static void computeChecksum(int index) {
      byte[][] buffers = entityData2[index];

      for(int i = 0; i < buffers.length; ++i) {
         byte[] buffer = buffers[i];
         scriptOffsets[index][i] = (buffer[buffer.length - 2] & 255) + (buffer[buffer.length - 1] << 8 & 255);
      }

   }

   /**
    * busyCount rises only when the slot goes from negative to 0, so calling this again on a
    * running slot does not count it twice.
    */
   public static void resetSlot(int index) {
      if(entityStates[index] < 0) {
         ++busyCount;
      }

      entityStates[index] = 0;
   }

   /**
    * Acts only when no slot is running and a script is waiting: it refreshes that script's
    * offsets, starts its slot and clears activeScript. It returns whether this happened.
    */
   private static boolean tryFlushPending() {
      if(!hasPending() && activeScript >= 0) {
         computeChecksum(activeScript);
         resetSlot(activeScript);
         activeScript = -1;
         return true;
      } else {
         return false;
      }
   }

   /**
    * busyCount drops only if the slot was running. If no script is waiting, input, camera and
    * cutscene state go back to normal: the camera updates only if it was disabled outside a
    * cutscene, and a finished level resets the player's input.
    */
   private static void releaseSlot(int index) {
      if(entityStates[index] >= 0) {
         --busyCount;
      }

      entityStates[index] = -2;
      if(activeScript == -1) {
         if((keyState & 1) != 0) {
            keyState &= -2;
         }

         if(cameraDisabled && !cutscene) {
            updateCamera(false);
         }

         cameraDisabled = false;
         cutscene = false;
         if(isFlagged(currentLayer)) {
            dirtyFlags = -1;
         }

         lockedInput = false;
         keyState = 0;
         if(levelComplete) {
            player.resetInput();
            levelComplete = false;
         }
      }

   }

   private static void resetFlagIfIdle() {
      if(gameState == 8) {
         idleFlag = false;
      }

   }

   public static int indexOfId(int id) {
      for(int i = 0; i < scriptIds.length; ++i) {
         if(scriptIds[i] == id) {
            return i;
         }
      }

      return -1;
   }

   public static boolean hasPending() {
      if(busyCount > 0) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean isBusy() {
      if(idleFlag) {
         return false;
      } else {
         return hasPending();
      }
   }

   /**
    * Returns false at once when no slot is running; otherwise it checks the owner ids of every
    * running slot. entityOwners[i] must have at least as many entries as entityData2[i].
    */
   private static boolean isReferencedBy(int id) {
      if(busyCount <= 0) {
         return false;
      } else {
         for(int i = 0; i < scriptIds.length; ++i) {
            if(entityStates[i] >= 0) {
               for(int j = 0; j < entityData2[i].length; ++j) {
                  if(entityOwners[i][j] == id) {
                     return true;
                  }
               }
            }
         }

         return false;
      }
   }

   public static boolean isSpriteInUse(Actor sprite) {
      return isReferencedBy(sprite.velX);
   }

   /**
    * Setting gameState to 8 first means resetFlagIfIdle always clears idleFlag here.
    */
   private static void resetState2() {
      gameState = 8;
      resetFlagIfIdle();
   }
}
