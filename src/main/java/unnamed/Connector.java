/*
 * Fetches the contest list: it takes over the client connection's handler, sends a bare op 259
 * request and builds a list from the reply. Once the list is shown, or on any error or loss, the
 * handler goes back to the login form, which also shows the failure. Choosing an entry stores its
 * name and id in the session and saves it; any command returns to the menu.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import room.GLWorld;

/**
 * The contest list: fetched from the server on the client connection; the contest the user picks
 * is stored in the session.
 */
public class Connector implements NetworkListener, CommandListener {
   public static final int OP_CONTESTS = 259;
   private GLWorld world;
   private List list;
   private int[] ids;
   private Command backCommand = new Command("返回", Command.BACK, 1);

   public Connector(GLWorld world) {
      this.world = world;
   }

   public void connect() {
      if (this.world.client == null) {
         this.world.createClient();
      }
      this.world.client.setHandler(this);
      Packet packet = new Packet(8);
      packet.write(0, OP_CONTESTS);
      // With no packet, connect only opens the socket; a failure to open or to send is reported
      // like a lost connection.
      if (!this.world.client.connect(null, false) || !this.world.client.send(packet, -1)) {
         this.onConnectionLost(0, 0L);
      }
   }

   public boolean onPacket(int type, Packet packet) {
      // The reply carries the request's op with the high bit set; any other frame is left
      // unhandled by returning false.
      if (type != (OP_CONTESTS | 0x80000000)) {
         return false;
      }
      this.list = new List("比赛列表", List.IMPLICIT);
      // Count at byte 8, then 24-byte entries of an id and a 20-byte name, so entry 1 has its id
      // at 36 and its name at 40.
      this.ids = new int[packet.readInt(8)];
      for (int i = 0; i < this.ids.length; i++) {
         this.ids[i] = packet.readInt(12 + i * 24);
         this.list.append(packet.readString(16 + i * 24, 20), null);
      }
      this.list.setSelectCommand(new Command("选择", Command.OK, 1));
      this.list.addCommand(this.backCommand);
      this.list.setCommandListener(this);
      this.world.client.setHandler(this.world.loginForm);
      this.world.display.setCurrent(this.list);
      return true;
   }

   public void commandAction(Command command, Displayable displayable) {
      // Back, or no selection, leaves the session unchanged.
      if (command != this.backCommand && this.list.getSelectedIndex() >= 0) {
         GameUi.session.contest = this.list.getString(this.list.getSelectedIndex());
         GameUi.session.contestId = this.ids[this.list.getSelectedIndex()];
         GameUi.session.save(true);
      }
      this.world.display.setCurrent(this.world.menu);
   }

   public void onServerError(int type, String text) {
      this.world.client.setHandler(this.world.loginForm);
      this.world.loginForm.onServerError(type, text);
   }

   public void onTimerTick(long time) {
   }

   public void onDisconnect() {
      this.onConnectionLost(0, 0L);
   }

   public void onConnectionLost(int type, long time) {
      this.world.client.setHandler(this.world.loginForm);
      this.world.loginForm.onConnectionLost(type, time);
   }
}
