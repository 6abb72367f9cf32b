/*
 * Base for every widget of the card table, carrying bounds, visibility, enabled and focus flags, a
 * listener and a link to the parent group. Focus and activation depend on the parent CardGroup:
 * isFocused asks whether the parent has this widget selected, and setActive updates the parent's
 * flags before telling the listener. repaint sends the bounds up through the parent's invalidate.
 * Subclasses supply paint and may override handleKey.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
   public boolean visible = true;
   public boolean enabled = true;
   public boolean focusable = true;
   public boolean attached = false;
   /**
    * The key codes are static but not final, so any code can reassign them for all widgets.
    */
   public static int KEY_UP = -1;
   public static int KEY_DOWN = -6;
   public static int KEY_LEFT = -2;
   public static int KEY_RIGHT = -5;
   public static int KEY_SELECT = -20;
   public GameListener listener;
   public String label;
   public boolean dirty = false;
   /**
    * Never null, because both constructors create it and setBounds copies values into it rather
    * than replacing it.
    */
   public Rect bounds;
   public CardGroup parent;
   public int flags;
   private boolean tracking = false;
   public int command;
   public int altKey;

   public Widget() {
      this.initBounds();
   }

   public Widget(Rect rect) {
      this.initBounds();
      this.bounds.setBounds(rect.x, rect.y, rect.width, rect.height);
   }

   public void setListener(GameListener listener) {
      this.listener = listener;
   }

   public void setBounds(int x, int y, int width, int height) {
      this.bounds.setBounds(x, y, width, height);
   }

   public void setBounds(Rect rect) {
      this.bounds.setBounds(rect.x, rect.y, rect.width, rect.height);
   }

   public int getX() {
      return this.bounds.x;
   }

   public int getY() {
      return this.bounds.y;
   }

   public int getHeight() {
      return this.bounds.height;
   }

   public void setPosition(int x, int y) {
      this.bounds.x = x;
      this.bounds.y = y;
   }

   private void initBounds() {
      this.bounds = new Rect(0, 0, 0, 0);
   }

   public boolean isFocused() {
      return this.parent != null && this.parent.getSelected() == this;
   }

   public void requestFocus() {
      // Asks the ancestors first so the whole chain is selected. The parent then selects this
      // widget only if it is selectable.
      if (this.parent != null) {
         this.parent.requestFocus();
         if (this.isSelectable()) {
            this.parent.focusChild(this);
         }
      }

   }

   public boolean isSelectable() {
      // All three flags must be true. & evaluates every operand but gives the same result as &&.
      return this.visible & this.enabled & this.focusable;
   }

   public void setActive(boolean active) {
      // Activating marks the parent as entered, clearing its enabled2 and setting busy and active,
      // and marks the grandparent inactive. Deactivating leaves the parents untouched. The
      // listener hears both.
      if (this.parent != null && active) {
         this.parent.enabled2 = false;
         ((CardGroup) this.parent).busy = true;
         this.parent.active = true;
         if (this.parent.parent != null) {
            this.parent.parent.active = false;
         }
      }

      if (this.listener != null) {
         this.listener.onActiveChanged(this, active);
      }

   }

   public void onFocusGained() {
      this.repaint();
   }

   public void onFocusLost() {
      this.repaint();
   }

   public void repaint() {
      if (this.parent != null && this.enabled) {
         this.parent.invalidate(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
      }

   }

   public abstract void paint(Graphics g);

   public void paintOverlay(Graphics g) {
   }

   public boolean handleKey(int key) {
      // Always returns false, so a CardGroup still treats the key as unconsumed. The select key
      // and KEY_NUM5 send 1001, and -23 sends 1002.
      if (KEY_SELECT != key && key != Canvas.KEY_NUM5) {
         if (-23 == key && this.listener != null) {
            this.listener.onEvent(this, 1002);
         }
      } else if (this.listener != null) {
         this.listener.onEvent(this, 1001);
      }

      return false;
   }

   public final void setCommand(int command) {
      this.command = command;
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   public final void setFocusable(boolean focusable) {
      this.focusable = focusable;
   }

   public final boolean isFocusable() {
      return this.focusable;
   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }

   public final int swapFlags(int flags) {
      // Returns the old flags so a caller can restore them later.
      int previous = this.flags;
      this.flags = flags;
      return previous;
   }
}
