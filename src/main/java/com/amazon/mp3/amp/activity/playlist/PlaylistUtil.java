/*
 * Static helpers that build content-provider URIs for playlists and read or change playlists
 * through a ContentResolver. A playlist URI is read by path position: segment 1 is the source,
 * segment 3 the playlist type and segment 4 the numeric id. The code accepts the sources "local"
 * and "cirrus". For cirrus, track inserts go to a URI with the scratch query parameter and track
 * moves go to CirrusPlaylistScratch; for local, they go through the provider and LocalMediaSource.
 * The class holds no state.
 */
package com.amazon.mp3.amp.activity.playlist;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusPlaylistScratch;
import com.amazon.mp3.amp.provider.source.local.LocalMediaSource;
import com.amazon.mp3.util.DbUtil;

import java.util.ArrayList;
import java.util.List;

public class PlaylistUtil {
    
    /**
     * A batch is flushed only once it holds more than this many rows, so one bulkInsert call can
     * carry up to 101 rows.
     */
    private static final int BULK_INSERT_MAX = 100;
    
    /**
     * Applied only when insertUdoPlaylistTracks is called with capCirrus true; otherwise cirrus
     * playlists use NO_CAP.
     */
    public static final int MAX_CIRRUS_PLAYLIST_SIZE = 500;
    
    /**
     * Bounds the suffix search in createUdoPlaylist: the plain name and the suffixes (1) through
     * (10000) are checked, and then the loop stops.
     */
    private final static int MAX_UNIQUE_NAME = 10000;
    /**
     * Integer.MAX_VALUE, so the cap check in insertUdoPlaylistTracks never triggers in practice.
     */
    private final static int NO_CAP = Integer.MAX_VALUE;
    
    /**
     * Creates a UDO playlist
     * @param source
     * @param createName
     * @param addSuffix
     * @return URI for the data in the table for the playlist
     */
    public static Uri createUdoPlaylist(final Context context, final String source, final String createName, final boolean addSuffix) {
    	// Any other source id is rejected, and a null source throws NullPointerException from
    	// equals.
    	if (!(source.equals("local") || source.equals("cirrus"))) {
    		throw new IllegalArgumentException("PlaylistUtil - createUdoPlaylist - sourceId unknown.");
    	}
    	
    	final ContentResolver resolver = context.getContentResolver();
    	
    	// ensure that the playlist name is unique since playlists must be uniquely named
    	String name = createName;
    	// With addSuffix false, the name is inserted without a uniqueness check.
    	if (addSuffix) {
	    	int i = 0;
	    	do {
	    		if (PlaylistUtil.isUniqueUdoPlaylistName(context, source, name)) {
	    			break;
	    		}
	    		++i;
	    		// For example, if "Mix" and "Mix (1)" exist, the next pass tries "Mix (2)", which
	    		// is inserted if free.
	    		name = createName + " (" + i + ")";
	    	} while(i <= MAX_UNIQUE_NAME);
    	}
    	
    	final ContentValues values = new ContentValues();
    	values.put("name", name);
    	return resolver.insert(MediaProvider.UdoPlaylists.getContentUri(source), values);
    }
    

	/**
	 * get the playlist id from the playlist Uri
	 * @param playlistUri
	 * @return playlist id
	 */
	public static long getPlaylistId(final Uri playlistUri) {
		List<String> segments = playlistUri.getPathSegments();
		
		// Fewer than five segments means there is no id segment; a non-numeric fifth segment makes
		// Long.valueOf throw NumberFormatException.
		if (segments.size() < 5) {
			throw new IllegalArgumentException("Invalid playlist uri specified");
		}
		
		return Long.valueOf(segments.get(4));		
	}
	
	/**
	 * Get the playlist name
	 * @param context
	 * @param playlistUri
	 * @return The playlist name if it exists, null otherwise
	 */
	public static String getPlaylistName(final Context context, final Uri playlistUri) {
		String playlistName = null;
    	Cursor cursor = null;
    	try {
			// create the cursor to get the name for the playlist
			final List<String> segments = playlistUri.getPathSegments();
			final String source = segments.get(1);
			final String type = segments.get(3);
			final String playlistId = segments.get(4);
			// Rebuilds a single-playlist URI from the source's Playlists base plus type and id.
			// Unlike getPlaylistId, there is no size check, so a short URI throws
			// IndexOutOfBoundsException.
			final Uri uri = MediaProvider.Playlists.getContentUri(source).buildUpon().appendEncodedPath(type).appendEncodedPath(playlistId).build();
			cursor = context.getContentResolver().query(uri, new String[] {"name"}, null, null, null);
			// moveToFirst is false for an empty result, so a missing playlist returns null.
			if ((cursor != null) && cursor.moveToFirst()) {
				playlistName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			}
    	} finally {
    		DbUtil.closeCursor(cursor);
    	}
    	
    	return playlistName;
	}

    /**
     * Passes capCirrus false, so cirrus inserts through this overload are not capped.
     */
    public static int insertUdoPlaylistTracks(final Context context, final String source, final long playlistId, final Uri tracks, final String sortOrder) {
    	return insertUdoPlaylistTracks(context, source, playlistId, tracks, sortOrder, false);
    }
    
