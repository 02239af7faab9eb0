package com.amazon.mp3.amp.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.amazon.mp3.util.Log;

import java.util.List;

/**
 * Route API calls to the target provider source.
 **/
public class MediaProvider extends ContentProvider {

    private static final String TAG = "MediaProvider";

    /**
     * Library URIs have the path library/<vol>/<kind>/<id>/<sub>, so segment 0 is "library", 1 the
     * volume, 2 the kind, 3 an id and 4 a sub-resource. Every is* and get*Id method below reads
     * these indexes.
     */
    public static final String AUTHORITY = "com.amazon.mp3.Media";

    public static final String FILTER = "filter";
    public static final String LIBRARY = "library";
    public static final String TRACKS = "tracks";
    public static final String ALBUMS = "albums";
    public static final String ARTISTS = "artists";
    public static final String PLAYLISTS = "playlists";
    public static final String SMART_PLAYLIST = "smart";
    public static final String DEFAULT_VOLUME = "external";
    public static final String NOW_PLAYING = "nowplaying";
    public static final String UDO_PLAYLIST = "udo";

    /**
     * Assigned only in onCreate. Every routing method dereferences it, so no query, insert, update
     * or delete works before onCreate has run.
     */
    private ProviderSourceFactory mProviderSources = null;

    /**
     * Albums
     */
    public static abstract class Albums implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.amazonmp3.album";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.amazonmp3.album";

        public static final String TITLE = "title";

        public static final String ARTIST = "artist";

        public static final String TRACK_COUNT = "track_count";

        public static final String ALBUM_ART_ID = "album_art_id";

        /**
         * Get the album content {@link Uri} for all albums
         * @param vol {@link String} volume
         * @return content {@link Uri} for all albums
         */
        public static Uri getContentUri(String vol){
            return Uri.parse("content://" + AUTHORITY + "/" + LIBRARY + "/" + vol + "/" + ALBUMS);
        }

        /**
         * Get the album content {@link Uri} for a given album
         * @param vol {@link String} volume
         * @param album_id album id
         * @return content {@link Uri} for a given album
         */
        public static Uri getContentUri(String vol, long album_id){
            return Uri.parse("content://" + AUTHORITY + "/" + LIBRARY + "/" + vol + "/" + ALBUMS + "/" + album_id);
        }

        /**
         * Returns Long.MIN_VALUE when the URI is not an album URI, has no id segment, or the id is
         * not numeric. Example: library/external/albums/42/tracks gives 42,
         * library/external/albums gives Long.MIN_VALUE.
         */
        public static long getAlbumId(Uri uri) {
        	long id = Long.MIN_VALUE;
            
        	if (!isAlbum(uri)) {
        		return id;
        	}
        	
        	List<String> paths = uri.getPathSegments();
            // The id is segment 3, so at least four segments are needed.
            if (paths != null && paths.size() >= 4) {
        		try {
        			id = Long.parseLong(paths.get(3));
            	} catch (NumberFormatException e) {
            		Log.debug(TAG, "NumberFormatException when parsing albumId");
            	}
            }

            return id;
        }

        /**
         * Only segment 2 is compared. Filter URIs carry "filter" there, so an albums filter URI is
         * not an album URI.
         */
        public static boolean isAlbum(Uri uri) {
            final String AMP_ALBUMS = "albums";
            List<String> paths = uri.getPathSegments();

            if (paths == null || paths.size() < 3) {
                return false;
            }

            String secondPathSeg = paths.get(2);
            return secondPathSeg.equals(AMP_ALBUMS);
        }


        /**
         * Encoding keeps a name containing '/' or spaces inside one path segment.
         */
        public static Uri getFilterContentUri(String volume, String artist) {
            return buildFilterContentUri(volume, "albums", Uri.encode(artist));
        }

        /**
         * Album Artwork
         */
        public static abstract class Artwork {
            /**
             * Get the album artwork content {@link Uri} for a given album
             * @param vol {@link String} volume
             * @param album_id album id
             * @return content {@link Uri} for a given album
             */
            public static Uri getContentUri(String vol, long album_id){
                return Uri.parse("content://" + AUTHORITY + "/" + LIBRARY + "/" + vol + "/" + ALBUMS + "/" + album_id + "/artwork");
            }


