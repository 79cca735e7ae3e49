package co.fensanor.sheetviewer;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import co.fensanor.mg.ui.delayed.IntroListener;

/**
 * Handles the intro view's events. Starting marks the terms as accepted, leaves the intro view and
 * offers the tutorial web page in a dialog. The terms link opens the terms-of-use page.
 */
class TutorialHandler implements IntroListener {
	final SheetGraphViewerActivity activity;
	
	TutorialHandler(SheetGraphViewerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onStart() {
		// Stores 1 as the accepted terms version before the intro view is left.
		activity.terms_accepted_ver_num_ = 1;
		activity.exitIntroView();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder = builder.setTitle(
				activity.getString(R.string.action_recommend_tutorial_web_page_dlg__title))
				.setCancelable(true).setPositiveButton(
						activity.getString(R.string.yes_button_title),
						new TutorialOkListener(this));

		// A null listener makes "later" just close the dialog.
		builder = builder.setNegativeButton(
				activity.getString(R.string.action_recommend_tutorial_web_page_dlg__later_button_title),
				null);

		AlertDialog dialogAlert = builder.create();
		dialogAlert.show();		
	}

	@Override
	public void onTermsLink() {
		// Opens the URL from resources in whatever app handles ACTION_VIEW.
		Intent termOfUseViewIntent =
				new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.term_of_use_web_page_url)));
		activity.startActivity(termOfUseViewIntent);
	}

}
