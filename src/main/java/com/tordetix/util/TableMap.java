/*
 * Implements ObjectStore on top of a java.util.Hashtable. Key-based operations are passed straight
 * to the table, and keys() and values() copy the table's enumeration into new arrays. Positional
 * access through getKey and getValue is not supported.
 */
package com.tordetix.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class TableMap implements ObjectStore {
    private Hashtable table;

    public TableMap() {
        this.table = new Hashtable();
    }

    @Override
    public void clear() {
        this.table.clear();
    }

    @Override
    public void remove(Object key) {
        this.table.remove(key);
    }

    @Override
    public void put(Object key, Object val) {
        this.table.put(key, val);
    }

    @Override
    public int size() {
        return this.table.size();
    }

    // Index-based access is not supported by a hash table.
    @Override
    public Object getKey(int index) {
        // Builds an exception only to print its stack trace, then returns null whatever the index.
        try {
            throw new Exception("SHashtable: 错误调用public Object getKey(int index)");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Object getValue(int index) {
        // Behaves like getKey: it prints a stack trace and returns null for every index.
        try {
            throw new Exception("SHashtable: 错误调用public Object getValue(int index)");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Object get(Object key) {
        return this.table.get(key);
    }

    @Override
    public boolean containsValue(Object obj) {
        // Hashtable.contains compares values, not keys, so it matches containsValue.
        return this.table.contains(obj);
    }

    @Override
    public synchronized Object[] keys() {
        // The array is sized from size() and then filled in the table's enumeration order.
        Object[] objs = new Object[this.table.size()];
        Enumeration e = this.table.keys();
        int i = 0;
        while (e.hasMoreElements()) {
            objs[i] = e.nextElement();
            i++;
        }
        return objs;
    }

    @Override
    public boolean containsKey(Object obj) {
        return this.table.containsKey(obj);
    }

    @Override
    public synchronized Object[] values() {
        // Copied the same way as keys(), but from the table's elements.
        Object[] vals = new Object[this.table.size()];
        Enumeration e = this.table.elements();
        int i = 0;
        while (e.hasMoreElements()) {
            vals[i] = e.nextElement();
            i++;
        }
        return vals;
    }
}
