/*
 * Receives the cut, copy, trim and reset commands from a CutView's action menu.
 */
package co.fensanor.mg.ui.tools.cut;

public interface CutListener {
    void onCut(CutView view);
    void onCopy(CutView view);
    void onTrim(CutView view);
    void onCopyOriginal(CutView view);
    void onResetTrimming(CutView view);
    void onActionModeDestroyed();
}
