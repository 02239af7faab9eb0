/*
 * Lets the user reorder and delete the tracks of a playlist in the list set up by
 * PlaylistDetailActivity, then decides on leaving whether a save step is needed. Drag-and-drop
 * moves go through PlaylistUtil.moveUdoPlaylistTrack and set mMutated, while deletions are tracked
 * by the adapter, and userMutatedPlaylist combines the two. The Done button and the Back key both
 * lead to savePlaylistAndFinish, which either finishes or starts SavePlaylistActivity for a
 * result; onActivityResult then finishes on that request code. For Cirrus sources both the content
 * URI and the playlist URI carry a scratch argument. mMutated survives recreation through the
 * instance-state bundle.
 */
package com.amazon.mp3.amp.activity.playlist;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.DialogActivity;
import com.amazon.mp3.amp.activity.TrackListAdapter;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusMediaSource;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.view.ActionBar;
import com.amazon.mp3.view.DragDropListView;

public class EditPlaylistActivity extends PlaylistDetailActivity {
    /**
     * Bundle key under which mMutated is saved and restored, so a recreated activity still knows a
     * move was made.
     */
    private static final String EXTRA_PLAYLIST_MUTATED = "com.amazon.mp3.amp.EXTRA_PLAYLIST_MUTATED";
    
    private EditPlaylistListAdapter mAdapter;
    private Uri mContentUri;
    /**
     * Set only by a successful drag-and-drop move; deletions are counted separately by the
     * adapter.
     */
    private boolean mMutated;
    /**
     * Built in init from the source id and the playlist id; used for moves, the track count, the
     * add screen and the save screen.
     */
    private Uri mPlaylistUri;
    
