/*
 * Keeps a single SQLite store of queued downloads: each queued unit is a parent row in
 * DownloadItems, its tracks are rows in Tracks, and album, artist and playlist units also get one
 * row in a grouped table, with both kinds of child row pointing back through download_item_id. New
 * entries come from store purchase results through handleDirectPurchase and from Cirrus bundles
 * through addCirrusItem, and both paths insert the parent first so its row id can be stamped on
 * every child. The other methods query, count, reset and delete parent rows by state, retry count,
 * provider type or id. Lookups return DownloadLibraryType wrapper objects built from a row id and
 * this library. One instance, created lazily by getInstance, owns the writable database handle
 * that every method shares.
 */
package com.amazon.mp3.library.download;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;

import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.amp.activity.playlist.PlaylistUtil;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.ProviderSourceFactory;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusPlaylistScratch;
import com.amazon.mp3.amp.provider.source.local.LocalMediaSource;
import com.amazon.mp3.library.download.cirrus.CirrusUriBundle;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.library.download.item.DownloadItemStateSQL;
import com.amazon.mp3.library.download.item.DownloadItemType;
import com.amazon.mp3.library.download.item.DownloadProviderType;
import com.amazon.mp3.store.account.purchase.Purchasable;
import com.amazon.mp3.store.account.purchase.PurchaseResult;
import com.amazon.mp3.store.metadata.MetadataMap;
import com.amazon.mp3.store.metadata.Track;
import com.amazon.mp3.store.metadata.TrackList;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Construction is private, so every caller shares the one instance from getInstance and, through
 * it, the one mDatabase handle.
 */
public final class DownloadLibrary {
    private static final String TAG = "DownloadLibrary";

    private static final String DATABASE_FILENAME = "DownloadLibrary.db";

    /**
     * Raw SQL run by getDownloadItemCount; it counts every parent row whatever its state or
     * provider.
     */
    private static final String SQL_DOWNLOADITEM_COUNT_QUERY = "SELECT COUNT(*) FROM DownloadItems;";

    /**
     * Passed with the file name to DatabaseHelper when the writable database is opened.
     */
    private static final int SCHEMA_VERSION = 3;

    /**
     * insertUdoPlaylistTracks flushes its batch once the batch holds more than this many entries,
     * so a full batch carries 101 rows.
     */
    private static final int BULK_INSERT_MAX = 100;

    /**
     * Column positions in sVerifyItemsProjection: 1 is local_uri and 3 is tracks_luid_hash, so
     * these must change together with the array order.
     */
    private static final int sProjDownloadItemLocalUri = 1;
    private static final int sProjDownloadItemTracksLUIDHash = 3;

    /**
     * Projection used only by isDownloadItemUnique; its order fixes the meaning of the two index
     * constants above.
     */
    private static final String[] sVerifyItemsProjection = new String[] {
            "_id", "local_uri",
            "local_uri_hash", "tracks_luid_hash"
    };

    /**
     * Guarded by the class lock in getInstance so that concurrent first calls cannot build two
     * instances with two database handles.
     */
    private static DownloadLibrary sInstance;

    /**
     * Application context used for string resources and for building AccountCredentials when
     * purchases are recorded.
     */
    private Application mApplication;

    /**
     * Opened once in initialize and used by every method; no method here reopens it.
     */
    private SQLiteDatabase mDatabase;

    private DownloadLibrary(final Context applicationContext) {
        // The instance lives for the whole process, so it keeps the application context rather
        // than whatever context was passed; the cast requires that context to be an Application.
        mApplication = (Application)applicationContext.getApplicationContext();
        initialize(mApplication);
    }

    /**
     * Inserts one Tracks row under downloadItemId and returns its row id, or -1 when
     * SQLiteDatabase.insert fails. Every bundle key becomes a column name, so the bundle may carry
     * only keys that exist in Tracks.
     */
    private long addCirrusTrack(final long downloadItemId, final String localUri,
            final Bundle trackBundle) {
        // copy the track values
        final ContentValues values = new ContentValues();
        for (final String key : trackBundle.keySet()) {
            // Bundle.getString yields null for a value that is not a String, so such entries are
            // stored as NULL rather than converted.
            values.put(key, trackBundle.getString(key));
        }
        // Put after the copy loop so these two values replace any bundle entries with the same
        // keys: every track starts WAITING and shares the parent's local_uri.
        values.put("local_uri", localUri);
        values.put("state", DownloadItemState.WAITING.getId());

        // create the track
        return createTrackItem(downloadItemId, values);
    }

    /**
     * Records a first-time purchase. Returns false when the result lacks a track list or
     * purchasable, or when any track insert fails; rows inserted before a failure stay in the
     * database. Example: an album of 10 tracks with 9 successful inserts returns false but leaves
     * the parent row, the album row and 9 track rows.
     */
    private boolean addDirectPurchase(final PurchaseResult purchaseResult) {
        final TrackList trackList = purchaseResult.getTrackList();
        final Purchasable purchasable = purchaseResult.getPurchasable();

        // verify the purchase
        if (trackList == null || purchasable == null) {
            return false;
        }

        final String itemTitle = DownloadLibraryType.getDownloadItemTitle(
                mApplication.getResources(), purchasable);
        Log.verbose(TAG, "DownloadLibrary - addDirectPurchase - itemTitle: %s", itemTitle);

        // setup generic item values
        final ContentValues genericItemValues = new ContentValues();

        // One ContentValues map is shared by every parent row this purchase creates;
        // createDownloadItem adds its own keys to it before each insert.
        genericItemValues.put("purchase_device_token",
                purchaseResult.getDeviceToken());
        genericItemValues.put("purchase_ASIN",
                purchaseResult.getPurchasable().getASIN());
        // Zero places the last retry far in the past, so the retry-time condition in
        // getAllExpiredDirectDownloads holds for this row whenever now minus the retry threshold
        // is positive.
        genericItemValues.put("purchase_last_retry_time", 0);
        genericItemValues.put("purchase_user_name",
                new AccountCredentials(mApplication).getEmailAddress());
        genericItemValues.put("list_item_text", itemTitle);
        genericItemValues.put("notify_status", itemTitle);
        genericItemValues.put("status_text1", itemTitle);

        final int trackSize = trackList.size();
        // Album purchases become one parent row of type ALBUM with all tracks beneath it; any
        // other purchase becomes one TRACK parent per track.
        if (purchasable.isAlbumPurchase()) {
            // create the grouped album item
            final long groupedItemDownloadItemId = createDownloadItem(DownloadProviderType.DIRECT,
                    DownloadItemType.ALBUM, DownloadItemState.WAITING, null, 0, 0,
                    genericItemValues);
            // The null bundle is allowed because only the PLAYLIST case reads it; the grouped row
            // id returned here is not checked.
            createGroupedItem(null, groupedItemDownloadItemId, DownloadItemType.ALBUM,
                    purchasable.getTitle(), trackList.size());

            // add the album tracks
            int tracksAdded = 0;
            // A track counts only when its insert returned a row id other than -1.
            for (final Track track : trackList) {
                if (addDirectPurchaseTrack(groupedItemDownloadItemId, track)) {
                    tracksAdded++;
                }
            }

            // check for successful album track addition
            if (tracksAdded != trackSize) {
                return false;
            }
        } else {
            // add each track
            int tracksAdded = 0;
            // Each track gets its own parent row. Because the same map is reused, the status_*
            // keys are overwritten before each insert so every parent shows its own track's artist
            // and album.
            for (final Track track : trackList) {
                // the status information is specific to each track
                genericItemValues.put("status_asin",
                        track.getValue("ASIN"));
                genericItemValues.put("status_text1", itemTitle);
                genericItemValues.put("status_text2",
                        track.getValue("creator"));
                genericItemValues.put("status_text3",
                        track.getValue("album"));

                // create the download item
                final long trackDownloadItemId = createDownloadItem(DownloadProviderType.DIRECT,
                        DownloadItemType.TRACK, DownloadItemState.WAITING, null, 0, 0,
                        genericItemValues);

                // add the track
                if (addDirectPurchaseTrack(trackDownloadItemId, track)) {
                    tracksAdded++;
                }
            }

            // check for successful track addition
            if (tracksAdded != trackSize) {
                return false;
            }
        }

        return true;
    }

