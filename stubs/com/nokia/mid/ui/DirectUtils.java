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

    // Returns a mutable image of the given size, filled with the colour's RGB. MIDP mutable images
    // are opaque (MicroEmulator backs them with an RGB buffer), so the alpha byte cannot be kept:
    // argb 0 gives an opaque black image, and a copy drawn onto it keeps no transparent pixels.
    // MIDP 2.0 makes a transparent flipped copy only as an immutable image:
    // Image.createImage(src, 0, 0, w, h, Sprite.TRANS_MIRROR, ...).
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
