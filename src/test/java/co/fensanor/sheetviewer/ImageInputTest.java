/*
 * Drives SheetGraphViewerActivity under Robolectric and checks that a picture ends up as an
 * ImagePiece link on the selected sheet, or that nothing is left behind when the camera is
 * cancelled. build stores the terms acceptance and the gallery choice before the activity exists,
 * so the activity finds them when it starts. Each test then brings the activity up, fully or only
 * part way. tap and settle synthesise touches and run the main looper and the canvas drawing
 * forward. waitFor polls a condition for up to 10 seconds, because the picture lands
 * asynchronously.
 */
package co.fensanor.sheetviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import co.fensanor.mg.shapes.ImagePiece;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 12's ways in through the activity: the chooser's picture button (in-app picture tool or the
 * external gallery), the camera, and a picture that arrives before the graph is loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageInputTest {
	/**
	 * Set by build and read by every helper; it holds the instance from the latest build.
	 */
	SheetGraphViewerActivity activity;

	/** Accepts the terms and sets the gallery preference as the app stores them; builds the activity. */
	private ActivityController<SheetGraphViewerActivity> build(boolean externalGallery) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		AppDriver.acceptTerms();
		// The key must match the stored key exactly. true makes the picture button launch an
		// external picker for a result, and false opens the in-app tool.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("use_external_gallary_app", externalGallery).commit();
		ActivityController<SheetGraphViewerActivity> controller = Robolectric.buildActivity(SheetGraphViewerActivity.class);
		// get() returns the instance before any lifecycle call, so each test chooses between
		// setup() and a partial lifecycle.
		activity = controller.get();
		return controller;
	}

	private static File png(File file) throws Exception {
		// mkdirs is needed because the Pictures or cache folder may not exist yet in the test file
		// system.
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/** Lets the canvas draw its animations to the end. */
	private void settle() {
		View canvas = activity.sheet_graph_view_;
		Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
		// Thirty rounds of 50 ms give 1.5 s of looper time. A draw follows each round, so
		// animations that advance on drawing reach their end.
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			canvas.draw(new Canvas(bitmap));
		}
	}

	private void tap(View view, float x, float y) {
		long down = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, read as a tap. The 400 ms idle
		// afterwards lets delayed click handling posted to the looper run.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		settle();
	}

	/** Taps the "+" of the new graph's empty sheet in the middle, then the chooser's picture button there. */
	private void pictureButton() {
		View canvas = activity.sheet_graph_view_;
		tap(canvas, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
		// Both taps hit the centre, so this relies on the chooser's picture button sitting where
		// the "+" was.
		tap(canvas, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		AppDriver.waitFor(done, 10000);
	}

	private boolean imageOnSheet() {
		// Throws if no sheet is selected, which is why the last test checks getSelectedSheet()
		// first.
		for (Object link : activity.sheet_graph_view_.getSelectedSheet().getLinks())
			if (link instanceof ImagePiece)
				return true;
		return false;
	}

	@Test
	public void aPicturePickedInTheInAppToolLandsOnTheSheet() throws Exception {
		// The picture is written before the activity starts, so the in-app tool can list it. The
		// test assumes it is the grid's first item.
		png(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "shot.png"));
		build(false).setup();
		settle();
		pictureButton();
		assertEquals(View.VISIBLE, activity.image_input_tool_.getVisibility());
		// The picture grid is taken to be the newest child of the content frame.
		GridView grid = (GridView) activity.content_frame_.getChildAt(activity.content_frame_.getChildCount() - 1);
		ImageView thumbnail = (ImageView) grid.getChildAt(0);
		activity.content_frame_.draw(new Canvas(Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888)));
		// Assumes the thumbnail's drawable is a BitmapDrawable and waits until its bitmap is
		// loaded.
		waitFor(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);

		tap(grid, thumbnail.getLeft() + thumbnail.getWidth() / 2f, thumbnail.getTop() + thumbnail.getHeight() / 2f);
		waitFor(this::imageOnSheet);
		// the action mode has ended and the canvas is back
		assertNull(activity.actionMode);
		assertEquals(View.VISIBLE, activity.sheet_graph_view_.getVisibility());
		assertEquals(View.INVISIBLE, activity.image_input_tool_.getVisibility());
		// An index of -1 means the grid has been removed from the frame.
		assertEquals(-1, activity.content_frame_.indexOfChild(grid));
	}

	@Test
	public void aGalleryResultWithAFileUriLandsOnTheSheet() throws Exception {
		build(true).setup();
		settle();
		pictureButton();
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		// Request code 7 is the gallery's. The last test sends its result with the same code.
		assertEquals(7, picker.requestCode);
		File file = png(new File(activity.getCacheDir(), "picked.png"));
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		waitFor(this::imageOnSheet);
	}

	@Test
	public void aCancelledCameraFromTheToolLeavesNothing() throws Exception {
		build(false).setup();
		settle();
		pictureButton();
		Menu menu = activity.actionMode.getMenu();
		// The first action-mode item is the one that, as the next asserts show, starts the camera
		// with request code 1.
		menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
		IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(1, camera.requestCode);
		// The output uri handed to the camera; after the cancel, no media row may remain under it.
		Uri entry = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		settle();
		try (Cursor rows = activity.getContentResolver().query(entry, null, null, null, null)) {
			assertEquals(0, rows.getCount());
		}
		assertFalse(imageOnSheet());
		assertEquals(View.VISIBLE, activity.sheet_graph_view_.getVisibility());
		assertEquals(View.INVISIBLE, activity.image_input_tool_.getVisibility());
	}

	@Test
	public void aPictureThatArrivesBeforeTheGraphIsLoadedLandsOnceItIs() throws Exception {
		// Stops short of resume. The next asserts show the graph is still unloaded at this point.
		ActivityController<SheetGraphViewerActivity> controller = build(false).create().start().postCreate(null);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// Inserts a media row, then writes a real PNG at the row's DATA path so the content uri
		// resolves to image data.
		Uri media = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (Cursor row = activity.getContentResolver().query(media, new String[] { MediaStore.Images.Media.DATA }, null, null, null)) {
			row.moveToFirst();
			png(new File(row.getString(0)));
		}
		// the gallery's answer to the activity created anew after the picker
		shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, new Intent().setData(media));
		assertNull(activity.sheet_graph_view_.getSheetGraph());
		// The picture is held as pending, not dropped, while no graph is loaded.
		assertTrue(activity.pending_import_);
		controller.resume().visible();
		// The null check comes first because imageOnSheet dereferences the selected sheet.
		waitFor(() -> activity.sheet_graph_view_.getSelectedSheet() != null && imageOnSheet());
	}
}
