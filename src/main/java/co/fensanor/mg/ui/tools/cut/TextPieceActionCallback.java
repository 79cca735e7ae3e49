/*
 * Runs the contextual action mode while a text piece is being edited. onCreateActionMode stores
 * the mode on the editor and checks the menu items that match the piece's color set and vertical
 * alignment. Item clicks change the size, alignment or color through the editor and set
 * textChanged when the choice was not already checked. onDestroyActionMode turns the field's
 * absolute size spans back into size ratios, writes the text and spans to the style provider if
 * something changed, and then reports to the editor's event listener; all of this is skipped while
 * sizeDirty is set.
 */
package co.fensanor.mg.ui.tools.cut;

import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import co.fensanor.sheetviewer.R;
import co.fensanor.mg.ui.ColorSets;
import co.fensanor.mg.shapes.Span;

import java.util.ArrayList;

class TextPieceActionCallback implements ActionMode.Callback
{
    final TextPieceEditView editor;
    TextPieceActionCallback(TextPieceEditView editor) {
        this.editor = editor;
    }
    
    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem menuItem)  
    {
        switch (menuItem.getItemId()) {
            case R.id.action_text_piece_edit_mode__text_size:
                // The size submenu parent only refreshes which size step is checked.
                editor.updateSizeMenuChecks();
                break;
            case R.id.action_text_piece_edit_mode__text_size__1_:
                // Each size step is its ratio divided by 0.08, times textScale, so the five steps
                // are 1, 1.5, 2.25, 3 and 4.5 times textScale; with textScale 32 they are about
                // 32, 48, 72, 96 and 144 px. Spans are normalized before each size is applied.
                editor.normalizeSpans();
                editor.applyTextSize(editor.textScale * 0.08f / 0.08f);
                break;
            case R.id.action_text_piece_edit_mode__text_size__2_:
                editor.normalizeSpans();
                editor.applyTextSize(editor.textScale * 0.12f / 0.08f);
                break;
            case R.id.action_text_piece_edit_mode__text_size__3_:
                editor.normalizeSpans();
                editor.applyTextSize(editor.textScale * 0.18f / 0.08f);
                break;
            case R.id.action_text_piece_edit_mode__text_size__4_:
                editor.normalizeSpans();
                editor.applyTextSize(editor.textScale * 0.24f / 0.08f);
                break;
            case R.id.action_text_piece_edit_mode__text_size__5_:
                editor.normalizeSpans();
                editor.applyTextSize(editor.textScale * 0.36f / 0.08f);
                break;
            case R.id.action_text_piece_edit_mode__style:
                break;
            case R.id.action_text_piece_edit_mode__style__vertical_alignment__top:
                // Picking the alignment that is already checked does not count as a change.
                if (!menuItem.isChecked()) {
                    editor.textChanged = true;
                }
                menuItem.setChecked(true);
                // Code 1 is top, as in the controller's updateGravity. Gravity is also set
                // directly so the field changes at once, and lastVAlign keeps the choice.
                editor.textStyleProvider.getStyle().setVAlign(1);
                editor.textPieceEditor.editText.setGravity(Gravity.TOP);
                editor.lastVAlign = editor.textStyleProvider.getStyle().getVAlign();
                break;
            case R.id.action_text_piece_edit_mode__style__vertical_alignment__center:
                if (!menuItem.isChecked()) {
                    editor.textChanged = true;
                }
                menuItem.setChecked(true);
                // Code 0 is center.
                editor.textStyleProvider.getStyle().setVAlign(0);
                editor.textPieceEditor.editText.setGravity(Gravity.CENTER_VERTICAL);
                editor.lastVAlign = editor.textStyleProvider.getStyle().getVAlign();
                break;
            case R.id.action_text_piece_edit_mode__style__vertical_alignment__bottom:
                if (!menuItem.isChecked()) {
                    editor.textChanged = true;
                }
                menuItem.setChecked(true);
                // Code 2 is bottom.
                editor.textStyleProvider.getStyle().setVAlign(2);
                editor.textPieceEditor.editText.setGravity(Gravity.BOTTOM);
                editor.lastVAlign = editor.textStyleProvider.getStyle().getVAlign();
                break;
            // For color items, the position of the item id in ColorSets.ACTION_IDS is the color
            // index passed to applyColorSet. The first match wins, and an unknown id does nothing.
            default: {
                int itemId = menuItem.getItemId();
                for (int i=0; i<ColorSets.ACTION_IDS.length; i++) {
                    if (itemId == ColorSets.ACTION_IDS[i]) {
                        if (!menuItem.isChecked()) {
                            editor.textChanged = true;
                        }
                        menuItem.setChecked(true);
                        editor.applyColorSet(i);
                        break;
                    }
                }
                break;
            }
        }

        // Every click returns false, whether it was handled or not.
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        // Cleared again in onDestroyActionMode.
        editor.actionMode = mode;

        mode.getMenuInflater().inflate(R.menu.text_piece_edit_mode_action_menu, menu);

        // The color set number indexes ACTION_IDS, so it must lie within that array; a menu that
        // lacks the item is tolerated.
        MenuItem mItem = menu.findItem(ColorSets.ACTION_IDS[editor.textStyleProvider.getStyle().getColorSetNo()]);
        if (mItem != null) {
            mItem.setChecked(true);
        }

        // Only codes 0 to 2 check an alignment item; any other code leaves all three unchecked.
        switch (editor.textStyleProvider.getStyle().getVAlign()) {
            case 1: {
                menu.findItem(R.id.action_text_piece_edit_mode__style__vertical_alignment__top).setChecked(true);
                break;
            }
            case 0: {
                menu.findItem(R.id.action_text_piece_edit_mode__style__vertical_alignment__center).setChecked(true);
                break;
            }
            case 2: {
                menu.findItem(R.id.action_text_piece_edit_mode__style__vertical_alignment__bottom).setChecked(true);
                break;
            }
        }

        // Returning true lets the action mode start.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
        Log.d("", "TextPieceEdit.onDestroyActionMode()");
        
        editor.actionMode = null;

        // While sizeDirty is set, the edit is neither saved nor reported.
        if (!editor.sizeDirty) {
            // Unchanged text is not written back, but the listener below is still notified.
            if (editor.textChanged && editor.textStyleProvider != null) {
                ArrayList<Span> spans;
                // Collects every AbsoluteSizeSpan over the whole text of the field.
                AbsoluteSizeSpan sizeSpans[] = editor.textPieceEditor.editText.getText().getSpans(0, editor.textPieceEditor.editText.length(),
                        AbsoluteSizeSpan.class);
                if (sizeSpans.length > 0) {
                    float ratio;
                    int spanStart, spanEnd, absSize;
                    ArrayList<Span> spans1;
                    spans1 = new ArrayList<Span>();
                    for (AbsoluteSizeSpan span : sizeSpans) {
                        spanStart = editor.textPieceEditor.editText.getText().getSpanStart(span);
                        spanEnd = editor.textPieceEditor.editText.getText().getSpanEnd(span);
                        absSize = span.getSize();

                        // map the absolute pixel size back to the nearest size ratio
                        if (absSize >= (int)(editor.textScale * 0.36f / 0.08f)) {
                            // The checks run from the largest step down, so each size maps to the
                            // largest step it reaches. With textScale 32, 80 px is below 144 and
                            // 96 but at least 72, which gives 0.18; any size under 48 px gives
                            // 0.08.
                            ratio = 0.36f;
                        } else if (absSize >= (int)(editor.textScale * 0.24f / 0.08f)) {
                            ratio = 0.24f;
                        } else if (absSize >= (int)(editor.textScale * 0.18f / 0.08f)) {
                            ratio = 0.18f;
                        } else if (absSize >= (int)(editor.textScale * 0.12f / 0.08f)) {
                            ratio = 0.12f;
                        } else {
                            ratio = 0.08f;
                        }

                        spans1.add(new Span(spanStart, spanEnd, ratio));
                    }
                    spans = Span.fillGaps(spans1, editor.textPieceEditor.editText.length());
                } else {
                    // With no size spans, the whole text gets one span at ratio 0.12, which is 1.5
                    // times textScale, the field's starting size.
                    spans = new ArrayList<Span>();
                    spans.add(new Span(0, editor.textPieceEditor.editText.length(),
                            0.12f));
                }
                // Stores the field's text together with the ratio spans as an array.
                editor.textStyleProvider.setText(
                        editor.textPieceEditor.editText.getText(),
                        spans.toArray(new Span[spans.size()]));
            }

            if (editor.eventListener != null) {
                // textChanged is passed on as it is, so the listener is called even when nothing
                // changed.
                editor.eventListener.onFinishedEditing(editor.textStyleProvider, editor.textChanged);
                Log.d("", "TextPieceEdit.onDestroyActionMode.callback_listener_.onFinishedEditingText()");
            }
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }
}
