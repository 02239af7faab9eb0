/*
 * Shows a store list of ranked track rows, loaded page by page from a provider that the launch
 * extras select: artist tracks, search results, or top tracks. Tapping a row starts or stops a
 * sample on the AudioTransport from AudioTransport.getInstance. The playback listener sets
 * mIsSamplePlaying, starts a one-second ticker that redraws the playing row's countdown, and
 * clears mPlayingIndex on stop. Title and duration strings are built per appended chunk and kept
 * parallel to mTrackList by position. The transport is bound in initialize and onResume and
 * released in onPause.
 */
package com.amazon.mp3.store.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.store.activity.util.ListViewContextMenu;
import com.amazon.mp3.store.media.AudioTransport;
import com.amazon.mp3.store.metadata.Track;
import com.amazon.mp3.store.metadata.TrackList;
import com.amazon.mp3.store.metadata.provider.AbstractArtistListProvider;
import com.amazon.mp3.store.metadata.provider.ArtistTracksListProvider;
import com.amazon.mp3.store.metadata.provider.ListProvider;
import com.amazon.mp3.store.metadata.provider.SearchTrackListProvider;
import com.amazon.mp3.store.metadata.provider.TopTracksListProvider;
import com.amazon.mp3.store.util.BuyButtonUtility;
import com.amazon.mp3.store.view.BuyButton;
import com.amazon.mp3.util.AudioPlaybackUtil;
import com.amazon.mp3.util.Log;

import java.util.AbstractCollection;
import java.util.ArrayList;

public class TrackActivity extends AbstractChunkLoaderActivity {
    private static final String TAG = "TrackActivity";
    /**
     * Once mTrackList already holds this many tracks, isFull turns true and loadNextPage stops
     * asking the provider for pages; it also sizes the two formatted-string lists.
     */
    private static final int MAXIMUM_DISPLAYABLE_TRACKS = 100;
    /**
     * Pages fetched so far; loadNextPage asks for page mLoadedPageCount + 1, so the first request
     * is page 1. updateModel resets it to 0.
     */
    private int mLoadedPageCount = 0;

    /** Keeps track of whether the server provided our max tracks */
    private volatile boolean mIsFull = false;

    /**
     * getItemViewType returns VIEW_TYPE_PLAYING only for the row at mPlayingIndex, so the two row
     * layouts are recycled separately; TOTAL_VIEW_TYPES must match the number of types.
     */
    private static final int VIEW_TYPE_NOT_PLAYING = 0;
    private static final int VIEW_TYPE_PLAYING = 1;
    private static final int TOTAL_VIEW_TYPES = 2;

    /**
     * Model list indexed by adapter position; mFormattedTitles and mFormattedDurations must hold
     * entries at the same positions.
     */
    private TrackList mTrackList = new TrackList();
    /** The rank offset to apply when indexing an incoming list of Tracks */
    private int mRankOffset = 0;

    /**
     * Replaced by initialize and both updateModel overloads.
     */
    private ListProvider<TrackList> mTrackListProvider;

    /**
     * A no-argument Handler uses the looper of the thread that builds the activity, so the
     * ticker's posts run there.
     */
    private Handler mHandler = new Handler();

    private AudioTransport mTransport;

    /**
     * -1 means no row is playing; togglePlaybackForIndex sets it and stopSamplePlayback resets it.
     */
    private int mPlayingIndex = -1;

    /** Track duration as a string */
    private ArrayList<String> mFormattedDurations;

    /** Formatted track title; includes rank */
    private ArrayList<String> mFormattedTitles;

