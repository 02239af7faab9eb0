package com.amazon.mp3.store.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.util.MainMenu;
import com.amazon.mp3.service.job.JobServiceTabActivity;
import com.amazon.mp3.store.activity.util.ListViewContextMenu;
import com.amazon.mp3.util.SearchSuggestion;
import com.amazon.mp3.view.ActionBarUtil;
import com.amazon.mp3.view.ErasableEditText;

/**
 * The store search results, albums and tracks in two tabs with albums at index 0. The query
 * comes from the SEARCH_STRING extra, or from {@link SearchManager#QUERY} of an
 * android.intent.action.SEARCH intent. The BROWSE_TYPE extra selects the tab shown first: 1 for
 * albums, 0 for tracks. An optional MATCH_CRITERIA extra (e.g. "field-author") restricts the
 * fields the query is matched against.
 * <p>
 * The action bar holds a search box. Without a query the activity shows an empty page and lets
 * the user type one. Since tabs cannot be removed from the TabHost, each new search replaces
 * this activity with a new one.
 */
public class SearchResultTabActivity extends JobServiceTabActivity
{
    /** The search query (String). */
    private static final String EXTRA_SEARCH_STRING = "com.amazon.mp3.extra.SEARCH_STRING";

    /** The tab to show first (int): 1 for albums, 0 for tracks. */
    private static final String EXTRA_BROWSE_TYPE = "com.amazon.mp3.extra.BROWSE_TYPE";

    /** The optional search index the query is matched against (String). */
    private static final String EXTRA_MATCH_CRITERIA = "com.amazon.mp3.extra.MATCH_CRITERIA";

    /** The browse type that makes AlbumActivity and TrackActivity list search results. */
    private static final int LIST_BROWSE_TYPE_SEARCH = 2;

    // index of the albums tab
    private static final int ALBUM_TAB_ID = 0;

    // index of the tracks tab
    private static final int TRACK_TAB_ID = 1;

    /** The query shown, or null when the user has yet to type one. */
    private String mQuery;

    private final View.OnClickListener mSearchClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            performSearch();
        }
    };

    private final TextView.OnEditorActionListener mSearchEditorActionListener
            = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // The ENTER key reports both its down and its up; search only once.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
            {
                performSearch();
            }
            return true;
        }
    };

    /**
     * Reads the query of an intent: the SEARCH_STRING extra, else the query of a search intent.
     *
     * @return the query, or null when there is none or it is blank
     */
    private static String getQuery(Intent intent)
    {
        String query = intent.getStringExtra(EXTRA_SEARCH_STRING);
        if (query == null && Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            query = intent.getStringExtra(SearchManager.QUERY);
        }
        if (query != null)
        {
            query = query.trim();
        }
        return (query == null || query.length() == 0) ? null : query;
    }

    /**
     * Creates the intent of one results tab.
     *
     * @param activityClass {@link AlbumActivity} or {@link TrackActivity}
     */
    private Intent getSearchResultIntent(Class<?> activityClass)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, activityClass);
        intent.putExtra(EXTRA_BROWSE_TYPE, LIST_BROWSE_TYPE_SEARCH);
        intent.putExtra(EXTRA_SEARCH_STRING, mQuery);

        String matchCriteria = getIntent().getStringExtra(EXTRA_MATCH_CRITERIA);
        if (matchCriteria != null)
        {
            intent.putExtra(EXTRA_MATCH_CRITERIA, matchCriteria);
        }
        return intent;
    }

    /**
     * @return the browse type of the tab shown: 1 for albums, 0 for tracks, or the requested one
     *         while no results are shown
     */
    private int getCurrentBrowseType()
    {
        String tag = getTabHost().getCurrentTabTag();
        if (getString(R.string.dmusic_album_track_toggle_albums).equals(tag))
        {
            return 1;
        }
        if (getString(R.string.dmusic_album_track_toggle_tracks).equals(tag))
        {
            return 0;
        }
        return getIntent().getIntExtra(EXTRA_BROWSE_TYPE, 1);
    }

    /**
     * Searches for the text of the action bar search box, in a new activity replacing this one.
     * Blank text is ignored.
     */
    private void performSearch()
    {
        if (isFinishing())
        {
            return;
        }

        String query = getCustomActionBar().getSearchBox().getText().toString().trim();
        if (query.length() > 0)
        {
            saveRecentQuery(query);
            startActivity(StoreActivityFactory.intentForSearchString(this, query, getCurrentBrowseType()));
            finish();
        }
    }

    /**
     * Adds a query typed by the user to the recent store searches offered by the search box.
     */
    private void saveRecentQuery(String query)
    {
        SearchSuggestion.getInstance(this).saveRecentQuery(query, SearchSuggestion.TYPE_STORE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mQuery = getQuery(intent);

        if (mQuery != null)
        {
            // A query from the system search dialog was typed by the user.
            if (intent.getStringExtra(EXTRA_SEARCH_STRING) == null)
            {
                saveRecentQuery(mQuery);
            }

            // Tab order matters: albums becomes ALBUM_TAB_ID and tracks TRACK_TAB_ID.
            getTabHost().addTab(getString(R.string.dmusic_album_track_toggle_albums),
                                getSearchResultIntent(AlbumActivity.class));
            getTabHost().addTab(getString(R.string.dmusic_album_track_toggle_tracks),
                                getSearchResultIntent(TrackActivity.class));
        }
        else
        {
            // A single tab, so no tab bar: an empty page below the search box.
            getTabHost().addTab(getString(R.string.dmusic_activity_search),
                                new Intent(this, EmptySearchResultActivity.class));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        // Items the main menu does not handle go to the list context menu. The item is reported as
        // handled either way.
        if (!MainMenu.onOptionsItemSelected(this, item))
        {
            ListViewContextMenu.onContextMenuItemSelected(this, item);
        }

        return true;
    }

    /**
     * Starts the search of the new intent. The tabs of the current search cannot be removed, so
     * this activity is replaced by a new one.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        Intent restart = new Intent(intent);
        // The flags that brought the intent here would deliver it to this activity again.
        restart.setFlags(0);
        finish();
        startActivity(restart);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Shows the search box holding the current query; its button starts a new search.
        ActionBarUtil.setupActionBar(getCustomActionBar(), getClass(), mQuery, mSearchClickListener);
        ErasableEditText searchBox = getCustomActionBar().getSearchBox();
        if (searchBox != null)
        {
            searchBox.setOnEditorActionListener(mSearchEditorActionListener);
        }

        if (mQuery != null)
        {
            // Browse type 0 selects the tracks tab and 1, the default when missing, the albums
            // tab. Other values leave the albums tab.
            int browseType = getIntent().getIntExtra(EXTRA_BROWSE_TYPE, 1);
            getTabHost().setCurrentTab(browseType == 0 ? TRACK_TAB_ID : ALBUM_TAB_ID);
        }
        else if (searchBox != null)
        {
            // Nothing to show yet: let the user type a query.
            searchBox.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Moves the focus to the search box of the action bar, with the current query selected so
     * that typing replaces it.
     *
     * @see android.app.Activity#onSearchRequested()
     */
    @Override
    public boolean onSearchRequested()
    {
        ErasableEditText searchBox = getCustomActionBar().getSearchBox();
        if (searchBox == null)
        {
            return false;
        }

        searchBox.requestFocus();
        searchBox.selectAll();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.showSoftInput(searchBox, 0);
        }
        return true;
    }
}
