package com.amazon.mp3.amp.provider.source.cirrus;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.util.DbUtil;

/**
 * This class is for managing the playlists in the scratch (staging) area.
 */
public class CirrusPlaylistScratch {

    /**
     * Creates an editable version of a playlist in the scratch area.
     *
     * @param context the application <code>Context</code>
     * @param playlistId the local ID of the playlist to edit
     */
    public static void create(Context context, long playlistId) {
        // Clears any earlier scratch copy first, so calling create twice does not duplicate rows.
        delete(context, playlistId);
        // UDO values are copied unchanged, so the scratch order starts identical to the saved
        // playlist.
        String sql = String.format(" INSERT INTO %s (%s, %s, %s)"
                + "    SELECT %s, %s, %s FROM %s"
                + "   WHERE %s=?",
                CirrusDatabase.PlaylistTracks.SCRATCH_TABLE_NAME,
                "udo_playlist_id", "track_luid", "udo",
                "udo_playlist_id", "track_luid", "udo",
                CirrusDatabase.PlaylistTracks.TABLE_NAME,
                "udo_playlist_id");

        SQLiteDatabase db = CirrusDatabase.getWritableDatabase(context);
        db.execSQL(sql, new String[] {
                String.valueOf(playlistId)
        });
        context.getContentResolver().notifyChange(CirrusMediaSource.NOTIFICATION_URI, null);
    }

    /**
     * Discards the playlist edit operations.
     *
     * @param context the application <code>Context</code>
     * @param playlistId the local ID of the playlist to edit
     */
    public static void delete(Context context, long playlistId) {
        SQLiteDatabase db = CirrusDatabase.getWritableDatabase(context);
        // Only this playlist's scratch rows are removed; other playlists being edited are
        // untouched.
        db.delete(CirrusDatabase.PlaylistTracks.SCRATCH_TABLE_NAME,
                "udo_playlist_id=?",
                new String[] {
                    String.valueOf(playlistId)
                });
    }

    /**
     * Convenience method to get the next available UDO for the playlist.
     *
     * @param context the application <code>Context</code>
     * @param playlistId the local ID of the playlist to edit
     */
    public static int getNextUdo(Context context, long playlistId) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(CirrusDatabase.PlaylistTracks.SCRATCH_TABLE_NAME);

        // Reads the highest UDO in this playlist's scratch rows.
        Cursor cursor = builder.query(
                CirrusDatabase.getWritableDatabase(context), new String[] {
                    "udo"
                },
                "udo_playlist_id=?",
                new String[] {
                    String.valueOf(playlistId)
                },
                null,
                null,
                "udo DESC",
                "1");

        try {
            int nextUdo = DbUtil.intFromCursor(cursor);
            // Example: UDOs 0 through 4 give 5. A negative read falls through to 0, so numbering
            // starts at 0.
            if (nextUdo >= 0) {
               return nextUdo + 1;
            }
        } finally {
            DbUtil.closeCursor(cursor);
        }

