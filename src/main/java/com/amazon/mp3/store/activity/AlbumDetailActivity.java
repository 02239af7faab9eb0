/*
 * Shows one album's tracks in a list, plays short samples when rows are tapped, and opens purchase
 * overlays from the album and track buy buttons. A LoaderThread fetches the album XML over HTTP,
 * parses it into mXspf, and posts a success or failure runnable back to the main thread through
 * mHandler. On success, indexTrackList builds the position and index maps, the AudioTransport gets
 * the track list, and the header views are filled. AlbumTrackListAdapter draws rows from those
 * maps and adds one header row per disc when more than one disc is present. Playback callbacks
 * move mPlayingIndex and drive a once-per-second countdown; the transport is attached in onResume
 * and after a load, and detached in onPause.
 */
package com.amazon.mp3.store.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.XmlHttpClient;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.account.purchase.Purchasable;
import com.amazon.mp3.store.account.purchase.PurchasableFactory;
import com.amazon.mp3.store.activity.util.ListViewContextMenu;
import com.amazon.mp3.store.job.SingleImageLoaderJob;
import com.amazon.mp3.store.media.AudioTransport;
import com.amazon.mp3.store.metadata.Track;
import com.amazon.mp3.store.metadata.TrackList;
import com.amazon.mp3.store.metadata.Xspf;
import com.amazon.mp3.store.util.BuyButtonUtility;
import com.amazon.mp3.store.view.BuyButton;
import com.amazon.mp3.store.view.BuyOverlayView;
import com.amazon.mp3.store.view.RatingView;
import com.amazon.mp3.util.AudioPlaybackUtil;
import com.amazon.mp3.util.IoUtil;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.view.ActionBar;
import com.amazon.mp3.view.ActionBarUtil;
import com.amazon.mp3.view.PersistentPlayerWrapper;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class AlbumDetailActivity extends StoreBaseActivity {

    /**
     * Intent extra keys. The album ASIN selects what the loader fetches. The track ASIN both
     * filters the parsed album and turns on free-song mode. The auto-play ASIN names a track to
     * start once loading succeeds.
     */
    public static final String EXTRA_ALBUM_ASIN = "com.amazon.mp3.extra.ALBUM_ASIN";
    public static final String EXTRA_TRACK_ASIN = "com.amazon.mp3.extra.TRACK_ASIN";
    public static final String EXTRA_AUTO_PLAY_TRACK_ASIN =
        "com.amazon.mp3.extra.AUTO_PLAY_TRACK_ASIN";
    public static final String EXTRA_PROMO_DAILY_DEAL = "com.amazon.mp3.extra.PROMO_DAILY_DEAL";

    /**
     * Dialog id for the invalid-ASIN alert, obtained once when the class loads and matched in
     * onCreateDialog.
     */
    private static final int INVALID_ASIN_DIALOG_ID  = UniqueCodeUtil.nextUniqueCode();
    /**
     * Marker stored in mFormattedDurations at each disc header position. getItemViewType compares
     * it by reference, which matches because this same constant object is what indexTrackList
     * stores.
     */
    private static final String HEADER_ROW = "HEADER_ROW";

    /**
     * Row view types. Android's adapter recycling needs each value to lie between 0 and
     * getViewTypeCount() - 1, so TOTAL_VIEW_TYPES must stay one more than the largest.
     */
    private static final int VIEW_TYPE_NOT_PLAYING = 0;
    private static final int VIEW_TYPE_PLAYING = 1;
    private static final int VIEW_TYPE_SECTION_HEADER = 2;
    private static final int TOTAL_VIEW_TYPES = 3;

    /**
     * Widget tag class used to reduce findViewById calls.
     */
    private static class ItemTag {
        BuyButton mBuyButton;
        /**
         * Index into the track list, not the list position; the click and context-menu handlers
         * use it to fetch the Track.
         */
        Integer mIndex;
        TextView mTitleView;
        /**
         * Title colors captured from a freshly built row, so a row once drawn in the dimmed
         * bad-metadata color can get its normal colors back.
         */
        ColorStateList mTitleColors;
        TextView mArtistView;
        TextView mDurationView;
        /**
         * Holds the start button and duration views that getView hides for the playing row. It is
         * itself made invisible for deluxe or no-stream tracks.
         */
        View mTrackNumberContainer;
    }

    /**
     * Contains references to all of the activity's widgets.
     */
    private static class Views {
        View mRootView;

        // Album info view.
        ImageView mAlbumArt;
        TextView mAlbumTitle;
        TextView mAlbumArtist;
        TextView mReleaseDate;
        BuyButton mBuyButton;
        RatingView mRatingView;
        BuyOverlayView mAlbumOverlayView;
        BuyOverlayView mTrackOverlayView;

        // List view.
        ListView mListView;

        // Main and status views.
        View mMainView;
        View mStatusView;
    }

    /**
     * Draws the track list from the structures built by indexTrackList. List positions include
     * disc header rows, so every track lookup goes through mPositionToIndex. Per-position text
     * comes from mFormattedTitles and mFormattedDurations.
     */
    private class AlbumTrackListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // multi disc albums require a header for each disc
            if (mPositionToIndex ==  null || mPositionToIndex.size() == 0) {
                return 0;
            }
            else {
                // Header rows exist only for multi-disc albums. For example, three tracks over two
                // discs give 3 + 2 = 5 rows, while a single-disc album shows just its tracks.
                int numTracks = mPositionToIndex.size();
                if (mMultiDisc) {
                    return numTracks + mTotalDiscs;
                }
                else {
                    return numTracks;
                }
            }
        }

        @Override
        public int getViewTypeCount() {
            return TOTAL_VIEW_TYPES;
        }

        @Override
        public int getItemViewType(int position) {
            // The row of the track being played or started uses the playing view.
            if ((mTransport.getPlaybackState() == AudioTransport.PLAYBACK_STATE_PLAYING
                    || mTransport.getPlaybackState() == AudioTransport.PLAYBACK_STATE_BUFFERING)
                    && position == mPlayingIndex) {
                return VIEW_TYPE_PLAYING;
            }
            else if (mFormattedDurations.get(position) == HEADER_ROW) {
                return VIEW_TYPE_SECTION_HEADER;
            }
            return VIEW_TYPE_NOT_PLAYING;
        }

        @Override
        public Object getItem(int position) {
            // Meant for track positions only; header positions have no entry in mPositionToIndex.
            int index = mPositionToIndex.get(position);
            return mXspf.getTrackList().get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemTag tag;
            View view = convertView;

            int viewType = getItemViewType(position);
            // Header rows format the disc number stored in mFormattedTitles at this position into
            // the localized header text. A recycled header view is reused as it is.
            if (viewType == VIEW_TYPE_SECTION_HEADER) {
                String text;
                if (convertView == null) {
                    view = View.inflate(AlbumDetailActivity.this, R.layout.store_section_header,
                            null);
                }
                text = getString(R.string.dmusic_store_disc_num_header);
                text = String.format(text, mFormattedTitles.get(position));
                ((TextView)view.findViewById(R.id.SectionHeader)).setText(text);
                return view;
            }
            int index = mPositionToIndex.get(position);
            Track track = mXspf.getTrackList().get(index);
            // Matching by ASIN against the transport's current track means this row is rebuilt on
            // every bind while its track is current, not only when no recycled view is given.
            boolean trackPlaying = track.getASIN().equals(mTransport.getPlaybackASIN());
            if (view == null || trackPlaying) {
                switch (viewType) {
                    // The playing row always uses the single pre-built mSampleTimerView, so the
                    // timer, spinner and stop icon stay on one view across rebinds.
                    case VIEW_TYPE_PLAYING:
                        // Re-use the same view.
                        view = mSampleTimerView;
                        break;
                    case VIEW_TYPE_NOT_PLAYING:
                        view = View.inflate(AlbumDetailActivity.this,
                                R.layout.store_album_detail_track_row, null);
                }

                // Setup the item tag.  This is used so the click handler can be shared by all rows.
                tag = new ItemTag();
                tag.mTitleView = (TextView) view.findViewById(R.id.AlbumDetailItemTitle);
                ItemTag oldTag = (ItemTag) view.getTag();
                // Keeps the colors from the view's first tag. Otherwise a dimmed color set by an
                // earlier bind would be captured as the row's normal color.
                tag.mTitleColors = (oldTag != null)
                    ? oldTag.mTitleColors : tag.mTitleView.getTextColors();
                tag.mArtistView = (TextView) view.findViewById(R.id.AlbumDetailItemArtist);
                tag.mBuyButton = (BuyButton) view.findViewById(R.id.AlbumDetailItemBuyButton);
                tag.mDurationView = (TextView) view.findViewById(R.id.AlbumDetailItemDuration);
                tag.mTrackNumberContainer =
                    view.findViewById(R.id.AlbumDetailItemTrackNumberContainer);
                view.setTag(tag);
            }

            tag = (ItemTag)view.getTag();
            // Refreshed on every bind because recycled rows move between tracks.
            tag.mIndex = mPositionToIndex.get(position);

            // reset the background to normal state, it could have previous been playing
            view.setBackgroundResource(R.drawable.listview_item_background);

            // Set the track title.
            tag.mTitleView.setText(mFormattedTitles.get(position));
            // Rows whose title was replaced by the bad-metadata text in indexTrackList are dimmed.
            // All others get back the colors saved in the tag.
            if (mFormattedTitles.get(position).equals(
                        getString(R.string.dmusic_album_detail_bad_track_metadata))) {
                tag.mTitleView.setTextColor(getResources().getColorStateList(
                        R.drawable.listview_item_secondary_text));
            }
            else {
                tag.mTitleView.setTextColor(tag.mTitleColors);
            }

            // If the album contains more than one artist, display the artist for this track.
            if (isVariousArtists()) {
                tag.mArtistView.setVisibility(View.VISIBLE);
                tag.mArtistView.setText(mXspf.getTrackList().get(mPositionToIndex.get(
                                position)).getCreator());
            }
            else {
                tag.mArtistView.setVisibility(View.GONE);
            }

            // Set durations
            tag.mDurationView.setText(mFormattedDurations.get(position));

            // Non-purchasable tracks should have their Buy buttons disabled.
            if (!track.isPurchasable()) {
                tag.mBuyButton.setOnClickListener(null);
                tag.mBuyButton.setFocusable(false);
                tag.mBuyButton.setClickable(false);
            }
            else {
                tag.mBuyButton.setTag(track);
                tag.mBuyButton.setOnClickListener(mOnTrackBuyButtonClick);
                tag.mBuyButton.setFocusable(true);
                tag.mBuyButton.setClickable(true);
            }

            // Set the "owned" state.
            BuyButtonUtility.setFromTrack(tag.mBuyButton, track);

            // If the track is playing, display the sample helper.
            if (mPlayingIndex == position) {
                if (trackPlaying) {
                    // Show the stop button if the track is playing or if it is queued up
                    final View sampleTimerView = view.findViewById(R.id.AlbumDetailSampleTimerView);
                    sampleTimerView.setVisibility(View.VISIBLE);
                    ProgressBar progress = (ProgressBar) view.
                        findViewById(R.id.SamplerTimerProgressBar);
                    View stopIcon = view.findViewById(R.id.SampleTimerStopIcon);
                    mPlayingTimer = (TextView) view.findViewById(R.id.SampleTimerLabel);

                    // Hide other views, the buy button is still accessible.
                    tag.mTrackNumberContainer.findViewById(R.id.AlbumDetailStartButton)
                        .setVisibility(View.GONE);
                    tag.mTrackNumberContainer.findViewById(R.id.AlbumDetailItemDuration)
                        .setVisibility(View.GONE);

                    // Starting shows only the spinner. Playing shows the stop icon and the
                    // countdown.
                    if (mTransport.getPlaybackState() == AudioTransport.PLAYBACK_STATE_BUFFERING) {
                        progress.setVisibility(View.VISIBLE);
                        stopIcon.setVisibility(View.GONE);
                        mPlayingTimer.setVisibility(View.GONE);
                    }
                    else if (mTransport.getPlaybackState()
                            == AudioTransport.PLAYBACK_STATE_PLAYING) {
                        progress.setVisibility(View.GONE);
                        stopIcon.setVisibility(View.VISIBLE);
                        mPlayingTimer.setVisibility(View.VISIBLE);
                    }
                    // Fills the countdown at once instead of waiting for the next timer tick.
                    updateSampleHelperTimeRemaining();
                }
                view.setBackgroundResource(R.drawable.listview_item_active_background);
            }
            else {
                // Show the track number
              tag.mTrackNumberContainer.setVisibility(
                      ((track.isDeluxe() || track.isNoStream())) ? View.INVISIBLE : View.VISIBLE);
            }

            // Setup the rest of the info.
            view.setTag(tag);
            // The tag is set again so the shared row-click and context-menu listeners can read the
            // track index from whichever view fires.
            view.setOnClickListener(mOnRowClickListener);
            view.setOnCreateContextMenuListener(mOnCreateContextMenuListener);
            return view;
        }
    };

    /**
     * Fetches and parses the album off the main thread and hands the outcome back through
     * mHandler, so the runnables below touch views only on the main thread. mFilter is the track
     * ASIN extra, or null to keep the whole album.
     */
    private class LoaderThread extends Thread {
        private static final String TAG = "LoaderThread";

        private String mFilter;
        /**
         * Set by run when the reply parsed to no album or to an empty track list. mOnLookupFailed
         * reads it to choose the invalid-ASIN dialog over the connection error dialog.
         */
        private boolean mIsInvalidAsin = false;
        private Runnable mOnLookupFailed;

        private Runnable mOnLookupStarted = new Runnable() {
            @Override
            public void run() {
                mViews.mMainView.setVisibility(View.GONE);
                mViews.mStatusView.setVisibility(View.VISIBLE);
                setProgressBarIndeterminateVisibility(true);
            }
        };

        private Runnable mOnLookupSucceeded = new Runnable() {
            @Override
            public void run() {
                // If the activity paused before this ran, nothing is applied and mLookupSucceeded
                // stays false, so the next onResume starts a new load.
                if (!isPaused()) {
                    setProgressBarIndeterminateVisibility(false);
                    mViews.mMainView.setVisibility(View.VISIBLE);
                    mViews.mStatusView.setVisibility(View.GONE);

                    // Order matters here. The index maps must exist before the transport gets the
                    // track list and the adapter refreshes, and playTrack needs mASINToIndexMap
                    // and mIndexToPosition to be filled.
                    indexTrackList();
                    initializeAudioTransport();
                    updateFromMetadata();
                    if (mAutoPlayASIN != null) {
                        playTrack(mAutoPlayASIN);
                    }

                    mLookupSucceeded = true;
                }
            }
        };

        public LoaderThread(String filter) {
            super();
            setName("AlbumDetailController.LoaderThread");
            mFilter = filter;

            mOnLookupFailed = new Runnable() {
                @Override
                public void run() {
                    setProgressBarIndeterminateVisibility(false);
                    mViews.mMainView.setVisibility(View.GONE);
                    mViews.mStatusView.setVisibility(View.GONE);

                    // A missing or empty album ASIN never reaches the request. It arrives here
                    // with mIsInvalidAsin still false, so it shows the connection error dialog.
                    if (mIsInvalidAsin) {
                        showDialog(INVALID_ASIN_DIALOG_ID);
                    }
                    else {
                        showConnectionErrorDialog();
                    }
                }
            };
        }

        @Override
        public void run() {
            // Posted first so the status view and spinner appear before any network wait.
            mHandler.post(mOnLookupStarted);

            boolean succeeded = false;
            if ((mAlbumASIN != null) && (mAlbumASIN.length() > 0)) {
                try {
                    // The request is the configured album-detail endpoint with clientid=android
                    // and the album ASIN added as query parameters.
                    String url = Configuration.getInstance().getString("url_album_detail");
                    url += "?clientid=android";
                    url += "&ASIN=" + mAlbumASIN;

                    XmlHttpClient client = new XmlHttpClient();
                    try {
                        XmlPullParser parser = client.execute(Uri.parse(url)).getResult();
                        mXspf = (mFilter == null)
                            ? Xspf.createFromXmlDocument(parser, "album")
                            : Xspf.createFromXmlDocument(parser, "album", mFilter);
                    }
                    finally {
                        // Runs whether the request or the parsing throws, so the client is closed
                        // on every path.
                        IoUtil.close(client);
                    }

                    // A reply that parses to no Xspf or to no tracks counts as an invalid ASIN
                    // rather than a network failure.
                    mIsInvalidAsin = mXspf == null ||  mXspf.getTrackList().size() <= 0;
                    succeeded = !mIsInvalidAsin;
                }
                catch (Exception e) {
                    // Catch all exceptions so the error dialog is always shown.
                    Log.error(TAG, "Ignored exception", e);
                }
            }
            // Exactly one outcome runnable is posted for each run, including after a caught
            // exception.
            mHandler.post(succeeded ? mOnLookupSucceeded : mOnLookupFailed);
        }
    }

    /**
     * Keeps the list in step with the transport. Each callback ends by notifying the adapter, so
     * row view types and sample widgets are worked out again.
     */
    private AudioTransport.OnPlaybackChangedListener mOnPlaybackChangedListener =
        new AudioTransport.OnPlaybackChangedListener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            switch (state) {
                case AudioTransport.PLAYBACK_STATE_STOPPED:
                    AudioPlaybackUtil.broadcastPlaybackStopped(AlbumDetailActivity.this);
                    // Clearing mIsPlaying ends the self-reposting mPlaybackTimerTick the next time
                    // it runs.
                    mIsPlaying = false;
                    stopSamplePlayback();
                    break;
                case AudioTransport.PLAYBACK_STATE_PLAYING:
                    mIsPlaying = true;
                    // Starts the one-second countdown loop. The wake lock is requested for 60000
                    // ms, which is one minute.
                    mHandler.post(mPlaybackTimerTick);
                    AudioPlaybackUtil.acquireTimedWakeLock(AlbumDetailActivity.this, 60000);
                    break;
                case AudioTransport.PLAYBACK_STATE_BUFFERING:
                    AudioPlaybackUtil.broadcastPlaybackStarting(AlbumDetailActivity.this);
                    break;
            }
            mTrackListAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPlaybackIndexChanged(int index) {
            // Transport indexes are track indexes and are turned into list positions. For example,
            // on a three-track album with discs 1, 1, 2, track 2 maps to position 4 because two
            // header rows come before it.
            mPlayingIndex = (index == AudioTransport.PLAYBACK_INDEX_STOPPED)
                    ? -1 : mIndexToPosition[index];
            mTrackListAdapter.notifyDataSetChanged();
        }
    };

    private View.OnCreateContextMenuListener mOnCreateContextMenuListener =
        new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            // The menu is built from the Track at the row tag's index, so getView must have set
            // the tag before the row can be long-pressed.
            ItemTag tag = (ItemTag) v.getTag();
            ListViewContextMenu.createMenu(AlbumDetailActivity.this, menu, mXspf.getTrackList().get(
                        tag.mIndex));
        }
    };

    private View.OnClickListener mOnAlbumBuyButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The album button buys the whole parsed album, wrapped by PurchasableFactory, and
            // shows it in the album overlay.
            startPurchase(v, mViews.mAlbumOverlayView,
                    PurchasableFactory.getInstance(mXspf));
        }
    };

    private View.OnClickListener mOnTrackBuyButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getView stores the Track in the button tag only for purchasable tracks, and only
            // those buttons keep this listener.
            Track t = (Track) v.getTag();
            startPurchase(v, mViews.mTrackOverlayView,
                    PurchasableFactory.getInstance(t));
        }
    };

    private View.OnClickListener mOnRowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ItemTag tag = (ItemTag)v.getTag();
            int index = tag.mIndex;
            Track track = mXspf.getTrackList().get(tag.mIndex);

            // Clicking a non-deluxe track toggles its sample playback.
            if (track != null && !track.isDeluxe()) {
                if (mTransport.getPlaybackASIN().equals(track.getASIN())) {
                    mTransport.stop();
                    stopSamplePlayback();
                }
                else {
                    // The new row is marked as playing before playAt, so the next redraw already
                    // highlights it. playAt takes the track index, while mPlayingIndex holds the
                    // list position.
                    mTransport.stop();
                    mPlayingIndex = mIndexToPosition[tag.mIndex];
                    mTransport.playAt(index);
                }
                mTrackListAdapter.notifyDataSetChanged();
            }
        }
    };

    private BaseAdapter mTrackListAdapter = new AlbumTrackListAdapter();

    private String mAlbumASIN;
    private String mAutoPlayASIN;
    private Views mViews = new Views();
    private boolean mDailyDeal;
    private boolean mFreeSong;
    private AudioTransport mTransport;
    /**
     * Written by LoaderThread and read on the main thread once the outcome runnable has been
     * posted.
     */
    private Xspf mXspf;
    /**
     * Maps a track ASIN to its track index. indexTrackList fills it and playTrack uses it for
     * auto-play; a repeated ASIN keeps the later index.
     */
    private HashMap<String, Integer> mASINToIndexMap;
    /**
     * Volatile flag that keeps mPlaybackTimerTick rescheduling itself; the playback state
     * callbacks set and clear it.
     */
    private volatile boolean mIsPlaying = false;
    /**
     * Created while the activity is built on the main thread, so runnables posted from the loader
     * thread run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * List position, header rows included, of the row shown as playing, or -1 for none.
     */
    private int mPlayingIndex = -1;
    /**
     * Countdown label inside the playing row. It is set while binding that row and cleared when
     * playback stops.
     */
    private TextView mPlayingTimer;
    /**
     * Id of the latest album-art job; onJobFinished ignores every other id.
     */
    private long mImageLoaderJobId = Job.INVALID;
    private ActionBar mActionBar;
    /**
     * Cached result of isVariousArtists. Null means not yet computed, and initialize resets it.
     */
    private Boolean mVariousArtists;
    /**
     * List position to track index, for track rows only.
     */
    private HashMap<Integer, Integer> mPositionToIndex;
    /**
     * Track index to list position, the reverse of mPositionToIndex.
     */
    private int[] mIndexToPosition;
    /**
     * One pre-built row layout reused for whichever track is playing.
     */
    private View mSampleTimerView;
    /**
     * Per-position display text: the track title for track rows and the raw disc number for header
     * rows.
     */
    private ArrayList<String> mFormattedTitles;
    private ArrayList<String> mFormattedDurations;
    /**
     * True once a second distinct disc number is seen. mTotalDiscs counts the header rows, and
     * getCount adds it only when this flag is set.
     */
    private boolean mMultiDisc = false;
    private int mTotalDiscs = 0;
    /**
     * Set only after a successful load has been applied; onResume reloads while it is false.
     */
    private boolean mLookupSucceeded = false;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        // Window features must be requested before setContentView, so both requests come first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.store_album_detail);

        initialize(state);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == INVALID_ASIN_DIALOG_ID) {
            return createInvalidAsinDialog();
        }
        else {
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDestroy() {
        mViews.mListView.setAdapter(null);
        super.onDestroy();
    }

    @Override
    protected void onJobFinished(long id, Job job, int result, Bundle extra) {
        // Only the most recent image job is applied, and only when it succeeded. A null
        // drawable leaves the placeholder in place.
        if ((id == mImageLoaderJobId) && (result == Job.RESULT_SUCCESS)) {
            Drawable drawable = ((SingleImageLoaderJob) job).getDrawableResult();
            if (drawable != null) {
                mViews.mAlbumArt.setImageDrawable(drawable);
            }
        }
    }

    @Override
    public void onPause() {
        // Stops playback and detaches this activity from the transport before pausing; onResume
        // attaches it again.
        deinitializeAudioTransport();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Does nothing until a load has produced tracks.
        initializeAudioTransport();

        // Reload if a previous load failed.
        if (!mLookupSucceeded) {
            // Covers both a failed lookup and a success that arrived while the activity was
            // paused.
            reload();
        }

        mTrackListAdapter.notifyDataSetChanged();

        // Give buy button focus
        mViews.mBuyButton.requestFocus();
    }

    @Override
    protected void onRetryConnection() {
        reload();
    }

    @Override
    public boolean onSearchRequested() {
        // Search opens the store search screen instead of the default search. Returning true marks
        // the request as handled.
        Intent intent = new Intent(this, SearchResultTabActivity.class);
        intent.putExtra("com.amazon.mp3.extra.BROWSE_TYPE", 0);
        startActivity(intent);
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return ListViewContextMenu.onContextMenuItemSelected(this, item);
    }

    @Override
    public void hideBuyOverlayView() {
        hideBuyOverlayViews();
    }

    private Dialog createInvalidAsinDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dmusic_album_detail_invalid_asin_title);
        builder.setMessage(R.string.dmusic_album_detail_invalid_asin_desc);
        builder.setNegativeButton(R.string.dmusic_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Closing the invalid-ASIN dialog also closes the screen, since there is no album
                // to show.
                finish();
            }
        });
        return builder.create();
    }

    private void deinitializeAudioTransport() {
        // Stops playback, then clears the listener and track list so the transport no longer calls
        // back into this paused activity or keeps its album.
        mTransport.stop();
        mTransport.setOnPlaybackChangedListener(null);
        mTransport.setTrackList(null);
    }

    private String formatReleaseDate(String text) {
        // Accepts exactly eight characters: a four-digit year, then a two-digit month, then a
        // two-digit day. These fill the $YEAR, $MONTH and $DAY slots of the localized template.
        // Any other input, null included, gives an empty string.
        String formatted = "";
        if ((text != null) && (text.length() ==  8)) {
            String year = text.substring(0, 4);
            String month = text.substring(4, 6);
            String day = text.substring(6, 8);

            formatted = getString(R.string.dmusic_album_detail_date_format);
            formatted = formatted.replace("$YEAR", year);
            formatted = formatted.replace("$MONTH", month);
            formatted = formatted.replace("$DAY", day);
        }
        return formatted;
    }

    private String getStringExtraOrNull(String name) {
        final String value;
        // A launch intent without extras gives null rather than failing.
        Bundle extra = getIntent().getExtras();
        if (extra == null) {
            value = null;
        }
        else {
            value = extra.getString(name);
        }
        return value;
    }

    private void hideBuyOverlayViews() {
        // Each overlay is null-checked and both are hidden together.
        if (mViews.mTrackOverlayView != null) {
            mViews.mTrackOverlayView.setVisibility(View.GONE);
        }
        if (mViews.mAlbumOverlayView != null) {
            mViews.mAlbumOverlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the position maps and per-position text for the adapter. A header entry is added
     * whenever the disc number changes, including before the first track, and each track's
     * position is its index plus the headers so far. For discs 1, 1, 2 the rows are header, track
     * 0, track 1, header, track 2. If only one disc appears, the leading header is removed and
     * positions equal track indexes.
     */
    private void indexTrackList() {
        TrackList list = mXspf.getTrackList();
        int numTracks = list.size();
        mPositionToIndex = new HashMap<Integer, Integer>();
        mIndexToPosition = new int[numTracks];
        mFormattedTitles = new ArrayList<String>();
        mFormattedDurations = new ArrayList<String>();
        mMultiDisc = false;
        mTotalDiscs = 0;
        String lastDiscNumber = null;
        for (int i = 0; i < numTracks; i++) {
            Track track = list.get(i);
            String discNumber = track.getValue("discNum");
            // new disc is found, put the correct header
            if (!discNumber.equals(lastDiscNumber)) {
                if (lastDiscNumber != null) {
                    mMultiDisc = true;
                }
                mFormattedDurations.add(HEADER_ROW);
                mFormattedTitles.add(discNumber);
                lastDiscNumber = discNumber;
                mTotalDiscs++;
            }
            // The durations list runs parallel to the titles list, so every addition to one must
            // be matched by one to the other.
            mFormattedDurations.add(AudioPlaybackUtil.formatDuration(track));
            // Free-song mode numbers tracks by their order in the filtered list. Otherwise the
            // album's own track number is used, and a track missing both number and title gets the
            // bad-metadata text.
            if (!mFreeSong) {
                if ((track.getTrackNum() == null || track.getTrackNum().length() == 0) &&
                        (track.getTitle() == null || track.getTitle().length() == 0)) {
                    mFormattedTitles.add(getString(
                                R.string.dmusic_album_detail_bad_track_metadata));
                }
                else {
                    mFormattedTitles.add(track.getTrackNum() + ". " + track.getTitle());
                }
            }
            else {
                mFormattedTitles.add((i + 1) + ". " + track.getTitle());
            }
            mASINToIndexMap.put(track.getASIN(), i);
            // mTotalDiscs already counts this track's disc header, so the offset is the number of
            // headers at or before the track.
            mPositionToIndex.put(i + mTotalDiscs, i);
            mIndexToPosition[i] = i + mTotalDiscs;
        }
        //if there is no header for multidisc, then we remove the extra one we made
        if (!mMultiDisc) {
            // Removes the single header added before the first track. The maps are rebuilt as
            // identity, since no header shifts any position.
            mFormattedDurations.remove(0);
            mFormattedTitles.remove(0);
            mPositionToIndex.clear();
            for (int i = 0; i < mIndexToPosition.length; i++) {
                mIndexToPosition[i] = i;
                mPositionToIndex.put(i, i);
            }
        }
    }

    private void initialize(Bundle state) {
        View root = findViewById(R.id.AlbumDetailViewRoot);
        String albumASIN = getStringExtraOrNull(EXTRA_ALBUM_ASIN);
        String autoPlayASIN = getStringExtraOrNull(EXTRA_AUTO_PLAY_TRACK_ASIN);
        initialize(root, albumASIN, autoPlayASIN);
    }

    private void initialize(View root, String albumASIN, String autoPlayASIN) {
        // Clears the various-artists cache so the next album gets a fresh answer.
        mVariousArtists = null;
        mTransport = AudioTransport.getInstance(this);
        mViews.mRootView = root;
        mAlbumASIN = albumASIN;
        mAutoPlayASIN = autoPlayASIN;
        mASINToIndexMap = new HashMap<String, Integer>();

        final int thumbDim = 64;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(thumbDim, thumbDim);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        mViews.mAlbumArt = (ImageView) mViews.mRootView.findViewById(
                R.id.AlbumDetailInfoImageView);
        mViews.mAlbumTitle = (TextView) mViews.mRootView.findViewById(R.id.AlbumDetailInfoTitleView);
        mViews.mAlbumArtist = (TextView) mViews.mRootView.findViewById(
                R.id.AlbumDetailInfoAlbumArtistView);
        mViews.mReleaseDate = (TextView) mViews.mRootView.findViewById(
                R.id.AlbumDetailInfoReleaseDateView);
        mViews.mBuyButton = (BuyButton) mViews.mRootView.findViewById(R.id.AlbumDetailInfoBuyButton);
        mViews.mRatingView = (RatingView) mViews.mRootView.findViewById(
                R.id.AlbumDetailInfoRatingView);
        mViews.mAlbumOverlayView = (BuyOverlayView) mViews.mRootView.findViewById(
                R.id.AlbumOverlayView);
        mViews.mTrackOverlayView = (BuyOverlayView) mViews.mRootView.findViewById(
                R.id.TrackOverlayView);

        mViews.mListView = (ListView) mViews.mRootView.findViewById(R.id.AlbumDetailListView);

        mViews.mMainView = mViews.mRootView.findViewById(R.id.AlbumDetailView);
        mViews.mStatusView = mViews.mRootView.findViewById(R.id.AlbumDetailStatusView);

        // Item data.
        mViews.mListView.setAdapter(mTrackListAdapter);
        mViews.mListView.setItemsCanFocus(true);

        // Event handlers.
        mViews.mBuyButton.setOnClickListener(mOnAlbumBuyButtonClick);

        mActionBar = (ActionBar) findViewById(R.id.ActionBar);
        ActionBarUtil.setupActionBar(mActionBar, this.getClass());

        mDailyDeal = getIntent().getExtras().getBoolean(EXTRA_PROMO_DAILY_DEAL, false);
        // Any track ASIN extra turns on free-song mode, which hides the album buy button and
        // numbers titles by their position.
        mFreeSong = getIntent().getExtras().get(AlbumDetailActivity.EXTRA_TRACK_ASIN) != null;

        if (mFreeSong) {
            mViews.mBuyButton.setVisibility(View.GONE);
        }

        // Built once here so getView can reuse it for every playing row.
        mSampleTimerView = View.inflate(this, R.layout.store_album_detail_track_row_playing, null);
        mPersistentPlayerWrapper = new PersistentPlayerWrapper(this, R.id.AlbumDetailViewRoot);
    }

    private void initializeAudioTransport() {
        // Skipped until an album with at least one track has loaded, so an onResume before the
        // first load leaves the transport alone.
        if (mXspf != null && mXspf.getTrackList().size() > 0) {
            mTransport.setAutoAdvance(true);
            mTransport.setOnPlaybackChangedListener(mOnPlaybackChangedListener);
            mTransport.setTrackList(mXspf.getTrackList());
        }
    }

    /**
     * Computed once and cached. It is true as soon as any track's creator differs from the album's
     * creator value, and false otherwise, including for an empty list.
     */
    private boolean isVariousArtists() {
        if (mVariousArtists == null) {
            String artistDefault = mXspf.getValue("creator");
            TrackList tracks = mXspf.getTrackList();
            int size = tracks.size();
            for (int i = 0; i < size; i++) {
                if (!artistDefault.equals(tracks.get(i).getCreator())) {
                    mVariousArtists = true;
                    break;
                }
            }
            if (mVariousArtists == null) {
                mVariousArtists = false;
            }
        }
        return mVariousArtists.booleanValue();
    }

    private void playTrack(String asin) {
        // Unknown ASINs are ignored. The transport gets the track index, while the list scrolls to
        // that track's position.
        Integer index = mASINToIndexMap.get(asin);
        if (index != null) {
            mTransport.playAt(index.intValue());
            mViews.mListView.setSelection(mIndexToPosition[index.intValue()]);
        }
    }

    private void reload() {
        // The track ASIN extra, when present, becomes the loader's filter. Each call starts a new
        // loader thread.
        String trackAsin = getStringExtraOrNull(EXTRA_TRACK_ASIN);
        new LoaderThread(trackAsin).start();
    }

    /**
     * Opens the album screen without the daily deal flag.
     * @param context
     * @param albumAsin
     */
    public static void start(Activity context, String albumAsin) {
        final boolean dailyDeal = false;
        start(context, albumAsin, dailyDeal);
    }

    /**
     * Opens the album screen for a single track of the album; does nothing without a track ASIN.
     * @param context
     * @param albumAsin
     * @param trackAsin
     */
    public static void start(Activity context, String albumAsin, String trackAsin) {
        // With no track ASIN no activity starts. Single-track launches always set the daily-deal
        // flag to false.
        if ((trackAsin == null) || (trackAsin.length() == 0)) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, AlbumDetailActivity.class);
        intent.putExtra(EXTRA_ALBUM_ASIN, albumAsin);
        intent.putExtra(EXTRA_TRACK_ASIN, trackAsin);
        intent.putExtra(EXTRA_PROMO_DAILY_DEAL, false);
        intent.setAction(Intent.ACTION_VIEW);
        context.startActivityForResult(intent, 0);
    }

    /**
     * Opens the album screen; does nothing without an album ASIN.
     * @param context
     * @param albumAsin
     * @param dailyDeal
     */
    public static void start(Activity context, String albumAsin, boolean dailyDeal) {
        if ((albumAsin == null) || (albumAsin.length() == 0)) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, AlbumDetailActivity.class);
        intent.putExtra(EXTRA_ALBUM_ASIN, albumAsin);
        intent.putExtra(EXTRA_PROMO_DAILY_DEAL, dailyDeal);
        intent.setAction(Intent.ACTION_VIEW);
        context.startActivityForResult(intent, 0);
    }

    private void startPurchase(View v, BuyOverlayView overlay, Purchasable purchasable) {
        // Only clicks from BuyButton views start a purchase. A purchasable whose ASIN is null or
        // empty gets an error dialog instead of the overlay.
        if (v instanceof BuyButton) {
            if (purchasable != null && (purchasable.getASIN() == null ||
                    purchasable.getASIN().length() == 0)) {
                AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
                errorDialog.setTitle("Purchase failed.");
                errorDialog.setMessage("Invalid ASIN for selected product.");
                errorDialog.setPositiveButton("OK", null);
                errorDialog.show();
            }
            else {
                overlay.show((BuyButton) v, purchasable);
            }
        }
    }

    private void stopSamplePlayback() {
        // Resetting both stops the adapter from drawing a playing row and stops countdown updates
        // from writing to an old label.
        mPlayingIndex = -1;
        mPlayingTimer = null;
    }

    private void updateFromMetadata() {
        Xspf xspf = mXspf;
        Views views = mViews;

        String title = xspf.getValue("title");
        views.mAlbumTitle.setText(title);
        views.mAlbumArtist.setText(xspf.getValue("creator"));
        views.mReleaseDate.setText(
                formatReleaseDate(xspf.getValue("originalReleaseDate")));

        // Setup the "buy" button.
        BuyButtonUtility.setFromXspf(views.mBuyButton, mXspf);

        // A missing or non-numeric rating stays 0.0, and a rating of 0.0 hides the rating view.
        double overallRating = 0.0d;
        try {
            overallRating = Double.parseDouble(xspf.getValue("averageOverallRating"));
        }
        catch (NumberFormatException e) {}
        views.mRatingView.setRating(overallRating);
        if (overallRating == 0.0) {
            views.mRatingView.setVisibility(View.GONE);
        }

        // Lookup the album art.
        String imageMedium = xspf.getValue("imageMedium");
        // Recording the job id lets onJobFinished ignore results from earlier loads.
        mImageLoaderJobId = addJob(new SingleImageLoaderJob(this, imageMedium));

        // Set the placeholder image before the album art loader job returned.
        views.mAlbumArt.setImageResource(R.drawable.artwork_placeholder);

        // Force the track list adapter to reload its items.
        mTrackListAdapter.notifyDataSetChanged();
    }

    private Runnable mPlaybackTimerTick = new Runnable() {
        @Override
        public void run() {
            if (mIsPlaying) {
                // Reschedules itself first, then refreshes. Once mIsPlaying is false, the next run
                // neither reschedules nor updates, which ends the loop.
                mHandler.postDelayed(mPlaybackTimerTick, 1000);
                updateSampleHelperTimeRemaining();
            }
        }
    };

    private void updateSampleHelperTimeRemaining() {
        if (mPlayingTimer != null) {
            // Shows the remaining time as a colon and two digits, so 7 becomes ":07". The adapter
            // is notified on every call, so each tick rebinds the visible rows.
            mPlayingTimer.setText(String.format(":%02d", mTransport.getPlaybackTimeRemaining()));
        }
        mTrackListAdapter.notifyDataSetChanged();
    }

    public View getView(int position) {
        // getChildAt counts only the children currently on screen, so this index is relative to
        // the first visible row, not an adapter position.
        return mViews.mListView.getChildAt(position);
    }

    public int getPlaybackState() {
        return mTransport.getPlaybackState();
    }

}
