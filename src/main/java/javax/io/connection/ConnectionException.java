/*
 * An IOException subtype that adds no state or behaviour.
 */
package javax.io.connection;

import java.io.IOException;

public class ConnectionException extends IOException {


}
