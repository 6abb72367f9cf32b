/*
 * Root widget group covering the 128×150 screen; invalidate turns a widget's dirty area into a
 * repaint of just that area on the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The root group of a canvas: what its widgets invalidate is repainted on the canvas.
 */
public class ControlBar extends CardGroup {
   private Canvas canvas;

   public ControlBar(Canvas canvas) {
      super(new Rect(0, 0, 128, 150));
      this.canvas = canvas;
   }

   public void invalidate(int x, int y, int width, int height) {
      this.canvas.repaint(x, y, width, height);
   }
}
