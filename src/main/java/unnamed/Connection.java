/*
 * Owns one stream socket and two threads started on the first successful connect: run reads frames
 * of a 4-byte op, a 4-byte length and the body and passes each to the current handler, while the
 * other thread calls onTimerTick. Both loops end when close clears open. Writes are serialised on
 * the object so frames from several threads do not interleave. The handler can be swapped at any
 * time with setHandler; ticks and frames go to whichever is set when they arrive.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import javax.microedition.io.StreamConnection;

/**
 * The connection to the game server (socket://, address from the JAD property Game-Server). A
 * reader thread hands each frame to the handler, a second thread ticks it every 200 ms.
 */
public class Connection implements Runnable {
   public static final int OP_SIGN_IN = 257;
   public static final int OP_ACCOUNT = 258;
   public static final int OP_ERROR = 65535;
   /**
    * Writes in progress or waiting for the lock, across all connections.
    */
   private static int pending;
   private StreamConnection socket;
   private DataInputStream in;
   private OutputStream out;
   private NetworkListener handler;
   private boolean open;

   public void setHandler(NetworkListener handler) {
      this.handler = handler;
   }

   /**
    * Opens the connection if it is not open, and makes packet (if given) a 132-byte sign-in frame
    * (account: the account inquiry) with the session's phone number and login key.
    */
   public boolean connect(Packet packet, boolean account) {
      if (!this.open) {
         try {
            this.socket = (StreamConnection) javax.microedition.io.Connector.open("socket://" + GameUi.app.getAppProperty("Game-Server"));
            this.in = this.socket.openDataInputStream();
            this.out = this.socket.openOutputStream();
         } catch (Exception e) {
            return false;
         }
         this.open = true;
         new Thread(this).start();
         new Thread(new Runnable() {
            public void run() {
               while (Connection.this.open) {
                  Connection.this.handler.onTimerTick(System.currentTimeMillis());
                  try {
                     Thread.sleep(200L);
                  } catch (InterruptedException e) {
                  }
               }
            }
         }).start();
      }
      if (packet != null) {
         packet.write(0, account ? OP_ACCOUNT : OP_SIGN_IN);
         // The length field counts the body only: 132 - 8 = 124 for a sign-in frame.
         packet.write(4, packet.toBytes().length - 8);
         GameSession session = GameUi.session;
         if (session.phoneNumber != null) {
            // The number is cut to 16 bytes (8 to 23) and the key to 32 (24 to 55).
            packet.putBytes(8, session.phoneNumber, Math.min(16, session.phoneNumber.length));
         }
         if (session.loginKey != null) {
            packet.putBytes(24, session.loginKey, Math.min(32, session.loginKey.length));
         }
      }
      return true;
   }

   /**
    * Sends length bytes of the packet, all of it for -1.
    */
   public boolean send(Packet packet, int length) {
      return this.write(packet.toBytes(), 0, length < 0 ? packet.toBytes().length : length);
   }

   /**
    * A write on a connection the server closed reports it lost.
    */
   public boolean write(byte[] bytes, int offset, int length) {
      if (!this.open) {
         this.handler.onConnectionLost(0, System.currentTimeMillis());
         return false;
      }
      // Counted before the lock is taken, so the count includes writes still waiting for it.
      ++pending;
      try {
         synchronized (this) {
            this.out.write(bytes, offset, length);
            this.out.flush();
         }
         return true;
      } catch (Exception e) {
         this.lost();
         return false;
      } finally {
         --pending;
      }
   }

   public void flush() {
      try {
         this.out.flush();
      } catch (Exception e) {
         this.lost();
      }
   }

   public void close() {
      this.open = false;
      try {
         this.socket.close();
         this.in.close();
         this.out.close();
      } catch (Exception e) {
      }
   }

   public static int pendingCount() {
      return pending;
   }

   public void run() {
      try {
         while (this.open) {
            int op = this.in.readInt();
            int length = this.in.readInt();
            // The buffer includes the 8 header bytes, which are refilled so offsets in received
            // packets match those used when sending.
            Packet packet = new Packet(length + 8);
            this.in.readFully(packet.toBytes(), 8, length);
            packet.write(0, op);
            packet.write(4, length);
            // An error frame carries its text length at byte 8 and the text from byte 12.
            if (op == OP_ERROR) {
               this.handler.onServerError(op, packet.readString(12, packet.readInt(8)));
            } else {
               this.handler.onPacket(op, packet);
            }
         }
      } catch (EOFException e) {
         // An end of stream after close is expected and not reported.
         if (this.open) {
            this.close();
            this.handler.onDisconnect();
         }
      } catch (IOException e) {
         this.lost();
      }
   }

   private void lost() {
      // A connection already closed is not reported again.
      if (this.open) {
         this.close();
         this.handler.onConnectionLost(0, System.currentTimeMillis());
      }
   }
}
