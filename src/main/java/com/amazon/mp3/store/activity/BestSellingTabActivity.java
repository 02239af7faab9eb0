/*
 * Shows best-selling albums and tracks as two tabs, each built by StoreActivityFactory from this
 * activity's extras. onPostCreate selects the starting tab from the browse type. A search request
 * opens the search results in the mode of the current tab.
 */
package com.amazon.mp3.store.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.util.MainMenu;
import com.amazon.mp3.service.job.JobServiceTabActivity;
import com.amazon.mp3.store.activity.util.ListViewContextMenu;
import com.amazon.mp3.view.ActionBarUtil;

public class BestSellingTabActivity extends JobServiceTabActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getIntent().getExtras();
    Intent albumIntent = StoreActivityFactory.intentForBestsellingAlbums(this, args);
    Intent trackIntent = StoreActivityFactory.intentForBestsellingTracks(this, args);

    getTabHost().addTab(getString(R.string.dmusic_album_track_toggle_albums), albumIntent);
    getTabHost().addTab(getString(R.string.dmusic_album_track_toggle_tracks), trackIntent);
  }

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    // Lets the main menu handle the item first and falls back to the list context menu. The method
    // reports the item as handled either way.
    if (!MainMenu.onOptionsItemSelected(this, item)) {
      ListViewContextMenu.onContextMenuItemSelected(this, item);
    }
    return true;
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    ActionBarUtil.setupActionBar(getTabHost().getActionBar(), BestSellingTabActivity.class);

    if (getIntent().getExtras() != null) {
      Intent intent = getIntent();
      Bundle extras = intent.getExtras();
      // A missing browse type defaults to 1, the albums tab; 0 selects tracks, and any other value
      // leaves the current tab unchanged.
      int type = extras.getInt("com.amazon.mp3.extra.BROWSE_TYPE", 1);
      switch (type) {
      case 0:
        getTabHost().setCurrentTab(1);
        break;
      case 1:
        getTabHost().setCurrentTab(0);
        break;
      default:
        break;
      }
    }
  }

  @Override
  public boolean onSearchRequested() {
    Intent searchIntent = new Intent(this, SearchResultTabActivity.class);
    // The albums tab searches with browse type 1 and the tracks tab with 0, the same as in the
    // artist browser.
    boolean isAlbum = getTabHost().getCurrentTabTag().equals(getString(R.string.dmusic_album_track_toggle_albums));
    searchIntent.putExtra("com.amazon.mp3.extra.BROWSE_TYPE", isAlbum ? 1 : 0);
    startActivity(searchIntent);
    return true;
  }
}
