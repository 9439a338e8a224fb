/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. It holds only the
 * members the game calls and does their work on MIDP's Image and Graphics (README: stubs/).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    /** A mutable image of the given size, filled with the colour (MIDP mutable images are opaque). */
    public static Image createImage(int width, int height, int argb) {
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return img;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
