/*
 * Drives image and text pieces through the main activity: picking a picture from the gallery,
 * writing text from the chooser, and holding a piece down for paste mode. In paste mode a piece
 * can be moved, stretched, rotated, trimmed or discarded, and it can be cut with the outline tool.
 * Taps go to the canvas or to the cut view as synthetic motion events, and the main looper is
 * advanced so posted work runs before the next step. Each result is checked on the in-memory graph
 * and again on a graph loaded from the repository, where the sheet is found by the graph point at
 * its middle. Screen and graph positions are converted with the view's own transforms.
 */
package co.fensanor.mg.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import co.fensanor.mg.geometry.Vector2;
import co.fensanor.mg.layout.Dendrogram;
import co.fensanor.mg.layout.SheetNode;
import co.fensanor.mg.shapes.Layer;
import co.fensanor.mg.shapes.Span;
import co.fensanor.mg.shapes.TextItem;
import co.fensanor.mg.ui.ColorSets;
import co.fensanor.mg.ui.tools.cut.CutView;
import co.fensanor.sheetviewer.AppDriver;
import co.fensanor.sheetviewer.R;
import co.fensanor.sheetviewer.SheetGraphViewerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Image and text pieces, paste mode and the cut tool, driven through the activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PiecesTest {
	ActivityController<SheetGraphViewerActivity> controller;
	SheetGraphView view;

	@Before
	public void acceptTermsAndUseTheGallery() throws Exception {
		AppDriver.acceptTerms();
		// With this preference set to true, the picture button starts another activity, and
		// pasteImage answers it through the shadow activity.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("use_external_gallary_app", true).commit();
	}

	@After
	public void stop() {
		// The controller is null when a test failed before start, in which case there is nothing
		// to tear down.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private void start() throws Exception {
		controller = Robolectric.buildActivity(SheetGraphViewerActivity.class).setup();
		findCanvas();
	}

	private void findCanvas() throws Exception {
		view = child(SheetGraphView.class);
		// Taps are aimed at sheet positions, so this waits for both the graph and its drawn
		// sheets.
		waitFor(() -> view.getSheetGraph() != null && !view.sheets.isEmpty());
	}

	private <T extends View> T child(Class<T> type) {
		return AppDriver.child(controller.get(), type);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		AppDriver.waitFor(condition, 10000);
	}

	/** The graph as stored, once the writer has applied what is queued. */
	private Dendrogram stored() {
		return view.sheetRepository.loadSheetGraph(view.getSheetGraph().getTimestamp());
	}

	private static File png(int color) throws Exception {
		// The 40 by 60 bitmap is filled with one colour, so any drawn pixel of the piece shows
		// that colour; each call overwrites the same file.
		Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static void touch(View target, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Each event gets its own down time, equal to its event time.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		target.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void tap(View target, float x, float y) {
		touch(target, MotionEvent.ACTION_DOWN, x, y);
		touch(target, MotionEvent.ACTION_UP, x, y);
		// 400 ms of looper time after the up lets tap handling run before the next step.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	/** An event with two fingers down, at a and b. */
	private static void touch(View target, int action, float[] a, float[] b) {
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			// Finger 0 is placed at a and finger 1 at b.
			at[i].x = (i == 0 ? a : b)[0];
			at[i].y = (i == 0 ? a : b)[1];
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		target.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Pixel coordinates of the graph point. */
	private float[] at(Vector2 p) {
		return new float[] { (float) view.graphToPixelX(p.coords[0]), (float) view.graphToPixelY(p.coords[1]) };
	}

	private static Vector2 middle(SheetNode sheet) {
		Vector2 p = new Vector2(sheet.location.getText());
		// The text location is the sheet's top-left corner, so half the size is added in each
		// axis.
		p.translate(sheet.getSize().x / 2, sheet.getSize().y / 2);
		return p;
	}

	/** Taps an empty sheet's "+", then the chooser's button (0 camera, 1 picture, 2 keyboard). */
	private void choose(SheetNode sheet, int button) {
		float[] plus = at(middle(sheet));
		tap(view, plus[0], plus[1]);
		// Scans the pixel columns along the chooser's centre row for the first one that hits the
		// wanted button, then taps a twentieth of the view's width further right so the tap lands
		// inside the button rather than on its edge.
		for (int x = 0; x < view.getWidth(); x++) {
			if (view.guide.hitTest(new Vector2(x, view.guide.centerY)) == button) {
				tap(view, x + view.getWidth() / 20f, view.guide.centerY);
				return;
			}
		}
		throw new AssertionError("no chooser");
	}

	/** Picks a file in the gallery from the chooser's picture button; returns the piece made of it. */
	private Layer pasteImage(SheetNode sheet, File file) throws Exception {
		choose(sheet, 1);
		ShadowActivity shadow = shadowOf(controller.get());
		// The started activity is answered with RESULT_OK and the file's URI, in the form a
		// gallery returns.
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The pasted piece ends up selected, which is what this wait watches for.
		waitFor(() -> view.getSelectedPiece() != null);
		return view.getSelectedPiece();
	}

	/** The action mode on screen: its menu items are what the user picks. */
	private ActionMode mode() throws Exception {
		View decor = controller.get().getWindow().getDecorView();
		// The action mode is read by reflection from a field of the decor view, because the menu
		// items a user would tap belong to it.
		Field primary = decor.getClass().getDeclaredField("mPrimaryActionMode");
		primary.setAccessible(true);
		return (ActionMode) primary.get(decor);
	}

	private void pick(int item) throws Exception {
		mode().getMenu().performIdentifierAction(item, 0);
		ShadowLooper.idleMainLooper();
	}

	/** A graph point on the piece: its sheet's middle, moved by the piece's offset in the sheet. */
	private static Vector2 onPiece(SheetNode sheet, Layer piece) {
		Vector2 p = middle(sheet);
		// The piece's origin is its offset within the sheet, and it is added on top of the sheet's
		// middle.
		Vector2.sum(p, p, piece.getOrigin());
		return p;
	}

	@Test
	public void anImagePickedBeforeTheGraphIsLoadedIsPastedOnLoadAndShownFromTheCacheAfterARestart() throws Exception {
		File picked = png(Color.RED);
		controller = Robolectric.buildActivity(SheetGraphViewerActivity.class).create();
		// The picked image is delivered before start, so the result arrives before the graph is
		// loaded; the remaining lifecycle steps are then run by hand.
		shadowOf(controller.get()).callOnActivityResult(7, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		controller.start().postCreate(null).resume().visible();
		findCanvas();
		waitFor(() -> view.getSelectedPiece() != null);
		SheetNode sheet = view.getSelectedSheet();
		assertEquals("image", view.getSelectedPiece().getName());
		assertEquals(1, stored().findFirst(middle(sheet)).getLinks().size());

		// With the picked file deleted, the piece can only be drawn after the restart from what
		// was kept in the cache.
		picked.delete();
		controller.pause().stop().destroy();
		start();
		SheetNode again = view.getSheetGraph().findFirst(middle(sheet));
		Layer piece = (Layer) again.getLinks().get(0);
		// The draw waits until the piece reports ready with the view's converter, colour set and
		// cache.
		waitFor(() -> piece.isReady(view.unitConverter, view.colorSet, view.bitmapCache));
		float[] p = at(onPiece(again, piece));
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		assertEquals(Color.RED, screen.getPixel((int) p[0], (int) p[1]));
	}

	@Test
	public void aTextWrittenFromTheChooserIsPlacedAndATapOnItEditsIt() throws Exception {
		start();
		SheetNode sheet = view.getSheetGraph().rootAt(0);
		choose(sheet, 2);
		EditText edit = child(EditText.class);
		edit.setText("Milk ");
		// The cursor is put at the end, so the size picked next applies to the text typed from
		// there on.
		edit.setSelection(edit.length());
		pick(R.id.action_text_piece_edit_mode__text_size__5_);
		edit.getText().append("eggs");
		pick(R.id.action_text_piece_edit_mode__style__vertical_alignment__bottom);
		pick(ColorSets.ACTION_IDS[3]);
		mode().finish();
		ShadowLooper.idleMainLooper();

		TextItem placed = (TextItem) stored().findFirst(middle(sheet)).getLinks().get(0);
		assertEquals("Milk eggs", placed.getText());
		assertEquals(2, placed.getStyle().getVAlign());
		assertEquals(3, placed.getStyle().getColorSetNo());
		// The last span covers "eggs", which was typed after the size pick.
		Span last = placed.getSpans()[placed.getSpans().length - 1];
		assertEquals(0.36f, last.ratio, 0);

		float[] p = at(onPiece(sheet, view.getSelectedPiece()));
		// A tap on the placed piece reopens it for editing rather than adding another piece, so
		// storage still holds a single link.
		tap(view, p[0], p[1]);
		edit.setText("Milk, eggs, bread");
		mode().finish();
		ShadowLooper.idleMainLooper();
		List links = stored().findFirst(middle(sheet)).getLinks();
		assertEquals(1, links.size());
		assertEquals("Milk, eggs, bread", ((TextItem) links.get(0)).getText());
	}

	/** Holds a finger down on the piece: it is picked up for paste mode. */
	private void holdDown(SheetNode sheet, Layer piece) {
		float[] p = at(onPiece(sheet, piece));
		touch(view, MotionEvent.ACTION_DOWN, p[0], p[1]);
		// 700 ms of looper time between down and up turns the touch into a long press.
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		touch(view, MotionEvent.ACTION_UP, p[0], p[1]);
	}

	/** Taps the selected image piece for the cut tool and draws a closed triangle round p on it. */
	private void outline(float[] p) {
		tap(view, p[0], p[1]);
		triangle(p);
	}

	/** Draws a closed triangle round p with the cut tool on screen. */
	private void triangle(float[] p) {
		CutView cut = child(CutView.class);
		assertEquals(View.VISIBLE, cut.getVisibility());
		// Three corners 40 px around p; the fourth tap, back on the first corner, closes the
		// outline.
		tap(cut, p[0] - 40, p[1] - 40);
		tap(cut, p[0] + 40, p[1] - 40);
		tap(cut, p[0], p[1] + 40);
		tap(cut, p[0] - 40, p[1] - 40);
	}

	/** A touch of several fingers, each with its pointer id, at the given places. */
	private static void fingers(View target, int action, int[] ids, float[]... at) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[at.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[at.length];
		for (int i = 0; i < at.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Ids are given per pointer and may skip numbers, so a lifted finger's id is not
			// reused, as the three-finger handover needs.
			props[i].id = ids[i];
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[i][0];
			coords[i].y = at[i][1];
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, at.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		target.dispatchTouchEvent(e);
		e.recycle();
	}

	private static int pointer(int action, int index) {
		// For example, pointer(ACTION_POINTER_DOWN, 1) is 5 | 1 << 8, which is 261.
		return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	private static float[] turn(float[] p, double cx, double cy, double angle) {
		// This is the same rotation as in InsertModeTest, with the centre given as two
		// coordinates.
		double dx = p[0] - cx, dy = p[1] - cy;
		return new float[] { (float) (cx + dx * Math.cos(angle) - dy * Math.sin(angle)),
				(float) (cy + dx * Math.sin(angle) + dy * Math.cos(angle)) };
	}

	/** The outline's points in pixels. */
	private float[][] outlinePoints(CutView cut) {
		// The points are transformed with a zero offset, then each coordinate is converted from
		// graph units to pixels.
		List<Vector2> points = cut.getTransformedPoints(new Vector2(), view.unitConverter);
		float[][] result = new float[points.size()][];
		for (int i = 0; i < result.length; i++)
			result[i] = new float[] { (float) view.unitConverter.toPixels(points.get(i).coords[0]),
					(float) view.unitConverter.toPixels(points.get(i).coords[1]) };
		return result;
	}

	/** Asserts that the outline is the one given, turned by the angle about its mean. */
	private void assertTurned(float[][] before, double angle, CutView cut) {
		// The centre is the plain mean of the points given; each point is then compared with its
		// expected turned place, to within half a pixel.
		double cx = 0, cy = 0;
		for (float[] q : before) {
			cx += q[0] / before.length;
			cy += q[1] / before.length;
		}
		float[][] after = outlinePoints(cut);
		for (int i = 0; i < before.length; i++) {
			float[] expected = turn(before[i], cx, cy, angle);
			assertEquals(expected[0], after[i][0], 0.5);
			assertEquals(expected[1], after[i][1], 0.5);
		}
	}

	@Test
	public void theOutlineTurnsAboutItsMiddleAfterADraggedPointAndWhileAThirdFingerTakesOver() throws Exception {
		start();
		SheetNode sheet = view.getSheetGraph().rootAt(0);
		float[] p = at(onPiece(sheet, pasteImage(sheet, png(Color.GREEN))));
		outline(p);
		CutView cut = child(CutView.class);
		// the last point is dragged 30 px down
		touch(cut, MotionEvent.ACTION_DOWN, p[0], p[1] + 40);
		for (int i = 1; i <= 3; i++)
			touch(cut, MotionEvent.ACTION_MOVE, p[0], p[1] + 40 + 10 * i);
		touch(cut, MotionEvent.ACTION_UP, p[0], p[1] + 70);
		float[][] dragged = outlinePoints(cut);
		assertEquals(p[1] + 70, dragged[2][1], 0.5);

		// two fingers turn by 30 degrees about their middle
		int[] both = { 0, 1 };
		float[] a = { p[0] - 60, p[1] + 100 }, b = { p[0] + 60, p[1] + 100 };
		float[] a2 = turn(a, p[0], p[1] + 100, Math.PI / 6), b2 = turn(b, p[0], p[1] + 100, Math.PI / 6);
		fingers(cut, MotionEvent.ACTION_DOWN, new int[] { 0 }, a);
		fingers(cut, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), both, a, b);
		fingers(cut, MotionEvent.ACTION_MOVE, both, a2, b2);
		fingers(cut, pointer(MotionEvent.ACTION_POINTER_UP, 1), both, a2, b2);
		fingers(cut, MotionEvent.ACTION_UP, new int[] { 0 }, a2);
		assertTurned(dragged, Math.PI / 6, cut);

		// a turn of 20 degrees; a third finger comes, the first lifts, and the other two turn it
		// 10 degrees more
		float[][] turned = outlinePoints(cut);
		float[] c = { p[0] + 60, p[1] + 180 };
		// This time the fingers turn 20 degrees (π/9) first.
		a2 = turn(a, p[0], p[1] + 100, Math.PI / 9);
		b2 = turn(b, p[0], p[1] + 100, Math.PI / 9);
		fingers(cut, MotionEvent.ACTION_DOWN, new int[] { 0 }, a);
		fingers(cut, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), both, a, b);
		fingers(cut, MotionEvent.ACTION_MOVE, both, a2, b2);
		// A third finger goes down at index 2, then index 0, the finger with id 0, lifts.
		fingers(cut, pointer(MotionEvent.ACTION_POINTER_DOWN, 2), new int[] { 0, 1, 2 }, a2, b2, c);
		fingers(cut, pointer(MotionEvent.ACTION_POINTER_UP, 0), new int[] { 0, 1, 2 }, a2, b2, c);
		int[] last = { 1, 2 };
		fingers(cut, MotionEvent.ACTION_MOVE, last, b2, c);
		// The two remaining fingers turn 10 degrees (π/18) about their own midpoint; added to the
		// 20 before, that makes 30, hence π/6 relative to turned.
		float[] b3 = turn(b2, (b2[0] + c[0]) / 2, (b2[1] + c[1]) / 2, Math.PI / 18);
		float[] c3 = turn(c, (b2[0] + c[0]) / 2, (b2[1] + c[1]) / 2, Math.PI / 18);
		fingers(cut, MotionEvent.ACTION_MOVE, last, b3, c3);
		// Index 0 of the two remaining fingers is id 1, which lifts first, and id 2 ends the
		// gesture.
		fingers(cut, pointer(MotionEvent.ACTION_POINTER_UP, 0), last, b3, c3);
		fingers(cut, MotionEvent.ACTION_UP, new int[] { 2 }, c3);
		assertTurned(turned, Math.PI / 6, cut);
	}

	private void discard() throws Exception {
		pick(R.id.action_sheet_paste_mode__discard);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Sheet-relative: whether the piece shows a pixel at the graph point. */
	private boolean shows(SheetNode sheet, Layer piece, Vector2 p) {
		Vector2 local = new Vector2();
		// The graph point minus the sheet's top-left corner gives the sheet-relative point that
		// the piece's hit test takes.
		Vector2.difference(local, p, sheet.location.getText());
		return piece.contains(local.coords[0], local.coords[1], view.unitConverter);
	}

	@Test
	public void aPieceHeldDownIsMovedAndPastedInItsPlace() throws Exception {
		start();
		SheetNode sheet = view.getSheetGraph().rootAt(0);
		Layer piece = pasteImage(sheet, png(Color.BLUE));
		Vector2 before = new Vector2(piece.getOrigin());
		holdDown(sheet, piece);
		// While held, the piece is taken off its sheet and becomes the moving piece.
		assertNotNull(view.movingPiece);
		assertTrue(sheet.hasNoLinks());

		float[] p = at(onPiece(sheet, piece));
		touch(view, MotionEvent.ACTION_DOWN, p[0], p[1]);
		for (int i = 1; i <= 10; i++)
			touch(view, MotionEvent.ACTION_MOVE, p[0] + 3 * i, p[1] + 2 * i);
		// Ten moves of 3, 2 px reach 30, 20 px from the start, where the up is sent.
		touch(view, MotionEvent.ACTION_UP, p[0] + 30, p[1] + 20);
		pick(R.id.action_sheet_paste_mode__paste);

		assertEquals(1, sheet.getLinks().size());
		List links = stored().findFirst(middle(sheet)).getLinks();
		assertEquals(1, links.size());
		Layer placed = (Layer) links.get(0);
		// The same timestamp shows that the same piece was put back, not a copy.
		assertEquals(piece.getTimestamp(), placed.getTimestamp());
		// The origin moves by the drag in pixels converted to graph units.
		assertEquals(before.coords[0] + view.unitConverter.toScale(30), placed.getOrigin().coords[0], 1e-6);
		assertEquals(before.coords[1] + view.unitConverter.toScale(20), placed.getOrigin().coords[1], 1e-6);
	}

	@Test
	public void pasteModeCancelsAsItWasTrimsOnlyByChoiceAndDiscardsAfterTheConfirm() throws Exception {
		start();
		SheetNode sheet = view.getSheetGraph().rootAt(0);
		Layer piece = pasteImage(sheet, png(Color.BLUE));
		String title = piece.toParamString();
		holdDown(sheet, piece);
		pick(R.id.action_sheet_paste_mode__rotate_to_right);
		// Rotating and then cancelling leaves the param string unchanged, so the cancel puts the
		// piece back as it was.
		pick(R.id.action_sheet_paste_mode__cancel);
		assertEquals(piece, sheet.getLinks().get(0));
		assertEquals(title, piece.toParamString());

		holdDown(sheet, piece);
		// Toggling the trim option leaves the pasted piece untrimmed, with an empty stroke string.
		pick(R.id.action_sheet_paste_mode__trim_by_sheet_size_option);
		pick(R.id.action_sheet_paste_mode__paste);
		Layer placed = (Layer) stored().findFirst(middle(sheet)).getLinks().get(0);
		assertFalse(placed.isTrimmedBySheet());
		assertEquals("", placed.toStrokeString());

		// The piece now on the sheet is held again; after the confirm, the discard removes it from
		// memory and from storage.
		holdDown(sheet, (Layer) sheet.getLinks().get(0));
		discard();
		assertTrue(sheet.hasNoLinks());
		assertTrue(stored().findFirst(middle(sheet)).hasNoLinks());
	}

	@Test
	public void aCutLeavesTheRestInThePieceAndTheOutlinedPartAsANewPiece() throws Exception {
		start();
		SheetNode sheet = view.getSheetGraph().rootAt(0);
		Layer piece = pasteImage(sheet, png(Color.GREEN));
		Vector2 m = onPiece(sheet, piece);
		Vector2 corner = new Vector2(sheet.location.getText());
		Vector2.sum(corner, corner, piece.getOrigin());
		// The corner point is 0.1 graph units inside the piece's top-left corner, away from the
		// triangle around the middle.
		corner.translate(0.1, 0.1);
		outline(at(m));
		pick(R.id.action_sheet_cut_mode__cut);
		// The cut picks up the outlined part as the moving piece, and the paste places it on the
		// sheet beside the rest.
		assertNotNull(view.movingPiece);
		pick(R.id.action_sheet_paste_mode__paste);

		Layer part = view.getSelectedPiece();
		assertEquals(2, sheet.getLinks().size());
		// The original has a hole at the middle but keeps its corner, and the part is the
		// opposite.
		assertFalse(shows(sheet, piece, m));
		assertTrue(shows(sheet, piece, corner));
		assertTrue(shows(sheet, part, m));
		assertFalse(shows(sheet, part, corner));
		List links = stored().findFirst(middle(sheet)).getLinks();
		assertEquals(2, links.size());
		// The first stored link is the cut piece and the second is the new part, told apart by the
		// entries that follow "&" in their stroke strings.
		assertTrue(((Layer) links.get(0)).toStrokeString().contains("&1,"));
		assertTrue(((Layer) links.get(1)).toStrokeString().contains("&0,"));
	}

	@Test
	public void aCancelledCutIsUndoneAndADiscardedPartLeavesTheCutStored() throws Exception {
		start();
		SheetNode sheet = view.getSheetGraph().rootAt(0);
		Layer piece = pasteImage(sheet, png(Color.GREEN));
		Vector2 m = onPiece(sheet, piece);
		outline(at(m));
		pick(R.id.action_sheet_cut_mode__cut);
		pick(R.id.action_sheet_paste_mode__cancel);
		// Cancelling after the cut gives back the piece without the hole.
		assertTrue(shows(sheet, piece, m));

		tap(view, at(m)[0], at(m)[1]);
		outline(at(m));
		pick(R.id.action_sheet_cut_mode__cut);
		discard();
		// Discarding the part keeps the cut: a single link with the hole, both in memory and in
		// storage.
		assertEquals(1, sheet.getLinks().size());
		assertFalse(shows(sheet, piece, m));
		List links = stored().findFirst(middle(sheet)).getLinks();
		assertEquals(1, links.size());
		assertTrue(((Layer) links.get(0)).toStrokeString().contains("&1,"));
	}

	/**
	 * Picked up for cutting, the piece stays on its sheet untrimmed with its sheet frame; the part cut
	 * from it, pasted with the trim turned on, gets a second frame in front and still shows the outline.
	 */
	@Test
	public void aPartCutFromAPiecePickedUpForCuttingKeepsItsShapeWhenPastedTrimmed() throws Exception {
		start();
		SheetNode sheet = view.getSheetGraph().rootAt(0);
		Layer piece = pasteImage(sheet, png(Color.GREEN));
		holdDown(sheet, piece);
		// Picking up for cutting opens the cut tool directly, so the triangle is drawn without
		// outline's extra tap.
		pick(R.id.action_cut_and_pick_up_sheet_mode);
		Vector2 m = onPiece(sheet, view.getSelectedPiece());
		triangle(at(m));
		pick(R.id.action_sheet_cut_mode__cut);
		pick(R.id.action_sheet_paste_mode__trim_by_sheet_size_option);
		pick(R.id.action_sheet_paste_mode__paste);

		Layer part = view.getSelectedPiece();
		// On failure, the message shows the actual stroke string.
		assertTrue(part.toStrokeString(), part.toStrokeString().startsWith("2,"));
		assertTrue(shows(sheet, part, m));
	}

	/** The screen colour at the graph point. */
	private int drawnAt(Vector2 p) {
		// The whole view is rendered afresh on each call before the pixel is read.
		Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		float[] xy = at(p);
		return screen.getPixel((int) xy[0], (int) xy[1]);
	}

	/** Puts two fingers on p and moves the second sideways to twice their distance; they stay down. */
	private void spread(Vector2 p) {
		// The fingers start 20 px apart, and moving the second another 20 px doubles their
		// distance; no up is sent, so the hit checks happen in the middle of the gesture.
		float[] a = at(p), b = { a[0] + 20, a[1] };
		touch(view, MotionEvent.ACTION_DOWN, a[0], a[1]);
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, b);
		b[0] += 20;
		touch(view, MotionEvent.ACTION_MOVE, a, b);
	}

	/** The graph point at fx, fy times the size the moving piece had when picked up (w, h). */
	private Vector2 onMoving(double w, double h, double fx, double fy) {
		// dragOrigin is where the piece was when picked up, and w and h are its size then, so
		// fractions above 1 lie outside the unstretched piece.
		Vector2 p = new Vector2(view.dragOrigin);
		p.translate(fx * w, fy * h);
		return p;
	}

	/**
	 * Two fingers spread on a picked-up piece stretch it, an image both ways and a text sideways; while
	 * they are down the piece is hit where it is drawn and only there.
	 */
	@Test
	public void aPieceSpreadInPasteModeIsHitWhereItIsDrawn() throws Exception {
		start();
		SheetNode sheet = view.getSheetGraph().rootAt(0);
		holdDown(sheet, pasteImage(sheet, png(Color.BLUE)));
		double w = view.movingPiece.getSize().x, h = view.movingPiece.getSize().y;
		spread(onMoving(w, h, 0.5, 0.5));
		// The point at 1.5 times the size in both directions is outside the original piece, and
		// after the doubling it is expected to be drawn blue and hit.
		assertEquals(Color.BLUE, drawnAt(onMoving(w, h, 1.5, 1.5)));
		assertTrue(view.movingPiece.contains(1.5 * w, 1.5 * h, view.unitConverter));
		float[] a = at(onMoving(w, h, 0.5, 0.5));
		// The second finger lifts 40 px away, where spread left it, then the first lifts, and the
		// image is discarded before the text case.
		touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, new float[] { a[0] + 40, a[1] });
		touch(view, MotionEvent.ACTION_UP, a[0], a[1]);
		discard();

		// A text "a" is written from the chooser and then picked up in the same way.
		choose(sheet, 2);
		child(EditText.class).setText("a");
		mode().finish();
		ShadowLooper.idleMainLooper();
		holdDown(sheet, view.getSelectedPiece());
		w = view.movingPiece.getSize().x;
		h = view.movingPiece.getSize().y;
		spread(onMoving(w, h, 0.5, 0.5));
		int fill = ((TextItem) view.movingPiece).getStyle().getFillColor();
		// The text stretches only sideways: 1.5 widths across is drawn and hit, while 1.5 heights
		// down is neither drawn nor hit, by contains or by the view's own check.
		assertEquals(fill, drawnAt(onMoving(w, h, 1.5, 0.5)));
		assertTrue(view.movingPiece.contains(1.5 * w, 0.5 * h, view.unitConverter));
		assertTrue(view.isOnMovingPiece(onMoving(w, h, 1.5, 0.5)));
		assertNotEquals(fill, drawnAt(onMoving(w, h, 0.5, 1.5)));
		assertFalse(view.movingPiece.contains(0.5 * w, 1.5 * h, view.unitConverter));
		assertFalse(view.isOnMovingPiece(onMoving(w, h, 0.5, 1.5)));
	}
}
