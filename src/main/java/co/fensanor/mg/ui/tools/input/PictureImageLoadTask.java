/*
 * The file and width are captured when the task is built. doInBackground decodes in two passes,
 * first bounds only and then pixels with a sample size, and onPostExecute applies the result only
 * if the view still holds the same File object.
 */
package co.fensanor.mg.ui.tools.input;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;

/**
 * Decodes the view's picture file off the UI thread, scaled down to about the view's width, and
 * sets it on the view, unless the view was given another file meanwhile.
 */
class PictureImageLoadTask extends AsyncTask<PictureItemImageView, Void, Bitmap> {
    final PictureItemImageView view;
    final File file;
    final int width;

    PictureImageLoadTask(PictureItemImageView view) {
        this.view = view;
        this.file = view.file;
        this.width = view.getWidth();
    }

    @Override
    protected Bitmap doInBackground(PictureItemImageView... views) {
        if (file == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inJustDecodeBounds = false;
        // Example: an image 4000 px wide and a view 300 px wide give 4000 / 300 = 13 by integer
        // division; a width of 0 is treated as 1, and a bounds result below 1 still gives a sample
        // size of 1.
        options.inSampleSize = Math.max(1, options.outWidth / Math.max(1, width));
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Reference comparison works because the adapter assigns a new File only when the row's
        // path differs.
        if (bitmap != null && view.file == file)
            view.setImageBitmap(bitmap);
    }
}
