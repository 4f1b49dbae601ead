/*
 * Acts as a Graphics that turns each call into a DrawOp appended to ops instead of drawing. It
 * mirrors clip, translation, font and color locally so that the getters answer as a real canvas
 * would. replay later applies the recorded ops, in order, to any Graphics, shifted by an offset.
 */
package javax.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * A Graphics implementation that records all drawing calls, allowing them to be
 * replayed later at an offset.
 */
public class RecordingCanvas extends Graphics {
  /**
   * Local mirror of the source canvas state. Only setColor, translate, clip, resetClip and setFont
   * change it; draw calls record ops without touching it.
   */
  protected int clipLeft;
  protected int clipTop;
  protected int clipWidth;
  protected int clipHeight;
  protected int translateX;
  protected int translateY;
  protected TextStyle font2;
  protected int color;
  protected List ops;

  /**
   * Starts from the source canvas's current clip, offset, font and color, so that getters made
   * before any recorded call match the source.
   */
  public RecordingCanvas(Graphics in) {
    this.clipLeft = in.getClipX();
    this.clipTop = in.getClipY();
    this.clipWidth = in.getClipWidth();
    this.clipHeight = in.getClipHeight();
    this.translateX = in.getOffsetX();
    this.translateY = in.getOffsetY();
    this.font2 = in.getFont();
    this.color = in.getColor();
    this.ops = new ArrayList();
  }

  @Override
  public void setColor(int c) {
    // A color whose top byte is zero is made fully opaque. For example, 0x00FF0000 becomes
    // 0xFFFF0000, while 0x80FF0000 shifts to -128 and is kept as is.
    if ((c >> 24) == 0) {
      c |= 0xff000000;
    }
    this.color = c;

    DrawOp dop = new DrawOp();
    dop.opType = DrawOp.SET_COLOR;
    // The adjusted color is recorded, not the argument as given.
    dop.firstArg = color;
    ops.add(dop);
  }

  @Override
  public void translate(int x, int y) {
    // Offsets accumulate: translate(5,0) then translate(3,2) gives an offset of (8,2). Each call
    // is recorded with its own delta.
    translateX += x;
    translateY += y;

    DrawOp dop = new DrawOp();
    dop.opType = DrawOp.TRANLATE;
    dop.firstArg = x;
    dop.secondArg = y;
    ops.add(dop);
  }

  @Override
  public void clip(int x, int y, int width, int height) {
    // Intersects the request with the current clip. For example, a clip of (0,0,100,100) with
    // clip(50,50,100,100) gives minX=50 and maxX=min(100,150)=100, so the new clip is
    // (50,50,50,50).
    int minX = (clipLeft > x) ? clipLeft : x;
    int minY = (clipTop > y) ? clipTop : y;
    int maxX = ((clipLeft + clipWidth) < (x + width)) ? (clipLeft + clipWidth) : (x + width);
    int maxY = ((clipTop + clipHeight) < (y + height)) ? (clipTop + clipHeight) : (y + height);

    // When the rectangles do not overlap, for example clip(200,0,10,10) against (0,0,100,100)
    // where maxX 100 is less than minX 200, that axis collapses to 0 origin and 0 size.
    clipLeft = (maxX < minX) ? 0 : minX;
    clipTop = (maxY < minY) ? 0 : minY;
    clipWidth = (maxX < minX) ? 0 : maxX - minX;
    clipHeight = (maxY < minY) ? 0 : maxY - minY;

    // The raw arguments are recorded, not the intersection, so the replay target intersects
    // against its own clip.
    DrawOp dop = new DrawOp();
    dop.opType = DrawOp.CLIP;
    dop.firstArg = x;
    dop.secondArg = y;
    dop.thirdArg = width;
    dop.fourthArg = height;
    ops.add(dop);
  }

  @Override
  public void drawRoundRect(int x, int y, int width, int height, int arcW, int arcH) {
    // Like every draw method below, this records its arguments and leaves the mirrored state
    // alone.
    DrawOp dop = new DrawOp();
    dop.opType = DrawOp.DRAW_ROUND_RECT;
    dop.firstArg = x;
    dop.secondArg = y;
    dop.thirdArg = width;
    dop.fourthArg = height;
    dop.fifthArg = arcW;
    dop.sixthArg = arcH;
    ops.add(dop);
  }

  @Override
  public void drawString(String str, int x, int y, int anchor) {
    DrawOp dop = new DrawOp();
    dop.opType = DrawOp.DRAW_STRING;
    dop.payload = str;
    dop.firstArg = x;
    dop.secondArg = y;
    dop.thirdArg = anchor;
    ops.add(dop);
  }

  @Override
  public void setFont(TextStyle ts) {
    // Kept so that getFont returns the latest font before replay.
    this.font2 = ts;

    DrawOp dop = new DrawOp();
    dop.opType = DrawOp.SET_FONT;
    dop.payload = ts;
    ops.add(dop);
  }

  @Override
  public TextStyle getFont() {
    return font2;
  }

  /**
   * Shifts the target by (tx,ty), replays every op in recording order, then shifts back by the
   * same amount. The same recording can be replayed any number of times at different offsets.
   */
  public void replay(Graphics target, int tx, int ty) {
    int size = ops.size();
    target.translate(tx, ty);
    for (int i = 0; i < size; i++) {
      DrawOp dc = (DrawOp) ops.get(i);
      dc.replay(target);
    }
    target.translate(-tx, -ty);
  }

  @Override
  public void drawImage(Picture img, int x, int y, int anchor) {
    DrawOp dop = new DrawOp();
    dop.opType = DrawOp.DRAW_IMAGE;
    dop.payload = img;
    dop.firstArg = x;
    dop.secondArg = y;
    dop.thirdArg = anchor;
    ops.add(dop);
  }

