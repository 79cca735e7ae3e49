// Stand-in for the Google Drive create-file picker: there is no picker to show, so building it
// creates the file in the folder store (FolderStore) with the given metadata and contents, and
// hands back an IntentSender whose Intent holds the new file's DriveId in the extra
// response_drive_id, the result a picker would give the caller (request code 5 there).
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;

public class CreateFileActivityBuilder {
	public static final String ACTION = "com.google.android.gms.drive.stub.CREATE_FILE";

	private MetadataChangeSet metadata;
	private Contents contents;

	CreateFileActivityBuilder() {
	}

	public CreateFileActivityBuilder setInitialMetadata(MetadataChangeSet metadata) {
		this.metadata = metadata;
		return this;
	}

	public CreateFileActivityBuilder setInitialContents(Contents contents) {
		this.contents = contents;
		return this;
	}

	public IntentSender build(GoogleApiClient client) {
		DriveId id;
		try {
			// The file is made at build time, before anything launches, unlike the real builder,
			// where the file appears only once the user confirms the picker.
			id = FolderStore.create(metadata, contents);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot create the file", e);
		}
		Intent intent = new Intent(ACTION).putExtra("response_drive_id", id);
		return PendingIntent.getActivity(client.getContext(), 0, intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
	}
}
