/*
 * A plain mutable holder; the two-argument constructor sets only the position, leaving width and
 * height at zero.
 */
package unnamed;

/**
 * A rectangle in screen pixels.
 */
public class Rect {
   public int x;
   public int y;
   public int width;
   public int height;

   public Rect(int x, int y, int width, int height) {
      this.setBounds(x, y, width, height);
   }

   public Rect(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public void setBounds(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }
}
