package com.amazon.mp3.library.download;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusDatabase;
import com.amazon.mp3.library.download.cirrus.CirrusUriBundle;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.library.download.item.DownloadItemType;
import com.amazon.mp3.library.download.item.DownloadProviderType;
import com.amazon.mp3.store.account.purchase.Purchasable;

import java.util.List;

/**
 * Classes for Download Library objects
 */
public class DownloadLibraryType {

    /**
     * Builds the title of a download item from the main bundle of a Cirrus uri bundle
     * @param resources Resources for getting strings
     * @param bundle The uri bundle describing the download
     * @return The title, or null if the bundle type is not known
     */
    public static String getDownloadItemTitle(Resources resources, CirrusUriBundle bundle) {
        Bundle mainBundle = bundle.getMainBundle();
        // A null main bundle type makes the enum switch throw NullPointerException. Albums and
        // tracks use the "title" key, artists and playlists the "name" key. A missing key is
        // concatenated as the text "null".
        switch (bundle.getMainBundleType()) {
            case ALBUM:
                return DownloadItemType.getTypeString(resources, DownloadItemType.ALBUM)
                        + resources.getString(R.string.dmusic_download_type_separator)
                        + mainBundle.getString("title");
            case ARTIST:
                return DownloadItemType.getTypeString(resources, DownloadItemType.ARTIST)
                        + resources.getString(R.string.dmusic_download_type_separator)
                        + mainBundle.getString("name");
            case PLAYLIST:
                // Smart playlists are recognised only by this exact MIME type in the bundle's
                // "type" entry. They get their own label instead of the generic playlist type
                // string.
                if ("vnd.android.cursor.item/vnd.amazonmp3.smartplaylist".equals(mainBundle.getString("type"))) {
                    String smartPlaylist = resources.getString(R.string.dmusic_download_smartplaylist);
                    // When the smart playlist label resource is empty, the bare name is returned,
                    // with no label and no separator.
                    if (smartPlaylist != null && smartPlaylist.length() > 0) {
                        return resources.getString(R.string.dmusic_download_smartplaylist)
                                + resources.getString(R.string.dmusic_download_type_separator)
                                + mainBundle.getString("name");
                    }
                    return mainBundle.getString("name");
                }
                return DownloadItemType.getTypeString(resources, DownloadItemType.PLAYLIST)
                        + resources.getString(R.string.dmusic_download_type_separator)
                        + mainBundle.getString("name");
            case TRACK:
                return DownloadItemType.getTypeString(resources, DownloadItemType.TRACK)
                        + resources.getString(R.string.dmusic_download_type_separator)
                        + mainBundle.getString("title");
            default:
                return null;
        }
    }

    /**
     * Builds the title of a download item for a purchase
     * @param resources Resources for getting strings
     * @param purchasable The purchased album or track
     * @return The title
     */
    public static String getDownloadItemTitle(Resources resources, Purchasable purchasable) {
        // Any purchase that is not an album purchase is labeled as a track.
        if (purchasable.isAlbumPurchase()) {
            return DownloadItemType.getTypeString(resources, DownloadItemType.ALBUM)
                    + resources.getString(R.string.dmusic_download_type_separator) + purchasable.getTitle();
        }
        return DownloadItemType.getTypeString(resources, DownloadItemType.TRACK)
                + resources.getString(R.string.dmusic_download_type_separator) + purchasable.getTitle();
    }

    /**
     * Gets the name of the table that holds items of the given type
     * @param type The download item type
     * @return The table name, or null if the type is not known
     */
    public static String getTableName(DownloadItemType type) {
        // A null type makes the switch throw NullPointerException. Any enum value not listed
        // returns null, so callers must check before using the name in a query.
        switch (type) {
            case ALBUM:
                return Albums.TABLE_NAME;
            case ARTIST:
                return Artists.TABLE_NAME;
            case PLAYLIST:
                return Playlists.TABLE_NAME;
            case TRACK:
                return Tracks.TABLE_NAME;
            default:
                return null;
        }
    }

    /**
     * A common view over a download item row or a row linked to one. getId is the row id in the
     * object's own table, while getDownloadItemId names the parent DownloadItems row; for
     * DownloadItems itself the two are equal. Implementations compare equal only to their own
     * class with the same row id.
     */
    public interface DownloadItem {

        /**
         * {@code equals} should be overridden so it returns {@code true} when compared to
         * other DownloadItems with the same id.
         * @param o The other object to compare against
         * @return True if the other object is equal to this
         */
        public boolean equals(Object o);

        /**
         * Get the associated download item (sometimes you want to cast an object to a
         * {@link DownloadItems})
         * @return If this object represents a DownloadItem, it returns itself
         */
        public DownloadItems getDownloadItem();

        /**
         * Get the database id of this object's download item entry
         * @return The id of the download item entry
         */
        public long getDownloadItemId();

        /**
         * Get the download state of this object's download item entry
         * @return The state of the download item entry
         */
        public DownloadItemState getDownloadItemState();

        /**
         * Get the parent download library for this object
         * @return The parent DownloadLibrary
         */
        public DownloadLibrary getDownloadLibrary();

        /**
         * Get the database id of this object
         * @return The id
         */
        public long getId();

        /**
         * Get whether the object is a {@link Tracks}, or a {@link GroupedItems}
         * <p>(e.g.: Albums or Playlists)
         * @return The {@link DownloadItemType} associated with this object
         */
        public DownloadItemType getItemType();

        /**
         * Get the remaining file size in bytes
         * @return Number of bytes left to download
         */
        public long getRemainingFileSize();

        /**
         * Get the remaining file size as a human readable string formatted as GB, MB, or kB
         * @return Formatted string, or an empty string if the size is negative
         */
        public String getRemainingFileSizeString();

        /**
         * Get the text to use as the row detail for this object
         * @param context The application or activity context
         * @return The row detail string for this object.
         */
        public String getRowDetailString(Context context);

        /**
         * Get the name of this object's table
         * @return The table name
         */
        public String getTableName();

        /**
         * Get the value of a specific column
         * @param column The column to get the value for
         * @return The value
         */
        public String getValue(String column);

        /**
         * From {@link java.lang.Object#hashCode()}
         * @return From {@link java.lang.Object#hashCode()}
         */
        public int hashCode();

        /**
         * Tells whether the download item is active
         * @return True if the download item state is active
         */
        public boolean isActive();

        /**
         * Tells whether the download item has finished
         * @return True if the download item state is finished
         */
        public boolean isFinished();

        /**
         * Tells whether the download item is grouped (e.g.: a playlist or an album)
         * @return True if the item groups several tracks
         */
        public boolean isGroupedItem();

        /**
         * Tells whether the download item is in a paused state
         * @return True if the download item is paused or pausing
         */
        public boolean isPaused();

        /**
         * Sets the state of the parent download item.
         * @param state The new download item state to set
         * @return True on successful set
         */
        public boolean setDownloadItemState(DownloadItemState state);

        /**
         * Sets a value for a column in this object's TABLE_NAME table
         * @param column The column to set
         * @param value The value to set for the given column
         * @return True on successful set
         */
        public boolean setValue(String column, String value);
    }

    /**
     * Track counts and state come from the parent download item id. getValue, setValue and the
     * processing track id use the item's own table and row id.
     */
    public interface GroupedItems extends DownloadItem {

        /**
         * The download item ID of the download item that this grouped item belongs to
         */
        public static final String DOWNLOAD_ITEM_ID = "download_item_id";

        /**
         * Keeps track of the progress while the tracks of this item are processed
         */
        public static final String PROCESSING_TRACK_ID = "processing_track_id";

        /**
         * Gets the track id stored in {@link #PROCESSING_TRACK_ID}
         * @return The processing track id
         */
        public int getProcessingTrackId();

        /**
         * Get the row detail string for this grouped item. This is calculated based on the number
         * of tracks that have been downloaded, and usually can be used directly as the list item row
         * detail string.
         * @param context The application or activity context
         * @return The number of remaining tracks once some are downloaded, otherwise the number
         *         of tracks to download, formatted based on the device's locale
         */
        public String getRemainingString(Context context);

