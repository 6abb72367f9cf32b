/*
 * Keeps the table chat in a form whose last item is always the input field; received lines are
 * inserted above it and the oldest is dropped past twenty. Sending builds an op 769 frame carrying
 * this seat and the UTF-8 text and writes it on the room's network connection. Closing returns to
 * the card canvas only if the chat is on screen, and always tells the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The table's chat: the lines the server sends (op 769) and a field to send one. The canvas hears
 * handleChatEvent(1) on a new line and (2) when the chat closes.
 */
public class ChatRoom implements CommandListener {
   public static final int OP_CHAT = 769;
   private CardGameCanvas canvas;
   private Display display;
   private RoomCanvas room;
   private Form form = new Form("聊天室");
   private TextField input = new TextField("发言：", "", 40, TextField.ANY);
   private Command sendCommand = new Command("发送", Command.OK, 1);
   private Command backCommand = new Command("返回", Command.BACK, 2);

   public ChatRoom(CardGameCanvas canvas, Display display, RoomCanvas room) {
      this.canvas = canvas;
      this.display = display;
      this.room = room;
      this.form.append(this.input);
      this.form.addCommand(this.backCommand);
      this.form.setCommandListener(this);
   }

   /**
    * Shows the chat; talk offers the field's send command.
    */
   public void open(boolean talk) {
      if (talk) {
         this.form.addCommand(this.sendCommand);
      } else {
         this.form.removeCommand(this.sendCommand);
      }
      this.display.setCurrent(this.form);
   }

   public void close() {
      if (this.display.getCurrent() == this.form) {
         this.display.setCurrent(this.canvas);
      }
      this.canvas.handleChatEvent(2);
   }

   public void receive(Packet packet) {
      // The text length is read from byte 12 and the text from byte 16; inserting at size() - 1
      // keeps the input field last.
      this.form.insert(this.form.size() - 1, new javax.microedition.lcdui.StringItem(null, packet.readString(16, packet.readInt(12)) + "\n"));
      // 21 items are twenty chat lines plus the input field.
      if (this.form.size() > 21) {
         this.form.delete(0);
      }
      this.canvas.handleChatEvent(1);
   }

   public void commandAction(Command command, Displayable displayable) {
      if (command == this.sendCommand && this.input.getString().length() > 0) {
         // For "hi" (2 bytes) the frame is 18 bytes with 10 in the length field: seat at 8, text
         // length at 12, text from 16.
         byte[] text;
         try {
            text = this.input.getString().getBytes("UTF-8");
         } catch (Exception e) {
            // Falls back to the platform encoding when UTF-8 is not supported.
            text = this.input.getString().getBytes();
         }
         Packet packet = new Packet(16 + text.length);
         packet.write(0, OP_CHAT);
         packet.write(4, 8 + text.length);
         packet.write(8, this.canvas.table.mySeat);
         packet.write(12, text.length);
         packet.putBytes(16, text, text.length);
         this.room.network.send(packet, -1);
         this.input.setString("");
      } else if (command == this.backCommand) {
         this.close();
      }
   }
}
