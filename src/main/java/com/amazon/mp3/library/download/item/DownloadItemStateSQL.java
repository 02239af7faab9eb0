/*
 * Holds constant SQL text for counting Tracks rows by download item and state. The state ids from
 * DownloadItemState are joined in when the class loads, and each ? must be bound by the caller.
 */
package com.amazon.mp3.library.download.item;

/**
 * SQL used to determine download item and track states.
 */
public abstract class DownloadItemStateSQL {
    /**
     * Counts tracks in any state other than DOWNLOADED, across all download items; it has no
     * placeholders to bind.
     */
    public static final String sSQL_ALL_TRACKS_REMAINING_QUERY =
            "SELECT COUNT(*) FROM Tracks WHERE state != " + DownloadItemState.DOWNLOADED.mId + ";";
    public static final String sSQL_DOWNLOAD_ITEM_REMAINING_SELECTION =
            "download_item_id == ? AND state != " + DownloadItemState.DOWNLOADED.mIdString;
    public static final String sSQL_DOWNLOAD_ITEM_TRACKS_COUNT_QUERY =
            "SELECT COUNT(*) FROM Tracks WHERE download_item_id == ?;";
    public static final String sSQL_DOWNLOAD_ITEM_TRACKS_EQ_QUERY =
            "SELECT COUNT(*) FROM Tracks WHERE download_item_id == ? AND state == ?;";
    /**
     * Inside the parentheses AND binds tighter than OR, so a track counts if its state equals
     * UNKNOWN_ERROR or lies in the inclusive range MULTIPLE_ERRORS through
     * CIRRUS_ACCOUNT_MISMATCH.
     */
    public static final String sSQL_DOWNLOAD_ITEM_TRACKS_ERROR_QUERY =
            "SELECT COUNT(*) FROM Tracks WHERE download_item_id == ?" +
                    " AND (state = " + DownloadItemState.UNKNOWN_ERROR.mIdString +
                    " OR state >= " + DownloadItemState.MULTIPLE_ERRORS.mIdString +
                    " AND state <= " + DownloadItemState.CIRRUS_ACCOUNT_MISMATCH.mIdString +
                    ");";
    public static final String sSQL_DOWNLOAD_ITEM_TRACKS_NE_QUERY =
            "SELECT COUNT(*) FROM Tracks WHERE download_item_id == ? AND state != ?;";
}
