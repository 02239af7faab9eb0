/*
 * Lets the user search a track list and queue tracks onto one playlist, under a header that shows
 * the playlist's name and song count. Add-button clicks go through a 500-track limit check into an
 * AddToPlaylistQueue keyed on the playlist URI, and a ContentObserver refreshes the header when
 * the playlist changes. Done and Back both lead to savePlaylistAndFinish. It first waits behind a
 * progress dialog, polling until queued inserts drain. Then it either opens SavePlaylistActivity
 * for a result when mMutated is set, or goes straight to the playlist's track view. Cirrus
 * playlists that already hold 500 or more tracks are turned away in onCreate.
 */
package com.amazon.mp3.amp.activity.playlist;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.DialogActivity;
import com.amazon.mp3.amp.activity.LibraryActivityFactory;
import com.amazon.mp3.amp.activity.TrackListActivity;
import com.amazon.mp3.amp.activity.TrackListAdapter;
import com.amazon.mp3.amp.activity.util.EmptyFilterAdapter;
import com.amazon.mp3.amp.activity.util.LibraryFilters;
import com.amazon.mp3.amp.cache.albumart.SingleSourceAlbumArtCache;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusMediaSource;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.SearchSuggestion;
import com.amazon.mp3.view.ActionBar;
import com.amazon.mp3.view.ActionBarUtil;
import com.amazon.mp3.view.ErasableEditText;

/**
 * An activity that allows users to select which songs to add to a playlist.
 */
public class AddToPlaylistActivity extends TrackListActivity {

    public static final String EXTRA_PLAYLIST_URI = "com.amazon.mp3.amp.EXTRA_PLAYLIST_URI";
    /**
     * Read into mMutated in init, and also reused as the key that saves and restores mMutated in
     * instance state.
     */
    public static final String EXTRA_REQUIRE_SAVE_ON_FINISH = "com.amazon.mp3.amp.EXTRA_REQUIRE_SAVE_ON_FINISH";

    /**
     * Interval between polls for pending inserts to finish.
     */
    private static final int WAIT_FOR_PENDING_INSERTS_POLL_DURATION_MS = 250;

    /**
     * For cirrus playlists init adds a scratch argument to this URI, and the queue, count query
     * and save screen all use that form.
     */
    private Uri mPlaylistUri;
    private long mPlaylistId;

    /**
     * Set by the start intent's EXTRA_REQUIRE_SAVE_ON_FINISH or once any track is queued. It
     * decides whether SavePlaylistActivity is shown on finish, and it survives state restore.
     */
    private boolean mMutated;

    /**
     * Obtained in init for mPlaylistUri and disconnected in onDestroy. Its pending-insert count
     * feeds both the size limit and the wait before finishing.
     */
    private AddToPlaylistQueue mAddQueue;
    private TextView mPlaylistName;
    private TextView mPlaylistTrackCount;
    private AddToPlaylistAdapter mAdapter;

    /**
     * Callback that is called when a track's add button is clicked.
     */
    private AddToPlaylistAdapter.OnAddButtonClickListener mOnAddButtonClickListener;

    /**
     * Callback that is called when the Done button is clicked. This will end
     * the activity.
     */
    private final OnClickListener mOnDoneClickListener;

    /**
     * {@link EditText} used to allow the user to filter results.
     */
    private ErasableEditText mFilterEditText;

    /**
     * {@link TextWatcher} used to watch for any filter text changes.
     */
    private final TextWatcher mOnFilterTextChangeListener;

    /**
     * {@link InputMethodManager} used to hide the soft keyboard.
     */
    private InputMethodManager mImm;

    private OnEditorActionListener mOnEditorActionListener;

    private final OnClickListener mOnSearchClickListener;

    private OnItemClickListener mOnSuggestionDropDownClickListener;

    /**
     * Runnable that waits for all pending inserts to finish.
     */
    private final Runnable mWaitForPendingInsertsRunnable;

