/*
 * Artist form of a grouped download item. It differs from the album form only in putting each
 * track's album, not its artist, on the second status line.
 */
package com.amazon.mp3.service.download.types.artist;

import android.content.Context;

import com.amazon.mp3.R;
import com.amazon.mp3.library.download.DownloadLibraryType;
import com.amazon.mp3.service.download.types.grouped.GroupedItem;

import java.util.List;

/**
 * This class represents an artist download item.  It inherits functionality from GroupedItem.
 */
public class ArtistItem extends GroupedItem
{
    public ArtistItem(Context context, DownloadLibraryType.DownloadItems downloadItem, DownloadLibraryType.Artists artist,
                      List<DownloadLibraryType.Tracks> tracksList)
    {
        super(context, downloadItem, artist, tracksList);
    }

    @Override
    protected void setStatusText(DownloadLibraryType.Tracks track)
    {
        // Fills the four status values from the current track: its ASIN, album and title, then a
        // progress string built from the current track index and the artist group's total track
        // count.
        mDownloadItem.setStatusASIN(track.getASIN());
        mDownloadItem.setStatusText2(track.getAlbum());
        mDownloadItem.setStatusText3(track.getTitle());
        mDownloadItem.setStatusText4(mContext.getResources().getString(R.string.dmusic_download_status_group_complete,
                                                                       getCurrentTrackIndex(),
                                                                       mGroupedItem.getTracksTotalCount()));
    }
}
