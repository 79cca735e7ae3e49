/*
 * Runnable that the focus listener posts when the edit field gains focus; it gets the input method
 * service from the editor view's context and asks, as an implicit request, to show the keyboard
 * for the field.
 */
package co.fensanor.mg.ui.tools.cut;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

class ShowKeyboardTask implements Runnable {
    final FocusChangeListener focusListener;
    ShowKeyboardTask(FocusChangeListener focusListener) {
        this.focusListener = focusListener;
    }

    @Override
    public void run() {
        InputMethodManager imm = (InputMethodManager)
                this.focusListener.controller.editor.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.focusListener.controller.editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