        /**
         * Gets the number of tracks that have been successfully downloaded for this object
         * @return The number of downloaded tracks
         */
        public int getTracksCompletedCount();

        /**
         * Gets the number of tracks that have errored while trying to be downloaded
         * @return The number of tracks that were not able to be downloaded normally
         */
        public int getTracksErrorCount();

        /**
         * Gets the total number of tracks linked to this object
         * @return The total number of tracks linked to this row
         */
        public int getTracksTotalCount();

        /**
         * Stores the track id in {@link #PROCESSING_TRACK_ID}
         * @param trackId The track id to store
         */
        public void setProcessingTrackId(int trackId);
    }

    /**
     * Represents a single row in Cirrus's DownloadItems table
     */
    public static final class DownloadItems implements BaseColumns, DownloadItem {

        /**
         * The display order integer
         */
        public static final String DISPLAY_ORDER = "display_order";

        /**
         * Item type (one of the {@link DownloadItemType} values)
         */
        public static final String ITEM_TYPE = "item_type";

        /**
         * The text displayed in the MyMusic list item for this row
         */
        public static final String LIST_ITEM_TEXT = "list_item_text";

        /**
         * The uri for the opened file
         */
        public static final String LOCAL_URI = "local_uri";

        /**
         * The hash for the opened file
         */
        public static final String LOCAL_URI_HASH = "local_uri_hash";

        /**
         * The status text for the notification
         */
        public static final String NOTIFY_STATUS_TEXT = "notify_status";

        /**
         * Provider type (one of the {@link DownloadProviderType} values)
         */
        public static final String PROVIDER_TYPE = "provider_type";

        /**
         * The first ASIN of the purchase. Only used for retries
         */
        public static final String PURCHASE_ASIN = "purchase_ASIN";

        /**
         * The first device token of the purchase. Only used for retries
         */
        public static final String PURCHASE_DEVICE_TOKEN = "purchase_device_token";

        /**
         * The time the last retry was made on this purchase
         */
        public static final String PURCHASE_LAST_RETRY_TIME = "purchase_last_retry_time";

        /**
         * The time of the purchase
         */
        public static final String PURCHASE_TIME = "purchase_time";

        /**
         * The user name of the user that made the purchase. This is used for retries
         */
        public static final String PURCHASE_USER_NAME = "purchase_user_name";

        /**
         * The number of times the download has been retried
         */
        public static final String RETRY_COUNT = "retry_count";

        /**
         * The status ASIN
         */
        public static final String STATUS_ASIN = "status_asin";

        /**
         * text for the first text line in the notification dialog
         */
        public static final String STATUS_TEXT1 = "status_text1";

        /**
         * text for the second text line in the notification dialog
         */
        public static final String STATUS_TEXT2 = "status_text2";

        /**
         * text for the third text line in the notification dialog
         */
        public static final String STATUS_TEXT3 = "status_text3";

        /**
         * text for the fourth text line in the notification dialog
         */
        public static final String STATUS_TEXT4 = "status_text4";

        /**
         * State of the download item (one of the {@link DownloadItemState} values)
         */
        public static final String STATE = "state";

        private static final String STR_CLOSE = "]";
        private static final String STR_OPEN = "[downloadItemId=";
        private static final String STR_STATE = " state=";
        private static final String STR_TITLE = " list item text=";
        private static final String STR_TYPE = " type=";

        /**
         * Hash of the LUIDs of the tracks of this download item
         */
        public static final String TRACKS_LUID_HASH = "tracks_luid_hash";

        /**
         * The user name of this row
         */
        public static final String USER_NAME = "user_name";

        /**
         * Table that we are based off of
         */
        public static final String TABLE_NAME = "DownloadItems";

        /**
         * The row id and the library used for every read and write. equals and hashCode depend on
         * the id alone.
         */
        private long mDownloadItemId;
        private DownloadLibrary mLibrary;

        /**
         * @param library Parent download library
         * @param downloadItemId Id of the row we are representing
         */
        public DownloadItems(DownloadLibrary library, long downloadItemId) {
            mLibrary = library;
            mDownloadItemId = downloadItemId;
        }

        /**
         * Gets whether the download can be canceled
         * @return False if the state is unknown, otherwise {@link DownloadItemState#canCancel}
         */
        public boolean canCancel() {
            // The state is read once into a local, so the null check and the decision see the same
            // value even if the row changes meanwhile.
            DownloadItemState state = getDownloadItemState();
            if (state == null) {
                return false;
            }
            return DownloadItemState.canCancel(state);
        }

        /**
         * Gets whether the download can be downloaded
         * @return False if the state is unknown, otherwise {@link DownloadItemState#canDownload}
         */
        public boolean canDownload() {
            DownloadItemState state = getDownloadItemState();
            if (state == null) {
                return false;
            }
            return DownloadItemState.canDownload(state);

        }

        /**
         * Gets whether the download can be paused
         * @return False if the state is unknown, otherwise {@link DownloadItemState#canPause}
         */
        public boolean canPause() {
            DownloadItemState state = getDownloadItemState();
            if (state == null) {
                return false;
            }
            return DownloadItemState.canPause(state);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof DownloadItems) {
                DownloadItems item = (DownloadItems) o;
                return item.mDownloadItemId == mDownloadItemId;
            }
            return false;
        }

        /**
         * Returns this since it is a download item
         * @return The object that this is called on
         */
        public DownloadItems getDownloadItem() {
            return this;
        }

        @Override
        public long getDownloadItemId() {
            return mDownloadItemId;
        }

        @Override
        public DownloadItemState getDownloadItemState() {
            // Every getter in this class reads the database afresh through the library, and
            // nothing is cached. Two consecutive calls can return different values if the row
            // changes between them. DownloadItemState.getState maps the stored integer, and the
            // callers below treat a null result as an unknown state.
            int state = mLibrary.queryColumnInt(TABLE_NAME, STATE, mDownloadItemId);
            return DownloadItemState.getState(state);
        }

        public String getDownloadItemStateString(Context context) {
            return DownloadItemState.getStateString(context, this);
        }

        /**
         * Get the database object library associated with this object
         */
        public DownloadLibrary getDownloadLibrary() {
            return mLibrary;
        }

        /**
         * Gets the linked album, artist or playlist
         * @return The grouped item that is linked to the download item
         */
        public <T extends GroupedItems> T getGroupedItem() {
            // As with getLinkedItem, T is chosen by the caller and checked only at the assignment.
            return mLibrary.getGroupedItem(this);
        }

        /**
         * Get The database row ID for this item
         * @return The database row ID for this item
         */
        public long getId() {
            return mDownloadItemId;
        }

        /**
         * Gets whether the DownloadItem object is a:
         * <ul>
         * <li>{@link DownloadItemType#ALBUM}</li>
         * <li>{@link DownloadItemType#ARTIST}</li>
         * <li>{@link DownloadItemType#PLAYLIST}</li>
         * <li>{@link DownloadItemType#TRACK}</li>
         * </ul>
         * @return The type
         */
        public DownloadItemType getItemType() {
            // DownloadItemType.getType maps the stored integer; isGroupedItem treats a null result
            // as not grouped.
            int value = mLibrary.queryColumnInt(TABLE_NAME, ITEM_TYPE, mDownloadItemId);
            return DownloadItemType.getType(value);
        }

        /**
         * Gets the string for type of download (e.g.: either "Album" or "Playlist")
         * @param resources Resource for getting string
         * @return The type String
         */
        public String getItemTypeString(Resources resources) {
            return DownloadItemType.getTypeString(resources, getItemType());
        }

        /**
         * Same as {@link DownloadLibrary#getLinkedItem}
         * @return The item that is linked to the download item
         */
        public <T extends DownloadItem> T getLinkedItem() {
            // The caller chooses T and nothing here checks it. Assigning the result to the wrong
            // type fails with ClassCastException at the call site.
            return mLibrary.getLinkedItem(this);
        }

