/*
 * Decodes a sprite sheet from a stream and draws its frames. A three-letter signature picks the
 * layout: "PIM" holds packed images plus a table of frame rectangles, "PTJ" holds a color image
 * plus a separate alpha plane, and the rest hold per-frame rasters of one- or two-byte palette
 * indices or direct ARGB. Unpacked sheets build one frame per palette and raster in the
 * constructor, as GlImage on the GL surface and as Picture otherwise. On the GL surface, load must
 * run before drawing or size queries: it places every frame in one texture through TextureCache
 * and keeps only the QuadBatch. draw aligns a frame by anchor bits and flip, then draws from the
 * atlas or from Pictures, caching flipped copies.
 */
package com.tordetix.sprite;

import android.graphics.Bitmap;

import com.tordetix.android.opengl.GlCanvas;
import com.tordetix.android.opengl.GlImage;
import com.tordetix.android.opengl.QuadBatch;
import com.tordetix.android.opengl.TextureCache;
import com.tordetix.util.Decompressor;
import com.tordetix.util.GeoMath;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.ui.GameView;
import javax.ui.Graphics;
import javax.ui.Picture;

public class SpriteSheet {

    private static final byte TRANSFORM_NONE = 0;
    private static final byte TRANSFORM_BRIGHTEN = 1;
    private static final byte TRANSFORM_DARKEN = 2;
    private static final byte TRANSFORM_OR = 3;
    private static final byte TRANSFORM_TINT = 4;
    private static final byte TRANSFORM_GRAYSCALE = 5;
    
    /**
     * Flags passed to every Picture draw call.
     */
    private static final int DRAW_FLAG = 20;
    /**
     * Unpacked sheets store per raster the depth in bits 28-30, compression in bits 20-27, width
     * in bits 10-19 and height in bits 0-9, so 48x32 packs to (48<<10)|32 = 49184. Packed sheets
     * store two ints per frame: (x<<16)|y, then (w<<16)|h.
     */
    private int[] frameSizes;
    /**
     * Bytes per entry in pixelIndices: 1 or 2, or 4 for ARGB sheets.
     */
    private int indexBytes = 1;
    private byte[][] pixelIndices;
    private int[][] argbPixels;
    private boolean useArgb;
    /**
     * One palette per color variant. After unpacked construction it is replaced by an array of
     * nulls of the same length, so getFrameCount still counts the variants.
     */
    private int[][] palettes;
    /**
     * Flipped Pictures keyed by flip and frame index, created on first draw.
     */
    private Hashtable cache;
    private boolean packed;
    /**
     * Decoded packed images; the top two bits of a frame's x pick one, so up to four can be
     * addressed.
     */
    private Picture[] images;
    private byte[][] rawImages;
    private boolean alphaEncoded;
    /**
     * One-shot palette transform set by the setters and cleared by applyTransform after its first
     * use.
     */
    private byte transform;
    private int transformArg;
    private int transformTarget;
    private QuadBatch atlas;
    /**
     * Frames indexed as palette times raster count plus raster; null once load has built atlas.
     */
    private Object[] frames;

    public SpriteSheet(InputStream in) throws IOException {

        DataInputStream jin = new DataInputStream(in);
        readHeader(jin);

        // Frame f of palette i lands at f + rasterCount * i, so with 10 rasters, palette 2 frame 3
        // is index 23. The source pixels are dropped once all frames exist.
        if (!packed) {
            frames = new Object[palettes.length * frameSizes.length];

            for (int i = 0; i < palettes.length; i++) {
                for (int f = 0; f < frameSizes.length; f++) {
                    frames[f + frameSizes.length * i] = createFrame(i, f);
                }
            }

            pixelIndices = null;
            argbPixels = null;

            palettes = new int[palettes.length][];

        }
    }

    /**
     * Adds 3*amount to red, green and blue, keeps alpha and clamps through argb, e.g. 0xFF102030
     * with amount 10 gives 0xFF2E3E4E.
     */
    public static final int brighten(int color, int amount) {
        int[] argb = splitChannels(color);
        argb[1] += 3 * amount;
        argb[2] += 3 * amount;
        argb[3] += 3 * amount;
        return argb(argb[0], argb[1], argb[2], argb[3]);
    }

