package javax.a.store;

/**
 * interface definition for J2ME capable Record Filters
 */
public interface RecordFilter {
	public boolean accepts(byte[] b);
}
