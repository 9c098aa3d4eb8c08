/*
 * Stand-in for the phone's text message (javax.wireless.messaging.TextMessage), made by the
 * stand-in SMS connection (org.microemu.cldc.sms.Connection).
 */
package stubs;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

public class StubTextMessage implements TextMessage {
    private String address, text;

    public StubTextMessage(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getTimestamp() {
        return null; // set on received messages only; none are received
    }

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }
}