    /**
     * Clamps each channel to 0..255 before packing, so a red of 300 becomes 255 instead of
     * spilling into the alpha bits.
     */
    private static final int argb(int a, int r, int g, int b) {
        if (a > 255) {
            a = 255;
        }
        if (a < 0) {
            a = 0;
        }
        if (r > 255) {
            r = 255;
        }
        if (r < 0) {
            r = 0;
        }
        if (g > 255) {
            g = 255;
        }
        if (g < 0) {
            g = 0;
        }
        if (b > 255) {
            b = 255;
        }
        if (b < 0) {
            b = 0;
        }
        int argb = (0xff & a) << 24;
        argb |= (0xff & r) << 16;
        argb |= (0xff & g) << 8;
        argb |= 0xff & b;
        return argb;
    }

    /**
     * Reads one raster chunk: a length, a four-byte id, depth, compression, width, height and
     * flags, where flag 1 adds one skipped int. The compressed payload is the length less 6 bytes.
     * After decompressing, ARGB sheets turn each four bytes into one pixel and indexed sheets keep
     * the bytes as they are. Only 10 bits each of width and height are kept.
     */
    private void readFrame(DataInputStream jin, int i) throws IOException {
        int chunkSize = jin.readInt() - 6;

        byte[] id = new byte[4];
        jin.readFully(id);
        byte depth = jin.readByte();
        byte compression = jin.readByte();
        short w = jin.readShort();
        short h = jin.readShort();
        byte flags = jin.readByte();

        if (flags == 1) {
            jin.readInt();
        }

        byte[] d0 = new byte[chunkSize];
        jin.readFully(d0);
        byte[] raster = Decompressor.decompress(d0);
        if (useArgb) {
            argbPixels[i] = new int[raster.length / 4];
            for (int px = 0; px < raster.length; px += 4) {
                argbPixels[i][px / 4] = GeoMath.readInt(raster, px);
            }
        } else {
            pixelIndices[i] = raster;
        }

        frameSizes[i] = ((depth & 0x07) << 28)
                | ((compression & 0xff) << 20)
                | ((w & 0x3ff) << 10)
                | (h & 0x3ff);
    }

    /**
     * Builds a new palette and only reads the given one, then clears transform so later frames use
     * plain palettes.
     */
    private int[] applyTransform(int[] d0) {
        int[] d1 = new int[d0.length];
        for (int i = 0; i < d1.length; i++) {
            switch (transform) {
                case TRANSFORM_NONE:
                    break;

                case TRANSFORM_BRIGHTEN:
                    d1[i] = brighten(d0[i], transformArg);
                    break;

                case TRANSFORM_DARKEN:
                    d1[i] = darken(d0[i], transformArg);
                    break;

                case TRANSFORM_OR:
                    d1[i] = d0[i] | transformArg;
                    break;

                case TRANSFORM_TINT:
                    // Tint replaces only exact matches of transformArg, with transformTarget.
                    if (d0[i] == transformArg) {
                        d1[i] = transformTarget;
                    } else {
                        d1[i] = d0[i];
                    }
                    break;

                case TRANSFORM_GRAYSCALE:
                    d1[i] = toGray(d0[i]);
                    break;
            }
        }
        transform = TRANSFORM_NONE;
        return d1;
    }

    /**
     * Subtracts 3*amount from red, green and blue and keeps alpha; argb floors each channel at 0.
     */
    public static final int darken(int color, int amount) {
        int[] argb = splitChannels(color);
        argb[1] -= 3 * amount;
        argb[2] -= 3 * amount;
        argb[3] -= 3 * amount;
        return argb(argb[0], argb[1], argb[2], argb[3]);
    }

