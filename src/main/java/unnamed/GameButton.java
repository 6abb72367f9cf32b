/*
 * Draws the focused image while the button has focus and one was given, otherwise the normal
 * image, at the top-left corner of its bounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A widget drawn as one image, another one while it has the focus. A disabled button is not drawn.
 */
public class GameButton extends Widget {
   private Image normalImage;
   private Image focusedImage;

   public GameButton() {
   }

   public GameButton(Rect rect) {
      super(rect);
   }

   public void setImages(Image normal, Image focused, Image pressed, Image disabled) {
      this.normalImage = normal;
      this.focusedImage = focused;
   }

   public void paint(Graphics g) {
      Image image = this.isFocused() && this.focusedImage != null ? this.focusedImage : this.normalImage;
      if (this.enabled && image != null) {
         g.drawImage(image, this.bounds.x, this.bounds.y, Graphics.TOP | Graphics.LEFT);
      }
   }
}
