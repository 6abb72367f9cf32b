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
    * Plays the user's turns with the first card the table's rules let through, until the hand is
    * scored.
    */
   static void playHand(CardGameCanvas game) throws Exception {
      GameTable table = game.table;
      while (table.seats[0].cardCount > 0) {
         Phone.waitFor(() -> table.seats[0].cardCount == 0 || game.activeSeat == 0 && game.actionButtons[1].isEnabled());
         for (int i = 0; i < table.seats[0].cardCount && game.actionButtons[1].isEnabled(); i++) {
            int count = table.seats[0].cardCount;
            table.handCards[i].setFaceUp(true);
            Phone.key(Phone.KEY_NUM2);
            if (Phone.current() instanceof AlertBox) {
               Phone.key(-21);
               table.handCards[i].setFaceUp(false);
            } else {
               Phone.waitFor(() -> table.seats[0].cardCount < count);
            }
         }
      }
      Phone.waitFor(() -> game.phase == 1);
   }

   @Test
   public void sitsDownPassesAndPlaysTwoHandsToTheirScores() throws Exception {
      Phone.key(-20);
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof CardGameCanvas);
      CardGameCanvas game = (CardGameCanvas) Phone.current();
      GameTable table = game.table;
      assertEquals(1, table.mySeat);
      Phone.key(-20);
      Phone.key(48);
      Phone.waitFor(() -> game.phase == 6);
      assertEquals(13, table.seats[0].cardCount);
      for (int i = 1; i < 13; i++) {
         assertTrue(table.handCards[i - 1].getValue() > table.handCards[i].getValue());
      }
      assertEquals(1, game.emoteIndex);
      table.handCards[0].setFaceUp(true);
      table.handCards[1].setFaceUp(true);
      Phone.key(Phone.KEY_NUM2);
      assertEquals("提示", Phone.field(Phone.current(), "title"));
      Phone.key(-21);
      assertTrue(game.actionButtons[2].isEnabled());
      table.handCards[2].setFaceUp(true);
      Phone.key(Phone.KEY_NUM2);
      Phone.waitFor(() -> game.phase == 7);
      playHand(game);
      int sum = 0;
      for (int i = 0; i < 4; i++) {
         sum += table.lastScoresB[i];
      }
      assertEquals(26, sum);
      Phone.key(48);
      Phone.waitFor(() -> game.phase == 6 && table.seats[0].cardCount == 13);
      assertEquals(3, game.emoteIndex);
      for (int i = 0; i < 3; i++) {
         table.handCards[i].setFaceUp(true);
      }
      Phone.key(Phone.KEY_NUM2);
      Phone.waitFor(() -> game.phase == 7);
      playHand(game);
      sum = 0;
      for (int i = 0; i < 4; i++) {
         sum += table.lastScoresB[i];
      }
      assertEquals(52, sum);
   }

   @Test
   public void watchingShowsTheWatchedHandAsTheServerSendsIt() throws Exception {
      Phone.key(-6);
      Phone.key(-20);
      Phone.waitFor(() -> this.world.display.getCurrent() instanceof CardGameCanvas);
      CardGameCanvas game = (CardGameCanvas) Phone.current();
      assertTrue(game.table.observer);
      assertFalse(game.actionButtons[0].isEnabled());
      Phone.waitFor(() -> game.table.handValid && game.table.handCards[0].getValue() >= 0);
      Phone.console("hide");
      Phone.waitFor(() -> !game.table.handValid && game.table.handCards[0].getValue() == -2);
      Phone.console("leave 2");
      Phone.waitFor(() -> game.table.seats[1].status == 4);
   }
}
