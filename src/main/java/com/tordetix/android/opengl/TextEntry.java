package com.tordetix.android.opengl;

/**
 * Cached meshes of a drawn string; entries form a circular list ordered by use.
 */
public class TextEntry
{
  public Brush glyphMesh;
  public Brush outlineMesh;
  public String text;
  public int originX;
  public int originY;
  /**
   * Frame of last use; entries idle for more than 5 frames may be evicted.
   */
  public int lastUsed;
  public TextEntry prev;
  public TextEntry next;
    
  protected TextEntry() {}
}
