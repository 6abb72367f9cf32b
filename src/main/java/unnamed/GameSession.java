/*
 * Holds the login details, settings and contest choice, and writes them all as one record in a
 * fixed field order that load reads back. Byte arrays are written as a length and the bytes,
 * strings with writeUTF, and the two static settings are stored alongside the instance fields. Any
 * change to the layout must be made at the same place in both save and load.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/**
 * The user's session, kept in one record of the record store "session".
 */
public class GameSession {
   private static final String STORE = "session";
   /**
    * Set when load returns, whether or not a record was read.
    */
   public static boolean loadFinished;
   public static boolean seekEnabled = true;
   public static boolean soundEffects = true;
   public byte[] phoneNumber;
   public byte[] loginKey;
   public byte[] linkData;
   public byte[] snapshotData;
   public int loginLevel;
   public boolean menuSwapped;
   public boolean chatEnabled = true;
   public boolean autoReady;
   public boolean allowSpectate;
   public String account;
   public String contest;
   public int contestId;

   public static boolean hasData() {
      String[] stores = RecordStore.listRecordStores();
      for (int i = 0; stores != null && i < stores.length; i++) {
         if (STORE.equals(stores[i])) {
            return true;
         }
      }
      return false;
   }

   public void load() {
      // A record shorter than this layout makes a read throw; fields read so far keep their new
      // values and the rest keep their old ones.
      try {
         // Checking the store list first means load never creates an empty store.
         if (hasData()) {
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            // Record 1 is the only record; save adds it as the first record of a new store.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            this.phoneNumber = readBytes(in);
            this.loginKey = readBytes(in);
            this.linkData = readBytes(in);
            this.snapshotData = readBytes(in);
            this.loginLevel = in.readInt();
            this.menuSwapped = in.readBoolean();
            this.chatEnabled = in.readBoolean();
            this.autoReady = in.readBoolean();
            this.allowSpectate = in.readBoolean();
            seekEnabled = in.readBoolean();
            soundEffects = in.readBoolean();
            this.account = in.readUTF();
            this.contest = in.readUTF();
            this.contestId = in.readInt();
         }
      } catch (Exception e) {
      }
      loadFinished = true;
   }

   /**
    * Writes the whole session; the flag of the callers asks for it to be written now, and every
    * save is.
    */
   public void save(boolean now) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         writeBytes(out, this.phoneNumber);
         writeBytes(out, this.loginKey);
         writeBytes(out, this.linkData);
         writeBytes(out, this.snapshotData);
         out.writeInt(this.loginLevel);
         out.writeBoolean(this.menuSwapped);
         out.writeBoolean(this.chatEnabled);
         out.writeBoolean(this.autoReady);
         out.writeBoolean(this.allowSpectate);
         out.writeBoolean(seekEnabled);
         out.writeBoolean(soundEffects);
         // Null strings are saved as empty ones, so after a reload account is "" rather than null;
         // getContest maps "" back to null.
         out.writeUTF(this.account == null ? "" : this.account);
         out.writeUTF(this.contest == null ? "" : this.contest);
         out.writeInt(this.contestId);
         byte[] record = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore(STORE, true);
         // The first save adds the record; later saves overwrite it.
         if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, record.length);
         } else {
            store.setRecord(1, record, 0, record.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public String getAccount() {
      return this.account;
   }

   public String getContest() {
      return this.contest == null || this.contest.length() == 0 ? null : this.contest;
   }

   private static byte[] readBytes(DataInputStream in) throws java.io.IOException {
      byte[] bytes = new byte[in.readInt()];
      in.readFully(bytes);
      // An empty array reads back as null, matching writeBytes, which writes null as length 0.
      return bytes.length == 0 ? null : bytes;
   }

   private static void writeBytes(DataOutputStream out, byte[] bytes) throws java.io.IOException {
      out.writeInt(bytes == null ? 0 : bytes.length);
      if (bytes != null) {
         out.write(bytes);
      }
   }
}
