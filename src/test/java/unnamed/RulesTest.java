/*
 * Starts one MIDlet for the class. Before each test it builds a RoomCanvas and a CardGameCanvas
 * for seat code 2, with no server. Frames are fed straight into the table's onPacket: deal builds
 * a deal frame by hand, and answer builds an exit reply. choose raises one card, and the rules are
 * checked through validateLead, validateFollow, tick, keyPressed and onDialogResult. Rule messages
 * are read back from the dialog with Phone.text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import room.GLWorld;

/**
 * The table's rules on hands the server deals, at a table of the user's seat 2 with no connection:
 * nothing may be sent.
 */
public class RulesTest {
   private static GLWorld world;
   private CardGameCanvas game;
   private GameTable table;

   @BeforeClass
   public static void start() throws Exception {
      world = Phone.start(true);
      Phone.waitFor(() -> (Boolean) Phone.field(world.menu, "ready"));
   }

   @Before
   public void sit() throws Exception {
      this.game = seat(2);
      this.table = this.game.table;
   }

   /**
    * Only seatCode is set; exitFlag stays 0, and the room's seatInfos keep default Seats with null
    * names.
    */
   private static CardGameCanvas seat(int code) throws Exception {
      RoomCanvas room = new RoomCanvas(world);
      PlayerList list = new PlayerList();
      list.seatCode = code;
      CardGameCanvas game = new CardGameCanvas(world, room);
      assertTrue(game.enterGame(list));
      return game;
   }

   /**
    * The server's deal: cards, the seat the hand passes to and the seat that leads.
    */
   private void deal(int passTo, int leader, int... cards) {
      // 32 bytes: op 57346 at 0, body length 24 at 4, pass target byte at 10, leader byte at 12,
      // and the 13 card bytes at 16..28.
      Packet packet = new Packet(32);
      packet.write(0, 57346);
      packet.write(4, 24);
      packet.write(10, (byte) passTo);
      packet.write(12, (byte) leader);
      for (int i = 0; i < 13; i++) {
         packet.write(16 + i, (byte) cards[i]);
      }
      // The table is called directly, with the frame's own op as the type.
      this.table.onPacket(57346, packet);
   }

   /**
    * Raises the card of this value as the one to play.
    */
   private void choose(int value) {
      for (int i = 0; i < 13; i++) {
         // Every other card is lowered, so exactly one card is raised, or none if the value is not
         // in the hand.
         this.table.handCards[i].setRaised(this.table.handCards[i].getValue() == value);
      }
   }

   @Test
   public void seatsAreCountedFromTheUsersSeat() throws Exception {
      // For seat 2, readPlayerList maps index 0→2, 1→3 and 2→0, that is (2 + index) % 4; seat code
      // 6 watches that same seat 2.
      assertEquals(2, this.table.mySeat);
      assertEquals(3, this.table.readPlayerList(1));
      assertEquals(0, this.table.readPlayerList(2));
      assertEquals(2, this.table.readPlayerList(0));
      assertFalse(this.table.observer);
      GameTable watched = seat(6).table;
      assertTrue(watched.observer);
      assertEquals(2, watched.mySeat);
   }

   @Test
   public void dealtHandIsSortedAndRemovingACardKeepsItSorted() throws Exception {
      // The values are dealt unsorted; afterwards phase is 7 and the values fall strictly from
      // left to right.
      this.deal(2, 2, 0, 51, 13, 26, 7, 40, 49, 30, 2, 14, 45, 20, 33);
      assertEquals(7, this.game.phase);
      for (int i = 1; i < 13; i++) {
         assertTrue(this.table.handCards[i - 1].getValue() > this.table.handCards[i].getValue());
      }
      // Removing 26 leaves seat 0 with 12 cards, the rest still descending, and the 13th slot
      // disabled.
      this.table.removeCard(26);
      assertEquals(12, this.table.seats[0].cardCount);
      for (int i = 1; i < 12; i++) {
         assertTrue(this.table.handCards[i].getValue() != 26);
         assertTrue(this.table.handCards[i - 1].getValue() > this.table.handCards[i].getValue());
      }
      assertFalse(this.table.handCards[12].isEnabled());
   }

