/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the members that
 * the game calls, written for this project on top of MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** manipulation: a rotation of 0, 90, 180 or 270 degrees, or FLIP_HORIZONTAL. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        // Only exact values are matched, so a combined value such as FLIP_HORIZONTAL plus a
        // rotation draws the image untransformed in this stub, while Nokia's DirectGraphics
        // accepts such combinations.
        if (manipulation == FLIP_HORIZONTAL) {
            transform = Sprite.TRANS_MIRROR;
        } else if (manipulation == 90) {
            transform = Sprite.TRANS_ROT90;
        } else if (manipulation == 180) {
            transform = Sprite.TRANS_ROT180;
        } else if (manipulation == 270) {
            transform = Sprite.TRANS_ROT270;
        }
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /**
     * Fills the polygon (even-odd rule, row by row) inside the clip, blending with the ARGB
     * colour's alpha: through an RGB image with alpha, since the host's drawRGB writes pixels
     * unblended.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int n, int argb) {
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        int left = g.getClipX(), width = g.getClipWidth();
        top = Math.max(top, g.getClipY());
        bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
        if (width <= 0 || bottom <= top) {
            return;
        }
        int[] pixels = new int[width * (bottom - top)];
        int[] cross = new int[n];
        for (int y = top; y < bottom; y++) {
            // x of each edge crossing this row's centre, sorted
            int count = 0;
            for (int i = 0; i < n; i++) {
                int x1 = xPoints[xOffset + i], y1 = yPoints[yOffset + i];
                int x2 = xPoints[xOffset + (i + 1) % n], y2 = yPoints[yOffset + (i + 1) % n];
                if ((y1 <= y) != (y2 <= y)) {
                    int x = x1 + (2 * y + 1 - 2 * y1) * (x2 - x1) / (2 * (y2 - y1));
                    int j = count++;
                    for (; j > 0 && cross[j - 1] > x; j--) {
                        cross[j] = cross[j - 1];
                    }
                    cross[j] = x;
                }
            }
            for (int i = 0; i + 1 < count; i += 2) {
                for (int x = Math.max(cross[i], left); x < Math.min(cross[i + 1], left + width); x++) {
                    pixels[(y - top) * width + x - left] = argb;
                }
            }
        }
        g.drawImage(Image.createRGBImage(pixels, width, bottom - top, true), left, top,
                Graphics.TOP | Graphics.LEFT);
    }
}
