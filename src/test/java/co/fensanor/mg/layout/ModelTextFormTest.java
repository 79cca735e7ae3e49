/*
 * Checks that sheets, text pieces and image pieces survive a round trip through their string
 * forms, and that the layouter's slide check sees a tree placed beside a branch. Each round trip
 * writes a model object to its param, stroke and data strings, then builds a new one from them
 * with the matching constructor or parse method, and compares the strings again. Robolectric
 * supplies the Android context and the bitmaps that the image and framed-text cases need.
 */
package co.fensanor.mg.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import co.fensanor.mg.geometry.Point;
import co.fensanor.mg.shapes.ImagePiece;
import co.fensanor.mg.shapes.TextItem;
import co.fensanor.mg.shapes.TextStyle;
import co.fensanor.mg.ui.BitmapCache;
import co.fensanor.mg.ui.Theme;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ModelTextFormTest {

	@Test
	public void sheetsAndPiecesReadBackFromTheirParamStrings() throws Exception {
		SheetLayouter layouter = new SheetLayouter();
		Dendrogram graph = Dendrogram.create("g", layouter);
		// Both the root and the sheet in the root's first child link are checked, so a child
		// sheet's string form is covered as well as the root's.
		for (SheetNode sheet : new SheetNode[] { graph.rootAt(0), ((Link) graph.rootAt(0).getChildren().get(0)).to }) {
			sheet.setColorTag(3);
			// The colour tag is passed as its own serialized string beside the param string, so
			// both must be written for the sheet to be rebuilt whole.
			SheetNode back = new SheetNode(sheet.toParamString(), sheet.serializeColorTag(), sheet.getName(), layouter);
			assertEquals(sheet.toParamString(), back.toParamString());
			assertEquals(3, back.getColorTag());
		}

		TextItem text = new TextItem("hello\nworld", new Point(1.5, 2.1), TextStyle.defaults());
		text.setTrimmedBySheet(false);
		// The two data strings are passed back in order, and the text with its newline is expected
		// to come back intact.
		TextItem textBack = TextItem.parse(text.toParamString(), text.toStrokeString(), text.toDataStrings()[0], text.toDataStrings()[1]);
		assertEquals(text.toParamString(), textBack.toParamString());
		assertEquals(text.toDataStrings()[0], textBack.toDataStrings()[0]);
		assertEquals("hello\nworld", textBack.getText());
		assertFalse(textBack.isTrimmedBySheet());

		Context ctx = RuntimeEnvironment.getApplication();
		File png = new File(ctx.getFilesDir(), "tall.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A blank 1000 by 2000 bitmap is written out as a PNG so the piece reads real pixel
			// dimensions from disk.
			Bitmap.createBitmap(1000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImagePiece image = new ImagePiece(png.getPath(), new Point(500, 800), ctx);
		// The expected 400 by 800 keeps the bitmap's 1:2 shape: it is the bitmap scaled by 0.4,
		// the smaller of 500/1000 and 800/2000.
		assertTrue(image.toParamString(), image.toParamString().contains("size=400.0,800.0"));
		image.setTrimmedBySheet(false);
		ImagePiece imageBack = ImagePiece.load(image.toParamString(), image.toStrokeString(), image.toDataStrings()[0], ctx);
		assertEquals(image.toParamString(), imageBack.toParamString());
		assertEquals(png.getPath(), imageBack.getFilePath());
	}

	@Test
	public void slideRightChecksTheBranchBelowAChild() {
		SheetLayouter layouter = new SheetLayouter();
		Dendrogram graph = new Dendrogram("g", layouter, null, false);
		SheetNode root = graph.rootAt(0);
		SheetNode a = graph.addChild(0, root, root.getSize());
		graph.addChild(0, a, a.getSize());
		SheetNode b = graph.addChild(1, a, a.getSize());
		// With only the root's own branch present, there is room to slide in at slot 0.
		assertTrue(layouter.canSlideIn(0, root, root.getSize(), graph));

		SheetNode other = graph.newNode();
		graph.addRoot(other);
		// The new tree is placed exactly one horizontal margin to the right of b and level with
		// its top, so the root's branch has no room left to move right.
		layouter.moveTreeTo(other, b.location.text.coords[0] + b.getSize().x + layouter.hMargin, b.location.text.coords[1], 0);
		// The model is notified after the move so that the layouter's check sees the new position.
		graph.notifyModel();
		assertFalse(layouter.canSlideIn(0, root, root.getSize(), graph));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aTextReadBackWithoutAStyleOrWithAFrameAfterAnOutlineIsShown() {
		// Parsed with empty stroke and first data strings, the text has no stored style, and
		// reading it back through its own strings is expected to give the default fill colour.
		TextItem bare = TextItem.parse("size=2.0,1.0", "", "", "milk");
		TextItem back = TextItem.parse(bare.toParamString(), bare.toStrokeString(), bare.toDataStrings()[0], bare.toDataStrings()[1]);
		assertEquals(TextStyle.defaults().getFillColor(), back.getStyle().getFillColor());

		// These are the four corners of a 2 by 1 rectangle, which matches the piece's
		// size=2.0,1.0.
		String box = "0.0,0.0,2.0,0.0,2.0,1.0,0.0,1.0";
		// The stroke string holds two entries joined by "&", each a leading number followed by the
		// same box.
		TextItem framed = TextItem.parse(bare.toParamString(), "0," + box + "&2," + box, bare.toDataStrings()[0], "milk");
		Context ctx = RuntimeEnvironment.getApplication();
		ZoomScale zoom = new ZoomScale(100, 400);
		// The piece is prepared with a real bitmap cache before the hit test, under native
		// graphics; the point 1.0, 0.5 is the centre of the box.
		framed.prepareWithCache(zoom, Theme.createDefault(), new BitmapCache(ctx), ctx, true);
		assertTrue(framed.contains(1.0, 0.5, zoom));
	}
}