    /**
     * Adds all of the tracks from tracks Uri to a playlist
     */
    public static int insertUdoPlaylistTracks(final Context context, final String source, final long playlistId, final Uri tracks, final String sortOrder, final boolean capCirrus) {
        final ContentResolver resolver = context.getApplicationContext().getContentResolver();
        final Uri uri = MediaProvider.UdoPlaylists.getContentUri(source, playlistId);
        final int cap;
        Uri insertUri = uri;

        // if we are dealing with cirrus
        if ("cirrus".equals(source)) {
        	// make the insert a scratch insert
        	insertUri = withAppendedScratchArgument(insertUri);
        	cap = capCirrus ? MAX_CIRRUS_PLAYLIST_SIZE : NO_CAP;
        } else {
        	cap = NO_CAP; // no cap on local playlist size
        }

        int nTracks = 0;
        ArrayList<ContentValues> bulk = null;

        Cursor cursor = null;
        try {
            // Only the luid column is read; sortOrder fixes the order in which tracks receive udo
            // values.
            cursor = resolver.query(tracks, new String[] {"luid"}, null, null, sortOrder);

            // A null or empty track query inserts nothing and returns 0.
            if (cursor != null && cursor.getCount() > 0) {
            	
            	int count = cursor.getCount();
            	int udoIdx, nPlaylistTracks;
            	
            	// If this is local, then read from the Playlist_Tracks table to
            	// determine the appropriate udo and count of playlist tracks.
            	if (source.equals("local")) {
            		// For local playlists, the existing track count also serves as the next udo
            		// value, so new tracks follow the current ones.
            		udoIdx = LocalMediaSource.countUdoPlaylistTracks(resolver, playlistId);
            		nPlaylistTracks = udoIdx;
            	} else {
            		// For all other sources, we read that info from the playlists
            		// scratch database.
            		udoIdx = CirrusPlaylistScratch.getNextUdo(context, playlistId);
            		nPlaylistTracks = CirrusPlaylistScratch.getPlaylistCount(context, playlistId);
            	}
            	
            	// we are at the cap for this playlist
            	if (nPlaylistTracks >= cap) {
            		return 0;
            	}
            	
            	bulk = new ArrayList<ContentValues>();
                final int luidIdx = cursor.getColumnIndexOrThrow("luid");
                // A single track is sent with insert, counted only when the returned URI is
                // non-null. Larger sets are batched through bulkInsert.
                final boolean singleInsertMode = count == 1;
                Uri inserted;
                ContentValues values;
                
                while (cursor.moveToNext()) {
                	values = new ContentValues();
                	values.put("track_luid", cursor.getString(luidIdx));
                	// udo increases by one per track; if the next udo is 7 and three tracks are
                	// added, they get 7, 8 and 9.
                	values.put("udo", udoIdx++);
                	
                	++nPlaylistTracks;
                	
                	if (singleInsertMode) {
                		inserted = resolver.insert(insertUri, values);
                		if (inserted != null) {
                			++nTracks;
                		}
                	} else {
                		bulk.add(values);
	                	// The batch is flushed when it exceeds the batch limit, at the last row,
	                	// or when the cap is reached. Example: cap 500 with 495 existing tracks
	                	// and 10 to add, so the fifth row brings the count to 500, those 5 rows
	                	// are flushed, and the loop breaks below.
	                	if (bulk.size() > BULK_INSERT_MAX || cursor.isLast() || cursor.isAfterLast() || nPlaylistTracks >= cap) {
		                	nTracks += resolver.bulkInsert(insertUri, bulk.toArray(new ContentValues[bulk.size()]));
		                	bulk.clear();
	                	}
                	}
                	
                	// Stops reading rows once the cap is hit, in both single and bulk mode.
                	if (nPlaylistTracks >= cap) {
                		break;
                	}
                }
            }
        } finally {
            DbUtil.closeCursor(cursor);
        }

        // Counts the rows the provider reports as inserted, which can be fewer than the rows sent.
        return nTracks;
    }

    public static boolean isUniqueUdoPlaylistName(final Context context, final String sourceId, final String name) {
    	final ContentResolver resolver = context.getContentResolver();
    	final Uri uri = MediaProvider.UdoPlaylists.getContentUri(sourceId);
    	final String selection = "name=?";
    	final String[] selectionArgs = new String[] { name };
    	final String[] result = new String[] { "name" };
    	
    	final Cursor data =  resolver.query(uri, result, selection, selectionArgs, null);
    	
    	if (data != null) {
    		try {
    			// True only when no playlist of this source has exactly this name; a null cursor
    			// yields false, so createUdoPlaylist keeps trying suffixes.
    			return data.getCount() <= 0;
    		} finally {
    			data.close();
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Delegates by source; how from and to are read is up to LocalMediaSource or
     * CirrusPlaylistScratch.
     */
    public static boolean moveUdoPlaylistTrack(final Context context, final Uri playlistUri, final int from, final int to) {
		final String source = MediaProvider.getSource(playlistUri);
		final long playlistId = getPlaylistId(playlistUri);
		
    	if ("local".equals(source)) {
			return LocalMediaSource.moveUdoPlaylistTrack(context.getContentResolver(), playlistId, from, to);
        } else if ("cirrus".equals(source)) {
			return CirrusPlaylistScratch.moveItem(context, playlistId, from, to);
        } else {
			throw new UnsupportedOperationException("Unknown source: " + source);
		}
    }

    /**
     * insertUdoPlaylistTracks uses this to send cirrus inserts to the scratch side of the
     * provider.
     */
    public static Uri withAppendedScratchArgument(final Uri uri) {
        return uri.buildUpon().appendQueryParameter("scratch", "true").build();
    }
    
}
