/*
 * Sets up the shared display and the login and menu screens once, then drives sign-in: login opens
 * the client connection, fills a sign-in frame and sends it with the login form as the receiver of
 * replies, and enterHall moves to the room canvas. GameUi.app must point at this MIDlet before the
 * screens and dialogs are built, since dialogs and the progress box reach the display through it.
 * The client connection is created lazily and shared with the contest list, which swaps the
 * handler and hands it back.
 */
package room;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Connection;
import unnamed.GameUi;
import unnamed.LoginForm;
import unnamed.MenuCanvas;
import unnamed.Packet;
import unnamed.RoomCanvas;

/**
 * The MIDlet: starts the menu, signs in on the client connection and opens the hall.
 */
public class GLWorld extends MIDlet {
   public Display display;
   public boolean firstRun = true;
   public LoginForm loginForm;
   public Connection client;
   public MenuCanvas menu;
   private RoomCanvas room;

   protected void startApp() {
      // A second startApp, as after a pause, finds the display already set and keeps the screens
      // already built.
      if (this.display != null) {
         return;
      }
      this.display = Display.getDisplay(this);
      GameUi.app = this;
      // The emulator repaints the current screen when the menu first shows, so one must be set.
      this.display.setCurrent(GameUi.progressBox);
      this.loginForm = new LoginForm(this);
      this.menu = new MenuCanvas(this, 1);
      this.menu.startLoading();
   }

   protected void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      if (GameUi.session != null) {
         GameUi.session.save(true);
      }
      if (this.client != null) {
         this.client.close();
      }
   }

   public void createClient() {
      this.client = new Connection();
      this.client.setHandler(this.loginForm);
   }

   /**
    * Signs in: byNumber asks the server for a new login key for the stored phone number, otherwise
    * the stored key signs in; contest signs in to the session's contest and then opens the hall.
    */
   public void login(boolean byNumber, boolean contest) {
      if (this.client == null) {
         this.createClient();
      }
      // Set again on every sign-in, since the contest list takes the handler over while it loads.
      this.client.setHandler(this.loginForm);
      this.loginForm.contest = contest;
      Packet packet = new Packet(132);
      // connect fills the phone number and stored key into the frame, so the changes for byNumber
      // and contest below must come after it.
      if (!this.client.connect(packet, false)) {
         // A failed open is reported to the login form as a lost connection, and nothing is sent.
         this.loginForm.onConnectionLost(0, 0L);
         return;
      }
      if (byNumber) {
         // Overwrites with zeros the stored key that connect copied into bytes 24 to 55.
         packet.putBytes(24, new byte[32], 32);
      }
      if (contest) {
         packet.write(56, 1);
         packet.write(60, GameUi.session.contestId);
      }
      this.client.send(packet, -1);
   }

   public void enterHall() {
      GameUi.progressBox.hide();
      if (this.room == null) {
         // The room canvas is built on first entry and reused afterwards.
         this.room = new RoomCanvas(this);
      }
      this.room.enter();
   }

   public void returnToMenu() {
      this.client.setHandler(this.loginForm);
      this.menu.restartGame();
   }

   public void quit() {
      this.menu.enterMenu();
   }
}
