/*
 * Represents one playing card as a focusable widget that draws its face, or the back, from a
 * shared sprite sheet and can be lifted a few pixels. A card value of 0..53, or -2 for the back,
 * is turned by getImageIndex into a sheet slot and by getRank and getSuit into rank and suit. The
 * static loadImages sets up one card-sized offscreen image for all cards. drawFace copies the
 * chosen slot of the sheet into that image and then draws it on screen. setRaised moves the
 * bounds, repaints and tells the listener, and handleKey toggles it on the select key.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Card extends Widget {
   /**
    * Holds imageIndex while drawFace swaps in the back slot 46, so the card's own slot can be put
    * back afterwards.
    */
   private int savedImage;
   public boolean raised;
   public int rank;
   public int suit;
   public int cardIndex;
   private int imageIndex;
   private int raiseOffset;
   private boolean wasRaised;
   public boolean showBack;
   private Canvas canvas;
   private static Image sheetImage = null;
   /**
    * One card-sized scratch image shared by every Card. Each drawFace overwrites it, so it only
    * ever holds the card drawn last.
    */
   private static Image cardImage = null;
   private static Graphics cardGraphics = null;
   public int outlineColor = 255;
   public int shadowColor = 16777215;
   /**
    * Set once by loadImages. repaint and the raised width use these rather than the bounds.
    */
   private static int cardWidth;
   private static int cardHeight;
   private boolean animating = false;

   public Card(Canvas canvas) {
      // Every construction calls loadImages, but the setup only runs while the shared images are
      // missing, and the return value is not checked here. A null canvas makes repaint go through
      // the parent instead.
      loadImages("/cards.png", CardGameCanvas.cardWidth, CardGameCanvas.cardHeight);
      super.focusable = true;
      this.raiseOffset = 6;
      this.canvas = canvas;
   }

   public static boolean loadImages(String path, int width, int height) {
      // Once set up, later calls return true at once and keep the size given first.
      if (null == sheetImage || null == cardGraphics) {
         try {
            cardWidth = width;
            cardHeight = height;
            // The sheet is taken from CardGameCanvas.cardSheet.
            sheetImage = CardGameCanvas.cardSheet;
            cardImage = Image.createImage(width, height);
            cardGraphics = cardImage.getGraphics();
            cardGraphics.setColor(6734963);
            cardGraphics.fillRect(0, 0, cardWidth, cardHeight);
         } catch (Exception e) {
            // On any failure all three statics are reset, so the next call tries again, and false
            // is returned.
            sheetImage = null;
            cardImage = null;
            cardGraphics = null;
            return false;
         }
      }

      return true;
   }

   public void setCard(int index, Rect rect, boolean visible) {
      super.bounds.setBounds(rect.x, rect.y, rect.width, rect.height);
      // The visible argument becomes the enabled flag, which gates painting, repainting and key
      // handling.
      super.enabled = visible;
      this.cardIndex = index;
      this.imageIndex = getImageIndex(index);
      this.rank = getRank(index);
      this.suit = getSuit(index);
   }

   public void setValue(int index) {
      if (-2 == index) {
         this.cardIndex = -2;
      } else {
         this.cardIndex = index;
      }

      this.imageIndex = getImageIndex(this.cardIndex);
      this.rank = getRank(this.cardIndex);
      this.suit = getSuit(this.cardIndex);
   }

   public int getValue() {
      return this.cardIndex;
   }

   public void setRaised(boolean up) {
      if (this.raised == up) {
         return;
      }

      // While animating only the flag changes; the bounds are not moved. Example: raiseOffset 6 and
      // y 100 become y 94 when raised and back to 100 when lowered.
      if (this.animating) {
         this.raised = up;
      } else {
         int x = super.bounds.x;
         int y = super.bounds.y;
         int width = super.bounds.width;
         int height = super.bounds.height;
         this.wasRaised = this.raised;
         // A raised card sits raiseOffset pixels above its resting place
         int newY;
         if (this.raised) {
            newY = y + this.raiseOffset;
            this.raised = false;
         } else {
            newY = y - this.raiseOffset;
            width = cardWidth;
            this.raised = true;
         }

         super.bounds.setBounds(x, newY, width, height);
      }

      if (super.enabled) {
         this.repaint();
      }

      if (this.listener != null) {
         this.listener.onEvent(this, up ? 2001 : 2002);
      }

   }

   public boolean isRaised() {
      return this.raised;
   }

   public int getRaiseOffset() {
      return this.raiseOffset;
   }

   public void paint(Graphics g) {
      // The focus ring is two rounded rectangles, one just inside the bounds and one a pixel
      // outside. Example: height 40 gives arc 8.
      if (super.enabled) {
         this.drawFace(g);
         if (this.isFocused()) {
            int arc = super.bounds.height / 5;
            g.setColor(this.outlineColor);
            g.drawRoundRect(super.bounds.x, super.bounds.y, super.bounds.width - 1, super.bounds.height - 1, arc, arc);
            g.setColor(this.shadowColor);
            g.drawRoundRect(super.bounds.x - 1, super.bounds.y - 1, super.bounds.width + 1, super.bounds.height + 1, arc, arc);
         }

      }
   }

   /**
    * Returns 0 when drawn and -1 for a slot outside columns 1..14 or rows 1..4. paint ignores the
    * result.
    */
   private int drawFace(Graphics g) {
      if (this.showBack) {
         this.savedImage = this.imageIndex;
         this.imageIndex = 46;
      }

      // The sprite sheet has one row of 16 slots per suit
      int column = this.imageIndex % 16;
      if (column >= 1 && column <= 14) {
         // For non-negative slots this equals imageIndex / 16 + 1, so rows count from 1. Example:
         // slot 34 gives column 2, row 3, so the sheet is drawn at (-cardWidth, -2 * cardHeight)
         // and that card lands at the scratch image's origin.
         int row = (this.imageIndex + 16) / 16;
         if (row >= 1 && row <= 4) {
            int offsetX = -cardWidth * (column - 1);
            int offsetY = -cardHeight * (row - 1);
            cardGraphics.fillRect(0, 0, 0, 0);
            cardGraphics.drawImage(sheetImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
            // Only the card-sized scratch image reaches the screen, never the whole sheet.
            g.drawImage(cardImage, super.bounds.x, super.bounds.y, Graphics.TOP | Graphics.LEFT);
            if (this.showBack) {
               this.imageIndex = this.savedImage;
            }

            return 0;
         } else {
            return -1;
         }
      } else {
         return -1;
      }
   }

   private int getImageIndex(int index) {
      // The card back (-2) and the two jokers (52, 53) have fixed slots
      if (index == -2) {
         return 46;
      } else {
         index %= 54;
         if (index >= 52) {
            if (53 == index) {
               return 14;
            }

            if (52 == index) {
               return 30;
            }
         }

         // Suits 0, 1, 2 and 3 map to sheet rows 2, 3, 1 and 0.
         int suitRow = index / 13;
         if (0 == suitRow) {
            suitRow = 2;
         } else if (1 == suitRow) {
            suitRow = 3;
         } else if (2 == suitRow) {
            suitRow = 1;
         } else if (3 == suitRow) {
            suitRow = 0;
         }

         // Ranks 0..11 go to columns 2..13, and rank 12 wraps to column 1. Example: value 27 is
         // suit 2, rank 1, which gives row 1, column 3, slot 19.
         index %= 13;
         index += 2;
         if (index > 13) {
            index -= 13;
         }

         return suitRow * 16 + index;
      }
   }

   public static int getRank(int index) {
      // Values 52 and 53 return themselves as the rank. Other values give value % 13 after
      // reducing by 54, so 81 acts like 27 and gives rank 1.
      index %= 54;
      return index >= 52 ? index : index % 13;
   }

   public static int getSuit(int index) {
      // Jokers return their own value as the suit. Other values give value / 13, so 27 gives suit
      // 2.
      index %= 54;
      return index >= 52 ? index : index / 13;
   }

   public boolean handleKey(int key) {
      // Only -20 (KEY_SELECT) on a card that is shown is consumed. It raises or lowers the card.
      if (key == Widget.KEY_SELECT && super.enabled) {
         this.setRaised(!this.raised);
         return true;
      } else {
         return false;
      }
   }

   public void repaint() {
      if (super.enabled) {
         if (this.canvas != null) {
            // Padded by 2 pixels and by raiseOffset so the raised and resting positions are both
            // refreshed. Example: y 94 raised, offset 6, height 40 repaints 92..142, covering the
            // resting bottom at 140.
            this.canvas.repaint(super.bounds.x - 2, this.raised ? super.bounds.y - 2 : super.bounds.y - 2 - this.raiseOffset, cardWidth + 4, cardHeight + this.raiseOffset + 4);
         } else if (this.parent != null) {
            this.parent.invalidate(super.bounds.x - 2, this.raised ? super.bounds.y - 2 : super.bounds.y - 2 - this.raiseOffset, cardWidth + 4, cardHeight + this.raiseOffset + 4);
         }

      }
   }
}
