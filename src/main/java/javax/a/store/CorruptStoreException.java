package javax.a.store;

/**
 * emulate J2ME Corrupt Store exception
 */
public class CorruptStoreException extends StoreException {

	public CorruptStoreException() {
    }

	public CorruptStoreException(String detailMessage) {
	    super(detailMessage);
    }

}
