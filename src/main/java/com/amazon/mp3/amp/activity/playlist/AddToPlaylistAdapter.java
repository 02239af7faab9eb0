/*
 * Shows a library track list in which each row has an add button, and it greys out the tracks
 * added during this adapter's life. newView gives each row a solid background and puts an empty
 * holder on its add icon. bindView fills that holder with the row's track id and URI and picks the
 * text colors from the added-track set. The shared click listener then reads the holder, records
 * the id, refreshes the list on a first add and forwards the track URI to the caller's listener.
 * changeCursor must run before binding so that the id column index is known.
 */
package com.amazon.mp3.amp.activity.playlist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.activity.TrackListAdapter;
import com.amazon.mp3.amp.cache.albumart.SingleSourceAlbumArtCache;

import java.util.HashSet;

/**
 * Track list adapter whose rows carry a button for adding the track
 * to a playlist.
 */
public class AddToPlaylistAdapter extends TrackListAdapter {
    
    /**
     * Receives the content URI of the track whose add button was pressed.
     */
    public interface OnAddButtonClickListener {
        public void onClick(Uri track);
    }
    
    private ColorStateList mPrimaryColor;
    private ColorStateList mSecondaryColor;
    /**
     * Added rows reuse the secondary color for both lines, so an added track's title is drawn in
     * the artist-line color.
     */
    private ColorStateList mPrimaryAddedColor;
    private ColorStateList mSecondaryAddedColor;
    
    /**
     * Column index of "_id" in the current cursor, refreshed by changeCursor and read by bindView.
     */
    private int mIdIndex;
    /**
     * Ids of tracks added through this adapter; it only grows, so a row stays marked for as long
     * as the adapter lives.
     */
    private HashSet<Long> mAddedTracks = new HashSet<Long>();
    private OnAddButtonClickListener mOnAddButtonClickListener;
    private int mRowColor;
    
    public AddToPlaylistAdapter(Context context, Uri contentUri, SingleSourceAlbumArtCache albumArtCache,
                                OnAddButtonClickListener onAddButtonClickListener) {
        super(context, contentUri, albumArtCache);
        
        mPrimaryColor = context.getResources().getColorStateList(R.drawable.listview_item_primary_text);
        mSecondaryColor = context.getResources().getColorStateList(R.drawable.listview_item_secondary_text);
        mSecondaryAddedColor = mSecondaryColor;
        mPrimaryAddedColor = mSecondaryColor;
        
        mRowColor = context.getResources().getColor(R.color.listview_item_normal_background);
        mOnAddButtonClickListener = onAddButtonClickListener;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        
        // The row holder comes from the superclass view setup; its track id and URI are copied
        // onto the add button below.
        final RowViewHolder holder = (RowViewHolder) view.getTag();
        
        // Change colors if this track has been added already.
        long id = cursor.getLong(mIdIndex);
        // The colors are set on every bind, not just for added rows, because recycled row views
        // keep whatever color they had before.
        if (mAddedTracks.contains(id)) {
            holder.mTitle.setTextColor(mPrimaryAddedColor.getDefaultColor());
            holder.mArtist.setTextColor(mSecondaryAddedColor.getDefaultColor());
        } else {
            holder.mTitle.setTextColor(mPrimaryColor.getDefaultColor());
            holder.mArtist.setTextColor(mSecondaryColor.getDefaultColor());
        }
        
        // Update the tag with the current row info.
        View addToPlaylistView = view.findViewById(R.id.AddIcon);
        // The tag is the AddButtonHolder set in newView, so every row built by this adapter has
        // one.
        AddButtonHolder addButtonHolder = (AddButtonHolder) addToPlaylistView.getTag();
        addButtonHolder.mTrackId = holder.mTrackId;
        addButtonHolder.mTrackUri = holder.mTrackUri;
    }
    
    @Override
    public void changeCursor(Cursor cursor) {
        if (cursor != null) {
            // Throws if the new cursor has no "_id" column; a null cursor keeps the old index.
            mIdIndex = cursor.getColumnIndexOrThrow("_id");
        }
        
        super.changeCursor(cursor);
    }

    @Override
    public boolean isShuffleAndPlayVisible() {
        return false;
    }

    @Override
    protected int getDefaultRowLayoutId() {
        return R.layout.amp_library_add_to_playlist_track_row;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        
        // Give the row a solid background color.
        view.setBackgroundColor(mRowColor);
        
        // Set the click listener and add a tag to the row for storing the track data.
        View addToPlaylistView = view.findViewById(R.id.AddIcon);
        // One listener serves every row; it tells rows apart only through the button's tag.
        addToPlaylistView.setOnClickListener(mInternalAddClickListener);
        addToPlaylistView.setTag(new AddButtonHolder());
        
        // Return the new view.
        return view;
    }

    private View.OnClickListener mInternalAddClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AddButtonHolder button = (AddButtonHolder) view.getTag();
            
            // HashSet.add returns false for an id already present, so the list redraws only on the
            // first add, while the outside callback below still fires on every click, repeats
            // included.
            if (mAddedTracks.add(button.mTrackId)) {
                notifyDataSetChanged();
            }
            mOnAddButtonClickListener.onClick(button.mTrackUri);
        }
    };
    
    private static class AddButtonHolder {
        long mTrackId;
        Uri mTrackUri;
    }
}
