/*
 * Consumer loop meant to run on its own thread: it blocks on the writer's op queue and applies
 * each op to the static DbWriter.db. An op code's low nibble picks the target (0 sheet, 1 piece, 2
 * graph) and its 0xf0 bits pick the action. For example, 0x11 (17) deletes a piece and 0x22 (34)
 * retains an image cache entry. Each time the queue is found empty, the loop marks the writer idle
 * and wakes any threads waiting on it.
 */
package co.fensanor.mg.data;

import android.util.Log;

import co.fensanor.mg.layout.Dendrogram;
import co.fensanor.mg.layout.SheetNode;
import co.fensanor.mg.shapes.ImagePiece;
import co.fensanor.mg.shapes.Layer;
import co.fensanor.mg.data.exchange.CloudLocalGraphLinkTable;
import co.fensanor.mg.data.exchange.CloudLocalPieceLinkTable;
import co.fensanor.mg.data.exchange.CloudLocalSheetLinkTable;

class DbWriterLoop implements Runnable {

	final DbWriter writer;	
	
	DbWriterLoop(DbWriter writer) {
		this.writer = writer;
	}
	
	@Override
	public void run() {
		while(true) {
			try {
				
				// wake up waiters once the queue has been drained
				synchronized (writer) {
					// This runs after the previous op has finished and under the writer's monitor,
					// so idle being true means nothing was queued at the check and no op was in
					// progress.
					writer.idle = writer.opQueue.size() > 0 ? false : true;
					if (writer.idle)
						writer.notifyAll();
				}

            	// Blocks until an op arrives.
            	DbWriterOp op = writer.opQueue.take();
    			// Ends the loop and the thread; ops queued behind this one are never run.
    			if (op.opCode == 16777215) {
    				Log.d("", "[DBWriterOp.STOP_THREAD_]");
    				break;
    			}

    			switch (op.opCode & 0x0f) {
    			
    			case 0: // sheet
    			{
    				SheetNode sheet = (SheetNode)op.target;
    				Long graphId = (Long)op.argument;
    				switch (op.opCode & 0xf0) {
    				case 0: // update
    				{
    					// A timestamp of -1 marks a sheet with no row yet; otherwise the timestamp
    					// serves as its row _id, as the delete below shows.
    					if (sheet.getTimestamp() == -1) {
    						writer.insertSheet(sheet);
    					}
    					else {
    						writer.updateSheet(sheet);
    					}
    					// Rechecked after the write, so the graph is flagged changed only when the
    					// sheet has a stored id by now.
    					if (sheet.getTimestamp() != -1) 
    						CloudLocalGraphLinkTable.setChangedFlag(DbWriter.db, graphId);    					
    					break;
    				}
    				case 16: // delete
    					// A sheet that was never stored needs no delete, change flag or link
    					// cleanup.
    					if (sheet.getTimestamp() != -1)
    						DbWriter.db.delete("sheet", "_id = " + sheet.getTimestamp(), null);
                        if (sheet.getTimestamp() != -1) {
                            CloudLocalGraphLinkTable.setChangedFlag(DbWriter.db, graphId);
                            CloudLocalSheetLinkTable.deleteCloudLocalLink(DbWriter.db, sheet.getTimestamp());
                        }
    					break;    				
    				}	 					
    				break;
    			}
    			
    			case 1: // piece
    			{	
                    Layer piece = (Layer)op.target; 		
    				SheetNode sheet = (SheetNode)op.argument;
    				Long graphId = (Long)op.secondArgument;
    				
    				switch (op.opCode & 0xf0) {
    				case 0: // update
    				{
    					// MUST be done before any 'insert' operation to this piece
    					if (sheet.getTimestamp() == -1) {
    						writer.insertSheet(sheet);
    					}
    					// Only the first insert of an image piece applies image cache op 0;
    					// updates leave the cache alone.
    					if (piece.getTimestamp() == -1) {							
    						writer.insertPiece(piece, sheet);
                            if (piece.getName().compareTo("image") == 0) {
                                writer.applyImageCacheOp(0, (ImagePiece)piece);                                
                            }
    						}
                        else {
                            writer.updatePiece(piece, sheet);
                        }
    					if (piece.getTimestamp() != -1) 
    						CloudLocalGraphLinkTable.setChangedFlag(DbWriter.db, graphId);    					
    					break;
    				}
    				
    				case 16: // delete
    					// Deleting a stored image piece also applies cache op 16 to its image
    					// cache entry.
    					if (piece.getTimestamp() != -1) {
    						DbWriter.db.delete("piece", "_id = " + piece.getTimestamp(), null);
                            if (piece.getName().compareTo("image") == 0) {
                                writer.applyImageCacheOp(16, (ImagePiece)piece);
                            }                            
    				    }
                        if (piece.getTimestamp() != -1) {
                            CloudLocalGraphLinkTable.setChangedFlag(DbWriter.db, graphId);
                            CloudLocalPieceLinkTable.deleteCloudLocalLink(DbWriter.db, piece.getTimestamp());
                        }
    					break;
    				
    				}
    				break;
    			}
    			
    			case 2: // graph
    			{
    				switch (op.opCode & 0xf0) {
    				case 0: // update
    				{
    					Dendrogram g = (Dendrogram)op.target;
    					String title = (String)op.argument;
    					if (g.getTimestamp() == -1) {
    						writer.insertGraph(g);
    					}
    					else {
    						writer.updateGraph(g, title);
    					}
                        // Flagged after either an insert or an update, using whatever id the graph
                        // has at this point.
                        CloudLocalGraphLinkTable.setChangedFlag(DbWriter.db, g.getTimestamp());    					
    					break;
    				}
    				case 16: // delete
                    {
                        Dendrogram g = (Dendrogram)op.target;
                        // A graph delete removes only the graph row; no change flag or link
                        // cleanup runs here.
                        if (g.getTimestamp() != -1)
    						DbWriter.db.delete("graph", "_id = " + g.getTimestamp(), null);
                        break;
                    }
    				case 32:
    				{
    					// For cache ops, target and argument hold Longs, not a graph. A cache id
    					// of -1 means there is nothing to retain.
    					Long incomingRefCacheId = (Long)op.target; 
    					Long pieceId = (Long)op.argument;
    					if (incomingRefCacheId.longValue() != -1) {
    						writer.retainImageCache(incomingRefCacheId, pieceId);
    					}
    					break;
    				}
    				case 48:
    				{
    					Long pieceId = (Long)op.target;    					
    					writer.releaseImageCache(pieceId);
    					break;
    						
    				}
    				}
                    break;
    			}            
    			}
                
			} catch (Exception e) {
				// The exception is printed and the loop continues with the next op, so one failing
				// op does not stop the writer thread.
				e.printStackTrace();
            }				
        }
	}	
}
