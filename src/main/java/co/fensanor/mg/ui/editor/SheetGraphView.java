/*
 * Draws a Dendrogram of sheets on a canvas, holds the viewport, the selection and the mode state,
 * and turns touches into edits of the graph and its pieces. Touches enter through onTouchEvent,
 * which tracks a two-finger pinch and twist itself and passes every event to a GestureDetector
 * that feeds SheetGestureListener. That listener and the action mode callbacks call back into the
 * package-private methods here. relayoutSheets rebuilds the list of shown sheets and queues piece
 * preparation on RefreshQueue, whose worker thread reads that list. Paste mode keeps one lifted
 * piece in movingPiece until commitMovingPiece places it. Insert mode keeps one lifted branch in
 * insertGraph until pasteSubGraph, commitInsertMode or cancelInsertMode puts it back into
 * sheetGraph.
 */
package co.fensanor.mg.ui.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import co.fensanor.mg.data.DbWriter;
import co.fensanor.mg.geometry.Point;
import co.fensanor.mg.geometry.Rect2;
import co.fensanor.mg.geometry.Vector2;
import co.fensanor.mg.layout.Dendrogram;
import co.fensanor.mg.layout.LayoutSlot;
import co.fensanor.mg.layout.Link;
import co.fensanor.mg.layout.SheetLayouter;
import co.fensanor.mg.layout.SheetNode;
import co.fensanor.mg.layout.ZoomScale;
import co.fensanor.mg.shapes.Layer;
import co.fensanor.mg.shapes.TextItem;
import co.fensanor.mg.shapes.TextStyle;
import co.fensanor.mg.ui.BitmapCache;
import co.fensanor.mg.ui.PointAnimation;
import co.fensanor.mg.ui.ScalarAnimation;
import co.fensanor.mg.ui.SpringAnimation;
import co.fensanor.mg.ui.Theme;
import co.fensanor.mg.ui.tools.cut.CutView;
import co.fensanor.sheetviewer.R;

/**
 * The sheet graph canvas. A graph point p shows at pixel unitConverter.toPixels(p - viewBounds.bounds)
 * + scrollX (and the same for y); scrollX/scrollY hold the pan offset not yet moved into viewBounds.
 * The helpers (SheetGestureListener, PanHandler, FlingListener, RefreshWorker, the action mode
 * callbacks) hold most of the logic; this class holds the state and joins them.
 */
public class SheetGraphView extends View {

	// model and services
	Dendrogram sheetGraph;
	DbWriter sheetRepository;
	SheetListener viewListener;
	Theme colorSet;
	BitmapCache bitmapCache;
	/**
	 * Created by the first onSizeChanged and kept afterwards; until it exists, a loaded graph only
	 * records its view status in restoring.
	 */
	ZoomScale unitConverter;
	/**
	 * Made on the thread that builds the view, so runnables posted from the Timer thread run on
	 * that thread.
	 */
	Handler handler;
	/**
	 * While it is set, each change to the insert-mode selection invalidates it, so its menu is
	 * prepared again.
	 */
	ActionMode actionMode;
	/**
	 * The queue of the worker that prepares piece bitmaps and loads images; the activity clears it.
	 */
	public RefreshQueue refreshQueue;

	// viewport
	SheetWindow viewBounds = new SheetWindow();
	/**
	 * Created together with unitConverter; onDraw and onTouchEvent do nothing until it exists.
	 */
	GraphRenderer renderer;
	/**
	 * Pixels of pan not yet moved into viewBounds. Many methods take the bounds moved by
	 * -toScale(scrollX/scrollY) as the current top-left of the view.
	 */
	float scrollX, scrollY;
	float viewWidth, viewHeight;
	/**
	 * When this is not 1, onDraw scales the canvas by it around focal. Every pinch end and
	 * resetZoom set it back to 1.
	 */
	float zoomScale = 1;
	int scrollDirection;
	boolean rotating;
	/**
	 * scrollToSheet sets this and recenterView clears it.
	 */
	boolean isPanning;
	/**
	 * Sheets near the view. Replaced, never changed, since the worker thread reads it.
	 */
	volatile List<SheetNode> sheets = new ArrayList<SheetNode>();

	// animations
	PointAnimation scrollAnimation;
	SpringAnimation flingAnimation;
	ScalarAnimation shakeEffect;
	HighlightOverlay sheetHighlight;
	/**
	 * Rebuilt on every size change. onDraw reaches it only after renderer exists, and
	 * onSizeChanged sets both.
	 */
	InputModeSelector guide;

	// selection
	SheetNode selectedSheet;
	Layer selectedPiece;
	SheetNode pendingSheet;
	SheetNode highlightedSheet;

	// modes
	boolean drawSheets = true;
	boolean pasteResolved = true;
	boolean showGuidance = true;
	boolean insertMode;
	boolean scrollPending;

	// insert mode
	SheetNode subGraphRoot;
	boolean isPastingGraph;
	Dendrogram pastedGraph;
	Dendrogram insertGraph;
	boolean copyWithPieces = true;
	/**
	 * -1 means the lifted branch has no place in a parent to go back to, so cancelInsertMode adds
	 * it as a root instead.
	 */
	int liftedIndex = -1;
	SheetNode pressedSheet;
	SheetNode liftedParent;
	/**
	 * Rectangles in pixels from the top-left of viewBounds, rebuilt by refreshInsertSlots.
	 */
	List<LayoutSlot> insertSlots = new ArrayList<LayoutSlot>();
	LayoutSlot hoverSlot;
	/**
	 * onDraw draws the orbit only when both entries are set.
	 */
	SheetNode[] pinnedSheets = new SheetNode[2];
	Vector2 pinchVector = new Vector2();

	// moving piece (paste mode)
	Layer movingPiece;
	/**
	 * The graph position of the moving piece's top-left while the piece's own offset is zero.
	 * liftPiece sets it, and commitMovingPiece turns it back into an offset on the sheet the piece
	 * lands on.
	 */
	Vector2 dragOrigin = new Vector2();
	/**
	 * When true, commitMovingPiece renders the piece again before it is stored. Adding a sheet
	 * frame sets it, and the commit clears it.
	 */
	boolean hasPendingChange;
	/**
	 * Read from the piece before liftPiece removes its frame.
	 */
	boolean trimBySheet;
	/**
	 * Each of getPastingPieceActionModeCallback and insertPiece sets exactly one of these two
	 * flags. Replacing copies the old piece's timestamp at commit, while inserting also stores the
	 * source piece.
	 */
	boolean isReplacingPiece;
	boolean isInsertingPiece;
	SheetNode replacedSheet;
	Layer replacedPiece;

	private final SheetGestureListener gestureListener;
	private final GestureDetector gestureDetector;
	private final InsertModeCallback insertModeCallback;
	private final PasteModeCallback pasteModeCallback;
	/**
	 * A second window reused for collection, so the margin added in relayoutSheets never resizes
	 * viewBounds itself.
	 */
	private final SheetWindow collector = new SheetWindow();
	private final Paint paint = new Paint();
	/**
	 * Null whenever no shake timer is running.
	 */
	private Timer timer;
	/** The shorter view side when the zoom was made; the zoom limits and the saved zoom are relative to it. */
	private float cardWidth;
	/** A view status to apply once the view has a size. */
	private String restoring;
	// two-finger tracking
	private final Vector2 focal = new Vector2();
	/**
	 * A pinchDistance of zero means no pinch is being tracked. It is set to the finger distance
	 * when the second finger goes down.
	 */
	private float pinchDistance, pinchScale = 1;
	/**
	 * pinchAngle is the twist measured from pinchAngleBase, kept within -π to π.
	 */
	private double pinchAngleBase, pinchAngle;
	// the sheet pressed in insert mode: where it was, and how far it has been dragged before it lifts
	private final Vector2 dragHome = new Vector2();
	private final Vector2 dragShift = new Vector2();
	/** The last view position that showed sheets. */
	private Vector2 home;

