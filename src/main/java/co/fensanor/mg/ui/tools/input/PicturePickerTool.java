/*
 * On attach the tool fills two parallel lists, MediaStore ids and file paths, builds a
 * three-column GridView over them through PictureAdapter, and adds it to the frame with the given
 * insets as margins. The adapter picks a view class per row by the sign of the id, and a click
 * returns the path at that position to the listener. onResize only moves the grid, and detach
 * removes it; the lists are rebuilt on each attach.
 */
package co.fensanor.mg.ui.tools.input;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import co.fensanor.mg.ui.Theme;

import java.io.File;
import java.util.ArrayList;

/**
 * The in-app picture picker: a grid of the device's pictures inside the switcher's frame. Tapping
 * one hands its file path to the listener's onPicturePicked.
 */
public class PicturePickerTool extends Tool implements AdapterView.OnItemClickListener
{
    /**
     * Null while not attached; onResize and detach check it before use.
     */
    GridView grid = null;
    /**
     * Kept for the adapter, which colors each cell from it.
     */
    Theme theme;
    /**
     * MediaStore ids, -1 for a file found only in the Pictures folder; paths has the same order.
     */
    final ArrayList<Long> imageIds = new ArrayList<>();
    final ArrayList<String> paths = new ArrayList<>();

    @Override
    public String getTitle() {
        return "Pictures";
    }

    @Override
    public void attach(Context context, FrameLayout layout, float width, float height, Theme theme,
                       float left, float top, float right, float bottom, ToolListener listener)
    {
        super.attach(context, layout, width, height, theme, left, top, right, bottom, listener);
        this.theme = theme;
        // Loaded before the adapter is set, so the grid's first getCount already sees the full
        // list.
        loadPictures(context);

        grid = new GridView(context);
        grid.setNumColumns(3);
        grid.setAdapter(new PictureAdapter());
        grid.setOnItemClickListener(this);
        layout.addView(grid, getLayoutParams(left, top, right, bottom));
    }

    @Override
    public void onResize(Context context, FrameLayout layout, float width, float height, Theme theme,
                         float left, float top, float right, float bottom)
    {
        if (grid != null)
            grid.setLayoutParams(getLayoutParams(left, top, right, bottom));
    }

    @Override
    public void detach(FrameLayout layout)
    {
        if (grid != null && layout != null)
            layout.removeView(grid);
        // Cleared so a later onResize does nothing until the next attach.
        grid = null;
        super.detach(layout);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid position indexes paths directly, since the adapter's rows are the paths in the
        // same order.
        if (listener != null)
            listener.onPicturePicked(paths.get(position));
    }

    private static FrameLayout.LayoutParams getLayoutParams(float left, float top, float right, float bottom) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The float insets are truncated to whole pixels, so 12.7 becomes 12.
        params.setMargins((int) left, (int) top, (int) right, (int) bottom);
        return params;
    }

    /**
     * Newest pictures first from the MediaStore; when it lists none, the image files in the
     * Pictures folder.
     */
    private void loadPictures(Context context) {
        // Both lists are emptied first so a repeated attach doesn't append a second copy.
        imageIds.clear();
        paths.clear();
        try {
            // The projection puts the id in column 0 and the file path in column 1, which the loop
            // reads by index; sorting on DATE_ADDED descending puts the newest first.
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA },
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    imageIds.add(cursor.getLong(0));
                    paths.add(cursor.getString(1));
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (paths.isEmpty()) {
            File[] files = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).listFiles();
            if (files != null) {
                for (File file : files) {
                    // Lowercased so upper-case extensions such as .JPG also match; only files
                    // directly in the folder are listed, not those in subfolders.
                    String name = file.getName().toLowerCase();
                    if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg")
                            || name.endsWith(".png") || name.endsWith(".webp") || name.endsWith(".gif"))) {
                        // -1 sends this row to PictureItemImageView in the adapter.
                        imageIds.add(-1L);
                        paths.add(file.getPath());
                    }
                }
            }
        }
    }

    /**
     * One square thumbnail a picture; each view loads its bitmap off the UI thread when drawn.
     */
    class PictureAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A non-negative id uses the MediaStore thumbnail view, and -1 uses the file-decoding
            // view.
            long imageId = imageIds.get(position);
            if (imageId >= 0) {
                // A recycled view is reused only when it is of the same class; otherwise a new one
                // is made.
                MediaStoreImageItemImageView view = convertView instanceof MediaStoreImageItemImageView
                        ? (MediaStoreImageItemImageView) convertView
                        : new MediaStoreImageItemImageView(parent.getContext());
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setBackgroundColor(theme.getBackground());
                view.setBorderLineColor(theme.getBorder());
                // The id is set only when it changes, so a recycled view already showing this
                // picture keeps its image.
                if (view.imageId != imageId)
                    view.setImageId(imageId);
                return view;
            }
            PictureItemImageView view = convertView instanceof PictureItemImageView
                    ? (PictureItemImageView) convertView
                    : new PictureItemImageView(parent.getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setBackgroundColor(theme.getBackground());
            view.setBorderLineColor(theme.getBorder());
            File file = new File(paths.get(position));
            // On a new path the old bitmap is cleared at once, so the cell doesn't show the
            // previous picture, and reloadPending marks it for loading.
            if (!file.equals(view.file)) {
                view.file = file;
                view.setImageBitmap(null);
                view.reloadPending = true;
            }
            return view;
        }
    }
}
