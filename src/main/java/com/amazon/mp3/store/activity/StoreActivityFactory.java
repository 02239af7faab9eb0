package com.amazon.mp3.store.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.amazon.mp3.util.Log;

/**
 * Builds the intents that open the store screens. Each intent carries exactly the extras the
 * started activity reads.
 * <p>
 * Two different browse types are in use. The BROWSE_TYPE extra of the tab activities
 * ({@link SearchResultTabActivity}, {@link ArtistBrowseTabActivity},
 * {@link BestSellingTabActivity}, {@link GenreBrowseTabActivity}) selects the tab: 1 for
 * albums, 0 for tracks. The same extra given to {@link AlbumActivity} and {@link TrackActivity}
 * selects the list provider: 1 for an artist's items, 2 for search results, anything else (or
 * none) for the top lists.
 */
public final class StoreActivityFactory
{
    private static final String TAG = "StoreActivityFactory";

    /** Selects the tab of a tab activity, or the list provider of a list activity (int). */
    private static final String EXTRA_BROWSE_TYPE = "com.amazon.mp3.extra.BROWSE_TYPE";

    /** The search query (String). */
    private static final String EXTRA_SEARCH_STRING = "com.amazon.mp3.extra.SEARCH_STRING";

    /** Optional search index the query is matched against, e.g. "field-author" (String). */
    private static final String EXTRA_MATCH_CRITERIA = "com.amazon.mp3.extra.MATCH_CRITERIA";

    /** Tab activity browse type that opens the albums tab. */
    private static final int BROWSE_TYPE_ALBUMS = 1;

    /** Tab activity browse type that opens the tracks tab. */
    private static final int BROWSE_TYPE_TRACKS = 0;

    /** Search index that matches the query against the artist only. */
    private static final String SEARCH_INDEX_AUTHOR = "field-author";

    private StoreActivityFactory()
    {
    }

    /**
     * Copies the genre constraint, if any, of a tab activity's extras to one of its tabs. The
     * browse type is not copied: it selects the tab of the caller, but would select the list
     * provider of the tab.
     */
    private static void copyGenre(Bundle args, Intent intent)
    {
        if (args != null)
        {
            String genreName = args.getString(AbstractChunkLoaderActivity.EXTRA_GENRE_NAME);
            String genreNodeId = args.getString(AbstractChunkLoaderActivity.EXTRA_GENRE_NODE_ID);
            if (genreName != null)
            {
                intent.putExtra(AbstractChunkLoaderActivity.EXTRA_GENRE_NAME, genreName);
            }
            if (genreNodeId != null)
            {
                intent.putExtra(AbstractChunkLoaderActivity.EXTRA_GENRE_NODE_ID, genreNodeId);
            }
        }
    }

