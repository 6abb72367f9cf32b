/*
 * Static state and helpers the screens share: the MIDlet and session, a second connection for
 * invites, one progress box reused by every screen, and drawing routines laid out for a 128×150
 * screen with the small font. Image packs are read from a stream as an int count followed by an
 * int length and PNG bytes per image, and the split helpers cut strips and grids out of one image.
 * wrap is the line breaker that dialogs and tip boxes rely on.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import room.GLWorld;

/**
 * What the screens share: the MIDlet, the session, the invite channel, the progress box, dialogs,
 * sounds, drawing and the image packs (a count, then length and PNG bytes for each image).
 */
public class GameUi {
   public static GLWorld app;
   public static GameSession session;
   /**
    * Created on the first openChannel and kept; each later call reopens it if it was closed.
    */
   public static Connection channel;
   public static ProgressBox progressBox = new ProgressBox();
   /**
    * Top-left corner of the close button last drawn by drawTip.
    */
   public static int[] hitPos = new int[2];
   public static Image titleImage;
   public static Image cursorImage;
   public static Image markImage;
   public static Image borderImage;

   public static boolean openChannel() {
      if (channel == null) {
         channel = new Connection();
      }
      // No packet is passed, so this only opens the connection; false when the socket cannot be
      // opened.
      return channel.connect(null, false);
   }

   public static void showProgress(String text) {
      progressBox.show(text);
   }

   /**
    * Shows the progress box and runs the listener's task 999 (the contest list).
    */
   public static void showWait(String text, TaskListener listener) {
      showProgress(text);
      // The task runs on its own thread, so the progress box can paint while it works.
      new ActionThread(listener, 999, null).start();
   }

   public static void showMessage(String title, String text) {
      // Each message gets a new AlertBox with no handler, which returns to the screen it covered
      // when dismissed.
      new AlertBox().showNotice(title, text);
   }

   public static void showConfirm(String title, String text, ExitHandler handler, int type) {
      new AlertBox().ask(title, text, handler, type);
   }

   public static void beep(int kind) {
      playSound(kind);
   }

   public static void playSound(int kind) {
      // Plays only when the sound setting is on; kind 0 plays the confirmation sound, any other
      // kind the info sound.
      if (GameSession.soundEffects) {
         (kind == 0 ? AlertType.CONFIRMATION : AlertType.INFO).playSound(app.display);
      }
   }

   /**
    * The device profile sends the handset's own codes (up -1, down -6, left -2, right -5, select
    * -20, soft keys -21 and -22), which the game reads as they are.
    */
   public static int mapKey(int keyCode) {
      return keyCode;
   }

   /**
    * A tip box of the given height in the middle of the screen; hitPos is its 30×16 close area.
    */
   public static void drawTip(Graphics g, String text, int height) {
      // For a 60-pixel tip, top = 45 and the close button sits at (92, 88).
      int top = (150 - height) / 2;
      g.setFont(Config.font);
      g.setColor(0xffffe0);
      g.fillRect(4, top, 120, height);
      g.setColor(0x000000);
      g.drawRect(4, top, 119, height - 1);
      Vector lines = wrap(text, 112);
      // Lines stop while they would still reach the 16-pixel button strip at the bottom of the
      // box.
      for (int i = 0; i < lines.size() && (i + 1) * Config.fontHeight < height - 16; i++) {
         g.drawString((String) lines.elementAt(i), 8, top + 2 + i * Config.fontHeight, Graphics.TOP | Graphics.LEFT);
      }
      hitPos[0] = 124 - 32;
      hitPos[1] = top + height - 17;
      drawButton(g, "确定", hitPos[0], hitPos[1], 30, 16);
   }