    /**
     * Maps purchase metadata keys to Tracks columns and inserts the row under downloadItemId; true
     * when the insert returned a row id other than -1.
     */
    private boolean addDirectPurchaseTrack(final long downloadItemId, final MetadataMap trackInfo) {
        final String asin = trackInfo.getValue("ASIN");
        final ContentValues values = new ContentValues();
        final String screenName = trackInfo.getValue("title");
        values.put("asin", asin);
        values.put("title", screenName);
        values.put("artist", trackInfo.getValue("creator"));
        values.put("album_artist",
                trackInfo.getValue("albumPrimaryArtist"));
        values.put("album", trackInfo.getValue("album"));
        // Metadata values are stored as strings; numeric columns such as track_num, disc_num and
        // size rely on SQLite type affinity for conversion.
        values.put("track_num", trackInfo.getValue("trackNum"));
        values.put("remote_uri", trackInfo.getValue("location"));

        values.put("disc_num", trackInfo.getValue("discNum"));
        values.put("size", trackInfo.getValue("fileSize"));
        values.put("state", DownloadItemState.WAITING.getId());
        Log.verbose(TAG, "DownloadLibrary - addDirectPurchaseTrack ------------");
        long trackDownloadItemId = createTrackItem(downloadItemId, values);
        return trackDownloadItemId != -1;
    }

    /**
     * Builds a WHERE clause that excludes every given state, optionally capped by retry count.
     * Example: two states with ids 2 and 5 and maxRetries 3 give "(state!=2) AND (state!=5) AND
     * retry_count <= 3". An empty array yields an empty string, and the maxRetries cap is then
     * dropped too.
     */
    private String buildQueryDownloadItemStateNot(final DownloadItemState[] states,
            final int maxRetries) {
        final int statesLen = states.length;
        final StringBuilder query = new StringBuilder();
        if (statesLen != 0) {
            // build query
            for (int i = 0; i < statesLen; i++) {
                if (i > 0) {
                    query.append(" AND ");
                }
                query.append("(");
                query.append("state");
                query.append("!=");
                query.append(states[i].getId());
                query.append(")");
            }

            // handle max retries
            if (maxRetries > 0) {
                query.append(" AND ").append("retry_count")
                        .append(" <= " + maxRetries);
            }
        }
        return query.toString();
    }

    /**
     * Closes the shared handle under the instance lock; any later call on this instance would use
     * a closed database.
     */
    private void close() {
        synchronized (this) {
            mDatabase.close();
        }
    }

    /**
     * Fills in the parent-row columns and inserts into DownloadItems, returning the new row id or
     * -1. It writes into the caller's map, so the added keys stay there for the caller's next use
     * of the same map.
     */
    private long createDownloadItem(final DownloadProviderType providerType,
            final DownloadItemType itemType, final DownloadItemState itemState,
            final String localUri, final int localUriHash, final int tracksLuidHash,
            final ContentValues values) {
        // build the remaining values
        values.put("provider_type", providerType.getId());
        values.put("item_type", itemType.getId());
        // Direct purchases pass null here and so leave local_uri unset; Cirrus items store their
        // local uri so later lookups by uri and uniqueness checks can find them.
        if (localUri != null) {
            values.put("local_uri", localUri);
        }
        values.put("local_uri_hash", localUriHash);
        values.put("tracks_luid_hash", tracksLuidHash);
        // Always stamped here, so a purchase_time already in the map, such as the one
        // addCirrusItem puts, is replaced with this later time.
        values.put("purchase_time", System.currentTimeMillis());
        values.put("state", itemState.mId);

        // insert the values into the database
        return mDatabase.insert("DownloadItems", "_id",
                values);
    }

    /**
     * Inserts the grouped row that names an album, artist or playlist and links it to its parent
     * row. Returns Long.MIN_VALUE for types that have no grouped table, otherwise the insert
     * result (-1 on failure); the table comes from DownloadLibraryType.getTableName.
     */
    private long createGroupedItem(final CirrusUriBundle cirrusUriBundle,
            final long downloadItemId, final DownloadItemType itemType, final String title,
            final int trackCount) {
        if (!DownloadItemType.isGroupedItem(itemType)) {
            return Long.MIN_VALUE;
        }
        final ContentValues values = new ContentValues();
        values.put("download_item_id", downloadItemId);
        switch (itemType) {
            case ALBUM:
                // Albums store their label under title while artists and playlists store it under
                // name.
                values.put("title", title);
                values.put("track_count", trackCount);
                break;
            case ARTIST:
                values.put("name", title);
                values.put("track_count", trackCount);
                break;
            case PLAYLIST:
                values.put("name", title);
                values.put("track_count", trackCount);
                // The playlist type is copied from the Cirrus main bundle only when a bundle is
                // supplied; without one the column is left unset.
                if (cirrusUriBundle != null) {
                    final Bundle bundle = cirrusUriBundle.getMainBundle();
                    final String type = bundle.getString("type");
                    values.put("type", type);
                }
                break;
            case TRACK:
            default:
                break;
        }

        final String table = DownloadLibraryType.getTableName(itemType);
        return mDatabase.insert(table, "_id", values);
    }

    /**
     * Adds the parent link to the caller's map and inserts into Tracks; returns the new row id or
     * -1.
     */
    private long createTrackItem(final long downloadItemId, final ContentValues values) {
        values.put("download_item_id", downloadItemId);
        return mDatabase.insert("Tracks", "_id", values);
    }

    /**
     * Returns a cursor of _id values for parent rows in none of the given states, or null for an
     * empty array. It builds the same clause as buildQueryDownloadItemStateNot. The caller must
     * close the cursor.
     */
    private Cursor getCursorByDownloadStateNot(final DownloadItemState[] states, int maxRetries) {
        final int statesLen = states.length;
        Cursor cursor = null;
        if (statesLen != 0) {
            // build query
            final StringBuilder query = new StringBuilder();
            for (int i = 0; i < statesLen; i++) {
                if (i > 0) {
                    query.append(" AND ");
                }
                query.append("(");
                query.append("state");
                query.append("!=");
                query.append(states[i].getId());
                query.append(")");
            }

            // handle max retries
            if (maxRetries > 0) {
                query.append(" AND ").append("retry_count")
                        .append(" <= " + maxRetries);
            }

            // query
            final String groupBy = null;
            final String having = null;
            // Produces "state, purchase_time ASC"; SQLite sorts ascending by default, so rows come
            // out by state and then oldest purchase first.
            final String orderBy = String.format("%s, %s ASC", "state",
                    "purchase_time");
            cursor = mDatabase.query("DownloadItems",
                    new String[] {
                        "_id"
                    }, query.toString(), null, groupBy, having, orderBy);
        }
        return cursor;
    }

