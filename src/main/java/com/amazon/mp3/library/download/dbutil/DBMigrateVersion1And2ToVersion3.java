/*
 * Upgrades a download database from schema version 1 or 2 to version 3 by copying the
 * still-pending downloads out of the legacy Track and Purchase tables into the DownloadItems,
 * album and Tracks tables, then dropping the legacy tables. applyUpgrade reads every Track row
 * into per-purchase lists of field maps, keyed by the old purchaseId. For each purchase it looks
 * up the device token and ASIN in Purchase. It then calls createDownloadItem for the parent row,
 * and processTrack or processAlbum for the child rows linked to that row's id. The maps built
 * during the read are the only state shared between these steps.
 */
package com.amazon.mp3.library.download.dbutil;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.amazon.mp3.R;
import com.amazon.mp3.library.download.DownloadLibraryType;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.library.download.item.DownloadItemType;
import com.amazon.mp3.library.download.item.DownloadProviderType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for migrating db versions 1 and 2 to 3
 */
public abstract class DBMigrateVersion1And2ToVersion3
{
    /**
     * Downloaded files enumerations used to group old table information
     */
    private static enum OldState
    {
        /**
         * Legacy numeric state codes as stored in the stateId column of the old Track table; the
         * migration only uses them to decide which rows to skip.
         */
        DOWNLOADING(0),
        WAITING(1),
        PAUSED(2),
        PAUSING(3),
        CANCELED(4),
        CANCELING(5),
        RETRYING(6),
        INVALID_CONNECTIVITY(7),
        OUTPUT_STREAM_ERROR(8),
        NETWORK_ERROR(9),
        EXPIRED(10),
        DOWNLOADED(11),
        UNKNOWN(-1);

        int nState;

        private OldState(int state)
        {
            nState = state;
        }

        /**
         * Maps a stored code to its constant through the switch; any value outside 0 to 11, such
         * as 12 or -5, yields UNKNOWN, and UNKNOWN rows are still migrated because only
         * DOWNLOADED, CANCELED and CANCELING are filtered out.
         */
        public static OldState getState(int state) {

            switch (state) {
                case 0:
                    return OldState.DOWNLOADING;
                case 1:
                    return OldState.WAITING;
                case 2:
                    return OldState.PAUSED;
                case 3:
                    return OldState.PAUSING;
                case 4:
                    return OldState.CANCELED;
                case 5:
                    return OldState.CANCELING;
                case 6:
                    return OldState.RETRYING;
                case 7:
                    return OldState.INVALID_CONNECTIVITY;
                case 8:
                    return OldState.OUTPUT_STREAM_ERROR;
                case 9:
                    return OldState.NETWORK_ERROR;
                case 10:
                    return OldState.EXPIRED;
                case 11:
                    return OldState.DOWNLOADED;
                default:
                    return UNKNOWN;
            }
        }

        public int getState() {

            return nState;
        }
    }

    /**
     * Column names of the legacy Track table, plus the last two from the legacy Purchase table;
     * the Track names also serve as the keys of the per-track maps handed to createDownloadItem
     * and processTrack.
     */
    private static final String STR_CREATOR = "creator";
    private static final String STR_ASIN = "ASIN";
    private static final String STR_TITLE = "title";
    private static final String STR_TRACKNUM = "trackNum";
    private static final String STR_ALBUM = "album";
    private static final String STR_ALBUM_ARTIST = "albumPrimaryArtist";
    private static final String STR_LOCATION = "location";
    private static final String STR_IMAGE = "image";
    private static final String STR_DISCNUM = "discNum";
    private static final String STR_PURCHASEID = "purchaseId";
    private static final String STR_STATEID = "stateId";
    private static final String STR_TIMESTAMP = "timestamp";
    private static final String STR_DISPLAYORDER = "displayOrder";
    private static final String STR_PURCHASE_ASIN = "purchaseASIN";
    private static final String STR_DEVICETOKEN = "purchaseDeviceToken";

