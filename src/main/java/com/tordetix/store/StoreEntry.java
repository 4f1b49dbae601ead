/*
 * Index record for one key: slot, record offset, tag, stale flag, cached bytes.
 */
package com.tordetix.store;

class StoreEntry {
    String key;
    byte slot;
    int offset;
    int tag;
    boolean stale;
    byte[] data;

    StoreEntry() {
    }
}
