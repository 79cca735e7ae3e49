/*
 * Callback run when editing a text item ends, with a flag for whether it changed.
 */
package co.fensanor.mg.ui.tools.cut;

import co.fensanor.mg.shapes.TextItem;

public interface TextEditListener
{
    void onFinishedEditing(TextItem editedItem, boolean textChanged);
}
