/*
 * Hosts a sheet graph editor inside a navigation drawer, with image input, cut, text piece and
 * intro views stacked over the graph view in one frame and shown or hidden by mode. onCreate opens
 * the database writer, picks the current graph id, builds the views and fills the drawer;
 * openSheetGraph saves the shown graph and loads the next one on a worker thread, and UI work
 * comes back through the handler. Drive work builds a client, records the pending action and
 * resumes it in onConnected. Images from the camera or gallery wait in image_uri_ until a graph
 * and sheet can take them.
 */
package co.fensanor.sheetviewer;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.fensanor.mg.ui.BitmapCache;
import co.fensanor.mg.ui.Theme;
import co.fensanor.mg.data.DbWriter;
import co.fensanor.mg.data.exchange.GoogleDriveHandler;
import co.fensanor.mg.layout.Dendrogram;
import co.fensanor.mg.layout.SheetLayouter;
import co.fensanor.mg.shapes.TextItem;
import co.fensanor.mg.ui.delayed.IntroView;
import co.fensanor.mg.ui.editor.SheetGraphView;
import co.fensanor.mg.ui.tools.cut.CutView;
import co.fensanor.mg.ui.tools.cut.TextEditListener;
import co.fensanor.mg.ui.tools.cut.TextPieceEditView;
import co.fensanor.mg.ui.tools.input.PicturePickerTool;
import co.fensanor.mg.ui.tools.input.Tool;
import co.fensanor.mg.ui.tools.input.ToolSwitcherView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class SheetGraphViewerActivity extends Activity
implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {


	/**
	 * Request codes for startActivityForResult and startIntentSenderForResult, dispatched by the
	 * switch in onActivityResult. REQUEST_CODE_OPEN_FROM_CLOUD is also stored in
	 * sync_to_cloud_action_id_ and compared with R.id.action_sync_graph_to_cloud in onConnected,
	 * so the values must stay distinct.
	 */
	private static final int REQUEST_PREF = 0;
	static final int REQUEST_CAMERA = 1;
	private static final int RESOLVE_CONNECTION_REQUEST_CODE = 2;
	static final int REQUEST_CODE_CREATOR = 5;
	private static final int REQUEST_CODE_OPEN_FROM_CLOUD = 6;
	static final int REQUEST_GALLERY = 7;


	/**
	 * Parent of the graph view and every overlay. FrameLayout draws later children on top, so the
	 * order of addView calls in onCreate and showIntroView sets which view covers which.
	 */
	FrameLayout content_frame_;
	DrawerLayout drawer_layout_;
	private ActionBarDrawerToggle list_drawer_toggle_;


	/**
	 * Holds the action mode started by startInputMode or showCutTool, so the camera and gallery
	 * branches of onActivityResult can finish it and set it back to null.
	 */
	ActionMode actionMode;
	CutView cut_tool_;
	TextPieceEditView piece_tool_;
	ToolSwitcherView image_input_tool_;
	private IntroView intro_view_;
	/**
	 * Created in onCreate before addSheetGraphView, because the graph view takes it in its
	 * constructor. Cleared whenever openSheetGraph unloads a graph, and again in onDestroy.
	 */
	BitmapCache bitmap_cache_;
	SheetGraphView sheet_graph_view_;


	Handler handler = new Handler();

	/**
	 * Terms-of-use version the user accepted, or -1 while unknown. loadSavedStatus reads it and
	 * saveLocalStatus writes it; only the value 1 skips the intro in onCreate and lets Back leave
	 * the intro.
	 */
	int terms_accepted_ver_num_ = -1;



	/**
	 * Image waiting to be pasted. It outlives activity recreation as a string in the instance
	 * state, where an empty string stands for null. While it is set, checkReviewPrompt shows no
	 * prompt.
	 */
	Uri image_uri_ = null;

	/**
	 * True when an image was resolved but there was no loaded graph or selected sheet to receive
	 * it; image_uri_ is then kept.
	 */
	boolean pending_import_ = false;
	/**
	 * Graph waiting for a Drive step (connection or cloud file creation), or -1 for none. Saved in
	 * the instance state and used by the REQUEST_CODE_CREATOR result.
	 */
	long pending_local_graph_id_ = -1L;
	/**
	 * Choice in the sync conflict dialog: 0 keeps local, 1 takes the cloud copy, -1 none yet.
	 */
	int conflictChoice = -1;
	boolean use_external_gallery_app_ = false;
	/**
	 * Drive account in use. Filled lazily from the "gdrive_sync_account" preference or from a
	 * connection resolution result.
	 */
	String google_drive__account_name_ = null;


	/**
	 * Ids of the titled graphs in drawer order. Entry k belongs to drawer row k + 3, because three
	 * fixed rows come first.
	 */
	List sheet_graph_ids_ = new ArrayList();



	SheetGraphLoadTask load_task_;

	int srp_count_ = 0;


	// navigation drawer panel
	int selected_list_position_ = 3;



	/**
	 * What onConnected does after a connection: REQUEST_CODE_OPEN_FROM_CLOUD reruns
	 * connectDriveAndOpen, R.id.action_sync_graph_to_cloud reruns syncToCloud, and -1 does
	 * nothing.
	 */
	private int sync_to_cloud_action_id_ = -1;
	
	
	DbWriter sheet_graph_db_writer_;
	/**
	 * Id of the graph to show. It equals the graph's timestamp: refreshDrawerList matches it
	 * against the "_id" column and openSheetGraph against getTimestamp(). Persisted in
	 * saved_status.
	 */
	long currentSheetGraphId;

	
	/**
	 * Built on first need with the account name current at that moment; later connects reuse the
	 * same instance.
	 */
	GoogleApiClient googleApiClient;
	
	
	
	Tool image_input_tools[];







