/*
 * Moves the caret of the controller's edit field one character left or right on the D-pad left and
 * right keys; setSelection with one index collapses any selection to that caret.
 */
package co.fensanor.mg.ui.tools.cut;

import android.view.KeyEvent;
import android.view.View;

class ArrowKeyListener implements View.OnKeyListener
{
    final TextEditController controller;

    ArrowKeyListener(TextEditController controller) {
        this.controller = controller;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean keyHandled = false;
        // Only key-down acts, so the matching key-up of these keys returns false and the field's
        // own handling still sees it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    // The key is consumed even at the start of the text, where the caret stays at
                    // 0.
                    keyHandled = true;
                    int start = this.controller.editText.getSelectionStart();
                    if (start >= 1) {
                        this.controller.editText.setSelection(start - 1);
                    }
                    break;
                }

                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    keyHandled = true;
                    int end = this.controller.editText.getSelectionStart();
                    // The caret may sit at the text length, after the last character: with 5
                    // characters and the caret at 4 it moves to 5, then stays there.
                    if (end + 1 <= this.controller.editText.getText().length()) {
                        this.controller.editText.setSelection(end + 1);
                    }
                    break;
                }
            }
        }
        return keyHandled;
    }
}