    /**
     * Creates the intent of a top list: {@link AlbumActivity} for albums, {@link TrackActivity}
     * for tracks. Without a BROWSE_TYPE extra both use their top list provider.
     *
     * @param context the context starting the list
     * @param genreBrowseType {@link AbstractChunkLoaderActivity#BROWSE_TYPE_TOP_ALBUMS} or
     *            {@link AbstractChunkLoaderActivity#BROWSE_TYPE_TOP_TRACKS}
     * @param newRelease true for new releases, false for bestsellers
     */
    private static Intent intentForTopList(Context context, int genreBrowseType, boolean newRelease)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context,
                        genreBrowseType == AbstractChunkLoaderActivity.BROWSE_TYPE_TOP_ALBUMS
                                ? AlbumActivity.class
                                : TrackActivity.class);
        intent.putExtra(AbstractChunkLoaderActivity.EXTRA_GENRE_BROWSE_TYPE, genreBrowseType);
        intent.putExtra(AbstractChunkLoaderActivity.EXTRA_NEWRELEASE, newRelease);
        return intent;
    }

    /**
     * Creates the intent that opens the albums and tracks of an artist.
     *
     * @param context the context starting the activity
     * @param browseType 1 to open the albums tab, 0 to open the tracks tab
     * @param artistAsin the ASIN of the artist
     * @param artistName the name of the artist, shown as the title
     * @return an intent for {@link ArtistBrowseTabActivity}
     */
    public static Intent intentForArtist(Context context, int browseType, String artistAsin,
                                         String artistName)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, ArtistBrowseTabActivity.class);
        intent.putExtra(EXTRA_BROWSE_TYPE, browseType);
        intent.putExtra(ArtistBrowseTabActivity.EXTRA_ARTIST_ASIN, artistAsin);
        intent.putExtra(ArtistBrowseTabActivity.EXTRA_ARTIST_NAME, artistName);
        return intent;
    }

    /**
     * Creates the content of the albums tab of {@link BestSellingTabActivity}.
     *
     * @param context the context starting the list
     * @param args the extras of the tab activity, may be null; only a genre is taken from them
     * @return an intent for {@link AlbumActivity} listing the top albums
     */
    public static Intent intentForBestsellingAlbums(Context context, Bundle args)
    {
        Intent intent = intentForTopList(context, AbstractChunkLoaderActivity.BROWSE_TYPE_TOP_ALBUMS, false);
        copyGenre(args, intent);
        return intent;
    }

    /**
     * Creates the content of the tracks tab of {@link BestSellingTabActivity}.
     *
     * @param context the context starting the list
     * @param args the extras of the tab activity, may be null; only a genre is taken from them
     * @return an intent for {@link TrackActivity} listing the top tracks
     */
    public static Intent intentForBestsellingTracks(Context context, Bundle args)
    {
        Intent intent = intentForTopList(context, AbstractChunkLoaderActivity.BROWSE_TYPE_TOP_TRACKS, false);
        copyGenre(args, intent);
        return intent;
    }

    /**
     * Creates the intent that opens the albums and tracks of a genre.
     *
     * @param context the context starting the activity
     * @param genreName the name of the genre
     * @param genreId the node id of the genre
     * @return an intent for {@link GenreBrowseTabActivity}, which reads the node id as a String
     */
    public static Intent intentForGenre(Context context, String genreName, long genreId)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, GenreBrowseTabActivity.class);
        intent.putExtra(AbstractChunkLoaderActivity.EXTRA_GENRE_NAME, genreName);
        intent.putExtra(AbstractChunkLoaderActivity.EXTRA_GENRE_NODE_ID, String.valueOf(genreId));
        return intent;
    }

    /**
     * Turns an android.intent.action.MEDIA_SEARCH intent into a store search. The focus of the
     * request decides the tab: an artist search matches the artist name only, an album search
     * opens the albums tab, anything else the tracks tab. Without any query the search screen
     * opens empty and lets the user type one.
     *
     * @param context the context starting the search
     * @param intent the media search intent, may be null
     * @return an intent for {@link SearchResultTabActivity}, never null
     */
    public static Intent intentForMediaSearch(Context context, Intent intent)
    {
        String query = null;
        String focus = null;
        String artist = null;
        String album = null;
        String title = null;
        if (intent != null)
        {
            query = intent.getStringExtra(SearchManager.QUERY);
            focus = intent.getStringExtra(MediaStore.EXTRA_MEDIA_FOCUS);
            artist = intent.getStringExtra(MediaStore.EXTRA_MEDIA_ARTIST);
            album = intent.getStringExtra(MediaStore.EXTRA_MEDIA_ALBUM);
            title = intent.getStringExtra(MediaStore.EXTRA_MEDIA_TITLE);
        }

        int browseType = BROWSE_TYPE_TRACKS;
        String searchIndex = null;
        if (MediaStore.Audio.Artists.ENTRY_CONTENT_TYPE.equals(focus))
        {
            browseType = BROWSE_TYPE_ALBUMS;
            if (!TextUtils.isEmpty(artist))
            {
                query = artist;
                searchIndex = SEARCH_INDEX_AUTHOR;
            }
        }
        else if (MediaStore.Audio.Albums.ENTRY_CONTENT_TYPE.equals(focus))
        {
            browseType = BROWSE_TYPE_ALBUMS;
            if (TextUtils.isEmpty(query))
            {
                query = album;
            }
        }

        // Fall back to whichever structured field was given, most specific first.
        if (TextUtils.isEmpty(query))
        {
            query = !TextUtils.isEmpty(title) ? title : !TextUtils.isEmpty(album) ? album : artist;
        }
        if (TextUtils.isEmpty(query))
        {
            Log.debug(TAG, "Media search without a query, focus %s", focus);
            query = null;
        }

        Intent searchIntent = intentForSearchString(context, query, browseType, searchIndex);
        // Like the other external requests, open the search in the app's task.
        searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return searchIntent;
    }

    /**
     * Creates the content of the albums tab of {@link NewReleaseTabActivity}.
     *
     * @param context the context starting the list
     * @return an intent for {@link AlbumActivity} listing the new albums
     */
    public static Intent intentForNewReleaseAlbums(Context context)
    {
        return intentForTopList(context, AbstractChunkLoaderActivity.BROWSE_TYPE_TOP_ALBUMS, true);
    }

    /**
     * Creates the content of the tracks tab of {@link NewReleaseTabActivity}.
     *
     * @param context the context starting the list
     * @return an intent for {@link TrackActivity} listing the new tracks
     */
    public static Intent intentForNewReleaseTracks(Context context)
    {
        return intentForTopList(context, AbstractChunkLoaderActivity.BROWSE_TYPE_TOP_TRACKS, true);
    }

    /**
     * Creates the intent that searches the store.
     *
     * @param context the context starting the search
     * @param query the search query; null opens the search screen empty
     * @param browseType 1 to open the albums tab, 0 to open the tracks tab
     * @return an intent for {@link SearchResultTabActivity}, never null
     */
    public static Intent intentForSearchString(Context context, String query, int browseType)
    {
        return intentForSearchString(context, query, browseType, null);
    }

    /**
     * Creates the intent that searches the store in one search index.
     *
     * @param context the context starting the search
     * @param query the search query; null opens the search screen empty
     * @param browseType 1 to open the albums tab, 0 to open the tracks tab
     * @param searchIndex the index the query is matched against, e.g. "field-author" to match
     *            artists only; null to match all fields
     * @return an intent for {@link SearchResultTabActivity}, never null
     */
    public static Intent intentForSearchString(Context context, String query, int browseType,
                                               String searchIndex)
    {
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.setClass(context, SearchResultTabActivity.class);
        if (query != null)
        {
            intent.putExtra(EXTRA_SEARCH_STRING, query);
        }
        intent.putExtra(EXTRA_BROWSE_TYPE, browseType);
        if (searchIndex != null)
        {
            intent.putExtra(EXTRA_MATCH_CRITERIA, searchIndex);
        }
        return intent;
    }
}
