package com.amazon.mp3.amp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.DialogActivity;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.service.download.DownloadServiceIntentTypes;
import com.amazon.mp3.util.DbUtil;

public class ConfirmDownloadActivity extends DialogActivity {
	private static final String EXTRA_CONTENT_URI = "com.amazon.mp3.amp.EXTRA_CONTENT_URI";
	private static final String EXTRA_TRACKS_CONTENT_URI = "com.amazon.mp3.amp.EXTRA_TRACKS_CONTENT_URI";

	// integer values that indicate what type of download should happen.
	public static final int TYPE_ALBUM = 0;
	/**
	 * These values select the title and message in createDialog. Any other value makes it throw.
	 */
	public static final int TYPE_ARTIST = 1;
	public static final int TYPE_PLAYLIST = 2;

    public static final int REQUEST_CODE = UniqueCodeUtil.nextUniqueCode();

	private static final String EXTRA_DOWNLOAD_TYPE = "com.amazon.mp3.amp.EXTRA_DOWNLOAD_TYPE";
	// the resource name is either album title, artist, or playlist name depending on the type of download
	private static final String EXTRA_DOWNLOAD_RESOURCE_NAME = "com.amazon.mp3.amp.EXTRA_DOWNLOAD_TITLE";
	
	public static Intent getStartIntent(Context context, Uri contentUri, int downloadType, String resourceName){
		
		// A "tracks" segment is appended without re-encoding. For example, an artist uri ending in
		// /artists/5 becomes /artists/5/tracks.
		Uri tracksUri = contentUri.buildUpon().appendEncodedPath("tracks").build();
		
		Intent intent = new Intent(context, ConfirmDownloadActivity.class);
		intent.putExtra(EXTRA_CONTENT_URI, contentUri);
		intent.putExtra(EXTRA_TRACKS_CONTENT_URI, tracksUri);
		intent.putExtra(EXTRA_DOWNLOAD_TYPE, downloadType);
		intent.putExtra(EXTRA_DOWNLOAD_RESOURCE_NAME, resourceName);

		return intent;
	}
	
	// a content uri that represents the download source
	private Uri mContentUri;
	
	// a "tracks" content uri for the collection to be downloaded
	private Uri mTracksUri;
	
	// the type of download that should occur
	private int mType;
	
	// the name of the object that represents the download where applicable
	private String mResourceName;


	// true if there are no tracks left to download
	private boolean mAlreadyDownloaded;

	/** Click listener for this modal dialog. */
	private final DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// RESULT_OK is set only on Yes. Every other way of closing keeps the
				// RESULT_CANCELED set in init.
				setResult(RESULT_OK);
				// The download request carries the collection uri, not the derived tracks uri.
				startService(DownloadServiceIntentTypes.createNewIntent(
                    DownloadServiceIntentTypes.ACTION_QUEUE_URI, mContentUri));
			}
			// Both buttons close the dialog the same way. Only the positive branch starts a
			// download.
			dialog.cancel();
		}
	};
	
	/**
	 * Detect if every track of the collection to be downloaded already has a local copy.
	 */
	private void detectAlreadyDownloaded(){
		ContentResolver cr = getContentResolver();
		// the query selects the ids (column _id) of tracks that have no local location.
		Cursor c = cr.query(mTracksUri,new String[]{"_id"}, "local_uri IS NULL", null,null);
	
		// No rows with a null local_uri means every track already has a local copy. An empty
		// collection also counts as already downloaded.
		if (DbUtil.getRowCount(c) == 0){
			mAlreadyDownloaded = true;
		} else {
			mAlreadyDownloaded = false;
		}
	}

	private void init(){
		// the content uri that refers to the collection of tracks to be downloaded
		mContentUri = getIntent().getParcelableExtra(EXTRA_CONTENT_URI);
		// the tracks content uri that refers to the collection of tracks to be downloaded
		mTracksUri = getIntent().getParcelableExtra(EXTRA_TRACKS_CONTENT_URI);
		// the download type is either album, artist, or playlist 
		mType = getIntent().getIntExtra(EXTRA_DOWNLOAD_TYPE, TYPE_ALBUM);
		// the friendly name for the resource to be downloaded
		mResourceName = getIntent().getStringExtra(EXTRA_DOWNLOAD_RESOURCE_NAME);
		
		// determine if all tracks the tracks in this collection have already been downloaded
		detectAlreadyDownloaded();
		
		// set the default result as canceled
		setResult(RESULT_CANCELED);
	}
	
	/* (non-Javadoc)
	 * @see com.amazon.mp3.activity.DialogActivity#createDialog()
	 */
	@Override
	protected Dialog createDialog() {
		// build the alert dialog base
		final AlertDialog.Builder builder = newAlertDialogBuilder();
		builder.setPositiveButton(getString(R.string.dmusic_button_yes), mOnClickListener);
		builder.setNegativeButton(getString(R.string.dmusic_button_no), mOnClickListener);

		int titleResourceId;
		int messageResourceId;
		
		// TODO: internationalize rather than using format string!
		switch(mType){ 
		case TYPE_ALBUM:
			titleResourceId = R.string.dmusic_download_album_dialog_title;
			if (mAlreadyDownloaded){
				messageResourceId = R.string.dmusic_download_album_dialog_already_downloaded_msg;
			} else {
				messageResourceId = R.string.dmusic_download_album_dialog_not_yet_downloaded_msg;
			}
			break;
		case TYPE_ARTIST:
			titleResourceId = R.string.dmusic_download_artist_dialog_title;
			if (mAlreadyDownloaded){
				messageResourceId = R.string.dmusic_download_artist_dialog_already_downloaded_msg;
			} else {
				messageResourceId = R.string.dmusic_download_artist_dialog_not_yet_downloaded_msg;
			}
			break;
		case TYPE_PLAYLIST:
			titleResourceId = R.string.dmusic_download_playlist_dialog_title;
			if (mAlreadyDownloaded){
				messageResourceId = R.string.dmusic_download_playlist_dialog_already_downloaded_msg;
			} else {
				messageResourceId = R.string.dmusic_download_playlist_dialog_not_yet_downloaded_msg;
			}
			break;
		default:
			// An unknown type fails when the dialog is built, not when the intent is read.
			throw new IllegalArgumentException("Invalid download type specified");
		}		
		
		builder.setTitle(titleResourceId);
		// The resource name fills the message's format argument, so a null name is shown as the
		// text "null".
		builder.setMessage(getString(messageResourceId, mResourceName));
		return builder.create();
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// createDialog reads the fields that init fills in, so init runs before super.onCreate.
		init();
		super.onCreate(savedInstanceState);
	}
}
