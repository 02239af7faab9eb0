/*
 * Base list screen for browsing and searching the store catalogue. Subclasses supply the model
 * list, the row views and a list provider; this class loads pages through background jobs, appends
 * them to the model, fetches artwork for each row and shows a footer that reflects the load state.
 * Loading starts from onSessionCreated or a page button through startLoading, which queues either
 * a genre hierarchy job (when a genre was asked for and the stored hierarchy has expired) or a
 * ChunkedListLoader. The job callbacks match job ids against the recorded ones, append each
 * finished page and queue that page's image URLs in ImageQueue, where one image job at a time pops
 * work items on a background thread and pauses while the list scrolls. Row clicks, the context
 * menu and the buy button act on the position last recorded by the shared touch and focus
 * listeners, not on the view passed to them.
 */
package com.amazon.mp3.store.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.TabActivity;
import com.amazon.mp3.amp.activity.LibraryHomeActivity;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.account.purchase.Purchasable;
import com.amazon.mp3.store.account.purchase.PurchasableFactory;
import com.amazon.mp3.store.activity.util.ListViewContextMenu;
import com.amazon.mp3.store.job.ChunkedListLoader;
import com.amazon.mp3.store.job.GenreHierarchyLoadJob;
import com.amazon.mp3.store.job.ImageLoaderJob;
import com.amazon.mp3.store.media.ImageCache;
import com.amazon.mp3.store.metadata.GenreHierarchy;
import com.amazon.mp3.store.metadata.GenreNode;
import com.amazon.mp3.store.metadata.MetadataMap;
import com.amazon.mp3.store.metadata.provider.AbstractArtistListProvider;
import com.amazon.mp3.store.metadata.provider.AbstractSearchListProvider;
import com.amazon.mp3.store.metadata.provider.ListProvider;
import com.amazon.mp3.store.view.BuyButton;
import com.amazon.mp3.store.view.BuyOverlayView;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.view.ActionBar;

import java.util.AbstractCollection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.CountDownLatch;

public abstract class AbstractChunkLoaderActivity extends StoreBaseActivity
{
    public static final String TAG = "AbstractChunkLoaderActivity";

    public static final String EXTRA_GENRE_NODE_ID = "com.amazon.mp3.extra.GENRE_NODE_ID";
    public static final String EXTRA_GENRE_NAME = "com.amazon.mp3.extra.GENRE_NAME";
    public static final String EXTRA_GENRE_BROWSE_TYPE = "com.amazon.mp3.extra.GENRE_BROWSE_TYPE";

    public static final int BROWSE_TYPE_TOP_TRACKS = 0;
    public static final int BROWSE_TYPE_TOP_ALBUMS = 1;

    public static final String EXTRA_NEWRELEASE = "com.amazon.mp3.extra.NEWRELEASE";

    /**
     * Result codes meant for LoadResult.mResultCode.
     */
    public static final int LOAD_RESULT_OK = 0;
    public static final int LOAD_RESULT_ALREADY_FULL = 1;
    public static final int LOAD_RESULT_CONNECTION_ERROR = 2;
    public static final int LOAD_RESULT_FAILED = 3;
    public static final int LOAD_RESULT_NO_RESULTS = 4;

    public static final String LOAD_RESULT_LIST = "LOAD_RESULT_LIST";

    /**
     * Passed to ChunkedListLoader by startLoading for every page load job.
     */
    public static final int FLAG_LOAD_ALL_PAGES = 0;

    public static final int FLAG_PRECACHE = 1;

    public static final int ERROR_CODE_NO_CONNECTION = 0;

    /**
     * The single adapter for the list; it asks this activity for its count, row views and view
     * types, and adds one footer row when the current state has a footer.
     */
    private BaseAdapter mListAdapter = new ChunkLoaderAdapter();

    /**
     * Chosen once in initialize from the intent extras. It decides whether pagination buttons
     * exist and which provider type getListProvider is cast to.
     */
    protected int mLoaderMode = LOADER_MODE_NORMAL;
    public static final int LOADER_MODE_NORMAL = 0;
    public static final int LOADER_MODE_BROWSE = 1;
    public static final int LOADER_MODE_SEARCH = 2;
    /**
     * Used as the search term for page changes in search mode and for the new-search footer. It is
     * read and written from more than one thread, hence volatile.
     */
    protected volatile String mSearchString = "";

    /**
     * Load states kept in mState. Job callbacks move between them, and getFooterViewForState reads
     * them to pick the footer row.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_LOADED = 2;
    public static final int STATE_ERROR = 3;

    /**
     * Job.INVALID means no job of that kind is running.
     */
    private long mPageLoadJob = Job.INVALID;
    /**
     * Id of the image loader job. checkStartImageLoadJob starts a new one only while this is
     * Job.INVALID.
     */
    private long mImageLoadJob = Job.INVALID;
    private long mGenreLoadJob = Job.INVALID;
    /**
     * Set when a genre was requested but the stored hierarchy has expired; startLoading then
     * queues the genre job before any page job.
     */
    private boolean mWillLoadGenre = false;

