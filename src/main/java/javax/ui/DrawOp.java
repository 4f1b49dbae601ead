/*
 * A single recorded drawing call. The opType selects which Graphics method replay invokes, and the
 * remaining fields hold that call's arguments in positional order. RecordingCanvas fills these
 * fields and stores the ops in order. Replaying every op on another Graphics reproduces the
 * recorded drawing.
 */
package javax.ui;

public class DrawOp {

  public static final int SET_FONT = 0x01;
  public static final int TRANLATE = 0x02;
  public static final int SET_COLOR = 0x03;
  public static final int CLIP = 0x04;
  public static final int RESET_CLIP = 0x05;
  public static final int DRAW_FILL_RECT = 0x06;
  public static final int DRAW_ROUND_RECT = 0x07;
  public static final int DRAW_IMAGE = 0x08;
  public static final int DRAW_LINE = 0x09;
  public static final int DRAW_RECT_OUTLINE = 0x0A;
  public static final int DRAW_ROUND_RECT_OUTLINE = 0x0B;
  public static final int DRAW_STRING = 0x0C;
  public static final int DRAW_ARC_OUTLINE = 0x0D;
  public static final int DRAW_FILL_ARC = 0x0E;
  public static final int DRAW_PIXELS = 0x0F;
  public static final int DRAW_TRIANGLE = 0x10;
  public static final int DRAW_REGION = 0x11;
  public static final int DRAW_SCALED_IMAGE = 0x12;

  /**
   * One of the constants above. Replay does nothing for any other value, including the default 0.
   */
  public int opType;
  /**
   * Holds the non-int argument: a TextStyle for SET_FONT, a Picture for the image ops, a String
   * for DRAW_STRING, and an int[] for DRAW_PIXELS. The cast in replay must match opType, or a
   * ClassCastException follows.
   */
  public Object payload;
  /**
   * Integer arguments in the order the Graphics method takes them. For example, DRAW_REGION uses
   * all eight: source x, y, width, height, destination x, y, anchor and transform.
   */
  public int firstArg;
  public int secondArg;
  public int thirdArg;
  public int fourthArg;
  public int fifthArg;
  public int sixthArg;
  public int seventhArg;
  public int eighthArg;
  /**
   * Only DRAW_SCALED_IMAGE reads this; it is passed as the last float argument of drawScaledImage.
   */
  public float alpha;
  /**
   * Only DRAW_PIXELS reads this, as the final boolean argument of drawPixels.
   */
  public boolean flag;

  /**
   * Protected, so ops are created inside this package (as RecordingCanvas does) or by subclasses.
   */
  protected DrawOp() {
  }

  /**
   * Dispatches on opType and forwards the stored fields to target. Drawing therefore goes through
   * the target's own translation and clip at replay time.
   */
  public void replay(Graphics target) {
    switch (opType) {
    case SET_FONT:
      target.setFont((TextStyle) payload);
      break;
    case TRANLATE:
      target.translate(firstArg, secondArg);
      break;
    case SET_COLOR:
      target.setColor(firstArg);
      break;
    case CLIP:
      target.clip(firstArg, secondArg, thirdArg, fourthArg);
      break;
    case RESET_CLIP:
      target.resetClip(firstArg, secondArg, thirdArg, fourthArg);
      break;
    case DRAW_FILL_RECT:
      target.fillRect(firstArg, secondArg, thirdArg, fourthArg);
      break;
    case DRAW_ROUND_RECT:
      target.drawRoundRect(firstArg, secondArg, thirdArg, fourthArg, fifthArg, sixthArg);
      break;
    case DRAW_IMAGE:
      target.drawImage((Picture) payload, firstArg, secondArg, thirdArg);
      break;
    case DRAW_LINE:
      target.drawLine(firstArg, secondArg, thirdArg, fourthArg);
      break;
    case DRAW_RECT_OUTLINE:
      target.drawRectOutline(firstArg, secondArg, thirdArg, fourthArg);
      break;
    case DRAW_ROUND_RECT_OUTLINE:
      target.drawRoundRectOutline(firstArg, secondArg, thirdArg, fourthArg, fifthArg, sixthArg);
      break;
    case DRAW_STRING:
      target.drawString((String) payload, firstArg, secondArg, thirdArg);
      break;
    case DRAW_ARC_OUTLINE:
      target.drawArcOutline(firstArg, secondArg, thirdArg, fourthArg, fifthArg, sixthArg);
      break;
    case DRAW_FILL_ARC:
      target.fillArc(firstArg, secondArg, thirdArg, fourthArg, fifthArg, sixthArg);
      break;
    case DRAW_PIXELS:
      target.drawPixels((int[]) payload, firstArg, secondArg, thirdArg, fourthArg, fifthArg,
          sixthArg, flag);
      break;
    case DRAW_TRIANGLE:
      target.drawTriangle(firstArg, secondArg, thirdArg, fourthArg, fifthArg, sixthArg);
      break;
    case DRAW_REGION:
      target.drawRegion((Picture) payload, firstArg, secondArg, thirdArg, fourthArg, fifthArg,
          sixthArg, seventhArg, eighthArg);
      break;
    case DRAW_SCALED_IMAGE:
      target.drawScaledImage((Picture) payload, firstArg, secondArg, thirdArg, alpha);
      break;
    }
  }
}
