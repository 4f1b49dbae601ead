/*
 * Hands out a fixed list of id and bytes pairs once, in order. nextRecordId and nextRecord move
 * the same cursor, so calling both takes two entries, and either one throws
 * RecordNotFoundException past the end.
 */
package javax.a.store;

import java.util.List;
import java.util.Map;

/**
 * The records of a store, by id, as RecordStore.enumerateRecords found them.
 */
public class RecordEnumeration {

	private final List<Map.Entry<Integer, byte[]>> records;
	private int next;

	RecordEnumeration(List<Map.Entry<Integer, byte[]>> records) {
		this.records = records;
	}

	public boolean hasNextElement() {
		return next < records.size();
	}

	public int nextRecordId() throws RecordNotFoundException {
		return following().getKey();
	}

	public byte[] nextRecord() throws RecordNotFoundException {
		return following().getValue();
	}

	private Map.Entry<Integer, byte[]> following() throws RecordNotFoundException {
		if (!hasNextElement()) {
			throw new RecordNotFoundException();
		}
		return records.get(next++);
	}

	/**
	 * Clears the list it was given, so hasNextElement is false from then on.
	 */
	public void destroy() {
		records.clear();
		next = 0;
	}
}