	/**
	 * Overwrites the private "srp_status" file that checkReviewPrompt reads back: a version line,
	 * then prevtm, cnt and dntshw as key=value lines. I/O errors are only printed.
	 */
	final void writeStatus(
			long time,
			int count,
			int do_no_show  ){

		try {

			FileOutputStream fos =
					openFileOutput( "srp_status" ,
							Context.MODE_PRIVATE );


			PrintWriter writer =
					new PrintWriter(
							new OutputStreamWriter( fos, "UTF-8" ) );

			// checkReviewPrompt requires exactly this version line; any other first line makes it
			// restart the status with a count of 1.
			writer.println( "1.0" );
			writer.println( "prevtm=" + Long.toString( time ) );

			writer.println( "cnt=" + Integer.toString( count ) );

			writer.println( "dntshw=" + Integer.toString( do_no_show ) );

			writer.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Needs bitmap_cache_ and sheet_graph_db_writer_ already set, as the view takes both at
	 * construction; onCreate calls it after openDbWriter and after creating the cache.
	 */
	private void addSheetGraphView( FrameLayout frame_layout ){

		sheet_graph_view_ =
				new SheetGraphView(
						this, Theme.createDefault(),
						bitmap_cache_, sheet_graph_db_writer_,
						new ViewerCallbacks( this ) );

		FrameLayout.LayoutParams layoutParams =
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT,
						Gravity.CENTER );

		frame_layout.addView( sheet_graph_view_, layoutParams );
	}












	/**
	 * Switches from the graph view to the image input switcher: it hides the graph, places the
	 * switcher at the given bounds with the graph's color set, attaches it to content_frame_ with
	 * an ImageInputHandler that points back at the graph view, then starts its action mode and its
	 * cycling.
	 */
	final void startInputMode(

			FrameLayout layout,
			SheetGraphView sheet_graph_view,

			// bounds
			float top, float left,
			float width, float height  ){

		sheet_graph_view.setVisibility( View.INVISIBLE );


		// input tools.
		image_input_tool_.setBounds( top, left, width, height );
		image_input_tool_.setVisibility( View.VISIBLE );

		image_input_tool_.setColorSet(
				sheet_graph_view.getColorSet() );

		image_input_tool_.attach(
				this, content_frame_, 32.0f,
				new ImageInputHandler( this, sheet_graph_view  ) );

		// Stored so the camera or gallery result can close this mode after the picked image is
		// handled.
		actionMode = startActionMode( image_input_tool_.getActionModeCallback() );

		image_input_tool_.requestFocus();
		image_input_tool_.startCycling();

	}





	/**
	 * Rebuilds the drawer from the database. sheet_graph_ids_ is always cleared first, but rows
	 * and a new adapter are made only when the cursor has rows. Example: rows A (titled), B (null
	 * title), C (titled) with C current give ids [A, C], list rows 3 and 4, and
	 * selected_list_position_ = 4.
	 */
	private void refreshDrawerList( ListView list_view ){

		Cursor cursor = sheet_graph_db_writer_.listSheetGraphs();
		sheet_graph_ids_.clear();
		
		if( cursor.getCount() > 0 ){

			ArrayList item_list = new ArrayList();


			item_list.add(
					new NoteListItem(
							getString( R.string.note_list_item_list__open_from_cloud ),
							false, R.drawable.ic_action_import_from_cloud ) );
			
			item_list.add(
					new NoteListItem(
							getString( R.string.note_list_item_list__add_new_page ),
							false, R.drawable.ic_action_add_new_graph)  );

			// Fills row 2, so graph rows start at 3, as getSheetGraphIdAt and
			// selectCurrentInDrawer expect.
			item_list.add(
					new NoteListItem( null, true, -1 )  );


			if ( cursor.moveToFirst() ) {

				int i = 3;

				do {

					// The "_id" column serves as the graph's timestamp id, which is why it is
					// compared with currentSheetGraphId.
					long timestamp =
							cursor.getLong(
									cursor.getColumnIndex( "_id" ) );


					String title = cursor.getString(
							cursor.getColumnIndex( "title" ) );

					// Rows with a null title get neither a list row nor an id, so row positions
					// and id indexes stay aligned.
					if (title != null) {

						item_list.add( 
								new NoteListItem( title, false, -1 ) ); 
						
						sheet_graph_ids_.add( timestamp );

						// When the current graph is absent, selected_list_position_ keeps its
						// earlier value.
						if( timestamp == currentSheetGraphId )
							selected_list_position_ = i;

						i++;
					}

				} while (  cursor.moveToNext() );
			}

			list_view.setItemChecked(
					selected_list_position_, true );
			list_view.setSelection(
					selected_list_position_ );

			list_view.setAdapter(
					new NoteListAdapter(
							this,
							0,
							item_list,
							new SheetGraphItemPopup( this ) ) );

		}


		// Closed on both branches, including an empty cursor.
		cursor.close();
	}



	/**
	 * Must run before anything that touches sheet_graph_db_writer_, such as ensureSheetGraph and
	 * addSheetGraphView. Sync events reach this activity through the CloudSyncListener.
	 */
	private void openDbWriter( GoogleDriveHandler drive_handler ){

		sheet_graph_db_writer_ =
				new DbWriter( this, drive_handler, new CloudSyncListener( this ) );

		sheet_graph_db_writer_.open();
	}



	private void startInsertNewSheetMode( SheetGraphView sheet_graph_view ){
		startActionMode(
				sheet_graph_view.getInsertNewSheetActionModeCallback() );
	}


	/**
	 * Enters text piece editing: it locks the drawer closed, hides the graph view, shows the piece
	 * editor at the given bounds with zero extra offsets, attaches it with the listener and piece,
	 * and starts the editor's action mode. That action mode is not stored in actionMode.
	 */
	final void startPieceMode(

			TextEditListener text_listener,
			TextItem text_piece,

			// bounds
			float top, float left,
			float width, float height,

			boolean new_piece ){



		drawer_layout_.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );

		sheet_graph_view_.setVisibility( View.INVISIBLE );


		// piece tools.
		piece_tool_.setBounds( top, left, width, height, 0f, 0f );
		piece_tool_.setColorSet( sheet_graph_view_.getColorSet() );
		piece_tool_.setVisibility( View.VISIBLE );

		piece_tool_.attach(
				this, content_frame_,
				text_listener, text_piece, new_piece  );

		startActionMode( piece_tool_.getActionModeCallback() );

	}






	/**
	 * Callers request a switch by changing currentSheetGraphId first; without force_to_reload, a
	 * call whose id matches the shown graph does nothing. Otherwise it writes the shown graph and
	 * its view status to the database (a forced reload skips this), empties the view and bitmap
	 * cache, and starts a SheetGraphLoadTask on a new thread.
	 */
	final void openSheetGraph( boolean force_to_reload, boolean with_path_info ){

		if(  sheet_graph_view_.getSheetGraph() != null  ){

			if( force_to_reload == false ){

				if( sheet_graph_view_.getSheetGraph().getTimestamp() == currentSheetGraphId )
					return ;

				sheet_graph_view_.saveSheetGraph();

				sheet_graph_db_writer_.updateSheetGraph(
						sheet_graph_view_.getSheetGraph(),
						sheet_graph_view_.getViewStatusAsString() );
			}


			// The view's graph is cleared with null arguments before the bitmap cache and sheets
			// are dropped.
			sheet_graph_view_.loadSheetGraph( null, null, false );
			bitmap_cache_.clear();
			sheet_graph_view_.clearSheets();
		}


		load_task_ = new SheetGraphLoadTask( this, with_path_info );
		( new Thread( load_task_ ) ).start();

	}
	



	/**
	 * DocumentsContract.isDocumentUri exists from API 19, so resolveImageUri calls this only after
	 * checking SDK_INT >= 19.
	 */
	@TargetApi( Build.VERSION_CODES.KITKAT )
	private boolean isDocumentUri( Uri uri ){

		return DocumentsContract.isDocumentUri( this, uri );
	}





