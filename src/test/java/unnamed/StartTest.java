/*
 * Drives the client through its first and second starts against a local server that Phone starts
 * once for the class. The first start goes through the number form and gets a login key. The
 * second start uses the kept key and lands on the main menu. A ten-digit number is refused before
 * any key exists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import room.GLWorld;

/**
 * Start-up: splash, the phone number form, sign-in at the stand-in server, the main menu; the next
 * start signs in with the stored key.
 */
public class StartTest {
   @BeforeClass
   public static void server() throws Exception {
      Phone.startServer();
   }

   /**
    * Waits for the menu to be ready, presses select, and waits until the number form's TextBox is
    * the current screen.
    */
   private static void toForm(GLWorld world) throws Exception {
      Phone.waitFor(() -> (Boolean) Phone.field(world.menu, "ready"));
      Phone.key(-20);
      Phone.waitFor(() -> world.display.getCurrent() instanceof TextBox);
   }

   @Test
   public void newUserSignsInAndTheNextStartSkipsTheForm() throws Exception {
      GLWorld world = Phone.signIn();
      // The server builds the key from "K", the eleven digits and "0000", so 13800138000 gives
      // K138001380000000.
      assertEquals("K138001380000000", new String(GameUi.session.loginKey));

      // The second start must reach the menu without the form. The server accepts a key of that
      // shape and takes characters 1 to 11 back out, which is why the phone number can be asserted
      // afterwards.
      GLWorld next = Phone.start(false);
      Phone.waitFor(() -> (Boolean) Phone.field(next.menu, "ready"));
      Phone.key(-20);
      Phone.waitFor(() -> next.display.getCurrent() == next.menu && (Boolean) Phone.field(next.menu, "menuActive"));
      assertEquals("13800138000", new String(GameUi.session.phoneNumber));
   }

   @Test
   public void formRefusesAShortNumber() throws Exception {
      GLWorld world = Phone.start(true);
      toForm(world);
      ((TextBox) Phone.current()).setString("1380013800");
      Phone.command("确定");
      assertTrue(Phone.current() instanceof AlertBox);
      Phone.key(-21);
      assertTrue(Phone.current() instanceof TextBox);
      assertEquals(null, GameUi.session.loginKey);
   }
}
