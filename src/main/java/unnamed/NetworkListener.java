/*
 * Callbacks a Connection makes; implementations return false from onPacket for frame types they do
 * not handle.
 */
package unnamed;

/**
 * Handler of a Connection: packets, the server's error text, the timer tick, a connection closed by
 * the server (onDisconnect) and one that failed (onConnectionLost).
 */
public interface NetworkListener {
   boolean onPacket(int type, Packet packet);

   void onServerError(int type, String text);

   void onTimerTick(long time);

   void onDisconnect();

   void onConnectionLost(int type, long time);
}
