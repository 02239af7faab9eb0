/*
 * Turns a media URI from the "cirrus" source into a CirrusUriBundle that describes what to
 * download. parseCirrusUriDownloads picks a handler by URI type. For an album, artist or playlist,
 * the handler runs one query for the item's metadata and copies its first row into a Bundle of
 * strings. It then runs a second query for the item's tracks, which builds one Bundle per track
 * and folds each track's luid_hash into one combined hash. A single track URI gives one track
 * Bundle and a hash built from that one row.
 */
package com.amazon.mp3.library.download.cirrus;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.mp3.amp.provider.DefaultUriMatcher;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusMediaSource;
import com.amazon.mp3.library.download.item.DownloadItemType;
import com.amazon.mp3.util.IoUtil;
import com.amazon.mp3.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CirrusUriHelper
{
    private static final String TAG = "CirrusUriHelper";
    
    // Projections for the Cirrus ContentProvider
    private static final String[] sALBUM_PROJECTION = {
        "title",
        "track_count",
        "artist",
        "album_art_id",
    };
    
    private static final String[] sARTIST_PROJECTION = {
        "name",
        "album_count",
        "track_count",
    };
    
    private static final String[] sPLAYLIST_PROJECTION = {
        "name",
        "type",
    };
    
    /**
     * Left package-private, unlike the other projections, so other classes in this package can
     * read the track column names. processTrack copies every one of these columns as a string, so
     * a column the provider lacks makes getColumnIndexOrThrow throw.
     */
    static final String[] sTRACK_PROJECTION = {
        "luid",
        "title",
        "album_art_id",
        "album",
        "album_id",
        "album_artist",
        "album_artist_id",
        "artist",
        "artist_id",
        "track_num",
        "disc_num",
        "local_uri",
        "remote_uri",
        "date_created",
        "size",
        "bookmark",
        "is_podcast",
        "asin",
        "album_asin",
        "artist_asin",
        "album_art_small",
        "album_art_medium",
        "album_art_large",
        "date_updated",
        "extension",
        "order_id",
        "version",
        "exists_flag",
        "duration",
        "luid_hash",
    };
    
    // Sort orders for the Cirrus ContentProvider queries
    private static final String sALBUMS_SORT = "LOWER(title) ASC";    
    private static final String sTRACKS_SORT = "LOWER(title) ASC";
    private static final String sPLAYLISTS_SORT = "LOWER(name) ASC";
    /**
     * Used as the sort order of the artist metadata query, not of the artist's tracks; those are
     * sorted by sARTISTS_TRACKS_SORT.
     */
    private static final String sARTISTS_SORT = CirrusMediaSource.getAlbumNameSortOrder();
    private static final String sARTISTS_TRACKS_SORT = "LOWER(album) ASC";
    
    private static Cursor createCursor(Context context, Uri itemQuery, String[] projection,
            String sortOrder)
    {
        // Passes no selection and no selection arguments, so every filter comes from the URI
        // itself. The result may be null, and every caller checks for that before reading.
        return context.getApplicationContext()
                .getContentResolver()
                .query(itemQuery,
                        projection,
                        null,
                        null,
                        sortOrder);
    }
    
    public static CirrusUriBundle parseCirrusUriDownloads(Context context, Uri uri)
    {
        CirrusUriBundle cirrusUriBundle = null;
        String sourceId = MediaProvider.getSource(uri);
        // Returns null for any source other than "cirrus". A URI of an unknown type also falls
        // through every branch below and returns null.
        if (!"cirrus".equals(sourceId)) 
        {
            Log.debug(TAG, "Uri is not a Cirrus source.");
            return cirrusUriBundle;
        }

        // The checks run in order as an else-if chain, so a URI that matches more than one type is
        // handled by the first match: album, then artist, then playlist, then track.
        if (MediaProvider.Albums.isAlbum(uri)) 
        {
            cirrusUriBundle = processAlbumsUri(context, uri);
        } else if (MediaProvider.Artists.isArtist(uri)) 
        {
            cirrusUriBundle = processArtistsUri(context, uri);
        } else if (MediaProvider.Playlists.isPlaylist(uri)) 
        {
            cirrusUriBundle = processPlaylistsUri(context, uri);
        } else if (MediaProvider.Tracks.isTrack(uri)) 
        {            
            cirrusUriBundle = processTrackUri(context, uri);
        }
        
        return cirrusUriBundle;
    }
    
    private static void printInfo(Uri uri) 
    {
        // Set by any branch below. The checks are independent ifs, so one URI can log several type
        // lines. Only a URI that matches none logs "unknown type".
        boolean match = false;
        String sourceId = MediaProvider.getSource(uri);
        String type = DefaultUriMatcher.getType(uri);
        
        Log.debug(TAG, "QueryUriHelper - printInfo - uri: " + uri);
        Log.debug(TAG, "QueryUriHelper - printInfo - sourceId: " + sourceId);
        Log.debug(TAG, "QueryUriHelper - printInfo - type: " + type);
        
        if ("cirrus".equals(sourceId)) 
        {
            Log.debug(TAG, "QueryUriHelper - printInfo - this is a cirrus uri.");
        } else if ("local".equals(sourceId))
        {
            Log.debug(TAG, "QueryUriHelper - printInfo - this is a local uri.");
        }
        
        if (MediaProvider.Albums.isAlbum(uri)) 
        {
            match = true;
            long albumId = MediaProvider.Albums.getAlbumId(uri);
            Log.debug(TAG, "QueryUriHelper - printInfo - this is an album: " + albumId); 
        }
        
        if (MediaProvider.Albums.Tracks.isAlbumTracks(uri)) 
        {
            match = true;
            Log.debug(TAG, "QueryUriHelper - printInfo - this is an album tracklist.");        
        }
        
        if (MediaProvider.Artists.isArtist(uri)) 
        {
            match = true;
            Log.debug(TAG, "QueryUriHelper - printInfo - this is a artist.");        
        }
        
        if (MediaProvider.Artists.Tracks.isArtistTracks(uri)) 
        {
            match = true;
            Log.debug(TAG, "QueryUriHelper - printInfo - this is a artist tracklist.");        
        }
        
        if (MediaProvider.Playlists.isPlaylist(uri)) 
        {
            match = true;
            Log.debug(TAG, "QueryUriHelper - printInfo - this is a playlist.");
        }
        
        if (MediaProvider.SmartPlaylists.isSmartPlaylist(uri)) 
        {
            match = true;
            Log.debug(TAG, "QueryUriHelper - printInfo - this is a smart playlist.");
        }
        
        if (MediaProvider.UdoPlaylists.isUdoPlaylist(uri)) 
        {
            match = true;
            Log.debug(TAG, "QueryUriHelper - printInfo - this is a udo playlist.");
        }
        
        if (MediaProvider.Tracks.isTrack(uri)) 
        {
            match = true;
            Log.debug(TAG, "QueryUriHelper - printInfo - this is a track.");         
        }
        
        if (!match) 
        {
            Log.debug(TAG, "QueryUriHelper - printInfo - unknown type.");           
        }
        
    }
    
    private static CirrusUriBundle processAlbumsUri(Context context, Uri uri)
    {
        long albumId = MediaProvider.Albums.getAlbumId(uri);
        Uri uriQuery = MediaProvider.Albums.getContentUri("cirrus", albumId);
        Uri tracksQuery = MediaProvider.Albums.Tracks.getContentUri("cirrus", albumId);
        // Only the first metadata row is read. The cursor is closed before the track query runs,
        // so at most one cursor from this method is open at a time.
        Cursor c = createCursor(context, uriQuery, sALBUM_PROJECTION, sALBUMS_SORT);
        CirrusUriBundle cirrusUriBundle = null;
        
        if (c != null)
        {
            if (!c.moveToFirst())
                c.close();
            else
            {
                Bundle albumsBundle = new Bundle();
                
                for (String columnName : sALBUM_PROJECTION) 
                {
                    albumsBundle.putString(columnName, 
                            c.getString(c.getColumnIndexOrThrow(columnName)));
                }
                c.close();
                
                // No sort order is passed here, so tracks come back in the provider's default
                // order. The call also writes "tracks_luid_hash" into albumsBundle.
                List<Bundle> tracksBundle = processTracksUri(context, tracksQuery, albumsBundle);
                int hashValue = Integer.MIN_VALUE;
                if (albumsBundle.containsKey("tracks_luid_hash"))
                    hashValue = albumsBundle.getInt("tracks_luid_hash");
                    
                // The hash is read out and then removed, so the main bundle keeps only the
                // projection columns. The hash is passed to CirrusUriBundle as its own argument
                // instead. Integer.MIN_VALUE is used only if the key is missing.
                albumsBundle.remove("tracks_luid_hash");
                cirrusUriBundle = new CirrusUriBundle(uriQuery,
                        DownloadItemType.ALBUM, hashValue,
                        albumsBundle, DownloadItemType.TRACK, tracksBundle);
            }            
        }

        return cirrusUriBundle;
    }
    
    private static CirrusUriBundle processArtistsUri(Context context, Uri uri)
    {
        long artistId = MediaProvider.Artists.getArtistId(uri);
        Uri uriQuery = MediaProvider.Artists.getContentUri("cirrus", artistId);
        Uri tracksQuery = MediaProvider.Artists.Tracks.getContentUri("cirrus", artistId);
        Cursor c = createCursor(context, uriQuery, sARTIST_PROJECTION, sARTISTS_SORT);
        CirrusUriBundle cirrusUriBundle = null;
        
        if (c != null)
        {
            if (!c.moveToFirst())
                c.close();
            else
            {
                Bundle artistsBundle = new Bundle();
                
                for (String columnName : sARTIST_PROJECTION) 
                {
                    artistsBundle.putString(columnName, 
                            c.getString(c.getColumnIndexOrThrow(columnName)));
                }            
                c.close();
                
                // Unlike albums and playlists, an artist's tracks are sorted by album name.
                List<Bundle> tracksBundle = processTracksUri(context, tracksQuery, 
                        artistsBundle, sARTISTS_TRACKS_SORT);
                int hashValue = Integer.MIN_VALUE;
                if (artistsBundle.containsKey("tracks_luid_hash"))
                    hashValue = artistsBundle.getInt("tracks_luid_hash");
                    
                artistsBundle.remove("tracks_luid_hash");
                cirrusUriBundle = new CirrusUriBundle(uriQuery,
                        DownloadItemType.ARTIST, hashValue,
                        artistsBundle, DownloadItemType.TRACK, tracksBundle);
            }            
        }
        
        return cirrusUriBundle;
    }
    
    private static CirrusUriBundle processPlaylistsUri(Context context, Uri uri)
    {
        long playlistId = MediaProvider.Playlists.getPlaylistId(uri);
        Uri uriQuery = null;
        Uri tracksQuery = null;
        
        // Smart playlists and UDO playlists have separate content URIs. Any playlist that is not
        // smart is treated as a UDO playlist, for both the metadata query and the track query.
        if (MediaProvider.SmartPlaylists.isSmartPlaylist(uri))
        {
            uriQuery = MediaProvider.SmartPlaylists.getContentUri("cirrus", playlistId);
            tracksQuery = MediaProvider.SmartPlaylists.Tracks.getContentUri("cirrus", playlistId);
        }
        else
        {
            uriQuery = MediaProvider.UdoPlaylists.getContentUri("cirrus", playlistId);
            tracksQuery = MediaProvider.UdoPlaylists.Tracks.getContentUri("cirrus", playlistId);
        }
        
        Cursor c = createCursor(context, uriQuery, sPLAYLIST_PROJECTION, sPLAYLISTS_SORT);
        CirrusUriBundle cirrusUriBundle = null;
        
        if (c != null)
        {
            if (!c.moveToFirst())
                c.close();
            else
            {
                Bundle playlistsBundle = new Bundle();
                
                for (String columnName : sPLAYLIST_PROJECTION) 
                {
                    playlistsBundle.putString(columnName, 
                            c.getString(c.getColumnIndexOrThrow(columnName)));
                }
                c.close();
                
                List<Bundle> tracksBundle = processTracksUri(context, tracksQuery, playlistsBundle);
                int hashValue = Integer.MIN_VALUE;
                if (playlistsBundle.containsKey("tracks_luid_hash"))
                    hashValue = playlistsBundle.getInt("tracks_luid_hash");
                    
                playlistsBundle.remove("tracks_luid_hash");
                cirrusUriBundle = new CirrusUriBundle(uriQuery,
                        DownloadItemType.PLAYLIST, hashValue,
                        playlistsBundle, DownloadItemType.TRACK, tracksBundle);
            }            
        }
        
        return cirrusUriBundle;
    }
    
    private static Bundle processTrack(Cursor c)
    {
        Bundle trackBundle = new Bundle();
        
        for (String columnName : sTRACK_PROJECTION) 
        {
            trackBundle.putString(columnName, 
                    c.getString(c.getColumnIndexOrThrow(columnName)));
        }
        
        return trackBundle;
    }
    
    private static CirrusUriBundle processTrackUri(Context context, Uri uri)
    {
        Cursor c = createCursor(context, uri, sTRACK_PROJECTION, sTRACKS_SORT);
        // Starts from the same seed as processTracksUri. A single track is then folded exactly
        // once, the same way a grouped item folds each of its tracks.
        int lhv = 2147483629;
        Bundle mainBundle = null;
        CirrusUriBundle bundle = null;
                
        if (c != null)
        {
            if (c.moveToFirst()) 
            {
                // Reads luid_hash as an int from the first row only; any later rows are ignored.
                int trackLuidHash = c.getInt(c.getColumnIndex("luid_hash"));
                // Fold the track's LUID hash into the running hash value.
                int shifted = lhv << 1;
                if (shifted < 0)
                    shifted |= 1;
                lhv = shifted ^ trackLuidHash;
                mainBundle = processTrack(c);
            }
            c.close();
        }
        // A bundle is built even when the cursor is null or empty. In that case the main bundle is
        // null and the hash stays at the seed. CirrusUriDatabaseResolver.processUriItem rejects a
        // bundle whose main bundle is null.
        bundle = new CirrusUriBundle(uri,
                DownloadItemType.TRACK, lhv,
                mainBundle);
        
        return  bundle;
    }
    
    private static List<Bundle> processTracksUri(Context context, Uri uri, Bundle bundle)
    {
        return processTracksUri(context, uri, bundle, null);
    }
    
    /**
     * Processes a Cirrus Uri to determine which tracks to download. This method
     * will update a given bundle with the hash value of the IDs for the
     * items in the "tracks_luid_hash" key field. Tracks are collected until
     * their total size exceeds the total space of the external storage.
     * 
     * @param context
     *            The Context.
     * @param uri
     *            The given Cirrus uri.
     * @param bundle
     *            The bundle to store the tracks LUID hash in, may be null.
     * @param sortOrder
     *            The sort order of the tracks query.
     * @return The list of track bundles to download.
     */
    private static List<Bundle> processTracksUri(Context context, Uri uri,
            Bundle bundle, String sortOrder)
    {
        // An empty list is returned when the cursor is null or has no rows. The hash is still
        // written into the bundle in that case.
        List<Bundle> tracks = new ArrayList<Bundle>();
        Cursor c = createCursor(context, uri, sTRACK_PROJECTION, sortOrder);
        int lhv = 2147483629;
        long sizeCount = 0;
        // The limit is the total space of external storage, not the free space.
        long availableBytes = IoUtil.getTotalSpaceOfExternalStorage();

        if (c != null && c.getCount() > 0)
        {
            int trackLuidHash;
            int trackLuidHashColumnIndex = c
                    .getColumnIndex("luid_hash");
            int trackSizeColumnIndex = c
                    .getColumnIndex("size");

            // A new cursor starts before the first row, so moveToNext also visits row 0.
            while (c.moveToNext())
            {
                trackLuidHash = c.getInt(trackLuidHashColumnIndex);
                // Check for file size and managed space in external storage
                sizeCount += c.getInt(trackSizeColumnIndex);
                if(sizeCount > availableBytes)
                {
                    // The track that crosses the limit is neither hashed nor added, and the tracks
                    // after it are not examined.
                    break;
                }
                // Fold the track's LUID hash into the running hash value.
                int shifted = lhv << 1;
                if (shifted < 0)
                    shifted |= 1;
                // The combined hash depends on the order of the tracks, so the same tracks in a
                // different sort order give a different hash.
                lhv = shifted ^ trackLuidHash;
                tracks.add(processTrack(c));
            }
            c.close();
        }
        else if (c != null)
        {
            c.close();
        }
        
        // The hash goes into the caller's bundle rather than being returned; the process*Uri
        // methods read it back from there.
        if (bundle != null)
            bundle.putInt("tracks_luid_hash", lhv);
        
        return tracks;
    }
}
