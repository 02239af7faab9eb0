/*
 * Shows a ranked, paged list of store albums and fills each row from the album at that position.
 * initialize picks the list provider from the intent extras: artist albums, search results or top
 * albums. loadNextPage asks that provider for one page at a time and hands it back in a
 * LoadResult; it stops once 100 albums are held. onAppendCollectionFinish then adds a numbered
 * title for each album in the appended chunk. mAlbumList and mFormattedTitles must stay
 * index-aligned, so both updateModel overloads clear them together.
 */
package com.amazon.mp3.store.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.store.activity.util.ListViewContextMenu;
import com.amazon.mp3.store.metadata.Album;
import com.amazon.mp3.store.metadata.AlbumList;
import com.amazon.mp3.store.metadata.provider.AbstractArtistListProvider;
import com.amazon.mp3.store.metadata.provider.ArtistAlbumsListProvider;
import com.amazon.mp3.store.metadata.provider.ListProvider;
import com.amazon.mp3.store.metadata.provider.SearchAlbumListProvider;
import com.amazon.mp3.store.metadata.provider.TopAlbumsListProvider;
import com.amazon.mp3.store.util.BuyButtonUtility;
import com.amazon.mp3.store.view.BuyButton;
import com.amazon.mp3.store.view.RatingView;
import com.amazon.mp3.util.Log;

import java.util.AbstractCollection;
import java.util.ArrayList;

public class AlbumActivity extends AbstractChunkLoaderActivity {
  /**
   * When mAlbumList holds at least this many albums, mIsFull becomes true and loadNextPage stops
   * calling the provider.
   */
  private static final int MAXIMUM_DISPLAYABLE_ALBUMS = 100;
  
  /**
   * Holds a row's child views so a recycled album row can be rebound without looking them up
   * again.
   */
  private static class ItemTag extends AbstractChunkLoaderActivity.ItemTag {
    BuyButton mBuyButton;
    TextView mCreatorView;
    RatingView mRatingView;
    TextView mTitleView;
    ImageView mImageView;
  }
  
  private AlbumList mAlbumList = new AlbumList();
  private ListProvider<AlbumList> mAlbumListProvider;
  
  /**
   * Volatile so that isFull, which reads it without a lock, sees the value written inside
   * loadNextPage's synchronized block.
   */
  private volatile boolean mIsFull = false;
  /**
   * Counts only non-empty pages fetched; the next request is for this value plus one, so pages
   * start at 1.
   */
  private int mLoadedPageCount = 0;
  /**
   * Added to each chunk's start index when numbering titles; it is the provider's meta page offset
   * times its results per meta page.
   */
  private int mRankOffset = 0;
  
  /* Format titles with rank: "{rank}. {title}" */
  private ArrayList<String> mFormattedTitles;
  
  private boolean mShowRank = true;
  
  /**
   * Appends one "rank. title" entry per album with consecutive ranks, so chunks must be indexed in
   * the order they are appended.
   */
  private void indexAlbumList(AlbumList albums, int rank) {
    for (Album album : albums) {
      mFormattedTitles.add(String.valueOf(rank++) + ". " + album.getTitle());
    }
  }

  /**
   * Browse type 1 builds an artist provider and type 2 a search provider, both with a rank offset;
   * any other type or missing extras gives top albums for mGenreConstraint. Example: meta page
   * offset 2 with 25 results per meta page gives offset 50, so the first album is numbered 51.
   */
  private void initialize(Bundle extras) {
    if (extras != null) {

      if (extras.getInt("com.amazon.mp3.extra.BROWSE_TYPE") == 1) {
        mAlbumListProvider = new ArtistAlbumsListProvider(
            this,
            extras.getString("com.amazon.mp3.extra.EXTRA_ARTIST_ASIN"),
            extras.getInt("com.amazon.mp3.extra.EXTRA_META_PAGE_OFFSET"));
        setRankOffset(
            ((ArtistAlbumsListProvider) mAlbumListProvider).getMetaPageOffset() *
            ((ArtistAlbumsListProvider) mAlbumListProvider).getResultsPerMetaPage());
        
      } else if (extras.getInt("com.amazon.mp3.extra.BROWSE_TYPE") == 2) {
        mSearchString = extras.getString("com.amazon.mp3.extra.SEARCH_STRING");
        mAlbumListProvider = new SearchAlbumListProvider(this, mSearchString, getSearchMatchCriteria());
        setRankOffset(
            ((SearchAlbumListProvider) mAlbumListProvider).getMetaPageOffset() *
            ((SearchAlbumListProvider) mAlbumListProvider).getResultsPerMetaPage());

      } else {
        mAlbumListProvider = new TopAlbumsListProvider(this, mGenreConstraint,
            extras.getBoolean("com.amazon.mp3.extra.NEWRELEASE", false));
      }

    } else {
      mAlbumListProvider = new TopAlbumsListProvider(this, mGenreConstraint, false);
    }
  }
  
