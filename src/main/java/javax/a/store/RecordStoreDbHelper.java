/*
 * SQLite open helper that lays out the tables behind record stores: a recordstore table with
 * per-store counters and flags, and a record table whose rows each hold one blob, a record number
 * and a reference to their store. Both tables are created inside one transaction when the database
 * is first built, and upgrades leave the schema unchanged.
 */
package javax.a.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class RecordStoreDbHelper extends SQLiteOpenHelper {

	final RecordStoreImpl store;
	
	RecordStoreDbHelper(RecordStoreImpl store, 
			Context context, 
			String name,
			SQLiteDatabase.CursorFactory factory, 
			int version) {
		super(context, name, factory, version);
		this.store = store;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.beginTransaction();
		db.execSQL("CREATE TABLE recordstore (" +
				"recordstore_pk INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
				"name VARCHAR(30) NOT NULL," +
				"current_size INT DEFAULT 0," +
				"nextId INT DEFAULT 1," +
				"auth_mode INT DEFAULT 0," +
				"writeable TINYINT(1) DEFAULT 0," +
				"version INT DEFAULT 0," +
				"number_of_records INT DEFAULT 0," +
				"timestamp INT DEFAULT 0" +
				");");
		db.execSQL("CREATE TABLE record (" +
				"record_pk INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
				"recordstore_fk INT NOT NULL," +
				"bytes BLOB," +
		        "record_number INT NOT NULL" +
				");");
		
		// Marking success before endTransaction commits both tables; without it, endTransaction
		// rolls the creation back.
		db.setTransactionSuccessful();
		db.endTransaction();

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// no schema migrations
	}

}
