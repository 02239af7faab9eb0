/*
 * Popup that lets the user choose a playlist of the source owning the given track URI and adds
 * those tracks to it. The list is a "create playlist" row with id -1 followed by the source's
 * playlists. A local playlist is inserted and filled through AddToPlaylistQueue, and the popup
 * then finishes. A cirrus playlist is created or updated by a background Job behind a delayed
 * progress dialog; onJobFinished closes the popup on success or offers a retry dialog. A static
 * map remembers the last playlist chosen per source, which drives the "add to last playlist" menu
 * item and an invisible mode that adds on session connect and finishes.
 */
package com.amazon.mp3.amp.activity.playlist;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.DialogActivity;
import com.amazon.mp3.amp.activity.LibraryBaseActivity;
import com.amazon.mp3.amp.db.SafeMergeCursor;
import com.amazon.mp3.amp.dialog.playlist.RetryPlaylistJobDialog;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusMediaSource;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusPlaylistScratch;
import com.amazon.mp3.service.job.Job;
import com.amazon.mp3.util.DbUtil;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * Activity that displays the popup window for choosing a playlist to add a group
 * of songs/albums to.
 */
public class AddToPlaylistPopupActivity extends LibraryBaseActivity {

    public static final String EXTRA_TRACKS_CONTENT_URI = "com.amazon.mp3.amp.activity.EXTRA_TRACKS_CONTENT_URI";
    public static final String EXTRA_TRACKS_SORT_ORDER = "com.amazon.mp3.amp.activity.EXTRA_TRACKS_SORT_ORDER";

    public static final String EXTRA_ADD_TO_LAST_PLAYLIST = "com.amazon.mp3.amp.activity.EXTRA_ADD_TO_LAST_PLAYLIST";
    public static final String EXTRA_ADD_TO_LAST_OBJECT_NAME = "com.amazon.mp3.amp.activity.EXTRA_ADD_TO_LAST_OBJECTNAME";
    
    /**
     * Used as a sentinel in two places: as the id of the "create playlist" row and, in mJobId, to
     * mean that no job is running.
     */
    private static final long INVALID_PLAYLIST = -1L;
    /**
     * Shared by every instance and guarded by synchronizing on the map itself, because the cirrus
     * jobs write to it from their run methods.
     */
    private static final HashMap<String, Long> LAST_SELECTED_PLAYLIST = new HashMap<String, Long>();
    private static final HashMap<String, Integer> SOURCE_ID_TO_USER_FRIENDLY_NAME_MAP = new HashMap<String, Integer>();
    
    static {
        SOURCE_ID_TO_USER_FRIENDLY_NAME_MAP.put("local", R.string.dmusic_library_source_local);
        SOURCE_ID_TO_USER_FRIENDLY_NAME_MAP.put("cirrus", R.string.dmusic_library_source_cirrus);
    }

    // Columns queried for each playlist row.
    private static final String[] PROJECTION = new String[] {
        "_id",
        "name",
        "type",
    };
    
    private static int PROGRESS_DELAY_MS;
    
    private Handler mHandler = new Handler();
    private Uri mTracksUri;
    private String mSourceId;
    private String mSortOrder;

    private ListView mListView;
    /**
     * Holds the id returned by addJob while a cirrus job is pending, and INVALID_PLAYLIST
     * otherwise; clicks that would start another job check it first.
     */
    private Long mJobId = INVALID_PLAYLIST;
    private boolean mAddToLastPlaylistAndFinish;

    @Override
    protected Uri getContentUri() {
        return MediaProvider.UdoPlaylists.getContentUri(mSourceId);
    }
    
