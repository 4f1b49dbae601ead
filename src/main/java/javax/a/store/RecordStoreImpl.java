/*
 * Keeps one shared instance per open store name, with an open count, and runs every query through
 * run. run holds the class lock, refuses a store whose count is zero and turns SQLite errors into
 * store exceptions. A record is found by its store's row key plus a record number, and addRecord
 * takes that number from nextId and raises it in the same transaction as the insert.
 */
package javax.a.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.a.host.ActivityHost;

/**
 * A record store kept in SQLite: one database holds every store (a row of table recordstore) and
 * its records (rows of table record, numbered from the store's nextId).
 */
final class RecordStoreImpl implements RecordStore {

	private static final String DATABASE = "recordstores.db";

	/** The stores now open, by name. All database work holds the lock of this class. */
	private static final Hashtable<String, RecordStoreImpl> OPEN = new Hashtable<String, RecordStoreImpl>();

	private interface Work<T> {
		T run(SQLiteDatabase db) throws StoreException;
	}

	private final String name;
	private final RecordStoreDbHelper helper;
	private final SQLiteDatabase db;
	private final String[] key;
	private int nextId;
	private int openCount;

	/**
	 * Reads the store's row key and nextId by name. When there is no row and create is set, it
	 * inserts one and starts numbering at 1; otherwise it throws RecordStoreException.
	 */
	private RecordStoreImpl(String name, boolean create) throws StoreException {
		this.name = name;
		helper = new RecordStoreDbHelper(this, ActivityHost.activity, DATABASE, null, 1);
		String found = null;
		try {
			db = helper.getWritableDatabase();
			Cursor row = db.rawQuery("SELECT recordstore_pk, nextId FROM recordstore WHERE name = ?", new String[] { name });
			try {
				if (row.moveToFirst()) {
					found = row.getString(0);
					nextId = row.getInt(1);
				}
			} finally {
				row.close();
			}
			if (found == null && create) {
				ContentValues values = new ContentValues();
				values.put("name", name);
				// insertOrThrow returns the new row id, which is kept as text because every later
				// query binds it as a string argument.
				found = String.valueOf(db.insertOrThrow("recordstore", null, values));
				nextId = 1;
			}
		} catch (SQLiteException e) {
			helper.close();
			throw failure(e);
		}
		if (found == null) {
			helper.close();
			throw new RecordStoreException("record store not found: " + name);
		}
		key = new String[] { found };
	}

	/**
	 * Returns the shared instance and builds it only on the first open. Each call adds one to
	 * openCount and must be matched by one close. A failed constructor leaves OPEN and the count
	 * untouched.
	 */
	static synchronized RecordStore open(String name, boolean create) throws StoreException {
		RecordStoreImpl store = OPEN.get(name);
		if (store == null) {
			store = new RecordStoreImpl(name, create);
			OPEN.put(name, store);
		}
		store.openCount++;
		return store;
	}

	static synchronized void delete(String name) throws StoreException {
		RecordStoreImpl store = (RecordStoreImpl) open(name, false);
		try {
			// The open call above took one count, so a count above one means another holder still
			// has the store.
			if (store.openCount > 1) {
				throw new RecordStoreException("record store is open: " + name);
			}
			store.run(db -> {
				db.delete("record", "recordstore_fk = ?", store.key);
				db.delete("recordstore", "recordstore_pk = ?", store.key);
				return null;
			});
		} finally {
			// Gives back the count taken here; when it was the only one, the instance leaves OPEN
			// and its helper closes.
			store.close();
		}
	}

	private static StoreException failure(SQLiteException e) {
		// Full and corrupt databases get their own exception types, and every other SQLite error
		// becomes RecordStoreException; the original is kept as the cause.
		StoreException failure = e instanceof SQLiteFullException ? new FullStoreException(e.getMessage())
				: e instanceof SQLiteDatabaseCorruptException ? new CorruptStoreException(e.getMessage())
				: new RecordStoreException(e.getMessage());
		failure.initCause(e);
		return failure;
	}

	private <T> T run(Work<T> work) throws StoreException {
		// The open check and the work share the class lock with open and close, so close cannot
		// shut the helper while work runs.
		synchronized (RecordStoreImpl.class) {
			if (openCount == 0) {
				throw new RecordStoreException("record store is closed: " + name);
			}
			try {
				return work.run(db);
			} catch (SQLiteException e) {
				throw failure(e);
			}
		}
	}

