/*
 * Adapter for the color label spinner. Position 0 is the "no tag" row, and position p ≥ 1 shows
 * ColorSets entry p − 1. Both getView and getDropDownView delegate to createItemView, which reuses
 * a recycled row through the ViewHolder kept in its tag.
 */
package co.fensanor.mg.ui.editor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.fensanor.sheetviewer.R;
import co.fensanor.mg.ui.ColorSets;

import java.util.ArrayList;

public class ColorLabelAdapter extends ArrayAdapter {
	private LayoutInflater inflater;
	
	public ColorLabelAdapter( Context context, int textViewResourceId, ArrayList objects ) {
		super( context, textViewResourceId, objects );
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public View createItemView(int position, View convertView, ViewGroup parent) {
		final View view;
		ViewHolder viewHolder;
		
		// A new row is inflated only when nothing was recycled; the holder is stored in the tag so
		// the else branch can read it back.
		if( convertView == null ) {
			view = inflater.inflate(R.layout.picture_list_view__item_icon_text, parent, false);
			
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) view.findViewById(R.id.picture_list_view__item_icon_text__icon);
			viewHolder.label = (TextView) view.findViewById(R.id.picture_list_view__item_icon_text__text);
			view.setTag( viewHolder );
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// Position 0 ignores its list item and always shows the no-color icon and fixed text.
		if( position == 0 ) {
			viewHolder.icon.setImageResource( R.drawable.ic_menu_color_set__no_color );
			viewHolder.label.setText( "no tag" );
		} else {
			// The list may hold at most ColorSets.ICON_IDS.length + 1 items, or this index runs
			// past the icon array.
			viewHolder.icon.setImageResource( ColorSets.ICON_IDS[position - 1] );
			String cl = (String) getItem(position);
			// An empty label falls back to the built-in name; for example, position 3 holding ""
			// shows ColorSets.NAMES[2].
			if( cl.length() <= 0 ) {
				viewHolder.label.setText( ColorSets.NAMES[position - 1] );
			} else {
				viewHolder.label.setText( cl );
			}
		}
		
		return view;
	}
	 
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createItemView(position, convertView, parent);
	}
	 
	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		return createItemView( position, convertView, parent);
	}
}
