/*
 * Store exception subtype; the message constructor passes its text to StoreException.
 */
package javax.a.store;

public class RecordStoreException extends StoreException {

	public RecordStoreException() {
    }

	public RecordStoreException(String detailMessage) {
	    super(detailMessage);
    }

}
