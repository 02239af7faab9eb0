package com.amazon.mp3.amp.activity.playlist;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.activity.TrackListAdapter;
import com.amazon.mp3.amp.cache.albumart.SingleSourceAlbumArtCache;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusMediaSource;

/**
 * EditPlaylistActivity track list adapter. This TrackListAdapter subclass binds to cursors returned
 * by the query for a playlist's tracks.
 */
class EditPlaylistListAdapter extends TrackListAdapter {

    /**
     * Must include "udo_playlist_track_id" and "udo"; changeCursor looks both up with
     * getColumnIndexOrThrow.
     */
    static final String[] DEFAULT_PROJECTION = {"_id",
            "luid",
            "title",
            "local_uri",
            "track_num",
            "album_id",
            "album_art_id",
            "artist",
            "artist_id",
            "disc_num",
            "udo_playlist_track_id",
            "udo"};

    private Uri mContentUri;
    private boolean mMutated;
    private int mPlaylistTrackIdIndex;
    private int mUdoIndex;
    
    private OnClickListener mOnDeleteClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The delete targets this row's playlist track id and passes its udo as a query
            // parameter. Cirrus URIs get the same scratch argument the activity uses.
            ContentResolver contentResolver = mContext.getContentResolver();
            String sourceId = MediaProvider.getSource(mContentUri);
            // This tag is the RowViewHolder set on the delete icon in newView. Its ids are the
            // values from the row's last bind.
            RowViewHolder holder = (RowViewHolder) view.getTag();
            Uri deleteUri = MediaProvider.UdoPlaylistTracks.getContentUri(sourceId, 
                    getPlaylistId(), holder.mPlaylistTrackId).buildUpon()
                .appendQueryParameter("udo", String.valueOf(holder.mUdo))
                .build();
            
            if(CirrusMediaSource.match(deleteUri)){
                deleteUri = PlaylistUtil.withAppendedScratchArgument(deleteUri);
            }
            
            int deleted = contentResolver.delete(deleteUri, null, null);
            
            // The flag is set only when the provider reports at least one deleted row.
            if(deleted > 0){
                // Remember that the user made a deletion(s).
                mMutated = true;
            }
        }
    };
    
    /**
     * Initializes an EditPlaylistListAdapter
     * 
     * @param context The context to use
     * @param contentUri The content Uri
     * @param albumArtCache The album art cache
     */
    public EditPlaylistListAdapter(Context context, Uri contentUri, 
            SingleSourceAlbumArtCache albumArtCache) {
        super(context, contentUri, albumArtCache);
        mContentUri = contentUri;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        RowViewHolder holder = (RowViewHolder) view.getTag();
        
        //Assume there is an item at position and that the cursor is already at that position
        int position = cursor.getPosition();

        // mUdo is a long but is filled from getInt, so it only holds int-range values.
        holder.mUdo = cursor.getInt(mUdoIndex);
        
        // Set the track title for this list item
        StringBuilder result = new StringBuilder();
        // Numbering is 1-based: the row at position 0 shows "1. " followed by its title.
        result.append(String.valueOf(position + 1));
        result.append(". ");
        result.append(cursor.getString(mTitleIndex));
        holder.mTitle.setText(result.toString());

        // Set the artist name for this list item
        holder.mArtist.setText(cursor.getString(mArtistIndex));
        
        // Initialize delete icon
        holder.mDeleteIcon.setOnClickListener(mOnDeleteClickListener);
      
        // Rows are recycled, so the ids are refreshed on every bind; the delete handler reads them
        // when the icon is clicked.
        holder.mPlaylistTrackId = cursor.getLong(mPlaylistTrackIdIndex);
    }
    
    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // A null cursor keeps the previous column indices.
        if (cursor != null) {
            mPlaylistTrackIdIndex = cursor.getColumnIndexOrThrow("udo_playlist_track_id");
            mUdoIndex = cursor.getColumnIndexOrThrow("udo");
        }
    }

    @Override
    protected boolean enableAlphabetIndexer() {
        return false;
    }
    
    protected long getPlaylistId() {
        // The playlist id is the fifth path segment (index 4). A shorter path throws
        // IndexOutOfBoundsException, and a non-numeric segment throws NumberFormatException.
        return Long.valueOf(mContentUri.getPathSegments().get(4));
    }
    
    /**
     * Returns an empty array because we do not have a fast scroller.
     */
    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public boolean isShuffleAndPlayVisible() {
        return false;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        
        // Inflate a view for a single list item
        View view = View.inflate(context, R.layout.amp_library_edit_playlist_row, null);
        
        // Create a holder for the references to the UI elements in the view
        RowViewHolder holder = new RowViewHolder();
        
        // Initialize the ViewHolder references
        holder.mTitle = (TextView)view.findViewById(R.id.TrackTitle); 
        holder.mArtist = (TextView)view.findViewById(R.id.ArtistName);
        holder.mDeleteIcon = (ImageView)view.findViewById(R.id.DeleteIcon);
        // The holder is tagged on the delete icon as well as the row, so the click handler can
        // reach it from the icon alone.
        holder.mDeleteIcon.setTag(holder);
        
        // Attach the reference holder object to the view, return the new view
        view.setTag(holder);
        
        return view;
    }

    
    /**
     * Becomes true after the first successful delete and is never reset.
     */
    public boolean userMutatedPlaylist(){
        return mMutated;
    }

    /**
     * Holder for belonging to a single row in the list view. Contains references to the graphical
     * elements of the row, such as the track title, artist, etc.  Used to avoid unnecessary findViewById
     * calls.
     */
    private static class RowViewHolder{
        
        TextView mArtist;
        ImageView mDeleteIcon;
        TextView mTitle;
        long mPlaylistTrackId;
        long mUdo;
    }
}
