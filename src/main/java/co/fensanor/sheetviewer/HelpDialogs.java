/*
 * Builds and shows help dialogs from inflated layouts. The static insert-mode help needs only a
 * context and closes on OK. The web-viewer intro uses the context kept by the instance, and its OK
 * button hands the dialog's checkbox to WebViewerIntroOkListener, which may save a
 * don't-show-again flag.
 */
package co.fensanor.sheetviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

public class HelpDialogs {
	Context context;
	
	public HelpDialogs(Context context) {
		this.context = context;
	}

	/**
	 * Static, so callers can show it without building a HelpDialogs; the OK button only closes the
	 * dialog.
	 */
	public static void showInsertModeHelp(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View insertModeHelpView = inflater.inflate(R.layout.insert_mode_help_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.first_help_dialog_title))
				.setView(insertModeHelpView).setCancelable(true)
				.setPositiveButton(context.getString(R.string.ok_button_title), new EmptyDialogListener());
		AlertDialog dialogAlert = builder.create();
		dialogAlert.show();		
	}

	/**
	 * isFirstTime decides whether the don't-show-again checkbox is offered; the popup menu calls
	 * this with false.
	 */
	public void showWebViewerIntro(boolean isFirstTime) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View helpView = inflater.inflate(R.layout.web_viewer_intro_dialog, null);
		CheckBox helpDlgCheckBox =
				(CheckBox)helpView.findViewById(R.id.web_viewer_intro_dialog__dont_show_flag_checkbox);
		// GONE also removes the checkbox's space from the layout.
		if (!isFirstTime)
			helpDlgCheckBox.setVisibility(View.GONE);
		// The OK listener reads the checkbox state at click time, not when the dialog is built.
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.web_viewer_intro_dialog__title))
				.setView(helpView).setCancelable(true)
				.setPositiveButton(context.getString(R.string.ok_button_title),
						new WebViewerIntroOkListener(this, helpDlgCheckBox));
		AlertDialog dialogAlert = builder.create();
		dialogAlert.show();
	}
}
