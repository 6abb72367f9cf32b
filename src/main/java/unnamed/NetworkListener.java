package unnamed;

/**
 * Handler of a Connection: packets, the server's error text, the timer tick, a connection closed by
 * the server (onIdle) and one that failed (onLongResult).
 */
public interface NetworkListener {
   boolean onPacket(int type, Packet packet);

   void onTextResult(int type, String text);

   void onTimerTick(long time);

   void onIdle();

   void onLongResult(int type, long time);
}
