package com.tordetix.store;

import com.tordetix.engine.AppConfig;
import com.tordetix.network.Packet;
import com.tordetix.util.ByteStreams;
import com.tordetix.util.RecordStoreUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Key-value store spread over slotCount record stores ("slots") of at most slotSize bytes each,
 * plus one index store named base + "info". Subclasses supply the record operations, and offset is
 * whatever appendRecord returned.
 */
public abstract class SlotStore {

    // ── Slot Layout Configuration ──

    private byte slotCount;             // Number of storage slots (blocks)
    protected int slotSize;             // Maximum total data per slot in bytes
    private String indexName;           // Name of the index record store
    protected String[] slotNames;       // Array of slot store names
    private boolean trackUsage;         // Whether overwriting a key also frees its old record

    // ── Dirty State ──

    protected boolean dirty;            // True if index needs to be saved

    // ── Key → Entry Map ──

    protected Hashtable entries;        // key → StoreEntry mapping

    // ── Per-Slot Accounting Arrays ──
    // These track how much space is used in each slot,
    // for allocation decisions and eviction.

    protected int[] slotUsed;           // Bytes used per slot (for capacity tracking)
    /**
     * slotUsed minus slotLive is the dead space that pickVictimSlot ranks slots by.
     */
    protected int[] slotLive;           // Bytes of live (non-deleted) data per slot

    // ── Constructor ──

    public SlotStore(byte slotNum, int maxSlotSize, String indexRecordName, boolean limitUsage)
    {
        // ── Configure slot layout ──
        this.slotCount = slotNum;
        this.slotSize = maxSlotSize;
        this.trackUsage = limitUsage;
        this.dirty = false;

        // ── Create fresh entry map ──
        this.entries = new Hashtable();

        // ── Allocate slot name array ──
        this.slotNames = new String[slotNum];
        this.indexName = indexRecordName + "info";

        // ── Allocate accounting arrays ──
        this.slotUsed = new int[slotNum];
        this.slotLive = new int[slotNum];

        // ── Generate slot names with zero-padded numeric suffixes ──
        int digitWidth = String.valueOf(slotNum).length();

        // Names are the base plus a 1-based number zero-padded to the width of slotCount. With 12
        // slots and base "res", i = 0 gives "00001", whose last 2 characters give "res01", up to
        // "res12". The "0000" prefix covers widths up to 5 digits.
        for (int i = 0; i < slotNum; i++) {
            // Start with the base prefix
            this.slotNames[i] = indexRecordName;

            // Reset slot accounting
            this.slotUsed[i] = 0;
            this.slotLive[i] = 0;

            // ── Zero-pad the slot number ──
            // Prepend enough zeros so the number fills digitWidth characters
            String paddedNum = "0000" + (i + 1);

            // ── Append right-aligned numeric suffix ──
            // substring(paddedNum.length() - digitWidth) right-aligns the number
            this.slotNames[i] += paddedNum.substring(paddedNum.length() - digitWidth);
        }
    }

    /**
     * First fit: the lowest slot with room wins, and -1 means none has room.
     */
    protected byte findFreeSlot(int dataSize) {
        for (int i = 0; i < slotCount; i++) {
            // ── Would this entry fit in this slot? ──
            if (slotUsed[i] + dataSize <= slotSize) {
                return (byte) i;
            }
        }
        return -1;
    }
    /**
     * Only removes the stores; in-memory entries and counters are left as they are.
     */
    public synchronized void deleteAll() {
        // Delete the index record store
        RecordStoreUtil.deleteStore(indexName);

        // Delete every slot record store
        for (int i = 0; i < slotCount; i++) {
            RecordStoreUtil.deleteStore(slotNames[i]);
        }
    }
    protected abstract void writeEntry(String entryId, byte[] data);