    private void readHeader(final DataInputStream jin) throws IOException {
        char[] sigc = new char[3];
        for (int i = 0; i < 3; i++) {
            sigc[i] = (char) (jin.read());
        }
        String sig = new String(sigc);

        // The packed layout has a compressed frame table (a count byte, then per frame x and y as
        // shorts and width and height as bytes), followed by an image count and a block shared by
        // all images.
        if ("PIM".equals(sig)) {
            packed = true;
            alphaEncoded = false;

            int n = jin.readUnsignedShort();
            byte[] d = new byte[n];
            jin.readFully(d);
            InputStream din = new ByteArrayInputStream(Decompressor.decompress(d));
            DataInputStream jtin = new DataInputStream(din);


            int n2 = jtin.readUnsignedByte();
            frameSizes = new int[n2 * 2];
            for (int i = 0; i < n2; i++) {
                int frameX = jtin.readUnsignedShort();
                int frameY = jtin.readUnsignedShort();;
                int frameW = jtin.readUnsignedByte();;
                int frameH = jtin.readUnsignedByte();;

                frameSizes[i << 1] = (frameX << 16) | frameY;
                frameSizes[(i << 1) + 1] = (frameW << 16) | frameH;
            }
            jtin.close();
            n2 = jin.readByte() & 0xff;
            n = jin.readShort() & 0xffff;
            d = new byte[n];
            jin.readFully(d);

            images = new Picture[n2];
            if (GameView.useGlSurface) {
                rawImages = new byte[n2][];
            }

            // Each image is rebuilt as its first 33 bytes, then the shared block, then its
            // remaining n - 33 bytes, giving n plus the shared length to decode. On the GL surface
            // the rebuilt bytes are kept as well.
            for (int i = 0; i < n2; i++) {
                n = (jin.readShort() & 0xffff);
                byte[] k = new byte[n + d.length];
                jin.readFully(k, 0, 33);
                System.arraycopy(d, 0, k, 33, d.length);
                jin.readFully(k, 33 + d.length, n - 33);
                images[i] = Picture.decode(k, 0, k.length);
                if (GameView.useGlSurface) {
                    rawImages[i] = k;
                }
            }

        } else {
            packed = false;


            // Only PIE and PJE set alphaEncoded, which createFrame requires before applying a
            // transform. PJP and PJE use two-byte indices, and PTP and PTJ hold ARGB directly.
            alphaEncoded = ("PIE".equals(sig) || "PJE".equals(sig));

            if ("PJP".equals(sig) || "PJE".equals(sig)) {
                indexBytes = 2;

            } else {
                indexBytes = 1;

            }
            if ("PTP".equals(sig) || "PTJ".equals(sig)) {
                useArgb = true;
                indexBytes = 4;
            }

            int numPalettes = jin.readByte() & 0xff;

            if (useArgb) {
                // ARGB sheets get one empty palette so construction still loops once per raster.
                palettes = new int[1][0];
            } else {
                palettes = new int[numPalettes][];
                for (int i = 0; i < palettes.length; i++) {
                    palettes[i] = readPalette(jin);
                }
            }

            if ("PTJ".equals(sig)) {
                readRawFrames(jin);
            } else {
                int numFrames = jin.readByte() & 0xff;

                // 0xff means the frame count follows as a short
                if (numFrames == 0xff) {
                    numFrames = jin.readShort();
                }

                frameSizes = new int[numFrames];
                if (useArgb) {
                    argbPixels = new int[numFrames][];
                } else {
                    pixelIndices = new byte[numFrames][];
                }

                for (int i = 0; i < numFrames; i++) {
                    readFrame(jin, i);
                }
            }
        }
    }