  @Override
  public void drawScaledImage(Picture image, int x, int y, int anchor, float scale) {
    DrawOp dop = new DrawOp();
    dop.opType = DrawOp.DRAW_SCALED_IMAGE;
    dop.payload = image;
    dop.firstArg = x;
    dop.secondArg = y;
    dop.thirdArg = anchor;
    dop.alpha = scale;
    ops.add(dop);
  }

  @Override
  public void drawRegion(Picture img, int xSrc, int ySrc, int width, int height, int xDest,
      int yDest, int anchor, int transform) {
    DrawOp dop = new DrawOp();
    dop.opType = DrawOp.DRAW_REGION;
    dop.payload = img;
    dop.firstArg = xSrc;
    dop.secondArg = ySrc;
    dop.thirdArg = width;
    dop.fourthArg = height;
    dop.fifthArg = xDest;
    dop.sixthArg = yDest;
    dop.seventhArg = anchor;
    dop.eighthArg = transform;
    ops.add(dop);
  }

  @Override
  public void drawPixels(int[] rgb3, int rgb3Offset, int scanLength, int x, int y, int width,
      int height, boolean sixthArg) {
    DrawOp dop = new DrawOp();
    dop.opType = DrawOp.DRAW_PIXELS;

    // The whole array is copied, so later changes to the caller's array do not alter what is
    // replayed.
    dop.payload = new int[rgb3.length];
    System.arraycopy(rgb3, 0, (int[]) dop.payload, 0, rgb3.length);

    dop.firstArg = rgb3Offset;
    dop.secondArg = scanLength;
    dop.thirdArg = x;
    dop.fourthArg = y;
    dop.fifthArg = width;
    dop.sixthArg = height;
    dop.flag = sixthArg;
    ops.add(dop);
  }

  @Override
  public void resetClip(int x, int y, int w, int h) {
    // Unlike clip, this replaces the mirrored clip outright with no intersection.
    clipLeft = x;
    clipTop = y;
    clipWidth = w;
    clipHeight = h;

    DrawOp dop = new DrawOp();
    dop.opType = DrawOp.RESET_CLIP;
    dop.firstArg = x;
    dop.secondArg = y;
    dop.thirdArg = w;
    dop.fourthArg = h;
    ops.add(dop);
  }

  @Override
  public void drawRoundRectOutline(int x, int y, int width, int height, int arcW, int arcH) {
    DrawOp dop = new DrawOp();
    dop.opType = DrawOp.DRAW_ROUND_RECT_OUTLINE;
    dop.firstArg = x;
    dop.secondArg = y;
    dop.thirdArg = width;
    dop.fourthArg = height;
    dop.fifthArg = arcW;
    dop.sixthArg = arcH;
    ops.add(dop);
  }

  @Override
  public void drawArcOutline(int x, int y, int width, int height, int startAngle, int arcAngle) {
    DrawOp dop = new DrawOp();
    dop.opType = DrawOp.DRAW_ARC_OUTLINE;
    dop.firstArg = x;
    dop.secondArg = y;
    dop.thirdArg = width;
    dop.fourthArg = height;
    dop.fifthArg = startAngle;
    dop.sixthArg = arcAngle;
    ops.add(dop);
  }

  @Override
  public int getOffsetX() {
    return translateX;
  }

  @Override
  public void fillRect(int x, int y, int width, int height) {
    DrawOp dop = new DrawOp();
    dop.opType = DrawOp.DRAW_FILL_RECT;
    dop.firstArg = x;
    dop.secondArg = y;
    dop.thirdArg = width;
    dop.fourthArg = height;
    ops.add(dop);
  }

  @Override
  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    DrawOp dop = new DrawOp();
    dop.opType = DrawOp.DRAW_FILL_ARC;
    dop.firstArg = x;
    dop.secondArg = y;
    dop.thirdArg = width;
    dop.fourthArg = height;
    dop.fifthArg = startAngle;
    dop.sixthArg = arcAngle;
    ops.add(dop);
  }

  @Override
  public int getOffsetY() {
    return translateY;
  }

  @Override
  public void drawLine(int x1, int y1, int x2, int y2) {
    DrawOp dop = new DrawOp();
    dop.opType = DrawOp.DRAW_LINE;
    dop.firstArg = x1;
    dop.secondArg = y1;
    dop.thirdArg = x2;
    dop.fourthArg = y2;
    ops.add(dop);
  }

  @Override
  public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    DrawOp dop = new DrawOp();
    dop.opType = DrawOp.DRAW_TRIANGLE;
    dop.firstArg = x1;
    dop.secondArg = y1;
    dop.thirdArg = x2;
    dop.fourthArg = y2;
    dop.fifthArg = x3;
    dop.sixthArg = y3;
    ops.add(dop);
  }

  @Override
  public void drawRectOutline(int x, int y, int width, int height) {
    DrawOp dop = new DrawOp();
    dop.opType = DrawOp.DRAW_RECT_OUTLINE;
    dop.firstArg = x;
    dop.secondArg = y;
    dop.thirdArg = width;
    dop.fourthArg = height;
    ops.add(dop);
  }

  @Override
  public int getClipX() {
    // The clip getters report the mirrored clip after the intersections and resets recorded so
    // far.
    return clipLeft;
  }

  @Override
  public int getClipY() {
    return clipTop;
  }

  @Override
  public int getClipWidth() {
    return clipWidth;
  }

  @Override
  public int getClipHeight() {
    return clipHeight;
  }

  @Override
  public int getColor() {
    return color;
  }

}
