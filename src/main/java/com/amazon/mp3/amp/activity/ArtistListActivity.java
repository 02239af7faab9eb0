/*
 * Lists the artists of one media source with each artist's album and track counts. Tapping a row
 * opens that artist through LibraryActivityFactory, and a long press offers download or delete
 * (depending on the source), enqueue, add to playlist and store search. init decides local mode by
 * comparing the source id with "local", then loads the cursor. The adapter caches each artist's
 * count text by artist id. That cache is cleared, with a requery, after a media scan for the local
 * source or after a sync progress event for other sources. Alphabet indexing and fast scroll only
 * turn on above 25 rows.
 */
package com.amazon.mp3.amp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.amp.activity.playlist.AddToPlaylistPopupActivity;
import com.amazon.mp3.amp.activity.util.EmptyFilterAdapter;
import com.amazon.mp3.amp.activity.util.ShopLinkUtil;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.local.DeleteUtil;
import com.amazon.mp3.amp.provider.source.nowplaying.NowPlaying;
import com.amazon.mp3.amp.service.sync.SyncService;
import com.amazon.mp3.service.download.DownloadServiceIntentTypes;
import com.amazon.mp3.service.metrics.MetricsLogger;
import com.amazon.mp3.service.metrics.MetricsLogger.StoreLinkType;
import com.amazon.mp3.store.activity.StoreActivityFactory;

import java.util.HashMap;

public class ArtistListActivity extends ListActivity {
    /**
     * The adapter looks up name, album_count, track_count and _id by column name in changeCursor,
     * and getColumnIndexOrThrow throws if one is missing, so each must stay in this projection.
     */
    private static final String[] PROJECTION = new String[] { "_id", "name",
            "album_count", "track_count" };

    /**
     * onCreateDialog matches on this code to hand back mDeleteDialog.
     */
    private static final int CONFIRM_DELETE_ARTIST_ID = UniqueCodeUtil.nextUniqueCode();
    /**
     * Strictly more than this many rows enables both fast scroll and the AlphabetIndexer; with
     * exactly 25 rows both stay off.
     */
    private static final int FASTSCROLL_COUNT = 25;

    private CursorAdapter mAdapter;

    /** Cache for album count + track count text. Key is artist id, value is string.*/
    private HashMap<Long, String> mCountCache;

    /**
     * This is the dialog that's used to confirm whether the user wants to delete all of the tracks
     * from this artist.
     */
    private Dialog mDeleteDialog;

    /**
     * The cursor loaded by initCursor; onItemClick reads artist names from it and
     * checkCreateAlphabetIndexer checks its row count.
     */
    private Cursor mCursor;

    /** If true, we always want to use this list as the local library. */
    private boolean mIsLocal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Returns whatever buildConfirmDeleteArtistDialog built last; the delete menu action
        // removes the managed dialog before showing it, so this runs again for each delete
        // request.
        if (id == CONFIRM_DELETE_ARTIST_ID) {
            return mDeleteDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
        RowViewHolder viewHolder = (RowViewHolder) info.targetView.getTag();
        // info.id is the row id, which CursorAdapter takes from the "_id" column, so this points
        // at the tracks of the pressed artist.
        Uri artistTracksUri = MediaProvider.Artists.Tracks.getContentUri(getSourceId(), info.id);
        String artistName = viewHolder.mName.getText().toString();

        switch (item.getItemId()) {
            case R.id.MenuArtistContextDownload:
                // Download queues the artist content uri rather than the artist tracks uri used by
                // the other actions.
                startService(DownloadServiceIntentTypes.createNewIntent(DownloadServiceIntentTypes.ACTION_QUEUE_URI,
                	getArtistContentUri(info.id))); // download the tracks for an artist
                return true;
            case R.id.MenuArtistContextEnqueue:
                NowPlaying.getInstance(this).insert(artistTracksUri);
                return true;
            case R.id.MenuArtistAddToLastPlaylist:
                startActivity(AddToPlaylistPopupActivity.getStartIntent(this, artistTracksUri, null, true, artistName));
                return true;
            case R.id.MenuArtistAddToPlaylist:
                startActivity(AddToPlaylistPopupActivity.getStartIntent(this, artistTracksUri));
                return true;
            case R.id.MenuArtistSearchArtistInStore:
                // Besides opening the store search for the artist name, this logs a store-link
                // click as an Artist metric.
                Intent storeIntent = StoreActivityFactory.intentForSearchString(this, artistName,
                        1, "field-author");
                startActivity(storeIntent);
                MetricsLogger.clickedOnStoreLink(StoreLinkType.Artist);
                return true;
            case R.id.MenuArtistContextDelete:
                // The order matters: the new dialog is built first, and removeDialog drops the
                // managed copy of the previous one. showDialog then calls onCreateDialog again and
                // shows the dialog for this artist. Without removeDialog, the dialog for the first
                // artist deleted would be shown again.
                buildConfirmDeleteArtistDialog(artistTracksUri, artistName);
                removeDialog(CONFIRM_DELETE_ARTIST_ID);
                showDialog(CONFIRM_DELETE_ARTIST_ID);
                return true;
            default:
                // Unknown item ids are still reported as handled.
                return true;
        }
    }

