/*
 * Starts the launcher activity through setup and runs its queued main-thread work. It then draws
 * the decor view into a bitmap, writes that bitmap as a PNG, and prints the action bar title and
 * each drawer row. The fixed qualifiers give the window a phone-sized width and height, and that
 * size sets the bitmap's size.
 */
package co.fensanor.sheetviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host, Robolectric: the real application and activity, a picture of the
 * window in target/app-start.png, and what it shows printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppStart {

	@Test
	public void start() throws Exception {
		SheetGraphViewerActivity activity = Robolectric.buildActivity(SheetGraphViewerActivity.class).setup().get();
		// Lets the work posted during startup finish before drawing, so the picture shows the
		// filled window.
		ShadowLooper.idleMainLooper();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/app-start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window saved as " + png.getAbsolutePath());
		System.out.println("Action bar title: " + activity.getActionBar().getTitle());
		ListView drawer = (ListView) activity.findViewById(R.id.sheet_graph_note_list_drawer);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			// Each adapter item is cast to NoteListItem, so a row holding any other type throws a
			// ClassCastException.
			System.out.println("Drawer row " + i + ": " + ((NoteListItem) drawer.getAdapter().getItem(i)).text);
		}
	}
}
