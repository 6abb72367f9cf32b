/*
 * Signs the user in through the shared GLWorld. show() either puts up an 11-character phone-number
 * box (mode 9) or logs in at once with the stored number. The box's OK command writes the typed
 * number into the session and then logs in. The connection then hands onPacket the answer to a
 * sign-in or account request, and every failure path hides the progress box before showing a
 * notice.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import room.GLWorld;

/**
 * Signs the user in: mode 9 asks for the phone number, mode 0 signs in with the stored number for a
 * new login key, autoLogin with the stored key. It handles the client connection's sign-in and
 * account answers, stores them in the session and goes on to the menu (or the hall).
 */
public class LoginForm implements CommandListener, NetworkListener {
   /**
    * Set back to -1 after a successful sign-in; show() tests only for 9, so any other value logs
    * in with the stored number.
    */
   public int mode = -1;
   public boolean contest;
   private GLWorld world;
   private TextBox phoneBox;
   private Command okCommand = new Command("确定", Command.OK, 1);
   private Command exitCommand = new Command("退出", Command.EXIT, 2);

   public LoginForm(GLWorld world) {
      this.world = world;
   }

   public void show() {
      if (this.mode == 9) {
         this.phoneBox = new TextBox("请输入您的手机号码", "", 11, TextField.PHONENUMBER);
         this.phoneBox.addCommand(this.okCommand);
         this.phoneBox.addCommand(this.exitCommand);
         this.phoneBox.setCommandListener(this);
         this.world.display.setCurrent(this.phoneBox);
      } else {
         GameUi.showProgress("正在登录…");
         this.world.login(true, false);
      }
   }

   public void autoLogin() {
      GameUi.showProgress("正在登录…");
      this.world.login(false, false);
   }

   public void commandAction(Command command, Displayable displayable) {
      if (command == this.exitCommand) {
         this.world.destroyApp(false);
         this.world.notifyDestroyed();
         return;
      }
      // Only phoneBox registers this listener, and show() creates it in mode 9, so phoneBox is set
      // whenever this runs.
      String number = this.phoneBox.getString().trim();
      // Only the length is checked; the box holds at most 11 characters, so anything shorter after
      // trimming is refused and the box stays up.
      if (number.length() < 11) {
         GameUi.showMessage("提示", "请您检查输入的手机号码。");
         return;
      }
      GameUi.session.phoneNumber = number.getBytes();
      GameUi.showProgress("正在登录…");
      this.world.login(true, false);
   }

   public boolean onPacket(int type, Packet packet) {
      // Answers carry the request op with bit 31 set; any other frame is left to other handlers by
      // returning false.
      if (type != (Connection.OP_SIGN_IN | 0x80000000) && type != (Connection.OP_ACCOUNT | 0x80000000)) {
         return false;
      }
      GameSession session = GameUi.session;
      // Offset 8 is the first body word, the status; non-zero means refused, and nothing is stored
      // in the session.
      if (packet.readInt(8) != 0) {
         GameUi.progressBox.hide();
         GameUi.showMessage("提示", "登录失败，请检查您的手机号码。");
         return true;
      }
      session.loginKey = packet.readString(12, 32).getBytes();
      session.account = packet.readString(44, 20);
      session.loginLevel = packet.readInt(64);
      session.linkData = packet.readString(68, 64).getBytes();
      // The snapshot's length sits at 132 and its bytes follow at 136; an all-zero 128-byte body
      // gives length 0 and an empty snapshot.
      int length = packet.readInt(132);
      session.snapshotData = new byte[length];
      System.arraycopy(packet.toBytes(), 136, session.snapshotData, 0, length);
      session.save(true);
      this.mode = -1;
      // Account answers and contest sign-ins go to the hall; a plain sign-in restarts the game
      // from the menu.
      if (type == (Connection.OP_ACCOUNT | 0x80000000) || this.contest) {
         this.world.enterHall();
      } else {
         this.world.menu.restartGame();
      }
      return true;
   }

   public void onServerError(int type, String text) {
      GameUi.progressBox.hide();
      GameUi.showMessage("提示", text);
   }

   public void onTimerTick(long time) {
   }

   public void onDisconnect() {
      this.onConnectionLost(0, 0L);
   }

   public void onConnectionLost(int type, long time) {
      GameUi.progressBox.hide();
      GameUi.showMessage("提示", "无法连接服务器，请稍后再试。");
   }
}
