/*
 * Runnable that the focus listener posts when the edit field loses focus; it gets the input method
 * service from the editor view's context and hides the keyboard for the field's window.
 */
package co.fensanor.mg.ui.tools.cut;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class HideKeyboardTask implements Runnable {
    final FocusChangeListener focusListener;
    HideKeyboardTask(FocusChangeListener focusListener) {
        this.focusListener = focusListener;
    }

    @Override
    public void run() {
        InputMethodManager imm = (InputMethodManager)
                this.focusListener.controller.editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.focusListener.controller.editText.getWindowToken(), 0);
    }
}
