/*
 * Plays through the level a new game starts on, test after test in name order, each picking up
 * where the hero stood at the end of the previous one. Keys go in through Emulator.press, or are
 * held through the engine's key handlers until a condition on the program's fields holds. Fields
 * are read by reflection through of: on the player, on Sprite's statics, or on a sprite found by
 * type in the active pool. The asserts check player state numbers, positions in pixels, counters
 * and entity modes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing the shipped level (the demo level a new game starts on), left to right, in one run:
 * ladder at column 1, start at 2, chest 4, crate 6, heart 11, piece 12, coin 13, icon 14, enemy 17,
 * checkpoint 20, dialogue trigger 23, pit 33-34 (src/data/level.txt).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void toPlay() {
        Emulator.toMainMenu();
        Emulator.pressUntil(Emulator.FIRE, 22, 10000); // New game
        Emulator.pressUntil(Emulator.FIRE, 9, 10000); // slot
        Emulator.pressUntil('5', 10, 60000); // the loader's prompt
    }

    static Object of(Object owner, String name) {
        try {
            // Reads a field declared on the owner's own class, since getDeclaredField does not
            // search superclasses, or a static field when owner is a Class. Reflection errors
            // become assertion failures.
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int player(String name) {
        return (Integer) of(Emulator.get("player"), name);
    }

    static int sprite(String name) {
        // Reads statics of Sprite such as playerState and nearestType, not fields of one sprite.
        return (Integer) of(Sprite.class, name);
    }

    static int counter(int i) {
        return ((int[]) Emulator.get("counters"))[i];
    }

    static Object entity(int type) {
        Object[] pool = (Object[]) Emulator.get("activeSprites");
        // Returns the first of the first activeCount sprites in the pool whose type matches, or
        // null; entries past activeCount are not looked at.
        for (int i = 0; i < (Integer) Emulator.get("activeCount"); i++) {
            if ((Integer) of(pool[i], "type") == type) {
                return pool[i];
            }
        }
        return null;
    }

    interface Check {
        boolean ok();
    }

    /** Holds the key until the check holds (or the time is over), then releases it. */
    static boolean holdUntil(int key, Check check, long ms) {
        // Presses through the engine directly so the key stays down across ticks. The check is
        // polled every 40 ms, and after the release a 100 ms pause comes before the final check,
        // whose result is returned.
        GloftSHKP.engine.keyPressed(key);
        long end = System.currentTimeMillis() + ms;
        while (!check.ok() && System.currentTimeMillis() < end) {
            Emulator.sleep(40);
        }
        GloftSHKP.engine.keyReleased(key);
        Emulator.sleep(100);
        return check.ok();
    }

    static boolean waitFor(Check check, long ms) {
        // Like holdUntil without a key: true if the check holds by the deadline.
        long end = System.currentTimeMillis() + ms;
        while (!check.ok() && System.currentTimeMillis() < end) {
            Emulator.sleep(40);
        }
        return check.ok();
    }

    @Test
    public void a_walkJumpDuckClimbAndTheCameraFollows() {
        Emulator.press(Emulator.DOWN);
        // The player states used below are 4 ducking, 0 standing and 23 on the ladder; y 176 is
        // the floor the hero lands on.
        assertTrue("DOWN ducks", waitFor(() -> sprite("playerState") == 4, 2000));
        Emulator.press(Emulator.UP);
        assertTrue("UP stands up", waitFor(() -> sprite("playerState") == 0, 2000));
        int x = player("x");
        int camera = (Integer) Emulator.get("cameraX");
        // Walking more than 20 px right must also move cameraX.
        assertTrue("6 walks right", holdUntil('6', () -> player("x") > x + 20, 3000));
        assertTrue("the camera follows", (Integer) Emulator.get("cameraX") > camera);
        assertTrue(waitFor(() -> sprite("playerState") == 0, 2000));
        Emulator.press(Emulator.UP);
        // A jump shows as y below 160, and the landing as y back at 176 in state 0.
        assertTrue("UP jumps", waitFor(() -> player("y") < 160, 2000));
        assertTrue("and lands", waitFor(() -> player("y") == 176 && sprite("playerState") == 0, 3000));
        int right = player("x");
        // LEFT is held until the ladder grip (23), since the ladder lies left of the start.
        assertTrue("LEFT walks left to the ladder and grips it", holdUntil(Emulator.LEFT, () -> sprite("playerState") == 23, 5000));
        assertTrue(player("x") < right);
        assertTrue("UP climbs", holdUntil(Emulator.UP, () -> player("y") < 150, 3000));
        // Key '3' jumps off the ladder; landing with x above 40 puts the hero to the right of it.
        Emulator.press('3');
        assertTrue("3 jumps off to the right", waitFor(() -> player("y") == 176 && player("x") > 40, 3000));
    }

    @Test
    public void b_fireUsesTheChestThenGrabsAndThrowsTheCrate() {
        int lives = counter(5);
        // nearestType is what FIRE acts on: 2 for the chest, 3 for the crate, and 1 for the enemy
        // in d.
        assertTrue("at the chest", holdUntil(Emulator.RIGHT, () -> sprite("nearestType") == 2, 3000));
        Emulator.press(Emulator.FIRE);
        assertTrue("opening it", waitFor(() -> sprite("playerState") == 18, 2000));
        assertTrue("done", waitFor(() -> sprite("playerState") == 0, 5000));
        // The chest is the entity of type 13; mode 37 and one extra life show it opened and its
        // icon was taken.
        assertEquals("the chest is open", 37, of(entity(13), "mode"));
        assertEquals("its icon gave a life", lives + 1, counter(5));

        assertTrue("at the crate", holdUntil(Emulator.RIGHT, () -> sprite("nearestType") == 3, 3000));
        Emulator.press(Emulator.FIRE);
        // The crate (type 12) is fetched before the grab so the player's target can be compared
        // with it by identity.
        Object crate = entity(12);
        assertTrue("carried", waitFor(() -> of(Emulator.get("player"), "target") == crate && sprite("playerState") == 0, 2000));
        int x = (Integer) of(crate, "x");
        Emulator.press(Emulator.FIRE);
        // A throw moves the crate more than 40 px in either direction, and target is cleared.
        assertTrue("thrown", waitFor(() -> Math.abs((Integer) of(crate, "x") - x) > 40, 2000));
        assertNull(of(Emulator.get("player"), "target"));
    }

    @Test
    public void c_itemsAddToTheirCountersAndAHundredCoinsGiveALife() {
        int health = counter(3);
        int lives = counter(5);
        // Coins are set to 99 so the next coin taken is the 100th.
        Emulator.call("setCounter", new Class<?>[] {int.class, int.class, boolean.class}, 0, 99, false);
        assertTrue("the HUD takes the coin count", waitFor(() -> (Integer) Emulator.get("shownCoins") == 99, 2000));
        // RIGHT is held until lives grow by 2: one from the icon and one from the 100th coin,
        // which also sets coins back to 0.
        assertTrue("walking right takes them all", holdUntil(Emulator.RIGHT, () -> counter(5) == lives + 2, 5000));
        assertTrue("heart", counter(3) > health);
        assertEquals("piece 0", 1, counter(1));
        assertEquals("the 100th coin: a life (icon: the other), coins back to 0", 0, counter(0));
        int[] results = (int[]) Emulator.get("results");
        // results[7] counts coins taken and results[8] icons taken, the chest's and the level's.
        assertEquals("coins taken", 1, results[7]);
        assertEquals("icons taken (chest, level)", 2, results[8]);
    }

    @Test
    public void d_theEnemyHurtsThenFallsToTheThreeHitCombo() {
        int health = counter(3);
        // Touching the enemy shows as playerState 9 with lower health, and a timer above 0 is the
        // blink.
        assertTrue("touching the enemy hurts", holdUntil(Emulator.RIGHT, () -> sprite("playerState") == 9, 3000));
        assertTrue(counter(3) < health);
        assertTrue("invulnerable for a while (the blink)", player("timer") > 0);
        assertTrue(waitFor(() -> sprite("playerState") == 0, 5000));
        Object enemy = entity(55);
        // The enemy has type 55, and args[2] counts the hits it has left, starting from 3.
        int[] hits = (int[]) of(enemy, "args");
        for (int hit = 1; hit <= 3; hit++) {
            assertEquals("in reach", 1, sprite("nearestType"));
            Emulator.press(Emulator.FIRE);
            // The lambda needs an effectively final value, so the loop count is copied: hit 1
            // waits for 2 hits left, hit 3 for 0.
            int left = 3 - hit;
            assertTrue("hit " + hit, waitFor(() -> hits[2] == left, 2000));
            assertTrue(waitFor(() -> sprite("playerState") == 0, 2000));
        }
        assertEquals("the third hit defeats it", 1, of(enemy, "mode"));
    }

    @Test
    public void e_theTriggerScriptPansTheCameraAndFirePagesTheDialogue() {
        int[] furthest = {0};
        // While walking right, furthest keeps the largest cameraX minus player x, to show the
        // script panned the camera ahead. The hold ends once dialogText is set.
        assertTrue("the trigger opens the dialogue", holdUntil(Emulator.RIGHT, () -> {
            furthest[0] = Math.max(furthest[0], (Integer) Emulator.get("cameraX") - player("x"));
            return Emulator.get("dialogText") != null;
        }, 5000));
        assertTrue("the camera went ahead of the player", furthest[0] > 60);
        // '5' pages the dialogue; with a single page it closes and dialogText returns to null.
        Emulator.press('5');
        assertTrue("5 pages it (one page: closed)", waitFor(() -> Emulator.get("dialogText") == null, 2000));
    }

    @Test
    public void f_aPitCostsALifeAndStateEighteenRespawnsAtTheCheckpoint() {
        // The checkpoint has type 5, and mode 6 marks it as passed.
        Object checkpoint = entity(5);
        assertNotNull(checkpoint);
        assertEquals("the checkpoint was passed", 6, of(checkpoint, "mode"));
        int lives = counter(5);
        boolean[] seen = {false};
        // seen latches state 18 on any poll because |= runs before &&, and the hold ends once 18
        // has been seen and play (10) is back. If the polls missed 18, the assert below waits for
        // it.
        holdUntil(Emulator.RIGHT, () -> (seen[0] |= Emulator.state() == 18) && Emulator.state() == 10, 8000);
        assertTrue("through state 18", seen[0] || waitFor(() -> Emulator.state() == 18, 3000));
        Emulator.waitState(10, 10000);
        assertTrue(waitFor(() -> counter(5) == lives - 1, 3000));
        // The respawn x must be within 24 px of 336.
        assertEquals("back where the checkpoint was passed", 336, player("x"), 24);
    }

    @Test
    public void g_thePauseMenuOpensOnTheLeftSoftKeyAndItsItemsWork() {
        Emulator.pressUntil(Emulator.LEFT_SOFT, 16, 5000);
        // FIRE on the first item, Resume, returns to play.
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(10, 3000); // Resume
        // Pairs of a pause item and the state it opens: Options (2) opens 24 and Help (3) opens
        // 20. RIGHT_SOFT then returns to the pause menu (16).
        int[] items = {2, 24, 3, 20}; // Options, Help: each opens and the right soft key comes back
        for (int i = 0; i < items.length; i += 2) {
            Emulator.pressUntil(Emulator.LEFT_SOFT, 16, 5000);
            select(items[i]);
            Emulator.waitState(items[i + 1], 5000);
            Emulator.pressUntil(Emulator.RIGHT_SOFT, 16, 5000);
        }
        select(1); // Restart level: the confirm, No stays
        Emulator.waitState(19, 5000);
        // FIRE on the confirm's default No keeps the pause menu.
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(16, 5000);
        select(5); // Exit: the confirm, No stays
        Emulator.waitState(19, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(16, 5000);
        select(1); // Restart level, Yes: loading, then play from the start
        Emulator.waitState(19, 5000);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(9, 5000);
        // Restart reloads the level: '5' answers the prompt, and the hero is back at the start x
        // of 40.
        Emulator.pressUntil('5', 10, 60000);
        assertEquals(40, player("x"));
        Emulator.pressUntil(Emulator.LEFT_SOFT, 16, 5000);
        select(4); // Main menu, Yes
        Emulator.waitState(19, 5000);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(6, 5000);
    }

    static void select(int item) {
        // At most 8 DOWN presses to reach the item; the assert fails if it is never reached,
        // otherwise FIRE selects it.
        for (int i = 0; i < 8 && (Integer) Emulator.get("choiceIndex") != item; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(item, Emulator.get("choiceIndex"));
        Emulator.press(Emulator.FIRE);
    }
}
