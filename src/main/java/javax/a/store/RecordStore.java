package javax.a.store;

import java.util.Comparator;

/**
 * interface definition for J2ME capable Record Stores
 */
public interface RecordStore {

	/**
	 * Opening a store that is already open returns the same store; it closes on its last close.
	 */
	public static RecordStore openRecordStore(String name, boolean create) throws StoreException {
		return RecordStoreImpl.open(name, create);
	}

	public static void deleteRecordStore(String name) throws StoreException {
		RecordStoreImpl.delete(name);
	}

	public int addRecord(byte[] data, int offset, int length) throws StoreException;

	public void setRecord(int recordId, byte[] data, int offset, int length) throws StoreException;

	public byte[] getRecord(int recordId) throws StoreException;

	public void deleteRecord(int recordId) throws StoreException;

	public RecordEnumeration enumerateRecords(RecordFilter filter, Comparator<byte[]> comparator, boolean keepUpdated) throws StoreException;

	public void close();

	/**
	 * No record id is passed, so the implementation decides which record is read.
	 */
	public byte[] readRecord() throws StoreException;
	
	public int getSize() throws StoreException;
	
	public boolean isOpen();
	
}