  @Override
  public String getImageUrlForIndex(int position) {
      return mAlbumList.get(position).getImageURL();
  }

  @Override
  public Object getItem(int position) {
    return mAlbumList.get(position);
  }

  @Override
  protected int getItemViewType(int position) {
    return 0;
  }
  
  @Override
  public View getListItemView(int mPosition, View view) {
    View listItem = view;
    // Reuses the given view only when it was inflated from the album row layout; any other view is
    // replaced by a fresh row.
    if (listItem == null || view.getId() != R.id.AlbumItemView) {
      listItem = View.inflate(this, R.layout.store_album_row, null);
      ItemTag tag = new ItemTag();
      tag.mCreatorView = (TextView) listItem.findViewById(R.id.AlbumItemCreator);
      tag.mTitleView = (TextView) listItem.findViewById(R.id.AlbumItemTitle);
      tag.mBuyButton = (BuyButton) listItem.findViewById(R.id.BuyButton);
      tag.mRatingView = (RatingView) listItem.findViewById(R.id.AlbumItemRating);
      tag.mImageView = (ImageView)listItem.findViewById(R.id.AlbumItemImage);
      listItem.setTag(tag);
    }

    Album album = mAlbumList.get(mPosition);
    
    ItemTag tag = (ItemTag) listItem.getTag();
    // Records which album this row shows, so that later callbacks such as updateRow can match the
    // row to its data.
    tag.mPosition = mPosition;
    
    listItem.setBackgroundResource(R.drawable.listview_item_background);
    tag.mCreatorView.setText(album.getCreator());
    // Reads the numbered title by position, so mFormattedTitles needs an entry for every album
    // displayed.
    tag.mTitleView.setText(mFormattedTitles.get(mPosition));
    BuyButtonUtility.setFromAlbum(tag.mBuyButton, album);

    double rating = album.getRating();
    // A rating of zero or below hides the rating view rather than showing empty stars.
    tag.mRatingView.setVisibility(rating > 0 ? View.VISIBLE : View.GONE);
    tag.mRatingView.setRating(rating);
    
    // Set image when loads
    tag.mImageView.setImageDrawable(getItemImage(mPosition));
    return listItem;
  }

  @Override
  public ListProvider<?> getListProvider() {
    return mAlbumListProvider;
  }
  
  @Override
  public int getLoadedPageCount() {
    return mLoadedPageCount;
  }

  @Override
  public AbstractCollection<?> getModelList() {
    return mAlbumList;
  }

  @Override
  protected int getViewTypeCount() {
    return 1;
  }
  
  @Override
  public boolean isFull() {
    return mIsFull;
  }

  @Override
  public boolean isItemPurchasable(int position) {
    return mAlbumList.get(position).isPurchasable();
  }
  
  /**
   * Returns ALREADY_FULL without a request once full. A null page means CONNECTION_ERROR and an
   * empty page means NO_RESULTS; neither advances the page count. Any exception is logged and
   * reported as FAILED.
   */
  @Override
  public LoadResult loadNextPage() {
    if (isFull()) {
      return new LoadResult(LOAD_RESULT_ALREADY_FULL, null);
    }
    try {
      AlbumList newList = mAlbumListProvider.getPage(mLoadedPageCount + 1);
      if (newList != null) {
        if (newList.size() == 0) {
          return new LoadResult(LOAD_RESULT_NO_RESULTS, null);
        }
        synchronized(this) {
          mLoadedPageCount++;
          // Uses the album count held when the page arrives, before the returned page is counted.
          mIsFull = mAlbumList.size() >= MAXIMUM_DISPLAYABLE_ALBUMS;
          mOriginalList = mAlbumList;
        }
        return new LoadResult(LOAD_RESULT_OK, newList);
      }
      return new LoadResult(LOAD_RESULT_CONNECTION_ERROR, null);
    } catch (Exception e) {
      Log.error("AbstractChunkLoaderActivity", "loadNextPage() failed!", e);
      return new LoadResult(LOAD_RESULT_FAILED, null);
    }
  }
  
