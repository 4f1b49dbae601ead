/*
 * Holds the state of one floating number or label on the map: what it shows (digit sprites or name
 * text), how far its animation has run, and optional per-frame offsets. advance counts down
 * delayTicks, then steps frameIndex and reports when the run ends, calling the listener's script
 * at that point. draw reads the same frameIndex to place the content, so advance and draw share
 * that counter.
 */
package com.tordetix.map.render;

import com.tordetix.cache2.ScriptRunner;
import com.tordetix.cache2.ScriptVm;
import com.tordetix.util.DrawHelper;

import javax.ui.Graphics;

public class Sprite
{
  public com.tordetix.motion.Sprite frameSource;
  public int colorIndex;
  public Object tag;
  public String name;
  public int frameIndex;
  public int frameCount;
  public int layer;
  public int delayTicks;
  public byte[] frameOffsets;
  public int shiftX;
  public int shiftY;
  public int eventId;
  public ScriptRunner listener;
  public long timestamp;
  public byte kind;
  /**
   * Starts at Integer.MAX_VALUE, so the first draw builds digits for any number other than that
   * value.
   */
  public int cachedNumber = Integer.MAX_VALUE;
  public int[] digits = new int[0];
  public int number;
  public int color;
  public int riseHeight;
  public boolean moving;
  public int stepCount;
  public int pauseFrames;
  public int speed;
  public int axisX;
  public int stepY;
  public int priority;
  public int fadeOut, startFrame, endFrame;
  
  public Sprite(com.tordetix.motion.Sprite frameSource, Object tag, int colorIndex)
  {
    this.frameSource = frameSource;
    this.tag = tag;
    this.colorIndex = colorIndex;
  }
  
  public void draw(Graphics graphics, int x, int y, int number, int anchor, int riseHeight, int percent, int frame)
  {
    if (frameOffsets != null)
    {
      riseHeight = 0;
      percent = 100;
      // frameOffsets holds per-frame (dx, dy) offsets
      if (frameIndex > 0)
      {
        shiftX += frameOffsets[((frameIndex - 1 << 1))];
        shiftY += frameOffsets[((frameIndex - 1 << 1) + 1)];
      }
      x -= shiftX;
      y -= shiftY;
    }
    switch (kind)
    {
    case 0: 
      // The digit array is rebuilt only when number differs from the last one used.
      if (cachedNumber != number)
      {
        digits = DrawHelper.toDigitArray(number, true);
        cachedNumber = number;
      }
      DrawHelper.drawNumberSprites(graphics, x, y, digits, colorIndex, color, riseHeight, percent, frame);
      break;
    case 1: 
      DrawHelper.drawPercentText(graphics, x, y, name, color, riseHeight, percent, frame, false);
      break;
    case 2: 
      DrawHelper.drawPercentText(graphics, x, y, name, color, riseHeight, percent, frame, true);
      break;
    default:
      break;
    }
  }
  
  public boolean advance()
  {
    boolean finished = false;
    if (delayTicks > 0)
    {
      delayTicks -= 1;
    }
    else
    {
      frameIndex += 1;
      if (frameOffsets != null)
      {
        // With six offset bytes (three pairs), the run finishes when frameIndex reaches 4.
        if (frameIndex > frameOffsets.length / 2) {
          finished = true;
        }
      }
      else if (frameIndex >= frameCount) {
        finished = true;
      }
      // The listener receives the event id plus the arguments -1 and the tag's stored object
      // handle.
      if ((finished) && (eventId > 0) && (listener != null)) {
        listener.runCall(eventId, new int[] { -1, ScriptVm.storeObject(tag) });
      }
    }
    return finished;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    Sprite other = (Sprite)obj;
    // Kind 0 sprites never compare equal; other kinds match on kind, name and color.
    return (other.kind != 0) && (kind == other.kind) && (name != null) && (name.equals(other.name)) && (color == other.color);
  }
}
