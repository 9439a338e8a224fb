/*
 * Runs four tests, in name order, against one emulator boot, covering suspend and resume, music
 * and effects, the saved record, and shutdown. boot points user.home at a temporary folder before
 * starting, so the file-backed record store is written there, and removeHome deletes that folder
 * afterwards. The tests share the static MIDletAccess and the live game, so each starts from the
 * screen the previous one left. The helpers read and call game members through Emulator.get and
 * Emulator.call, and the polling waits fail after ten seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Saved progress, music and sounds, suspend and resume (JOBS J27, J28, J30), one boot with the
 * file-backed record store in a temporary home folder. The jobs follow each other in name order.
 * The machine may have no audio device: the emulator's players still take the calls, so the
 * player states show what the game started and stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveSoundSuspendTest {
    private static File home;
    private static MIDletAccess app;

    @BeforeClass
    public static void boot() throws Exception {
        home = Files.createTempDirectory("rms").toFile();
        // The property must be set before Emulator.start, or the record store is created under the
        // real home folder and test c finds no file.
        System.setProperty("user.home", home.getPath());
        Emulator.start("file");
        app = MIDletBridge.getMIDletAccess(GloftSHKP.instance);
        // Blocks, for up to 30 seconds, until the game reaches state 19, so no test begins during
        // startup.
        Emulator.waitState(19, 30000);
    }

    @AfterClass
    public static void removeHome() throws Exception {
        try (var files = Files.walk(home.toPath())) {
            // Reverse path order puts each child before its parent, so every folder is already
            // empty when it is deleted.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is fixed once, so the whole wait is capped at 10 seconds, however often the
        // condition is checked.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Emulator.sleep(20);
        }
    }

    /** The player loadSound made for a sound id of /32: 0 music, 1 effects (tables.txt). */
    private static int playerState(int soundId) {
        // Maps the sound id to its slot in loadedPlayers; only a sound that has been loaded has a
        // slot.
        int index = (Integer) Emulator.call("findSoundIndex", new Class<?>[] {int.class}, soundId);
        return ((Player[]) Emulator.get("loadedPlayers"))[index].getState();
    }

    private static int choice() {
        return (Integer) Emulator.get("choiceIndex");
    }

    private static void pressUntilChoice(int key, int item) {
        // Presses at most 12 times and stops as soon as the highlighted item has the wanted type;
        // the assertion below fails if 12 presses were not enough.
        for (int i = 0; i < 12 && ((int[]) Emulator.get("itemTypes"))[choice()] != item; i++) {
            Emulator.press(key);
        }
        assertEquals(item, ((int[]) Emulator.get("itemTypes"))[choice()]);
    }

    /** The startup question (sound on?) opens with the cursor on No; Yes is choice 0. */
    private static void cursorToYes() {
        for (int i = 0; i < 10 && choice() != 0; i++) {
            Emulator.press(Emulator.UP);
        }
        assertEquals(0, choice());
    }

    private static void assertLoopStopped() {
        // The first pause lets a tick in progress finish; the counter must then stay unchanged
        // across the next 400 ms.
        Emulator.sleep(100);
        int ticks = (Integer) Emulator.get("screenTicks");
        Emulator.sleep(400);
        assertEquals("the loop is paused", ticks, (int) (Integer) Emulator.get("screenTicks"));
    }

    @Test
    public void aJ30PauseAndHideStopTheLoopAndMusicShowingResumesThem() throws Exception {
        cursorToYes();
        // The pause comes while the cursor is on Yes, so the resume event is visible as the cursor
        // moving back to choice 1.
        app.pauseApp();
        assertLoopStopped();
        // This baseline is read only after the loop is known to be stopped, so any rise shows the
        // resume.
        int ticks = (Integer) Emulator.get("screenTicks");
        app.startApp();
        waitFor("the screen's resume event puts the cursor back on No", () -> choice() == 1);
        waitFor("the loop runs again", () -> (Integer) Emulator.get("screenTicks") > ticks);

        cursorToYes();
        Emulator.pressUntil(Emulator.FIRE, 3, 10000);
        waitFor("Yes starts the title music", () -> playerState(0) == Player.STARTED);
        Display display = Display.getDisplay(GloftSHKP.instance);
        // Showing another Displayable hides the game canvas, in the way an incoming call would.
        display.setCurrent(new Form("call"));
        // PREFETCHED means stopped but still loaded, so the music can be restarted without loading
        // it again.
        waitFor("hiding the canvas stops the music", () -> playerState(0) == Player.PREFETCHED);
        assertLoopStopped();
        display.setCurrent(GloftSHKP.engine);
        waitFor("showing it restarts the title music", () -> playerState(0) == Player.STARTED);
        assertEquals(3, Emulator.state());
    }

    @Test
    public void bJ28MenuSoundsPlayAndTheSoundOptionTurnsThemOff() {
        Emulator.pressUntil(Emulator.FIRE, 6, 10000);
        assertEquals("the title music plays on in the menu", Player.STARTED, playerState(0));
        Emulator.press(Emulator.DOWN);
        // Both conditions together show that music and effects share one channel: starting the
        // effect stops the music.
        waitFor("a menu move plays its effect on the one channel",
                () -> playerState(1) == Player.STARTED && playerState(0) == Player.PREFETCHED);

        pressUntilChoice(Emulator.DOWN, 65540);
        Emulator.pressUntil(Emulator.FIRE, 24, 5000);
        // The item of type -1 is the sound toggle on screen 24; it is used once to turn sound off,
        // and at 127 to turn it back on.
        pressUntilChoice(Emulator.DOWN, -1);
        Emulator.press(Emulator.FIRE);
        waitFor("Sound off stops the channel", () -> playerState(1) == Player.PREFETCHED);
        Emulator.press(Emulator.DOWN);
        Emulator.sleep(300);
        assertEquals("with sound off a move starts nothing", Player.PREFETCHED, playerState(1));
        pressUntilChoice(Emulator.UP, -1);
        Emulator.press(Emulator.FIRE);
        waitFor("Sound on plays its effect", () -> playerState(1) == Player.STARTED);
        // Returns to state 6 so the cheat keys in test c reach the main menu.
        Emulator.pressUntil(Emulator.RIGHT_SOFT, 6, 5000);
    }

    @Test
    public void cJ27ProgressIsWrittenToTheRecordStoreAndReadBack() throws Exception {
        // cheat 3 3 3 1 in the main menu unlocks every level of every slot and saves
        for (int key : new int[] {51, 51, 51, 49}) {
            Emulator.press(key);
        }
        waitFor("level 10 unlocked", () -> ((byte[]) Emulator.get("saveData"))[209] == 14);
        File[] stores = new File(home, ".microemulator/suite-null").listFiles();
        // The file must be larger than the 266-byte save buffer, which shows the record was
        // written to it.
        assertTrue("the record store file", stores.length == 1 && stores[0].length() > 266);

        // the next start's loader step 19 reads the record back
        Field saveData = Game.class.getDeclaredField("saveData");
        saveData.setAccessible(true);
        // Swapping in a zeroed array means the values checked below can only come from loadRecord.
        saveData.set(null, new byte[266]);
        Emulator.call("loadRecord", new Class<?>[0]);
        byte[] record = (byte[]) Emulator.get("saveData");
        assertEquals("level 10 unlocked in slots 1 to 3", 14, record[209]);
        // 1023 is the low ten bits set, one bit per piece.
        assertEquals("all pieces of slot 1", 1023, (int) (Integer) Emulator.call("getSavedPieces",
                new Class<?>[] {int.class}, 1));
    }

    @Test
    public void dJ30DestroyAppStopsTheSounds() throws Exception {
        Emulator.press(Emulator.DOWN);
        waitFor("a menu move plays its effect", () -> playerState(1) == Player.STARTED);
        app.destroyApp(true);
        waitFor("no sound plays on", () -> playerState(1) != Player.STARTED);
        // requestedSlot holds -1 only when stopSound was called with -1.
        assertEquals("stopSound(-1) ran", -1, (int) (Integer) Emulator.get("requestedSlot"));
    }
}