    /**
     * On the GL surface, ARGB rasters become GlImages with red and blue swapped. Indexed rasters
     * are looked up in the palette, which is first transformed when one is pending on an
     * alphaEncoded sheet. Off the GL surface the same lookup runs without the swap and feeds a
     * Picture.
     */
    private Object createFrame(int palette, int i) {
        Object frame;

        if (GameView.useGlSurface) {
            int width = (frameSizes[i] >> 10) & 0x3ff;
            int height = frameSizes[i] & 0x3ff;
            if (useArgb) {
                frame = new GlImage(argbPixels[i], width, height);
                ((GlImage) frame).swapRedBlue();
            } else {

                int[] rgb = new int[width * height];

                int[] pal = palettes[palette];
                byte[] indices = pixelIndices[i];

                if (alphaEncoded && transform != TRANSFORM_NONE) {
                    pal = applyTransform(pal);
                }

                // Matches the swapRedBlue done for ARGB frames, but on the palette, so each color
                // is swapped once instead of once per pixel.
                int[] rgbReversed = new int[pal.length];

                // swap the red and blue channels of the palette
                for (int c = pal.length - 1; c >= 0; c--) {
                    int ci = pal[c];
                    int alpha = 0xff000000 & ci;
                    int green = 0x0000ff00 & ci;

                    int red = (ci & 0x000000ff) << 16;
                    int blue = (ci & 0x00ff0000) >> 16;

                    ci = alpha | green | red | blue;


                    rgbReversed[c] = ci;
                }

                for (int y = 0, n = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (indexBytes == 1) {
                            rgb[n] = rgbReversed[indices[n] & 0xff];
                            n++;
                        } else {
                            // Two-byte indices are big-endian pairs, so bytes 0x01, 0x02 select
                            // entry 258.
                            int p = ((indices[n * 2] & 0xff) << 8)
                                    | (indices[n * 2 + 1] & 0xff);
                            rgb[n] = rgbReversed[p];
                            n++;
                        }
                    }
                }
                frame = new GlImage(rgb, width, height);
            }

        } else {
            int width = (frameSizes[i] >> 10) & 0x3ff;
            int height = frameSizes[i] & 0x3ff;

            int[] rgb;
            if (useArgb) {
                // ARGB pixels are passed as stored.
                rgb = argbPixels[i];
            } else {
                rgb = new int[width * height];

                int[] pal = palettes[palette];
                byte[] indices = pixelIndices[i];

                if (alphaEncoded && transform != TRANSFORM_NONE) {
                    pal = applyTransform(pal);
                }

                for (int y = 0, n = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (indexBytes == 1) {
                            rgb[n] = pal[indices[n] & 0xff];
                            n++;
                        } else {
                            int p = ((indices[n * 2] & 0xff) << 8)
                                    | (indices[n * 2 + 1] & 0xff);
                            rgb[n] = pal[p];
                            n++;
                        }
                    }
                }
            }
            frame = Picture.createFromPixels(rgb, width,
                    height, true);
        }
        return frame;
    }

    /**
     * Reads an entry count, skips four bytes, then reads that many ARGB ints.
     */
    private int[] readPalette(DataInputStream jin) throws IOException {
        int[] rgb = new int[jin.readInt()];
        jin.skip(4);
        for (int j = 0; j < rgb.length; j++) {
            rgb[j] = jin.readInt();
        }
        return rgb;
    }

    /**
     * Returns {alpha, red, green, blue}, each 0..255, the order argb takes them back.
     */
    private static final int[] splitChannels(int argb) {
        int a = (argb >> 24) & 0xff;
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        return new int[]{a, r, g, b};
    }

    /**
     * Weights red, green and blue by 299, 587 and 114 per thousand and truncates each term, so
     * 100,100,100 gives 29+58+11 = 98. Alpha is kept.
     */
    private static final int toGray(int color) {
        int[] argb = splitChannels(color);

        int avg = (argb[1] * 299 / 1000) + (argb[2] * 587 / 1000)
                + (argb[3] * 114 / 1000);

        argb[1] = avg;
        argb[2] = avg;
        argb[3] = avg;

        return argb(argb[0], argb[1], argb[2], argb[3]);
    }

    private Object getFrame(int i) {
        return frames[i];
    }

    /**
     * On the GL surface the size comes from atlas, so load must run first. Otherwise the index is
     * reduced modulo the raster count, because palette variants share sizes.
     */
    public int getFrameWidth(int i) {
        if (GameView.useGlSurface) {
            return atlas.getWidth(i);
        } else {
            i %= frameSizes.length;
            return (frameSizes[i] >> 10) & 0x3ff;
        }
    }

    /**
     * Reads a PTJ body: a skipped byte, alpha bits per pixel, a skipped byte and the frame count,
     * then each frame's x, y, width and height as unsigned shorts. frameSizes keeps only width and
     * height.
     */
    protected void readRawFrames(DataInputStream jin) throws IOException {
        jin.read();

        int alphaBits = jin.read();
        jin.read();
        short numFrames = jin.readShort();

        frameSizes = new int[numFrames];

        int[] frameX = new int[numFrames];
        int[] frameY = new int[numFrames];
        int[] frameW = new int[numFrames];
        int[] frameH = new int[numFrames];

        for (int i = 0; i < numFrames; i++) {
            frameX[i] = jin.readShort() & 0xffff;
            frameY[i] = jin.readShort() & 0xffff;
            frameW[i] = jin.readShort() & 0xffff;
            frameH[i] = jin.readShort() & 0xffff;

            frameSizes[i] = ((frameW[i] & 0x3ff) << 10)
                    | (frameH[i] & 0x3ff);

        }

        // These two values only advance the stream.
        int rowWidth = jin.readShort() & 0xffff;
        int pixelCount = jin.readShort() & 0xffff;
        byte[] bArr = new byte[jin.readInt()];
        int alphaBufferWidth = jin.readShort() & 0xffff;
        int alphaBufferHeight = jin.readShort() & 0xffff;
        jin.readFully(bArr);
        byte[] alphaBuffer = Decompressor.decompress(bArr);


        // The decompressed alpha plane must be exactly width*height bytes; any other size aborts
        // with an exception.
        if (alphaBuffer.length != alphaBufferHeight * alphaBufferWidth) {
            throw new IllegalArgumentException("file corrupt");
        }

        bArr = new byte[jin.readInt()];
        jin.readFully(bArr);

        // Colors come from an RGB_565 image, and the alpha plane supplies transparency.
        Picture raster = Picture.decodeWithConfig(bArr, 0, bArr.length, Bitmap.Config.RGB_565);

        argbPixels = new int[numFrames][];

        for (int f = 0; f < numFrames; f++) {
            int x = frameX[f];
            int y = frameY[f];
            int w = frameW[f], h = frameH[f];

            int[] px = new int[w * h];

            // A null raster leaves the colors at zero, so only alpha gets set.
            if (raster != null) {
                raster.getPixels(px, 0, w, x, y, w, h);
            }

            int yEnd = y + h, xEnd = x + w;

            for (int j = y, n = 0; j < yEnd; j++) {
                // alphaBufferWidth is bytes per row, so sub-byte depths index by i divided by
                // pixels per byte within the row.
                int baseAddress = j * alphaBufferWidth;
                for (int i = x; i < xEnd; i++) {
                    px[n] = px[n] & 0x00ffffff;

                    byte alpha = 0;

                    if (alphaBits == 8) {
                        alpha = alphaBuffer[baseAddress + i];
                    } else if (alphaBits == 4) {
                        int byteAddress = i / 2;
                        int offset = i % 2;
                        int b = (alphaBuffer[byteAddress + baseAddress] << (offset * 4)) & 0xf0;
                        alpha = (byte) (b | (b >> 4));
                    } else if (alphaBits == 2) {
                        int byteAddress = i / 4;
                        int offset = i % 4;
                        int b = (alphaBuffer[byteAddress + baseAddress] << (offset * 2)) & 0xc0;
                        alpha = (byte) (b | (b >> 2) | (b >> 4) | (b >> 6));
                    } else if (alphaBits == 1) {
                        int byteAddress = i / 8;
                        int offset = i % 8;
                        int b = (alphaBuffer[byteAddress + baseAddress] << offset) & 0x80;
                        if (b == 0x80) {
                            alpha = (byte) 0xff;
                        }
                    } else {
                        // Any other alpha depth is rejected.
                        throw new IllegalArgumentException("invalid alpha bits: "
                                + alphaBits);
                    }




                    px[n] = ((alpha & 0xff) << 24) | px[n];

                    n++;
                }
            }
            argbPixels[f] = px;
        }
    }

    /**
     * Builds the GL atlas once; later calls return at once. Packed sheets cut each rectangle out
     * of its image. Unpacked sheets reuse the GlImages made at construction, so they must have
     * been built with the GL surface on. Every frame gets a border before TextureCache places them
     * all and fills frameRect.
     */
    public void load(String fileName, String palName) {

        if (atlas != null) {
            return;
        }

        if (packed) {


            frames = new Object[frameSizes.length / 2];

            for (int i = 0; i < frameSizes.length / 2; i++) {
                int frameX = (frameSizes[i << 1] >> 16) & 0xffff;
                int frameY = frameSizes[i << 1] & 0xffff;
                int frameW = (frameSizes[(i << 1) + 1] >> 16) & 0xffff;
                int frameH = frameSizes[(i << 1) + 1] & 0xffff;

                int[] rgb = new int[frameW * frameH];

                // The top two bits of x pick the image and the low 14 bits give the x, so 0x4010
                // is image 1 at x 16.
                int imageIndex = (frameX >> 14) & 0x3;
                frameX = (frameX & 0x3fff);

                this.images[imageIndex].getPixels(rgb, 0, frameW, frameX, frameY, frameW, frameH);

                frames[i] = new GlImage(rgb, frameW, frameH);
                ((GlImage) frames[i]).swapRedBlue();
                ((GlImage) frames[i]).addBorder();
            }
            // Images are released once copied, so getImages returns null afterwards.
            images = null;
            rawImages = null;

        } else {
            for (int i = 0; i < frames.length; i++) {
                ((GlImage) frames[i]).addBorder();
            }
        }



        final int[][] frameRect = new int[frames.length][];

        GlImage[] frames2 = new GlImage[frames.length];
        for (int i = 0; i < frames.length; i++) {
            frames2[i] = ((GlImage) frames[i]);
        }

        atlas = new QuadBatch(TextureCache.getTexture(fileName, palName, frames2, frameRect), frames.length);

        for (int i = 0; i < frames.length; i++) {
            int[] frame = frameRect[i];
            // Quads are inset one pixel per side to leave out the added border, e.g. rect
            // (10,20,34,18) gives quad (11,21,32,16).
            atlas.addQuad(frame[0] + 1, frame[1] + 1, frame[2] - 2, frame[3] - 2);
        }

        // frames is dropped; from here the GL path draws only from atlas.
        frames = null;
    }

    // anchor bits: 1 centres horizontally, 8 aligns right, 2 centres vertically, 0x20 aligns bottom
    public void draw(Graphics g, int frameIndex, int x, int y, int width, int height, int flip, int anchor) {

        // A width or height of -1 means the frame's own size. Flip values of 4 or more swap width
        // and height when anchoring. For example, anchor 1|0x20 on a 32x16 frame at (100,100)
        // starts drawing at (84,84).
        if (GameView.useGlSurface) {
            GlCanvas gl = (GlCanvas)g;

            if (width == -1) {
                width = getFrameWidth(frameIndex);
            }
            if (height == -1) {
                height = getFrameHeight(frameIndex);
            }

            if (flip < 4) {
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

            gl.drawFrameDefault(atlas, frameIndex, flip,
                    x, y, width, height);

        } else {

            Object frame = getFrame(frameIndex);

            // Sizes come from the raster slot, which all palette variants share.
            int slot = frameIndex % frameSizes.length;

            int frameW = (frameSizes[slot] >> 10) & 0x3ff;
            int frameH = frameSizes[slot] & 0x3ff;

            if (flip < 4) {
                if ((anchor & 1) > 0) {
                    x -= frameW / 2;
                } else if ((anchor & 8) > 0) {
                    x -= frameW;
                }
                if ((anchor & 2) > 0) {
                    y -= frameH / 2;
                } else if ((anchor & 0x20) > 0) {
                    y -= frameH;
                }
            } else {
                if ((anchor & 1) > 0) {
                    x -= frameH / 2;
                } else if ((anchor & 8) > 0) {
                    x -= frameH;
                }
                if ((anchor & 2) > 0) {
                    y -= frameW / 2;
                } else if ((anchor & 0x20) > 0) {
                    y -= frameW;
                }
            }
            // Flip 0 draws the Picture directly. Any other flip makes one flipped copy per flip
            // and frame index and reuses it from cache.
            if (flip == 0) {
                g.drawImage((Picture) frame, x, y, DRAW_FLAG);
            } else {
                if (cache == null) {
                    cache = new Hashtable();
                }

                Integer key = new Integer(flip << 24 | frameIndex);
                Object frame2 = cache.get(key);
                if (frame2 == null) {
                    frame2 = Picture.createFromRegion((Picture) frame,
                            0, 0, frameW, frameH, flip);
                    cache.put(key, frame2);
                }
                g.drawImage((Picture) frame2, x, y, DRAW_FLAG);
            }

        }
    }

    public boolean isPacked() {
        return packed;
    }

    public int getFrameHeight(int i) {
        if (GameView.useGlSurface) {
            return atlas.getHeight(i);
        } else {
            i %= frameSizes.length;
            return frameSizes[i] & 0x3ff;
        }

    }

    /**
     * Null once load has run on a packed sheet.
     */
    public Picture[] getImages() {
        return images;
    }

    /**
     * The transform waits for the next indexed frame build on an alphaEncoded sheet and is used
     * once.
     */
    public void setBrightenTransform(int amount) {
        transform = TRANSFORM_BRIGHTEN;
        transformArg = amount;
    }

    /**
     * Returns the live array, in the layout described for frameSizes.
     */
    public int[] getFrameInfo() {
        return this.frameSizes;
    }

    /**
     * Packed sheets store two ints per frame. Unpacked sheets count every raster in every palette,
     * which matches the length of frames.
     */
    public int getFrameCount() {
        if (packed) {
            return frameSizes.length / 2;
        } else {
            return frameSizes.length * palettes.length;
        }
    }

    public void setDarkenTransform(int amount) {
        transform = TRANSFORM_DARKEN;
        transformArg = amount;
    }
    
    public void setGrayTransform() {
        transform = TRANSFORM_GRAYSCALE;
    }

    public void setOrTransform(int color) {
        transform = TRANSFORM_OR;
        transformArg = color;
    }
}
