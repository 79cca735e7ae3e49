/*
 * Owns the one EditText overlay used to edit a text piece. show builds the field on first use and
 * adds it to the layout, then loads the piece's text, colors, vertical alignment and per-range
 * size spans from the editor's style provider and puts the caret at the end. The editor view
 * supplies the text scale and watches the field's text, and the arrow key and focus listeners
 * reach the field through this controller's editText. hide only makes the field invisible, so a
 * later show reuses the same field.
 */
package co.fensanor.mg.ui.tools.cut;

import android.content.Context;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Scroller;

import co.fensanor.mg.ui.Theme;
import co.fensanor.mg.shapes.Span;

class TextEditController
{
    final TextPieceEditView editor;
    /**
     * Null until the first show, then kept; the shown code never resets it.
     */
    EditText editText;

    TextEditController(TextPieceEditView editor) {
        this.editor = editor;
        this.editText = null;
    }

    public void updateGravity() {
        // The same alignment codes that the action menu stores: 0 is center, 2 is bottom, and 1 or
        // any unknown value is top.
        switch (editor.textStyleProvider.getStyle().getVAlign()) {
            case 0:
                editText.setGravity(Gravity.CENTER_VERTICAL);
                break;
            case 2:
                editText.setGravity(Gravity.BOTTOM);
                break;
            case 1:
            default:
                editText.setGravity(Gravity.TOP);
                break;
        }
    }
    
    public void show(Context context, FrameLayout layout, Theme colorSet, float left, float top, float right, float bottom,
                     TextEditListener callbackListener, boolean showKeyboard) {
        // The listener is replaced on every show, and sizeDirty is cleared so that the next
        // onDestroyActionMode saves and reports again.
        this.editor.setEventListener(callbackListener);
        this.editor.sizeDirty = false;

        if (this.editText == null) {
            this.editText = new EditText(context);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP);
            // The field fills the parent minus these insets. They are set only when the field is
            // created, so later shows keep the bounds from the first call.
            lp.setMargins((int) left, (int) top, (int) right, (int) bottom);
            lp.gravity = Gravity.TOP;
            this.editText.setScroller(new Scroller(context));
            this.editText.setMaxLines(24);
            this.editText.setVerticalScrollBarEnabled(true);
            this.editText.setMovementMethod(new ScrollingMovementMethod());
            this.editText.setPadding(
                    editText.getPaddingLeft(),
                    editText.getPaddingTop() * 2,
                    editText.getPaddingRight(),
                    editText.getPaddingBottom());
            this.editText.setLineSpacing(0.0f, 1.28f);

            // store the normal size in order to compute the scale difference
            this.editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.editText.getTextSize() * 0.8f);
            this.editor.textScale = this.editText.getTextSize();

            // The starting size is textScale times 0.12 / 0.08, which is 1.5: with a textScale of
            // 32 px the field shows 48 px text, the second size step of the action menu.
            this.editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.editor.textScale * 0.12f / 0.08f);
            layout.addView(this.editText, lp);

            // Registered only once, when the field is created, so repeated shows do not add the
            // editor as a watcher again.
            this.editText.addTextChangedListener(this.editor);
            this.editText.setOnKeyListener(new ArrowKeyListener(this));
        }

        this.updateGravity();
        this.editText.setBackgroundColor(editor.textStyleProvider.getStyle().getFillColor());
        this.editText.setTextColor(editor.textStyleProvider.getStyle().getStrokeColor());

        this.editText.setText(this.editor.textStyleProvider.getText());
        // Cleared after the text is loaded, so the loaded state counts as unchanged.
        this.editor.textChanged = false;

        // a size ratio of 0.08 corresponds to textScale
        for (Span span : this.editor.textStyleProvider.getSpans()) {
            // For example, a textScale of 32 and a ratio of 0.18 give about 72 px; the int cast
            // truncates.
            AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan((int) (this.editor.textScale * span.ratio / 0.08f));
            // Exclusive-exclusive spans do not grow to take in text typed at their edges.
            this.editText.getText().setSpan(sizeSpan, span.start, span.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (showKeyboard) {
            this.editText.setVisibility(View.VISIBLE);
            // The focus listener is set before requestFocus, so gaining focus posts the
            // show-keyboard task.
            this.editText.setOnFocusChangeListener(new FocusChangeListener(this));
            this.editText.requestFocus();
        } else {
            this.editText.setVisibility(View.INVISIBLE);
        }

        // A selection collapsed at the text length puts the caret after the last character.
        this.editText.setSelection(this.editText.length(), this.editText.length());

        // A negative lastAppliedSize means no size is to be applied; any other value is applied
        // again after the spans are normalized.
        if (!(this.editor.lastAppliedSize < 0.0f)) {
            this.editor.normalizeSpans();
            this.editor.applyTextSize(this.editor.lastAppliedSize);
        }
    }

    /**
     * The field, its text and its listeners stay in place for the next show.
     */
    public void hide() {
        if (this.editText != null) {
            this.editText.setVisibility(View.INVISIBLE);
        }
    }
}
