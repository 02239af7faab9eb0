package com.amazon.mp3.amp.activity.playlist;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.activity.ConfirmDownloadActivity;
import com.amazon.mp3.amp.activity.TrackListActivity;
import com.amazon.mp3.amp.provider.DefaultUriMatcher;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusMediaSource;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusPlaylistScratch;
import com.amazon.mp3.amp.service.sync.SyncService;
import com.amazon.mp3.util.ActivityUtil;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.view.ActionBar;
import com.amazon.mp3.view.ActionBarUtil;

import java.util.List;

/**
 * Track list for one playlist. The header shows the name and track count, an add/edit button for
 * UDO playlists, and a download button in the Cirrus header layout.
 */
public class PlaylistDetailActivity extends TrackListActivity {
	
    private boolean mIsCirrus;
	private boolean mIsSmart;
	protected TextView mHeaderButton;
	protected TextView mTrackCount;
	protected TextView mPlaylistName;
	protected View mDownloadButton;
	protected ActionBar mActionBar;
	private boolean mUdo;
	
	private void init() {
		final Uri playlistUri = getContentUri();
		
		// determine what kind of playlist this is 
		int match = DefaultUriMatcher.match(playlistUri);
		// mUdo starts from the URI match code; getSinglePlaylistUri also sets it to true whenever
		// the path type is "udo".
		mUdo = match == DefaultUriMatcher.UDO_PLAYLIST_TRACK_COLLECTION;
		mIsCirrus = CirrusMediaSource.match(playlistUri);
		mIsSmart = MediaProvider.isSmartPlaylist(playlistUri);
		
		// inflate the header with the appropriate layout
		final int headerId =  mIsCirrus ? R.layout.amp_cirrus_playlist_detail_header : R.layout.amp_playlist_detail_header;
		// Only the Cirrus header layout is expected to hold the download button; the null check
		// below covers the other layout.
		final View header = inflateHeader(headerId);
		
		mActionBar = (ActionBar) header.findViewById(R.id.ActionBar);
		ActionBarUtil.setupActionBar(mActionBar, getSourceId(), PlaylistDetailActivity.class);

		mHeaderButton = (TextView) header.findViewById(R.id.HeaderButton);
		mHeaderButton.setOnClickListener(mOnEditClickListener);
		mHeaderButton.setVisibility(mUdo ? View.VISIBLE : View.GONE); // hide header button for non-UDO playlists
		mTrackCount = (TextView) header.findViewById(R.id.TrackCount);
		mPlaylistName = (TextView) header.findViewById(R.id.PlaylistName);
		
		setupPersistentPlayer(R.id.ListActivityMainLayout);
		
		mDownloadButton = header.findViewById(R.id.CirrusDownloadButton);
		if (mDownloadButton != null) {
			// set up the download click listener on the download button
			mDownloadButton.setOnClickListener(mOnDownloadClickListener);
			// This is the initial visibility; updateHeaderButtons later also hides the button
			// while the playlist has no tracks.
			mDownloadButton.setVisibility(showDownloadButton() ? View.VISIBLE : View.GONE);
		}
		
		// handle the empty Smart Playlist case for Cirrus
		if (checkShowEmptySmartPlaylistActivity(false)) {
			return;
		}
		
	}

	/**
	 * Determines if the currently rendered playlist matches the id
	 * of the last added playlist for this source.  This is used to determine
	 * if the context menu item for a track should allow adding to the last playlist.
	 */
	private boolean thisIsLastSelectedPlaylist() {
		// The cursor is closed in the finally block even when returning from inside the try.
		Cursor cursor = null;
		try {
			cursor = AddToPlaylistPopupActivity.getLastSelectedPlaylistForSource(this, getSourceId());
			if ((cursor != null) && (cursor.getCount() > 0)) {
				cursor.moveToFirst();
				long lastSelected = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
				return (lastSelected == getPlaylistId());
			}
		} finally {
			DbUtil.closeCursor(cursor);
		}

		return false;
	}
	
