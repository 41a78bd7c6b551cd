// A small replacement of Nokia's UI API (com.nokia.mid.ui), written for this project since no
// registry serves it. It is built on the MIDP 2.0 API only.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    // Returns a mutable (opaque) image of the given size, filled with the colour's RGB.
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // Nokia's createImage keeps the alpha byte, giving a translucent image; here it is
        // dropped.
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
