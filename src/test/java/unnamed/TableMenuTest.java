/*
 * Each test starts from a seat at a fresh table: sit() resets the bots to agreeing, signs in,
 * enters the hall, sits with select and presses select once more at the table. The tests then
 * press keys and wait on the client's fields or on the server's log, because the server answers on
 * its own threads. title() and menu() are the shared steps for alerts and for the table's menu
 * buttons. The server's console commands act on the most recent table, which is the one each test
 * sits at.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import room.GLWorld;

/**
 * The table's menu and shortcuts, leaving the table, and what the other players (the server's
 * console) do.
 */
public class TableMenuTest {
   private GLWorld world;
   private CardGameCanvas game;

   @BeforeClass
   public static void server() throws Exception {
      Phone.startServer();
   }

   @Before
   public void sit() throws Exception {
      // The agree/refuse setting is a static flag of the server that lasts across tests and
      // tables, so a refuse from an earlier test would otherwise still hold.
      Phone.console("agree");
      this.world = Phone.signIn();
      Phone.key(-20);
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof RoomCanvas);
      Phone.key(-20);
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof CardGameCanvas);
      this.game = (CardGameCanvas) Phone.current();
      Phone.key(-20);
   }

   private String title() throws Exception {
      // Waits for an alert to be shown and reads its title field, which the callers compare with
      // the expected title text.
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof AlertBox);
      return (String) Phone.field(Phone.current(), "title");
   }

   /**
    * The menu's button at index, reached with the left soft key and the right arrow.
    */
   private void menu(int index) throws Exception {
      Phone.key(-21);
      // The left soft key must have opened the menu with its first button focused, or the count of
      // right arrows below would land on the wrong button.
      assertTrue(this.game.buttons[0].isFocused());
      for (int i = 0; i < index; i++) {
         Phone.key(-5);
      }
      Phone.key(-20);
   }

   @Test
   public void softKeysOpenAndCloseTheMenu() throws Exception {
      // The left soft key toggles the menu: the first press enables button 5, and the second
      // disables it again.
      Phone.key(-21);
      assertTrue(this.game.buttons[5].isEnabled());
      Phone.key(-21);
      assertFalse(this.game.buttons[5].isEnabled());
      Phone.key(-22);
      assertTrue(this.game.buttons[7].isFocused());
   }

   @Test
   public void chatSendsALineTheServerEchoes() throws Exception {
      // Key 4 opens the chat form. Once the sent line comes back from the server, the form holds a
      // second item.
      Phone.key(52);
      Form form = (Form) Phone.current();
      ((TextField) Phone.field(this.game.chat, "input")).setString("你好");
      Phone.command("发送");
      Phone.waitFor(() -> form.size() == 2);
      Phone.command("返回");
      assertTrue(Phone.current() == this.game);
      assertFalse(this.game.chatOpen);
      // This frame goes to the network directly, in the layout the server's chat case reads: body
      // length 10 at offset 4, text length 2 at offset 12 and the text from offset 16, 18 bytes in
      // all. The server echoes it while the chat is closed, so the line can only show up as
      // pending chat.
      Packet line = new Packet(18);
      line.write(0, ChatRoom.OP_CHAT);
      line.write(4, 10);
      line.write(12, 2);
      line.putBytes(16, "hi".getBytes(), 2);
      this.game.room.network.send(line, -1);
      Phone.waitFor(() -> this.game.chatPending);
   }

   @Test
   public void blockedChatShowsTheNotice() throws Exception {
      // Key # turns chat off, after which key 4 shows the chat notice instead of the form.
      Phone.key(35);
      assertFalse(GameUi.session.chatEnabled);
      Phone.key(52);
      assertEquals("聊天提示", this.title());
   }

   @Test
   public void settingsAreAppliedSavedAndAllowWatchingIsSent() throws Exception {
      this.menu(2);
      ChoiceGroup choice = (ChoiceGroup) ((Form) Phone.current()).get(0);
      assertEquals(4, choice.size());
      // Traced: the flags false, true, true, true give sound off, chat off, auto ready on and
      // watching allowed, and the seat's status becomes 1.
      choice.setSelectedFlags(new boolean[] {false, true, true, true});
      Phone.command("确定");
      assertFalse(GameSession.soundEffects);
      assertFalse(GameUi.session.chatEnabled);
      assertTrue(GameUi.session.autoReady);
      assertTrue(GameUi.session.allowSpectate);
      assertEquals(1, this.game.table.seats[0].playerStatus);
      // Key * turns the sound back on from the table itself.
      Phone.key(42);
      assertTrue(GameSession.soundEffects);
      // The ready carries the user's own status.
      int from = Phone.serverLog().length();
      Phone.key(48);
      // The log is searched only from its length before key 0 was pressed, so a ready sent earlier
      // cannot match.
      Phone.waitFor(() -> Phone.serverLog().indexOf("<- 57345 len 12: 00000001 00000001", from) >= 0);
   }

   @Test
   public void readyGoesByItselfOnSittingDownWhenTheSettingIsOn() throws Exception {
      // Only index 2 is selected, which the settings test shows to be auto ready. After leaving,
      // the next sit gets a new table from the server, and phase 6 must be reached there without
      // pressing 0.
      this.menu(2);
      ((ChoiceGroup) ((Form) Phone.current()).get(0)).setSelectedIndex(2, true);
      Phone.command("确定");
      Phone.key(-21);
      this.menu(5);
      Phone.key(-21);
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof RoomCanvas);
      Phone.key(-20);
      Phone.waitFor(() -> Phone.current() instanceof CardGameCanvas && ((CardGameCanvas) Phone.current()).phase == 6);
   }

   @Test
   public void usersAndHelpShowTheirTexts() throws Exception {
      this.menu(3);
      assertEquals("用户信息", this.title());
      // The server names its bots 电脑 followed by a direction, so the user list must contain that
      // text.
      assertTrue(Phone.text().contains("电脑"));
      Phone.key(-21);
      assertTrue(Phone.current() == this.game);
      // Key 9 opens the help straight from the table.
      Phone.key(57);
      assertEquals("帮助", this.title());
   }

   @Test
   public void exitDuringAGameConfirmsAndReturnsToTheRoomThenTheMenu() throws Exception {
      int from = Phone.serverLog().length();
      this.menu(5);
      assertEquals("提示", this.title());
      Phone.key(-21);
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof RoomCanvas);
      // The server logs op 529 as a leave, printing the int at offset 16 as the flag.
      Phone.waitFor(() -> Phone.serverLog().indexOf("left the table, flag 0", from) >= 0);
      Phone.key(-22);
      Phone.waitFor(() -> this.world.display.getCurrent() == this.world.menu);
   }

   private void exitForm(int option) throws Exception {
      // Plays one whole hand first, so that no hand is in progress and menu 5 brings the exit form
      // instead of the in-game confirmation. Option 0 asks the others to agree; option 1 leaves at
      // once.
      Phone.key(48);
      Phone.waitFor(() -> this.game.phase == 6);
      TableTest.pass(this.game);
      TableTest.playHand(this.game);
      assertFalse(this.game.table.inProgress);
      this.menu(5);
      ((ChoiceGroup) ((Form) Phone.current()).get(0)).setSelectedIndex(option, true);
      Phone.command("确定");
   }

   @Test
   public void askingToLeaveWhenTheOthersAgreeEndsTheGame() throws Exception {
      this.exitForm(0);
      // With the bots agreeing, the server sends this text under op 65535 half a second after the
      // request and then closes the table.
      Phone.waitFor(() -> "其他玩家同意退出，游戏结束。".equals(Phone.text()));
      Phone.key(-21);
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof RoomCanvas);
   }

   @Test
   public void askingToLeaveWhenTheOthersRefuseOffersToLeaveAnyway() throws Exception {
      // With refuse set, the bots answer no, so the alert names the refusal and the left soft key
      // still leads back to the room.
      Phone.console("refuse");
      this.exitForm(0);
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof AlertBox && Phone.text().contains("拒绝了您的退出请求"));
      Phone.key(-21);
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof RoomCanvas);
   }

   @Test
   public void leavingAtOnceReturnsToTheRoom() throws Exception {
      this.exitForm(1);
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof RoomCanvas);
   }

   @Test
   public void anotherPlayerAsksToLeaveAndTheOthersRefuse() throws Exception {
      Phone.console("refuse");
      // ask sends one bot's exit request. After the user answers, the other two bots answer no
      // because of the refuse above, which ends in the not-agreed alert.
      Phone.console("ask");
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof AlertBox);
      assertEquals("询问", this.title());
      Phone.key(-22);
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof AlertBox && Phone.text().endsWith("不同意退出。"));
   }

   @Test
   public void aServerErrorReturnsToTheRoom() throws Exception {
      // The server sends the text under op 65535 and drops the table, so the client shows it and
      // goes back to the room.
      Phone.console("error 服务器维护");
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof AlertBox && Phone.text().equals("服务器维护"));
      Phone.key(-21);
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof RoomCanvas);
   }

   @Test
   public void aDroppedConnectionShowsTheTimeoutNotice() throws Exception {
      // drop closes the user's socket. The timeout notice appears only once a key needs the
      // connection, here key 0.
      Phone.console("drop");
      Phone.waitFor(() -> !(Boolean) Phone.field(this.game.table.connection, "open"));
      Phone.key(48);
      assertTrue(this.title(), Phone.text().contains("超时"));
   }
}
