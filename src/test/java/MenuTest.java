/*
 * Walks the menus of one file-backed boot in name order. Every test before the last leaves the
 * program on the main menu (state 6) for the next. The tests drive it by key presses and read its
 * fields, save bytes and stored record. boot records the distinct screen states seen until the
 * startup question, and d4 swaps the MicroEmulator device for a proxy to count vibrations. The
 * last test exits the MIDlet and starts a second JVM on the same home directory; that JVM's main
 * reports the vibration setting it loaded.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Launch, title, main menu and its screens, played in order in one run with a file-backed record
 * store (in target/), which the last test reads back after a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Distinct states in the order boot saw them, one entry per change; a1 checks the sequence.
     */
    private static final List<Integer> bootStates = new ArrayList<>();

    @BeforeClass
    public static void boot() {
        // A fresh home under target/ is made and set as user.home before start. The file record
        // store therefore begins empty, and the second JVM in i9 can be given the same home.
        File home = new File("target/menu-home");
        deleteTree(home);
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        Emulator.start("file");
        long end = System.currentTimeMillis() + 30000;
        // Polls every 2 ms, for up to 30 seconds, so that short boot screens are not missed.
        while (Emulator.state() != 19 && System.currentTimeMillis() < end) {
            // Adds a state only when it differs from the last one kept.
            if (bootStates.isEmpty() || bootStates.get(bootStates.size() - 1) != Emulator.state()) {
                bootStates.add(Emulator.state());
            }
            Emulator.sleep(2);
        }
    }

    private static void deleteTree(File f) {
        // Children are deleted first, because File.delete leaves a non-empty directory in place.
        // listFiles returns null for a plain file or a missing path, so both go straight to the
        // final delete.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }

    private static int choice() {
        return (Integer) Emulator.get("choiceIndex");
    }

    /** Moves the cursor down to the item and selects it with FIRE. */
    private static void select(int item) {
        // At most 12 DOWN presses; the assert fails if the item is never reached, for example when
        // it is hidden.
        for (int i = 0; i < 12 && choice() != item; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(item, choice());
        Emulator.press(Emulator.FIRE);
    }

    private static void hold(int key, long ms) {
        // Keeps the key down by calling the engine's key handlers directly for ms, then allows 100
        // ms for the release to be handled.
        GloftSHKP.engine.keyPressed(key);
        Emulator.sleep(ms);
        GloftSHKP.engine.keyReleased(key);
        Emulator.sleep(100);
    }

    private static void type(int... digits) {
        for (int d : digits) {
            // Key code of the digit character: 48 + 3 = 51, which is '3'.
            Emulator.press(48 + d);
        }
    }

    /** The saved record, read once the tick that saved it is over. */
    private static byte[] record() throws Exception {
        Emulator.sleep(300);
        RecordStore store = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void a1LaunchRunsTheBootScreensAndTheStartupQuestionLeadsToTheTitle() {
        // The question sits over state 0, so 0 is the last state recorded before 19 stops the
        // polling.
        assertEquals(List.of(1, 9, 2, 9, 4, 0), bootStates);
        assertEquals("the question's cursor starts on No", 1, choice());
        // UP moves to Yes (index 0), with at most ten presses.
        for (int i = 0; i < 10 && choice() != 0; i++) {
            Emulator.press(Emulator.UP);
        }
        // FIRE on Yes leads to the title (3); one more FIRE opens the main menu (6).
        Emulator.pressUntil(Emulator.FIRE, 3, 10000);
        assertEquals("Yes turns the sound on", true, Emulator.get("soundEnabled"));
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(6, 10000);
    }

    @Test
    public void b2MainMenuMovesOverTheEnabledItems() {
        int[] flags = (int[]) Emulator.get("itemFlags");
        // Bit 2 of itemFlags marks an item the cursor skips.
        assertEquals("Continue is hidden without progress", 2, flags[0] & 2);
        assertEquals("More games is disabled by the stand-in", 2, flags[3] & 2);
        assertEquals(1, choice());
        // From New game (1), DOWN goes to 2 and then past 3 to 4. UP then goes to 2, to 1, and
        // past 0 to wrap to Exit (8).
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals("DOWN skips More games", 4, choice());
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals("UP skips Continue and wraps to Exit", 8, choice());
    }

    @Test
    public void c3HighScoresShowTheSlotTotalAndSwitchSlots() {
        byte[] save = (byte[]) Emulator.get("saveData");
        // Byte 12 + 62 + 5 * 4 + 3 = 97 is written straight into saveData, and it is set back to 0
        // after the screen closes so later tests see no score.
        save[12 + 62 + 5 * 4 + 3] = 70; // slot 2, level 4: best score 70
        select(5);
        Emulator.waitState(7, 5000);
        assertEquals(1, Emulator.get("saveSlot"));
        assertEquals(0, Emulator.get("slotTotal"));
        // RIGHT moves from slot 1 to 2; LEFT twice from 2 goes to 1 and then wraps to 3.
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, Emulator.get("saveSlot"));
        assertEquals("the slot's total", 70, Emulator.get("slotTotal"));
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals("LEFT wraps to slot 3", 3, Emulator.get("saveSlot"));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(6, 5000);
        save[12 + 62 + 5 * 4 + 3] = 0;
    }

    @Test
    public void d4OptionsToggleSoundAndVibrationSaveThemAndResetProgressAfterAConfirm() throws Exception {
        // The real device is kept so the proxy can forward every call to it, and so it can be
        // restored in finally even if an assert fails.
        Device device = DeviceFactory.getDevice();
        List<Integer> vibrations = new ArrayList<>();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (proxy, method, args) -> {
                    // Only vibrate calls are recorded, as their first argument, the duration; each
                    // call still reaches the real device.
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return method.invoke(device, args);
                }));
        try {
            select(4);
            Emulator.waitState(24, 5000);
            // Sound is at index 1. FIRE turns it off and RIGHT turns it back on, then DOWN skips 2
            // and 3 to reach vibration at 4.
            assertEquals("the cursor starts on Sound", 1, choice());
            Emulator.press(Emulator.FIRE);
            assertEquals(false, Emulator.get("soundEnabled"));
            Emulator.press(Emulator.RIGHT);
            assertEquals(true, Emulator.get("soundEnabled"));
            Emulator.press(Emulator.DOWN);
            assertEquals(4, choice());
            Emulator.press(Emulator.FIRE);
            assertEquals(true, Emulator.get("vibrationOn"));
            assertEquals("vibration on buzzes through the MIDP Display", List.of(500), vibrations);
        } finally {
            DeviceFactory.setDevice(device);
        }
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(6, 5000);
        // Once options close (RIGHT_SOFT), byte 1 and byte 3 (vibration) of the record on file
        // both read 1.
        byte[] saved = record();
        assertEquals("byte 1", 1, saved[1]);
        assertEquals("byte 3: vibration", 1, saved[3]);

        // The 3331 code unlocks every slot's levels, as g7 checks, so the reset has something to
        // clear.
        type(3, 3, 3, 1); // some progress to reset
        select(4);
        Emulator.waitState(24, 5000);
        // Item 6 of options is Reset progress; at its confirm (19), UP picks Yes and the screen
        // returns to options (24).
        select(6);
        Emulator.waitState(19, 5000);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(24, 5000);
        saved = record();
        // Bits 2, 4 and 8 (mask 14) of byte 199 + level are the unlock bits of slots 1 to 3; for
        // level 5 all three are clear, while byte 3 is kept.
        assertEquals("level 5 locked again in every slot", 0, saved[199 + 5] & 14);
        assertEquals("the settings stay", 1, saved[3]);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(6, 5000);
    }

    @Test
    public void e5HelpPagesThroughItsPagesWithTheFooter() throws Exception {
        // Help is item 6 of the main menu, and choiceIndex is its page, counted from 0.
        select(6);
        Emulator.waitState(20, 5000);
        assertEquals(0, choice());
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, choice());
        Emulator.sleep(200);
        // The footer's numbers are read from BitmapFont's static intArgs after 200 ms, leaving
        // time for a draw: page index 2 shows as 3 of 8.
        Field args = BitmapFont.class.getDeclaredField("intArgs");
        args.setAccessible(true);
        int[] footer = (int[]) args.get(null);
        assertEquals("page 3 of 8", List.of(3, 8), List.of(footer[0], footer[1]));
        // LEFT three times from page 2 goes to 1, then 0, then wraps to 7.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals("LEFT wraps to the last page", 7, choice());
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(6, 5000);
    }

    @Test
    public void f6AboutScrollsWithTheVersionAndUpDownChangeTheSpeed() throws Exception {
        select(7);
        Emulator.waitState(20, 5000);
        assertEquals(true, Emulator.get("scrollingText"));
        Emulator.sleep(300);
        // appVersion is a private instance field, read here from the first font.
        Field version = BitmapFont.class.getDeclaredField("appVersion");
        version.setAccessible(true);
        BitmapFont font = ((BitmapFont[]) Emulator.get("fonts"))[0];
        assertArrayEquals("MIDlet-Version from the JAD", "1.0.0".getBytes(), (byte[]) version.get(font));
        // After 300 ms a negative scrollOffset shows the text has moved up without any key.
        assertTrue("it scrolls by itself", (Integer) Emulator.get("scrollOffset") < 0);
        // Holding UP for 1.5 s makes the speed negative, yet the offset stops at 0; holding DOWN
        // pushes the speed above 2.
        hold(Emulator.UP, 1500);
        assertTrue("UP slows and reverses it", (Integer) Emulator.get("scrollSpeed") < 0);
        assertEquals("back to the top, not below", 0, Emulator.get("scrollOffset"));
        hold(Emulator.DOWN, 1500);
        assertTrue("DOWN speeds it up", (Integer) Emulator.get("scrollSpeed") > 2);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(6, 5000);
        assertEquals(false, Emulator.get("scrollingText"));
    }

    @Test
    public void g7CheatCodesOnTheMainMenu() throws Exception {
        // Digits typed on the main menu: 1113 sets slot 2's bit (4) in bytes 199 to 209, one byte
        // for each of the 11 levels.
        type(1, 1, 1, 3);
        byte[] saved = record();
        for (int level = 0; level < 11; level++) {
            assertEquals("slot 2, level " + level, 4, saved[199 + level] & 4);
        }
        // 3331 sets all three slot bits (14) and fills slot 3's pieces: bytes 132 and 133, read
        // big-endian, give 1023, which is ten bits set.
        type(3, 3, 3, 1);
        saved = record();
        for (int level = 0; level < 11; level++) {
            assertEquals("all slots, level " + level, 14, saved[199 + level] & 14);
        }
        assertEquals("all pieces in slot 3", 1023, (saved[8 + 124] & 0xFF) << 8 | saved[9 + 124] & 0xFF);
        // The counters array is fetched once, and the asserts read it again after each 9713, which
        // switches counter 6 between -1 and 0.
        int[] counters = (int[]) Emulator.get("counters");
        type(9, 7, 1, 3);
        assertEquals("invincible", -1, counters[6]);
        type(9, 7, 1, 3);
        assertEquals(0, counters[6]);
    }

    @Test
    public void h8OptionsFromThePauseMenuHideResetProgress() {
        select(1); // New game: the slot select, then the level
        Emulator.waitState(22, 5000);
        // FIRE is pressed until play (10), through loading and the prompts, for up to 40 seconds.
        Emulator.pressUntil(Emulator.FIRE, 10, 40000);
        Emulator.pressUntil(Emulator.LEFT_SOFT, 16, 5000);
        select(2);
        Emulator.waitState(24, 5000);
        // In the options opened from the pause menu, item 6 carries the hidden bit.
        assertEquals("Reset progress hidden", 2, ((int[]) Emulator.get("itemFlags"))[6] & 2);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(16, 5000);
        select(4); // Main menu, confirmed
        Emulator.waitState(19, 5000);
        Emulator.press(Emulator.UP);
        Emulator.pressUntil(Emulator.FIRE, 6, 20000);
        assertEquals("Continue shows with the unlocked levels", 0, ((int[]) Emulator.get("itemFlags"))[0] & 2);
    }

    @Test
    public void i9ExitAsksAndYesDestroysTheMidletWhoseNextStartReadsTheSettingsBack() throws Exception {
        // The first Exit is refused, since FIRE on the default No goes back to the main menu; the
        // second one takes UP for Yes and reaches state 12.
        select(8);
        Emulator.waitState(19, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(6, 5000);
        select(8);
        Emulator.waitState(19, 5000);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(12, 5000);
        // Waits up to five seconds for MIDletBridge to stop returning the instance that was
        // running.
        GloftSHKP first = GloftSHKP.instance;
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == first && System.currentTimeMillis() < end) {
            Emulator.sleep(50);
        }
        assertNotSame("destroyed", first, MIDletBridge.getCurrentMIDlet());

        // the next start: a new JVM on the same record store
        ProcessBuilder next = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + System.getProperty("user.home"),
                "MenuTest");
        // The child JVM runs main with this classpath and user.home, and its stderr is merged into
        // stdout. readAllBytes returns once the child closes its output, which System.exit in main
        // brings about.
        next.redirectErrorStream(true);
        String out = new String(next.start().getInputStream().readAllBytes());
        assertTrue("vibration read back: " + out, out.contains("vibration true"));
    }

    /** The next start: boots to the startup question and tells the vibration setting it read. */
    public static void main(String[] args) {
        // Boots on the same file store, waits up to 60 seconds for the startup question and prints
        // vibrationOn for the parent test to match.
        Emulator.start("file");
        Emulator.waitState(19, 60000);
        System.out.println("vibration " + Emulator.get("vibrationOn"));
        System.exit(0);
    }
}
