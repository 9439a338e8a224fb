/*
 * Starts the program on an in-memory record store, checks that its run loop advances screenTicks
 * within about five seconds, then follows boot to the startup question and on to the title.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void midletStartsAndItsLoopTicksThroughBootToTheTitle() {
        Emulator.start("memory");
        int ticks = (Integer) Emulator.get("screenTicks");
        for (int i = 0; i < 50 && (Integer) Emulator.get("screenTicks") <= ticks; i++) {
            Emulator.sleep(100);
        }
        assertTrue("the run loop ticks", (Integer) Emulator.get("screenTicks") > ticks);
        // logo, loading, splash, loading, message, then the startup question over state 0
        Emulator.waitState(19, 30000);
        Emulator.pressUntil(Emulator.FIRE, 3, 10000);
    }
}
