/*
 * Presents one artist's catalogue as two tabs, albums and tracks. Each tab launches its list
 * activity with browse type 1, the artist ASIN and meta page offset 0. onPostCreate sets the title
 * to the artist name and chooses the starting tab from the browse type. A search request opens the
 * search results in album or track mode to match the current tab.
 */
package com.amazon.mp3.store.activity;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.mp3.R;
import com.amazon.mp3.service.job.JobServiceTabActivity;
import com.amazon.mp3.view.ActionBarUtil;

public class ArtistBrowseTabActivity extends JobServiceTabActivity {

  /**
   * An extra in the intent indicating, an artist. 
   *
   * Value is of type String.
   */
  public static final String EXTRA_ARTIST_ASIN = "com.amazon.mp3.extra.EXTRA_ARTIST_ASIN";
  
  /**
   * An extra in the intent indicating, an artist name. 
   *
   * Value is of type String.
   */
  public static final String EXTRA_ARTIST_NAME = "com.amazon.mp3.extra.EXTRA_ARTIST_NAME";
  
  private String mArtistAsin;
  
  /**
   * These extras match what AlbumActivity.initialize reads: browse type 1 selects the
   * artist-albums provider, starting at meta page 0.
   */
  private Intent getAlbumArtistBrowseIntent() {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setClass(this, AlbumActivity.class);
    intent.putExtra("com.amazon.mp3.extra.BROWSE_TYPE", 1);
    intent.putExtra(EXTRA_ARTIST_ASIN, mArtistAsin);
    intent.putExtra("com.amazon.mp3.extra.EXTRA_META_PAGE_OFFSET", 0);
    return intent;
  }
  
  private Intent getTrackArtistBrowseIntent() {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.setClass(this, TrackActivity.class);
    intent.putExtra("com.amazon.mp3.extra.BROWSE_TYPE", 1);
    intent.putExtra(EXTRA_ARTIST_ASIN, mArtistAsin);
    intent.putExtra("com.amazon.mp3.extra.EXTRA_META_PAGE_OFFSET", 0);
    return intent;
  }
  
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      mArtistAsin = extras.getString(EXTRA_ARTIST_ASIN);
      
      // Tabs are added only when extras exist, with albums at index 0 and tracks at index 1.
      getTabHost().addTab(getString(R.string.dmusic_album_track_toggle_albums), getAlbumArtistBrowseIntent());
      getTabHost().addTab(getString(R.string.dmusic_album_track_toggle_tracks), getTrackArtistBrowseIntent());
    }
  }
  
  @Override
  public void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    ActionBarUtil.setupActionBar(getTabHost().getActionBar(), getClass());

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
        String artistName = extras.getString(EXTRA_ARTIST_NAME);
        if (artistName != null) {
          getTabHost().getActionBar().setTitleBar(artistName);
        }
      
        // Select the tab for the requested browse type
        int browseType = extras.getInt("com.amazon.mp3.extra.BROWSE_TYPE", -1);
        switch (browseType) {
        case 1:
          getTabHost().setCurrentTab(0);
          break;
        default:
          getTabHost().setCurrentTab(1);
          break;
        }

      } else {
        // Without extras there is no artist name, so a generic browse-by-artist title is shown.
        getTabHost().getActionBar().setTitleBar(R.string.dmusic_activity_browse_by_artist);
      }
  }

  @Override
  public boolean onSearchRequested() {
    Intent searchIntent = new Intent(this, SearchResultTabActivity.class);
    // Compares the current tab's tag with the albums label; browse type 1 asks for album search
    // and 0 for track search.
    boolean isAlbum = getTabHost().getCurrentTabTag().equals(getString(R.string.dmusic_album_track_toggle_albums));
    searchIntent.putExtra("com.amazon.mp3.extra.BROWSE_TYPE", isAlbum ? 1 : 0);
    startActivity(searchIntent);
    return true;
  }
}
