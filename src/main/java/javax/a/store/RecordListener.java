package javax.a.store;

/**
 * interface definition for J2ME capable Record Listeners
 */
public interface RecordListener {

	void onRecordAdded(Record record, int recordId);
	void onRecordChanged(Record record, int recordId);
	void onRecordDeleted(Record record, int recordId);

	
}