	private String[] record(int recordId) {
		return new String[] { key[0], String.valueOf(recordId) };
	}

	/**
	 * Arrays.copyOfRange pads with zero bytes when offset + length passes data.length, and it
	 * throws when offset is past the end or length is negative.
	 */
	private static ContentValues bytes(byte[] data, int offset, int length) {
		ContentValues values = new ContentValues();
		values.put("bytes", Arrays.copyOfRange(data, offset, offset + length));
		return values;
	}

	public int addRecord(byte[] data, int offset, int length) throws StoreException {
		return run(db -> {
			ContentValues values = bytes(data, offset, length);
			values.put("recordstore_fk", key[0]);
			// The record takes the current nextId, and the store row is set to the next value in
			// the same transaction, so both are stored or neither is.
			values.put("record_number", nextId);
			ContentValues next = new ContentValues();
			next.put("nextId", nextId + 1);
			db.beginTransaction();
			try {
				db.insertOrThrow("record", null, values);
				db.update("recordstore", next, "recordstore_pk = ?", key);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// The field advances only after the commit. For example, with nextId 3 the record is
			// numbered 3, the row then holds 4, and the method returns 3.
			return nextId++;
		});
	}

	public void setRecord(int recordId, byte[] data, int offset, int length) throws StoreException {
		run(db -> {
			if (db.update("record", bytes(data, offset, length), "recordstore_fk = ? AND record_number = ?", record(recordId)) == 0) {
				throw new RecordNotFoundException();
			}
			return null;
		});
	}

	public byte[] getRecord(int recordId) throws StoreException {
		return run(db -> {
			Cursor row = db.rawQuery("SELECT bytes FROM record WHERE recordstore_fk = ? AND record_number = ?", record(recordId));
			try {
				if (!row.moveToFirst()) {
					throw new RecordNotFoundException();
				}
				return row.getBlob(0);
			} finally {
				row.close();
			}
		});
	}

	public void deleteRecord(int recordId) throws StoreException {
		run(db -> {
			if (db.delete("record", "recordstore_fk = ? AND record_number = ?", record(recordId)) == 0) {
				throw new RecordNotFoundException();
			}
			return null;
		});
	}

	/**
	 * The enumeration is a snapshot in ascending id order (or the comparator's); keepUpdated is not
	 * supported.
	 */
	public RecordEnumeration enumerateRecords(RecordFilter filter, Comparator<byte[]> comparator, boolean keepUpdated) throws StoreException {
		// Rows come in ascending record number and the filter sees each row's bytes; a comparator
		// then reorders them. List.sort is stable, so records with equal bytes keep their id
		// order.
		return run(db -> {
			List<Map.Entry<Integer, byte[]>> records = new ArrayList<Map.Entry<Integer, byte[]>>();
			Cursor rows = db.rawQuery("SELECT record_number, bytes FROM record WHERE recordstore_fk = ? ORDER BY record_number", key);
			try {
				while (rows.moveToNext()) {
					if (filter == null || filter.accepts(rows.getBlob(1))) {
						records.add(new AbstractMap.SimpleEntry<Integer, byte[]>(rows.getInt(0), rows.getBlob(1)));
					}
				}
			} finally {
				rows.close();
			}
			if (comparator != null) {
				records.sort(Map.Entry.comparingByValue(comparator));
			}
			return new RecordEnumeration(records);
		});
	}

	public void close() {
		synchronized (RecordStoreImpl.class) {
			// Closes after the count reaches zero do nothing. The last real close drops the
			// instance, so the next open builds a fresh one and reads nextId again.
			if (openCount > 0 && --openCount == 0) {
				OPEN.remove(name);
				helper.close();
			}
		}
	}

	/**
	 * Reads the first record, or null when the store has none.
	 */
	public byte[] readRecord() throws StoreException {
		RecordEnumeration records = enumerateRecords(null, null, false);
		return records.hasNextElement() ? records.nextRecord() : null;
	}

	/**
	 * The bytes that the records hold.
	 */
	public int getSize() throws StoreException {
		return run(db -> {
			// SUM over no rows is NULL, so COALESCE gives 0 for an empty store.
			Cursor row = db.rawQuery("SELECT COALESCE(SUM(LENGTH(bytes)), 0) FROM record WHERE recordstore_fk = ?", key);
			try {
				row.moveToFirst();
				return row.getInt(0);
			} finally {
				row.close();
			}
		});
	}

	public boolean isOpen() {
		return openCount > 0;
	}
}