        return 0;
    }

    /**
     * Checks whether the playlist scratch has any tracks.
     *
     * @param context the application <code>Context</code>
     * @param playlistId the local ID of the playlist to edit
     *
     * @return 1 if the playlist has at least one entry in the scratch area, otherwise 0
     */
    public static int getPlaylistCount(Context context, long playlistId)
    {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(CirrusDatabase.PlaylistTracks.SCRATCH_TABLE_NAME);

        // The limit of 1 means the count is only ever 0 or 1, not the number of tracks.
        Cursor cursor = builder.query(
                CirrusDatabase.getWritableDatabase(context),
                new String[] { "udo" },
                "udo_playlist_id=?",
                new String[] { String.valueOf(playlistId) },
                null,
                null,
                null,
                "1"
        );
        try {
            return cursor.getCount();
        } finally {
            DbUtil.closeCursor(cursor);
        }
    }
    
    /**
     * Moves a track in the scratch playlist.
     *
     * @param context the application <code>Context</code>
     * @param playlistId the local ID of the playlist to edit
     * @param fromUdo the UDO of the track to move
     * @param toUdo the UDO of the target location
     */
    public static boolean moveItem(Context context, long playlistId, int fromUdo, int toUdo) {
        // Moving onto the same position changes nothing and sends no notification.
        if (fromUdo == toUdo) {
            return true;
        }

        SQLiteDatabase db = CirrusDatabase.getWritableDatabase(context);
        // All steps run in one transaction so the -1 placeholder is never committed on its own. If
        // any step throws, every step is rolled back.
        db.beginTransaction();
        try {
            //set UDO to an invalid one and hold its place
            db.execSQL(" UPDATE " + CirrusDatabase.PlaylistTracks.SCRATCH_TABLE_NAME
                    + " SET udo=?"
                    + " WHERE udo=?"
                    + " AND udo_playlist_id=?",
                    new String[] {
                            "-1",
                            String.valueOf(fromUdo),
                            String.valueOf(playlistId)
                    });
            // Example: moving 2 to 5 parks 2 at -1, shifts 3,4,5 down to 2,3,4, then sets -1 to 5.
            // Moving 5 to 2 parks 5, shifts 2,3,4 up to 3,4,5, then sets -1 to 2.
            if (fromUdo < toUdo) {
                //shift the range of items between the from and to locations
                db.execSQL(" UPDATE " + CirrusDatabase.PlaylistTracks.SCRATCH_TABLE_NAME
                        + " SET udo=udo-1"
                        + " WHERE udo<=?"
                        + " AND udo>?"
                        + " AND udo_playlist_id=?",
                        new String[] {
                                String.valueOf(toUdo),
                                String.valueOf(fromUdo),
                                String.valueOf(playlistId)
                        });
            } else {
                //shift the range of items between the to and from locations
                db.execSQL(" UPDATE " + CirrusDatabase.PlaylistTracks.SCRATCH_TABLE_NAME
                        + " SET udo=udo+1"
                        + " WHERE udo>=?"
                        + " AND udo<?"
                        + " AND udo_playlist_id=?",
                        new String[] {
                                String.valueOf(toUdo),
                                String.valueOf(fromUdo),
                                String.valueOf(playlistId)
                        });
            }
            //now set the entry that was temporarily set to -1 to its final destination
            db.execSQL(" UPDATE " + CirrusDatabase.PlaylistTracks.SCRATCH_TABLE_NAME
                    + " SET udo=?"
                    + " WHERE udo=?"
                    + " AND udo_playlist_id=?",
                    new String[] {
                            String.valueOf(toUdo),
                            "-1",
                            String.valueOf(playlistId)
                    });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        
        // Observers are notified only after the transaction has ended, so they read committed
        // data.
        context.getContentResolver().notifyChange(CirrusMediaSource.NOTIFICATION_URI, null);
        // Returns true on every completed path; failures surface as exceptions after rollback.
        return true;
        
    }

    /**
     * Pushes modifications to the server.
     *
     * @param context the application <code>Context</code>
     * @param playlistId the local ID of the playlist to edit
     */
    public static boolean post(Context context, long playlistId) {
        // Uses the "cirrus" source URI of the playlist; the result is whatever updatePlaylist
        // reports.
        return PlaylistRequestUtil.updatePlaylist(context, 
                MediaProvider.UdoPlaylists.getContentUri("cirrus", playlistId));
    }

    /**
     * Empties the scratch area.
     *
     * @param context the application <code>Context</code>
     */
    public static void removeAll(Context context) {
        SQLiteDatabase db = CirrusDatabase.getWritableDatabase(context);
        // A null where clause deletes the scratch rows of every playlist.
        db.delete(CirrusDatabase.PlaylistTracks.SCRATCH_TABLE_NAME, null, null);
    }
}
