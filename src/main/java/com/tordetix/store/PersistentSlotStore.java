package com.tordetix.store;

import com.tordetix.cache2.ScriptRunner;
import com.tordetix.engine.EventScheduler;
import com.tordetix.util.RecordStoreUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;

/**
 * Slot store over RecordStoreUtil, where an offset is a record id. putInMemory only updates the
 * in-memory table, and saveAll rebuilds every store from memory.
 */
public class PersistentSlotStore extends SlotStore {

    // ── Constructor ──

    public PersistentSlotStore(byte slots, int slotSize, String baseName, boolean evict) {
        // Delegate to SlotStore's constructor — sets up arrays and slot names
        super(slots, slotSize, baseName, evict);
    }

    /**
     * Loads every entry's bytes into memory so saveAll can delete the stores and rewrite them.
     * Entries already holding data keep it, and the count written to the buffer goes nowhere.
     */
    private void cacheAllData() {
        // ── Set up output streams ──
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(buffer);

        try {
            // Write entry count
            writer.writeInt(entries.size());

            // ── Cache every entry's data in memory ──
            for (Enumeration elements = entries.elements(); elements.hasMoreElements();) {
                StoreEntry entry = (StoreEntry) elements.nextElement();
                if (entry.data == null) {
                    entry.data = readEntry(slotNames[entry.slot], entry.offset);
                }
            }
        } catch (Exception e) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Uses tag 0, the same tag readIndex reads back.
     */
    @Override
    protected void writeEntry(String entryId, byte[] data) {
        // Delegate to RecordStoreUtil with flags=0
        RecordStoreUtil.writeTaggedRecord(entryId, data, (byte) 0);
    }

    @Override
    protected byte[] readEntry(String entryId, int offset) {
        // Delegate to RecordStoreUtil — the offset IS the record ID
        return RecordStoreUtil.readRecordById(entryId, offset);
    }
    @Override
    protected int appendRecord(String streamName, byte[] data) {
        // Append the data as a new record and return its ID
        return RecordStoreUtil.appendRecord(streamName, data);
    }

    @Override
    protected void deleteRecord(String streamName, int offset) {
        // Delete the record at the given ID
        RecordStoreUtil.deleteRecordById(streamName, offset);
    }

    /**
     * Nothing is written to storage here and offset is left unchanged. The bytes live only in
     * entry.data until saveAll.
     */
    public synchronized void putInMemory(String key, byte[] data, int tag) {
        // ── Skip if too large for a single slot ──
        if (data.length > slotSize) {
            return;
        }

        // ── Check if key already exists ──
        StoreEntry entry = (StoreEntry) entries.get(key);

        if (entry != null) {
            // Key exists — decrement its old slot's live counter
            byte[] old = entry.data != null ? entry.data : readEntry(slotNames[entry.slot], entry.offset);
            slotLive[entry.slot] -= old != null ? old.length : 0;
        } else {
            // New key — create entry
            entry = new StoreEntry();
            entry.key = key;
        }

        // Cache the raw data directly in the entry
        entry.data = data;

        // ── Find a slot with enough room ──
        entry.slot = findFreeSlot(data.length);
        entry.tag = tag;
        entry.stale = false;

        // ── If no slot has room, evict a victim ──
        if (entry.slot < 0) {
            // Eviction still deletes the victim's store immediately and drops its entries from
            // memory.
            entry.slot = pickVictimSlot();

            // Clear all data from the victim slot and release its entries
            clearSlot(slotNames[entry.slot]);
            releaseSlot(entry.slot);
        }

        // ── Update accounting ──
        slotUsed[entry.slot] += data.length;
        slotLive[entry.slot] += data.length;

        // Store the entry in the map (no RMS write yet — batched for later)
        entries.put(key, entry);
        dirty = true;
    }

    @Override
    protected byte[] readIndex(String indexName) {
        // Read the tagged index record (flag=0)
        return RecordStoreUtil.readTaggedRecord(indexName, (byte) 0);
    }

    @Override
    protected void clearSlot(String slotName) {
        RecordStoreUtil.deleteStore(slotName);
    }

    // ── Open ──

    @Override
    protected void openStore() {
        // Nothing to open
    }

    /**
     * Publishes the context to scripts as "rms_corrupt" and schedules event 999.
     */
    public void reportCorruption(String context) {
        ScriptRunner.setVariable("rms_corrupt", context);
        EventScheduler.schedule(999, 0, false);
    }

    // ── Flush ──

    @Override
    protected void flushStore() {
        // Nothing to flush
    }

    /**
     * Entries from putInMemory that are not yet saved lose their only copy of the data.
     */
    public void clearCachedData() {
        // Drop every entry's in-memory copy of its data
        for (Enumeration elements = entries.elements(); elements.hasMoreElements();) {
            ((StoreEntry) elements.nextElement()).data = null;
        }
    }

    /**
     * Order matters: data is cached before deleteAll wipes the stores. The index is written last
     * with a flush, even after a failed entry write.
     */
    public void saveAll() {
        // ── Skip if nothing changed ──
        if (!dirty) {
            return;
        }

        // ── First, cache all entry data in memory ──
        cacheAllData();

        // ── Set up output streams ──
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream writer = new DataOutputStream(buffer);

        try {
            // ── Clear all existing RMS data ──
            // This ensures we start with a clean slate
            deleteAll();

            // Write entry count to buffer (the buffer is not persisted)
            writer.writeInt(entries.size());

            // ── Write each entry's data to its assigned slot ──
            for (Enumeration elements = entries.elements(); elements.hasMoreElements();) {
                StoreEntry entry = (StoreEntry) elements.nextElement();

                // Skip entries with no cached data
                if (entry.data == null) {
                    // An entry whose bytes could not be read is not rewritten, but it stays in the
                    // index with its old slot and offset.
                    continue;
                }

                // Find a slot with enough room
                entry.slot = findFreeSlot(entry.data.length);

                // If no slot has room, evict a victim
                if (entry.slot < 0) {
                    entry.slot = pickVictimSlot();
                    clearSlot(slotNames[entry.slot]);
                    releaseSlot(entry.slot);
                }

                // Write the entry's data to its slot
                entry.offset = appendRecord(slotNames[entry.slot], entry.data);

                // ── Clear cached data to save memory ──
                entry.data = null;

                // ── On write failure, report it and stop writing entries ──
                if (entry.offset < 0) {
                    // Entries after this one are not written and keep their cached data.
                    reportCorruption(entry.key);
                    break;
                }
            }
            // ── Write the index after all entries are written ──
            saveIndex(true);
        } catch (Exception e) {
            try {
                reportCorruption("saveall error");
            } catch (Exception ignored) {
            }
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
