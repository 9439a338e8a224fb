/*
 * Drives the level start screens from one boot whose save bytes are patched before the main menu
 * shows, reading the program's state by reflection. Tests run in name order, and each starts where
 * the last one stopped. a enters loading, b runs it to the briefing, and c plays and returns to
 * the main menu. d and e each start from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game, continue, level select, level loading and the briefing, played from the main menu of
 * one boot whose record holds progress in slot 2 (levels 0-2 unlocked, level 2 last reached).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelStartTest {
    /**
     * Offset of slot 2's block in saveData; slot n starts at (n - 1) * 62.
     */
    private static final int SLOT2 = 62;

    @BeforeClass
    public static void bootWithProgress() {
        Emulator.start("memory");
        Emulator.waitState(19, 30000);
        // At the startup question the record is patched in place. Byte 193 is set and slot 2's
        // level byte becomes 2. The slot 2 bit (4) goes into the flag bytes of levels 1 and 2, and
        // the slot 3 bit (8) into level 0's. Slot 2 gets 37 coins, max health 8, 4 lives and 5
        // pieces.
        byte[] s = save();
        s[193] = 1;
        s[10 + SLOT2] = 2;
        s[200] |= 4;
        s[201] |= 4;
        s[199] |= 8;
        s[4 + SLOT2] = 37;
        s[5 + SLOT2] = 8;
        s[6 + SLOT2] = 4;
        s[9 + SLOT2] = 5;
        // saveRecord then loadRecord round-trips the patched bytes through the record store before
        // the menus show.
        Emulator.call("saveRecord", new Class<?>[0]);
        Emulator.call("loadRecord", new Class<?>[0]);
        // FIRE leads to the title (3), then to the main menu (6).
        Emulator.pressUntil(Emulator.FIRE, 3, 10000);
        Emulator.pressUntil(Emulator.FIRE, 6, 10000);
    }

    private static byte[] save() {
        return (byte[]) Emulator.get("saveData");
    }

    private static int num(String field) {
        return ((Number) Emulator.get(field)).intValue();
    }

    private static boolean atPrompt() {
        // The prompt is the last load step: with 12 load ops it shows at loadStep 11.
        return num("loadStep") + 1 == num("loadOpCount");
    }

    private static void waitPrompt() {
        long end = System.currentTimeMillis() + 30000;
        while (!atPrompt()) {
            // Fails if the screen leaves loading (state 9) before the prompt appears, or after 30
            // seconds.
            assertEquals("loading", 9, Emulator.state());
            assertTrue("the loads end at the prompt", System.currentTimeMillis() < end);
            Emulator.sleep(20);
        }
    }

    /** From play: the pause menu, Main menu, Yes. */
    private static void pauseToMainMenu() {
        Emulator.pressUntil(Emulator.LEFT_SOFT, 16, 10000);
        // Four DOWN presses move from the first pause item to Main menu; FIRE opens its confirm
        // (19), where UP picks Yes.
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.pressUntil(Emulator.FIRE, 19, 5000);
        Emulator.press(Emulator.UP);
        Emulator.pressUntil(Emulator.FIRE, 6, 30000);
    }

    @Test
    public void a_continueResumesAtTheSlotsLastLevel() {
        assertEquals("Continue is shown and has the cursor", 0, num("choiceIndex"));
        // Continue sits at index 0, so FIRE alone takes it.
        Emulator.pressUntil(Emulator.FIRE, 9, 5000);
        assertEquals("level 2, last reached in slot 2", 2, num("levelNumber"));
        assertEquals(2, num("saveSlot"));
        assertFalse((Boolean) Emulator.get("demoMode"));
    }

    @Test
    public void b_loadingRunsOneStepPerTickThenWaitsForFive() {
        // Both count from 0 at the entry to 9; a tick runs its load before it counts itself.
        while (!atPrompt()) {
            int step = num("loadStep");
            // For example, at screenTicks 3 no more than loadStep 4 is allowed.
            assertTrue("at most one load per tick", step <= num("screenTicks") + 1);
            Emulator.sleep(5);
        }
        // A second at the prompt must not leave state 9. The counters loaded from slot 2 match the
        // patched bytes, with health filled up to max health.
        Emulator.sleep(1000);
        assertEquals("the prompt waits for 5", 9, Emulator.state());
        int[] counters = (int[]) Emulator.get("counters");
        assertEquals("coins", 37, counters[0]);
        assertEquals("pieces", 5, counters[1]);
        assertEquals("lives", 4, counters[5]);
        assertEquals("max health", 8, counters[8]);
        assertEquals("health", 8, counters[3]);
        Emulator.pressUntil(Emulator.FIRE, 26, 5000);
    }

    @Test
    public void c_briefingStartsPlayOnFire() {
        assertEquals(26, Emulator.state());
        Emulator.sleep(500);
        assertEquals("the briefing waits", 26, Emulator.state());
        Emulator.pressUntil(Emulator.FIRE, 10, 5000);
        pauseToMainMenu();
    }

    @Test
    public void d_selectLevelListsUnlockedLevelsAndStartsOne() {
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.pressUntil(Emulator.FIRE, 22, 5000);
        // Bit 2 of itemFlags marks a hidden item; index 2 is slot 3, shown because of the 8 bit
        // set in byte 199.
        assertEquals("slot 3 is shown once unlocked", 0, ((int[]) Emulator.get("itemFlags"))[2] & 2);
        Emulator.pressUntil(Emulator.FIRE, 21, 5000);
        int[] flags = (int[]) Emulator.get("itemFlags");
        // Levels 0 to 2 are listed and levels 3 to 10 are hidden.
        for (int level = 0; level < 11; level++) {
            assertEquals("level " + level, level <= 2 ? 0 : 2, flags[level] & 2);
        }
        // The test backs out to the slot select and goes in again, then presses UP twice to reach
        // level 0 before FIRE starts loading.
        Emulator.pressUntil(Emulator.RIGHT_SOFT, 22, 5000);
        Emulator.pressUntil(Emulator.FIRE, 21, 5000);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.pressUntil(Emulator.FIRE, 9, 5000);
        assertEquals(0, num("levelNumber"));
        assertFalse("with byte 193 set, level 0 is no intro", (Boolean) Emulator.get("demoMode"));
        waitPrompt();
        // For this level the briefing (26) comes before play.
        Emulator.pressUntil(Emulator.FIRE, 26, 5000);
        Emulator.pressUntil(Emulator.FIRE, 10, 5000);
        pauseToMainMenu();
    }

    @Test
    public void e_newGameWipesThenPlaysTheIntroInTheChosenSlot() {
        Emulator.press(Emulator.DOWN);
        // New game asks first (19); Yes wipes the progress before the slot select shows.
        Emulator.pressUntil(Emulator.FIRE, 19, 5000);
        Emulator.press(Emulator.UP);
        Emulator.pressUntil(Emulator.FIRE, 22, 5000);
        byte[] s = save();
        // After the wipe, slot 2's level byte at 72 reads -1.
        assertEquals("progress wiped", -1, s[10 + SLOT2]);
        assertEquals(0, s[193]);
        assertEquals("slot 3 hidden again", 2, ((int[]) Emulator.get("itemFlags"))[2] & 2);
        // UP moves the cursor to slot 1, which is kept in byte 191; the intro then loads as level
        // 6 in demo mode.
        Emulator.press(Emulator.UP);
        Emulator.pressUntil(Emulator.FIRE, 9, 5000);
        assertTrue("the intro plays in demo mode", (Boolean) Emulator.get("demoMode"));
        assertEquals(6, num("levelNumber"));
        assertEquals("slot 1 remembered", 1, save()[191]);
        assertEquals(1, num("saveSlot"));
        waitPrompt();
        Emulator.pressUntil(Emulator.FIRE, 10, 5000);
    }
}