            /** Check if the uri is for album artwork
             * @param uri {@link Uri} in question
             * @return true if the uri is for album artwork
             */
            public static boolean isAlbumArtwork(Uri uri) {
                final String AMP_ARTWORK = "artwork";
                List<String> paths = uri.getPathSegments();

                // Artwork is segment 4, so at least five segments are needed:
                // library/<vol>/albums/<id>/artwork.
                if (paths == null || paths.size() < 5) {
                    return false;
                }

                String fithPathSeg = paths.get(4);
                // Segment 3 is not parsed here, so a non-numeric id still passes.
                return Albums.isAlbum(uri) && fithPathSeg.equals(AMP_ARTWORK);
            }

        }

        /**
         * Album Tracks
         */
        public static abstract class Tracks {
            /**
             * Get the album track content {@link Uri} for a given album
             * @param vol {@link String} volume
             * @param album_id album id
             * @return content {@link Uri} for a given album tracks
             */
            public static Uri getContentUri(String vol, long album_id){
                return Uri.parse("content://" + AUTHORITY + "/" + LIBRARY + "/" + vol + "/" + ALBUMS + "/" + album_id + "/" + TRACKS);
            }

            /**
             * Check if the {@link Uri} is for album tracks
             * @param uri {@link Uri} in question
             * @return true if the {@link Uri} is for tracks in an album
             */
            public static boolean isAlbumTracks(Uri uri) {
                List<String> paths = uri.getPathSegments();

                // Needs library/<vol>/albums/<id>/tracks, which is five segments with "tracks" at
                // index 4.
                if (paths == null || paths.size() < 5) {
                    return false;
                }

                String fithPathSeg = paths.get(4);
                return Albums.isAlbum(uri) && fithPathSeg.equals(TRACKS);
            }
        }
    }

    /**
     * Artists
     */
    public static abstract class Artists implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.amazonmp3.artist";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.amazonmp3.artist";

        public static final String NAME = "name";

        public static final String ALBUM_COUNT = "album_count";

        public static final String TRACK_COUNT = "track_count";

        /**
         * Get the artist content {@link Uri} for all the artists
         * @param vol {@link String} volume
         * @return content {@link Uri} for artists
         */
        public static Uri getContentUri(String vol){
            return Uri.parse("content://" + AUTHORITY + "/" + LIBRARY + "/" + vol + "/" + ARTISTS);
        }

        /**
         * Get the artist content {@link Uri} for a given artist
         * @param vol {@link String} volume
         * @param id artist id
         * @return content {@link Uri} for artist
         */
        public static Uri getContentUri(String vol, long id){
            return Uri.parse("content://" + AUTHORITY + "/" + LIBRARY + "/" + vol + "/" + ARTISTS + "/" + id);
        }

        /**
         * Returns Long.MIN_VALUE when the URI is not an artist URI, has fewer than four segments,
         * or segment 3 is not numeric.
         */
        public static long getArtistId(Uri uri) {
        	long id = Long.MIN_VALUE;
            
        	if (!isArtist(uri)) {
        		return id;
        	}
        	
        	List<String> paths = uri.getPathSegments();
            // An artist-albums URI carries the encoded artist name in segment 3. It fails to parse
            // and yields Long.MIN_VALUE.
            if (paths != null && paths.size() >= 4) {
        		try {
        			id = Long.parseLong(paths.get(3));
            	} catch (NumberFormatException e) {
            		Log.debug(TAG, "NumberFormatException when parsing artistId");
            	}
            }

            return id;
        }

        /**
         * Only segment 2 is compared, so item, albums and tracks URIs of artists all match.
         */
        public static boolean isArtist(Uri uri) {
            final String AMP_ARTISTS = "artists";
            List<String> paths = uri.getPathSegments();

            if (paths == null || paths.size() < 3) {
                return false;
            }

            String secondPathSeg = paths.get(2);
            return secondPathSeg.equals(AMP_ARTISTS);
        }
        
        public static Uri getFilterContentUri(String volume, String artist) {
            return buildFilterContentUri(volume, "artists", Uri.encode(artist));
        }

        /**
         * Artist Albums
         */
        public static abstract class Albums{
            /**
             * Get the artist album content {@link Uri} for a given artist
             * @param vol {@link String} volume
             * @param artist artist name
             * @return content {@link Uri} for an artist album
             */
            public static Uri getContentUri(String vol, String artist){
                // Unlike the other artist URIs, segment 3 here is the encoded artist name rather
                // than a numeric id.
                return Uri.parse("content://" + AUTHORITY + "/" + LIBRARY + "/" + vol + "/" + ARTISTS + "/" + Uri.encode(artist) + "/" + ALBUMS);
            }

            /**
             * Check if the {@link Uri} is for albums on an artist
             * @param uri {@link Uri} in question
             * @return true if the {@link Uri} is for albums in an artist
             */
            public static boolean isArtistAlbum(Uri uri) {
                List<String> paths = uri.getPathSegments();

                // Needs library/<vol>/artists/<name or id>/albums, which is five segments with
                // "albums" at index 4.
                if (paths == null || paths.size() < 5) {
                    return false;
                }

                String fithPathSeg = paths.get(4);

                return Artists.isArtist(uri) && fithPathSeg.equals(ALBUMS);
            }
        }

        /**
         * Artist Tracks
         */
        public static abstract class Tracks{
            /**
             * Get the artist track content {@link Uri} for a given artist
             * @param vol {@link String} volume
             * @param id artist id
             * @return content {@link Uri} for an artist track
             */
            public static Uri getContentUri(String vol, long id){
                return Uri.parse("content://" + AUTHORITY + "/" + LIBRARY + "/" + vol + "/" + ARTISTS + "/" + id + "/" + TRACKS );
            }

            /**
             * Check if the {@link Uri} is for tracks on an artist
             * @param uri {@link Uri} in question
             * @return true if the {@link Uri} is for tracks in an artist
             */
            public static boolean isArtistTracks(Uri uri) {
                List<String> paths = uri.getPathSegments();

                // Needs library/<vol>/artists/<id>/tracks, which is five segments with "tracks" at
                // index 4.
                if (paths == null || paths.size() < 5) {
                    return false;
                }

                String fithPathSeg = paths.get(4);

                return Artists.isArtist(uri) && fithPathSeg.equals(TRACKS);
            }
        }
    }

    /**
     * Tracks
     */
    public static abstract class Tracks implements BaseColumns {

    	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.amazonmp3.track";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.amazonmp3.track";

        public static final String LUID = "luid";
        public static final String TITLE = "title";
        public static final String ARTIST_ID = "artist_id";
        public static final String ARTIST = "artist";
        public static final String ALBUM_ID = "album_id";
        public static final String ALBUM = "album";
        public static final String ALBUM_ARTIST_ID = "album_artist_id";
        public static final String ALBUM_ARTIST = "album_artist";
        public static final String TRACK_NUM = "track_num";
        public static final String DISC_NUM = "disc_num";
        public static final String SIZE = "size";
        public static final String DATE_CREATED = "date_created";
        public static final String LAST_PLAYED = "last_played";
        public static final String ALBUM_ART_ID = "album_art_id";
        public static final String LOCAL_URI = "local_uri";
        public static final String REMOTE_URI = "remote_uri";
        public static final String LAST_URI_RESOLVE_TIME = "last_uri_resolve_time";
        public static final String BOOKMARK = "bookmark";
        public static final String IS_PODCAST = "is_podcast";

        /**
         * Get the track content {@link Uri} for all the tracks
         * @param vol {@link String} volume
         * @return content {@link Uri} for tracks
         */
        public static Uri getContentUri(String vol){
            return Uri.parse("content://" + AUTHORITY + "/" + LIBRARY + "/" + vol + "/" +  TRACKS);
        }

        /**
         * Get the track content {@link Uri} for a given track
         * @param vol {@link String} volume
         * @param id track id
         * @return content {@link Uri} for a track
         */
        public static Uri getContentUri(String vol, long id){
            return Uri.parse("content://" + AUTHORITY + "/" + LIBRARY + "/" + vol + "/" + TRACKS + "/" + id);
        }

        /**
         * Get the track content {@link Uri} for a given track luid
         * @param vol {@link String} volume
         * @return content {@link Uri} for a track
         */
        public static Uri getContentUri(String vol, String luid) {
            // The encoded luid takes segment 3, the same place the numeric id takes in the
            // two-argument overload. Both shapes are library/<vol>/tracks/<x>.
            String encodedLuid = Uri.encode(luid);
            return Uri.parse("content://" + AUTHORITY + "/" + LIBRARY + "/" + vol + "/" +
                    TRACKS + "/" + encodedLuid);
        }
        
        /**
         * Determines if a {@link Uri} represents tracks
         */
        public static boolean isTrack(Uri uri) {
            // Only segment 2 is compared, so this matches track lists, single tracks and luid URIs
            // alike.
            final String AMP_TRACKS = "tracks";
            List<String> paths = uri.getPathSegments();

            if (paths == null || paths.size() < 3) {
                return false;
            }

            String secondPathSeg = paths.get(2);
            return secondPathSeg.equals(AMP_TRACKS);
        }
        
        /**
         * Get a {@link Uri} for tracks that have been filtered
         * @param volume {@link String} volume
         * @param filter the value used to filter on
         * @return content {@link Uri} 
         */
        public static Uri getFilterContentUri(String volume, String filter) {
            return buildFilterContentUri(volume, TRACKS, Uri.encode(filter));
        }

    }

    /**
     * AMP's Playlists
     */
    public static abstract class Playlists implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.amazonmp3.playlists";
        public static final String NAME = "name";

        public static final String TYPE = "type";

        public static Uri getContentUri(String vol) {
            return Uri.parse("content://" + AUTHORITY + "/" + LIBRARY + "/" + vol + "/" +  PLAYLISTS);
        }
        
        public static Uri getFilterContentUri(String volume, String filter) {
            return buildFilterContentUri(volume, PLAYLISTS, Uri.encode(filter));
        }
        
        /**
         * Playlist URIs put the playlist kind in segment 3 and the id in segment 4. Example:
         * library/external/playlists/smart/7 gives 7. Any other shape gives Long.MIN_VALUE.
         */
        public static long getPlaylistId(Uri uri) {
            long id = Long.MIN_VALUE;
            
            if (!isPlaylist(uri)) {
                return id;
            }
            
            List<String> paths = uri.getPathSegments();
            // Five segments are needed because the id is at index 4. library/<vol>/playlists/<id>
            // therefore yields Long.MIN_VALUE.
            if (paths != null && paths.size() >= 5) {
                try {
                    id = Long.parseLong(paths.get(4));
                } catch (NumberFormatException e) {
                    Log.debug(TAG, "NumberFormatException when parsing playlistId");
                }
            }

            return id;
        }

        public static boolean isPlaylist(Uri uri) {
            // This local constant has the same value as the outer PLAYLISTS.
            final String PLAYLISTS = "playlists";
            List<String> paths = uri.getPathSegments();

            if (paths == null || paths.size() < 3) {
                return false;
            }

            String secondPathSeg = paths.get(2);
            return secondPathSeg.equals(PLAYLISTS);
        }
    }
    
    /**
     * AMP's SmartPlaylists
     */
    public static abstract class SmartPlaylists extends Playlists {
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.amazonmp3.smartplaylist";
        
        public static Uri getContentUri(String vol, long playlistId) {
            return Uri.parse("content://" + AUTHORITY + "/" + LIBRARY + "/" + vol +
                    "/" +  PLAYLISTS + "/" + SMART_PLAYLIST + "/" + String.valueOf(playlistId));
        }

        /**
         * Check if the {@link Uri} is for a smart playlist
         * @param uri {@link Uri} in question
         * @return true if the {@link Uri} is for a smart playlist
         */
        public static boolean isSmartPlaylist(Uri uri) {
            // Needs library/<vol>/playlists/smart, with "smart" at index 3, so at least four
            // segments.
            final String SMART = "smart";
            List<String> paths = uri.getPathSegments();

            if (paths == null || paths.size() < 4) {
                return false;
            }

            String fouthPathSeg = paths.get(3);
            return isPlaylist(uri) && fouthPathSeg.equals(SMART);
        }

        /**
         * Contains {@link Uri}s for accessing tracks in a smart playlist
         */
        public static abstract class Tracks {
            /**
             * Returns a {@link Uri} referencing a smart playlists tracks
             */
            public static Uri getContentUri(String vol, long playlistId) {
                // Appends one segment: library/<vol>/playlists/smart/<id>/tracks.
                return SmartPlaylists.getContentUri(vol, playlistId).buildUpon().appendEncodedPath("tracks").build();
            }
        }
    }
    
    /**
     * UDO playlists
     */
    public static abstract class UdoPlaylists extends Playlists {
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.amazonmp3.udoplaylist";
        
        public static final Uri getContentUri(String vol) {
            // Builds library/<vol>/playlists/udo, without an id.
            return Playlists.getContentUri(vol).buildUpon().appendEncodedPath(UDO_PLAYLIST).build();
        }
        
        public static Uri getContentUri(String vol, long playlistId) {
            return Uri.parse("content://" + AUTHORITY + "/" + LIBRARY + "/" + vol +
                    "/" +  PLAYLISTS + "/" + UDO_PLAYLIST + "/" + String.valueOf(playlistId));
        }

        /**
         * Check if the {@link Uri} is for a udo playlist
         * @param uri {@link Uri} in question
         * @return true if the {@link Uri} is for a udo playlist
         */
        public static boolean isUdoPlaylist(Uri uri) {
            List<String> paths = uri.getPathSegments();

            // Needs library/<vol>/playlists/udo, so at least four segments. The id segment is not
            // required.
            if (paths == null || paths.size() < 4) {
                return false;
            }

            String udoPathSeg = paths.get(3);
            return isPlaylist(uri) && udoPathSeg.equals(UDO_PLAYLIST);
        }

        /**
         * Contains {@link Uri}s for accessing tracks in a udo playlist
         */
        public static abstract class Tracks {
            /**
             * Returns a {@link Uri} referencing a udo playlists tracks
             */
            public static Uri getContentUri(String vol, long playlistId) {
                // Appends one segment: library/<vol>/playlists/udo/<id>/tracks.
                return UdoPlaylists.getContentUri(vol, playlistId).buildUpon().appendEncodedPath("tracks").build();
            }
        }
    }

    /**
     * NowPlaying
     */
    public static final class NowPlaying implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.amazonmp3.nowplaying";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.amazonmp3.nowplaying";
        public static final String SOURCE = "source";

        // Most of the following constants mirror Tracks fields
        public static final String LUID = Tracks.LUID;
        public static final String TITLE = Tracks.TITLE;
        public static final String ARTIST = Tracks.ARTIST;
        public static final String ALBUM = Tracks.ALBUM;
        public static final String ALBUM_ID = Tracks.ALBUM_ID;
        public static final String ALBUM_ART_ID = Tracks.ALBUM_ART_ID;
        public static final String UDO = UDO_PLAYLIST;
        public static final String SHUFFLE = "shuffle";

        /**
         * Get the NowPlaying {@link Uri}
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NOW_PLAYING);

        /**
         * Get the {@link Uri} for the now playing list when in shuffle mode
         */
        public static final Uri SHUFFLE_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NOW_PLAYING + "/shuffled");
    }

    /**
     * Media Artwork
     */
    public static abstract class Artwork implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.amazonmp3.artwork";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.amazonmp3.artwork";
        public static final String SMALL_URI = "small_uri";
        public static final String MEDIUM_URI = "medium_uri";
        public static final String LARGE_URI = "large_uri";
    }
    
    /**
     * Media UdoPlaylistTracks
     */
    public static abstract class UdoPlaylistTracks implements BaseColumns {
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.amazonmp3.udoplaylisttrack";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.amazonmp3.udoplaylisttrack";
        public static final String PLAYLIST_ID = "udo_playlist_id";
        public static final String PLAYLIST_TRACK_ID = "udo_playlist_track_id";
        public static final String TRACK_LUID = "track_luid";
        /**
         * Same string as UDO_PLAYLIST and NowPlaying.UDO.
         */
        public static final String UDO = "udo";
        
        /**
         * Returns a {@link Uri} referencing a udo playlists {@link UdoPlaylistTracks}
         */
        public static Uri getContentUri(String vol, long playlistId) {
            // Builds library/<vol>/playlists/udo/<playlistId>/tracks.
            return UdoPlaylists.getContentUri(vol, playlistId).buildUpon().appendEncodedPath(TRACKS).build();
        }
        
        /**
         * Gets a {@link Uri} for a specific udo playlist track
         */
        public static Uri getContentUri(String vol, long playlistId, long playlistTrackId) {
            // Builds library/<vol>/playlists/udo/<playlistId>/tracks/<playlistTrackId>. Example:
            // playlist 9, entry 3 gives .../udo/9/tracks/3.
            return UdoPlaylists.getContentUri(vol, playlistId).buildUpon().
                    appendEncodedPath(TRACKS + "/").
                    appendEncodedPath(String.valueOf(playlistTrackId)).build();
        }

        /**
         * Check if the {@link Uri} is for an entry in a udo playlist
         * @param uri {@link Uri} in question
         * @return true if the {@link Uri} is for an entry in a udo playlist
         */
        public static boolean isUdoPlaylistTracks(Uri uri) {
            List<String> paths = uri.getPathSegments();

            // "tracks" sits at index 5 after library, vol, playlists, udo and the id, so six
            // segments are needed.
            if (paths == null || paths.size() < 6) {
                return false;
            }

            String fourthPathSeg = paths.get(5);
            // Segments 2, 3 and 5 are compared.
            return UdoPlaylists.isPlaylist(uri) && paths.get(3).equals(UDO) && fourthPathSeg.equals(TRACKS);
        }  
    }
    
    /**
     * Build a filter {@link Uri} 
     * @param volume {@link String} volume
     * @param filter the value used to filter on
     * @return content {@link Uri} 
     */
    private static Uri buildFilterContentUri(String volume, String scopeType, String filter) {
        // Filter URIs put "filter" in segment 2 and the scope in segment 3. Example:
        // library/external/filter/albums/Abba.
        String contentUriStr = "content://" + AUTHORITY + "/" + LIBRARY + "/" + volume +  "/" + 
                FILTER + "/" + scopeType; 
        // A null or empty filter leaves the last segment off, giving library/<vol>/filter/<scope>.
        if (filter != null && filter.length() > 0) {
            contentUriStr += "/" + filter;
        }
        return Uri.parse(contentUriStr);
    }

    /**
     * Library URIs name their source in the volume segment. Any other URI names it in segment 0.
     * Example: library/cirrus/tracks gives "cirrus", and nowplaying/shuffled gives "nowplaying".
     * An empty path throws IndexOutOfBoundsException.
     */
    public static String getSource(Uri uri) {
        String source;
        List<String> paths = uri.getPathSegments();
        if (paths.get(0).equals(LIBRARY))
            source = paths.get(1);
        else
            source = paths.get(0);
        return source;
    }

    /**
     * Four segments are enough, so a filter URI built with an empty filter value still counts as
     * filterable.
     */
    public static boolean isFilterable(Uri uri) {
        List<String> paths = uri.getPathSegments();
        if (paths == null || paths.size() < 4) {
            return false;
        } else {
            return paths.get(2).equals(FILTER);
        }
    }

    /**
     * Needs "playlists" in segment 2 and "smart" in segment 3. A URI with fewer than four
     * segments is not a smart playlist.
     */
    public static boolean isSmartPlaylist(final Uri uri) {
    	final List<String> paths = uri.getPathSegments();
    	if (paths == null || paths.size() < 4) {
    		return false;
    	}
		return (paths.get(2).equals(PLAYLISTS) && paths.get(3).equals(SMART_PLAYLIST));
    }
    
    /**
     * Picks the source name the same way as getSource. The name must match one registered with
     * ProviderSourceFactory, such as "cirrus", "local" or "nowplaying".
     */
    private ProviderSource getProviderSourceOrThrow(Uri uri) {
        String source;
        List<String> paths = uri.getPathSegments();
        if (paths.get(0).equals(LIBRARY))
            source = paths.get(1);
        else
            source = paths.get(0);

        // An unregistered name yields null here. It is turned into IllegalArgumentException, so
        // callers never receive a null source.
        ProviderSource providerSource = mProviderSources.getSource(source);
        if (providerSource == null)
            throw new IllegalArgumentException("Provider source for: " + uri.toString() + " is invalid");
        return providerSource;
    }

    /** {@inheritDoc} */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        return getProviderSourceOrThrow(uri).delete(uri, where, whereArgs);
    }

    /** {@inheritDoc} */
    @Override
    public String getType(Uri uri) {
        // Called only for its check. A URI with an unknown source throws before any type is
        // returned.
        getProviderSourceOrThrow(uri);

        // Defer type matching logic to UriMatcher
        return DefaultUriMatcher.getType(uri);
    }

    /** {@inheritDoc} */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return getProviderSourceOrThrow(uri).insert(uri, values);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        return getProviderSourceOrThrow(uri).bulkInsert(uri, values);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreate() {
        // The factory is process-wide, so every provider instance shares the same registered
        // sources.
        mProviderSources = ProviderSourceFactory.getInstance(getContext());
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                    String sortOrder) {
        return getProviderSourceOrThrow(uri).query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /** {@inheritDoc} */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getProviderSourceOrThrow(uri).update(uri, values, selection, selectionArgs);
    }
}
