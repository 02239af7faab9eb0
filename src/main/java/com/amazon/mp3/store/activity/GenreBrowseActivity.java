package com.amazon.mp3.store.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.store.job.GenreHierarchyLoadJob;
import com.amazon.mp3.store.metadata.GenreHierarchy;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.view.ActionBar;
import com.amazon.mp3.view.ActionBarUtil;
import com.amazon.mp3.view.PersistentPlayerWrapper;

/**
 * Display a list of all the genres and allow the users to browse them by
 * category.
 */
public class GenreBrowseActivity extends StoreBaseActivity
{
    /**
     * Intent extra keys; the genre id and name are read back in initialize, onJobFinished and
     * setTitleBar.
     */
    private static final String EXTRA_GENRE_NAME = "com.amazon.mp3.extra.EXTRA_GENRE_NAME";
    private static final String EXTRA_GENRE_ID = "com.amazon.mp3.extra.EXTRA_GENRE_ID";
    /**
     * Key for saving the pending job id across recreation; read in onRestoreInstanceState.
     */
    private static final String JOB_ID = "com.amazon.mp3.extra.EXTRA_JOB_ID";

    private static final String TAG = "GenreBrowseActivity";
    private final long mRootGenre = -1;

    // cached views
    private static class Views {
        View mRootView;
        View mGenreBrowseView;
        View mStatusView;
        View mLoadingView;
        ListView mListView;
    }

    /**
     * List adapter to display main category genres
     *
     */
    private static class GenreBrowseListAdapter extends CursorAdapter {

        /** Tag for logging. */
        private static final String TAG = "GenreBrowseListAdapter";

        private final int mIdColumn;
        private final int mNameColumn;

        private boolean mEnableBrowseBySubgenre = false;

        private boolean mIsRootView = false;

        public GenreBrowseListAdapter(Context context, Cursor origCursor, boolean isRoot) {
            super(context, origCursor);

            // Column indexes are looked up once here, so every later cursor read uses these fixed
            // positions.
            mIdColumn = getCursor().getColumnIndex("_id");
            mNameColumn = getCursor().getColumnIndex("name");

            // Read once per adapter; a new adapter picks up a changed setting.
            mEnableBrowseBySubgenre =
                    Configuration.getInstance().getBoolean("browse_by_subgenre", false);

            mIsRootView = isRoot;
        }

        @Override
        public int getCount() {
            return getCursor().getCount();
        }

        @Override
        public Object getItem(int position) {
            // Always null; callers use getItemId and getName with the position instead.
            return null;
        }

        /**
         * AdapterView passes this value as the id to onItemClick. It is the row's _id, or the
         * position itself when the cursor cannot move there.
         */
        @Override
        public long getItemId(int position) {
            long id = position;
            if (getCursor().moveToPosition(position)) {
                id = getCursor().getLong(mIdColumn);
            }
            return id;
        }

        /**
         * Returns null when the position is outside the cursor.
         */
        public String getName(int position) {
            String name = null;

            if (getCursor().moveToPosition(position)) {
                name = getCursor().getString(mNameColumn);
            }
            return name;
        }

        /**
        * {@inheritDoc}
        */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View view = View.inflate(context, R.layout.store_genre_browse_row, null);

            // create a view holder and assign to the inflated row
            ItemTag tag = new ItemTag();
            tag.mTitleView = (TextView)view.findViewById(R.id.GenreBrowseItemTitle);
            tag.mSubtextView = (TextView)view.findViewById(R.id.GenreBrowseItemSubText);
            view.setTag(tag);

            return view;
        }


        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // extract the item tag from the view
            ItemTag tag = (ItemTag) view.getTag();
            // A leaf row opens the genre's store page; a non-leaf row opens another
            // GenreBrowseActivity for its subgenres.
            boolean eNodeIsLeaf = false;

