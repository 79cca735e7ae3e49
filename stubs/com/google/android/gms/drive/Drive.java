// Stand-in for the Google Drive entry point: the drive API of the folder store (FolderStore) and
// the names a client asks for; the stand-in client asks nothing of them.
package com.google.android.gms.drive;

public final class Drive {
	/**
	 * These are plain names here, unlike the real Drive.API and scopes, which are objects.
	 */
	public static final String API = "drive";
	public static final String SCOPE_FILE = "drive.file";
	public static final DriveApi DriveApi = new DriveApi();

	private Drive() {
	}
}
