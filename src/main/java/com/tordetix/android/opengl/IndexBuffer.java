package com.tordetix.android.opengl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * The short-index counterpart of PooledBuffer: direct, native-order storage for the vertex
 * indices of a Brush.
 */
public class IndexBuffer
{
  protected ShortBuffer shorts;
  protected boolean inUse;
  protected int bucket;

  public IndexBuffer(int shortCapacity, int bucket)
  {
    this.bucket = bucket;
    this.shorts = ByteBuffer.allocateDirect(shortCapacity * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
    // Starts in use, so recycle accepts it.
    this.inUse = true;
  }

  public void rewind()
  {
    ((Buffer)this.shorts).position(0);
  }

  public void setInUse(boolean usage)
  {
    this.inUse = usage;
  }

  public boolean isInUse() {
    return this.inUse;
  }
}
