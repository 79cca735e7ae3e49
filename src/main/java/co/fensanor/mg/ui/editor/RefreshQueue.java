/*
 * Producer side of a background refresh pipeline for the sheet view. Enqueue methods wrap work as
 * RefreshMessage objects in an unbounded LinkedBlockingQueue, and start launches a RefreshWorker
 * thread that takes them in order. stop enqueues STOP_THREAD_ behind any pending work, and clear
 * drops everything pending, including a queued stop.
 */
package co.fensanor.mg.ui.editor;

import co.fensanor.mg.layout.SheetNode;

import java.util.concurrent.LinkedBlockingQueue;

public class RefreshQueue {

	public static final int REFRESH_LINKS = 0;
	public static final int RENDER_PIECE = 1;
	public static final int STOP_THREAD_ = 0xFFFF;

	SheetGraphView sheetView;
	LinkedBlockingQueue queue;

	public RefreshQueue(SheetGraphView sheetView) {
		this.sheetView = sheetView;
		this.queue = new LinkedBlockingQueue<RefreshMessage>();
	}
	
	public void start() {
		new Thread(new RefreshWorker(this)).start();
	}
	
	// REFRESH_LINKS.
	public void enqueueRefresh(SheetNode sheet) {
		queue.offer(new RefreshMessage(this, REFRESH_LINKS, sheet));
	}

	// RENDER_PIECE.
	public void enqueueRender(ImagePieceLoader loader, SheetNode sheet) {
		// Fixed order, loader then sheet, because RefreshWorker unpacks the array by index.
		Object[] payload = new Object[2];
		payload[0] = loader;
		payload[1] = sheet;
		queue.offer(new RefreshMessage(this, RENDER_PIECE, payload));
	}
	
	public void stop() {
		queue.offer(new RefreshMessage(this, STOP_THREAD_, null));
	}
	
	public void clear() {
		queue.clear();
	}
}
