/*
 * Relays image tool events to the viewer activity and its sheet graph view. A picked picture
 * becomes an image piece on the panel, the camera and gallery choices launch other activities for
 * a result, and ending the action mode refreshes the view and can show the panel again. It writes
 * the activity's actionMode and image_uri_ fields directly.
 */
package co.fensanor.sheetviewer;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import co.fensanor.mg.ui.editor.SheetGraphView;
import co.fensanor.mg.ui.tools.input.ToolListener;

/**
 * Connects the viewer activity with the image input tool
 */
class ImageInputHandler implements ToolListener {
    ImageInputHandler(SheetGraphViewerActivity activity, SheetGraphView panel) {
        this.activity = activity;
        this.panel = panel;
    }
    
    final SheetGraphViewerActivity activity;
    private final SheetGraphView panel;

    /**
     * The panel is shown again only when the piece tool is not visible.
     */
    @Override
    public void onActionModeDestroyed() {
        activity.postRefresh();
        activity.actionMode = null;
        if(activity.piece_tool_.getVisibility() != View.VISIBLE) {
            panel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPicturePicked(String text) {
        panel.addImagePiece(text);
        activity.postRefresh();
        if(activity.actionMode != null) {
            activity.actionMode.finish();
        }
        activity.actionMode = null;
    }

    /**
     * Creates a JPEG entry in external MediaStore images and passes its Uri as EXTRA_OUTPUT, so
     * the camera writes the photo there; the Uri is kept on the activity for the REQUEST_CAMERA
     * result.
     */
    @Override
    public void onCameraChosen() {
        Intent cam_intent = new Intent();
        cam_intent.setAction(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.Media.MIME_TYPE,"image/jpeg");
        activity.image_uri_ = activity.getContentResolver().insert(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        cam_intent.putExtra(MediaStore.EXTRA_OUTPUT, activity.image_uri_);
        activity.startActivityForResult(cam_intent,SheetGraphViewerActivity.REQUEST_CAMERA);   
    }

    /**
     * CATEGORY_OPENABLE limits the picker to images that can be opened as a stream.
     */
    @Override
    public void onGalleryChosen() {
        Intent in = new Intent();
        in.setAction(Intent.ACTION_GET_CONTENT);
        in.setType("image/*");
        in.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(in,SheetGraphViewerActivity.REQUEST_GALLERY);  
    }    
}
