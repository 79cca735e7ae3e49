/*
 * Exercises insert mode the way a user reaches it: a menu pick, then taps, long presses, drags and
 * a two-finger twist at the screen positions of stubs, close buttons and sheets. Each test changes
 * the shared in-memory graph through the view, then leaves the mode and loads the graph again from
 * the repository to check that the change was written. The touch helpers build multi-pointer
 * motion events with one down time per gesture and advance the main looper after each, so gesture
 * timeouts can be crossed on purpose.
 */
package co.fensanor.mg.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import co.fensanor.mg.geometry.Point;
import co.fensanor.mg.layout.Dendrogram;
import co.fensanor.mg.layout.LayoutSlot;
import co.fensanor.mg.layout.Link;
import co.fensanor.mg.layout.SheetNode;
import co.fensanor.mg.shapes.TextItem;
import co.fensanor.mg.shapes.TextStyle;
import co.fensanor.sheetviewer.AppDriver;
import co.fensanor.sheetviewer.R;
import co.fensanor.sheetviewer.SheetGraphViewerActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Insert mode as a user reaches it: the menu item, then touches on the canvas at the screen
 * positions of stubs, close buttons and sheets. The app starts on a new graph: a root with a
 * sheet to its right (slot 0) and one below it (slot 1).
 */
@RunWith(RobolectricTestRunner.class)
public class InsertModeTest {
	ActivityController<SheetGraphViewerActivity> controller;
	SheetGraphView view;
	Dendrogram graph;
	SheetNode root, right, below;
	/**
	 * This holds the down time of the current gesture: touch sets it on each ACTION_DOWN and
	 * reuses it for every event until the next down.
	 */
	long downTime;

