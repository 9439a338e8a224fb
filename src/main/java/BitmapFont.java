import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    private static int[] pixelBuffer;
    int flags;
    private int frameCount;
    private short[] frameX;
    private short[] frameY;
    private byte[] frameWidth;
    private byte[] frameHeight;
    byte[] partCounts;
    private short[] partStart;
    private short[] partOffsets;
    private byte[] cellData;
    private short[] cellInfo;
    private byte[] cellAlpha;
    byte[] glyphCounts;
    private short[] glyphIndex;
    private byte[] glyphData;
    private int[][] remapTables;
    private int currentFrame;
    int[][] palettes;
    int paletteCount;
    private int activePalette;
    boolean hasAlpha;
    private short compression;
    private int indexMask;
    private int indexShift;
    private byte[] pixelData;
    private int[] rowOffsets;
    Image[][] images;
    protected boolean cachePixels;
    private boolean rendering = false;
    byte[] charMap;
    private static byte NO_CHAR = -1;
    static short[] lineStarts;
    private int charSpacing;
    private int lineHeight;
    private int spaceWidth;
    int format;
    private static int colorIndex;
    private static boolean highlighting;
    private static boolean markupEnabled;
    static boolean waveEnabled = false;
    private static int[] waveOffsets;
    private static int callCount = 0;
    private static byte[] digits;
    private static int[] intArgs;
    private static int[] stringArgs;
    private static int intArgIndex;
    private static int strArgIndex;
    private byte[] appVersion = null;

    static {
        pixelBuffer = new int[8192];
        lineStarts = new short[640];
        waveOffsets = new int[] { -2, -2, -2, -1, -1, 0, 1, 1, 2, 2, 2, 1, 1, 0, -1, -1 };
    }

    final void load(final byte[] array, final int n) {
        this.load(array, 0, -1);
    }

    final void load(final byte[] array, final int n, final int n2) {
        try {
            int n3 = n + 1 + 1;
            final int flags = (array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8) + ((array[n3++] & 0xFF) << 16) + ((array[n3++] & 0xFF) << 24);
            this.flags = flags;
            this.frameCount = (array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8);
            if (this.frameCount > 0) {
                if ((flags & 0x2) != 0x0) {
                    this.frameX = new short[this.frameCount];
                    this.frameY = new short[this.frameCount];
                }
                this.frameWidth = new byte[this.frameCount];
                this.frameHeight = new byte[this.frameCount];
                for (int i = 0; i < this.frameCount; ++i) {
                    ++n3;
                    if ((flags & 0x20) != 0x0) {
                        this.frameX[i] = (short)((array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8));
                        this.frameY[i] = (short)((array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8));
                    }
                    else if ((flags & 0x2) != 0x0) {
                        this.frameX[i] = (short)(array[n3++] & 0xFF);
                        this.frameY[i] = (short)(array[n3++] & 0xFF);
                    }
                    this.frameWidth[i] = array[n3++];
                    this.frameHeight[i] = array[n3++];
                }
            }
            int n4 = 0;
            final int n5 = (array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8);
            if ((this.flags & 0x4000) != 0x0) {
                this.cellAlpha = new byte[n5];
            }
            if (n5 > 0) {
                this.cellInfo = new short[n5 << 2];
                int j = 0;
                if ((this.flags & 0x400) != 0x0) {
                    while (j < this.cellInfo.length) {
                        this.cellInfo[j++] = array[n3++];
                        this.cellInfo[j++] = (short)((array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8));
                        this.cellInfo[j++] = (short)((array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8));
                        if ((this.flags & 0x4000) != 0x0) {
                            this.cellAlpha[n4++] = array[n3++];
                        }
                        this.cellInfo[j++] = array[n3++];
                    }
                }
                else {
                    while (j < this.cellInfo.length) {
                        this.cellInfo[j++] = array[n3++];
                        this.cellInfo[j++] = array[n3++];
                        this.cellInfo[j++] = array[n3++];
                        if ((this.flags & 0x4000) != 0x0) {
                            this.cellAlpha[n4++] = array[n3++];
                        }
                        this.cellInfo[j++] = array[n3++];
                    }
                }
            }
            final int n6 = (array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8);
            if (n6 > 0) {
                this.cellData = new byte[n6 << 2];
                System.arraycopy(array, n3, this.cellData, 0, this.cellData.length);
                n3 += this.cellData.length;
            }
            final int n7 = (array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8);
            if (n7 > 0) {
                this.partCounts = new byte[n7];
                this.partStart = new short[n7];
                int n8 = 0;
                this.partOffsets = new short[n7 + 1];
                this.partOffsets[0] = 0;
                for (int k = 0; k < n7; ++k) {
                    this.partCounts[k] = array[n3++];
                    ++n3;
                    this.partStart[k] = (short)((array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8));
                    n8 += array[n3++];
                    this.partOffsets[k + 1] = (short)n8;
                }
            }
            final int n9 = (array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8);
            if (n9 > 0) {
                this.glyphData = new byte[n9 * 5];
                System.arraycopy(array, n3, this.glyphData, 0, this.glyphData.length);
                n3 += this.glyphData.length;
            }
            final int n10 = (array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8);
            if (n10 > 0) {
                this.glyphCounts = new byte[n10];
                this.glyphIndex = new short[n10];
                for (int l = 0; l < n10; ++l) {
                    this.glyphCounts[l] = array[n3++];
                    ++n3;
                    this.glyphIndex[l] = (short)((array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8));
                }
            }
            if (this.frameCount <= 0) {
                return;
            }
            if ((this.flags & 0x20000000) != 0x0) {
                this.images = new Image[1][];
                for (int n12 = 0; n12 < 1; ++n12) {
                    final int n13 = ((array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8) & 0xFFFF);
                    final int n14 = n3;
                    n3 += n13;
                    final int paletteCount = array[n3++] & 0xFF;
                    if (paletteCount > this.paletteCount) {
                        this.paletteCount = paletteCount;
                    }
                    this.images[n12] = new Image[paletteCount];
                    int n15 = array[n3++] & 0xFF;
                    if (n15 == 0) {
                        n15 = 256;
                    }
                    for (int n16 = 0; n16 < paletteCount; ++n16) {
                        final byte[] array2 = new byte[n15 * 3 + 4];
                        System.arraycopy(array, n3, array2, 0, array2.length);
                        final int n17 = n3 + array2.length;
                        final byte[] array3 = new byte[n15 + 4];
                        System.arraycopy(array, n17, array3, 0, array3.length);
                        n3 = n17 + array3.length;
                        // patch the palette chunks of the embedded image before decoding it
                        System.arraycopy(array2, 0, array, n14 + 36 + 4 + 1, array2.length);
                        System.arraycopy(array3, 0, array, 36 + 4 + 1 + array2.length + 8 + n14, array3.length);
                        if (n2 == n16) {
                            this.images[n12][n16] = Image.createImage(array, n14, n13);
                        }
                    }
                }
                return;
            }
            this.currentFrame = -1;
            if ((this.flags & 0x20000000) == 0x0 && (this.flags & 0x1000000) == 0x0) {
                return;
            }
            final short n19 = (short)((array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8));
            this.paletteCount = (array[n3++] & 0xFF);
            int colorCount = array[n3++] & 0xFF;
            if (colorCount == 0) {
                colorCount = 256;
            }
            this.palettes = new int[this.paletteCount][];
            for (int n20 = 0; n20 < this.paletteCount; ++n20) {
                this.palettes[n20] = new int[colorCount];
                if (n19 == -30584) {
                    // 8888 colours
                    for (int n21 = 0; n21 < colorCount; ++n21) {
                        final int n32 = (array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8) + ((array[n3++] & 0xFF) << 16) + ((array[n3++] & 0xFF) << 24);
                        if ((n32 & 0xFF000000) != 0xFF000000) {
                            this.hasAlpha = true;
                        }
                        this.palettes[n20][n21] = n32;
                    }
                }
                else if (n19 == 17476) {
                    // 4444 colours
                    for (int n33 = 0; n33 < colorCount; ++n33) {
                        final int n34 = (array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8);
                        if ((n34 & 0xF000) != 0xF000) {
                            this.hasAlpha = true;
                        }
                        this.palettes[n20][n33] = ((n34 & 0xF000) << 16 | (n34 & 0xF000) << 12 | (n34 & 0xF00) << 12 | (n34 & 0xF00) << 8 | (n34 & 0xF0) << 8 | (n34 & 0xF0) << 4 | (n34 & 0xF) << 4 | (n34 & 0xF));
                    }
                }
                else if (n19 == 21781) {
                    // 1555 colours
                    for (int n35 = 0; n35 < colorCount; ++n35) {
                        final int n36 = (array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8);
                        int n37 = 0xFF000000;
                        if ((n36 & 0x8000) != 0x8000) {
                            n37 = 0;
                            this.hasAlpha = true;
                        }
                        this.palettes[n20][n35] = (n37 | (n36 & 0x7C00) << 9 | (n36 & 0x3E0) << 6 | (n36 & 0x1F) << 3);
                    }
                }
                else if (n19 == 25861) {
                    // 565 colours, magenta is transparent
                    for (int n38 = 0; n38 < colorCount; ++n38) {
                        final int n39 = (array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8);
                        int n40 = 0xFF000000;
                        if (n39 == 63519) {
                            n40 = 0;
                            this.hasAlpha = true;
                        }
                        this.palettes[n20][n38] = (n40 | (n39 & 0xF800) << 8 | (n39 & 0x7E0) << 5 | (n39 & 0x1F) << 3);
                    }
                }
            }
            this.compression = (short)((array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8));
            if (this.compression == 25840) {
                int n41 = colorCount - 1;
                this.indexMask = 1;
                this.indexShift = 0;
                while (n41 != 0) {
                    n41 >>= 1;
                    this.indexMask <<= 1;
                    ++this.indexShift;
                }
                --this.indexMask;
            }
            if (this.frameCount > 0) {
                this.rowOffsets = new int[this.frameCount];
                int n42 = 0;
                int n43 = n3;
                for (int n44 = 0; n44 < this.frameCount; ++n44) {
                    final int n45 = (array[n43++] & 0xFF) + ((array[n43++] & 0xFF) << 8);
                    this.rowOffsets[n44] = n42;
                    n43 += n45;
                    n42 += n45;
                }
                this.pixelData = new byte[n42];
                for (int n46 = 0; n46 < this.frameCount; ++n46) {
                    final int n47 = (array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8);
                    System.arraycopy(array, n3, this.pixelData, this.rowOffsets[n46], n47);
                    n3 += n47;
                }
            }
            if ((this.flags & 0x40000000) != 0x0) {
                final int n48 = (array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8);
                this.remapTables = new int[n48][];
                for (int n49 = 0; n49 < n48; ++n49) {
                    this.remapTables[n49] = new int[this.frameCount];
                    for (int n50 = 0; n50 < this.frameCount; ++n50) {
                        this.remapTables[n49][n50] = n50;
                    }
                    final int n51 = ((array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8)) / 4;
                    for (int n52 = 0; n52 < n51; ++n52) {
                        final int n53 = (array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8);
                        final int n54 = (array[n3++] & 0xFF) + ((array[n3++] & 0xFF) << 8);
                        this.remapTables[n49][n53] = n54;
                    }
                }
            }
        }
        catch (Exception ex) {
        }
    }

    final void clearPixelData() {
        this.pixelData = null;
        this.rowOffsets = null;
    }

    final void cacheRegion(final int n, final int n2, int n3, final int n4) {
        if ((this.flags & 0x20000000) != 0x0) {
            return;
        }
        if (this.frameCount == 0) {
            return;
        }
        if (n3 == -1) {
            n3 = this.frameCount - 1;
        }
        if (this.images == null) {
            this.images = new Image[this.paletteCount][];
        }
        if (this.images[n] == null) {
            this.images[n] = new Image[this.frameCount];
        }
        final int activePalette = this.activePalette;
        this.activePalette = n;
        for (int i = n2; i <= n3; ++i) {
            final int n5 = this.frameWidth[i] & 0xFF;
            final int n6 = this.frameHeight[i] & 0xFF;
            if (n5 > 0 && n6 > 0) {
                final int[] decodePixels;
                if ((decodePixels = this.decodePixels(i, 0)) != null) {
                    boolean hasAlpha = false;
                    final int n7 = n5 * n6;
                    for (int j = 0; j < n7; ++j) {
                        if ((decodePixels[j] & 0xFF000000) != 0xFF000000) {
                            hasAlpha = true;
                            break;
                        }
                    }
                    this.images[n][i] = Image.createRGBImage(decodePixels, n5, n6, hasAlpha);
                }
            }
        }
        this.activePalette = activePalette;
    }

    public final void reset() {
        this.clearImages(0, -1);
    }

    public final void clearImages(final int n, final int n2) {
        final boolean b = n == 0;
        if (this.images != null) {
            for (int i = 0; i < this.images.length; ++i) {
                if (this.images[i] != null) {
                    for (int length = this.images[i].length, j = n; j < length; ++j) {
                        this.images[i][j] = null;
                    }
                    if (b) {
                        this.images[i] = null;
                    }
                }
            }
            if (b) {
                this.images = null;
            }
        }
    }

    final void setCurrentFrame(final int n) {
        this.currentFrame = n;
    }

    final int getCurrentFrame() {
        return this.currentFrame;
    }

    final int getGlyphAdvance(int n, final int n2) {
        return this.glyphData[(this.glyphIndex[n] + n2) * 5 + 1] & 0xFF;
    }

    final int getSequenceWidth(final int sequence) {
        int n = 0;
        for (int partCount = this.getPartCount(sequence), i = 0; i < partCount; ++i) {
            n += this.getGlyphAdvance(sequence, i);
        }
        return n;
    }

    final int getPartCount(final int n) {
        return this.glyphCounts[n] & 0xFF;
    }

    final int getTotalAdvance(final int sequence) {
        final int partCount = this.getPartCount(sequence);
        int n = 0;
        for (int i = 0; i < partCount; ++i) {
            n += this.getGlyphAdvance(sequence, i);
        }
        return n;
    }

    private int getFrameWidth(final int n) {
        return this.frameWidth[n] & 0xFF;
    }

    private int getCellFlag(final int n) {
        return this.cellData[(n << 2) + 2] & 0xFF;
    }

    final void computeGlyphBounds(final int[] array, final int n, int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        n2 = (this.glyphIndex[n] + n2) * 5;
        final int n8 = (this.glyphData[n2] & 0xFF) | (this.glyphData[n2 + 4] & 0xC0) << 2;
        int n9;
        if ((n5 & 0x1) != 0x0) {
            n9 = this.glyphData[n2 + 2];
        }
        else {
            n9 = -this.glyphData[n2 + 2];
        }
        int n10;
        if ((n5 & 0x2) != 0x0) {
            n10 = this.glyphData[n2 + 3];
        }
        else {
            n10 = -this.glyphData[n2 + 3];
        }
        this.computeBounds(array, n8, 0, 0, (this.glyphData[n2 + 4] & 0xF) ^ n5, n9, n10);
    }

    final void computeBounds(final int[] array, final int n, final int n2, final int n3, int n4, final int n5, final int n6) {
        int n7 = 65280;
        int n8 = 65280;
        int i = 0;
        int n9 = 0;
        int n10 = -65280;
        int n11 = -65280;
        final int n12 = this.partCounts[n] & 0xFF;
        for (int j = 0; j < n12; ++j) {
            final int n13 = this.partStart[n] + j << 2;
            final int n14 = this.cellInfo[n13 + 3] & 0xFF;
            final int n15 = (this.cellInfo[n13] & 0xFF) | (n14 & 0xC0) << 2;
            i = (this.cellInfo[n13 + 1] << 8);
            n9 = (this.cellInfo[n13 + 2] << 8);
            if ((n14 & 0x10) != 0x0) {
                this.computeBounds(array, n15, 0, 0, n4 ^ (n14 & 0xF), n5, n6);
                array[0] += n2 + i;
                array[1] += n3 + n9;
                array[2] += n2 + i;
                array[3] += n3 + n9;
            }
            else {
                final int n19 = n3 + n9;
                final int n20 = n2 + i;
                array[0] = n20;
                array[1] = n19;
                array[2] = n20 + ((this.frameWidth[n15] & 0xFF) << 8);
                array[3] = n19 + ((this.frameHeight[n15] & 0xFF) << 8);
            }
            if (array[0] < n7) {
                n7 = array[0];
            }
            if (array[1] < n8) {
                n8 = array[1];
            }
            if (array[2] > n10) {
                n10 = array[2];
            }
            if (array[3] > n11) {
                n11 = array[3];
            }
        }
        final int n20 = n10 - n7;
        final int n21 = n11 - n8;
        final int n22 = n5 << 8;
        final int n23 = n6 << 8;
        int n24;
        if ((n4 & 0x1) != 0x0) {
            n24 = n22 + (n7 + n20);
        }
        else {
            n24 = n22 - n7;
        }
        int n25;
        if ((n4 & 0x2) != 0x0) {
            n25 = n23 + (n8 + n21);
        }
        else {
            n25 = n23 - n8;
        }
        array[0] = n2 - n24;
        array[1] = n3 - n25;
        array[2] = array[0] + n20;
        array[3] = array[1] + n21;
    }

    final void drawGlyph(final Graphics graphics, final int n, int n2, final int n3, final int n4, final int n5, int n6, int n7) {
        n2 = (this.glyphIndex[n] + n2) * 5;
        final int n8 = (this.glyphData[n2] & 0xFF) | (this.glyphData[n2 + 4] & 0xC0) << 2;
        if ((n5 & 0x20) == 0x0) {
            if ((n5 & 0x1) != 0x0) {
                n6 = this.glyphData[n2 + 2];
            }
            else {
                n6 = -this.glyphData[n2 + 2];
            }
            if ((n5 & 0x2) != 0x0) {
                n7 = this.glyphData[n2 + 3];
            }
            else {
                n7 = -this.glyphData[n2 + 3];
            }
        }
        this.drawCharParts(graphics, n8, n3 - n6, n4 - n7, n5 ^ (this.glyphData[n2 + 4] & 0xF), n6, n7);
    }

    final void drawCharParts(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int n7 = this.partCounts[n] & 0xFF;
        for (int i = 0; i < n7; ++i) {
            int n8 = this.partStart[n] + i << 2;
            if ((this.flags & 0x4000) != 0x0 && !this.rendering) {
                this.activePalette = this.cellAlpha[this.partStart[n] + i];
            }
            final int n9 = this.cellInfo[n8 + 3] & 0xFF;
            final int n10 = (this.cellInfo[n8] & 0xFF) | (n9 & 0xC0) << 2;
            if ((n4 & 0x20) != 0x0) {
                // offsets are taken from the first sequence
                n8 = this.partStart[0] + i << 2;
            }
            int n11;
            if ((n4 & 0x1) != 0x0) {
                n11 = n2 - this.cellInfo[n8 + 1];
            }
            else {
                n11 = n2 + this.cellInfo[n8 + 1];
            }
            int n12;
            if ((n4 & 0x2) != 0x0) {
                n12 = n3 - this.cellInfo[n8 + 2];
            }
            else {
                n12 = n3 + this.cellInfo[n8 + 2];
            }
            if ((n9 & 0x10) != 0x0) {
                if (this.rendering) {
                    this.drawCharParts(graphics, n10, n11, n12, n4 ^ (n9 & 0xF), n5, n6);
                }
                else {
                    this.rendering = true;
                    this.drawCharParts(graphics, n10, n11, n12, n4 ^ (n9 & 0xF), n5, n6);
                    this.rendering = false;
                }
            }
            else {
                if ((n4 & 0x1) != 0x0) {
                    n11 -= (this.frameWidth[n10] & 0xFF);
                }
                if ((n4 & 0x2) != 0x0) {
                    n12 -= (this.frameHeight[n10] & 0xFF);
                }
                this.drawFrame(graphics, n10, n11, n12, n4 ^ (n9 & 0xF));
            }
        }
    }

    final void drawFrame(final Graphics graphics, int n, int n2, int n3, final int n4) {
        if ((this.flags & 0x40000000) != 0x0 && this.currentFrame >= 0) {
            n = this.remapTables[this.currentFrame][n];
        }
        int n5 = this.frameWidth[n] & 0xFF;
        int n6 = this.frameHeight[n] & 0xFF;
        if (n5 <= 0 || n6 <= 0) {
            return;
        }
        Image image = null;
        if ((this.flags & 0x20000000) != 0x0) {
            image = this.images[0][this.activePalette];
        }
        else if (this.images != null && this.images[this.activePalette] != null) {
            image = this.images[this.activePalette][n];
        }
        if (image == null) {
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            if (n2 + n5 < clipX || n3 + n6 < clipY || n2 >= clipX + clipWidth || n3 >= clipY + clipHeight) {
                return;
            }
            if (this.cachePixels) {
                this.cacheRegion(this.activePalette, n, n, -1);
                image = this.images[this.activePalette][n];
            }
            else {
                final int[] decodePixels = this.decodePixels(n, n4);
                if (decodePixels == null) {
                    return;
                }
                if (n5 + n2 > 0 && n6 + n3 > 0) {
                    if (n2 > clipX + clipWidth || n3 > clipY + clipHeight) {
                        return;
                    }
                    int offset = 0;
                    final int n7 = n5;
                    if (n3 < 0) {
                        offset = 0 - n3 * n5;
                        n6 += n3;
                        n3 = 0;
                    }
                    if (n2 < 0) {
                        offset -= n2;
                        n5 += n2;
                        n2 = 0;
                    }
                    if (n3 + n6 > clipY + clipHeight) {
                        n6 = clipY + clipHeight - n3;
                    }
                    if (n2 + n5 > clipX + clipWidth) {
                        n5 = clipX + clipWidth - n2;
                    }
                    graphics.drawRGB(decodePixels, offset, n7, n2, n3, n5, n6, this.hasAlpha);
                    return;
                }
                return;
            }
        }
        short srcX = 0;
        short srcY = 0;
        if ((this.flags & 0x20000000) != 0x0) {
            srcX = this.frameX[n];
            srcY = this.frameY[n];
        }
        else {
            n5 = (this.frameWidth[n] & 0xFF);
            n6 = (this.frameHeight[n] & 0xFF);
        }
        if ((n4 & 0x1) != 0x0) {
            if ((n4 & 0x2) != 0x0) {
                graphics.drawRegion(image, srcX, srcY, n5, n6, javax.microedition.lcdui.game.Sprite.TRANS_ROT180, n2, n3, 0);
            }
            else {
                graphics.drawRegion(image, srcX, srcY, n5, n6, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, n2, n3, 0);
            }
        }
        else if ((n4 & 0x2) != 0x0) {
            graphics.drawRegion(image, srcX, srcY, n5, n6, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, n2, n3, 0);
        }
        else {
            graphics.drawRegion(image, srcX, srcY, n5, n6, javax.microedition.lcdui.game.Sprite.TRANS_NONE, n2, n3, 0);
        }
    }

    private int[] decodePixels(final int n, final int n2) {
        if (this.pixelData == null || this.rowOffsets == null) {
            return null;
        }
        final int n3 = this.frameWidth[n] & 0xFF;
        final int n4 = this.frameHeight[n] & 0xFF;
        final int[] array = BitmapFont.pixelBuffer;
        final int[] array2;
        if ((array2 = this.palettes[this.activePalette]) == null) {
            return null;
        }
        final byte[] pixelData = this.pixelData;
        int n5 = this.rowOffsets[n];
        int n6 = 0;
        final int n7 = n3 * n4;
        if (this.compression == 25840) {
            // low bits select the colour, high bits hold the repeat count minus one
            while (n6 < n7) {
                final int n8 = pixelData[n5++] & 0xFF;
                final int n9 = array2[n8 & this.indexMask];
                for (int i = n8 >> this.indexShift; i >= 0; --i) {
                    array[n6++] = n9;
                }
            }
        }
        else if (this.compression == 10225) {
            // values above 127 start a run of one colour
            while (n6 < n7) {
                int n8 = pixelData[n5++] & 0xFF;
                if (n8 > 127) {
                    final int n9 = array2[pixelData[n5++] & 0xFF];
                    n8 -= 128;
                    while (n8-- > 0) {
                        array[n6++] = n9;
                    }
                }
                else {
                    array[n6++] = array2[n8];
                }
            }
        }
        else if (this.compression == 22258) {
            // values above 127 start a run of literal pixels, others repeat the next colour
            while (n6 < n7) {
                int n8 = pixelData[n5++] & 0xFF;
                if (n8 > 127) {
                    n8 -= 128;
                    while (n8-- > 0) {
                        array[n6++] = array2[pixelData[n5++] & 0xFF];
                    }
                }
                else {
                    final int n9 = array2[pixelData[n5++] & 0xFF];
                    while (n8-- > 0) {
                        array[n6++] = n9;
                    }
                }
            }
        }
        else if (this.compression == 5632) {
            while (n6 < n7) {
                array[n6++] = array2[pixelData[n5] >> 4 & 0xF];
                array[n6++] = array2[pixelData[n5] & 0xF];
                ++n5;
            }
        }
        else if (this.compression == 1024) {
            while (n6 < n7) {
                array[n6++] = array2[pixelData[n5] >> 6 & 3];
                array[n6++] = array2[pixelData[n5] >> 4 & 3];
                array[n6++] = array2[pixelData[n5] >> 2 & 3];
                array[n6++] = array2[pixelData[n5] & 3];
                ++n5;
            }
        }
        else if (this.compression == 512) {
            while (n6 < n7) {
                array[n6++] = array2[pixelData[n5] >> 7 & 1];
                array[n6++] = array2[pixelData[n5] >> 6 & 1];
                array[n6++] = array2[pixelData[n5] >> 5 & 1];
                array[n6++] = array2[pixelData[n5] >> 4 & 1];
                array[n6++] = array2[pixelData[n5] >> 3 & 1];
                array[n6++] = array2[pixelData[n5] >> 2 & 1];
                array[n6++] = array2[pixelData[n5] >> 1 & 1];
                array[n6++] = array2[pixelData[n5] & 0x1];
                ++n5;
            }
        }
        else if (this.compression == 22018) {
            while (n6 < n7) {
                array[n6++] = array2[pixelData[n5++] & 0xFF];
            }
        }
        if ((n2 & 0x1) != 0x0) {
            int r = n3 - 1;
            int i = 0;
            while (i < r) {
                int r2 = 0;
                while (r2 < n7) {
                    final int n10 = array[r2 + i];
                    array[r2 + i] = array[r2 + r];
                    array[r2 + r] = n10;
                    r2 += n3;
                }
                ++i;
                --r;
            }
        }
        if ((n2 & 0x2) != 0x0) {
            int r = (n4 - 1) * n3;
            int r2 = 0;
            while (r2 < r) {
                for (int i = 0; i < n3; ++i) {
                    final int n11 = array[r2 + i];
                    array[r2 + i] = array[r + i];
                    array[r + i] = n11;
                }
                r2 += n3;
                r -= n3;
            }
        }
        return array;
    }

    final void setActivePalette(final int activePalette) {
        this.activePalette = activePalette;
    }

    final int getActivePalette() {
        return this.activePalette;
    }

    final void cacheCharImages(final int n, final int n2) {
        if ((this.flags & 0x20000000) != 0x0) {
            return;
        }
        for (int n3 = this.partCounts[n2] & 0xFF, i = 0; i < n3; ++i) {
            final int n4 = this.partStart[n2] + i << 2;
            final int n5 = this.cellInfo[n4] & 0xFF;
            if ((this.cellInfo[n4 + 3] & 0xFF & 0x10) != 0x0) {
                this.cacheCharImages(n, n5);
            }
            else {
                this.cacheFrameImage(n, n5);
            }
        }
    }

    // builds the image of one frame in the given palette unless it is already cached
    private void cacheFrameImage(final int n, final int n2) {
        if ((this.flags & 0x20000000) != 0x0 || this.frameCount == 0) {
            return;
        }
        if (this.images == null) {
            this.images = new Image[this.paletteCount][];
        }
        if (this.images[n] == null) {
            this.images[n] = new Image[this.frameCount];
        }
        if (this.images[n][n2] == null) {
            final int n3 = this.frameWidth[n2] & 0xFF;
            final int n4 = this.frameHeight[n2] & 0xFF;
            if (n3 > 0 && n4 > 0) {
                final int activePalette = this.activePalette;
                this.activePalette = n;
                final int[] decodePixels = this.decodePixels(n2, 0);
                this.activePalette = activePalette;
                if (decodePixels != null) {
                    boolean hasAlpha = false;
                    final int n5 = n3 * n4;
                    for (int i = 0; i < n5; ++i) {
                        if ((decodePixels[i] & 0xFF000000) != 0xFF000000) {
                            hasAlpha = true;
                            break;
                        }
                    }
                    this.images[n][n2] = Image.createRGBImage(decodePixels, n3, n4, hasAlpha);
                }
            }
        }
    }

    final void preloadCells(int n, final int n2) {
        if ((this.flags & 0x20000000) != 0x0) {
            return;
        }
        final int partCount = this.getPartCount(4);
        for (int i = 0; i < partCount; ++i) {
            final int n3 = (this.glyphIndex[4] + i) * 5;
            n = ((this.glyphData[n3] & 0xFF) | (this.glyphData[n3 + 4] & 0xC0) << 2);
            this.cacheCharImages(0, n);
        }
    }

    final int getLineHeight() {
        return this.lineHeight;
    }

    final void resetSpacing(final int n) {
        this.charSpacing = -1;
    }

    final void setLineHeight(final int lineHeight) {
        this.lineHeight = lineHeight;
    }

    final void initialize() {
        this.charSpacing = -2;
        this.lineHeight = this.getBaseHeight();
        BitmapFont.digits = new byte[13];
        BitmapFont.intArgs = new int[6];
        BitmapFont.stringArgs = new int[4];
        if (this.format == 1 && this.cellData == null) {
            final int length = this.partCounts.length;
            this.cellData = new byte[length << 2];
            int n = 0;
            final int[] array = new int[4];
            for (int i = 0; i < length; ++i) {
                this.computeBounds(array, i, 0, 0, 0, 0, 0);
                for (int j = 0; j < 4; ++j) {
                    this.cellData[n++] = (byte)(array[j] >> 8);
                }
            }
        }
        if (this.format == 1) {
            this.spaceWidth = this.getCellFlag(this.mapChar(32));
        }
        else {
            this.spaceWidth = this.getFrameWidth(this.lookupGlyphIndex(32));
        }
        resetHighlight();
        BitmapFont.markupEnabled = false;
    }

    static int byteLength(final byte[] array) {
        if (array.length == 0) {
            return 0;
        }
        int length = array.length;
        if (array[length - 1] == 0) {
            length = 0;
            while (length < array.length && array[length] != 0) {
                ++length;
            }
        }
        return length;
    }

    private int lookupGlyphIndex(int n) {
        if (n < 0) {
            n &= 0xFF;
        }
        if (n < 0 || n >= this.charMap.length) {
            n = 32;
        }
        if (this.charMap[n] == BitmapFont.NO_CHAR) {
            n = 32;
        }
        n = (this.charMap[n] & 0xFF);
        int index = n;
        if ((this.cellInfo[(n << 2) + 3] & 0x10) != 0x0) {
            index = this.partStart[this.cellInfo[n << 2] & 0xFF];
        }
        n = (this.cellInfo[index << 2] & 0xFF);
        return n;
    }

    private int mapChar(int n) {
        if (n < 0) {
            n &= 0xFF;
        }
        if (n < 0 || n >= this.charMap.length) {
            n = 32;
        }
        if (this.charMap[n] == BitmapFont.NO_CHAR) {
            n = 32;
        }
        n = (this.charMap[n] & 0xFF);
        return n;
    }

    private int getCharAdvance(final int n) {
        if (n == 32) {
            return this.spaceWidth;
        }
        if (n == 10 || n == 126 || n == 35) {
            return 0;
        }
        if (n == 94) {
            return 0;
        }
        if (this.format == 1) {
            final int mapChar;
            if ((mapChar = this.mapChar(n)) == BitmapFont.NO_CHAR) {
                return 0;
            }
            return this.getCellFlag(mapChar);
        }
        else {
            final int lookupGlyphIndex;
            if ((lookupGlyphIndex = this.lookupGlyphIndex(n)) == BitmapFont.NO_CHAR) {
                return 0;
            }
            return this.getFrameWidth(lookupGlyphIndex);
        }
    }

    final int getBaseHeight() {
        return this.frameHeight[0] & 0xFF;
    }

    private int measureText(final byte[] array, final int n, final int n2) {
        int n3 = 0;
        final int n4 = n + n2;
        final int strArgIndex = BitmapFont.strArgIndex;
        final int intArgIndex = BitmapFont.intArgIndex;
        final int activePalette = this.activePalette;
        int i = n;
        while (i < n4) {
            final byte b = array[i++];
            if (b == 32 && (i == n4 || i == n)) {
                continue;
            }
            int charAdvance;
            if ((charAdvance = this.getCharAdvance(b)) > 0) {
                n3 += charAdvance + this.charSpacing;
            }
            if (b != 94) {
                continue;
            }
            final byte b2 = array[i++];
            if (!this.isArgCode(b2)) {
                continue;
            }
            n3 += this.measureText(this.resolveArg(b2));
        }
        BitmapFont.strArgIndex = strArgIndex;
        BitmapFont.intArgIndex = intArgIndex;
        this.activePalette = activePalette;
        return n3 - this.charSpacing;
    }

    final int measureText(final byte[] array) {
        return this.measureText(array, 0, byteLength(array));
    }

    static void resetHighlight() {
        BitmapFont.highlighting = false;
        BitmapFont.colorIndex = -1;
    }

    private int drawLine(final Graphics graphics, final byte[] array, int n, int n2, final int n3, int n4, final int n5) {
        final int n6 = n4 + n5;
        final int n7 = n;
        int activePalette = -1;
        if ((n3 & (Graphics.HCENTER | Graphics.RIGHT)) != 0x0) {
            final int measureText = this.measureText(array, n4, n5);
            if ((n3 & Graphics.RIGHT) != 0x0) {
                n -= measureText;
            }
            else {
                n -= measureText >> 1;
            }
        }
        if ((n3 & (Graphics.VCENTER | Graphics.BOTTOM)) != 0x0) {
            final int baseHeight = this.getBaseHeight();
            if ((n3 & Graphics.BOTTOM) != 0x0) {
                n2 -= baseHeight;
            }
            else {
                n2 -= baseHeight >> 1;
            }
        }
        for (; n4 < n6; ++n4) {
            byte b;
            if ((b = array[n4]) == 94) {
                ++n4;
                final byte b2 = array[n4];
                if (!this.isArgCode(b2)) {
                    continue;
                }
                n += this.drawString(graphics, this.resolveArg(b2), n, n2, Graphics.TOP | Graphics.LEFT);
            }
            else if (b == 126) {
                if (!BitmapFont.markupEnabled) {
                    continue;
                }
                if (BitmapFont.colorIndex < 0) {
                    continue;
                }
                BitmapFont.highlighting = true;
            }
            else if (b == 35) {
                if (!BitmapFont.markupEnabled) {
                    continue;
                }
                BitmapFont.highlighting = false;
            }
            else if (b == 32) {
                n += this.spaceWidth + this.charSpacing;
            }
            else {
                if (BitmapFont.markupEnabled && BitmapFont.highlighting && BitmapFont.colorIndex >= 0) {
                    activePalette = this.activePalette;
                    this.activePalette = BitmapFont.colorIndex;
                }
                int charAdvance;
                if ((charAdvance = this.getCharAdvance(b)) > 0) {
                    final int n9 = BitmapFont.waveEnabled ? BitmapFont.waveOffsets[(Game.screenTicks + n4) % BitmapFont.waveOffsets.length] : 0;
                    if (n2 + this.lineHeight + n9 >= 0 && n2 - this.lineHeight + n9 <= 220 && n2 + this.lineHeight + n9 >= graphics.getClipY() && n2 - this.lineHeight + n9 <= graphics.getClipY() + graphics.getClipHeight()) {
                        if (this.format == 1) {
                            this.drawCharParts(graphics, this.mapChar(b), n, n2 + n9, 0, 0, 0);
                        }
                        else {
                            this.drawFrame(graphics, this.lookupGlyphIndex(b), n, n2 + n9, 0);
                        }
                    }
                    n += charAdvance + this.charSpacing;
                }
                if (!BitmapFont.markupEnabled || !BitmapFont.highlighting || BitmapFont.colorIndex < 0) {
                    continue;
                }
                this.activePalette = activePalette;
            }
        }
        return n - n7;
    }

    final int drawString(final Graphics graphics, final byte[] array, final int n, final int n2, final int n3) {
        return this.drawLine(graphics, array, n, n2, n3, 0, byteLength(array));
    }

    final int drawWrapped(final Graphics graphics, final byte[] array, final int n, int n2, final int n3, final int n4, int n5, int n6) {
        final int byteLength = byteLength(array);
        int wrapText;
        if ((n3 & 0x1000000) != 0x0) {
            wrapText = this.wrapText(array, 0, byteLength - 1, n4, BitmapFont.lineStarts);
        }
        else {
            // split only at line feeds
            final short[] lineStarts = BitmapFont.lineStarts;
            final int n10 = byteLength - 1;
            int n11 = 0;
            lineStarts[0] = -1;
            for (int n12 = 0; n12 < n10; ++n12) {
                if (array[n12] == 10) {
                    lineStarts[++n11] = (short)n12;
                }
            }
            lineStarts[++n11] = (short)n10;
            wrapText = n11;
        }
        n6 = ((n6 <= 0) ? wrapText : (n5 + n6));
        final int n8 = n6 - n5;
        if ((n3 & Graphics.BOTTOM) != 0x0) {
            n2 -= this.lineHeight * n8;
        }
        else if ((n3 & Graphics.VCENTER) != 0x0 && n8 > 1) {
            n2 = n2 - (this.lineHeight * (n8 - 1) + this.getBaseHeight() >> 1);
            n2 += this.getBaseHeight() >> 1;
        }
        for (int i = n5; i < n6; ++i) {
            this.drawLine(graphics, array, n, n2, n3, BitmapFont.lineStarts[i] + 1, BitmapFont.lineStarts[i + 1] - BitmapFont.lineStarts[i]);
            n2 += this.lineHeight;
        }
        return n8;
    }

    final int drawMarkup(final Graphics graphics, final byte[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        BitmapFont.markupEnabled = true;
        if (n7 >= 0) {
            BitmapFont.colorIndex = n7;
        }
        final int drawWrapped = this.drawWrapped(graphics, array, n, n2, n3, n4, n5, n6);
        BitmapFont.markupEnabled = false;
        return drawWrapped;
    }

    final int wrapText(final byte[] array, final int n, final int n2, final int n3, final short[] array2) {
        int n4 = 0;
        array2[0] = -1;
        int n6 = 0;
        int n7 = 0;
        int n8 = -1;
        final int strArgIndex = BitmapFont.strArgIndex;
        final int intArgIndex = BitmapFont.intArgIndex;
        final int activePalette = this.activePalette;
        for (int i = 0; i < n2; ++i) {
            final byte b = array[i];
            int n9 = this.getCharAdvance(b) + this.charSpacing;
            if (b == 94) {
                ++i;
                final byte b2 = array[i];
                if (this.isArgCode(b2)) {
                    n9 = this.measureText(this.resolveArg(b2));
                }
            }
            n7 += n9;
            n6 += n9;
            // a space may break the line unless '!' or '?' follows it
            if (b == 32 && array[i + 1] != 33) {
                if (array[i + 1] != 63) {
                    n8 = i;
                    n7 = 0;
                }
            }
            if (n6 < n3 || n8 == -1) {
                if (b != 10) {
                    continue;
                }
                n7 = 0;
                array2[++n4] = (short)i;
                n6 = 0;
                n8 = -1;
            }
            else {
                array2[++n4] = (short)n8;
                n6 = n7;
                n8 = -1;
            }
        }
        BitmapFont.strArgIndex = strArgIndex;
        BitmapFont.intArgIndex = intArgIndex;
        this.activePalette = activePalette;
        array2[++n4] = (short)n2;
        return n4;
    }

    static void setIntArg(final int n, final int n2) {
        BitmapFont.intArgs[n2] = n;
        BitmapFont.intArgIndex = 0;
    }

    static void setStringArg(final int n, final int n2) {
        BitmapFont.stringArgs[0] = n;
        BitmapFont.strArgIndex = 0;
    }

    private boolean isArgCode(final byte b) {
        int index = b;
        if (index >= 97) {
            index = 65 + (index - 97);
        }
        if (index >= 48 && index <= 57) {
            this.activePalette = index - 48;
            return false;
        }
        return true;
    }

    private byte[] resolveArg(final byte b) {
        if (b == 100 || b == 68) {
            int intArg = BitmapFont.intArgs[BitmapFont.intArgIndex];
            BitmapFont.digits[BitmapFont.digits.length - 1] = 0;
            if (intArg == 0) {
                BitmapFont.digits[0] = 48;
                BitmapFont.digits[1] = 0;
            }
            else {
                int n = 0;
                int n2 = 0;
                // digits are written backwards with a space every three, then reversed
                while (intArg > 0) {
                    if (n != 0 && n % 3 == 0 && intArg >= 10) {
                        BitmapFont.digits[n2++] = 32;
                    }
                    BitmapFont.digits[n2++] = (byte)(48 + intArg % 10);
                    intArg /= 10;
                    ++n;
                }
                BitmapFont.digits[n2] = 0;
                for (int n3 = n2 / 2, i = 0; i < n3; ++i) {
                    --n2;
                    final byte b2 = BitmapFont.digits[n2];
                    BitmapFont.digits[n2] = BitmapFont.digits[i];
                    BitmapFont.digits[i] = b2;
                }
            }
            BitmapFont.intArgIndex++;
            return BitmapFont.digits;
        }
        if (b == 115 || b == 83) {
            if (BitmapFont.stringArgs[BitmapFont.strArgIndex] == -1) {
                if (this.appVersion == null) {
                    try {
                        this.appVersion = GloftSHKP.instance.getAppProperty("MIDlet-Version").getBytes();
                    }
                    catch (Exception ex) {
                        this.appVersion = "0.0.0".getBytes();
                    }
                }
                ++BitmapFont.strArgIndex;
                return this.appVersion;
            }
            final byte[] text = Game.getArchiveData(BitmapFont.stringArgs[BitmapFont.strArgIndex]);
            ++BitmapFont.strArgIndex;
            return text;
        }
        else {
            if (b == 98 || b == 66) {
                return Game.getArchiveData(29);
            }
            return null;
        }
    }
}