        /**
         * Get text for the list item in My Music
         * @return The list item text
         */
        public String getListItemText() {
            return mLibrary.queryColumn(TABLE_NAME, LIST_ITEM_TEXT, mDownloadItemId);
        }

        /**
         * The status text for the notification
         * @return The notify status text
         */
        public String getNotifyStatusText() {
            return mLibrary.queryColumn(TABLE_NAME, NOTIFY_STATUS_TEXT, mDownloadItemId);
        }

        /**
         * Gets the provider type of the DownloadItem object
         * @return The type
         */
        public DownloadProviderType getProviderType() {
            int value = mLibrary.queryColumnInt(TABLE_NAME, PROVIDER_TYPE, mDownloadItemId);
            return DownloadProviderType.getType(value);
        }

        /**
         * This is the same purchase ASIN that is used during the initial purchase. This is only
         * used for retries
         * @return The purchase ASIN
         */
        public String getPurchaseASIN() {
            return mLibrary.queryColumn(TABLE_NAME, PURCHASE_ASIN, mDownloadItemId);
        }

        /**
         * This is the same device token that is used during the initial purchase. This is only
         * used for retries
         * @return The device token
         */
        public String getPurchaseDeviceToken() {
            return mLibrary.queryColumn(TABLE_NAME, PURCHASE_DEVICE_TOKEN, mDownloadItemId);
        }

        /**
         * Time of the last retry for the purchase represented by this object
         * @return The time that the most recent retry was made
         */
        public long getPurchaseLastRetryTime() {
            return mLibrary.queryColumnLong(TABLE_NAME, PURCHASE_LAST_RETRY_TIME, mDownloadItemId);
        }

        /**
         * Time of the original purchase
         * @return The time that the purchase was made
         */
        public long getPurchaseTime() {
            return mLibrary.queryColumnLong(TABLE_NAME, PURCHASE_TIME, mDownloadItemId);
        }

        /**
         * This is the same user name that is used during the initial purchase. This is only used
         * for retries
         * @return The user name
         */
        public String getPurchaseUserName() {
            return mLibrary.queryColumn(TABLE_NAME, PURCHASE_USER_NAME, mDownloadItemId);
        }

        /**
         * Get the remaining file size in bytes
         * @return Number of bytes left to download
         */
        public long getRemainingFileSize() {
            return mLibrary.getRemainingFileSize(mDownloadItemId);
        }

        /**
         * Get the remaining file size as a human readable string formatted as GB, MB, or kB
         * @return Formatted string
         */
        public String getRemainingFileSizeString() {
            long remaining = getRemainingFileSize();
            // A negative size produces an empty string instead of a formatted value.
            if (remaining < 0) {
                return "";
            }
            // Thresholds are binary: 1073741824 is 2^30 and 1048576 is 2^20, and the division is
            // in float. 1610612736 bytes gives "1.5 GB" and 5242880 gives "5.0 MB". A value just
            // under a threshold rounds up in the lower unit: 1048575 bytes prints "1024.0 kB".
            // Zero prints "0.0 kB". String.format uses the default locale, so the decimal
            // separator may be a comma.
            if (remaining >= 1073741824) {
                return String.format("%.1f GB", remaining /  1073741824f);
            }
            if (remaining >= 1048576) {
                return String.format("%.1f MB", remaining /  1048576f);
            }
            return String.format("%.1f kB", remaining / 1024f);

        }

        /**
         * The number of times downloading this item has been retried
         * @return The retry count
         */
        public int getRetryCount() {
            return mLibrary.queryColumnInt(TABLE_NAME, RETRY_COUNT, mDownloadItemId);
        }

        @Override
        public String getRowDetailString(Context context) {
            // Returns null when the library finds no linked item, so callers must cope with a
            // missing row detail.
            DownloadItem item = getLinkedItem();
            if (item != null) {
               return item.getRowDetailString(context);
            }
            return null;
        }

        /**
         * @return The status ASIN
         */
        public String getStatusASIN() {
            return mLibrary.queryColumn(TABLE_NAME, STATUS_ASIN, mDownloadItemId);
        }

        /**
         * @return text to be displayed on the first line of text in the notifications dialog
         */
        public String getStatusText1() {
            return mLibrary.queryColumn(TABLE_NAME, STATUS_TEXT1, mDownloadItemId);
        }

        /**
         * @return text to be displayed on the second line of text in the notifications dialog
         */
        public String getStatusText2() {
            return mLibrary.queryColumn(TABLE_NAME, STATUS_TEXT2, mDownloadItemId);
        }

        /**
         * @return text to be displayed on the third line of text in the notifications dialog
         */
        public String getStatusText3() {
            return mLibrary.queryColumn(TABLE_NAME, STATUS_TEXT3, mDownloadItemId);
        }

        /**
         * @return text to be displayed on the fourth line of text in the notifications dialog
         */
        public String getStatusText4() {
            return mLibrary.queryColumn(TABLE_NAME, STATUS_TEXT4, mDownloadItemId);
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }

        /**
         * Gets the local filepaths of the tracks of this download item
         * @param filepaths List passed on to the library for the result
         * @return The local filepaths for this download item
         */
        public List<String> getTrackFilepaths(List<String> filepaths) {
            return mLibrary.getTrackFilepathsByDownloadItemId(mDownloadItemId, filepaths);
        }

        /**
         * Gets the child tracks associated with a DownloadItem
         * @param tracks List passed on to the library for the result
         * @return The child tracks
         */
        public List<Tracks> getTracks(List<Tracks> tracks) {
            return mLibrary.getTracksByDownloadItemId(mDownloadItemId, tracks);
        }

        @Override
        public String getValue(String column) {
            return mLibrary.queryColumn(TABLE_NAME, column, mDownloadItemId);
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into 32 bits by XORing its high and low halves, the same scheme
            // as Long.hashCode. For id 4294967301 (high half 1, low half 5) the hash is 4. Because
            // equals compares the same id, equal objects always get equal hashes.
            return (int)(mDownloadItemId ^ (mDownloadItemId >>> 32));
        }

        /**
         * Tells whether the download item is active
         * @return False if the state is unknown, otherwise {@link DownloadItemState#isActive}
         */
        public boolean isActive() {
            DownloadItemState state = getDownloadItemState();
            if (state == null) {
                return false;
            }
            return DownloadItemState.isActive(state);

        }

        /**
         * Tells whether the download item has finished
         * @return False if the state is unknown, otherwise {@link DownloadItemState#isFinished}
         */
        public boolean isFinished() {
            DownloadItemState state = getDownloadItemState();
            if (state == null) {
                return false;
            }
            return DownloadItemState.isFinished(state);

        }

        /**
         * Whether the download item groups several tracks
         * @return False if the type is unknown, otherwise {@link DownloadItemType#isGroupedItem}
         */
        public boolean isGroupedItem() {
            DownloadItemType type = getItemType();
            if (type == null) {
                return false;
            }
            return DownloadItemType.isGroupedItem(type);
        }

        /**
         * Tells whether the download item is paused or pausing
         * @return {@code true} if its state is either
         *   <ul>
         *   <li>{@link DownloadItemState#PAUSED}</li>
         *   <li>{@link DownloadItemState#PAUSING}</li>
         *   </ul>
         */
        public boolean isPaused() {
            DownloadItemState state = getDownloadItemState();
            if (state == null) {
                return false;
            }
            // PAUSING counts as paused, so an item still in transition already reports true.
            if (state == DownloadItemState.PAUSED || state == DownloadItemState.PAUSING) {
                return true;
            }
            return false;
        }

        /**
         * Gets whether the download has been retried more than 3 times
         * @return True if the retry count is greater than 3
         */
        public boolean isRetryCountExceeded() {
            // Strictly greater than 3: a count of 3 is still allowed, and 4 is the first count
            // that is exceeded.
            return getRetryCount() > 3;
        }

