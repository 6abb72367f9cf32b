/*
 * Runs listener.handleTask(type, object) on a new thread, so a long task does not block the thread
 * that starts it.
 */
package unnamed;

/**
 * Runs one task of a TaskListener on its own thread.
 */
public class ActionThread extends Thread {
   private TaskListener listener;
   private int type;
   private Object object;

   public ActionThread(TaskListener listener, int type, Object object) {
      this.listener = listener;
      this.type = type;
      this.object = object;
   }

   public void run() {
      this.listener.handleTask(this.type, this.object);
   }
}
