/*
 * Caches a list row's child views in the view's tag so recycled rows skip findViewById.
 */
package co.fensanor.sheetviewer;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class NoteListViewHolder
{
    ImageView iconView;
    NoteListViewItemImageView dropdownButton;
    TextView textView;
    LinearLayout headerLayout;
    LinearLayout titleLayout;
}
