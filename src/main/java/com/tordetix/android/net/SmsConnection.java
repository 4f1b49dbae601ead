package com.tordetix.android.net;

import android.telephony.SmsManager;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * A message connection to the phone number of an sms:// URL, sending through SmsManager.
 */
public class SmsConnection implements MessageConnection {
    private final String address;

    public SmsConnection(String url) {
        address = url.substring("sms://".length());
    }

    public TextMessage newMessage(String type) {
        return new TextMessage();
    }

    public void send(TextMessage message) {
        SmsManager.getDefault().sendTextMessage(address, null, message.getPayloadText(), null, null);
    }

    /**
     * Holds nothing open.
     */
    public void close() {
    }
}
