// Plain stand-in for the phone's SMS (Wireless Messaging API): only what the game calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
    String getPayloadText();
}
