/*
 * A dialog canvas that remembers the screen it covers, wraps its text and draws as many lines as
 * fit between the title and the soft-key buttons. Keys are read on release; up and down move the
 * first line shown, and the soft keys or select call answer. With no handler the dialog puts the
 * covered screen back; with a handler the dialog stays current and the handler decides what shows
 * next.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A dialog canvas: title, wrapped text that scrolls with up and down, and soft-key labels. The
 * answer goes to the handler's onDialogResult(result, type); without a handler the dialog returns to
 * the screen it covered.
 */
public class AlertBox extends Canvas {
   public static final int RESULT_YES = 30;
   public static final int RESULT_OK = 31;
   public static final int RESULT_NO = 32;
   public static Image topImage;
   public static Image bottomImage;
   private String title;
   private Vector lines;
   private int scroll;
   private ExitHandler handler;
   private int type;
   private String leftLabel;
   private String rightLabel;
   private Displayable previous;
   private int pressedKey;

   public AlertBox() {
      Config.setup(this, true);
   }

   public void show(String title, String text, ExitHandler handler) {
      this.show(title, text, handler, 1, "确定", 1);
   }

   /**
    * A notice with one button labelled label, or with buttons 2 a yes/no question.
    */
   public void show(String title, String text, ExitHandler handler, int type, String label, int buttons) {
      this.title = title;
      // Wrapped to 120 pixels, which leaves a 4-pixel margin on each side of the 128-pixel screen.
      this.lines = GameUi.wrap(text, 120);
      this.handler = handler;
      this.type = type;
      this.leftLabel = label;
      this.rightLabel = buttons > 1 ? "否" : null;
      this.previous = GameUi.app.display.getCurrent();
      // When the progress box is showing, the dialog later returns to the screen under it rather
      // than to the progress box.
      if (this.previous == GameUi.progressBox) {
         this.previous = GameUi.progressBox.previous;
      }
      GameUi.app.display.setCurrent(this);
      this.repaint();
   }

   public void showNotice(String title, String text) {
      this.show(title, text, null, 1, "确定", 1);
   }

   public void showNotice(String title, String text, ExitHandler handler, int type) {
      this.show(title, text, handler, type, "确定", 1);
   }

   public void ask(String title, String text, ExitHandler handler, int type) {
      this.show(title, text, handler, type, "是", 2);
   }

   protected void paint(Graphics g) {
      g.setColor(0xffffff);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      int top = 0;
      if (topImage != null) {
         g.drawImage(topImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         top = topImage.getHeight();
      }
      g.setFont(Config.font);
      g.setColor(0x000000);
      g.drawString(this.title, 64, 1, Graphics.TOP | Graphics.HCENTER);
      // Text must end above the button row; with a 12-pixel font this limit is 150 - 12 - 2 = 136.
      int bottom = 150 - Config.fontHeight - 2;
      if (bottomImage != null) {
         g.drawImage(bottomImage, 0, 150 - bottomImage.getHeight(), Graphics.TOP | Graphics.LEFT);
         bottom = Math.min(bottom, 150 - bottomImage.getHeight());
      }
      // Text starts below the title row or the top image, whichever is lower, plus a 2-pixel gap.
      int y = Math.max(top, Config.fontHeight + 2) + 2;
      for (int i = this.scroll; i < this.lines.size() && y + Config.fontHeight <= bottom; i++) {
         g.drawString((String) this.lines.elementAt(i), 4, y, Graphics.TOP | Graphics.LEFT);
         y += Config.fontHeight;
      }
      // Each button is 42 pixels wide (127 / 3); the right one starts at x = 84.
      GameUi.drawButton(g, this.leftLabel, 2, 150 - Config.fontHeight - 1, 127 / 3, Config.fontHeight);
      if (this.rightLabel != null) {
         GameUi.drawButton(g, this.rightLabel, 127 / 3 * 2, 150 - Config.fontHeight - 1, 127 / 3, Config.fontHeight);
      }
   }

   protected void keyPressed(int keyCode) {
      this.pressedKey = GameUi.mapKey(keyCode);
   }

   /**
    * Keys act when released, and only those pressed on the dialog.
    */
   protected void keyReleased(int keyCode) {
      int key = GameUi.mapKey(keyCode);
      if (key != this.pressedKey) {
         return;
      }
      // Cleared so a later release without a fresh press on this dialog does nothing.
      this.pressedKey = 0;
      if (key == Widget.KEY_UP && this.scroll > 0) {
         --this.scroll;
      } else if (key == Widget.KEY_DOWN && this.scroll < this.lines.size() - 1) {
         ++this.scroll;
      } else if (key == -21 || key == Widget.KEY_SELECT || key == Canvas.KEY_NUM5) {
         this.answer(this.rightLabel == null ? RESULT_OK : RESULT_YES);
      } else if (key == -22 && this.rightLabel != null) {
         this.answer(RESULT_NO);
      }
      this.repaint();
   }

   private void answer(int result) {
      if (this.handler == null) {
         GameUi.app.display.setCurrent(this.previous);
      } else {
         this.handler.onDialogResult(result, this.type);
      }
   }
}