    private final OnClickListener mOnAddToClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // This screen closes first, and the add screen is passed the current changed flag so
            // the edit state carries over.
            finish();
            startActivity(AddToPlaylistActivity.getStartIntent(EditPlaylistActivity.this, 
                    mPlaylistUri, userMutatedPlaylist()));
        }
    };
    
    private final OnClickListener mOnDoneClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            savePlaylistAndFinish();
        }
    };
    
    
    private DragDropListView.DropListener mDropListener = new DragDropListView.DropListener(){
        @Override
        public void drop(int from, int to) {
            // The list gives row positions, which are turned into the udo values of those rows
            // before the move. For example, dragging row 0 to row 3 passes the udo of row 0 and
            // the udo of row 3.
            int fromUdo = getUdoAtPosition(from);
            int toUdo = getUdoAtPosition(to);
            // Only a move that reports success marks the playlist changed; the requery then
            // reloads the rows so positions match the new order.
            if(PlaylistUtil.moveUdoPlaylistTrack(EditPlaylistActivity.this, mPlaylistUri, fromUdo, toUdo)){
                mMutated = true;
                
                // Refresh the cursor after the change was saved.
                Cursor cursor = getCursor();
                if(cursor != null){
                    cursor.requery();
                }
            }
        }
    };

    
    /**
     * Helper method. Gets the number of rows in the playlist selected
     * 
     * @return The number of rows
     */
    private int getPlaylistCount(){
        // Counts rows of the playlist's "tracks" path, fetching only _id; a null cursor gives a
        // count of 0.
        ContentResolver cr = getContentResolver();
        Uri playlistTracks = mPlaylistUri.buildUpon()
                                         .appendEncodedPath("tracks")
                                         .build();
        Cursor c = cr.query(playlistTracks, new String[] {
            "_id"
        }, null, null, null);
        
        int count = 0;
        
        if(c != null){
            count = c.getCount();
        }
        
        DbUtil.closeCursor(c);
        return count;
    }
    
    /**
     * Stores the content URI and the source id derived from it; onNewIntent reads the same content
     * URI extra.
     */
    public static Intent getStartIntent(Context context, Uri contentUri) {
        Intent intent = new Intent();
        intent.setClass(context, EditPlaylistActivity.class);
        intent.putExtra("com.amazon.mp3.amp.EXTRA_CONTENT_URI", contentUri);
        intent.putExtra("com.amazon.mp3.amp.EXTRA_SOURCE_ID", MediaProvider.getSource(contentUri));
        
        return intent;
    }
    
    /**
     * Looks up the udo of the track at the specified location.
     * @param position the position in the list of the track for which the udo is being looked up
     * @return the udo at the specified position
     */
    private int getUdoAtPosition(int position){
        // Moves the shared list cursor as a side effect, and throws if the cursor has no "udo"
        // column.
        Cursor cursor = getCursor();
        int udoIndex = cursor.getColumnIndexOrThrow("udo");
        cursor.moveToPosition(position);
        return cursor.getInt(udoIndex);
    }
    
    private void init() {
        // The playlist id is parsed from the content URI, which for Cirrus already carries the
        // scratch argument.
        mPlaylistUri = MediaProvider.UdoPlaylists.getContentUri(getSourceId(),
                PlaylistUtil.getPlaylistId(getContentUri()));
        if(CirrusMediaSource.match(getContentUri())){
            mPlaylistUri = PlaylistUtil.withAppendedScratchArgument(mPlaylistUri);
        }

        mActionBar.setButton(ActionBar.BUTTON_DONE, mOnDoneClickListener);

        mHeaderButton.setText(R.string.dmusic_library_udo_playlists_add);
        mHeaderButton.setOnClickListener(mOnAddToClickListener);
        
        mPlaylistName.setText(getString(R.string.dmusic_library_udo_playlists_edit_header, getPlaylistName()));
        DragDropListView view = (DragDropListView)getListView();
        view.initDragDrop(R.dimen.listview_album_art_size, R.color.listview_item_active_normal_background, R.id.Gripper);
        // Item clicks and context menus are turned off, so rows can only be dragged or deleted
        // while editing.
        view.setOnItemClickListener(null);
        view.setOnCreateContextMenuListener(null);
        view.setDropListener(mDropListener);
    }
    
    /**
     * Returns whether or not the user made any changes to the playlist contents.
     */
    private boolean userMutatedPlaylist(){
        // Depends on mAdapter, which is assigned only in createTrackListAdapter.
        return mMutated || mAdapter.userMutatedPlaylist();
    }

    @Override
    protected TrackListAdapter createTrackListAdapter() {       
        mAdapter = new EditPlaylistListAdapter(this, getContentUri(), null);
        return mAdapter;
    }
    
    @Override
    public Uri getContentUri() {
        // Computed once and cached, so the scratch argument is appended a single time; onNewIntent
        // compares incoming URIs against this cached value.
        if(mContentUri == null){
            mContentUri = super.getContentUri();
            if(CirrusMediaSource.match(mContentUri)){
                mContentUri = PlaylistUtil.withAppendedScratchArgument(mContentUri);
            }
        }
        return mContentUri;
    }

    @Override
    protected String[] getProjection() {
        return EditPlaylistListAdapter.DEFAULT_PROJECTION;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the save screen, whatever its resultCode, ends this activity.
        if (requestCode == SavePlaylistActivity.REQUEST_CODE) {
            finish();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        init();

        // Check the maximum length of the playlist. If the playlist is too long, error out.
        if("cirrus".equals(MediaProvider.getSource(mPlaylistUri))
                && getPlaylistCount() > 500){
            startActivity(DialogActivity.getStartIntent(this,
                    R.string.dmusic_playlist_edit_max_size_title, R.string.dmusic_playlist_edit_max_size_desc));
            finish();
        }

    }        
   
    @Override
    protected void onCursorChanged(Cursor oldCursor, Cursor newCursor) {
        super.onCursorChanged(oldCursor, newCursor);
        
        // Guards against a cursor change that arrives before the name view exists.
        if(mPlaylistName != null){
            mPlaylistName.setText(getString(R.string.dmusic_library_udo_playlists_edit_header, getPlaylistName()));
        }
    }
    
    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // Back is consumed and returns true, so the default finish is skipped and the save path
        // runs instead.
        if (i == KeyEvent.KEYCODE_BACK) {
            savePlaylistAndFinish();
            return true;
        }

        return super.onKeyDown(i, keyEvent);
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        // If we encounter a new intent with a different content URI, close the current activity and 
        // open the new one
        Uri contentUri = (Uri) intent.getParcelableExtra("com.amazon.mp3.amp.EXTRA_CONTENT_URI");
        // Normalizes the incoming URI the same way getContentUri does, so the same Cirrus playlist
        // compares equal.
        if(contentUri != null && CirrusMediaSource.match(contentUri)){
            contentUri = PlaylistUtil.withAppendedScratchArgument(contentUri);
        }
        
        // A different or missing URI restarts with the new intent; the same URI only replaces the
        // current intent.
        if (!getContentUri().equals(contentUri)) {
            finish();
            startActivity(intent);
        } else {
            setIntent(intent);
            super.onNewIntent(intent);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Defaults to false when the key is absent.
        mMutated = savedInstanceState.getBoolean(EXTRA_PLAYLIST_MUTATED, false);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(EXTRA_PLAYLIST_MUTATED, mMutated);
        super.onSaveInstanceState(outState);
    }

    protected void savePlaylistAndFinish() {
        /* Assume that if the user didn't make any mutations, then the playlist is already saved. */
        if (userMutatedPlaylist()) {
            startActivityForResult(SavePlaylistActivity.getStartIntent(this, mPlaylistUri),
                    SavePlaylistActivity.REQUEST_CODE);
        } else {
            finish();
        }
    }
    
    @Override
    protected boolean showDownloadButton() {
        return false;
    }
    
    @Override
    protected void updateHeaderButtons(Cursor cursor) {
        super.updateHeaderButtons(cursor);
        
        // Keep the header button labelled as the add button
        if(mHeaderButton != null) {
            // Re-applies the add label after the parent's header update.
            mHeaderButton.setText(R.string.dmusic_library_udo_playlists_add);
        }
    }

}
