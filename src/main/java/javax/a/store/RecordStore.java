package javax.a.store;

/**
 * interface definition for J2ME capable Record Stores
 */
public interface RecordStore {

	public void close();

	/**
	 * No record id is passed, so the implementation decides which record is read.
	 */
	public byte[] readRecord() throws RecordStoreException, CorruptStoreException;
	
	public int getSize() throws RecordStoreException;
	
	public boolean isOpen();
	
}