            /**
             * Logic for the first row, in a subgenre list.
             * Only show it if we're not in the root.
             */
            if (!mIsRootView && cursor.getPosition() == 0)
            {
                // Row 0 of a subgenre list is relabelled rather than added as an extra row, so
                // counts and ids still match the cursor. Its name is formatted into the header
                // text.
                String label = context.getString(R.string.dmusic_genre_all_header);
                label = String.format(label, cursor.getString(mNameColumn));

                tag.mTitleView.setText(label);
                tag.mSubtextView.setVisibility(View.VISIBLE);
                tag.mSubtextView.setText(context.getString(R.string.dmusic_genre_all_tracks_desc));
                // The header row always opens the genre itself, never another subgenre list.
                eNodeIsLeaf = true;
            }
            else
            {
                tag.mTitleView.setText(cursor.getString(mNameColumn));
                // Rows are recycled, so a view last bound as the header must have its subtext
                // hidden again here.
                tag.mSubtextView.setVisibility(View.GONE);
            }

            // Without browsing by subgenre, every row opens the genre directly.
            if (!mEnableBrowseBySubgenre)
            {
                eNodeIsLeaf = true;
            }
            // Set on every bind, because a recycled view may carry the previous row's flag.
            tag.mLeaf = eNodeIsLeaf;
        }

        /**
         * The adapter owns its cursor; it is closed in onDestroy or before initialize or
         * onJobFinished replace the adapter.
         */
        public void closeCursor() {
            getCursor().close();
        }
    }

    /**
     * View holder attached to each row; mLeaf is read by the click listener.
     */
    private static class ItemTag
    {
        public TextView mTitleView;
        public TextView mSubtextView;

        public boolean mLeaf = false;
    }


    private GenreBrowseListAdapter mAdapter;

    private Views mViews = new Views();

    // This activity doesn't persist any state, except the job id
    private long mJobId = Job.INVALID;

    private ActionBar mActionBar;

    /**
     * True only from onCreate until the first onResume.
     */
    private boolean mStartFresh;

    private GenreHierarchy mGenreHierarchy;

    /**
     * Only waitForJob == true (from onSessionCreated) queues a load. When called from onResume
     * with expired data, nothing is loaded and the empty view is just shown.
     */
    private void initialize(boolean waitForJob)
    {
        mViews.mGenreBrowseView = mViews.mRootView.findViewById(R.id.GenreBrowseView);
        mViews.mStatusView = mViews.mRootView.findViewById(R.id.GenreBrowseStatusView);
        mViews.mLoadingView = mViews.mRootView.findViewById(R.id.GenreBrowseLoadingView);

        mViews.mListView = (ListView) mViews.mGenreBrowseView.findViewById(R.id.GenreBrowseListView);

        mActionBar = (ActionBar)findViewById(R.id.ActionBar);
        ActionBarUtil.setupActionBar(mActionBar, this.getClass());
        setTitleBar(true);

        mViews.mListView.setOnItemClickListener(mOnItemClickListener);

        mGenreHierarchy = GenreHierarchy.getInstance(this);

        // -1 means no parent genre, so the main genres are listed.
        long id = -1;

        // If we passed an id, we're looking at a subgenre.
        if (getIntent().getExtras() != null)
        {
            id = getIntent().getExtras().getLong(EXTRA_GENRE_ID, -1);
        }
        // The adapter may be in a grumpy state. Close the cursor, and allow
        // the system to create a new one.
        if (null != mAdapter)
        {
            mAdapter.closeCursor();
        }

        //
        // If the stored hierarchy has expired, grab the data.
        //
        if (GenreHierarchy.isExpired(this))
        {
            if (waitForJob)
            {
                // The id is kept so onJobStarted and onJobFinished ignore other jobs.
                mJobId = addJob(new GenreHierarchyLoadJob(this));
            }
        }
        else
        {
            /**
             * An id means a list of subgenres, otherwise the main genres.
             */
            if (id != -1)
            {
                mAdapter = new GenreBrowseListAdapter(this,
                        mGenreHierarchy.getSubGenresWithParentId(id), false);
                setTitleBar(false);
                populateListView();
            }
            else
            {
                Cursor mainGenresCursor = mGenreHierarchy.getMainGenres();
                boolean populateListView = true;

                // if we populated root before and really not nodes, kick off a new load
                if (mainGenresCursor != null && mainGenresCursor.getCount() < 1)
                {
                    populateListView = false;
                    DbUtil.closeCursor(mainGenresCursor);
                    if (waitForJob)
                    {
                        // kick off the load
                        mJobId = addJob(new GenreHierarchyLoadJob(this));
                    }
                }
                else
                {
                    // The adapter now owns this cursor.
                    mAdapter = new GenreBrowseListAdapter(this, mainGenresCursor, true);
                    setTitleBar(true);
                }

                if (populateListView)
                {
                    populateListView();
                }

            }
        }

        // success or not, we've done some initialization, we should render
        // something for the user
        mViews.mGenreBrowseView.setVisibility(View.VISIBLE);
    }

    /**
     * Requires mAdapter to be non-null. It hides the loading and status views shown while a job
     * runs.
     */
    private void populateListView()
    {
        mViews.mStatusView.setVisibility(View.GONE);
        mViews.mLoadingView.setVisibility(View.GONE);
        mViews.mListView.setVisibility(View.VISIBLE);
        mViews.mListView.setAdapter(mAdapter);
        mViews.mListView.requestFocus();
        mAdapter.notifyDataSetChanged();
        mViews.mListView.invalidateViews();
    }

    private void setTitleBar(boolean isRoot)
    {
        if (isRoot)
        {
            // we don't use subTitleView in the title bar
            mActionBar.setTitleBar(R.string.dmusic_activity_browse_by_genre);
        }
        else
        {
            // Without extras the title is left unchanged.
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                mActionBar.setTitleBar(extras.getString(EXTRA_GENRE_NAME));
            }
        }

    }

    /**
     * No extras, so the new activity lists the main genres.
     */
    public static void start(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, GenreBrowseActivity.class);
        context.startActivity(intent);
        return;
    }

    /**
     * Starts a GenreBrowseActivity for the selected genre.
     *
     * @param context The context that starts this activity.
     * @param genreId The id of the currently selected genre.
     * @param genreName The name of the currently selected genre.
     */
    public static void start(Context context, long genreId, String genreName)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, GenreBrowseActivity.class);
        intent.putExtra(EXTRA_GENRE_ID, genreId);
        intent.putExtra(EXTRA_GENRE_NAME, genreName);
        context.startActivity(intent);
    }

    /**
     * Performs a search-as-you-type action by opening a
     * SearchResultTabActivity and forwarding the search to that activity.
     *
     * @see Activity#onSearchRequested()
     */
    @Override
    public boolean onSearchRequested() {
        // create an intent to open SearchResultTabActivity
        Intent intent = new Intent(this, SearchResultTabActivity.class);

        // set the type of the initial browse to display when the search activity is opened
        intent.putExtra("com.amazon.mp3.extra.BROWSE_TYPE", 0);

        // open the search activity
        startActivity(intent);

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Turns on support for indeterminate progress bar.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // the hardware volume keys control the music stream instead of the ringer
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // typing starts a local search
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        // No title bar. This has to be requested before setContentView().
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.store_genre_browse_activity);

        mViews.mRootView = findViewById(R.id.GenreBrowseRootView);

        // the persistent player - must be retrieved after setContentView
        mPersistentPlayerWrapper = new PersistentPlayerWrapper(this, R.id.GenreBrowseRootView);

        // Lets the first onResume initialize even if the hierarchy has already expired.
        mStartFresh = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy()
    {
        // Closes the adapter's cursor before the activity is torn down.
        if (null != mAdapter)
        {
            mAdapter.closeCursor();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onJobFinished(long jobId, Job job, int result, Bundle data)
    {
        if (jobId != mJobId)
        {
            return;
        }

        try
        {
            if (Job.RESULT_SUCCESS == result)
            {
                // The genre browse list needs to be recreated and rebound after
                // the job has finished.
                if (null != mAdapter){
                    mAdapter.closeCursor();
                }

                long id = -1;

                // If we passed an id, we're looking at a subgenre.
                if (getIntent().getExtras() != null)
                {
                    id = getIntent().getExtras().getLong(EXTRA_GENRE_ID, -1);
                }

                if (id != -1)
                {
                    mAdapter = new GenreBrowseListAdapter(this, mGenreHierarchy.getSubGenresWithParentId(id), false);
                    setTitleBar(false);
                }
                else
                {
                    mAdapter = new GenreBrowseListAdapter(this, mGenreHierarchy.getMainGenres(), true);
                    setTitleBar(true);
                }

                // A successful load that still yields no rows is reported the same way as a failed
                // one.
                if (mAdapter.getCount() != 0)
                {
                    populateListView();
                }
                else
                {
                    showConnectionErrorDialog();
                }

            }
            else if (Job.RESULT_ERROR == result)
            {
                showConnectionErrorDialog();
            }
        } catch (NullPointerException NPE)
        {
            Log.warning(TAG, "Null pointer exception: %s", NPE.getMessage());
        } finally
        {
            // Runs on every path, so the progress indicator stops and no job stays marked as
            // pending.
            setProgressBarIndeterminateVisibility(false);
            setProgressBarIndeterminate(false);
            // No job is pending now; onRetryConnection checks for it.
            mJobId = Job.INVALID;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onJobStarted(long jobId, Job job)
    {
        if (jobId == mJobId)
        {
            mViews.mLoadingView.setVisibility(View.VISIBLE);

            setProgressBarIndeterminateVisibility(true);
            setProgressBarIndeterminate(true);

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        if ( savedInstanceState != null )
        {
            // Restoring the id lets a job started before recreation still be matched in
            // onJobFinished.
            mJobId = savedInstanceState.getLong(JOB_ID, Job.INVALID);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // If we're not fresh and the information has expired, we need to
        // finish and go back to the root page
        //
        if ( GenreHierarchy.isExpired(this) && ! mStartFresh )
        {
            finish();
        }
        else
        {
            mStartFresh = false;
            // Does not queue a load; only onSessionCreated and onRetryConnection do.
            initialize(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRetryConnection() {
        // Cancels the pending load first, so that only one job id is tracked.
        if (mJobId != Job.INVALID) {
            cancelJob(mJobId);
        }

        mGenreHierarchy = GenreHierarchy.getInstance(this);
        mJobId = addJob(new GenreHierarchyLoadJob(this));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outstate)
    {
        outstate.putLong(JOB_ID, mJobId);
        super.onSaveInstanceState(outstate);
    }


    @Override
    protected void onSessionCreated(long sessionId)
    {
        super.onSessionCreated(sessionId);

        initialize(true);
    }


    private OnItemClickListener mOnItemClickListener = new OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            mGenreHierarchy = GenreHierarchy.getInstance(GenreBrowseActivity.this);

            // A row is opened as a genre if the hierarchy marks it as a leaf, or if bindView
            // flagged it (the header row, or subgenre browsing is off).
            if (mGenreHierarchy.isLeafNode(id) || ((ItemTag) view.getTag()).mLeaf)
            {
                Intent intent = StoreActivityFactory.intentForGenre(
                            GenreBrowseActivity.this,
                            mAdapter.getName(position),
                            id);
                startActivity(intent);
            } else {
                // Drills down: the child activity lists the subgenres whose parent is this id.
                GenreBrowseActivity.start(GenreBrowseActivity.this, id, mAdapter.getName(position));
            }
        }
    };

}
