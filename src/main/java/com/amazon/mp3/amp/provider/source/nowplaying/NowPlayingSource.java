/*
 * Answers read-only now-playing queries for a content provider. onRegistered stores the NowPlaying
 * object obtained from the context, and query reads the URI path to pick the shuffled order or the
 * user's order. A list URI returns the list in the chosen order. A track URI also reads a position
 * from the path and returns only that track. onRegistered has to run before query, because the
 * field it sets starts out null.
 */
package com.amazon.mp3.amp.provider.source.nowplaying;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.amazon.mp3.amp.provider.DefaultUriMatcher;
import com.amazon.mp3.amp.provider.ProviderSource;

import java.util.List;

public class NowPlayingSource implements ProviderSource {

    public static final String ID = "nowplaying";

    private static final String SHUFFLED = "shuffled";

    /**
     * Set only by onRegistered and dereferenced by query, so a query before registration fails on
     * null.
     */
    private NowPlaying mNowPlaying = null;

    @Override
    public void onRegistered(Context context) {
        mNowPlaying = NowPlaying.getInstance(context);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) throws SQLException {
        throw new RuntimeException("NowPlayingSource.delete() not implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new RuntimeException("NowPlayingSource.insert() not implemented");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = DefaultUriMatcher.match(uri);
        List<String> pathSegments = uri.getPathSegments();
        int pathSize = pathSegments.size();
        // Only segment 1 is checked, so ["nowplaying", "shuffled"] selects the shuffled order,
        // while a single-segment URI or any other second segment selects the user's order.
        boolean shuffled = pathSize > 1 && pathSegments.get(1).equals(SHUFFLED);
        switch (match) {
            case DefaultUriMatcher.NOW_PLAYING:
                return shuffled? mNowPlaying.getShuffled(projection): mNowPlaying.getUserOrdered(projection);
            case DefaultUriMatcher.NOW_PLAYING_TRACK:
                {
                    // The position follows the "shuffled" marker, so it moves from segment 1 to
                    // segment 2; e.g. segments ["nowplaying", "shuffled", "7"] give position 7.
                    int index = shuffled? 2: 1;
                    // Integer.valueOf throws NumberFormatException for a non-numeric segment. For
                    // example, ["nowplaying", "3"] reads index 1 and gives user-order position 3.
                    int position = Integer.valueOf(pathSegments.get(index));
                    return shuffled?
                        mNowPlaying.getTrackByShuffleIndex(projection, position):
                        mNowPlaying.getTrackByUserOrder(projection, position);
                }
            default:
                throw new IllegalArgumentException("NowPlayingSource.query(): unknown uri " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        throw new RuntimeException("NowPlayingSource.update() not implemented");
    }

}
