/*
 * Callback an AlertBox makes when its dialog is answered.
 */
package unnamed;

/**
 * Receives the answer of an AlertBox: the result (AlertBox.RESULT_*) and the type the dialog was
 * opened with.
 */
public interface ExitHandler {
   void onDialogResult(int result, int type);
}
