/*
 * Callers write the header at offsets 0 and 4 and the body from 8, then send toBytes(); answers
 * are read the same way.
 */
package unnamed;

/**
 * One frame: [int op][int body length][body], big-endian, read and written at absolute offsets.
 */
public class Packet {
   private byte[] data;

   public Packet(int size) {
      this.data = new byte[size];
   }

   public void write(int offset, int value) {
      // Writes the high 16 bits first, then the low; for example 513 becomes bytes 00 00 02 01.
      this.write(offset, (short) (value >> 16));
      this.write(offset + 2, (short) value);
   }

   public void write(int offset, short value) {
      this.data[offset] = (byte) (value >> 8);
      this.data[offset + 1] = (byte) value;
   }

   public void write(int offset, byte value) {
      this.data[offset] = value;
   }

   public void putBytes(int offset, byte[] bytes, int length) {
      // The copy stops at the array's end, so a longer input is cut off.
      System.arraycopy(bytes, 0, this.data, offset, Math.min(length, this.data.length - offset));
   }

   public int readInt(int offset) {
      // Each byte is masked to 0..255 before shifting, so sign extension cannot spill into the
      // higher bytes.
      return (this.data[offset] & 255) << 24 | (this.data[offset + 1] & 255) << 16 | (this.data[offset + 2] & 255) << 8 | this.data[offset + 3] & 255;
   }

   public byte readByte(int offset) {
      return this.data[offset];
   }

   /**
    * UTF-8 text of a zero-padded field.
    */
   public String readString(int offset, int length) {
      // The length is clipped to the bytes left in the array.
      return GameUi.toText(this.data, offset, Math.min(length, this.data.length - offset));
   }

   /**
    * Reads and writes go to absolute offsets, so there is no cursor to move back.
    */
   public void rewind() {
   }

   public byte[] toBytes() {
      return this.data;
   }
}
