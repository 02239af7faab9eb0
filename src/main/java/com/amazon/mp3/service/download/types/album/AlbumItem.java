/*
 * Album form of a grouped download item; its only own behaviour is how it fills the status lines
 * for the track being downloaded.
 */
package com.amazon.mp3.service.download.types.album;

import android.content.Context;

import com.amazon.mp3.R;
import com.amazon.mp3.library.download.DownloadLibraryType;
import com.amazon.mp3.service.download.types.grouped.GroupedItem;

import java.util.List;

/**
 * This class represents an album download item.  It inherits functionality from GroupedItem.
 */
public class AlbumItem extends GroupedItem
{
    public AlbumItem(Context context, DownloadLibraryType.DownloadItems downloadItem, DownloadLibraryType.Albums album,
                     List<DownloadLibraryType.Tracks> tracksList)
    {
        super(context, downloadItem, album, tracksList);
    }

    @Override
    protected void setStatusText(DownloadLibraryType.Tracks track)
    {
        // Status values are set in order: the track ASIN, its artist and its title, then a
        // progress string formatted from the current track index and the group's total track
        // count, for example with arguments 3 and 12.
        mDownloadItem.setStatusASIN(track.getASIN());
        mDownloadItem.setStatusText2(track.getArtist());
        mDownloadItem.setStatusText3(track.getTitle());
        mDownloadItem.setStatusText4(mContext.getResources().getString(R.string.dmusic_download_status_group_complete,
                                                                       getCurrentTrackIndex(),
                                                                       mGroupedItem.getTracksTotalCount()));
    }
}
