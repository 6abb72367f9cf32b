/*
 * Starts the GameServer process once for the class, then signs in afresh with number 13800138000
 * before each test. Each test drives the menu by key codes. Focus is checked on the private
 * menuItems buttons, and dialogs by waiting for an AlertBox and reading its title and lines
 * through reflection. The contest-list test swaps in its own socket server to script an error
 * frame and then a dropped connection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.MIDletBridge;

import room.GLWorld;

/**
 * Each item of the main menu, keyed as a user keys it, against the stand-in server.
 */
public class MenuTest {
   private GLWorld world;

   @BeforeClass
   public static void server() throws Exception {
      Phone.startServer();
   }

   @Before
   public void signIn() throws Exception {
      this.world = Phone.signIn();
   }

   /**
    * menuItems is private to the menu and read by reflection; indexes follow that array, not the
    * screen order.
    */
   private GameButton item(int index) throws Exception {
      return ((GameButton[]) Phone.field(this.world.menu, "menuItems"))[index];
   }

   private String alertTitle() throws Exception {
      // An alert may appear only after a server answer arrives on another thread, hence the wait.
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof AlertBox);
      return (String) Phone.field(Phone.current(), "title");
   }

   @Test
   public void upAndDownWalkTheMainColumn() throws Exception {
      assertTrue(this.item(1).isFocused());
      Phone.key(-6);
      assertTrue(this.item(0).isFocused());
      Phone.key(-6);
      assertTrue(this.item(2).isFocused());
      Phone.key(Phone.KEY_NUM2);
      assertTrue(this.item(0).isFocused());
      Phone.key(-1);
      Phone.key(-1);
      assertTrue(this.item(5).isFocused());
   }

   @Test
   public void hallFetchesAnAccountFirst() throws Exception {
      // A new session has no account until entering the hall asks the server for one; LoginForm
      // stores the account answer in the session.
      assertEquals("", GameUi.session.getAccount());
      Phone.key(-20);
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof RoomCanvas);
      assertEquals("u138000", GameUi.session.getAccount());
   }

   @Test
   public void contestLoginWarnsUntilAContestIsChosen() throws Exception {
      Phone.key(-6);
      Phone.key(-20);
      assertTrue(this.item(6).isFocused());
      Phone.key(-20);
      // With no contest chosen, the contest item raises a 警告 alert first; -21 dismisses it and the
      // contest List follows.
      assertEquals("警告", this.alertTitle());
      Phone.key(-21);
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof List);
      List list = (List) Phone.current();
      list.setSelectedIndex(1, true);
      // The List's select command is fired through the emulator's display access, as a key press
      // would fire it.
      MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) Phone.field(list, "selCommand"), list);
      assertEquals("周末赛", GameUi.session.getContest());
      assertEquals(2, GameUi.session.contestId);
      assertTrue(this.item(6).isFocused());
      Phone.key(-20);
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof RoomCanvas);
   }

   /**
    * The contest list from a server that signs in, answers the first request for the list with an
    * error frame and closes the connection on the second.
    */
   @Test
   public void contestListShowsTheServersErrorThenTheLostConnection() throws Exception {
      // Port 0 lets the system pick a free port; the thread serves a single client.
      java.net.ServerSocket server = new java.net.ServerSocket(0);
      new Thread(() -> {
         try (java.net.Socket socket = server.accept()) {
            java.io.DataInputStream in = new java.io.DataInputStream(socket.getInputStream());
            java.io.DataOutputStream out = new java.io.DataOutputStream(socket.getOutputStream());
            byte[] text = "比赛尚未开始".getBytes("UTF-8");
            // Other requests get their op with bit 31 and a zeroed 128-byte body, which LoginForm
            // reads as status 0. The first list request gets an error frame, and the second gets
            // no reply: the loop ends and try-with-resources closes the socket.
            for (int lists = 0; lists < 2; ) {
               int op = in.readInt();
               in.skipBytes(in.readInt());
               if (op != Connector.OP_CONTESTS) {
                  out.writeInt(op | 0x80000000);
                  out.writeInt(128);
                  out.write(new byte[128]);
               } else if (lists++ == 0) {
                  // The error body is the text's byte count followed by its UTF-8 bytes, hence a
                  // body length of text.length + 4.
                  out.writeInt(Connection.OP_ERROR);
                  out.writeInt(text.length + 4);
                  out.writeInt(text.length);
                  out.write(text);
               }
            }
         } catch (Exception e) {
         }
      }).start();
      int port = Phone.port;
      // signIn writes Phone.port into the jad, so the port is swapped only around it and restored
      // even if sign-in fails.
      Phone.port = server.getLocalPort();
      try {
         this.world = Phone.signIn();
      } finally {
         Phone.port = port;
      }
      Phone.key(-6);
      Phone.key(-20);
      Phone.key(-6);
      // Both visits to item 7 must end back at the menu: first with the server's text, then with
      // the lost-connection notice.
      for (String notice : new String[] {"比赛尚未开始", "无法连接服务器，请稍后再试。"}) {
         assertTrue(this.item(7).isFocused());
         Phone.key(-20);
         assertEquals("提示", this.alertTitle());
         assertEquals(notice, Phone.text());
         Phone.key(-21);
         assertTrue(Phone.current() == this.world.menu);
      }
      // After the connection drops, the client's handler is the login form.
      assertTrue(Phone.field(this.world.client, "handler") == this.world.loginForm);
   }

   private void invite(String number) throws Exception {
      Phone.key(-6);
      Phone.key(-6);
      Phone.key(-20);
      Phone.key(-20);
      // The invite box opens prefilled with "13", which setString replaces.
      assertEquals("13", ((TextBox) Phone.current()).getString());
      ((TextBox) Phone.current()).setString(number);
      Phone.command("确定");
      Phone.key(-21);
   }

   @Test
   public void inviteRefusesAShortNumber() throws Exception {
      // Ten digits, one short of the eleven the check needs.
      this.invite("1391234567");
      assertEquals("提示", this.alertTitle());
      assertEquals("请您检查输入的手机号码。", Phone.text());
   }

   @Test
   public void inviteSendsTheServersTextBySms() throws Exception {
      this.invite("13912345678");
      assertEquals("发送成功", this.alertTitle());
      Phone.key(-21);
      assertTrue(Phone.current() == this.world.menu);
   }

   @Test
   public void inviteTheServerRefusesShowsTheFailure() throws Exception {
      // An eleven-digit number the server refuses; the alert's first line starts with the failure
      // text.
      this.invite("23912345678");
      assertEquals("提示", this.alertTitle());
      assertTrue(((java.util.Vector) Phone.field(Phone.current(), "lines")).elementAt(0).toString().startsWith("邀请失败"));
   }

   @Test
   public void togglesChangeAndAreKeptAcrossARestart() throws Exception {
      for (int i = 0; i < 3; i++) {
         Phone.key(-6);
      }
      assertTrue(this.item(3).isFocused());
      Phone.key(-20);
      assertTrue(this.item(8).isFocused());
      Phone.key(-20);
      assertFalse(GameSession.seekEnabled);
      assertTrue(this.item(9).isFocused());
      Phone.key(-1);
      Phone.key(-20);
      assertFalse(GameSession.soundEffects);
      assertTrue(this.item(11).isFocused());
      // The statics are forced back to true after destroyApp, so only reloading the record store
      // by start(false), which keeps the store, can make them false again.
      this.world.destroyApp(true);
      GameSession.seekEnabled = true;
      GameSession.soundEffects = true;
      GLWorld next = Phone.start(false);
      Phone.waitFor(() -> (Boolean) Phone.field(next.menu, "ready"));
      assertFalse(GameSession.seekEnabled);
      assertFalse(GameSession.soundEffects);
   }

   @Test
   public void helpShowsTheVersionFromTheJad() throws Exception {
      for (int i = 0; i < 4; i++) {
         Phone.key(-6);
      }
      assertTrue(this.item(4).isFocused());
      Phone.key(-20);
      assertEquals("帮助", this.alertTitle());
      String text = Phone.field(Phone.current(), "lines").toString().replace(", ", "");
      // The version comes from the MIDlet-Version line Phone writes into the jad.
      assertTrue(text, text.endsWith("游戏版本：1.0.0 ]"));
   }

   @Test
   public void quitShowsTheExitPromptWithTheSnapshot() throws Exception {
      Phone.key(-1);
      assertTrue(this.item(5).isFocused());
      Phone.key(-20);
      assertTrue(this.world.menu.exitPrompt);
      assertNotNull(Phone.field(this.world.menu, "snapshotImage"));
   }
}