        /**
         * Set the display order in MyMusic
         * @return True on successful set
         */
        public boolean setDisplayOrder(Integer value) {
            return mLibrary.setColumn(TABLE_NAME, mDownloadItemId, DISPLAY_ORDER, value);
        }

        public boolean setDownloadItemState(DownloadItemState state) {
            // A null state throws NullPointerException when its id is read. The column stores the
            // state's numeric id, which getState maps back.
            return mLibrary.setColumn(TABLE_NAME, mDownloadItemId, STATE, state.mId);
        }

        /**
         * Necessary because the constructor doesn't know it while creating the object in a list
         * @param id The new id for this row
         */
        void setId(long id) {
            // The id is the only input to equals and hashCode, so it must be set before the object
            // is stored in a hashed collection. Changing it afterwards leaves the entry in the
            // wrong bucket.
            mDownloadItemId = id;
        }

        /**
         * Set the first purchase ASIN. This is only used for retries
         */
        public void setPurchaseASIN(String asin) {
            mLibrary.setColumn(TABLE_NAME, mDownloadItemId, PURCHASE_ASIN, asin);
        }

        /**
         * Set the first purchase device token. This is only used for retries
         */
        public void setPurchaseDeviceToken(String deviceToken) {
            mLibrary.setColumn(TABLE_NAME, mDownloadItemId, PURCHASE_DEVICE_TOKEN, deviceToken);
        }

        /**
         * Set the time of the last retry
         */
        public void setPurchaseLastRetryTime(long time) {
            mLibrary.setColumn(TABLE_NAME, mDownloadItemId, PURCHASE_LAST_RETRY_TIME, time);
        }

        /**
         * Set the time of the first purchase
         */
        public void setPurchaseTime(long time) {
            mLibrary.setColumn(TABLE_NAME, mDownloadItemId, PURCHASE_TIME, time);
        }

        /**
         * Set the user name for the purchase. This is only used for retries
         */
        public void setPurchaseUserName(String userName) {
            mLibrary.setColumn(TABLE_NAME, mDownloadItemId, PURCHASE_USER_NAME, userName);
        }

        /**
         * Sets the retry count for this download item. Name of the column is {@link #RETRY_COUNT}
         * @param count The new retry count
         */
        public void setRetryCount(int count) {
            mLibrary.setColumn(TABLE_NAME, mDownloadItemId, RETRY_COUNT, count);
        }

        /**
         * Sets the status ASIN
         */
        public void setStatusASIN(String asin) {
            mLibrary.setColumn(TABLE_NAME, mDownloadItemId, STATUS_ASIN, asin);
        }

        /**
         * Sets text for the first line in the notifications dialog
         */
        public void setStatusText1(String text) {
            mLibrary.setColumn(TABLE_NAME, mDownloadItemId, STATUS_TEXT1, text);
        }

        /**
         * Sets text for the second line in the notifications dialog
         */
        public void setStatusText2(String text) {
            mLibrary.setColumn(TABLE_NAME, mDownloadItemId, STATUS_TEXT2, text);
        }

        /**
         * Sets text for the third line in the notifications dialog
         */
        public void setStatusText3(String text) {
            mLibrary.setColumn(TABLE_NAME, mDownloadItemId, STATUS_TEXT3, text);
        }

        /**
         * Sets text for the fourth line in the notifications dialog
         */
        public void setStatusText4(String text) {
            mLibrary.setColumn(TABLE_NAME, mDownloadItemId, STATUS_TEXT4, text);
        }

        @Override
        public boolean setValue(String column, String value) {
            return mLibrary.setColumn(TABLE_NAME, mDownloadItemId, column, value);
        }

