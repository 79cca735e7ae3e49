/*
 * Holds a row's icon and label views in the row's tag, so ColorLabelAdapter looks them up once per
 * inflated row.
 */
package co.fensanor.mg.ui.editor;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	ImageView icon;
	TextView label;
}
