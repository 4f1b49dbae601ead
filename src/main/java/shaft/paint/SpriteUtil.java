/*
 * Makes a copy of a picture with a fixed alpha and draws corner pieces: each corner method paints
 * one sprite frame at the corners of a rectangle, with a different transform for each corner.
 */
package shaft.paint;

import com.tordetix.sprite.FrameSprite;
import com.tordetix.util.DrawHelper;

import javax.ui.Graphics;
import javax.ui.Picture;

public class SpriteUtil extends DrawHelper {

    public static Picture withAlpha(Picture src, int alpha) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        int[] result = new int[w * h];

        try {
            src.getPixels(pixels, 0, w, 0, 0, w, h);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Masking with 16777215 keeps the low 24 colour bits and the shifted alpha fills the top
        // byte, so alpha 128 turns 0xFF336699 into 0x80336699. If getPixels throws, pixels stays
        // all zero.
        for (int i = 0; i < pixels.length; i++) {
            result[i] = pixels[i] & 16777215;
            result[i] += alpha << 24;
        }

        return Picture.createFromPixels(result, w, h, true);
    }

    public static void drawCorners(Graphics g, int x, int y, int w, int h, FrameSprite sprite, int frame) {
        int cw = sprite.getFrameWidth(frame);
        int ch = sprite.getFrameHeight(frame);
        sprite.paintFrameTransformed(g, frame, x, y, 0);
        // Right-hand pieces start one frame width in from the right edge, so with x 10, w 100 and
        // a frame 16 wide the piece covers 94 to 110.
        sprite.paintFrameTransformed(g, frame, x + w - cw, y, 2);
        sprite.paintFrameTransformed(g, frame, x, y + h - ch, 1);
        sprite.paintFrameTransformed(g, frame, x + w - cw, y + h - ch, 3);
    }

    public static void drawTopCorners(Graphics g, int x, int y, int w, int h, FrameSprite sprite, int frame) {
        int cw = sprite.getFrameWidth(frame);
        int ch = sprite.getFrameHeight(frame);
        sprite.paintFrameTransformed(g, frame, x, y, 0);
        sprite.paintFrameTransformed(g, frame, x + w - cw, y, 2);
    }

    public static void drawBottomCorners(Graphics g, int x, int y, int w, int h, FrameSprite sprite, int frame) {
        int cw = sprite.getFrameWidth(frame);
        int ch = sprite.getFrameHeight(frame);
        sprite.paintFrameTransformed(g, frame, x, y + h - ch, 1);
        sprite.paintFrameTransformed(g, frame, x + w - cw, y + h - ch, 3);
    }
}
