/*
 * Shows the now-playing queue as a list with one row per track, highlights the active track and
 * keeps it in view. A bound playback service supplies the track position, track count and cover
 * art for the header counter and the switcher image. A PlaybackStateMonitor observer drives
 * refreshes when the playback state, the shuffle mode or the queue contents change.
 * setPlaybackState finds the active row and posts a self-repeating scroll task. Scrolling or D-pad
 * arrows suspend that task for 30 s through a second handler. The cursor is rebuilt from the plain
 * or shuffle content URI whenever shuffle changes, and the context menu maps a row to its track,
 * album and artist URIs.
 */
package com.amazon.mp3.amp.activity.nowplaying;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.util.MainMenu;
import com.amazon.mp3.activity.util.SingleInstanceMonitor;
import com.amazon.mp3.amp.activity.AlbumArtListActivity;
import com.amazon.mp3.amp.activity.LibraryActivityFactory;
import com.amazon.mp3.amp.activity.LibraryHomeActivity;
import com.amazon.mp3.amp.cache.albumart.AsyncAlbumArtCache;
import com.amazon.mp3.amp.cache.albumart.MultiSourceAlbumArtCache;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.nowplaying.NowPlaying;
import com.amazon.mp3.amp.service.player.IPlaybackService;
import com.amazon.mp3.amp.service.player.PlaybackService;
import com.amazon.mp3.amp.service.player.PlaybackServiceUtil;
import com.amazon.mp3.service.download.DownloadServiceIntentTypes;
import com.amazon.mp3.service.metrics.MetricsLogger;
import com.amazon.mp3.store.activity.StoreActivityFactory;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.view.ActionBar;
import com.amazon.mp3.view.ActionBarUtil;
import com.amazon.mp3.view.PersistentPlayer;
import com.amazon.mp3.view.PersistentPlayerWrapper;

/**
 * Supplies the adapter, album-art cache, layout and content URI through the overridden getters
 * further down. On top of those it adds playback tracking, auto-scroll, a per-track context menu
 * and a flip animation to the other now-playing view.
 */
public class NowPlayingListActivity extends AlbumArtListActivity {
    private static final String LOGTAG = "NowPlayingListActivity";

    /**
     * Interval between repeated scroll-to-active-track passes once auto-scroll has started.
     */
    private static final int AUTO_SCROLL_DELAY_MS = 750;
    /**
     * Wait before the first scroll pass after setPlaybackState finds the active row off screen.
     */
    private static final int INITIAL_AUTO_SCROLL_DELAY_MS = 250;
    /**
     * 30 * 1000 = 30000 ms without scrolling or D-pad input before auto-scroll turns back on.
     */
    private static final long LIST_SCROLL_IDLE_DELAY = 30 * 1000;

    /**
     * Columns read from the now-playing cursor. The adapter resolves _id, source, album_id,
     * album_art_id, title and artist by name, and the position helpers use source, luid, album_id
     * and title. Dropping one of these makes getColumnIndexOrThrow throw.
     */
    private static final String[] PROJECTION = {
        "_id",
        "luid",
        "source",
        "album_id",
        "album_art_id",
        "title",
        "artist"
    };

    /**
     * Created in init and returned by getAdapter, so it is null before init runs.
     */
    private CursorAdapter mAdapter;
    /**
     * Current now-playing cursor, replaced by resetCursor on each shuffle or content URI change.
     * The position helpers move it to the requested row, so its position cannot be relied on
     * between calls.
     */
    private Cursor mCursor;

    // Observes changes to the state of the music player.
    private PlaybackStateMonitor mPlaybackMonitor;
    /**
     * Receives this activity's onCreate, onStart and onDestroy calls.
     */
    private SingleInstanceMonitor mInstanceMonitor;

    /**
     * Lazily created by getAlbumArtCache. bindView and updateSwitcherImage read this field
     * directly, so they rely on that getter having already run.
     */
    private MultiSourceAlbumArtCache mArtCache;

    private ViewGroup mViewRoot; // needed by the rotate animation.
    private ImageView mSwitcher;
    private TextView mTrackCount;
    /**
     * Row the scroll runnable selects; setPlaybackState keeps it between 0 and the row count minus
     * one.
     */
    private int mAutoScrollPosition;

    /**
     * Automatically scroll the list to show the active track.
     */
    private boolean mAutoScrollEnabled = true;

    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or onDestroy;
     * updateMetaData and updateSwitcherImage return early while it is null.
     */
    private IPlaybackService mPlaybackService;
    
