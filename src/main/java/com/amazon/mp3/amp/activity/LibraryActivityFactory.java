/*
 * Turns a content uri into an Intent for the library screen that browses it. It asks
 * DefaultUriMatcher for the uri's MIME type, chooses an activity class by that type, and attaches
 * the uri and its source id as extras. Track and playlist-track types are split again by whether
 * the uri is a playlist. A null uri returns null, and an unmatched type throws
 * IllegalArgumentException.
 */
package com.amazon.mp3.amp.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.amazon.mp3.amp.activity.nowplaying.NowPlayingActivity;
import com.amazon.mp3.amp.activity.playlist.PlaylistDetailActivity;
import com.amazon.mp3.amp.provider.DefaultUriMatcher;
import com.amazon.mp3.amp.provider.MediaProvider;

/** 
 * Provides classes which extend {@link LibraryActivity}.
 */
public final class LibraryActivityFactory {
    private static boolean USE_LAST_NOW_PLAYING_ACTIVITY;

    /**
     * Only static access is intended, so the constructor is private.
     */
    private LibraryActivityFactory() {
    }

    /**
     * Get an Intent for browsing the given content uri, or null if the content uri is null.
     */
    public static Intent getIntentForContentUri(Context context, Uri contentUri) {
        if (contentUri == null) {
            return null;
        }
        // Every returned intent carries both the uri and the source id that MediaProvider reads
        // from that uri.
        String sourceId = MediaProvider.getSource(contentUri);
        Intent intent = new Intent();
        intent.putExtra("com.amazon.mp3.amp.EXTRA_CONTENT_URI", contentUri);
        intent.putExtra("com.amazon.mp3.amp.EXTRA_SOURCE_ID", sourceId);
        // The target class is set against the application context; the caller's context is only
        // used to reach it.
        Context appContext = context.getApplicationContext();

        String type = DefaultUriMatcher.getType(contentUri);

        if (type.equals("vnd.android.cursor.dir/vnd.amazonmp3.track")
                || type.equals("vnd.android.cursor.item/vnd.amazonmp3.track")
                || type.equals("vnd.android.cursor.dir/vnd.amazonmp3.udoplaylisttrack")
                || type.equals("vnd.android.cursor.item/vnd.amazonmp3.udoplaylisttrack")) {
            // Track-typed uris that MediaProvider recognizes as playlists open the playlist detail
            // screen; all other track uris open the plain track list.
            if (MediaProvider.Playlists.isPlaylist(contentUri)) {
                intent.setClass(appContext, PlaylistDetailActivity.class);
            } else {
                intent.setClass(appContext, TrackListActivity.class);
            }
        } else if (type.equals("vnd.android.cursor.item/vnd.amazonmp3.artist")) {
            intent.setClass(appContext, ArtistDetailActivity.class);
        } else if (type.equals("vnd.android.cursor.dir/vnd.amazonmp3.album")) {
            intent.setClass(appContext, AlbumListActivity.class);
        } else if (type.equals("vnd.android.cursor.item/vnd.amazonmp3.album")) {
            intent.setClass(appContext, AlbumDetailActivity.class);
            // Album detail hides the album-detail entry from its track context menu, and it reuses
            // an existing album screen by bringing it to the front.
            intent.putExtra("com.amazon.mp3.amp.EXTRA_CONTEXT_MENU_FLAGS",
                    TrackListActivity.FLAG_CONTEXT_MENU_HIDE_ALBUM_DETAIL);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else if (type.equals("vnd.android.cursor.dir/vnd.amazonmp3.artist")) {
            intent.setClass(appContext, ArtistListActivity.class);
        } else if (type.equals("vnd.android.cursor.dir/vnd.amazonmp3.playlists")) {
            intent.setClass(appContext, PlaylistsListActivity.class);
        } else if (type.equals("vnd.android.cursor.dir/vnd.amazonmp3.nowplaying")
                || type.equals("vnd.android.cursor.item/vnd.amazonmp3.nowplaying")) {
            intent.setClass(appContext, NowPlayingActivity.class);
            // setFlags replaces every flag on the intent with single-top, so an open now-playing
            // screen is reused when it is already on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            throw new IllegalArgumentException("Invalid contentUri passed to AdapterFactory");
        }

        return intent;
    }

}