    // Timer for the playback
    private Runnable mPlaybackTimerTick = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while a sample plays, so the ticking ends on its
            // own once mIsSamplePlaying goes false.
            if (mIsSamplePlaying) {
                mHandler.postDelayed(mPlaybackTimerTick, 1000);
                updateSampleTimeRemaining();
            }
        }
    };

    // Provide a mechanism so the user knows when a song is playing
    private AudioTransport.OnPlaybackChangedListener mOnPlaybackChangeListener
            = new AudioTransport.OnPlaybackChangedListener() {
        public void onPlaybackStateChanged(int state) {
            synchronized (this) {
                switch (state) {
                case AudioTransport.PLAYBACK_STATE_PLAYING:
                    // The flag gates the ticker, so it must be set before the ticker is posted.
                    mIsSamplePlaying = true;

                    mHandler.post(mPlaybackTimerTick);
                    // Requests a wake lock with a 60000 ms (60 s) timeout.
                    AudioPlaybackUtil.acquireTimedWakeLock(TrackActivity.this, 60000);

                    break;
                case AudioTransport.PLAYBACK_STATE_STOPPED:
                    AudioPlaybackUtil.broadcastPlaybackStopped(TrackActivity.this);

                    mIsSamplePlaying = false;
                    // Clears mPlayingIndex so the row is drawn with the normal layout on the next
                    // refresh.
                    stopSamplePlayback();

                    break;
                case AudioTransport.PLAYBACK_STATE_BUFFERING:
                    AudioPlaybackUtil.broadcastPlaybackStarting(TrackActivity.this);

                    break;
                default:
                    break;
                }

                // Every state change redraws the list, so the playing row switches between
                // spinner, stop icon and countdown.
                onDataSetUpdated();
            }
        }

        public void onPlaybackIndexChanged(int index) {
            // ignore
        }
    };

    private boolean mIsSamplePlaying = false;

    /**
     * View holder stored on each row with setTag, so rebinding avoids repeated findViewById calls.
     */
    private static class ItemTag extends AbstractChunkLoaderActivity.ItemTag {
        TextView mCreatorView;
        TextView mTitleView;
        BuyButton mBuyButton;
        ImageView mImageView;
        View mDurationLayout;
    }

    /**
     * Stops playback, then detaches the listener only if it is still this activity's; a different
     * listener set on the transport is left in place.
     */
    private void deinitailizeAudioTransport() {
        mTransport.stop();
        if (mTransport.getOnPlaybackChangedListener() == mOnPlaybackChangeListener) {
            mTransport.setOnPlaybackChangedListener(null);
        }
    }

    /**
     * Appends one duration and one numbered title per track, counting up from rankOffset; with
     * rankOffset 26 and tracks A, B, C the titles are "26. A", "27. B", "28. C". Because it
     * appends, chunks must be indexed in load order to stay aligned with mTrackList.
     */
    private void indexTrackList(TrackList results, int rankOffset) {
        int rank = rankOffset;
        for (Track track : results) {
            mFormattedDurations.add(AudioPlaybackUtil.formatDuration(track));
            mFormattedTitles.add(rank++ + ". " + track.getTitle());
        }
    }

    /**
     * BROWSE_TYPE 1 chooses artist tracks and 2 a search, each with a rank offset of meta page
     * offset times results per meta page (offset 2 with 25 per meta page gives 50); any other
     * type, or no extras, chooses top tracks.
     */
    private void initialize(Bundle extras) {
        // If no extras provided, initialize default TopTracks list
        ListProvider<TrackList> listProvider = null;
        if (extras != null) {
            if (extras.getInt("com.amazon.mp3.extra.BROWSE_TYPE") == 1) {
                listProvider = new ArtistTracksListProvider(this, extras.getString("com.amazon.mp3.extra.EXTRA_ARTIST_ASIN"), extras
                        .getInt("com.amazon.mp3.extra.EXTRA_META_PAGE_OFFSET"));
                setRankOffset(((AbstractArtistListProvider) listProvider).getMetaPageOffset()
                        * ((AbstractArtistListProvider) listProvider).getResultsPerMetaPage());
            } else if (extras.getInt("com.amazon.mp3.extra.BROWSE_TYPE") == 2) {
                mSearchString = extras.getString("com.amazon.mp3.extra.SEARCH_STRING");
                listProvider = new SearchTrackListProvider(this, mSearchString, getSearchMatchCriteria());
                setRankOffset(((SearchTrackListProvider) listProvider).getMetaPageOffset()
                        * ((SearchTrackListProvider) listProvider).getResultsPerMetaPage());
            } else {
                listProvider = new TopTracksListProvider(this, mGenreConstraint, extras.getBoolean(
                        "com.amazon.mp3.extra.NEWRELEASE", false));
            }
        } else {
            listProvider = new TopTracksListProvider(this, mGenreConstraint, false);
        }

        // Fetched before initializeAudioTransport, which calls methods on it.
        mTransport = AudioTransport.getInstance(this);

        mTrackListProvider = listProvider;
        // New lists discard earlier strings; mTrackList itself is not cleared here.
        mFormattedDurations = new ArrayList<String>(MAXIMUM_DISPLAYABLE_TRACKS);
        mFormattedTitles = new ArrayList<String>(MAXIMUM_DISPLAYABLE_TRACKS);

        initializeAudioTransport();
    }

    /**
     * Stops any current playback, turns auto-advance off and installs this activity's listener.
     */
    private void initializeAudioTransport() {
        RelativeLayout.LayoutParams lp = null;

        lp = new RelativeLayout.LayoutParams(64, 64);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        mTransport.stop();
        mTransport.setAutoAdvance(false);
        mTransport.setOnPlaybackChangedListener(mOnPlaybackChangeListener);
    }

    /**
     * Only resets the row index; callers stop the transport themselves.
     */
    private void stopSamplePlayback(){
        mPlayingIndex = -1;
    }

    /**
     * If the tapped track's ASIN matches the transport's current one, this acts as a stop;
     * otherwise the track is loaded, played from 0 and its row marked as playing.
     */
    private void togglePlaybackForIndex(int index) {
        Track track = mTrackList.get(index);
        String asin = track.getASIN();
        if (mTransport.getPlaybackASIN().equals(asin)) {
            mTransport.stop();
            stopSamplePlayback();

            return;
        }

        mTransport.setTrack(track);
        mTransport.playAt(0);
        mPlayingIndex = index;
    }

    /**
     * Refresh the playing row so its remaining sample time is redrawn.
     */
    private void updateSampleTimeRemaining() {
        // Redraws only the playing row so its countdown label refreshes.
        onDataSetUpdated(mPlayingIndex);
    }

    @Override
    public String getImageUrlForIndex(int index) {
        return mTrackList.get(index).getImageURL();
    }

    @Override
    public Object getItem(int position) {
        return mTrackList.get(position);
    }

    @Override
    protected int getItemViewType(int position) {
        return mPlayingIndex == position
                ? VIEW_TYPE_PLAYING
                : VIEW_TYPE_NOT_PLAYING;
    }

    @Override
    protected int getViewTypeCount() {
        return TOTAL_VIEW_TYPES;
    }

    @Override
    public View getListItemView(int position, View v) {
        final Track track = mTrackList.get(position);

        // Determine if currently playing.
        boolean isPlaybackTrack = track.getASIN().equals(mTransport.getPlaybackASIN());

        // Determine which layout to use.
        int type = getItemViewType(position);

        // Inflate a new view if need.
        if (v == null || v.getId() != R.id.TrackItemView
                || (isPlaybackTrack
                    && mPlayingIndex == position)) {
            switch (type) {
            case VIEW_TYPE_NOT_PLAYING:
                v = View.inflate(this, R.layout.store_track_row, null);
                break;
            case VIEW_TYPE_PLAYING:
                v = View.inflate(this, R.layout.store_track_playing_row, null);
                break;
            }
            ItemTag tag = new ItemTag();

            tag.mCreatorView = (TextView) v.findViewById(R.id.TrackItemCreator);
            tag.mTitleView = (TextView) v.findViewById(R.id.TrackItemTitle);
            tag.mBuyButton = (BuyButton) v.findViewById(R.id.BuyButton);
            tag.mImageView = (ImageView) v.findViewById(R.id.TrackItemImage);
            tag.mDurationLayout = v.findViewById(R.id.TrackItemDurationLayout);

            v.setTag(tag);
        }

        // Get associated tag
        ItemTag tag = (ItemTag) v.getTag();
        // Records the row's current position on the reused holder.
        tag.mPosition = position;

        // Install the contents
        v.setBackgroundResource(R.drawable.listview_item_background);

        tag.mCreatorView.setText(track.getCreator());
        tag.mTitleView.setText(mFormattedTitles.get(position));
        tag.mTitleView.setTag(tag);

        BuyButtonUtility.setFromTrack(tag.mBuyButton, track);

        // For the playing row: a spinner while buffering, or the stop icon and a label such as
        // ":07" for 7 remaining while playing; other states keep the inflated visibility.
        if (mPlayingIndex == position) {
            View sampleTimerView = v.findViewById(R.id.TrackSampleTimerView);
            sampleTimerView.setVisibility(View.VISIBLE);
            sampleTimerView.getLayoutParams().width
                    = getResources().getDimensionPixelSize(R.dimen.track_row_player_size);

            // Tie up the sample view/widgets
            View progress = v.findViewById(R.id.SamplerTimerProgressBar);
            View stop = v.findViewById(R.id.SampleTimerStopIcon);
            TextView label = (TextView) v.findViewById(R.id.SampleTimerLabel);

            // Update the view based on the playback state.
            if (mTransport.getPlaybackState() == AudioTransport.PLAYBACK_STATE_BUFFERING) {
                progress.setVisibility(View.VISIBLE);
                stop.setVisibility(View.GONE);
                label.setVisibility(View.GONE);
            } else if (mTransport.getPlaybackState() == AudioTransport.PLAYBACK_STATE_PLAYING) {
                progress.setVisibility(View.GONE);
                stop.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);

                label.setText(String.format(":%02d", mTransport.getPlaybackTimeRemaining()));
            }

            // Highlight the playing row
            v.setBackgroundResource(R.drawable.listview_item_active_background);
        } else {
            // Non-playing rows show the cached item image, which can be null.
            Drawable image = getItemImage(position);
            tag.mImageView.setImageDrawable(image);
        }
        // INVISIBLE rather than GONE keeps the space of the duration and image on the playing row.
        tag.mDurationLayout.setVisibility(mPlayingIndex == position
                ? View.INVISIBLE
                : View.VISIBLE);
        tag.mImageView.setVisibility(mPlayingIndex == position
                ? View.INVISIBLE
                : View.VISIBLE);
        // Return view
        return v;
    }

    @Override
    public ListProvider<?> getListProvider() {
        return mTrackListProvider;
    }

    @Override
    public int getLoadedPageCount() {
        return mLoadedPageCount;
    }

    @Override
    public AbstractCollection<?> getModelList() {
        return mTrackList;
    }

    /**
     * @return {@link AudioTransport#getPlaybackState()}
     */
    public int getPlaybackState() {
        return mTransport.getPlaybackState();
    }

    @Override
    public boolean isFull() {
        return mIsFull;
    }

    @Override
    public boolean isItemPurchasable(int position) {
        Track result = mTrackList.get(position);
        return result.isPurchasable();
    }

    @Override
    public LoadResult loadNextPage() {
        // Returns at once without contacting the provider once the list is full.
        if (isFull()) {
           return new LoadResult(LOAD_RESULT_ALREADY_FULL, null);
        }

        try {
            // Get the next page.
            TrackList newResults = mTrackListProvider.getPage(mLoadedPageCount + 1);

            // Check results.
            if (newResults == null) {
                return new LoadResult(LOAD_RESULT_CONNECTION_ERROR, null);
            } else if (newResults.size() == 0) {
                return new LoadResult(LOAD_RESULT_NO_RESULTS, null);
            } else {
                synchronized (this) {
                    mLoadedPageCount++;
                    // Decided by the list as it stands here; the new page is handed back in the
                    // LoadResult.
                    mIsFull = mTrackList.size() >= MAXIMUM_DISPLAYABLE_TRACKS;
                    // Publishes mTrackList to the base class as mOriginalList.
                    mOriginalList = mTrackList;
                }
            }
            return new LoadResult(LOAD_RESULT_OK, newResults);
        } catch (Exception e) {
            Log.warning(TAG, "loadNextPage() failed - caught exception", e);
            return new LoadResult(LOAD_RESULT_FAILED, null);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onAppendCollectionFinish(AbstractCollection<?> results, int position) {
        // If this is an incremental update, index the results.
        if (results instanceof TrackList) {
            // First rank is position + mRankOffset + 1: position 0 with no offset numbers from 1,
            // and position 25 with offset 50 numbers from 76.
            indexTrackList((TrackList) results, position + mRankOffset + 1);
        }

        // Notify the adapter that the content has changed.
        onDataSetUpdated();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initialize(getIntent().getExtras());
    }

    @Override
    protected void onGenreConstraintUpdated() {
        // Rebuilds the provider so the updated mGenreConstraint takes effect.
        initialize(getIntent().getExtras());
    }

    @Override
    protected void onItemClicked(int position) {
        // Toggle the current sample playback state.
        togglePlaybackForIndex(position);

        // Update the row in the adapter
        onDataSetUpdated();
    }

    @Override
    protected void onItemCreateContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo, int index) {
        ListViewContextMenu.createMenu(this, menu, mTrackList.get(index));
    }

    @Override
    protected void onItemFocusChanged(View target, boolean hasFocus) {
        ItemTag tag = (ItemTag) target.getTag();
        if (tag != null) {
            // The title scrolls as a marquee while focused and loses ellipsizing otherwise.
            tag.mTitleView.setEllipsize(hasFocus
                    ? TextUtils.TruncateAt.MARQUEE
                    : null);
        }
    }

    @Override
    public void onPause() {
        // Clears the playing row, then stops and detaches the transport so no sample continues
        // while paused; onResume reinstalls the listener.
        stopSamplePlayback();
        deinitailizeAudioTransport();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        initializeAudioTransport();
    }

    public void setRankOffset(int rankOffset) {
        // Only titles indexed after this call use the new offset; rows already built keep their
        // numbers.
        mRankOffset = rankOffset;

        onDataSetUpdated();
    }

    @Override
    public int size() {
        return mTrackList.size();
    }

    @Override
    protected void updateModel(int rankOffset) {
        // In normal loader mode this does nothing; otherwise the model is always rebuilt as an
        // artist track list.
        if (mLoaderMode != LOADER_MODE_NORMAL) {
            mTrackList.clear();
            mFormattedTitles.clear();
            mFormattedDurations.clear();
            mLoadedPageCount = 0;
            mTrackListProvider = new ArtistTracksListProvider(this, getIntent().getStringExtra("com.amazon.mp3.extra.EXTRA_ARTIST_ASIN"),
                    rankOffset);
            setRankOffset(((AbstractArtistListProvider) mTrackListProvider).getMetaPageOffset()
                    * ((AbstractArtistListProvider) mTrackListProvider).getResultsPerMetaPage());
        }
    }

    @Override
    protected void updateModel(String searchString, int rankOffset) {
        // Always resets the list and starts a new search provider at meta page rankOffset; the
        // numbering offset is meta page offset times results per meta page.
        mTrackList.clear();
        mFormattedTitles.clear();
        mFormattedDurations.clear();
        mLoadedPageCount = 0;
        mTrackListProvider = new SearchTrackListProvider(this, searchString, getSearchMatchCriteria());
        ((SearchTrackListProvider) mTrackListProvider).setMetaPageOffset(rankOffset);
        setRankOffset(((SearchTrackListProvider) mTrackListProvider).getMetaPageOffset()
                * ((SearchTrackListProvider) mTrackListProvider).getResultsPerMetaPage());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean updateRow(int position, View v) {
        Drawable image = getItemImage(position);
        ItemTag tag = (ItemTag) v.getTag();
        // The playing row is skipped so its countdown views are left alone; true is returned only
        // when a holder and an image both exist and the image is set.
        if (position == mPlayingIndex) {
            return false;
        }
        if ((tag != null) && (image != null)) {
            tag.mImageView.setImageDrawable(image);
            return true;
        } else {
            return false;
        }
    }
}
