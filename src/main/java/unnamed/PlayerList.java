/*
 * Built by RoomCanvas from the seating answer and passed to CardGameCanvas.enterGame.
 */
package unnamed;

/**
 * The server's seating of the user: seatCode 0..3 is a seat, above 3 watches seat seatCode - 4.
 */
public class PlayerList {
   public int seatCode;
   public int exitFlag;
}
