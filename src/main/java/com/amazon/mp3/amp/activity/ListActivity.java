package com.amazon.mp3.amp.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.activity.util.EmptyFilterAdapter;
import com.amazon.mp3.amp.activity.util.LibraryFilters;
import com.amazon.mp3.amp.provider.DefaultUriMatcher;
import com.amazon.mp3.amp.service.sync.SyncService;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.view.PersistentPlayer;

/**
 * List view with support for filterable lists (e.g. Artists can be filtered by Genre, Albums can
 * be filtered by Artist).  Uses LibraryFilters to look up the current filter values.
 */
public abstract class ListActivity extends LibraryBaseActivity implements AbsListView.OnScrollListener {
    public static final String EXTRA_CONTENT_URI = "com.amazon.mp3.amp.EXTRA_CONTENT_URI";
    public static final String EXTRA_SOURCE_ID = "com.amazon.mp3.amp.EXTRA_SOURCE_ID";
    public static final String EXTRA_CREATE_PERSISTENT_PLAYER = "com.amazon.mp3.amp.EXTRA_CREATE_PERSISTENT_PLAYER";
    /**
     * Sentinel for "no filter", also used as the default when the filter extra is missing.
     */
    protected static final int NO_FILTER = -1;

    private static final String TAG = "ListActivity";

    private Uri mContentUri;
    private String mContentType;
    private boolean mFilterReceiverEnabled;

    private String mCurrentFilterValue = "";
    private int mFilterId = NO_FILTER;
    private String mSourceId;
    private ListView mListView = null;
    private View mLoadingView = null;
    private boolean mContentUriChangedWhilePaused;
    private int mPersistentPlayerType = PersistentPlayer.PLAYER_TYPE_GENERIC;

    /**
     * Creates a cursor using the passed Context and SQL statement parameters.
     * @param context Context to pass to ContentResolver for use in creating the cursor
     * @param uri Uri to use in the query
     * @param columns Columns the query should return
     */
    protected static Cursor createCursor(Context context, Uri uri, String[] columns) {
        return createCursor(context, uri, columns, null);
    }

    /**
     * Creates a cursor using the passed Context and SQL statement parameters.
     * @param context Context to pass to ContentResolver for use in creating the cursor
     * @param uri Uri to use in the query
     * @param columns Columns the query should return
     * @param orderBy SQL ORDER BY
     */
    protected static Cursor createCursor(Context context, Uri uri, String[] columns, String orderBy) {
        // The query uses no selection, so every row of the URI is returned. The result may be
        // null, which changeCursor accepts.
        return context.getContentResolver().query(uri, columns, null, null, orderBy);
    }

    /**
     * Initializes ListActivity from the information in its Intent
     */
    private void init() {
        // Runs from onCreate and again from onNewIntent, reading the current intent each time.
        // mPersistentPlayerType must be set before ListActivity.onCreate reaches this call, that
        // is, before a subclass calls super.onCreate.
        final Intent intent = getIntent();

        //Get information about content and type mContentType, if any
        mContentUri = intent.getParcelableExtra(EXTRA_CONTENT_URI);
        if (mContentUri != null) {
            mContentType = DefaultUriMatcher.getType(mContentUri);
        }

        //Get which library filter this should display
        setFilterId(intent.getIntExtra("com.amazon.mp3.EXTRA_LIBRARY_FILTER_ID", NO_FILTER));

        // Defaults to true, so a player is inflated unless the intent opts out.
        if (intent.getBooleanExtra(EXTRA_CREATE_PERSISTENT_PLAYER, true)) {
            //Initialize layout stub of persistent player, based on provided initialization params
            ViewStub stub = (ViewStub) findViewById(R.id.PersistentPlayerViewStub);
            if (stub == null) {
                Log.error(TAG, "Could not find persistent player layout stub");
            } else {
                stub.setLayoutResource(PersistentPlayer.getLayoutResourceId(mPersistentPlayerType));
                stub.inflate();
            }
        }

        //Set the source ID, if we've been passed one
        mSourceId = intent.getStringExtra(EXTRA_SOURCE_ID);
    }

