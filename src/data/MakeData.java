/*
 * Builds the game's binary resources from the text descriptions under src/data and writes them
 * into the directory given as the first argument. main runs four stages in a fixed order.
 * writeTables writes the table files and returns every named one-dimensional array. writeTexts
 * writes the text pack and returns text 67 of the first archive. writeSheets uses that text's
 * length as the font's frame count, and writeLevels checks script commands against the array named
 * layoutTable. All but the table files go out through pack, whose multi-byte fields are
 * little-endian.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the game's resource files from the descriptions beside it (tables.txt, types.txt,
 * strings.txt, sheets.txt, level.txt). Run: java src/data/MakeData.java OUTDIR
 */
public class MakeData {
    /**
     * Both are set once by main before any stage runs; lines resolves every input against dir and
     * save writes every output under out.
     */
    static Path dir;
    static File out;

    /**
     * args[0] must be present; mkdirs leaves an existing directory as it is, and save overwrites
     * files already in it.
     */
    public static void main(String[] args) throws IOException {
        dir = Path.of("src/data");
        out = new File(args[0]);
        out.mkdirs();
        Map<String, int[]> tables = writeTables();
        byte[] charset = writeTexts();
        writeSheets(charset);
        writeLevels(tables.get("layoutTable"));
    }

    // ---- plain helpers ----

