/*
 * Lays out a fixed set of Card children as a hand that is walked with the arrow keys. cardCount,
 * not childCount, decides the layout. With more than nine cards the hand is treated as two lines:
 * indices 0..cardCount-8 and the last seven, cardCount-7..cardCount-1. Up and down jump between
 * the lines, and left and right wrap within each line. Keys that leave the hand go to the parent,
 * upward through exitRow and downward through selectLast.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HandRow extends CardGroup {
   public short scrollStep = 1;
   public int cardCount;
   public boolean scrollable;
   private Card[] cards;

   public HandRow(Rect rect, int count) {
      super(rect);
      this.cards = new Card[count];

      for(int i = 0; i < count; ++i) {
         // Cards get no canvas, so their repaint goes through this group's invalidate.
         this.cards[i] = new Card(null);
         this.addChild(this.cards[i]);
      }

   }

   public Card[] getCards() {
      return this.cards;
   }

   public void paint(Graphics g) {
      // The selected card is painted a second time after all the others, so a raised or outlined
      // card stays on top of its neighbours.
      super.paint(g);
      Widget selected = this.getSelected();
      if (selected != null) {
         selected.paint(g);
      }

   }

   public void notifyKey(int key) {
      if (Widget.KEY_UP == key || Widget.KEY_DOWN == key) {
         if (this.cardCount > 9) {
            if (this.selectedIndex < this.cardCount - 7 && Widget.KEY_DOWN == key) {
               // Example with 13 cards: the step is (13 - 8) / 2 + 4 = 6, so card 0 goes down to 6
               // and card 5 goes to 11.
               this.setSelectedIndex(this.selectedIndex + (this.cardCount - 8) / 2 + 4);
            } else if (this.selectedIndex >= this.cardCount - 7 && Widget.KEY_UP == key) {
               int target = this.selectedIndex - ((this.cardCount - 8) / 2 + 4);
               if (target < 0) {
                  target = 0;
               } else if (target > this.cardCount - 8) {
                  target = this.cardCount - 8;
               }

               this.setSelectedIndex(target);
            } else if (this.selectedIndex < this.cardCount - 7 && Widget.KEY_UP == key) {
               this.exitRow();
            } else if (this.selectedIndex >= this.cardCount - 7 && Widget.KEY_DOWN == key) {
               this.parent.selectLast();
            }
         } else if (Widget.KEY_UP == key) {
            this.exitRow();
         } else {
            this.parent.selectLast();
         }
      }

      if (Widget.KEY_LEFT == key || Widget.KEY_RIGHT == key) {
         if (this.cardCount > 9) {
            if (this.selectedIndex == 0 && Widget.KEY_LEFT == key) {
               this.setSelectedIndex(this.cardCount - 8);
               return;
            }

            if (this.selectedIndex == this.cardCount - 8 && Widget.KEY_RIGHT == key) {
               this.selectFirst();
               return;
            }

            if (this.selectedIndex == this.cardCount - 7 && Widget.KEY_LEFT == key) {
               this.setSelectedIndex(this.cardCount - 1);
               return;
            }

            if (this.selectedIndex == this.cardCount - 1 && Widget.KEY_RIGHT == key) {
               this.setSelectedIndex(this.cardCount - 7);
               return;
            }
         }

         super.notifyKey(key);
      } else {
         // Up and down also reach super.notifyKey. With the flags from initDefaults, that call
         // only notifies the listener.
         super.notifyKey(key);
      }

   }

   private void exitRow() {
      // Needs the parent's second child to be a CardGroup with at least three children. The
      // parent's selection moves first, which deactivates this row through setSelectedIndex, and
      // only then is -23 passed to handleKey.
      boolean anyEnabled = ((CardGroup)this.parent.getChild(1)).getChild(1).isEnabled() || ((CardGroup)this.parent.getChild(1)).getChild(2).isEnabled();
      boolean anySelectable = ((CardGroup)this.parent.getChild(1)).getChild(1).isSelectable() || ((CardGroup)this.parent.getChild(1)).getChild(2).isSelectable();
      if (anyEnabled && anySelectable) {
         this.parent.selectNext();
      } else {
         this.parent.selectLast();
      }

      this.handleKey(-23);
   }
}
