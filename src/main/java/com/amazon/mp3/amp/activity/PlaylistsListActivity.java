/*
 * Shows the playlists of one media source as a list, with a leading row for creating a new
 * playlist when no filter is active. Rows come from a cursor built in resetCursor and drawn by the
 * inner cursor adapter. A tap opens a playlist's tracks or the name prompt, and a long press opens
 * a context menu to add songs, rename, delete or download. Create, rename and delete results come
 * back through onActivityResult and are started as jobs; onJobFinished then clears mJob, which
 * holds the id of the pending job. For the Cirrus source the cursor is also rebuilt on cache-clear
 * broadcasts, and on sync events when no cursor is loaded.
 */
package com.amazon.mp3.amp.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.ClearCacheActivity;
import com.amazon.mp3.amp.activity.playlist.AddToPlaylistActivity;
import com.amazon.mp3.amp.activity.playlist.AddToPlaylistPopupActivity;
import com.amazon.mp3.amp.activity.playlist.CreateOrRenamePlaylistActivity;
import com.amazon.mp3.amp.activity.playlist.CreatePlaylistJob;
import com.amazon.mp3.amp.activity.playlist.DeletePlaylistActivity;
import com.amazon.mp3.amp.activity.playlist.DeletePlaylistJob;
import com.amazon.mp3.amp.activity.playlist.PlaylistUtil;
import com.amazon.mp3.amp.activity.playlist.RenamePlaylistJob;
import com.amazon.mp3.amp.activity.util.EmptyFilterAdapter;
import com.amazon.mp3.amp.activity.util.LibraryFilters;
import com.amazon.mp3.amp.db.HeaderCursor;
import com.amazon.mp3.amp.dialog.playlist.RetryPlaylistJobDialog;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusDatabaseUtil;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusPlaylistScratch;
import com.amazon.mp3.service.download.DownloadServiceIntentTypes;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.Log;

import java.util.HashMap;

public class PlaylistsListActivity extends ListActivity {
    private static final String TAG = "PlaylistsListActivity";

    /**
     * Half a second, used for every playlist job started through addJobAndShowDelayedProgress,
     * including retries.
     */
    private static final int PROGRESS_DIALOG_DELAY_MS = 500;

    /**
     * Columns requested from the playlists content URI; the adapter looks up their indexes by name
     * in changeCursor, and getPlaylistTrackUris reads _id and type by name too.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "name",
            "type"
    };

    /**
     * Together these mark the create row: bindView and getView require both values, while
     * onItemClick checks the id first and the context menu listener checks only the id.
     */
    private static final int CREATE_PLAYLIST_POS = 0;
    private static final long CREATE_PLAYLIST_ID = -1;

    /**
     * Progress text for each job class this activity starts; the create, delete and rename jobs
     * each have an entry.
     */
    private static final HashMap<Class<?>, Integer> CLASS_TO_PROGRESS_TEXT_MAP =
            new HashMap<Class<?>, Integer>();
    private static final HashMap<String, Integer> HEADER_TEXT_ID_MAP =
            new HashMap<String, Integer>();

    static {
        HEADER_TEXT_ID_MAP.put("vnd.android.cursor.item/vnd.amazonmp3.udoplaylist",
                R.string.dmusic_library_udo_playlists_header);
        HEADER_TEXT_ID_MAP.put("vnd.android.cursor.item/vnd.amazonmp3.smartplaylist",
                R.string.dmusic_library_smart_playlists_header);

        CLASS_TO_PROGRESS_TEXT_MAP.put(CreatePlaylistJob.class,
                R.string.dmusic_playlist_progress_creating);
        CLASS_TO_PROGRESS_TEXT_MAP.put(DeletePlaylistJob.class,
                R.string.dmusic_playlist_progress_deleting);
        CLASS_TO_PROGRESS_TEXT_MAP.put(RenamePlaylistJob.class,
                R.string.dmusic_playlist_progress_renaming);
    }

    /**
     * Cursor adapter for the playlist rows. Column indexes are cached when a cursor is set, and
     * getView swaps in the single shared create-row view for the create row.
     */
    private class PlaylistsListCursorAdapter extends CursorAdapter {
        private int mIdIndex;
        private int mNameIndex;
        private int mTypeIndex;

        public PlaylistsListCursorAdapter() {
            super(PlaylistsListActivity.this, null);
        }