   @Test
   public void leadMustBeTheClubTwoThenNoHeartsUntilBroken() throws Exception {
      this.deal(2, 2, 0, 51, 13, 26, 7, 40, 49, 30, 2, 14, 45, 20, 33);
      // On the first lead only value 13 passes; 14 is refused with the club-two message.
      this.choose(14);
      assertFalse(this.table.validateLead());
      assertEquals("请先出草花2。", Phone.text());
      this.choose(13);
      assertTrue(this.table.validateLead());
      // Raising a second card (index 0, value 51) beside 13 is refused.
      this.table.handCards[0].setRaised(true);
      assertFalse(this.table.validateLead());
      // With leadConstraint cleared, 30 is refused with the hearts message until specialCardPlayed
      // is set.
      this.table.leadConstraint = false;
      this.choose(30);
      assertFalse(this.table.validateLead());
      assertEquals("还没有出过红桃，请出其他牌。", Phone.text());
      this.table.specialCardPlayed = true;
      assertTrue(this.table.validateLead());
      this.deal(2, 2, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38);
      this.table.leadConstraint = false;
      this.choose(30);
      assertTrue(this.table.validateLead());
   }

   @Test
   public void followMustFollowSuitAndGivesNoPointsOnTheFirstTrick() throws Exception {
      // The leader is seat 3 and 13 is placed in playedCards[1] as the card being followed; 0 is
      // refused while 14 is in the hand.
      this.deal(2, 3, 0, 51, 14, 26, 7, 40, 49, 30, 2, 15, 45, 20, 33);
      this.table.playedCards[1].setValue(13);
      this.choose(0);
      assertFalse(this.table.validateFollow());
      assertEquals("花色必须和首家一致。", Phone.text());
      this.choose(14);
      assertTrue(this.table.validateFollow());
      // On the first trick 30 and 49 are refused and 51 passes; once leadConstraint is cleared, 30
      // passes as well.
      this.deal(2, 3, 0, 51, 1, 26, 7, 40, 49, 30, 2, 3, 45, 4, 33);
      this.table.playedCards[1].setValue(13);
      this.choose(30);
      assertFalse(this.table.validateFollow());
      assertEquals("第一轮不能出分。", Phone.text());
      this.choose(49);
      assertFalse(this.table.validateFollow());
      this.choose(51);
      assertTrue(this.table.validateFollow());
      this.table.leadConstraint = false;
      this.choose(30);
      assertTrue(this.table.validateFollow());
   }

   @Test
   public void turnTimerAtZeroPassesTheFirstThreeCards() throws Exception {
      // A never-connected Connection with the table as its handler, for the timeout's pass to use.
      this.table.connection = new Connection();
      this.table.connection.setHandler(this.table);
      this.deal(3, 0, 0, 51, 13, 26, 7, 40, 49, 30, 2, 14, 45, 20, 33);
      long now = System.currentTimeMillis();
      // Ticks one second apart for 59 seconds keep the pass button enabled.
      for (int second = 0; second < 59; second++) {
         this.game.tick(now + second * 1000L);
         assertTrue(this.game.actionButtons[2].isEnabled());
      }
      // The last tick comes two seconds late: the second that reaches zero still passes.
      this.game.tick(now + 60000L);
      assertFalse(this.game.actionButtons[2].isEnabled());
      for (int i = 0; i < 13; i++) {
         // Exactly the first three cards of the sorted hand are raised.
         assertEquals(i < 3, this.table.handCards[i].isRaised());
      }
   }