    /**
     * Binds artist rows and serves section data for fast scroll. Column indices and the indexer
     * are refreshed whenever a non-null cursor arrives through changeCursor.
     */
    private class ArtistCursorAdapter extends CursorAdapter implements SectionIndexer {
        private int mArtistIdIndex;
        private AlphabetIndexer mIndexer;
        private int mNameIndex;
        private int mAlbumCountIndex;
        private int mTrackCountIndex;

        public ArtistCursorAdapter() {
            // Starts with no cursor; rows only appear once changeCursor supplies one.
            super(ArtistListActivity.this, null);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            RowViewHolder viewHolder = (RowViewHolder) view.getTag();
            viewHolder.mName.setText(cursor.getString(mNameIndex));

            Long artistId = cursor.getLong(mArtistIdIndex);
            viewHolder.mCounts.setText(getCountText(cursor, artistId));
        }

        /**
         * Method to create a string that contains album and song counts.
         * @param cursor Cursor object on which counts will be retrieved.
         * @param artistId Id of the artist, used as the cache key.
         * @return A String containing album count, and track count.
         */
        private String getCountText(Cursor cursor, long artistId) {
            // On the first bind of an artist, builds the album phrase and the song phrase from
            // plural resources, joins them with ", " and stores the result under the artist id.
            // Later binds return the stored string even if the cursor's counts have changed, until
            // clearCountCache empties the map. For example, artist 7 with album_count 2 and
            // track_count 15 gets the pluralized album text, ", ", then the pluralized song text,
            // cached under key 7.
            String result;
            // Cache the counts
            String cachedPlayCount = mCountCache.get(artistId);

            if (cachedPlayCount == null) {
                StringBuilder sb = new StringBuilder();
                result = getPluralizedString(R.plurals.dmusic_library_albums_count, cursor, mAlbumCountIndex)
                        + ", "
                        + getPluralizedString(R.plurals.dmusic_library_songs_count, cursor, mTrackCountIndex);
                sb.append(result);
                cachedPlayCount = sb.toString();
                mCountCache.put(artistId, cachedPlayCount);
            }
            return cachedPlayCount;
        }

        @Override
        public void changeCursor(Cursor c) {
            // super runs first so that getCursor() already returns the new cursor when
            // checkCreateAlphabetIndexer wraps it.
            super.changeCursor(c);

            // A null cursor leaves the previous column indices and indexer in place.
            if (c != null) {
                mNameIndex = c.getColumnIndexOrThrow("name");
                mAlbumCountIndex = c.getColumnIndexOrThrow("album_count");
                mTrackCountIndex = c.getColumnIndexOrThrow("track_count");
                mArtistIdIndex = c.getColumnIndexOrThrow("_id");
                checkCreateAlphabetIndexer();
            }
        }

