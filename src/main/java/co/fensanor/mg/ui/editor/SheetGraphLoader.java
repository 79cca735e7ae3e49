package co.fensanor.mg.ui.editor;

import android.content.Context;

import co.fensanor.mg.geometry.Point;
import co.fensanor.mg.shapes.ImagePiece;

import java.io.IOException;

public class SheetGraphLoader {
	String name;
	Point graph;
	Context context;
	
	public SheetGraphLoader(String name, Point graph, Context context) {
		this.name = name;
		this.graph = graph;
		this.context = context;
	}
	
	/**
	 * Builds a new ImagePiece on every call. Any IOException from its constructor passes through.
	 */
	public ImagePiece load() throws IOException {
		return new ImagePiece(name, graph, context);
	}
	
}
