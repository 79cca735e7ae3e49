/*
 * Carries a file path or URI, a drawing area and a context, so an ImagePiece can be built later by
 * load; SheetGraphView.addImagePiece hands one to the refresh queue with the selected sheet.
 */
package co.fensanor.mg.ui.editor;

import android.content.Context;

import co.fensanor.mg.geometry.Point;
import co.fensanor.mg.shapes.ImagePiece;

import java.io.IOException;

public class ImagePieceLoader {
	String filePath;
	Point drawnArea;
	Context context;
	
	public ImagePieceLoader(String filePath, Point drawnArea, Context context) {
		this.filePath = filePath;
		this.drawnArea = drawnArea;
		this.context = context;
	}
	
	/**
	 * Builds a new ImagePiece on every call. Any IOException from its constructor passes through.
	 */
	public ImagePiece load() throws IOException {
		return new ImagePiece(filePath, drawnArea, context);
	}
	
}
