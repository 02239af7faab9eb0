/*
 * Removes tracks from both the local track provider and the file system. deleteTracksFromDevice
 * checks the URI's MIME type, queries local_uri and luid for the matching rows, deletes provider
 * rows whose _id is among those luid values, and only if at least one row was deleted removes each
 * local file and notifies observers. deleteFile is the single file-removal step and can also be
 * called alone.
 */
package com.amazon.mp3.amp.provider.source.local;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.amazon.mp3.util.DbUtil;

import java.io.File;

public final class DeleteUtil {

    private DeleteUtil() {}

    /**
     * Returns true only when the path names an existing, writable regular file that was deleted;
     * directories and missing or read-only files return false without any change.
     */
    public static boolean deleteFile(final String file) {
        final File target = new File(file);
        if (target.exists() && target.isFile() && target.canWrite())
        {
            return target.delete();
        }
        return false;
    }

    /**
     * URIs of other types throw IllegalArgumentException before any query runs. A null or empty
     * result returns without deleting anything, and the cursor is closed in every case.
     */
    public static void deleteTracksFromDevice(Context caller, Uri uri) {
        ContentResolver resolver = caller.getApplicationContext().getContentResolver();
        Cursor uriCheckCursor = null;
        String queryType = resolver.getType(uri);

        /* #1 - Validate URI and setup the target delete URI */
        if ( queryType.equals("vnd.android.cursor.dir/vnd.amazonmp3.track") ||
             queryType.equals("vnd.android.cursor.item/vnd.amazonmp3.track") ||
             queryType.equals("vnd.android.cursor.dir/vnd.amazonmp3.udoplaylisttrack") ||
             queryType.equals("vnd.android.cursor.item/vnd.amazonmp3.udoplaylisttrack") ) {
            uriCheckCursor = resolver.query(uri, new String[] { "local_uri", "luid" }, null, null, null);
        } else {
            throw new IllegalArgumentException("Specified URI is not a Tracks type!");
        }

        try {
            if (!(uriCheckCursor == null || uriCheckCursor.getCount() == 0)) {
                int localUriPos = uriCheckCursor.getColumnIndexOrThrow("local_uri");
                int idPos = uriCheckCursor.getColumnIndexOrThrow("luid");

                /* #2 - Construct the delete filter by using our results from the query */
                int numFiles = uriCheckCursor.getCount();
                StringBuilder whereBuilder = new StringBuilder();
                whereBuilder.append("_id");
                whereBuilder.append(" IN ");
                whereBuilder.append("(");

                uriCheckCursor.moveToFirst();
                // Builds a clause such as _id IN (4,9,12) from three rows, with a comma after
                // every value but the last.
                for (int i = 0; i < numFiles; i++) {
                    whereBuilder.append(uriCheckCursor.getLong(idPos));
                    if (i < (numFiles -1)) {
                        whereBuilder.append(",");
                    }
                   uriCheckCursor.moveToNext();
                }
                whereBuilder.append(")");

                /* #3 - Delete our targets from the local track provider */
                if (resolver.delete(LocalMediaSource.BASE_TRACK_URI, whereBuilder.toString(), null) > 0) {
                    /* #4 - Delete target from fs */
                    uriCheckCursor.moveToFirst();
                    // Files are removed only after the provider delete succeeds; a file that
                    // cannot be deleted is skipped without stopping the loop.
                    for (int i = 0; i < numFiles; i++) {
                        deleteFile(uriCheckCursor.getString(localUriPos));
                        uriCheckCursor.moveToNext();
                    }
                    /* #5 - Notify listeners of change to system */
                    caller.getContentResolver().notifyChange(Uri.parse("content://media"), null);
                    // Observers of both the general media authority and the app's own media
                    // authority are told the track set changed.
                    caller.getContentResolver().notifyChange(Uri.parse("content://com.amazon.mp3.Media"), null);
                }
            }
        } finally {
            DbUtil.closeCursor(uriCheckCursor);
        }
    }
}
