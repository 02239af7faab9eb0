/*
 * Shows a list of tracks read from the activity's content URI and turns taps and long-presses into
 * playback, queueing, playlist, download, delete and navigation actions. When the adapter shows a
 * shuffle-and-play row at list position 0, every list position is one greater than its cursor row,
 * so each handler subtracts one before reading the cursor. A tap passes the cursor row to
 * NowPlaying and opens the now-playing screen. For cloud content, a streaming network dialog may
 * be shown first, and the saved row is used again in onActivityResult. A delete request stores its
 * arguments in mDialogBundles under the dialog id, and onCreateDialog uses them once to build the
 * confirmation.
 */
package com.amazon.mp3.amp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.TabActivity;
import com.amazon.mp3.amp.activity.playlist.AddToPlaylistPopupActivity;
import com.amazon.mp3.amp.activity.util.EmptyFilterAdapter;
import com.amazon.mp3.amp.activity.util.ShopLinkUtil;
import com.amazon.mp3.amp.cache.albumart.AsyncAlbumArtCache;
import com.amazon.mp3.amp.cache.albumart.SingleSourceAlbumArtCache;
import com.amazon.mp3.amp.db.MultiWindowedCursor;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusMediaSource;
import com.amazon.mp3.amp.provider.source.local.DeleteUtil;
import com.amazon.mp3.amp.provider.source.local.LocalMediaSource;
import com.amazon.mp3.amp.provider.source.nowplaying.NowPlaying;
import com.amazon.mp3.amp.service.player.IPlaybackService;
import com.amazon.mp3.service.download.DownloadServiceIntentTypes;
import com.amazon.mp3.service.metrics.MetricsLogger;
import com.amazon.mp3.store.activity.StoreActivityFactory;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.view.PersistentPlayerWrapper;

import java.util.HashMap;

/**
 * This class displays the list of tracks
 */
public class TrackListActivity extends AlbumArtListActivity {

    /**
     * Threshold used by initCursor: fast scroll is turned on only when the cursor has more than 50
     * rows, so a 50-row list has it off and a 51-row list has it on.
     */
    private static final int FASTSCROLL_COUNT = 50;

    /**
     * Intent extra holding an int of bit flags, read once in init; when the extra is absent it is
     * 0 and no menu item is hidden.
     */
    public static final String EXTRA_CONTEXT_MENU_FLAGS = "com.amazon.mp3.amp.EXTRA_CONTEXT_MENU_FLAGS";

    /**
     * The flags are separate bits and can be OR'd together; a value of 0x0003 hides both the album
     * and the artist detail items.
     */
    public static final int FLAG_CONTEXT_MENU_HIDE_ALBUM_DETAIL = 0x0001;
    public static final int FLAG_CONTEXT_MENU_HIDE_ARTIST_DETAIL = 0x0002;

    /**
     * Keys inside the bundle that onContextItemSelected builds and buildConfirmDeleteTrackDialog
     * reads.
     */
    private static final String EXTRA_TRACK_TITLE = "com.amazon.mp3.amp.EXTRA_TRACK_TITLE";
    private static final String EXTRA_TRACK_URI = "com.amazon.mp3.amp.EXTRA_TRACK_URI";

    /**
     * Serves as the key into mDialogBundles and as the id given to showDialog, removeDialog and
     * onCreateDialog.
     */
    private static final int CONFIRM_DELETE_TRACK_ID = 0;

    private static final String LOGTAG = "TrackListActivity";

    /**
     * Request code that onActivityResult matches to resume a tap that waited on the streaming
     * dialog.
     */
    private static final int SHOW_STREAMING_NETWORK_DIALOG_REQUEST = 1;

    private TrackListAdapter mAdapter;
    /**
     * Shared by the click, context-menu and detail code, which all reposition it; it is set to
     * null in onDestroy, and onResume rebuilds it whenever it is null.
     */
    private Cursor mCursor;
    /**
     * Set once in init from the content URI; it decides whether the luid column is read as a
     * string or a long, and whether the menu keeps Delete or Download.
     */
    private boolean mIsCirrus;

    private SingleSourceAlbumArtCache mArtCache;

    /**
     * Carries dialog arguments from onContextItemSelected to onCreateDialog, keyed by dialog id;
     * onCreateDialog removes each entry when it reads it.
     */
    private HashMap<Integer, Bundle> mDialogBundles;

    private int mContextMenuFlags;