    /**
     * The inserts below write to DownloadItems, Tracks and the album table, so those version 3
     * tables must already exist. SQLiteDatabase.insert reports a failure by returning -1 rather
     * than throwing.
     */
    public static void applyUpgrade(Resources res, SQLiteDatabase db)
    {
        // The StateSortOrder table is no longer used
        // just ignore if it doesnt exist
        try {db.execSQL("DROP TABLE IF EXISTS StateSortOrder;");}
        catch (SQLiteException sqle) {}


        // Keyed by the old purchase id; it stays null when the Track table cannot be queried, and
        // then nothing is migrated.
        HashMap<Integer, ArrayList<HashMap<String, Object>>> purchases = null;
        Cursor cursor = null;

        // Read all the Tracks and their Purchases
        try
        {
            // rawQuery throws SQLiteException when Track does not exist, which leaves cursor null
            // and skips straight to dropping the legacy tables.
            cursor = db.rawQuery("SELECT * FROM Track", null);
        }
        catch (SQLiteException se)
        {
            // just ignore if it doesnt exist
        }
        if (cursor != null) {
            try {
                purchases = new HashMap<Integer, ArrayList<HashMap<String, Object>>>();

                // Column indexes are resolved once, before the row loop, so every row reuses them.
                int creatorIndex = cursor.getColumnIndexOrThrow(STR_CREATOR);
                int ASINIndex = cursor.getColumnIndexOrThrow(STR_ASIN);
                int titleIndex = cursor.getColumnIndexOrThrow(STR_TITLE);
                int trackNumIndex = cursor.getColumnIndexOrThrow(STR_TRACKNUM);
                int albumIndex = cursor.getColumnIndexOrThrow(STR_ALBUM);
                int albumPrimaryArtistIndex = cursor.getColumnIndexOrThrow(STR_ALBUM_ARTIST);
                int locationIndex = cursor.getColumnIndexOrThrow(STR_LOCATION);
                int imageIndex = cursor.getColumnIndexOrThrow(STR_IMAGE);
                int discNumIndex = cursor.getColumnIndexOrThrow(STR_DISCNUM);
                int purchaseIdIndex = cursor.getColumnIndexOrThrow(STR_PURCHASEID);
                int stateIdIndex = cursor.getColumnIndexOrThrow(STR_STATEID);
                int timeStampIndex = cursor.getColumnIndexOrThrow(STR_TIMESTAMP);
                int displayOrderIndex = cursor.getColumnIndexOrThrow(STR_DISPLAYORDER);

                while (cursor.moveToNext())
                {
                    HashMap<String, Object> trackInfo = new HashMap<String, Object>();
                    // purchaseId is read into a local because it is both stored in the map and
                    // used as the grouping key below.
                    int purchaseId = cursor.getInt(purchaseIdIndex);
                    int nState = cursor.getInt(stateIdIndex);

                    // Ignore tracks in the downloaded or canceled state,
                    // we don't really care to migrate them
                    OldState state = OldState.getState(nState);
                    // For example, a row with stateId 11 (DOWNLOADED) or 4 (CANCELED) is dropped
                    // here, while 2 (PAUSED) or 9 (NETWORK_ERROR) is carried over.
                    if (state == OldState.DOWNLOADED
                            || state == OldState.CANCELED
                            || state == OldState.CANCELING) {
                        continue;
                    }

                    // grab track info
                    trackInfo.put(STR_CREATOR, cursor.getString(creatorIndex));
                    trackInfo.put(STR_ASIN, cursor.getString(ASINIndex));
                    trackInfo.put(STR_TITLE, cursor.getString(titleIndex));
                    trackInfo.put(STR_TRACKNUM, cursor.getInt(trackNumIndex));
                    trackInfo.put(STR_ALBUM, cursor.getString(albumIndex));
                    trackInfo.put(STR_ALBUM_ARTIST, cursor.getString(albumPrimaryArtistIndex));
                    trackInfo.put(STR_LOCATION, cursor.getString(locationIndex));
                    trackInfo.put(STR_IMAGE, cursor.getString(imageIndex));
                    trackInfo.put(STR_DISCNUM, cursor.getInt(discNumIndex));
                    trackInfo.put(STR_PURCHASEID, purchaseId);
                    trackInfo.put(STR_STATEID, cursor.getInt(stateIdIndex));
                    trackInfo.put(STR_TIMESTAMP, cursor.getFloat(timeStampIndex));
                    trackInfo.put(STR_DISPLAYORDER, cursor.getInt(displayOrderIndex));

                    // add track info to purchases list
                    ArrayList<HashMap<String, Object>> tracks = purchases.get(purchaseId);
                    // A purchase's list is only created when its first kept track arrives, so
                    // every list in the map holds at least one track. The one-track and
                    // more-than-one branches below therefore cover every purchase.
                    if (tracks == null)
                    {
                        tracks = new ArrayList<HashMap<String, Object>>();
                        purchases.put(purchaseId, tracks);
                    }
                    tracks.add(trackInfo);
                }

                // Close the cursor
                cursor.close();

                // For each old purchase create a new download item
                // being a track or album based on the number of tracks in the purchase
                for (Map.Entry<Integer, ArrayList<HashMap<String, Object>>> purchase
                        : purchases.entrySet())
                {
                    String purchaseDeviceToken = null, purchaseASIN = null;
                    int prevOrderId = purchase.getKey();
                    // The purchase time is the moment of migration, not a value from the old data.
                    long purchaseTime = System.currentTimeMillis();
                    // Stays TRACK unless the purchase has more than one kept track.
                    DownloadItemType type = DownloadItemType.TRACK;

                    // First get asin and purchase device token from the Purchases table
                    cursor = db.rawQuery("SELECT * FROM Purchase WHERE _id=" + prevOrderId, null);
                    // A Purchase row with this id is required; when there are zero rows, the token
                    // and ASIN stay null and the purchase is skipped below.
                    if (cursor != null && cursor.getCount() > 0) {
                        try
                        {
                            cursor.moveToFirst();

                            int purchaseDeviceTokenIndex = cursor
                                    .getColumnIndexOrThrow(STR_DEVICETOKEN);
                            purchaseDeviceToken = cursor.getString(purchaseDeviceTokenIndex);

                            int purchaseASINIndex = cursor.getColumnIndexOrThrow(STR_PURCHASE_ASIN);
                            purchaseASIN = cursor.getString(purchaseASINIndex);
                        }
                        catch (SQLiteException se2)
                        {
                            // unreadable purchase, skipped below
                        }
                        finally
                        {
                            cursor.close();
                        }
                    }
                    else if (cursor != null)
                    {
                        cursor.close();
                    }

                    // may not have a purchase device token in some cases
                    // in that case we bail and don't convert the purchase
                    if (purchaseDeviceToken == null)
                    {
                        // Purchases with no row, an unreadable row or a null token stop here, so
                        // none of their tracks are carried over.
                        continue;
                    }

                    // no purchase ASIN? bail
                    if (purchaseASIN == null)
                    {
                        continue;
                    }

                    // create a new download item based on the number
                    // of tracks. if there's more than 1 make an album
                    // otherwise make a track item
                    long newOrderID = 0;
                    ArrayList<HashMap<String, Object>> tracks = purchase.getValue();
                    // Example: a purchase with three kept tracks becomes one ALBUM row in
                    // DownloadItems, labelled with the first track's album, one album row with
                    // track_count 3, and three Tracks rows sharing newOrderID. A purchase with one
                    // kept track becomes a TRACK item and a single Tracks row.
                    if (tracks.size() == 1)
                    {
                        // The returned row id of the new DownloadItems row is what links the child
                        // rows inserted next.
                        newOrderID = createDownloadItem(res, db, purchaseDeviceToken, type, purchaseASIN,
                                purchaseTime, tracks.get(0));
                        processTrack(db, newOrderID, tracks.get(0));
                    }
                    else if (tracks.size() > 1)
                    {
                        type = DownloadItemType.ALBUM;
                        newOrderID = createDownloadItem(res, db, purchaseDeviceToken, type, purchaseASIN,
                                purchaseTime, tracks.get(0));
                        processAlbum(db, newOrderID, tracks);
                    }
                }
            } catch (SQLiteException se) {
                // stop migrating if the old tables can't be read
            } finally {
                cursor.close();
            }
        }

        // Nuke the old tables
        try {db.execSQL("DROP TABLE IF EXISTS Track;");} catch (SQLiteException sqle) {}
        // Like Track just above, Purchase is dropped whether the migration finished or stopped on
        // a caught SQLiteException, so rows not yet converted are not kept.
        try {db.execSQL("DROP TABLE IF EXISTS Purchase;");} catch (SQLiteException sqle) {}
    }

