// Stand-in for the Google Play services check: a plain stand-in that always reports the services
// available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		// The answer is fixed here, unlike the real check, which reports missing, outdated or
		// disabled services.
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		// Any failure counts as recoverable here, unlike the real check, which accepts only a few
		// codes.
		return errorCode != ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return getErrorDialog(errorCode, activity, requestCode, null);
	}

	/** No dialog for SUCCESS; otherwise a plain dialog naming the code. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener) {
		if (errorCode == ConnectionResult.SUCCESS)
			return null;
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode)
				.setOnCancelListener(cancelListener)
				.create();
	}
}
