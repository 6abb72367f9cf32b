/*
 * Callback taking a type code and an untyped object.
 */
package unnamed;

public interface TaskListener {
   void handleTask(int type, Object object);
}
