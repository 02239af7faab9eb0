/*
 * Shared base for track sync operations. Its static readers pull the result count, paging token
 * and track list out of the selectTrackMetadataResponse/selectTrackMetadataResult JSON envelope.
 * getContentValues turns one track's metadata object into a Track row. The lowercased luid it
 * stores is the key that TrackDeleteSyncOperation matches against.
 */
package com.amazon.mp3.amp.service.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class TrackSyncOperation extends SyncOperation {
    protected static final String STATUS_RECYCLED = "RECYCLED";

    /**
     * Column list for metadata requests; getSelectedColumns hands out this one shared instance, so
     * any change by a caller is seen by all.
     */
    private static JSONArray sSelectedColumns = new JSONArray()
            .put("asin")
            .put("albumAsin")
            .put("artistAsin")
            .put("title")
            .put("albumCoverImageMedium")
            .put("albumCoverImageLarge")
            .put("albumCoverImageFull")
            .put("trackNum")
            .put("discNum")
            .put("creationDate")
            .put("lastUpdatedDate")
            .put("purchaseDate")
            .put("purchased")
            .put("uploaded")
            .put("orderId")
            .put("albumName")
            .put("artistName")
            .put("albumArtistName")
            .put("objectId")
            .put("extension")
            .put("status")
            .put("size")
            .put("duration")
            .put("version");

    protected static String getFormattedDate(final long value) {
        return sDateFormat.format(new Date(value));
    }

    /**
     * Returns null when nextResultsToken is absent or JSON null; a missing envelope object throws
     * JSONException.
     */
    protected static String getNextResultsToken(JSONObject result) throws JSONException {
        return result.getJSONObject("selectTrackMetadataResponse")
            .getJSONObject("selectTrackMetadataResult").isNull("nextResultsToken") ? null : result
            .getJSONObject("selectTrackMetadataResponse")
            .getJSONObject("selectTrackMetadataResult").getString("nextResultsToken");
    }

    /**
     * Unlike getTrackCount, this throws JSONException instead of returning -1 when resultCount is
     * absent or null.
     */
    protected static int getResultCount(final JSONObject result) throws JSONException {
        return result.getJSONObject("selectTrackMetadataResponse")
                .getJSONObject("selectTrackMetadataResult")
                .getInt("resultCount");
    }

    protected static JSONArray getSelectedColumns() {
        return sSelectedColumns;
    }

    /**
     * Returns -1 when resultCount is absent or JSON null.
     */
    protected static int getTrackCount(final JSONObject result) throws JSONException {
        return result.getJSONObject("selectTrackMetadataResponse")
            .getJSONObject("selectTrackMetadataResult").isNull("resultCount") ? -1 : result
            .getJSONObject("selectTrackMetadataResponse")
            .getJSONObject("selectTrackMetadataResult").getInt("resultCount");
    }

    protected static JSONArray getTrackList(final JSONObject result) throws JSONException {
        return result.getJSONObject("selectTrackMetadataResponse")
            .getJSONObject("selectTrackMetadataResult").getJSONArray("trackInfoList");
    }

    /**
     * Maps remote metadata field names to Track column names, passing defaults to getInt for
     * numbers: 0, or -1 for duration.
     */
    protected ContentValues getContentValues(final JSONObject object) {
        final ContentValues output = new ContentValues();

        output.put("asin", getString(object, "asin"));
        output.put("album_asin", getString(object, "albumAsin"));
        output.put("artist_asin", getString(object, "artistAsin"));
        output.put("title", getString(object, "title"));
        output.put("album_art_small", getString(object, "albumCoverImageMedium"));
        output.put("album_art_medium", getString(object, "albumCoverImageLarge"));
        output.put("album_art_large", getString(object, "albumCoverImageFull"));
        output.put("track_num", getInt(object, "trackNum", 0));
        output.put("disc_num", getInt(object, "discNum", 0));
        output.put("size", getInt(object, "size", 0));
        output.put("duration", getInt(object, "duration", -1));
        output.put("date_created", getDate(object, "creationDate"));
        output.put("date_updated", getDate(object, "lastUpdatedDate"));
        output.put("date_purchased", getDate(object, "purchaseDate"));
        output.put("extension", getString(object, "extension").toLowerCase(Locale.US));
        output.put("version", getString(object, "version"));

        // Lowercased so lookups by object id match whatever casing the service uses; luid_hash
        // stores String.hashCode of the lowercased value.
        final String luid = getString(object, "objectId").toLowerCase(Locale.US);
        output.put("luid", luid);
        output.put("luid_hash", luid.hashCode());

        final boolean uploaded = "true".equals(getString(object, "uploaded"));
        final boolean purchased = "true".equals(getString(object, "purchased"));
        // The two flags are written only when at least one is true; otherwise neither column
        // appears in the values.
        if (uploaded || purchased) {
            output.put("uploaded", uploaded ? 1 : 0);
            output.put("purchased", purchased ? 1 : 0);
        }

        final String orderId = getString(object, "orderId");
        // A null or empty order id is left out instead of being stored.
        if (orderId != null && orderId.length() > 0) {
            output.put("order_id", orderId);
        }

        final String album = getString(object, "albumName");
        String artist = getString(object, "artistName");
        String albumArtist = getString(object, "albumArtistName");
        // Each empty name is filled from the other, so a track with only one of them gets that
        // name in both columns.
        if (artist.length() == 0) artist = albumArtist;
        if (albumArtist.length() == 0) albumArtist = artist;

        output.put("artist", artist);
        output.put("album_artist", albumArtist);
        output.put("album", album);

        // ids derived from the hash codes of the album artist and album names
        final long albumArtistId = 2147483647L + albumArtist.hashCode();
        final long albumId = 2147483647L + (albumArtistId + 31L * (2147483647L + album.hashCode()));

        output.put("album_id", albumId);
        output.put("album_art_id", albumId);
        output.put("album_artist_id", albumArtistId);

        return output;
    }

    /**
     * Compares the trimmed status with STATUS_RECYCLED, case-sensitively.
     */
    protected boolean isRecycled(final JSONObject track) {
        final String status = getString(track, "status");
        return status.trim().equals(STATUS_RECYCLED);
    }

    TrackSyncOperation(final Context context, final SQLiteDatabase db) {
        super(context, db);
    }
}