   @Test
   public void selectOnTheEmptiedHandKeepsItsKeys() throws Exception {
      // -20 is pressed before any deal; the hand is then emptied by removing index 0 thirteen
      // times.
      this.game.keyPressed(-20);
      this.deal(2, 3, 0, 51, 13, 26, 7, 40, 49, 30, 2, 14, 45, 20, 33);
      for (int i = 0; i < 13; i++) {
         this.table.removeCard(this.table.handCards[0].getValue());
      }
      this.game.keyPressed(-22);
      this.game.keyPressed(-1);
      assertTrue(this.game.controlBar.getSelected() == this.game.handLayout);
      this.game.keyPressed(-20);
      this.game.keyPressed(-1);
      assertTrue(this.game.controlBar.getSelected() != this.game.handLayout);
   }

   private void answer(int seat, int yes) throws Exception {
      // 24 bytes: op at 0, body length 16 at 4, the answering seat at 12 and the answer at 20 (1
      // yes, 0 no).
      Packet packet = new Packet(24);
      packet.write(0, -2147426293);
      packet.write(4, 16);
      packet.write(12, seat);
      packet.write(20, yes);
      // Phone.current() flushes the event queue so any earlier dialog has settled before the
      // answer arrives.
      Phone.current();
      this.table.onPacket(-2147426293, packet);
   }

   private void set(String name, Object value) throws Exception {
      // requestSeat and exitRequested are private to GameTable and set by reflection.
      java.lang.reflect.Field field = GameTable.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(this.table, value);
   }

   @Test
   public void exitAnswersAskTheUserOnlyWhenItsOwnRequestIsRefused() throws Exception {
      // The user's own request from seat 2: a yes from seat 3 shows nothing, while a no shows the
      // refusal and clears exitRequested.
      this.set("requestSeat", 2);
      this.set("exitRequested", true);
      this.answer(3, 1);
      assertFalse(Phone.current() instanceof AlertBox);
      this.answer(3, 0);
      assertTrue(Phone.text().contains("拒绝了您的退出请求"));
      assertFalse((Boolean) Phone.field(this.table, "exitRequested"));
      // The game is made current again, so the next check sees only the dialog the next answer
      // raises.
      world.display.setCurrent(this.game);
      // Another seat's request: a refusal is reported to a seated user, but not to an observer.
      this.set("requestSeat", 0);
      this.answer(1, 0);
      assertTrue(Phone.text().endsWith("不同意退出。"));
      world.display.setCurrent(this.game);
      this.table.observer = true;
      this.answer(1, 0);
      assertTrue(Phone.current() == this.game);
   }

   @Test
   public void dialogAnswersReturnToTheTableOrTheRoom() throws Exception {
      // A never-connected Connection with the table as handler, as during a game, since the room
      // built by seat() has none.
      this.game.room.network = new Connection();
      this.game.room.network.setHandler(this.table);
      this.game.onDialogResult(AlertBox.RESULT_NO, 4);
      assertTrue(Phone.current() == this.game);
      this.game.onDialogResult(AlertBox.RESULT_OK, 20060814);
      assertTrue(Phone.current() == this.game);
      this.game.onDialogResult(AlertBox.RESULT_YES, 4);
      assertTrue(Phone.current() == this.game.room);
      this.game.onDialogResult(AlertBox.RESULT_OK, 1);
      assertTrue(Phone.current() == this.game);
      this.game.onDialogResult(AlertBox.RESULT_OK, 6);
      assertTrue(Phone.current() == this.game.room);
   }

   @Test
   public void watchersSettingsHaveNoAllowWatchingAndSendNothing() throws Exception {
      CardGameCanvas watcher = seat(6);
      // buttons[2] opens the settings form, which for a watcher holds three options.
      watcher.onEvent(watcher.buttons[2], 1001);
      javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) Phone.current();
      javax.microedition.lcdui.ChoiceGroup choice = (javax.microedition.lcdui.ChoiceGroup) form.get(0);
      assertEquals(3, choice.size());
      // First and third checked: auto-ready turns on while seat 0's playerStatus stays 0.
      choice.setSelectedFlags(new boolean[] {true, false, true});
      Phone.command("确定");
      assertTrue(GameUi.session.autoReady);
      assertEquals(0, watcher.table.seats[0].playerStatus);
   }
}
