package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

/** The text message of the SMS network stand-in (microemu-jsr-120 ships only the interface). */
public class TextMessageImpl implements TextMessage {

    private String address;
    private String text;
    private final Date timestamp;

    public TextMessageImpl(String address, String text, Date timestamp) {
        this.address = address;
        this.text = text;
        this.timestamp = timestamp;
    }

    public String getAddress() { return address; }

    public void setAddress(String address) { this.address = address; }

    public Date getTimestamp() { return timestamp; }

    public String getPayloadText() { return text; }

    public void setPayloadText(String text) { this.text = text; }
}