	/**
	 * Maps a drawer row to a graph id. Rows 0 to 2 return -1; row p >= 3 returns
	 * sheet_graph_ids_[p - 3], so row 4 gives index 1. An index out of range throws inside the
	 * try, the exception is printed, and -1 comes back.
	 */
	long getSheetGraphIdAt( long position ){
		
		try {

			if (position >= 3)
				return (Long) sheet_graph_ids_.get((int) (position - 3));

		} catch (Exception e) {
			e.printStackTrace();

		}

		return  -1;
	}





	private void loadPreferences(){

		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences( this );


		// Read with this exact key spelling; default false.
		use_external_gallery_app_ =
				sharedPreferences.getBoolean( "use_external_gallary_app", false );
	}




	/**
	 * Hides the action bar, locks the drawer closed, and adds the intro as the frame's last child
	 * so it covers the other views, then hides the graph view and starts the intro. exitIntroView
	 * undoes each step.
	 */
	private void showIntroView( FrameLayout layout ){
		
		getActionBar().hide();

		drawer_layout_.setDrawerLockMode(   DrawerLayout.LOCK_MODE_LOCKED_CLOSED      );

		// small intro view
		intro_view_ = new IntroView( this ,  new TutorialHandler( this ), Theme.createDefault() );

		FrameLayout.LayoutParams layoutParams =
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT,
						Gravity.CENTER );

		layout.addView( intro_view_, layoutParams );
		intro_view_.setVisibility( View.VISIBLE );
		sheet_graph_view_.setVisibility( View.INVISIBLE );