    /**
     * Create the download item
     *
     * @param res the android resources
     * @param db the target database
     * @param purchaseDeviceToken the purchase device token
     * @param type the download type
     * @param purchaseASIN the purchase asin
     * @param purchaseTime the purchase time
     * @param trackInfo the track information for the metadata
     * @return the id of the new download item
     */
    private static long createDownloadItem(Resources res, SQLiteDatabase db,
                                          String purchaseDeviceToken, DownloadItemType type,
                                          String purchaseASIN, long purchaseTime,
                                          HashMap<String, Object> trackInfo)
    {
        String text = null;

        ContentValues downloadCV = new ContentValues();
        // Every migrated item gets the DIRECT provider and the WAITING state, whatever its old
        // state was, such as PAUSED or NETWORK_ERROR.
        downloadCV.put("provider_type",
                DownloadProviderType.DIRECT.mId);
        downloadCV.put("item_type", type.mId);
        downloadCV.put("state", DownloadItemState.WAITING.mId);
        downloadCV.put("purchase_ASIN", purchaseASIN);
        downloadCV.put("purchase_device_token", purchaseDeviceToken);
        downloadCV.put("purchase_time", purchaseTime);

        // The label is the localized type string, then the separator, then a name. For ALBUM the
        // name is the album field of the first track passed in; for TRACK it is that track's
        // title.
        switch (type)
        {
            case ALBUM:
                text = DownloadItemType.getTypeString(res, DownloadItemType.ALBUM);
                text += res.getString(R.string.dmusic_download_type_separator);
                text += trackInfo.get(STR_ALBUM);
                break;

            case TRACK:
                text = DownloadItemType.getTypeString(res, DownloadItemType.TRACK);
                text += res.getString(R.string.dmusic_download_type_separator);
                text += trackInfo.get(STR_TITLE);

                // Only TRACK items get the ASIN, artist and album status columns; album items
                // leave these unset.
                downloadCV.put("status_asin", (String) trackInfo.get(STR_ASIN));
                downloadCV.put("status_text2", (String) trackInfo.get(STR_CREATOR));
                downloadCV.put("status_text3", (String) trackInfo.get(STR_ALBUM));
                break;
        }
        // The same label fills the list text, the notification status and the first status line.
        downloadCV.put("list_item_text", text);
        downloadCV.put("notify_status", text);
        downloadCV.put("status_text1", text);

        // Passing "_id" as the null-column hack lets the insert go through even if the values were
        // empty; the result is the new row id, or -1 on failure.
        return db.insert("DownloadItems", "_id", downloadCV);
    }

