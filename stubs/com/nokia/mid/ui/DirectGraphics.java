// A small replacement of Nokia's UI API (com.nokia.mid.ui), written for this project since no
// registry serves it. It is built on the MIDP 2.0 API only.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    // Sets the colour for the caller's next Graphics fills. MIDP's Graphics.setColor has no alpha
    // and the fill is the caller's own fillRect, so the alpha byte is dropped here: the fill is
    // opaque in the colour's RGB (0x85000000 fills solid black).
    public void setARGBColor(int argb) {
        g.setColor(argb & 0xFFFFFF);
    }

    // Draws the image, flipped as the manipulation says (FLIP_HORIZONTAL, FLIP_VERTICAL, both,
    // or 0 for none). Other manipulation bits are ignored. Transparent pixels stay transparent.
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        if (!flipH && !flipV) {
            g.drawImage(img, x, y, anchor);
            return;
        }
        int transform = flipH && flipV ? Sprite.TRANS_ROT180 : (flipH ? Sprite.TRANS_MIRROR : Sprite.TRANS_MIRROR_ROT180);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
