/*
 * Specializes the grouped download for a playlist and keeps the playlist record alongside the base
 * class's state. When the whole group ends as DOWNLOADED and the record's type equals the udo
 * playlist content type, it creates a local playlist under the record's name and fills it with the
 * tracks of this download item. Only after that does the base class finish. Each track is
 * media-scanned through scanSync, and the status lines show the current track plus group progress.
 */
package com.amazon.mp3.service.download.types.playlist;

import android.content.Context;
import android.net.Uri;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.activity.playlist.PlaylistUtil;
import com.amazon.mp3.library.download.DownloadLibraryType;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.library.download.scanner.MediaScanner;
import com.amazon.mp3.library.download.scanner.TrackScanCompletedListener;
import com.amazon.mp3.service.download.types.grouped.GroupedItem;

import java.util.List;

public class PlaylistItem extends GroupedItem
{
    private DownloadLibraryType.Playlists mPlaylistItem;

    public PlaylistItem(Context context, DownloadLibraryType.DownloadItems downloadItem, DownloadLibraryType.Playlists playlist, List<DownloadLibraryType.Tracks> tracks)
    {
        super(context, downloadItem, playlist, tracks);
        mPlaylistItem = playlist;
    }

    @Override
    protected void onFinished(DownloadItemState finalState)
    {
        if (((finalState == DownloadItemState.DOWNLOADED) && ("vnd.android.cursor.item/vnd.amazonmp3.udoplaylist".equals(mPlaylistItem.getType()))))
        {
            final String name = mPlaylistItem.getName();
            // A null or empty name skips playlist creation, but the group still finishes through
            // the base class below.
            if ((name != null) && (name.length() > 0))
            {
                final Uri insert = PlaylistUtil.createUdoPlaylist(mContext, "local", name, true);
                // The new playlist's Uri and this download item's id tell the library which rows
                // to copy into that playlist.
                mPlaylistItem.getDownloadLibrary().insertUdoPlaylistTracks(mContext, insert, mDownloadItem.getId());
            }
        }
        super.onFinished(finalState);
    }

    @Override
    protected void scanTrack(DownloadLibraryType.Tracks track, String filename)
    {
        MediaScanner.scanSync(mContext, filename, new TrackScanCompletedListener(track));
    }

    @Override
    protected void setStatusText(DownloadLibraryType.Tracks track)
    {
        mDownloadItem.setStatusASIN(track.getASIN());
        mDownloadItem.setStatusText2(track.getArtist() + " - " + track.getAlbum());
        mDownloadItem.setStatusText3(track.getTitle());
        // The group-complete string gets two format arguments: the current track index and the
        // group's total track count.
        mDownloadItem.setStatusText4(mContext.getResources().getString(R.string.dmusic_download_status_group_complete, getCurrentTrackIndex(), mGroupedItem.getTracksTotalCount()));
    }
}
