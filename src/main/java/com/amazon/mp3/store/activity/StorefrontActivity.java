/*
 * Runs the store's home screen, which shows a column of album and track promotions, plays short
 * track samples, opens a buy overlay and offers search with recent-query suggestions. onCreate
 * checks the region's locale and then builds the screen in initialize. onResume calls
 * reloadPromotions, which shows the promotions already held by PromotionsJob and queues a new
 * fetch job when none is pending; onJobFinished draws the fetched list and schedules another
 * refresh ten minutes later. Tapping a track row starts a sample on the shared AudioTransport; its
 * state callbacks are posted to mHandler, which updates that row's timer views, and
 * mPlaybackTimerTick refreshes the remaining time each second. onPause stops playback, cancels the
 * refresh, hides the overlay and detaches the artwork callbacks.
 */
package com.amazon.mp3.store.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils.TruncateAt;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.InvalidLocaleActivity;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.service.download.DownloadServiceIntentTypes;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.account.purchase.PurchasableFactory;
import com.amazon.mp3.store.activity.util.ListViewContextMenu;
import com.amazon.mp3.store.dialog.FirstRunDialog;
import com.amazon.mp3.store.job.PromotionsJob;
import com.amazon.mp3.store.media.AudioTransport;
import com.amazon.mp3.store.media.ImageCache;
import com.amazon.mp3.store.metadata.Album;
import com.amazon.mp3.store.metadata.Track;
import com.amazon.mp3.store.util.BuyButtonUtility;
import com.amazon.mp3.store.view.BuyButton;
import com.amazon.mp3.store.view.BuyOverlayView;
import com.amazon.mp3.store.view.RatingView;
import com.amazon.mp3.util.AudioPlaybackUtil;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.SearchSuggestion;
import com.amazon.mp3.view.ActionBar;
import com.amazon.mp3.view.ActionBarUtil;
import com.amazon.mp3.view.ErasableEditText;
import com.amazon.mp3.view.PersistentPlayerWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * addJob, onJobStarted, onJobFinished, showConnectionErrorDialog, hideBuyOverlayView and
 * mPersistentPlayerWrapper are not declared here and come from StoreBaseActivity or its ancestors.
 */
public class StorefrontActivity extends StoreBaseActivity
{
    private static final String TAG = "StorefrontActivity";

    /**
     * Time in milliseconds that showSearchKeyboard waits before asking for the soft keyboard.
     */
    private static final int SHOW_SOFT_KEYBOARD_DELAY = 500;

    /**
     * Static, so the flag is shared by every instance in the process; performStartupMaintenance
     * clears it, so its work runs once per process rather than once per activity.
     */
    private static boolean sIsFirstStart = true;

    /**
     * Bundle key that onSaveInstanceState and onRestoreInstanceState use to carry mPromoJobId
     * across recreation.
     */
    private static final String EXTRA_PROMOTIONS_JOB_ID = "com.amazon.mp3.client.EXTRA_PROMOTIONS_JOB_ID";
    /**
     * Intent extras written by startWithAnywhereLocaleMismatchDialog and read back in initialize.
     */
    private static final String EXTRA_ANYWHERE_LOCALE_MISMATCH = "com.amazon.mp3.EXTRA_ANYWHERE_LOCALE_MISMATCH";
    private static final String EXTRA_ANYWHERE_HOSTNAME = "com.amazon.mp3.EXTRA_ANYWHERE_HOSTNAME";

    /**
     * Created while the activity is being built, so every Runnable posted here runs on that
     * thread: timer ticks, the delayed keyboard, the promotion refresh and the playback callbacks.
     */
    private Handler mHandler = new Handler();

    private InputMethodManager mImm;
    private AudioTransport mTransport;
    private Views mViews = new Views();
    /**
     * The promotions now on screen, in row order. setPromoItems takes the caller's list as it is,
     * and resetPromoItems replaces it with a new empty list; neither mutates the old list.
     */
    private List<PromotionsJob.PromoItem> mPromoItems;

    private LinearLayout mPromoLoadingView;

    /**
     * Job.INVALID means no fetch is pending. reloadPromotions sets the id, onJobFinished clears
     * it, and the job callbacks compare against it to ignore other jobs.
     */
    private long mPromoJobId = Job.INVALID;

    private ActionBar mActionBar;

    /**
     * Label inside the row being previewed that mPlaybackTimerTick writes to. showSampleTimer sets
     * it, and nothing here resets it to null.
     */
    private TextView mPlayingTimer;

    private SearchSuggestion mSuggestionDb;
    private SearchSuggestion.SearchSuggestionAdapter mSuggestionAdapter;

    /**
     * Checked by mPlaybackTimerTick to decide whether to post itself again; onPlaybackStarted sets
     * it and resetPlaybackState clears it.
     */
    private boolean mIsSamplePlaying = false;

