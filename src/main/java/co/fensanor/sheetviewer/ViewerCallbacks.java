/*
 * Routes the sheet view's events to SheetGraphViewerActivity: text editing, picture choosing,
 * photo capture, tool toggling and mode changes. It holds no state of its own and reads and writes
 * the activity's fields directly.
 */
package co.fensanor.sheetviewer;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import co.fensanor.mg.shapes.TextItem;
import co.fensanor.mg.ui.editor.SheetGraphView;
import co.fensanor.mg.ui.editor.SheetListener;

class ViewerCallbacks implements SheetListener {
	final SheetGraphViewerActivity activity;

	ViewerCallbacks(SheetGraphViewerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onBackgroundLongPress() {
		// Resets the guide and refreshes the view, then ends any open action mode; the field is
		// cleared even when none was open.
		activity.sheet_graph_view_.resetGuide();
		activity.postRefresh();
		if (activity.actionMode != null)
			activity.actionMode.finish();
		activity.actionMode = null;
	}

	@Override
	public void onEditText(SheetGraphView sheetGraphView, TextItem item,
			boolean isNew, float startX, float startY, float width, float height)  {
		// isNew is handed to the listener because onFinishedEditing does not report it.
		activity.startPieceMode(new ShapeChosenListener(this, isNew), item, startX,
				startY, width, height, isNew);
	}

	@Override
	public void onChoosePicture(SheetGraphView sheetGraphView, float startX, float startY, float scaleX, float scaleY) {
		// With an external gallery, the result comes back through onActivityResult under
		// REQUEST_GALLERY; otherwise the in-app input mode picks the picture.
		if (activity.use_external_gallery_app_) {
			Intent getIntent = new Intent();
			getIntent.setAction(Intent.ACTION_GET_CONTENT);
			getIntent.setType("image/*");

			getIntent.addCategory(Intent.CATEGORY_OPENABLE);

			// Kick off the mediaContent picker
			activity.startActivityForResult(getIntent, SheetGraphViewerActivity.REQUEST_GALLERY);
		} else {
			activity.startInputMode(activity.content_frame_, sheetGraphView, startX, startY, scaleX, scaleY);
		}
	}

	@Override
	public void onSheetSized(SheetGraphView sheetGraphView, int l, int t, int r, int b) {
		// Reopens the current graph whenever the sheet view reports a new size.
		activity.openSheetGraph(false, true);
	}

	@Override
	public void onTakePhoto() {
		Intent it = new Intent();
		it.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		ContentValues values = new ContentValues(1);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// Creates an empty image record first so the camera writes the full picture to that URI;
		// the URI is kept on the activity so the result can later be resolved.
		activity.image_uri_ = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						values);
		it.putExtra(MediaStore.EXTRA_OUTPUT, activity.image_uri_);
		activity.startActivityForResult(it, SheetGraphViewerActivity.REQUEST_CAMERA);
	}

	@Override
	public void onPieceSelectionChanged() {
		// Resets the cut tool and redraws it whenever the selection changes.
		activity.cut_tool_.reset();
		activity.cut_tool_.invalidate();
	}

	@Override
	public void onToggleSheetTools() {
		// Does nothing without a selected piece; any visibility other than INVISIBLE counts as
		// shown and hides the tool.
		if (activity.sheet_graph_view_.hasSelectedPiece()) {
			if (activity.cut_tool_.getVisibility() == View.INVISIBLE) {
				activity.showCutTool();
			} else {
				activity.hideCutTool();
			}
		}
	}

	@Override
	public void onPieceLongPress() {
		activity.startPastingMode(activity.sheet_graph_view_);
	}
}
