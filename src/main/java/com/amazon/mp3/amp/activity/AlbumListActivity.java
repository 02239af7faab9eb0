/*
 * Shows the albums of one media source as a list and handles the actions a user can take on each
 * album. init reads the context-menu flags, decides local or remote from the content URI, builds
 * the cursor, and may preload art for every row in one batch. AlbumCursorAdapter fills each row
 * through a RowViewHolder and supplies the sections used for fast scrolling. Album-art events
 * refresh the list, spaced out by a growing delay when throttling is on. Media scanner and sync
 * events requery the list and drop the cached track counts. Deleting an album passes its id to the
 * confirm dialog through mDialogBundles.
 */
package com.amazon.mp3.amp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.activity.playlist.AddToPlaylistPopupActivity;
import com.amazon.mp3.amp.activity.util.EmptyFilterAdapter;
import com.amazon.mp3.amp.activity.util.ShopLinkUtil;
import com.amazon.mp3.amp.cache.albumart.AsyncAlbumArtCache;
import com.amazon.mp3.amp.cache.albumart.SingleSourceAlbumArtCache;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusMediaSource;
import com.amazon.mp3.amp.provider.source.local.DeleteUtil;
import com.amazon.mp3.amp.provider.source.local.LocalMediaSource;
import com.amazon.mp3.amp.provider.source.nowplaying.NowPlaying;
import com.amazon.mp3.amp.service.sync.SyncService;
import com.amazon.mp3.service.download.DownloadServiceIntentTypes;
import com.amazon.mp3.service.metrics.MetricsLogger;
import com.amazon.mp3.store.activity.StoreActivityFactory;
import com.amazon.mp3.util.DbUtil;

import java.util.HashMap;

public class AlbumListActivity extends AlbumArtListActivity {
    /**
     * Columns read by AlbumCursorAdapter; changeCursor looks each one up by name with
     * getColumnIndexOrThrow, so a name dropped here makes that lookup throw.
     */
    private static final String[] PROJECTION = {
        "_id",
        "title",
        "artist",
        "album_art_id",
        "track_count",
    };

    /**
     * Upper bound on the row count for which art throttling and batch preloading are turned on:
     * 150 local albums qualify, 151 do not.
     */
    private static final int MAX_BATCH_SIZE = 150;
    /**
     * Delay after each throttled refresh grows by this step until it reaches the maximum: 0, 250,
     * 500, 750, 1000, 1250, then 1500 from then on.
     */
    private static final int LIST_INVALIDATE_THROTTLE_STEP = 250;
    private static final int MAX_LIST_INVALIDATE_THROTTLE = 1500;
    private int mListInvalidateThrottle = 0;

    /**
     * Fast scroll and the alphabet indexer are both enabled only when the cursor holds more than
     * this many rows, so 31 or more.
     */
    private static final int FASTSCROLL_COUNT = 30;

    /* bundle keys */
    private static final String EXTRA_ALBUM_ID = "com.amazon.mp3.amp.EXTRA_ALBUM_ID";

    /* dialog ids */
    private static final int CONFIRM_DELETE_ALBUM_ID = 0;

    /* fields */
    private Cursor mCursor;
    /**
     * Chosen in init before the cursor is built; it picks the sort orders and decides whether
     * Download or Delete is shown.
     */
    private boolean mIsLocal;
    private boolean mThrottleEnabled; // true if we may get an album art event for each track art
    private boolean mThrottleSet; // true one we are waiting for a list throttle delay
    private HashMap<Integer, String> mTrackCountCache;  // key=rowId value=pluralized track count string
    private SingleSourceAlbumArtCache mArtCache;
    /**
     * Holds the arguments for a dialog until onCreateDialog takes them, keyed by dialog id.
     */
    private HashMap<Integer, Bundle> mDialogBundles;
    private AlbumCursorAdapter mAdapter;

    /**
     * Bit flag a caller sets in EXTRA_CONTEXT_MENU_FLAGS to remove the show-artist entry, for
     * example when the list is already shown inside an artist's page.
     */
    public static final int FLAG_CONTEXT_MENU_HIDE_ARTIST_DETAIL = 1;
    public static final String EXTRA_CONTEXT_MENU_FLAGS = "com.amazon.mp3.amp.EXTRA_CONTEXT_MENU_FLAGS";
    private int mContextMenuFlags = 0;

