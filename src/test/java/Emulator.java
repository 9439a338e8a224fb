import java.lang.reflect.Field;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in this JVM under MicroEmulator's headless device, as README's headless command
 * does, and drives its canvas with key events. Each test class runs in a JVM of its own (pom.xml).
 */
final class Emulator {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start(String rms) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", rms, "--propertiesjad", "src/main/jad/GloftSHKP.jad",
                "--appclassloader", "system", "GloftSHKP"});
    }

    static Object get(String name) {
        try {
            Field f = Game.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(String name, Class<?>[] types, Object... args) {
        try {
            java.lang.reflect.Method m = Game.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the MIDlet and answers the startup question and the title, up to the main menu. */
    static void toMainMenu() {
        start("memory");
        waitState(19, 30000);
        pressUntil(FIRE, 3, 10000);
        pressUntil(FIRE, 6, 10000);
    }

    static int state() {
        return (Integer) get("screenId");
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the canvas shows the screen, pressing nothing. */
    static void waitState(int id, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (state() != id) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + state() + " where " + id + " was awaited");
            }
            sleep(10);
        }
    }

    /** One key press that the next tick sees. */
    static void press(int keyCode) {
        GloftSHKP.engine.keyPressed(keyCode);
        sleep(200);
        GloftSHKP.engine.keyReleased(keyCode);
        sleep(100);
    }

    /** Presses the key every half second until the canvas shows the screen. */
    static void pressUntil(int keyCode, int id, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (state() != id) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + state() + " where " + id + " was awaited");
            }
            press(keyCode);
            sleep(200);
        }
    }
}
