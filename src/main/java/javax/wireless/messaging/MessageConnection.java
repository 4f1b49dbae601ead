package javax.wireless.messaging;

import java.io.IOException;

import javax.io.connection.Connection;

/**
 * A connection that sends messages, opened by Connector for sms:// addresses.
 */
public interface MessageConnection extends Connection {
    /**
     * Only the type "text" is known.
     */
    public TextMessage newMessage(String type);
    public void send(TextMessage message) throws IOException;
}
