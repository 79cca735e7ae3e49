/*
 * When the rename field gains focus, asks the dialog window to keep the soft keyboard visible;
 * losing focus changes nothing.
 */
package co.fensanor.mg.ui.editor;

import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

class ColorLabelFocusListener implements View.OnFocusChangeListener {
	private final AlertDialog dialog;
	
	ColorLabelFocusListener( AlertDialog dlg ) {
		dialog = dlg;
	}
	
	@Override
	public void onFocusChange( View v, boolean focused ) {
		if( focused ) {
			dialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
        }
	}
}
