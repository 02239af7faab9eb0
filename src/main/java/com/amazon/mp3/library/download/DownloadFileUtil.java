package com.amazon.mp3.library.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;

import com.amazon.mp3.amp.provider.source.cirrus.CirrusDatabase;
import com.amazon.mp3.amp.service.player.StreamCache;
import com.amazon.mp3.util.FileUtil;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.StorageInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/*
 *  Generates a file name based on the Options that are passed in. This
 *  implementation generates file name as:
 * 
 *     $STORAGE$/amazonmp3/$ARTIST$/$ALBUM$/[$ASIN$_][$DISC$_][$TRACK_NO$_]-_$TRACK_NAME$.$EXT$
 * 
 *     Where: 
 *     $STORAGE$    = the absolute path of the external storage
 *     $ARTIST$     = the track's album artist, or artist name
 *     $ALBUM$      = the track's album name
 *     $ASIN$       = the track's asin (optional)
 *     $DISC$       = the track's disc number, as "(disc_N)" (optional)
 *     $TRACK_NO$   = the track's track number, two digits (optional)
 *     $TRACK_NAME$ = the track's name
 *     $EXT$        = the file extension, "mp3" by default
 */
public class DownloadFileUtil extends FileUtil {
    private static final String LOGTAG = "DownloadFilenameUtil";

    private static final String sAMAZONMP3_DIR = "amazonmp3";

    private static final String sDIR_SEPARATOR = "/";
    private static final String sFIELD_SEPARATOR = "_";
    private static final String sTRACKNAME_SEPARATOR = "-_";
    private static final String sDEFAULT_FILE_TYPE = "mp3";

    private static final String sSTR_UNKNOWN = "(Unknown ";
    private static final String sSTR_CLOSE_UNKNOWN = ")";
    private static final String sSTR_ARTIST = "Artist";
    private static final String sSTR_ALBUM = "Album";
    private static final String sSTR_TITLE = "Title";

    public static String findFilenameForTrack(DownloadLibraryType.Tracks trackItem) {
        return findFilenameForTrack(trackItem.getBundleForFilename());
    }

    /**
     * Prefers the in-progress ".download" name, then the final name. Returns null when neither
     * passes isFilenameValid.
     */
    public static String findFilenameForTrack(Bundle options) {
        // return the result of either one
        String filename = getWorkingOutputFilenameForTrack(options);
        if (isFilenameValid(filename)) {
            return filename;
        }
        filename = getFinalOutputFilenameForTrack(options);
        return (isFilenameValid(filename) ? filename : null);
    }

    public static String getWorkingOutputFilenameForTrack(DownloadLibraryType.Tracks trackItem) {
        return getWorkingOutputFilenameForTrack(trackItem.getBundleForFilename());
    }

    /**
     * Appends ".download" to the final name, so ".../-_T.mp3" becomes ".../-_T.mp3.download".
     * Stays null when no final name can be built.
     */
    public static String getWorkingOutputFilenameForTrack(Bundle options) {
        String filename = getFinalOutputFilenameForTrack(options);
        if (filename != null) {
            filename += ".download";
        }
        return filename;
    }

    public static String getFinalOutputFilenameForTrack(DownloadLibraryType.Tracks trackItem) {
        return getFinalOutputFilenameForTrack(trackItem.getBundleForFilename());
    }


    /**
     * Returns null when external storage is not mounted, is unavailable or has no path. Example:
     * album_artist "A", album "B", asin "X1", disc_num "1", track_num "3", title "T" and no
     * extension give <storage>/amazonmp3/A/B/X1_(disc_1)_03_-_T.mp3. With none of the optional
     * fields the name ends in B/-_T.mp3.
     */
    public static String getFinalOutputFilenameForTrack(Bundle options) {
        // get the storage path
        final StorageInfo storageInfo = StorageInfo.getInstance();
        File file = null;
        try {
            if (storageInfo.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                file = storageInfo.getExternalStorageDirectory();
            }
        } catch (StorageInfo.DeviceNotAvailableException e) {
            return null;
        }

        if (file == null) {
            return null;
        }
        final String storagePath = file.getAbsolutePath();
        if (storagePath == null) {
            return null;
        }

        // get the metadata we're interested in for generating the filename
        String artist = getMetadata(options, "album_artist");
        // album_artist is preferred; artist is used only when album_artist is missing or empty.
        if (artist == null) {
            artist = getMetadata(options, "artist");
        }
        final String album = getMetadata(options, "album");
        final String track = getMetadata(options, "title");
        String trackNum = getMetadata(options, "track_num");
        if (trackNum != null) {
            try {
                // Pads to at least two digits: "3" becomes "03", while "12" and "123" stay as they
                // are. A non-numeric value is kept unchanged.
                trackNum = String.format("%1$02d", Integer.parseInt(trackNum));
            } catch (NumberFormatException nfe) {
                Log.debug(LOGTAG, "Could not parse int", nfe);
            }
        }
        String discNum = getMetadata(options, "disc_num");
        if (discNum != null) {
            try {
                // A non-numeric disc number is kept as the raw value, without the "(disc_"
                // wrapper.
                discNum = String.format("(disc_%d)", Integer.parseInt(discNum));
            } catch (Exception nfe) {
                Log.debug(LOGTAG, "Could not parse int", nfe);
            }
        }
        final String asin = getMetadata(options, "asin");

        // substitute defaults for missing metadata
        artist = sanitizeMetadata(artist, sSTR_ARTIST);
        // Missing parts become placeholders such as "(Unknown Album)", so no directory level is
        // ever empty.
        final String sanitizedAlbum = sanitizeMetadata(album, sSTR_ALBUM);
        final String sanitizedTrack = sanitizeMetadata(track, sSTR_TITLE);

        // now construct the filename
        final StringBuilder sb = new StringBuilder();
        sb.append(storagePath).append(sDIR_SEPARATOR);
        sb.append(sAMAZONMP3_DIR).append(sDIR_SEPARATOR);
        sb.append(artist).append(sDIR_SEPARATOR);
        sb.append(sanitizedAlbum).append(sDIR_SEPARATOR);
        // Each optional field carries a trailing "_". Together with the "-_" separator this gives
        // names like "03_-_T".
        if (asin != null) {
            sb.append(asin).append(sFIELD_SEPARATOR);
        }
        if (discNum != null) {
            sb.append(discNum).append(sFIELD_SEPARATOR);
        }
        if (trackNum != null) {
            sb.append(trackNum).append(sFIELD_SEPARATOR);
        }

        String filetype = getMetadata(options, "extension");
        if (filetype == null || "".equals(filetype)) {
            filetype = sDEFAULT_FILE_TYPE;
        }
        sb.append(sTRACKNAME_SEPARATOR).append(sanitizedTrack).append(".").append(filetype);

        // pre-emptively ensure that the filename is under max filename length
        return trimPath(sb.toString());
    }

