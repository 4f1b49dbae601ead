package shaft.scene;

import com.tordetix.cache.ResourceCache;
import shaft.control.Unit;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps a capped table of integer scores per string key, with entryCount as its size. Registering
 * a new key into a full table evicts the lowest-scored key and removes that key's property from
 * the Unit waiters that ResourceCache lists for it.
 */
public class UsageTracker {

    public static int maxEntries = 100;
    private static Hashtable counts = new Hashtable(maxEntries);
    public static int entryCount = 0;

    public static void removeKey(String key) {
        Integer count = (Integer) counts.get(key);
        if (count != null) {
            Vector waiters = ResourceCache.getWaiters(key);
            // A key is dropped only when ResourceCache lists at most one waiter for it. If there
            // is no waiter list, the key stays.
            if (waiters != null && waiters.size() <= 1) {
                counts.remove(key);
                entryCount--;
            }
        }
    }

    public static boolean registerKey(String key, int value) {
        Integer existing = (Integer) counts.get(key);
        boolean inserted = false;

        if (existing != null) {
            // A known key always ends with a higher score than before: with an existing 4, value 3
            // stores 5 and value 7 stores 7.
            if (existing.intValue() >= value) {
                value = existing.intValue() + 1;
            }
            counts.put(key, new Integer(value));
            inserted = true;
        } else if (entryCount < maxEntries) {
            counts.put(key, new Integer(value));
            entryCount++;
            inserted = true;
        } else {
            // Only scores below 1000 can be picked as the lowest.
            int minVal = 1000;
            String minKey = null;
            Enumeration keys = counts.keys();
            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                Integer val = (Integer) counts.get(name);
                if (val.intValue() < minVal) {
                    minVal = val.intValue();
                    minKey = name;
                }
            }

            // The new key enters only if it beats the lowest score. With a minimum of 2, value 3
            // evicts that key, while value 2 is rejected and false is returned.
            if (value > minVal) {
                Vector waiters = ResourceCache.getWaiters(minKey);
                for (int i = 0; i < waiters.size(); i++) {
                    Object obj = waiters.elementAt(i);
                    if (obj instanceof Unit) {
                        Unit entity = (Unit) obj;
                        entity.removeProperty(entity.getBodyText(minKey));
                    }
                }
                if (entryCount >= maxEntries) {
                    counts.remove(minKey);
                    entryCount--;
                }
                counts.put(key, new Integer(value));
                entryCount++;
                inserted = true;
            }
        }

        return inserted;
    }
}