        private void checkCreateAlphabetIndexer() {
            // Cleared up front, so a cursor at or below the threshold drops any indexer left from
            // a larger one.
            mIndexer = null;

            // The size test reads the activity's mCursor, while the indexer wraps the adapter's
            // current cursor.
            if (mCursor != null && mCursor.getCount() > FASTSCROLL_COUNT) {
                StringBuilder sb = new StringBuilder();
                sb.append(" "); // Add a space for common stuff like "the"
                sb.append(getString(R.string.dmusic_library_songs_alphabet)); //TODO: these aren't songs
                String alphabet = sb.toString();
                // AlphabetIndexer expects rows sorted by the name column to place its section
                // boundaries.
                mIndexer = new AlphabetIndexer(getCursor(), mNameIndex, alphabet);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = View.inflate(context, R.layout.amp_library_artist_row, null);

            // The holder keeps both TextViews on the row, so bindView and the context menu code
            // can reach them without findViewById.
            RowViewHolder viewHolder = new RowViewHolder();
            viewHolder.mName = (TextView) view.findViewById(R.id.ArtistName);
            viewHolder.mCounts = (TextView) view.findViewById(R.id.Counts);
            view.setTag(viewHolder);

            return view;
        }

        public int getPositionForSection(int sectionIndex) {
            // Without an indexer, every section maps to position 0 and getSections returns an
            // empty array.
            return (mIndexer != null) ? mIndexer.getPositionForSection(sectionIndex) : 0;
        }

        public int getSectionForPosition(int position) {
            return (mIndexer != null) ? mIndexer.getSectionForPosition(position) : 0;
        }

        public Object[] getSections() {
            return (mIndexer != null) ? mIndexer.getSections() : new Object[0];
        }
    }

    private OnCreateContextMenuListener mOnCreateContextMenuListener = new OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
            AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
            RowViewHolder viewHolder = (RowViewHolder) info.targetView.getTag();

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.library_artist_context, menu);

            menu.setHeaderTitle(viewHolder.mName.getText().toString());

            // A local list offers delete but not download; any other source offers download but
            // not delete.
            if (mIsLocal) {
                menu.removeItem(R.id.MenuArtistContextDownload);
            } else {
                menu.removeItem(R.id.MenuArtistContextDelete);
            }
            
            String artistName = viewHolder.mName.getText().toString();
            Intent storeIntent = ShopLinkUtil.getArtistSearchIntent(ArtistListActivity.this, artistName);
            // The store item is dropped when ShopLinkUtil gives no intent; when kept,
            // onContextItemSelected builds its own intent through StoreActivityFactory.
            if (storeIntent == null) {
                menu.removeItem(R.id.MenuArtistSearchArtistInStore);
            }

