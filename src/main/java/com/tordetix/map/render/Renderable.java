/*
 * Contract for map objects that report a layer, position and bounds and draw themselves at a
 * point.
 */
package com.tordetix.map.render;

import javax.ui.Graphics;

public abstract interface Renderable
{
  public abstract int getLayer();
  
  public abstract int[] getBounds(int[] points);
  
  public abstract void draw(Graphics graphics, int x, int y);
  
  public abstract int getX();
  
  public abstract int getY();
}
