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
import android.os.RemoteException;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.util.SingleInstanceMonitor;
import com.amazon.mp3.amp.activity.LibraryActivityFactory;
import com.amazon.mp3.amp.activity.LibraryBaseActivity;
import com.amazon.mp3.amp.cache.LruCachePolicy;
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
 * This activity displays cover view.
 */
public class NowPlayingActivity extends LibraryBaseActivity {
    private static final String TAG = "NowPlayingActivity";

    private static final int ALBUM_ART_SIZE = 500;
    private static final int SEEK_BAR_REFRESH_INTERVAL_MS = 1000;
    private static final int MAX_PROGRESS = 100;
    private static final int GESTURE_VIBRATE_DURATION_MS = 35;

    private static final String DEFAULT_FORMATTED_TIME_STRING = "--:--";
    private static final long MS_PER_MINUTE = 60 * 1000;
    private static final long MS_PER_SECOND = 1000;

    /**
     * Projection used to retrieve now playing metadata from the cursor.
     */
    private static final String[] PROJECTION = new String[] {
        "title",
        "album_art_id",
        "album_id",
        "source",
    };

    /**
     * Simple wrapper class around a Track that only has three fields.
     */
    private static class Track {
        public String       mSource;
        private long        mAlbumArtId;
        private long        mAlbumId;
    }

    /** Action bar. **/
    private ActionBar mActionBar;

    /** ImageView to switch between the two now playing activities. */
    private ImageView mSwitcher;

    /** TextView for showing track count. */
    private TextView mTrackCount;

    /** TextView for showing track name. */
    private TextView mTitle;

    /** TextView for showing album artist. */
    private TextView mAlbumArtist;

    /** ImageView for album art. */
    private ImageView  mAlbumArt;

    /** TextView for showing the playback position. */
    private TextView mProgressTime;

    /** Seekbar of time progress. */
    private SeekBar mSeekBar;

    /** TextView for showing track duration. */
    private TextView mTrackTime;

    /** The root view. */
    private ViewGroup mViewRoot;

    /** Popup view for progress bar time. */
    private PopupWindow mTimeProgress;

    /** Reference to the player service. */
    private IPlaybackService mPlaybackService;

    /** Reference to the instance monitor. */
    private SingleInstanceMonitor mInstanceMonitor;

    /** Reference to the playback state monitor. */
    private PlaybackStateMonitor mPlaybackMonitor;

    /** Whether or not shuffle is enabled. */
    private boolean mShuffleEnabled;

    /**
     * The track currently being displayed.
     */
    private Track mCurrentTrack;

    /**
     * The handler used to post delayed Runnables.
     */
    private Handler mHandler;

    /**
     * Vibrator instance.
     */
    private Vibrator mVibrator;

    /**
     * Album art cache.
     */
    private MultiSourceAlbumArtCache mArtCache;