    static List<String> lines(String name) throws IOException {
        // Only lines whose very first character is '#' are dropped as comments, along with blank
        // or all-space lines.
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve(name), StandardCharsets.US_ASCII)) {
            if (!line.startsWith("#") && !line.isBlank()) {
                result.add(line);
            }
        }
        return result;
    }

    static String[] words(String line) {
        // Everything from the first '#' on is cut, so a note can follow the values on any line
        // read through words.
        int hash = line.indexOf('#');
        if (hash >= 0) {
            line = line.substring(0, hash);
        }
        line = line.trim();
        // Splitting on whitespace runs after trim gives no empty words; a line holding only a
        // comment gives a zero-length array.
        return line.isEmpty() ? new String[0] : line.split("\\s+");
    }

    static int number(String word) {
        // Hex goes through Long so values up to 0xFFFFFFFF fit before the cast; 0xFF000000 becomes
        // -16777216, an int with the top byte set. Decimal words may carry a sign, as in -1.
        return word.startsWith("0x") ? (int) Long.parseLong(word.substring(2), 16) : Integer.parseInt(word);
    }

    static int[] numbers(String[] words, int from) {
        // Parses every word from index from to the end; from equal to the word count gives an
        // empty array.
        int[] values = new int[words.length - from];
        for (int i = 0; i < values.length; i++) {
            values[i] = number(words[from + i]);
        }
        return values;
    }

    static void save(String name, byte[] data) throws IOException {
        try (FileOutputStream file = new FileOutputStream(new File(out, name))) {
            file.write(data);
        }
    }

    /** Little-endian writer for the packs. */
    static class Bytes extends ByteArrayOutputStream {
        /**
         * Keeps only the low eight bits, so -1 writes 0xFF and 256 writes 0.
         */
        void u8(int v) {
            write(v & 0xFF);
        }

        void u16(int v) {
            u8(v);
            u8(v >> 8);
        }

        /**
         * Low half first: u32(0x01020304) writes 04 03 02 01.
         */
        void u32(int v) {
            u16(v);
            u16(v >> 16);
        }
    }

    /** A pack with one chunk: count, 1 chunk starting at item 0, end offsets, items. */
    static byte[] pack(List<byte[]> items) {
        Bytes b = new Bytes();
        int n = items.size();
        b.u16(n);
        b.u16(1);
        b.u16(0);
        // The header is three u16 fields plus n + 1 u32 offsets, so offsets count from the pack's
        // start and the first is where item data begins. Items of 3 bytes, null and 2 bytes give
        // offsets 22, 26, 26, 29.
        int offset = 6 + 4 * (n + 1);
        b.u32(offset);
        for (byte[] item : items) {
            // a present item gets its dropped first byte; an absent one has no bytes at all
            offset += item == null ? 0 : item.length + 1;
            b.u32(offset);
        }
        for (byte[] item : items) {
            // A null item writes nothing, so two equal consecutive offsets mark it.
            if (item != null) {
                b.u8(0);
                b.write(item, 0, item.length);
            }
        }
        return b.toByteArray();
    }

    // ---- /a0 and /a1 ----

    static Map<String, int[]> writeTables() throws IOException {
        // types.txt lines are 'count N', 'default NAME' or 'ID NAME' followed by at least 14
        // numbers; slot 0 keeps the ID, slots 1 to 14 the first 14 numbers, and further numbers
        // are ignored.
        List<int[]> types = new ArrayList<>();
        List<String> typeNames = new ArrayList<>();
        int typeCount = 0;
        String typeDefault = null;
        for (String line : lines("types.txt")) {
            String[] w = words(line);
            if (w[0].equals("count")) {
                typeCount = number(w[1]);
            } else if (w[0].equals("default")) {
                typeDefault = w[1];
            } else {
                int[] record = new int[15];
                record[0] = number(w[0]);
                System.arraycopy(numbers(w, 2), 0, record, 1, 14);
                types.add(record);
                typeNames.add(w[1]);
            }
        }
        // The 14 values of each type lie end to end in file order, so the i-th type read starts at
        // i * 14.
        int[] typeData = new int[types.size() * 14];
        int[] typeOffsets = new int[typeCount];
        // Every ID without its own line points at the default type's block; IDs must lie below
        // count.
        java.util.Arrays.fill(typeOffsets, typeNames.indexOf(typeDefault) * 14);
        for (int i = 0; i < types.size(); i++) {
            System.arraycopy(types.get(i), 1, typeData, i * 14, 14);
            // Types read as IDs 5 then 2 give typeOffsets[5] = 0 and typeOffsets[2] = 14.
            typeOffsets[types.get(i)[0]] = i * 14;
        }

        Map<String, int[]> arrays = new HashMap<>();
        Map<String, List<int[]>> matrices = new HashMap<>();
        ByteArrayOutputStream file = null;
        DataOutputStream data = null;
        String fileName = null;
        String type = null;
        String name = null;
        List<Integer> values = new ArrayList<>();
        List<int[]> rows = new ArrayList<>();
        List<String> all = lines("tables.txt");
        // The added 'end' closes the last element and saves the last file without extra code after
        // the loop.
        all.add("end");
        for (String line : all) {
            String[] w = words(line);
            // A header is a file or end line or a type word ending in ']', such as short[] or
            // int[][]; any header first writes out the element still open.
            boolean header = w[0].equals("file") || w[0].equals("end") || w[0].endsWith("]");
            if (header && type != null) {
                // write the element that just ended
                if (type.endsWith("[][]")) {
                    // DataOutputStream is big-endian, so these files differ in byte order from the
                    // packs. A matrix is a short row count, then per row a short length and its
                    // values.
                    data.writeShort(rows.size());
                    for (int[] row : rows) {
                        data.writeShort(row.length);
                        for (int v : row) {
                            // Types starting with int take four bytes a value; any other takes
                            // two, and writeShort keeps only the low 16 bits.
                            if (type.startsWith("int")) {
                                data.writeInt(v);
                            } else {
                                data.writeShort(v);
                            }
                        }
                    }
                    // Matrices are kept only for 'like'; main gets back just the one-dimensional
                    // arrays.
                    matrices.put(name, rows);
                } else {
                    data.writeShort(values.size());
                    int[] array = new int[values.size()];
                    for (int i = 0; i < array.length; i++) {
                        array[i] = values.get(i);
                        if (type.startsWith("int")) {
                            data.writeInt(array[i]);
                        } else {
                            data.writeShort(array[i]);
                        }
                    }
                    arrays.put(name, array);
                }
                type = null;
            }
            // The flush above runs first, so an element lands in the file it was declared under
            // before that file is saved.
            if (w[0].equals("file") || w[0].equals("end")) {
                if (file != null) {
                    save(fileName, file.toByteArray());
                }
                if (w[0].equals("file")) {
                    fileName = w[1];
                    file = new ByteArrayOutputStream();
                    data = new DataOutputStream(file);
                }
            } else if (header) {
                type = w[0];
                name = w[1];
                values = new ArrayList<>();
                rows = new ArrayList<>();
            } else if (w[0].equals("@typeData") || w[0].equals("@typeOffsets")) {
                // Splices the type tables built from types.txt into the current array.
                for (int v : w[0].equals("@typeData") ? typeData : typeOffsets) {
                    values.add(v);
                }
            } else if (w[0].equals("@sine")) {
                // Appends round(A * sin(i degrees)) for i from 0 to N - 1; with N 91 and A 256,
                // entry 30 is 128 and entry 90 is 256.
                for (int i = 0; i < number(w[1]); i++) {
                    values.add((int) Math.round(number(w[2]) * Math.sin(Math.toRadians(i))));
                }
            } else if (w[0].equals("like")) {
                // Appends the rows of a matrix defined earlier as shared references; more rows may
                // follow.
                rows.addAll(matrices.get(w[1]));
            } else if (type.endsWith("[][]")) {
                int times = 1;
                int from = 0;
                if (w[0].equals("x")) {
                    // 'x 3: 1 2' adds the row 1 2 three times: the colon is stripped so the count
                    // parses, and values start at the third word.
                    times = number(w[1].replace(":", ""));
                    from = 2;
                }
                // A lone '-' makes an empty row, written with length 0.
                int[] row = w[from].equals("-") ? new int[0] : numbers(w, from);
                for (int i = 0; i < times; i++) {
                    rows.add(row);
                }
            } else {
                // Any other line of a one-dimensional element appends all its numbers, so one
                // array may span many lines.
                for (int v : numbers(w, 0)) {
                    values.add(v);
                }
            }
        }
        return arrays;
    }

    // ---- /27 ----

    static byte[] writeTexts() throws IOException {
        // Archives are indexed by the order of their 'archive A N' lines, so they must be declared
        // as 0, 1, 2 for id >> 16 to find the right one.
        List<byte[][]> archives = new ArrayList<>();
        for (String line : lines("strings.txt")) {
            String[] w = words(line);
            if (w[0].equals("archive")) {
                int archive = number(w[1]);
                byte[][] entries = new byte[number(w[2])][];
                for (int i = 0; i < entries.length; i++) {
                    // Each entry starts as 'T' plus its full id in decimal, e.g. archive 1 entry
                    // 14 gives T65550, so an entry never given a text still has bytes.
                    entries[i] = ("T" + (archive << 16 | i)).getBytes(StandardCharsets.US_ASCII);
                }
                archives.add(entries);
            } else if (w[0].equals("text")) {
                int id = number(w[1]);
                // The value is cut from the raw line, one character past the id word, so it keeps
                // inner spaces and any '#'; indexOf starts at 4 to skip the word text.
                String value = line.substring(line.indexOf(w[1], 4) + w[1].length() + 1);
                // The high 16 bits pick the archive and the low 16 the entry: id 65550 is archive
                // 1, entry 14.
                archives.get(id >> 16)[id & 0xFFFF] = value.getBytes(StandardCharsets.US_ASCII);
            }
        }
        List<byte[]> items = new ArrayList<>();
        for (byte[][] entries : archives) {
            Bytes b = new Bytes();
            // Each archive item is a u32 count, u32 end offsets counted from the start of the text
            // bytes, then the texts end to end; 'AB' and 'CDE' give ends 2 and 5.
            b.u32(entries.length);
            int end = 0;
            for (byte[] entry : entries) {
                end += entry.length;
                b.u32(end);
            }
            for (byte[] entry : entries) {
                b.write(entry, 0, entry.length);
            }
            items.add(b.toByteArray());
        }
        save("27", pack(items));
        // Archive 0 needs at least 68 entries; this entry's length becomes the font's frame count
        // in writeSheets.
        return archives.get(0)[67];
    }

    // ---- sheets: /0, /1, /2 .. /6, /31, /32 ----

    /**
     * A sheet: modules (w, h, colour index), cells (module, x, y), frames (first cell, count),
     * animations of one aframe each (frame 0), palettes of ARGB colours, RLE pixels.
     */
    static byte[] sheet(int[][] modules, int[][] cells, int[][] frames, int anims, int duration, int[][] palettes) {
        // Sections follow in a fixed order: modules, cells, frames, one optional aframe,
        // animations, palettes, then pixel runs per module. Sizes and cell offsets go out as
        // single bytes, a negative offset as its two's complement, so -88 writes 168.
        Bytes b = new Bytes();
        b.u16(0);
        b.u32(0x01000000);
        b.u16(modules.length);
        for (int[] m : modules) {
            b.u8(0);
            b.u8(m[0]);
            b.u8(m[1]);
        }
        b.u16(cells.length);
        for (int[] c : cells) {
            b.u8(c[0]);
            b.u8(c[1]);
            b.u8(c[2]);
            b.u8(0);
        }
        b.u16(0);
        b.u16(frames.length);
        // Per frame: its cell count, a 0, the first cell index as u16, a 0.
        for (int[] f : frames) {
            b.u8(f[1]);
            b.u8(0);
            b.u16(f[0]);
            b.u8(0);
        }
        // With animations there is exactly one aframe, showing frame 0 for duration; each
        // animation below refers to it with a count of 1 starting at aframe 0.
        b.u16(anims > 0 ? 1 : 0);
        if (anims > 0) {
            b.u8(0);
            b.u8(duration);
            b.u8(0);
            b.u8(0);
            b.u8(0);
        }
        b.u16(anims);
        for (int i = 0; i < anims; i++) {
            b.u8(1);
            b.u8(0);
            b.u16(0);
        }
        // Every palette is written with the first one's colour count, so all must share that
        // length.
        int colours = palettes[0].length;
        b.u16(0x8888);
        b.u8(palettes.length);
        b.u8(colours);
        for (int[] palette : palettes) {
            for (int colour : palette) {
                b.u32(colour);
            }
        }
        // RLE 0x64F0: byte = (run - 1) << shift | colour index, shift = bits of (colours - 1)
        int shift = 32 - Integer.numberOfLeadingZeros(colours - 1);
        int longest = 256 >> shift;
        b.u16(0x64F0);
        for (int[] m : modules) {
            Bytes pixels = new Bytes();
            // With one colour the shift is 0 and runs reach 256, so a 16 by 16 module is the
            // single byte 0xFF. With four colours the shift is 2 and runs reach 64, so 100 pixels
            // of colour 3 give 255 then 143.
            for (int left = m[0] * m[1]; left > 0; left -= longest) {
                pixels.u8((Math.min(left, longest) - 1) << shift | m[2]);
            }
            // Each module's run bytes are preceded by their u16 length.
            b.u16(pixels.size());
            b.write(pixels.toByteArray(), 0, pixels.size());
        }
        return b.toByteArray();
    }

    static int[][] palettes(int count, int[] colours) {
        // Every slot holds the same colours array.
        int[][] palettes = new int[count][];
        for (int i = 0; i < count; i++) {
            palettes[i] = colours;
        }
        return palettes;
    }

    /**
     * sheets.txt builds named blobs with kind, font, backdrop, tiles and midi lines, and pack
     * lines place them into files. A name used before its defining line is null and leaves that
     * slot absent.
     */
    static void writeSheets(byte[] charset) throws IOException {
        Map<String, byte[]> kinds = new HashMap<>();
        for (String line : lines("sheets.txt")) {
            String[] w = words(line);
            if (w[0].equals("kind")) {
                // kind NAME W H X Y FRAMES ANIMS DURATION PALETTES COLOUR: one W by H module of
                // colour 0, drawn by one cell at X, Y; every frame shows that cell.
                int[] v = numbers(w, 2);
                int[][] frames = new int[v[4]][];
                java.util.Arrays.fill(frames, new int[] {0, 1});
                kinds.put(w[1], sheet(new int[][] {{v[0], v[1], 0}}, new int[][] {{0, v[2], v[3]}}, frames, v[5], v[6],
                        palettes(v[7], new int[] {v[8]})));
            } else if (w[0].equals("font")) {
                int[] v = numbers(w, 1);
                // font W H X Y PALETTES COLOUR: like a kind without animations, with one frame per
                // byte of the charset text.
                int[][] frames = new int[charset.length][];
                java.util.Arrays.fill(frames, new int[] {0, 1});
                kinds.put("font", sheet(new int[][] {{v[0], v[1], 0}}, new int[][] {{0, v[2], v[3]}}, frames, 0, 0,
                        palettes(v[4], new int[] {v[5]})));
            } else if (w[0].equals("backdrop")) {
                int[] v = numbers(w, 1);
                // backdrop W H N PALETTES COLOUR stacks N copies centred on the origin: W 176, H
                // 20, N 4 put cells at x -88 and y -40, -20, 0, 20. Frame 0 shows all of them,
                // frame 1 none.
                int[][] cells = new int[v[2]][];
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = new int[] {0, -v[0] / 2, -v[1] * v[2] / 2 + i * v[1]};
                }
                kinds.put("backdrop", sheet(new int[][] {{v[0], v[1], 0}}, cells, new int[][] {{0, v[2]}, {0, 0}}, 0, 0,
                        palettes(v[3], new int[] {v[4]})));
            } else if (w[0].equals("tiles")) {
                int[] v = numbers(w, 1);
                // tiles W H PALETTES C0 C1 ...: one module per colour, module i filled with index
                // i, with no cells or frames.
                int[] colours = java.util.Arrays.copyOfRange(v, 3, v.length);
                int[][] modules = new int[colours.length][];
                for (int i = 0; i < modules.length; i++) {
                    modules[i] = new int[] {v[0], v[1], i};
                }
                kinds.put("tiles", sheet(modules, new int[0][], new int[0][], 0, 0, palettes(v[2], colours)));
            } else if (w[0].equals("midi")) {
                kinds.put(w[1], midi(number(w[2]), number(w[3])));
            } else if (w[0].equals("pack")) {
                List<byte[]> items = new ArrayList<>();
                // pack NAME COUNT I=KIND ...: COUNT slots start empty and each pair fills slot I.
                for (int i = 0; i < number(w[2]); i++) {
                    items.add(null);
                }
                for (int i = 3; i < w.length; i++) {
                    String[] item = w[i].split("=");
                    items.set(number(item[0]), kinds.get(item[1]));
                }
                save(w[1], pack(items));
            }
        }
    }

    /** A standard MIDI file, format 0, one track: one note of the given length in ticks (96 a beat, < 16384). */
    static byte[] midi(int note, int ticks) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Delta 0, then a note-on status 0x90 with velocity 100.
        track.write(new byte[] {0, (byte) 0x90, (byte) note, 100});
        // The delta before note-off is a variable-length quantity: above 127 a first byte with the
        // high bit set carries ticks >> 7, so 192 ticks give 0x81 0x40; two bytes reach 16383,
        // hence the limit.
        if (ticks > 127) {
            track.write(0x80 | ticks >> 7);
        }
        track.write(new byte[] {(byte) (ticks & 0x7F), (byte) 0x80, (byte) note, 0});
        // End-of-track meta event at delta 0.
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(file);
        // Header chunk: length 6, format 0, one track, 96 ticks a quarter note; DataOutputStream
        // writes these big-endian as the file format requires.
        b.writeBytes("MThd");
        b.writeInt(6);
        b.writeShort(0);
        b.writeShort(1);
        b.writeShort(96);
        b.writeBytes("MTrk");
        b.writeInt(track.size());
        track.writeTo(b);
        return file.toByteArray();
    }

    // ---- levels /7 .. /18 ----

    static void writeLevels(int[] layoutTable) throws IOException {
        // State accumulates down level.txt: each 'level' line writes a file from the map, legend,
        // records and script lines read so far, so lines after it affect only later levels.
        List<String> map = new ArrayList<>();
        Map<Character, Integer> collision = new HashMap<>();
        Map<Character, Integer> tiles = new HashMap<>();
        Map<Character, String[]> legend = new HashMap<>();
        List<int[]> records = new ArrayList<>();
        List<String> script = new ArrayList<>();
        boolean inMap = false;
        for (String line : lines("level.txt")) {
            String[] w = words(line);
            if (inMap) {
                if (w[0].equals("end")) {
                    inMap = false;
                } else {
                    // Only a row's first word is kept, so rows hold no spaces or '#'.
                    map.add(w[0]);
                }
            } else if (w[0].equals("map")) {
                inMap = true;
            } else if (w[0].equals("collision") || w[0].equals("tiles")) {
                for (int i = 1; i < w.length; i += 2) {
                    (w[0].equals("tiles") ? tiles : collision).put(w[i].charAt(0), number(w[i + 1]));
                }
            } else if (w[0].equals("legend")) {
                legend.put(w[1].charAt(0), w);
            } else if (w[0].equals("item") || w[0].equals("waypoint")) {
                // The keyword becomes its type number so the whole line parses as shorts: item
                // 2002, waypoint 2001.
                w[0] = w[0].equals("item") ? "2002" : "2001";
                records.add(numbers(w, 0));
            } else if (w[0].equals("script") || w[0].equals("channel") || w[0].equals("block")) {
                script.add(line);
            } else if (w[0].equals("level")) {
                int level = number(w[1]);
                List<byte[]> items = new ArrayList<>();
                for (int layer = 0; layer < 5; layer++) {
                    // Layers 0 to 3 default to none and layer 4 to collision; a layerK=MODE option
                    // overrides, with substring(7) dropping 'layerK=', which needs a single-digit
                    // K.
                    String mode = layer == 4 ? "collision" : "none";
                    for (int i = 2; i < w.length; i++) {
                        if (w[i].startsWith("layer" + layer + "=")) {
                            mode = w[i].substring(7);
                        }
                    }
                    addLayer(items, map, mode, mode.equals("collision") ? collision : tiles);
                }
                // Five layers of three items fill slots 0 to 14, so entities is item 15, scripts
                // 16, and slot 17 stays empty.
                items.add(entities(map, legend, records));
                items.add(scripts(script, level, layoutTable));
                items.add(null);
                // Level 0 is saved as 7, level 11 as 18.
                save(String.valueOf(level + 7), pack(items));
            }
        }
    }

    /** Layer items: tile bytes (indexes into the value table), size and value table, flip bytes. */
    static void addLayer(List<byte[]> items, List<String> map, String mode, Map<Character, Integer> values) {
        // A none layer is three absent items, keeping later slots at fixed positions.
        if (mode.equals("none")) {
            items.add(null);
            items.add(null);
            items.add(null);
            return;
        }
        // Width comes from the first row; every row must be at least that long.
        int width = map.get(0).length();
        int height = map.size();
        List<Integer> table = new ArrayList<>();
        byte[] cells = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                char c = map.get(y).charAt(x);
                // Characters without their own value take the value of '.', which must be mapped.
                int value = values.containsKey(c) ? values.get(c) : values.get('.');
                // In solid mode the '.' value becomes -1, stored as 0xFFFF in the table.
                if (mode.equals("solid") && value == values.get('.')) {
                    value = -1;
                }
                if (!table.contains(value)) {
                    table.add(value);
                }
                // Cells hold indexes into distinct values in first-seen order: '..#' with '.' 0
                // and '#' 5 gives table 0, 5 and cells 0, 0, 1.
                cells[x + y * width] = (byte) table.indexOf(value);
            }
        }
        // Second item: u16 width, u16 height, u8 table size, then each table value as u16.
        Bytes size = new Bytes();
        size.u16(width);
        size.u16(height);
        size.u8(table.size());
        for (int value : table) {
            size.u16(value);
        }
        items.add(cells);
        items.add(size.toByteArray());
        // Third item: all zeros, one byte per cell.
        items.add(new byte[width * height]);
    }

    /**
     * Entry 15: per record a count of shorts (type included), then the shorts; the item records
     * (type 2002: id, then the 9 shorts Sprite.addItem keeps) and the path waypoints (type 2001:
     * id, x, y, next id, kind, delay) come first.
     */
    static byte[] entities(List<String> map, Map<Character, String[]> legend, List<int[]> records) {
        Bytes b = new Bytes();
        for (int[] record : records) {
            b.u8(record.length);
            for (int v : record) {
                b.u16(v);
            }
        }
        // Legend entities get ids 1, 2, ... in scan order, rows from the top, each left to right.
        int id = 1;
        for (int y = 0; y < map.size(); y++) {
            for (int x = 0; x < map.get(y).length(); x++) {
                String[] w = legend.get(map.get(y).charAt(x));
                if (w == null) {
                    continue;
                }
                // A legend line reads legend C TYPE DX DY V ... : P1 P2 ...; words after ':' are
                // parameters, and the ':' word must be present.
                int colon = java.util.Arrays.asList(w).indexOf(":");
                int[] params = numbers(w, colon + 1);
                // The count covers type, id, x, y, -1, 0, V and the parameters.
                b.u8(7 + params.length);
                b.u16(number(w[2]));
                b.u16(id++);
                // x is column * 16 plus DX; y is the row's bottom, (row + 1) * 16 plus DY, so row
                // 10 with DY 0 gives 176.
                b.u16(x * 16 + number(w[3]));
                b.u16((y + 1) * 16 + number(w[4]));
                b.u16(-1);
                b.u16(0);
                b.u16(number(w[5]));
                for (int p : params) {
                    b.u16(p);
                }
            }
        }
        return b.toByteArray();
    }

    /** Entry 16: script count, then per script id, channels and their blocks of commands. */
    static byte[] scripts(List<String> lines, int level, int[] layoutTable) {
        // Lines come in file order; each script owns the channel lines up to the next script, and
        // each channel the block lines directly after it.
        Bytes b = new Bytes();
        int count = 0;
        for (String line : lines) {
            count += line.startsWith("script") ? 1 : 0;
        }
        b.u8(count);
        for (int i = 0; i < lines.size(); i++) {
            // {level} is replaced, colons become spaces and ';' is padded to split as its own
            // word: 'block 10: 11 5 6; 100 1' yields block, 10, 11, 5, 6, ;, 100, 1.
            String[] w = words(lines.get(i).replace("{level}", String.valueOf(level)).replace(":", " ").replace(";", " ; "));
            if (w[0].equals("script")) {
                int channels = 0;
                for (int j = i + 1; j < lines.size() && !lines.get(j).startsWith("script"); j++) {
                    channels += lines.get(j).startsWith("channel") ? 1 : 0;
                }
                b.u16(number(w[1]));
                b.u8(channels);
                b.u16(0);
            } else if (w[0].equals("channel")) {
                int blocks = 0;
                // Counting stops at the first line that is not a block.
                for (int j = i + 1; j < lines.size() && lines.get(j).startsWith("block"); j++) {
                    blocks++;
                }
                b.u8(number(w[1]));
                b.u8(0);
                // Only channel type 2 carries the extra u16 from its third word.
                if (number(w[1]) == 2) {
                    b.u16(number(w[2]));
                }
                b.u16(blocks);
            } else {
                // block KEYFRAME: code operands ; code operands
                List<int[]> commands = new ArrayList<>();
                int start = 2;
                // k runs one past the end so the last command closes without a trailing ';'; the
                // example above gives commands 11 5 6 and 100 1.
                for (int k = 2; k <= w.length; k++) {
                    if (k == w.length || w[k].equals(";")) {
                        commands.add(numbers(java.util.Arrays.copyOfRange(w, start, k), 0));
                        start = k + 1;
                    }
                }
                b.u16(number(w[1]));
                b.u8(commands.size());
                for (int[] command : commands) {
                    boolean move = java.util.Arrays.asList(11, 12, 21, 31, 41).contains(command[0]) && command.length == 3;
                    // A move is 11, 12, 21, 31 or 41 with exactly two operands; any other code
                    // must be 100 or more, with layoutTable[code - 100] equal to twice its operand
                    // count, e.g. code 105 with 3 operands needs entry 5 to be 6.
                    if (!move && (command[0] < 100 || layoutTable[command[0] - 100] != 2 * (command.length - 1))) {
                        throw new IllegalArgumentException("script command " + command[0] + ": a move (11 12 21 31 41 X Y) "
                                + "or a code of 100 and up, with the operand count of layoutTable");
                    }
                    b.u8(command[0]);
                    for (int k = 1; k < command.length; k++) {
                        b.u16(command[k]);
                    }
                }
            }
        }
        return b.toByteArray();
    }
}
