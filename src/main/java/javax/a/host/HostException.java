/*
 * Checked exception type that adds no fields or constructors.
 */
package javax.a.host;

public class HostException extends Exception {

}
