package com.amazon.mp3.store.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.util.MainMenu;
import com.amazon.mp3.service.job.JobServiceTabActivity;
import com.amazon.mp3.store.activity.util.ListViewContextMenu;
import com.amazon.mp3.view.ActionBarUtil;

/**
 * The activity to show the albums and the tracks of a specified genre in tabs.
 */
public class GenreBrowseTabActivity extends JobServiceTabActivity
{
    // index of the tracks tab
    private static final int TRACK_TAB_ID = 1;

    /**
     * Copies the genre name and node id to the albums tab. A missing key is copied as null.
     */
    private Intent getAlbumGenreBrowseIntent(Bundle extras)
    {
        // read the genre to browse from the extras
        String genreName = extras.getString("com.amazon.mp3.extra.GENRE_NAME");
        // The node id is passed as a String, not the long id used by GenreBrowseActivity.
        String genreNodeId = extras.getString("com.amazon.mp3.extra.GENRE_NODE_ID");

        // create the intent
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, AlbumActivity.class);

        intent.putExtra("com.amazon.mp3.extra.GENRE_NAME", genreName);
        intent.putExtra("com.amazon.mp3.extra.GENRE_NODE_ID", genreNodeId);
        // 1: browse albums
        intent.putExtra("com.amazon.mp3.extra.GENRE_BROWSE_TYPE", 1);

        return intent;
    }

    private Intent getTrackGenreBrowseIntent(Bundle extras)
    {
        // read the genre to browse from the extras
        String genreName = extras.getString("com.amazon.mp3.extra.GENRE_NAME");
        String genreNodeId = extras.getString("com.amazon.mp3.extra.GENRE_NODE_ID");

        // create the intent
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(this, TrackActivity.class);

        intent.putExtra("com.amazon.mp3.extra.GENRE_NAME", genreName);
        intent.putExtra("com.amazon.mp3.extra.GENRE_NODE_ID", genreNodeId);
        // 0: browse tracks
        intent.putExtra("com.amazon.mp3.extra.GENRE_BROWSE_TYPE", 0);

        return intent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set up the Action Bar here.
        ActionBarUtil.setupActionBar(getTabHost().getActionBar(), this.getClass());

        // Without extras no tabs are added, so the activity stays empty.
        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            // create the album browse by genre tab
            String albumsString = getString(R.string.dmusic_album_track_toggle_albums);

            Intent intent = getAlbumGenreBrowseIntent(extras);

            // Tab order matters: albums becomes index 0 and tracks index 1, which is TRACK_TAB_ID.
            getTabHost().addTab(albumsString, intent);

            // create the track browse by genre tab
            String tracksString = getString(R.string.dmusic_album_track_toggle_tracks);

            intent = getTrackGenreBrowseIntent(extras);

            getTabHost().addTab(tracksString, intent);

            // a browse type of 0 opens the tracks tab
            int browseType = extras.getInt("com.amazon.mp3.extra.BROWSE_TYPE", 1);
            if (browseType == 0)
            {
                getTabHost().setCurrentTab(TRACK_TAB_ID);
            }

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

    @Override
    protected void onNewIntent(Intent intent)
    {
        // close this activity and bring up a new one. it would be better to not close it but
        // that would require the tab group be initialized differently in onCreate
        finish();
        startActivity(intent);
    }

    /**
     * Performs a search-as-you-type action by opening a
     * SearchResultTabActivity and forwarding the search to that activity.
     *
     * @see Activity#onSearchRequested()
     */
    @Override
    public boolean onSearchRequested()
    {
        // create an intent to open SearchResultTabActivity
        Intent intent = new Intent(this, SearchResultTabActivity.class);

        // set the type of the initial browse to display when the search activity is opened:
        // 1 for albums, 0 for tracks
        int browseType = getTabHost().getCurrentTabTag().equals(
                getString(
                        R.string.dmusic_album_track_toggle_albums))
                        ? 1
                        : 0;
        intent.putExtra("com.amazon.mp3.extra.BROWSE_TYPE", browseType);

        // open the search activity which will perform a new search based on which ever tab
        // the user has selected (albums/tracks)
        startActivity(intent);

        return true;
    }
}