    /**
     * Data larger than one slot is ignored without error. An existing key keeps its StoreEntry,
     * and with trackUsage its old record is deleted before the new one is written.
     */
    public synchronized void put(String key, byte[] data, int tag) {
        // ── Skip entries that are too large for a single slot ──
        if (data.length > slotSize) {
            return;
        }

        // ── Check if this key already exists ──
        StoreEntry entry = (StoreEntry) entries.get(key);

        if (entry != null) {
            // Key exists — decrement the live counter for its current slot
            byte[] oldData = readEntry(slotNames[entry.slot], entry.offset);
            int oldSize = oldData != null ? oldData.length : 0;
            slotLive[entry.slot] -= oldSize;

            // When tracking usage, also release the old record
            if (trackUsage) {
                slotUsed[entry.slot] -= oldSize;
                deleteRecord(slotNames[entry.slot], entry.offset);
            }
        } else {
            // New key — create entry
            entry = new StoreEntry();
            entry.key = key;
        }

        // ── Find a slot with enough room ──
        entry.slot = findFreeSlot(data.length);
        entry.tag = tag;
        entry.stale = false;

        // ── If no slot has room, evict a victim ──
        if (entry.slot < 0) {
            // Eviction deletes the victim's whole store and drops every entry in it, so those keys
            // stop resolving.
            entry.slot = pickVictimSlot();

            // Clear all data from the victim slot and release its entries
            clearSlot(slotNames[entry.slot]);
            releaseSlot(entry.slot);
        }

        // ── Update slot accounting ──
        slotUsed[entry.slot] += data.length;
        slotLive[entry.slot] += data.length;

        // ── Write the data to the selected slot and get its offset ──
        entry.offset = appendRecord(slotNames[entry.slot], data);

        // ── Update the entry map if write succeeded ──
        if (entry.offset >= 0) {
            // A negative offset means the append failed, and the key is then dropped rather than
            // left pointing at old data.
            entries.put(key, entry);
        } else {
            entries.remove(key);
        }

        dirty = true;
    }

