/*
 * Immutable drawer row: the text, header flag and icon resource id are final and set only by the
 * constructor.
 */
package co.fensanor.sheetviewer;

/**
 * One drawer row: a header (separator), an action with an icon, or a graph title (iconRes -1).
 */
class NoteListItem {
	final String text;
	final boolean header;
	final int iconRes;

	NoteListItem(String text, boolean header, int iconRes) {
		this.text = text;
		this.header = header;
		this.iconRes = iconRes;
	}
}
