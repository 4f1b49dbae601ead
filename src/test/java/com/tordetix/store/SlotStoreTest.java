/*
 * Checks PersistentSlotStore, which keeps named entries with an int tag in numbered record stores
 * plus an index. Entries saved with saveIndex come back after a reopen, while a changed
 * MIDlet-Version in the default properties makes load wipe the index and every slot.
 */
package com.tordetix.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tordetix.android.PortTestRunner;
import com.tordetix.engine.core.GameCanvas;
import com.tordetix.util.RecordStoreUtil;

import java.util.Properties;

import javax.a.host.ActivityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(PortTestRunner.class)
public class SlotStoreTest {

    @Test
    public void theResourceCacheKeepsItsEntriesAcrossAReopenUntilMidletVersionChanges() {
        // GameCanvas needs a host activity, and the store reads the version from these default
        // properties.
        ActivityHost.activity = Robolectric.buildActivity(Activity.class).get();
        Properties jad = ActivityHost.defaultProperties = new Properties();
        jad.setProperty("MIDlet-Version", "2.4");
        new GameCanvas();
        byte[] image = { 1, 2, 3 };
        byte[] script = { 4, 5 };

        // two slots of 4 bytes: the second entry has no room left in the first
        PersistentSlotStore store = new PersistentSlotStore((byte) 2, 4, "cache", true);
        store.load();
        store.put("a.png", image, 3);
        store.put("b.etf", script, 0);
        store.saveIndex(true);

        PersistentSlotStore reopened = new PersistentSlotStore((byte) 2, 4, "cache", true);
        // load returns false when the version matches and nothing was wiped.
        assertFalse(reopened.load());
        assertArrayEquals(image, reopened.get("a.png"));
        assertEquals(3, reopened.getTag("a.png"));
        assertArrayEquals(script, reopened.get("b.etf"));

        // a new version of the game wipes the index and every slot
        jad.setProperty("MIDlet-Version", "2.5");
        PersistentSlotStore updated = new PersistentSlotStore((byte) 2, 4, "cache", true);
        assertTrue(updated.load());
        assertNull(updated.get("a.png"));
        assertTrue(updated.keys().isEmpty());
        // Each slot is a record store named after the store with its number appended.
        assertNull(RecordStoreUtil.readRecordById("cache1", 1));
        assertNull(RecordStoreUtil.readRecordById("cache2", 1));
    }
}
