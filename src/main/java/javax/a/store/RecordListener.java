package javax.a.store;

/**
 * interface definition for J2ME capable Record Listeners
 */
public interface RecordListener {

	void onRecordAdded(RecordStore store, int recordId);
	void onRecordChanged(RecordStore store, int recordId);
	void onRecordDeleted(RecordStore store, int recordId);

	
}
