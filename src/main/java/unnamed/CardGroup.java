/*
 * Holds an ordered, growable list of child widgets, tracks which one is selected, and routes keys
 * into it. Every selection change goes through setSelectedIndex, which deactivates and unfocuses
 * the old child before activating and focusing the new one. handleKey lets a select key enter a
 * group that its parent has selected, and lets -23 or altKey leave it while remembering the last
 * child. Other keys go to the selected child first; if that child does not consume them and the
 * group is active, notifyKey moves the selection and informs the listener. Repaint requests climb
 * from parent to parent through invalidate.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CardGroup extends Widget {
   /**
    * Only an expanded group counts as focused. A collapsed group is entered by setActive, and
    * leaving it moves the parent's selection on.
    */
   public boolean expanded;
   public Widget[] children;
   public int childCount;
   /**
    * -1 means nothing is selected. Otherwise it stays below childCount, and insertChild and
    * removeChildAt keep it in step.
    */
   public int selectedIndex;
   public boolean active;
   public boolean enabled2 = true;
   /**
    * Child to reselect on the next entry. It starts at 0.
    */
   public int lastIndex;
   /**
    * When set, the leave keys are swallowed and the group cannot be left.
    */
   public boolean modal;
   /**
    * Entering needs this false, and leaving needs it true.
    */
   public boolean busy = false;
   private boolean interactive;

   public CardGroup() {
      this.initDefaults();
   }

   public CardGroup(Rect rect) {
      super(rect);
      this.initDefaults();
   }

   private void initDefaults() {
      this.dirty = true;
      this.selectedIndex = -1;
      // Starts with room for 20 children and nothing selected. Flag bit 65536 makes KEY_LEFT and
      // KEY_RIGHT move the selection.
      this.children = new Widget[20];
      this.childCount = 0;
      this.active = false;
      this.expanded = true;
      this.enabled2 = true;
      this.command = 0;
      this.altKey = 0;
      this.interactive = true;
      this.flags |= 65536;
   }

   public void setListener(GameListener listener) {
      this.listener = listener;

      for(int i = 0; i < this.childCount; ++i) {
         // Children with attached set keep their own listener.
         if (!this.children[i].attached) {
            this.children[i].setListener(listener);
         }
      }

   }

   public boolean isFocused() {
      return this.parent != null && this.parent.getSelected() == this && this.expanded;
   }

   public void setActive(boolean activate) {
      // Activating a collapsed group enters it by sending -20 through handleKey. Deactivating
      // drops the selection and both entry flags. Widget.setActive then updates the parent and
      // tells the listener.
      if (activate) {
         if (!this.expanded) {
            this.handleKey(-20);
         }
      } else {
         this.clearSelection();
         this.busy = false;
         this.active = false;
      }

      super.setActive(activate);
      this.enabled2 = activate;
   }

   public boolean handleKey(int key) {
      if (!this.interactive || !super.enabled) {
         // A disabled or non-interactive group swallows every key, so nothing below it reacts.
         return true;
      }

      // 53 is Canvas.KEY_NUM5.
      if (key == -20 || key == super.command || key == 53) {
         // Enter the group and select the last used (or first selectable) child
         if (this.parent != null && this.parent.getSelected() == this && !this.active && !this.busy) {
            this.enabled2 = false;
            this.parent.enabled2 = false;
            this.parent.active = false;
            this.setActive(false);
            // Entered after setActive(false), which clears active, so a group with no selectable
            // child still takes its keys and can be left.
            this.active = true;
            // lastIndex is checked against childCount because children may have been removed since
            // it was stored.
            if (this.lastIndex < this.childCount && this.children[this.lastIndex].isSelectable()) {
               this.setSelectedIndex(this.lastIndex);
            } else {
               for(int i = 0; i < this.childCount; ++i) {
                  if (this.children[i].isSelectable()) {
                     this.setSelectedIndex(i);
                     break;
                  }
               }
            }

            this.busy = true;
            this.repaint();
            return true;
         }

         // Select keys that do not enter the group are passed on as -20, so children see a single
         // select code. Leave keys are likewise passed on as -23.
         key = -20;
      } else if (key == -23 || key == super.altKey) {
         if (this.modal) {
            return true;
         }

         // Leave the group and remember the selected child
         if (this.parent != null && this.parent.getSelected() == this && this.active && this.busy) {
            // With no child selected, the previous lastIndex is kept.
            if (this.selectedIndex != -1) {
               this.lastIndex = this.selectedIndex;
            }

            this.active = false;
            this.enabled2 = true;
            this.parent.active = true;
            this.parent.enabled2 = true;
            this.clearSelection();
            this.busy = false;
            if (!this.expanded) {
               this.parent.selectNext();
            } else {
               // setActive(true) also runs Widget.setActive, which then marks the parent busy and
               // active and clears its enabled2.
               this.setActive(true);
            }

            this.repaint();
            return true;
         }

         key = -23;
      }

      // A child that consumes the key ends handling. Otherwise an active group handles the key
      // itself, and an inactive one returns false so its parent can.
      if (this.selectedIndex >= 0 && this.children[this.selectedIndex].handleKey(key)) {
         return true;
      } else {
         if (this.active) {
            this.notifyKey(key);
            return true;
         } else {
            return false;
         }
      }
   }

   public boolean onKey(int key) {
      return this.handleKey(key);
   }

   public void notifyKey(int key) {
      // With bit 65536, KEY_LEFT moves back and KEY_RIGHT moves forward. With bit 131072, KEY_UP
      // and KEY_DOWN do. The listener receives every key either way.
      if (key == Widget.KEY_UP && (super.flags & 131072) > 0 || key == Widget.KEY_LEFT && (super.flags & 65536) > 0) {
         this.selectPrevious();
      } else if (key == Widget.KEY_DOWN && (super.flags & 131072) > 0 || key == Widget.KEY_RIGHT && (super.flags & 65536) > 0) {
         this.selectNext();
      }

      if (this.listener != null) {
         this.listener.onEvent(this, key);
      }

   }

   public synchronized void addChild(Widget child) {
      this.insertChild(child, this.childCount);
   }

   public synchronized void removeChild(Widget child) {
      // A widget that belongs to another group is ignored.
      if (child.parent == this) {
         for(int i = this.childCount - 1; i >= 0; --i) {
            if (this.children[i] == child) {
               this.removeChildAt(i);
               return;
            }
         }

      }
   }

   public synchronized void insertChild(Widget child, int index) {
      // The child is first taken out of any current parent, which shifts indices here if it
      // already lived in this group. The index is then clamped into 0..childCount.
      if (child.parent != null) {
         child.parent.removeChild(child);
      }

      if (index > this.childCount) {
         index = this.childCount;
      }

      if (index < 0) {
         index = 0;
      }

      Widget[] old = this.children;
      // A full array is replaced by one 10 slots larger. Only the part before index is copied
      // here; the shift below copies the rest.
      if (this.childCount == this.children.length) {
         this.children = new Widget[this.childCount + 10];
         if (index > 0) {
            System.arraycopy(old, 0, this.children, 0, index);
         }
      }

      if (index < this.childCount) {
         // Shifts the tail right by one. When the array was not replaced, old and children are the
         // same array, and System.arraycopy handles the overlap. A selection at or after index
         // moves with its child: selected 3 with an insert at 2 becomes 4.
         System.arraycopy(old, index, this.children, index + 1, this.childCount - index);
         if (this.selectedIndex >= 0 && this.selectedIndex >= index) {
            ++this.selectedIndex;
         }
      }

      this.children[index] = child;
      this.children[index].parent = this;
      ++this.childCount;
      if (this.listener != null) {
         this.children[index].setListener(this.listener);
      }

      this.repaint();
   }

   public synchronized void removeChildAt(int index) throws IndexOutOfBoundsException {
      // Throws IndexOutOfBoundsException outside 0..childCount-1. Removing the selected child
      // clears the selection and calls only onFocusLost, not setActive(false). A selection after
      // the removed child shifts down by one.
      if (index >= 0 && index < this.childCount) {
         Widget removed = this.children[index];
         removed.parent = null;
         if (index < this.childCount - 1) {
            System.arraycopy(this.children, index + 1, this.children, index, this.childCount - index - 1);
         }

         if (this.selectedIndex == index) {
            removed.onFocusLost();
            this.selectedIndex = -1;
         } else if (this.selectedIndex > index) {
            --this.selectedIndex;
         }

         --this.childCount;
         // Clears the freed slot so no reference stays behind past childCount.
         this.children[this.childCount] = null;
         this.repaint();
      } else {
         throw new IndexOutOfBoundsException();
      }
   }

   public void clearSelection() {
      // Only a selected index within range is deactivated and unfocused. The index is reset to -1
      // either way.
      if (this.selectedIndex >= 0 && this.selectedIndex < this.childCount) {
         this.children[this.selectedIndex].setActive(false);
         this.children[this.selectedIndex].onFocusLost();
      }

      this.selectedIndex = -1;
   }

   public void selectNext() {
      if (0 != this.childCount) {
         // From the last child this wraps around inside selectForward: with 5 children and 4
         // selected, the start is 5 % 5 = 0. With nothing selected, the start is 0.
         this.selectForward(this.selectedIndex + 1);
      }
   }

   public void selectPrevious() {
      if (0 != this.childCount) {
         if (this.selectedIndex >= 0) {
            // From child 0 the start is -1, which selectBackward wraps to the last child.
            this.selectBackward(this.selectedIndex - 1);
         } else {
            this.selectForward(0);
         }
      }
   }

   public void selectFirst() {
      if (0 != this.childCount) {
         this.selectForward(0);
      }
   }

   public void selectLast() {
      if (0 != this.childCount) {
         this.selectBackward(this.childCount - 1);
      }
   }

   public void selectForward(int index) {
      // Needs childCount above zero, which the public select methods check. Walks forward with
      // wraparound from index and stops after one full lap. If no child is selectable, the
      // selection is left unchanged.
      int current = index % this.childCount;

      do {
         if (this.children[current].isSelectable()) {
            this.setSelectedIndex(current);
            return;
         }

         current = (current + 1) % this.childCount;
      } while(current != index % this.childCount);

   }

   public void selectBackward(int index) {
      // Adding childCount before the modulo turns -1 into the last index.
      int current = (index + this.childCount) % this.childCount;

      do {
         if (this.children[current].isSelectable()) {
            this.setSelectedIndex(current);
            return;
         }

         current = (current + this.childCount - 1) % this.childCount;
      } while(current != (index + this.childCount) % this.childCount);

   }

   public synchronized Widget getSelected() {
      return this.selectedIndex < 0 ? null : this.children[this.selectedIndex];
   }

   public synchronized void focusChild(Widget child) {
      // First makes this group the selection of its parent, recursively up the tree, so the whole
      // chain ends up focused. A widget that is not a child leaves this group's selection
      // unchanged.
      if (this.parent != null && this.parent.getSelected() != this) {
         this.parent.focusChild(this);
      }

      for(int i = this.childCount - 1; i >= 0; --i) {
         if (child == this.children[i]) {
            this.setSelectedIndex(i);
            break;
         }
      }

   }

   public synchronized void setSelectedIndex(int index) throws IndexOutOfBoundsException {
      // Reselecting the current index does nothing. An index outside the children throws
      // IndexOutOfBoundsException.
      if (index >= 0 && index < this.childCount) {
         if (index != this.selectedIndex) {
            if (this.selectedIndex >= 0) {
               this.children[this.selectedIndex].setActive(false);
               this.children[this.selectedIndex].onFocusLost();
            }

            this.selectedIndex = index;
            this.children[index].setActive(true);
            this.children[index].onFocusGained();
         }

      } else {
         throw new IndexOutOfBoundsException();
      }
   }

   public void invalidate(int x, int y, int width, int height) {
      // Passes the dirty rectangle up. A disabled group drops it, and a group with no parent does
      // nothing with it.
      if (this.parent != null && super.enabled) {
         this.parent.invalidate(x, y, width, height);
      }

   }

   public void paint(Graphics g) {
      if (super.enabled) {
         this.paintChildren(g);
      }
   }

   public void paintChildren(Graphics g) {
      // All children paint before any overlay, so overlays sit on top of every sibling. Any
      // Throwable is printed and stops painting the remaining children for this frame.
      try {
         for(int i = 0; i < this.childCount; ++i) {
            this.children[i].paint(g);
         }

         for(int i = 0; i < this.childCount; ++i) {
            this.children[i].paintOverlay(g);
         }
      } catch (Throwable t) {
         t.printStackTrace();
      }

   }

   public final int getSelectedIndex() {
      return this.selectedIndex;
   }

   public final Widget getChild(int index) {
      // There is no check against childCount, and slots past it are null.
      return this.children[index];
   }
}
