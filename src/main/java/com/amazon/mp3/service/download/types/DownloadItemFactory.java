/*
 * Turns one download-queue row from the download library into the matching DownloadItem subtype,
 * choosing the class by the row's item type. The row's tracks are read into a list first. The
 * grouped types (album, artist, playlist) also fetch their group record from the library, and a
 * single track becomes a TrackItem. Any case whose data is missing yields null instead of an item,
 * so callers must check the result.
 */
package com.amazon.mp3.service.download.types;

import android.content.Context;

import com.amazon.mp3.library.download.DownloadLibrary;
import com.amazon.mp3.library.download.DownloadLibraryType;
import com.amazon.mp3.service.download.types.album.AlbumItem;
import com.amazon.mp3.service.download.types.artist.ArtistItem;
import com.amazon.mp3.service.download.types.downloaditem.DownloadItem;
import com.amazon.mp3.service.download.types.playlist.PlaylistItem;
import com.amazon.mp3.service.download.types.track.TrackItem;
import com.amazon.mp3.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DownloadItemFactory
{
    private static final String TAG = "DownloadItemFactory";

    public static DownloadItem create(final Context context,
                                      final DownloadLibrary downloadLibrary,
                                      final DownloadLibraryType.DownloadItems downloadItems)
    {
        // The track list is filled before the switch because every branch hands either the list or
        // its only element to the new item.
        List<DownloadLibraryType.Tracks> tracksList = new ArrayList<DownloadLibraryType.Tracks>();
        downloadItems.getTracks(tracksList);

        DownloadItem downloadItem = null;
        switch (downloadItems.getItemType())
        {
            case ALBUM:
            {
                // The group record is cast to the type that matches this case. A null lookup
                // leaves downloadItem null rather than building an item without its group.
                DownloadLibraryType.Albums albums =
                        (DownloadLibraryType.Albums) downloadLibrary.getGroupedItem(downloadItems);
                if (albums != null)
                {
                    downloadItem = new AlbumItem(context, downloadItems, albums, tracksList);
                }
                break;
            }
            case ARTIST:
            {
                DownloadLibraryType.Artists artists =
                        (DownloadLibraryType.Artists) downloadLibrary.getGroupedItem(downloadItems);
                if (artists != null)
                {
                    downloadItem = new ArtistItem(context, downloadItems, artists, tracksList);
                }
                break;
            }
            case PLAYLIST:
            {
                DownloadLibraryType.Playlists playlists =
                        (DownloadLibraryType.Playlists) downloadLibrary.getGroupedItem(downloadItems);
                if (playlists != null)
                {
                    downloadItem = new PlaylistItem(context, downloadItems, playlists, tracksList);
                }
                break;
            }
            case TRACK:
            {
                // A track row must carry exactly one track; zero or several tracks are logged and
                // produce null.
                if (tracksList.size() == 1)
                {
                    downloadItem = new TrackItem(context, downloadItems, tracksList.get(0));
                }
                else
                {
                    Log.debug(TAG, "tracksList.size() != 1");
                }
                break;
            }
        }
        // Null when the item type has no case here or when the data it needs was missing.
        return downloadItem;
    }
}