    /**
     * The context of the first call creates the instance; contexts passed on later calls are
     * ignored.
     */
    public static DownloadLibrary getInstance(final Context applicationContext) {
        synchronized (DownloadLibrary.class) {
            if (sInstance == null) {
                sInstance = new DownloadLibrary(applicationContext);
            }
            return sInstance;
        }
    }

    private void initialize(final Application application) {
        // Opens (and through DatabaseHelper creates or upgrades) the database file synchronously
        // on the calling thread.
        mDatabase = new DatabaseHelper(application, DATABASE_FILENAME, null, SCHEMA_VERSION)
                .getWritableDatabase();
    }

    /**
     * Deletes parent rows whose state is in the given list, or not in it when isNot is true.
     * Example: ids 1 and 4 with isNot false give "state in (1, 4)"; with isNot true, "state NOT
     * in (1, 4)".
     */
    private void removeByDownloadState(final DownloadItemState[] states, final boolean isNot) {
        final StringBuilder whereClause = new StringBuilder();
        whereClause.append("state");
        if (isNot) {
            whereClause.append(" NOT ");
        }
        whereClause.append(" in (");
        for (int i = 0; i < states.length; i++) {
            if (i > 0) {
                whereClause.append(", ");
            }

            whereClause.append(Integer.toString(states[i].getId()));
        }
        whereClause.append(")");

        mDatabase.delete("DownloadItems", whereClause.toString(), null);
    }

    /**
     * Replays each track of a repeat purchase through updateDirectPurchaseTrack and returns true
     * only when every call reports success.
     */
    private boolean updateDirectPurchase(final PurchaseResult purchaseResult) {
        Log.verbose(TAG, "DownloadLibrary - updateDirectPurchase ------------");
        final TrackList trackList = purchaseResult.getTrackList();
        final int trackSize = trackList.size();
        // update each track
        int tracksAdded = 0;
        for (final Track track : trackList) {
            if (updateDirectPurchaseTrack(purchaseResult, track)) {
                tracksAdded++;
            }
        }

        // check for successful track update
        if (tracksAdded != trackSize) {
            return false;
        }
        return true;
    }

    private boolean updateDirectPurchaseTrack(final PurchaseResult purchaseResult,
            final MetadataMap trackInfo) {
        final String asin = trackInfo.getValue("ASIN");
        final ContentValues values = new ContentValues();
        final ContentValues groupedValues = new ContentValues();

        // Do not update track id, creation time, provider type, download item type, or local uri
        final String screenName = trackInfo.getValue("title");
        values.put("asin", asin);
        values.put("title", screenName);
        values.put("artist", trackInfo.getValue("creator"));
        values.put("album_artist",
                trackInfo.getValue("albumPrimaryArtist"));
        values.put("album", trackInfo.getValue("album"));
        values.put("track_num", trackInfo.getValue("trackNum"));
        values.put("remote_uri", trackInfo.getValue("location"));

        values.put("disc_num", trackInfo.getValue("discNum"));
        values.put("size", trackInfo.getValue("fileSize"));
        values.put("state", DownloadItemState.WAITING.getId());

        final String itemTitle = DownloadLibraryType.getDownloadItemTitle(
                mApplication.getResources(), purchaseResult.getPurchasable());

        // generic item values
        groupedValues.put("list_item_text", itemTitle);
        groupedValues.put("notify_status", itemTitle);
        groupedValues.put("status_asin", asin);
        groupedValues.put("status_text1", itemTitle);
        groupedValues.put("status_text2",
                trackInfo.getValue("creator"));
        groupedValues.put("status_text3", trackInfo.getValue("album"));
        Log.verbose(TAG, "DownloadLibrary - updateDirectPurchaseTrack ------------");
        return false;
    }

    /**
     * Adds a Cirrus album, artist, playlist or single track. Grouped types need a list of track
     * bundles and create a parent row, a grouped row and one Tracks row per bundle. Returns false
     * for a missing main bundle, a non-track list, or an unknown main type. For grouped types it
     * returns true once the loop ends, whatever the individual track inserts returned.
     */
    public boolean addCirrusItem(final CirrusUriBundle cirrusUriBundle) {
        // get main bundle
        final Bundle mainBundle = cirrusUriBundle.getMainBundle();
        if (mainBundle == null) {
            return false;
        }

        // setup the generic item values
        final ContentValues genericItemValues = new ContentValues();
        // Cirrus items are credited to the account signed in on this device, read from
        // AccountCredentials.
        final AccountCredentials credentials = new AccountCredentials(mApplication);

        genericItemValues.put("purchase_device_token",
                credentials.getDeviceToken());
        genericItemValues.put("purchase_user_name",
                credentials.getEmailAddress());
        genericItemValues.put("purchase_time", System.currentTimeMillis());

        // The uri and its two hashes are stored on the parent row so getDownloadItemByLocalUri and
        // isDownloadItemUnique can later match this item.
        final String localUri = cirrusUriBundle.getLocalUriString();
        final int localUriHash = cirrusUriBundle.getLocalUriHash();
        final int tracksLUIDHash = cirrusUriBundle.getTracksLUIDHash();

        final String itemTitle = DownloadLibraryType.getDownloadItemTitle(
                mApplication.getResources(), cirrusUriBundle);
        genericItemValues.put("list_item_text", itemTitle);
        genericItemValues.put("notify_status", itemTitle);
        genericItemValues.put("status_text1", itemTitle);

        // add each track that is of required type
        switch (cirrusUriBundle.getMainBundleType()) {
            case ALBUM: {
                final DownloadItemType bundleListType = cirrusUriBundle.getBundleListType();
                // Only bundles whose list holds tracks can be queued; returning here happens
                // before any row is inserted.
                if (bundleListType != DownloadItemType.TRACK) {
                    return false;
                }

                // album values
                final String title = mainBundle.getString("title");
                final List<Bundle> bundleList = cirrusUriBundle.getBundleList();
                // The list size is recorded as the grouped row's track_count even if some later
                // track inserts fail.
                final int bundleListSize = bundleList.size();

                // create the grouped album item
                final long groupedItemDownloadItemId = createDownloadItem(
                        DownloadProviderType.CIRRUS, DownloadItemType.ALBUM,
                        DownloadItemState.WAITING, localUri, localUriHash, tracksLUIDHash,
                        genericItemValues);
                createGroupedItem(cirrusUriBundle, groupedItemDownloadItemId, DownloadItemType.ALBUM,
                        title, bundleListSize);

                // add the album tracks
                for (final Bundle trackInfo : bundleList) {
                    // Each track inherits the parent's local_uri; addCirrusTrack's return value is
                    // not checked.
                    addCirrusTrack(groupedItemDownloadItemId, localUri, trackInfo);
                }
            }
                break;
            case ARTIST: {
                final DownloadItemType bundleListType = cirrusUriBundle.getBundleListType();
                // Same guard as the album case: nothing is written unless the list holds tracks.
                if (bundleListType != DownloadItemType.TRACK) {
                    return false;
                }

                // artist values
                final String name = mainBundle.getString("name");
                final List<Bundle> bundleList = cirrusUriBundle.getBundleList();
                final int bundleListSize = bundleList.size();

                // create the grouped artist item
                final long groupedItemDownloadItemId = createDownloadItem(
                        DownloadProviderType.CIRRUS, DownloadItemType.ARTIST,
                        DownloadItemState.WAITING, localUri, localUriHash, tracksLUIDHash,
                        genericItemValues);
                // Artist grouped rows store the label from the main bundle's name key.
                createGroupedItem(cirrusUriBundle, groupedItemDownloadItemId,
                        DownloadItemType.ARTIST, name, bundleListSize);

                // add the artist tracks
                for (final Bundle trackInfo : bundleList) {
                    addCirrusTrack(groupedItemDownloadItemId, localUri, trackInfo);
                }
            }
                break;
            case PLAYLIST: {
                final DownloadItemType bundleListType = cirrusUriBundle.getBundleListType();
                // Same guard as the album case, run before anything is inserted.
                if (bundleListType != DownloadItemType.TRACK) {
                    return false;
                }

                // playlist values
                final String name = mainBundle.getString("name");
                final List<Bundle> bundleList = cirrusUriBundle.getBundleList();
                final int bundleListSize = bundleList.size();

                // create the grouped playlist item
                final long groupedItemDownloadItemId = createDownloadItem(
                        DownloadProviderType.CIRRUS, DownloadItemType.PLAYLIST,
                        DownloadItemState.WAITING, localUri, localUriHash, tracksLUIDHash,
                        genericItemValues);
                // Passing the bundle lets createGroupedItem copy the playlist type from the main
                // bundle.
                createGroupedItem(cirrusUriBundle, groupedItemDownloadItemId,
                        DownloadItemType.PLAYLIST, name, bundleListSize);

                // add the playlist tracks
                for (final Bundle trackInfo : bundleList) {
                    addCirrusTrack(groupedItemDownloadItemId, localUri, trackInfo);
                }
            }
                break;
            // A single track has no list: the main bundle itself becomes the only Tracks row, and
            // its asin, artist and album fill the parent's status text.
            case TRACK: {
                // add generic track specific values
                genericItemValues.put("status_asin",
                        mainBundle.getString("asin"));
                genericItemValues.put("status_text2",
                        mainBundle.getString("artist"));
                genericItemValues.put("status_text3",
                        mainBundle.getString("album"));

                // create the track item
                final long downloadItemId = createDownloadItem(DownloadProviderType.CIRRUS,
                        DownloadItemType.TRACK, DownloadItemState.WAITING, localUri, localUriHash,
                        tracksLUIDHash, genericItemValues);
                // The parent id is used unchecked; a failed parent insert would file the track
                // under -1.
                final long trackDownloadItemId = addCirrusTrack(downloadItemId, localUri,
                        mainBundle);
                // Unlike the grouped cases, the result reflects whether the one track insert
                // succeeded.
                return trackDownloadItemId != -1;
            }
            default:
                return false;
        }

        return true;
    }

