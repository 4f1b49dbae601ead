/*
 * Wraps one direct, native-order byte buffer of capacity floats and reads it through both an int
 * view and a float view. putInts writes through the int view and advances the float view's
 * position by the same count, which keeps the two views in step. bucket records the BufferPool
 * bucket, -1 for unpooled sizes.
 */
package com.tordetix.android.opengl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class PooledBuffer
{
  protected ByteBuffer bytes;

  protected FloatBuffer floats;

  protected IntBuffer ints;
  protected boolean inUse;
  protected int capacity;
  protected int bucket;

  public PooledBuffer(int floatCapacity, int bucket)
  {
    this.capacity = floatCapacity;
    this.bucket = bucket;
    // Four bytes per float.
    this.bytes = ByteBuffer.allocateDirect(floatCapacity * 4).order(ByteOrder.nativeOrder());
    this.ints = this.bytes.asIntBuffer();
    this.floats = this.bytes.asFloatBuffer();
    this.inUse = true;
  }

  public void rewind()
  {
    ((Buffer)this.ints).position(0);
    ((Buffer)this.floats).position(0);
  }

  public void setInUse(boolean usage)
  {
    this.inUse = usage;
  }

  public void putInts(int[] array, int offset, int count)
  {
    // The views share memory but keep separate positions.
    this.ints.put(array, offset, count);
    ((Buffer)this.floats).position(this.floats.position() + count);
  }

  /**
   * Vertices put so far, at four values (x, y, u, v) each.
   */
  public int size()
  {
    // For example, 12 ints put gives 3 vertices.
    return this.ints.position() / 4;
  }

  public FloatBuffer getFloats()
  {
    return this.floats;
  }

  public boolean isInUse() {
    return this.inUse;
  }
}
