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
        hero().moveTo(640 << 8, 176 << 8);
        assertTrue(PlayTest.waitFor(() -> PlayTest.entity(87) != null, 5000));
        Sprite patroller = (Sprite) PlayTest.entity(87);
        int[] far = {0};
        assertTrue("it walks its path to the far end and back", PlayTest.waitFor(() -> {
            far[0] = Math.max(far[0], patroller.x);
            return far[0] == 840 && patroller.x < 830 && patroller.mode == 3;
        }, 15000));
        assertTrue("it sees the hero and heads his way", PlayTest.holdUntil(Emulator.RIGHT, () -> patroller.mode == 6, 8000));
        assertTrue("then throws a missile", PlayTest.waitFor(() -> PlayTest.entity(46) != null, 8000));
        assertTrue("a hit that leaves it standing stuns it", fight(patroller, () -> patroller.mode == 9, 10000));
        assertEquals(2, patroller.args[2]);
        assertTrue("the combo beats it", fight(patroller, () -> patroller.mode == 1, 10000));
    }

    @Test
    public void b_theBossShootsLeapsOntoTheHeroAndFallsToTheCombo() {
        hero().moveTo(880 << 8, 176 << 8);
        assertTrue("the boss takes the stage", PlayTest.waitFor(() -> PlayTest.entity(104) != null && Emulator.get("boss") == PlayTest.entity(104), 5000));
        Sprite boss = (Sprite) Emulator.get("boss");
        Emulator.sleep(1500);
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
        Emulator.waitState(9, 30000);
        assertEquals(0, (int) (Integer) Emulator.get("currentLayer"));
        LevelEndTest.start();
        int x = hero().x;
        assertTrue("RIGHT walks", PlayTest.holdUntil(Emulator.RIGHT, () -> hero().x > x + 20, 3000));
    }
}
