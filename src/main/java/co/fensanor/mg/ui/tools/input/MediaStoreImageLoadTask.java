/*
 * The id is captured when the task is built, and the thumbnail is fetched from the content
 * resolver in doInBackground. onPostExecute then compares that id with the view's current one
 * before applying the bitmap.
 */
package co.fensanor.mg.ui.tools.input;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;

/**
 * Loads the MediaStore thumbnail of the view's image id off the UI thread and sets it on the view,
 * unless the view was given another id meanwhile.
 */
class MediaStoreImageLoadTask extends AsyncTask<MediaStoreImageItemImageView, Void, Bitmap> {
    final MediaStoreImageItemImageView view;
    final long imageId;

    MediaStoreImageLoadTask(MediaStoreImageItemImageView view) {
        this.view = view;
        this.imageId = view.imageId;
    }

    @Override
    protected Bitmap doInBackground(MediaStoreImageItemImageView... views) {
        try {
            return MediaStore.Images.Thumbnails.getThumbnail(
                    view.getContext().getContentResolver(), imageId,
                    MediaStore.Images.Thumbnails.MINI_KIND, null);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure yields null, which onPostExecute skips, so the view keeps whatever it
            // showed.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null && view.imageId == imageId)
            view.setImageBitmap(bitmap);
    }
}
