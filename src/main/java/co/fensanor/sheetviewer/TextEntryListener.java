package co.fensanor.sheetviewer;

/**
 * Receives text entered in a dialog, together with the isAppendCheck flag.
 */
public interface TextEntryListener {

	public void onTextEntered(final String text, final boolean isAppendCheck);
}
