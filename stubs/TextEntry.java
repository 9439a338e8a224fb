/*
 * Stand-in for the outside "more games" promotion component that the game only calls; it is not
 * rebuilt (README: stubs/). It answers that the service is not available: the main menu disables
 * its item, nothing is painted, and the promotion screen is done at its first key check.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class TextEntry {
    static void init(MIDlet midlet, Object screen, int width, int height) {
    }

    static boolean isSupported() {
        return false;
    }

    static boolean isActive() {
        return false;
    }

    static boolean isMusicOn() {
        return false;
    }

    static int getLanguage() {
        return 0;
    }

    static boolean paintIcon(Graphics g, Image icon, int x, int y, int anchor) {
        return false;
    }

    static boolean handleKey(int key) {
        return true;
    }

    static void paint(Graphics g) {
    }

    static void setText(String text, int flags) {
    }
}
