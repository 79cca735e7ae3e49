// Stand-in for the Google Drive open-file picker: a plain stand-in that hands back an IntentSender
// whose Intent names the MIME types and title asked for. The caller gets the chosen file's DriveId
// in the extra response_drive_id of its result (request code 6 there).
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class OpenFileActivityBuilder {
	public static final String ACTION = "com.google.android.gms.drive.stub.OPEN_FILE";

	private String[] mimeTypes;
	private String title;

	OpenFileActivityBuilder() {
	}

	public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
		this.mimeTypes = mimeTypes;
		return this;
	}

	public OpenFileActivityBuilder setActivityTitle(String title) {
		this.title = title;
		return this;
	}

	public IntentSender build(GoogleApiClient client) {
		// Only an Intent with this stub's own action, unlike the real builder, which opens the
		// Drive file picker.
		Intent intent = new Intent(ACTION).putExtra("mime_types", mimeTypes).putExtra("title", title);
		return PendingIntent.getActivity(client.getContext(), 0, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
	}
}