    /**
     * Button click listener that switches to the other now playing UI
     */
    private View.OnClickListener mSwitchOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Starts the 0 to -90 degree rotation that hands off to the other now playing view.
            NowPlayingUtil.applyRotation(NowPlayingActivity.this, mViewRoot, 0.0f, -90.0f, true,
                    new DisplayOtherNowPlayingActivity(NowPlayingActivity.this, mViewRoot));
            // Disabled so another tap cannot start a second rotation.
            v.setEnabled(false);
        }

    };

    /**
     * Broadcast receiver used to finish this activity.
     */
    private BroadcastReceiver mFinishBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // clear_and_finish goes through NowPlayingUtil; finish just closes this activity.
            if ("com.amazon.mp3.amp.activity.nowplaying.clear_and_finish".equals(action)) {
                NowPlayingUtil.clearAndFinishNowPlaying(NowPlayingActivity.this, false);
            } else if ("com.amazon.mp3.amp.activity.nowplaying.finish".equals(action)) {
                finish();
            }
        }
    };

    /**
     * Observer notified of playback state changes.
     */
    private PlaybackStateMonitor.Observer mPlaybackObserver = new PlaybackStateMonitor.Observer() {

        @Override
        public void onShuffleStateChanged(final boolean enabled) {
            setShuffleEnabled(enabled);
        }

        @Override
        public void onNowPlayingMutated(final int what) {
            updateAll();
        }

        @Override
        public void onPlaybackStateChanged() {
            updateAll();
        }

        @Override
        public void onSeekComplete() {
            // Seek bar refresh resumes 2000 ms after the seek finishes, not immediately.
            mHandler.postDelayed(mUpdateSeekBarRunnable, 2000);
        }
    };

    /*
     * The connection to the player service.
     */
    private ServiceConnection mPlayerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            mPlaybackService = IPlaybackService.Stub.asInterface(service);

            // we've bound to the player, so update everything
            updateAll();
            NowPlayingUtil.updateNowPlayingPrefs(NowPlayingActivity.this,
                    R.string.setting_value_now_playing_cover, mPlaybackService);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            Log.warning(TAG, "disconnected from PlayerService");
            // Cleared so later calls take their service-not-ready branches.
            mPlaybackService = null;
        }
    };

    /**
     * Broadcast receiver to monitor if album art has been updated in
     * the MultiSourceAlbumArtCache and refreshes the displayed album art.
     */
    private BroadcastReceiver mOnAlbumArtLoadedBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            updateAlbumArt();
        }

    };

    /**
     * OnCreateContextMenuListener for View items.
     */
    private View.OnCreateContextMenuListener mOnCreateContextMenuListener =
            new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(final ContextMenu menu, final View v,
                final ContextMenu.ContextMenuInfo menuInfo) {

            boolean hasTracks = false;
            IPlaybackService player = mPlaybackService;

            if (player != null) {
                try {
                    hasTracks = mPlaybackService.getTrackCount() > 0;
                } catch (RemoteException ex) {
                    Log.warning(TAG, "RemoteException");
                }
            }

            // The header is empty when the queue has no tracks.
            String trackName = hasTracks ? (String) mTitle.getText() : "";

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.library_now_playing_context, menu);

            menu.setHeaderTitle(trackName);

            /* remove extra menu items if necessary */
            menu.removeItem(R.id.MenuNowPlayingContextRemove);

            String source = "";

            if (mPlaybackService != null) {
                try {
                    source = mPlaybackService.getSource();
                } catch (RemoteException e) {
                    Log.warning(TAG, "RemoteException");
                }
            }

            // Tracks from the "local" source get no download entry.
            if ("local".equals(source)) {
                menu.removeItem(R.id.MenuNowPlayingContextDownload);
            }
        }
    };

    /*
     * The listener for user drag events on the progress bar.
     */
    private OnSeekBarChangeListener mOnUserDraggedListener = new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress,
                final boolean fromUser) {
            if (fromUser) {
                IPlaybackService player = mPlaybackService;

                if (player == null) {
                    Log.debug(TAG, "mOnUserDraggedListener: called, but Service not ready");
                    return;
                }

                // The seek bar runs from 0 to MAX_PROGRESS. For example, progress 25 of a 240000
                // ms track gives percent 0.25 and a popup position of 60000 ms.
                double percent = (double) progress / (double) MAX_PROGRESS;

                try {
                    long position = (long) (percent * player.getDuration());
                    String posText = getFormattedTime(position);

                    TextView tp = (TextView) mTimeProgress.getContentView().findViewById(
                            R.id.NowPlayingProgressPopoverText);
                    tp.setText(posText);
                } catch (RemoteException ex) {
                    Log.error(TAG, "Failed to get time progress");
                }
            }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
            // The popup touch listener is attached only once a drag starts, so plain taps on the
            // bar do not show the popup.
            mSeekBar.setOnTouchListener(mSeekBarOnTouchListener);

            // Periodic refresh is stopped during a drag so it cannot overwrite the thumb position
            // the user is setting.
            mHandler.removeCallbacks(mUpdateSeekBarRunnable);
        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            try {
                if (mPlaybackService == null) {
                    Log.debug(TAG, "onStopTrackingTouch: called, but Service not ready");
                    return;
                }

                // A drag past the buffered amount is pulled back to 3 points behind it, never
                // below 0. For example, with 40 buffered, a drag to 70 seeks to 37; with 2
                // buffered, it seeks to 0.
                if (mSeekBar.getProgress() > mSeekBar.getSecondaryProgress()) {
                    mSeekBar.setProgress(Math.max(0, mSeekBar.getSecondaryProgress() - 3));
                }

                mPlaybackService.seekToPercent(mSeekBar.getProgress());
            } catch (RemoteException ex) {
                Log.error(TAG, "Failed to get time progress");
            }

            if (mTimeProgress.isShowing()) {
                mTimeProgress.dismiss();
            }
        }
    };

    /**
     * The runnable that updates the progress bar.
     */
    private Runnable mUpdateSeekBarRunnable = new Runnable() {

        @Override
        public void run() {
            IPlaybackService player = mPlaybackService;
            if (player == null) {
                Log.debug(TAG, "mUpdateSeekBarRunnable: called, but Service not ready");
                return;
            }

            try {
                mSeekBar.setProgress(player.getPositionAsPercent());
            } catch (RemoteException ex) {
                Log.error(TAG, "Failed to get playback position as percent");
            }

            updateTimeInfo();

            // Reposts itself every second until removed in onPause, updateProgressBar or
            // onStartTrackingTouch.
            mHandler.postDelayed(this, SEEK_BAR_REFRESH_INTERVAL_MS);
        }
    };

    /**
     * The runnable that updates the download progress.
     */
    private Runnable mUpdateDownloadProgressRunnable = new Runnable() {
        @Override
        public void run() {
            IPlaybackService player = mPlaybackService;
            if (player != null) {
                int progress;

                try {
                    progress = player.getStreamDownloadProgressAsPercent();
                    // -1 leaves the secondary progress unchanged. Since -1 is below MAX_PROGRESS,
                    // polling continues.
                    if (progress != -1) {
                        mSeekBar.setSecondaryProgress(progress);
                    }
                } catch (RemoteException ex) {
                    Log.error(TAG, "Failed to get download position as percent");
                    // A failed remote call still reschedules, so one error does not end download
                    // polling.
                    mHandler.postDelayed(this, SEEK_BAR_REFRESH_INTERVAL_MS);

                    return;
                }

                // Polling stops once the stream is fully downloaded. Any lower value reschedules
                // another check in SEEK_BAR_REFRESH_INTERVAL_MS.
                if (progress >= MAX_PROGRESS) {
                    return;
                }

                mHandler.postDelayed(this, SEEK_BAR_REFRESH_INTERVAL_MS);
            } else {
                Log.debug(TAG, "mUpdateDownloadProgressRunnable: called, but Service not ready");
            }
        }
    };

    /**
     * The gesture detector for album art touch/fling events
     */
    private GestureDetector mAlbumArtGestureDetector = new GestureDetector(
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(final MotionEvent e) {
                    // Returning true for the down event keeps the touch listener receiving the
                    // rest of the gesture. Without it, fling, long press and tap never fire.
                    return true;
                }

                @Override
                public boolean onFling(final MotionEvent e1, final MotionEvent e2,
                        final float velocityX, final float velocityY) {
                    final float HORZ_SWIPE_STRENGTH = 1;

                    float deltaX = e1.getX() - e2.getX();
                    float deltaY = Math.abs(e1.getY() - e2.getY());
                    // A swipe must cover at least half the album art width. For example, 600 px
                    // wide art needs 300 px.
                    int minSwipeStrength = (int) (HORZ_SWIPE_STRENGTH * mAlbumArt.getWidth() / 2);
                    // A swipe that drifts vertically by this dimension or more is ignored.
                    int yDelta = getResources().getDimensionPixelSize(
                            R.dimen.now_playing_swipe_y_delta);

                    if (Math.abs(deltaX) >= minSwipeStrength && deltaY < yDelta
                            && mPlaybackService != null) {
                        // deltaX is start minus end, so a leftward swipe (positive) skips to next
                        // and a rightward one to previous.
                        if (deltaX > 0) {
                            try {
                                mVibrator.vibrate(GESTURE_VIBRATE_DURATION_MS);
                                mPlaybackService.next();
                            } catch (RemoteException e) {
                                Log.warning(TAG,
                                        "Service threw RemoteException when changing tracks");
                            }
                        } else {
                            try {
                                mVibrator.vibrate(GESTURE_VIBRATE_DURATION_MS);
                                mPlaybackService.prev();
                            } catch (RemoteException e) {
                                Log.warning(TAG,
                                        "Service threw RemoteException when changing tracks");
                            }
                        }
                    }
                    // The fling is never reported as consumed.
                    return super.onFling(e1, e2, velocityX, velocityY);
                }

                @Override
                public void onLongPress(final MotionEvent e) {
                    // Opens the context menu registered on the album art in init.
                    mAlbumArt.showContextMenu();
                }

                @Override
                public boolean onSingleTapConfirmed(final MotionEvent e) {
                    if (mPlaybackService != null) {
                        try {
                            mVibrator.vibrate(GESTURE_VIBRATE_DURATION_MS);
                            mPlaybackService.playOrPause();
                            return true;
                        } catch (RemoteException e1) {
                            Log.warning(TAG,
                                    "Service threw RemoteException while calling playOrPause()");
                        }
                    }

                    return false;
                }
            });

    /**
     * The touch listener for album art touch events
     */
    private View.OnTouchListener mAlbumArtTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            return mAlbumArtGestureDetector.onTouchEvent(event);
        }

    };

    /**
     * Touch listener that positions the time popup above the touched point of the seek bar.
     */
    private View.OnTouchListener mSeekBarOnTouchListener = new View.OnTouchListener() {
        // Both positions start at -1 and are measured on first use, then reused for the life of
        // the listener.
        int mY = -1;
        int mSeekBarX = -1;

        private int getDisplayX(final float x) {
            // Centers the popup horizontally on the touch. For example, x 300 with a 100 px popup
            // gives a left edge of 250.
            return (int) x - mTimeProgress.getWidth() / 2;
        }

        private int getY() {
            if (mY == -1) {
                int[] location = new int[2];
                mSeekBar.getLocationOnScreen(location);
                // Places the popup above the seek bar by the configured offset.
                mY = location[1]
                        - getResources().getDimensionPixelOffset(
                                R.dimen.now_playing_popover_y_offset);
            }
            return mY;
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            final float x = event.getRawX();

            if (mSeekBarX == -1) {
                int[] location = new int[2];
                mSeekBar.getLocationInWindow(location);
                mSeekBarX = location[0];
            }
            // No popup is shown when its left edge would fall left of the seek bar's start.
            if (getDisplayX(x) < mSeekBarX) {
                return false;
            }
            mTimeProgress.showAtLocation(getWindow().getDecorView(), Gravity.NO_GRAVITY,
                    getDisplayX(x), getY());

            int width = getResources().getDimensionPixelSize(
                    R.dimen.now_playing_popover_width);
            int height = getResources().getDimensionPixelSize(
                    R.dimen.now_playing_popover_height);
            mTimeProgress.update(getDisplayX(x), getY(), width, height);

            // Returns false so the seek bar still handles the touch and the drag itself.
            return false;
        }
    };

    /**
     * Make sure we have a valid track loaded; the root view is hidden if the
     * service is unavailable.
     */
    private void ensureValidTrack() {
        boolean success = false;

        try {
            if (mPlaybackService != null) {
                // Position -1 with a non-empty queue means nothing is selected. The player moves
                // to the first track, paused, so there is something to display.
                if ((mPlaybackService.getTrackPosition() == -1)
                        && (mPlaybackService.getTrackCount() > 0)) {
                    mPlaybackService.moveToFirstAndPause();
                }
                success = true;
            }
        } catch (RemoteException e) {
            Log.warning(TAG, "RemoteException while validating current track");
        }

        // The whole view stays invisible while the service is unbound or the check failed.
        mViewRoot.setVisibility(success ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * @return an Intent to navigate to the currently playing track's album
     * detail page, or null if it can't be determined.
     */
    private Intent getAlbumDetailIntent() {
        if (mPlaybackService == null) {
            return null;
        }

        try {
            return LibraryActivityFactory.getIntentForContentUri(this,
                    MediaProvider.Albums.getContentUri(
                            mPlaybackService.getSource(),
                            mPlaybackService.getAlbumId()));
        } catch (RemoteException e) {
            Log.warning(TAG, "RemoteException");
            return null;
        }
    }

    /**
     * @return the artist content Uri for the current track, or null if it can't
     * be determined.
     */
    private Uri getArtistContentUri() {
        Uri uri = getTrackContentUri();

        long artistId = DbUtil.longFromCursor(getContentResolver().query(uri,
                new String[] {"album_artist_id"}, null, null, null));

        // An artist id of -1 is treated as no artist, so no Uri is built.
        return artistId == -1 ?
                null : MediaProvider.Artists.getContentUri(
                       MediaProvider.getSource(uri), artistId);
    }

    /**
     * @return an Intent to navigate to the currently playing track's artist
     * detail page, or null if it can't be determined.
     */
    private Intent getArtistDetailIntent() {
        if (mPlaybackService == null) {
            return null;
        }

        String name = "";

        try {
            name = mPlaybackService.getArtistName();
        } catch (RemoteException e) {
            Log.warning(TAG, "RemoteException");
        }

        Uri contentUri = getArtistContentUri();
        Intent intent = LibraryActivityFactory.getIntentForContentUri(this, contentUri);

        // Extras are only attached when a destination activity exists for the Uri.
        if (intent == null) {
            return null;
        }

        intent.putExtra("com.amazon.mp3.amp.activity.EXTRA_ARTIST_NAME", name);
        intent.putExtra("com.amazon.mp3.amp.activity.EXTRA_CONTENT_URI", contentUri);

        return intent;
    }

    /**
     * @return the formatted time display string for the specified time in
     *         milliseconds.
     */
    private String getFormattedTime(final long time) {
        // -1 from the service means the time is unknown and shows as the placeholder.
        if (time == -1) {
            return DEFAULT_FORMATTED_TIME_STRING;
        }

        // For example, 125000 ms gives 2 minutes and 5 seconds. The seconds are the remainder
        // within the current minute, so they stay below 60.
        long minutes = time / MS_PER_MINUTE;
        long seconds = (time % MS_PER_MINUTE) / MS_PER_SECOND;

        return String.format(getString(R.string.dmusic_now_playing_time),
                minutes, seconds);
    }

    /**
     * @return an Intent to search the currently playing track artist in the
     * store, or null if it can't be determined.
     */
    private Intent getSearchStoreForArtistIntent() {
        if (mPlaybackService == null) {
            return null;
        }

        try {
            return StoreActivityFactory.intentForSearchString(this,
                    mPlaybackService.getArtistName(),
                    1, "field-author");
        } catch (RemoteException e) {
            Log.warning(TAG, "RemoteException");
            return null;
        }
    }

    /**
     * @return the track content Uri for the current track, or null if it can't
     * be determined.
     */
    private Uri getTrackContentUri() {
        if (mPlaybackService == null) {
            return null;
        }
        try {
             return MediaProvider.Tracks.getContentUri(
                                mPlaybackService.getSource(),
                                mPlaybackService.getLuid());
        } catch (RemoteException e) {
            Log.warning(TAG, "RemoteException");
            return null;
        }
    }


    /**
     * Makes an "extended" track from the cursor, retrieving all the needed fields.
     * The cursor is always closed.
     * @param cursor Cursor must be from the now playing source and must contain the
     * source, album art id and album id columns
     * @return a track with the values retrieved from the cursor.
     */
    private Track getTrackFromCursor(final Cursor cursor) {
        // Returns null for a null or empty cursor. Only the first row is read.
        Track track = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                Track newTrack = new Track();

                newTrack.mSource = cursor.getString(cursor.getColumnIndexOrThrow(
                                  "source"));
                newTrack.mAlbumArtId = cursor.getLong(cursor.getColumnIndexOrThrow(
                                  "album_art_id"));
                newTrack.mAlbumId = cursor.getLong(cursor.getColumnIndexOrThrow(
                                  "album_id"));

                track = newTrack;
            }
        } finally {
            // Closed in finally so the cursor is released even when a column is missing and
            // getColumnIndexOrThrow throws.
            DbUtil.closeCursor(cursor);
        }

        return track;
    }

    /**
     * Initialize class members.
     */
    private void init() {
        mHandler = new Handler();
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // Binding completes asynchronously. mPlaybackService stays null until onServiceConnected,
        // which is why every use checks for null.
        PlaybackServiceUtil.bindToService(getApplicationContext(), mPlayerServiceConnection);

        mActionBar = (ActionBar) findViewById(R.id.ActionBar);
        ActionBarUtil.setupActionBar(mActionBar, this.getClass());

        mTrackCount = (TextView) findViewById(R.id.PlayerCoverViewTrackCount);
        mTitle = (TextView) findViewById(R.id.PlayerCoverViewTitle);
        mAlbumArtist = (TextView) findViewById(R.id.PlayerCoverViewAlbumArtist);
        mSwitcher = (ImageView) findViewById(R.id.PlayerCoverViewSwitcher);
        mSeekBar = (SeekBar) findViewById(R.id.PlayerCoverViewSeekBar);
        mProgressTime = (TextView) findViewById(R.id.PlayerCoverViewProgressTime);
        mTrackTime = (TextView) findViewById(R.id.PlayerCoverViewTrackTime);
        mAlbumArt = (ImageView) findViewById(R.id.PlayerCoverViewAlbumArt);

        mAlbumArt.setOnTouchListener(mAlbumArtTouchListener);
        mAlbumArt.setOnCreateContextMenuListener(mOnCreateContextMenuListener);

        // Matches MAX_PROGRESS, so percent values from the service map directly onto the bar.
        mSeekBar.setMax(100);
        mSeekBar.setOnSeekBarChangeListener(mOnUserDraggedListener);

        mSwitcher.setOnClickListener(mSwitchOnClickListener);

        mViewRoot = (ViewGroup) findViewById(R.id.PlayerCoverViewRoot);
        setupPersistentPlayer(R.id.PlayerCoverViewRoot, PersistentPlayer.PLAYER_TYPE_NOW_PLAYING,
                PersistentPlayerWrapper.FLAG_FORCE_SHOW);

        mArtCache = new MultiSourceAlbumArtCache(this, ALBUM_ART_SIZE);
        mArtCache.setCachePolicy(new LruCachePolicy<>(3, false));
        // Created once and reshown by the seek bar touch listener on each move.
        mTimeProgress = new PopupWindow(getLayoutInflater().inflate(
                R.layout.amp_now_playing_progress_popover, null));
    }

    /**
     * @param enabled whether shuffle is enabled in the player service.
     */
    private void setShuffleEnabled(final boolean enabled) {
        if (enabled != mShuffleEnabled) {
            mShuffleEnabled = enabled;
        }
    }

    /**
     * Show the place holder for artwork.
     */
    private void showArtworkPlaceholder() {
        mAlbumArt.setImageResource(R.drawable.artwork_placeholder_large);
        mAlbumArt.setScaleType(ScaleType.CENTER_INSIDE);
    }

    /**
     * Update the album art.
     */
    private void updateAlbumArt() {
        if (mPlaybackService == null) {
            Log.debug(TAG, "updateNowPlayingTrack: called, but Service not ready");
            showArtworkPlaceholder();
            return;
        }

        try {
            NowPlaying nowPlaying = NowPlaying.getInstance(this);

            long trackId = mPlaybackService.getTrackId();
            // -1 means no current track, so only the placeholder is shown and no prefetch happens.
            if (trackId == -1) {
                showArtworkPlaceholder();
                return;
            } else {
                mCurrentTrack = getTrackFromCursor(nowPlaying.getNowPlayingTrackById(
                                    PROJECTION,
                                    trackId));
            }

            if (mCurrentTrack != null) {

                try {
                    Drawable d =
                            mArtCache.get(mCurrentTrack.mSource, mCurrentTrack.mAlbumArtId,
                                    mCurrentTrack.mAlbumId);

                    // The cache's default image means real art is not available yet. The
                    // placeholder is shown centered without scaling; real art is fit to the view.
                    // When art arrives later, mOnAlbumArtLoadedBroadcastReceiver calls this method
                    // again.
                    if (mArtCache.isDefaultImage(d)) {
                        showArtworkPlaceholder();
                    } else {
                        mAlbumArt.setImageDrawable(d);
                        mAlbumArt.setScaleType(ScaleType.FIT_CENTER);
                    }
                } catch (OutOfMemoryError e) {
                    Log.error(TAG, "Out of memory - could not create album art");
                }
            }

            // prefetch the album art of the next track into the cache
            int position = 1 + mPlaybackService.getTrackPosition();

            Cursor c;

            c = mShuffleEnabled ? nowPlaying.getNowPlayingTrackByShuffleIndex(PROJECTION,
                    position) : nowPlaying.getNowPlayingTrackByUserOrder(PROJECTION,
                    position);

            Track track = getTrackFromCursor(c);
            // No next track, for example at the end of the queue, means nothing to prefetch.
            if (track == null)
                return;

            // The result is discarded; the call only warms the cache.
            mArtCache.get(track.mSource, track.mAlbumArtId, track.mAlbumId);

        } catch (RemoteException e) {
            Log.warning(TAG, "RemoteException while updating album art");
        }
    }

    /**
     * Update the display to reflect the current track and playback progress.
     */
    private void updateAll() {
        // Metadata and art are refreshed before the progress bar is restarted.
        updateMetadataAndAlbumArt();
        updateProgressBar();
    }


    /**
     * Update cover view with the now playing track.
     */
    private void updateMetadataAndAlbumArt() {
        ensureValidTrack();

        try {
            if (mPlaybackService == null) {
                Log.debug(TAG, "updateNowPlayingTrack: called, but Service not ready");

                return;
            }

            int count = mPlaybackService.getTrackCount();

            // -1 from the service triggers moving to the first track, paused, and reading the
            // count again.
            if (count == -1) {
                mPlaybackService.moveToFirstAndPause();
                count = mPlaybackService.getTrackCount();
            }

            // Shown one-based. For example, position 0 of 12 tracks displays 1 and 12.
            String cntText = String
                    .format(getString(R.string.dmusic_player_track_count),
                            1 + mPlaybackService.getTrackPosition(), count);
            mTrackCount.setText(cntText);
            mTitle.setText(mPlaybackService.getTrackName());
            // An empty queue shows a message instead of "artist - album".
            if (count > 0) {
                mAlbumArtist.setText(mPlaybackService.getArtistName() + " - "
                        + mPlaybackService.getAlbumName());
            } else {
                mAlbumArtist.setText(getString(R.string.dmusic_playback_error_no_songs_in_now_playing));
            }

            updateTimeInfo();
            updateAlbumArt();

        } catch (RemoteException e) {
            Log.error(TAG, e.getMessage());
        } catch (OutOfMemoryError e) {
            Log.error(TAG, "Out of memory - could not create album art");
        }
    }

    /**
     * Update the progress bar.
     */
    private void updateProgressBar() {
        // Both runnables are removed before any are posted again, so repeated calls never leave
        // duplicate polling loops.
        mHandler.removeCallbacks(mUpdateSeekBarRunnable);
        mHandler.removeCallbacks(mUpdateDownloadProgressRunnable);

        // Other states leave polling stopped.
        switch (mPlaybackMonitor.getPlaybackState()) {
        case PlaybackService.PLAYSTATE_STOPPED:
            mSeekBar.setProgress(0);
            mSeekBar.setSecondaryProgress(0);
            updateTimeInfo();
            break;
        case PlaybackService.PLAYSTATE_PAUSED:
        case PlaybackService.PLAYSTATE_PLAYING:
            mHandler.post(mUpdateSeekBarRunnable);
            mHandler.post(mUpdateDownloadProgressRunnable);
            break;
        case PlaybackService.PLAYSTATE_LOADING:
            mSeekBar.setProgress(0);
            mSeekBar.setSecondaryProgress(0);
            mHandler.post(mUpdateDownloadProgressRunnable);
            break;
        }
    }

    /**
     * Update the time info display.
     */
    private void updateTimeInfo() {
        IPlaybackService player = mPlaybackService;

        if (player == null) {
            // not initialized yet, this is expected
            return;
        }

        // Each string keeps the placeholder if its remote call fails. A failure on duration still
        // keeps the position already fetched.
        String positionStr = DEFAULT_FORMATTED_TIME_STRING;
        String durationStr = DEFAULT_FORMATTED_TIME_STRING;
        try {
            positionStr = getFormattedTime(player.getPosition());
            durationStr = getFormattedTime(player.getDuration());
        } catch (RemoteException e) {
            Log.warning(TAG, "Remote exception: %s", e.getMessage());
        }

        mProgressTime.setText(positionStr);
        mTrackTime.setText(durationStr);
    }

    @Override
    protected Uri getContentUri() {
        // The content Uri follows the shuffle state, so shuffle changes switch which now playing
        // ordering is used.
        return mShuffleEnabled ? MediaProvider.NowPlaying.SHUFFLE_CONTENT_URI
            : MediaProvider.NowPlaying.CONTENT_URI;
    }

    protected int getContentViewId() {
        return R.layout.amp_now_playing;
    }

    @Override
    protected String getSourceId() {
        return "nowplaying";
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // Each case below reports the item as handled even when no intent could be built.
        case R.id.MenuNowPlayingContextDownload: {
            startService(DownloadServiceIntentTypes.createNewIntent(
                    DownloadServiceIntentTypes.ACTION_QUEUE_URI, getTrackContentUri()));
            return true;
        }

        case R.id.MenuNowPlayingContextAlbumDetail: {
            Intent intent = getAlbumDetailIntent();

            if (intent != null) {
                startActivity(intent);
            }
            return true;
        }

        case R.id.MenuNowPlayingContextArtistDetail: {
            Intent intent = getArtistDetailIntent();

            if (intent != null) {
                startActivity(intent);
            }
            return true;
        }

        case R.id.MenuNowPlayingContextSearchArtist: {
            Intent intent = getSearchStoreForArtistIntent();

            if (intent != null) {
                startActivity(intent);
                MetricsLogger.clickedOnStoreLink(MetricsLogger.StoreLinkType.Artist);
            }
            return true;
        }

        default:
            break;
        }
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before init, which looks up views in this layout.
        setContentView(getContentViewId());

        mPlaybackMonitor = new PlaybackStateMonitor(this, mPlaybackObserver);
        mPlaybackMonitor.onCreate(savedInstanceState);

        mInstanceMonitor = new SingleInstanceMonitor(this);
        mInstanceMonitor.onCreate(savedInstanceState);

        init();

        IntentFilter filter = new IntentFilter();

        filter.addAction("com.amazon.mp3.amp.activity.nowplaying.finish");

        filter.addAction("com.amazon.mp3.amp.activity.nowplaying.clear_and_finish");
        registerReceiver(mFinishBroadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mPlaybackMonitor.onDestroy();
        mInstanceMonitor.onDestroy();
        mPlaybackMonitor.unregisterObserver(mPlaybackObserver);

        unregisterReceiver(mFinishBroadcastReceiver);

        PlaybackServiceUtil.unbindFromService(this, mPlayerServiceConnection);
        // Unbinding does not trigger onServiceDisconnected, so the reference is cleared here.
        mPlaybackService = null;
    }

    @Override
    protected void onMediaUnmounted(final Uri contentUri) {
        // Unmounted media ends this screen.
        finish();
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        if (item.getItemId() == R.id.MenuClear) {
            NowPlayingUtil.clearAndFinishNowPlaying(this, true);
            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Polling stops while the activity is not in the foreground. onResume restarts it through
        // updateAll.
        mHandler.removeCallbacks(mUpdateSeekBarRunnable);
        mHandler.removeCallbacks(mUpdateDownloadProgressRunnable);

        unregisterReceiver(mOnAlbumArtLoadedBroadcastReceiver);

        // Paired with mArtCache.start() in onResume.
        mArtCache.shutdown();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean val = super.onPrepareOptionsMenu(menu);

        // The item that opens now playing is removed here, and Clear is always shown.
        menu.removeItem(R.id.MenuShowNowPlaying);

        MenuItem clearItem = menu.findItem(R.id.MenuClear);
        clearItem.setVisible(true);

        return val;
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter =
                new IntentFilter("com.amazon.mp3.amp.AlbumArtCache.ACTION_ALBUM_ARTWORK_CACHED");
        registerReceiver(mOnAlbumArtLoadedBroadcastReceiver, filter);

        mArtCache.start();

        updateAll();

        NowPlayingUtil.updateNowPlayingPrefs(this,
                R.string.setting_value_now_playing_cover, mPlaybackService);

        Intent i = getIntent();
        // When opened mid-rotation, the view finishes turning from 90 to 0 degrees. The extra is
        // then reset so a later resume does not rotate again.
        if (i.getBooleanExtra("start_view_from_rotated_position", false)) {
            NowPlayingUtil.applyRotation(this, mViewRoot, 90.0f, 0.0f, false, null);
            setIntent(i.putExtra("start_view_from_rotated_position", false));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mInstanceMonitor.onStart();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mPlaybackMonitor.onWindowFocusChanged(hasFocus);
    }
}
