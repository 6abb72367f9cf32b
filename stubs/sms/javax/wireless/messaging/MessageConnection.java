// Plain stand-in for the phone's SMS (Wireless Messaging API): only what the game calls.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";
    Message newMessage(String type);
    void send(Message message) throws IOException;
}
