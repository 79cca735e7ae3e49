/*
 * Drives the main activity under Robolectric to check that a stored graph loads onto the canvas.
 * It also checks that a drag moves the view, that the moved view comes back after the activity is
 * destroyed and rebuilt, and that a title typed in the sheet-title dialog reaches the repository.
 * The helpers share one pattern: they dispatch synthetic touches, then advance the main looper so
 * that posted work runs before the next assertion.
 */
package co.fensanor.mg.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import co.fensanor.mg.layout.Dendrogram;
import co.fensanor.mg.layout.SheetNode;
import co.fensanor.sheetviewer.AppDriver;
import co.fensanor.sheetviewer.R;
import co.fensanor.sheetviewer.SheetGraphViewerActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The canvas as the activity builds it: a stored graph shown, moved, restored, and a sheet titled. */
@RunWith(RobolectricTestRunner.class)
public class EditorCanvasTest {

	@Before
	public void acceptTerms() throws Exception {
		AppDriver.acceptTerms();
	}

	private static SheetGraphView canvasOf(ActivityController<SheetGraphViewerActivity> controller) {
		return AppDriver.child(controller.get(), SheetGraphView.class);
	}

	private static void settle(SheetGraphView view) throws Exception {
		// One bitmap the size of the view is reused for every frame drawn while waiting.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// the graph is loaded off the main thread: wait for it in real time on a busy machine
		AppDriver.waitFor(() -> {
			view.draw(new Canvas(bitmap));
			// A frame is drawn on each round before the sheet list is checked, so the wait ends as
			// soon as the loaded graph reaches the view.
			return !view.sheets.isEmpty();
		}, 20000);
		// Twenty rounds of 50 ms of looper time, with a draw after each, give posted work one
		// second in all to settle before the view state is read.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			view.draw(new Canvas(bitmap));
		}
	}

	private static void touch(SheetGraphView view, int action, long down, float x, float y) {
		// The same down time is passed for every event of a gesture so the view treats them as
		// one, with metaState 0.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		// Idling for 100 ms after each event runs whatever the view posted in response to it.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
	}

	@Test
	public void storedGraphIsShownAndADragIsKeptAcrossARestart() throws Exception {
		ActivityController<SheetGraphViewerActivity> first = Robolectric.buildActivity(SheetGraphViewerActivity.class).setup();
		SheetGraphView view = canvasOf(first);
		settle(view);
		assertFalse(view.sheets.isEmpty());
		String before = view.getViewStatusAsString();

		long down = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		touch(view, MotionEvent.ACTION_DOWN, down, x, y);
		// Ten moves of 8 px left and 4 px up each end 80, 40 px from the start, which is where the
		// up event is sent.
		for (int i = 1; i <= 10; i++)
			touch(view, MotionEvent.ACTION_MOVE, down, x - 8 * i, y - 4 * i);
		touch(view, MotionEvent.ACTION_UP, down, x - 80, y - 40);
		settle(view);
		String moved = view.getViewStatusAsString();
		assertNotEquals(before, moved);

		// Destroying the activity and building a new one makes the second view take its state from
		// storage rather than from memory.
		first.pause().stop().destroy();
		ActivityController<SheetGraphViewerActivity> second = Robolectric.buildActivity(SheetGraphViewerActivity.class).setup();
		SheetGraphView again = canvasOf(second);
		settle(again);
		assertEquals(moved, again.getViewStatusAsString());
	}

	@Test
	public void aTitleChangedInTheDialogIsStored() throws Exception {
		ActivityController<SheetGraphViewerActivity> controller = Robolectric.buildActivity(SheetGraphViewerActivity.class).setup();
		SheetGraphView view = canvasOf(controller);
		settle(view);
		Dendrogram graph = view.getSheetGraph();
		SheetNode root = graph.rootAt(0);
		double margin = graph.getModel().getVMargin();
		// The tap lands over the root's horizontal middle and half a vertical margin above its top
		// edge, in the gap above the sheet.
		float x = (float) view.graphToPixelX(root.location.getText().coords[0] + root.getSize().x / 2);
		float y = (float) view.graphToPixelY(root.location.getText().coords[1] - margin / 2);
		long down = SystemClock.uptimeMillis();
		touch(view, MotionEvent.ACTION_DOWN, down, x, y);
		touch(view, MotionEvent.ACTION_UP, down, x, y);
		// The extra 400 ms lets delayed tap handling open the dialog before it is fetched.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.sheet_title_edit_dialog__sheet_title_edittext)).setText("Groceries");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// The title is read back from the repository and not from the in-memory graph, so the
		// assertion shows it was stored.
		Dendrogram stored = view.sheetRepository.loadSheetGraph(graph.getTimestamp());
		assertEquals("Groceries", stored.rootAt(0).getName());
	}
}
