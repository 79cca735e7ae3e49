package co.fensanor.sheetviewer;

/**
 * Receives text entered in a dialog, together with the createDriveFile flag.
 */
public interface TextEntryListener {

	public void onTextEntered(final String text, final boolean createDriveFile);
}
