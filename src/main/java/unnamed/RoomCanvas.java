/*
 * Holds the world's client connection while the hall is showing. enter() makes this canvas the
 * connection's handler. Any arrow key toggles between sit and watch, and select sends that choice
 * in an OP_SIT frame. The server's seating answer fills seatInfos and builds a CardGameCanvas; if
 * it enters, the connection's handler becomes the game's table. leaveRoom takes the handler back
 * and drops the table.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import room.GLWorld;

/**
 * The hall: a table with four seats where the user sits down or watches. When the server seats
 * four players the room starts the game canvas and hands it the connection; leaving the table
 * comes back here, and the right soft key returns to the menu.
 */
public class RoomCanvas extends Canvas implements NetworkListener {
   public static final int OP_SIT = 513;
   public static final int OP_CHAT_OPTION = 514;
   /**
    * onPacket uses it right after enterGame succeeds, so it must be set by then; leaveRoom clears
    * it.
    */
   public GameTable table;
   public String roomInfo = "游戏大厅";
   public boolean started;
   public boolean spectator;
   public Image roomImage;
   public Packet lastPacket;
   public Seat[] seatInfos = new Seat[4];
   public Connection network;
   private GLWorld world;
   private Image[] tiles;
   /**
    * 0 for sit, 1 for watch; sent as the body of OP_SIT and used to pick the highlighted word.
    */
   private int choice;

   public RoomCanvas(GLWorld world) {
      this.world = world;
      Config.setup(this, true);
      this.roomImage = GameUi.loadImage(this.getClass().getResourceAsStream("/roomres.png"), 4);
      // The strip is cut into four equal tiles, one for each seat position drawn in paint.
      this.tiles = GameUi.splitStrip(this.roomImage, this.roomImage.getWidth() / 4, this.roomImage.getHeight(), 4, 0);
      for (int i = 0; i < 4; i++) {
         this.seatInfos[i] = new Seat();
      }
   }

   /**
    * Connects on the client connection and shows the room.
    */
   public void enter() {
      // The client is created on the world the first time and reused afterwards.
      if (this.world.client == null) {
         this.world.createClient();
      }
      this.network = this.world.client;
      this.network.setHandler(this);
      // If the connection fails, the hall is never made current.
      if (!this.network.connect(null, false)) {
         GameUi.progressBox.hide();
         GameUi.showMessage("提示", "无法连接服务器，请稍后再试。");
         return;
      }
      this.world.display.setCurrent(this);
   }

   public void leaveRoom() {
      // While a game runs, its table holds the handler; taking it back lets seating answers reach
      // this canvas again.
      this.network.setHandler(this);
      this.table = null;
      this.repaint();
   }

   public void setChatOption(boolean on) {
      // Frame of 12 bytes: op at 0, body length 4 at 4, and a one-int body at 8.
      Packet packet = new Packet(12);
      packet.write(0, OP_CHAT_OPTION);
      packet.write(4, 4);
      packet.write(8, on ? 1 : 0);
      this.network.send(packet, -1);
   }

   protected void paint(Graphics g) {
      GameUi.drawBackground(g);
      GameUi.drawTitle(g, this.roomInfo);
      // Seat tiles: index 0 at the bottom, 1 on the left, 2 at the top, 3 on the right, each with
      // its name centred 12 px in, just below the tile.
      int[] x = {52, 8, 52, 96};
      int[] y = {84, 54, 24, 54};
      g.setFont(Config.font);
      for (int i = 0; i < 4; i++) {
         g.drawImage(this.tiles[i], x[i], y[i], Graphics.TOP | Graphics.LEFT);
         g.drawString(GameUi.formatName(this.seatInfos[i].name, false), x[i] + 12, y[i] + this.tiles[i].getHeight(), Graphics.TOP | Graphics.HCENTER);
      }
      String[] choices = {"入座", "旁观"};
      for (int i = 0; i < 2; i++) {
         g.setColor(i == this.choice ? 0xff0000 : 0x000000);
         g.drawString(choices[i], 34 + i * 40, 112, Graphics.TOP | Graphics.LEFT);
      }
      // Each button is a third of 127 px wide, placed one font height above y 150.
      GameUi.drawButton(g, "进入", 2, 150 - Config.fontHeight - 1, 127 / 3, Config.fontHeight);
      GameUi.drawButton(g, "返回", 127 / 3 * 2, 150 - Config.fontHeight - 1, 127 / 3, Config.fontHeight);
   }

   protected void keyPressed(int keyCode) {
      int key = GameUi.mapKey(keyCode);
      if (key == Widget.KEY_UP || key == Widget.KEY_LEFT || key == Widget.KEY_RIGHT || key == Widget.KEY_DOWN) {
         // There are only two choices, so every arrow key flips between them.
         this.choice = 1 - this.choice;
         this.repaint();
      } else if (key == Widget.KEY_SELECT || key == -21 || key == Canvas.KEY_NUM5) {
         Packet packet = new Packet(12);
         packet.write(0, OP_SIT);
         packet.write(4, 4);
         packet.write(8, this.choice);
         this.network.send(packet, -1);
      } else if (key == -22) {
         this.world.returnToMenu();
      }
   }

   /**
    * The server's seating (op 513 with bit 31): the user's seat code, then id, name and level of
    * the four seats. The table reads a seat's record one place after the seat counted from the
    * user's (or the watched) seat, so the user's own record goes to index 1.
    */
   public boolean onPacket(int type, Packet packet) {
      if (type != (OP_SIT | 0x80000000)) {
         return false;
      }
      this.lastPacket = packet;
      PlayerList list = new PlayerList();
      list.seatCode = packet.readInt(8);
      for (int i = 0; i < 4; i++) {
         // Records are stored one place after the user's seat, counted from it. For seat code 2
         // (or 6 when watching): i=0→(0-2+5)%4=3, i=1→0, i=2→1, i=3→2, so the user's own record
         // lands at index 1.
         Seat seat = this.seatInfos[(i - list.seatCode % 4 + 5) % 4];
         // Records are 28 bytes each from offset 16: id at +0, name in 20 bytes at +4, level at
         // +24.
         seat.id = packet.readInt(16 + i * 28);
         seat.name = packet.readString(20 + i * 28, 20);
         seat.level = packet.readInt(40 + i * 28);
      }
      list.exitFlag = packet.readInt(12);
      // Codes 0..3 are seats; higher codes watch.
      this.spectator = list.seatCode > 3;
      // A fresh game canvas is built for every seating; if enterGame refuses, the room keeps the
      // handler and started stays false.
      CardGameCanvas game = new CardGameCanvas(this.world, this);
      if (game.enterGame(list)) {
         this.started = true;
         this.table.connection = this.network;
         // From here on, frames go to the table instead of this canvas until leaveRoom.
         this.network.setHandler(this.table);
         this.world.display.setCurrent(game);
         if (!this.spectator && GameUi.session.autoReady) {
            // With auto-ready on, a seated user's first action button is pressed at once; watchers
            // are skipped.
            game.onEvent(game.actionButtons[0], 1001);
         }
      }
      return true;
   }

   public void onServerError(int type, String text) {
      GameUi.showMessage("提示", text);
   }

   public void onTimerTick(long time) {
   }

   public void onDisconnect() {
      this.onConnectionLost(0, 0L);
   }

   public void onConnectionLost(int type, long time) {
      GameUi.showMessage("提示", "与服务器的连接已中断。");
   }
}
