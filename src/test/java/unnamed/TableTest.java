/*
 * Plays whole hands of the card game against the server's bots, using key presses only. focus()
 * moves the hand's focus with the arrows, and pass() raises three cards and sends them with 2.
 * playHand() tries cards right to left until one is accepted, turn after turn, until the round is
 * scored; TableMenuTest reuses both. Every test begins in the hall after a fresh sign-in.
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
 * From the hall to played hands against the stand-in server's computer players.
 */
public class TableTest {
   private GLWorld world;

   @BeforeClass
   public static void server() throws Exception {
      Phone.startServer();
   }

   @Before
   public void hall() throws Exception {
      this.world = Phone.signIn();
      Phone.key(-20);
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof RoomCanvas);
   }

   /**
    * Moves the focus onto the hand's card at index with the arrows: down into the hand, left and
    * right within a row of it, up and down between its rows.
    */
   static void focus(CardGameCanvas game, int index) throws Exception {
      // Example with 13 cards: indices 6 to 12 (count - 7 onward) form one row and 0 to 5 the
      // other. To go from 2 to 8 it presses down once, then left or right until it reaches 8.
      int count = game.table.seats[0].cardCount;
      // The loop is capped at 20 presses, so a focus that never reaches the index ends the loop
      // instead of hanging.
      for (int i = 0; i < 20 && (game.controlBar.getSelected() != game.handLayout || game.handLayout.selectedIndex != index); i++) {
         int at = game.handLayout.selectedIndex;
         if (game.controlBar.getSelected() != game.handLayout) {
            Phone.key(-6);
         } else if (count > 9 && at >= count - 7 != index >= count - 7) {
            Phone.key(at >= count - 7 ? -1 : -6);
         } else {
            Phone.key(at > index ? -2 : -5);
         }
      }
   }

   /**
    * Plays the user's turns through the keys, each with the rightmost card the table's rules let
    * through, until the hand is scored. Where a play left the focus on its emptied slot, select is
    * pressed there first; returns how often.
    */
   static int playHand(CardGameCanvas game) throws Exception {
      GameTable table = game.table;
      int emptied = 0;
      while (table.seats[0].cardCount > 0) {
         // Waits until it is the user's turn with the play button enabled, or until the hand is
         // empty.
         Phone.waitFor(() -> table.seats[0].cardCount == 0 || game.activeSeat == 0 && game.actionButtons[1].isEnabled());
         // After a play the focus can stay on the slot one past the last card; select is pressed
         // there and counted.
         if (table.seats[0].cardCount > 0 && game.handLayout.selectedIndex == table.seats[0].cardCount) {
            Phone.key(-20);
            emptied++;
         }
         // A refused card brings an alert, which the left soft key dismisses, and select is
         // pressed again on that card before moving to the next. The loop ends at the first card
         // the server takes, seen as the card count dropping.
         for (int i = table.seats[0].cardCount - 1; i >= 0 && game.actionButtons[1].isEnabled(); i--) {
            // The count is taken before the play so that the wait below can see it fall.
            int count = table.seats[0].cardCount;
            focus(game, i);
            Phone.key(-20);
            Phone.key(Phone.KEY_NUM2);
            if (Phone.current() instanceof AlertBox) {
               Phone.key(-21);
               Phone.key(-20);
            } else {
               Phone.waitFor(() -> table.seats[0].cardCount < count);
               break;  // the next turn starts over above, where an emptied slot is seen
            }
         }
      }
      // Returns only once the client's phase is 1 after the last card, that is, once the hand has
      // been scored.
      Phone.waitFor(() -> game.phase == 1);
      return emptied;
   }

   /**
    * Raises three cards of the hand with the arrows and select, and passes them with 2.
    */
   static void pass(CardGameCanvas game) throws Exception {
      for (int i = 0; i < 3; i++) {
         // Cards 6, 7 and 8 lie in the second row of a 13-card hand.
         focus(game, 6 + i);
         Phone.key(-20);
      }
      Phone.key(Phone.KEY_NUM2);
      Phone.waitFor(() -> game.phase == 7);
   }

   @Test
   public void sitsDownPassesAndPlaysTwoHandsToTheirScores() throws Exception {
      Phone.key(-20);
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof CardGameCanvas);
      CardGameCanvas game = (CardGameCanvas) Phone.current();
      GameTable table = game.table;
      // The server seats a user who sits down at seat 1.
      assertEquals(1, table.mySeat);
      Phone.key(-20);
      Phone.key(48);
      Phone.waitFor(() -> game.phase == 6);
      assertEquals(13, table.seats[0].cardCount);
      assertEquals(1, game.passDirection);
      // Only two cards are raised at first, so 2 must bring the hint alert. A third card is raised
      // afterwards and the pass goes through.
      focus(game, 6);
      Phone.key(-20);
      Phone.key(-5);
      Phone.key(-20);
      Phone.key(Phone.KEY_NUM2);
      assertEquals("提示", Phone.field(Phone.current(), "title"));
      Phone.key(-21);
      assertTrue(game.actionButtons[2].isEnabled());
      Phone.key(-5);
      Phone.key(-20);
      Phone.key(Phone.KEY_NUM2);
      Phone.waitFor(() -> game.phase == 7);
      assertTrue(playHand(game) > 0);
      // Each hand scores 26 points: 13 hearts at 1 each plus card 49 at 13. So the totals sum to
      // 26 after one hand and 52 after two.
      int sum = 0;
      for (int i = 0; i < 4; i++) {
         sum += table.totalScores[i];
      }
      assertEquals(26, sum);
      // The score button shows the last round's row as well as the totals, eight numbers.
      Phone.key(-22);
      Phone.key(-5);
      Phone.key(-20);
      StringBuffer drawn = new StringBuffer();
      // This Graphics only counts drawn strings made of digits followed by a space, appending one
      // # for each.
      game.paint(new javax.microedition.lcdui.Graphics() {
         public void drawString(String text, int x, int y, int anchor) {
            drawn.append(text.matches("-?\\d+ ") ? "#" : "");
         }
      });
      assertEquals("########", drawn.toString());
      Phone.key(48);
      Phone.waitFor(() -> game.phase == 6 && table.seats[0].cardCount == 13);
      // The pass directions follow the order of the server's DIRS: 1 for the first hand, 3 for the
      // second.
      assertEquals(3, game.passDirection);
      for (int i = 0; i < 13; i++) {
         assertFalse(table.handCards[i].isRaised());
      }
      // The focus is on the ready button, disabled by the deal: select there sends nothing.
      assertTrue(game.actionButtons[0].isFocused());
      Phone.key(-20);
      assertTrue(game.turnActive);
      pass(game);
      playHand(game);
      sum = 0;
      for (int i = 0; i < 4; i++) {
         sum += table.totalScores[i];
      }
      assertEquals(52, sum);
   }

   @Test
   public void watchingShowsTheWatchedHandAsTheServerSendsIt() throws Exception {
      Phone.key(-6);
      Phone.key(-20);
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof CardGameCanvas);
      CardGameCanvas game = (CardGameCanvas) Phone.current();
      // While watching, the server deals after its between-hands pause and sends the watched
      // seat's hand as shown.
      assertTrue(game.table.observer);
      assertFalse(game.actionButtons[0].isEnabled());
      Phone.waitFor(() -> game.table.handValid && game.table.handCards[0].getValue() >= 0);
      Phone.console("hide");
      // hide sends the same hand again as hidden, after which the client holds -2 as the card
      // values.
      Phone.waitFor(() -> !game.table.handValid && game.table.handCards[0].getValue() == -2);
      // Between hands: the score's readies hold until the next deal, which would overwrite the tag.
      Phone.waitFor(() -> game.table.seats[1].status == 2);
      // leave 2 sends op 553 with seat 2's name, and the client then gives that seat status 4.
      Phone.console("leave 2");
      Phone.waitFor(() -> game.table.seats[2].status == 4);
   }
}
