/*
 * Collects draw requests for text, number and label sprites, animations and frame effects into two
 * shared static queues, then paints and empties them in one pass. Each queue method builds a fresh
 * command with a type code (0 text, 1 Sprite, 2 animation, 3 effect) and appends it to the frame
 * or overlay queue, and render dispatches on that code. renderAll draws the whole frame queue
 * before the overlay queue, so overlay commands land on top. Both queues are cleared afterwards,
 * so callers must queue their commands again for every frame.
 */
package com.tordetix.map.render;

import com.tordetix.cache.AnimationPlayer;
import com.tordetix.sprite.FrameSprite;
import com.tordetix.util.DrawHelper;

import java.util.Vector;

import javax.ui.Graphics;

public class DrawCommand
{
  /**
   * Shared by all instances; the queue methods never read the receiver's own fields and only
   * append here.
   */
  private static Vector frameQueue = new Vector();
  private static Vector overlayQueue = new Vector();
  /**
   * Selects the branch in render; payload must hold the matching type or the cast there throws.
   */
  public int type;
  public Object payload;
  public int x;
  public int y;
  public int color;
  public int style;
  public boolean shadow;
  public int limit;
  public int extra;
  
  public void queueAnimation(AnimationPlayer animation, int x, int y, boolean overlay)
  {
    DrawCommand command = new DrawCommand();
    command.type = 2;
    command.payload = animation;
    command.x = x;
    command.y = y;
    if (overlay) {
      overlayQueue.addElement(command);
    } else {
      frameQueue.addElement(command);
    }
  }
  
  public void queueEffect(FrameSprite frameSprite, int color, int x, int y, int limit, boolean overlay)
  {
    DrawCommand command = new DrawCommand();
    command.type = 3;
    command.payload = frameSprite;
    command.x = x;
    command.y = y;
    command.color = color;
    command.limit = limit;
    if (overlay) {
      overlayQueue.addElement(command);
    } else {
      frameQueue.addElement(command);
    }
  }
  
  public void queueRenderable(Sprite sprite, int x, int y, boolean overlay)
  {
    DrawCommand command = new DrawCommand();
    command.type = 1;
    command.payload = sprite;
    command.x = x;
    command.y = y;
    (overlay ? overlayQueue : frameQueue).addElement(command);
  }
  
  public void queueText(String text, int x, int y, int color, int style, int limit, boolean shadow, boolean overlay, int extra)
  {
    DrawCommand command = new DrawCommand();
    command.type = 0;
    command.payload = text;
    command.x = x;
    command.y = y;
    command.color = color;
    command.style = style;
    command.limit = limit;
    command.shadow = shadow;
    command.extra = extra;
    if (overlay) {
      overlayQueue.addElement(command);
    } else {
      frameQueue.addElement(command);
    }
  }
  
  public void render(Graphics graphics)
  {
    switch (type)
    {
    case 0: 
      if (shadow) {
        DrawHelper.drawOutlinedText(graphics, (String)payload, x, y, color, style, limit);
      } else {
        graphics.setColor(color);
        DrawHelper.drawTextAt(graphics, (String)payload, x, y, limit);
      }
      break;
    case 1: 
      Sprite sprite = (Sprite)payload;
      // A moving sprite rises along a diagonal, holds, then moves by stepY each frame. With speed
      // 2, stepCount 5, pauseFrames 3 and axisX 1: frame 3 shifts x by +6 and y by -6, frame 7
      // holds at +10/-10, and frame 10 gives y - 10 - 2*stepY.
      if (sprite.moving)
      {
        // rise, pause, then move on by stepY per frame
        if (sprite.frameIndex <= sprite.stepCount)
        {
          // This writes into the command's own x and y, which works because each command is
          // rendered once before its queue is cleared.
          x += sprite.speed * sprite.frameIndex * sprite.axisX;
          y -= sprite.speed * sprite.frameIndex;
          sprite.draw(graphics, x, y, sprite.number, sprite.color, 0, 0, 0);
        }
        else if (sprite.frameIndex - sprite.stepCount < sprite.pauseFrames)
        {
          x += sprite.speed * sprite.stepCount * sprite.axisX;
          y -= sprite.speed * sprite.stepCount;
          sprite.draw(graphics, x, y, sprite.number, sprite.color, 0, 0, 0);
        }
        else
        {
          int fallFrames = sprite.frameIndex - sprite.stepCount - sprite.pauseFrames;
          x += sprite.speed * sprite.stepCount * sprite.axisX;
          y = (y - sprite.speed * sprite.stepCount - fallFrames * sprite.stepY);
          sprite.draw(graphics, x, y, sprite.number, sprite.color, 0, 0, 0);
        }
      }
      else {
        // frameCount must not be zero here; for example, frame 5 of 20 passes 25 percent and frame
        // index 4.
        sprite.draw(graphics, x, y, sprite.number, sprite.color, sprite.riseHeight, sprite.frameIndex * 100 / sprite.frameCount, sprite.frameIndex - 1);
      }
      break;
    case 2: 
      ((AnimationPlayer)payload).draw(graphics, x, y);
      break;
    case 3: 
      ((FrameSprite)payload).paintFrameWithAnchor(graphics, color, x, y, 0, limit);
      break;
    default:
      break;
    }
  }
  
  public void renderAll(Graphics graphics, boolean frameLayer, boolean overlayLayer)
  {
    // Each queue's size is read once, before its loop starts.
    int frameCount = frameQueue.size();
    for (int i = 0; i < frameCount; i++) {
      ((DrawCommand)frameQueue.elementAt(i)).render(graphics);
    }
    frameQueue.removeAllElements();
    int overlayCount = overlayQueue.size();
    for (int i = 0; i < overlayCount; i++) {
      ((DrawCommand)overlayQueue.elementAt(i)).render(graphics);
    }
    overlayQueue.removeAllElements();
  }
}
