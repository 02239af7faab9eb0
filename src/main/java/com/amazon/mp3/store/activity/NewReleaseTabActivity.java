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
 * Activity which hosts the tabs that show new albums and new tracks.
 */
public class NewReleaseTabActivity extends JobServiceTabActivity
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Add new album tab
        getTabHost().addTab(getString(R.string.dmusic_album_track_toggle_albums),
                            StoreActivityFactory.intentForNewReleaseAlbums(this));

        // Add new track tab
        getTabHost().addTab(getString(R.string.dmusic_album_track_toggle_tracks),
                            StoreActivityFactory.intentForNewReleaseTracks(this));
    }

    /**
     * Handles a selected menu item, first as a main menu item, otherwise as a
     * list context menu item.
     *
     * @param featureId The feature ID.
     * @param item The item that was selected from the menu.
     * @return boolean Always returns true.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        // Items the main menu does not handle go to the list context menu. True is returned either
        // way.
        if (!MainMenu.onOptionsItemSelected(this, item))
        {
            ListViewContextMenu.onContextMenuItemSelected(this, item);
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has added both tabs to the tab host.
        ActionBarUtil.setupActionBar(getTabHost().getActionBar(), this.getClass());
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
