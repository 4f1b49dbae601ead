/*
 * Declares a key-value store whose entries can also be read by position through getKey and
 * getValue, with all keys or values returned as arrays.
 */
package com.tordetix.util;

public interface ObjectStore {
   Object getKey(int index);

   void clear();

   void remove(Object key);

   void put(Object key, Object value);

   int size();

   Object getValue(int index);

   Object get(Object key);

   boolean containsValue(Object value);

   Object[] keys();

   boolean containsKey(Object key);

   Object[] values();
}