            AddToPlaylistPopupActivity.setupAddToLastPlaylistContextMenuItem(ArtistListActivity.this,
                    getSourceId(), menu, R.id.MenuArtistAddToLastPlaylist, R.string.dmusic_artist_context_add_to_last_playlist);
        }
    };

    private Uri getArtistContentUri(long artistId) {
        return MediaProvider.Artists.getContentUri(getSourceId(), artistId);
    }
    
    @Override
    protected CursorAdapter getEmptyFilterListAdapter() {
        // Shown when the current filter leaves no artists; the current filter text is handed to
        // the empty-state adapter.
        return new EmptyFilterAdapter(this, getCurrentFilter(),
                R.string.dmusic_library_empty_filter_no_artists_found);
    }

    @Override
    protected CursorAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected void onMediaScannerFinished() {
        super.onMediaScannerFinished();
        // A local list refreshes its counts only after a media scan. Other sources refresh only on
        // a sync progress event.
        if (mIsLocal) {
            clearCountCache();
        }
    }

    @Override
    protected void onSyncEvent(Bundle bundle) {
        super.onSyncEvent(bundle);
        if (!mIsLocal) {
            // A missing extra reads as -1.
            int syncEventType = bundle.getInt("com.amazon.mp3.amp.service.sync.EXTRA_SYNC_EVENT_TYPE", -1);
            if (syncEventType == SyncService.SYNC_EVENT_PROGRESS) {
                clearCountCache();
            }
        }
    }
    
    /**
     * This is called when we've guessed that the library has changed.
     * This might happen, for example, when a track is deleted from the device.
     */
    private void clearCountCache() {
        // Requery comes before clearing and notifying, so the rebind rebuilds each count string
        // from the fresh rows. Clearing without requery would refill the cache from the old
        // counts.
        requeryCursor();
        mCountCache.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Helper method to do standard initialization.
     */
    private void init() {
        // The cache must exist before the adapter binds any row, because getCountText reads it
        // unguarded.
        mCountCache = new HashMap<Long, String>();
        mAdapter = new ArtistCursorAdapter();
        // Comparing from the literal keeps a null source id from throwing; null simply means not
        // local.
        mIsLocal = "local".equals( getSourceId());
        initCursor();
        getListView().setOnCreateContextMenuListener(mOnCreateContextMenuListener);
    }

    /**
     * Initialize the cursor.
     */
    private void initCursor() {
        mCursor = createCursor(this, getContentUri(), PROJECTION);
        changeCursor(mCursor);
        // createCursor may yield null here, in which case fast scroll is disabled.
        getListView().setFastScrollEnabled(mCursor != null && mCursor.getCount() > FASTSCROLL_COUNT);
    }

    @Override
    protected void onItemClick(ListView list, View view, int position, long id) {
        // Rows with id -1 do nothing.
        if (id == -1) {
            return;
        }

        // back-up the cursor's position before moving it
        int startPos = mCursor.getPosition();

        // Assumes the list position equals the cursor row, which holds while the adapter shows
        // mCursor.
        mCursor.moveToPosition(position);
        String artistName = mCursor.getString(mCursor.getColumnIndex("name"));

        // restore the cursor's original position after we're done
        mCursor.moveToPosition(startPos);

        Uri artistUri = MediaProvider.Artists.getContentUri(getSourceId(), id);

        // For an artist item uri, the factory picks ArtistDetailActivity and already puts the uri
        // under its own content-uri key.
        Intent intent = LibraryActivityFactory.getIntentForContentUri(this, artistUri);

        intent.putExtra("com.amazon.mp3.amp.activity.EXTRA_ARTIST_NAME", artistName);
        // This key differs from the "com.amazon.mp3.amp.EXTRA_CONTENT_URI" key set by the factory,
        // so the intent carries the uri under both keys.
        intent.putExtra("com.amazon.mp3.amp.activity.EXTRA_CONTENT_URI", artistUri);

        startActivity(intent);
    }

    /**
     * This method handles the creation of the dialog that shows up after clicking
     * "Delete This Artist".
     *
     * @param tracksUri The uri pointing to the tracks of the artist.
     * @param artistName The name of the artist
     */
    private void buildConfirmDeleteArtistDialog(final Uri tracksUri, String artistName) {
        // A dialog from an earlier request is dismissed before being replaced.
        if (mDeleteDialog != null) {
            mDeleteDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.dmusic_button_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Deletes every track under the uri captured for this artist.
                DeleteUtil.deleteTracksFromDevice(ArtistListActivity.this, tracksUri);
            }
        });
        // A null listener means "no" only closes the dialog.
        builder.setNegativeButton(R.string.dmusic_button_no, null);
        builder.setTitle(R.string.dmusic_artist_confirm_delete_title);
        builder.setMessage(getString(R.string.dmusic_artist_confirm_delete_msg, artistName));
        mDeleteDialog = builder.create();
    }

    @Override
    protected void onContentUriChanged() {
        // Reloads the cursor and recomputes fast scroll. The count cache is not cleared, so text
        // cached for an artist id carries over.
        initCursor();
    }

    private static class RowViewHolder {
        TextView mCounts;
        TextView mName;
    }
}
