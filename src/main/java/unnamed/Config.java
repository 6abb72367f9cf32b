/*
 * Holds the small system font and the heights derived from it that the screens lay out with, plus
 * helpers for full-screen mode, opening a URL through the platform and sending a text message.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Screen metrics and the handset's services: full-screen canvases, the browser, SMS.
 */
public class Config {
   public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public static int fontHeight = font.getHeight();
   /**
    * One text row plus 2 pixels of spacing; the title bar allows 6.
    */
   public static int lineHeight = fontHeight + 2;
   public static int titleHeight = fontHeight + 6;

   public static void setup(Canvas canvas, boolean fullScreen) {
      canvas.setFullScreenMode(fullScreen);
   }

   public static void openUrl(MIDlet midlet, String url) {
      // A failed platform request is ignored.
      try {
         midlet.platformRequest(url);
      } catch (Exception e) {
      }
   }

   /**
    * Returns true only when the message was sent; the connection is closed either way.
    */
   public static boolean sendMessage(String text, String number) {
      MessageConnection connection = null;
      try {
         connection = (MessageConnection) javax.microedition.io.Connector.open("sms://" + number);
         TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
         message.setAddress("sms://" + number);
         message.setPayloadText(text);
         connection.send(message);
         return true;
      } catch (Exception e) {
         return false;
      } finally {
         try {
            if (connection != null) {
               connection.close();
            }
         } catch (Exception e) {
         }
      }
   }
}
