/*
 * Loads the current level's map image by file name, either from local resources or through a
 * download, and decodes it. On a GL surface it also registers the image with the texture cache as
 * a single quad. The constructor records itself as the static instance, so loadBytes can hand
 * downloaded bytes to it, and subclasses supply draw.
 */
package com.tordetix.map.render;

import android.graphics.Bitmap;

import com.tordetix.android.opengl.GlImage;
import com.tordetix.android.opengl.QuadBatch;
import com.tordetix.android.opengl.TextureCache;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.engine.core.GameLoop;
import com.tordetix.util.DownloadQueue;

import javax.ui.GameView;
import javax.ui.Graphics;
import javax.ui.Picture;

public abstract class Texture
{
  public static boolean enabled = false;
  private static Texture instance;
  protected QuadBatch glTexture;
  protected Picture image = null;
  protected String textureName;
  protected int width;
  protected int height;
  
  public Texture()
  {
    // loadBytes decodes into the most recently constructed texture, so one must exist before
    // downloaded bytes arrive.
    instance = this;
    loadIfNeeded();
  }
  
  public static String tileFileName()
  {
    // The high bits and the low 4 bits of the level's flags form the name, so 0x23 gives "2_3.png".
    return Integer.toString(GameCanvas.instance2.getCurrentScreen().currentLevel.id >> 4) + "_" + Integer.toString(GameCanvas.instance2.getCurrentScreen().currentLevel.id & 0xF) + ".png";
  }
  
  public void release() {}
  
  protected void decode(byte[] data)
  {
    if (GameView.useGlSurface) {
      // Frees the previous cache entry first, so a reload does not leave the old image registered.
      unload();
    }
    image = Picture.decodeWithConfig(data, 0, data.length, Bitmap.Config.ARGB_8888);
    width = image.getWidth();
    height = image.getHeight();
    if (GameView.useGlSurface)
    {
      // getTexture fills region[0] with the four values later passed to addQuad.
      int[][] region = new int[1][];
      textureName = tileFileName();
      glTexture = new QuadBatch(TextureCache.getTexture("map", tileFileName(), new GlImage[] { new GlImage(image.getBitmap(), data) }, region), 1);
      glTexture.addQuad(region[0][0], region[0][1], region[0][2], region[0][3]);
    }
  }
  
  protected void loadIfNeeded()
  {
    // Loads only when no image exists and the screen has a level. If the bytes are absent, a
    // download starts and decoding waits for loadBytes.
    if ((image == null) && (GameCanvas.instance2.getCurrentScreen() != null) && (GameCanvas.instance2.getCurrentScreen().currentLevel != null))
    {
      String fileName = tileFileName();
      byte[] data = GameLoop.resourceLoader.loadResource(fileName);
      if (data == null) {
        DownloadQueue.startDownload(fileName);
      } else {
        decode(data);
      }
    }
  }
  
  public abstract void draw(Graphics graphics);
  
  public static void loadBytes(byte[] data)
  {
    instance.decode(data);
  }
  
  public void unload()
  {
    // Outside GL mode this does nothing, and the decoded image is kept.
    if ((GameView.useGlSurface) && (image != null))
    {
      TextureCache.removeImage("map", textureName);
      image = null;
    }
  }
}