    // keeps track of the position tapped in the listview so playback can start
    // at the correct track once the streaming network dialog returns.
    private int mListViewClickPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Also retries cursor creation when createCursor returned null during init.
        if (mCursor == null) {
            initCursor();
        }
    }

    /**
     * Initializes the activity.
     */
    private void init() {
        mDialogBundles = new HashMap<Integer, Bundle>();

        // The launching intent must carry extras; getExtras returns null when there are none, and
        // the next line would then throw.
        Bundle extras = getIntent().getExtras();
        mContextMenuFlags = extras.getInt(EXTRA_CONTEXT_MENU_FLAGS, 0);

        // The adapter is created before initCursor runs, so it exists when the cursor is handed
        // over.
        mAdapter = createTrackListAdapter();
        initCursor();

        getListView().setFastScrollEnabled(true);
        getListView().setItemsCanFocus(true);
        getListView().setOnCreateContextMenuListener(mOnCreateContextMenuListener);

        Uri contentUri = getContentUri();
        mIsCirrus = CirrusMediaSource.match(contentUri);
    }

    private void initCursor() {
        // The projection and sort order come from overridable methods, so subclasses can change
        // the columns or the ordering.
        mCursor = createCursor(this, getContentUri(), getProjection(), getSortOrder());
        if (mCursor != null) {
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no
            // album_art_id column; otherwise the cursor is wrapped in a MultiWindowedCursor.
            if (mCursor.getColumnIndexOrThrow("album_art_id") != Integer.MAX_VALUE) {
                mCursor = new MultiWindowedCursor(mCursor);
            }
        }
        // Runs even when createCursor returned null, so the list is given a null cursor in that
        // case.
        changeCursor(mCursor);
        // Only enable fast scrolling for long lists.
        getListView().setFastScrollEnabled(mCursor!=null && mCursor.getCount() > FASTSCROLL_COUNT);
    }

    /**
     * @return true if playback is in shuffle mode.
     */
    private boolean isShuffleEnabled() {
        // Returns false when there is no player wrapper, when the wrapper has no playback service,
        // or when the remote call fails; only a reachable service can report true.
        try {
            PersistentPlayerWrapper playerWrapper = getPersistentPlayerWrapper();
            if (null == playerWrapper) {
                return false;
            } else {
                IPlaybackService playbackService = playerWrapper.getPlaybackService();
                if (null == playbackService) {
                    return false;
                }

                return playbackService.isShuffleEnabled();
            }
        } catch (RemoteException e) {
            Log.warning(LOGTAG, "RemoteException while getting shuffle state");
            return false;
        }
    }

    /**
     * Sets playback in shuffle mode. To be called when the shuffle-and-play button is tapped.
     */
    private void setShuffleEnabledFromShuffleAndPlay() {
        // Does nothing when the wrapper or its service is missing, and a RemoteException is only
        // logged.
        try {
            PersistentPlayerWrapper playerWrapper = getPersistentPlayerWrapper();
            // Both the wrapper and the playback service returned by it are null-checked here.
            if (null != playerWrapper) {
                IPlaybackService playbackService = playerWrapper.getPlaybackService();
                if (null != playbackService) {
                    playbackService.setShuffleEnabled(true);
                }
            }
        } catch (RemoteException e) {
            Log.warning(LOGTAG, "RemoteException while getting shuffle state");
        }
    }

    private void startPlayback(int startPosition) {
        // startPosition is already a cursor row. A tap at list position 3 with the shuffle row
        // shown arrives here as 2, and a row of 0 while the shuffle row is visible forces shuffle.
        boolean shuffleAndPlayVisible = (0 == startPosition) && mAdapter.isShuffleAndPlayVisible();
        boolean shuffle = isShuffleEnabled() || shuffleAndPlayVisible;
        Uri contentUri = getContentUri();
        // With more than 2000 adapter entries, the shuffled queue is seeded from the URI of the
        // starting track; otherwise NowPlaying receives the position, the sort order and the
        // shuffle flag.
        if (shuffle && mAdapter.getCount() > 2000) {
            NowPlaying.getInstance(this).setShuffled(contentUri, getTrackContentUri(startPosition));
        }
        else {
            NowPlaying.getInstance(this).set(contentUri, startPosition, getSortOrder(), shuffle);
        }

        // The now-playing screen is opened after either branch has filled the queue.
        startActivity(LibraryActivityFactory.getIntentForContentUri(this, MediaProvider.NowPlaying.CONTENT_URI));
    }

    /**
     * Builds the dialog asking the user to confirm deleting a track from the device.
     *
     * @param args bundle holding the track uri and title
     * @return the dialog
     */
    private Dialog buildConfirmDeleteTrackDialog(Bundle args) {
        final Uri uri = args.getParcelable(EXTRA_TRACK_URI);
        final String title = args.getString(EXTRA_TRACK_TITLE);
        // Only the URI is required; a missing title is still passed into the message format.
        if (null == uri) {
            throw new IllegalArgumentException("invalid track uri!");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setPositiveButton(R.string.dmusic_button_yes,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Deletion happens only on the Yes button; No has a null listener, so it just
                    // dismisses the dialog.
                    DeleteUtil.deleteTracksFromDevice(TrackListActivity.this, uri);
                }
            });

        builder.setNegativeButton(R.string.dmusic_button_no, null);
        builder.setTitle(R.string.dmusic_track_confirm_delete_title);
        builder.setMessage(this.getString(R.string.dmusic_track_confirm_delete_msg, title));

        return builder.create();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Removing the entry means each stored bundle builds one dialog; a later call for the same
        // id without a fresh bundle falls through to super.
        Bundle extras = mDialogBundles.remove(id);
        if (null != extras && id == CONFIRM_DELETE_TRACK_ID) {
            return buildConfirmDeleteTrackDialog(extras);
        } else {
            return super.onCreateDialog(id);
        }
    }

    protected TrackListAdapter createTrackListAdapter() {
        return new TrackListAdapter(this, getContentUri(), mArtCache);
    }

    @Override
    protected CursorAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected AsyncAlbumArtCache getAlbumArtCache() {
        if (mArtCache == null) {
            // Created lazily on the first call and reused afterwards, keyed by this activity's
            // source id and album art size.
            mArtCache = SingleSourceAlbumArtCache.getInstance(this, getSourceId(), getAlbumArtSize());
        }

        return mArtCache;
    }

    @Override
    protected Cursor getCursor() {
        return mCursor;
    }

    @Override
    protected CursorAdapter getEmptyFilterListAdapter() {
        return new EmptyFilterAdapter(this, getCurrentFilter(), R.string.dmusic_library_empty_filter_no_tracks_found);
    }

    protected String[] getProjection() {
        return TrackListAdapter.DEFAULT_PROJECTION;
    }

    protected String getSortOrder() {
        // Local tracks are sorted differently than cirrus tracks.
        if (LocalMediaSource.match(getContentUri())) {
            // Local content URIs take the local track sort order, and every other URI takes the
            // cloud one.
            return LocalMediaSource.getTrackSortOrder();
        } else {
            return CirrusMediaSource.getTrackSortOrder();
        }
    }

    @Override
    protected void onContentUriChanged() {
        // Rebuilds the cursor for the new URI; mIsCirrus keeps the value computed in init.
        initCursor();
    }

    /**
     * Moves the shared cursor to the given row and builds a track URI from its luid column. Cloud
     * rows read luid as a string and local rows read it as a long, so the same row number gives a
     * different URI type per source. Throws when there is no cursor.
     */
    private Uri getTrackContentUri(final int position) {
        Uri uri;
        if (null != mCursor) {
            mCursor.moveToPosition(position);
            if (mIsCirrus) {
                uri = MediaProvider.Tracks.getContentUri(getSourceId(),
                        mCursor.getString(mCursor.getColumnIndexOrThrow("luid")));
            } else {
                uri = MediaProvider.Tracks.getContentUri(getSourceId(),
                        mCursor.getLong(mCursor.getColumnIndexOrThrow("luid")));
            }
        } else {
            throw new UnsupportedOperationException("mCursor is null!");
        }

        return uri;
    }

    // Create a right-click context menu on long-press
    private View.OnCreateContextMenuListener mOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        // The cast assumes the list view supplies AdapterContextMenuInfo for its items.
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            onCreateListViewContextMenu(menu,
                    v,
                    (AdapterView.AdapterContextMenuInfo)menuInfo);
        }
    };

    protected void onCreateListViewContextMenu(ContextMenu menu, View v, AdapterView.AdapterContextMenuInfo menuInfo) {
        // menuInfo.position is a list position, so it includes the shuffle row when that row is
        // shown.
        int selectedPosition = menuInfo.position;

        // adjust for the shuffle play button
        if (mAdapter.isShuffleAndPlayVisible()) {
            // Long-pressing the shuffle row yields no menu; any other row is shifted down to its
            // cursor row.
            if (selectedPosition == 0) {
                return;     // no context menu for shuffle and play button.
            }
            selectedPosition -= 1;
        }

        Cursor c = getCursor();
        // Repositions the same cursor that playback and the detail intents use, so any code
        // reading it afterwards must move it again.
        c.moveToPosition(selectedPosition);
        String title = getCursor().getString(c.getColumnIndexOrThrow("title"));
        // The artist is read with getColumnIndex, so the column is not required the way title is.
        String artist = getCursor().getString(c.getColumnIndex("artist"));

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.library_track_context, menu);
        menu.setHeaderTitle(title);

        // If the "Search artist in store" intent cannot be resolved, remove it from the menu
        if (ShopLinkUtil.getArtistSearchIntent(this, artist) == null) {
            menu.removeItem(R.id.MenuTrackSearchArtistInStore);
        }

        // Cloud tracks can be downloaded but not deleted here, and local tracks the reverse, so at
        // most one of the two items remains.
        if (mIsCirrus) {
            menu.removeItem(R.id.MenuTrackContextDelete);
        } else {
            menu.removeItem(R.id.MenuTrackContextDownload);
        }

        // Hide the album / artist detail items when the context menu flags ask for it.
        if ((FLAG_CONTEXT_MENU_HIDE_ALBUM_DETAIL & mContextMenuFlags) != 0) {
            menu.removeItem(R.id.MenuTrackShowAlbumDetail);
        }
        if ((FLAG_CONTEXT_MENU_HIDE_ARTIST_DETAIL & mContextMenuFlags) != 0) {
            menu.removeItem(R.id.MenuTrackShowArtistDetail);
        }

        // The add-to-last-playlist item is adjusted for this source id through
        // AddToPlaylistPopupActivity.
        AddToPlaylistPopupActivity.setupAddToLastPlaylistContextMenuItem(
                this,
                getSourceId(),
                menu,
                R.id.MenuTrackContextAddToLastPlaylist,
                R.string.dmusic_track_context_add_to_last_playlist);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Playback resumes only when the streaming dialog returns RESULT_OK; a cancel or any other
        // result goes to super and plays nothing.
        if (requestCode == SHOW_STREAMING_NETWORK_DIALOG_REQUEST && resultCode == Activity.RESULT_OK) {
            startPlayback(mListViewClickPosition);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onItemClick(ListView l, View v, int position, long id) {
        // The list position is stored already shifted for the shuffle row, and
        // onActivityResult passes it on unchanged.
        mListViewClickPosition = mAdapter.isShuffleAndPlayVisible() ? position - 1 : position;

        // True only when the shuffle row itself was tapped; that turns shuffle on in the playback
        // service before playback starts.
        boolean shuffleAndPlayVisible = (0 == position) && mAdapter.isShuffleAndPlayVisible();
        if (shuffleAndPlayVisible) {
            setShuffleEnabledFromShuffleAndPlay();
        }

        // ignore the shuffle button
        if (mAdapter.isShuffleAndPlayVisible()) {
            // After this step, position is a cursor row, and a tap on the shuffle row becomes -1.
            position--;
        }

        // If this is a streaming track and streaming has not been enabled on the device yet, warn the user that this action requires streaming.
        if (CirrusMediaSource.match(getContentUri()) && SettingsUtility.getShowStreamingNetworkDialog(this)) {
            Intent i = StreamingNetworkDialogActivity.getStartIntent(this);
            // Playback is postponed until onActivityResult, which uses the position saved in
            // mListViewClickPosition.
            startActivityForResult(i, SHOW_STREAMING_NETWORK_DIALOG_REQUEST);
        } else {
            startPlayback(position);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The row's view holder supplies the displayed title and artist text that two of the
        // actions use.
        TrackListAdapter.RowViewHolder holder = (TrackListAdapter.RowViewHolder)info.targetView.getTag();

        int selectedPosition = info.position;
        if (mAdapter.isShuffleAndPlayVisible()) {
            selectedPosition -= 1;
        }
        switch (item.getItemId()) {
            case R.id.MenuTrackContextDelete:
                Bundle extras = new Bundle();
                // The title is read for the same cursor row whose URI goes into the bundle, so the
                // message names the track being deleted.
                String title = DbUtil.stringForColumnInRow(mCursor, "title", selectedPosition);
                extras.putParcelable(EXTRA_TRACK_URI, getTrackContentUri(selectedPosition));
                extras.putString(EXTRA_TRACK_TITLE, title);

                mDialogBundles.put(CONFIRM_DELETE_TRACK_ID, extras);
                // showDialog reuses a dialog created earlier under the same id, so it is removed
                // first to make onCreateDialog build a new one from this bundle.
                removeDialog(CONFIRM_DELETE_TRACK_ID);
                showDialog(CONFIRM_DELETE_TRACK_ID);
                break;
            case R.id.MenuTrackContextEnqueue:
                // Inserts the single track into the now-playing queue without opening the player.
                NowPlaying.getInstance(this).insert(getTrackContentUri(selectedPosition));
                break;
            case R.id.MenuTrackContextAddToPlaylist:
                startActivity(AddToPlaylistPopupActivity.getStartIntent(this, getTrackContentUri(selectedPosition)));
                break;
            case R.id.MenuTrackContextAddToLastPlaylist:
                startActivity(AddToPlaylistPopupActivity.getStartIntent(
                        this,
                        getTrackContentUri(selectedPosition),
                        null,
                        true,
                        holder.mTitle.getText().toString()));
                break;
            case R.id.MenuTrackContextDownload:
                // Queues a download of this one track URI through the download service.
                startService(DownloadServiceIntentTypes.createNewIntent(DownloadServiceIntentTypes.ACTION_QUEUE_URI,
                        getTrackContentUri(selectedPosition)));
                break;
            case R.id.MenuTrackShowAlbumDetail:
                startActivity(getAlbumDetailIntent(selectedPosition));
                break;
            case R.id.MenuTrackShowArtistDetail:
                startActivity(getArtistDetailIntent(selectedPosition));
                break;
            case R.id.MenuTrackSearchArtistInStore:
                // Searches the store for the artist text shown in the row, asking for page 1 of
                // the field-author search, and logs an artist store-link click.
                Intent artistIntent = StoreActivityFactory.intentForSearchString(this, holder.mArtist.getText().toString(), 
                                                                                 1, "field-author");
                startActivity(artistIntent);
                MetricsLogger.clickedOnStoreLink(MetricsLogger.StoreLinkType.Artist);
                break;
        }
        // Returns true for every item id, including ids no case matches, so the selection is
        // treated as handled.
        return true;
    }

    private Intent getAlbumDetailIntent(int selectedPosition) {
        Cursor cursor = mCursor;
        cursor.moveToPosition(selectedPosition);

        // Moves the shared cursor to the row and builds the album URI from its album_id in this
        // activity's source.
        long albumId = cursor.getLong(cursor.getColumnIndexOrThrow("album_id"));
        Uri contentUri = MediaProvider.Albums.getContentUri(getSourceId(), albumId);

        return LibraryActivityFactory.getIntentForContentUri(this, contentUri);
    }

    private Intent getArtistDetailIntent(int selectedPosition) {
        Cursor cursor = mCursor;
        cursor.moveToPosition(selectedPosition);

        // Uses the album artist columns, not the track's artist, for both the URI and the name
        // extra.
        long artistId = cursor.getLong(cursor.getColumnIndexOrThrow("album_artist_id"));
        Uri contentUri = MediaProvider.Artists.getContentUri(getSourceId(), artistId);
        String artistName = cursor.getString(cursor.getColumnIndexOrThrow("album_artist"));

        Intent intent = LibraryActivityFactory.getIntentForContentUri(this, contentUri);
        intent.putExtra("com.amazon.mp3.amp.activity.EXTRA_ARTIST_NAME", artistName);
        intent.putExtra("com.amazon.mp3.amp.activity.EXTRA_CONTENT_URI", contentUri);

        return intent;
    }

    private PersistentPlayerWrapper getPersistentPlayerWrapper() {
        // Attempt to get the PersistentPlayerWrapper directly from this activity
        PersistentPlayerWrapper playerWrapper = mPersistentPlayerWrapper;

        // Otherwise fall back to the parent activity's PersistentPlayerWrapper.
        if (playerWrapper == null) {
            // When this activity has no wrapper, the parent is cast to TabActivity and must be
            // one; with no parent the method returns null.
            TabActivity libraryParent = (TabActivity) getParent();
            if (libraryParent != null) {
                playerWrapper = libraryParent.getPersistentPlayerWrapper();
            }
        }

        return playerWrapper;
    }

    @Override
    public void onDestroy() {
        // The art cache reference is cleared before super.onDestroy, and the cursor reference only
        // after super.onDestroy has run.
        mArtCache = null;
        super.onDestroy();

        mCursor = null;
    }

}
