/*
 * Loads a packed sprite resource from a little-endian byte array into parallel arrays of frames,
 * part entries (placed frames or nested part lists), animations, palettes and compressed pixel
 * data, and draws it with MIDP Graphics. load must run before anything else. Drawing runs from an
 * animation frame through drawParts to drawFrame, which uses a cached Image or decodes pixels into
 * a shared static buffer for drawRGB. The same data serves as a bitmap font: initialize sets
 * spacing and per-glyph bounds, and drawString, drawWrapped and drawMarkup lay out byte strings,
 * expanding '^' codes from static argument slots and switching palettes for highlighted text. The
 * pixel buffer, line table, argument slots and highlight state are static, so every instance
 * shares them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont {
    /**
     * Scratch buffer that decodePixels fills and returns. A frame's width times height must fit in
     * 8192 entries (128x64 fits exactly), and each decode overwrites what the previous one
     * returned.
     */
    private static int[] pixelBuffer;
    /**
     * Header bit set tested throughout: 0x2 and 0x20 give frame positions as bytes or 16-bit
     * values, 0x400 gives 16-bit part offsets, 0x4000 adds a palette byte per part entry,
     * 0x1000000 enables the palette and pixel sections, 0x20000000 selects an embedded image and
     * 0x40000000 adds remap tables.
     */
    int flags;
    private int frameCount;
    /**
     * Source position of each frame inside the embedded image. Allocated only when header bit 0x2
     * is set and read only in embedded-image mode.
     */
    private short[] frameX;
    private short[] frameY;
    /**
     * Frame sizes are stored as signed bytes and always read back with & 0xFF, so they range from
     * 0 to 255 pixels.
     */
    private byte[] frameWidth;
    private byte[] frameHeight;
    /**
     * Number of entries in each part list, read as an unsigned byte.
     */
    byte[] partCounts;
    /**
     * First entry of each part list, counted in entries; multiply by four to get the position in
     * cellInfo.
     */
    private short[] partStart;
    /**
     * Running totals of one per-list byte from the file: entry k+1 holds the sum of the bytes of
     * lists 0..k, and entry 0 is zero.
     */
    private short[] partOffsets;
    /**
     * Four bytes per part list, holding its bounds (left, top, right, bottom) in whole pixels.
     * getCellRight reads byte 2 as a glyph's advance in format 1.
     */
    private byte[] cellData;
    /**
     * Four shorts per part entry: index low byte, x offset, y offset, and a flags byte whose low
     * four bits are a transform, 0x10 marks a nested part list, and 0xC0 supplies bits 8 and 9 of
     * the index.
     */
    private short[] cellInfo;
    /**
     * One palette number per part entry. drawParts applies it only at the top level of a drawing.
     */
    private byte[] partPalettes;
    byte[] animFrameCounts;
    private short[] animFrameStart;
    /**
     * Five bytes per animation frame: index low byte, duration, signed x offset, signed y offset,
     * and a flags byte (low four bits transform, 0xC0 high index bits).
     */
    private byte[] animFrameData;
    /**
     * Each table maps a frame index to a replacement. Every table starts as identity and is then
     * overwritten by the pairs listed in the file.
     */
    private int[][] remapTables;
    /**
     * Table used by drawFrame; a negative value turns remapping off.
     */
    private int remapIndex;
    /**
     * ARGB colours, indexed by palette number and then by colour index.
     */
    int[][] palettes;
    int paletteCount;
    /**
     * Palette that decodePixels and the image lookups use. cacheFrames, cacheFrameImage,
     * drawParts, drawLine and isArgCode all change it, and several of them save and restore it
     * around their work.
     */
    private int activePalette;
    /**
     * Set when any palette entry is not fully opaque. drawFrame passes it to drawRGB.
     */
    boolean hasAlpha;
    /**
     * Selects the decoder in decodePixels. Set from the 16-bit code that follows the palettes.
     */
    private short compression;
    /**
     * Used only by the 25840 scheme: the low indexShift bits of a byte select the colour and the
     * remaining bits give the repeat count.
     */
    private int indexMask;
    private int indexShift;
    private byte[] pixelData;
    /**
     * Start of each frame's encoded bytes within pixelData.
     */
    private int[] frameOffsets;
    /**
     * Indexed by palette and then frame for decoded frames. In embedded-image mode it is indexed
     * [0][palette], and each image holds every frame.
     */
    Image[][] images;
    /**
     * When true, drawFrame turns frames into cached Images on first use and draws them with
     * drawRegion instead of decoding on every call.
     */
    protected boolean cachePixels;
    /**
     * True while drawParts recurses into a nested list, so inner entries keep the palette chosen
     * by the outer entry.
     */
    private boolean drawingNested = false;
    /**
     * Maps a character code to a part-list index (format 1) or a part-entry index; NO_CHAR marks a
     * missing character.
     */
    byte[] charMap;
    private static byte NO_CHAR = -1;
    /**
     * Line table for wrapped text. Entry i is the index just before line i's first byte, and entry
     * i+1 is that line's last byte. With 640 entries it holds up to 639 lines.
     */
    static short[] lineStarts;
    /**
     * Extra pixels added after every glyph. initialize sets it to -2, so glyphs overlap by two
     * pixels.
     */
    private int charSpacing;
    private int lineHeight;
    private int spaceWidth;
    /**
     * Value 1 draws each glyph as a part list through drawParts; any other value draws a single
     * frame through drawFrame.
     */
    int format;
    /**
     * Palette used between '~' and '#' when markup is on. -1 means no highlight palette.
     */
    private static int colorIndex;
    private static boolean highlighting;
    private static boolean markupEnabled;
    static boolean waveEnabled = false;
    /**
     * Sixteen vertical offsets from -2 to 2 that form one wave period.
     */
    private static int[] waveOffsets;
    private static int callCount = 0;
    /**
     * Zero-terminated text of the last number formatted for '^d'.
     */
    private static byte[] digits;
    /**
     * Six integer argument slots. Each '^d' consumes the slot at intArgIndex and advances it.
     */
    private static int[] intArgs;
    /**
     * String argument slots holding archive ids; -1 selects the application version text.
     */
    private static int[] stringArgs;
    private static int intArgIndex;
    private static int strArgIndex;
    /**
     * Version text, read once and then kept.
     */
    private byte[] appVersion = null;

    static {
        pixelBuffer = new int[8192];
        lineStarts = new short[640];
        waveOffsets = new int[] { -2, -2, -2, -1, -1, 0, 1, 1, 2, 2, 2, 1, 1, 0, -1, -1 };
    }

    /**
     * Reads from the start of the array with palette -1. Because the embedded-image loop only
     * creates an image whose palette index equals that argument, this overload never builds an
     * embedded image.
     */
    final void load(final byte[] array, final int n) {
        this.load(array, 0, -1);
    }

    /**
     * Parses sections in a fixed order: header flags, frames, part entries, cell bounds, part
     * lists, animation frames, animations, then either an embedded image or palettes, pixels and
     * remap tables. Every multi-byte value is little-endian. Any exception, such as reading past
     * the end of the array, is swallowed and leaves the object partly filled.
     */
    final void load(final byte[] array, final int offset, final int palette) {
        try {
            // Skips the two bytes at the start of the resource.
            int pos = offset + 1 + 1;
            // Little-endian 32-bit value; for example, bytes 01 00 00 20 give 0x20000001.
            final int flags = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8) + ((array[pos++] & 0xFF) << 16) + ((array[pos++] & 0xFF) << 24);
            this.flags = flags;
            this.frameCount = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
            if (this.frameCount > 0) {
                if ((flags & 0x2) != 0x0) {
                    this.frameX = new short[this.frameCount];
                    this.frameY = new short[this.frameCount];
                }
                this.frameWidth = new byte[this.frameCount];
                this.frameHeight = new byte[this.frameCount];
                for (int i = 0; i < this.frameCount; ++i) {
                    // Each frame record begins with one byte that is not used.
                    ++pos;
                    // Bit 0x20 selects 16-bit positions (4 bytes); otherwise bit 0x2 selects one
                    // byte per coordinate.
                    if ((flags & 0x20) != 0x0) {
                        this.frameX[i] = (short)((array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8));
                        this.frameY[i] = (short)((array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8));
                    }
                    else if ((flags & 0x2) != 0x0) {
                        this.frameX[i] = (short)(array[pos++] & 0xFF);
                        this.frameY[i] = (short)(array[pos++] & 0xFF);
                    }
                    this.frameWidth[i] = array[pos++];
                    this.frameHeight[i] = array[pos++];
                }
            }
            int n4 = 0;
            // Number of part entries. Each one takes four shorts in cellInfo.
            final int partTotal = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
            if ((this.flags & 0x4000) != 0x0) {
                this.partPalettes = new byte[partTotal];
            }
            if (partTotal > 0) {
                this.cellInfo = new short[partTotal << 2];
                int j = 0;
                // With bit 0x400 the offsets are 16-bit and become signed through the short cast;
                // otherwise they are signed bytes. With 0x400 and 0x4000 both set, a record is
                // 1+2+2+1+1 = 7 bytes.
                if ((this.flags & 0x400) != 0x0) {
                    while (j < this.cellInfo.length) {
                        // The index byte is stored sign-extended, so every reader masks it with
                        // 0xFF.
                        this.cellInfo[j++] = array[pos++];
                        this.cellInfo[j++] = (short)((array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8));
                        this.cellInfo[j++] = (short)((array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8));
                        if ((this.flags & 0x4000) != 0x0) {
                            this.partPalettes[n4++] = array[pos++];
                        }
                        this.cellInfo[j++] = array[pos++];
                    }
                }
                else {
                    while (j < this.cellInfo.length) {
                        this.cellInfo[j++] = array[pos++];
                        this.cellInfo[j++] = array[pos++];
                        this.cellInfo[j++] = array[pos++];
                        if ((this.flags & 0x4000) != 0x0) {
                            this.partPalettes[n4++] = array[pos++];
                        }
                        this.cellInfo[j++] = array[pos++];
                    }
                }
            }
            // Count of four-byte bounds records, copied as they are into cellData.
            final int n6 = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
            if (n6 > 0) {
                this.cellData = new byte[n6 << 2];
                System.arraycopy(array, pos, this.cellData, 0, this.cellData.length);
                pos += this.cellData.length;
            }
            // Each part-list record is 5 bytes: count, an unused byte, a 16-bit start entry, and a
            // byte added to the running partOffsets total.
            final int partListCount = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
            if (partListCount > 0) {
                this.partCounts = new byte[partListCount];
                this.partStart = new short[partListCount];
                int n8 = 0;
                this.partOffsets = new short[partListCount + 1];
                this.partOffsets[0] = 0;
                for (int k = 0; k < partListCount; ++k) {
                    this.partCounts[k] = array[pos++];
                    ++pos;
                    this.partStart[k] = (short)((array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8));
                    // The byte is added as a signed value, so bytes above 127 lower the running
                    // total.
                    n8 += array[pos++];
                    this.partOffsets[k + 1] = (short)n8;
                }
            }
            // Animation frames are copied raw, five bytes each.
            final int animFrameTotal = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
            if (animFrameTotal > 0) {
                this.animFrameData = new byte[animFrameTotal * 5];
                System.arraycopy(array, pos, this.animFrameData, 0, this.animFrameData.length);
                pos += this.animFrameData.length;
            }
            // Each animation record is 4 bytes: frame count, an unused byte, and a 16-bit first
            // frame.
            final int animCount = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
            if (animCount > 0) {
                this.animFrameCounts = new byte[animCount];
                this.animFrameStart = new short[animCount];
                for (int l = 0; l < animCount; ++l) {
                    this.animFrameCounts[l] = array[pos++];
                    ++pos;
                    this.animFrameStart[l] = (short)((array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8));
                }
            }
            // Without frames, the file has no image or pixel sections to read.
            if (this.frameCount <= 0) {
                return;
            }
            // Embedded-image mode: one image block with a 16-bit length, then a palette count, a
            // colour count, and two blocks per palette. The blocks are written into the image
            // bytes before it is decoded. Only the palette equal to the argument gets an Image.
            if ((this.flags & 0x20000000) != 0x0) {
                this.images = new Image[1][];
                for (int n12 = 0; n12 < 1; ++n12) {
                    // Masked to 16 bits, so an image block is at most 65535 bytes.
                    final int imageLength = ((array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8) & 0xFFFF);
                    final int imageStart = pos;
                    pos += imageLength;
                    // Keeps the largest palette count seen, because cacheFrames sizes its outer
                    // array from this field.
                    final int paletteCount = array[pos++] & 0xFF;
                    if (paletteCount > this.paletteCount) {
                        this.paletteCount = paletteCount;
                    }
                    this.images[n12] = new Image[paletteCount];
                    int n15 = array[pos++] & 0xFF;
                    // A byte cannot hold 256, so 0 stands for 256 colours.
                    if (n15 == 0) {
                        n15 = 256;
                    }
                    for (int n16 = 0; n16 < paletteCount; ++n16) {
                        final byte[] array2 = new byte[n15 * 3 + 4];
                        System.arraycopy(array, pos, array2, 0, array2.length);
                        final int n17 = pos + array2.length;
                        final byte[] array3 = new byte[n15 + 4];
                        System.arraycopy(array, n17, array3, 0, array3.length);
                        pos = n17 + array3.length;
                        // patch the palette chunks of the embedded image before decoding it
                        System.arraycopy(array2, 0, array, imageStart + 36 + 4 + 1, array2.length);
                        System.arraycopy(array3, 0, array, 36 + 4 + 1 + array2.length + 8 + imageStart, array3.length);
                        if (palette == n16) {
                            this.images[n12][n16] = Image.createImage(array, imageStart, imageLength);
                        }
                    }
                }
                return;
            }
            // Remapping starts off until setRemapIndex chooses a table.
            this.remapIndex = -1;
            // The embedded case has already returned, so this returns exactly when bit 0x1000000
            // is clear. pixelData then stays null and decodePixels returns null.
            if ((this.flags & 0x20000000) == 0x0 && (this.flags & 0x1000000) == 0x0) {
                return;
            }
            // Selects one of the four colour encodings below. An unmatched code leaves every
            // palette entry zero, because new int arrays are zero-filled.
            final short colorFormat = (short)((array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8));
            this.paletteCount = (array[pos++] & 0xFF);
            int colorCount = array[pos++] & 0xFF;
            if (colorCount == 0) {
                colorCount = 256;
            }
            this.palettes = new int[this.paletteCount][];
            for (int n20 = 0; n20 < this.paletteCount; ++n20) {
                this.palettes[n20] = new int[colorCount];
                if (colorFormat == -30584) {
                    // 8888 colours
                    for (int n21 = 0; n21 < colorCount; ++n21) {
                        final int n32 = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8) + ((array[pos++] & 0xFF) << 16) + ((array[pos++] & 0xFF) << 24);
                        // A single entry whose alpha byte is not 0xFF is enough to set hasAlpha.
                        if ((n32 & 0xFF000000) != 0xFF000000) {
                            this.hasAlpha = true;
                        }
                        this.palettes[n20][n21] = n32;
                    }
                }
                else if (colorFormat == 17476) {
                    // 4444 colours
                    for (int n33 = 0; n33 < colorCount; ++n33) {
                        final int n34 = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
                        if ((n34 & 0xF000) != 0xF000) {
                            this.hasAlpha = true;
                        }
                        // Each 4-bit channel is repeated to fill 8 bits; for example, 0xF80C
                        // becomes 0xFF8800CC.
                        this.palettes[n20][n33] = ((n34 & 0xF000) << 16 | (n34 & 0xF000) << 12 | (n34 & 0xF00) << 12 | (n34 & 0xF00) << 8 | (n34 & 0xF0) << 8 | (n34 & 0xF0) << 4 | (n34 & 0xF) << 4 | (n34 & 0xF));
                    }
                }
                else if (colorFormat == 21781) {
                    // 1555 colours
                    for (int n35 = 0; n35 < colorCount; ++n35) {
                        final int n36 = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
                        // The top bit decides between fully opaque and fully transparent; there is
                        // no partial alpha.
                        int n37 = 0xFF000000;
                        if ((n36 & 0x8000) != 0x8000) {
                            n37 = 0;
                            this.hasAlpha = true;
                        }
                        // Each 5-bit channel is shifted left by 3, so the maximum 31 becomes 248
                        // and full white is 0xFFF8F8F8.
                        this.palettes[n20][n35] = (n37 | (n36 & 0x7C00) << 9 | (n36 & 0x3E0) << 6 | (n36 & 0x1F) << 3);
                    }
                }
                else if (colorFormat == 25861) {
                    // 565 colours, magenta is transparent
                    for (int n38 = 0; n38 < colorCount; ++n38) {
                        final int n39 = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
                        int n40 = 0xFF000000;
                        // 63519 is 0xF81F, the only value that becomes transparent. Other colours
                        // expand 5-6-5 bits with shifts, so 0xFFFF becomes 0xFFF8FCF8.
                        if (n39 == 63519) {
                            n40 = 0;
                            this.hasAlpha = true;
                        }
                        this.palettes[n20][n38] = (n40 | (n39 & 0xF800) << 8 | (n39 & 0x7E0) << 5 | (n39 & 0x1F) << 3);
                    }
                }
            }
            this.compression = (short)((array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8));
            // indexShift becomes the number of bits needed for colorCount-1, and indexMask becomes
            // 2^shift - 1. For 16 colours: 15 needs 4 shifts, so the mask is 15 and the shift is
            // 4.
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
            // The first pass follows the length prefixes without moving pos to find each offset
            // and the total size. The second pass copies the frames into one array of that size.
            if (this.frameCount > 0) {
                this.frameOffsets = new int[this.frameCount];
                int n42 = 0;
                int n43 = pos;
                for (int n44 = 0; n44 < this.frameCount; ++n44) {
                    final int n45 = (array[n43++] & 0xFF) + ((array[n43++] & 0xFF) << 8);
                    this.frameOffsets[n44] = n42;
                    n43 += n45;
                    n42 += n45;
                }
                this.pixelData = new byte[n42];
                for (int n46 = 0; n46 < this.frameCount; ++n46) {
                    final int n47 = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
                    System.arraycopy(array, pos, this.pixelData, this.frameOffsets[n46], n47);
                    pos += n47;
                }
            }
            // Each table is a byte length followed by length/4 pairs of 16-bit (from, to) frame
            // indexes.
            if ((this.flags & 0x40000000) != 0x0) {
                final int remapCount = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
                this.remapTables = new int[remapCount][];
                for (int n49 = 0; n49 < remapCount; ++n49) {
                    this.remapTables[n49] = new int[this.frameCount];
                    for (int n50 = 0; n50 < this.frameCount; ++n50) {
                        this.remapTables[n49][n50] = n50;
                    }
                    // Each pair is four bytes, so the byte length is divided by 4.
                    final int n51 = ((array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8)) / 4;
                    for (int n52 = 0; n52 < n51; ++n52) {
                        final int n53 = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
                        final int n54 = (array[pos++] & 0xFF) + ((array[pos++] & 0xFF) << 8);
                        this.remapTables[n49][n53] = n54;
                    }
                }
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Afterwards decodePixels returns null, so only frames already cached as Images can still be
     * drawn.
     */
    final void clearPixelData() {
        this.pixelData = null;
        this.frameOffsets = null;
    }

    /**
     * Turns frames first..last into RGB Images for one palette; last -1 means through the final
     * frame. activePalette is switched to that palette because decodePixels reads it, and restored
     * afterwards. Does nothing in embedded-image mode or when there are no frames.
     */
    final void cacheFrames(final int palette, final int first, int last, final int n4) {
        if ((this.flags & 0x20000000) != 0x0) {
            return;
        }
        if (this.frameCount == 0) {
            return;
        }
        if (last == -1) {
            last = this.frameCount - 1;
        }
        if (this.images == null) {
            // The outer array has paletteCount slots, so palette must be below paletteCount.
            this.images = new Image[this.paletteCount][];
        }
        if (this.images[palette] == null) {
            this.images[palette] = new Image[this.frameCount];
        }
        final int activePalette = this.activePalette;
        this.activePalette = palette;
        for (int i = first; i <= last; ++i) {
            final int width = this.frameWidth[i] & 0xFF;
            final int height = this.frameHeight[i] & 0xFF;
            if (width > 0 && height > 0) {
                final int[] decodePixels;
                if ((decodePixels = this.decodePixels(i, 0)) != null) {
                    boolean hasAlpha = false;
                    final int pixelCount = width * height;
                    // Stops at the first non-opaque pixel; the image is marked as having alpha
                    // only when one exists.
                    for (int j = 0; j < pixelCount; ++j) {
                        if ((decodePixels[j] & 0xFF000000) != 0xFF000000) {
                            hasAlpha = true;
                            break;
                        }
                    }
                    // The RGB array passed here is the shared pixelBuffer.
                    this.images[palette][i] = Image.createRGBImage(decodePixels, width, height, hasAlpha);
                }
            }
        }
        this.activePalette = activePalette;
    }

    /**
     * Drops every cached image, including the outer array.
     */
    public final void reset() {
        this.clearImages(0, -1);
    }

    /**
     * Clears the entries from first onward in every palette. When first is 0, the per-palette
     * arrays and the images field are dropped too, so the next caching call allocates them again.
     */
    public final void clearImages(final int first, final int n2) {
        final boolean all = first == 0;
        if (this.images != null) {
            for (int i = 0; i < this.images.length; ++i) {
                if (this.images[i] != null) {
                    for (int length = this.images[i].length, j = first; j < length; ++j) {
                        this.images[i][j] = null;
                    }
                    if (all) {
                        this.images[i] = null;
                    }
                }
            }
            if (all) {
                this.images = null;
            }
        }
    }

    final void setRemapIndex(final int index) {
        this.remapIndex = index;
    }

    final int getRemapIndex() {
        return this.remapIndex;
    }

    /**
     * Byte 1 of the five-byte animation frame record, read unsigned (0 to 255).
     */
    final int getFrameDuration(int anim, final int frame) {
        return this.animFrameData[(this.animFrameStart[anim] + frame) * 5 + 1] & 0xFF;
    }

    /**
     * Adds up the durations of every frame of the animation; an animation with no frames gives 0.
     */
    final int sumFrameDurations(final int anim) {
        int total = 0;
        for (int partCount = this.getAnimFrameCount(anim), i = 0; i < partCount; ++i) {
            total += this.getFrameDuration(anim, i);
        }
        return total;
    }

    final int getAnimFrameCount(final int anim) {
        return this.animFrameCounts[anim] & 0xFF;
    }

    /**
     * Adds up the same per-frame durations as sumFrameDurations.
     */
    final int getAnimDuration(final int anim) {
        final int partCount = this.getAnimFrameCount(anim);
        int total = 0;
        for (int i = 0; i < partCount; ++i) {
            total += this.getFrameDuration(anim, i);
        }
        return total;
    }

    private int getFrameWidth(final int frame) {
        return this.frameWidth[frame] & 0xFF;
    }

    /**
     * Byte 2 of the list's bounds record, its right edge in pixels, which serves as the glyph
     * advance in format 1.
     */
    private int getCellRight(final int index) {
        return this.cellData[(index << 2) + 2] & 0xFF;
    }

    /**
     * Reads one animation frame record and signs its offsets by the caller's flip bits. It
     * combines the record's transform with the caller's flags through XOR, then gets the box from
     * computeBounds with the origin at 0.
     */
    final void computeAnimFrameBounds(final int[] bounds, final int anim, int frame, final int n3, final int n4, final int flags, final int n6, final int n7) {
        frame = (this.animFrameStart[anim] + frame) * 5;
        // The index has 10 bits: byte 0 is the low part and bits 6-7 of byte 4 become bits 8-9.
        // For example, 0x05 with 0x40 gives 0x105 = 261.
        final int index = (this.animFrameData[frame] & 0xFF) | (this.animFrameData[frame + 4] & 0xC0) << 2;
        int offsetX;
        if ((flags & 0x1) != 0x0) {
            offsetX = this.animFrameData[frame + 2];
        }
        else {
            offsetX = -this.animFrameData[frame + 2];
        }
        int offsetY;
        if ((flags & 0x2) != 0x0) {
            offsetY = this.animFrameData[frame + 3];
        }
        else {
            offsetY = -this.animFrameData[frame + 3];
        }
        this.computeBounds(bounds, index, 0, 0, (this.animFrameData[frame + 4] & 0xF) ^ flags, offsetX, offsetY);
    }

    /**
     * Results are in 8.8 fixed point (pixels shifted left by 8). The method tracks the smallest
     * left and top and the largest right and bottom over all entries, recursing into nested lists,
     * and then moves the box so that offsetX and offsetY, flipped by flags, form the origin.
     * bounds serves as both scratch space and the result.
     */
    final void computeBounds(final int[] bounds, final int index, final int x, final int y, int flags, final int offsetX, final int offsetY) {
        // 65280 is 255 << 8, the largest frame size in fixed point, so the first entry always
        // replaces these starting values.
        int left = 65280;
        int top = 65280;
        int partX = 0;
        int partY = 0;
        int right = -65280;
        int bottom = -65280;
        final int partCount = this.partCounts[index] & 0xFF;
        for (int j = 0; j < partCount; ++j) {
            // Addition binds tighter than the shift, so this is (start + j) * 4, the entry's
            // position in cellInfo.
            final int n13 = this.partStart[index] + j << 2;
            final int partFlags = this.cellInfo[n13 + 3] & 0xFF;
            final int frame = (this.cellInfo[n13] & 0xFF) | (partFlags & 0xC0) << 2;
            // Offsets are converted to 8.8 fixed point to match the recursive results.
            partX = (this.cellInfo[n13 + 1] << 8);
            partY = (this.cellInfo[n13 + 2] << 8);
            if ((partFlags & 0x10) != 0x0) {
                // The recursive call overwrites bounds with the nested list's box around its own
                // origin. The box is then shifted by this entry's offset.
                this.computeBounds(bounds, frame, 0, 0, flags ^ (partFlags & 0xF), offsetX, offsetY);
                bounds[0] += x + partX;
                bounds[1] += y + partY;
                bounds[2] += x + partX;
                bounds[3] += y + partY;
            }
            else {
                final int n19 = y + partY;
                final int n20 = x + partX;
                bounds[0] = n20;
                bounds[1] = n19;
                // For a plain frame, the box is its width and height in fixed point from the
                // entry's offset.
                bounds[2] = n20 + ((this.frameWidth[frame] & 0xFF) << 8);
                bounds[3] = n19 + ((this.frameHeight[frame] & 0xFF) << 8);
            }
            if (bounds[0] < left) {
                left = bounds[0];
            }
            if (bounds[1] < top) {
                top = bounds[1];
            }
            if (bounds[2] > right) {
                right = bounds[2];
            }
            if (bounds[3] > bottom) {
                bottom = bounds[3];
            }
        }
        final int width = right - left;
        final int height = bottom - top;
        final int n22 = offsetX << 8;
        final int n23 = offsetY << 8;
        int n24;
        // With a horizontal flip the origin is measured from the right edge. For left 0, width
        // 16<<8 and offsetX 0, the result is n24 = 4096, so bounds[0] = x - 4096; without the
        // flip, bounds[0] = x + left.
        if ((flags & 0x1) != 0x0) {
            n24 = n22 + (left + width);
        }
        else {
            n24 = n22 - left;
        }
        int n25;
        if ((flags & 0x2) != 0x0) {
            n25 = n23 + (top + height);
        }
        else {
            n25 = n23 - top;
        }
        // bounds ends as left, top, right, bottom in 8.8 fixed point.
        bounds[0] = x - n24;
        bounds[1] = y - n25;
        bounds[2] = bounds[0] + width;
        bounds[3] = bounds[1] + height;
    }

    /**
     * Draws one frame of an animation. Unless caller flag 0x20 is set, the offsets come from the
     * record, signed by the flip bits; with 0x20 the caller's offsets are used as given. The list
     * is drawn at x and y minus those offsets.
     */
    final void drawAnimFrame(final Graphics graphics, final int anim, int frame, final int x, final int y, final int flags, int offsetX, int offsetY) {
        frame = (this.animFrameStart[anim] + frame) * 5;
        final int index = (this.animFrameData[frame] & 0xFF) | (this.animFrameData[frame + 4] & 0xC0) << 2;
        if ((flags & 0x20) == 0x0) {
            if ((flags & 0x1) != 0x0) {
                offsetX = this.animFrameData[frame + 2];
            }
            else {
                offsetX = -this.animFrameData[frame + 2];
            }
            if ((flags & 0x2) != 0x0) {
                offsetY = this.animFrameData[frame + 3];
            }
            else {
                offsetY = -this.animFrameData[frame + 3];
            }
        }
        this.drawParts(graphics, index, x - offsetX, y - offsetY, flags ^ (this.animFrameData[frame + 4] & 0xF), offsetX, offsetY);
    }

    /**
     * Draws every entry of a part list. Positions move by the entry offset, or against it on the
     * flipped axis. Nested lists recurse with the XOR of both transforms; plain frames go to
     * drawFrame.
     */
    final void drawParts(final Graphics graphics, final int index, final int x, final int y, final int flags, final int offsetX, final int offsetY) {
        final int partCount = this.partCounts[index] & 0xFF;
        for (int i = 0; i < partCount; ++i) {
            int part = this.partStart[index] + i << 2;
            // Per-entry palettes apply only at the top level; everything inside a nested list
            // keeps the palette of the entry that contains it.
            if ((this.flags & 0x4000) != 0x0 && !this.drawingNested) {
                this.activePalette = this.partPalettes[this.partStart[index] + i];
            }
            final int partFlags = this.cellInfo[part + 3] & 0xFF;
            final int frame = (this.cellInfo[part] & 0xFF) | (partFlags & 0xC0) << 2;
            // Flag 0x20 takes each entry's offsets from part list 0, so list 0 must have at least
            // as many entries as this list.
            if ((flags & 0x20) != 0x0) {
                // offsets are taken from the first part list
                part = this.partStart[0] + i << 2;
            }
            int drawX;
            if ((flags & 0x1) != 0x0) {
                drawX = x - this.cellInfo[part + 1];
            }
            else {
                drawX = x + this.cellInfo[part + 1];
            }
            int drawY;
            if ((flags & 0x2) != 0x0) {
                drawY = y - this.cellInfo[part + 2];
            }
            else {
                drawY = y + this.cellInfo[part + 2];
            }
            if ((partFlags & 0x10) != 0x0) {
                if (this.drawingNested) {
                    this.drawParts(graphics, frame, drawX, drawY, flags ^ (partFlags & 0xF), offsetX, offsetY);
                }
                else {
                    // The flag is set only around the outermost recursive call and cleared after
                    // it, so every deeper level sees it as true.
                    this.drawingNested = true;
                    this.drawParts(graphics, frame, drawX, drawY, flags ^ (partFlags & 0xF), offsetX, offsetY);
                    this.drawingNested = false;
                }
            }
            else {
                // A flipped frame is moved back by its size so it covers the mirrored area. For
                // example, width 10 at offset 3 starts at x-13 and ends at x-3.
                if ((flags & 0x1) != 0x0) {
                    drawX -= (this.frameWidth[frame] & 0xFF);
                }
                if ((flags & 0x2) != 0x0) {
                    drawY -= (this.frameHeight[frame] & 0xFF);
                }
                this.drawFrame(graphics, frame, drawX, drawY, flags ^ (partFlags & 0xF));
            }
        }
    }

    /**
     * Applies any remap, skips zero-size frames, and then picks an image source: the embedded
     * sheet for the active palette, a cached frame image, or neither. With neither, it either
     * caches the frame or decodes it and draws the pixels directly with drawRGB.
     */
    final void drawFrame(final Graphics graphics, int frame, int x, int y, final int flags) {
        // Remapping happens only when the file has tables and a table is selected (index 0 or
        // above).
        if ((this.flags & 0x40000000) != 0x0 && this.remapIndex >= 0) {
            frame = this.remapTables[this.remapIndex][frame];
        }
        int width = this.frameWidth[frame] & 0xFF;
        int height = this.frameHeight[frame] & 0xFF;
        if (width <= 0 || height <= 0) {
            return;
        }
        Image image = null;
        if ((this.flags & 0x20000000) != 0x0) {
            image = this.images[0][this.activePalette];
        }
        else if (this.images != null && this.images[this.activePalette] != null) {
            image = this.images[this.activePalette][frame];
        }
        if (image == null) {
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            // A frame entirely outside the clip is skipped before any decoding.
            if (x + width < clipX || y + height < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight) {
                return;
            }
            if (this.cachePixels) {
                this.cacheFrames(this.activePalette, frame, frame, -1);
                image = this.images[this.activePalette][frame];
            }
            else {
                // decodePixels applies the flips itself, so drawRGB needs no transform.
                final int[] decodePixels = this.decodePixels(frame, flags);
                if (decodePixels == null) {
                    return;
                }
                if (width + x > 0 && height + y > 0) {
                    if (x > clipX + clipWidth || y > clipY + clipHeight) {
                        return;
                    }
                    int offset = 0;
                    final int scanLength = width;
                    // Rows above 0 are skipped by starting offset rows into the buffer. For
                    // example, y = -3 and width 20 give offset 60 and three fewer rows. scanLength
                    // keeps the full width, so the remaining rows stay aligned.
                    if (y < 0) {
                        offset = 0 - y * width;
                        height += y;
                        y = 0;
                    }
                    // Columns left of 0 are skipped by moving the start by -x within each row.
                    if (x < 0) {
                        offset -= x;
                        width += x;
                        x = 0;
                    }
                    // Left and top are cut at 0, right and bottom at the clip edge. MIDP Graphics
                    // also clips drawRGB output.
                    if (y + height > clipY + clipHeight) {
                        height = clipY + clipHeight - y;
                    }
                    if (x + width > clipX + clipWidth) {
                        width = clipX + clipWidth - x;
                    }
                    graphics.drawRGB(decodePixels, offset, scanLength, x, y, width, height, this.hasAlpha);
                    return;
                }
                return;
            }
        }
        // Only the embedded sheet needs a source position, because there every frame shares one
        // image.
        short srcX = 0;
        short srcY = 0;
        if ((this.flags & 0x20000000) != 0x0) {
            srcX = this.frameX[frame];
            srcY = this.frameY[frame];
        }
        else {
            width = (this.frameWidth[frame] & 0xFF);
            height = (this.frameHeight[frame] & 0xFF);
        }
        // Both flip bits give a 180° rotation, horizontal only gives a mirror, and vertical only
        // gives a mirror plus 180°, which equals a vertical flip.
        if ((flags & 0x1) != 0x0) {
            if ((flags & 0x2) != 0x0) {
                graphics.drawRegion(image, srcX, srcY, width, height, javax.microedition.lcdui.game.Sprite.TRANS_ROT180, x, y, 0);
            }
            else {
                graphics.drawRegion(image, srcX, srcY, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, 0);
            }
        }
        else if ((flags & 0x2) != 0x0) {
            graphics.drawRegion(image, srcX, srcY, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, x, y, 0);
        }
        else {
            graphics.drawRegion(image, srcX, srcY, width, height, javax.microedition.lcdui.game.Sprite.TRANS_NONE, x, y, 0);
        }
    }

    /**
     * Expands one frame into pixelBuffer in the active palette, then applies flags bits 0x1 and
     * 0x2 as horizontal and vertical flips. Returns null when the pixel data has been cleared or
     * the palette slot is empty.
     */
    private int[] decodePixels(final int frame, final int flags) {
        if (this.pixelData == null || this.frameOffsets == null) {
            return null;
        }
        final int width = this.frameWidth[frame] & 0xFF;
        final int height = this.frameHeight[frame] & 0xFF;
        final int[] array = BitmapFont.pixelBuffer;
        final int[] array2;
        if ((array2 = this.palettes[this.activePalette]) == null) {
            return null;
        }
        final byte[] pixelData = this.pixelData;
        int n5 = this.frameOffsets[frame];
        int n6 = 0;
        final int pixelCount = width * height;
        // For example, with shift 4 and mask 15, byte 0x32 writes colour 2 four times (3 + 1).
        if (this.compression == 25840) {
            // low bits select the colour, high bits hold the repeat count minus one
            while (n6 < pixelCount) {
                final int n8 = pixelData[n5++] & 0xFF;
                final int n9 = array2[n8 & this.indexMask];
                for (int i = n8 >> this.indexShift; i >= 0; --i) {
                    array[n6++] = n9;
                }
            }
        }
        else if (this.compression == 10225) {
            // values above 127 start a run of one colour
            while (n6 < pixelCount) {
                // For example, 0x85 followed by 0x07 writes colour 7 five times, and a single 0x12
                // writes one pixel of colour 18. 0x80 followed by a colour byte writes nothing.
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
            while (n6 < pixelCount) {
                // For example, 0x83 followed by three colour bytes writes three pixels, and 0x04
                // 0x09 writes colour 9 four times.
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
            // Two 4-bit colour indexes per byte, high nibble first.
            while (n6 < pixelCount) {
                array[n6++] = array2[pixelData[n5] >> 4 & 0xF];
                array[n6++] = array2[pixelData[n5] & 0xF];
                ++n5;
            }
        }
        else if (this.compression == 1024) {
            // Four 2-bit indexes per byte, highest bits first.
            while (n6 < pixelCount) {
                array[n6++] = array2[pixelData[n5] >> 6 & 3];
                array[n6++] = array2[pixelData[n5] >> 4 & 3];
                array[n6++] = array2[pixelData[n5] >> 2 & 3];
                array[n6++] = array2[pixelData[n5] & 3];
                ++n5;
            }
        }
        else if (this.compression == 512) {
            // Eight 1-bit indexes per byte, most significant bit first.
            while (n6 < pixelCount) {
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
            // One byte per pixel, used as a colour index directly.
            while (n6 < pixelCount) {
                array[n6++] = array2[pixelData[n5++] & 0xFF];
            }
        }
        // Swaps column i with column r in every row, moving inward from both sides. For width 5 it
        // swaps (0,4) and (1,3) and leaves column 2 in place.
        if ((flags & 0x1) != 0x0) {
            int r = width - 1;
            int i = 0;
            while (i < r) {
                int r2 = 0;
                while (r2 < pixelCount) {
                    final int n10 = array[r2 + i];
                    array[r2 + i] = array[r2 + r];
                    array[r2 + r] = n10;
                    r2 += width;
                }
                ++i;
                --r;
            }
        }
        if ((flags & 0x2) != 0x0) {
            // r starts at the first pixel of the bottom row; top and bottom rows are swapped until
            // the two indexes meet.
            int r = (height - 1) * width;
            int r2 = 0;
            while (r2 < r) {
                for (int i = 0; i < width; ++i) {
                    final int n11 = array[r2 + i];
                    array[r2 + i] = array[r + i];
                    array[r + i] = n11;
                }
                r2 += width;
                r -= width;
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

    /**
     * Walks a part list and its nested lists recursively, caching an Image for each plain frame in
     * the given palette. Nothing is done in embedded-image mode.
     */
    final void cachePartImages(final int palette, final int index) {
        if ((this.flags & 0x20000000) != 0x0) {
            return;
        }
        for (int partCount = this.partCounts[index] & 0xFF, i = 0; i < partCount; ++i) {
            final int n4 = this.partStart[index] + i << 2;
            final int frame = this.cellInfo[n4] & 0xFF;
            if ((this.cellInfo[n4 + 3] & 0xFF & 0x10) != 0x0) {
                this.cachePartImages(palette, frame);
            }
            else {
                this.cacheFrameImage(palette, frame);
            }
        }
    }

    // builds the image of one frame in the given palette unless it is already cached
    private void cacheFrameImage(final int palette, final int frame) {
        if ((this.flags & 0x20000000) != 0x0 || this.frameCount == 0) {
            return;
        }
        if (this.images == null) {
            this.images = new Image[this.paletteCount][];
        }
        if (this.images[palette] == null) {
            this.images[palette] = new Image[this.frameCount];
        }
        if (this.images[palette][frame] == null) {
            final int width = this.frameWidth[frame] & 0xFF;
            final int height = this.frameHeight[frame] & 0xFF;
            if (width > 0 && height > 0) {
                // decodePixels reads activePalette, so it is switched only for the decode and
                // restored before the image is built.
                final int activePalette = this.activePalette;
                this.activePalette = palette;
                final int[] decodePixels = this.decodePixels(frame, 0);
                this.activePalette = activePalette;
                if (decodePixels != null) {
                    boolean hasAlpha = false;
                    final int pixelCount = width * height;
                    for (int i = 0; i < pixelCount; ++i) {
                        if ((decodePixels[i] & 0xFF000000) != 0xFF000000) {
                            hasAlpha = true;
                            break;
                        }
                    }
                    this.images[palette][frame] = Image.createRGBImage(decodePixels, width, height, hasAlpha);
                }
            }
        }
    }

    /**
     * Caches, in palette 0, the part images of every frame of animation 4. The parameters are not
     * used as inputs; n is reused as scratch.
     */
    final void preloadCells(int n, final int n2) {
        if ((this.flags & 0x20000000) != 0x0) {
            return;
        }
        final int partCount = this.getAnimFrameCount(4);
        for (int i = 0; i < partCount; ++i) {
            final int n3 = (this.animFrameStart[4] + i) * 5;
            n = ((this.animFrameData[n3] & 0xFF) | (this.animFrameData[n3 + 4] & 0xC0) << 2);
            this.cachePartImages(0, n);
        }
    }

    final int getLineHeight() {
        return this.lineHeight;
    }

    /**
     * Sets the glyph spacing to -1 regardless of the argument.
     */
    final void resetSpacing(final int n) {
        this.charSpacing = -1;
    }

    final void setLineHeight(final int lineHeight) {
        this.lineHeight = lineHeight;
    }

    /**
     * Must run after load and after charMap and format are set. It sets spacing to -2 and line
     * height to frame 0's height, and allocates new static argument buffers, which discards any
     * arguments set earlier. In format 1 without stored bounds it builds them with computeBounds,
     * then takes the space width from the glyph for ' '.
     */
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
                    // Shifting right by 8 turns fixed point into whole pixels. The byte cast wraps
                    // values outside -128..127, and getCellRight then reads them unsigned.
                    this.cellData[n++] = (byte)(array[j] >> 8);
                }
            }
        }
        if (this.format == 1) {
            this.spaceWidth = this.getCellRight(this.mapChar(32));
        }
        else {
            this.spaceWidth = this.getFrameWidth(this.lookupGlyphIndex(32));
        }
        resetHighlight();
        BitmapFont.markupEnabled = false;
    }

    /**
     * Length up to the first zero when the array ends in zero; otherwise the whole array. For
     * example, {'A','B',0,0} and {'A','B'} both give 2, and an empty array gives 0.
     */
    static int byteLength(final byte[] text) {
        if (text.length == 0) {
            return 0;
        }
        int length = text.length;
        if (text[length - 1] == 0) {
            length = 0;
            while (length < text.length && text[length] != 0) {
                ++length;
            }
        }
        return length;
    }

    /**
     * Masks negative bytes to 128..255. Codes beyond charMap and unmapped codes fall back to ' '.
     * If the mapped entry is a nested list, the list's first entry is used, and that entry's frame
     * index is returned.
     */
    private int lookupGlyphIndex(int ch) {
        if (ch < 0) {
            ch &= 0xFF;
        }
        if (ch < 0 || ch >= this.charMap.length) {
            ch = 32;
        }
        if (this.charMap[ch] == BitmapFont.NO_CHAR) {
            ch = 32;
        }
        ch = (this.charMap[ch] & 0xFF);
        int index = ch;
        // Bit 0x10 in the entry's flags byte marks a nested list, whose first entry then supplies
        // the frame.
        if ((this.cellInfo[(ch << 2) + 3] & 0x10) != 0x0) {
            index = this.partStart[this.cellInfo[ch << 2] & 0xFF];
        }
        ch = (this.cellInfo[index << 2] & 0xFF);
        return ch;
    }

    /**
     * Same fallback to ' ' as lookupGlyphIndex, but returns the charMap value itself, which is a
     * part-list index in format 1.
     */
    private int mapChar(int ch) {
        if (ch < 0) {
            ch &= 0xFF;
        }
        if (ch < 0 || ch >= this.charMap.length) {
            ch = 32;
        }
        if (this.charMap[ch] == BitmapFont.NO_CHAR) {
            ch = 32;
        }
        ch = (this.charMap[ch] & 0xFF);
        return ch;
    }

    /**
     * A space uses spaceWidth. Line feed, '~', '#' and '^' are control bytes in drawLine and have
     * no width. Other bytes use the list's right edge in format 1 or the frame width otherwise.
     */
    private int getCharAdvance(final int ch) {
        if (ch == 32) {
            return this.spaceWidth;
        }
        if (ch == 10 || ch == 126 || ch == 35) {
            return 0;
        }
        if (ch == 94) {
            return 0;
        }
        if (this.format == 1) {
            final int mapChar;
            if ((mapChar = this.mapChar(ch)) == BitmapFont.NO_CHAR) {
                return 0;
            }
            return this.getCellRight(mapChar);
        }
        else {
            final int lookupGlyphIndex;
            if ((lookupGlyphIndex = this.lookupGlyphIndex(ch)) == BitmapFont.NO_CHAR) {
                return 0;
            }
            return this.getFrameWidth(lookupGlyphIndex);
        }
    }

    /**
     * The height of frame 0 serves as the font's base height for vertical anchoring and the
     * default line height.
     */
    final int getBaseHeight() {
        return this.frameHeight[0] & 0xFF;
    }

    /**
     * Adds advance plus charSpacing for each byte that has a width, then subtracts one charSpacing
     * at the end. For example, widths 6 and 7 with spacing -2 give (4+5) - (-2) = 11. Argument
     * slots and the palette are saved and restored, because expanding '^' codes uses them up and
     * changes them.
     */
    private int measureText(final byte[] text, final int start, final int length) {
        int width = 0;
        final int end = start + length;
        final int strArgIndex = BitmapFont.strArgIndex;
        final int intArgIndex = BitmapFont.intArgIndex;
        final int activePalette = this.activePalette;
        int i = start;
        while (i < end) {
            final byte b = text[i++];
            // A space that is the last byte of the range adds no width.
            if (b == 32 && (i == end || i == start)) {
                continue;
            }
            int charAdvance;
            if ((charAdvance = this.getCharAdvance(b)) > 0) {
                width += charAdvance + this.charSpacing;
            }
            if (b != 94) {
                continue;
            }
            final byte b2 = text[i++];
            // isArgCode switches the palette for digit codes and reports them as non-arguments, so
            // they add no width.
            if (!this.isArgCode(b2)) {
                continue;
            }
            // The argument's expanded text is measured recursively, which advances the argument
            // slot indexes; the caller restores them afterwards.
            width += this.measureText(this.resolveArg(b2));
        }
        BitmapFont.strArgIndex = strArgIndex;
        BitmapFont.intArgIndex = intArgIndex;
        this.activePalette = activePalette;
        return width - this.charSpacing;
    }

    final int measureText(final byte[] text) {
        return this.measureText(text, 0, byteLength(text));
    }

    /**
     * Turns highlighting off and clears the highlight palette.
     */
    static void resetHighlight() {
        BitmapFont.highlighting = false;
        BitmapFont.colorIndex = -1;
    }

    /**
     * Draws bytes start..start+length-1 and returns the horizontal distance advanced. A '^'
     * followed by a digit switches the palette for the rest of the text and is not restored. Other
     * '^' codes draw their expanded text. With markup on, '~' and '#' start and end highlighting.
     */
    private int drawLine(final Graphics graphics, final byte[] text, int x, int y, final int anchor, int start, final int length) {
        final int end = start + length;
        final int startX = x;
        int activePalette = -1;
        // For example, a measured width of 50 moves x left by 50 for RIGHT and by 25 for HCENTER.
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0x0) {
            final int measureText = this.measureText(text, start, length);
            if ((anchor & Graphics.RIGHT) != 0x0) {
                x -= measureText;
            }
            else {
                x -= measureText >> 1;
            }
        }
        if ((anchor & (Graphics.VCENTER | Graphics.BOTTOM)) != 0x0) {
            final int baseHeight = this.getBaseHeight();
            if ((anchor & Graphics.BOTTOM) != 0x0) {
                y -= baseHeight;
            }
            else {
                y -= baseHeight >> 1;
            }
        }
        for (; start < end; ++start) {
            byte b;
            if ((b = text[start]) == 94) {
                ++start;
                final byte b2 = text[start];
                if (!this.isArgCode(b2)) {
                    continue;
                }
                // The expansion is drawn top-left at the current x. Its returned width moves x
                // forward, so following characters come after it.
                x += this.drawString(graphics, this.resolveArg(b2), x, y, Graphics.TOP | Graphics.LEFT);
            }
            else if (b == 126) {
                if (!BitmapFont.markupEnabled) {
                    continue;
                }
                if (BitmapFont.colorIndex < 0) {
                    continue;
                }
                // '~' starts highlighting only when markup is on and a highlight palette is set.
                BitmapFont.highlighting = true;
            }
            else if (b == 35) {
                if (!BitmapFont.markupEnabled) {
                    continue;
                }
                BitmapFont.highlighting = false;
            }
            else if (b == 32) {
                x += this.spaceWidth + this.charSpacing;
            }
            else {
                if (BitmapFont.markupEnabled && BitmapFont.highlighting && BitmapFont.colorIndex >= 0) {
                    // The palette is switched to the highlight palette for this glyph only and
                    // restored below.
                    activePalette = this.activePalette;
                    this.activePalette = BitmapFont.colorIndex;
                }
                int charAdvance;
                if ((charAdvance = this.getCharAdvance(b)) > 0) {
                    // The offset index is (screenTicks + byte position) mod 16, so neighbouring
                    // glyphs sit one step apart. For example, ticks 3 at position 2 use index 5,
                    // giving 0.
                    final int waveY = BitmapFont.waveEnabled ? BitmapFont.waveOffsets[(Game.screenTicks + start) % BitmapFont.waveOffsets.length] : 0;
                    // Only vertical position is tested here; drawFrame handles horizontal clipping
                    // for glyphs it draws directly.
                    if (y + this.lineHeight + waveY >= 0 && y - this.lineHeight + waveY <= 220 && y + this.lineHeight + waveY >= graphics.getClipY() && y - this.lineHeight + waveY <= graphics.getClipY() + graphics.getClipHeight()) {
                        if (this.format == 1) {
                            this.drawParts(graphics, this.mapChar(b), x, y + waveY, 0, 0, 0);
                        }
                        else {
                            this.drawFrame(graphics, this.lookupGlyphIndex(b), x, y + waveY, 0);
                        }
                    }
                    x += charAdvance + this.charSpacing;
                }
                // The same three conditions that saved the palette are checked here, so each save
                // is paired with a restore.
                if (!BitmapFont.markupEnabled || !BitmapFont.highlighting || BitmapFont.colorIndex < 0) {
                    continue;
                }
                this.activePalette = activePalette;
            }
        }
        return x - startX;
    }

    /**
     * Draws the whole string as one line and returns its width.
     */
    final int drawString(final Graphics graphics, final byte[] text, final int x, final int y, final int anchor) {
        return this.drawLine(graphics, text, x, y, anchor, 0, byteLength(text));
    }

    /**
     * Bit 0x1000000 in anchor wraps to width through wrapText; otherwise lines break only at line
     * feeds. Lines firstLine up to firstLine+lineCount are drawn, or up to the last line when
     * lineCount is 0 or less. Returns the number of lines drawn.
     */
    final int drawWrapped(final Graphics graphics, final byte[] text, final int x, int y, final int anchor, final int width, int firstLine, int lineCount) {
        final int byteLength = byteLength(text);
        int lineTotal;
        if ((anchor & 0x1000000) != 0x0) {
            lineTotal = this.wrapText(text, 0, byteLength - 1, width, BitmapFont.lineStarts);
        }
        else {
            // split only at line feeds
            final short[] lineStarts = BitmapFont.lineStarts;
            // For "AB\nCD" (length 5) the table becomes -1, 2, 4 with two lines: the first covers
            // indexes 0..2 and the second 3..4. The line feed is drawn as a zero-width byte.
            final int n10 = byteLength - 1;
            int n11 = 0;
            lineStarts[0] = -1;
            for (int n12 = 0; n12 < n10; ++n12) {
                if (text[n12] == 10) {
                    lineStarts[++n11] = (short)n12;
                }
            }
            lineStarts[++n11] = (short)n10;
            lineTotal = n11;
        }
        lineCount = ((lineCount <= 0) ? lineTotal : (firstLine + lineCount));
        final int drawnLines = lineCount - firstLine;
        if ((anchor & Graphics.BOTTOM) != 0x0) {
            y -= this.lineHeight * drawnLines;
        }
        else if ((anchor & Graphics.VCENTER) != 0x0 && drawnLines > 1) {
            // With line height 12, base 10 and 3 lines, y moves up by 17 and then down by 5. Each
            // line is then centred again by 5, so the block spans from y-17 to y+17.
            y = y - (this.lineHeight * (drawnLines - 1) + this.getBaseHeight() >> 1);
            y += this.getBaseHeight() >> 1;
        }
        for (int i = firstLine; i < lineCount; ++i) {
            // A line starts one byte after the previous line's break entry, and its length runs up
            // to the next entry.
            this.drawLine(graphics, text, x, y, anchor, BitmapFont.lineStarts[i] + 1, BitmapFont.lineStarts[i + 1] - BitmapFont.lineStarts[i]);
            y += this.lineHeight;
        }
        return drawnLines;
    }

    /**
     * Enables '~' and '#' handling for this call only. A highlightPalette of 0 or more becomes the
     * highlight palette and stays set until resetHighlight.
     */
    final int drawMarkup(final Graphics graphics, final byte[] text, final int x, final int y, final int anchor, final int width, final int firstLine, final int lineCount, final int highlightPalette) {
        BitmapFont.markupEnabled = true;
        if (highlightPalette >= 0) {
            BitmapFont.colorIndex = highlightPalette;
        }
        final int lines = this.drawWrapped(graphics, text, x, y, anchor, width, firstLine, lineCount);
        BitmapFont.markupEnabled = false;
        return lines;
    }

    /**
     * Fills starts as drawWrapped expects: entry 0 is -1, each break records the index of the
     * space or line feed that ends a line, and the last entry is end. A line wider than width can
     * only break at a space seen earlier, so a single long word stays on one line. Argument slots
     * and the palette are restored after measuring.
     */
    final int wrapText(final byte[] text, final int n, final int end, final int width, final short[] starts) {
        int lineCount = 0;
        starts[0] = -1;
        int lineWidth = 0;
        int wordWidth = 0;
        int breakAt = -1;
        final int strArgIndex = BitmapFont.strArgIndex;
        final int intArgIndex = BitmapFont.intArgIndex;
        final int activePalette = this.activePalette;
        for (int i = 0; i < end; ++i) {
            final byte b = text[i];
            int advance = this.getCharAdvance(b) + this.charSpacing;
            if (b == 94) {
                ++i;
                final byte b2 = text[i];
                if (this.isArgCode(b2)) {
                    // An argument's width is its expanded text's width, which replaces the width
                    // of the '^' byte.
                    advance = this.measureText(this.resolveArg(b2));
                }
            }
            wordWidth += advance;
            lineWidth += advance;
            // a space may break the line unless '!' or '?' follows it
            if (b == 32 && text[i + 1] != 33) {
                if (text[i + 1] != 63) {
                    breakAt = i;
                    wordWidth = 0;
                }
            }
            // For example, if the space is at index 3 and the line reaches the width at index 6, 3
            // is recorded and the new line starts with the width of indexes 4..6.
            if (lineWidth < width || breakAt == -1) {
                if (b != 10) {
                    continue;
                }
                wordWidth = 0;
                // A line feed always ends the line and clears any pending break.
                starts[++lineCount] = (short)i;
                lineWidth = 0;
                breakAt = -1;
            }
            else {
                starts[++lineCount] = (short)breakAt;
                lineWidth = wordWidth;
                breakAt = -1;
            }
        }
        BitmapFont.strArgIndex = strArgIndex;
        BitmapFont.intArgIndex = intArgIndex;
        this.activePalette = activePalette;
        starts[++lineCount] = (short)end;
        return lineCount;
    }

    /**
     * Stores value in the given slot and rewinds reading, so the next '^d' starts again from slot
     * 0.
     */
    static void setIntArg(final int value, final int slot) {
        BitmapFont.intArgs[slot] = value;
        BitmapFont.intArgIndex = 0;
    }

    /**
     * Always writes slot 0 and rewinds reading; a value of -1 makes the next '^s' print the
     * version text.
     */
    static void setStringArg(final int value, final int n2) {
        BitmapFont.stringArgs[0] = value;
        BitmapFont.strArgIndex = 0;
    }

    /**
     * Folds lowercase letters to uppercase by offset. A digit 0-9 selects palettes 0-9 as a side
     * effect and returns false; any other byte counts as an argument code.
     */
    private boolean isArgCode(final byte code) {
        int index = code;
        if (index >= 97) {
            index = 65 + (index - 97);
        }
        if (index >= 48 && index <= 57) {
            this.activePalette = index - 48;
            return false;
        }
        return true;
    }

    /**
     * 'd'/'D' formats the next integer slot into digits, 's'/'S' returns the next string slot's
     * text or the version text, and 'b'/'B' returns archive entry 29. Any other code returns null.
     */
    private byte[] resolveArg(final byte code) {
        if (code == 100 || code == 68) {
            int intArg = BitmapFont.intArgs[BitmapFont.intArgIndex];
            BitmapFont.digits[BitmapFont.digits.length - 1] = 0;
            // Zero is written directly as "0", because the digit loop below only runs for values
            // above zero; a negative value produces no digits.
            if (intArg == 0) {
                BitmapFont.digits[0] = 48;
                BitmapFont.digits[1] = 0;
            }
            else {
                int digitCount = 0;
                int length = 0;
                // digits are written backwards with a space every three, then reversed
                while (intArg > 0) {
                    // 12345 becomes "543 21" and then "12 345". 1234 becomes "1234", because a
                    // single leading digit does not get a space (the test needs at least 10 left).
                    if (digitCount != 0 && digitCount % 3 == 0 && intArg >= 10) {
                        BitmapFont.digits[length++] = 32;
                    }
                    BitmapFont.digits[length++] = (byte)(48 + intArg % 10);
                    intArg /= 10;
                    ++digitCount;
                }
                BitmapFont.digits[length] = 0;
                // Reverses the first length bytes in place; the zero written at the end stays
                // where it is.
                for (int n3 = length / 2, i = 0; i < n3; ++i) {
                    --length;
                    final byte b2 = BitmapFont.digits[length];
                    BitmapFont.digits[length] = BitmapFont.digits[i];
                    BitmapFont.digits[i] = b2;
                }
            }
            // Moves to the next integer slot, so several '^d' codes in one string read consecutive
            // slots.
            BitmapFont.intArgIndex++;
            return BitmapFont.digits;
        }
        if (code == 115 || code == 83) {
            if (BitmapFont.stringArgs[BitmapFont.strArgIndex] == -1) {
                if (this.appVersion == null) {
                    try {
                        // Reads the standard MIDlet-Version property once; if that throws, "0.0.0"
                        // is used.
                        this.appVersion = GloftSHKP.instance.getAppProperty("MIDlet-Version").getBytes();
                    }
                    catch (Exception ex) {
                        this.appVersion = "0.0.0".getBytes();
                    }
                }
                ++BitmapFont.strArgIndex;
                return this.appVersion;
            }
            // Any other id is looked up in the archive data, and the slot index moves on so the
            // next '^s' reads the next slot.
            final byte[] text = Game.getArchiveData(BitmapFont.stringArgs[BitmapFont.strArgIndex]);
            ++BitmapFont.strArgIndex;
            return text;
        }
        else {
            if (code == 98 || code == 66) {
                return Game.getArchiveData(29);
            }
            return null;
        }
    }
}
