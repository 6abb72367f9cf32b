/*
 * Test helper for the emulated phone. startServer must run first: it launches GameServer in a
 * child JVM on a free port and waits until that port accepts connections. start then writes a jad
 * naming that port and boots the MIDlet headless. After that, key, command and the waiting helpers
 * act on the emulator's display and wait out its event queue, and field reads private members by
 * reflection.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import room.GLWorld;

/**
 * Test helper: the stand-in server as a process (its console is console()), and the MIDlet started
 * in MicroEmulator without a window, in this JVM, keyed through the emulator's own display.
 */
public class Phone {
   public static final int KEY_NUM2 = 50;
   public static int port;
   private static Process server;
   private static PrintWriter console;
   /**
    * The last MIDlet started; null only before the first start, which is also when a new home
    * directory is made.
    */
   private static GLWorld previous;

   public static void startServer() throws Exception {
      // Binding port 0 finds a free port number, which is released for the server to take.
      ServerSocket probe = new ServerSocket(0);
      port = probe.getLocalPort();
      probe.close();
      // Output and errors go to one log file per port, which serverLog reads back.
      server = new ProcessBuilder("java", "-cp", "target/classes", "GameServer", "-port", "" + port, "-fast", "-seed", "1")
            .redirectErrorStream(true).redirectOutput(new File("target/server-" + port + ".log")).start();
      console = new PrintWriter(server.getOutputStream(), true);
      // The server counts as ready once a plain TCP connect succeeds.
      waitFor(() -> {
         try {
            new Socket("127.0.0.1", port).close();
            return true;
         } catch (Exception e) {
            return false;
         }
      });
      // The child JVM is destroyed when the test JVM exits.
      Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
   }

   public static void console(String line) {
      console.println(line);
   }

   /**
    * What the stand-in server has printed so far.
    */
   public static String serverLog() throws Exception {
      return new String(java.nio.file.Files.readAllBytes(new File("target/server-" + port + ".log").toPath()), "UTF-8");
   }

   /**
    * Starts the MIDlet as the emulator does, with its record store in files under a new home;
    * fresh ends the last start and drops the session it kept.
    */
   public static GLWorld start(boolean fresh) throws Exception {
      if (previous == null) {
         // user.home is set only once, so every start in this JVM shares one directory of
         // record-store files.
         System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
      } else if (fresh) {
         previous.destroyApp(true);
         // Deleting the session store makes the next start behave as a new user.
         javax.microedition.rms.RecordStore.deleteRecordStore("session");
      }
      File jad = new File(System.getProperty("user.home"), "hearts.jad");
      FileWriter writer = new FileWriter(jad);
      // Game-Server gives the MIDlet the test server's address; MIDlet-Version is what the help
      // screen shows.
      writer.write("MIDlet-Version: 1.0.0\nGame-Server: 127.0.0.1:" + port + "\n");
      writer.close();
      Headless.main(new String[] {"--classpath", new File(".").getAbsoluteFile().toURI().toString(), "--device", "device/device.xml",
            "--rms", "file", "--propertiesjad", jad.getPath(), "--appclassloader", "system", "room.GLWorld"});
      // Waits for a MIDlet other than the previous one whose menu exists, so a stale instance is
      // never returned.
      waitFor(() -> MIDletBridge.getCurrentMIDlet() != previous && ((GLWorld) MIDletBridge.getCurrentMIDlet()).menu != null);
      previous = GameUi.app;
      return GameUi.app;
   }

   /**
    * From the splash through the phone number form to the main menu, as a new user.
    */
   public static GLWorld signIn() throws Exception {
      GLWorld world = start(true);
      waitFor(() -> (Boolean) field(world.menu, "ready"));
      // -20 leaves the splash once the menu reports ready.
      key(-20);
      waitFor(() -> world.display.getCurrent() instanceof javax.microedition.lcdui.TextBox);
      ((javax.microedition.lcdui.TextBox) current()).setString("13800138000");
      command("确定");
      // Waits for the server's sign-in answer to bring back the active menu.
      waitFor(() -> world.display.getCurrent() == world.menu && (Boolean) field(world.menu, "menuActive"));
      return world;
   }

   public static void key(int code) throws Exception {
      DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
      // Press then release, then flush, so the key's effects have run before the caller checks.
      display.keyPressed(code);
      display.keyReleased(code);
      flush();
   }

   /**
    * Presses the command of the current screen that has this label.
    */
   public static void command(String label) throws Exception {
      Displayable screen = current();
      // getCommands is looked up with getDeclaredMethod and made accessible so that it can be
      // called from here.
      java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
      commands.setAccessible(true);
      for (Object command : (java.util.Vector) commands.invoke(screen)) {
         if (((Command) command).getLabel().equals(label)) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) command, screen);
            flush();
            return;
         }
      }
      throw new AssertionError("no command " + label);
   }

   /**
    * The text of the dialog on the screen.
    */
   public static String text() throws Exception {
      // Lines are joined with no separator.
      return String.join("", (java.util.Vector<String>) field(current(), "lines"));
   }

   public static Displayable current() throws Exception {
      flush();
      return GameUi.app.display.getCurrent();
   }

   /**
    * Waits for the events already queued, then for those they queued (a screen they showed).
    */
   public static void flush() throws Exception {
      // callSerially runs after the events already queued; the second pass catches what those
      // events queued. Each wait gives up after 5 seconds without failing.
      for (int i = 0; i < 2; i++) {
         CountDownLatch latch = new CountDownLatch(1);
         GameUi.app.display.callSerially(latch::countDown);
         latch.await(5, TimeUnit.SECONDS);
      }
   }

   public static void waitFor(Callable<Boolean> condition) throws Exception {
      // Polls every 50 ms and fails after 15 seconds.
      long end = System.currentTimeMillis() + 15000;
      while (!condition.call()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(50);
      }
      // flush needs GameUi.app, so it waits only once a start has finished.
      if (previous != null) {
         flush();
      }
   }

   public static Object field(Object object, String name) throws Exception {
      return field(object, object.getClass(), name);
   }

   public static Object field(Object object, Class type, String name) throws Exception {
      // getDeclaredField searches only the given class, not its superclasses; the three-argument
      // form lets a caller name the declaring class.
      java.lang.reflect.Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(object);
   }
}