        /**
         * Reads the _id of any row, then moves the cursor back to its previous position so the
         * peek leaves it where it was.
         */
        private long getIdForRow(int pos) {
            Cursor cursor = getCursor();
            int origPos = getCursor().getPosition();
            cursor.moveToPosition(pos);
            long id = cursor.getLong(mIdIndex);
            cursor.moveToPosition(origPos);
            return id;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The tag was set by newView or by getView's create-row branch. The create row's
            // holder has no description view, which is why the description is touched only in the
            // else branch.
            final RowViewHolder holder = (RowViewHolder) view.getTag();

            final String type = cursor.getString(mTypeIndex);
            // A null type would throw here. The flag is later read by the context menu listener to
            // hide the editing items.
            holder.mSmartPlaylist = type.equals("vnd.android.cursor.item/vnd.amazonmp3.smartplaylist");
            holder.mHeader.setVisibility(View.GONE);

            long id = cursor.getLong(mIdIndex);
            int position = cursor.getPosition();
            // With the header attached, row 0 has id -1 and gets the create-playlist label. When a
            // filter is active there is no header, so the first real playlist at position 0 has
            // its own id and takes the else branch.
            if (id == CREATE_PLAYLIST_ID && position == CREATE_PLAYLIST_POS) {
                holder.mName.setText(R.string.dmusic_playlist_create_playlist);
            } else {
                holder.mName.setText(cursor.getString(mNameIndex));

                // Show the description only for the latest uploads playlist for Cirrus.
                final boolean isCirrusLatestUploadsPlaylist = mIsCirrus
                        && id == 1L;
                if (isCirrusLatestUploadsPlaylist) {
                    holder.mDescription.setVisibility(View.VISIBLE);
                    holder.mDescription.setText(
                            R.string.dmusic_library_smart_playlist_latest_uploads_desc);
                } else {
                    holder.mDescription.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);

            if (cursor != null) {
                mIdIndex = cursor.getColumnIndexOrThrow("_id");
                mNameIndex = cursor.getColumnIndexOrThrow("name");
                mTypeIndex = cursor.getColumnIndexOrThrow("type");
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The create playlist row uses its own view, which is never recycled for other rows
            if (position == CREATE_PLAYLIST_POS
                    && getIdForRow(position) == CREATE_PLAYLIST_ID) {
                // The one view inflated in init is reused for this row every time. Its holder is
                // built once, on first use, and has no description view.
                convertView = mCreatePlaylistView;
                if (convertView.getTag() == null) {
                    final RowViewHolder holder = new RowViewHolder();
                    holder.mName = (TextView) convertView.findViewById(R.id.PlaylistName);
                    holder.mHeader = (TextView) convertView.findViewById(R.id.SectionHeader);
                    convertView.setTag(holder);
                }
            } else if (convertView == mCreatePlaylistView) {
                convertView = null;
            }

            return super.getView(position, convertView, parent);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each ordinary row gets a holder with all three text views, so bindView can set the
            // description freely.
            final View view = View.inflate(context,R.layout.amp_library_playlist_row, null);

            final RowViewHolder holder = new RowViewHolder();
            holder.mName = (TextView) view.findViewById(R.id.PlaylistName);
            holder.mHeader = (TextView) view.findViewById(R.id.SectionHeader);
            holder.mDescription = (TextView) view.findViewById(R.id.PlaylistDescription);
            view.setTag(holder);

            return view;
        }
    }

    /**
     * View references and the smart-playlist flag for one row, stored as the view's tag so the
     * context menu listener can read the name and flag from the long-pressed view.
     */
    private static class RowViewHolder {
        boolean mSmartPlaylist;
        TextView mHeader;
        TextView mName;
        TextView mDescription;
    }

    /**
     * mJob is set by addJobAndShowDelayedProgress and cleared in onJobFinished.
     */
    private View mCreatePlaylistView;
    private CursorAdapter mAdapter;
    private long mJob = Job.INVALID;
    private boolean mIsCirrus;

    /**
     * Registered in onCreate and unregistered in onDestroy. Broadcasts are ignored for non-Cirrus
     * sources.
     */
    private BroadcastReceiver mCacheClearedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mIsCirrus) {
                return;
            }