    /**
     * Holds view references and layout params that are looked up or built once, then reused for
     * every promotion row and separator.
     */
    static class Views
    {
        LinearLayout mPromoLayout;
        BuyOverlayView mOverlayView;
        LinearLayout.LayoutParams mPromoViewLayoutParams;
        LinearLayout.LayoutParams mSeparatorLayoutParams;
        RelativeLayout.LayoutParams mSampleTimerLayoutParams;
        ErasableEditText mSearchEdit;
        /**
         * The row whose sample is playing, or null when none is. Only one row is previewed at a
         * time, and every playback path reads or clears this field.
         */
        View mPlayingItem;
    }



    /**
     * Posted 600000 ms after a successful fetch and removed in onPause. It reuses
     * reloadPromotions, so it also declines to start a second fetch while one is pending.
     */
    private Runnable mPromoItemsExpiredRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            reloadPromotions();
        }
    };


    /**
     * Runs on the worker thread started by cleanImageDiskCache, so the deletion stays off the UI
     * thread. 48 is passed to ImageCache as the age limit.
     */
    private Runnable mCleanImageDiskCacheRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            ImageCache.deleteImagesOlderThan(48);
        }
    };

    /**
     * Must run before any promotion row or separator is built, because those read these params;
     * initialize calls it first. One LayoutParams object is shared by every promotion row and
     * another by every separator.
     */
    private void cacheLayoutParams()
    {
        mViews.mPromoViewLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mViews.mSeparatorLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.one_dp));

        // Resolves the dimension resource to pixels for the device's density. The same value is
        // used for both width and height, which gives a square.
        int sampleTimerSize = getResources().getDimensionPixelSize(R.dimen.sixty_four_dp);

        mViews.mSampleTimerLayoutParams = new RelativeLayout.LayoutParams(sampleTimerSize, sampleTimerSize);
        mViews.mSampleTimerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mViews.mSampleTimerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mViews.mSampleTimerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    }

    private void cacheSearchString(String search)
    {
        // Uses the same 0 argument that initialize passes to getCursorAdapter, so saved queries
        // feed the suggestion list shown in the search field.
        mSuggestionDb.saveRecentQuery(search, 0);
    }

    private void cleanImageDiskCache()
    {
        // attempts to clean out old cached album art
        Thread trimCache = new Thread(mCleanImageDiskCacheRunnable);
        // A named thread is easier to pick out in thread dumps. The thread is not kept or joined,
        // and it ends when the deletion finishes.
        trimCache.setName("HomeController.CleanAlbumArtCache");
        trimCache.start();
    }

    /**
     * Builds one album row and appends it to mPromoLayout. The cast to Album is safe only because
     * setPromoItems checks instanceof first. The PromoItem is stored as the tag of both the row
     * and its buy button, and the click, context-menu and buy listeners read it back through
     * getTag.
     */
    private void createAlbumPromoView(final PromotionsJob.PromoItem promoItem)
    {
        final View promoView = View.inflate(this, R.layout.store_promo_album_row, null);

        mViews.mPromoLayout.addView(promoView, mViews.mPromoViewLayoutParams);

        Album album = (Album)promoItem.mMetadata;



        // Set promotion item title
        TextView promoItemTitle = (TextView)promoView.findViewById(R.id.PromoItemTitle);
        promoItemTitle.setText(promoItem.mPromoTitle);

        // Set promo album artist
        TextView promoAlbumArtist = (TextView)promoView.findViewById(R.id.PromoAlbumItemCreator);
        promoAlbumArtist.setText(album.getCreator());

        // Set promo album title
        TextView promoAlbumTitle = (TextView)promoView.findViewById(R.id.PromoAlbumItemTitle);
        promoAlbumTitle.setText(album.getTitle());

        // Set promo album rating
        double rating = album.getRating();
        // A rating of zero or less hides the stars with GONE so they take no space. For example,
        // 0.0 hides them and 3.5 shows three and a half.
        if (rating > 0.0)
        {
            RatingView promoAlbumRating = (RatingView)promoView.findViewById(R.id.PromoAlbumItemRating);
            promoAlbumRating.setRating(rating);
        }
        else
        {
            RatingView promoAlbumRating = (RatingView)promoView.findViewById(R.id.PromoAlbumItemRating);
            promoAlbumRating.setVisibility(View.GONE);
        }

        // Set the album thumbnail
        ImageView icon = (ImageView) promoView.findViewById(R.id.PromoItemImage);
        // The drawable object belongs to the PromoItem rather than to this row;
        // resetPromoItemArtworkCallbacks detaches its callback on pause.
        icon.setImageDrawable(promoItem.mAlbumArt);

        // Set up the buy button
        BuyButton buyButton = (BuyButton) promoView.findViewById(R.id.BuyButton);
        buyButton.setOnClickListener(mBuyButtonClickListener);
        buyButton.setTag(promoItem);
        BuyButtonUtility.setFromAlbum(buyButton, album);

        // Set promotion view tag to point to promotion item so it can be referenced for later use.
        promoView.setTag(promoItem);
        promoView.setOnClickListener(mAlbumItemClickListener);
        promoView.setOnCreateContextMenuListener(mPromoItemCreateContextMenuListener);

        // Handle focus change to turn on marquee.
        promoView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                TextView promoItemTitle = (TextView) promoView.findViewById(R.id.PromoItemTitle);
                promoItemTitle.setEllipsize(hasFocus ? TruncateAt.MARQUEE : null);
            }
        });
    }

    /**
     * Returns a full-width line whose height is the one_dp dimension. setPromoItems adds one after
     * each promotion.
     */
    private View createSeparatorView()
    {
        int largeAlphaColor = getResources().getColor(R.color.separator);

        View separatorView = new View(this);
        separatorView.setLayoutParams(mViews.mSeparatorLayoutParams);
        separatorView.setBackgroundColor(largeAlphaColor);
        separatorView.setVisibility(View.VISIBLE);

        return separatorView;
    }

    /**
     * Builds one track row, with the same tagging and listeners as album rows except that a tap
     * plays a sample. When a promotion is skipped here no row is added, but setPromoItems still
     * appends a separator after it.
     */
    private void createTrackPromoView(final PromotionsJob.PromoItem promoItem)
    {
        Track track = (Track) promoItem.mMetadata;
        // Both strings are compared ignoring case. For example, a promotion titled with the
        // free-song string whose price text is not the free string is dropped; a free-song
        // promotion priced as free, or any other title, is shown.
        if (promoItem.mPromoTitle.equalsIgnoreCase(getString(R.string.dmusic_album_detail_free_song_title))
                && !track.getPrice().equalsIgnoreCase(getString(R.string.dmusic_buy_free)))
        {
            // Skip a free-song promotion whose track is not priced as free.
            return;
        }

        // The view is inflated only after the check, so a skipped promotion costs no inflation.
        final View promoView = View.inflate(this, R.layout.store_promo_track_row, null);

        mViews.mPromoLayout.addView(promoView, mViews.mPromoViewLayoutParams);

        // Set the title of the view
        TextView promoItemTitle = (TextView)promoView.findViewById(R.id.PromoItemTitle);
        promoItemTitle.setText(promoItem.mPromoTitle);

        // Set promo track artist
        TextView promoTrackArtist = (TextView)promoView.findViewById(R.id.PromoTrackItemCreator);
        promoTrackArtist.setText(track.getCreator());

        // Set promo track title
        TextView promoTrackTitle = (TextView)promoView.findViewById(R.id.PromoTrackItemTitle);
        promoTrackTitle.setText(track.getTitle());
        
        // Set promo track sample string
        TextView promoTrackSampleText = (TextView)promoView.findViewById(R.id.PromoTrackItemPlaySample);
        promoTrackSampleText.setText(R.string.dmusic_track_play_sample);

        // Set the icon of the album
        ImageView icon = (ImageView) promoView.findViewById(R.id.PromoItemImage);
        icon.setImageDrawable(promoItem.mAlbumArt);

        // Set up buy button
        BuyButton buyButton = (BuyButton)promoView.findViewById(R.id.BuyButton);
        buyButton.setOnClickListener(mBuyButtonClickListener);
        buyButton.setTag(promoItem);
        BuyButtonUtility.setFromTrack(buyButton, track);

        // Set promotion view tag to point to promotion item so it can be referenced for later use.
        promoView.setTag(promoItem);
        // Tapping the row starts or stops its sample through mTrackItemClickListener, which relies
        // on the tag set just above.
        promoView.setOnClickListener(mTrackItemClickListener);
        promoView.setOnCreateContextMenuListener(mPromoItemCreateContextMenuListener);

        // Handle focus change to turn on marquee.
        promoView.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                TextView promoItemTitle = (TextView) promoView.findViewById(R.id.PromoItemTitle);
                promoItemTitle.setEllipsize(hasFocus ? TruncateAt.MARQUEE : null);
            }
        });

    }

    /**
     * Order matters here. cacheLayoutParams must run before any rows are built.
     * requestWindowFeature must come before setContentView, as Android requires, and every
     * findViewById must come after it. mPromoItems must exist before reloadPromotions or
     * showPromoLoadingSpinner read it. onCreate runs this only when the locale is supported.
     */
    private void initialize()
    {
        cacheLayoutParams();

        mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        mTransport = AudioTransport.getInstance(this);

        // Keystrokes that no view handles start an application-defined search.
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
        // The volume keys control the music stream, so the sample's volume can be set even before
        // playback starts.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.store_home_activity);

        mPromoLoadingView = (LinearLayout) findViewById(R.id.HomePromoLoadingView);

        // The Bestsellers button opens BestSellingTabActivity and the New Releases button opens
        // NewReleaseTabActivity through the listeners named here.
        findViewById(R.id.HomeBestsellersButton).setOnClickListener(mOnTopAlbumsClickListener);
        findViewById(R.id.HomeNewReleasesButton).setOnClickListener(mOnTopTracksClickListener);
        findViewById(R.id.HomeGenreBrowseButton).setOnClickListener(mGenreBrowseClickListener);
        findViewById(R.id.HomeSearchButton).setOnClickListener(mSearchClickListener);

        mViews.mOverlayView = (BuyOverlayView) findViewById(R.id.BuyOverlayView);
        mViews.mPromoLayout = (LinearLayout)findViewById(R.id.HomePromoLayout);
        mViews.mSearchEdit = (ErasableEditText) findViewById(R.id.HomeSearchEditText);

        mSuggestionDb = SearchSuggestion.getInstance(this);
        // The adapter's cursor is closed in onDestroy.
        mSuggestionAdapter = mSuggestionDb.getCursorAdapter(0);

        mViews.mSearchEdit.setAdapter(mSuggestionAdapter);
        mViews.mSearchEdit.setOnEditorActionListener(mSearchEditActionListener);

        // Create and setup the action bar
        mActionBar = (ActionBar) findViewById(R.id.ActionBar);
        ActionBarUtil.setupActionBar(mActionBar, this.getClass());

        // Starts empty rather than null, so the first setPromoItems call compares against an empty
        // list and the artwork loop in onPause can iterate safely.
        mPromoItems = new ArrayList<PromotionsJob.PromoItem>();

        // Does its work only for the first activity created in the process; see sIsFirstStart.
        performStartupMaintenance();

        mPersistentPlayerWrapper = new PersistentPlayerWrapper(this, R.id.StoreBrowseView);

        // Show the locale mismatch dialog when the launching intent asks for it
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            boolean isLocaleMismatch = bundle.getBoolean(EXTRA_ANYWHERE_LOCALE_MISMATCH, false);
            if (isLocaleMismatch)
            {
                String packageUrl = bundle.getString(EXTRA_ANYWHERE_HOSTNAME);
                AnywhereLocaleMismatchActivity.start(StorefrontActivity.this, packageUrl);
            }
        }
    }


    /**
     * Runs on the main thread through mHandler. If no row is playing, for example because the user
     * already stopped it, it only logs and returns. Otherwise it sets the flag before posting the
     * tick, so the tick posts itself again, and then swaps the row's loading spinner for the
     * countdown label and stop icon.
     */
    private void onPlaybackStarted()
    {
        if (mViews.mPlayingItem == null)
        {
            Log.debug(TAG, "mViews.mPlayingItem isFinishing(): " + isFinishing());
            return;
        }

        mIsSamplePlaying = true;
        mHandler.post(mPlaybackTimerTick);

        View promoTimerView = mViews.mPlayingItem.findViewById(R.id.TrackPromoSampleTimerView);
        if (promoTimerView != null)
        {
            promoTimerView.findViewById(R.id.SampleTimerStopIcon).setVisibility(View.VISIBLE);
            promoTimerView.findViewById(R.id.SamplerTimerProgressBar).setVisibility(View.GONE);
            mViews.mPlayingItem.findViewById(R.id.SampleTimerLabel).setVisibility(View.VISIBLE);
            mViews.mPlayingItem.findViewById(R.id.SampleTimerStopIcon).setVisibility(View.VISIBLE);
            
            // Keep the device awake for a while during the sample preview.
            AudioPlaybackUtil.acquireTimedWakeLock(this, 60000);
            return;
        }
        else
        {
            Log.debug(TAG, "promoTimerView isFinishing(): " + isFinishing());
        }
    }

    /**
     * Hides the row's timer container along with its label and stop icon, after resetPlaybackState
     * has restored the row's art, background and duration.
     */
    private void onPlaybackStopped()
    {
        // The timer view is taken from the playing row before resetPlaybackState clears it; a row
        // the user stopped is already cleared, and the content view's first timer is taken then.
        View promoTimerView = (mViews.mPlayingItem != null)
                ? mViews.mPlayingItem.findViewById(R.id.TrackPromoSampleTimerView)
                : findViewById(R.id.TrackPromoSampleTimerView);
        resetPlaybackState();
        promoTimerView.setVisibility(View.GONE);
        promoTimerView.findViewById(R.id.SampleTimerLabel).setVisibility(View.GONE);
        promoTimerView.findViewById(R.id.SampleTimerStopIcon).setVisibility(View.GONE);
    }

    /**
     * An empty field does nothing. A non-empty query is saved to the recent suggestions before the
     * results screen is opened.
     */
    private void performSearch()
    {
        String query = mViews.mSearchEdit.getText().toString();
        if(query != null && query.length() > 0)
        {
            cacheSearchString(query);
            startActivity(StoreActivityFactory.intentForSearchString(this, query, 0));
        }
    }

    /**
     * Cleans the image cache and asks the download service to queue pending downloads, once per
     * process.
     */
    private void performStartupMaintenance()
    {
        if (sIsFirstStart)
        {
            // schedule the job to clean up and organize the image disk cache
            cleanImageDiskCache();

            startService(DownloadServiceIntentTypes.createNewIntent(
                    DownloadServiceIntentTypes.ACTION_QUEUE_PENDING_DOWNLOADS));

            sIsFirstStart = false;
        }
    }

    /**
     * Called from onResume, the ten-minute refresh and onRetryConnection. Because setPromoItems
     * skips equal lists, redisplaying the cached promotions costs nothing when they have not
     * changed.
     */
    private void reloadPromotions()
    {
        // Locking on the activity keeps a reload from starting a second fetch job while one is
        // pending. The cached promotions are shown first, and a new job is queued only when no
        // fetch is outstanding.
        synchronized (this)
        {
            // Directly add the cached promotion items to the list if there are any.
            setPromoItems(PromotionsJob.getPromotions());

            if (mPromoJobId == Job.INVALID)
            {
                // Create the promotion items fetch job.
                mPromoJobId = addJob(new PromotionsJob());
            }
        }
    }

    /**
     * The listener is removed first, so the transport sends no more callbacks for this row.
     * setTrackImageVisible ignores null, so this is safe to call when nothing is playing. Clearing
     * mPlayingItem is what lets the next track tap start a new sample.
     */
    private void resetPlaybackState()
    {
        mTransport.setOnPlaybackChangedListener(null);
        mIsSamplePlaying = false;

        setTrackImageVisible(mViews.mPlayingItem, true);
        if (mViews.mPlayingItem != null)
        {
            mViews.mPlayingItem.setBackgroundResource(R.drawable.listview_item_background);
            mViews.mPlayingItem.findViewById(R.id.PromoTrackDurationLayout).setVisibility(View.VISIBLE);

            mViews.mPlayingItem = null;
        }
    }

    /**
     * Clearing each drawable's callback stops the shared artwork from invalidating this activity's
     * image views once it is no longer showing. Items without art are skipped.
     */
    private void resetPromoItemArtworkCallbacks()
    {
        for (PromotionsJob.PromoItem promoItem : mPromoItems)
        {
            if (promoItem.mAlbumArt != null)
            {
                promoItem.mAlbumArt.setCallback(null);
            }
        }
    }
    /**
     * The rows and the list are emptied together, so the layout and mPromoItems stay in step.
     */
    private void resetPromoItems()
    {
        mViews.mPromoLayout.removeAllViews();
        mPromoItems = new ArrayList<PromotionsJob.PromoItem>();
    }

    private void selectSearchText()
    {
        mViews.mSearchEdit.selectAll();
    }

    /**
     * The same-reference check comes first and skips the equality call; equal contents also leave
     * the rows alone, so a row that is previewing keeps its state. A null list clears the screen
     * and leaves mPromoItems empty. For example, three promotions with none skipped give six
     * children: a row and a separator for each.
     */
    private void setPromoItems(List<PromotionsJob.PromoItem> promoItems)
    {
        // If the lists are the same then don't update the UI.
        if ((promoItems != mPromoItems) && !PromotionsJob.promoItemListsEqual(promoItems, mPromoItems))
        {
            resetPromoItems();

            if (promoItems != null)
            {
                mPromoItems = promoItems;

                for (PromotionsJob.PromoItem promoItem : mPromoItems)
                {
                    if (promoItem.mMetadata instanceof Album)
                    {
                        createAlbumPromoView(promoItem);
                    }
                    else if (promoItem.mMetadata instanceof Track)
                    {
                        createTrackPromoView(promoItem);
                    }

                    mViews.mPromoLayout.addView(createSeparatorView());
                }
            }
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the row keeps its layout while the art is hidden. A null
     * view or a row without the image is ignored.
     */
    private void setTrackImageVisible(View v, boolean visible)
    {
        if (v != null)
        {
            ImageView trackImageView = (ImageView) v.findViewById(R.id.PromoItemImage);
            if (trackImageView != null)
            {
                trackImageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                trackImageView.invalidate();
            }

            v.invalidate();
        }
    }

    private void showFirstRunDialog()
    {
        new FirstRunDialog(this).showIfFirstRun();
    }

    /**
     * The spinner appears only when nothing is displayed yet, either an empty list or an empty
     * layout. A refresh over existing rows leaves them visible without a spinner. onJobFinished
     * hides it again.
     */
    private void showPromoLoadingSpinner()
    {
        if (mPromoLoadingView != null)
        {
            if((mPromoItems.size() <= 0) || (mViews.mPromoLayout.getChildCount() <= 0))
            {
                mPromoLoadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Puts the playing row into its loading state, with the progress bar shown and the label and
     * stop icon hidden, until onPlaybackStarted swaps them. mViews.mPlayingItem must already be
     * set; the track click listener sets it just before calling this.
     */
    private void showSampleTimer()
    {
        mViews.mPlayingItem.findViewById(R.id.TrackPromoSampleTimerView).setVisibility(View.VISIBLE);
        mPlayingTimer = (TextView)mViews.mPlayingItem.findViewById(R.id.SampleTimerLabel);
        mViews.mPlayingItem.findViewById(R.id.SampleTimerStopIcon).setVisibility(View.GONE);
        mViews.mPlayingItem.findViewById(R.id.SampleTimerLabel).setVisibility(View.GONE);
        mViews.mPlayingItem.findViewById(R.id.SamplerTimerProgressBar).setVisibility(View.VISIBLE);
    }

    /**
     * The request waits SHOW_SOFT_KEYBOARD_DELAY ms before asking for the keyboard on the search
     * field.
     */
    private void showSearchKeyboard()
    {
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mImm.showSoftInput(mViews.mSearchEdit, 0);
            }
        }, SHOW_SOFT_KEYBOARD_DELAY);
    }

    public static void start(Activity activity)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(activity, StorefrontActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing instance of this
        // screen in the task, so returning here does not stack copies.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Same as start, but adds the extras that make initialize open AnywhereLocaleMismatchActivity
     * with the given url.
     */
    public static void startWithAnywhereLocaleMismatchDialog(Activity activity, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(activity, StorefrontActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_ANYWHERE_LOCALE_MISMATCH, true);
        intent.putExtra(EXTRA_ANYWHERE_HOSTNAME, url);
        activity.startActivity(intent);
    }

    /**
     * Stops the transport and then restores the playing row right away, without waiting for a stop
     * callback.
     */
    private void stopPlayback()
    {
        mTransport.stop();
        resetPlaybackState();
    }

    /**
     * Runs for both the down and the up event of Back. The event is always passed on, so Back
     * keeps its default behaviour after the overlay is hidden.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            hideBuyOverlayView();
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Handles a finger going down outside the search field while it has focus and the keyboard is
     * active. For example, a field at (10,100) that is 300 by 50 gives the rect (10,100) to
     * (310,150); a touch at raw (200,400) falls outside, so the keyboard is hidden. Raw
     * coordinates are used because the rect is in screen coordinates. The touch is still
     * dispatched afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mViews.mSearchEdit.hasFocus() && mImm.isActive() &&
                ev.getAction() == MotionEvent.ACTION_DOWN) {

            int[] location = new int[2];
            mViews.mSearchEdit.getLocationOnScreen(location);

            Rect rect = new Rect(location[0], location[1],
                                 location[0] + mViews.mSearchEdit.getWidth(),
                                 location[1] + mViews.mSearchEdit.getHeight());

            if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                mImm.hideSoftInputFromWindow(mViews.mSearchEdit.getWindowToken(), 0);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        // Any trackball movement or press hides the soft keyboard, and the event is still
        // dispatched.
        if (mImm.isActive()) {
            // Hide the IME on any trackball event.
            mImm.hideSoftInputFromWindow(mViews.mSearchEdit.getWindowToken(), 0);
        }

        return super.dispatchTrackballEvent(event);
    }

    /**
     * Get the playback state
     * @return Playback state
     * @see AudioTransport#getPlaybackState()
     */
    public int getPlaybackState()
    {
        return mTransport.getPlaybackState();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Menu items are handled by the same helper that built the menu in
        // mPromoItemCreateContextMenuListener.
        return ListViewContextMenu.onContextMenuItemSelected(this, item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // When the locale is unsupported, initialize never runs, so the views, transport and
        // adapter stay null. Because finish is called during onCreate, the activity goes straight
        // to onDestroy.
        super.onCreate(savedInstanceState);

        // Redirect to the invalid locale screen when the detected locale is unsupported.
        if (!Configuration.getRegion().isDetectedLocaleSupported())
        {
            InvalidLocaleActivity.start(this);
            finish();
        }
        else
        {
            initialize();
        }
    }

    @Override
    protected void onDestroy()
    {
        // The null check covers the unsupported-locale path, where the adapter was never created.
        if (mSuggestionAdapter != null)
        {
            DbUtil.closeCursor(mSuggestionAdapter.getCursor());
        }

        super.onDestroy();
    }

    @Override
    protected void onJobFinished(long jobId, Job job, int resultCode, Bundle result)
    {
        // Results from any other job are ignored.
        if (jobId == mPromoJobId)
        {
            // The cast happens before the result is checked; it relies on the id having come from
            // a PromotionsJob queued in reloadPromotions.
            PromotionsJob promoJob = (PromotionsJob)job;

            if (resultCode == Job.RESULT_SUCCESS)
            {
                // Set the promotion items
                setPromoItems(PromotionsJob.getPromotions());

                // Enqueue a runnable that will refresh the promo
                // items after 10 minutes
                mHandler.postDelayed(mPromoItemsExpiredRunnable, 600000);
            }
            else if(resultCode == Job.RESULT_ERROR)
            {
                // Only HTTP client failures show the connection dialog. Other errors, and result
                // codes that are neither success nor error, only hide the spinner.
                if (promoJob.getFailureCause() instanceof AbstractHttpClient.HttpClientException)
                {
                    // show dialog error: Not able to connect
                    showConnectionErrorDialog();
                }
            }

            // On every outcome the spinner is hidden and the id is cleared, so the next
            // reloadPromotions can queue a new fetch.
            if (mPromoLoadingView != null)
            {
                mPromoLoadingView.setVisibility(View.GONE);
            }
            mPromoJobId = Job.INVALID;
        }
    }

    @Override
    protected void onJobStarted(long jobId, Job job)
    {
        // Shows the spinner only for the promotions job and only when nothing is on screen yet.
        if (jobId == mPromoJobId)
        {
            showPromoLoadingSpinner();
        }
    }

    @Override
    protected void onPause()
    {
        // Stopping first restores the playing row and unregisters the transport listener before
        // the activity leaves the screen.
        stopPlayback();

        // Cancel the pending promo refresh.
        mHandler.removeCallbacks(mPromoItemsExpiredRunnable);

        // Remove any buy overlay from view
        mViews.mOverlayView.setVisibility(View.GONE);

        // Detach the callbacks of the promo artwork drawables.
        resetPromoItemArtworkCallbacks();

        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState( Bundle instate )
    {
        super.onRestoreInstanceState(instate);

        if( instate != null )
        {
            // The pending job id survives recreation, so onJobFinished can still match a fetch
            // started by the previous instance.
            mPromoJobId = instate.getLong(EXTRA_PROMOTIONS_JOB_ID, Job.INVALID);
        }
    }

    @Override
    protected void onResume()
    {
        // Runs on each resume. Promotions are reloaded every time the screen returns, and the
        // search text is selected so that typing replaces the previous query.
        showFirstRunDialog();
        reloadPromotions();
        selectSearchText();

        super.onResume();
    }

    @Override
    protected void onRetryConnection()
    {
        // Reloads in the same way as the refresh, so no second job is queued if one is still
        // pending.
        reloadPromotions();
    }

    @Override
    protected void onSaveInstanceState( Bundle outstate )
    {
        super.onSaveInstanceState(outstate);

        // Stored so a fetch that is still running can be matched after recreation.
        outstate.putLong(EXTRA_PROMOTIONS_JOB_ID, mPromoJobId);
    }

    @Override
    public boolean onSearchRequested()
    {
        // Returning true tells the framework the search was handled here, by showing the keyboard
        // for the inline field.
        showSearchKeyboard();
        return true;
    }

    @Override
    protected void onSessionConnected(long sessionId)
    {
        // Shows the spinner when a fetch is still pending once the session is connected, for
        // example after the id was restored.
        if (mPromoJobId != Job.INVALID)
        {
            // Show the loading spinner while the promo fetch job is pending
            showPromoLoadingSpinner();
        }
    }

    /**
     * Reads the PromoItem from the row's tag and builds the menu from its metadata, for album and
     * track rows alike.
     */
    private OnCreateContextMenuListener mPromoItemCreateContextMenuListener = new OnCreateContextMenuListener()
    {

        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
        {
            PromotionsJob.PromoItem promoItem = (PromotionsJob.PromoItem) v.getTag();
            ListViewContextMenu.createMenu(StorefrontActivity.this, menu, promoItem.mMetadata);
        }

    };

    private TextView.OnEditorActionListener mSearchEditActionListener = new TextView.OnEditorActionListener()
    {

        // Every editor action runs the search whatever its id, and returning true consumes it.
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            performSearch();

            return true;
        }

    };

    /**
     * There are three cases. Tapping the row that is playing stops it. Tapping another row while
     * one plays only stops the current one, so a further tap is needed to start the new one. When
     * nothing is playing, the tapped row starts.
     */
    private OnClickListener mTrackItemClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View itemView)
        {
            if (itemView == mViews.mPlayingItem)
            {
                mViews.mPlayingItem.findViewById(R.id.TrackPromoSampleTimerView)
                        .setVisibility(View.GONE);

                stopPlayback();
            }
            else if (mViews.mPlayingItem != null)
            {
                mViews.mPlayingItem.findViewById(R.id.TrackPromoSampleTimerView)
                        .setVisibility(View.GONE);

                stopPlayback();
            }
            else
            {
                // Hide the track image while the preview plays
                setTrackImageVisible(itemView, false);

                mViews.mPlayingItem = itemView;
                itemView.setBackgroundResource(R.drawable.listview_item_active_background);
                itemView.findViewById(R.id.PromoTrackDurationLayout).setVisibility(View.INVISIBLE);

                PromotionsJob.PromoItem promoItem = (PromotionsJob.PromoItem)itemView.getTag();
                // The listener is registered before setTrack and playAt, so the state changes
                // caused by starting playback reach this activity.
                mTransport.setOnPlaybackChangedListener(mPlaybackStateListener);
                mTransport.setTrack((Track)promoItem.mMetadata);
                mTransport.playAt(0);


                // Called after mPlayingItem is set, which it needs.
                showSampleTimer();
            }
        }

    };

    /**
     * Posts itself again every 1000 ms while mIsSamplePlaying is true and stops once
     * resetPlaybackState clears the flag. The text is the remaining value padded to two digits, so
     * 7 shows as ":07" and 30 as ":30".
     */
    private Runnable mPlaybackTimerTick = new Runnable()
    {
        @Override
        public void run()
        {
            if (mIsSamplePlaying)
            {
                mHandler.postDelayed(mPlaybackTimerTick, 1000);
                if (null != mPlayingTimer)
                {
                    mPlayingTimer
                    .setText(String.format(":%02d", mTransport.getPlaybackTimeRemaining()));
                }
            }
        }
    };

    /**
     * The broadcasts run on the callback's own thread, before any view work is posted.
     */
    private AudioTransport.OnPlaybackChangedListener mPlaybackStateListener = new AudioTransport.OnPlaybackChangedListener()
    {

        @Override
        public void onPlaybackIndexChanged(int index)
        {
            // Purposely do nothing.
        }

        @Override
        public void onPlaybackStateChanged(int state)
        {
            // Playback callbacks only post view work to mHandler. That handler was created with
            // this activity on the main thread, so the views are touched there. Paused and
            // stopped are handled alike.
            switch (state)
            {
                // Paused and stopped first broadcast the stop, then post onPlaybackStopped.
                case AudioTransport.PLAYBACK_STATE_PAUSED:
                case AudioTransport.PLAYBACK_STATE_STOPPED:
                {
                    // Broadcast notification that audio playback has stopped.
                    AudioPlaybackUtil.broadcastPlaybackStopped(StorefrontActivity.this);

                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onPlaybackStopped();
                        }
                    });

                    break;
                }
                // Playing posts onPlaybackStarted, which shows the countdown and starts the tick.
                case AudioTransport.PLAYBACK_STATE_PLAYING:
                {
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onPlaybackStarted();
                        }
                    });

                    break;
                }
                // About-to-start only broadcasts and changes no views.
                case AudioTransport.PLAYBACK_STATE_ABOUT_TO_START:
                {
                    // Broadcast notification that audio will be playing.
                    AudioPlaybackUtil.broadcastPlaybackStarting(StorefrontActivity.this);
                }
            }
        }
    };

    // ///////////////////////////////////////////////////////////////////////
    // OnClickListener
    //
    private OnClickListener mAlbumItemClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View itemView)
        {
            // The row's tag holds its PromoItem, and album rows always carry Album metadata. The
            // detail screen is opened by the album's ASIN.
            PromotionsJob.PromoItem promotionItem = (PromotionsJob.PromoItem)itemView.getTag();
            Album metadata = (Album)promotionItem.mMetadata;

            AlbumDetailActivity.start(StorefrontActivity.this, metadata.getASIN());
        }

    };

    private View.OnClickListener mBuyButtonClickListener = new OnClickListener()
    {
        @Override
        public void onClick(final View buySourceView)
        {
            // The type check ensures the overlay is anchored only to a BuyButton. The tag set when
            // the row was built supplies the metadata from which the purchasable is made.
            if (buySourceView instanceof BuyButton)
            {
                PromotionsJob.PromoItem promoItem = (PromotionsJob.PromoItem)buySourceView.getTag();
                mViews.mOverlayView.show((BuyButton)buySourceView, PurchasableFactory.getInstance(promoItem.mMetadata));
            }
        }
    };

    private OnClickListener mOnTopAlbumsClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Opens the bestseller tabs; the name of this listener does not match the screen it
            // opens.
            Intent intent = new Intent(StorefrontActivity.this, BestSellingTabActivity.class);
            startActivity(intent);
        }
    };

    private OnClickListener mOnTopTracksClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Opens the new-release tabs from the New Releases button.
            Intent intent = new Intent(StorefrontActivity.this, NewReleaseTabActivity.class);
            startActivity(intent);
        }
    };

    private OnClickListener mGenreBrowseClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            GenreBrowseActivity.start(StorefrontActivity.this);
        }
    };

    private OnClickListener mSearchClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Runs the same search as the keyboard action, using the field's current text.
            performSearch();
        }
    };
}
