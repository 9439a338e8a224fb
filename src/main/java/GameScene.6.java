import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene {
    private static int[] values;
    private static int[][] bitMasks = { {512, 128, 2, 8}, {16, 16, 64, 64}, {1, 1, 1, 4}, {2, 2, 2, 8}, {8, 8, 8, 2}, {128, 8, 2, 512}, {4, 1, 1, 1}, {256, 4, 8, 8} };

    private static void handleAction(final int n) {
        if (n == 0) {
            if (Game.textScrollMode) {
                final int lineHeight = Game.fonts[0].getHeight();
                if (getStateType(Game.state) == 14 && Game.isKeyPressed(327712) || getStateType(Game.state) == 6 && Game.isKeyPressed(131072) || Game.scrollExtent + Game.scrollOffset <= Game.visibleLines * -lineHeight) {
                    popScreen();
                }
                // Held keys speed the scrolling text up or down; otherwise it drifts at a slow default speed
                if ((Game.heldKeys & 0x4004) != 0) {
                    if (Game.scrollSpeed > -8) {
                        Game.scrollSpeed--;
                    }
                }
                else if ((Game.heldKeys & 0x8100) != 0) {
                    if (Game.scrollSpeed < 8) {
                        Game.scrollSpeed++;
                    }
                }
                else if (Game.scrollSpeed < 2) {
                    Game.scrollSpeed++;
                }
                if ((Game.scrollOffset -= Game.scrollSpeed) > 0) {
                    Game.scrollOffset = 0;
                }
                Game.redraw = true;
            }
            else if (Game.isKeyPressed(4112)) {
                --Game.menuIndex;
                Game.redraw = true;
                if (Game.menuIndex == -1) {
                    Game.menuIndex = Game.menuCount - 1;
                }
            }
            else if (Game.isKeyPressed(8256)) {
                ++Game.menuIndex;
                Game.redraw = true;
                if (Game.menuIndex == Game.menuCount) {
                    if (Game.isKeyPressed(65568)) {
                        popScreen();
                        return;
                    }
                    Game.menuIndex = 0;
                }
            }
            else {
                if (Game.isKeyPressed(131072)) {
                    popScreen();
                    return;
                }
                for (int i = 0; i < Sprite.activeCount; ++i) {
                    final Sprite sprite;
                    if ((sprite = Sprite.active[i]) != null) {
                        sprite.update();
                        if ((sprite.flags & 0x40) != 0x0 && (sprite.flags & 0x1000) == 0x0) {
                            --Sprite.activeCount;
                            Sprite.active[i] = Sprite.active[Sprite.activeCount];
                            Sprite.active[Sprite.activeCount] = null;
                            --i;
                        }
                    }
                }
            }
            for (int j = 0; j < Sprite.activeCount; ++j) {
                final Sprite sprite2;
                if ((sprite2 = Sprite.active[j]) != null) {
                    sprite2.update();
                    if ((sprite2.flags & 0x40) != 0x0 && (sprite2.flags & 0x1000) == 0x0) {
                        --Sprite.activeCount;
                        Sprite.active[j] = Sprite.active[Sprite.activeCount];
                        Sprite.active[Sprite.activeCount] = null;
                        --j;
                    }
                }
            }
        }
        else {
            if (n == 1) {
                paintScreen();
                return;
            }
            if (n == 2) {
                setScreen(5);
                Game.savedScrollOffset = Game.scrollOffset;
                Game.scrollOffset = 0;
                Game.scrollSpeed = 0;
                return;
            }
            if (n == 3) {
                Game.textScrollMode = false;
                markDirty();
                releaseResources();
                Game.fullRepaint = true;
                Game.scrollOffset = Game.savedScrollOffset;
            }
        }
    }

    private static void processMenu(final int n) {
        final BitmapFont bitmapFont = Game.spriteSets[Sprite.selectedGraphic];
        if (n == 0) {
            final int frameCount = bitmapFont.getFrameCount(0);
            if (Game.animTimer++ >= bitmapFont.getFrameDuration(0, Game.animFrame)) {
                Game.animTimer = 1;
                if (++Game.animFrame >= frameCount) {
                    Game.animFrame = 0;
                }
            }
            if (Game.isKeyPressed(65568)) {
                if (Game.isUnlocked(Game.selection)) {
                    Game.setState(10);
                    return;
                }
                Game.applySelection();
                Game.setState(10);
            }
        }
        else if (n == 1) {
            Game.screenGraphics.setClip(0, 0, 176, 220);
            if (Game.background != null) {
                Game.background.setPalette(1);
                Game.background.drawFrame(Game.screenGraphics, 0, 88, 110, 0, 0, 0);
            }
            else {
                drawBackground(Game.screenGraphics, 0, 0);
            }
            Game.screenGraphics.setClip(0, 69, 176, 127);
            Game.screenGraphics.setColor(0);
            Game.screenGraphics.fillRect(0, 70, 176, 125);
            Game.screenGraphics.setColor(-12558328);
            Game.screenGraphics.fillRect(0, 71, 176, 124);
            Game.screenGraphics.setColor(-5592406);
            Game.screenGraphics.drawLine(0, 70, 176, 70);
            Game.screenGraphics.drawLine(0, 195, 176, 195);
            Game.screenGraphics.setClip(0, 0, 176, 220);
            final BitmapFont g;
            (g = Game.getGraphic(1, 2)).drawFrame(Game.screenGraphics, 41, 0, 0, 0, 0, 0);
            final BitmapFont bitmapFont2;
            (bitmapFont2 = Game.fonts[0]).setPalette(6);
            bitmapFont2.drawString(Game.screenGraphics, Game.getText(65556 + Game.selection), 88, 10, 17);
            bitmapFont2.setPalette(9);
            bitmapFont2.drawString(Game.screenGraphics, Game.getText(65682), 88, 80, 17);
            bitmapFont2.setPalette(0);
            bitmapFont2.drawWrappedString(Game.screenGraphics, Game.getText(65670 + Game.selection), 88, 93, 17, 176, 0, -1);
            bitmapFont2.setPalette(9);
            bitmapFont2.drawString(Game.screenGraphics, Game.getText(65683), 88, 125, 17);
            bitmapFont2.setPalette(0);
            bitmapFont2.drawString(Game.screenGraphics, Game.getText(65684), 88, 137, 17);
            bitmapFont2.setPalette(9);
            BitmapFont.setNumberArg(5, 0);
            bitmapFont2.drawString(Game.screenGraphics, Game.getText(24), 63, 156, 17);
            bitmapFont2.drawString(Game.screenGraphics, Game.getText(32), 73, 156, 17);
            bitmapFont.drawAnimFrame(Game.screenGraphics, 0, Game.animFrame, 99, 163, 0, 0, 0);
            g.drawFrame(Game.screenGraphics, 3, 0, 207, 0, 0, 0);
            drawIcon(6, 88, 211, 17, 0, 0, 6);
        }
        else if (n == 2) {
            Game.animTimer = (Game.animFrame = 0);
        }
    }

    private static void setSoftKey(final int n, final int n2) {
        final int n3 = (n == 0) ? 1 : 0;
        if (Game.softKeyText[n3] != n2) {
            Game.softKeyText[n3] = n2;
            Game.softKeyDirty |= (byte)(1 << n3);
        }
    }

    private static void setSoftKeys(final int n, final int n2) {
        setSoftKey(0, n);
        setSoftKey(1, n2);
        Game.softKeyHighlight = false;
        Game.softKeyColor = -13148160;
    }

    private static void drawSoftKeys() {
        final int n = Game.fonts[0].getHeight() + 2 - 2;
        final int n3 = 220 - n;
        Game.screenGraphics.setClip(0, n3, 176, n);
        if (Game.softKeyColor != -1 && Game.softKeyColor != -1 && (Game.screenId != 4 || getStateType(Game.state) != 0) && Game.screenId != 0 && Game.screenId != 8) {
            final BitmapFont g;
            (g = Game.getGraphic(1, 2)).drawFrame(Game.screenGraphics, 3, 0, n3, 0, 0, 0);
        }
        if (Game.softKeyHighlight) {
            final BitmapFont g2;
            (g2 = Game.getGraphic(1, 2)).drawAnimFrame(Game.screenGraphics, 4, 0, 10, 222, 0, 0, 0);
        }
        Game.fonts[0].setPalette(6);
        if (Game.softKeyText[0] > 0) {
            final byte[] u = Game.getText(Game.softKeyText[0]);
            Game.fonts[0].drawString(Game.screenGraphics, u, 2, 222, 36);
        }
        if (Game.softKeyText[1] > 0) {
            final byte[] u2 = Game.getText(Game.softKeyText[1]);
            Game.fonts[0].drawString(Game.screenGraphics, u2, 174, 222, 40);
        }
    }

    private static void drawBackground(final Graphics g, final int n, final int n2) {
        g.drawImage(Game.backBuffer, 0, n2, 20);
    }

    // Redraws only the tile columns and rows that scrolled into view, then copies the
    // wrapping 192x224 back buffer to the screen in up to four pieces.
    private static void repaintDirty(final int n, final int n2) {
        final int[] array = Game.layers;
        if (Game.skipRepaint) {
            Game.skipRepaint = false;
            return;
        }
        final int left = n / 16;
        int drawLeft = left;
        final int right = (n + 176 - 1) / 16;
        int drawRight = right;
        final int top = n2 / 16;
        final int bottom = (n2 + 194 - 1) / 16;
        for (int i = 0; i < array.length; ++i) {
            final int n12;
            if ((n12 = array[i]) >= 0) {
                if (!Game.fullRepaint && (left != Game.cachedLeft || right != Game.cachedRight)) {
                    if (right >= Game.cachedLeft && left <= Game.cachedRight) {
                        if (left < Game.cachedLeft) {
                            drawLeft = Game.cachedLeft;
                            drawTileRegion(n12, left, top, Game.cachedLeft - 1, bottom);
                        }
                        else if (right > Game.cachedRight) {
                            drawRight = Game.cachedRight;
                            drawTileRegion(n12, Game.cachedRight + 1, top, right, bottom);
                        }
                    }
                    else {
                        Game.fullRepaint = true;
                    }
                }
                if (!Game.fullRepaint && (top != Game.cachedTop || bottom != Game.cachedBottom)) {
                    if (bottom >= Game.cachedTop && top <= Game.cachedBottom) {
                        if (top < Game.cachedTop) {
                            drawTileRegion(n12, drawLeft, top, drawRight, Game.cachedTop - 1);
                        }
                        else if (bottom > Game.cachedBottom) {
                            drawTileRegion(n12, drawLeft, Game.cachedBottom + 1, drawRight, bottom);
                        }
                    }
                    else {
                        Game.fullRepaint = true;
                    }
                }
                if (Game.fullRepaint) {
                    drawTileRegion(n12, left, top, right, bottom);
                }
            }
        }
        Game.fullRepaint = false;
        Game.cachedLeft = left;
        Game.cachedTop = top;
        Game.cachedRight = right;
        Game.cachedBottom = bottom;
        final int n13 = n % 192;
        final int n14 = n2 % 224;
        final int n15 = (n + 176) % 192;
        final int n16 = (n2 + 194) % 224;
        if (n15 > n13) {
            if (n16 > n14) {
                blitCache(n13, n14, 0, 26);
                return;
            }
            blitCache(n13, n14, 0, 26);
            blitCache(n13, 0, 0, 220 - n16);
        }
        else if (n16 > n14) {
            blitCache(n13, n14, 0, 26);
            blitCache(0, n14, 176 - n15, 26);
        }
        else {
            blitCache(n13, n14, 0, 26);
            blitCache(n13, 0, 0, 220 - n16);
            blitCache(0, n14, 176 - n15, 26);
            blitCache(0, 0, 176 - n15, 220 - n16);
        }
    }

    private static void drawTileRegion(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n < 0) {
            return;
        }
        final byte[] array;
        if ((array = Game.layerTiles[n]) == null) {
            return;
        }
        final byte[] array2 = Game.layerTiles[Game.layerInfo[n][5]];
        final short n6 = Game.layerInfo[n][4];
        final BitmapFont font = Game.tileSets[n];
        final short n7 = Game.layerInfo[n][0];
        // Regions reaching past the map edge wrap around the map
        final boolean b = n4 >= n7 || n5 >= Game.layerInfo[n][1];
        int n8 = n2 + n3 * n7;
        for (int i = n3; i <= n5; ++i) {
            for (int j = n2; j <= n4; ++j) {
                int n9;
                if (b) {
                    n9 = (j % n7 + i % Game.layerInfo[n][1] * n7);
                }
                else {
                    n9 = n8;
                }
                int k;
                if ((k = (array[n9] & Game.layerInfo[n][2])) == Game.layerInfo[n][3]) {
                    k = -1;
                }
                Game.paintTile(Game.backBufferGraphics, font, j % 12 << 4, i % 14 << 4, k, array2[n9] & n6);
                ++n8;
            }
            n8 += n7 - (n4 - n2) - 1;
        }
        final Graphics ar = Game.screenGraphics;
        Game.screenGraphics = Game.backBufferGraphics;
        for (int l = 0; l < Game.entityCount; ++l) {
            final Sprite sprite;
            if (((sprite = Game.entities[l]).flags & 0x80) != 0x0 && (n < 0 || n == sprite.layer) && (sprite.type == 83 || sprite.type == 84)) {
                final int n10 = n2 << 4;
                final int n11 = n3 << 4;
                // The back buffer wraps at 192x224, so the region may need up to four clipped passes
                int clipX = n10 % 192;
                int clipWidth = n4 - n2 + 1 << 4;
                int originX = n10 - clipX;
                for (int passX = 0; passX < 2; ++passX) {
                    int clipY = n11 % 224;
                    int clipHeight = n5 - n3 + 1 << 4;
                    int originY = n11 - clipY;
                    for (int passY = 0; passY < 2; ++passY) {
                        Game.screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        final int[] array3 = { n2 << 4, n3 << 4, n4 + 1 << 4, n5 + 1 << 4 };
                        final int[] array4 = { sprite.bounds[0], sprite.bounds[1], sprite.bounds[2], sprite.bounds[3] };
                        if (array3[0] <= array4[2] && array3[2] >= array4[0] && array3[1] <= array4[3] && array3[3] >= array4[1]) {
                            sprite.draw(sprite.posX - originX, sprite.posY - originY, 0);
                        }
                        if (clipY + clipHeight <= 224) {
                            break;
                        }
                        originY += 224;
                        clipHeight -= 224 - clipY;
                        clipY = 0;
                    }
                    if (clipX + clipWidth <= 192) {
                        break;
                    }
                    originX += 192;
                    clipWidth -= 192 - clipX;
                    clipX = 0;
                }
            }
        }
        Game.backBufferGraphics.setClip(0, 0, 192, 224);
        Game.screenGraphics = ar;
    }

    private static void paintFrame() {
        Game.resetClip(Game.screenGraphics);
        Sprite.paintLayer(10);
        processFlagged(10);
        Sprite.paintLayer(13);
        if (!Sprite.isSlowed() || Game.isBoosted(Game.player) || ((Game.player.kind == 0) ? Game.player.counter : Game.getCounter(6)) % 3 < 2) {
            LemmingsLogic.updateEntity(Game.player);
        }
        processFlagged(11);
        Sprite.paintLayer(11);
        for (int i = 1; i <= 1; ++i) {
            Sprite.paintLayer(1);
            processFlagged(1);
        }
        processFlagged(12);
        Sprite.paintLayer(12);
        if (Game.showOverlay) {
            Game.drawOverlay();
        }
        if (Game.messageTimer > 0) {
            Game.fonts[0].setPalette(3);
            Game.fonts[0].drawString(Game.screenGraphics, Game.getText(66), 88, 215, 33);
            --Game.messageTimer;
        }
        if (Game.flashTimer > 0) {
            Game.drawFlash();
            --Game.flashTimer;
            Game.drawOverlay();
            Game.pendingColor = -1;
        }
    }

    static int getScrollOffset(final boolean b) {
        int n = Game.cameraY - 97;
        if (b) {
            n = Game.clamp(n, 0, Game.mapHeight - 194);
        }
        return n;
    }

    private static void blitCache(final int n, final int n2, final int n3, final int n4) {
        Game.resetClip(Game.screenGraphics);
        Game.screenGraphics.drawImage(Game.backBuffer, n3 - n, n4 - n2, 0);
    }

    static void updateTileBounds(final int n, final int n2, final short[] array) {
        final int n3 = (array[0] + 8) / 16;
        final int n4 = (array[1] + 8) / 16;
        final int n5 = (array[2] + 8) / 16;
        final int n6 = (array[3] + 8) / 16;
        final short mapWidth = Game.layerInfo[n][0];
        for (int i = n4; i < n6; ++i) {
            for (int j = n3; j < n5; ++j) {
                final int n7 = j + i * mapWidth;
                if (n == 1) {
                    int n9;
                    if (n2 == 31 && ((n9 = (Game.tileAttributes[n7] & 0x7F)) & 0x40) == 0x40) {
                        Game.switchStates[((n9 & 0x3F) << 1) + (n7 & 0x1)] = 0;
                    }
                    final int n10 = ((n2 & 0x4000) != 0x0) ? (0x40 | Game.lookupTile(n2 & ~0x4000, n7)) : (n2 & 0x7F);
                    Game.layerTiles[n][n7] &= 0x80;
                    Game.layerTiles[n][n7] |= (byte)n10;
                }
            }
        }
    }

    static void drawSprite(final Graphics graphics, final BitmapFont bitmapFont, int n, final int n2, final int n3, final int n4) {
        if (n3 == -1) {
            return;
        }
        if (bitmapFont.frameTable != null) {
            int n7;
            if (n4 != 0) {
                n7 = 1;
                n += 16;
            }
            else {
                n7 = 0;
            }
            bitmapFont.drawFrame(graphics, n3, n, n2, n7, 0, 0);
            return;
        }
        int n7 = 0;
        if (n4 != 0) {
            n7 = 1;
        }
        bitmapFont.drawCell(graphics, n3, n, n2, n7);
    }

    public static void removeEntity(final Sprite sprite, final boolean b) {
        if (sprite == null) {
            return;
        }
        for (int i = 0; i < Game.actorCount; ++i) {
            if (Game.actors[i] == sprite) {
                final boolean b2 = Game.actors[i].kind == 2 && Sprite.typeData[Sprite.typeOffsets[Game.actors[i].type] + 12] == 5;
                Game.storeNibble(Game.actors[i].saveSlot, 1, b2);
                if (sprite.isFocused()) {
                    Game.focused = null;
                }
                sprite.destroy();
                sprite.flags &= ~0x80;
                releaseActor(Game.actors[i].slot);
                return;
            }
        }
    }

    static boolean hasEntityAt(final short[] array) {
        for (int i = 0; i < Game.entityCount; ++i) {
            final Sprite sprite;
            if ((sprite = Game.entities[i]) != null && sprite.kind == 8 && (sprite.flags & 0x20) != 0x0 && Sprite.intersects(sprite.bounds, array)) {
                return true;
            }
        }
        return false;
    }

    private static void resetState(final boolean b) {
        while (Game.actorCount > 0) {
            releaseActor(0);
        }
        if (Game.timers != null) {
            for (int i = 0; i < Game.timers.length; ++i) {
                Game.timers[i] = -1L;
            }
        }
        if (b && Game.playerSlots != null) {
            Game.player = null;
            for (int j = 0; j < 2; ++j) {
                if (Game.playerSlots[j] != null) {
                    Game.playerSlots[j].destroy();
                    Game.playerSlots[j] = null;
                }
            }
        }
        Game.actorCount = 0;
        if (Game.entities != null) {
            for (int k = 0; k < Game.entities.length; ++k) {
                Game.entities[k] = null;
            }
        }
        Game.entityCount = 0;
        Game.focused = null;
    }

    static int getNibble(final int n, final int n2) {
        final int n3 = n & 0xFFFFFF;
        int n4;
        if ((n & 0x1000000) != 0x0) {
            n4 = (Game.globalFlags[n3] & n2);
        }
        else {
            n4 = (Game.localFlags[n3] & n2);
        }
        int n5;
        if (n2 == 240) {
            n5 = n4 >> 4;
        }
        else {
            n5 = n4;
        }
        return n5;
    }

    static void setNibble(final int n, final int n2, final boolean b) {
        if (n == 0) {
            return;
        }
        final int n3 = n & 0xFFFFFF;
        final byte[] array;
        if ((n & 0x1000000) != 0x0) {
            array = Game.globalFlags;
        }
        else {
            array = Game.localFlags;
        }
        byte b2;
        if (b) {
            b2 = (byte)(n2 << 4 & 0xF0);
        }
        else {
            b2 = (byte)(array[n3] & 0xF0);
        }
        array[n3] = (byte)(b2 | (n2 & 0xF));
    }

    private static BitmapFont loadImageData(final int n, final boolean b, final boolean b2, final int n2) {
        try {
            final BitmapFont bitmapFont = new BitmapFont();
            bitmapFont.loadWithPalette(readEntry(n), 0, n2);
            if ((bitmapFont.flags & 0x1000000) == 0x0 && (bitmapFont.flags & 0x20000000) == 0x0) {
                bitmapFont.flags |= 0x20000000;
                final byte[] entry = readEntry(n + 1);
                bitmapFont.images = new Image[1][1];
                bitmapFont.images[0][0] = Image.createImage(entry, 0, entry.length);
            }
            if (b) {
                bitmapFont.buildImages(n2, 0, -1, -1);
                if (!b2) {
                    bitmapFont.release();
                }
            }
            return bitmapFont;
        }
        catch (Exception ex) {
            return null;
        }
    }

    static void loadTileImages() {
        int i = 0;
        for (int j = 0; j < Game.groupStarts.length; ++j) {
            boolean b = false;
            int max;
            if (j < Game.groupStarts.length - 1) {
                max = Game.groupStarts[j + 1];
            }
            else {
                max = 93;
            }
            while (i < max) {
                if (Game.required[i] && Game.spriteSets[i] == null) {
                    try {
                        if (!b) {
                            Game.openResource(j + 2);
                            b = true;
                        }
                        final byte[] entry = readEntry(i - Game.groupStarts[j]);
                        Game.spriteSets[i] = new BitmapFont();
                        Game.spriteSets[i].load(entry, 0);
                        final BitmapFont bitmapFont;
                        if (((bitmapFont = Game.spriteSets[i]).flags & 0x1000000) == 0x0 && (bitmapFont.flags & 0x20000000) == 0x0) {
                            bitmapFont.flags |= 0x20000000;
                            final byte[] entry2 = readEntry(i - Game.groupStarts[j] + 1);
                            bitmapFont.images = new Image[1][1];
                            bitmapFont.images[0][0] = Image.createImage(entry2, 0, entry2.length);
                        }
                        final int options;
                        // 0x200: derive three extra palettes whose marked colors get new alpha values
                        if (((options = Game.getGfxOptions(i)) & 0x200) != 0x0) {
                            final int[] array4 = { 1073741824, 1610612736, Integer.MIN_VALUE };
                            final int[] array5 = bitmapFont.palettes[0];
                            bitmapFont.paletteCount = 4;
                            bitmapFont.palettes = new int[bitmapFont.paletteCount][];
                            bitmapFont.palettes[0] = array5;
                            for (int k = 1; k < bitmapFont.paletteCount; ++k) {
                                bitmapFont.palettes[k] = new int[array5.length];
                                for (int l = 0; l < array5.length; ++l) {
                                    if (array5[l] >>> 24 >= 240) {
                                        bitmapFont.palettes[k][l] = ((array5[l] & 0xFFFFFF) | array4[k - 1]);
                                    }
                                    else {
                                        bitmapFont.palettes[k][l] = array5[l];
                                    }
                                }
                            }
                        }
                        // 0x100: the last palette supplies the alpha channel of the others
                        if ((options & 0x100) != 0x0) {
                            final int alphaPalette = bitmapFont.paletteCount - 1;
                            for (int palette = 0; palette < bitmapFont.paletteCount - 1; ++palette) {
                                for (int color = 0; color < bitmapFont.palettes[palette].length; ++color) {
                                    bitmapFont.palettes[palette][color] = ((bitmapFont.palettes[palette][color] & 0xFFFFFF) | ((bitmapFont.palettes[alphaPalette][color] & 0xFF) << 24));
                                }
                            }
                        }
                        if (options != 0 && (options & 0x80) == 0x0) {
                            for (int m = 0; m < 4; ++m) {
                                if ((options & 1 << m) != 0x0) {
                                    Game.spriteSets[i].buildImages(m, 0, -1, -1);
                                    Game.gfxFlags[i] |= 0x80;
                                }
                            }
                            if ((options & 0x10) != 0x0) {
                                Game.spriteSets[i].release();
                            }
                            else if ((options & 0x40) != 0x0) {
                                Game.spriteSets[i].deferred = true;
                            }
                        }
                    }
                    catch (Exception ex) {}
                }
                else if (!Game.required[i] && Game.spriteSets[i] != null && (Game.getGfxOptions(i) & 0x1) == 0x0) {
                    Game.spriteSets[i].release();
                    Game.spriteSets[i] = null;
                    clearFlag(i, 128);
                }
                ++i;
            }
            Game.closeResource();
        }
    }

    public static int toGlobalIndex(final int n, final int n2) {
        return n + Game.groupStarts[n2 - 2];
    }

    public static void clearFlag(final int n, final int n2) {
        Game.gfxFlags[n] &= ~0x80;
    }

    private static void loadTables() {
        if (Game.tables == null) {
            Game.tables = new byte[10][][];
        }
        for (int i = 0; i < 2; ++i) {
            Game.tables[i] = loadChunks(i);
        }
    }

    // Entry layout: chunk count, then the end offset of each chunk, then the chunk data (little-endian ints)
    private static byte[][] loadChunks(final int n) {
        byte[][] array = null;
        try {
            Game.openResource(14);
            final byte[] entry = readEntry(n);
            int pos = 0;
            final int count = (entry[0] & 0xFF) | (entry[1] & 0xFF) << 8 | (entry[2] & 0xFF) << 16 | (entry[3] & 0xFF) << 24;
            pos += 4;
            array = new byte[count][];
            int n3 = 0;
            for (int i = 0; i < count; ++i) {
                final int n5 = (entry[pos] & 0xFF) | (entry[pos + 1] & 0xFF) << 8 | (entry[pos + 2] & 0xFF) << 16 | (entry[pos + 3] & 0xFF) << 24;
                pos += 4;
                array[i] = new byte[n5 - n3];
                n3 = n5;
            }
            for (int i = 0; i < count; ++i) {
                System.arraycopy(entry, pos, array[i], 0, array[i].length);
                pos += array[i].length;
            }
            Game.closeResource();
        }
        catch (Exception ex) {}
        return array;
    }

    private static boolean flushPending() {
        if (Game.delay <= 0 && Game.pendingSound >= 0) {
            Game.loadSound(Game.pendingSound);
            Game.playSound(Game.pendingSound);
            Game.pendingSound = -1;
            return true;
        }
        return false;
    }
}