    /**
     * Writes one album row and then one Tracks row per entry, all carrying the same download item
     * id; the album title comes from the first entry.
     */
    private static void processAlbum(SQLiteDatabase db, long downloadItemId,
                                     ArrayList<HashMap<String, Object>> trackInfoList)
    {
        // track_count counts only tracks kept after state filtering; for example, an old album of
        // 10 tracks with 2 already DOWNLOADED gets a count of 8.
        int numTracks = trackInfoList.size();
        String albumTitle = (String) trackInfoList.get(0).get(STR_ALBUM);

        ContentValues albumCV = new ContentValues();
        albumCV.put("download_item_id", downloadItemId);
        albumCV.put("title", albumTitle);
        albumCV.put("track_count", numTracks);

        db.insert(DownloadLibraryType.getTableName(DownloadItemType.ALBUM),
                "_id", albumCV);

        // Each track is linked to the download item id, not to the album row just inserted.
        for (HashMap<String, Object> trackInfo : trackInfoList) {
            processTrack(db, downloadItemId, trackInfo);
        }
    }

    /**
     * Process the database entry for this track record.
     * This consists of inserting it into the given database.
     *
     * @param db The database.
     * @param trackInfo The entity representing the record for this track entry.
     */
    private static void processTrack(SQLiteDatabase db, long downloadItemId,
                                     HashMap<String, Object> trackInfo)
    {
        // The casts match the types stored in applyUpgrade, with String for text fields and
        // Integer for trackNum and discNum. The old location becomes remote_uri, while local_uri
        // is left to its column default of NULL.
        ContentValues trackCV = new ContentValues();
        trackCV.put("download_item_id", downloadItemId);
        trackCV.put("asin", (String)trackInfo.get(STR_ASIN));
        trackCV.put("title", (String)trackInfo.get(STR_TITLE));
        trackCV.put("artist", (String)trackInfo.get(STR_CREATOR));
        trackCV.put("album_artist", (String)trackInfo.get(STR_ALBUM_ARTIST));
        trackCV.put("album", (String)trackInfo.get(STR_ALBUM));
        trackCV.put("track_num", (Integer)trackInfo.get(STR_TRACKNUM));
        trackCV.put("remote_uri", (String)trackInfo.get(STR_LOCATION));
        trackCV.put("disc_num", (Integer)trackInfo.get(STR_DISCNUM));
        // Size is set to Integer.MIN_VALUE rather than the schema default of 0.
        trackCV.put("size", Integer.MIN_VALUE);
        // New track rows start in WAITING, matching the state given to their parent download item.
        trackCV.put("state", DownloadItemState.WAITING.mId);

        db.insert("Tracks", "_id", trackCV);
    }
}
