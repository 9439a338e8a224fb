/*
 * Plays the end of a level through reflection calls into the running program, then checks screen
 * states, save bytes, best scores and the stored record. Each test reaches play from the main menu
 * or from where the previous test stopped, then moves the hero. The tests run in name order on one
 * boot and save slot 2, so they depend on each other. b plays the level 2 that a left loading, c
 * starts the level b left loading, and d dies in the level c restarted. Slot 2's save bytes start
 * at (SLOT - 1) * 62 = 62.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Finishing a level, the results, game over and retry, and the ending (JOBS J17-J19). Each test
 * starts its level from the main menu with enterLevel and moves the hero into the exit trigger or
 * the spikes; all that follows runs as the program runs it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelEndTest {
    /**
     * Save slot for every level played here; it sets both the slot passed to the program and the
     * block read back from saveData, which lies 62 bytes further per slot.
     */
    static final int SLOT = 2;

    @BeforeClass
    public static void boot() {
        Emulator.toMainMenu();
    }

    /**
     * Waits for the main menu (state 6), selects slot SLOT before entering the level directly,
     * then answers the loading prompt and the briefing.
     */
    static void play(int level) {
        Emulator.waitState(6, 30000);
        Emulator.call("loadSlot", new Class<?>[] {int.class}, SLOT);
        Emulator.call("enterLevel", new Class<?>[] {int.class}, level);
        start();
    }

    /** Answers the loading prompt and the briefing. */
    static void start() {
        Emulator.pressUntil(Emulator.FIRE, 26, 60000);
        Emulator.pressUntil(Emulator.FIRE, 10, 20000);
    }

    /** Puts the hero inside the exit: the level's rightmost trigger. */
    static void toExit() {
        short[] data = (short[]) Emulator.get("entityData");
        short[] offsets = (short[]) Emulator.get("entityOffsets");
        int exit = -1;
        // Each offsets entry indexes one entity record in data: word 0 is its kind, with 1 for a
        // trigger, word 2 its x and word 3 its y. The loop keeps the kind-1 record with the
        // largest x and leaves the last offset out of the scan.
        for (int i = 0; i < offsets.length - 1; i++) {
            if (data[offsets[i]] == 1 && (exit < 0 || data[offsets[i] + 2] > data[exit + 2])) {
                exit = offsets[i];
            }
        }
        Sprite hero = (Sprite) Emulator.get("player");
        // held there until it fires: the exit comes to life only once the camera has caught up
        for (long end = System.currentTimeMillis() + 10000; Sprite.playerState != 30 && Emulator.state() == 10
                && System.currentTimeMillis() < end;) {
            // Aims at the bottom centre of the trigger box, with words 7 and 8 used as its width
            // and height. For example x 500, width 32, y 100 and height 48 give (516, 148), both
            // shifted left by 8 as every moveTo here is. The loop ends at playerState 30, when
            // play (state 10) is left, or after ten seconds.
            hero.moveTo((data[exit + 2] + data[exit + 7] / 2) << 8, (data[exit + 3] + data[exit + 8]) << 8);
            Emulator.sleep(50);
        }
    }

    /**
     * Reads a counter through the program's getCounter; the asserts below use index 5 as lives and
     * 8 as max health.
     */
    static int counter(int i) {
        return (Integer) Emulator.call("getCounter", new Class<?>[] {int.class}, i);
    }

    static byte[] save() {
        return (byte[]) Emulator.get("saveData");
    }

    static int best(int level) {
        return (Integer) Emulator.call("getBestScore", new Class<?>[] {int.class, int.class}, level, SLOT);
    }

    static boolean unlocked(int level, int slot) {
        return (Boolean) Emulator.call("isLevelUnlocked", new Class<?>[] {int.class, int.class}, level, slot);
    }

    static int[] results() {
        return (int[]) Emulator.get("results");
    }

    /** Waits for the board to finish counting up (resultIndex 6). */
    static void waitCounted() {
        long end = System.currentTimeMillis() + 30000;
        while ((Integer) Emulator.get("statIndex") < 6) {
            assertTrue("results counted up", System.currentTimeMillis() < end);
            Emulator.sleep(50);
        }
    }

    /**
     * Reads record 1 of the first record store straight from RMS, so the test can compare what was
     * written with saveData in memory; the store is closed even if getRecord throws.
     */
    static byte[] stored() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void a_exitClearsTheLevelCountsTheScoreAndTheCommitSavesAndGoesOn() throws Exception {
        play(1);
        // Coins (counter 0) are set to 7 so the saved coin byte can be checked against a known
        // value.
        Emulator.call("setCounter", new Class<?>[] {int.class, int.class, boolean.class}, 0, 7, false);
        toExit();
        // Two waits: state 17 once the exit fires, then the results board (23).
        Emulator.waitState(17, 10000);
        Emulator.waitState(23, 20000);
        assertEquals("the exit fired once: no second celebration", 0, Sprite.playerState);
        waitCounted();
        // Index 5 holds the total, which is the first four results summed minus the fifth: 100 +
        // 40 + 0 + 20 - 10 = 150.
        int score = results()[5];
        assertTrue("time bonus counted", score > 0);
        assertEquals("the board shows computeScore", score, results()[0] + results()[1] + results()[2] + results()[3] - results()[4]);
        // Lives and max health are read before the commit, so the save bytes can be compared with
        // the values in play.
        int lives = counter(5);
        int maxHealth = counter(8);
        // LEFT_SOFT commits the results; the program then loads level 2 (state 9).
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(9, 10000);
        assertEquals(2, (int) (Integer) Emulator.get("levelNumber"));
        int base = (SLOT - 1) * 62;
        assertTrue("next level unlocked", unlocked(2, SLOT));
        // With base 62, the level cap is byte 72, coins byte 66, max health byte 67 and lives byte
        // 68.
        assertEquals("level cap", 2, save()[10 + base]);
        assertEquals("coins", 7, save()[4 + base]);
        assertEquals("max health", maxHealth, save()[5 + base]);
        assertEquals("lives", lives, save()[6 + base]);
        assertEquals("best score", score, best(1));
        assertArrayEquals("record saved", save(), stored());
    }

    @Test
    public void b_aRewardLevelShowsTheRewardBeforeTheResultsAndPassesOverLevel3() {
        // Continues with level 2, which a left loading; this level shows a reward screen (25)
        // before FIRE reaches the results.
        start();
        toExit();
        Emulator.waitState(25, 30000);
        Emulator.pressUntil(Emulator.FIRE, 23, 10000);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(9, 10000);
        // The commit loads level 4 rather than 3, yet both are unlocked and the cap byte reads 4.
        assertEquals(4, (int) (Integer) Emulator.get("levelNumber"));
        assertTrue(unlocked(3, SLOT) && unlocked(4, SLOT));
        assertEquals("level cap", 4, save()[10 + (SLOT - 1) * 62]);
    }

    /** Takes the last life: the hero falls onto the first spikes of the map with no life left. */
    static void loseLastLife() {
        Sprite hero = (Sprite) Emulator.get("player");
        // Lets any running action end (playerState 0, up to five seconds) before the hero is
        // moved.
        for (long end = System.currentTimeMillis() + 5000; Sprite.playerState != 0 && System.currentTimeMillis() < end;) {
            Emulator.sleep(50);
        }
        int cols = (Integer) Emulator.get("mapCols"), rows = (Integer) Emulator.get("mapRows");
        Class<?>[] types = {int.class, int.class, int.class};
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                // Columns form the outer loop, so the tile of type 16 nearest the left edge is
                // taken, checked with the third argument 0.
                if ((Integer) Emulator.call("getTileType", types, c, r, 0) == 16) {
                    // Drops the hero one tile right of the spike and 40 pixels above its row: a
                    // spike at column 10, row 12 gives (176, 152) before the shift.
                    hero.moveTo((c * 16 + 16) << 8, (r * 16 - 40) << 8); // over the two-tile pit
                    // Setting c to cols ends the outer loop as well.
                    c = cols;
                    break;
                }
            }
        }
        // Lives stay at 0 until the death transition is over, whatever the hero picks up.
        for (long end = System.currentTimeMillis() + 20000; Emulator.state() != 18;) {
            assertTrue("the hero dies", System.currentTimeMillis() < end);
            Emulator.call("setCounter", new Class<?>[] {int.class, int.class, boolean.class}, 5, 0, false);
            Emulator.sleep(20);
        }
        // Lives are set once more after state 18 is reached. Game over (state 15) must then show,
        // with the stored lives byte 68 back at 2.
        Emulator.call("setCounter", new Class<?>[] {int.class, int.class, boolean.class}, 5, 0, false);
        Emulator.waitState(15, 20000);
        assertEquals("stored lives reset", 2, save()[6 + (SLOT - 1) * 62]);
        // FIRE leads to the Yes/No question (19); c picks Yes with UP, while d takes the default
        // with FIRE alone.
        Emulator.pressUntil(Emulator.FIRE, 19, 10000);
    }

    @Test
    public void c_gameOverYesRestartsTheLevelOnce() {
        start();
        // The level is read after start, so the restart can be checked to load the same one.
        int level = (Integer) Emulator.get("levelNumber");
        loseLastLife();
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(9, 10000);
        start();
        assertEquals(level, (int) (Integer) Emulator.get("levelNumber"));
        // Lives come back from the slot's stored byte, which loseLastLife saw reset to 2.
        assertEquals("lives from the slot", 2, counter(5));
    }

    @Test
    public void d_gameOverNoGoesToTheMainMenu() {
        loseLastLife();
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(6, 30000);
    }

    @Test
    public void e_theLastLevelPlaysTheEndingUnlocksTheHardSlotAndMarksTheSlotCompleted() throws Exception {
        // Slot 3's state is read through isLevelUnlocked(0, 3) before any play.
        assertTrue("the hard slot starts locked", !unlocked(0, 3));
        play(10);
        toExit();
        // After the exit of level 10, states 14 and then 13 come before FIRE reaches the results
        // board.
        Emulator.waitState(14, 20000);
        Emulator.waitState(13, 20000);
        assertTrue("hard slot unlocked", unlocked(0, 3));
        Emulator.pressUntil(Emulator.FIRE, 23, 10000);
        waitCounted();
        int score = results()[5];
        Emulator.press(Emulator.LEFT_SOFT);
        // After the commit the high scores (7) show, and LEFT_SOFT leads back to the main menu
        // (6).
        Emulator.waitState(7, 10000);
        Emulator.pressUntil(Emulator.LEFT_SOFT, 6, 20000);
        assertEquals("best score", score, best(10));
        // Byte 192 holds one completion bit per slot; for slot 2 it is 1 << 2 = 4.
        assertTrue("slot completed", (save()[192] & 1 << SLOT) != 0);
        assertArrayEquals("record saved", save(), stored());
    }
}