    /**
     * Null or empty input becomes "(Unknown <key>)", for example "(Unknown Title)".
     */
    private static String sanitizeMetadata(String str, String key) {
        if (str == null || str.length() == 0) {
            str = sSTR_UNKNOWN + key + sSTR_CLOSE_UNKNOWN;
        }
        return str;
    }

    /**
     * Empty values count as missing and come back as null. Every other value passes through
     * replaceInvalidPathChars, so all path parts, asin and extension included, are filtered.
     */
    private static String getMetadata(Bundle options, String key) {
        final String value = options.getString(key);
        return ((value == null || value.length() <= 0)
                ? null
                : replaceInvalidPathChars(value));
    }

    //
    // Utility methods
    //

    /*
     * The filename must be fully-qualified - this is not a directory check, more a "this is the last directory in an existing tree"
     */
    public static boolean hasEnoughFreeSpace(String filename, long spaceRequired) {
        // A null or empty name reports too little space. Twice the requested space must be free:
        // 5,000,000 bytes needs 10,000,000 available.
        if (filename == null || filename.length() == 0) {
            return false;
        }

        // walk back through the filename until a directory is found to exist
        File file = new File(filename);
        // Walks up to the nearest existing directory, stepping past the name itself when it is an
        // existing file.
        while (!file.exists() || file.isFile()) {
            file = new File(file.getParent());
        }
        // if the system root directory is reached, return fail
        if (file.equals(Environment.getRootDirectory())) {
            // Reaching the system root directory counts as failure.
            return false;
        }

        // check for how much space is available
        return (spaceRequired * 2 <= FileUtil.getFreeSpace(file.getAbsolutePath()));
    }
    
    /**
     * Opens the working ".download" file and truncates any earlier partial content. Returns null
     * when space is short or the file cannot be opened.
     */
    public static FileOutputStream openOutputStream(Bundle options, int cloudFileSize) {
        // get the output file to open and make sure we can write at least cloudFileSize bytes
        final String filename = getWorkingOutputFilenameForTrack(options);
        if (hasEnoughFreeSpace(filename, cloudFileSize)) {
            FileUtil.createDirectory(filename);
            try {
                return new FileOutputStream(filename, false);
            } catch (FileNotFoundException fnfe) {
                Log.debug(LOGTAG, "could not open filename: %s", filename);
            }
        }
        return null;
    }


    /*
     *  Store the track luid and its local uri in the local tracks table,
     *  then clear the track from the stream cache.
     */
    public static void updateLocalTracksTable(Context context, String track_luid, String localUri) {
        // With a null luid or uri this only logs; nothing is written and the stream cache is left
        // alone.
        if (track_luid == null || localUri == null) { // check our inputs
            Log.debug(LOGTAG, "Could not insert local tracks row for: %s, %s", track_luid, localUri);
        } else {
            // prepare the content values
            final ContentValues contentValues = new ContentValues(2);
            contentValues.put("track_luid", track_luid);
            contentValues.put("local_uri", localUri);
    
            long result = -1;
            final SQLiteDatabase db = CirrusDatabase.getWritableDatabase(context);
            // The delete and the insert run in one transaction, so this method leaves at most one
            // row per track_luid.
            db.beginTransaction();
            try {
               // clear record in local tracks table if it exists
               db.delete("LocalTrackUri", "track_luid=?", new String[] { track_luid });
    
               result = db.insert("LocalTrackUri", null, contentValues);
    
               db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
    
            if (result < 0) {
                Log.warning(LOGTAG, "Database insert failed for: %s, %s", track_luid, localUri);
            } else {
                Log.debug(LOGTAG, "Download complete - stored the following in local tracks table: %s, %s", track_luid, localUri);
            }

            // The stream cache entry is cleared even when the insert failed.
            StreamCache.getInstance(context).clearTrack(track_luid);
        }
    }

}
