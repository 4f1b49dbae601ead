package javax.a.store;

/**
 * emulate J2ME Full Store exception
 */
public class FullStoreException extends StoreException {

	public FullStoreException() {
    }

	public FullStoreException(String detailMessage) {
	    super(detailMessage);
    }

}
