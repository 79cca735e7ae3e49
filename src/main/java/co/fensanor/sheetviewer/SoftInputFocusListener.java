/*
 * Shows the soft keyboard while the watched view has focus and hides it when focus leaves, by
 * setting the dialog window's soft input mode.
 */
package co.fensanor.sheetviewer;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

class SoftInputFocusListener implements View.OnFocusChangeListener {

	final CreateGraphDialog host;
	private final AlertDialog dialog; 
	
	SoftInputFocusListener(CreateGraphDialog host, AlertDialog dialog) {
		this.host = host;
		this.dialog = dialog;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		} else {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}

}