   public static void drawButton(Graphics g, String text, int x, int y, int width, int height) {
      g.setFont(Config.font);
      g.setColor(0x3060a0);
      g.fillRoundRect(x, y, width, height, 4, 4);
      g.setColor(0xffffff);
      // The label is centred in the button both across and down.
      g.drawString(text, x + width / 2, y + (height - Config.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
   }

   public static void drawBackground(Graphics g) {
      g.setColor(0xffffff);
      g.fillRect(0, 0, 128, 150);
      if (borderImage != null) {
         // The border image is aligned to the bottom of the screen.
         g.drawImage(borderImage, 0, 150 - borderImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
   }

   public static void drawTitle(Graphics g, String text) {
      if (titleImage != null) {
         g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
      g.setFont(Config.font);
      g.setColor(0x000000);
      // The title is centred in a bar of titleHeight, 3 pixels above and below the font.
      g.drawString(text, 64, (Config.titleHeight - Config.fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
   }

   public static void drawField(Graphics g, String label, String text, int x, int y) {
      g.setFont(Config.font);
      g.setColor(0x000000);
      g.drawString(label + text, x + 2, y, Graphics.TOP | Graphics.LEFT);
      if (cursorImage != null) {
         // The cursor image sits just after the text, marking where input ends.
         g.drawImage(cursorImage, x + 3 + Config.font.stringWidth(label + text), y, Graphics.TOP | Graphics.LEFT);
      }
   }

   public static void drawFrame(Graphics g, int x, int y, int width, int height) {
      g.setColor(0x000000);
      g.drawRect(x, y, width, height);
   }

   /**
    * Draws the width×height part of image that starts at (sourceX, sourceY) at (x, y); reset
    * clears the clip afterwards.
    */
   public static void drawClip(int x, int y, int width, int height, Image image, int sourceX, int sourceY, Graphics g, boolean reset) {
      g.setClip(x, y, width, height);
      // Shifting the draw by the source offset brings (sourceX, sourceY) to (x, y); for sourceX 16
      // the image is drawn at x - 16 and only the clip shows.
      g.drawImage(image, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
      if (reset) {
         // Without reset the clip stays set and limits later drawing on g.
         g.setClip(0, 0, 128, 150);
      }
   }

   /**
    * A seat's name for the user list; an empty seat shows "--", and a long name is cut unless
    * full is asked for.
    */
   public static String formatName(String name, boolean full) {
      if (name == null || name.length() == 0) {
         return "--";
      }
      // For "abcdefghij" this gives "abcdefgh…"; names of eight characters or fewer are unchanged.
      return full || name.length() <= 8 ? name : name.substring(0, 8) + "…";
   }

   /**
    * UTF-8 text of length bytes, ending at the first zero byte.
    */
   public static String toText(byte[] bytes, int offset, int length) {
      int end = offset;
      // Stops at the first zero byte or after length bytes, whichever comes first.
      while (end < offset + length && bytes[end] != 0) {
         end++;
      }
      try {
         return new String(bytes, offset, end - offset, "UTF-8");
      } catch (Exception e) {
         // Falls back to the platform encoding when UTF-8 is not supported.
         return new String(bytes, offset, end - offset);
      }
   }

   public static Image loadImage(InputStream stream, int index) {
      return loadImages(stream)[index];
   }

   public static Image[] loadImages(InputStream stream) {
      try {
         DataInputStream in = new DataInputStream(stream);
         Image[] images = new Image[in.readInt()];
         for (int i = 0; i < images.length; i++) {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            images[i] = Image.createImage(bytes, 0, bytes.length);
         }
         in.close();
         return images;
      } catch (Exception e) {
         // A short stream or an image that fails to decode makes the whole pack null, not just
         // that image.
         return null;
      }
   }

   /**
    * count frames of width×height side by side, from the row at y.
    */
   public static Image[] splitStrip(Image image, int width, int height, int count, int y) {
      Image[] frames = new Image[count];
      for (int i = 0; i < count; i++) {
         // Transform 0 keeps each frame unrotated; frame i starts at x = i * width.
         frames[i] = Image.createImage(image, i * width, y, width, height, 0);
      }
      return frames;
   }

   /**
    * A grid of columns×rows cells, indexed [column][row].
    */
   public static Image[][] splitImage(Image image, int width, int height, int columns, int rows) {
      Image[][] cells = new Image[columns][rows];
      for (int i = 0; i < columns; i++) {
         for (int j = 0; j < rows; j++) {
            // Cell [2][1] comes from (2 * width, height).
            cells[i][j] = Image.createImage(image, i * width, j * height, width, height, 0);
         }
      }
      return cells;
   }

   /**
    * count frames side by side, each in states versions: [i][0] the frame, [i][1] and on the
    * frame with overlay drawn over it.
    */
   public static Image[][] splitFrames(Image image, int width, int height, int count, int states, Image overlay) {
      Image[][] frames = new Image[count][states];
      for (int i = 0; i < count; i++) {
         frames[i][0] = Image.createImage(image, i * width, 0, width, height, 0);
         // Every state from 1 on gets the same composite, since the same overlay is drawn each
         // time.
         for (int j = 1; j < states; j++) {
            Image frame = Image.createImage(width, height);
            Graphics g = frame.getGraphics();
            g.drawImage(frames[i][0], 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(overlay, 0, 0, Graphics.TOP | Graphics.LEFT);
            frames[i][j] = frame;
         }
      }
      return frames;
   }

   /**
    * Breaks text into lines no wider than width at the line breaks and wherever a line is full.
    */
   public static Vector wrap(String text, int width) {
      Vector lines = new Vector();
      int start = 0;
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         if (c == '\n') {
            lines.addElement(text.substring(start, i));
            start = i + 1;
         } else if (Config.font.substringWidth(text, start, i - start + 1) > width) {
            lines.addElement(text.substring(start, i));
            start = i;
         }
      }
      // The rest is always added, so empty text gives one empty line and a trailing newline gives
      // an empty last line.
      lines.addElement(text.substring(start));
      return lines;
   }

   /**
    * The progress box: drawn by a canvas that shows it, or shown as its own screen until the next
    * screen replaces it.
    */
   public static class ProgressBox extends Canvas {
      public Displayable previous;
      private String text;
      private boolean visible;

      public ProgressBox() {
         Config.setup(this, true);
      }

      public void show(String text) {
         this.text = text;
         this.visible = true;
         Displayable current = app.display.getCurrent();
         // A repeated show keeps previous as the screen first covered, never the box itself.
         if (current != this) {
            this.previous = current;
            app.display.setCurrent(this);
         }
         this.repaint();
      }

      public void hide() {
         // Hiding does not change the current screen; the next screen set replaces the box.
         this.visible = false;
         this.repaint();
      }

      public void draw(Graphics g, int x, int y, int width, int height) {
         if (!this.visible) {
            return;
         }
         g.setFont(Config.font);
         // The box is three text rows tall, centred in the area, with the text on the middle row.
         int top = y + (height - Config.fontHeight * 3) / 2;
         g.setColor(0xffffff);
         g.fillRect(x + 4, top, width - 8, Config.fontHeight * 3);
         g.setColor(0x000000);
         g.drawRect(x + 4, top, width - 9, Config.fontHeight * 3 - 1);
         g.drawString(this.text, x + width / 2, top + Config.fontHeight, Graphics.TOP | Graphics.HCENTER);
      }

      protected void paint(Graphics g) {
         g.setColor(0xffffff);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         // Draws over the 128×150 area; after hide only the white fill remains.
         this.draw(g, 0, 0, 128, 150);
      }
   }
}
