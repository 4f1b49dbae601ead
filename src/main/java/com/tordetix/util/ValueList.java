/*
 * Vector subclass that keeps its owning table and copies its current elements into an exact-length
 * array.
 */
package com.tordetix.util;

import java.util.Vector;

class ValueList extends Vector
{
  final KeyedValueTable owner;

  ValueList(KeyedValueTable table)
  {
    this.owner = table;
  }

  public synchronized Object[] snapshot() {
    Object[] copy = new Object[this.elementCount];
    System.arraycopy(this.elementData, 0, copy, 0, this.elementCount);
    return copy;
  }
}
