/*
 * Shows the soft keyboard when the edit field gains focus and hides it when focus is lost, posting
 * each request to the field's queue so it runs after the current focus event.
 */
package co.fensanor.mg.ui.tools.cut;

import android.view.View;

class FocusChangeListener implements View.OnFocusChangeListener
{
    final TextEditController controller;
    FocusChangeListener(TextEditController controller) {
        this.controller = controller;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            this.controller.editText.post(new ShowKeyboardTask(this));
        } else {
            this.controller.editText.post(new HideKeyboardTask(this));
        }
    }
}