    /**
     * Written by the scroll listener. The last index is first plus visible count, so it is one
     * past the last visible row.
     */
    private int mFirstVisibleItemIndex;
    private int mLastVisibleItemIndex;
    private Drawable mDefaultImage;
    private ImageCache mImageCache;
    /**
     * Loaded artwork keyed by list position. It is emptied whenever positions stop matching the
     * items, such as on a page group change.
     */
    private HashMap<Integer, Drawable> mIndexToImageMap;
    protected GenreNode mGenreConstraint;
    /**
     * Not read or written in the shown code.
     */
    protected AbstractCollection<?> mOriginalList;

    protected static final String EXTRA_STATE_BROWSE_TYPE = "com.amazon.mp3.extra.EXTRA_STATE_BROWSE_TYPE";
    protected static final String EXTRA_STATE_LIST_MODEL = "com.amazon.mp3.extra.EXTRA_STATE_LIST_MODEL";

    /**
     * Written only by the job callbacks on the UI side and read by the adapter each time it builds
     * the footer.
     */
    private int mState = STATE_IDLE;
    private final ImageQueue mImageQueue = new ImageQueue();

    private Views mViews = new Views();
    private BrowseView mBrowseViews = new BrowseView();

    /**
     * Tag that subclasses are expected to set on row views. The touch and focus listeners read
     * mPosition from it to learn which row is meant.
     */
    protected static class ItemTag {
        int mPosition;
    }

    /*
    *   View Holders for easy access.
    */
    private static class BrowseView
    {
        BuyOverlayView mOverlayView;
        View mPaginationView;
        TextView mNextPageButton;
        TextView mPrevPageButton;
        ListView mListView;
        View mNewSearchView;
        TextView mNewSearchTextView;
        View mRootView;
    }

    private static class Views
    {
        View mNoResultsView;
        View mLoadingView;
        ListView mListView;
    }

