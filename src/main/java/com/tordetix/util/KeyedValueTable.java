package com.tordetix.util;

import java.util.Hashtable;

// Hashtable that also keeps its keys and values in insertion order
public class KeyedValueTable
  implements ObjectStore
{
  private Hashtable valuesByKey = new Hashtable();
  private Hashtable indexByKey = new Hashtable();
  private ValueList keys = new ValueList(this);
  private ValueList values = new ValueList(this);
  private Object[] keyArray;
  private Object[] valueArray;

  /**
   * Returns the key at index, while getValue returns the value.
   */
  @Override
  public Object getKey(int index)
  {
    return this.keys.elementAt(index);
  }

  @Override
  public synchronized void clear() {
    this.valuesByKey.clear();
    this.indexByKey.clear();
    this.keys.removeAllElements();
    this.values.removeAllElements();
    this.keyArray = null;
    this.valueArray = null;
  }

  // Removes the key and its value, shifting the stored indices of later keys
  @Override
  public synchronized void remove(Object key) {
    // Removes key from every structure. An unknown key only drops the cached arrays.
    Integer index = (Integer)this.indexByKey.get(key);
    if (index != null) {
      this.keys.removeElementAt(index.intValue());
      this.values.removeElementAt(index.intValue());
      this.valuesByKey.remove(key);
      this.indexByKey.remove(key);

      // Later keys moved down one slot, so their stored indices are rewritten.
      for (int i = index.intValue(); i < this.keys.size(); i++) {
        this.indexByKey.put(this.keys.elementAt(i), new Integer(i));
      }
    }
    // Cached arrays are dropped on every change and rebuilt on the next request.
    this.keyArray = null;
    this.valueArray = null;
  }

  @Override
  public synchronized void put(Object key, Object value)
  {
    // Re-putting an existing key moves it to the end of the order.
    remove(key);
    this.keys.addElement(key);
    this.values.addElement(value);
    this.indexByKey.put(key, new Integer(this.keys.size() - 1));
    this.valuesByKey.put(key, value);
    this.keyArray = null;
    this.valueArray = null;
  }

  @Override
  public int size()
  {
    return this.keys.size();
  }

  @Override
  public Object getValue(int index) {
    return this.values.elementAt(index);
  }

  // Looks up the value for a key
  @Override
  public Object get(Object key) { return this.valuesByKey.get(key); }

  @Override
  public boolean containsValue(Object value)
  {
    // Searches values, not keys.
    return this.valuesByKey.contains(value);
  }

  @Override
  public Object[] keys() {
    // The same cached array is returned until the table changes, so callers share it.
    if (this.keyArray == null) {
      this.keyArray = this.keys.snapshot();
    }
    return this.keyArray;
  }

  // Checks for a key
  @Override
  public boolean containsKey(Object key) {
    return this.valuesByKey.containsKey(key);
  }

  // Returns the values in insertion order
  @Override
  public Object[] values() {
    if (this.valueArray == null) {
      this.valueArray = this.values.snapshot();
    }
    return this.valueArray;
  }
}
