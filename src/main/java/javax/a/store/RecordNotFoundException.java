package javax.a.store;

/**
 * emulate J2ME Record Not Found exception
 */
public class RecordNotFoundException extends StoreException {

}
