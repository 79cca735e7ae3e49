/*
 * Consumer loop of RefreshQueue on its own thread. It blocks on take, then either redraws a
 * sheet's links or loads, frames, prepares and attaches an image piece. The UI follow-up is posted
 * to the view's handler only when the sheet is still in the view's sheet list; otherwise the
 * sheet's links are reset. A rendered piece is stored through the repository with the graph's
 * timestamp in both cases.
 */
package co.fensanor.mg.ui.editor;

import android.util.Log;

import co.fensanor.mg.layout.SheetNode;
import co.fensanor.mg.shapes.ImagePiece;

class RefreshWorker implements Runnable {
	final RefreshQueue owner;
	
	RefreshWorker(RefreshQueue owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		// Keeps serving the queue after a failed message until STOP_THREAD_ arrives.
		while (true) {
			try {
				do {

					RefreshMessage mes = (RefreshMessage)owner.queue.take();

					// A message with any other code matches no case and is dropped.
					switch (mes.what) {
					case RefreshQueue.REFRESH_LINKS:
						SheetNode sheet = (SheetNode)mes.payload;

						// The links are drawn here on the worker thread; only the redraw is posted
						// to the handler.
						sheet.drawLinks(owner.sheetView.unitConverter, owner.sheetView.colorSet, owner.sheetView.bitmapCache, owner.sheetView.getContext(), true);

						if (owner.sheetView.sheets.contains(sheet)) {
							owner.sheetView.handler.post(new InvalidateRunnable(this));
						} else {
							// This sheet is not in the layout anymore.
							sheet.resetLinks();
						}
						break;

					case RefreshQueue.RENDER_PIECE: {
						ImagePieceLoader l = (ImagePieceLoader)((Object[])mes.payload)[0];
						SheetNode sn = (SheetNode)((Object[])mes.payload)[1];

						// Prepare.
						ImagePiece piece = l.load();
						// The frame is sized to the sheet before prepareWithCache, so preparation
						// sees the framed piece.
						piece.addFrame(sn.getSize());
						piece.prepareWithCache(owner.sheetView.unitConverter, owner.sheetView.colorSet, owner.sheetView.bitmapCache, owner.sheetView.getContext(), true);
						sn.addLink(piece);

						if (owner.sheetView.sheets.contains(sn)) {
							// The selection of the new piece is posted to the handler's thread.
							owner.sheetView.handler.post(new SelectPieceRunnable(this, sn, piece));
						} else {
							// This sheet is not in the layout anymore.
							sn.resetLinks();
						}

						// Save.
						owner.sheetView.sheetRepository.store(piece, sn, owner.sheetView.sheetGraph.getTimestamp());

					} break;

					case RefreshQueue.STOP_THREAD_:
						Log.d("", "[RefreshTask.STOP_THREAD_]");
						return;
					}
				} while(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
