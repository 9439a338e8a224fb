/*
 * Plays through the enemies of the shipped level in one game session. The class setup reaches play
 * and sets a counter; the name-ordered tests then move the hero, hold and press keys, and poll
 * entity state until each expected change appears or a timeout passes. The order a, ab, b, c
 * matters because each test starts where the previous one left the game, and c runs on to the end
 * of the intro. Private game methods are reached through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The enemies past the pit of the shipped level (src/data/level.txt): the patroller (type 87) on
 * its path between x 712 and 840, and the boss (type 104) at column 60. The hero is put down near
 * each, then played with the keys. Past them, the exit ends the intro and level 0 follows.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {
    @BeforeClass
    public static void toPlay() {
        PlayTest.toPlay();
        Emulator.call("setCounter", new Class<?>[] {int.class, int.class, boolean.class}, 3, 12, false);
    }

    static Sprite hero() {
        return (Sprite) Emulator.get("player");
    }

    /** Walks at the enemy and attacks it whenever it is in reach, until the check holds. */
    static boolean fight(Sprite enemy, PlayTest.Check check, long ms) {
        // Each round either presses fire once while the hero is in reach, or walks toward the
        // enemy for up to 300 ms until he is. The check runs before each round and once more for
        // the result, so a timeout returns false rather than throwing.
        long end = System.currentTimeMillis() + ms;
        while (!check.ok() && System.currentTimeMillis() < end) {
            if (Sprite.nearestType == 1) {
                Emulator.press(Emulator.FIRE);
            } else {
                PlayTest.holdUntil(enemy.x > hero().x ? Emulator.RIGHT : Emulator.LEFT, () -> Sprite.nearestType == 1, 300);
            }
        }
        return check.ok();
    }

    @Test
    public void a_thePatrollerWalksItsPathChasesThrowsAndIsStunnedThenBeaten() {
        // moveTo takes coordinates shifted left by 8, while the checks read x unshifted.
        hero().moveTo(640 << 8, 176 << 8);
        assertTrue(PlayTest.waitFor(() -> PlayTest.entity(87) != null, 5000));
        Sprite patroller = (Sprite) PlayTest.entity(87);
        // A one-element array lets the lambda keep the largest x seen across polls.
        int[] far = {0};
        assertTrue("it walks its path to the far end and back", PlayTest.waitFor(() -> {
            far[0] = Math.max(far[0], patroller.x);
            // Holds only once the far end 840 has been reached and the patroller is back below 830
            // in mode 3.
            return far[0] == 840 && patroller.x < 830 && patroller.mode == 3;
        }, 15000));
        assertTrue("it sees the hero and heads his way", PlayTest.holdUntil(Emulator.RIGHT, () -> patroller.mode == 6, 8000));
        assertTrue("then throws a missile", PlayTest.waitFor(() -> PlayTest.entity(46) != null, 8000));
        assertTrue("a hit that leaves it standing stuns it", fight(patroller, () -> patroller.mode == 9, 10000));
        assertEquals(2, patroller.args[2]);
        assertTrue("the combo beats it", fight(patroller, () -> patroller.mode == 1, 10000));
    }

    @Test
    public void ab_actionFiftyFourSendsOutItsObjectAndAPathRunsOnPastSpeedChanges() throws Exception {
        // Places a type 8 entity 60 to the right of the hero and runs action 54 on it directly; an
        // entity of type 156 must then exist.
        Sprite thrower = LemmingsLogic.createEntity(8, hero().x + 60, hero().y);
        java.lang.reflect.Method action = LemmingsLogic.class.getDeclaredMethod("applyActionCode", Sprite.class, int.class, int.class, int.class);
        action.setAccessible(true);
        action.invoke(null, thrower, 0, 54, 0);
        assertTrue(PlayTest.entity(156) != null);

        // Waypoints 37 and 38 each change the speed and pass on to the next; 39 is the goal.
        short[] path = {100, 100, 9002, 10, 2, 200, 100, 9003, 10, 3, 300, 100, -1, 0, 0};
        // The global waypoint arrays are copied first and restored in finally, so the level's own
        // paths are back for the later tests even when an assertion fails.
        short[] data = Sprite.waypointData.clone();
        short[] ids = Sprite.waypointIds.clone();
        int count = Sprite.waypointCount;
        try {
            // Waypoints take 5 shorts each, so index 37 starts at 185; the three rows become
            // waypoints 37 to 39, and the expected 3 << 8 matches the fifth short of row 38.
            System.arraycopy(path, 0, Sprite.waypointData, 185, 15);
            Sprite.waypointIds[37] = 9001;
            Sprite.waypointIds[38] = 9002;
            Sprite.waypointIds[39] = 9003;
            // A count of 40 puts index 39 within range.
            Sprite.waypointCount = 40;
            Sprite platform = new Sprite();
            platform.motion = new int[10];
            platform.params = new short[4];
            platform.y = 100;
            platform.waypointIndex = 37;
            java.lang.reflect.Method head = Sprite.class.getDeclaredMethod("headToWaypoint", int.class, int.class);
            head.setAccessible(true);
            head.invoke(platform, 37, 1);
            assertEquals("it heads for the goal at the last speed", 3 << 8, platform.motion[2]);
        } finally {
            System.arraycopy(data, 0, Sprite.waypointData, 0, data.length);
            System.arraycopy(ids, 0, Sprite.waypointIds, 0, ids.length);
            Sprite.waypointCount = count;
        }
    }

    @Test
    public void b_theBossShootsLeapsOntoTheHeroAndFallsToTheCombo() {
        hero().moveTo(880 << 8, 176 << 8);
        assertTrue("the boss takes the stage", PlayTest.waitFor(() -> PlayTest.entity(104) != null && Emulator.get("boss") == PlayTest.entity(104), 5000));
        Sprite boss = (Sprite) Emulator.get("boss");
        Emulator.sleep(1500);
        // Checked 1.5 s after the boss appears, within 8 of the midpoint of its x and the hero's.
        assertEquals("the camera frames the boss and the hero", (boss.x + hero().x) / 2, (Integer) Emulator.get("cameraX"), 8);
        assertTrue("it shoots", PlayTest.waitFor(() -> PlayTest.entity(105) != null, 10000));
        assertTrue("it leaps and drops where the hero stands", PlayTest.waitFor(() -> boss.mode == 9, 15000));
        assertTrue("dodged, it lands and lies open", PlayTest.holdUntil(Emulator.LEFT, () -> boss.mode == 21, 5000));
        boss.args[2] = 1; // its last hit point
        assertTrue("the combo beats it", fight(boss, () -> boss.mode == 30, 10000));
    }

    @Test
    public void c_theIntroEndsInLevelZeroWhereTheHeroPlays() {
        LevelEndTest.toExit();
        // Up to 30 s for the exit to lead to screen 9, where level 0 must be the current level.
        Emulator.waitState(9, 30000);
        assertEquals(0, (int) (Integer) Emulator.get("levelNumber"));
        LevelEndTest.start();
        int x = hero().x;
        // Holding RIGHT must carry the hero more than 20 past the x read beforehand, within 3 s.
        assertTrue("RIGHT walks", PlayTest.holdUntil(Emulator.RIGHT, () -> hero().x > x + 20, 3000));
    }
}
