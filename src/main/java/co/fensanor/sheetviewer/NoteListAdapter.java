/*
 * Fills a list of NoteListItem entries with rows of three kinds: header rows, rows with an icon,
 * and rows with a dropdown menu button. Recycled views keep their child views in a
 * NoteListViewHolder tag, so each call only rebinds. Every branch sets the visibility, item ID and
 * anchor of the dropdown button, because a recycled view still carries whatever the row it last
 * showed had set. A click on the dropdown reaches itemListener through ItemMenuClickListener.
 */
package co.fensanor.sheetviewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class NoteListAdapter extends ArrayAdapter {

    private LayoutInflater inflater;
    /**
     * May be null; ItemMenuClickListener checks before calling it.
     */
    NoteItemMenuListener itemListener;
 
 
    public NoteListAdapter(Context context, int tvResId, ArrayList arrayList
    		, NoteItemMenuListener listener) {
        super(context, tvResId, arrayList);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      itemListener = listener;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        NoteListViewHolder holder = null;
      
        // A new row is inflated and wired to the click listener once; later calls reuse the holder
        // from the tag.
        if( view == null )
        {
            view = inflater.inflate(R.layout.note_list_view__item__view, parent, false);
            holder = new NoteListViewHolder();
            holder.iconView = (ImageView)view.findViewById(R.id.note_list_view__item__icon_view);
            holder.textView = (TextView)view.findViewById(R.id.note_list_view__item__text_view);
            holder.headerLayout = (LinearLayout)view.findViewById(R.id.note_list_view__item__llayout_header);
            holder.titleLayout = (LinearLayout)view.findViewById(R.id.note_list_view__item__llayout_item_title);
            holder.dropdownButton =
            		(NoteListViewItemImageView)view.findViewById(R.id.note_list_view__item__dropdown_menu_button);
            holder.dropdownButton.setOnClickListener(new ItemMenuClickListener(this));
            view.setTag(holder);
        }
        else
        {
            holder = (NoteListViewHolder)view.getTag();
        }
      
        // Header rows show only the header layout; ID -1 and a null anchor clear what a recycled
        // row may have left.
        if (((NoteListItem)getItem(position)).header) {
        	holder.headerLayout.setVisibility(View.VISIBLE);
        	holder.titleLayout.setVisibility(View.INVISIBLE);
        	holder.dropdownButton.setItemID(-1);
        	holder.dropdownButton.setAnchorView(null);
        } else {
        	holder.headerLayout.setVisibility(View.INVISIBLE);
        	holder.titleLayout.setVisibility(View.VISIBLE);
        	holder.textView.setText(((NoteListItem)getItem(position)).text);
            int iconRes = ((NoteListItem)getItem(position)).iconRes;
            // iconRes of -1 means no icon: the row shows the dropdown button instead, and only
            // those rows get a real ID.
            if (iconRes != -1) {
                holder.iconView.setImageResource(iconRes);
                holder.iconView.setVisibility(View.VISIBLE);
                holder.dropdownButton.setImageDrawable(null);
                holder.dropdownButton.setVisibility(View.INVISIBLE);
                holder.dropdownButton.setItemID(-1);
                holder.dropdownButton.setAnchorView(null);
            } else {
                holder.iconView.setImageDrawable(null);
                holder.iconView.setVisibility(View.INVISIBLE);
                holder.dropdownButton.setImageResource(R.drawable.ic_action_listitem_dropdown_button);
                holder.dropdownButton.setVisibility(View.VISIBLE);
                // The ID is the list position, not a graph ID; for example row 3 sends 3, which
                // SheetGraphViewerActivity.getSheetGraphIdAt later maps to a graph.
                holder.dropdownButton.setItemID(position);
                holder.dropdownButton.setAnchorView(holder.titleLayout);
            }
        }
        
        return view;
    }
}
