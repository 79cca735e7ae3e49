/*
 * Drives SheetGraphViewerActivity and its settings screen under Robolectric: the first-start intro
 * and terms, creating, renaming and deleting graphs from the drawer and menus, the settings pages,
 * the review prompt's resume counting, and the analytics and sync hooks. start builds the activity
 * through resume and waits for a graph to load. The stop method tears down whatever is still alive
 * after each test. The app's persisted files "saved_status" and "srp_status" are rewritten through
 * AppDriver to set up restarts and resume counts. Dialogs are reached as the latest ones
 * Robolectric saw, and touches are synthesised as down, move and up events.
 */
package co.fensanor.sheetviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import co.fensanor.mg.ui.delayed.IntroView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app shell through the activity: the start, the intro, the drawer's graphs, settings, the
 * review prompt and analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	ActivityController<SheetGraphViewerActivity> controller;
	/**
	 * Both fields are replaced on every start, so after a restart they refer to the new instance.
	 */
	SheetGraphViewerActivity activity;

	@After
	public void stop() {
		// Skipped when no activity was started or the test already destroyed it.
		if (activity != null && !activity.isDestroyed())
			controller.pause().stop().destroy();
	}

	private void waitFor(Callable<Boolean> condition) throws Exception {
		AppDriver.waitFor(condition, 10000);
	}

	/** Starts the app and waits for its graph. */
	private void start() throws Exception {
		controller = Robolectric.buildActivity(SheetGraphViewerActivity.class).setup();
		activity = controller.get();
		// Graph loading finishes after setup returns, hence the wait.
		waitFor(() -> activity.sheet_graph_view_.getSheetGraph() != null);
	}

	/** Starts with the terms accepted, as the app stores them. */
	private void startAccepted() throws Exception {
		// Accepting first means the intro is never shown.
		AppDriver.acceptTerms();
		start();
	}

	private IntroView intro() {
		// A linear scan of the content frame. null means the intro was removed, which the tests
		// treat as "intro gone".
		for (int i = 0; i < activity.content_frame_.getChildCount(); i++)
			if (activity.content_frame_.getChildAt(i) instanceof IntroView)
				return (IntroView) activity.content_frame_.getChildAt(i);
		return null;
	}

	/** A finger down at (x0, y) and up at (x1, y). */
	private static void swipe(View view, float x0, float x1, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		// With x0 == x1 no move is sent, so the call is a plain tap.
		if (x0 != x1)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, y, 0));
	}

	/** From the splash to page two: a tap, then a swipe to the left. */
	private static void toPageTwo(IntroView intro) {
		swipe(intro, 100, 100, 100);
		// Right to left from 90% to 10% of the width, so the page moves forward.
		swipe(intro, intro.getWidth() * .9f, intro.getWidth() * .1f, 100);
	}

	/** Taps the start button on page two. */
	private static void tapStart(IntroView intro) {
		// The fractions tie this to where the intro draws its start button on page two.
		swipe(intro, .864f * intro.getWidth(), .864f * intro.getWidth(), .76f * intro.getHeight());
	}

	private ListView drawer() {
		return (ListView) activity.findViewById(R.id.sheet_graph_note_list_drawer);
	}

	private String row(int position) {
		// Drawer rows are NoteListItems. As the tests show, row 1 is "add new page" and graphs
		// start at row 3, newest first.
		return ((NoteListItem) drawer().getAdapter().getItem(position)).text;
	}

	private void clickRow(int position) {
		// No row view is passed, and the position doubles as the id.
		drawer().performItemClick(null, position, position);
	}

	/** Picks an item of a graph row's dropdown. */
	private void dropdown(int position, int item) {
		// A fresh row view is built just to reach its dropdown button. The popup it opens is then
		// the latest ListPopupWindow.
		drawer().getAdapter().getView(position, null, drawer())
				.findViewById(R.id.note_list_view__item__dropdown_menu_button).performClick();
		ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(item);
	}

	/** The shown graph's title, null while none is loaded. */
	private String title() {
		return shown() == -1 ? null : activity.sheet_graph_view_.getSheetGraph().getLabel();
	}

	/** The shown graph's id, -1 while none is loaded. */
	private long shown() {
		// A graph's timestamp serves as its id, the same value as currentSheetGraphId.
		return activity.sheet_graph_view_.getSheetGraph() == null ? -1 : activity.sheet_graph_view_.getSheetGraph().getTimestamp();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// The idle lets handlers that the click posted to the looper run.
		ShadowLooper.idleMainLooper();
	}

	private static void typeAndOk(EditText edit, String text) {
		edit.setText(text);
		// Assumes the latest alert dialog is the one holding edit.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void firstStartShowsTheIntroOverANewUntitledGraph() throws Exception {
		start();
		assertEquals(View.VISIBLE, intro().getVisibility());
		assertFalse(activity.getActionBar().isShowing());
		assertEquals("Untitled", title());
		// With no graphs yet, a new "Untitled" one is made: three fixed rows plus one graph row
		// make four.
		assertEquals(4, drawer().getAdapter().getCount());
		assertEquals("Untitled", row(3));
	}

	@Test
	public void acceptingTheTermsSurvivesARestart() throws Exception {
		start();
		// Kept to prove that the restart reopens the same graph.
		long graphId = activity.currentSheetGraphId;
		toPageTwo(intro());
		tapStart(intro());
		assertNull(intro());
		assertTrue(activity.getActionBar().isShowing());
		AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.action_recommend_tutorial_web_page_dlg__title),
				shadowOf(tutorial).getTitle());
		// The tutorial dialog's positive button opens the layout help web page.
		click(tutorial, DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.layout_mode_help_web_page_url),
				shadowOf(activity).getNextStartedActivity().getDataString());

		// A full teardown before restarting, so everything asserted afterwards must come from
		// persisted state.
		controller.pause().stop().destroy();
		start();
		assertNull(intro());
		assertTrue(activity.getActionBar().isShowing());
		assertEquals(graphId, activity.currentSheetGraphId);
	}

	@Test
	public void aGraphIsCreatedRenamedAndDeletedThroughTheDrawerAndMenus() throws Exception {
		startAccepted();
		long untitled = activity.currentSheetGraphId;

		// "add new page" -> title dialog -> created and opened
		clickRow(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		typeAndOk((EditText) dialog.findViewById(R.id.create_new_mg_sheet_graph_dialog__title_edittext), "Plans");
		waitFor(() -> "Plans".equals(title()));
		assertEquals("Plans", activity.getActionBar().getTitle());
		assertEquals("Plans", row(3));
		// The new graph is listed above the older one.
		assertEquals("Untitled", row(4));

		// a row opens its graph
		clickRow(4);
		waitFor(() -> shown() == untitled);
		assertEquals("Untitled", activity.getActionBar().getTitle());

		// rename from the row's dropdown, then from the menu
		dropdown(3, 1);
		// The rename dialog's view is the EditText itself. Row 3 is "Plans", which becomes
		// "Trips".
		typeAndOk((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), "Trips");
		assertEquals("Trips", row(3));
		// Dropdown item 3 opens the web viewer intro dialog.
		dropdown(3, 3);
		assertEquals(activity.getString(R.string.web_viewer_intro_dialog__title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		activity.drawer_layout_.openDrawer(drawer(), false);
		// The menu rename applies to the shown graph, not the drawer row, as the database check on
		// the untitled id shows.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_note_changer__edit_sheet_graph_title));
		typeAndOk((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), "Ideas");
		activity.drawer_layout_.closeDrawer(drawer(), false);
		assertEquals("Ideas", activity.sheet_graph_db_writer_.getSheetGraphTitle(untitled));
		assertEquals("Ideas", row(4));
		assertEquals("Ideas", activity.getActionBar().getTitle());

		// delete the shown graph from the menu: confirm, progress, then the other graph is shown
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_note_changer__delete_note));
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// A ProgressDialog is up while the delete runs. It is expected closed once the other graph
		// shows.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		waitFor(() -> "Trips".equals(title()));
		assertFalse(activity.sheet_graph_db_writer_.hasSheetGraph(untitled));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// One graph is left, so there are three fixed rows plus one.
		assertEquals(4, drawer().getAdapter().getCount());

		// delete the last one from its dropdown: a new untitled graph takes its place
		long trips = activity.currentSheetGraphId;
		// Item 2 deletes. With the only graph gone, a new untitled graph is created, so the row
		// count returns to four.
		dropdown(3, 2);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Waits for a different id that is also loaded, not just for the old graph to vanish.
		waitFor(() -> shown() != trips && shown() != -1);
		assertEquals("Untitled", title());
		assertEquals("Untitled", row(3));
		assertEquals(4, drawer().getAdapter().getCount());
	}

	/** The settings list row of a preference, -1 when it isn't listed. */
	private static int preferenceRow(MgPreferenceActivity settings, String key) {
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		// Items are Preferences. A preference that is not shown yields -1, which the sync test
		// relies on.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				return i;
		return -1;
	}

	/** Clicks a preference of the settings screen as its list row. */
	private static void clickPreference(MgPreferenceActivity settings, String key) {
		int row = preferenceRow(settings, key);
		// The key is the failure message.
		assertTrue(key, row >= 0);
		((ListView) settings.findViewById(android.R.id.list)).performItemClick(null, row, row);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsOpenTheirPagesAndThreeTapsOnVersionBringTheIntroBack() throws Exception {
		startAccepted();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_note_changer__settings));
		Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Robolectric does not launch the started activity, so the settings screen is built by
		// hand from the captured intent.
		MgPreferenceActivity settings = Robolectric.buildActivity(MgPreferenceActivity.class, open).setup().get();

		clickPreference(settings, "oss_dlg");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Apache License"));
		clickPreference(settings, "term_of_use");
		assertEquals(settings.getString(R.string.term_of_use_web_page_url), shadowOf(settings).getNextStartedActivity().getDataString());
		clickPreference(settings, "review_page");
		assertEquals(settings.getString(R.string.google_play__app_page), shadowOf(settings).getNextStartedActivity().getDataString());

		// Changed before the version taps, so the main activity must pick it up when the settings
		// result comes back.
		PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("use_external_gallary_app", true).commit();
		for (int i = 0; i < 3; i++) {
			// The first two taps leave settings open, and the third finishes it.
			assertFalse(settings.isFinishing());
			clickPreference(settings, "version");
		}
		assertTrue(settings.isFinishing());
		// The settings' result code and intent are handed back to the main activity by hand.
		shadowOf(activity).receiveResult(open, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertTrue(activity.use_external_gallery_app_);
		assertEquals(View.VISIBLE, intro().getVisibility());
		activity.onBackPressed();
		// Back only closes the reopened intro here. Compare the last intro test, where back on the
		// first-start intro finishes the activity.
		assertNull(intro());
		assertFalse(activity.isFinishing());
	}

	/** Leaves the app and comes back more than 30 minutes after the last counted resume. */
	private void resumeLater() throws Exception {
		controller.pause();
		// The file is read after the pause, so it includes whatever the pause stored.
		String status = new String(Files.readAllBytes(
				activity.getFileStreamPath("srp_status").toPath()), StandardCharsets.UTF_8);
		// Only prevtm is zeroed, which makes the last counted resume look long past while the
		// count and other fields are kept.
		AppDriver.writeFile("srp_status", status.replaceAll("prevtm=\\d+", "prevtm=0"));
		controller.resume();
		ShadowLooper.idleMainLooper();
	}

	private Map<String, String> lastHit() {
		// The tracker keeps the fields of its last hit.
		return ((MgApplication) activity.getApplication()).getTracker(AnalyticsTracker.APP_TRACKER).lastHit;
	}

	@Test
	public void theReviewPromptComesOnTheSeventhEligibleResume() throws Exception {
		startAccepted();
		controller.pause().resume();
		// The quick pause and resume above is within 30 minutes. The loop then adds five later
		// resumes, and the next call is the one that must prompt, matching the value "7" asserted
		// below.
		for (int i = 2; i < 7; i++)
			resumeLater();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		resumeLater();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.open_review_page_dlg_title), shadowOf(prompt).getTitle());
		// On this dialog the negative button is "yes": it opens the store page.
		click(prompt, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(activity.getString(R.string.google_play__app_page), shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(activity.getString(R.string.gaevt__act__rate_app_request_dlg__yes), lastHit().get("action"));
		// The hit's value is the resume count at which the prompt came.
		assertEquals("7", lastHit().get("value"));
	}

	@Test
	public void analyticsHearTheActivityStartAndStop() throws Exception {
		startAccepted();
		assertEquals(activity, GoogleAnalytics.getInstance(activity).lastStarted);
		controller.pause().stop();
		assertEquals(activity, GoogleAnalytics.getInstance(activity).lastStopped);
	}

	@Test
	public void startOpensTheSavedGraphElseTheFirstTitledOne() throws Exception {
		startAccepted();
		long untitled = shown();
		clickRow(1);
		typeAndOk((EditText) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(R.id.create_new_mg_sheet_graph_dialog__title_edittext), "Plans");
		waitFor(() -> "Plans".equals(title()));
		controller.pause().stop().destroy();
		// The format is a version line followed by key=value lines. The saved id points at the
		// older graph, although "Plans" is newer.
		AppDriver.writeFile("saved_status", "1.0\ncur_sheet_graph_id_=" + untitled + "\naccepted_term_of_use_ver_num_=1\n");
		start();
		assertEquals("Untitled", title());
		assertEquals("Plans", row(3));

		controller.pause().stop().destroy();
		// a gone graph whose id is a millisecond timestamp: the terms line after it is still read
		AppDriver.writeFile("saved_status", "1.0\ncur_sheet_graph_id_=1400000000000\naccepted_term_of_use_ver_num_=1\n");
		start();
		// The intro stays hidden, which shows the terms line was still read.
		assertNull(intro());
		// The missing id falls back to the graph in row 3, the newest one, and two graph rows make
		// five.
		assertEquals(row(3), title());
		assertEquals(5, drawer().getAdapter().getCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void onTheIntroAFlickKeepsPageTwoItsLinkOpensTheTermsAndBackLeavesTheApp() throws Exception {
		start();
		IntroView intro = intro();
		toPageTwo(intro);
		// a flick along the page leaves it where it is
		long t = SystemClock.uptimeMillis();
		// Four events 10 ms apart: x moves from 160 to 163 while y moves from 100 to 400, so the
		// motion is mostly vertical.
		for (int i = 0; i < 4; i++)
			intro.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, i == 0 ? MotionEvent.ACTION_DOWN
					: i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 160 + i, 100 + 100 * i, 0));
		Bitmap page = Bitmap.createBitmap(intro.getWidth(), intro.getHeight(), Bitmap.Config.ARGB_8888);
		intro.draw(new Canvas(page));
		// the link is the underlined text
		int y = (int) (.75f * intro.getHeight()), x = 0;
		// Scans the row at 75% of the height for the first pixel of exactly that colour. The tap
		// then lands 4 px inside it at 74.5% of the height.
		while (x < page.getWidth() && page.getPixel(x, y) != Color.rgb(0, 172, 255))
			x++;
		assertTrue("page two with its link is shown", x < page.getWidth());
		swipe(intro, x + 4, x + 4, .745f * intro.getHeight());
		assertEquals(activity.getString(R.string.term_of_use_web_page_url), shadowOf(activity).getNextStartedActivity().getDataString());

		activity.onBackPressed();
		// On the first-start intro, back finishes the app and leaves the intro in place.
		assertTrue(activity.isFinishing());
		assertNotNull(intro());
	}

	/** Sets the counted resumes, then resumes the app later. */
	private void resumeLaterAt(int count) throws Exception {
		// Sets the resume count directly and zeroes prevtm, so the next resume is counted as count
		// + 1.
		AppDriver.writeFile("srp_status", "1.0\nprevtm=0\ncnt=" + count + "\ndntshw=0\n");
		controller.pause();
		controller.resume();
		ShadowLooper.idleMainLooper();
	}

	/** Answers the prompt with a button, then resumes n times later without a prompt. */
	private void answerThenNoPromptFor(int button, int action, int n) throws Exception {
		click(ShadowAlertDialog.getLatestAlertDialog(), button);
		assertEquals(activity.getString(action), lastHit().get("action"));
		// Cleared so that only dialogs from the later resumes are seen by the null check.
		ShadowAlertDialog.reset();
		for (int i = 0; i < n; i++)
			resumeLater();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void laterPromptsAgainNoThanksAndPassing21EndThePrompts() throws Exception {
		startAccepted();
		// Count 6 makes the next resume the seventh, which prompts. NEUTRAL ("later") then holds
		// off six resumes, and the one after prompts again.
		resumeLaterAt(6);
		answerThenNoPromptFor(DialogInterface.BUTTON_NEUTRAL, R.string.gaevt__act__rate_app_request_dlg__neautral, 6);
		resumeLater();
		// POSITIVE is "no" here, and seven later resumes bring no prompt.
		answerThenNoPromptFor(DialogInterface.BUTTON_POSITIVE, R.string.gaevt__act__rate_app_request_dlg__no, 7);
		// Count 20 gives a prompt on the 21st resume. After "later" there, none follows.
		resumeLaterAt(20);
		answerThenNoPromptFor(DialogInterface.BUTTON_NEUTRAL, R.string.gaevt__act__rate_app_request_dlg__neautral, 7);
	}

	@Test
	public void theSyncSwitchComesOnceAnAccountIsChosen() throws Exception {
		// The account is added before start, so the account picker can list it.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("me@example.com", "com.google"));
		startAccepted();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_note_changer__settings));
		Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
		MgPreferenceActivity settings = Robolectric.buildActivity(MgPreferenceActivity.class, open).setup().get();
		assertEquals(-1, preferenceRow(settings, "gdrive_sync_enabled"));
		clickPreference(settings, "gdrive_sync_account");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		settings.finish();

		// A fresh settings screen, whose list now includes the sync switch.
		settings = Robolectric.buildActivity(MgPreferenceActivity.class, open).setup().get();
		clickPreference(settings, "gdrive_sync_enabled");
		settings.finish();
		// The result is cancelled, yet the account is still known to the activity, so the choice
		// does not travel in the settings' result.
		shadowOf(activity).receiveResult(open, Activity.RESULT_CANCELED, null);
		assertTrue(activity.ensureDriveAccount());
		assertEquals("me@example.com", activity.google_drive__account_name_);
	}
}