		intro_view_.launchTask();
	}




	void startPastingMode(
			SheetGraphView sheet_graph_view ){

		startActionMode(
				sheet_graph_view.getPastingPieceActionModeCallback() );
	}








	/**
	 * For a real id it syncs that graph and closes the drawers. The web viewer intro dialog is
	 * then shown whenever "show_dlg__webviewer_intro" is true (default true), even for -1.
	 */
	private void onSheetGraphSelected( long selected_id ){

		if (selected_id != -1) {
			syncToCloud( selected_id );
			drawer_layout_.closeDrawers();
		}


		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences( this );

		boolean show = sharedPreferences.getBoolean( "show_dlg__webviewer_intro", true );

		if( show )
			( new HelpDialogs( this ) ).showWebViewerIntro( true );
	}







	private void addCutTool( FrameLayout frame_layout ){

		cut_tool_ = new CutView(
				this, new CutToolListener( this ) );

		FrameLayout.LayoutParams layoutParams =
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT,
						Gravity.CENTER );

		frame_layout.addView( cut_tool_, layoutParams );

	}



	private boolean isGoogleSyncEnabled(){

		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences( this );

		// Default false: sync stays off until enabled in settings.
		boolean sync_google_drive =
						sharedPreferences.getBoolean(
								"gdrive_sync_enabled", false );


		return sync_google_drive;
	}



	private String getSavedGoogleAccount(){

		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences( this );

		// "-1" marks a stored choice of no account and is returned as null, the same as a missing
		// key.
		String google_account =
				sharedPreferences.getString( "gdrive_sync_account", "-1" );

		if ( google_account.compareTo( "-1" ) == 0 )
			google_account = null;


		return google_account;
	}





	/**
	 * ensureDriveAccount may open settings; its boolean is not checked here, and the null account
	 * test below stops the call instead. Without a Drive client it records the graph and the sync
	 * action and connects, and onConnected then calls back here. With a client it syncs at once
	 * with 0L, where the REQUEST_CODE_CREATOR result passes 1L.
	 */
	void syncToCloud(
			long local_graph_id ){

		
		ensureDriveAccount();	

		if ( sheet_graph_db_writer_.driveHandler.hasGoogleDriveClient() == false ) {

			if ( google_drive__account_name_ == null )
				return ;


			if ( googleApiClient == null )
				googleApiClient =  
						new GoogleApiClient.Builder( this )
				.addApi( Drive.API )
				.addScope( Drive.SCOPE_FILE )
				.setAccountName( google_drive__account_name_ )
				.addConnectionCallbacks( this )
				.addOnConnectionFailedListener( this )
				.build();

			pending_local_graph_id_ = local_graph_id;
			sync_to_cloud_action_id_ = R.id.action_sync_graph_to_cloud;

			googleApiClient.connect();

		} else {
			sheet_graph_db_writer_.syncWithCloud( local_graph_id, 0L );
			sheet_graph_view_.invalidate();
		}
	}




	/**
	 * Needs sheet_graph_view_ already built, because the editor takes its color set.
	 */
	private void addPieceTool( FrameLayout frame_layout ){

		piece_tool_ = new TextPieceEditView( 
				this, sheet_graph_view_.getColorSet() );

		FrameLayout.LayoutParams layoutParams =
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT,
						Gravity.CENTER );

		frame_layout.addView( piece_tool_, layoutParams );
	}




	/**
	 * Leaves currentSheetGraphId naming an existing graph. It uses the saved id if still stored, else
	 * the first titled graph, else a new untitled graph, whose timestamp becomes the id.
	 */
	private void ensureSheetGraph(){

		boolean need_create_note = false;
		
		// loadSavedStatus also sets terms_accepted_ver_num_ as a side effect, which onCreate
		// checks afterwards.
		if( loadSavedStatus() ){
			
			// A negative id, or an id whose graph was deleted, counts as no saved graph.
			if ( currentSheetGraphId < 0 || 
					sheet_graph_db_writer_.hasSheetGraph( currentSheetGraphId  ) == false )
				need_create_note = true;
			
		} else{
			
			need_create_note = true;
		}
		
		
		
		if( need_create_note ){
			
			boolean found_a_sheet_graph = false;
			Cursor cursor = sheet_graph_db_writer_.listSheetGraphs();
			
			if ( cursor.moveToFirst() ) {
				do {
					
					String title = cursor.getString(
							cursor.getColumnIndex( "title" ) );
					
					// Untitled rows are skipped here just as in the drawer, so the chosen graph
					// always has a drawer row.
					if (title != null) {
						currentSheetGraphId = cursor.getLong( cursor.getColumnIndex( "_id" ) );
						found_a_sheet_graph = true;
						break;
					}
					
				} while (  cursor.moveToNext() );
			}
			
			// none found, create new one.
			if ( found_a_sheet_graph == false ) {
				Dendrogram new_note = Dendrogram.create(
						getString( R.string.untitled ),
						new SheetLayouter()  );
				sheet_graph_db_writer_.insertSheetGraph( new_note );
				// The new graph's timestamp is its database id.
				currentSheetGraphId = new_note.getTimestamp();
			}

			
			cursor.close();
		}
	}
	






	/**
	 * Asks before deleting a graph; the dialog shows its title, or an empty message when there is
	 * none. Only the Yes button's DeleteGraphClickListener acts, while Cancel and Back just
	 * dismiss the dialog.
	 */
	void confirmDelete( long local_id ){
		
		
		String title =
				sheet_graph_db_writer_.getSheetGraphTitle( local_id );


		if( title == null )
			title = "";


		String positive_button_text = getString( R.string.yes_button_title );
		String negative_button_text = getString( R.string.cancel_button_title );


		new AlertDialog.Builder( this )
		.setTitle(
				getString( R.string.action_delete_sheet_graph__alert_dlg_title ) )
				.setMessage( title ).setCancelable( true )

				.setPositiveButton(
						positive_button_text,
						new DeleteGraphClickListener(
								this, local_id  )  )

								.setNegativeButton( negative_button_text, null  )

								.create().show();
		
		
	}





	/**
	 * Sets up the image input switcher with a single PicturePickerTool and adds it to the frame
	 * hidden; startInputMode makes it visible.
	 */
	private void addInputTool( FrameLayout frame_layout ){

		image_input_tools = new Tool[ 1 ];
		image_input_tools[ 0 ] = new PicturePickerTool();

		if( image_input_tool_ == null )
			image_input_tool_ = new ToolSwitcherView( 
					this, Theme.createDefault(), image_input_tools );


		FrameLayout.LayoutParams layoutParams =
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT,
						Gravity.CENTER );


		frame_layout.addView( image_input_tool_, layoutParams );
		image_input_tool_.setVisibility( View.INVISIBLE );

	}




	/**
	 * Returns true only for ConnectionResult.SUCCESS. For a recoverable error it shows Google Play
	 * services' error dialog when one exists; otherwise it shows a toast. Both failures return
	 * false.
	 */
	private boolean checkPlayServices() {


		int resultCode =
				GooglePlayServicesUtil.isGooglePlayServicesAvailable( this );

		if ( resultCode == ConnectionResult.SUCCESS ) {
			
			Log.d( "", "GooglePlayServices is available." );
			
		} else if ( GooglePlayServicesUtil.isUserRecoverableError( resultCode )  ) {
			
			if (  GooglePlayServicesUtil.getErrorDialog( resultCode, this, 3 ) != null   )
				GooglePlayServicesUtil.getErrorDialog( resultCode, this, 4, new NoopCancelListener(this) ).show();

			return false;
			
		} else {
			
			Toast.makeText( this, 
					"Google Play Services is not available.", Toast.LENGTH_LONG).show();

			return false;
		}

		return true;
	}



	/**
	 * Runs on each resume unless an image is waiting. Once the last write is over 30 minutes old,
	 * each check adds one to cnt; every seventh count shows the dialog. Example: cnt=6 becomes 7,
	 * and 7 % 7 == 0 shows it; cnt=21 becomes 22, which sets dntshw=1 and ends the prompts. A
	 * missing file, a wrong version or a bad number restarts at cnt=1.
	 */
	private void checkReviewPrompt(){


		if( image_uri_ == null  ){

			boolean prompt_for_review = true;

			try {
				FileInputStream fis =
						openFileInput( "srp_status" );

				BufferedReader reader =
						new BufferedReader(
								new InputStreamReader( fis, "UTF-8" ) );

				// version number
				String line = reader.readLine();
				// A null first line means an empty file.
				if( line == null ||
						line.compareTo( "1.0" ) != 0 )
					prompt_for_review = false;

				if ( prompt_for_review ) {

					long time = 0;
					boolean do_not_show = false;
					int count = 0;

					while (  (line = reader.readLine()) != null  ) {

						StringTokenizer tokenizer =
								new StringTokenizer( line, "=" );

						if ( tokenizer.hasMoreTokens() ) {
							String token = tokenizer.nextToken();

							if (token.compareTo( "prevtm" ) == 0 ) {

								if (tokenizer.hasMoreTokens())
									time = Long.valueOf(tokenizer.nextToken());

							} else if (token.compareTo( "cnt" ) == 0 ) {

								if (tokenizer.hasMoreTokens())
									count = Integer.valueOf(tokenizer.nextToken());

							} else if (token.compareTo( "dntshw" ) == 0 ) {

								if (tokenizer.hasMoreTokens()) {
									String token_value = tokenizer.nextToken();

									// Only the value 1 stops the prompts; a value that is not a
									// number throws and, through the catch below, restarts the
									// status.
									if (Integer.valueOf(token_value) == 1)
										do_not_show = true;
								}
							}

						}
					}

					reader.close();

					if ( do_not_show == false ) {

						long curr_time =
								System.currentTimeMillis();

						// at most once every 30 minutes
						if ( curr_time > (time + 1800000L) ) {

							count++;

							if (count % 7  == 0) {

								writeStatus( curr_time, count, 0 );


								TextView tv = new TextView(this);
								tv.setText( 
										getString( R.string.open_review_page_dlg_msg )  );
								tv.setTextSize(  16.0f );
								tv.setGravity( Gravity.CENTER );

								( new AlertDialog.Builder( this ) )
								.setTitle(
										getString( R.string.open_review_page_dlg_title )  )

										.setView( tv ).setCancelable( false )

										.setNegativeButton(
												getString( R.string.rate_app_button_title  ),
												new RateAppYesListener( this, count ) )

												.setNeutralButton(
														getString( R.string.remind_me_later_button_title),
														new RateAppNeutralListener( this, count ))

														.setPositiveButton(
																getString( R.string.no_thanks_button_title),
																new RateAppNoListener( this, count ) )

																.create().show();


							} else if ( count > 21  ) {

								writeStatus( curr_time, count, 1 );
							} else {
								writeStatus( curr_time, count, 0 );
							}

						}

					}

				} else {
					reader.close();
					writeStatus( System.currentTimeMillis(), 1, 0 );
				}


			} catch (Exception e) {
				writeStatus( System.currentTimeMillis(), 1, 0 );
			}

		}

	}




	/**
	 * Writes the private "saved_status" file that loadSavedStatus parses: version "1.0", then the
	 * current graph id and the accepted terms version as key=value lines. onPause is its only
	 * caller.
	 */
	private void saveLocalStatus() {

		try {

			Log.d("", "saveToLocalStorage()");

			FileOutputStream fos =
					openFileOutput( "saved_status",
							Context.MODE_PRIVATE );


			PrintWriter writer =
					new PrintWriter(
							new OutputStreamWriter( fos, "UTF-8" ) );


			String str = "1.0";

			writer.println( str );


			str = "cur_sheet_graph_id_=" + currentSheetGraphId;
			writer.println( str );

			str = "accepted_term_of_use_ver_num_=" + terms_accepted_ver_num_;
			writer.println( str );

			writer.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}



	/**
	 * Returns true only when the version line is "1.0" and a cur_sheet_graph_id_ value parses; a
	 * missing file or bad number yields false. A terms value parsed before a failure stays set.
	 * Example: "cur_sheet_graph_id_=-1" splits on "=" into the key and "-1", so it returns true
	 * with id -1, which ensureSheetGraph then rejects.
	 */
	private boolean loadSavedStatus(){

		FileInputStream fis = null;
		BufferedReader reader;

		boolean graph_id_loaded = false;

		try {

			fis = openFileInput( "saved_status" );

			reader =
					new BufferedReader(new InputStreamReader(fis, "UTF-8"));

			// version number
			String line = reader.readLine();

			if (line != null &&
					line.compareTo( "1.0" ) == 0 ) {


				while(  (line = reader.readLine()) != null  ){


					StringTokenizer tokenizer =
							new StringTokenizer( line, "=" );

					if ( tokenizer.hasMoreTokens() ) {

						String token = tokenizer.nextToken();

						if (token.compareTo( "cur_sheet_graph_id_" ) == 0 ) {

							if (tokenizer.hasMoreTokens()) {
								currentSheetGraphId =
										Long.valueOf(   tokenizer.nextToken()   );

								graph_id_loaded = true;
							}

						} else if (token.compareTo( "accepted_term_of_use_ver_num_" ) == 0 ) {

							if (tokenizer.hasMoreTokens())
								terms_accepted_ver_num_ =
								Integer.valueOf(
										tokenizer.nextToken());

						}
					}

				}
			}

			reader.close();

		} catch (Exception e) {
			e.printStackTrace();
			graph_id_loaded = false;
		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return graph_id_loaded;
	}



	///////////////////////////////////////////////////
	///  navigation drawer.  ///////////////////////////////
	///////////////////////////////////////////////////



	private void setupDrawer(){

		// Must run after openDbWriter and ensureSheetGraph, since filling the list queries the
		// database and matches currentSheetGraphId.
		drawer_layout_ =
				(DrawerLayout) findViewById( R.id.drawer_layout  );

		ListView list_view =
				(ListView) findViewById(R.id.sheet_graph_note_list_drawer );
		list_view.setBackgroundColor( Color.rgb( 0xf8, 0xf8, 0xf8 ) );

		refreshDrawerList( list_view );


		list_view.setOnItemClickListener(
				new DrawerItemClickListener( this ) );


		list_drawer_toggle_ =
				new DrawerToggle(
						this, this,
						drawer_layout_, R.drawable.ic_drawer,
						R.string.drawer_open, R.string.drawer_close );


		drawer_layout_.setDrawerListener( list_drawer_toggle_  );
	}






	final void refreshDrawerList(){

		ListView list_view =
				(ListView) findViewById( R.id.sheet_graph_note_list_drawer );

		refreshDrawerList( list_view );
	}





	/**
	 * Recomputes the checked row from the cached ids without querying again, and leaves it
	 * unchanged when the current graph is missing. It does not touch the ListView itself.
	 */
	final void selectCurrentInDrawer(){

		int num_notes = sheet_graph_ids_.size();





		for (  int i = 0 ; i < num_notes ; i++   )
			if (   (Long) sheet_graph_ids_.get( i ) == currentSheetGraphId   ) {

				selected_list_position_ = i + 3;

			}

	}








	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate( savedInstanceState );

		// Sync the toggle state after onRestoreInstanceState has occurred.
		list_drawer_toggle_.syncState();
	}





	/**
	 * Only reached when the system delivers configuration changes to the activity instead of
	 * recreating it. The drawer toggle always hears of the change; other changes leave the views
	 * alone.
	 */
	@Override
	public void onConfigurationChanged( Configuration newConfig) {
		super.onConfigurationChanged(newConfig);


		list_drawer_toggle_.onConfigurationChanged(newConfig);


		Log.d("", "onConfigurationChanged()");

		// Only portrait and landscape changes reset the graph view, the cut tool and the intro.
		if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
				newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ){


			sheet_graph_view_.setRestoringView(
					newConfig.orientation );


			if ( cut_tool_.isShown() ){
				cut_tool_.reset();
				cut_tool_.invalidate();
			}

			// intro view restoring.
			if(     intro_view_ != null &&
					intro_view_.isShown()          )
				intro_view_.resetState(
						newConfig.orientation );


		}
	}






	/**
	 * Enabling home-as-up and the home button routes taps on the drawer icon into
	 * onOptionsItemSelected, where the toggle handles them.
	 */
	final void configureActionBar(){

		ActionBar action_bar = getActionBar();
		action_bar.setDisplayShowTitleEnabled( true );
		action_bar.setNavigationMode( ActionBar.NAVIGATION_MODE_STANDARD );


		action_bar.setIcon( R.drawable.ic_action_title_icon );


		getActionBar().setDisplayHomeAsUpEnabled( true );
		getActionBar().setHomeButtonEnabled(      true      );
	}



	/**
	 * Undoes showIntroView. Setting intro_view_ to null lets the REQUEST_PREF result show the
	 * intro again, since it checks for null.
	 */
	final void exitIntroView(){

		getActionBar().show();

		sheet_graph_view_.setVisibility( View.VISIBLE );
		content_frame_.removeView( intro_view_ );
		intro_view_ = null;
		drawer_layout_.setDrawerLockMode(  DrawerLayout.LOCK_MODE_UNLOCKED   );
	}



	@Override
	public void onBackPressed() {

		// Back leaves the intro only once terms version 1 was accepted; otherwise the default
		// action runs, even while the intro is showing.
		if(         intro_view_ != null     &&
				intro_view_.isShown()        &&
				terms_accepted_ver_num_ == 1         ) {

			exitIntroView();

		}else
			super.onBackPressed();
	}






	/**
	 * handler was created with the activity, so the posted runnable runs on the UI thread even
	 * when this is called from a loader thread.
	 */
	final void postUpdate(){
		handler.post( new ShowPanelRunnable( this ) );
	}


	final void showCutTool(){

		// The cut tool appears only while a piece is selected.
		if(  sheet_graph_view_.hasSelectedPiece()    ){

			cut_tool_.reset();
			cut_tool_.setVisibility( View.VISIBLE );
			// Stored so the camera and gallery results can finish it.
			actionMode =
					startActionMode( cut_tool_.getActionModeCallback() );
		}
	}


	final void hideCutTool(){
		cut_tool_.setVisibility( View.INVISIBLE );
	}




	/**
	 * Expects image_uri_ to be set. When a graph and a selected sheet exist it pastes at once and
	 * clears image_uri_; otherwise it sets pending_import_ and keeps the URI. Document URIs and
	 * unmatched schemes are pasted as the URI string, while file and media URIs are pasted as a
	 * file path. A path whose file is missing sets neither.
	 */
	final void resolveImageUri(){

		Cursor cursor = null;

		if( Build.VERSION.SDK_INT >= 19 ){

			if( isDocumentUri( image_uri_ ) ){

				pending_import_ = true;

				// A paste needs both a loaded graph and a selected sheet; otherwise
				// pending_import_ stays true and the URI is kept.
				if(   sheet_graph_view_.getSheetGraph() != null	&&
						sheet_graph_view_.getSelectedSheet() != null ){

					pending_import_ = false;
					sheet_graph_view_.addImagePiece(
							image_uri_.toString() );

					image_uri_ = null;
				}

			} else if( image_uri_.toString().startsWith( "file://" ) ){

				File file = new File( image_uri_.getPath() );

				if( file.exists() ){

					Log.d( "", "file = " + file.getAbsolutePath() );

					pending_import_ = true;

					if(   sheet_graph_view_.getSheetGraph() != null	&&
							sheet_graph_view_.getSelectedSheet() != null ){

						pending_import_ = false;
						sheet_graph_view_.addImagePiece(
								file.getAbsolutePath() );

						image_uri_ = null;
					}
				}

			} else {

				Cursor data_cursor = null;

				try {

					// The MediaStore DATA column holds the image's file path.
					String[] projection = { MediaStore.Images.Media.DATA };
					data_cursor = getContentResolver().query( image_uri_, projection, null, null, null );

					// moveToFirst fails on an empty result, and then nothing is pasted and
					// pending_import_ is left as it was.
					if( data_cursor != null          &&
							data_cursor.getCount() >= 0  &&
							data_cursor.moveToFirst()            ){

						int column_index = data_cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );

						File file = new File( data_cursor.getString( column_index ) );

						if( file.exists() ){

							pending_import_ = true;

							if(   sheet_graph_view_.getSheetGraph() != null	&&
									sheet_graph_view_.getSelectedSheet() != null ){

								pending_import_ = false;
								sheet_graph_view_.addImagePiece(
										file.getAbsolutePath() );

								image_uri_ = null;
							}
						}
					}

				} finally {
					if(   data_cursor != null	)
						data_cursor.close();
				}
			}

		} else if( image_uri_.toString().startsWith( "content://media/" ) ){

			try {

				String[] projection = { MediaStore.Images.Media.DATA };
				cursor = getContentResolver().query( image_uri_, projection, null, null, null );

				if( cursor != null          &&
						cursor.getCount() >= 0  &&
						cursor.moveToFirst()            ){

					int column_index = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );

					File file = new File( cursor.getString( column_index ) );

					if( file.exists() ){

						pending_import_ = true;

						if(   sheet_graph_view_.getSheetGraph() != null	&&
								sheet_graph_view_.getSelectedSheet() != null ){

							pending_import_ = false;
							sheet_graph_view_.addImagePiece(
									file.getAbsolutePath() );

							image_uri_ = null;
						}
					}
				}

			} finally {
				if(   cursor != null	)
					cursor.close();
			}

		} else if( image_uri_.toString().startsWith( "file://" ) ){

			File file = new File( image_uri_.getPath() );

			if( file.exists() ){

				Log.d( "", "file = " + file.getAbsolutePath() );

				pending_import_ = true;

				if(   sheet_graph_view_.getSheetGraph() != null	&&
						sheet_graph_view_.getSelectedSheet() != null ){

					pending_import_ = false;
					sheet_graph_view_.addImagePiece(
							file.getAbsolutePath() );

					image_uri_ = null;
				}
			}

		} else {

			pending_import_ = true;

			if(   sheet_graph_view_.getSheetGraph() != null	&&
					sheet_graph_view_.getSelectedSheet() != null ){

				pending_import_ = false;
				sheet_graph_view_.addImagePiece(
						image_uri_.toString() );

				image_uri_ = null;
			}
		}
	}








	/**
	 * The empty string that onSaveInstanceState writes for a null URI is read back as null.
	 */
	@Override
	public void onRestoreInstanceState(
			Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		Log.d("", "onRestoreInstanceState()");

		image_uri_ = null;
		String uri_string = savedInstanceState.getString("image_uri__camera_intent_result_");
		if (uri_string != null && uri_string.length() >= 1)
			image_uri_ = Uri.parse(uri_string);

		pending_local_graph_id_ =
				savedInstanceState.getLong( "local_graph_id__gdrive_intent_result_" );
	}






	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		Log.d( "", "onSaveInstanceState()" );


		// The account name goes into the bundle only when known.
		if (google_drive__account_name_ != null)

			outState.putString(
					"google_drive_account_name",
					google_drive__account_name_ );


		if (image_uri_ != null) {
			outState.putString("image_uri__camera_intent_result_", image_uri_.toString());
			Log.d("","onSaveInstanceState : image_uri__camera_intent_result_ = " + image_uri_.toString());
		}else
			outState.putString("image_uri__camera_intent_result_", "" );

		// Always written, so the restore reads -1 when no Drive step was waiting.
		outState.putLong("local_graph_id__gdrive_intent_result_", pending_local_graph_id_);
	}






	/**
	 * Runs ResetViewRunnable on the UI thread through the shared handler; both image results call
	 * it.
	 */
	final void postRefresh(){
		handler.post(new ResetViewRunnable(this));
	}




	
	
	/**
	 * The result returns as REQUEST_PREF, which reloads preferences and, for result code 2, shows
	 * the intro.
	 */
	private void openSettings(){
		
		Intent intent = 
				new Intent( this, MgPreferenceActivity.class );
	
		startActivityForResult( intent, REQUEST_PREF );
	}





	/**
	 * True only when sync is enabled, a Drive client exists or Play services are available, and an
	 * account name is known from the field or the saved preference. It opens settings when sync is
	 * off or no account is set. With an existing client the Play services check is skipped by the
	 * short-circuit.
	 */
	final boolean ensureDriveAccount() {

		boolean result = false;


		if ( !isGoogleSyncEnabled() )
			openSettings();
		

		else if (	sheet_graph_db_writer_.driveHandler.hasGoogleDriveClient()  ||	checkPlayServices() ) {

			if(     google_drive__account_name_ == null      )
				google_drive__account_name_ = getSavedGoogleAccount();

			if ( google_drive__account_name_ != null )
				result = true;
			else 
				openSettings();
		}

		return result;
	}






	/**
	 * Works in two passes. Without a Drive client it connects and stores
	 * REQUEST_CODE_OPEN_FROM_CLOUD, so onConnected calls here again. With a client it launches
	 * Drive's file picker, limited to the one MIME type given, and its result comes back under
	 * REQUEST_CODE_OPEN_FROM_CLOUD. Gating matches ensureDriveAccount.
	 */
	final void connectDriveAndOpen() {

		if ( isGoogleSyncEnabled() == false ){

			openSettings();
			
		}else if( sheet_graph_db_writer_.driveHandler.hasGoogleDriveClient() ||
				checkPlayServices()  ) {

			if ( google_drive__account_name_ == null )
				google_drive__account_name_ = getSavedGoogleAccount();


			if ( google_drive__account_name_ == null )
				openSettings();
			
			else if (   sheet_graph_db_writer_.driveHandler.hasGoogleDriveClient() == false  ) {


				if ( google_drive__account_name_ != null ) {

					if ( googleApiClient == null )
						googleApiClient =  
						new GoogleApiClient.Builder( this )
					.addApi( Drive.API )
					.addScope( Drive.SCOPE_FILE )
					.setAccountName( google_drive__account_name_ )
					.addConnectionCallbacks( this )
					.addOnConnectionFailedListener( this )
					.build();

					sync_to_cloud_action_id_ = REQUEST_CODE_OPEN_FROM_CLOUD;

					googleApiClient.connect();
				}

			} else if ( google_drive__account_name_ != null ) {

				IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder()
						.setMimeType( new String[] {
								"application/vnd.fensanor_mg3" } )
								.setActivityTitle( getString(
										R.string.note_list_item_list__open_from_cloud) )
										.build( googleApiClient );


				try {

					startIntentSenderForResult(
							intentSender,  REQUEST_CODE_OPEN_FROM_CLOUD,
							null, 0, 0, 0  );

				} catch ( IntentSender.SendIntentException e ) {
					Log.w(  "", "Unable to send intent", e  );

				}
			}
		}
	}





	/**
	 * The dialog starts with the untitled name and the graph view's colors; NewGraphCreator
	 * receives the outcome.
	 */
	public void showCreateGraphDialog() {
		(new CreateGraphDialog(
				new NewGraphCreator(this) ))
		.show( getString(R.string.untitled), this, sheet_graph_view_.getColorSet() );
	}




	/**
	 * Shows nothing for a graph without a title. The text field starts with the current title;
	 * RenameGraphClickListener applies the new one on OK.
	 */
	public void showEditTitleDialog( long local_graph_id ){

		String title =
				sheet_graph_db_writer_.getSheetGraphTitle(local_graph_id);

		if (title != null) {

			final EditText text = new EditText(this);
			text.setText(title);

			AlertDialog dialog = new AlertDialog.Builder(this)

					.setTitle(
							getString(
									R.string.sheet_graph_title_edit_alert_dialog_title ) )

									.setView(text).setCancelable( true )

									.setPositiveButton(
											getString(
													R.string.ok_button_title),
													new RenameGraphClickListener(
															this, text, local_graph_id)  )

															.setNegativeButton(
																	getString(
																			R.string.cancel_button_title ),
																			new CancelClickListener( this ) )  .create();

			text.setOnFocusChangeListener( new DialogFocusListener( this, dialog ) );

			dialog.show();
		}

	}







	///////////////////////////////////////////
	/// google drive api  ////////////////////////



	@Override
	public void onConnectionSuspended( int cause ) {


	}





	@Override
	public void onConnected( Bundle bundle ) {

		Log.d( "", "Google Drive : onConnected()"  );

		// The handler gets the client before the pending action runs, so syncToCloud and
		// connectDriveAndOpen now see hasGoogleDriveClient() as true and take their direct
		// branches.
		sheet_graph_db_writer_.driveHandler.setGoogleDriveClient( googleApiClient );

		if ( sync_to_cloud_action_id_ == REQUEST_CODE_OPEN_FROM_CLOUD )
			connectDriveAndOpen();
		else if (sync_to_cloud_action_id_ == R.id.action_sync_graph_to_cloud) {
			// Cleared first: the sync thread sets it again when the graph needs a new cloud file.
			long graph_id = pending_local_graph_id_;
			pending_local_graph_id_ = -1;
			syncToCloud( graph_id );
		}

		// Cleared only here, so after a failed connection the pending action survives until the
		// reconnect in the RESOLVE_CONNECTION_REQUEST_CODE result succeeds.
		sync_to_cloud_action_id_ = -1;
	}








	/**
	 * Drops the client from the Drive handler, so later calls build a connection again. A
	 * resolvable failure starts the system resolution; its OK result reads the account name and
	 * reconnects the same client.
	 */
	@Override
	public void onConnectionFailed(
			ConnectionResult result) {

		Toast.makeText(this, "connection failed, google drive.", Toast.LENGTH_SHORT).show();

		Log.d( "", "Google Drive : onConnectionFailed()"  );
		sheet_graph_db_writer_.driveHandler.setGoogleDriveClient( null  );

		if ( result.hasResolution() ) {

			try {
				result.startResolutionForResult( SheetGraphViewerActivity.this, RESOLVE_CONNECTION_REQUEST_CODE   );
			} catch ( IntentSender.SendIntentException e ) {
				e.printStackTrace();
			}
		} else {

			// No dialog is given for an error the user can't resolve; the toast above tells it.
			Dialog error_dialog = GooglePlayServicesUtil.getErrorDialog(
					   result.getErrorCode(), this, 0 );
			if ( error_dialog != null )
				error_dialog.show();
		}
	}












	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data
			)   {

		Log.d("", "onActivityResult()");

		switch ( requestCode ) {
		// On success the camera's image path is read from MediaStore through image_uri_ and
		// pasted, or kept pending as in resolveImageUri. On cancel the content entry at image_uri_
		// is deleted and forgotten.
		case REQUEST_CAMERA :

			if(   resultCode == Activity.RESULT_OK	){


				Cursor cursor = null;

				try {

					String[] projection = { MediaStore.Images.Media.DATA };
					cursor = getContentResolver().query( image_uri_, projection, null, null, null );

					int column_index = cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA );
					cursor.moveToFirst();

					String selectedImagePath = cursor.getString( column_index );

					Log.d("","image_uri_ = " + image_uri_.getPath());

					File file = new File( selectedImagePath );

					if( file.exists() ){

						pending_import_ = true;

						if(   sheet_graph_view_.getSheetGraph() != null	&&
								sheet_graph_view_.getSelectedSheet() != null ){

							pending_import_ = false;
							sheet_graph_view_.addImagePiece(
									file.getAbsolutePath() );

							image_uri_ = null;
						}


					}

				} finally {
					if(   cursor != null	)
						cursor.close();
				}



			} else{

				getContentResolver().delete( image_uri_, null, null );
				image_uri_ = null;
			}

			// Both outcomes refresh the view and end the input action mode.
			postRefresh();

			if(   actionMode != null	)
				actionMode.finish();

			actionMode = null;

			break;


		case REQUEST_GALLERY :


			// A gallery pick goes through resolveImageUri, which handles every URI form.
			if( resultCode == Activity.RESULT_OK && data != null ) {

				image_uri_ = data.getData();
				Log.d("","image_uri__camera_intent_result_ = " + image_uri_);
				resolveImageUri();

			} else
				image_uri_ = null;



			postRefresh();

			if(   actionMode != null	)
				actionMode.finish();

			actionMode = null;

			break;


		case REQUEST_CODE_OPEN_FROM_CLOUD:

			if(   resultCode == Activity.RESULT_OK				) {


				// The file lookup runs on a worker thread with the picked DriveId.
				DriveId drive_id =
						data.getParcelableExtra( "response_drive_id" );

				( new Thread( new DriveGraphFinder( this, drive_id ) ) ).start();

			}

			break;


		case REQUEST_CODE_CREATOR:
			if( resultCode == Activity.RESULT_OK ){


				DriveId drive_id =
						data.getParcelableExtra( "response_drive_id" );

				// Links the waiting graph to the new cloud file, syncs it with 1L, then clears the
				// waiting id.
				sheet_graph_db_writer_.setCloudId(
						pending_local_graph_id_,
						drive_id.encodeToString(), true );

				sheet_graph_db_writer_.syncWithCloud(
						pending_local_graph_id_, 1L  );

				pending_local_graph_id_ = -1;
				sheet_graph_view_.invalidate();
			}
			break;


		case RESOLVE_CONNECTION_REQUEST_CODE:

			if( resultCode == Activity.RESULT_OK ){
				// The connection retries with the client built earlier; the new account name is
				// only stored.
				google_drive__account_name_ =
						data.getStringExtra(
								AccountManager.KEY_ACCOUNT_NAME );


				Log.d("", "google_drive__account_name_ = " + google_drive__account_name_  );

				if ( googleApiClient != null	)
					googleApiClient.connect();
			}
			break;


		case REQUEST_PREF :
			
			loadPreferences();
			// Result code 2 from settings reopens the intro unless it is already present.
			if( resultCode == 2 &&
				intro_view_ == null ){
				
				drawer_layout_.closeDrawers();
				showIntroView( content_frame_ );
			}

			break;



		default:
			break;
		}



	}







	@Override
	public void onPause(){
		super.onPause();

		Log.d("", "onPause()");

		// The graph and saved_status are written only when saveSheetGraph returns true, so a false
		// keeps the older saved id and terms value.
		if ( sheet_graph_view_ != null &&
				sheet_graph_view_.saveSheetGraph() ) {
		
			sheet_graph_db_writer_.updateSheetGraph(
					sheet_graph_view_.getSheetGraph(),
					sheet_graph_view_.getViewStatusAsString() );

			saveLocalStatus();
		}
	}






	@Override
	public void onResume(){
		super.onResume();

		Log.d("", "onResume()");

		checkReviewPrompt();
	}




	@Override
	public void onStart() {
		super.onStart();
		Log.d( "", "onStart()"  );

		// Set here and in onCreate, before ensureSheetGraph can create an untitled graph.
		Dendrogram.defaultName =
				getString( R.string.untitled );


		// Paired with reportActivityStop in onStop.
		GoogleAnalytics.getInstance( this ).reportActivityStart( this );
	}




	@Override
	public void onStop(){
		super.onStop();

		Log.d( "", "onStop()"  );

		GoogleAnalytics.getInstance( this ).reportActivityStop( this );
	}







	/**
	 * Order matters: the database writer comes first, then the current graph id (which also loads
	 * the terms version), the bitmap cache, the graph view, the tools (the piece editor needs the
	 * view's colors), the drawer, the action bar and the intro, which goes last so it covers the
	 * rest.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.note_changer_drawer_layout);


		content_frame_ =
				(FrameLayout) findViewById(
						R.id.content_frame  );


		Log.d("", "onCreate()");


		Dendrogram.defaultName =
				getString( R.string.untitled );

		openDbWriter( new GoogleDriveHandler() );

		ensureSheetGraph();

		bitmap_cache_ =
				new BitmapCache( this );


		actionMode = null;

		addSheetGraphView( content_frame_ );
		sheet_graph_view_.setVisibility( View.VISIBLE );

		addInputTool( content_frame_ );

		addCutTool( content_frame_ );
		cut_tool_.setVisibility( View.INVISIBLE );

		addPieceTool( content_frame_ );
		piece_tool_.setVisibility( View.INVISIBLE );


		setupDrawer();

		configureActionBar();



		// A missing or unreadable saved_status leaves -1 here, so the intro shows.
		if(  terms_accepted_ver_num_ != 1  ) {
			showIntroView( content_frame_ );
		}

		MgApplication application = (MgApplication) getApplication();
		application.getTracker(AnalyticsTracker.APP_TRACKER);

		loadPreferences();
	}






	@Override
	public void onDestroy(){

		Log.d("", "onDestroy()");

		// Releases bitmaps, queued refreshes and sheets before the database closes, then
		// disconnects Drive and detaches the client from the handler.
		bitmap_cache_.clear();

		if (sheet_graph_view_ != null) {
			sheet_graph_view_.refreshQueue.clear();
			sheet_graph_view_.clearSheets();
		}

		sheet_graph_db_writer_.close();

		if (googleApiClient != null)
			googleApiClient.disconnect();

		googleApiClient = null;

		if( sheet_graph_db_writer_.driveHandler != null	)
			sheet_graph_db_writer_.driveHandler.setGoogleDriveClient( null );


		super.onDestroy();
	}






	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {

		ListView drawer_list_view =
				(ListView) findViewById( R.id.sheet_graph_note_list_drawer );

		// The menu set depends on whether the drawer was open when the menu was built.
		if(   drawer_layout_.isDrawerOpen( drawer_list_view  )  )
			getMenuInflater().inflate(
					R.menu.recently_openned_graph_list_action_drawer_menu,   menu  );
		else
			getMenuInflater().inflate(
					R.menu.graph_viewer_action_menu,   menu   );

		return true;
	}





	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {

		// Runs for every menu tap, before any other handling.
		sheet_graph_view_.refreshGuidance();




		// The toggle consumes the home tap only while its indicator is enabled; otherwise handling
		// falls through to the switch.
		if (       list_drawer_toggle_.onOptionsItemSelected(item)		) {

			if(   list_drawer_toggle_.isDrawerIndicatorEnabled()            )
				return true;
		}


		// No item acts while no graph is loaded, and the method returns true in every case.
		if(    sheet_graph_view_.getSheetGraph() != null	){

			switch( item.getItemId() ){

			case R.id.action_add_or_insert_new_sheet:

				startInsertNewSheetMode( sheet_graph_view_ );

				break;

			case R.id.action_note_changer__settings:

				openSettings();
				break;

			case R.id.action_sync_graph_to_cloud:

				// Uses the shown graph's timestamp as its id; onSheetGraphSelected also closes the
				// drawers and may show the web viewer intro.
				if(  sheet_graph_view_.getSheetGraph() != null	)
					onSheetGraphSelected(
							sheet_graph_view_.getSheetGraph().getTimestamp()  );


				break;

			case R.id.action_note_changer__delete_note:

				confirmDelete( sheet_graph_view_.getSheetGraph().getTimestamp() );

				break;

			case R.id.action_note_changer__edit_sheet_graph_title:

				showEditTitleDialog( sheet_graph_view_.getSheetGraph().getTimestamp() );
				refreshDrawerList();

				break;
				
			default:
				break;
			}
		}



		return true;
	}














}
