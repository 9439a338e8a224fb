/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. Only the members
 * the game calls: pixels are read back through the image that the MIDP Graphics draws on, and the
 * ARGB colour keeps its alpha where the host's Graphics can blend (README: stubs/).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import org.microemu.device.DisplayGraphics;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void setARGBColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
        if ((argb >>> 24) != 0xFF && g instanceof J2SEDisplayGraphics) {
            ((J2SEDisplayGraphics) g).getGraphics().setColor(new java.awt.Color(argb, true));
        }
    }

    /** Copies a w x h region of the drawing surface as ARGB 8888 (the only format the game asks for). */
    public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int w, int h, int format) {
        if (g instanceof DisplayGraphics) {
            ((DisplayGraphics) g).getImage().getRGB(pixels, offset, scanlength,
                    x + g.getTranslateX(), y + g.getTranslateY(), w, h);
        }
    }
}