    /**
     * Returns the shared no-results footer inflated in initialize.
     */
    private View getNoResultsView()
    {
        return mViews.mNoResultsView;
    }
    /**
     * Builds a footer that offers to rerun the last search in the local library. It inflates a
     * fresh view on every call, and getFooterViewForState calls it for each count and footer
     * request while a search has no results.
     */
    private View getNewSearchView()
    {
        // The item is clicked so fire the search intent of the last search term
        View.OnClickListener l = new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Albums tab by default, songs tab for track results
                int tab = 2;

                if (AbstractChunkLoaderActivity.this instanceof TrackActivity)
                {
                    tab = 3;
                }

                Intent intent = LibraryHomeActivity.getStartIntent(AbstractChunkLoaderActivity.this, "local", tab);

                intent.putExtra("com.amazon.mp3.activity.EXTRA_ON_SEARCH_REQUESTED", true);
                intent.putExtra("com.amazon.mp3.activity.EXTRA_SEARCH_TERM", mSearchString);

                startActivity(intent);
            }
        };
        mBrowseViews.mNewSearchView = View.inflate(this, R.layout.store_footer_new_search, null);
        mBrowseViews.mNewSearchTextView = (TextView)mBrowseViews.mNewSearchView.findViewById(R.id.NewSearchItemText);
        mBrowseViews.mNewSearchView.setOnClickListener(l);

        // The message names the search term and says songs for a TrackActivity and albums
        // otherwise.
        mBrowseViews.mNewSearchTextView.setText(this instanceof TrackActivity
                                ? getString(R.string.dmusic_status_no_search_results_songs, mSearchString)
                                : getString(R.string.dmusic_status_no_search_results_albums, mSearchString) );
        return mBrowseViews.mNewSearchView;

    }

    /**
     * Valid only in browse or search mode, because the page buttons are inflated only there.
     * Example: meta page offset 0 of 3 hides Previous and shows Next; offset 2 of 3 gives 2 + 1 ==
     * 3, which hides Next and shows Previous.
     */
    private View getPaginationView()
    {
        mBrowseViews.mNextPageButton.setText(R.string.dmusic_button_next_page);
        mBrowseViews.mPrevPageButton.setText(R.string.dmusic_button_prev_page);

        if (mLoaderMode == LOADER_MODE_BROWSE)
        {
            AbstractArtistListProvider provider = (AbstractArtistListProvider)getListProvider();
            mBrowseViews.mPrevPageButton.setVisibility(provider.getMetaPageOffset() == 0
                    ? View.GONE
                    : View.VISIBLE);
            mBrowseViews.mNextPageButton.setVisibility(provider.getMetaPageOffset() + 1 == provider.getNumberMetaPages()
                    ? View.GONE
                    : View.VISIBLE);
        }
        else if (mLoaderMode == LOADER_MODE_SEARCH)
        {
            AbstractSearchListProvider provider = (AbstractSearchListProvider)getListProvider();
            mBrowseViews.mPrevPageButton.setVisibility(provider.getMetaPageOffset() == 0
                    ? View.GONE
                    : View.VISIBLE);
            mBrowseViews.mNextPageButton.setVisibility(provider.getMetaPageOffset() + 1 == provider.getNumberMetaPages()
                    ? View.GONE
                    : View.VISIBLE);
        }
        return mBrowseViews.mPaginationView;
    }

    protected abstract void updateModel(int page);
    protected abstract void updateModel(String newSearch, int page);

    /**
     * Adapter view over the subclass's model. Positions from 0 to size() - 1 are items, and
     * position size() is the footer row when one exists.
     */
    private class ChunkLoaderAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // Example: 25 loaded items while loading gives a loading footer and a count of 26;
            // once loaded in normal mode there is no footer and the count is 25.
            int count = size();
            final View footerView = getFooterViewForState(mState);
            if (footerView != null)
            {
                count++;
            }

            return count;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getViewTypeCount()
        {
            return AbstractChunkLoaderActivity.this.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position)
        {
            return AbstractChunkLoaderActivity.this.getItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The only position at or past size() that getCount allows is the footer row.
            if (position >= AbstractChunkLoaderActivity.this.size())
                return getFooterViewForState(mState);

            // Every row, recycled or new, gets the same listener instances. They tell rows apart
            // by the ItemTag on the view, not by the listener.
            View v = getListItemView(position, convertView);

            // this is set on the X/Y event of the state selector
            v.setOnTouchListener(mOnItemTouchListener);

            // .setOnClickListener doesn't pick up the last pressed item
            v.setOnClickListener(mOnItemClickListener);

            // the context menu for the list view
            v.setOnCreateContextMenuListener(mOnCreateContextMenuListener);

            // this is set on the state pressed item
            v.setOnFocusChangeListener(mItemFocusChangeListener);

            // Handle BuyButton management
            final View buyView = v.findViewById(R.id.BuyButton);
            // Rows whose layout has no BuyButton skip the button setup.
            if (buyView != null) {
                final boolean isPurchasable = isItemPurchasable(position);

                // We'll reuse the tag from the listview item for the buyButton too
                buyView.setTag(v.getTag());

                // Hook up all of the focus and touch listeners so they select the item the buy
                // button is on instead.
                buyView.setOnFocusChangeListener(mItemFocusChangeListener);
                // With the row's tag and listeners copied onto the button, touching or focusing
                // the button records the row's position as the last selected one.
                buyView.setOnTouchListener(mOnItemTouchListener);

                // Attach or de-tach the on click listener as needed to be true or false.
                buyView.setOnClickListener(isPurchasable ? mOnBuyButtonClickListener : null);

                // disable the BuyButton for items that can't be purchased
                buyView.setClickable(isPurchasable);
                // An item that cannot be bought keeps its button in the layout but takes no clicks
                // or focus.
                buyView.setFocusable(isPurchasable);

                // NOTE:  Contrary to most styles of Android UI programming, we do -not- set
                // the visibility of the view here!  This is because setVisibility(View.GONE)
                // would cause the BuyButton view to get removed from the layout hierarchy.  This
                // removal of the view causes problems for using what the Android library authors
                // call the focus view!
            }


            // Footer rows return before this point, so they receive none of the item listeners.
            return v;
        }
    }

    /* Higher-level statuses */
    public int getTotalPageCount()
    {
        // Returns 0 when there is no provider yet.
        ListProvider provider;
        int pages = 0;

        if ( (provider = getListProvider()) != null)
        {
            pages = provider.getPageCount();
        }

        return pages;
    }

    public abstract boolean isFull();

    /**
     * True when the subclass reports full, or when the loaded page count equals the provider's
     * page count. With no provider the total is 0, so nothing loaded also counts as all loaded.
     */
    public boolean allPagesLoaded()
    {

        if (isFull())
            return true;

        if (getLoadedPageCount() == getTotalPageCount())
            return true;

        return false;
    }

    /* Abstract methods that must be implemented by subclass implementations */
    public abstract String getImageUrlForIndex(int index);
    public abstract int size();
    public abstract Object getItem(int position);

    /**
     * Return a number of view types that will be used by this list activity's adapter.
     */
    protected abstract int getViewTypeCount();
    protected abstract int getItemViewType(int position);

    public abstract View getListItemView(int position, View convertView);


    public abstract boolean isItemPurchasable(int position);

    public abstract LoadResult loadNextPage();
    public abstract int getLoadedPageCount();
    public abstract AbstractCollection<?> getModelList();
    public abstract ListProvider<?> getListProvider();

    protected abstract void onItemCreateContextMenu (
            ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo, int position);

    /**
     * Callback for item focus change to be implemented by a subclass. Not called for
     * BuyButton views.
     *
     * @param focusedItem the item whose focus changed
     * @param hasFocus whether the item now has focus
     */
    protected abstract void onItemFocusChanged(View focusedItem, boolean hasFocus);

    protected abstract void onItemClicked(int position);

    /**
     * Callback for user selection from the ContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        return ListViewContextMenu.onContextMenuItemSelected(this, item);
    }

    /**
     * The overlay was sized to the list's old dimensions in the buy click handler, so it is hidden
     * when the configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        BuyOverlayView buyOverlayView = getBuyOverlayView();
        if (buyOverlayView != null)
        {
            buyOverlayView.setVisibility(View.GONE);
        }
    }

    protected BuyOverlayView getBuyOverlayView()
    {
        return mBrowseViews.mOverlayView;
    }

    /**
     * Position of the row last touched or focused, or -1 when none. The click, context menu and
     * buy listeners all act on this value.
     */
    private int mLastSelectedPositionHack = -1;

    private void setLastSelectedPositionHack (int pos)
    {
        mLastSelectedPositionHack = pos;
    }

    /**
     * Records the row position on touch down and returns false, so the normal press, click and
     * context menu handling still run afterwards.
     */
    private final View.OnTouchListener mOnItemTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                Object tag = v.getTag();
                if (tag != null && tag instanceof ItemTag)
                {
                    setLastSelectedPositionHack(((ItemTag)tag).mPosition);
                }
            }

            return false;
        }

    };

    /**
     * Opens the buy overlay for the last selected row. It needs a recorded position whose item is
     * a MetadataMap and a BuyButton as the clicked view.
     */
    private View.OnClickListener mOnBuyButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View cv)
        {

            if (mLastSelectedPositionHack != -1)
            {
                Object item = getItem(mLastSelectedPositionHack);
                if (item != null && item instanceof MetadataMap && (cv instanceof BuyButton))
                {
                    // Converts the list position to a child index among the visible rows; for
                    // example, position 12 with the first visible row at 9 gives child 3.
                    int position = mLastSelectedPositionHack
                                    - mBrowseViews.mListView.getFirstVisiblePosition();

                    View v = mBrowseViews.mListView.getChildAt(position);
                    if (v != null)
                    {
                        // Finds the view with the clicked button's id inside that row, so the
                        // overlay is anchored to the on-screen button of that row.
                        v = v.findViewById(cv.getId());
                        if (v != null)
                        {
                            BuyButton buyButton = (BuyButton)v;
                            Purchasable purchasable = PurchasableFactory.getInstance(item);

                            BuyOverlayView overlayView = getBuyOverlayView();
                            // The overlay is stretched to the list's current size before it is
                            // shown.
                            ViewGroup.LayoutParams layoutParams = overlayView.getLayoutParams();
                            layoutParams.height = mBrowseViews.mListView.getHeight();
                            layoutParams.width = mBrowseViews.mListView.getWidth();
                            overlayView.setLayoutParams(layoutParams);

                            overlayView.show(buyButton, purchasable);
                        }
                    }
                }
            }
        }
    };

    /**
     * Forwards clicks to the subclass using the recorded position, and ignores clicks when no
     * position is recorded.
     */
    private final View.OnClickListener mOnItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            if (mLastSelectedPositionHack != -1)
            {
                onItemClicked(mLastSelectedPositionHack);
            }
        }
    };

    /**
     * Builds the context menu for the recorded position; nothing is added when none is recorded.
     */
    private final View.OnCreateContextMenuListener mOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            if (mLastSelectedPositionHack != -1)
            {
                onItemCreateContextMenu(menu, menuInfo, mLastSelectedPositionHack);
            }
        }
    };

    /**
     * Gaining focus records the view's position. Losing focus clears it only if it is still that
     * same position, so a loss that arrives after another row has gained focus leaves the newer
     * position in place.
     */
    private final View.OnFocusChangeListener mItemFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            Object tag = v.getTag();
            if (tag != null && tag instanceof ItemTag)
            {
                int position = ((ItemTag)tag).mPosition;
                if (!hasFocus && position == mLastSelectedPositionHack)
                {
                    setLastSelectedPositionHack(-1);
                }
                else if (hasFocus)
                {
                    setLastSelectedPositionHack(position);
                }
            }

            // The subclass hears focus changes of rows only, not of their buy buttons.
            if (!(v instanceof BuyButton))
            {
                onItemFocusChanged(v, hasFocus);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, which initialize
        // calls.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);

        initialize(savedInstanceState);
    }

    /**
     * Resolves the requested genre from the intent extras and returns null when there are no
     * extras or no genre was given. When a name or id is given but the stored hierarchy has
     * expired, it returns null and sets mWillLoadGenre, and onJobFinished calls it again once the
     * genre job succeeds.
     */
    private GenreNode determineGenre()
    {
        GenreNode genre = null;

        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            int browseType = extras.getInt(EXTRA_GENRE_BROWSE_TYPE, BROWSE_TYPE_TOP_ALBUMS);
            String genreName = extras.getString(EXTRA_GENRE_NAME);
            String genreId = extras.getString(EXTRA_GENRE_NODE_ID);

            if ((genreName != null || genreId != null) && GenreHierarchy.isExpired(this))
            {
                // We need to download a new genre hierarchy first - we'll come back later.
                mWillLoadGenre = true;
            }
            else
            {
                // Top albums look up the album node; every other browse type uses the track node.
                int nodeType = (browseType == BROWSE_TYPE_TOP_ALBUMS)
                        ? GenreHierarchy.NODE_TYPE_ALBUM : GenreHierarchy.NODE_TYPE_TRACK;

                GenreHierarchy gh = GenreHierarchy.getInstance(this);

                // An id takes priority over a name when both are present; a name goes through
                // tryMatchGenreName instead.
                if (genreId != null)
                {
                    genre = gh.getNodeById(genreId, nodeType);
                }
                else
                {
                    genre = gh.tryMatchGenreName(genreName, nodeType);
                }
            }
        }

        return genre;
    }

    /**
     * Returns the match criteria extra, or null when the intent carries no extras or no such
     * value.
     */
    protected String getSearchMatchCriteria ()
    {
        String matchCriteria = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            matchCriteria = extras.getString("com.amazon.mp3.extra.MATCH_CRITERIA");
        }
        return matchCriteria;
    }

    /**
     * Method to setup the storage, data and views for this Activity
     * @param savedInstanceState
     */
    private void initialize(Bundle savedInstanceState)
    {
        // Only the value 1 of this extra selects browse mode. A search string extra selects search
        // mode even when it is empty; anything else gives normal mode.
        int browseType = getIntent().getIntExtra("com.amazon.mp3.extra.BROWSE_TYPE", -1);
        if (browseType == 1)
        {
            mLoaderMode = LOADER_MODE_BROWSE;
        }
        else if (getIntent().getStringExtra("com.amazon.mp3.extra.SEARCH_STRING") != null)
        {
            mLoaderMode = LOADER_MODE_SEARCH;
        }
        else
        {
            mLoaderMode = LOADER_MODE_NORMAL;
        }

        // Images are cached at the square list artwork size in RGB_565.
        final int imageSize = getResources().getDimensionPixelSize(R.dimen.listview_album_art_size);
        mImageCache = new ImageCache(this, imageSize, imageSize, Bitmap.Config.RGB_565);
        mDefaultImage = mImageCache.getDefaultImage();

        mIndexToImageMap = new HashMap<Integer, Drawable>();

        // Check for a genre constraint
        mGenreConstraint = determineGenre();

        mBrowseViews.mRootView = View.inflate(this, R.layout.store_browse_activity, null);
        mViews.mLoadingView = View.inflate(this, R.layout.store_footer_loading, null);
        mViews.mNoResultsView = View.inflate(this, R.layout.store_footer_no_results, null);

        mBrowseViews.mListView = (ListView) mBrowseViews.mRootView.findViewById(R.id.BrowseListView);
        mBrowseViews.mOverlayView = (BuyOverlayView) mBrowseViews.mRootView.findViewById(R.id.BuyOverlayView);

        // Pagination buttons exist only in browse and search modes; getPaginationView depends on
        // them.
        if (mLoaderMode != LOADER_MODE_NORMAL) {
            mBrowseViews.mPaginationView = View.inflate(this, R.layout.store_pagination_buttons, null);
            mBrowseViews.mNextPageButton = (TextView)mBrowseViews.mPaginationView.findViewById(R.id.PageItemNextButton);
            mBrowseViews.mPrevPageButton = (TextView)mBrowseViews.mPaginationView.findViewById(R.id.PageItemPrevButton);
            mBrowseViews.mNextPageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    offsetListModelPageGroup(+1);
                }
            });

            mBrowseViews.mPrevPageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    offsetListModelPageGroup(-1);
                }
            });
        }

        // When we get the loading result we have to update the title
        updateTitleBar();

        setListView(mBrowseViews.mListView);

        setContentView(mBrowseViews.mRootView);
    }

    /**
     * Moves the provider to another group of pages; for example, offset 1 with +1 asks the
     * subclass to update the model for group 2. The image map is cleared because its positions now
     * refer to items of the old group, and a new load is started for the new group.
     */
    private void offsetListModelPageGroup (int pages)
    {
        if (mLoaderMode == LOADER_MODE_BROWSE)
        {
            AbstractArtistListProvider provider = (AbstractArtistListProvider)getListProvider();
            updateModel(provider.getMetaPageOffset() + pages);
        }
        else if (mLoaderMode == LOADER_MODE_SEARCH)
        {
            AbstractSearchListProvider provider = (AbstractSearchListProvider)getListProvider();
            updateModel(mSearchString, provider.getMetaPageOffset() + pages);
        }

        clearImageCache();
        mListAdapter.notifyDataSetChanged();
        startLoading();
    }

    /**
     * Attaches the shared adapter, the scroll listener that tracks visible rows and pauses image
     * loading, and allows item children such as the buy button to take focus.
     */
    protected void setListView(ListView listView)
    {
        mViews.mListView = listView;
        mViews.mListView.setAdapter(mListAdapter);
        mViews.mListView.setOnScrollListener(mOnListViewScrollListener);
        mViews.mListView.setItemsCanFocus(true);
    }

    /**
     * Browse type 0 opens TrackActivity and 1 opens AlbumActivity, started for a result with
     * request code 0. A node adds its id, so the new screen resolves the genre in determineGenre.
     */
    public static void start(Activity activity, int browseType) {
        start(activity, browseType, null);
    }

    public static void start(Activity activity, int browseType, GenreNode node) {
        Intent i = new Intent();
        if (browseType == BROWSE_TYPE_TOP_TRACKS)
            i.setClass(activity, TrackActivity.class);
        else if (browseType == BROWSE_TYPE_TOP_ALBUMS)
            i.setClass(activity, AlbumActivity.class);

        i.setAction(Intent.ACTION_VIEW);
        i.putExtra(EXTRA_GENRE_BROWSE_TYPE, browseType);
        if (node!=null)
            i.putExtra(EXTRA_GENRE_NODE_ID, node.getId());
        activity.startActivityForResult(i, 0);
    }

    /**
     * Hands the search request to the hosting activity when there is one; otherwise it opens the
     * search results screen directly.
     */
    @Override
    public boolean onSearchRequested()
    {
        if (getParent() != null)
        {
            return getParent().onSearchRequested();
        }
        else
        {
            startActivity(new Intent(this, SearchResultTabActivity.class));
            return true;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Redraws rows so that state and images that changed while paused are shown.
        onDataSetUpdated();
    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    /**
     * Clearing the adapter drops the list's hold on the inner adapter, which refers back to this
     * activity. The image map is emptied only when the activity is finishing.
     */
    @Override
    public void onDestroy()
    {
        // Let's if at all possible release this reference to ourselves
        if (mViews.mListView != null)
        {
            mViews.mListView.setAdapter(null);
        }

        if (isFinishing())
        {
            mIndexToImageMap.clear();
        }
        super.onDestroy();
    }

    public void clearImageCache()
    {
        mIndexToImageMap.clear();
    }

    /**
     * Returns null when no footer applies, and getCount then adds no row. In loaded browse mode
     * several meta pages give pagination and zero results give the no-results view; in loaded
     * search mode zero results give the new-search view first, then several meta pages give
     * pagination. Loading and error both show the loading view.
     */
    protected View getFooterViewForState(int state)
    {
        View v = null;

        if (state == STATE_LOADED)
        {
            if (mLoaderMode == LOADER_MODE_BROWSE)
            {
                AbstractArtistListProvider provider = (AbstractArtistListProvider)getListProvider();
                if (provider.getNumberMetaPages() > 1)
                {
                    v = getPaginationView();
                }
                else if (provider.getTotalResultsCount() == 0)
                {
                    v = getNoResultsView();
                }
            }
            else if (mLoaderMode == LOADER_MODE_SEARCH)
            {
                AbstractSearchListProvider provider = (AbstractSearchListProvider)getListProvider();

                if (provider.getTotalResultsCount() == 0)
                {
                    v = getNewSearchView();
                }
                else if (provider.getNumberMetaPages() > 1)
                {
                    v = getPaginationView();
                }
            }
        }
        else if (state == STATE_LOADING || state == STATE_ERROR)
        {
            v = mViews.mLoadingView;
        }

        return v;
    }

    private final AbsListView.OnScrollListener mOnListViewScrollListener = new AbsListView.OnScrollListener() {

        public void	onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            mFirstVisibleItemIndex = firstVisibleItem;
            mLastVisibleItemIndex = firstVisibleItem + visibleItemCount;
        }

        public void	onScrollStateChanged(AbsListView view, int scrollState)
        {
            // Scroll state changes run on the UI thread; starting and finishing a scroll open and
            // close the latch that the image loader thread waits on.
            switch(scrollState)
            {
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                // Pause image loading while the list is scrolling
                synchronized (AbstractChunkLoaderActivity.this)
                {
                    mImageQueue.onScrollStarted();
                }

                break;

            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                // User must have stopped scrolling - let image loading continue
                synchronized (AbstractChunkLoaderActivity.this)
                {
                    mImageQueue.onScrollFinished();
                }

                // Progress for rows that were off screen returns early in onDataSetUpdated(int),
                // so a full refresh here redraws the rows with any images stored meanwhile.
                onDataSetUpdated();
                break;
            }
        }
    };

    /**
     * Returns the loaded image for the position or the cache's default image, so a row never has
     * to handle a missing drawable.
     */
    protected Drawable getItemImage(Integer index)
    {
        Drawable db = mIndexToImageMap.get(index);

        return (db == null) ? mDefaultImage : db;
    }

    /**
     * Request an update, only if its on-screen
     * @param index
     */
    protected void onDataSetUpdated(int index)
    {

        // Check to make sure the adapterview is displaying the updated item
        // If not, fire a generic update to guarantee synchronization.

        if (size() > index)
        {
            // An index equal to mLastVisibleItemIndex passes this check; getChildAt then gives
            // null for a child index past the last row, and the full refresh below runs.
            if (index > mLastVisibleItemIndex || index < mFirstVisibleItemIndex)
            {
                return;
            }

            View childView = mViews.mListView.getChildAt(index - mFirstVisibleItemIndex);
            if (childView != null)
            {
                if (updateRow(index, childView))
                {
                    return;
                }
            }
        }

        // if get in here, the update was either done incorrectly or we were unable to reliably
        // determine that the view was correct
        onDataSetUpdated();
    }

    /**
     * Subclasses may override this to refresh one row in place and return true. The default false
     * makes onDataSetUpdated(int) fall back to a full refresh.
     */
    protected boolean updateRow(int position, View rowView)
    {
        return false;
    }

    protected void onDataSetUpdated()
    {
        if (mListAdapter != null)
        {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The queue size at start is passed to the job. Items appended after that are picked up by the
     * restart in onJobFinished.
     */
    protected void checkStartImageLoadJob()
    {
        // At most one image job runs at a time.
        if (mImageLoadJob == Job.INVALID)
        {
            int sz = mImageQueue.size();

            if (sz > 0)
            {
                mImageLoadJob = addJob(new ImageLoaderJob(mImageCache, mImageQueue, sz));
            }
        }
    }

    /**
     * Progress for a page job appends the page as soon as it arrives. Progress for the image job
     * stores the loaded image under its list position and redraws that row if it is on screen.
     * Progress from any other job id, such as an older page job, is ignored.
     */
    @Override
    protected void onJobProgress(long jobId, Job job, Bundle resultData)
    {

        // Update the list with the completed page
        if (mPageLoadJob == jobId)
        {
            String progressType = resultData.getString("com.amazon.mp3.extra.EXTRA_PROGRESS_TYPE");

            if (progressType.equals("com.amazon.mp3.extra.EXTRA_PROGRESS_PAGELOADED"))
            {
                updateListAndLoadImages(job);
            }
        }
        else if (mImageLoadJob == jobId)
        {
            String progressType = resultData.getString("com.amazon.mp3.extra.EXTRA_PROGRESS_TYPE");

            if (progressType.equals("com.amazon.mp3.extra.EXTRA_PROGRESS_IMAGE_LOADED"))
            {
                int imageIdx = resultData.getInt("com.amazon.mp3.extra.EXTRA_PROGRESS_CACHED_IMAGE_INDEX");
                Drawable image = ((ImageLoaderJob) job).getCachedDrawableAtIndex(imageIdx);

                if (image != null)
                {
                    mIndexToImageMap.put(imageIdx, image);
                    onDataSetUpdated(imageIdx);
                }
            }
        }
    }

    @Override
    protected void onJobFinished(long jobId, Job job, int resultCode, Bundle resultData)
    {

        if (mPageLoadJob == jobId)
        {

            switch (resultCode)
            {

            // Appends the last page, marks the screen loaded and frees the page job slot.
            case Job.RESULT_SUCCESS:

                updateListAndLoadImages(job);

                mState = STATE_LOADED;
                mPageLoadJob = Job.INVALID;
                break;


            // Shows the connection dialog and puts the loading footer in error state. Retrying
            // through onRetryConnection calls startLoading again.
            case Job.RESULT_ERROR:
                showConnectionErrorDialog();
                onDataSetUpdated();
                mState = STATE_ERROR;
                mPageLoadJob = Job.INVALID;
                break;
            }

            // Other result codes leave the page job recorded and the state as it was, unless every
            // page is already loaded, in which case the state becomes loaded anyway.
            if (allPagesLoaded())
            {
                mState = STATE_LOADED;
            }

            onDataSetUpdated();
        }
        else if (mImageLoadJob == jobId)
        {

            switch (resultCode)
            {

            // A canceled job stays recorded as running; any other result code frees the slot
            // and starts a new job if items were queued meanwhile.
            case Job.RESULT_CANCELED:
                break;

            default:
                mImageLoadJob = Job.INVALID;
                onDataSetUpdated();
                checkStartImageLoadJob();
                break;
            }
        }
        else if (mGenreLoadJob == jobId)
        {
            // A fresh hierarchy lets determineGenre resolve the genre. Clearing mWillLoadGenre
            // before startLoading makes the next call queue the page load instead of another genre
            // job.
            if (resultCode == Job.RESULT_SUCCESS)
            {
                mGenreConstraint = determineGenre();
                if (mGenreConstraint != null)
                {
                    onGenreConstraintUpdated();
                }

                updateTitleBar();

                mWillLoadGenre = false;
                startLoading();
            }
            else
            {
                showConnectionErrorDialog();
            }
        }
    }

    @Override
    protected void onRetryConnection()
    {
        startLoading();
    }

    @Override
    protected void onJobStarted(long jobId, Job job)
    {
        // Only page and genre jobs put the screen in loading state; an image job start just
        // redraws.
        if (jobId == mPageLoadJob || jobId == mGenreLoadJob)
        {
            mState = STATE_LOADING;
        }

        onDataSetUpdated();
    }

    protected abstract void onGenreConstraintUpdated();

    @Override
    protected void onSessionCreated(long jobId)
    {
        // The first load is started here, after the job session exists.
        super.onSessionCreated(jobId);

        startLoading();
    }

    /**
     * Records the new job id, so callbacks from any earlier job of the same kind no longer match
     * and are ignored.
     */
    protected void startLoading()
    {
        if (mWillLoadGenre)
        {
            mGenreLoadJob = addJob(new GenreHierarchyLoadJob(this));
        }
        else
        {
            mPageLoadJob = addJob(new ChunkedListLoader(this, FLAG_LOAD_ALL_PAGES));
        }
    }

    /**
     * Loads the chunk of data in the job, adds any new items to this activity's list, and
     * adds to the list of image cache update jobs.
     *
     * @param job the last page to load
     */
    private void updateListAndLoadImages(Job job)
    {

        // Pops the next loaded page from the job; a null page means nothing new and leaves the
        // list as it is.
        if (job != null)
        {
            ChunkedListLoader loadJob = (ChunkedListLoader) job;
            AbstractCollection<?> pop = loadJob.popNextPage();
            if (pop != null)
            {
                appendList(getModelList(), pop);

                // Relies on the subclass counting the page just appended; for example, with 20
                // results per page, the third page gives index 2 and queues images for positions
                // 40 to 59.
                int loadedPageIndex = getLoadedPageCount() - 1;
                onDataSetUpdated();

                mImageQueue.appendPage(this, loadedPageIndex);
                checkStartImageLoadJob();
            }
        }
    }

    /**
     * @param listToAppendTo the list to add to
     * @param objects the 'next page' to merge in to the model list
     */
    public void appendList(AbstractCollection listToAppendTo, AbstractCollection objects)
    {
        // A full model discards the page instead of growing past its limit.
        if (isFull())
        {
            Log.debug(TAG, "run(): page already loaded. throwing away work");
        }
        else
        {
            synchronized (listToAppendTo)
            {
                // Appending a collection to itself would change it while iterating over it, so
                // that case is skipped. The size taken before appending tells the callback where
                // the new items start; for example, 40 existing items plus a page of 20 calls back
                // with 40.
                if (listToAppendTo != objects)
                {
                    int size = listToAppendTo.size();

                    Iterator iter = objects.iterator();
                    while (iter.hasNext())
                    {
                        listToAppendTo.add(iter.next());
                    }

                    onAppendCollectionFinish(objects, size);
                }
            }
        }
    }

    protected abstract void onAppendCollectionFinish(AbstractCollection<?> list, int numItemsAlreadyInList);

    /**
     * Queue of images to load for the list. The image loader thread blocks in
     * popNextWorkItem while the list is scrolling.
     */
    private static class ImageQueue
    implements ImageLoaderJob.ImageQueue
    {

        private final Thread mUiThread = Looper.getMainLooper().getThread();
        final private LinkedHashSet<ImageLoaderJob.ImageQueueWorkItem> mWorkItems;
        /**
         * A latch with count 0 lets await return at once, so loading runs freely until the first
         * scroll starts.
         */
        private CountDownLatch mScrollLatch = new CountDownLatch(0);

        public ImageQueue()
        {
            mWorkItems = new LinkedHashSet<ImageLoaderJob.ImageQueueWorkItem>();
        }

        public int size()
        {
            synchronized (mWorkItems)
            {
                return mWorkItems.size();
            }
        }

        /**
         * Queues the image URL of every loaded item on one page. Example: 20 per page, page 2 and
         * 52 items give a start of 40 and a limit of min(60, 52) = 52, which queues positions 40
         * to 51.
         */
        public void appendPage(AbstractChunkLoaderActivity activity, int pageIndex)
        {
            int itemsPerPage = activity.getListProvider().getResultsPerPage();
            int startIndex = itemsPerPage * pageIndex;
            int lim = Math.min(startIndex + itemsPerPage, activity.size());
            synchronized (mWorkItems)
            {
                for (int i = startIndex; i < lim; ++i)
                {
                    mWorkItems.add(new ImageLoaderJob.ImageQueueWorkItem(activity.getImageUrlForIndex(i),
                                    i));
                }
            }
        }

        /**
         * cause the image loader queue thread to wait again
         * because the UI might be doing stuff
         */
        public void onScrollStarted()
        {
            // Releasing the old latch first means no waiter is left on a latch that would never be
            // counted down once it is replaced.
            synchronized (this)
            {
                // in case there's an older latch that hasn't cleared yet, kill it
                mScrollLatch.countDown();

                // create a new CountDown latch which should block all other threads in
                // popNextWorkItem when they run
                mScrollLatch = new CountDownLatch(1);
            }

        }

        /**
         * trigger the latch so the image loader queue thread can continue running
         */
        public void onScrollFinished()
        {
            synchronized (this)
            {
                mScrollLatch.countDown();
            }
        }

        /**
         * Takes the latch under the lock but waits outside it, so onScrollFinished can get the
         * lock and release the wait. An interrupt ends the wait early and an item is popped
         * anyway. Returns the oldest queued item, or null when the queue is empty.
         */
        @Override
        public ImageLoaderJob.ImageQueueWorkItem popNextWorkItem()
        {

            CountDownLatch latch;
            synchronized (this)
            {
                // Waiting on the latch would block the UI thread that alone can release it, so UI
                // thread calls are refused.
                if (Thread.currentThread() == mUiThread)
                {
                    throw new IllegalStateException("ImageQueue.popNextWorkItem called from UI thread");
                }
                latch = mScrollLatch;
            }

            try
            {
                latch.await();
            }
            catch (InterruptedException e)
            {
                // we don't care
            }

            synchronized (mWorkItems)
            {
                if (mWorkItems.size() > 0)
                {
                    ImageLoaderJob.ImageQueueWorkItem nextItem = null;
                    Iterator<ImageLoaderJob.ImageQueueWorkItem> itr = mWorkItems.iterator();

                    nextItem = itr.next();
                    itr.remove();

                    return nextItem;
                }
            }

            return null;
        }
    }


    /**
     * A load result code from the LOAD_RESULT constants, paired with the page that was loaded.
     */
    public static class LoadResult
    {
        public AbstractCollection<?> mNextPage;
        public int mResultCode;

        public LoadResult(int resultCode, AbstractCollection<?> nextPage)
        {
            mResultCode = resultCode;
            mNextPage = nextPage;
        }
    }

    public static interface OnDataUpdatedListener
    {
        public void onDataUpdated(AbstractChunkLoaderActivity activity, Integer index);
    }

    /**
     * Changes the title only when the parent is a GenreBrowseTabActivity. A resolved genre shows
     * its name; otherwise the bestsellers title is set only if the title bar is hidden.
     */
    private void updateTitleBar()
    {
        Activity parent = getParent();

        if (parent instanceof GenreBrowseTabActivity)
        {
            TabActivity tabActivity = (TabActivity) parent;
            ActionBar actionBar = tabActivity.getCustomActionBar();

            if (mGenreConstraint != null)
            {
                actionBar.setTitleBar(mGenreConstraint.getName());
            }
            else if (actionBar.isTitleBarHidden())
            {
                actionBar.setTitleBar(R.string.dmusic_home_bestsellers);
            }
        }
    }
}
