/*
 * Boots the game once for the class, then uses Emulator's reflection helpers to load the packs
 * MakeData writes and read them with the game's own code. It covers every item of every pack, the
 * font drawing a text, a sheet's animation, the grouping of a number argument, and the loading of
 * the table files and texts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Reads each shipped resource file through the game's own readers, once the game idles in its menu. */
public class DataTest {
    @BeforeClass
    public static void boot() {
        Emulator.toMainMenu();
    }

    /**
     * The pack is loaded first, so the id is read from that pack.
     */
    private static byte[] item(String pack, int id) {
        Emulator.call("loadResource", new Class<?>[] {String.class}, pack);
        return (byte[]) Emulator.call("readBytes", new Class<?>[] {int.class}, id);
    }

    @Test
    public void everyItemOfEveryPackReads() {
        // The file names MakeData writes: the sheet packs, the level files 7 to 18 and the text
        // pack 27.
        for (String pack : new String[] {"/0", "/1", "/2", "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10",
                "/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/27", "/31", "/32"}) {
            Emulator.call("loadResource", new Class<?>[] {String.class}, pack);
            int items = (Short) Emulator.get("resourceItemCount");
            for (int i = 0; i < items; i++) {
                Emulator.call("readBytes", new Class<?>[] {int.class}, i);
            }
        }
        Emulator.call("closeStream", new Class<?>[0]);
    }

    @Test
    public void sheetsLoadAsBitmapFonts() {
        BitmapFont font = ((BitmapFont[]) Emulator.get("fonts"))[0];
        assertNotNull("the font from /0", font);
        Image image = Image.createImage(176, 20);
        // Drawing archive text 0 into a 176 by 20 image passes if every byte is handled without an
        // exception.
        font.drawString(image.getGraphics(), Game.getArchiveData(0), 0, 0, 0);
        BitmapFont sheet = new BitmapFont();
        sheet.load(item("/2", 0), 0, 0);
        assertTrue("the generic sheet's animation 0 has steps", sheet.getAnimFrameCount(0) > 0);
    }

    @Test
    public void aNumberArgumentOfEightDigitsIsWrittenWithItsGroupSpaces() throws Exception {
        BitmapFont font = ((BitmapFont[]) Emulator.get("fonts"))[0];
        BitmapFont.setIntArg(10000000, 0);
        // resolveArg is private, so it is reached by reflection; with 'd' it is expected to give
        // the value set in slot 0.
        java.lang.reflect.Method resolve = BitmapFont.class.getDeclaredMethod("resolveArg", byte.class);
        resolve.setAccessible(true);
        byte[] text = (byte[]) resolve.invoke(font, (byte) 'd');
        // byteLength bounds the text inside the returned array.
        assertEquals("10 000 000", new String(text, 0, BitmapFont.byteLength(text)));
    }

    @Test
    public void tablesAndTextsAreLoaded() {
        Emulator.call("loadResources", new Class<?>[] {int.class}, 2);
        assertEquals("a0 and a1 read whole", 3, (Integer) Emulator.get("loadedMask") & 3);
        assertNotNull(Game.getArchiveData(67));
        // 65550 is 1 << 16 | 14, the id MakeData stores in archive 1, entry 14.
        assertNotNull(Game.getArchiveData(65550));
    }
}