        @Override
        public String toString() {
            // Built from three live queries, so logging an item costs database reads and shows the
            // current row rather than a snapshot.
            StringBuilder buffer = new StringBuilder(STR_OPEN);
            buffer.append(mDownloadItemId);
            buffer.append(STR_TYPE);
            buffer.append(getItemType());
            buffer.append(STR_STATE);
            buffer.append(getDownloadItemState());
            buffer.append(STR_TITLE);
            buffer.append(getListItemText());
            buffer.append(STR_CLOSE);
            return buffer.toString();
        }
    }

    /**
     * A Cirrus album
     */
    public static final class Albums extends MediaProvider.Albums implements GroupedItems {

        private static final String STR_CLOSE = "]";
        private static final String STR_DOWNLOAD_ITEM_ID = "[downloadItemId=";
        private static final String STR_OPEN = "[albumId=";
        private static final String STR_TRACK_COMPLETE = " completeTracks=";
        private static final String STR_TRACK_ERROR = " errorTracks=";
        private static final String STR_TRACK_TOTAL = " totalTracks=";
        private static final String STR_TYPE = " type=";

        /**
         * Table that we are based off of
         */
        public static final String TABLE_NAME = "Albums";

        private long mAlbumId;
        private long mDownloadItemId;
        private DownloadLibrary mLibrary;

        /**
         * Create a helper for this download item
         * @param library Parent download library
         * @param downloadItemId The download item associated with this album
         * @param albumId The album that items will be operated on
         */
        protected Albums(DownloadLibrary library, long downloadItemId, long albumId) {
            mLibrary = library;
            mDownloadItemId = downloadItemId;
            mAlbumId = albumId;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Albums) {
                Albums item = (Albums) o;
                // Equality and hashing use the album row id, not the download item id. Two helpers
                // for the same album linked to different download items compare equal. An Albums
                // never equals a DownloadItems or another grouped type, even when the numbers
                // match.
                return item.mAlbumId == mAlbumId;
            }
            return false;
        }

        @Override
        public DownloadItems getDownloadItem() {
            return mLibrary.getDownloadItemById(mDownloadItemId);
        }

        @Override
        public long getDownloadItemId() {
            return mDownloadItemId;
        }

        @Override
        public DownloadItemState getDownloadItemState() {
            int state = mLibrary.queryColumnInt(DownloadItems.TABLE_NAME,
                                                DownloadItems.STATE,
                                                mDownloadItemId);
            return DownloadItemState.getState(state);
        }

        /**
         * Get the database library associated with this object
         */
        public DownloadLibrary getDownloadLibrary() {
            return mLibrary;
        }

        /**
         * Get the database row ID for this item
         */
        public long getId() {
            return mAlbumId;
        }

        /**
         * Gets whether the DownloadItem object is a {@link DownloadItemType#ALBUM}
         * @return {@link DownloadItemType#ALBUM}
         */
        public DownloadItemType getItemType() {
            return DownloadItemType.ALBUM;
        }

        @Override
        public int getProcessingTrackId() {
            return mLibrary.queryColumnInt(TABLE_NAME, PROCESSING_TRACK_ID, mAlbumId);
        }

        @Override
        public long getRemainingFileSize() {
            return mLibrary.getRemainingFileSize(mDownloadItemId);
        }

        @Override
        public String getRemainingFileSizeString() {
            long remaining = getRemainingFileSize();
            if (remaining < 0) {
                return "";
            }
            // Same binary thresholds and rounding as DownloadItems; for example 1048575 bytes
            // prints "1024.0 kB".
            if (remaining >= 1073741824) {
                return String.format("%.1f GB", remaining /  1073741824f);
            }
            if (remaining >= 1048576) {
                return String.format("%.1f MB", remaining /  1048576f);
            }
            return String.format("%.1f kB", remaining / 1024f);
        }

        @Override
        public String getRemainingString(Context context) {
            int completed = getTracksCompletedCount();
            int total = getTracksTotalCount();
            // Once at least one track has completed, the count shown is what is left; otherwise it
            // is the full total. With 12 tracks and 5 completed the plural string gets 7; with 12
            // tracks and 0 completed it gets 12. The number is passed twice, once to pick the
            // plural form and once as the format argument. Errored tracks are not subtracted.
            if (completed > 0) {
                int remaining = total - completed;
                return context.getResources().getQuantityString(R.plurals.dmusic_download_str_remaining,
                        remaining, remaining);
            }
            return context.getResources().getQuantityString(R.plurals.dmusic_download_str_to_download,
                    total, total);
        }

        @Override
        public String getRowDetailString(Context context) {
            return getRemainingString(context);
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }

        @Override
        public int getTracksCompletedCount() {
            return mLibrary.getTracksCompletedCount(mDownloadItemId);
        }

        @Override
        public int getTracksErrorCount() {
            return mLibrary.getTracksErrorCount(mDownloadItemId);
        }

        @Override
        public int getTracksTotalCount() {
            return mLibrary.getTracksTotalCount(mDownloadItemId);
        }

        @Override
        public String getValue(String column) {
            // Reads the Albums table by album id, not DownloadItems, so the column must belong to
            // that table.
            return mLibrary.queryColumn(TABLE_NAME, column, mAlbumId);
        }

        @Override
        public int hashCode() {
            return (int)(mAlbumId ^ (mAlbumId >>> 32));
        }

        @Override
        public boolean isActive() {
            // The parent download item is looked up on each call. When it no longer exists, the
            // album reports not active instead of failing.
            DownloadItems item = getDownloadItem();
            if (item != null && item.isActive()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isFinished() {
            // A missing parent download item yields false.
            DownloadItems item = getDownloadItem();
            if (item != null && item.isFinished()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isGroupedItem() {
            return true;
        }

        @Override
        public boolean isPaused() {
            DownloadItems item = getDownloadItem();
            if (item != null && item.isPaused()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean setDownloadItemState(DownloadItemState state) {
            // Writes the state of the parent download item row. This also changes what every track
            // and other object sharing that download item reports.
            return mLibrary.setColumn(DownloadItems.TABLE_NAME,
                                      mDownloadItemId,
                                      DownloadItems.STATE,
                                      state.mId);
        }

        @Override
        public void setProcessingTrackId(int trackId) {
            // Stored in the album's own row, so the progress marker is keyed by album id rather
            // than by download item.
            mLibrary.setColumn(TABLE_NAME, mAlbumId, PROCESSING_TRACK_ID, trackId);
        }

        @Override
        public boolean setValue(String column, String value) {
            return mLibrary.setColumn(TABLE_NAME, mAlbumId, column, value);
        }

        @Override
        public String toString() {
            // Runs three count queries on every call, so this is not free to use in logging.
            int completed = getTracksCompletedCount();
            int error = getTracksErrorCount();
            int total = getTracksTotalCount();
            StringBuilder buffer = new StringBuilder(STR_OPEN);
            buffer.append(mAlbumId);
            buffer.append(STR_DOWNLOAD_ITEM_ID);
            buffer.append(getDownloadItemId());
            buffer.append(STR_TYPE);
            buffer.append(getItemType());
            buffer.append(STR_TRACK_TOTAL);
            buffer.append(total);
            buffer.append(STR_TRACK_COMPLETE);
            buffer.append(completed);
            buffer.append(STR_TRACK_ERROR);
            buffer.append(error);
            buffer.append(STR_CLOSE);
            return buffer.toString();
        }
    }

    /**
     * A Cirrus artist
     */
    public static final class Artists extends MediaProvider.Artists implements GroupedItems {

        private static final String STR_CLOSE = "]";
        private static final String STR_DOWNLOAD_ITEM_ID = "[downloadItemId=";
        private static final String STR_OPEN = "[artistId=";
        private static final String STR_TRACK_COMPLETE = " completeTracks=";
        private static final String STR_TRACK_ERROR = " errorTracks=";
        private static final String STR_TRACK_TOTAL = " totalTracks=";
        private static final String STR_TYPE = " type=";

        /**
         * Table that we are based off of
         */
        public static final String TABLE_NAME = "Artists";

        private long mArtistId;
        private long mDownloadItemId;
        private DownloadLibrary mLibrary;

        /**
         * Create a helper for this download item
         * @param library Parent download library
         * @param downloadItemId The download item associated with this artist
         * @param artistId The artist that items will be operated on
         */
        protected Artists(DownloadLibrary library, long downloadItemId, long artistId) {
            mLibrary = library;
            mDownloadItemId = downloadItemId;
            mArtistId = artistId;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Artists) {
                Artists item = (Artists) o;
                // Equality and hashing use the artist row id only, independent of the download
                // item id.
                return item.mArtistId == mArtistId;
            }
            return false;
        }

        @Override
        public DownloadItems getDownloadItem() {
            return mLibrary.getDownloadItemById(mDownloadItemId);
        }

        @Override
        public long getDownloadItemId() {
            return mDownloadItemId;
        }

        @Override
        public DownloadItemState getDownloadItemState() {
            int state = mLibrary.queryColumnInt(DownloadItems.TABLE_NAME,
                                                DownloadItems.STATE,
                                                mDownloadItemId);
            return DownloadItemState.getState(state);
        }

        /**
         * Get the database library associated with this object
         */
        public DownloadLibrary getDownloadLibrary() {
            return mLibrary;
        }

        /**
         * Get the database row ID for this item
         */
        public long getId() {
            return mArtistId;
        }

        /**
         * Gets whether the DownloadItem object is a {@link DownloadItemType#ARTIST}
         * @return {@link DownloadItemType#ARTIST}
         */
        public DownloadItemType getItemType() {
            return DownloadItemType.ARTIST;
        }

        @Override
        public int getProcessingTrackId() {
            return mLibrary.queryColumnInt(TABLE_NAME, PROCESSING_TRACK_ID, mArtistId);
        }

        @Override
        public long getRemainingFileSize() {
            return mLibrary.getRemainingFileSize(mDownloadItemId);
        }

        @Override
        public String getRemainingFileSizeString() {
            long remaining = getRemainingFileSize();
            if (remaining < 0) {
                return "";
            }
            // Same binary thresholds and rounding as DownloadItems; a negative size has already
            // returned an empty string.
            if (remaining >= 1073741824) {
                return String.format("%.1f GB", remaining /  1073741824f);
            }
            if (remaining >= 1048576) {
                return String.format("%.1f MB", remaining /  1048576f);
            }
            return String.format("%.1f kB", remaining / 1024f);
        }

        @Override
        public String getRemainingString(Context context) {
            int completed = getTracksCompletedCount();
            int total = getTracksTotalCount();
            if (completed > 0) {
                int remaining = total - completed;
                return context.getResources().getQuantityString(R.plurals.dmusic_download_str_remaining,
                        remaining, remaining);
            }
            return context.getResources().getQuantityString(R.plurals.dmusic_download_str_to_download,
                    total, total);
        }

        @Override
        public String getRowDetailString(Context context) {
            return getRemainingString(context);
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }

        @Override
        public int getTracksCompletedCount() {
            return mLibrary.getTracksCompletedCount(mDownloadItemId);
        }

        @Override
        public int getTracksErrorCount() {
            return mLibrary.getTracksErrorCount(mDownloadItemId);
        }

        @Override
        public int getTracksTotalCount() {
            return mLibrary.getTracksTotalCount(mDownloadItemId);
        }

        @Override
        public String getValue(String column) {
            // Reads the Artists table by artist id, so the column must belong to that table.
            return mLibrary.queryColumn(TABLE_NAME, column, mArtistId);
        }

        @Override
        public int hashCode() {
            return (int)(mArtistId ^ (mArtistId >>> 32));
        }

        @Override
        public boolean isActive() {
            // A missing parent download item yields false rather than an exception.
            DownloadItems item = getDownloadItem();
            if (item != null && item.isActive()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isFinished() {
            DownloadItems item = getDownloadItem();
            if (item != null && item.isFinished()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isGroupedItem() {
            return true;
        }

        @Override
        public boolean isPaused() {
            DownloadItems item = getDownloadItem();
            if (item != null && item.isPaused()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean setDownloadItemState(DownloadItemState state) {
            // Writes the shared parent download item row, not the Artists table.
            return mLibrary.setColumn(DownloadItems.TABLE_NAME,
                                      mDownloadItemId,
                                      DownloadItems.STATE,
                                      state.mId);
        }

        @Override
        public void setProcessingTrackId(int trackId) {
            mLibrary.setColumn(TABLE_NAME, mArtistId, PROCESSING_TRACK_ID, trackId);
        }

        @Override
        public boolean setValue(String column, String value) {
            return mLibrary.setColumn(TABLE_NAME, mArtistId, column, value);
        }

        @Override
        public String toString() {
            int completed = getTracksCompletedCount();
            int error = getTracksErrorCount();
            int total = getTracksTotalCount();
            StringBuilder buffer = new StringBuilder(STR_OPEN);
            buffer.append(mArtistId);
            buffer.append(STR_DOWNLOAD_ITEM_ID);
            buffer.append(getDownloadItemId());
            buffer.append(STR_TYPE);
            buffer.append(getItemType());
            buffer.append(STR_TRACK_TOTAL);
            buffer.append(total);
            buffer.append(STR_TRACK_COMPLETE);
            buffer.append(completed);
            buffer.append(STR_TRACK_ERROR);
            buffer.append(error);
            buffer.append(STR_CLOSE);
            return buffer.toString();
        }
    }

    /**
     * A cirrus playlist
     */
    public static final class Playlists extends CirrusDatabase.Playlists implements GroupedItems {

        private static final String STR_CLOSE = "]";
        private static final String STR_DOWNLOAD_ITEM_ID = "[downloadItemId=";
        private static final String STR_OPEN = "[playlistId=";
        private static final String STR_TRACK_COMPLETE = " completeTracks=";
        private static final String STR_TRACK_ERROR = " errorTracks=";
        private static final String STR_TRACK_TOTAL = " totalTracks=";
        private static final String STR_TYPE = " type=";

        /**
         * Table that we are based off of
         */
        public static final String TABLE_NAME = "Playlists";

        /**
         * How many tracks are in the playlist
         */
        public static final String TRACK_COUNT = "track_count";

        private long mDownloadItemId;
        private DownloadLibrary mLibrary;
        private long mPlaylistId;

        /**
         * Create a helper for this download item
         * @param library Parent download library
         * @param downloadItemId The download item associated with this playlist
         * @param playlistId The playlist that items will be operated on
         */
        protected Playlists(DownloadLibrary library, long downloadItemId, long playlistId) {
            mLibrary = library;
            mDownloadItemId = downloadItemId;
            mPlaylistId = playlistId;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Playlists) {
                Playlists item = (Playlists) o;
                // Equality and hashing use the playlist row id only, independent of the download
                // item id.
                return item.mPlaylistId == mPlaylistId;
            }
            return false;
        }

        @Override
        public DownloadItems getDownloadItem() {
            return mLibrary.getDownloadItemById(mDownloadItemId);
        }

        @Override
        public long getDownloadItemId() {
            return mDownloadItemId;
        }

        @Override
        public DownloadItemState getDownloadItemState() {
            int state = mLibrary.queryColumnInt(DownloadItems.TABLE_NAME,
                                                DownloadItems.STATE,
                                                mDownloadItemId);
            return DownloadItemState.getState(state);
        }

        /**
         * Get the database library associated with this object
         */
        public DownloadLibrary getDownloadLibrary() {
            return mLibrary;
        }

        /**
         * Get the database row ID for this item
         */
        public long getId() {
            return mPlaylistId;
        }

        /**
         * Gets whether the DownloadItem object is a {@link DownloadItemType#PLAYLIST}
         * @return {@link DownloadItemType#PLAYLIST}
         */
        public DownloadItemType getItemType() {
            return DownloadItemType.PLAYLIST;
        }

        public String getName() {
            return mLibrary.queryColumn(TABLE_NAME, "name", mPlaylistId);
        }

        @Override
        public int getProcessingTrackId() {
            return mLibrary.queryColumnInt(TABLE_NAME, PROCESSING_TRACK_ID, mPlaylistId);
        }

        @Override
        public long getRemainingFileSize() {
            return mLibrary.getRemainingFileSize(mDownloadItemId);
        }

        @Override
        public String getRemainingFileSizeString() {
            long remaining = getRemainingFileSize();
            if (remaining < 0) {
                return "";
            }
            // Same binary thresholds and rounding as DownloadItems; a negative size has already
            // returned an empty string.
            if (remaining >= 1073741824) {
                return String.format("%.1f GB", remaining /  1073741824f);
            }
            if (remaining >= 1048576) {
                return String.format("%.1f MB", remaining /  1048576f);
            }
            return String.format("%.1f kB", remaining / 1024f);
        }

        @Override
        public String getRemainingString(Context context) {
            int completed = getTracksCompletedCount();
            int total = getTracksTotalCount();
            if (completed > 0) {
                int remaining = total - completed;
                return context.getResources().getQuantityString(R.plurals.dmusic_download_str_remaining,
                        remaining, remaining);
            }
            return context.getResources().getQuantityString(R.plurals.dmusic_download_str_to_download,
                    total, total);
        }

        @Override
        public String getRowDetailString(Context context) {
            return getRemainingString(context);
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }

        @Override
        public int getTracksCompletedCount() {
            return mLibrary.getTracksCompletedCount(mDownloadItemId);
        }

        @Override
        public int getTracksErrorCount() {
            return mLibrary.getTracksErrorCount(mDownloadItemId);
        }

        @Override
        public int getTracksTotalCount() {
            return mLibrary.getTracksTotalCount(mDownloadItemId);
        }

        public String getType() {
            return mLibrary.queryColumn(TABLE_NAME, "type", mPlaylistId);
        }

        @Override
        public String getValue(String column) {
            // Reads the Playlists table by playlist id, so the column must belong to that table.
            return mLibrary.queryColumn(TABLE_NAME, column, mPlaylistId);
        }

        @Override
        public int hashCode() {
            return (int)(mPlaylistId ^ (mPlaylistId >>> 32));
        }

        @Override
        public boolean isActive() {
            // A missing parent download item yields false rather than an exception.
            DownloadItems item = getDownloadItem();
            if (item != null && item.isActive()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isFinished() {
            DownloadItems item = getDownloadItem();
            if (item != null && item.isFinished()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isGroupedItem() {
            return true;
        }

        @Override
        public boolean isPaused() {
            DownloadItems item = getDownloadItem();
            if (item != null && item.isPaused()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean setDownloadItemState(DownloadItemState state) {
            // Writes the shared parent download item row, not the Playlists table.
            return mLibrary.setColumn(DownloadItems.TABLE_NAME,
                                      mDownloadItemId,
                                      DownloadItems.STATE,
                                      state.mId);
        }

        @Override
        public void setProcessingTrackId(int trackId) {
            mLibrary.setColumn(TABLE_NAME, mPlaylistId, PROCESSING_TRACK_ID, trackId);
        }

        @Override
        public boolean setValue(String column, String value) {
            return mLibrary.setColumn(TABLE_NAME, mPlaylistId, column, value);
        }

        @Override
        public String toString() {
            int completed = getTracksCompletedCount();
            int error = getTracksErrorCount();
            int total = getTracksTotalCount();
            StringBuilder buffer = new StringBuilder(STR_OPEN);
            buffer.append(mPlaylistId);
            buffer.append(STR_DOWNLOAD_ITEM_ID);
            buffer.append(getDownloadItemId());
            buffer.append(STR_TYPE);
            buffer.append(getItemType());
            buffer.append(STR_TRACK_TOTAL);
            buffer.append(total);
            buffer.append(STR_TRACK_COMPLETE);
            buffer.append(completed);
            buffer.append(STR_TRACK_ERROR);
            buffer.append(error);
            buffer.append(STR_CLOSE);
            return buffer.toString();
        }
    }

    /**
     * One row of the Purchase table. The id, ASIN and device token are copied from a cursor once,
     * and only the retry time update goes back to the database.
     */
    public static final class Purchase {

        /**
         * The database row id, primary key, integer
         */
        public static final String ID = BaseColumns._ID;

        /**
         * The purchase ASIN, string
         */
        public static final String ASIN = "purchaseASIN";

        /**
         * The purchase device token, string
         */
        public static final String DEVICE_TOKEN = "purchaseDeviceToken";

        /**
         * The last purchase retry time, long
         */
        public static final String LAST_RETRY_TIME = "lastRetryTime";

        /**
         * The purchase time, long
         */
        public static final String PURCHASE_TIME = "purchaseTime";

        private static final String STR_CLOSE = "]";
        private static final String STR_ASIN = " ASIN=";
        private static final String STR_OPEN = "[ID=";
        private static final String STR_TOKEN = " deviceToken=";

        /**
         * Table that we are based off of
         */
        public static final String TABLE_NAME = "Purchase";

        private long mId;
        private DownloadLibrary mLibrary;
        private String mDeviceToken;
        private String mPurchaseASIN;

        public Purchase(DownloadLibrary library, Cursor cursor) {
            mLibrary = library;
            // The cursor is read by column position, not by name. Its projection must list the row
            // id, the ASIN and the device token in exactly that order, or the fields receive the
            // wrong values. The values are copied here and are not refreshed when the row changes
            // later.
            mId = cursor.getLong(0);
            mPurchaseASIN = cursor.getString(1);
            mDeviceToken = cursor.getString(2);
        }

        public String getASIN() {
            return mPurchaseASIN;
        }

        public String getDeviceToken() {
            return mDeviceToken;
        }

        public long getId() {
            return mId;
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder(STR_OPEN);
            buffer.append(mId);
            buffer.append(STR_ASIN);
            buffer.append(mPurchaseASIN);
            buffer.append(STR_TOKEN);
            buffer.append(mDeviceToken);
            buffer.append(STR_CLOSE);
            return buffer.toString();
        }

        /**
         * Updates the last retry time of this purchase, synchronized on the Purchase element
         * @return The result of {@link DownloadLibrary#updateLastPurchaseRetryTime}
         */
        public boolean updateLastPurchaseRetryTime() {
            // The lock is this Purchase instance, so only calls made through the same object are
            // serialized. Two Purchase objects built from the same row do not block each other.
            synchronized (this) {
                return mLibrary.updateLastPurchaseRetryTime(this);
            }
        }
    }

    /**
     * A Cirrus track
     */
    public static final class Tracks extends CirrusDatabase.Tracks implements DownloadItem {

        /**
         * 15 minutes in milliseconds
         * <p> 15 x 60 x 1000 ms = 15 minutes * 60 seconds/min * 1000 ms/second
         */
        public static final long MAX_URI_RESOLVE_CACHE_TIME = 15 * 60 * 1000;

        /**
         * The number of times downloading this track has been retried
         */
        public static final String RETRY_COUNT = "retry_count";

        /**
         * Links the track row to its parent DownloadItems row; the same id is held in
         * mDownloadItemId.
         */
        public static final String DOWNLOAD_ITEM_ID = "download_item_id";

        /**
         * The local filepath of the track
         */
        public static final String LOCAL_FILEPATH = "local_filepath";

        /**
         * The download state of the track (one of the {@link DownloadItemState} values)
         */
        public static final String STATE = "state";

        private static final String STR_ARTIST = " artist=";
        private static final String STR_CLOSE = "]";
        private static final String STR_OPEN = "[trackId=";
        private static final String STR_DOWNLOAD_ITEM_ID = "[downloadItemId=";
        private static final String STR_STATE = " state=";
        private static final String STR_TITLE = " title=";
        private static final String STR_TYPE = " type=";

        /**
         * Table that we are based off of
         */
        public static final String TABLE_NAME = "Tracks";

        private long mDownloadItemId;
        private DownloadLibrary mLibrary;

        /**
         * Package-visible and the only input to equals and hashCode, so it must not change while
         * the track sits in a hashed collection.
         */
        long mTrackId;

        /**
         * @param library Parent download library
         * @param downloadItemId download Item ID this row is linked to
         * @param trackId Id of the row we are representing
         */
        protected Tracks(DownloadLibrary library, long downloadItemId, long trackId) {
            mLibrary = library;
            mDownloadItemId = downloadItemId;
            mTrackId = trackId;
        }

        /**
         * Gets whether the download can be canceled
         * @return False if the track state is unknown, otherwise {@link DownloadItemState#canCancel}
         */
        public boolean canCancel() {
            // The can-checks use the track's own state column, whereas isActive, isFinished and
            // isPaused below follow the parent download item. The two families can therefore
            // disagree for the same track.
            DownloadItemState state = getTrackItemState();
            if (state == null) {
                return false;
            }
            return DownloadItemState.canCancel(state);
        }

        /**
         * Gets whether the download can be downloaded
         * @return False if the track state is unknown, otherwise {@link DownloadItemState#canDownload}
         */
        public boolean canDownload() {
            DownloadItemState state = getTrackItemState();
            if (state == null) {
                return false;
            }
            return DownloadItemState.canDownload(state);
        }

        /**
         * Gets whether the download can be paused
         * @return False if the track state is unknown, otherwise {@link DownloadItemState#canPause}
         */
        public boolean canPause() {
            DownloadItemState state = getTrackItemState();
            if (state == null) {
                return false;
            }
            return DownloadItemState.canPause(state);
        }

        /**
         * Compare this object to another one for equality
         * @param o The other object to compare against
         * @return True if the other object is equal to this
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof Tracks) {
                Tracks item = (Tracks) o;
                // Equality uses the track row id only, so two Tracks for the same row compare
                // equal even if built with different download item ids.
                return item.mTrackId == mTrackId;
            }
            return false;
        }


        /**
         * ASINs are the alphanumeric code associated with purchases from the music store
         * @return The ASIN of the track
         */
        public String getASIN() {
            return mLibrary.queryColumn(TABLE_NAME, "asin", mTrackId);
        }

        /**
         * Get the album of the track
         * @return The album
         */
        public String getAlbum() {
            return mLibrary.queryColumn(TABLE_NAME, "album", mTrackId);
        }

        /**
         * The album artist is the name on the cover art of the album
         * @return The album artist
         */
        public String getAlbumArtist() {
            return mLibrary.queryColumn(TABLE_NAME, "album_artist", mTrackId);
        }

        /**
         * The track artist is more specific. When used in a compilation, it is the name of the
         * artist singing the song
         * @return The performing artist
         */
        public String getArtist() {
            return mLibrary.queryColumn(TABLE_NAME, "artist", mTrackId);
        }

        /**
         * Get a Bundle ready for filename generation
         * @return A bundle with the artist, album artist, asin, album, title, track number,
         *         disc number and extension of the track
         */
        public Bundle getBundleForFilename() {
            // Each value is a separate query on the track row. The bundle keys are the column
            // names themselves, and an absent value is stored as whatever queryColumn returns.
            Bundle bundle = new Bundle();
            bundle.putString("artist", getValue("artist"));
            bundle.putString("album_artist", getValue("album_artist"));
            bundle.putString("asin", getValue("asin"));
            bundle.putString("album", getValue("album"));
            bundle.putString("title", getValue("title"));
            bundle.putString("track_num", getValue("track_num"));
            bundle.putString("disc_num", getValue("disc_num"));
            bundle.putString("extension", getValue("extension"));
            return bundle;
        }

        @Override
        public DownloadItems getDownloadItem() {
            return mLibrary.getDownloadItemById(mDownloadItemId);
        }

        @Override
        public long getDownloadItemId() {
            return mDownloadItemId;
        }

        @Override
        public DownloadItemState getDownloadItemState() {
            // This is the state of the parent DownloadItems row, which all its tracks share. The
            // track's own download state is a separate column, read by getTrackItemState.
            int state = mLibrary.queryColumnInt(DownloadItems.TABLE_NAME,
                                                DownloadItems.STATE,
                                                mDownloadItemId);
            return DownloadItemState.getState(state);
        }

        /**
         * Get the database library associated with this object
         */
        public DownloadLibrary getDownloadLibrary() {
            return mLibrary;
        }

        /**
         * The size of the track file
         * @return The size of the track
         */
        public long getFileSize() {
            int value = mLibrary.queryColumnInt(TABLE_NAME, "size", mTrackId);
            return (long) value;
        }

        /**
         * Get The database row ID for this item
         * @return The database row ID for this item
         */
        public long getId() {
            return mTrackId;
        }

        /**
         * Gets whether the DownloadItem object is a {@link DownloadItemType#TRACK}
         * @return {@link DownloadItemType#TRACK}
         */
        public DownloadItemType getItemType() {
            return DownloadItemType.TRACK;
        }

        /**
         * Get the time the uri was last resolved
         * @return The last uri resolve time
         */
        public long getLastUriResolveTime() {
            return mLibrary.queryColumnLong(TABLE_NAME, "last_uri_resolve_time", mTrackId);
        }

        /**
         * Path to the local file of the track
         * @return The filepath
         */
        public String getLocalFilepath() {
            return mLibrary.queryColumn(TABLE_NAME, LOCAL_FILEPATH, mTrackId);
        }

        /**
         * Local uri of the track
         * @return The local uri as a string
         */
        public String getLocalUriString() {
            return mLibrary.queryColumn(TABLE_NAME, "local_uri", mTrackId);
        }

        /**
         * LUID is the alphanumeric code associated with cloud data types
         * @return The LUID of the track
         */
        public String getLuid() {
            return mLibrary.queryColumn(TABLE_NAME, "luid", mTrackId);
        }

        /**
         * Get the remaining file size in bytes
         * @return Number of bytes left to download
         */
        public long getRemainingFileSize() {
            // Looked up by the parent download item id, not by the track id. Every track of an
            // album or playlist therefore reports the remaining size of the whole download item,
            // the same figure its parent returns.
            return mLibrary.getRemainingFileSize(mDownloadItemId);
        }

        /**
         * Get the remaining file size as a human readable string formatted as GB, MB, or kB
         * @return Formatted string
         */
        public String getRemainingFileSizeString() {
            long remaining = getRemainingFileSize();
            if (remaining < 0) {
                return "";
            }
            // Same binary thresholds and rounding as DownloadItems; the size is the parent
            // download item's, not this track's.
            if (remaining >= 1073741824) {
                return String.format("%.1f GB", remaining /  1073741824f);
            }
            if (remaining >= 1048576) {
                return String.format("%.1f MB", remaining /  1048576f);
            }
            return String.format("%.1f kB", remaining / 1024f);
        }

        public String getRemoteUriString() {
            return mLibrary.queryColumn(TABLE_NAME, "remote_uri", mTrackId);
        }

        /**
         * The number of times downloading this track has been retried
         * @return The retry count
         */
        public int getRetryCount() {
            return mLibrary.queryColumnInt(TABLE_NAME, RETRY_COUNT, mTrackId);
        }

        @Override
        public String getRowDetailString(Context context) {
            // The format resource receives the artist first and the album second. Both are queried
            // on each call and may be null.
            return context.getResources().getString(R.string.dmusic_download_str_trackdetail,
                                                    getArtist(),
                                                    getAlbum());
        }

        @Override
        public String getTableName() {
            return TABLE_NAME;
        }

        /**
         * TITLE is the name on the track listing of the CD
         * @return The title of the track
         */
        public String getTitle() {
            return mLibrary.queryColumn(TABLE_NAME, "title", mTrackId);
        }

        /**
         * Gets the download state of this track
         * @return The state of this track
         */
        public DownloadItemState getTrackItemState() {
            int state = mLibrary.queryColumnInt(TABLE_NAME, STATE, mTrackId);
            return DownloadItemState.getState(state);
        }

        @Override
        public String getValue(String column) {
            return mLibrary.queryColumn(TABLE_NAME, column, mTrackId);
        }

        @Override
        public int hashCode() {
            return (int)(mTrackId ^ (mTrackId >>> 32));
        }

        @Override
        public boolean isActive() {
            // A missing parent download item yields false rather than an exception, as in
            // isFinished and isPaused.
            DownloadItems item = getDownloadItem();
            if (item != null && item.isActive()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isFinished() {
            DownloadItems item = getDownloadItem();
            if (item != null && item.isFinished()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean isGroupedItem() {
            return false;
        }

        @Override
        public boolean isPaused() {
            DownloadItems item = getDownloadItem();
            if (item != null && item.isPaused()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean setDownloadItemState(DownloadItemState state) {
            // Writes the parent download item's state, not the track's. This changes what every
            // track and grouped item sharing that download item reports; use setTrackItemState for
            // this track alone.
            return mLibrary.setColumn(DownloadItems.TABLE_NAME,
                                      mDownloadItemId,
                                      DownloadItems.STATE,
                                      state.mId);
        }

        /**
         * Set the LUID of the track
         * @param luid The new LUID
         */
        public void setLUID(String luid) {
            mLibrary.setColumn(TABLE_NAME, mTrackId, "luid", luid);
        }

        /**
         * Set the time the uri was last resolved
         * @param lastUriResolveTime The time that the uri was resolved
         */
        public void setLastUriResolveTime(long lastUriResolveTime) {
            mLibrary.setColumn(TABLE_NAME, mTrackId, "last_uri_resolve_time", lastUriResolveTime);
        }

        /**
         * Sets the local filepath
         * @param filepath The local filepath to set
         */
        public void setLocalFilepath(String filepath) {
            mLibrary.setColumn(TABLE_NAME, mTrackId, LOCAL_FILEPATH, filepath);
        }

        /**
         * Set the local uri for a track
         * @param localUri The local uri of the track
         */
        public void setLocalUri(Uri localUri) {
            // A null Uri throws NullPointerException here, while setRemoteUri(String) passes a
            // null string through to the library.
            mLibrary.setColumn(TABLE_NAME, mTrackId, "local_uri", localUri.toString());
        }

        /**
         * Set the remote uri for a track
         * @param remoteUri The remote uri associated with a track
         */
        public void setRemoteUri(Uri remoteUri) {
            mLibrary.setColumn(TABLE_NAME, mTrackId, "remote_uri", remoteUri.toString());
        }

        /**
         * Set the remote uri string for a track
         * @param remoteUriString The remote uri as a string
         */
        public boolean setRemoteUri(String remoteUriString) {
            return mLibrary.setColumn(TABLE_NAME, mTrackId, "remote_uri", remoteUriString);
        }

        /**
         * Sets the retry count for this track. Name of the column is {@link #RETRY_COUNT}
         * @param count The new retry count
         */
        public void setRetryCount(int count) {
            mLibrary.setColumn(TABLE_NAME, mTrackId, RETRY_COUNT, count);
        }

        /**
         * Sets the downloading track item state
         * @param itemState This is should be one of the values in {@link DownloadItemState}
         * @return True on successful set
         */
        public boolean setTrackItemState(DownloadItemState itemState) {
            // Writes the track's own state column. The parent download item's state is written by
            // setDownloadItemState.
            return mLibrary.setColumn(TABLE_NAME, mTrackId, STATE, itemState.mId);
        }

        @Override
        public boolean setValue(String column, String value) {
            return mLibrary.setColumn(TABLE_NAME, mTrackId, column, value);
        }

        @Override
        public String toString() {
            // Title, artist and state are queried live, so building this string reads the track
            // row several times.
            StringBuilder buffer = new StringBuilder(STR_OPEN);
            buffer.append(mTrackId);
            buffer.append(STR_DOWNLOAD_ITEM_ID);
            buffer.append(getDownloadItemId());
            buffer.append(STR_TYPE);
            buffer.append(getItemType());
            buffer.append(STR_STATE);
            buffer.append(getTrackItemState());
            buffer.append(STR_ARTIST);
            buffer.append(getArtist());
            buffer.append(STR_TITLE);
            buffer.append(getTitle());
            buffer.append(STR_CLOSE);
            return buffer.toString();
        }
    }
}
