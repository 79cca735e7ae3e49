/*
 * Wraps a Google Drive API client to read, write and inspect a Drive file named by an encoded
 * DriveId string. Each operation decodes that string with DriveId.decodeFromString, gets a
 * DriveFile through the shared google_api_client_, and blocks on await(), so setGoogleDriveClient
 * must have supplied a client first. Streams are returned paired with the DriveFile and Contents
 * they came from. Each getInputStream or getOutputStream call must be followed by the matching
 * close method, which discards or commits those contents. Results come back as the SUCCESS_/ERROR_
 * codes, except that a failure to open contents throws IOException.
 */
package co.fensanor.mg.data.exchange;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Contents;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GoogleDriveHandler {
	public static final String mg_file__mime_type_ = "application/vnd.example_mg3";
	
	public static final String normal_type_ = "gdrive";
	public static final String temporary_id_type_ = "temp_gdrive";
	
	/**
	 * Status codes returned by changeTitle, closeInputStreamAndObj and closeOutputStreamAndObj.
	 */
	public static final int SUCCESS_ = 0;
	public static final int ERROR_ = -1;
	
	public static final int YES_ = 0;
	public static final int NO_ = 1;
	
	// --------------
	GoogleApiClient google_api_client_;
	
	// ---
	public GoogleDriveHandler() {
		// Starts with no client, so hasGoogleDriveClient reports false until setGoogleDriveClient
		// is called; every Drive call below uses this field.
		google_api_client_ = null;
	}
	
	// ---
	public boolean hasGoogleDriveClient() {
		return (google_api_client_ == null) ? false : true;
	}
	
	public void setGoogleDriveClient( GoogleApiClient client ) {
		google_api_client_ = client;
	}
	
	// ---
	public String convertRemoteResourceIDfromLocalCacheID( String local_cache_id ) {
		// Decodes and re-encodes the id, and returns the re-encoded form only when the DriveId
		// carries a resource id; otherwise it returns null.
		DriveId gd_id = DriveId.decodeFromString(local_cache_id);
		
		Log.d("", "convertRemoteResourceIDfromLocalCacheID : local_cache_id = " + local_cache_id + " , re-encodeToString = " + gd_id.encodeToString() );
		
		return (gd_id.getResourceId() != null) ? gd_id.encodeToString() : null;
	}
	
	/**
	 * Reads the given file's metadata, then queries Drive for files with the same MIME type, title
	 * and modified date. It returns the encoded id of the single match only if that match also has
	 * the same size and creation time, is not trashed and has a resource id. Otherwise, or when
	 * the source is trashed or its metadata cannot be read, it returns null. The sole match can be
	 * the source file itself.
	 */
	public String queryFileHavingSameMetadata( String resource_id ) {
		DriveId gd_id = DriveId.decodeFromString(resource_id);
		
		DriveFile obj = Drive.DriveApi.getFile(google_api_client_, gd_id);
		DriveResource.MetadataResult meta_result = obj.getMetadata(google_api_client_).await();
		
		String matched_resource_id = null;
		if( meta_result.getStatus().isSuccess() ) {
			Metadata md = meta_result.getMetadata();
			if( md.isTrashed() == false ) {
				Log.d("", "queryFileHavingSameMetadata (" + md.getTitle() + ")");
				
				// Search for files whose metadata matches this one
				Query q = new Query.Builder()
					.addFilter( Filters.and(
							Filters.eq(SearchableField.MIME_TYPE, md.getMimeType() ),
							Filters.eq(SearchableField.TITLE, md.getTitle() ),
							Filters.eq(SearchableField.MODIFIED_DATE, md.getModifiedDate() ) ) )
					.build();
					
				MetadataBuffer mb = Drive.DriveApi.query(google_api_client_, q).await().getMetadataBuffer();
				int n_files_matched = mb.getCount();
				// Two or more candidates count as ambiguous and give null, so the loop only ever
				// inspects index 0.
				if( n_files_matched == 1 ) {
					for( int i = 0; i < n_files_matched; i++ ) {
						// Size and creation time are not part of the query filter, so they are
						// compared here against the source metadata.
						if( (!mb.get(i).isTrashed()) && mb.get(i).getFileSize() == md.getFileSize() && mb.get(i).getCreatedDate().getTime() == md.getCreatedDate().getTime() && mb.get(i).getDriveId().getResourceId() != null ) {
							matched_resource_id = mb.get(i).getDriveId().encodeToString();
							break;
						}
					}
				}
				// The buffer is released whether or not a match was found.
				mb.release();
			}
		}
		
		return matched_resource_id;
	}
	
	/**
	 * Sends a change set that holds only the new title and waits for it. It returns SUCCESS_ or
	 * ERROR_ widened to long.
	 */
	public long changeTitle( String resource_id, String title ) {
		long error_code = SUCCESS_;
		
		DriveId gd_id = DriveId.decodeFromString(resource_id);
		
		DriveFile obj = Drive.DriveApi.getFile(google_api_client_, gd_id);
		MetadataChangeSet md_cs = new MetadataChangeSet.Builder().setTitle(title).build();
		DriveResource.MetadataResult meta_result = obj.updateMetadata(google_api_client_, md_cs).await();
		if( meta_result.getStatus().isSuccess() ) {
			Log.d("", "changeTitle : Metadata succesfully updated");
			error_code = SUCCESS_;
		} else {
			error_code = ERROR_;
			
			Log.d("", "changeTitle : Problem while trying to update metadata");
		}
		
		return error_code;
	}
	
	/**
	 * Returns -1 when the metadata result fails or the isTrashed() check rejects it. Otherwise it
	 * returns the getTime() value of getModifiedDate().
	 */
	public long getLastModifiedTimestamp( String resource_id ) {
		long last_modified_time = -1;
		
		DriveId gd_id = DriveId.decodeFromString(resource_id);
		
		DriveFile obj = Drive.DriveApi.getFile(google_api_client_, gd_id);

		DriveResource.MetadataResult meta_result = obj.getMetadata(google_api_client_).await();
		if( meta_result.getStatus().isSuccess() ) {
			if( meta_result.getMetadata().isTrashed() != true ) {
				last_modified_time = meta_result.getMetadata().getModifiedDate().getTime();
			}
		}
		
		return last_modified_time;
	}
	
	public void refresh() {
		// Asks the Drive service to sync, so that later metadata and query calls can see remote
		// changes.
		Drive.DriveApi.requestSync( google_api_client_ );
	}
	
	// ---
	public InputStreamAndObj getInputStream( String resource_id ) throws IOException {
		InputStreamAndObj input_stream_and_obj_pair = null;
		
		DriveId gd_id = DriveId.decodeFromString(resource_id);
		
		DriveFile obj = Drive.DriveApi.getFile(google_api_client_, gd_id);
		// Opens the contents read-only. On failure it throws IOException, so the null initial
		// value is never returned.
		DriveApi.ContentsResult content_result = obj.openContents(google_api_client_, DriveFile.MODE_READ_ONLY, null).await();
		if( content_result.getStatus().isSuccess() ) {
			Contents contents = content_result.getContents();
			
			// The DriveFile and Contents are kept next to the stream because
			// closeInputStreamAndObj needs both to discard the contents.
			input_stream_and_obj_pair = new InputStreamAndObj( contents.getInputStream(), obj, contents );
		} else {
			throw new IOException("getInputStream : " + resource_id + ", Problem while opening contents" );
		}
		
		return input_stream_and_obj_pair;
	}
	
	public OutputStreamAndObj getOutputStream( String resource_id ) throws IOException {
		OutputStreamAndObj output_stream_and_obj_pair = null;
		
		DriveId gd_id = DriveId.decodeFromString(resource_id);
		
		DriveFile obj = Drive.DriveApi.getFile(google_api_client_, gd_id);
		// Opens the contents write-only; closeOutputStreamAndObj later either commits or discards
		// what was written.
		DriveApi.ContentsResult content_result = obj.openContents(google_api_client_, DriveFile.MODE_WRITE_ONLY, null).await();
		if( content_result.getStatus().isSuccess() ) {
			Contents contents = content_result.getContents();
			
			output_stream_and_obj_pair = new OutputStreamAndObj( contents.getOutputStream(), obj, contents );
		} else {
			throw new IOException("getOutputStream : Problem while opening contents" );
		}
		
		return output_stream_and_obj_pair;
	}
	
	/**
	 * Closes the stream, then discards the read-only contents. It always returns SUCCESS_. The
	 * casts require the pair's fields to hold the DriveFile and Contents set by getInputStream.
	 */
	public int closeInputStreamAndObj( InputStreamAndObj input_stream_and_obj_pair ) throws IOException {
		int error_code = SUCCESS_;
		
		input_stream_and_obj_pair.inp_stream_.close();
		DriveFile obj = (DriveFile)(input_stream_and_obj_pair.drive_file_);
		Contents contents = (Contents)(input_stream_and_obj_pair.contents_);
		obj.discardContents(google_api_client_, contents);
		
		return error_code;
	}
	
	/**
	 * Closes the stream first. When flush_data is true, the written contents are discarded without
	 * a commit. When it is false, they are committed, and ERROR_ is returned if the commit status
	 * is not success.
	 */
	public int closeOutputStreamAndObj( OutputStreamAndObj output_stream_and_obj_pair, boolean flush_data ) throws IOException {
		int error_code = SUCCESS_;
		
		output_stream_and_obj_pair.outp_stream_.close();
		DriveFile obj = (DriveFile)(output_stream_and_obj_pair.drive_file_);
		Contents contents = (Contents)(output_stream_and_obj_pair.contents_);
		if( flush_data ) {
			obj.discardContents(google_api_client_, contents);
		} else {
			Status st = obj.commitAndCloseContents(google_api_client_, contents).await();
			if( !st.isSuccess() ) {
				error_code = ERROR_;
			
				Log.d("", "closeOutputStreamAndObj : Problem while closing contents");
			}
		}
		
		return error_code;
	}
	
	// --------------
	public class InputStreamAndObj {
		/**
		 * Stream over the opened Contents; release it through closeInputStreamAndObj so the
		 * contents are discarded too.
		 */
		public InputStream inp_stream_;
		
		// Additional parameters for Google Drive resource
		public Object drive_file_;						// DriveFile
		public Object contents_;						// Contents opened on the file

		public InputStreamAndObj( InputStream i_stream, Object obj, Object cont ) {
			inp_stream_ = i_stream;
			drive_file_ = obj;
			contents_ = cont;
		}
	}
	
	public class OutputStreamAndObj {
		/**
		 * Stream into the opened Contents; finish with closeOutputStreamAndObj, which decides
		 * between commit and discard.
		 */
		public OutputStream outp_stream_;
		
		// Additional parameters for Google Drive resource
		public Object drive_file_;						// DriveFile
		public Object contents_;						// Contents opened on the file

		public OutputStreamAndObj( OutputStream o_stream, Object obj, Object cont ) {
			outp_stream_ = o_stream;
			drive_file_ = obj;
			contents_ = cont;
		}
	}
}