	/**
	 * The constructor only builds the helpers. The zoom, the renderer and the guide wait for
	 * onSizeChanged, and the worker starts when the view is attached.
	 */
	public SheetGraphView(Context context, Theme colorSet, BitmapCache bitmapCache, DbWriter sheetRepository, SheetListener viewListener) {
		super(context);
		this.colorSet = colorSet;
		this.bitmapCache = bitmapCache;
		this.sheetRepository = sheetRepository;
		this.viewListener = viewListener;
		handler = new Handler();
		refreshQueue = new RefreshQueue(this);
		sheetHighlight = new HighlightOverlay(this);
		gestureListener = new SheetGestureListener(this);
		gestureDetector = new GestureDetector(context, gestureListener);
		// Double taps go to the same listener as the other gestures.
		gestureDetector.setOnDoubleTapListener(gestureListener);
		insertModeCallback = new InsertModeCallback(this);
		pasteModeCallback = new PasteModeCallback(this);
		paint.setAntiAlias(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	////// called from the shell

	public Theme getColorSet() {
		return colorSet;
	}

	public ActionMode.Callback getInsertNewSheetActionModeCallback() {
		return insertModeCallback;
	}

	/**
	 * Paste mode places movingPiece. When no piece is left to place (a cut leaves one), the selected
	 * piece is picked up from its sheet: a copy of it moves, and a cancel puts the piece back as it was.
	 */
	public ActionMode.Callback getPastingPieceActionModeCallback() {
		// Runs only when nothing is waiting to be placed, so a piece left by a cut is not replaced
		// by a second pick-up.
		if (movingPiece == null && selectedPiece != null && selectedSheet != null) {
			replacedPiece = selectedPiece;
			replacedSheet = selectedSheet;
			isReplacingPiece = true;
			isInsertingPiece = false;
			// The original piece leaves its sheet here but is still held in replacedPiece, so a
			// cancel can put it back.
			selectedSheet.removeLink(selectedPiece, true);
			// The copy is what moves. At commit it takes the original's timestamp.
			liftPiece(selectedPiece.copy());
		}
		return pasteModeCallback;
	}

	public Dendrogram getSheetGraph() {
		return sheetGraph;
	}

	public void setSheetGraph(Dendrogram graph, String viewStatus, boolean valid) {
		loadSheetGraph(graph, viewStatus, valid);
	}

	/**
	 * Shows graph at the position and zoom viewStatus holds (as getViewStatusAsString writes it),
	 * or centred on its first root. valid is false while the graph holds pieces, whose bitmaps are
	 * then prepared. A null graph unloads.
	 */
	public void loadSheetGraph(Dendrogram graph, String viewStatus, boolean valid) {
		// Work queued for the previous graph is dropped before the sheets change.
		refreshQueue.clear();
		sheetGraph = graph;
		selectedSheet = pendingSheet = highlightedSheet = subGraphRoot = null;
		selectedPiece = movingPiece = null;
		scrollAnimation = null;
		flingAnimation = null;
		showGuidance = true;
		if (guide != null)
			guide.reset();
		// Kept for onSizeChanged in case the view has no size yet; it is cleared below once it has
		// been applied.
		restoring = viewStatus;
		home = null;
		if (graph != null)
			graph.notifyModel();
		if (graph == null) {
			sheets = new ArrayList<SheetNode>();
		} else if (unitConverter != null) {
			applyViewStatus(viewStatus);
			restoring = null;
			// When valid is false, refresh is true, so every shown sheet that has pieces is queued
			// for preparation.
			layoutSheets(true, !valid);
			// a sheet is selected, so an image import waiting for the load (the activity's pending_import_) has one
			selectedSheet = getCenterSheet();
		}
		invalidate();
	}

	/**
	 * "center=x,y&zoom=z": the graph point at the middle of the view and the pixels per unit over
	 * the shorter view side.
	 */
	public String getViewStatusAsString() {
		// Before the view has a size, the last requested status is returned unchanged, so a status
		// passed to loadSheetGraph is kept until it can be applied.
		if (unitConverter == null || viewWidth <= 0)
			return restoring;
		Vector2 b = viewBounds.getBounds();
		// This is the middle of the view in graph units, including the pan. For example, with a
		// bounds x of 2, a 400 px wide view, a scrollX of 40 and 100 px per unit, cx = 2 + (200 -
		// 40) / 100 = 3.6.
		double cx = b.coords[0] + unitConverter.toScale(viewWidth * 0.5 - scrollX);
		double cy = b.coords[1] + unitConverter.toScale(viewHeight * 0.5 - scrollY);
		// The zoom is pixels per unit divided by cardWidth, and applyViewStatus sets the scale
		// from zoom × cardWidth. With a cardWidth of 800 and 200 px per unit, it writes 0.25.
		return "center=" + cx + "," + cy + "&zoom=" + unitConverter.toPixels(1) / cardWidth;
	}

	/**
	 * Stores the sheets changed since the last save (flagEight) and drops the pieces the graph let
	 * go. Returns true while a graph is shown: the activity then writes it with the view status.
	 */
	public boolean saveSheetGraph() {
		if (sheetGraph == null)
			return false;
		// The graph's timestamp is passed with every write, so rows are tied to this graph.
		long gid = sheetGraph.getTimestamp();
		for (Object root : sheetGraph.getRoots())
			saveBranch((SheetNode) root, gid);
		// The dropped pieces are discarded under the same graph timestamp, and the list is emptied
		// afterwards.
		List edges = sheetGraph.getDroppedPieces();
		if (edges != null) {
			for (Object piece : edges)
				sheetRepository.discardPiece((Layer) piece, gid);
			edges.clear();
		}
		return true;
	}

	private void saveBranch(SheetNode sheet, long gid) {
		// children first, so a parent's row names their ids
		for (Object link : sheet.getChildren()) {
			if (((Link) link).to != null)
				saveBranch(((Link) link).to, gid);
		}
		// A sheet is written when it carries flagEight or its timestamp is still -1. Then only its
		// pieces whose timestamp is -1 are stored, and flagEight is cleared, so an unchanged sheet
		// is skipped at the next save.
		if ((sheet.getFlags() & SheetNode.flagEight) == SheetNode.flagEight || sheet.getTimestamp() == -1) {
			sheetRepository.update(sheet, gid);
			for (Object piece : sheet.getLinks()) {
				if (((Layer) piece).getTimestamp() == -1)
					sheetRepository.store((Layer) piece, sheet, gid);
			}
			sheet.keepFlags(~SheetNode.flagEight);
		}
	}

	public void clearSheets() {
		// Unlike loadSheetGraph, this keeps the graph and the viewport. Only the shown list, the
		// insert slots and the selection go.
		refreshQueue.clear();
		sheets = new ArrayList<SheetNode>();
		insertSlots.clear();
		selectedSheet = pendingSheet = highlightedSheet = null;
		selectedPiece = null;
		invalidate();
	}

	/**
	 * On rotation: stops the animations and keeps the middle of the view and the zoom for the new
	 * size.
	 */
	public void setRestoringView(int orientation) {
		// The pan is moved into viewBounds and zeroed before the position is read below.
		foldScroll();
		scrollAnimation = null;
		flingAnimation = null;
		if (guide != null)
			guide.reset();
		// Saved as restoring, which onSizeChanged applies to the new size.
		if (sheetGraph != null)
			restoring = getViewStatusAsString();
	}

	public boolean hasSelectedPiece() {
		return selectedPiece != null;
	}

	public SheetNode getSelectedSheet() {
		return selectedSheet;
	}

	/**
	 * Loads an image file or content URI into a new piece on the selected sheet, off the UI thread
	 * (RefreshWorker), which then selects and stores it.
	 */
	public void addImagePiece(String pathOrUri) {
		if (sheetGraph == null || selectedSheet == null || pathOrUri == null)
			return;
		// The loader gets the sheet's size as its drawing area. The queue runs it together with
		// the sheet it goes on.
		refreshQueue.enqueueRender(new ImagePieceLoader(pathOrUri, new Point(selectedSheet.getSize()), getContext()), selectedSheet);
	}

	public void refreshGuidance() {
		showGuidance = true;
		if (guide != null)
			guide.reset();
		invalidate();
	}

	public void resetGuide() {
		if (guide != null)
			guide.reset();
		invalidate();
	}

	public void refreshSelectedPiece() {
		if (selectedSheet != null)
			refreshQueue.enqueueRefresh(selectedSheet);
		invalidate();
	}

	/**
	 * The text editor's result: a new text piece goes on the selected sheet; an edited one is
	 * rendered again. Either is stored.
	 */
	public void placePiece(TextItem item, boolean changed, boolean isNew) {
		SheetNode sheet = selectedSheet;
		if (item == null || sheet == null || sheetGraph == null)
			return;
		if (isNew) {
			// A new text with no characters is dropped without being added.
			if (item.getText() == null || item.getText().length() == 0)
				return;
			sheet.addLink(item);
		} else if (!changed) {
			return;
		}
		// The piece is prepared with the current zoom, theme and cache before it is selected and
		// stored.
		item.prepareWithCache(unitConverter, colorSet, bitmapCache, getContext(), true);
		setSelectedPiece(item);
		sheetRepository.store(item, sheet, sheetGraph.getTimestamp());
		invalidate();
	}

	// The cut tool's results on the selected image piece. The three that return true leave a piece
	// to place (paste mode); a cancel there takes back what was done to the selected piece.

	/** Cut: the outlined part leaves the selected piece. */
	public boolean cutSelectedPiece(CutView cut) {
		// outlineOf returns null unless an image piece on a sheet is selected and the outline is
		// closed.
		List outline = outlineOf(cut);
		if (outline == null)
			return false;
		Layer part = selectedPiece.copy();
		// The part gets the outline with mode 0, which trimSelectedPiece uses to keep what the
		// outline holds. The source gets mode 1, so the outlined area leaves it.
		part.addStroke(outline, 0);
		selectedPiece.markStrokes();
		selectedPiece.addStroke(outline, 1);
		// The source is rendered again at once because it still shows on its sheet while the part
		// moves.
		render(selectedPiece);
		return insertPiece(part);
	}

	/** Copy: the outlined part of the selected piece. */
	public boolean copySelectedPiece(CutView cut) {
		List outline = outlineOf(cut);
		if (outline == null)
			return false;
		Layer part = selectedPiece.copy();
		part.addStroke(outline, 0);
		selectedPiece.markStrokes();
		return insertPiece(part);
	}

	/** Copy original: the selected piece's whole image, untrimmed. */
	public boolean copyOriginalPiece(CutView cut) {
		if (selectedSheet == null || selectedPiece == null || !"image".equals(selectedPiece.getName()))
			return false;
		Layer copy = selectedPiece.copy();
		// All strokes are cleared from the copy, so it shows the whole image.
		copy.clearStrokes();
		selectedPiece.markStrokes();
		return insertPiece(copy);
	}

	/** Trim: the selected piece keeps what the outline holds. */
	public void trimSelectedPiece(CutView cut) {
		List outline = outlineOf(cut);
		if (outline == null)
			return;
		// A trim stays on the selected piece, so it is stored at once instead of going through
		// paste mode.
		selectedPiece.addStroke(outline, 0);
		storeSelectedPiece();
	}

	/** Reset trimming: the selected piece shows its whole image again (within its sheet when trimmed by it). */
	public void resetTrimming(CutView cut) {
		if (selectedSheet == null || selectedPiece == null || !"image".equals(selectedPiece.getName()))
			return;
		selectedPiece.clearStrokes();
		// A piece trimmed by its sheet gets the sheet's frame back after its strokes are cleared.
		if (selectedPiece.isTrimmedBySheet())
			selectedPiece.addFrame(selectedSheet.getSize());
		storeSelectedPiece();
	}

	/** The closed outline in the selected image piece's own units; null while open. */
	private List outlineOf(CutView cut) {
		if (selectedSheet == null || selectedPiece == null || !"image".equals(selectedPiece.getName()))
			return null;
		// topLeft starts as the view's top-left pixel in graph units, then is made relative to the
		// sheet and then to the piece. For example, a view x of 10, a sheet x of 4 and a piece
		// origin x of 1 give 5.
		Vector2 topLeft = new Vector2(pixelToGraphX(0), pixelToGraphY(0));
		Vector2.difference(topLeft, topLeft, selectedSheet.location.getText());
		Vector2.difference(topLeft, topLeft, selectedPiece.getOrigin());
		return cut.getTransformedPoints(topLeft, unitConverter);
	}

	private boolean insertPiece(Layer part) {
		// The source stays on its sheet. commitMovingPiece stores it together with the placed
		// part.
		replacedPiece = selectedPiece;
		replacedSheet = selectedSheet;
		isInsertingPiece = true;
		isReplacingPiece = false;
		liftPiece(part);
		return true;
	}

	/**
	 * The piece to place, shown where it lies on replacedSheet: its offset moves into dragOrigin
	 * and its sheet frame is dropped; commitMovingPiece gives it both for the sheet it lands on.
	 */
	private void liftPiece(Layer piece) {
		// replacedSheet must be set before this call, as both callers do, because dragOrigin is
		// built from its position.
		trimBySheet = piece.isTrimmedBySheet();
		piece.removeFrame();
		// dragOrigin becomes the sheet's position plus the piece's offset, so the piece stays
		// where it showed once its own offset is zeroed. For example, a sheet at (3, 2) and an
		// origin of (0.5, 0.25) give (3.5, 2.25).
		dragOrigin.copyFrom(replacedSheet.location.getText());
		dragOrigin.add(piece.getOrigin());
		piece.setOffset(0, 0);
		render(piece);
		movingPiece = piece;
		// Deselecting leaves the lifted piece to be drawn only by drawPieceAt in onDraw.
		setSelectedPiece(null);
		invalidate();
	}

	private void storeSelectedPiece() {
		render(selectedPiece);
		sheetRepository.store(selectedPiece, selectedSheet, sheetGraph.getTimestamp());
		invalidate();
	}

	private void render(Layer piece) {
		// Any exception is printed and swallowed, so the edit goes on with the piece unprepared.
		try {
			piece.prepareWithCache(unitConverter, colorSet, bitmapCache, getContext(), true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	////// view

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The worker runs only while the view is attached. onDetachedFromWindow stops it along
		// with the shake timer.
		refreshQueue.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopShakeTimer();
		refreshQueue.stop();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero or negative size leaves everything as it was.
		if (w <= 0 || h <= 0)
			return;
		// The status is read before viewWidth and viewHeight change, so the current centre and
		// zoom are measured with the old size and applied to the new one.
		String status = restoring != null ? restoring : (sheetGraph != null ? getViewStatusAsString() : null);
		restoring = null;
		viewWidth = w;
		viewHeight = h;
		if (unitConverter == null) {
			// cardWidth is fixed at the first size only, so a saved zoom keeps the same meaning
			// after a rotation.
			cardWidth = Math.min(w, h);
			unitConverter = new ZoomScale(cardWidth * 0.25, cardWidth);
			renderer = new GraphRenderer(w, h, unitConverter, colorSet);
		} else {
			renderer.setSize(w, h);
		}
		guide = new InputModeSelector(getContext(), this);
		if (sheetGraph != null) {
			applyViewStatus(status);
			// With refresh set, every shown sheet that has pieces is queued for preparation at the
			// new size.
			layoutSheets(true, true);
		}
		// The first size lets the activity load the graph.
		if (oldw <= 0 || oldh <= 0)
			viewListener.onSheetSized(this, oldw, oldh, w, h);
	}

	private void applyViewStatus(String status) {
		Vector2 center = null;
		// The zoom is 0.25 when the status is null or has no zoom pair.
		double zoom = 0.25;
		if (status != null) {
			// A NumberFormatException from either value is printed, and only that pair is skipped.
			for (String pair : status.split("&")) {
				String[] kv = pair.split("=");
				try {
					if (kv.length >= 2 && kv[0].equals("center"))
						center = new Vector2(kv[1]);
					else if (kv.length >= 2 && kv[0].equals("zoom"))
						zoom = Double.parseDouble(kv[1]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		unitConverter.setScale(zoom * cardWidth);
		if (center == null) {
			// sheetGraph is non-null here, since both callers check it first.
			SheetNode root = sheetGraph.rootAt(0);
			center = root == null ? new Vector2() : centerOf(root);
		}
		Point size = new Point(unitConverter.toScale(viewWidth), unitConverter.toScale(viewHeight));
		// The top-left is the centre less half the extent. For example, a centre of (5, 3) and an
		// extent of (4, 6) units give (3, 0).
		viewBounds.resize(center.coords[0] - size.x * 0.5, center.coords[1] - size.y * 0.5, size);
		// Any pan is dropped, since the position has just been set.
		resetScrollOffset();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(colorSet.getBackground());
		// Only the background is drawn until both a graph and a first size exist.
		if (sheetGraph == null || renderer == null)
			return;
		// The animations step once a frame; their callbacks ask for the next frame.
		if (scrollAnimation != null)
			scrollAnimation.update();
		if (flingAnimation != null)
			flingAnimation.update();
		if (shakeEffect != null)
			shakeEffect.update();
		if (sheetHighlight.animator != null)
			sheetHighlight.animator.update();
		if (guide.animator != null)
			guide.animator.update();

		// The offsets and the sheet list are read once, so every layer of the frame lines up even
		// if the sheets field is replaced meanwhile.
		float ox = offsetX(), oy = offsetY();
		List<SheetNode> shown = sheets;
		canvas.save();
		// The pinch preview scales the whole graph around the finger midpoint.
		if (zoomScale != 1)
			canvas.scale(zoomScale, zoomScale, (float) focal.coords[0], (float) focal.coords[1]);
		renderer.configure(viewBounds.getBounds(), ox, oy, canvas);
		// Links are drawn only when the sheets' contents are not.
		if (!drawSheets)
			renderer.drawLinks(shown, colorSet.getBorder());
		renderer.drawCards(shown);
		renderer.drawTitles(shown, drawSheets);
		if (drawSheets) {
			if (selectedSheet != null)
				renderer.drawFrame(selectedSheet);
			if (selectedSheet != null && selectedPiece != null)
				renderer.drawCard(selectedSheet, selectedPiece, false, "image".equals(selectedPiece.getName()));
			if (pendingSheet != null)
				renderer.drawCard(pendingSheet, null, true, false);
			if (movingPiece != null)
				renderer.drawPieceAt(movingPiece, dragOrigin);
		} else {
			// While a shake runs, the joins sway by sin(position) times 0.02 units in pixels.
			// Otherwise they stay at 0.
			float hub = shakeEffect == null || shakeEffect.isFinished() ? 0
					: (float) (Math.sin(shakeEffect.position) * unitConverter.toPixels(0.02));
			for (SheetNode sheet : shown) {
				if ((sheet.getFlags() & SheetNode.flagSelected) == SheetNode.flagSelected)
					renderer.drawFrame(sheet);
			}
			renderer.drawJoins(insertSlots, hoverSlot, hub);
			renderer.drawCloseButtons(shown, highlightedSheet);
			if (insertGraph != null) {
				List<SheetNode> lifted = new ArrayList<SheetNode>();
				// The lifted branch is not part of sheetGraph, so it is collected from insertGraph
				// and drawn over the rest.
				collector.collectFrom(lifted, insertGraph, insertGraph.rootAt(0));
				renderer.drawCards(lifted);
				renderer.drawTitles(lifted, false);
				renderer.drawCard(insertGraph.rootAt(0), null, true, false);
			} else if (pressedSheet != null) {
				renderer.drawCard(pressedSheet, null, true, false);
			}
			if (pinnedSheets[0] != null && pinnedSheets[1] != null)
				renderer.drawOrbit(pinnedSheets, pinchAngle);
		}
		sheetHighlight.draw(colorSet, viewBounds.getBounds(), ox, oy, unitConverter, canvas, paint);
		// The guide is drawn after the restore, so the pinch scale does not apply to it.
		canvas.restore();
		renderer.release();
		if (drawSheets)
			guide.draw(colorSet, unitConverter, canvas, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (sheetGraph == null || renderer == null)
			return true;
		int action = event.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			rotating = false;
			pinchDistance = 0;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				// From here until the last finger is up, the pinch owns the gesture: no pan or fling.
				rotating = true;
				pinchDistance = fingerDistance(event);
				pinchAngleBase = fingerAngle(event);
				pinchAngle = 0;
				pinchScale = 1;
				setFocal(event);
				gestureListener.handleTwoFingerDown(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// This runs only while a two-finger pinch is tracked, where a pinchDistance of 0 means
			// none is.
			if (pinchDistance > 0 && event.getPointerCount() >= 2) {
				pinchScale = fingerDistance(event) / pinchDistance;
				pinchAngle = fingerAngle(event) - pinchAngleBase;
				// The twist is wrapped into -π to π, so crossing the ±π seam of atan2 does not
				// jump a full turn. For example, going from 170° to -170° gives -340°, which is
				// wrapped to 20°.
				if (pinchAngle > Math.PI)
					pinchAngle -= 2 * Math.PI;
				else if (pinchAngle < -Math.PI)
					pinchAngle += 2 * Math.PI;
				setFocal(event);
				gestureListener.handleScale(pinchScale, focal, 0, pinchAngle);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// This runs only when going from two fingers to one. The pinch ends with its last
			// scale, and the zoom preview is dropped.
			if (pinchDistance > 0 && event.getPointerCount() == 2) {
				pinchDistance = 0;
				gestureListener.endGesture(event, pinchScale, focal, 0);
				zoomScale = 1;
			}
			break;
		default:
			break;
		}
		// Every event still reaches the detector, including during a pinch.
		gestureDetector.onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// A pinch has already ended its gesture at pointer-up, so only a gesture that never
			// had a pinch is ended here, with a scale of 1.
			if (!rotating)
				gestureListener.endGesture(event, 1, focal, 0);
			rotating = false;
			zoomScale = 1;
		}
		return true;
	}

	private static float fingerDistance(MotionEvent event) {
		float dx = event.getX(1) - event.getX(0), dy = event.getY(1) - event.getY(0);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	private static double fingerAngle(MotionEvent event) {
		return Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
	}

	private void setFocal(MotionEvent event) {
		focal.set((event.getX(0) + event.getX(1)) * 0.5, (event.getY(0) + event.getY(1)) * 0.5);
	}

	////// coordinates

	private float offsetX() {
		// This is the pan less the renderer's centring shift for this width. Every pixel and graph
		// conversion below goes through it.
		return scrollX - renderer.centerX((int) viewWidth);
	}

	private float offsetY() {
		return scrollY - renderer.centerY((int) viewHeight);
	}

	/** Pixels to sheet units. */
	double pixelToGraphX(double x) {
		// This is the inverse of graphToPixelX. For example, with a bounds x of 2, an offsetX of
		// 10 and 100 px per unit, pixel 210 gives 2 + 200 / 100 = 4, and 4 maps back to 210.
		return viewBounds.getBounds().coords[0] + unitConverter.toScale(x - offsetX());
	}

	double pixelToGraphY(double y) {
		return viewBounds.getBounds().coords[1] + unitConverter.toScale(y - offsetY());
	}

	/** Sheet units to pixels. */
	double graphToPixelX(double x) {
		return unitConverter.toPixels(x - viewBounds.getBounds().coords[0]) + offsetX();
	}

	double graphToPixelY(double y) {
		return unitConverter.toPixels(y - viewBounds.getBounds().coords[1]) + offsetY();
	}

	private static Vector2 centerOf(SheetNode sheet) {
		Vector2 c = new Vector2(sheet.location.getText());
		c.translate(sheet.getSize().x * 0.5, sheet.getSize().y * 0.5);
		return c;
	}

	/**
	 * left and top are added to the sheet's near edges, and right and bottom to its far edges, in
	 * units from its top-left. Negative right and bottom values shrink the box.
	 */
	private static boolean contains(SheetNode sheet, Vector2 p, double left, double top, double right, double bottom) {
		Vector2 o = sheet.location.getText();
		double x = p.coords[0] - o.coords[0], y = p.coords[1] - o.coords[1];
		return x >= left && x <= sheet.getSize().x + right && y >= top && y <= sheet.getSize().y + bottom;
	}

	private static boolean isHidden(SheetNode sheet) {
		return (sheet.getFlags() & SheetNode.flagHidden) == SheetNode.flagHidden;
	}

	////// layout and motion

	/** Moves the pan offset into viewBounds. */
	private void foldScroll() {
		// Does nothing before the first size.
		if (unitConverter == null)
			return;
		Vector2 b = new Vector2(viewBounds.getBounds());
		// For example, a scrollX of 50 px at 100 px per unit moves the bounds 0.5 units left, and
		// the pan is then zeroed, so what shows does not move.
		b.translate(-unitConverter.toScale(scrollX), -unitConverter.toScale(scrollY));
		viewBounds.setPosition(b);
		resetScrollOffset();
	}

	/** Clears the pan offset; viewBounds' saved position follows its current one. */
	void resetScrollOffset() {
		scrollX = scrollY = 0;
		viewBounds.saveBounds();
	}

	/**
	 * relayoutSheets, and when no sheet shows, viewBounds' saved position (what the helpers then
	 * animate back to) becomes the last position that showed sheets.
	 */
	int relayout() {
		int visible = relayoutSheets(false);
		// The view stays where it is. Only the saved position of viewBounds is set to home, by
		// setting it, saving and then restoring the current position.
		if (visible == 0 && home != null) {
			Vector2 here = new Vector2(viewBounds.getBounds());
			viewBounds.setPosition(home);
			viewBounds.saveBounds();
			viewBounds.setPosition(here);
		}
		return visible;
	}

	/**
	 * Collects the sheets within a cell of the view, and asks the worker to prepare the pieces of
	 * those that came into view unprepared (or of all, with refresh). Returns how many show.
	 */
	int relayoutSheets(boolean refresh) {
		if (sheetGraph == null || unitConverter == null) {
			sheets = new ArrayList<SheetNode>();
			return 0;
		}
		SheetLayouter layouter = sheetGraph.getModel();
		// The collection window grows on every side by one default sheet plus the margin, so
		// sheets just outside the view are prepared before they scroll in.
		double mx = layouter.getDefaultSize().x + layouter.hMargin, my = layouter.getDefaultSize().y + layouter.vMargin;
		Vector2 b = viewBounds.getBounds();
		Point size = viewBounds.getSize();
		collector.resize(b.coords[0] - mx, b.coords[1] - my, new Point(size.x + 2 * mx, size.y + 2 * my));
		List<SheetNode> found = new ArrayList<SheetNode>();
		collector.collectAll(found, sheetGraph);
		List<SheetNode> old = sheets;
		for (SheetNode sheet : found) {
			// Sheets without pieces are never queued. With refresh every other found sheet is
			// queued; without it, only one that was not shown before and whose validateLinks
			// returns false.
			if (!sheet.hasNoLinks() && (refresh || (!old.contains(sheet) && !sheet.validateLinks(unitConverter, colorSet, bitmapCache))))
				refreshQueue.enqueueRefresh(sheet);
		}
		sheets = found;
		// The insert slots are built from the shown sheets, so they follow the new list.
		if (!drawSheets)
			refreshInsertSlots();
		int visible = 0;
		for (SheetNode sheet : found) {
			if (!isHidden(sheet) && isSheetVisible(sheet))
				visible++;
		}
		// home is updated only when a sheet shows, and it includes the pan.
		if (visible > 0) {
			home = new Vector2(b);
			home.translate(-unitConverter.toScale(scrollX), -unitConverter.toScale(scrollY));
		}
		return visible;
	}

	/** With resized, the view's extent follows the zoom first. */
	void layoutSheets(boolean resized, boolean refresh) {
		if (unitConverter == null)
			return;
		if (resized) {
			Vector2 b = viewBounds.getBounds();
			viewBounds.resize(b.coords[0], b.coords[1], new Point(unitConverter.toScale(viewWidth), unitConverter.toScale(viewHeight)));
		}
		relayoutSheets(refresh);
	}

	/**
	 * Animates the view's top-left from where it shows now to target, at speed units per ms on each
	 * axis (at least a pixel per ms, so it ends). PanHandler moves the view along and relayouts.
	 */
	void animateViewTo(Vector2 target, Vector2 speed, boolean flipping) {
		// start includes the pan. viewBounds then jumps to it and the pan is zeroed, so the
		// animation begins from what shows.
		Vector2 start = new Vector2(viewBounds.getBounds());
		start.translate(-unitConverter.toScale(scrollX), -unitConverter.toScale(scrollY));
		// least is one pixel in units, and each axis's speed is raised to at least that. For
		// example, at 100 px per unit, a speed of 0.002 becomes 0.01.
		double least = unitConverter.toScale(1);
		Vector2 pace = new Vector2(Math.max(speed.coords[0], least), Math.max(speed.coords[1], least));
		PointAnimation animation = new PointAnimation(start, target, pace, (float) least, new PanHandler(this, flipping));
		viewBounds.setPosition(start);
		resetScrollOffset();
		scrollAnimation = animation;
		invalidate();
	}

	private Vector2 defaultSpeed() {
		// One view width per 250 ms, so a move of a whole view width takes about 250 ms.
		double s = unitConverter.toScale(viewWidth) / 250;
		return new Vector2(s, s);
	}

	/** The top-left that puts the sheet in the middle of the view, keeping x or y as they are. */
	private Vector2 centring(SheetNode sheet, boolean keepX, boolean keepY) {
		Vector2 target = new Vector2(viewBounds.getBounds());
		target.translate(-unitConverter.toScale(scrollX), -unitConverter.toScale(scrollY));
		Vector2 c = centerOf(sheet);
		Point size = viewBounds.getSize();
		// For example, a sheet centre of (5, 3) with an extent of (4, 6) gives a top-left of (3,
		// 0).
		if (!keepX)
			target.coords[0] = c.coords[0] - size.x * 0.5;
		if (!keepY)
			target.coords[1] = c.coords[1] - size.y * 0.5;
		return target;
	}

	/**
	 * The top-left that brings the whole sheet, with margin units around it, into the view by the
	 * shortest move; null when it is in view already.
	 */
	private Vector2 showing(SheetNode sheet, double margin) {
		Vector2 e = new Vector2(viewBounds.getBounds());
		e.translate(-unitConverter.toScale(scrollX), -unitConverter.toScale(scrollY));
		Point v = viewBounds.getSize();
		Vector2 t = new Vector2(e);
		for (int i = 0; i < 2; i++) {
			double lo = sheet.location.getText().coords[i] - margin;
			double hi = lo + (i == 0 ? sheet.getSize().x : sheet.getSize().y) + 2 * margin;
			double span = i == 0 ? v.x : v.y;
			// If the sheet's low edge is before the view, the view aligns to it. If its high edge
			// is past the view, the view moves so that edge fits, but never past the low edge when
			// the sheet is larger than the view. For example, with a view of x 0 to 4 and a sheet
			// of 3.5 to 5, x becomes min(3.5, 1) = 1.
			if (lo < e.coords[i])
				t.coords[i] = lo;
			else if (hi > e.coords[i] + span)
				t.coords[i] = Math.min(lo, hi - span);
		}
		// The result is null only when neither axis had to move.
		return t.coords[0] == e.coords[0] && t.coords[1] == e.coords[1] ? null : t;
	}

	/** Snaps the view onto sheet after a fling; keepX/keepY leave that axis where it is. */
	void scrollSheetIntoViewAt(SheetNode sheet, double speed, boolean keepX, boolean keepY) {
		animateViewTo(centring(sheet, keepX, keepY), new Vector2(speed, speed), false);
	}

	void scrollToSheet(SheetNode sheet) {
		if (sheet == null)
			return;
		animateViewTo(centring(sheet, false, false), defaultSpeed(), false);
		isPanning = true;
	}

	/** Centres the view on the selected sheet, or on the first root. */
	void recenterView() {
		SheetNode sheet = selectedSheet != null ? selectedSheet : sheetGraph.rootAt(0);
		isPanning = false;
		if (sheet != null)
			animateViewTo(centring(sheet, false, false), defaultSpeed(), false);
	}

	/** Brings the sheet into view at once, dx and dy pixels clear of the view's edges. */
	void moveSheetTo(SheetNode sheet, int dx, int dy) {
		// The larger of dx and dy becomes the margin on all four sides.
		Vector2 t = showing(sheet, unitConverter.toScale(Math.max(dx, dy)));
		if (t != null) {
			viewBounds.setPosition(t);
			resetScrollOffset();
		}
	}

	/** Brings the sheet into view, animated; keepX/keepY leave that axis where it is. */
	void bringSheetIntoView(SheetNode sheet, boolean keepX, boolean keepY) {
		// The margin is half of the layout's horizontal margin.
		Vector2 t = showing(sheet, sheetGraph.getModel().hMargin * 0.5);
		if (t == null)
			return;
		Vector2 b = new Vector2(viewBounds.getBounds());
		b.translate(-unitConverter.toScale(scrollX), -unitConverter.toScale(scrollY));
		if (keepX)
			t.coords[0] = b.coords[0];
		if (keepY)
			t.coords[1] = b.coords[1];
		animateViewTo(t, defaultSpeed(), false);
	}

	void resetZoom() {
		zoomScale = 1;
	}

	/** Zooms by scale, keeping the graph point focalPoint where it is on the screen. */
	void zoomAround(float scale, Vector2 focalPoint) {
		// The pan is moved in first, so the bounds are the true top-left before they are scaled.
		foldScroll();
		double ratio = unitConverter.zoomBy(scale);
		Vector2 b = viewBounds.getBounds();
		// The focal point keeps its screen place because its distance from the top-left in units
		// shrinks by ratio. For example, with a focal x of 10, a left of 6 and a ratio of 2, the
		// left becomes 10 - 4 / 2 = 8.
		double x = focalPoint.coords[0] - (focalPoint.coords[0] - b.coords[0]) / ratio;
		double y = focalPoint.coords[1] - (focalPoint.coords[1] - b.coords[1]) / ratio;
		viewBounds.resize(x, y, new Point(unitConverter.toScale(viewWidth), unitConverter.toScale(viewHeight)));
		resetScrollOffset();
	}

	/** The twist of two pinned sheets is measured again from here. */
	void resetRotation() {
		// The current twist becomes part of the base, so the next twist starts from zero at the
		// same finger angle.
		pinchAngleBase += pinchAngle;
		pinchAngle = 0;
	}

	boolean isSheetVisible(SheetNode sheet) {
		Vector2 b = viewBounds.getBounds();
		Point v = viewBounds.getSize();
		double x = b.coords[0] - unitConverter.toScale(scrollX), y = b.coords[1] - unitConverter.toScale(scrollY);
		Vector2 o = sheet.location.getText();
		// The overlap is strict, so a sheet that only touches an edge of the view does not count.
		return o.coords[0] < x + v.x && o.coords[0] + sheet.getSize().x > x
				&& o.coords[1] < y + v.y && o.coords[1] + sheet.getSize().y > y;
	}

	/** The shown sheet nearest the middle of the view: by x (axis 0), y (axis 1) or both. */
	private SheetNode nearestSheet(int axis) {
		Point v = viewBounds.getSize();
		Vector2 c = new Vector2(viewBounds.getBounds());
		c.translate(v.x * 0.5 - unitConverter.toScale(scrollX), v.y * 0.5 - unitConverter.toScale(scrollY));
		SheetNode best = null;
		double bestDistance = Double.MAX_VALUE;
		for (SheetNode sheet : sheets) {
			if (isHidden(sheet) || !isSheetVisible(sheet))
				continue;
			Vector2 s = centerOf(sheet);
			double dx = s.coords[0] - c.coords[0], dy = s.coords[1] - c.coords[1];
			// Axis 2 compares squared distances, which rank the same as distances. On a tie, the
			// first sheet found stays.
			double d = axis == 0 ? Math.abs(dx) : axis == 1 ? Math.abs(dy) : dx * dx + dy * dy;
			if (d < bestDistance) {
				bestDistance = d;
				best = sheet;
			}
		}
		return best;
	}

	SheetNode getHCenterSheet() {
		return nearestSheet(0);
	}

	SheetNode getVCenterSheet() {
		return nearestSheet(1);
	}

	SheetNode getCenterSheet() {
		return nearestSheet(2);
	}

	////// selection

	void setSelectedSheet(SheetNode sheet) {
		selectedSheet = sheet;
	}

	void setSelectedPiece(Layer piece) {
		// The listener hears only a real change, compared by identity.
		boolean changed = piece != selectedPiece;
		selectedPiece = piece;
		if (changed && viewListener != null)
			viewListener.onPieceSelectionChanged();
	}

	Layer getSelectedPiece() {
		return selectedPiece;
	}

	boolean hasSelectedSheet() {
		return selectedSheet != null;
	}

	/** The empty sheet whose "+" (the middle third, as GraphRenderer draws it) holds the point. */
	SheetNode sheetAt(Vector2 p) {
		for (SheetNode sheet : sheets) {
			if (isHidden(sheet) || !sheet.hasNoLinks())
				continue;
			// For example, a 3 × 2 sheet gives a third of 1 and a top of 0.5, so the hit box runs
			// from x 1 to 2 and y 0.5 to 1.5 from its top-left.
			double third = sheet.getSize().x / 3, top = (sheet.getSize().y - third) * 0.5;
			if (contains(sheet, p, third, top, -third, -top))
				return sheet;
		}
		return null;
	}

	/** The sheet whose title, drawn in the margin above it, holds the point. */
	SheetNode findSheetByTitleAt(Vector2 p) {
		double margin = sheetGraph.getModel().getVMargin();
		for (SheetNode sheet : sheets) {
			// y runs from -margin to 0, which is the vMargin band just above the sheet.
			if (!isHidden(sheet) && contains(sheet, p, 0, -margin, 0, -sheet.getSize().y))
				return sheet;
		}
		return null;
	}

	/** The sheet whose close button (insert mode, GraphRenderer.drawCloseButtons) holds the point. */
	SheetNode findCloseButtonAt(Vector2 p) {
		// r is in sheet units. The button is tested around a point r in from the sheet's right
		// edge and 0.4 r above its top.
		double r = 0.17;
		for (SheetNode sheet : sheets) {
			if (isHidden(sheet))
				continue;
			Vector2 o = sheet.location.getText();
			if (p.isWithin(o.coords[0] + sheet.getSize().x - r, o.coords[1] - r * 0.4, r))
				return sheet;
		}
		return null;
	}

	/**
	 * A tap on the selected image piece, or by the arrow at its corner, toggles the cut tool.
	 */
	boolean isPointNearPiece(Vector2 p) {
		if (selectedSheet == null || selectedPiece == null || !"image".equals(selectedPiece.getName()))
			return false;
		Rect2 r = new Rect2();
		selectedPiece.fillBounds(selectedSheet.location.getText(), unitConverter, r);
		// The box reaches 30 pixels, converted to units, beyond the right and bottom edges to take
		// in the arrow.
		double arrow = unitConverter.toScale(30);
		if (p.coords[0] < r.left || p.coords[0] > r.right + arrow || p.coords[1] < r.top || p.coords[1] > r.bottom + arrow)
			return false;
		// This is not a pure test: a hit toggles the tools before returning true.
		viewListener.onToggleSheetTools();
		return true;
	}

	/** A tap on an empty spot of the selected sheet opens the chooser there. */
	boolean handleSheetTap(Vector2 p) {
		// A tap outside the sheet, or on one of its pieces, returns false so the caller handles
		// it.
		if (selectedSheet == null || !contains(selectedSheet, p, 0, 0, 0, 0)
				|| selectedSheet.findLinkAt(p, unitConverter) != null)
			return false;
		Vector2 c = centerOf(selectedSheet);
		guide.start((float) graphToPixelX(c.coords[0]), (float) graphToPixelY(c.coords[1]));
		invalidate();
		return true;
	}

	////// the chooser and the piece editor

	private float[] screenRect(SheetNode sheet) {
		Vector2 o = sheet.location.getText();
		// This gives the left, top, width and height in pixels.
		return new float[] { (float) graphToPixelX(o.coords[0]), (float) graphToPixelY(o.coords[1]),
				(float) unitConverter.toPixels(sheet.getSize().x), (float) unitConverter.toPixels(sheet.getSize().y) };
	}

	/** The chooser's buttons: 0 camera, 1 picture, 2 new text. */
	void onSheetMenuAction(SheetNode sheet, int index) {
		if (sheet == null || viewListener == null)
			return;
		float[] r = screenRect(sheet);
		if (index == 0)
			viewListener.onTakePhoto();
		else if (index == 1)
			viewListener.onChoosePicture(this, r[0], r[1], r[2], r[3]);
		else if (index == 2)
			viewListener.onEditText(this, new TextItem("", new Point(sheet.getSize()), TextStyle.defaults()), true, r[0], r[1], r[2], r[3]);
	}

	/** Opens the text editor on a text piece of the selected sheet. */
	void showPieceMenu(TextItem item, boolean isNew) {
		if (selectedSheet == null || viewListener == null)
			return;
		float[] r = screenRect(selectedSheet);
		viewListener.onEditText(this, item, isNew, r[0], r[1], r[2], r[3]);
	}

	////// paste mode

	private Rect2 movingPieceRect() {
		Point size = movingPiece.getSize();
		Rect2 r = new Rect2(dragOrigin.coords[0], dragOrigin.coords[1], dragOrigin.coords[0] + size.x, dragOrigin.coords[1] + size.y);
		movingPiece.fillBounds(dragOrigin, unitConverter, r);
		return r;
	}

	/** Whether a press at p grabs the moving piece. */
	boolean isOnMovingPiece(Vector2 p) {
		Rect2 r = movingPieceRect();
		return p.coords[0] >= r.left && p.coords[0] <= r.right && p.coords[1] >= r.top && p.coords[1] <= r.bottom;
	}

	boolean isPieceOverSelected() {
		if (movingPiece == null || selectedSheet == null)
			return false;
		Vector2 o = selectedSheet.location.getText();
		Rect2 sheet = new Rect2(o.coords[0], o.coords[1], o.coords[0] + selectedSheet.getSize().x, o.coords[1] + selectedSheet.getSize().y);
		// Any overlap counts, so a piece that lies partly outside the sheet can still be
		// committed.
		return Rect2.intersects(sheet, movingPieceRect());
	}

	void selectSheetAtMovingPiece() {
		Rect2 r = movingPieceRect();
		// The sheet under the piece's centre becomes the selection. A miss or a hidden sheet keeps
		// the old selection.
		SheetNode sheet = sheetGraph.findFirst(new Vector2((r.left + r.right) * 0.5, (r.top + r.bottom) * 0.5));
		if (sheet != null && !isHidden(sheet))
			setSelectedSheet(sheet);
	}

	/**
	 * Puts the moving piece on the selected sheet where it is shown (trimmed by that sheet when
	 * its trim option is on), and stores it: in the place of a picked-up piece, or beside the
	 * piece it was cut from, stored too. False when it is not over the selected sheet.
	 */
	boolean commitMovingPiece() {
		if (!isPieceOverSelected())
			return false;
		SheetNode sheet = selectedSheet;
		// The offset is the piece's origin plus dragOrigin less the sheet's position, so the piece
		// lands where it shows. For example, an origin of (0, 0), a dragOrigin of (3.5, 2.25) and
		// a sheet at (3, 2) give (0.5, 0.25).
		Vector2 offset = new Vector2(movingPiece.getOrigin());
		offset.add(dragOrigin);
		Vector2.difference(offset, offset, sheet.location.getText());
		movingPiece.setOrigin(offset);
		// A trimmed piece is framed by the sheet it lands on, which may differ from the one it
		// left.
		if (movingPiece.isTrimmedBySheet()) {
			movingPiece.addFrame(sheet.getSize());
			hasPendingChange = true;
		}
		if (hasPendingChange)
			render(movingPiece);
		if (isReplacingPiece)
			movingPiece.setTimestamp(replacedPiece.getTimestamp());
		sheet.addLink(movingPiece);
		sheetRepository.store(movingPiece, sheet, sheetGraph.getTimestamp());
		// The source piece is stored too, with whatever stroke the cut gave it.
		if (isInsertingPiece)
			sheetRepository.store(replacedPiece, replacedSheet, sheetGraph.getTimestamp());
		setSelectedPiece(movingPiece);
		hasPendingChange = false;
		return true;
	}

	////// insert mode

	boolean isInsertMode() {
		return insertMode;
	}

	void finishActionMode() {
		if (actionMode != null)
			actionMode.finish();
	}

	/** Shakes the stubs now and then while the insert mode is open. */
	void startShakeTimer() {
		// Only one timer runs at a time.
		if (timer == null) {
			// A daemon timer, so it does not keep the JVM alive. The task first runs after 1 s and
			// then every 3 s.
			timer = new Timer(true);
			timer.schedule(new ShakeTimerTask(this), 1000, 3000);
		}
	}

	void stopShakeTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Clearing the effect stops the sway in onDraw at once.
		shakeEffect = null;
	}

	/** The free places next to the shown sheets (where the lifted or copied branch fits), in pixels from viewBounds. */
	void refreshInsertSlots() {
		insertSlots.clear();
		if (sheetGraph == null || unitConverter == null || sheetGraph.getRoots().isEmpty())
			return;
		List<LayoutSlot> slots = new ArrayList<LayoutSlot>();
		SheetLayouter layouter = sheetGraph.getModel();
		// The slots come from the lifted branch when there is one, otherwise from the copied
		// selection while pasting, otherwise from the plain insert points.
		if (insertGraph != null)
			layouter.layoutInsertionsNoSnap(sheets, insertGraph, sheetGraph, slots);
		else if (isPastingGraph && pastedGraph != null)
			layouter.layoutInsertions(sheets, pastedGraph, sheetGraph, slots);
		else
			layouter.collectInsertPoints(sheets, sheetGraph, slots, false);
		Vector2 b = viewBounds.getBounds();
		for (LayoutSlot slot : slots) {
			// For example, a slot left of 5 with a bounds x of 3 at 100 px per unit becomes 200
			// px. The pan is not included.
			slot.left = (float) unitConverter.toPixels(slot.left - b.coords[0]);
			slot.right = (float) unitConverter.toPixels(slot.right - b.coords[0]);
			slot.top = (float) unitConverter.toPixels(slot.top - b.coords[1]);
			slot.bottom = (float) unitConverter.toPixels(slot.bottom - b.coords[1]);
			insertSlots.add(slot);
		}
	}

	SheetNode getSelectedSubGraphRootForSheetInsertMode() {
		return subGraphRoot;
	}

	boolean hasSubGraphRoot() {
		return subGraphRoot != null;
	}

	/**
	 * Adds the sheet's branch to the selection (flagSelected) when it lies under the selected root,
	 * otherwise the branch becomes the selection.
	 */
	boolean selectSubGraphRoot(SheetNode sheet) {
		SheetNode up = sheet;
		// The walk goes up the parents. Reaching subGraphRoot means the sheet already lies in the
		// selected branch, so it is added to the selection.
		while (up != null && up != subGraphRoot)
			up = up.getParent();
		if (up == null) {
			clearFlag(SheetNode.flagSelected);
			subGraphRoot = sheet;
		}
		sheetGraph.markBranch(SheetNode.flagSelected, sheet);
		if (actionMode != null)
			actionMode.invalidate();
		return true;
	}

	/** Takes the sheet's branch out of the selection; the root takes the whole selection away. */
	boolean removeSubGraphRoot(SheetNode sheet) {
		if (sheet == subGraphRoot) {
			cancelSubGraph(false);
			return true;
		}
		// Only this sheet's branch loses flagSelected; subGraphRoot stays.
		sheetGraph.keepFlagsInBranch(~SheetNode.flagSelected, sheet);
		if (actionMode != null)
			actionMode.invalidate();
		return true;
	}

	void cancelSubGraph(boolean redraw) {
		clearFlag(SheetNode.flagSelected);
		subGraphRoot = null;
		isPastingGraph = false;
		pastedGraph = null;
		refreshInsertSlots();
		if (actionMode != null)
			actionMode.invalidate();
		if (redraw)
			invalidate();
	}

	private void clearFlag(int flag) {
		if (sheetGraph != null) {
			for (Object root : sheetGraph.getRoots())
				sheetGraph.keepFlagsInBranch(~flag, (SheetNode) root);
		}
	}

	/** The selection as a graph of its own, for a copy. */
	void updatePastedGraph() {
		// With no selection root there is nothing to copy, and pastedGraph becomes null.
		pastedGraph = subGraphRoot == null ? null : sheetGraph.splitAt(subGraphRoot, SheetNode.flagSelected);
		if (pastedGraph != null)
			pastedGraph.notifyModel();
	}

	void deleteSelectedSheet() {
		if (subGraphRoot == null)
			return;
		confirmDelete(new DeleteSubGraphClickListener(this));
	}

	void deleteSelectedSubGraph() {
		if (subGraphRoot == null)
			return;
		// The toast shows only when resolveMatch returns true and the selection root is a root of
		// the graph. The selection is cleared in every case.
		if (sheetGraph.resolveMatch(subGraphRoot, SheetNode.flagSelected) && sheetGraph.isRoot(subGraphRoot))
			Toast.makeText(getContext(), getContext().getString(R.string.message__root_sheet_cannot_delete), Toast.LENGTH_SHORT).show();
		clearFlag(SheetNode.flagSelected);
		subGraphRoot = null;
		sheetGraph.notifyModel();
		relayout();
		refreshInsertSlots();
		if (actionMode != null)
			actionMode.invalidate();
		invalidate();
	}

	/** A sheet's close button: a single sheet goes at once, a branch after the confirm dialog. */
	void deleteSheet(SheetNode sheet) {
		DeleteSheetClickListener remover = new DeleteSheetClickListener(this, sheet);
		boolean leaf = true;
		// A sheet counts as a leaf when every child link has a null target, and also when it has
		// no children at all.
		for (Object link : sheet.getChildren())
			leaf &= ((Link) link).to == null;
		if (leaf)
			remover.onClick(null, DialogInterface.BUTTON_POSITIVE);
		else
			confirmDelete(remover);
	}

	private void confirmDelete(DialogInterface.OnClickListener yes) {
		Context context = getContext();
		// Cancel has no listener, so it only closes the dialog.
		new AlertDialog.Builder(context)
				.setTitle(context.getString(R.string.action_add_or_insert_new_sheet_mode__delete__alert_dlg_title))
				.setCancelable(true)
				.setPositiveButton(context.getString(R.string.yes_button_title), yes)
				.setNegativeButton(context.getString(R.string.cancel_button_title), null)
				.create()
				.show();
	}

	/** The sheet pressed for a drag; it lifts once the drag passes the threshold. */
	void setPressedSheet(SheetNode sheet) {
		pressedSheet = sheet;
		// The position is copied, so cancelInsertMode can move the branch back after moveTree has
		// moved the sheet.
		dragHome.copyFrom(sheet.location.getText());
		dragShift.set(0, 0);
	}

	void dragPressedSheet(Vector2 delta) {
		// The drag builds up here until the sheet lifts, and enterInsertMode then moves the branch
		// by the whole amount.
		dragShift.add(delta);
	}

	boolean isDragBeyondThreshold(Vector2 drag) {
		// The drag length is compared with the layout's horizontal margin.
		return drag.length() > sheetGraph.getModel().hMargin;
	}

	/** Lifts the pressed sheet with its branch out of the graph; the last lone root stays. */
	void enterInsertMode() {
		SheetNode sheet = pressedSheet;
		// Nothing happens without a pressed sheet, while insert mode is already on, or when the
		// sheet is the only root.
		if (sheet == null || insertMode || (sheetGraph.isRoot(sheet) && sheetGraph.getRoots().size() < 2))
			return;
		// The parent and index are kept before removeNode, so cancelInsertMode can link the branch
		// back at the same place.
		liftedParent = sheet.getParent();
		liftedIndex = sheet.indexInParent();
		insertGraph = sheetGraph.removeNode(sheet);
		// The branch moves by the drag made so far, so it lifts under the finger.
		sheetGraph.getModel().moveTree(sheet, dragShift.coords[0], dragShift.coords[1], SheetNode.flagNone);
		insertGraph.notifyModel();
		sheetGraph.notifyModel();
		insertMode = true;
		relayout();
	}

	/** The lifted branch follows the finger at p. */
	void moveLiftedBranchTo(Vector2 p) {
		if (insertGraph == null)
			return;
		SheetNode root = insertGraph.rootAt(0);
		Vector2 to = new Vector2(p);
		// The root's centre, not its corner, goes to p.
		to.subtract(root.getSize().x * 0.5, root.getSize().y * 0.5);
		sheetGraph.getModel().moveTo(root, to, SheetNode.flagNone);
	}

	void moveInsertedSubGraph(Vector2 delta) {
		if (insertGraph != null)
			sheetGraph.getModel().moveTree(insertGraph.rootAt(0), delta.coords[0], delta.coords[1], SheetNode.flagNone);
	}

	/** Drops the lifted branch at the free place slot. */
	boolean pasteSubGraph(LayoutSlot slot) {
		if (slot == null || insertGraph == null)
			return false;
		// A null result from appendSubGraph leaves the branch lifted.
		if (sheetGraph.getModel().appendSubGraph(slot, insertGraph, sheetGraph, true, false, unitConverter, colorSet) == null)
			return false;
		insertGraph = null;
		sheetGraph.notifyModel();
		return true;
	}

	/** Drops the lifted branch as a root on the grid where it is, when it overlaps nothing. */
	boolean commitInsertMode() {
		if (insertGraph == null || sheetGraph.getRoots().isEmpty())
			return false;
		SheetLayouter layouter = sheetGraph.getModel();
		SheetNode root = insertGraph.rootAt(0);
		Vector2 to = new Vector2(root.location.getText());
		// The root is snapped to the grid before the collision test.
		layouter.snapToGrid(to, sheetGraph);
		// flagEight is the flag saveBranch checks for; the other moves in this class pass
		// flagNone.
		layouter.moveTo(root, to, SheetNode.flagEight);
		insertGraph.notifyModel();
		// On a collision the branch stays lifted, now at the snapped position.
		if (layouter.hasAnyCollision(insertGraph, sheetGraph))
			return false;
		sheetGraph.addRoot(root);
		sheetGraph.setModified(true);
		sheetGraph.notifyModel();
		insertGraph = null;
		return true;
	}

	/** Puts the lifted branch back where it was. */
	void cancelInsertMode() {
		if (insertGraph == null)
			return;
		SheetNode root = insertGraph.rootAt(0);
		// The branch goes back to the position saved by setPressedSheet.
		sheetGraph.getModel().moveTo(root, dragHome, SheetNode.flagNone);
		if (liftedParent != null && liftedIndex >= 0)
			sheetGraph.linkChild(root, liftedParent, liftedIndex);
		else
			sheetGraph.addRoot(root);
		sheetGraph.notifyModel();
		insertGraph = null;
	}

	void resetInsertMode() {
		// A branch that is still lifted is put back before the insert-mode state is cleared.
		if (insertGraph != null)
			cancelInsertMode();
		insertMode = false;
		pressedSheet = liftedParent = null;
		liftedIndex = -1;
		scrollDirection = 0;
		hoverSlot = null;
		dragShift.set(0, 0);
		if (!drawSheets)
			refreshInsertSlots();
	}

	/** Lets go of a pressed sheet that has not lifted. */
	boolean dropPressedSheet() {
		// Once the sheet has lifted, the branch is left to the insert-mode commit or cancel.
		if (pressedSheet == null || insertMode)
			return false;
		pressedSheet = null;
		dragShift.set(0, 0);
		return true;
	}
}