    /*
     * Updates the header text whenever the playlist changes.
     */
    private ContentObserver mPlaylistChangedObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            // Re-queries both the name and the count, so every change notification costs two
            // provider queries.
            updatePlaylistInfo();
        }

    };

    public AddToPlaylistActivity() {
        mOnSearchClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCurrentFilterAndHideSoftKeyboard();
            }
        };

        mOnFilterTextChangeListener = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, including clearing the box to empty text, is broadcast under this
                // activity's filter id.
                sendBroadcast(LibraryFilters.set(getFilterId(), editable.toString()));
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                /* No Op */
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                /* No Op */
            }
        };

        mOnDoneClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                savePlaylistAndFinish();
            }
        };

        mOnAddButtonClickListener = new AddToPlaylistAdapter.OnAddButtonClickListener() {
            @Override
            public void onClick(Uri trackUri) {
                // Each click re-queries the provider count and adds the queued inserts. The limit
                // of 500 is the same one checked in onCreate for cirrus playlists.
                if (getPlaylistCount() + mAddQueue.getPendingInserts() < 500) {
                    // With 495 tracks stored and 4 inserts queued the sum is 499, so the track is
                    // queued. With a fifth insert queued the sum reaches 500 and the limit dialog
                    // opens instead.
                    mAddQueue.add(trackUri);
                    // From now on, finishing goes through SavePlaylistActivity rather than
                    // straight to the detail view.
                    mMutated = true;
                } else {
                    // At the limit only the dialog opens: nothing is queued and mMutated is left
                    // as it was.
                    startActivity(DialogActivity.getStartIntent(AddToPlaylistActivity.this,
                            R.string.dmusic_playlist_edit_max_size_title,
                            R.string.dmusic_playlist_edit_max_size_desc));
                }
            }
        };

        mOnEditorActionListener = new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Whatever saving the query reports is passed back as the editor action's handled
                // result.
                return saveCurrentFilterAndHideSoftKeyboard();
            }
        };

        mOnSuggestionDropDownClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                saveCurrentFilterAndHideSoftKeyboard();
            }
        };

        mWaitForPendingInsertsRunnable = new Runnable() {
            @Override
            public void run() {
                // The check repeats every 250 ms on mHandler until the queue is empty. Then
                // savePlaylistAndFinish runs again and re-checks the count before choosing the
                // save or detail branch.
                if (mAddQueue.getPendingInserts() == 0) {
                    hideProgressDialog();
                    savePlaylistAndFinish();
                } else {
                    mHandler.postDelayed(this, WAIT_FOR_PENDING_INSERTS_POLL_DURATION_MS);
                }
            }
        };
    }

    private void finishAndShowPlaylistDetail() {
        // The detail URI is rebuilt from the source and the id parsed from mPlaylistUri, not taken
        // from mPlaylistUri itself.
        finish();

        startActivity(LibraryActivityFactory.getIntentForContentUri(this,
                MediaProvider.UdoPlaylistTracks.getContentUri(MediaProvider.getSource(mPlaylistUri),
                        PlaylistUtil.getPlaylistId(mPlaylistUri))));
    }

    /**
     * Returns a count of songs on the specified playlist.
     *
     * @return count of songs on the playlist.
     */
    private int getPlaylistCount() {
        int size = 0;
        // Appends the "tracks" segment to the playlist URI and keeps any query argument on it.
        // Only _id is fetched, because just the row count is used, and a null cursor counts as 0.
        Uri playlistTracksUri = mPlaylistUri.buildUpon().appendEncodedPath("tracks").build();
        Cursor cursor = getContentResolver().query(playlistTracksUri, new String[] {
                "_id"
        }, null, null, null);
        if (cursor != null) {
            size = cursor.getCount();
        }
        DbUtil.closeCursor(cursor);
        return size;
    }

    /**
     * Returns the name of the playlist for which tracks will be added.
     *
     * @return playlist name
     */
    private String getPlaylistName() {
        String name = null;
        ContentResolver cr = getContentResolver();
        // The id is sent both in the URI and in the selection. The method returns null when no row
        // matches, and updatePlaylistInfo then puts that null into the header text.
        Cursor cursor = cr.query(
                MediaProvider.UdoPlaylists.getContentUri(getSourceId(), mPlaylistId),
                new String[] {
                        "name"
                },
                "_id=?",
                new String[] {
                    String.valueOf(mPlaylistId)
                },
                null);
        if (cursor != null && cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        }
        DbUtil.closeCursor(cursor);
        return name;
    }

    /**
     * Obtain AddToPlaylistActivity start intent.
     *
     * @param context 	The context calling AddToPlaylistActivity
     * @param playlist  The Uri of the playlist to add to
     * @return An Intent for starting AddToPlaylistActivity
     */
    public static Intent getStartIntent(Context context, Uri playlist) {
        // Rebuilds the URI from its source and id, so the extra always holds the UdoPlaylists
        // form.
        playlist = MediaProvider.UdoPlaylists.getContentUri(MediaProvider.getSource(playlist),
                PlaylistUtil.getPlaylistId(playlist));
        final Intent intent = new Intent();
        final String sourceId = MediaProvider.getSource(playlist);
        // Starts the track list on the source's filter URI with empty filter text.
        final Uri contentUri = MediaProvider.Tracks.getFilterContentUri(sourceId, "");
        intent.setClass(context, AddToPlaylistActivity.class);
        intent.putExtra("com.amazon.mp3.amp.EXTRA_CONTENT_URI", contentUri);
        intent.putExtra("com.amazon.mp3.amp.EXTRA_SOURCE_ID", sourceId);
        intent.putExtra(EXTRA_PLAYLIST_URI, playlist);
        // If an instance is already on top, it is reused rather than a new one being stacked on
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static Intent getStartIntent(Context context, Uri playlist,
            boolean requireSaveOnFinish) {
        // Passing true makes finishing go through SavePlaylistActivity even if no track is added.
        final Intent intent = getStartIntent(context, playlist);
        intent.putExtra(EXTRA_REQUIRE_SAVE_ON_FINISH, requireSaveOnFinish);
        return intent;
    }

    private void init() {
        Bundle arguments = getIntent().getExtras();
        // The start intent must carry extras with this URI; both getStartIntent overloads set
        // them.
        mPlaylistUri = (Uri) arguments.getParcelable(EXTRA_PLAYLIST_URI);
        if (CirrusMediaSource.match(mPlaylistUri)) {
            mPlaylistUri = PlaylistUtil.withAppendedScratchArgument(mPlaylistUri);
        }
        // The id is parsed after the scratch argument is added, and the queue below is keyed on
        // that same form.
        mPlaylistId = PlaylistUtil.getPlaylistId(mPlaylistUri);
        mMutated = arguments.getBoolean(EXTRA_REQUIRE_SAVE_ON_FINISH, false);
        mAddQueue = AddToPlaylistQueue.getInstance(this, mPlaylistUri);
        // A new filter id is made for each instance and removed again in onDestroy.
        setFilterId(LibraryFilters.createFilterId());
        mImm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        final View header = inflateHeader(R.layout.amp_library_add_to_playlist_header);
        mPlaylistName = (TextView)header.findViewById(R.id.PlaylistName);
        mPlaylistTrackCount = (TextView)header.findViewById(R.id.TrackCount);
        // Needs mPlaylistId and both header views, so it must stay after the lines above.
        updatePlaylistInfo();

        mFilterEditText = (ErasableEditText) header.findViewById(R.id.FilterEditText);
        mFilterEditText.addTextChangedListener(mOnFilterTextChangeListener);
        mFilterEditText.setOnEditorActionListener(mOnEditorActionListener);
        mFilterEditText.setOnItemClickListener(mOnSuggestionDropDownClickListener);
        mFilterEditText.setHint(CirrusMediaSource.match(getContentUri()) ?
                R.string.dmusic_library_udo_playlists_filter_hint_cirrus :
                R.string.dmusic_library_udo_playlists_filter_hint_local);
        CursorAdapter autoComplete = SearchSuggestion.getInstance(this).getCursorAdapter(
                SearchSuggestion.TYPE_LIBRARY);
        // Ties the suggestion cursor to this activity's lifecycle.
        startManagingCursor(autoComplete.getCursor());
        mFilterEditText.setAdapter(autoComplete);

        View searchButton = header.findViewById(R.id.SearchButton);
        searchButton.setOnClickListener(mOnSearchClickListener);

        // Focus moves to the header and is cleared from the filter box, so the box does not start
        // focused.
        header.setFocusable(true);
        header.setFocusableInTouchMode(true);
        header.requestFocus();
        mFilterEditText.clearFocus();

        ActionBar actionBar = (ActionBar)findViewById(R.id.ActionBar);
        ActionBarUtil.setupActionBar(actionBar, getSourceId(), AddToPlaylistActivity.class);
        actionBar.setButton(ActionBar.BUTTON_DONE, mOnDoneClickListener);

        // Disable the default context menu.
        getListView().setOnCreateContextMenuListener(null);
    }

    private boolean saveCurrentFilterAndHideSoftKeyboard() {
        mFilterEditText.clearFocus();
        mImm.hideSoftInputFromWindow(mFilterEditText.getWindowToken(), 0);
        return SearchSuggestion.saveRecentQueryFromTextView(mFilterEditText,
                SearchSuggestion.TYPE_LIBRARY);
    }

    private void updatePlaylistInfo() {
        String playlistName = getPlaylistName();

        mPlaylistName.setText(getString(R.string.dmusic_playlist_add_to_header_with_name, playlistName));
        int size = getPlaylistCount();
        // The plural form is chosen by size and then filled with the same size, e.g. 1 takes the
        // singular form.
        String template = getResources().getQuantityText(R.plurals.dmusic_library_songs_count, size).toString();
        mPlaylistTrackCount.setText(String.format(template, size));
    }

    @Override
    protected TrackListAdapter createTrackListAdapter() {
        mAdapter = new AddToPlaylistAdapter(this, getContentUri(),
                (SingleSourceAlbumArtCache)getAlbumArtCache(), mOnAddButtonClickListener);
        return mAdapter;
    }

    @Override
    protected CursorAdapter getEmptyFilterListAdapter() {
        return new EmptyFilterAdapter(this, null, R.string.dmusic_library_empty_filter_no_tracks_found, false);
    }

    /**
     * Finishes and shows the playlist detail once {@link SavePlaylistActivity} returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SavePlaylistActivity.REQUEST_CODE) {
            // Any result, including cancel, ends here with the detail view.
            finishAndShowPlaylistDetail();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

        // Only cirrus playlists are checked on start, and a failed check skips registering the
        // observer. Adds on other sources are still limited by the per-click check.
        if ("cirrus".equals(MediaProvider.getSource(mPlaylistUri)) && getPlaylistCount() >= 500) {
            startActivity(DialogActivity.getStartIntent(this,
                    R.string.dmusic_playlist_edit_max_size_title,
                    R.string.dmusic_playlist_edit_max_size_desc));
            finish();
        } else {
            // Descendant notifications are on, so changes to URIs under the playlist also refresh
            // the header.
            getContentResolver().registerContentObserver(
                    MediaProvider.UdoPlaylists.getContentUri(getSourceId(), mPlaylistId),
                    true, mPlaylistChangedObserver);
        }
    }

    @Override
    public void onDestroy() {
        mAddQueue.disconnect();
        LibraryFilters.remove(getFilterId());
        getContentResolver().unregisterContentObserver(mPlaylistChangedObserver);
        super.onDestroy();
    }

    @Override
    protected void onItemClick(ListView l, View v, int position, long id) {
        /* No Op */
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back takes the same path as Done, so queued inserts and the save prompt are not
            // skipped.
            savePlaylistAndFinish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // This runs after onCreate, so the restored flag replaces the value init read from the
            // intent.
            mMutated = savedInstanceState.getBoolean(EXTRA_REQUIRE_SAVE_ON_FINISH, false);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_REQUIRE_SAVE_ON_FINISH, mMutated);
        super.onSaveInstanceState(outState);
    }

    /**
     * Saves the changes made to the playlist and finishes this task.
     */
    protected void savePlaylistAndFinish() {
        // There are three branches: pending inserts wait for the poller, a mutated playlist opens
        // the save screen and finishes in onActivityResult, and anything else goes straight to the
        // detail view.
        if (mAddQueue.getPendingInserts() > 0) {
            showProgressDialog(R.string.dmusic_playlist_add_to_working_message);
            mHandler.post(mWaitForPendingInsertsRunnable);
        } else if (mMutated) {
            // This activity will be finished from onActivityResult
            startActivityForResult(
                    SavePlaylistActivity.getStartIntent(this, mPlaylistUri),
                    SavePlaylistActivity.REQUEST_CODE);
        } else {
            finishAndShowPlaylistDetail();
        }
    }
}
