/*
 * Shows a text editor controller inside a tool container and draws a stroked frame around the area
 * that editor occupies, with the editor's placement given as margins from the view edges.
 * setBounds records the target rectangle and margins, and onSizeChanged records the view size.
 * attach reads both through the getToolView*Margin methods when it shows the editor, and can
 * reapply the last color set and vertical alignment. detach hides the editor and drops the
 * listener and provider. While editing, applyTextSize puts a size span at the cursor,
 * normalizeSpans fixes and splits spans around the cursor, and updateSizeMenuChecks reads the size
 * at the cursor to tick one of five size items in the action mode menu. As a TextWatcher it only
 * records that text changed.
 */
package co.fensanor.mg.ui.tools.cut;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.ActionMode;
import android.view.View;
import android.widget.FrameLayout;

import co.fensanor.sheetviewer.R;
import co.fensanor.mg.shapes.TextItem;
import co.fensanor.mg.ui.Theme;

/**
 * Draws the frame around the floating text editor and tracks per-cursor text size spans. Bounds
 * come from setBounds and view size from onSizeChanged.
 */
public class TextPieceEditView extends View implements TextWatcher {

    /**
     * Handed to the editor controller when attach shows it.
     */
    FrameLayout toolContainer;
    TextEditListener eventListener = null;
    /**
     * Null while detached. applyColorSet and the restore in attach dereference it.
     */
    TextItem textStyleProvider;

    /**
     * Target rectangle in view pixels. setBounds derives right and bottom from the given width and
     * height.
     */
    float left;
    float top;
    float right;
    float bottom;

    float viewWidth;
    float viewHeight;

    Theme colorSet;

    Paint borderPaint;

    boolean textChanged;
    boolean sizeDirty;
    /**
     * Base for the five size thresholds in updateSizeMenuChecks. At 0 every threshold is 0, so
     * with no span the largest item is ticked.
     */
    float textScale;

    Handler handler = new Handler();

    /**
     * -1 until applyTextSize first runs.
     */
    float lastAppliedSize = -1f;

    /**
     * -1 means no style recorded; attach only restores values that are zero or greater.
     */
    private int lastColorSet = -1;
    /**
     * Uses the same -1 rule as lastColorSet, and attach restores it only when restore is true.
     */
    int lastVAlign = -1;

    ActionMode actionMode = null;
    /**
     * The callback is built with a reference to this view.
     */
    public ActionMode.Callback actionModeCallback = new TextPieceActionCallback(this);

    /**
     * Defaults used until setBounds supplies margins.
     */
    private float horizontalMargin = 48f;
    private float verticalMargin = 96f;

    /**
     * Owns the editText that every span method reads and edits.
     */
    TextEditController textPieceEditor = new TextEditController(this);

    public TextPieceEditView(Context context, Theme colorSet) {
        super(context);
        setFocusable(true);

        // Stay 0 until onSizeChanged, so margins computed before layout use a zero-size view.
        viewHeight = viewWidth = 0;
        // Reused by every onDraw, which sets its color each time, so setColorSet takes effect on
        // the next draw.
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);

