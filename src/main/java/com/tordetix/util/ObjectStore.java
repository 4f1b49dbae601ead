package com.tordetix.util;

/**
 * Storage contract; GameScreen hands out a TableMap through getBuffer.
 */
public interface ObjectStore {
   Object get(int index);

   void clear();

   void add(Object value);

   void put(Object key, Object value);

   int size();

   Object getByIndex(int index);

   Object remove(Object key);

   boolean contains(Object key);

   Object[] toArray();

   boolean containsValue(Object value);

   Object[] keysArray();
}