    @Override
    protected String getSourceId() {
       return mSourceId;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CreateOrRenamePlaylistActivity.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                String name = data.getStringExtra("com.amazon.mp3.amp.activity.playlist.EXTRA_PLAYLIST_NAME");
                // The new name goes to createPlaylist, which either builds a local playlist at
                // once or queues a cirrus creation job.
                createPlaylist(name);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        /*
         * Follow the orientation of the activity behind this popup.
         */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        
        Intent startIntent = getIntent();
        mTracksUri = startIntent.getParcelableExtra(EXTRA_TRACKS_CONTENT_URI);
        mSortOrder = startIntent.getStringExtra(EXTRA_TRACKS_SORT_ORDER);
        // The source id is taken from the tracks URI, so the tracks and the target playlist always
        // belong to the same source.
        mSourceId = MediaProvider.getSource(mTracksUri);
        
        mAddToLastPlaylistAndFinish = startIntent.getBooleanExtra(EXTRA_ADD_TO_LAST_PLAYLIST, false);
        
        if (mAddToLastPlaylistAndFinish) {
            // The theme has to be set before super.onCreate and setContentView so the invisible
            // style applies to the window.
            setTheme(R.style.Theme_AmazonMP3_Invisible);
        }
        
        super.onCreate(savedInstanceState);

        setContentView(R.layout.amp_library_playlists_popup);
        initViews();
    }
    
    @Override
    protected void onJobFinished(long id, Job job, int result, Bundle resultBundle) {
        hideProgressDialog();
        // Clears the pending-job marker so list clicks start jobs again after a failure.
        mJobId = INVALID_PLAYLIST;
        
        // On failure the user can retry; cancelling finishes the activity.
        if (result == Job.RESULT_SUCCESS) {
            finish(); // only on success.
        } else {
            // Pressing retry re-adds the same job object through mRetryJobListener, and pressing
            // cancel finishes the popup.
            RetryPlaylistJobDialog dialog = new RetryPlaylistJobDialog(AddToPlaylistPopupActivity.this, mRetryJobListener, job);
            dialog.create().show();
        }
        
        super.onJobFinished(id, job, result, resultBundle);
    }
    
    private RetryPlaylistJobDialog.Listener mRetryJobListener = new RetryPlaylistJobDialog.Listener() {
        @Override
        public void onRetryJob(Job job) {
            // Add job and show dialog progress
            if (job instanceof CreateCirrusPlaylistJob) {
                addJobAndShowDelayedProgress(job, R.string.dmusic_playlist_progress_creating);
            } else if (job instanceof UpdateCirrusPlaylistJob) {
                addJobAndShowDelayedProgress(job, R.string.dmusic_playlist_progress_updating);
            }
        }
        
        @Override 
        public void onCancel() {
            finish();
        }
    };
    
    private void initViews() {
        mListView = (ListView) findViewById(R.id.ListView);
  
        // In add-to-last mode the list is hidden and the work starts later in onSessionConnected.
        if (!mAddToLastPlaylistAndFinish) {
            final Cursor cursor = createCursor();
            startManagingCursor(cursor);
            
            SimpleCursorAdapter adapter =
                    new SimpleCursorAdapter(this, android.R.layout.select_dialog_item,
                                            cursor, new String[] { "name" },
                                            new int[] { android.R.id.text1 });
            mListView.setAdapter(adapter);
            setTitle(getString(R.string.dmusic_playlist_add_to_popup_title, 
                    getString(SOURCE_ID_TO_USER_FRIENDLY_NAME_MAP.get(mSourceId))));
            
            mListView.setOnItemClickListener(mOnItemClickListener);
        } else {
            setTitle("");
            mListView.setVisibility(View.GONE);
        }
    }
    
    private Cursor createCursor() {
        // Matrix cursor for creating a row of data.
        MatrixCursor matrix = new MatrixCursor(PROJECTION);
        // The created row has _id -1, so SimpleCursorAdapter reports id -1 for it, and the click
        // handler treats that as "create new playlist".
        matrix.addRow(new Object[] { -1, getString(R.string.dmusic_playlist_create_playlist), null });
        
        // Grab the list of playlists and append them to the array.
        Cursor playlistsCursor = getContentResolver().query(
                MediaProvider.UdoPlaylists.getContentUri(mSourceId),
                PROJECTION, null, null, null);

        if (playlistsCursor != null) {
            // The merged cursor puts the create row first and the stored playlists after it; when
            // the query returns null, only the create row is shown.
            return new SafeMergeCursor(new Cursor[] { matrix, playlistsCursor });
        }

        return matrix;
    }
    
