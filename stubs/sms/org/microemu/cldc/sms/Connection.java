// Plain stand-in for the phone's SMS: MicroEmulator opens "sms://number" through this class
// (org.microemu.cldc.<scheme>.Connection); each message sent is printed to stdout.
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        Connection c = new Connection();
        c.number = name.substring(name.indexOf("//") + 2);
        return c;
    }

    /**
     * Ignores type and always returns a text message; the real WMA API throws
     * IllegalArgumentException for an unknown type.
     */
    public Message newMessage(String type) {
        Text m = new Text();
        m.address = "sms://" + number;
        return m;
    }

    public void send(Message message) throws IOException {
        String to = message.getAddress();
        System.out.println("SMS to " + to.substring(to.indexOf("//") + 2) + ": "
                + ((TextMessage) message).getPayloadText());
    }

    public void close() {
    }

    static class Text implements TextMessage {
        String address, text;
        public void setAddress(String a) { address = a; }
        public String getAddress() { return address; }
        public void setPayloadText(String t) { text = t; }
        public String getPayloadText() { return text; }
    }
}