    /**
     * Runs once per throttle window. When paused it does nothing and leaves mThrottleSet true, so
     * later art events stay ignored until onResume clears the flag.
     */
    private Runnable mAlbumArtLoadedThrottle = new Runnable() {
        @Override
        public void run() {
            if (!isPaused()) {
                invalidateAdapter();
                // Each refresh that runs lengthens the next wait, so a burst of art events redraws
                // the list less and less often.
                if (mListInvalidateThrottle < MAX_LIST_INVALIDATE_THROTTLE) {
                    mListInvalidateThrottle += LIST_INVALIDATE_THROTTLE_STEP;
                }
                mThrottleSet = false;
            }
        }
    };

    /**
     * Builds the album menu, then removes the entries that do not apply: Download for local
     * albums, Delete for remote ones, show-artist when the caller's flag asks for that, and store
     * search when no search intent exists for the row's artist text.
     */
    private View.OnCreateContextMenuListener mOnCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info
                    = (AdapterView.AdapterContextMenuInfo)menuInfo;
            // The row view's tag is the RowViewHolder set in newView, so the title and artist come
            // from the row the user pressed.
            RowViewHolder holder = (RowViewHolder)info.targetView.getTag();
            getMenuInflater().inflate(R.menu.library_album_context, menu);
            menu.setHeaderTitle(holder.mTitle.getText().toString());

            if (mIsLocal) {
                menu.removeItem(R.id.MenuAlbumContextDownload);
            } else {
                menu.removeItem(R.id.MenuAlbumContextDelete);
            }

            if ((FLAG_CONTEXT_MENU_HIDE_ARTIST_DETAIL & mContextMenuFlags) != 0) {
                menu.removeItem(R.id.MenuAlbumShowArtistDetail);
            }

            if (ShopLinkUtil.getArtistSearchIntent(AlbumListActivity.this, holder.mCreator.getText().toString()) == null) {
                menu.removeItem(R.id.MenuAlbumSearchArtistInStore);
            }