	/**
	 * Update the UI header (name and track count)
	 */
	private void updateHeader() {
		// only update the header text once the UI is set up
		if (mTrackCount != null && mPlaylistName != null) {
			mTrackCount.setText(getTrackCountDisplayString());
			mPlaylistName.setText(getPlaylistName());
		}
		
		updateHeaderButtons(getCursor());
	}
	
	
	protected boolean checkShowEmptySmartPlaylistActivity() {
		return checkShowEmptySmartPlaylistActivity(true);
	}


	/**
	 * Replaces this activity with EmptySmartPlaylistActivity when a Cirrus smart playlist has no
	 * tracks. Skipped while sync runs because the list may still be filling; onSyncServiceStopped
	 * checks again. With animate true the transition animations are zeroed; init passes false.
	 * Returns true when this activity is finishing.
	 */
	protected boolean checkShowEmptySmartPlaylistActivity(boolean animate) {
		// only do this if this is a cirrus smart playlist, and the sync service isn't running
		if (mIsCirrus && mIsSmart && !SyncService.isRunning()) {
			Cursor cursor = getCursor();
			if ((cursor != null) && (cursor.getCount() == 0)) {
				finish();
				startActivity(EmptySmartPlaylistActivity.getStartIntent(this, getSourceId(), getContentUri()));
				if (animate) {
					ActivityUtil.overridePendingTransition(this, 0, 0);					
				}
				return true;
			}
		}
		
		return false;
		
	}
	
	protected long getPlaylistId() {
		return PlaylistUtil.getPlaylistId(getContentUri());
	}
	
	protected String getPlaylistName() {
		String name = null;
    	Cursor cursor = null;
    	try {
			// create the cursor to get the name for the playlist
			Uri playlistUri = getSinglePlaylistUri();
			cursor = getContentResolver().query(playlistUri, 
											 new String[] {"name"},
											 null, 
											 null, 
											 null);
			// The name is read only when exactly one row matches; otherwise null is returned.
			if ((cursor != null) && (cursor.getCount() == 1)) {
				cursor.moveToFirst();
				name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			}
    	} finally {
    		DbUtil.closeCursor(cursor);
    	}
    	
    	return name;
	}
	

	/**
	 * Expects at least five path segments: source at index 1, type ("smart" or "udo") at 3,
	 * numeric id at 4. Any other type throws IllegalArgumentException, and a non-numeric id throws
	 * NumberFormatException.
	 */
	protected Uri getSinglePlaylistUri() {
        List<String> segments = getContentUri().getPathSegments();
        String source = segments.get(1);
        String type = segments.get(3);
        long playlistId = Long.valueOf(segments.get(4));
        
    	Uri playlistUri = null;
  		if ("smart".equals(type)) {
			playlistUri = MediaProvider.SmartPlaylists.getContentUri(source, playlistId);
		} else if ("udo".equals(type)) {
			playlistUri = MediaProvider.UdoPlaylists.getContentUri(source, playlistId); 
        	mUdo = true;
		} else {
    		throw new IllegalArgumentException("Unknown playlist type!");
    	}
  		
  		return playlistUri;
	}
	
	@Override
	protected String getSortOrder() {
		// defaults to order by whatever the provider specifies
		return null;
	}