    /**
     * Broadcasts for NO_FILTER or another filter ID are ignored. Only a changed value for our ID
     * triggers a content change.
     */
    private BroadcastReceiver mLibraryFilterSetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Check if this filter is for us
            int filterId = intent.getIntExtra("com.amazon.mp3.EXTRA_LIBRARY_FILTER_ID", NO_FILTER);
            if (filterId != NO_FILTER) {
                if (filterId == mFilterId) {
                    String filterValue = intent.getStringExtra("com.amazon.mp3.EXTRA_LIBRARY_FILTER_VALUE");
                    //Check if this filter change will have any effect on us
                    if (!mCurrentFilterValue.equals(filterValue)) {
                        mCurrentFilterValue = filterValue;
                        raiseContentUriChanged();
                    }
                }
            }
        }
    };

    private void raiseContentUriChanged() {
        // While paused, only a flag is set. onResume then delivers one onContentUriChanged,
        // however many changes arrived.
        if (isPaused()) {
            //Defer the notification until we resume
            mContentUriChangedWhilePaused = true;
        } else {
            onContentUriChanged();
        }
    }

    /**
     * Change the adapter cursor, switching to the empty filter adapter or the syncing text when
     * there are no results
     * @param cursor
     */
    protected final void changeCursor(Cursor cursor) {
        // With a null adapter nothing happens, and the passed cursor is neither managed nor
        // closed. Passing the current cursor is a no-op.
        CursorAdapter adapter = getAdapter();
        if (adapter != null) {
            Cursor oldCursor = adapter.getCursor();
            if (cursor != oldCursor) {
                if (oldCursor != null) {
                    // The old cursor stops being managed before it is closed, so the activity
                    // lifecycle does not touch it again.
                    stopManagingCursor(oldCursor);
                    DbUtil.closeCursor(oldCursor);
                }

                adapter.changeCursor(cursor);
                if (cursor != null) {
                    startManagingCursor(cursor);
                }

                boolean usingEmptyAdapter = false;

                //See if we have results; if not we need to check for possibly showing the
                //"waiting on sync" text.
                if (cursor == null || cursor.getCount() == 0) {
                    // An empty result under an active filter shows the empty-filter adapter. The
                    // syncing text is considered only when no filter value is set.
                    if (mCurrentFilterValue.length() > 0) {
                        getListView().setAdapter(getEmptyFilterListAdapter());
                        usingEmptyAdapter = true;
                    } else {
                        checkShowSyncingText();
                    }
                }

                //If we didn't set an "empty filter" adapter (which occurs when a filter has no
                //results), and the current list adapter isn't ours, set up the adapter.
                if (!usingEmptyAdapter && adapter != getListView().getAdapter()) {
                    getListView().setAdapter(adapter);
                }

                // Runs after the adapter holds the new cursor; oldCursor is already closed at this
                // point.
                onCursorChanged(cursor, oldCursor);
            }
        }
    }

    /**
     * Gets the CursorAdapter providing our list data
     * @return CursorAdapter providing our list data
     */
    protected abstract CursorAdapter getAdapter();

    /**
     * Gets the content type this Activity is interested in
     * @return Media content type this Activity is interested in
     */
    public String getContentType() {
        return mContentType;
    }

    /**
     * Gets the Uri we should use when requerying our list
     * @return Uri to use when requerying our database
     */
    @Override
    public Uri getContentUri() {
        // A filter value is appended as one more path segment. For example, base ".../albums" with
        // value "12" becomes ".../albums/12". A null or empty value leaves the base URI.
        Uri uri = mContentUri;
        if (mFilterId != NO_FILTER) {
            String f = LibraryFilters.get(mFilterId);
            if (f != null && f.length() > 0) {
                uri = uri.buildUpon().appendPath(f).build();
            }
        }
        return uri;
    }

    /**
     * Gets the layout ID of the content view used by subclasses (|R.layout.amp_list_activity| if
     * not overridden).
     * @return Layout resource ID
     */
    protected int getContentViewLayoutId() {
        return R.layout.amp_list_activity;
    }

    /**
     * Gets the filter value this List Activity is currently using in queries
     * @return Filter value this List Activity is currently using in queries
     */
    protected final String getCurrentFilter() {
        return mCurrentFilterValue;
    }

    protected Cursor getCursor() {
        CursorAdapter adapter = getAdapter();
        if (adapter != null) {
            return adapter.getCursor();
        }
        return null;
    }

    /**
     * Method will create a list adapter to use when a user has selected a filter, but no matching
     * items for the current type exist.  For example, if |Album| is currently being displayed, but
     * |Genre| is selected, and there are no genres associated with the albums this may return a
     * CursorAdapter that prompts the user to select a different genre.
     * @return Adapter when the user has selected a filter item for which  no matching items exist
     */
    protected CursorAdapter getEmptyFilterListAdapter() {
        return new EmptyFilterAdapter(this, mCurrentFilterValue, true);
    }

    /**
     * Gets the filter ID provided at object creation
     * @return Filter ID provided at object creation; NO_FILTER if none provided
     */
    protected int getFilterId() {
        return mFilterId;
    }

    protected ListView getListView() {
        return mListView;
    }

    /**
     * Gets the library source for this Activity, as provided in Intent extras.
     * @return Library source associated with this Activity
     */
    @Override
    public String getSourceId() {
        return mSourceId;
    }

    protected View inflateHeader(int headerLayoutResource) {
        // Call at most once: an inflated ViewStub leaves the view hierarchy, so a second lookup
        // finds no stub.
        ViewStub stub = (ViewStub) findViewById(R.id.HeaderViewStub);
        stub.setLayoutResource(headerLayoutResource);
        return stub.inflate();
    }

    protected boolean isFilterable() {
        return mFilterId != NO_FILTER;
    }

    protected void onContentUriChanged() {
        // Subclasses that can receive filter changes or a new content URI must override this,
        // otherwise it throws.
        throw new UnsupportedOperationException("Not implemented for " + getClass().toString());
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The layout must provide ListView, ListActivityLoading and the persistent player stub
        // before init() runs below.
        setContentView(getContentViewLayoutId());

        mListView = (ListView) findViewById(R.id.ListView);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ListActivity.this.onItemClick(mListView, v, position, id);
            }
        });
        mLoadingView = findViewById(R.id.ListActivityLoading);
        init();
    }

    /**
     * Notification that a new cursor has been provided via changeCursor().  This is called
     * after the adapter's cursor has been changed.
     */
    protected void onCursorChanged(Cursor cursor, Cursor oldCursor) {
    }

    @Override
    public void onDestroy() {
        if (mFilterReceiverEnabled) {
            unregisterReceiver(mLibraryFilterSetReceiver);
            mFilterReceiverEnabled = false;
        }

        // changeCursor(null) closes the current cursor while the adapter is still attached. The
        // list is then detached from the adapter and listeners.
        changeCursor(null);
        mListView.setAdapter(null); // Unregister adapter
        mListView.setOnItemClickListener(null);
        mListView.setOnCreateContextMenuListener(null);
        mListView.setOnScrollListener(null);

        super.onDestroy();
    }

    /**
     * Method that is called when an item in the list is clicked.  The default implementation does
     * nothing.
     * @param l The ListView where the click happened
     * @param v The view that was clicked within the ListView
     * @param position The position of the view in the list
     * @param id The row id of the item that was clicked
     */
    protected void onItemClick(ListView l, View v, int position, long id) {

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes init() read the new extras; getIntent would otherwise still return the
        // original intent.
        setIntent(intent);

        Uri previousContentUri = mContentUri;
        init();
        // Raised only when a previous URI existed and differs, so a first URI arriving this way
        // triggers no change.
        if (previousContentUri != null && !previousContentUri.equals(mContentUri)) {
            raiseContentUriChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after super.onResume, so isPaused is false and the deferred change is delivered
        // directly.
        if (mContentUriChangedWhilePaused) {
            onContentUriChanged();
            mContentUriChangedWhilePaused = false;
        }

        checkShowSyncingText();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    protected void onSyncEvent(Bundle data) {
        checkShowSyncingText();
    }

    @Override
    protected void onSyncServiceStopped() {
        checkShowSyncingText();
    }

    protected void requeryCursor() {
        Cursor cursor = getCursor();
        if (cursor != null) {
            cursor.requery();
        }
    }

    protected void setFilterId(int filterId) {
        mFilterId = filterId;
        // The receiver is registered once, even for NO_FILTER, and unregistered in onDestroy.
        // Later calls only change the ID and reload the current value.
        if (!mFilterReceiverEnabled) {
            //Register our internal receiver to handle the filter ID we've registered for
            IntentFilter libraryFilterSetFilter = new IntentFilter(
                    "com.amazon.mp3.amp.ACTION_LIBRARY_FILTER_SET");
            registerReceiver(mLibraryFilterSetReceiver, libraryFilterSetFilter);
            mFilterReceiverEnabled = true;
        }
        mCurrentFilterValue = LibraryFilters.get(mFilterId);
    }

    /**
     * Set the persistent player type
     * @param type the persistent player type, either PersistentPlayer.PLAYER_TYPE_GENERIC or
     *             PersistentPlayer.PLAYER_TYPE_NOW_PLAYING
     */
    protected void setPersistentPlayerType(int type) {
        if (type != PersistentPlayer.PLAYER_TYPE_GENERIC
                && type != PersistentPlayer.PLAYER_TYPE_NOW_PLAYING) {
            throw new IllegalArgumentException("Bad persistent player type specified");
        }
        mPersistentPlayerType = type;
    }

    private void checkShowSyncingText() {
        //Only bother if the list view exists yet
        if (mListView != null) {
            //See if we should be hiding the list and showing a loading message instead
            if ("cirrus".equals(mSourceId) && SyncService.isRunning()) {
                boolean useLoadingView = false;
                Cursor cursor = getCursor();
                if (cursor == null || cursor.getCount() <= 0) {
                    useLoadingView = true;
                }

                mLoadingView.setVisibility(useLoadingView ? View.VISIBLE : View.GONE);
                mListView.setVisibility(useLoadingView ? View.GONE : View.VISIBLE);
            } else {
                mLoadingView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }
        }
    }
}
