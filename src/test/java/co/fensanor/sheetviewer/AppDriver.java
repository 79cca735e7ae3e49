/*
 * Helpers that the Robolectric tests use to seed the app's private storage, step the main looper
 * and find views. writeFile backs acceptTerms, waitFor polls any condition between looper runs,
 * and child searches the activity's content frame. None of them keeps state, so they can be called
 * in any order once Robolectric has an application.
 */
package co.fensanor.sheetviewer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the tests share to run the app: its own files written as it writes them, its views, and waits. */
public final class AppDriver {
	private AppDriver() {
	}

	/** Writes one of the app's private files. */
	public static void writeFile(String name, String text) throws IOException {
		// Mode 0 is Context.MODE_PRIVATE, so an existing file of that name is replaced rather than
		// appended to.
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The activity's saved_status file as it writes it once the terms are accepted. */
	public static void acceptTerms() throws IOException {
		writeFile("saved_status", "1.0\naccepted_term_of_use_ver_num_=1\n");
	}

	/** Runs the main looper until the condition holds; fails after millis. */
	public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Runs the work posted to the main thread before each check, so results the app hands
			// back to that thread can land; without it the condition could never change.
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			// The deadline is checked only after the condition has failed, so a condition that
			// already holds returns even when millis is zero.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** The view of this type that the activity put in its content frame. */
	public static <T extends View> T child(Activity activity, Class<T> type) {
		ViewGroup frame = (ViewGroup) activity.findViewById(R.id.content_frame);
		for (int i = 0; i < frame.getChildCount(); i++) {
			// Only direct children of the frame are searched, and the first match wins.
			if (type.isInstance(frame.getChildAt(i)))
				return type.cast(frame.getChildAt(i));
		}
		throw new AssertionError("no " + type.getSimpleName());
	}
}