	protected String getTrackCountDisplayString() {
		int trackCount;
		trackCount = 0;
		Cursor cursor = getCursor();
		if (cursor != null) {
		    trackCount = cursor.getCount();
		}
		// The plural form is picked from the count and the count is then formatted into it, so 1
		// track and 12 tracks get different wording. A null cursor counts as 0.
		String numberOfSongsText = getResources().getQuantityText(R.plurals.dmusic_library_songs_count, trackCount).toString();
		return String.format(numberOfSongsText, trackCount);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	@Override
	protected void onCreateListViewContextMenu(final ContextMenu menu, final View v, final AdapterView.AdapterContextMenuInfo menuInfo) {
        super.onCreateListViewContextMenu(menu, v, menuInfo);
        
        // if this playlist is the last selected playlist by the user for this source
        // then remove the context menu item to add to last playlist
        if (thisIsLastSelectedPlaylist()) {
        	menu.removeItem(R.id.MenuTrackContextAddToLastPlaylist);
        }
	}
	
	@Override
	protected void onCursorChanged(Cursor newCursor, Cursor previousCursor) {
		// Stop listening to the old cursor so its changes no longer refresh this header.
		if (previousCursor != null) {
			previousCursor.unregisterContentObserver(mCursorChangedObserver);
			previousCursor.unregisterDataSetObserver(mCursorDatasetObserver);
		}
    	if (newCursor != null) {
        	// we want to know if this smart playlist has finished populating or not 
    		if (checkShowEmptySmartPlaylistActivity()) {
    			return;
    		}
        	
    		newCursor.registerContentObserver(mCursorChangedObserver);
    		newCursor.registerDataSetObserver(mCursorDatasetObserver);
    	}
    	
		updateHeader();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateHeader();
	}
	
	@Override
	protected void onSyncServiceStopped() {
		super.onSyncServiceStopped();
		
		// check if we can show an empty smart playlist
		checkShowEmptySmartPlaylistActivity();
	}
	
	protected boolean showDownloadButton() {
		// by default, always show download button for playlists - this can be changed in children if need be
		return true;
	}
	
	/**
	 * A null cursor counts as empty. The label follows mOnEditClickListener: "add" when empty,
	 * "edit" otherwise.
	 */
	protected void updateHeaderButtons(Cursor cursor) {
		
		// if there are no tracks in the playlist (includes waiting to be populated)
        final boolean noTracks = (cursor == null) || (cursor.getCount() == 0);
        
		// update the download button
        if (mDownloadButton != null) {
			if (!showDownloadButton()) {
				mDownloadButton.setVisibility(View.GONE);
			} else {
				mDownloadButton.setVisibility(noTracks ? View.GONE : View.VISIBLE);
			}
        }
        
        // update the header button
        if (mHeaderButton != null) {
        	mHeaderButton.setText(noTracks ? R.string.dmusic_library_udo_playlists_add : R.string.dmusic_library_udo_playlists_edit);
        }
		 
	}
	
	//
	// OnClickListeners
	//
	
	// downloads the cirrus playlist and all of the tracks in it
	private View.OnClickListener mOnDownloadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// get the playlist uri from the list being shown to the user
			final Uri playlistUri = getSinglePlaylistUri();
			// ask the user to confirm the download
			startActivity(ConfirmDownloadActivity.getStartIntent(PlaylistDetailActivity.this, playlistUri, ConfirmDownloadActivity.TYPE_PLAYLIST, PlaylistDetailActivity.this.getPlaylistName()));
		}
	};
	
	// handles edit button
	private View.OnClickListener mOnEditClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			// Cirrus edits work on scratch data, so it is created before either the add or the
			// edit screen opens.
			if (mIsCirrus) {
				// create the scratch data for this playlist
				CirrusPlaylistScratch.create(PlaylistDetailActivity.this, PlaylistDetailActivity.this.getPlaylistId());
			}
							
			if (PlaylistDetailActivity.this.getCursor() == null || PlaylistDetailActivity.this.getCursor().getCount() == 0) {
				final Intent intent = AddToPlaylistActivity.getStartIntent(PlaylistDetailActivity.this, PlaylistDetailActivity.this.getContentUri());
				PlaylistDetailActivity.this.startActivity(intent);
			} else {
				final Intent intent = EditPlaylistActivity.getStartIntent(PlaylistDetailActivity.this, PlaylistDetailActivity.this.getContentUri());
				PlaylistDetailActivity.this.startActivity(intent);
			}
		}
	};

	// updates the playlist name and track count when the query updates
	private ContentObserver mCursorChangedObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            updateHeader();
        }
    };
    
    // updates the playlist name and track count when the query updates
    private DataSetObserver mCursorDatasetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			updateHeader();
		}
	};
	
}
