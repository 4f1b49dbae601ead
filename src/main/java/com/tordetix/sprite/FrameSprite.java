/*
 * Wraps a sprite's frames, taken either from a single image whose first bytes match the checked
 * signatures or from a SpriteSheet stream. While reader is non-null, size, shader and draw calls
 * are passed to it. Otherwise frames and the packed frameData table answer them. All paint methods
 * end in paintFrameFull, which shifts the position by the anchor and then draws through the
 * QuadBatch on a GL surface or through drawRegion in software. The GL path uses renderer, which
 * only compileShaders creates, and compileShaders also clears frames once the quads are built.
 */
package com.tordetix.sprite;

import com.tordetix.android.opengl.GlCanvas;
import com.tordetix.android.opengl.GlImage;
import com.tordetix.android.opengl.QuadBatch;
import com.tordetix.android.opengl.TextureCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.ui.Graphics;
import javax.ui.Picture;

// Frame-based sprite loaded either from a PNG/JPEG image or from a packed sprite stream
public class FrameSprite {
    /**
     * Image pages indexed by the page bits of frameData; null after compileShaders builds the quad
     * batch.
     */
    public Picture[] frames;
    // Each entry packs source x (image page in the top two bits), source y, width and height as 16-bit fields
    protected long[] frameData;
    protected int frameCount;
    /**
     * Non-null means every query and draw is forwarded to the stream sprite instead of the local
     * tables.
     */
    public SpriteSheet reader;
    /**
     * Multiplies reported frame sizes and drawn sizes; set by setWidth.
     */
    private float scale = 1f;
    /**
     * Kept only when drawing goes to a GL surface, and passed to each GlImage in compileShaders.
     */
    private byte[] rawData;
    private QuadBatch renderer;
    Hashtable transformCache;

    public FrameSprite(byte[] raw) throws IOException {
        // An image input becomes one frame covering the whole picture via initGrid with one row
        // and one column.
        if (raw[0] == (byte) 0x89 && raw[1] == (byte) 0x50 && raw[2] == (byte) 0x4e && raw[3] == (byte) 0x47 ||
            raw[0] == (byte) 0xff && raw[1] == (byte) 0xd8 && raw[2] == (byte) 0xff && raw[3] == (byte) 0xe0) {
            Picture bmp = Picture.decode(raw, 0, raw.length);
            if (javax.ui.GameView.useGlSurface) rawData = raw;
            initGrid(bmp, bmp.getWidth(), bmp.getHeight(), 1, 1);
        } else {
            reader = new SpriteSheet(new ByteArrayInputStream(raw));
            // A packed stream is unpacked into local tables only for software drawing, so the
            // reader is dropped then; in GL mode it stays and handles everything.
            if (reader.isPacked() && !javax.ui.GameView.useGlSurface) {
                loadFrames(reader);
                reader = null;
            }
        }
    }

    private void loadFrames(SpriteSheet r) {
        frames = r.getImages();
        int[] frameInfo = r.getFrameInfo();
        // Two ints per frame: the first holds x and y, the second width and height, each 16 bits.
        // For example, (10<<16)|20 and (32<<16)|48 give a 32x48 frame sourced at 10,20.
        frameCount = frameInfo.length >> 1;
        frameData = new long[frameCount];
        for (int i = 0; i < frameCount; i++) {
            long sx = ((frameInfo[(i << 1)] >> 16) & 0xffff);
            long sy = frameInfo[(i << 1)] & 0xffff;
            long sw = ((frameInfo[(i << 1) + 1] >> 16) & 0xffff);
            long sh = frameInfo[(i << 1) + 1] & 0xffff;
            frameData[i] = (sx << 48) | (sy << 32) | (sw << 16) | sh;
        }
    }

    public int getFrameCount() {
        // Frame count is reader's when delegating, otherwise the count from loadFrames or
        // initGrid.
        return reader != null ? reader.getFrameCount() : frameCount;
    }

    public int getFrameWidth(int frame) {
        if (frame < 0) {
            return 0;
        }
        // With scale 2 a 32-pixel frame reports 64, truncated to int.
        return reader != null ? reader.getFrameWidth(frame) :
            (scale != 1f ? (int)(((frameData[frame] >> 16) & 0xffff) * scale) : (int)((frameData[frame] >> 16) & 0xffff));
    }

    public void setWidth(int w, int j) {
        if (reader != null) {
            throw new IllegalArgumentException();
        }
        // Derives scale from frame 0's stored width, so a 32-pixel frame and w of 64 give 2; the j
        // argument is not used.
        scale = (float)w / ((frameData[0] >> 16) & 0xffff);
    }

    public void compileShaders(String vertex, String frag) {
        if (reader != null) {
            reader.load(vertex, frag);
        } else if (renderer == null) {
            // Handed empty to TextureCache.getTexture; the quad loop then reads size[page] as an x
            // and y offset added to each frame's source position.
            int[][] size = new int[frames.length][];
            GlImage[] images = new GlImage[frames.length];
            for (int i = 0; i < frames.length; ++i) {
                images[i] = new GlImage(frames[i].getBitmap(), rawData, true);
            }
            renderer = new QuadBatch(TextureCache.getTexture(vertex, frag, images, size), frameData.length);
            for (int i = 0; i < frameData.length; i++) {
                long fd = frameData[i];
                // Casting to short keeps the top 16 bits, where bits 14 and 15 select the page and
                // the low 14 bits give the source x.
                short hi = (short)(fd >> 48);
                int page = (hi >> 14) & 0x3;
                renderer.addQuad(
                    (hi & 0x3fff) + size[page][0],
                    (short)(fd >> 32) + size[page][1],
                    (short)(fd >> 16), (short)(fd));
            }
            frames = null;
        }
    }

