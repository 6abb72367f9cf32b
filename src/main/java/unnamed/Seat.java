/*
 * Shared by the room, which uses id, name and level, and by the game, which uses the rest; reset()
 * clears only status and cardCount.
 */
package unnamed;

/**
 * One player at a table, or the room's record of one.
 */
public class Seat {
   public int id;
   public String name;
   public int level;
   public Seat info;
   public int cards;
   public int passCount;
   public int status;
   public int cardCount;
   public int playerStatus;
   public int avatarIndex;

   public void reset() {
      this.status = 0;
      this.cardCount = 0;
   }
}