        this.colorSet = colorSet;
    }

    void applyTextSize(float textSize) {
        // Uses the selection start as the cursor, so with a range selected only its start gets the
        // span.
        int position = textPieceEditor.editText.getSelectionStart();
        AbsoluteSizeSpan as = new AbsoluteSizeSpan((int)textSize);
        // A zero-length span at the cursor. normalizeSpans later drops spans still empty and
        // re-sets grown inclusive-inclusive spans as exclusive-exclusive.
        textPieceEditor.editText.getText().setSpan(as, position, position, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        lastAppliedSize = textSize;
    }

    void applyColorSet(int colorSetIndex) {
        // The style is changed first so that the fill and stroke colors read next come from the
        // new set.
        textStyleProvider.getStyle().setColorSet(colorSetIndex);
        textPieceEditor.editText.setBackgroundColor(textStyleProvider.getStyle().getFillColor());
        textPieceEditor.editText.setTextColor(textStyleProvider.getStyle().getStrokeColor());
        // Remembered so that a later attach with restore set can reapply it.
        lastColorSet = colorSetIndex;
    }

    /**
     * First drops empty size spans and re-sets inclusive-inclusive spans as exclusive-exclusive over the same range.
     * Then it splits spans touching the character before the cursor at the cursor, e.g. 2..8 with
     * the cursor at 5 becomes 2..5 and 5..8.
     */
    final void normalizeSpans() {
        int start = textPieceEditor.editText.getSelectionStart();

        // The first pass covers the whole text.
        Object[] sizeSpans = textPieceEditor.editText.getText().getSpans(0, textPieceEditor.editText.length(), AbsoluteSizeSpan.class);
        for (Object sp : sizeSpans) {
            if (sp instanceof AbsoluteSizeSpan) {
                int spanStart = textPieceEditor.editText.getText().getSpanStart(sp);
                int spanEnd = textPieceEditor.editText.getText().getSpanEnd(sp);
                // A span that is still empty had nothing typed into it, so it is removed.
                if (spanStart == spanEnd) {
                    textPieceEditor.editText.getText().removeSpan(sp);
                    continue;
                }
                int flags = textPieceEditor.editText.getText().getSpanFlags(sp);
                // The span is replaced rather than having its flags changed. The new span has the
                // same size but no longer grows when text is typed at its edges.
                if (flags == Spanned.SPAN_INCLUSIVE_INCLUSIVE) {
                    textPieceEditor.editText.getText().removeSpan(sp);
                    AbsoluteSizeSpan newSpan = new AbsoluteSizeSpan(((AbsoluteSizeSpan)sp).getSize());
                    textPieceEditor.editText.getText().setSpan(newSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        // At cursor 0 there is no character before it, so the split pass is skipped.
        if (start > 0) {
            // Example: span 2..5 with the cursor at 5 is set again as 2..5, and no second part is
            // added because its end is not past the cursor.
            AbsoluteSizeSpan[] spans = textPieceEditor.editText.getText().getSpans(start - 1, start, AbsoluteSizeSpan.class);
            for (Object sp : spans) {
                if (sp instanceof AbsoluteSizeSpan) {
                    int spanStart = textPieceEditor.editText.getText().getSpanStart(sp);
                    int spanEnd = textPieceEditor.editText.getText().getSpanEnd(sp);
                    textPieceEditor.editText.getText().removeSpan(sp);
                    if (spanStart == spanEnd) {
                        continue;
                    }
                    AbsoluteSizeSpan newSpan = new AbsoluteSizeSpan(((AbsoluteSizeSpan)sp).getSize());
                    textPieceEditor.editText.getText().setSpan(newSpan, spanStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (spanEnd > start) {
                        AbsoluteSizeSpan newSpan2 = new AbsoluteSizeSpan(((AbsoluteSizeSpan)sp).getSize());
                        textPieceEditor.editText.getText().setSpan(newSpan2, start, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
    }

    final void updateSizeMenuChecks() {
        int start = textPieceEditor.editText.getSelectionStart();
        // Looks one character to each side of the cursor, clamped to 0 and to the text length.
        int leftOne = start > 0 ? start - 1 : start;
        int rightOne = start < textPieceEditor.editText.length() ? start + 1 : textPieceEditor.editText.length();
        // With no span at the cursor the size is the small step, 1.5 × textScale, e.g. about 60
        // for textScale 40.
        int textEffectiveSize = (int)(textScale * 0.12F / 0.08F);
        for (Object sp : textPieceEditor.editText.getText().getSpans(leftOne, rightOne, AbsoluteSizeSpan.class)) {
            if (sp instanceof AbsoluteSizeSpan) {
                int spanStart = textPieceEditor.editText.getText().getSpanStart(sp);
                int spanEnd = textPieceEditor.editText.getText().getSpanEnd(sp);
                int flags = textPieceEditor.editText.getText().getSpanFlags(sp);
                // An exclusive-exclusive span counts only with the cursor strictly inside; an inclusive-inclusive span also
                // counts at either edge. A later match overrides an earlier one.
                if (flags == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) {
                    if (spanStart < start && start < spanEnd) {
                        textEffectiveSize = ((AbsoluteSizeSpan)sp).getSize();
                    }
                } else if (flags == Spanned.SPAN_INCLUSIVE_INCLUSIVE) {
                    if (spanStart <= start && start <= spanEnd) {
                        textEffectiveSize = ((AbsoluteSizeSpan)sp).getSize();
                    }
                }
            }
        }

        // Steps for textScale 40 are about 60, 90, 120 and 180. They are checked from largest
        // down.
        final int textSizeSmall = (int)(textScale * 0.12F / 0.08F);
        final int textSizeNormal = (int)(textScale * 0.18F / 0.08F);
        final int textSizeLarge = (int)(textScale * 0.24F / 0.08F);
        final int textSizeLarger = (int)(textScale * 0.36F / 0.08F);
        // Example: a span of size 100 with textScale 40 is at least about 90 but below about 120,
        // so item 3 is ticked.
        if (textEffectiveSize >= textSizeLarger) {
            // actionMode must be set before this runs.
            actionMode.getMenu().findItem(R.id.action_text_piece_edit_mode__text_size__5_).setChecked(true);
        } else if (textEffectiveSize >= textSizeLarge) {
            actionMode.getMenu().findItem(R.id.action_text_piece_edit_mode__text_size__4_).setChecked(true);
        } else if (textEffectiveSize >= textSizeNormal) {
            actionMode.getMenu().findItem(R.id.action_text_piece_edit_mode__text_size__3_).setChecked(true);
        } else if (textEffectiveSize >= textSizeSmall) {
            actionMode.getMenu().findItem(R.id.action_text_piece_edit_mode__text_size__2_).setChecked(true);
        } else {
            // Reached only when the effective size is below 1.5 × textScale.
            actionMode.getMenu().findItem(R.id.action_text_piece_edit_mode__text_size__1_).setChecked(true);
        }
    }

    public void detach() {
        // The editor is hidden before the listener reference is dropped.
        textPieceEditor.hide();
        eventListener = null;
        // attach must set the provider again before applyColorSet or the alignment restore can run.
        textStyleProvider = null;
    }

    /**
     * Only stores values. An editor already shown is not moved, and the frame changes at the next
     * onDraw.
     */
    public void setBounds(float left, float top, float width, float height,
                          float horizontalMargin, float verticalMargin) {
        this.horizontalMargin = horizontalMargin;
        this.verticalMargin = verticalMargin;
        this.left = left;
        this.top = top;
        this.right = left+width;
        this.bottom = top+height;
    }

    public void attach(Context context, FrameLayout toolContainer,  TextEditListener eventListener, TextItem provider, boolean restore) {
        textStyleProvider = provider;
        this.eventListener = eventListener;
        this.toolContainer = toolContainer;
        // Margins are read now, so setBounds and the first onSizeChanged must come before attach.
        textPieceEditor.show(
                context,
                toolContainer, colorSet, getToolViewLeftMargin(),
                getToolViewTopMargin(),getToolViewRightMargin(),
                getToolViewBottomMargin(), eventListener, true);

        if (restore) {
            // Index 0 is a valid color set, so the test is zero or greater rather than positive.
            if (lastColorSet >= 0) {
                applyColorSet(lastColorSet);
            }
            if (lastVAlign >= 0) {
                // The style is set before updateGravity so that the edit text picks up the new
                // alignment.
                this.textStyleProvider.getStyle().setVAlign(lastVAlign);
                textPieceEditor.updateGravity();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    public ActionMode.Callback getActionModeCallback() {
        return actionModeCallback;
    }

    public int getBackgroundColor() {
        // The same color onDraw fills the view with.
        return colorSet.getBackground();
    }

    public float getToolViewBottomMargin() {
        // Distance from the view's bottom edge to the bounds plus the margin, e.g. 1000 - 800 + 96
        // = 296.
        return viewHeight - bottom + verticalMargin;
    }

    public float getToolViewLeftMargin() {
        // e.g. left 100 and margin 48 give 148.
        return left + horizontalMargin;
    }

    public float getToolViewRightMargin() {
        // e.g. width 1000, right 900 and margin 48 give 148.
        return viewWidth - right + horizontalMargin;
    }

    public float getToolViewTopMargin() {
        return top + verticalMargin;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fills the whole view before the frame is stroked over it.
        canvas.drawColor(colorSet.getBackground());
        borderPaint.setColor(colorSet.getCard());
        // Example: left 100, right 900 and margin 48 put the frame's left at 144 and its right at
        // 1000 - 148 + 4 = 856, inset from the bounds by the margin less 4.
        float l = getToolViewLeftMargin(), t = getToolViewTopMargin();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
        // The box the editor is laid out in from the four margins; the frame sits 4 px outside it.
        canvas.drawRect(l - 4, t - 4, viewWidth - getToolViewRightMargin() + 4,
                viewHeight - getToolViewBottomMargin() + 4, borderPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // Only the values are stored. The editor shown by attach keeps its old margins, while
        // onDraw uses the new size.
        viewWidth = w;
        viewHeight = h;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Only ever set here; nothing in this class clears it.
        textChanged = true;
    }

    public void setColorSet(Theme colorSet) {
        // Does not repaint. The next onDraw uses the new theme, but the editor's colors stay as
        // they were.
        this.colorSet = colorSet;
    }

    public void setEventListener(TextEditListener listener) {
        this.eventListener = listener;
    }
}
