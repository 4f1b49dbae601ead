/*
 * Checks RecordStoreUtil and the RecordStore beneath it: plain and tagged writes, appended records
 * and their ids, deleting records and whole stores, what missing stores and records give back, and
 * how shared opens and closes gate deletion.
 */
package com.tordetix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.tordetix.android.PortTestRunner;

import javax.a.host.ActivityHost;
import javax.a.store.RecordStore;
import javax.a.store.RecordStoreException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(PortTestRunner.class)
public class RecordStoreUtilTest {

    @Before
    public void setUp() {
        ActivityHost.activity = Robolectric.buildActivity(Activity.class).get();
    }

    @Test
    public void savedRecordsAreReadBackAfterReopenAndReplacedWhenSavedAgain() {
        // every call opens and closes the store
        assertTrue(RecordStoreUtil.writeRecord("settings", new byte[] { 1, 2, 3 }));
        // The tag-5 record shares the settings store, yet the first record still reads {1, 2, 3}.
        assertTrue(RecordStoreUtil.writeTaggedRecord("settings", new byte[] { 7 }, (byte) 5));
        assertArrayEquals(new byte[] { 1, 2, 3 }, RecordStoreUtil.readFirstRecord("settings"));
        // Writing again swaps the first record to {9}, while the tag-5 record still reads {7}.
        assertTrue(RecordStoreUtil.writeRecord("settings", new byte[] { 9 }));
        assertArrayEquals(new byte[] { 9 }, RecordStoreUtil.readFirstRecord("settings"));
        assertArrayEquals(new byte[] { 7 }, RecordStoreUtil.readTaggedRecord("settings", (byte) 5));

        // appended records get ids from 1 in their own store, and a deleted id is not handed out again
        assertEquals(1, RecordStoreUtil.appendRecord("res01", new byte[] { 10 }));
        assertEquals(2, RecordStoreUtil.appendRecord("res01", new byte[] { 20 }));
        // Ids keep counting after a delete: 1 and 2 are given, 2 is removed, and the next append
        // gets 3.
        assertTrue(RecordStoreUtil.deleteRecordById("res01", 2));
        assertEquals(3, RecordStoreUtil.appendRecord("res01", new byte[] { 30 }));
        assertArrayEquals(new byte[] { 10 }, RecordStoreUtil.readRecordById("res01", 1));
        assertArrayEquals(new byte[] { 30 }, RecordStoreUtil.readRecordById("res01", 3));

        // Deleting the whole store restarts ids at 1 and leaves the separate settings store with
        // its {9}.
        RecordStoreUtil.deleteStore("res01");
        assertEquals(1, RecordStoreUtil.appendRecord("res01", new byte[] { 40 }));
        assertArrayEquals(new byte[] { 9 }, RecordStoreUtil.readFirstRecord("settings"));
    }

    @Test
    public void missingStoresAndRecordsTakeTheErrorPath() throws Exception {
        // The helper turns a missing store into null, while a raw open passing false throws
        // RecordStoreException.
        assertNull(RecordStoreUtil.readFirstRecord("nothing"));
        try {
            RecordStore.openRecordStore("nothing", false);
            fail("a store that was never made was opened");
        } catch (RecordStoreException expected) {
        }
        RecordStoreUtil.appendRecord("cache", new byte[] { 1 });
        // Only id 1 exists in cache, so id 2 reads null, its delete returns false, and tag 4 is
        // absent.
        assertNull(RecordStoreUtil.readRecordById("cache", 2));
        assertFalse(RecordStoreUtil.deleteRecordById("cache", 2));
        assertNull(RecordStoreUtil.readTaggedRecord("cache", (byte) 4));

        // two opens share one store, which closes on the last close and can't be deleted while open
        RecordStore first = RecordStore.openRecordStore("cache", false);
        RecordStore second = RecordStore.openRecordStore("cache", false);
        assertSame(first, second);
        first.close();
        // After one of the two handles closes, the other still reads record 1 as {1}.
        assertArrayEquals(new byte[] { 1 }, second.getRecord(1));
        try {
            RecordStore.deleteRecordStore("cache");
            fail("an open store was deleted");
        } catch (RecordStoreException expected) {
        }
        second.close();
        assertFalse(second.isOpen());
        // Once the last handle is closed the delete goes through, and reading id 1 afterwards
        // gives null.
        RecordStoreUtil.deleteStore("cache");
        assertNull(RecordStoreUtil.readRecordById("cache", 1));
    }
}
