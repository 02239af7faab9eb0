/*
 * Builds and handles a store context menu for Album and Track list items. createMenu adds the
 * entries and records the item in a static field, and onContextMenuItemSelected later reads that
 * field. The two must therefore be called in that order, and the last menu built decides which
 * item a selection acts on. Because the field is static, this state is shared by every activity in
 * the process.
 */
package com.amazon.mp3.store.activity.util;

import android.app.Activity;
import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;

import com.amazon.mp3.R;
import com.amazon.mp3.store.activity.AlbumDetailActivity;
import com.amazon.mp3.store.activity.StoreActivityFactory;
import com.amazon.mp3.store.metadata.Album;
import com.amazon.mp3.store.metadata.Track;
import com.amazon.mp3.util.Log;

public class ListViewContextMenu {

    private static final String TAG = "ListViewContextMenu";

    /**
     * Menu item ids matched in onContextMenuItemSelected; they must not clash with other ids added
     * to the same menu.
     */
    private static final int SHOW_ALBUM_DETAIL = 57731;

    private static final int SEARCH_ARTIST = 57732;

    /**
     * Written only by createMenu and never cleared. It stays null until the first menu is built
     * for an Album or Track.
     */
    private static Object sLastSelectedObject;

    public static void createMenu(Context context, ContextMenu menu, Object obj) {
        // Any other type returns before an item is added or sLastSelectedObject is written, so the
        // previous selection is kept.
        if (!(obj instanceof Album || obj instanceof Track)) {
            Log.verbose(TAG, "sender not of recognized type");

            return;
        }

        if (obj instanceof Track) {
            // A track gets the album entry only outside AlbumDetailActivity. An album never gets
            // it, and always gets only the artist entry.
            if (!(context instanceof AlbumDetailActivity)) {
                menu.add(Menu.NONE, SHOW_ALBUM_DETAIL, Menu.NONE,
                        R.string.dmusic_context_menu_shop_album);
            }
        }

        menu.add(Menu.NONE, SEARCH_ARTIST, Menu.NONE,
                R.string.dmusic_context_menu_shop_artist);

        String header = "";
        if (obj instanceof Album) {
            header = ((Album) obj).getTitle();
        } else if (obj instanceof Track) {
            header = ((Track) obj).getTitle();
        }
        menu.setHeaderTitle(header);

        sLastSelectedObject = obj;
    }

    public static Object getLastSelectedObject() {
        return sLastSelectedObject;
    }

    public static boolean onContextMenuItemSelected(Activity parent, MenuItem item) {
        Object obj = sLastSelectedObject;

        boolean handled = true;
        // Returns false for ids not defined here so the caller can pass the event on.
        switch (item.getItemId()) {
            case SHOW_ALBUM_DETAIL: {
                if (obj instanceof Album) {
                    Album a = (Album) obj;
                    AlbumDetailActivity.start(parent, a.getASIN());
                } else if (obj instanceof Track) {
                    Track t = (Track) obj;
                    AlbumDetailActivity.start(parent, t.getAlbumASIN());
                }
                break;
            }
            case SEARCH_ARTIST: {
                if (obj instanceof Album) {
                    Album a = (Album) obj;
                    // The album and track branches pass different integer arguments to
                    // intentForArtist, each along with that item's artist ASIN and creator.
                    parent.startActivity(StoreActivityFactory.intentForArtist(
                            parent, 1,
                            a.getArtistASIN(), a.getCreator()));
                } else if (obj instanceof Track) {
                    Track t = (Track) obj;
                    parent.startActivity(StoreActivityFactory.intentForArtist(
                            parent, 0,
                            t.getArtistASIN(), t.getCreator()));
                }
                break;
            }
            default:
                handled = false;
        }

        return handled;
    }
}