            AddToPlaylistPopupActivity.setupAddToLastPlaylistContextMenuItem
            (AlbumListActivity.this, getSourceId(), menu, R.id.MenuAlbumAddToLastPlaylist, R.string.dmusic_album_context_add_to_last_playlist);
        }
    };

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        init();
    }

    @Override
    protected CursorAdapter getEmptyFilterListAdapter() {
        return new EmptyFilterAdapter(this, getCurrentFilter(),
                R.string.dmusic_library_empty_filter_no_albums_found);
    }

    /**
     * Called from onCreate. mAdapter has to exist before initCursor, and the throttle decision
     * reads the count of the cursor that initCursor has just built.
     */
    private void init() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mContextMenuFlags = bundle.getInt(EXTRA_CONTEXT_MENU_FLAGS, 0);
        }

        mTrackCountCache = new HashMap<Integer, String>();
        mDialogBundles = new HashMap<Integer, Bundle>();

        mAdapter = new AlbumCursorAdapter();

        ListView listView = getListView();
        listView.setOnCreateContextMenuListener(mOnCreateContextMenuListener);

        // Read before the cursor is built, since the sort order depends on it.
        mIsLocal = LocalMediaSource.match(getContentUri());

        initCursor();

        // only enable throttling if there are less than x number of albums so that
        // we not do it for a the large datasets which are painful anyhow
        mThrottleEnabled = mIsLocal && mCursor != null && mCursor.getCount() <= MAX_BATCH_SIZE;

        // Loads art for all rows of the small local list at once, keyed by the album_art_id and
        // _id columns.
        if (mThrottleEnabled) {
            mArtCache.cacheBatch(getContentUri(), "album_art_id", "_id");
        }
    }

    /**
     * Also called again from onContentUriChanged. The sort order comes from mIsLocal, and fast
     * scroll is switched for the new row count.
     */
    private void initCursor() {
        mCursor = createCursor(this, getContentUri(), PROJECTION, getAlbumSortOrder());
        changeCursor(mCursor);

        // Enable fast scroll if more than a certain # of entries
        ListView listView = getListView();
        listView.setFastScrollEnabled(mCursor != null && mCursor.getCount() > FASTSCROLL_COUNT);
    }

    /**
     * With throttling on, the first event schedules one refresh after the current delay, and any
     * event that comes before that refresh runs is dropped. With throttling off, each event
     * refreshes at once, but only while the activity is not paused.
     */
    @Override
    protected void onAlbumArtLoaded(Intent intent) {
        if (mThrottleEnabled && !mThrottleSet) {
            mHandler.postDelayed(mAlbumArtLoadedThrottle, mListInvalidateThrottle);
            mThrottleSet = true;
            return;
        } else if (mThrottleEnabled) {
            return;
        } else if (!isPaused()) {
            // no need to throttle if we're turned off via throttle enabled
            invalidateAdapter();
        }
    }

    private void invalidateAdapter() {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        invalidateAdapter(); // make sure the list refreshes if any tracks went away while we were not active
        mThrottleSet = false; // reset the throttle flag after being paused
    }

    /**
     * Requeries the album list and clears the track count cache so the counts are reloaded.
     */
    private void clearCountCache() {
        // The requery comes before the cache is cleared, so the next bind reads each count from
        // the fresh rows and does not reuse a stale string.
        requeryCursor();
        mTrackCountCache.clear();
        // Changed the data under the covers, don't use notifyDataSetInvalidated() or anything besides notifyDataSetChanged() here.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Binds album rows and acts as the SectionIndexer for fast scroll. The column indexes are
     * found again on each non-null cursor change, so they always match the current projection.
     */
    class AlbumCursorAdapter extends CursorAdapter implements SectionIndexer {
        private int mAlbumIdIndex;
        private int mAlbumArtIdIndex;
        private int mTitleIndex;
        private int mTrackCountIndex;
        private int mCreatorIndex;
        private AlphabetIndexer mIndexer;

        public AlbumCursorAdapter() {
            super(AlbumListActivity.this, null);
        }

        /**
         * A null cursor skips the index lookup, so the earlier indexes and the indexer stay as
         * they were.
         */
        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);

            if (cursor != null) {
                mAlbumIdIndex = cursor.getColumnIndexOrThrow("_id");
                mAlbumArtIdIndex = cursor.getColumnIndexOrThrow("album_art_id");
                mTitleIndex = cursor.getColumnIndexOrThrow("title");
                mTrackCountIndex = cursor.getColumnIndexOrThrow("track_count");
                mCreatorIndex = cursor.getColumnIndexOrThrow("artist");

                checkCreateAlphabetIndexer();
            }
        }

        /**
         * Decides from the activity's mCursor and not from the cursor passed in, and indexes the
         * adapter's current cursor by title.
         */
        private void checkCreateAlphabetIndexer() {
            // Create the alphabet indexer if enabled and something exists to index
            if (AlbumListActivity.this.mCursor != null && AlbumListActivity.this.mCursor.getCount() > FASTSCROLL_COUNT) {
                // The leading space becomes the first section, placed before the letters of the
                // localized alphabet.
                String indexAlphabet = " " + getString(R.string.dmusic_library_songs_alphabet);
                mIndexer = new AlphabetIndexer(getCursor(), mTitleIndex, indexAlphabet);
            } else {
                mIndexer = null;
            }
        }

        /**
         * Without an indexer the three SectionIndexer methods return position 0, section 0 and an
         * empty section array, so a short list has no sections.
         */
        @Override
        public int getPositionForSection(int section) {
            return mIndexer != null ? mIndexer.getPositionForSection(section) : 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            return mIndexer != null ? mIndexer.getSectionForPosition(position) : 0;
        }

        @Override
        public Object[] getSections() {
            return mIndexer != null ? mIndexer.getSections() : new Object[0];
        }

        /**
         * Only inflates the row and stores its views in a holder; bindView fills them each time
         * the row is reused.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = View.inflate(context, R.layout.amp_library_album_row, null);

            final RowViewHolder holder = new RowViewHolder();
            holder.mTitle = (TextView)view.findViewById(R.id.AlbumItemTitle);
            holder.mCreator = (TextView)view.findViewById(R.id.AlbumItemCreator);
            holder.mAlbumArtView = (TextView)view.findViewById(R.id.AlbumItemImage);
            holder.mTrackCount = (TextView)view.findViewById(R.id.TrackCount);

            view.setTag(holder);

            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Cache the pointer when creating the view so we don't have to do a bunch of findViewById's
            final RowViewHolder holder = (RowViewHolder)view.getTag();

            // Album art
            final long albumArtId = cursor.getLong(mAlbumArtIdIndex);
            final long albumId = cursor.getLong(mAlbumIdIndex);
            holder.mTitle.setText(cursor.getString(mTitleIndex));
            holder.mCreator.setText(cursor.getString(mCreatorIndex));
            holder.mAlbumArtView.setBackgroundDrawable(mArtCache.get(albumArtId, albumId));
            // The pluralized count is built through mTrackCountCache, which clearCountCache
            // empties whenever counts may have changed.
            holder.mTrackCount.setText(getPluralizedString(R.plurals.dmusic_library_songs_count, cursor, mTrackCountIndex, mTrackCountCache));
        }
    }

    @Override
    protected CursorAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Created on first use, for this activity's source id and art size, and reused until onDestroy
     * sets it back to null.
     */
    @Override
    protected AsyncAlbumArtCache getAlbumArtCache() {
        if (mArtCache == null) {
            mArtCache = SingleSourceAlbumArtCache.getInstance(this, getSourceId(), getAlbumArtSize());
        }

        return mArtCache;
    }

    protected String getAlbumSortOrder() {
        return mIsLocal ? LocalMediaSource.getAlbumSortOrder() : CirrusMediaSource.getAlbumSortOrder();
    }

    @Override
    public void onDestroy() {
        mArtCache = null;
        super.onDestroy();
    }

    @Override
    protected void onContentUriChanged() {
        initCursor();
    }

    /**
     * Every branch returns true, the default one included, so no menu item is passed on to other
     * handlers. info.id is the _id of the album row that was pressed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info
                = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        final RowViewHolder holder = (RowViewHolder)info.targetView.getTag();
        switch (item.getItemId()) {
            case R.id.MenuAlbumContextEnqueue: {
                NowPlaying.getInstance(this).insert(getAlbumTracksContentUri(info.id), getAlbumTracksSortOrder());
                return true;
            }

            case R.id.MenuAlbumContextDownload: {
                startService(DownloadServiceIntentTypes.createNewIntent(DownloadServiceIntentTypes.ACTION_QUEUE_URI,
                    getAlbumTracksContentUri(info.id)));
                return true;
            }

            // The album id is stored first and the old dialog removed, so showDialog calls
            // onCreateDialog again and builds a dialog for this album, not a cached one for an
            // earlier album.
            case R.id.MenuAlbumContextDelete: {
                Bundle dialogBundle = new Bundle();
                dialogBundle.putLong(EXTRA_ALBUM_ID, info.id);
                mDialogBundles.put(CONFIRM_DELETE_ALBUM_ID, dialogBundle);
                removeDialog(CONFIRM_DELETE_ALBUM_ID);
                showDialog(CONFIRM_DELETE_ALBUM_ID);
                return true;
            }

            case R.id.MenuAlbumShowArtistDetail: {
                // Queries the album's tracks on the calling thread and throws if the album has
                // none.
                Intent intent = getArtistDetailContentUri(info.id);
                startActivity(intent);
                return true;
            }

            case R.id.MenuAlbumSearchArtistInStore: {
                // Searches the store for the artist text shown in the row and records the
                // store-link click as an artist link.
                Intent intent = StoreActivityFactory.intentForSearchString(this, holder.mCreator.getText().toString(), 1, "field-author");
                startActivity(intent);
                MetricsLogger.clickedOnStoreLink(MetricsLogger.StoreLinkType.Artist);
                return true;
            }

            case R.id.MenuAlbumAddToPlaylist: {
                Intent selectIntent = AddToPlaylistPopupActivity.getStartIntent(this, getAlbumTracksContentUri(info.id), getAlbumTracksSortOrder());
                startActivity(selectIntent);
                return true;
            }

            case R.id.MenuAlbumAddToLastPlaylist: {
                // Same as the entry above, but with the flag for the last-used playlist and the
                // row's artist text passed to the popup.
                Intent selectIntent = AddToPlaylistPopupActivity.getStartIntent(this, getAlbumTracksContentUri(info.id), getAlbumTracksSortOrder(), true,  holder.mCreator.getText().toString());
                startActivity(selectIntent);
                return true;
            }

            default:
                return true;
        }
    }

    @Override
    protected void onItemClick(ListView l, View v, int position, long id) {
        // An id of -1 means the row has no album, so a click on it does nothing.
        if (id != -1) {
            Intent intent = LibraryActivityFactory.getIntentForContentUri(AlbumListActivity.this, MediaProvider.Albums.getContentUri(getSourceId(), id));
            startActivity(intent);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // The bundle is removed as it is read, so each stored set of arguments builds at most one
        // dialog; without one the call goes to the superclass.
        Bundle bundle = mDialogBundles.remove(id);

        // this should never happen
        if (bundle == null) {
            return super.onCreateDialog(id);
        }

        switch (id) {
        case CONFIRM_DELETE_ALBUM_ID:
            dialog = buildConfirmDeleteAlbumDialog(bundle);
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Only local lists flush their counts here, since the scanner changes local tracks.
     */
    @Override
    protected void onMediaScannerFinished() {
        super.onMediaScannerFinished();

        // to flush album track counts
        if (mIsLocal) {
            clearCountCache();
        }
    }

    @Override
    protected void onSyncEvent(Bundle bundle) {
        super.onSyncEvent(bundle);

        // Remote lists flush counts on each sync progress event; a bundle without the type key
        // reads -1 and is ignored.
        if (!mIsLocal) {
            int type = bundle.getInt("com.amazon.mp3.amp.service.sync.EXTRA_SYNC_EVENT_TYPE", -1);

            // flush the tracks count cache on this sync event since our track counts
            // may now be off
            if (type == SyncService.SYNC_EVENT_PROGRESS) {
                clearCountCache();
            }
        }
    }

    private Uri getAlbumTracksContentUri(long rowId) {
        return MediaProvider.Albums.Tracks.getContentUri(getSourceId(), rowId);
    }

    /**
     * Finds the artist through the album's tracks: the album artist id and name of the first track
     * give the artist URI and the extras that ArtistDetailActivity reads. The cursor is closed in
     * finally, on the error path as well.
     */
    private Intent getArtistDetailContentUri(long rowId) {
        Uri contentUri = MediaProvider.Albums.Tracks.getContentUri(getSourceId(), rowId);
        ContentResolver cr = getContentResolver();
        String[] select = new String[] { "album_artist", "album_artist_id" };
        Cursor cursor = cr.query(contentUri, select, null, null, null);
        try {
            if (cursor == null || cursor.getCount() == 0) {
                throw new IllegalArgumentException("No tracks for the specified album!");
            }

            // the artist detail uri is based on the album artist of the first track
            cursor.moveToFirst();
            long artistId = cursor.getLong(cursor.getColumnIndexOrThrow("album_artist_id"));
            Uri artistUri = MediaProvider.Artists.getContentUri(getSourceId(), artistId);
            Intent intent = LibraryActivityFactory.getIntentForContentUri(this, artistUri);
            intent.putExtra(ArtistDetailActivity.EXTRA_CONTENT_URI, artistUri);
            intent.putExtra(ArtistDetailActivity.EXTRA_ARTIST_NAME, cursor.getString(cursor.getColumnIndexOrThrow("album_artist")));

            return intent;
        } finally {
            DbUtil.closeCursor(cursor);
        }
    }

    private static String getAlbumTitle(Context context, Uri contentUri) {
        return DbUtil.stringFromCursor(context.getContentResolver().query(contentUri, 
                new String[] {"title"}, null, null, null));
    }

    private Uri getAlbumContentUri(long rowId) {
        return MediaProvider.Albums.getContentUri(getSourceId(), rowId);
    }

    private String getAlbumTracksSortOrder() {
        return mIsLocal ? LocalMediaSource.getAlbumTrackSortOrder() : CirrusMediaSource.getAlbumTrackSortOrder();
    }

    /**
     * Builds a Yes/No dialog whose message holds the album title; Yes deletes the album's tracks
     * from the device, and No only closes the dialog. A bundle without an album id reads -1 and
     * throws.
     */
    private Dialog buildConfirmDeleteAlbumDialog(Bundle bundle) {
        long albumId = bundle.getLong(EXTRA_ALBUM_ID, -1);
        String albumTitle = getAlbumTitle(this, getAlbumContentUri(albumId));

        if (albumId == -1) {
            throw new IllegalArgumentException("invalid album id!");
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setPositiveButton(R.string.dmusic_button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeleteUtil.deleteTracksFromDevice(AlbumListActivity.this, getAlbumTracksContentUri(albumId));
            }
        });

        dialogBuilder.setNegativeButton(R.string.dmusic_button_no, null);
        dialogBuilder.setTitle(R.string.dmusic_album_confirm_delete_title);
        dialogBuilder.setMessage(getString(R.string.dmusic_album_confirm_delete_msg, albumTitle));

        return dialogBuilder.create();
    }

    /**
     * This is a wrapper class around item views to avoid the need
     * to continually perform findViewById calls during scrolling of the list.
     * This shouldn't be needed in each view that needs this technique, find
     * a good place to pull it out.
     */
    private static class RowViewHolder {
        TextView mTitle;
        TextView mCreator;
        TextView mAlbumArtView;
        TextView mTrackCount;
    }
}
