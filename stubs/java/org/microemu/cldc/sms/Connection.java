/*
 * Stand-in for MicroEmulator's SMS connection (org.microemu.cldc.sms.Connection of
 * microemu-jsr-120), whose open() returns null. It shadows that class (target/classes comes first
 * on the classpath); MicroEmulator's Connector makes it by name for "sms://<number>" and opens it
 * through openConnection. Text messages are "sent" by recording the number and text: printed to
 * System.out and appended as a line "<number><TAB><text>" to stubs/data/sms.log (system property
 * stubs.sms.log overrides that path).
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

import stubs.StubTextMessage;

public class Connection implements MessageConnection, ConnectionImplementation {
    private String address;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("Only text messages: " + type);
        return new StubTextMessage(address);
    }

    public int numberOfSegments(Message msg) {
        String text = ((TextMessage) msg).getPayloadText();
        return text == null || text.length() <= 160 ? 1 : (text.length() + 152) / 153;
    }

    public Message receive() throws IOException {
        throw new IOException("Receiving is not supported");
    }

    public void send(Message msg) throws IOException {
        String to = msg.getAddress(), text = ((TextMessage) msg).getPayloadText();
        if (to.startsWith("sms://")) to = to.substring(6);
        System.out.println("SMS to " + to + ": " + text);
        File log = new File(System.getProperty("stubs.sms.log", "stubs/data/sms.log"));
        log.getAbsoluteFile().getParentFile().mkdirs();
        Writer out = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
        try {
            out.write(to + "\t" + text + "\n");
        } finally {
            out.close();
        }
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        // Nothing is ever received.
    }

    public void close() throws IOException {
    }
}