    /**
     * Selects both the cursor URI in getContentUri and which NowPlaying index lookup
     * setPlaybackState uses. Within this class it changes only through setShuffleEnabled.
     */
    protected boolean mShuffleEnabled;

    /**
     * Any message delivered here re-enables auto-scroll. stopAutoScrolling clears earlier messages
     * before posting a new one with a 30 s delay, so the timer restarts from the latest
     * interaction.
     */
    private Handler mLastTouchedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.debug(LOGTAG, "Switching back to auto-scrolled list");
            mAutoScrollEnabled = true;
        }
    };

    /**
     * Binding starts in init, and the service field stays null until this callback fires. The
     * refresh and preferences update that onResume already attempted are therefore repeated here
     * with a live service.
     */
    private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in the AIDL proxy; calls on it can throw RemoteException, which the
            // update methods catch.
            mPlaybackService = IPlaybackService.Stub.asInterface(service);

            updateAll();
            NowPlayingUtil.updateNowPlayingPrefs(NowPlayingListActivity.this, R.string.setting_value_now_playing_list, mPlaybackService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.warning(LOGTAG, "disconnected from PlayerService");
            // Clearing the field makes the update methods return early instead of calling the lost
            // service.
            mPlaybackService = null;
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy. The clear action calls NowPlayingUtil
     * with false, whereas the Clear menu item and removal of the last row pass true.
     */
    private BroadcastReceiver mFinishBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.amazon.mp3.amp.activity.nowplaying.clear_and_finish".equals(action)) {
                NowPlayingUtil.clearAndFinishNowPlaying(NowPlayingListActivity.this, false);
            } else if ("com.amazon.mp3.amp.activity.nowplaying.finish".equals(action)) {
                finish();
            }
        }
    };

    /**
     * Self-repeating task: each run selects the active row and reposts itself after 750 ms. The
     * chain stops once the activity is paused, auto-scroll is off or there is no list, or when
     * stopAutoScrolling removes it.
     */
    private Runnable mScrollToPlaybackIndex = new Runnable() {
        @Override
        public void run() {
            ListView list = getListView();

            if (!isPaused() && mAutoScrollEnabled && (list != null)) {
                list.setSelection(mAutoScrollPosition);
                mHandler.postDelayed(this, AUTO_SCROLL_DELAY_MS);
            }
        }
    };

    /**
     * Registered with the PlaybackStateMonitor built in onCreate and unregistered in onDestroy.
     */
    private PlaybackStateMonitor.Observer mPlaybackObserver = new PlaybackStateMonitor.Observer() {
        public void onPlaybackStateChanged() {
            // get playback state asap to update interface
            updateAll();

            // Rebinds rows so the highlight follows the new state and may schedule a scroll to the
            // newly active track.
            setPlaybackState();
        };

        public void onSeekComplete() {
        }

        public void onNowPlayingMutated(int eventData) {
            Log.debug(LOGTAG, "NowPlaying list has mutated");

            // Only a mutation that sets the list turns auto scroll back on. Other mutations keep
            // the user's manual position.
            if ((eventData & NowPlaying.FLAG_LIST_SET) != 0) {
                // if active track changed, re-enable auto scrolling to ensure
                // it is displayed
                mAutoScrollEnabled = true;
            }

            // Requery reloads the rows, so the adapter sees added, removed or reordered tracks
            // before it is told the data changed.
            if (mCursor != null) {
                mCursor.requery();
            }

            updateAll();
            mAdapter.notifyDataSetChanged();
        };
        
        @Override
        public void onShuffleStateChanged(boolean isEnabled) {
            // A shuffle toggle reorders the list, so auto-scroll is forced back on even if the
            // user had scrolled away.
            mAutoScrollEnabled = true;
            setPlaybackState();
            // Swaps the cursor only when the new state differs from mShuffleEnabled.
            setShuffleEnabled(isEnabled);
        };
    };

    /**
     * Turns the view root from 0 to -90 degrees and passes DisplayOtherNowPlayingActivity to the
     * animation as its follow-up. rotateViewIfRequired performs the matching 90-to-0 turn when
     * this activity starts with the rotated-position extra.
     */
    private OnClickListener mSwitchOnClickListener = new OnClickListener() {
       @Override
       public void onClick(View v) {
         NowPlayingUtil.applyRotation(NowPlayingListActivity.this, mViewRoot,
                0, -90, true,
                new DisplayOtherNowPlayingActivity(NowPlayingListActivity.this,
                    mViewRoot));

          // disable so it can't be clicked twice
          v.setEnabled(false);
       }
    };

    private OnCreateContextMenuListener mOnCreateContextMenuListener =
            new OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenuInfo menuInfo) {

            // The listener is set on the list, so menuInfo carries the adapter position of the row
            // the menu was opened for.
            AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

            // The title read from the current cursor becomes the menu header.
            String trackTitle = getStringFromCursor(info.position,
                    "title");

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.library_now_playing_context, menu);
            menu.setHeaderTitle(trackTitle);

            // only cirrus tracks can be downloaded.
            String source = MediaProvider.getSource(getTrackContentUri(
                    info.position));

            if (!"cirrus".equals(source)) {
                menu.removeItem(R.id.MenuNowPlayingContextDownload);
            }
        }
    };

    /**
     * Any D-pad arrow counts as manual navigation and suspends auto-scroll. Returning false leaves
     * the key unconsumed, so the list still moves its selection.
     */
    private OnKeyListener mOnListViewKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_UP:
                    stopAutoScrolling();
                    break;
            }
            return false;
        }
    };

    // Complex methods

    /**
     * Get MediaProvider content URI for the album containing the item at the given
     * position.
     *
     * @param position The zero-based index of the item of interest.
     */
    private Uri getAlbumContentUri(int position) {
        // Moves the shared cursor to the row; the album URI is built from that row's source and
        // album_id.
        Cursor cursor = mCursor;
        cursor.moveToPosition(position);
        return MediaProvider.Albums.getContentUri(
                cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                "source")),
                cursor.getLong(
                        cursor.getColumnIndexOrThrow(
                                "album_id")));
    }

    /**
     * Get intent to launch the album detail for the album containing the item
     * at the given position.
     *
     * @param position The zero-based index of the item of interest.
     */
    private Intent getAlbumDetailIntent(int position) {

        Uri albumContentUri = getAlbumContentUri(position);
        return LibraryActivityFactory.getIntentForContentUri(this,
                albumContentUri);
    }

    /**
     * Get MediaProvider content URI for the artist of the item at the
     * given position.
     *
     * @param position The zero-based index of the item of interest.
     */
    private Uri getArtistContentUri(int position) {
        // The list cursor has no artist id column, so a separate query against the track URI
        // fetches album_artist_id.
        Uri trackContentUri = getTrackContentUri(position);

        // query track for album artist Id
        Cursor trackCursor = getContentResolver().query(trackContentUri,
                new String[] {
                        "album_artist_id" },
                null, null, null);

        long artistId = DbUtil.longFromCursor(trackCursor);
        // A result of -1 is treated as no artist and gives a null URI.
        if (artistId == -1) {
            return null;
        }

        // The artist URI uses the same source as the track URI.
        return MediaProvider.Artists.getContentUri(
                MediaProvider.getSource(trackContentUri), artistId);
    }

    /**
     * Get intent to launch the artist detail for the artist of the track at
     * the given position.
     *
     * @param position The zero-based index of the item of interest.
     */
    private Intent getArtistDetailIntent(int position) {

        // Null when the artist id lookup returned -1.
        Uri artistContentUri = getArtistContentUri(position);

        String artistName = getArtistName(position);

        Intent intent = LibraryActivityFactory.getIntentForContentUri(this,
                artistContentUri);

        // A null from the factory is passed on, and onContextItemSelected then skips
        // startActivity.
        if (intent == null) {
            return null;
        }

        intent.putExtra(
                "com.amazon.mp3.amp.activity.EXTRA_ARTIST_NAME",
                artistName);

        intent.putExtra(
                "com.amazon.mp3.amp.activity.EXTRA_CONTENT_URI",
                artistContentUri);

        return intent;
    }

    /**
     * Like getArtistContentUri, this queries the track row separately, here for album_artist. The
     * name is used both for the artist-detail extra and for the store search.
     */
    private String getArtistName(int position) {

        Uri trackContentUri = getTrackContentUri(position);

        // query track for album artist name
        Cursor trackCursor = getContentResolver().query(trackContentUri,
                new String[] {
                        "album_artist" },
                null, null, null);

        String artistName = DbUtil.stringFromCursor(trackCursor);

        return artistName;
    }

    /**
     * Get the intent to start this activity.
     *
     * @param context The context for the intent
     * @param contentUri Content URI for highlighted track
     */
    public static Intent getStartIntent(Context context, Uri contentUri) {
        // The source id is derived from the content URI and sent with it as a second extra.
        final String source = MediaProvider.getSource(contentUri);

        final Intent intent = new Intent();
        intent.setClass(context, NowPlayingListActivity.class);
        intent.putExtra("com.amazon.mp3.amp.EXTRA_CONTENT_URI", contentUri);
        intent.putExtra("com.amazon.mp3.amp.EXTRA_SOURCE_ID", source);
        // With SINGLE_TOP, an instance already at the top of the task receives the intent in
        // onNewIntent instead of a new instance being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    /**
     * Get a value from the cursor for the column of the item at the given
     * position.
     *
     * @param position The zero-based index of the item of interest.
     * @param columnName The name of the field of interest.
     */
    private String getStringFromCursor(int position, String columnName) {
        Cursor cursor = mCursor;

        // Repositions the shared cursor; a column absent from the cursor makes
        // getColumnIndexOrThrow throw IllegalArgumentException.
        cursor.moveToPosition(position);

        String piece = cursor.getString(cursor.getColumnIndexOrThrow(
                columnName));

        return piece;
    }

    /**
     * Get MediaProvider content URI for the item at the given position.
     *
     * @param position The zero-based index of the item of interest.
     */
    private Uri getTrackContentUri(int position) {
        Cursor cursor = mCursor;
        // The track URI combines the row's source with its luid column.
        cursor.moveToPosition(position);
        return MediaProvider.Tracks.getContentUri(
                cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                "source")),
                cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                "luid")));
    }

    /**
     * Initialize the UI.
     */
    private void init() {

        // Bind to service and register observers.
        PlaybackServiceUtil.bindToService(getApplicationContext(),
                mPlayerServiceConnection);

        // Built before resetCursor; getAdapter returns this field, so it stays null until this
        // line runs.
        mAdapter = new NowPlayingListCursorAdapter();

        // Configure list view.
        getListView().setFastScrollEnabled(true);
        // The context menu and key listener are attached to the list itself; the key listener
        // reacts only to the D-pad arrows.
        getListView().setOnCreateContextMenuListener(mOnCreateContextMenuListener);
        getListView().setOnKeyListener(mOnListViewKeyListener);

        // Create the Cursor.
        resetCursor();

        // Save important views.
        mViewRoot = (ViewGroup) findViewById(R.id.ListActivityMainLayout);
        mTrackCount = (TextView) findViewById(R.id.PlayerListViewTrackCount);
        mSwitcher = (ImageView) findViewById(R.id.PlayerListViewSwitcher);

        // Clicking the cover-art switcher starts the flip to the other now-playing view.
        mSwitcher.setOnClickListener(mSwitchOnClickListener);
    }

    /**
     * Rebuilds the cursor from getContentUri, so it follows the current shuffle state. The cursor
     * is stored in mCursor before it is handed to changeCursor.
     */
    private void resetCursor() {
        mCursor = createCursor(this, getContentUri(), PROJECTION);
        changeCursor(mCursor);
    }

    /**
     * Performs the second half of the flip: when launched with start_view_from_rotated_position
     * set, the view root turns from 90 to 0 degrees.
     */
    private void rotateViewIfRequired() {
        if (getIntent().getBooleanExtra(
                "start_view_from_rotated_position", false)) {

            NowPlayingUtil.applyRotation(this, mViewRoot,
                    90, 0, false, null);

            // Resets the extra to false on the stored intent so later onResume calls do not replay
            // the rotation.
            setIntent(getIntent().putExtra(
                    "start_view_from_rotated_position",
                    false));
        }
    }

    /**
     * First forces a rebind so the active-row highlight follows the current playback id. If
     * auto-scroll is on, it then finds the active track's row and schedules scrolling when that
     * row is off screen or near the bottom.
     */
    private void setPlaybackState() {
        // Let the adapter know about the playback state change.
        long playbackId = mPlaybackMonitor.getPlaybackId();
        mAdapter.notifyDataSetChanged();

        // Make sure the active track is visible.
        ListView list = getListView();
        if (mAutoScrollEnabled && (list != null)) {
            NowPlaying nowPlaying = NowPlaying.getInstance(this);

            // Scroll to the playback track.
            if (mShuffleEnabled) {
                // In shuffle mode the cursor comes from the shuffle URI, so the index must come
                // from the shuffle ordering to match list rows.
                mAutoScrollPosition = nowPlaying.getShuffleOrderIndexForId(playbackId);
            } else {
                mAutoScrollPosition = nowPlaying.getUserOrderIndexForId(playbackId);
            }
            // Clamp to the top first, then to zero, so an empty cursor ends at 0 rather than -1.
            // For example, with 3 rows and an index of 6 the target is min(2, 6) = 2, and with 0
            // rows it is max(0, min(-1, 6)) = 0.
            mAutoScrollPosition = Math.min(mCursor.getCount() - 1, mAutoScrollPosition);
            mAutoScrollPosition = Math.max(0, mAutoScrollPosition);

            // Determine if the new position requires scrolling.
            int firstVisible = list.getFirstVisiblePosition();
            int lastVisible = list.getLastVisiblePosition();
            // Also scrolls when the row is the last or next-to-last visible one. With rows 10 to
            // 20 visible, positions below 10 or at 19 and above trigger a scroll, while 10 to 18
            // do not.
            if ((mAutoScrollPosition < firstVisible)
                    || (mAutoScrollPosition >= lastVisible - 1)) {
                // Once started, the runnable keeps re-selecting the row every 750 ms until one of
                // its conditions fails or it is removed.
                mHandler.postDelayed(mScrollToPlaybackIndex, INITIAL_AUTO_SCROLL_DELAY_MS);
            }
        }
    }
    
    /**
     * A repeated call with the same value does nothing, avoiding a needless requery. A real change
     * switches to the other content URI through resetCursor.
     */
    private void setShuffleEnabled(boolean isEnabled) {
        if (isEnabled != mShuffleEnabled) {
            mShuffleEnabled = isEnabled;
            resetCursor();
        }
    }

    /**
     * Called for every scroll state change and every D-pad arrow. Each call cancels pending scroll
     * passes and earlier re-enable messages, then re-arms the 30 s re-enable timer.
     */
    private void stopAutoScrolling() {
        // reset auto scroll mechanism
        mLastTouchedHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacks(mScrollToPlaybackIndex);

        // disable auto scroll, but enable it after
        // LIST_SCROLL_IDLE_DELAY ms of idle time
        mAutoScrollEnabled = false;
        mLastTouchedHandler.sendMessageDelayed(mLastTouchedHandler.obtainMessage(),
                LIST_SCROLL_IDLE_DELAY);
    }

    /**
     * Refreshes the header count and the switcher image; both steps do nothing while the service
     * is unbound.
     */
    private void updateAll() {
        updateMetaData();
        updateSwitcherImage();
    }

    /**
     * Update the metadata displayed on the list.
     */
    private void updateMetaData() {
        if (mPlaybackService == null) {
            return;
        }

        try {
            String trackListInfo = getString(R.string.dmusic_player_track_count);
            // The service position is zero-based, so the first of 12 tracks passes 1 and 12 to the
            // format string.
            trackListInfo = String.format(trackListInfo,
                    mPlaybackService.getTrackPosition() + 1,
                    mPlaybackService.getTrackCount());
            mTrackCount.setText(trackListInfo);
        } catch (RemoteException e) {
            Log.warning(LOGTAG, "RemoteException while updating metadata");
        }
    }

    private void updateSwitcherImage() {
        if (mPlaybackService == null) {
            return;
        }

        try {
            // do our best to show cover art
            Drawable albumArt = null;
            String source = mPlaybackService.getSource();
            Long albumId = mPlaybackService.getAlbumId();
            long albumArtId = mPlaybackService.getAlbumArtId();
            // An album id or art id of -1 counts as missing; all three values must be present
            // before the cache is asked.
            if (source != null && albumId != -1 && albumArtId != -1) {
                albumArt = mArtCache.get(source, albumArtId, albumId);
            }

            // Covers both a skipped lookup and the cache's own placeholder image.
            if (albumArt == null || mArtCache.isDefaultImage(albumArt)) {
                // The AlbumArtCache returns a default if there is no album art.
                // In this case we want to show a specific "switch to cover" image.
                mSwitcher.setImageResource(R.drawable.amp_now_playing_switch_to_cover_default);
            } else {
                mSwitcher.setImageDrawable(albumArt);
            }
        } catch (RemoteException e) {
            // A failed service call shows the same switch-to-cover image as a track without art.
            mSwitcher.setImageResource(R.drawable.amp_now_playing_switch_to_cover_default);
            Log.warning(LOGTAG, "RemoteException while updating switcher image");
        }
        // Applied on every path, including the RemoteException fallback.
        mSwitcher.setScaleType(ScaleType.CENTER_INSIDE);
    }

    // Overriding super methods

    @Override
    protected CursorAdapter getAdapter() {
        // Null until init has run.
        return mAdapter;
    }

    @Override
    protected AsyncAlbumArtCache getAlbumArtCache() {
        // Created on the first call with the base class's album-art size and reused afterwards.
        if (mArtCache == null) {
            mArtCache = new MultiSourceAlbumArtCache(this, getAlbumArtSize());
        }

        return mArtCache;
    }

    @Override
    public Uri getContentUri() {
        // Shuffle on picks the shuffle-ordered URI, otherwise the plain one; resetCursor queries
        // whatever this returns.
        final Uri uri = mShuffleEnabled ? MediaProvider.NowPlaying.SHUFFLE_CONTENT_URI :
                MediaProvider.NowPlaying.CONTENT_URI;
        return uri;
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.amp_now_playing_list;
    }

    @Override
    protected void onContentUriChanged() {
        // Any content URI change rebuilds the cursor the same way a shuffle change does.
        resetCursor();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo menuInfo =
                (AdapterContextMenuInfo) item.getMenuInfo();

        // Stays true for handled items; only the default branch returns false, leaving the item to
        // other handlers.
        boolean retVal = true;

        switch (item.getItemId()) {

        case R.id.MenuNowPlayingContextAlbumDetail:
            Intent albumDetailIntent = getAlbumDetailIntent(menuInfo.position);
            if (albumDetailIntent != null) {
                startActivity(albumDetailIntent);
            }
            break;

        case R.id.MenuNowPlayingContextDownload:
            // The context menu offers Download only for cirrus rows. The selected track's URI is
            // queued with the download service.
            Uri contentUri = getTrackContentUri(menuInfo.position);

            Intent downloadIntent = DownloadServiceIntentTypes.createNewIntent(
                    DownloadServiceIntentTypes.ACTION_QUEUE_URI, contentUri);
            startService(downloadIntent);
            break;

        case R.id.MenuNowPlayingContextRemove:
            // Removing the only remaining row clears the whole list and closes the activity
            // instead of leaving an empty list.
            if (mCursor.getCount() == 1) {
                NowPlayingUtil.clearAndFinishNowPlaying(this, true);
            } else {
                // menuInfo.id is the row id the CursorAdapter reads from the _id column, not the
                // list position.
                NowPlaying.getInstance(this).remove(menuInfo.id);
            }
            break;

        case R.id.MenuNowPlayingContextArtistDetail:
            Intent artistDetailIntent = getArtistDetailIntent(menuInfo.position);
            if (artistDetailIntent != null) {
                startActivity(artistDetailIntent);
            }
            break;

        case R.id.MenuNowPlayingContextSearchArtist:
            String artistName = getArtistName(menuInfo.position);

            // Search the store by author for the artist name
            Intent searchArtistIntent = StoreActivityFactory.intentForSearchString(
                    this, artistName, 1,
                    "field-author");

            if (searchArtistIntent != null) {
                startActivity(searchArtistIntent);
                // The metrics event is logged only when an intent was produced and started.
                MetricsLogger.clickedOnStoreLink(MetricsLogger.StoreLinkType.Artist);
            }
            break;

        default:
            retVal = false;
            break;
        }

        return retVal;
    }

    @Override
    public void onCreate(Bundle outState) {
        setPersistentPlayerType(PersistentPlayer.PLAYER_TYPE_NOW_PLAYING);
        super.onCreate(outState);

        // These observers are used to track the playback state.
        mPlaybackMonitor = new PlaybackStateMonitor(this, mPlaybackObserver);
        // The monitor gets the same bundle here and later receives this activity's focus and
        // destroy callbacks.
        mPlaybackMonitor.onCreate(outState);

        mInstanceMonitor = new SingleInstanceMonitor(this);
        mInstanceMonitor.onCreate(outState);

        // Initialize persistent wrapper (bottom menu)
        mPersistentPlayerWrapper = new PersistentPlayerWrapper(this, R.id.ListActivityMainLayout,
                PersistentPlayer.PLAYER_TYPE_NOW_PLAYING);
        mPersistentPlayerWrapper.setDisplayFlag(PersistentPlayerWrapper.FLAG_FORCE_SHOW);
        
        // Setup action bar
        ActionBar actionBar = (ActionBar) findViewById(R.id.ActionBar);
        ActionBarUtil.setupActionBar(actionBar, getSourceId(), NowPlayingListActivity.class);

        // init binds to the playback service, creates the adapter and cursor, and caches the
        // header views.
        init();

        // Registered once and kept until onDestroy, so a paused list still clears and finishes.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.amazon.mp3.amp.activity.nowplaying.finish");
        filter.addAction("com.amazon.mp3.amp.activity.nowplaying.clear_and_finish");
        registerReceiver(mFinishBroadcastReceiver, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return MainMenu.onCreateOptionsMenu(this, menu);
    }

    @Override
    public void onDestroy() {
        // Teardown follows the onCreate setup: monitors, observer, receiver, then the service
        // binding.
        super.onDestroy();

        // Unregister the playback observers.
        mPlaybackMonitor.onDestroy();
        mInstanceMonitor.onDestroy();

        mPlaybackMonitor.unregisterObserver(mPlaybackObserver);
        unregisterReceiver(mFinishBroadcastReceiver);

        // Unbind from the playback service.
        PlaybackServiceUtil.unbindFromService(this, mPlayerServiceConnection);
        // Cleared here because unbinding does not invoke onServiceDisconnected.
        mPlaybackService = null;
    }

    @Override
    protected void onItemClick(ListView parent, View view, int position,
            long id) {
        // Request the list position to be played
        Intent intent = new Intent("com.amazon.mp3.playerservicecommand.playtrack");
        // The command carries the list position rather than the row id. That position follows the
        // displayed order, which is the shuffle order when shuffle is on.
        intent.putExtra("play_track_key", position);
        sendBroadcast(intent);
    }

    @Override
    protected void onMediaUnmounted(Uri currContentUri) {
        // Any unmount closes the activity, whatever URI is passed.
        finish();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Clear now playing
        if (item.getItemId() == R.id.MenuClear) {
            // Handled before super and MainMenu see the item, and true marks it consumed.
            NowPlayingUtil.clearAndFinishNowPlaying(this, true);
            return true;
        } else if (super.onMenuItemSelected(featureId, item)){
            return true;
        }

        // Dispatch handling to the common option handler
        return MainMenu.onOptionsItemSelected(this, item);
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        rotateViewIfRequired();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MainMenu.onPrepareOptionsMenu(this, menu);

        //Hide some options specific to this activity
        menu.removeItem(R.id.MenuShowNowPlaying);
        // The entry for opening Now Playing is removed because this screen is that list, and Clear
        // is made visible.
        menu.findItem(R.id.MenuClear).setVisible(true);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        NowPlaying nowPlaying = NowPlaying.getInstance(this);
        // An empty queue closes this screen and opens library home instead of showing an empty
        // list.
        if (nowPlaying.size() > 0) {
            // updateAll returns early if the service is not bound yet; onServiceConnected repeats
            // it along with the preferences update.
            updateAll();

            NowPlayingUtil.updateNowPlayingPrefs(this,
                    R.string.setting_value_now_playing_list, mPlaybackService);

            rotateViewIfRequired();
        } else {
            finish();
            startActivity(LibraryHomeActivity.getStartIntent(this));
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll state change, including the end of a fling, counts as user interaction and
        // suspends auto-scroll for 30 s.
        stopAutoScrolling();

        super.onScrollStateChanged(view, scrollState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        mInstanceMonitor.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Window focus changes are forwarded to the playback monitor.
        mPlaybackMonitor.onWindowFocusChanged(hasFocus);
    }

    /**
     * Binds fields in Cursor to list item views.
     */
    private class NowPlayingListCursorAdapter extends CursorAdapter {
        /**
         * Column indices are resolved once per cursor in changeCursor, so bindView avoids a name
         * lookup for each row.
         */
        private int mIdIndex;
        private int mSourceIndex;
        private int mAlbumIdIndex;
        private int mAlbumArtIdIndex;
        private int mTitleIndex;
        private int mArtistIndex;

        /**
         * Create a new NowPlayingListCursorAdapter.
         */
        public NowPlayingListCursorAdapter() {
            // Starts without a cursor; the indices stay 0 until changeCursor receives one.
            super(NowPlayingListActivity.this, null);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The holder set in newView saves repeated findViewById calls on recycled rows.
            RowViewHolder viewHolder = (RowViewHolder) view.getTag();

            // Set the title to include the track position (e.g. 1. <Track Title>).
            int trackNumber = 1 + cursor.getPosition();
            viewHolder.mTitle.setText(String.valueOf(trackNumber) + ". " +
                cursor.getString(mTitleIndex));

            viewHolder.mArtist.setText(cursor.getString(mArtistIndex));

            // Highlight the row if the track is active.
            boolean showArtwork = true;
            // Matching the monitor's playback id marks the active row, which shows a state icon in
            // place of album art.
            if (cursor.getLong(mIdIndex) == mPlaybackMonitor.getPlaybackId()) {
                viewHolder.mRowViewGroup.setBackgroundResource(
                        R.drawable.amp_now_playing_active_row);
                showArtwork = false;

                // Stopped and paused share the paused icon, and loading swaps the icon for the
                // spinner. Any other state changes neither view.
                switch (mPlaybackMonitor.getPlaybackState()) {
                    case PlaybackService.PLAYSTATE_STOPPED:
                    case PlaybackService.PLAYSTATE_PAUSED:
                        viewHolder.mArtwork.setVisibility(View.VISIBLE);
                        viewHolder.mProgress.setVisibility(View.INVISIBLE);
                        viewHolder.mArtwork.setImageResource(R.drawable.now_playing_row_paused);
                        break;
                    case PlaybackService.PLAYSTATE_LOADING:
                        viewHolder.mArtwork.setVisibility(View.INVISIBLE);
                        viewHolder.mProgress.setVisibility(View.VISIBLE);
                        break;
                    case PlaybackService.PLAYSTATE_PLAYING:
                        viewHolder.mArtwork.setVisibility(View.VISIBLE);
                        viewHolder.mProgress.setVisibility(View.INVISIBLE);
                        viewHolder.mArtwork.setImageResource(R.drawable.now_playing_row_playing);
                        break;
                }
            } else if (showArtwork) {
                // Inactive rows reset the background and visibility because a recycled view may
                // last have shown the active row.
                viewHolder.mRowViewGroup.setBackgroundResource(
                        R.drawable.listview_item_background);

                // Set the album art on the row views.
                String source = cursor.getString(mSourceIndex);
                Long albumId = cursor.getLong(mAlbumIdIndex);
                long albumArtId = cursor.getLong(mAlbumArtIdIndex);

                viewHolder.mArtwork.setVisibility(View.VISIBLE);
                viewHolder.mProgress.setVisibility(View.INVISIBLE);
                // Art is looked up by source, art id and album id, so mArtCache must exist before
                // binding.
                viewHolder.mArtwork.setImageDrawable(
                        mArtCache.get(source, albumArtId, albumId));
            }

            // Album art is stretched to fill the image area, while the active row's state icon is
            // centred unscaled.
            viewHolder.mArtwork.setScaleType(showArtwork ? ScaleType.FIT_XY : ScaleType.CENTER);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void changeCursor(Cursor cursor) {
            // The superclass swaps in the new cursor and closes the old one. A null cursor leaves
            // the previous indices as they were.
            super.changeCursor(cursor);

            // Based on the cursor's columns, get needed indices.
            if (cursor != null) {
                mIdIndex = cursor.getColumnIndexOrThrow("_id");
                mSourceIndex = cursor.getColumnIndexOrThrow("source");
                mAlbumIdIndex = cursor.getColumnIndexOrThrow("album_id");
                mAlbumArtIdIndex = cursor.getColumnIndexOrThrow("album_art_id");
                mTitleIndex = cursor.getColumnIndexOrThrow("title");
                mArtistIndex = cursor.getColumnIndexOrThrow("artist");
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflate the view.
            View rowView = View.inflate(context, R.layout.amp_now_playing_track_row, null);

            // Create the view holder.
            RowViewHolder listRowHolder = new RowViewHolder();
            // Each view is looked up once per inflated row and kept in a RowViewHolder tag, which
            // bindView reads back.
            listRowHolder.mRowViewGroup = (ViewGroup) rowView.findViewById(R.id.TrackRowViewGroup);
            listRowHolder.mProgress = (ProgressBar) rowView.findViewById(android.R.id.progress);
            listRowHolder.mArtwork = (ImageView) rowView.findViewById(R.id.AlbumArtwork);
            listRowHolder.mTitle = (TextView) rowView.findViewById(R.id.TrackTitle);
            listRowHolder.mArtist = (TextView) rowView.findViewById(R.id.ArtistName);

            // Set the layout holder as the view tag.
            rowView.setTag(listRowHolder);

            return rowView;
        }
    }

    /**
     * Caches the views in a list row for quick access later.
     */
    private static class RowViewHolder {
        /**
         * Set once in newView and reused each time the same row view is rebound.
         */
        ViewGroup mRowViewGroup;
        ProgressBar mProgress;
        ImageView mArtwork;
        TextView mTitle;
        TextView mArtist;
    }
}