  @Override
  protected void onAppendCollectionFinish(AbstractCollection<?> collection, int chunkStart) {
    if (collection instanceof AlbumList) {
      // Ranks are 1-based. A chunk starting at index 20 with rank offset 0 gets titles numbered
      // from 21.
      indexAlbumList((AlbumList)collection, 1 + (chunkStart + mRankOffset));
    }
    onDataSetUpdated();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initialize(getIntent().getExtras());
    // Created after initialize, since initialize only sets the provider and rank offset. The
    // capacity matches the display limit.
    mFormattedTitles = new ArrayList<String>(100);
  }

  @Override
  protected void onGenreConstraintUpdated() {
    // Rebuilds the provider from the same intent extras so that it picks up the updated genre
    // constraint.
    initialize(getIntent().getExtras());
  }

  @Override
  protected void onItemClicked(int position) {
    AlbumDetailActivity.start(this, mAlbumList.get(position).getASIN());
  }

  @Override
  protected void onItemCreateContextMenu(ContextMenu menu, ContextMenuInfo menuInfo, int position) {
    ListViewContextMenu.createMenu(this, menu, mAlbumList.get(position));
  }

  @Override
  protected void onItemFocusChanged(View view, boolean hasFocus) {
    AlbumActivity.ItemTag tag = (ItemTag) view.getTag();
    if (tag != null) {
      // Scrolls the title as a marquee only while the row has focus.
      tag.mTitleView.setEllipsize(hasFocus ? TruncateAt.MARQUEE : null);
    }
  }
  
  /**
   * Only titles indexed after this call use the new offset; entries already in mFormattedTitles
   * keep their numbers.
   */
  public void setRankOffset(int offset) {
    mRankOffset = offset;
    onDataSetUpdated();
  }

  public void setShowRank(boolean value) {
    // Refreshes the view only when the value actually changes.
    if (mShowRank != value) {
      mShowRank = value;
      onDataSetUpdated();
    }
  }

  @Override
  public int size() {
    return mAlbumList.size();
  }
  
  @Override
  protected void updateModel(int metaPageOffset) {
    // Normal mode leaves the model untouched. Otherwise albums, titles and page count are reset
    // together, so the next load asks for page 1 and ranks restart from the new offset.
    if (mLoaderMode != LOADER_MODE_NORMAL) {
      mAlbumList.clear();
      mFormattedTitles.clear();
      mLoadedPageCount = 0;
      // Always builds an artist provider, taking the artist ASIN from the intent at the requested
      // meta page offset.
      mAlbumListProvider = new ArtistAlbumsListProvider(this, getIntent().getStringExtra("com.amazon.mp3.extra.EXTRA_ARTIST_ASIN"), metaPageOffset);
      setRankOffset(
          ((AbstractArtistListProvider) mAlbumListProvider).getMetaPageOffset() *
          ((AbstractArtistListProvider) mAlbumListProvider).getResultsPerMetaPage());
    }
  }
  
  @Override
  protected void updateModel(String query, int metaPageOffset) {
    // Unlike the other overload, this always resets the model, whatever the loader mode.
    mAlbumList.clear();
    mFormattedTitles.clear();
    mLoadedPageCount = 0;
    mAlbumListProvider = new SearchAlbumListProvider(this, query, getSearchMatchCriteria());
    ((SearchAlbumListProvider) mAlbumListProvider).setMetaPageOffset(metaPageOffset);
    setRankOffset(
        ((SearchAlbumListProvider) mAlbumListProvider).getMetaPageOffset() *
        ((SearchAlbumListProvider) mAlbumListProvider).getResultsPerMetaPage());
  }
  
  @Override
  public boolean updateRow(int rowPos, View rowView) {
    // Returns true only if the row has a tag and its image has loaded; otherwise the row keeps
    // whatever image it already shows.
    Drawable d = getItemImage(rowPos);
    AlbumActivity.ItemTag tag = (ItemTag) rowView.getTag();
    if (tag != null && d != null) {
      tag.mImageView.setImageDrawable(d);
      return true;
    }
    return false;
  }
}