    /**
     * Deletes every Cirrus parent row whatever its type or state; the provider id is a number, so
     * it is concatenated into the clause.
     */
    public void clearCirrusDownloads() {
        String query = "provider_type" + " = "
                + DownloadProviderType.CIRRUS.mId;
        mDatabase.delete("DownloadItems", query, null);
    }

    /**
     * Returns wrappers for direct-purchase rows that expired within the expired window and were
     * last retried before the retry window, as built below; the list is empty when none match.
     * Both thresholds are in milliseconds.
     */
    public List<DownloadLibraryType.DownloadItems> getAllExpiredDirectDownloads(
            final long isNotPurchaseRetryableThresholdMS,
            final long isNotPurchaseExpiredThresholdMS) {
        final ArrayList<DownloadLibraryType.DownloadItems> results = new ArrayList<DownloadLibraryType.DownloadItems>();

        final long timestamp = System.currentTimeMillis();
        // Worked example: with now at 1,000,000 ms, an expired threshold of 600,000 and a retry
        // threshold of 60,000, this selects EXPIRED rows with purchase_time after 400,000 and a
        // last retry before 940,000. Only numbers are formatted into the SQL; only direct
        // (purchase) downloads can be bought again.
        final String query = String
                .format("SELECT * from %s WHERE %s=%d AND (%d<%s) AND (%d>%s) AND provider_type=?",
                        "DownloadItems", "state",
                        DownloadItemState.EXPIRED.mId, (timestamp - isNotPurchaseExpiredThresholdMS),
                        "purchase_time", (timestamp - isNotPurchaseRetryableThresholdMS),
                        "purchase_last_retry_time");

        Cursor cursor = mDatabase.rawQuery(query, new String[] {
            String.valueOf(DownloadProviderType.DIRECT.getId())
        });
        if (cursor != null) {
            // The query is SELECT *, so the _id position is looked up by name rather than assumed
            // to be column 0.
            final int idx_id = cursor.getColumnIndexOrThrow("_id");
            try {
                while (cursor.moveToNext()) {
                    // The row id is read with getInt, so ids above Integer.MAX_VALUE would be
                    // truncated.
                    results.add(new DownloadLibraryType.DownloadItems(this, cursor.getInt(idx_id)));
                }

            } finally {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * Runs the shared remaining-tracks query from DownloadItemStateSQL and returns its single
     * count, or 0 when no row comes back.
     */
    public int getAllTracksRemainingCount() {
        int count = 0;
        final Cursor cursor = mDatabase.rawQuery(
                DownloadItemStateSQL.sSQL_ALL_TRACKS_REMAINING_QUERY, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Counts Cirrus parent rows of type TRACK, with both ids bound as arguments;
     * DbUtil.intFromCursor turns the single count(*) column into the result.
     */
    public int getCirrusTrackDownloadCount() {
        final String providerType = String.valueOf(DownloadProviderType.CIRRUS.getId());
        final String itemType = String.valueOf(DownloadItemType.TRACK.getId());
        final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("DownloadItems");
        final Cursor cursor = queryBuilder.query(mDatabase, new String[] {
                "count(*)"
        }, "provider_type" + "=? AND "
                + "item_type" + "=?", new String[] {
                providerType, itemType
        }, null, null, null);
        return DbUtil.intFromCursor(cursor);
    }


    /**
     * The single-state and no-cap overloads pass Integer.MIN_VALUE, which getCursorByDownloadState
     * treats as no retry limit because only positive caps add a condition.
     */
    public int getCountByDownloadState(final DownloadItemState state) {
        final DownloadItemState[] states = new DownloadItemState[] {
            state
        };
        return getCountByDownloadState(states, Integer.MIN_VALUE);
    }

    public int getCountByDownloadState(final DownloadItemState state, int maxRetries) {
        final DownloadItemState[] states = new DownloadItemState[] {
            state
        };
        return getCountByDownloadState(states, maxRetries);
    }

    public int getCountByDownloadState(final DownloadItemState[] states) {
        return getCountByDownloadState(states, Integer.MIN_VALUE);
    }

    /**
     * Counts by fetching the matching _id rows and reading getCount rather than running COUNT(*).
     * Returns 0 when the states array is null or empty, because no cursor is built then.
     */
    public int getCountByDownloadState(final DownloadItemState[] states, int maxRetries) {
        int count = 0;
        // query
        final Cursor cursor = getCursorByDownloadState(new String[] {
            "_id"
        }, states, maxRetries);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                count = cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Same overload pattern as getCountByDownloadState: wrap the one state and pass
     * Integer.MIN_VALUE for no retry cap.
     */
    public int getCountByDownloadStateNot(final DownloadItemState state) {
        final DownloadItemState[] states = new DownloadItemState[] {
            state
        };
        return getCountByDownloadStateNot(states, Integer.MIN_VALUE);
    }

    public int getCountByDownloadStateNot(final DownloadItemState state, int maxRetries) {
        final DownloadItemState[] states = new DownloadItemState[] {
            state
        };
        return getCountByDownloadStateNot(states, maxRetries);
    }

    public int getCountByDownloadStateNot(final DownloadItemState[] states) {
        return getCountByDownloadStateNot(states, Integer.MIN_VALUE);
    }

    /**
     * Returns 0 for an empty array, since getCursorByDownloadStateNot then returns null instead of
     * matching every row.
     */
    public int getCountByDownloadStateNot(final DownloadItemState[] states, int maxRetries) {
        int count = 0;
        final Cursor cursor = getCursorByDownloadStateNot(states, maxRetries);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                count = cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Delegates with Integer.MIN_VALUE so no retry cap is applied.
     */
    public Cursor getCursorByDownloadState(final String[] projections, final DownloadItemState[] states) {
        return getCursorByDownloadState(projections, states, Integer.MIN_VALUE);
    }

    /**
     * Returns a cursor over the given columns for parent rows in any of the given states, or null
     * when projections or states are null or empty. Example: state ids 1 and 3 with maxRetries 5
     * give "state in (1, 3) AND retry_count <= 5". The caller must close the cursor.
     */
    public Cursor getCursorByDownloadState(final String[] projections,
            final DownloadItemState[] states,
            final int maxRetries) {
        // verify in parameters
        if (projections == null || projections.length == 0) {
            return null;
        }
        if (states == null || states.length == 0) {
            return null;
        }

        // build query
        final StringBuilder query = new StringBuilder();
        query.append("state").append(" in (");
        for (int i = 0; i < states.length; i++) {
            if (i > 0) {
                query.append(", ");
            }
            query.append(states[i].getId());
        }
        query.append(")");
        // handle max retries
        if (maxRetries > 0) {
            query.append(" AND ").append("retry_count")
                    .append(" <= " + maxRetries);
        }

        // query
        final String groupBy = null;
        final String having = null;
        // Rows are ordered by state, then display_order, then oldest purchase. SQLite sorts NULL
        // first in ascending order, so rows cleared by resetDisplayOrder come before ordered rows
        // of the same state.
        final String orderBy = String.format("%s ASC, %s ASC, %s ASC",
                "state", "display_order",
                "purchase_time");
        return mDatabase.query("DownloadItems", projections,
                query.toString(), null, groupBy, having, orderBy);
    }

    /**
     * Returns a new wrapper only when a row with that id exists, otherwise null; the cursor serves
     * only as an existence check.
     */
    public DownloadLibraryType.DownloadItems getDownloadItemById(long downloadItemId) {
        DownloadLibraryType.DownloadItems item = null;
        Cursor cursor = mDatabase.query(
                "DownloadItems", new String[] {
                    "_id"
                }, "_id" + "=" + downloadItemId, null, null,
                null, null);
        if (cursor != null) {
            if(cursor.getCount() > 0){
                item = new DownloadLibraryType.DownloadItems(this, downloadItemId);
            }
            cursor.close();
        }
        return item;
    }

    /**
     * Existence-checks the id and, if the row exists, re-points the caller's wrapper to it and
     * returns that same object. Returns null when the wrapper is null or no row matches, leaving
     * the wrapper unchanged.
     */
    public DownloadLibraryType.DownloadItems getDownloadItemById(long downloadItemId,
            DownloadLibraryType.DownloadItems willReuseItem) {
        DownloadLibraryType.DownloadItems item = null;
        if (willReuseItem != null) {
            Cursor cursor = mDatabase.query(
                    "DownloadItems", new String[] {
                        "_id"
                    }, "_id" + "=" + downloadItemId, null, null,
                    null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    willReuseItem.setId(downloadItemId);
                    item = willReuseItem;
                }
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Returns the first parent row whose local_uri equals the argument, or null for a null uri or
     * no match. The query has no ORDER BY, so which row comes first is unspecified when several
     * share the uri.
     */
    public DownloadLibraryType.DownloadItems getDownloadItemByLocalUri(final String localUri) {
        if (localUri == null) {
            return null;
        }

        // query
        DownloadLibraryType.DownloadItems item = null;
        final Cursor cursor = mDatabase.query("DownloadItems",
                new String[] {
                    "_id"
                }, "local_uri" + "=?", new String[] {
                    localUri
                }, null, null,
                null);

        // convert to item
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new DownloadLibraryType.DownloadItems(this, cursor.getInt(0));
            }
            cursor.close();
        }
        return item;
    }

    /**
     * Same lookup as by local uri but matching purchase_ASIN with a bound argument; null input or
     * no match gives null.
     */
    public DownloadLibraryType.DownloadItems getDownloadItemByPurchaseASIN(final String purchaseId) {
        if (purchaseId == null) {
            return null;
        }

        // query
        DownloadLibraryType.DownloadItems item = null;
        final Cursor cursor = mDatabase.query("DownloadItems",
                new String[] {
                    "_id"
                }, "purchase_ASIN" + "=?", new String[] {
                    purchaseId
                }, null,
                null,
                null);

        // convert to item
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                item = new DownloadLibraryType.DownloadItems(this, cursor.getInt(0));
            }
            cursor.close();
        }
        return item;
    }

    /**
     * Returns the total parent-row count, or 0 when the query returns no row.
     */
    public int getDownloadItemCount() {
        final Cursor cursor = mDatabase.rawQuery(SQL_DOWNLOADITEM_COUNT_QUERY, null);
        int count = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns the album, artist or playlist wrapper linked to a parent item, or null for a null
     * item, a non-grouped type, or no linked row. The cast to T is unchecked, so a caller that
     * expects the wrong subtype gets a ClassCastException where it assigns the result.
     */
    public <T extends DownloadLibraryType.GroupedItems> T getGroupedItem(final DownloadLibraryType.DownloadItem downloadItem) {
        if (downloadItem == null) {
            return null;
        }

        // verify item does have a grouped item
        final DownloadItemType downloadItemType = downloadItem.getItemType();
        if (!DownloadItemType.isGroupedItem(downloadItemType)) {
            return null;
        }

        // query
        T groupedItem = null;
        // The grouped table is chosen from the item's type and searched by its parent id; only the
        // first matching row is used.
        final long downloadItemId = downloadItem.getDownloadItemId();
        final Cursor cursor = mDatabase.query(
                DownloadLibraryType.getTableName(downloadItemType), new String[] {
                    "_id"
                }, "download_item_id" + "=" + downloadItemId, null,
                null,
                null, null);

        // convert to item
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int groupedItemId = cursor.getInt(0);
                // The grouped row id and the parent id are both passed, so the wrapper can reach
                // both rows.
                if (groupedItemId >= 0) {
                    switch (downloadItemType) {
                        case ALBUM:
                            groupedItem = (T)new DownloadLibraryType.Albums(this, downloadItemId,
                                    groupedItemId);
                            break;
                        case ARTIST:
                            groupedItem = (T)new DownloadLibraryType.Artists(this, downloadItemId,
                                    groupedItemId);
                            break;
                        case PLAYLIST:
                            groupedItem = (T)new DownloadLibraryType.Playlists(this, downloadItemId,
                                    groupedItemId);
                            break;
                        case TRACK:
                        default:
                            groupedItem = null;
                            break;
                    }
                }
            }
            cursor.close();
        }
        return groupedItem;
    }

    /**
     * Like getGroupedItem but also answers for TRACK items by building a Tracks wrapper from the
     * table getTableName gives for that type. Returns null for a null item, no matching row, or
     * any other type.
     */
    public <T extends DownloadLibraryType.DownloadItem> T getLinkedItem(final DownloadLibraryType.DownloadItem downloadItem) {
        if (downloadItem == null) {
            return null;
        }

        // query
        final DownloadItemType downloadItemType = downloadItem.getItemType();
        final long downloadItemId = downloadItem.getDownloadItemId();
        final Cursor cursor = mDatabase.query(
                DownloadLibraryType.getTableName(downloadItemType), new String[] {
                    "_id"
                }, "download_item_id" + "=" + downloadItemId, null,
                null, null, null);

        // convert to item
        T linkedItem = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the first row is read, so for an item with several linked rows only one of
                // them is wrapped.
                int linkedItemId = cursor.getInt(0);
                if (linkedItemId >= 0) {
                    switch (downloadItemType) {
                        case ALBUM:
                            linkedItem = (T)new DownloadLibraryType.Albums(this, downloadItemId,
                                    linkedItemId);
                            break;
                        case ARTIST:
                            linkedItem = (T)new DownloadLibraryType.Artists(this, downloadItemId,
                                    linkedItemId);
                            break;
                        case PLAYLIST:
                            linkedItem = (T)new DownloadLibraryType.Playlists(this, downloadItemId,
                                    linkedItemId);
                            break;
                        case TRACK:
                            linkedItem = (T)new DownloadLibraryType.Tracks(this, downloadItemId,
                                    linkedItemId);
                            break;
                        default:
                            linkedItem = null;
                            break;
                    }
                }
            }
            cursor.close();
        }
        return linkedItem;
    }

    /**
     * Sums the size column over the tracks of one parent that match the shared remaining
     * selection, which binds the parent id. Returns 0 when none match. Each size is read with
     * getInt before being added to the long total.
     */
    public long getRemainingFileSize(final long downloadItemId) {
        long remainingSize = 0;
        final Cursor cursor = mDatabase.query("Tracks", new String[] {
            "size"
        },
                DownloadItemStateSQL.sSQL_DOWNLOAD_ITEM_REMAINING_SELECTION,
                new String[] {
                        Long.toString(downloadItemId)
                }, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    remainingSize += cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return remainingSize;
    }

    /**
     * Appends one file path per track of the parent to the caller's list and returns that same
     * list, which must not be null. A single Tracks wrapper is re-pointed at each row, so the file
     * name must be computed before the loop moves on.
     */
    public List<String> getTrackFilepathsByDownloadItemId(final long downloadItemId,
            final List<String> results) {
        List<String> filepaths = results;
        Cursor cursor = mDatabase.query("Tracks", new String[] {
                "_id"
        }, "download_item_id" + "=" + downloadItemId, null, null, null, null);
        if (cursor != null) {
            final DownloadLibraryType.Tracks track = new DownloadLibraryType.Tracks(this, downloadItemId, 0);
            try {
                while (cursor.moveToNext()) {
                    track.mTrackId = cursor.getInt(0);
                    final String filename = DownloadFileUtil.findFilenameForTrack(track);
                    filepaths.add(filename);
                }
            } finally {
                cursor.close();
            }
        }
        return filepaths;
    }

    /**
     * Appends a new Tracks wrapper for each track row of the parent to the caller's list and
     * returns that list; unlike the file-path variant, each wrapper is kept, so each needs its own
     * object.
     */
    public List<DownloadLibraryType.Tracks> getTracksByDownloadItemId(final long downloadItemId,
            final List<DownloadLibraryType.Tracks> results) {
        List<DownloadLibraryType.Tracks> tracks = results;
        Cursor cursor = mDatabase.query("Tracks", new String[] {
            "_id"
        }, "download_item_id" + "=" + downloadItemId, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final DownloadLibraryType.Tracks track = new DownloadLibraryType.Tracks(this, downloadItemId,
                            cursor.getInt(0));
                    tracks.add(track);
                }
            } finally {
                cursor.close();
            }
        }
        return tracks;
    }

    /**
     * The state is bound as its id string, DOWNLOADED.mIdString, and compared with the state
     * column of each track.
     */
    public int getTracksCompletedCount(final long downloadItemId) {
        final String sql = "SELECT COUNT(*) FROM Tracks WHERE download_item_id == ? AND state == ?;";
        int count = 0;
        final Cursor cursor = mDatabase.rawQuery(sql, new String[] {
                Long.toString(downloadItemId), DownloadItemState.DOWNLOADED.mIdString
        });
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Binds the parent id and the DOWNLOADED id string to the two placeholders of the shared
     * error-count query; returns 0 when no row comes back.
     */
    public int getTracksErrorCount(final long downloadItemId) {
        int count = 0;
        final Cursor cursor = mDatabase.rawQuery(
                DownloadItemStateSQL.sSQL_DOWNLOAD_ITEM_TRACKS_ERROR_QUERY, new String[] {
                        Long.toString(downloadItemId), DownloadItemState.DOWNLOADED.mIdString
                });
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Uses the same remaining selection as getRemainingFileSize but counts rows instead of summing
     * sizes.
     */
    public int getTracksRemainingCount(final long downloadItemId) {
        int count = 0;
        final Cursor cursor = mDatabase.query("Tracks", new String[] {
            "count(*)"
        }, DownloadItemStateSQL.sSQL_DOWNLOAD_ITEM_REMAINING_SELECTION, new String[] {
                Long.toString(downloadItemId)
        }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Counts every track row of the parent whatever its state.
     */
    public int getTracksTotalCount(final long downloadItemId) {
        final String sql = "SELECT COUNT(*) FROM Tracks WHERE download_item_id == ?;";
        int count = 0;
        final Cursor cursor = mDatabase.rawQuery(sql, new String[] {
            Long.toString(downloadItemId)
        });
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    count = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * A repeat purchase goes to the update path and a new one to the insert path; a null result
     * returns false before anything is logged or written.
     */
    public boolean handleDirectPurchase(final PurchaseResult purchaseResult) {
        if (purchaseResult == null) {
            return false;
        }
        Log.verbose(TAG, "DownloadLibrary - handleDirectPurchase - isRepurchase: "
                + purchaseResult.isRepurchase() + " ------------");
        if (purchaseResult.isRepurchase()) {
            return updateDirectPurchase(purchaseResult);
        } else {
            return addDirectPurchase(purchaseResult);
        }
    }

    /**
     * Adds the numeric track luids of one download item to a playlist and returns the sum of rows
     * reported by each bulk insert. Each kept track gets the next udo value in sequence. Example:
     * a local playlist with 4 existing tracks and 3 numeric luids receives udo values 4, 5 and 6.
     */
    public int insertUdoPlaylistTracks(Context context, Uri playlistUri, long downloadItemId) {
        int udoCount = 0;
        String where = "download_item_id" + "=" + downloadItemId;
        Cursor cursor = mDatabase.query("Tracks", new String[] {
            "_id"
        }, where, null, null, null, null);
        if (cursor != null) {
            try {
                int trackCount = cursor.getCount();
                if (trackCount > 0) {
                    final ArrayList<ContentValues> batch = new ArrayList<ContentValues>();
                    ContentValues cv;
                    String luid;
                    // One Tracks wrapper is re-pointed at each row to read its luid, so no wrapper
                    // is created per track.
                    final DownloadLibraryType.Tracks track = new DownloadLibraryType.Tracks(this, downloadItemId, 0);
                    final ContentResolver resolver = context.getApplicationContext().getContentResolver();
                    final ProviderSourceFactory sourceFactory = ProviderSourceFactory
                            .getInstance(context);
                    // The source registered under "local" is cast to LocalMediaSource and performs
                    // the inserts for any playlist uri, local or not.
                    final LocalMediaSource source = (LocalMediaSource)sourceFactory
                            .getSource("local");
                    final long playlistId = PlaylistUtil.getPlaylistId(playlistUri);
                    final String mediaSource = MediaProvider.getSource(playlistUri);

                    int udo = 0;
                    // The starting udo for local playlists is the count of tracks already in them;
                    // for other sources it comes from CirrusPlaylistScratch.getNextUdo.
                    if ("local".equals(mediaSource)) {
                        udo = LocalMediaSource.countUdoPlaylistTracks(resolver, playlistId);
                    } else {
                        udo = CirrusPlaylistScratch.getNextUdo(context, playlistId);
                    }
                    while (cursor.moveToNext()) {
                        track.mTrackId = cursor.getInt(0);
                        luid = track.getLuid();
                        if (luid != null) {
                            if (luid.length() > 0) {
                                try {
                                    // confirm string only contains digits
                                    Long.parseLong(luid);
                                    cv = new ContentValues();
                                    cv.put("track_luid", luid);
                                    cv.put("udo", udo++);
                                    batch.add(cv);
                                } catch (NumberFormatException nfe) {
                                    // skip tracks without a numeric luid
                                }
                            }
                        }
                        // Flushes when the batch passes BULK_INSERT_MAX or the cursor is on its
                        // last row. Example: 250 numeric luids flush at 101, at 202, and the
                        // remaining 48 on the last row. Because the test runs for every row, a
                        // skipped last row still flushes whatever is pending.
                        if (batch.size() > BULK_INSERT_MAX || cursor.isLast() || cursor.isAfterLast()) {
                            ContentValues[] values = batch.toArray(new ContentValues[batch.size()]);
                            // bulk insert current batch
                            udoCount += source.bulkInsert(playlistUri, values);
                            // reset the batch array
                            batch.clear();
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return udoCount;
    }

    /**
     * Reports whether no stored parent row has the same local uri and tracks hash; a null uri
     * returns false. Rows are first narrowed by local_uri_hash, then compared exactly, so two uris
     * with the same hash are still told apart.
     */
    public boolean isDownloadItemUnique(final String localUri, final int localUriHash,
            final int tracksLuidHash) {
        if (localUri == null) {
            return false;
        }

        // query
        boolean isUnique = false;
        Cursor cursor = mDatabase.query("DownloadItems",
                sVerifyItemsProjection,
                "local_uri_hash" + "= '" + localUriHash + "'", null, null,
                null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String cursorLocalUri = cursor.getString(sProjDownloadItemLocalUri);
                    int cursorTracksLuidHash = cursor.getInt(sProjDownloadItemTracksLUIDHash);
                    // The flag becomes true once any row matches both the uri and the tracks hash,
                    // so its negation is what gets returned.
                    isUnique |= localUri.equals(cursorLocalUri)
                            && (tracksLuidHash == cursorTracksLuidHash);
                }
            }
            cursor.close();
        }
        return !isUnique;
    }

    /**
     * Single-state and no-cap overloads fill in the array and Integer.MIN_VALUE, meaning no retry
     * limit.
     */
    public List<DownloadLibraryType.DownloadItems> queryByDownloadState(final DownloadItemState state) {
        final DownloadItemState[] states = new DownloadItemState[] {
            state
        };
        return queryByDownloadState(states, Integer.MIN_VALUE);
    }

    public List<DownloadLibraryType.DownloadItems> queryByDownloadState(final DownloadItemState state, int maxRetries) {
        final DownloadItemState[] states = new DownloadItemState[] {
            state
        };
        return queryByDownloadState(states, maxRetries);
    }

    public List<DownloadLibraryType.DownloadItems> queryByDownloadState(final DownloadItemState[] states) {
        return queryByDownloadState(states, Integer.MIN_VALUE);
    }

    /**
     * Returns wrappers in the order getCursorByDownloadState sorts them; the list is empty, not
     * null, when the states are null or empty or nothing matches.
     */
    public List<DownloadLibraryType.DownloadItems> queryByDownloadState(final DownloadItemState[] states,
            int maxRetries) {
        List<DownloadLibraryType.DownloadItems> results = new ArrayList<DownloadLibraryType.DownloadItems>();
        Cursor cursor = getCursorByDownloadState(new String[] {
            "_id"
        }, states, maxRetries);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    DownloadLibraryType.DownloadItems item = new DownloadLibraryType.DownloadItems(this,
                            cursor.getInt(0));
                    results.add(item);
                }
            } finally {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Same overload pattern for the excluded-states query.
     */
    public List<DownloadLibraryType.DownloadItems> queryByDownloadStateNot(final DownloadItemState state) {
        final DownloadItemState[] states = new DownloadItemState[] {
            state
        };
        return queryByDownloadStateNot(states, Integer.MIN_VALUE);
    }

    public List<DownloadLibraryType.DownloadItems> queryByDownloadStateNot(final DownloadItemState state, int maxRetries) {
        final DownloadItemState[] states = new DownloadItemState[] {
            state
        };
        return queryByDownloadStateNot(states, maxRetries);
    }

    public List<DownloadLibraryType.DownloadItems> queryByDownloadStateNot(final DownloadItemState[] states) {
        return queryByDownloadStateNot(states, Integer.MIN_VALUE);
    }

    /**
     * Returns wrappers ordered by state and purchase time; an empty states array gives an empty
     * list because no cursor is built.
     */
    public List<DownloadLibraryType.DownloadItems> queryByDownloadStateNot(final DownloadItemState[] states,
            int maxRetries) {
        final List<DownloadLibraryType.DownloadItems> results = new ArrayList<DownloadLibraryType.DownloadItems>();
        final Cursor cursor = getCursorByDownloadStateNot(states, maxRetries);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    final DownloadLibraryType.DownloadItems item = new DownloadLibraryType.DownloadItems(this,
                            cursor.getInt(0));
                    results.add(item);
                }
            } finally {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Reads one column of the row whose _id equals the given id in the given table, as a string;
     * returns null when no row matches or the value is NULL. Despite the parameter name, the id is
     * matched against that table's own _id.
     */
    protected String queryColumn(final String tableName, final String columnName,
            final long downloadItemId) {
        // query
        String results = null;
        final Cursor cursor = mDatabase.query(tableName, new String[] {
            columnName
        }, "_id" + "=" + downloadItemId, null, null, null, null);

        // convert to results
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    results = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * Returns Integer.MIN_VALUE when no row matches, so callers must treat that value as absent.
     * The return inside try still closes the cursor through finally.
     */
    protected int queryColumnInt(final String tableName, final String columnName,
            final long downloadItemId) {
        // query
        final Cursor cursor = mDatabase.query(tableName, new String[] {
            columnName
        }, "_id" + "=" + downloadItemId, null, null, null, null);

        // convert to results
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }

        return Integer.MIN_VALUE;
    }

    /**
     * Same as queryColumnInt but for long columns, with Long.MIN_VALUE meaning no matching row.
     */
    protected long queryColumnLong(final String tableName, final String columnName,
            final long downloadItemId) {
        // query
        final Cursor cursor = mDatabase.query(tableName, new String[] {
            columnName
        }, "_id" + "=" + downloadItemId, null, null, null, null);

        // convert to results
        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return Long.MIN_VALUE;
    }

    /**
     * Deletes only Cirrus parent rows of type TRACK and returns how many were deleted;
     * clearCirrusDownloads removes every Cirrus row.
     */
    public int removeAllCirrusTrackDownloads() {
        final String providerType = String.valueOf(DownloadProviderType.CIRRUS.getId());
        final String itemType = String.valueOf(DownloadItemType.TRACK.getId());
        return mDatabase.delete("DownloadItems",
                "provider_type" + "=? AND "
                        + "item_type" + "=?", new String[] {
                        providerType, itemType
                });
    }

    /**
     * Deletes parent rows in exactly the given state.
     */
    public void removeByDownloadState(final DownloadItemState state) {
        final DownloadItemState[] states = new DownloadItemState[] {
            state
        };
        removeByDownloadState(states);
    }

    /**
     * Public entry for the inclusive form; the excluded form is reachable only through the private
     * overload.
     */
    public void removeByDownloadState(final DownloadItemState[] states) {
        removeByDownloadState(states, false);
    }

    /**
     * True when at least one parent row with that id was deleted, false when none existed.
     */
    public boolean removeDownloadItem(final long downloadItemId) {
        final String whereClause = "_id" + " = " + downloadItemId;
        long count = mDatabase.delete("DownloadItems", whereClause, null);
        if (count > 0) {
            return true;
        }
        return false;
    }

    /**
     * Clears display_order on every parent row; the Boolean cast only picks a put overload that
     * can store a null.
     */
    public void resetDisplayOrder() {
        final ContentValues values = new ContentValues();
        values.put("display_order", (Boolean)null);
        mDatabase.update("DownloadItems", values, null, null);
    }

    /**
     * Moves every parent row back to WAITING, whatever its current state.
     */
    public void resetDownloadState() {
        final ContentValues values = new ContentValues();
        values.put("state", DownloadItemState.WAITING.mId);
        mDatabase.update("DownloadItems", values, null, null);
    }

    /**
     * Resets one parent row; an unknown id updates nothing and reports nothing.
     */
    public void resetDownloadState(long downloadItemId) {
        final ContentValues values = new ContentValues();
        values.put("state", DownloadItemState.WAITING.mId);

        final StringBuilder whereClause = new StringBuilder();
        whereClause.append("_id");
        whereClause.append(" == ");
        whereClause.append(downloadItemId);

        mDatabase.update("DownloadItems", values, whereClause.toString(), null);
    }

    /**
     * Moves only rows currently in the given state back to WAITING.
     */
    public void resetDownloadState(final DownloadItemState state) {
        final ContentValues values = new ContentValues();
        values.put("state", DownloadItemState.WAITING.mId);

        final StringBuilder whereClause = new StringBuilder();
        whereClause.append("state");
        whereClause.append(" == ");
        whereClause.append(state.mId);

        mDatabase.update("DownloadItems", values, whereClause.toString(), null);
    }

    public void resetDownloadStateNot(final DownloadItemState state) {
        final DownloadItemState[] states = new DownloadItemState[] {
            state
        };
        resetDownloadStateNot(states);
    }

    /**
     * Passing 0 for maxRetries leaves out the retry cap. An empty array builds an empty clause,
     * which SQLiteDatabase.update treats as no WHERE, so every row is reset.
     */
    public void resetDownloadStateNot(final DownloadItemState[] states) {
        final ContentValues values = new ContentValues();
        values.put("state", DownloadItemState.WAITING.mId);

        final String whereClause = buildQueryDownloadItemStateNot(states, 0);
        mDatabase.update("DownloadItems", values, whereClause, null);
    }

    /**
     * Zeroes retry_count on every parent row, which makes them pass any positive retry cap again.
     */
    public void resetRetryCount() {
        final ContentValues values = new ContentValues();
        values.put("retry_count", 0);
        mDatabase.update("DownloadItems", values, null, null);
    }

    /**
     * Zeroes the retry count of one parent row; an unknown id changes nothing.
     */
    public void resetRetryCount(long downloadItemId) {
        final ContentValues values = new ContentValues();
        values.put("retry_count", 0);

        final StringBuilder whereClause = new StringBuilder();
        whereClause.append("_id");
        whereClause.append(" == ");
        whereClause.append(downloadItemId);

        mDatabase.update("DownloadItems", values, whereClause.toString(), null);
    }

    /**
     * Zeroes retry counts only for rows in the given state.
     */
    public void resetRetryCount(final DownloadItemState state) {
        final ContentValues values = new ContentValues();
        values.put("retry_count", 0);

        final StringBuilder whereClause = new StringBuilder();
        whereClause.append("state");
        whereClause.append(" == ");
        whereClause.append(state.mId);

        mDatabase.update("DownloadItems", values, whereClause.toString(), null);
    }

    public void resetRetryCountNot(final DownloadItemState state) {
        final DownloadItemState[] states = new DownloadItemState[] {
            state
        };
        resetRetryCountNot(states);
    }

    /**
     * As with resetDownloadStateNot, an empty array clears the retry count of every row.
     */
    public void resetRetryCountNot(DownloadItemState[] states) {
        final ContentValues values = new ContentValues();
        values.put("retry_count", 0);

        final String whereClause = buildQueryDownloadItemStateNot(states, 0);
        mDatabase.update("DownloadItems", values, whereClause, null);
    }

    /**
     * Sets one column of the row with that _id in the given table, storing SQL NULL for a null
     * value. True only when exactly one row changed. The Long and String overloads below follow
     * the same rule.
     */
    protected boolean setColumn(final String tableName, final long downloadItemId,
            final String columnName, final Integer value) {
        // build values
        final ContentValues values = new ContentValues();
        if (value == null) {
            values.putNull(columnName);
        } else {
            values.put(columnName, value);
        }

        // update
        final int count = mDatabase.update(tableName, values, "_id" + "="
                + downloadItemId, null);

        // verify count
        if (count == 1) {
            return true;
        }
        return false;
    }

    /**
     * Long overload for wide values such as timestamps; same null handling and single-row rule.
     */
    protected boolean setColumn(final String tableName, final long downloadItemId,
            final String columnName, final Long value) {
        // build values
        final ContentValues values = new ContentValues();
        if (value == null) {
            values.putNull(columnName);
        } else {
            values.put(columnName, value);
        }

        // update
        final int count = mDatabase.update(tableName, values, "_id" + "="
                + downloadItemId, null);

        // verify count
        if (count == 1) {
            return true;
        }
        return false;
    }

    /**
     * String overload; a null argument clears the column rather than storing the text "null".
     */
    protected boolean setColumn(final String tableName, final long downloadItemId,
            final String columnName, final String data) {
        // build values
        final ContentValues values = new ContentValues();
        if (data == null) {
            values.putNull(columnName);
        } else {
            values.put(columnName, data);
        }

        // update
        final int count = mDatabase.update(tableName, values, "_id" + "="
                + downloadItemId, null);

        // verify count
        if (count == 1) {
            return true;
        }
        return false;
    }

    /**
     * Stamps the current time into lastRetryTime of the Purchase row with the wrapper's id; true
     * when at least one row changed.
     */
    public boolean updateLastPurchaseRetryTime(DownloadLibraryType.Purchase purchase) {
        long currentTimestamp = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put("lastRetryTime", currentTimestamp);
        final int count = mDatabase.update("Purchase", values, "_id" + "=?",
                new String[] {
                    String.valueOf(purchase.getId())
                });
        // verify count
        if (count > 0) {
            return true;
        }
        return false;
    }
}
