package javax.a.store;

/**
 * common base class for all store exceptions
 */
public class StoreException extends Exception {

	public StoreException() {
    }

	public StoreException(String detailMessage) {
	    super(detailMessage);
    }

}
