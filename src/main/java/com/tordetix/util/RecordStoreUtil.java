/*
 * Runs single record-store operations: each method opens the named store, performs one add, read,
 * update or delete, and closes it in finally, so no handle outlives a call. Errors are swallowed
 * and reported as -1, null or false. The tagged methods scan in enumeration order for the first
 * record whose first byte equals the tag. writeRecord and readFirstRecord both use tag 0, so they
 * pair with each other.
 */
package com.tordetix.util;

import javax.a.store.RecordEnumeration;
import javax.a.store.RecordStore;

// Tagged records carry the tag in their first byte
public class RecordStoreUtil
{
  public static int appendRecord(String storeName, byte[] data)
  {
    RecordStore store = null;
    // Stays -1 if opening or adding fails.
    int recordId = -1;
    try {
      store = RecordStore.openRecordStore(storeName, true);
      recordId = store.addRecord(data, 0, data.length);
    }
    catch (Exception e)
    {
    }
    finally {
      // Close failures are ignored so they cannot replace the result already computed.
      if (store != null) {
        try {
          store.close(); } catch (Exception ignored) {
        } }
    }
    return recordId;
  }

  public static void deleteStore(String storeName)
  {
    try
    {
      // Any exception is ignored, so the caller cannot tell whether a store was deleted.
      RecordStore.deleteRecordStore(storeName);
    }
    catch (Exception e)
    {
    }
  }

  public static boolean writeTaggedRecord(String storeName, byte[] data, byte tag)
  {
    RecordStore store = null;
    boolean success = true;
    try {
      store = RecordStore.openRecordStore(storeName, true);
      RecordEnumeration records = store.enumerateRecords(null, null, false);

      // Holds the matching record id or -1; it is reset after each non-match so a non-matching
      // last record is not taken as a hit.
      int i = -1;
      while (records.hasNextElement()) {
        i = records.nextRecordId();
        byte[] existing = store.getRecord(i);
        // Empty records are skipped because they have no tag byte.
        if ((existing.length > 0) && (existing[0] == tag)) {
          break;
        }
        i = -1;
      }

      // The enumeration is released before the store is written.
      records.destroy();
      // Prefixes the tag, e.g. data {7,8} with tag 2 become {2,7,8}; a matching record is
      // overwritten in place, otherwise a new one is added.
      byte[] tagged = new byte[data.length + 1];
      System.arraycopy(data, 0, tagged, 1, data.length);
      tagged[0] = tag;
      if (i == -1)
        store.addRecord(tagged, 0, tagged.length);
      else
        store.setRecord(i, tagged, 0, tagged.length);
    }
    catch (Exception e)
    {
      // Any failure, including null data, is reported as false.
      success = false;
    }
    finally
    {
      if (store != null) {
        try {
          store.close(); } catch (Exception ignored) {
        } }
    }
    return success;
  }

  public static byte[] readTaggedRecord(String storeName, byte tag)
  {
    RecordStore store = null;
    byte[] result = null;
    try {
      // Opened with false, unlike every other method here.
      store = RecordStore.openRecordStore(storeName, false);
      RecordEnumeration records = store.enumerateRecords(null, null, false);

      byte[] record = null;
      while (records.hasNextElement()) {
        record = records.nextRecord();
        if ((record.length > 0) && (record[0] == tag)) {
          break;
        }
        // Reset so that no match leaves record null.
        record = null;
      }

      records.destroy();
      if (record != null) {
        // Strips the tag byte; a record holding only the tag yields an empty array, while no match
        // yields null.
        result = new byte[record.length - 1];
        System.arraycopy(record, 1, result, 0, record.length - 1);
      }

    }
    catch (Exception e)
    {
      result = null;
    }
    finally
    {
      if (store != null) {
        try {
          store.close(); } catch (Exception ignored) {
        } }
    }
    return result;
  }

  public static byte[] readRecordById(String storeName, int recordId)
  {
    RecordStore store = null;
    byte[] result = null;
    try {
      store = RecordStore.openRecordStore(storeName, true);
      // Returns the raw record, including any tag byte; null if the open or read fails.
      result = store.getRecord(recordId);
    }
    catch (Exception e)
    {
    }
    finally {
      if (store != null) {
        try {
          store.close(); } catch (Exception ignored) {
        } }
    }
    return result;
  }

  public static boolean deleteRecordById(String storeName, int recordId)
  {
    boolean success = true;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore(storeName, true);
      store.deleteRecord(recordId);
    }
    catch (Exception e)
    {
      success = false;
    }
    finally {
      if (store != null) {
        try {
          store.close(); } catch (Exception ignored) {
        } }
    }
    return success;
  }

  public static boolean writeRecord(String storeName, byte[] data)
  {
    return writeTaggedRecord(storeName, data, (byte)0);
  }

  public static byte[] readFirstRecord(String storeName)
  {
    return readTaggedRecord(storeName, (byte)0);
  }
}