            // The flags default to 0 when the extra is absent, and 0 rebuilds nothing.
            final int clearFlags = intent.getIntExtra("com.amazon.mp3.activity.EXTRA_CLEAR_FLAGS",
                                                      0);
            if ((clearFlags & ClearCacheActivity.FLAG_CLEAR_CIRRUS_DATABASE) != 0) {
                // Refresh the playlists shown after the Cirrus cache was cleared.
                resetCursor();
            }
        }
    };

    private View.OnCreateContextMenuListener mOnCreateContextMenuListener =
            new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
            // The create row is recognized here by its id alone, and no menu items are inflated
            // for it.
            long rowId = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
            if (rowId != CREATE_PLAYLIST_ID) {
                RowViewHolder holder = (RowViewHolder) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.getTag();
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.library_playlist_context, menu);
                // The title comes from the name shown in the row, not from the cursor.
                menu.setHeaderTitle(holder.mName.getText().toString());

                // Smart playlists keep only the items that do not edit them.
                if (holder.mSmartPlaylist) {
                    menu.removeItem(R.id.MenuPlaylistContextDelete);
                    menu.removeItem(R.id.MenuPlaylistContextRename);
                    menu.removeItem(R.id.MenuPlaylistContextAddSongsToPlaylist);
                }

                // We only show "download" for cirrus
                if (!mIsCirrus) {
                    menu.removeItem(R.id.MenuPlaylistContextDownload);
                }
            }
        }

    };

    /**
     * A retry restarts the same Job object, with the same progress text and mJob tracking as the
     * first attempt.
     */
    private RetryPlaylistJobDialog.Listener mRetryJobListener =
            new RetryPlaylistJobDialog.Listener() {
        @Override
        public void onRetryJob(Job job) {
            addJobAndShowDelayedProgress(job);
        }

        @Override
        public void onCancel() {
            // Do nothing
        }
    };

    @Override
    protected CursorAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    protected CursorAdapter getEmptyFilterListAdapter() {
        return new EmptyFilterAdapter(this,
                                      getCurrentFilter(),
                                      R.string.dmusic_library_empty_filter_no_playlists_found);
    }

    /**
     * Moves the activity's cursor to the given row, without moving it back afterwards, and builds
     * the tracks URI for that playlist from its type and _id. For example, a user playlist with
     * _id 7 gives the UdoPlaylists.Tracks URI for this source and 7. Any other type throws.
     */
    private Uri getPlaylistTrackUris(int position) {
        final Cursor cursor = getCursor();
        cursor.moveToPosition(position);

        final String type = cursor.getString(cursor.getColumnIndex("type"));
        final long id = cursor.getLong(cursor.getColumnIndex("_id"));

        // Determine uri for the Playlist
        Uri uris;
        if ("vnd.android.cursor.item/vnd.amazonmp3.udoplaylist".equals(type)) {
            uris = MediaProvider.UdoPlaylists.Tracks.getContentUri(getSourceId(), id);
        } else if ("vnd.android.cursor.item/vnd.amazonmp3.smartplaylist".equals(type)) {
            uris = MediaProvider.SmartPlaylists.Tracks.getContentUri(getSourceId(), id);
        } else {
            throw new IllegalArgumentException("Invalid playlist type: " + type);
        }
        return uris;
    }

    @Override
    protected void onItemClick(ListView l, View v, int position, long id) {
        // A real playlist is chosen on the id alone. Id -1 at any position other than 0 does
        // nothing.
        if (id != CREATE_PLAYLIST_ID) {
            // It's an existing playlist, go to its tracks
            Intent tracksListIntent =
                    LibraryActivityFactory.getIntentForContentUri(this, getPlaylistTrackUris(position));
            startActivity(tracksListIntent);
        } else if (position == CREATE_PLAYLIST_POS) {
            // It's the create playlist entry, prompt for a name
            Intent createPlaylistIntent =
                    CreateOrRenamePlaylistActivity.getStartIntentForCreate(this);
            startActivityForResult(createPlaylistIntent,
                    CreateOrRenamePlaylistActivity.REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results start work. Every result, cancelled or not, is also passed to
        // the base class.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CreateOrRenamePlaylistActivity.REQUEST_CODE) {
                createOrRenamePlaylist(data);
            } else if (requestCode == DeletePlaylistActivity.REQUEST_CODE) {
                deletePlaylist(data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onContentUriChanged() {
        resetCursor();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Cursor cursor = null;
        Intent intent;

        // menuInfo.id is the playlist id and menuInfo.position is its row in the cursor; rename
        // and delete read the name from that row.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        cursor = getCursor();
        switch (item.getItemId()) {
            // Add songs to playlist
            case R.id.MenuPlaylistContextAddSongsToPlaylist:
                // Always builds a user-playlist URI, since the menu listener removes this item for
                // smart playlists.
                Uri uri = MediaProvider.UdoPlaylists.getContentUri(getSourceId(), menuInfo.id);
                // For Cirrus, the scratch argument is appended and the playlist's scratch data is
                // created before the add-songs screen opens.
                if (mIsCirrus) {
                    uri = PlaylistUtil.withAppendedScratchArgument(uri);
                    CirrusPlaylistScratch.create(this, PlaylistUtil.getPlaylistId(uri));
                }

                intent = AddToPlaylistActivity.getStartIntent(this, uri);
                startActivity(intent);
                return true;

            // Rename playlist
            case R.id.MenuPlaylistContextRename:
                // Rename and delete start only when no job is pending; otherwise the choice is
                // ignored.
                if (mJob == Job.INVALID) {
                    final String playlistName = DbUtil.stringForColumnInRow(cursor, "name", menuInfo.position);
                    intent = CreateOrRenamePlaylistActivity.getStartIntentForRename(this, playlistName, menuInfo.id);
                    startActivityForResult(intent, CreateOrRenamePlaylistActivity.REQUEST_CODE);
                }
                break;

            // Delete playlist
            case R.id.MenuPlaylistContextDelete:
                if (mJob == Job.INVALID) {
                    final String playlistName = DbUtil.stringForColumnInRow(cursor, "name", menuInfo.position);
                    intent = DeletePlaylistActivity.getStartIntent(this, playlistName, menuInfo.id);
                    startActivityForResult(intent, DeletePlaylistActivity.REQUEST_CODE);
                }
                return true;
            // Download playlist
            case R.id.MenuPlaylistContextDownload:
                // Queues the playlist's tracks URI for download. The menu listener shows this item
                // only for Cirrus.
                startService(DownloadServiceIntentTypes.createNewIntent(DownloadServiceIntentTypes.ACTION_QUEUE_URI,
                getPlaylistTrackUris(menuInfo.position)));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver stays registered for the activity's whole life, matching the unregister in
        // onDestroy.
        registerReceiver(mCacheClearedReceiver, new IntentFilter(
                                "com.amazon.mp3.ACTION_CACHE_CLEARED"));
        init();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mCacheClearedReceiver);

        super.onDestroy();
    }

    @Override
    protected void onJobFinished(long id, Job job, int result, Bundle args) {
        // The progress dialog is hidden and mJob is cleared for every result, so the retry dialog
        // below can start a new job.
        hideProgressDialog();
        mJob = Job.INVALID;

        // An error offers to retry the same job instead of opening the new playlist.
        if (result == Job.RESULT_ERROR) {
            // Ask the user if they would like to retry the job
            new RetryPlaylistJobDialog(this, mRetryJobListener, job).create().show();
        } else if (job instanceof CreatePlaylistJob) {
            // Reached for any non-error result of a create job; rename and delete jobs end above.
            Uri uri = ((CreatePlaylistJob) job).getPlaylistUri();

            // If user created a Cirrus playlist, make sure the playlist scratch is loaded into DB
            if (uri != null) {
                if (mIsCirrus) {
                    CirrusPlaylistScratch.create(this, PlaylistUtil.getPlaylistId(uri));
                }

                // The new playlist is stored as the last selected one for this source, and then
                // the add-songs screen opens on it.
                AddToPlaylistPopupActivity.setLastSelectedPlaylistForSource(getSourceId(),
                        PlaylistUtil.getPlaylistId(uri));

                Intent intent = AddToPlaylistActivity.getStartIntent(this, uri);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset the cursor if there is none or it has no rows.
        resetCursorIfEmpty();
    }

    @Override
    protected void onSyncEvent(Bundle args) {
        // Rebuilds only for Cirrus with no cursor, for instance after resetCursor found no tracks,
        // since a sync may have brought some.
        if (mIsCirrus && getCursor() == null) {
            resetCursor();
        }
        super.onSyncEvent(args);
    }

    /**
     * showProgressDialog is called before the job is added. The id returned by addJob stays in
     * mJob until onJobFinished.
     */
    private void addJobAndShowDelayedProgress(Job job) {
        // Show the progress after a short delay so that quick operations don't flash it.
        showProgressDialog(CLASS_TO_PROGRESS_TEXT_MAP.get(job.getClass()),
                PROGRESS_DIALOG_DELAY_MS);

        mJob = addJob(job);
    }

    /**
     * Turns the name dialog's result into a job. A missing or empty name throws. A missing mode
     * extra (-1), or any value other than 0 or 1, starts nothing. For example, mode 1 with name
     * "Road" and id 12 starts RenamePlaylistJob(source, "Road", 12).
     */
    private void createOrRenamePlaylist(Intent data) {
        if (mJob != Job.INVALID) {
            Log.verbose(TAG, "cannot create/rename playlist, job is already running");
        }

        // Get the mode of this activity (either create or rename)
        final int mode = data.getIntExtra("com.amazon.mp3.amp.activity.playlist.EXTRA_PLAYLIST_MODE", -1);

        // Get the name of the playlist
        final String name = data.getStringExtra("com.amazon.mp3.amp.activity.playlist.EXTRA_PLAYLIST_NAME");
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("playlist name is invalid");
        }

        // Mode 0 creates a playlist, mode 1 renames the playlist with the given id
        if (mode == 0) {
            addJobAndShowDelayedProgress(new CreatePlaylistJob(getSourceId(), name));
        } else if (mode == 1) {
            // -1 is the default when the extra is absent, and it makes the rename throw.
            final long id = data.getLongExtra("com.amazon.mp3.amp.activity.playlist.EXTRA_PLAYLIST_ID", -1);
            if (id == -1) {
                throw new IllegalArgumentException("cannot rename, id is -1");
            }

            addJobAndShowDelayedProgress(new RenamePlaylistJob(getSourceId(), name, id));
        }
    }

    /**
     * Requires the delete dialog to return the playlist id. A missing id (-1) throws; otherwise a
     * delete job starts for this source.
     */
    private void deletePlaylist(Intent data) {
        if (mJob != Job.INVALID) {
            Log.verbose(TAG, "cannot create/rename playlist, job is already running");
        }

        // Get the id of the playlist being deleted
        final long id = data.getLongExtra("com.amazon.mp3.amp.activity.playlist.EXTRA_PLAYLIST_ID", -1);
        if (id == -1) {
            throw new IllegalArgumentException("cannot delete playlist, no id returned");
        }

        addJobAndShowDelayedProgress(new DeletePlaylistJob(getSourceId(), id));
    }

    /**
     * The create view, mIsCirrus and mAdapter are all set before resetCursor. resetCursor reads
     * mIsCirrus and hands its cursor to changeCursor, and getView uses the create view.
     */
    private void init() {
        mCreatePlaylistView = View.inflate(this, R.layout.amp_library_create_playlist_row, null);

        // The source name is taken from this activity's content URI.
        mIsCirrus = "cirrus".equals(MediaProvider.getSource(getContentUri()));
        mAdapter = new PlaylistsListCursorAdapter();
        getListView().setOnCreateContextMenuListener(mOnCreateContextMenuListener);
        resetCursor();
    }

    /**
     * For Cirrus with no tracks, the list gets no cursor at all. Otherwise a fresh cursor is built
     * each time, and the create header is added only when the current filter string is empty. For
     * example, with filter "" the header is at position 0 and the first playlist at 1.
     */
    private void resetCursor() {
        if (mIsCirrus && CirrusDatabaseUtil.getTrackCount(this) == 0) {
            this.changeCursor(null);
        } else {
            Cursor c;
            c = createCursor(this, getContentUri(), PROJECTION);
            if (LibraryFilters.get(getFilterId()).length() == 0) {
                c = new HeaderCursor(c, 1, true); // attach "Create new playlist" header
            }
            changeCursor(c);
        }
    }

    /**
     * Keeps a non-empty cursor across resumes and rebuilds a null or zero-row cursor.
     */
    private void resetCursorIfEmpty() {
        Cursor cursor = getCursor();
        if (cursor == null || cursor.getCount() == 0) {
            resetCursor();
        }
    }
}
