// Plain stand-in for the phone's SMS (Wireless Messaging API): only what the game calls.
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
    String getAddress();
}
