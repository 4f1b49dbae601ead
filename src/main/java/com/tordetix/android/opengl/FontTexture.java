/*
 * Renders strings with an Android Paint into a shared glyph atlas texture and caches a quad mesh
 * per string. renderGlyph packs each new character into the next free slot of a row-by-row layout,
 * registers its quad with the packer and queues its bitmap; load later copies the queued bitmaps
 * into the GL texture. lookupEntry builds or reuses a TextEntry kept in a circular list with head
 * as most recent. drawText and drawShadowedText translate and scale the canvas so one cached mesh
 * draws at any position and pixel size. When the atlas fills, every glyph and cached entry is
 * discarded and layout starts over.
 */
package com.tordetix.android.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class FontTexture extends GlTexture
{
  /**
   * These are parallel lists, holding a glyph bitmap and the atlas position it belongs at.
   * renderGlyph fills them and load drains them, both under the lock on pendingBitmaps.
   */
  protected List pendingBitmaps = new ArrayList();

  protected List pendingCursorX = new ArrayList();

  protected List pendingCursorY = new ArrayList();

  protected transient Canvas scratchCanvas = new Canvas();

  protected Typeface typeface;

  protected int fontSize;

  protected int lineHeight;

  /**
   * Distance from the top of a row to the text baseline; FontMetricsInt.top is negative, so
   * negating it gives a positive offset.
   */
  protected int baseline;

  /**
   * Next free atlas position: x moves right along a row, y moves down by lineHeight per row.
   */
  protected int cursorX;

  protected int cursorY;

  protected Paint paint;

  protected QuadBatch packer;

  /**
   * Maps each UTF-16 code unit to its quad index in the packer, or -1 when the glyph is not in the
   * atlas. It is read back with & 65535 so the short counts as unsigned.
   */
  protected short[] glyphIndex;

  /**
   * Most recently used entry; because the list is circular, head.next is the least recently used.
   */
  protected TextEntry head = null;
  /**
   * Keyed by string only, so a string drawn elsewhere reuses the mesh laid out at its first
   * origin.
   */
  protected HashMap entries = new HashMap();
    
  public FontTexture(Typeface typeface, int size, int w, int h)
  {
    this.width = w;
    this.height = h;
    this.loaded = false;
    this.typeface = typeface;
    this.fontSize = size;

    this.paint = new Paint();
    this.paint.setTypeface(typeface);
    this.paint.setAntiAlias(true);
    this.paint.setColor(-1);
    this.paint.setTextSize(size);
    Paint.FontMetricsInt metrics = this.paint.getFontMetricsInt();
    this.lineHeight = (metrics.bottom - metrics.top);
    this.baseline = (-metrics.top);

    this.cursorX = 0;
    this.cursorY = 0;

    this.glyphIndex = new short[65536];
    Arrays.fill(this.glyphIndex, (short)-1);

    this.packer = new QuadBatch(this, 100);
  }

  public int scaleHeight(int fontPixels)
  {
    // Scales the atlas line height to a requested size, e.g. lineHeight 15 at fontSize 12 gives 30
    // for 24 pixels.
    return fontPixels * this.lineHeight / this.fontSize;
  }

  public int measureWidth(String text, int fontPixels)
  {
    // The width is truncated to whole pixels before scaling, e.g. 50.7 at fontSize 12 and 24
    // pixels gives 100.
    return ((int)this.paint.measureText(text)) * fontPixels / this.fontSize;
  }

  protected TextEntry lookupEntry(String text,
                                  int x, int y,
                                  boolean createOutline)
  {
    TextEntry entry = (TextEntry)this.entries.get(text);

    if (entry != null) {
      entry.lastUsed = GlCanvas.frameCounter;

      // Move the entry to the front of the use list
      if (entry != this.head) {
        // Unlinks the entry, reinserts it after head and makes it head, so head.next stays the
        // oldest.
        entry.prev.next = entry.next;
        entry.next.prev = entry.prev;

        entry.next = this.head.next;
        entry.prev = this.head;
        entry.next.prev = entry;
        this.head.next = entry;
        this.head = entry;
      }

      if ((createOutline) && (entry.outlineMesh == null)) {
        buildOutline(entry);
      }
    }
    else {
      int len = text.length();
      GlyphLayout quads = 
        new GlyphLayout(0, 0, 1.0f, null, len);
      int lx = x;
      for (int i = 0; i < len; i++) {
        int cp = text.charAt(i) & 65535;
        // A false return means the atlas was wiped, including glyphs already placed for this
        // string, so the loop restarts at i = 0 with a fresh layout.
        if (this.glyphIndex[cp] == -1 && !renderGlyph((char)cp))
        {
          // The atlas was full and has been cleared; start the string over
          quads = new GlyphLayout(0, 0, 1.0f, null, len);
          lx = x;
          i = -1;
        }
        else
        {
          int charIndex = this.glyphIndex[cp] & 65535;

          quads.addGlyph(this.packer, charIndex,
                            0, lx, y, -1);

          // Advances the pen by the glyph's atlas width, placing quads side by side from x.
          lx += this.packer.getWidth(charIndex);
        }
      }

      quads.finish();

      entry = new TextEntry();
      entry.text = text;
      entry.originX = x;
      entry.originY = y;
      entry.glyphMesh = ((Brush)quads.brushes.get(0));
      entry.lastUsed = GlCanvas.frameCounter;

      this.entries.put(text, entry);

      if (this.head == null) {
        entry.next = entry;
        entry.prev = entry;
        this.head = entry;
      }
      else {
        entry.next = this.head.next;
        entry.prev = this.head;
        entry.next.prev = entry;
        this.head.next = entry;
        this.head = entry;

        // At most one entry is evicted per insert, and only if the oldest was last used more than
        // 5 frames ago. Its buffers go back to BufferPool.
        if (this.head.next.lastUsed < GlCanvas.frameCounter - 5) {
          TextEntry oldest = this.head.next;

          this.entries.remove(oldest.text);
          oldest.next.prev = this.head;
          this.head.next = oldest.next;

          BufferPool.recycle(oldest.glyphMesh.vertices);
          BufferPool.recycle(oldest.glyphMesh.indices);
          if (oldest.outlineMesh != null) {
            BufferPool.recycle(oldest.outlineMesh.vertices);
            BufferPool.recycle(oldest.outlineMesh.indices);
          }
        }
      }

      // Built after the glyph pass, so every character already has an atlas slot for buildOutline
      // to read.
      if (createOutline) {
        buildOutline(entry);
      }
    }
    return entry;
  }

  protected void releaseAll()
  {
    if (this.head != null) {
      TextEntry cur = this.head;
      do {
        BufferPool.recycle(cur.glyphMesh.vertices);
        BufferPool.recycle(cur.glyphMesh.indices);
        if (cur.outlineMesh != null) {
          BufferPool.recycle(cur.outlineMesh.vertices);
          BufferPool.recycle(cur.outlineMesh.indices);
        }
        // Walks backwards once around the circle until it reaches head again.
        cur = cur.prev;
      }while (cur != this.head);

      this.head = null;
      this.entries.clear();
    }
  }

  protected void buildOutline(TextEntry entry)
  {
    int len = entry.text.length();
    GlyphLayout quads = 
      new GlyphLayout(0, 0, 1.0f, null, len * 8);
    int x = entry.originX;
    int y = entry.originY;
    for (int i = 0; i < len; i++) {
      int cp = entry.text.charAt(i) & 65535;
      int index = this.glyphIndex[cp] & 65535;

      // Places the glyph at each of the eight one-pixel offsets around the pen position, skipping
      // the centre, so the combined quads form a one-pixel border.
      quads.addGlyph(this.packer, index, 0, x - 1, y - 1, -1);

      quads.addGlyph(this.packer, index, 0, x, y - 1, -1);

      quads.addGlyph(this.packer, index, 0, x + 1, y - 1, -1);

      quads.addGlyph(this.packer, index, 0, x - 1, y, -1);

      quads.addGlyph(this.packer, index, 0, x + 1, y, -1);

      quads.addGlyph(this.packer, index, 0, x - 1, y + 1, -1);

      quads.addGlyph(this.packer, index, 0, x, y + 1, -1);

      quads.addGlyph(this.packer, index, 0, x + 1, y + 1, -1);

      x += this.packer.getWidth(index);
    }

    quads.finish();
    entry.outlineMesh = ((Brush)quads.brushes.get(0));
  }

  public void drawText(GlCanvas canvas, String text,
                       int x, int y, int strokeColor,
                       int pixelSize)
  {
    if ((text == null) || (text.length() == 0)) {
      return;
    }
    TextEntry entry = lookupEntry(text, x, y, false);

    // Ratio of requested pixels to atlas font size, e.g. 24 over 12 gives 2.
    float scaleFactor = (float) pixelSize / this.fontSize;
    
    if (pixelSize == this.fontSize) {
      // The mesh is in coordinates of its cached origin, so the canvas moves by the difference and
      // then back. For example, origin (10, 20) drawn at (15, 20) translates by (5, 0).
      canvas.translate(x - entry.originX, y - entry.originY);
      canvas.applyBrush(entry.glyphMesh, strokeColor);
      canvas.translate(entry.originX - x, entry.originY - y);
    }
    else {
      float prevScale = canvas.getScale();

      // Offsets by the origin scaled by the factor, e.g. x 30, origin 10 and factor 2 give 10.
      // Scale and translation are restored afterwards in reverse order.
      canvas.translate(x - entry.originX * scaleFactor,
                            y - entry.originY * scaleFactor);

      canvas.setScale(prevScale * scaleFactor);

      canvas.applyBrush(entry.glyphMesh, strokeColor);
      canvas.setScale(prevScale);
      canvas.translate(-x + entry.originX * scaleFactor,
                            -y + entry.originY * scaleFactor);
    }
  }

  public void drawShadowedText(GlCanvas canvas, String text,
                               int x, int y, int strokeColor, int shadowColor,
                               int pixelSize)
  {
    if ((text == null) || (text.length() == 0)) {
      return;
    }
    // Lays out at x+1, y+1. The outline is applied before the glyph so the glyph lands on top.
    int outlineX = x + 1;
    int outlineY = y + 1;
    TextEntry entry = lookupEntry(text, outlineX, outlineY, true);

    float scaleFactor = (float) pixelSize / this.fontSize;
    if (pixelSize == this.fontSize) {
      canvas.translate(outlineX - entry.originX, 
                            outlineY - entry.originY);
      canvas.applyBrush(entry.outlineMesh, shadowColor);
      canvas.applyBrush(entry.glyphMesh, strokeColor);
      canvas.translate(entry.originX - outlineX, 
                            entry.originY - outlineY);
    }
    else {
      float prevScale = canvas.getScale();

      canvas.translate(outlineX - entry.originX * scaleFactor,
                            outlineY - entry.originY * scaleFactor);

      canvas.setScale(prevScale * scaleFactor);

      canvas.applyBrush(entry.outlineMesh, shadowColor);
      canvas.applyBrush(entry.glyphMesh, strokeColor);
      canvas.setScale(prevScale);
      canvas.translate(-outlineX + entry.originX * scaleFactor,
                            -outlineY + entry.originY * scaleFactor);
    }
  }

  @Override
  public void unload(GL10 gl)
  {
    // The GL texture is deleted only when it is loaded and a context is given, but cached meshes
    // are released in every case.
    if ((this.loaded) && (gl != null)) {
      gl.glEnable(GL10.GL_TEXTURE_2D);
      gl.glDeleteTextures(1, new int[] { this.textureId }, 0);
      this.loaded = false;
      TextureCache.textureCount -= 1;
    }
    releaseAll();
  }

  protected boolean renderGlyph(char c)
  {
    boolean success = true;
    String line = "" + c;

    int measuredWidth = (int)this.paint.measureText(line);

    // Wraps to the next row when the glyph would overrun the width, e.g. width 256, cursorX 250
    // and a 10-pixel glyph.
    if (this.cursorX + measuredWidth > this.width) {
      this.cursorX = 0;
      this.cursorY += this.lineHeight;
    }

    // With no row left, resets the cursor, forgets every glyph, drops queued bitmaps, clears the
    // packer and releases every cached entry built from the old slots.
    if (this.cursorY + this.lineHeight > this.height) {
      this.cursorX = 0;
      this.cursorY = 0;
      Arrays.fill(this.glyphIndex, (short)-1);
      synchronized (this.pendingBitmaps) {
        this.pendingBitmaps.clear();
        this.pendingCursorX.clear();
        this.pendingCursorY.clear();
      }
      this.packer.clear();
      releaseAll();
      success = false;
    } else {
      // A zero-width character still gets a quad but no bitmap.
      if (measuredWidth > 0) {
        Bitmap bitmap = 
          Bitmap.createBitmap(measuredWidth, this.lineHeight, 
          Bitmap.Config.ARGB_8888);
        this.scratchCanvas.setBitmap(bitmap);

        this.scratchCanvas.drawText(line, 0.0f, this.baseline, 
          this.paint);

        synchronized (this.pendingBitmaps) {
          this.pendingBitmaps.add(bitmap);
          this.pendingCursorX.add(Integer.valueOf(this.cursorX));
          this.pendingCursorY.add(Integer.valueOf(this.cursorY));
        }
      }

      this.glyphIndex[(c & 65535)] = ((short)this.packer.addQuad(this.cursorX, this.cursorY, measuredWidth, this.lineHeight));

      this.cursorX += measuredWidth;
    }

    return success;
  }

  @Override
  public void load(GL10 gl)
  {
    if (!this.loaded) {
      int[] tempId = new int[1];
      // The first call creates the texture at full atlas size with no pixel data. Glyph pixels
      // arrive only through the copy below.
      gl.glGenTextures(1, tempId, 0);
      this.textureId = tempId[0];

      gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);

      gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

      gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, this.width, this.height, 
        0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);

      this.loaded = true;
      TextureCache.textureCount += 1;
    }
    else
    {
      gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
    }

    // Copies each queued bitmap to its recorded atlas position. Later calls just rebind and upload
    // whatever renderGlyph queued since.
    synchronized (this.pendingBitmaps) {
      if (this.pendingBitmaps.size() > 0) {
        for (int i = 0; i < this.pendingBitmaps.size(); i++) {
          Bitmap bitmap = (Bitmap)this.pendingBitmaps.get(i);
          GLUtils.texSubImage2D(
            GL10.GL_TEXTURE_2D, 0, 
            ((Integer)this.pendingCursorX.get(i))
            .intValue(), 
            ((Integer)this.pendingCursorY.get(i))
            .intValue(), 
            bitmap);
        }
        this.pendingBitmaps.clear();
        this.pendingCursorX.clear();
        this.pendingCursorY.clear();
      }
    }
  }
}