    private void addJobAndShowDelayedProgress(Job job, int resourceId) {
        // Records the job id before the dialog appears, so clicks made while the job runs are
        // ignored.
        mJobId = addJob(job);
        showProgressDialog(resourceId, PROGRESS_DELAY_MS);
    }
    
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {            
            if (id == INVALID_PLAYLIST) {
                // No create screen opens while a cirrus job is pending.
                if (mJobId == INVALID_PLAYLIST) {
                    Intent startIntent = CreateOrRenamePlaylistActivity.getStartIntentForCreate(AddToPlaylistPopupActivity.this);
                    startActivityForResult(startIntent, CreateOrRenamePlaylistActivity.REQUEST_CODE);
                }
            } else {                
                // Any other row id is a playlist id, which is turned into that playlist's tracks
                // URI.
                Uri playlistUri = MediaProvider.UdoPlaylistTracks.getContentUri(mSourceId, id);
                addToPlaylist(playlistUri);
            }
        }
    };
    
    public static Intent getStartIntent(Context context, Uri tracksUri) {
        return getStartIntent(context, tracksUri, null);
    }
    
    public static Intent getStartIntent(Context context, Uri tracksUri, String sortOrder) {
        return getStartIntent(context, tracksUri, sortOrder, false, null);
    }
    
    /**
     * Returns an intent to start this activity
     */
    public static Intent getStartIntent(Context context, Uri tracksUri, String sortOrder, 
                                        boolean addToLastPlaylistAndFinish, String objectName) {
        if ((context == null)) {
            throw new IllegalArgumentException("sourceId must be valid and non-null, context must be non-null");
        }
        
        Intent startIntent = new Intent(context, AddToPlaylistPopupActivity.class);
        startIntent.putExtra(EXTRA_TRACKS_CONTENT_URI, tracksUri);
        startIntent.putExtra(EXTRA_TRACKS_SORT_ORDER, sortOrder);
        startIntent.putExtra(EXTRA_ADD_TO_LAST_PLAYLIST, addToLastPlaylistAndFinish);
        startIntent.putExtra(EXTRA_ADD_TO_LAST_OBJECT_NAME, objectName);
        
        return startIntent;
    }
    
    private void createCirrusPlaylist(String name) {
        // The job does the network work; the popup stays open until onJobFinished.
        addJobAndShowDelayedProgress(new CreateCirrusPlaylistJob(name, mTracksUri, mSortOrder), 
                R.string.dmusic_playlist_progress_creating);
    }

    private void createLocalPlaylist(String name) {
        // Insert the new playlist into the DB, then add the tracks to it.
        ContentResolver resolver = getContentResolver();
        ContentValues newPlaylistValues = new ContentValues();
        newPlaylistValues.put("name", name);
        Uri newPlaylistUri = resolver.insert(MediaProvider.UdoPlaylists.getContentUri(mSourceId), newPlaylistValues);
        
        if (newPlaylistUri != null) {
            // The row id is parsed from the URI returned by the insert, which is then turned into
            // the new playlist's tracks URI.
            addToLocalPlaylist(MediaProvider.UdoPlaylistTracks.getContentUri(mSourceId, ContentUris.parseId(newPlaylistUri)));
        }
        
        // Finishes even if the insert returned null, in which case no tracks are added.
        finish();
    }
    
    private void createPlaylist(String name) {
        if ("local".equals(mSourceId)) {
            createLocalPlaylist(name);
        } else {
            createCirrusPlaylist(name);
        }
    }
    
    /**
     * Queues the tracks to be added to the given local playlist and remembers
     * it as the last selected playlist.
     * @param uri the playlist tracks uri
     */
    private void addToLocalPlaylist(Uri uri) {
        AddToPlaylistQueue worker = AddToPlaylistQueue.getInstance(this, uri);
        
        if (worker != null) {
            worker.add(mTracksUri, mSortOrder);
            // The worker is given the tracks and then disconnected right away; the popup does not
            // wait for the insert to finish.
            worker.disconnect();
        }
        
        // The playlist is remembered even when no worker was available.
        setLastSelectedPlaylistForSource(mSourceId, PlaylistUtil.getPlaylistId(uri));
        finish();
    }
    
    /**
     * Returns an open cursor over the remembered playlist, which the caller must close, or null. A
     * playlist that no longer exists is dropped from the map, so later lookups skip the query.
     */
    public static Cursor getLastSelectedPlaylistForSource(Context context, String sourceId) {
        Long lastId = getLastSelectedId(sourceId);
        Cursor c = null;
        
        if ((lastId != null) && (lastId != INVALID_PLAYLIST)) {
            c = context.getContentResolver().query(MediaProvider.UdoPlaylists.getContentUri(sourceId, lastId), PROJECTION, null, null, null);
            
            if (c == null || (c.getCount() == 0)) { // no such playlist, remove last id or if 0 rows, invalidate it.
                DbUtil.closeCursor(c);
                c = null;
                synchronized (LAST_SELECTED_PLAYLIST) {
                    LAST_SELECTED_PLAYLIST.remove(sourceId);
                }
            }
        }
        
        return c;
    }
    
    public static void setLastSelectedPlaylistForSource(String sourceId, long playlistId) {
        synchronized (LAST_SELECTED_PLAYLIST) {
            LAST_SELECTED_PLAYLIST.put(sourceId, playlistId);
        }
    }
    
    private static Long getLastSelectedId(String sourceId) {
        synchronized (LAST_SELECTED_PLAYLIST) {
            return LAST_SELECTED_PLAYLIST.get(sourceId);
        }
    }
    
    public static void setupAddToLastPlaylistContextMenuItem(Context context, String sourceId, Menu menu, 
                                                             int menuItemId, int stringResourceId) {
        Cursor c = getLastSelectedPlaylistForSource(context, sourceId);
        
        if (c != null) {
            // The cursor holds at least one row here, because empty results became null above.
            c.moveToFirst();
            MenuItem item = menu.findItem(menuItemId);
            // The menu title is formatted with the playlist's name, for example a "Add to %s"
            // string with a playlist called "Road Trip".
            item.setTitle(context.getString(stringResourceId, c.getString(c.getColumnIndexOrThrow("name"))));
        } else {
            menu.removeItem(menuItemId);
        }
        
        // Also closes the cursor returned by the lookup; it is called with null when the menu item
        // was removed.
        DbUtil.closeCursor(c);
    }
    
    private void addToLastPlaylistOnStart() {
        Long lastId = getLastSelectedId(mSourceId);
        
        // With nothing remembered for this source, the invisible popup simply closes.
        if ((lastId == null) || (lastId == INVALID_PLAYLIST)) {
            finish();
        } else {
            addToPlaylist(MediaProvider.UdoPlaylistTracks.getContentUri(mSourceId, lastId));
        }
    }

    private void addToCirrusPlaylist(Uri uri) {
        // The request is ignored while another cirrus job is pending.
        if (mJobId == INVALID_PLAYLIST) {
            // get the number of tracks in the playlist
            ContentResolver resolver = getContentResolver();
            Cursor tracks = resolver.query(uri, new String[] {
                    "_id",
            }, null, null, null);
            
            // A null cursor counts as zero tracks, both here and for the tracks to add.
            int numberTracksPlaylist = ((tracks != null) ? tracks.getCount() : 0);
            DbUtil.closeCursor(tracks);
            
            // get the total number of tracks.
            Cursor tracksToAdd = resolver.query(mTracksUri, new String[] {
                "luid",
            }, null, null, mSortOrder);
            
            int numberTracksToAdd = ((tracksToAdd != null) ? tracksToAdd.getCount() : 0);
            DbUtil.closeCursor(tracksToAdd);
            
            // check if the number exceeds cirrus' limits.
            if (numberTracksPlaylist + numberTracksToAdd > 500) {
                
                startActivity(DialogActivity.getStartIntent(this,
                    R.string.dmusic_playlist_edit_max_size_title,
                    R.string.dmusic_playlist_edit_max_size_desc));
                
            } else {
                addJobAndShowDelayedProgress(new UpdateCirrusPlaylistJob(PlaylistUtil.getPlaylistId(uri), mTracksUri, mSortOrder),
                        R.string.dmusic_playlist_progress_updating);
            }
        }
    }
    
    private void addToPlaylist(Uri uri) {
        // Any source other than "local" is handled as cirrus.
        if (mSourceId.equals("local")) {
            addToLocalPlaylist(uri);
        } else {
            addToCirrusPlaylist(uri);
        }
    }
    
    @Override
    protected void onSessionConnected(long sessionID) {
        super.onSessionConnected(sessionID);
        
        if (mAddToLastPlaylistAndFinish) {
            // Add-to-last mode starts its work here, once the session is connected, rather than in
            // onCreate.
            addToLastPlaylistOnStart();
        }
    }
    
    private class UpdateCirrusPlaylistJob extends Job {
        private long mPlaylistId;
        private Uri mTracksUri;
        private String mSort;
        
        public UpdateCirrusPlaylistJob(long playlistId, Uri tracksUri, String sort) {
            mPlaylistId = playlistId;
            mTracksUri = tracksUri;
            mSort = sort;
        }

        @Override
        public void cancel() {}

        @Override
        public int run() throws Exception {
            Application context = getContext();
            // The tracks are staged in the scratch copy and posted only if at least one was
            // inserted. Inserting none returns RESULT_ERROR, which leads to the retry dialog.
            CirrusPlaylistScratch.create(context, mPlaylistId);
            
            boolean success = false;
            int result = PlaylistUtil.insertUdoPlaylistTracks(context, "cirrus", mPlaylistId, mTracksUri, mSort);
            // only pop the toast when there actually were tracks to add to the playlist.
            if (result > 0) {
                // Reaches this point only when at least one track was staged, and success depends
                // on whether the post reports success.
                success = CirrusPlaylistScratch.post(getContext(), mPlaylistId);
                
                if (success) {
                    Uri uri = MediaProvider.UdoPlaylists.getContentUri("cirrus", mPlaylistId);
                    // The toast goes through mHandler, the Handler created with the activity,
                    // instead of being shown from inside the job.
                    mHandler.post(new ShowTrackAddedToast(result, PlaylistUtil.getPlaylistName(getContext(), uri)));
                    // Remembered only on success, so a failed update leaves the previous last
                    // playlist in place.
                    setLastSelectedPlaylistForSource("cirrus", mPlaylistId);
                }
            }
            
            return (success ? Job.RESULT_SUCCESS : Job.RESULT_ERROR);
        }

        @Override
        public boolean restartable() {
            return false;
        }
        
    }
    
    
    /**
     * Job for creating a playlist in cloud storage with up to 500 of the specified tracks.
     */
    private class CreateCirrusPlaylistJob extends Job {
        private String mName;
        private Uri mTracksUri;
        private String mSort;
        
        public CreateCirrusPlaylistJob(String name, Uri tracksUri, String sort) {
            mName = name;
            mSort = sort;
            mTracksUri = tracksUri;
        }
        
        @Override
        public int run() throws Exception {
            // populate the list of songs to add to the playlist.
            JSONArray songList = new JSONArray();
            int count = 0;
            
            // Reads luids in the caller's sort order, so the first 500 in that order are the ones
            // kept.
            Cursor tracks = getContext().getContentResolver().query(mTracksUri, new String[] {
                "luid",
            }, null, null, mSort);
            
            if (tracks != null) {
                try {
                    final int IDX_LUID = tracks.getColumnIndexOrThrow("luid");
                    while (tracks.moveToNext()) {
                        songList.put(tracks.getString(IDX_LUID));

                        // Stops at 500; with 620 source tracks, count ends at 500 and the toast
                        // reports 500.
                        if (++count == 500) {
                            break;
                        }
                    }
                } finally {
                    tracks.close();
                }
            }

            long playlistId = CirrusMediaSource.createPlaylist(getContext(), mName, songList);
            // The comparison treats a -1 id from CirrusMediaSource as a failed creation.
            if (playlistId != INVALID_PLAYLIST) {
                mHandler.post(new ShowTrackAddedToast(count, mName));
                setLastSelectedPlaylistForSource("cirrus", playlistId);
            }
            
            return (playlistId == INVALID_PLAYLIST ? Job.RESULT_ERROR : Job.RESULT_SUCCESS);
        }

        @Override
        public void cancel() {}

        @Override
        public boolean restartable() {
            return false;
        }
    }
    
    private class ShowTrackAddedToast implements Runnable {
        private int mCount;
        private String mName;
        
        public ShowTrackAddedToast(int count, String name) {
            mCount = count;
            mName = name;
        }
        
        @Override
        public void run() {
            // The plural form is chosen by the count, and the string is then formatted with the
            // count followed by the playlist name.
            String toast = getResources().getQuantityString(
                R.plurals.dmusic_library_udo_playlists_add_to_toast, mCount);
            Toast.makeText(AddToPlaylistPopupActivity.this,
                String.format(toast, mCount, mName),
                Toast.LENGTH_SHORT).show();
        }
    }
}
