/*
 * Robolectric tests of DbWriter against a graph saved before each test: a root sheet holding a
 * text item and a child sheet holding an image piece backed by a real PNG. The tests read the
 * graph back and rename it, delete it, and check that a cached image file lasts exactly as long as
 * a piece still refers to it. count queries the static DbWriter.db directly, so row totals are
 * checked without the writer's own methods.
 */
package co.fensanor.mg.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import co.fensanor.mg.data.exchange.GoogleDriveHandler;
import co.fensanor.mg.geometry.Point;
import co.fensanor.mg.layout.Dendrogram;
import co.fensanor.mg.layout.Link;
import co.fensanor.mg.layout.SheetLayouter;
import co.fensanor.mg.layout.SheetNode;
import co.fensanor.mg.shapes.ImagePiece;
import co.fensanor.mg.shapes.Layer;
import co.fensanor.mg.shapes.TextItem;
import co.fensanor.mg.shapes.TextStyle;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbWriterTest {
	Context ctx;
	DbWriter writer;
	Dendrogram graph;
	SheetNode root, child;
	ImagePiece image;

	@Before
	public void saveGraphOfTwoSheets() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// Opened here and closed in close after every test.
		writer = new DbWriter(ctx, new GoogleDriveHandler(), null);
		writer.open();

		graph = new Dendrogram("notes", new SheetLayouter(), null, false);
		root = graph.rootAt(0);
		child = graph.addChild(1, root, root.getSize());
		child.setName("second");
		// insertSheetGraph must return a positive value for the setup to go on.
		assertTrue(writer.insertSheetGraph(graph) > 0);

		TextItem text = new TextItem("hello", new Point(1.5, 0.5), TextStyle.defaults());
		root.addLink(text);
		// Each piece is added to its sheet and stored under the graph's timestamp, the same key
		// the later loads use.
		writer.store(text, root, graph.getTimestamp());
		File png = new File(ctx.getCacheDir(), "photo.png");
		// A real 20 by 40 PNG is written to the cache directory so ImagePiece has a file to read.
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		image = new ImagePiece(png.getPath(), new Point(1, 2), ctx);
		child.addLink(image);
		writer.store(image, child, graph.getTimestamp());
		// The view status string stored here is read back by getViewStatus in the first test.
		writer.updateSheetGraph(graph, "view=1");
	}

	@After
	public void close() {
		writer.close();
	}

	private int count(String table) {
		Cursor c = DbWriter.db.rawQuery("select count(*) from " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	private File cacheFile() {
		// The image's cache path is resolved against the files directory, where the tests look for
		// the cached file.
		return new File(ctx.getFilesDir(), image.getCachePath());
	}

	@Test
	public void graphIsLoadedBackAsSavedAndRenamed() {
		Dendrogram back = writer.loadSheetGraph(graph.getTimestamp());
		assertEquals("notes", back.getLabel());
		assertEquals(graph.getTimestamp(), back.getTimestamp());
		assertEquals("view=1", writer.getViewStatus(graph.getTimestamp()));
		SheetNode backRoot = back.rootAt(0);
		SheetNode backChild = ((Link) backRoot.getChildren().get(1)).to;
		assertEquals(root.toParamString(), backRoot.toParamString());
		assertEquals("second", backChild.getName());
		assertEquals(child.toParamString(), backChild.toParamString());
		Layer text = (Layer) backRoot.getLinks().get(0);
		Layer img = (Layer) backChild.getLinks().get(0);
		assertEquals("hello", ((TextItem) text).getText());
		assertEquals(((Layer) root.getLinks().get(0)).toParamString(), text.toParamString());
		assertEquals(image.toParamString(), img.toParamString());
		assertEquals(image.getCachePath(), ((ImagePiece) img).getCachePath());
		assertTrue(cacheFile().exists());

		writer.setTitle(graph.getTimestamp(), "renamed");
		assertEquals("renamed", writer.getSheetGraphTitle(graph.getTimestamp()));
		// Only one graph exists, so the first listed row must carry the new title.
		Cursor c = writer.listSheetGraphs();
		assertTrue(c.moveToFirst());
		assertEquals("renamed", c.getString(c.getColumnIndex("title")));
		c.close();
	}

	@Test
	public void deleteRemovesRowsAndCachedImage() {
		assertNotNull(writer.loadSheetGraph(graph.getTimestamp()));
		assertTrue(cacheFile().exists());
		writer.deleteSheetGraph(graph);
		assertFalse(writer.hasSheetGraph(graph.getTimestamp()));
		// The table counts show that the delete removes every row of the graph, not just its own
		// record.
		assertEquals(0, count("sheet"));
		assertEquals(0, count("piece"));
		assertEquals(0, count("image_data_cache"));
		assertFalse(cacheFile().exists());
	}

	@Test
	public void sharedImageKeepsItsFileUntilBothPiecesAreGone() {
		writer.loadSheetGraph(graph.getTimestamp());
		// The copy shares the original's cache path, so the one file backs two pieces.
		ImagePiece copy = (ImagePiece) image.copy();
		root.addLink(copy);
		writer.store(copy, root, graph.getTimestamp());

		// Each discard is followed by a load before the file is checked.
		writer.discardPiece(image, graph.getTimestamp());
		writer.loadSheetGraph(graph.getTimestamp());
		assertTrue(cacheFile().exists());
		writer.discardPiece(copy, graph.getTimestamp());
		writer.loadSheetGraph(graph.getTimestamp());
		assertFalse(cacheFile().exists());
		assertEquals(0, count("image_data_cache"));
	}
}
