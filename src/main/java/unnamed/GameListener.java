/*
 * Each callback passes its sender, so one listener can tell its widgets apart.
 */
package unnamed;

/**
 * Listener of the widget tree: actions and keys, and focus changes.
 */
public interface GameListener {
   void onEvent(Object sender, int event);

   void onActiveChanged(Object sender, boolean active);
}