	@Before
	public void startInInsertMode() throws Exception {
		AppDriver.acceptTerms();
		controller = Robolectric.buildActivity(SheetGraphViewerActivity.class).setup();
		view = AppDriver.child(controller.get(), SheetGraphView.class);
		AppDriver.waitFor(() -> view.getSheetGraph() != null, 10000);
		graph = view.getSheetGraph();
		root = graph.rootAt(0);
		right = child(root, 0);
		below = child(root, 1);
		// Selecting the menu item as the activity would do enters insert mode; root, right and
		// below are captured before that.
		controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_add_or_insert_new_sheet));
		ShadowLooper.idleMainLooper();
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	private static SheetNode child(SheetNode sheet, int slot) {
		return ((Link) sheet.getChildren().get(slot)).to;
	}

	private static int count(SheetNode sheet) {
		// Counts the sheets in a subtree through child slots 0 and 1; null counts 0, so the
		// starting graph counts 3.
		return sheet == null ? 0 : 1 + count(child(sheet, 0)) + count(child(sheet, 1));
	}

	/** The graph as stored, once the write queue has run (bounded). */
	private Dendrogram stored() throws Exception {
		// The load runs on its own thread with a 10 s bound, so a stalled write queue fails the
		// test instead of hanging it; shutdownNow in finally frees that thread either way.
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try {
			return ex.submit(() -> view.sheetRepository.loadSheetGraph(graph.getTimestamp())).get(10, TimeUnit.SECONDS);
		} finally {
			ex.shutdownNow();
		}
	}

	private void leaveMode() {
		// Tests finish the action mode before reading storage, since the stored checks come after
		// leaving the mode.
		view.actionMode.finish();
		ShadowLooper.idleMainLooper();
	}

	private void menu(int id) {
		view.actionMode.getMenu().performIdentifierAction(id, 0);
		ShadowLooper.idleMainLooper();
	}

	private void confirm() {
		// The latest alert dialog must exist; its positive button is pressed and the looper is run
		// so the confirmed action completes.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	// screen positions

	/** The middle of the stub beside sheet on its side index (0 right, 1 below, 32 left, 33 above). */
	private float[] stub(SheetNode sheet, int index) {
		// Slot rectangles are in the view's drawing frame; adding the scroll and subtracting the
		// renderer's centre turns a slot's middle into the pixel a touch must hit.
		for (LayoutSlot s : view.insertSlots) {
			if (s.node == sheet && s.index == index)
				return new float[] { (s.left + s.right) / 2 + view.scrollX - view.renderer.centerX((int) view.viewWidth),
						(s.top + s.bottom) / 2 + view.scrollY - view.renderer.centerY((int) view.viewHeight) };
		}
		throw new AssertionError("no stub " + index);
	}

	private float[] middle(SheetNode sheet) {
		return new float[] { (float) view.graphToPixelX(sheet.location.getText().coords[0] + sheet.getSize().x / 2),
				(float) view.graphToPixelY(sheet.location.getText().coords[1] + sheet.getSize().y / 2) };
	}

	/** The close button, as GraphRenderer.drawCloseButtons puts it at the top right corner. */
	private float[] closeButton(SheetNode sheet) {
		// These offsets mirror the renderer's button placement, so a change there must be copied
		// here or the taps will miss.
		double r = 0.17;
		return new float[] { (float) view.graphToPixelX(sheet.location.getText().coords[0] + sheet.getSize().x - r),
				(float) view.graphToPixelY(sheet.location.getText().coords[1] - r * 0.4) };
	}

	// touches

	private void touch(int action, float[]... at) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		// Pointer ids follow argument order, so the second place given is pointer 1.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[at.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[at.length];
		for (int i = 0; i < at.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[i][0];
			coords[i].y = at[i][1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Each pointer gets pressure 1 and size 1, and the event comes from a touchscreen, with
		// finger as the tool type set above.
		MotionEvent e = MotionEvent.obtain(downTime, now, action, at.length, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		// 10 ms of looper time per event lets posted handlers run without reaching the long-press
		// timeout between events.
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
	}

	private void tap(float[] at) {
		touch(MotionEvent.ACTION_DOWN, at);
		touch(MotionEvent.ACTION_UP, at);
		// past the double tap timeout, so the next tap is a tap of its own
		ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 100, TimeUnit.MILLISECONDS);
	}

	private void longPress(float[] at) {
		touch(MotionEvent.ACTION_DOWN, at);
		// Waiting 200 ms past the long-press timeout before the up makes the press count as long.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
		touch(MotionEvent.ACTION_UP, at);
	}

	private static float[] turn(float[] p, float[] c, double angle) {
		// Standard rotation of p about c; screen y grows downward, so a positive angle turns
		// clockwise on screen. For p = (c0 + 10, c1) and angle π/2, the result is (c0, c1 + 10).
		double dx = p[0] - c[0], dy = p[1] - c[1];
		return new float[] { (float) (c[0] + dx * Math.cos(angle) - dy * Math.sin(angle)),
				(float) (c[1] + dx * Math.sin(angle) + dy * Math.cos(angle)) };
	}

	/** A stored text piece on the sheet. */
	private TextItem milkOn(SheetNode sheet) {
		TextItem milk = new TextItem("milk", new Point(1, 0.5), TextStyle.defaults());
		// The piece is added to the sheet's links and also stored directly, so both the in-memory
		// sheet and the repository hold it.
		sheet.addLink(milk);
		view.sheetRepository.store(milk, sheet, graph.getTimestamp());
		return milk;
	}

	// the jobs

	@Test
	public void aTapOnAStubAddsASheetThereThatIsStored() throws Exception {
		// The stub below the root inserts a new sheet between the root and below, and below
		// becomes the new sheet's slot-1 child.
		tap(stub(root, 1));
		SheetNode added = child(root, 1);
		assertNotSame(below, added);
		assertSame(below, child(added, 1));
		leaveMode();
		Dendrogram stored = stored();
		// The root, right, the inserted sheet and below make 4; the inserted sheet's subtree is
		// itself plus below, which makes 2.
		assertEquals(4, count(stored.rootAt(0)));
		assertEquals(2, count(child(stored.rootAt(0), 1)));
	}

	@Test
	public void theCloseButtonDeletesABranchAfterTheConfirmDialog() throws Exception {
		tap(stub(root, 1));
		SheetNode branch = child(root, 1);
		// The inserted sheet still has below under it, so nothing goes until the dialog is
		// confirmed, and then the whole two-sheet branch goes.
		tap(closeButton(branch));
		assertEquals(4, count(root));
		confirm();
		assertEquals(2, count(root));
		assertNull(child(root, 1));
		leaveMode();
		assertEquals(2, count(stored().rootAt(0)));
	}

	@Test
	public void theRootSheetIsRefused() throws Exception {
		ShadowToast.reset();
		// the root has a branch, so the dialog asks first
		tap(closeButton(root));
		// Even after the confirmation, the root is refused with a toast, and it stays in place as
		// the only root.
		confirm();
		assertEquals(view.getContext().getString(R.string.message__root_sheet_cannot_delete), ShadowToast.getTextOfLatestToast());
		assertSame(root, graph.rootAt(0));
		assertEquals(1, graph.getRoots().size());
	}

	@Test
	public void aSelectedSubGraphIsCopiedWithItsPiecesToAStub() throws Exception {
		TextItem milk = milkOn(below);
		// The long press selects below, which makes the copy and delete items visible.
		longPress(middle(below));
		assertTrue(view.actionMode.getMenu().findItem(R.id.action_add_or_insert_new_sheet_mode__copy_sheets).isVisible());
		assertTrue(view.actionMode.getMenu().findItem(R.id.action_add_or_insert_new_sheet_mode__delete).isVisible());
		menu(R.id.action_add_or_insert_new_sheet_mode__copy_sheets);
		assertTrue(view.actionMode.getMenu().findItem(R.id.action_add_or_insert_new_sheet_mode__choose_copy_mode).isVisible());
		// This copy mode carries pieces along; the following tap on the stub below right places
		// the copy there.
		menu(R.id.action_add_or_insert_new_sheet_mode__choose_copy_mode__with_piece);
		tap(stub(right, 1));
		SheetNode copy = child(right, 1);
		assertNotNull(copy);
		assertEquals(1, copy.getLinks().size());
		TextItem copied = (TextItem) copy.getLinks().get(0);
		// The copy holds a new text item with the same text, not the original instance.
		assertNotSame(milk, copied);
		assertEquals("milk", copied.getText());
		leaveMode();
		// In storage, the copy sits at slot 1 of the root's slot-0 child, which is right.
		SheetNode stored = child(child(stored().rootAt(0), 0), 1);
		assertEquals("milk", ((TextItem) stored.getLinks().get(0)).getText());
	}

	private static boolean hidden(SheetNode sheet) {
		// Tests the hidden bit of the sheet's flags.
		return (sheet.getFlags() & SheetNode.flagHidden) != 0;
	}

	@Test
	public void aDeletedSheetWithABranchLeftStaysHiddenUntilATapBringsItBack() throws Exception {
		tap(stub(right, 1));
		SheetNode kept = child(right, 1);
		// select the sheet with its branch, take the branch out, delete the sheet
		longPress(middle(right));
		tap(middle(kept));
		menu(R.id.action_add_or_insert_new_sheet_mode__delete);
		confirm();
		// Right stays in the tree as a hidden sheet because kept still hangs from it.
		assertTrue(hidden(right));
		assertSame(kept, child(right, 1));

		// In insert mode, a tap on the hidden sheet clears the flag, and the stored graph shows it
		// cleared as well.
		tap(middle(right));
		assertFalse(hidden(right));
		leaveMode();
		assertFalse(hidden(child(stored().rootAt(0), 0)));
	}

	@Test
	public void aTwistOfTwoFingersSwapsTheSheetsUnderThem() throws Exception {
		TextItem milk = milkOn(right);
		float[] a = middle(right), b = middle(below);
		float[] c = { (a[0] + b[0]) / 2, (a[1] + b[1]) / 2 };
		// Both fingers turn 30 degrees about their midpoint.
		float[] a2 = turn(a, c, Math.PI / 6), b2 = turn(b, c, Math.PI / 6);
		touch(MotionEvent.ACTION_DOWN, a);
		// The second pointer goes down at index 1, which is packed into the action's pointer-index
		// bits.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, b);
		touch(MotionEvent.ACTION_MOVE, a2, b2);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a2, b2);
		touch(MotionEvent.ACTION_UP, a2);
		// Only the pieces change places: milk moves from right to below, while the sheets keep
		// their slots.
		assertTrue(right.hasNoLinks());
		assertSame(milk, below.getLinks().get(0));
		leaveMode();
		Dendrogram stored = stored();
		assertTrue(child(stored.rootAt(0), 0).hasNoLinks());
		assertEquals("milk", ((TextItem) child(stored.rootAt(0), 1).getLinks().get(0)).getText());
	}

	@Test
	public void aDraggedSheetLiftsAndDropsAtAStub() throws Exception {
		// pressed above the middle, clear of the bottom edge where the view would scroll
		float[] start = middle(below);
		// The press starts 45 px above the middle.
		start[1] -= 45;
		touch(MotionEvent.ACTION_DOWN, start);
		// A 30 px move lifts the sheet out of the tree, so the root's slot 1 is empty while it is
		// dragged.
		touch(MotionEvent.ACTION_MOVE, new float[] { start[0] + 30, start[1] - 30 });
		assertNull(child(root, 1));
		// Index 33 is the stub above the root.
		float[] above = stub(root, 33);
		touch(MotionEvent.ACTION_MOVE, above);
		touch(MotionEvent.ACTION_UP, above);
		// Dropped above the root, below becomes the new root, and the old root hangs at its slot
		// 1.
		assertSame(below, graph.rootAt(0));
		assertSame(root, child(below, 1));
		leaveMode();
		SheetNode top = stored().rootAt(0);
		// In storage, the new root has no slot-0 child, and the old root keeps right at slot 0
		// with nothing at slot 1, since below has left it.
		assertNull(child(top, 0));
		assertNotNull(child(child(top, 1), 0));
		assertNull(child(child(top, 1), 1));
	}
}