    // Anchor 20 is top-left
    public void paintFrame(Graphics g, int frameId, int x, int y) {
        // Draws untransformed with the top-left anchor, the same anchor used by
        // paintFrameTransformed.
        paintFrameWithAnchor(g, frameId, x, y, 0, 20);
    }

    public void paintFrameTransformed(Graphics g, int frameId, int x, int y, int transform) {
        paintFrameWithAnchor(g, frameId, x, y, transform, 20);
    }

    public void paintFrameWithAnchor(Graphics g, int frameId, int x, int y, int transform, int anchor) {
        // A width and height of -1 mean the frame's own stored size.
        paintFrameFull(g, frameId, x, y, -1, -1, transform, anchor);
    }

    public void paintFrameFull(Graphics g, int frameId, int x, int y, int width, int height, int transform, int anchor) {
        if (reader != null) {
            try {
                reader.draw(g, frameId, x, y, width, height, transform, anchor);
            } catch (Exception e) {
                // Drawing errors from the stream sprite are ignored
            }
        } else {
            long fd = frameData[frameId];
            short hi = (short)(fd >> 48);
            int page = (hi >> 14) & 0x3;
            int frm = (hi & 0x3fff);
            short drX = (short)(fd >> 32);
            short frW = (short)(fd >> 16);
            // Stored sizes are read through short casts, so values of 32768 or more come out
            // negative.
            if (width == -1) {
                width = frW;
            }
            short frH = (short)(fd);
            if (height == -1) {
                height = frH;
            }
            // Anchor bits: 1 = horizontal center, 8 = right, 2 = vertical center, 0x20 = bottom;
            // transforms from 4 up swap width and height
            if (transform < 4) {
                if ((anchor & 1) > 0) {
                    x -= width / 2;
                } else if ((anchor & 8) > 0) {
                    x -= width;
                }
                if ((anchor & 2) > 0) {
                    y -= height / 2;
                } else if ((anchor & 0x20) > 0) {
                    y -= height;
                }
            } else {
                if ((anchor & 1) > 0) {
                    x -= height / 2;
                } else if ((anchor & 8) > 0) {
                    x -= height;
                }
                if ((anchor & 2) > 0) {
                    y -= width / 2;
                } else if ((anchor & 0x20) > 0) {
                    y -= width;
                }
            }
            if (javax.ui.GameView.useGlSurface) {
                GlCanvas c = (GlCanvas)g;
                if (scale != 1f) {
                    float oldScale = c.getScale();
                    c.setScale(scale * oldScale);
                    // The canvas scale is multiplied for this one call and then restored, so other
                    // drawing is unaffected.
                    c.drawFrameDefault(renderer, frameId, transform, x, y, width, height);
                    c.setScale(oldScale);
                } else {
                    c.drawFrameDefault(renderer, frameId, transform, x, y, width, height);
                }
            } else {
                // frm and drX are the frame's source x and y within the chosen page.
                drawRegion(g, frames[page], frameId, frm, drX, frW, frH, transform, x, y);
            }
        }
    }

    public void paintFrameAligned(Graphics g, int frameId, int x, int y, int transform, boolean outer) {
        if (outer) {
            // Anchor 24 includes bit 8, so outer places the frame to the left of x.
            paintFrameWithAnchor(g, frameId, x, y, transform, 24);
        } else {
            paintFrameWithAnchor(g, frameId, x, y, transform, 20);
        }
    }

    public void drawRegion(Graphics g, Picture img, int which, int x, int y, int w, int h, int transform, int ax, int ay) {
        // The current clip is saved here and restored at the end, because clipping to the frame
        // rectangle would otherwise leak into later drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (scale != 1f) {
            if (transform < 4) {
                g.clip(ax, ay, (int)(w * scale), (int)(h * scale));
            } else {
                g.clip(ax, ay, (int)(h * scale), (int)(w * scale));
            }
        } else {
            if (transform < 4) {
                g.clip(ax, ay, w, h);
            } else {
                g.clip(ax, ay, h, w);
            }
        }
        if (transform != 0) {
            if (transformCache == null) {
                transformCache = new Hashtable();
            }
            // Transformed regions are cached per frame and transform
            Integer id = new Integer(
                (which << 3) | (transform & 7));
            Picture tmp = (Picture)transformCache.get(id);
            if (tmp == null) {
                tmp = Picture.createFromRegion(img, x, y, w, h, transform);
                transformCache.put(id, tmp);
            }
            g.drawScaledImage(tmp, ax, ay, 20, scale);
        } else {
            // With no transform, the whole page is drawn shifted back by the scaled source
            // position so that only the clipped region shows.
            g.drawScaledImage(img, ax - (int)(x * scale), ay - (int)(y * scale), 20, scale);
        }
        g.resetClip(clipX, clipY, clipW, clipH);
    }

    public void initGrid(Picture bmp, int fw, int fh, int rows, int cols) {
        frames = new Picture[] { bmp };
        frameCount = rows * cols;
        frameData = new long[frameCount];
        long trW = fw;
        long trH = fh;
        for (int i = 0; i < frameCount; i++) {
            // Frames run left to right, then down, row by row. With 4 columns of 16x16 frames,
            // frame 5 sits at source 16,16.
            long trX = (i % cols) * trW;
            long trY = (i / cols) * trH;
            frameData[i] = (trX << 48) | (trY << 32) | (trW << 16) | trH;
        }
    }

    public int getFrameHeight(int frame) {
        if (frame < 0) {
            return 0;
        }
        // Reads the low 16 bits as the height, scaled like getFrameWidth.
        return reader != null ? reader.getFrameHeight(frame) :
            (scale != 1f ? (int)((frameData[frame] & 0xffff) * scale) : (int)((frameData[frame]) & 0xffff));
    }
}
