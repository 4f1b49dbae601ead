package javax.wireless.messaging;

/**
 * A text message, made by MessageConnection.newMessage("text").
 */
public class TextMessage {
    private String payloadText;

    public void setPayloadText(String text) {
        payloadText = text;
    }

    public String getPayloadText() {
        return payloadText;
    }
}