    /**
     * Index layout after a 4-byte total length: version UTF, a used/live int pair per slot, entry
     * count, then for each entry a key UTF, slot byte, offset int and tag int. stale and data are
     * not saved.
     */
    public synchronized void saveIndex(boolean shouldFlush) {
        // Skip if nothing changed
        if (!dirty) {
            return;
        }

        // ── Set up output streams ──
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(buffer);

        try {
            // ── Write version string for validation ──
            // On next load, load() checks this against AppConfig.getVersion()
            // If mismatched, all data is wiped
            writer.writeUTF(AppConfig.getVersion());

            // ── Write slot accounting arrays ──
            for (int i = 0; i < slotCount; i++) {
                writer.writeInt(slotUsed[i]);   // Bytes used per slot
                writer.writeInt(slotLive[i]);   // Live bytes per slot
            }

            // ── Write entry count ──
            writer.writeInt(entries.size());

            // ── Write every index entry ──
            for (Enumeration elements = entries.elements(); elements.hasMoreElements();) {
                StoreEntry entry = (StoreEntry) elements.nextElement();
                writer.writeUTF(entry.key);     // Lookup key
                writer.writeByte(entry.slot);   // Slot index
                writer.writeInt(entry.offset);  // Offset within slot
                writer.writeInt(entry.tag);     // Metadata tag
            }

            // ── Prepend a 4-byte size header ──
            // Checked on the next load to detect corruption
            byte[] indexPayload = buffer.toByteArray();
            // The length counts the header itself, so a 96-byte payload is stored as 100 bytes
            // with 100 at offset 0.
            byte[] withHeader = new byte[indexPayload.length + 4];
            System.arraycopy(indexPayload, 0, withHeader, 4, indexPayload.length);

            // Write total size at offset 0
            Packet.writeUnsigned(withHeader.length, withHeader, 0, 4);

            // Write the complete index to its dedicated slot
            writeEntry(indexName, withHeader);

            // Flush to disk if requested
            if (shouldFlush) {
                flushStore();
            }
        } catch (Exception e) {
            // Silently handle write failures
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                    // Ignore close errors
                }
            }
        }

        // Cleared even when writing failed, so a failed save is not retried until the next change.
        dirty = false;
    }
    /**
     * Stale entries return null without touching storage.
     */
    public synchronized byte[] get(String key) {
        // ── Look up the entry ──
        StoreEntry entry = (StoreEntry) entries.get(key);

        // ── Skip if not found or marked stale ──
        if (entry == null || entry.stale) {
            return null;
        }

        // ── Read and return the raw data ──
        return readEntry(slotNames[entry.slot], entry.offset);
    }
    protected abstract byte[] readEntry(String entryId, int offset);

    /**
     * Returns 0 for an unknown key.
     */
    public int getTag(String key) {
        StoreEntry entry = (StoreEntry) entries.get(key);
        return entry != null ? entry.tag : 0;
    }
    protected abstract int appendRecord(String streamName, byte[] data);
    /**
     * Builds a new table rather than removing entries during enumeration.
     */
    protected void releaseSlot(int slotIndex) {
        // Create a fresh entry map
        Hashtable freshEntries = new Hashtable();

        // Copy all entries that are NOT in the cleared slot
        for (Enumeration elements = entries.elements(); elements.hasMoreElements();) {
            StoreEntry entry = (StoreEntry) elements.nextElement();
            if (entry.slot != slotIndex) {
                freshEntries.put(entry.key, entry);
            }
        }

        // Replace the entry map with the fresh one
        entries = freshEntries;

        // Reset the slot's accounting to zero
        slotUsed[slotIndex] = 0;
        slotLive[slotIndex] = 0;
    }

    protected abstract void deleteRecord(String streamName, int offset);
    /**
     * Returns true only when the stored version differed and all stores were deleted. A valid load
     * returns false, and so does a length mismatch, which leaves the store empty. A parse error
     * keeps the entries read before it.
     */
    public synchronized boolean load() {
        boolean versionMatch = false;

        // ── Clear all in-memory state ──
        entries.clear();

        for (int i = 0; i < slotCount; i++) {
            slotUsed[i] = 0;
            slotLive[i] = 0;
        }

        // ── Open the persistent storage ──
        openStore();

        // ── Read the index record ──
        byte[] indexData = readIndex(indexName);

        if (indexData != null) {
            // ── Validate the 4-byte size header ──
            int declaredSize = (int) Packet.readUnsigned(indexData, 0, 4);

            if (declaredSize != indexData.length) {
                // ── Size mismatch → data is corrupted ──
                deleteAll();
            } else {
                // ── Size OK — parse the actual index ──
                ByteArrayInputStream buffer =
                        new ByteArrayInputStream(indexData, 4, indexData.length - 4);
                DataInputStream reader = new DataInputStream(buffer);

                try {
                    // ── Read and validate version string ──
                    String version = ByteStreams.readModifiedUtf(reader);

                    if (!AppConfig.getVersion().equals(version)) {
                        // ── Version mismatch → delete all data ──
                        RecordStoreUtil.deleteStore(indexName);

                        for (int i = 0; i < slotCount; i++) {
                            RecordStoreUtil.deleteStore(slotNames[i]);
                        }
                        versionMatch = true;
                    } else {
                        // ── Version OK — restore slot accounting ──
                        for (int i = 0; i < slotCount; i++) {
                            slotUsed[i] = reader.readInt();
                            slotLive[i] = reader.readInt();
                        }

                        // ── Restore all index entries ──
                        int entryCount = reader.readInt();

                        for (int i = 0; i < entryCount; i++) {
                            StoreEntry entry = new StoreEntry();
                            entry.key = ByteStreams.readModifiedUtf(reader);
                            entry.slot = reader.readByte();
                            entry.offset = reader.readInt();
                            entry.tag = reader.readInt();
                            entries.put(entry.key, entry);
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }

        // ── Reset dirty flag since we just loaded ──
        dirty = false;

        return versionMatch;
    }
    /**
     * Returns a copy, so callers can iterate while the store changes.
     */
    public Vector keys() {
        Vector keyList = new Vector();

        for (Enumeration keys = entries.keys(); keys.hasMoreElements();) {
            keyList.addElement(keys.nextElement());
        }
        return keyList;
    }

    /**
     * Not persisted: saveIndex does not write the flag, so after load the key reads normally
     * again.
     */
    public void markStale(String key) {
        StoreEntry entry = (StoreEntry) entries.get(key);
        if (entry != null) {
            entry.stale = true;
        }
    }

    /**
     * Picks the slot with the most dead bytes; ties keep the lower index, and slot 0 is chosen
     * when none has any. Used {900, 500} with live {800, 100} gives waste {100, 400}, so slot 1.
     */
    protected byte pickVictimSlot() {
        int worstWasted = 0;
        byte victim = 0;

        for (int i = 0; i < slotCount; i++) {
            int wasted = slotUsed[i] - slotLive[i];

            if (wasted > worstWasted) {
                worstWasted = wasted;
                victim = (byte) i;
            }
        }

        return victim;
    }

    protected abstract byte[] readIndex(String indexRecordName);
    protected abstract void clearSlot(String slotRecordName);
    public boolean isDirty() {
        return dirty;
    }
    protected abstract void openStore();
    protected abstract void flushStore();
}
