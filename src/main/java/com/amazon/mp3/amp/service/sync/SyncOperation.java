package com.amazon.mp3.amp.service.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.provider.source.cirrus.CirrusMediaSource;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.cirrus.CirrusExceptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A synchronization operation.
 *
 */
abstract class SyncOperation {

    /**
     * Wraps the Cirrus exception as its cause. SyncJob inspects that cause to decide whether to
     * sign the user out.
     */
    static class AccountStatusException extends Exception {
        private static final long serialVersionUID = -4625363789864647612L;
        AccountStatusException(CirrusExceptions.CirrusException cause) {
            super(cause);
        }
    };

    /**
     * Stored-time value meaning no sync has completed. SyncJob compares against it to detect the
     * initial sync.
     */
    static final long FIRST_SYNC = -1;

    static final int INDETERMINATE_PROGRESS = -1;
    /**
     * SyncJob retries 2 and 3 with backoff and stops the whole sync on 4. It calls the operation
     * again on 1 and moves to the next operation on 0.
     */
    static final int RESULT_INVALID_RESPONSE = 3;
    static final int RESULT_NETWORK_ERROR = 2;
    static final int RESULT_SYNC_FINISHED = 0;
    static final int RESULT_SYNC_HAS_MORE = 1;
    static final int RESULT_UNRECOVERABLE_ERROR = 4;

    static final SimpleDateFormat sDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static {
        sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private Context mContext;
    private SQLiteDatabase mDb;
    private Configuration mConfig;

    SyncOperation(Context context, SQLiteDatabase db) {
        // Keeps only the application context, so operations do not hold a caller's Activity.
        mContext = context.getApplicationContext();
        mDb = db;
        mConfig = Configuration.getInstance();
    }

    protected static long getLastUpdatedTime(Context context) {
        // Reads and writes of the last-updated time share the class lock.
        synchronized(SyncOperation.class) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Returns FIRST_SYNC when no time has been stored.
            return prefs.getLong(context.getString(R.string.setting_key_sync_last_updated_time),
                                 FIRST_SYNC);
        }
    }

    protected static boolean nextTokenValid(String nextToken) {
        // Null and empty tokens both count as having no next page.
        return nextToken != null && nextToken.length() > 0;
    }

    protected static void setLastUpdatedTime(Context context, long updatedTime) {
        synchronized (SyncOperation.class) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Editor edit = prefs.edit();
            edit.putLong(context.getString(R.string.setting_key_sync_last_updated_time), updatedTime);
            edit.commit();
        }
    }

    protected int getChunkSize() {
        // Server-side configuration may override the chunk size; the default is 350.
        return mConfig.getInteger("metadata_sync_chunk_size", 350);
    }

    Uri getContentUri() {
        return CirrusMediaSource.NOTIFICATION_URI;
    }

    protected Context getContext() {
        return mContext;
    }

    protected SQLiteDatabase getDatabase() {
        return mDb;
    }

    /**
     * Parse a date from a manifest JSON blob.
     *
     * @param object
     * @param key
     * @return A millisecond date time for the specified key, or 0 if the key
     * does not exist or is invalid.
     */
    protected long getDate(JSONObject object, String key) {
        // getString never returns null. A missing or null key reaches parse as "" and yields 0
        // through the ParseException path.
        String updated = getString(object, key);
        if (updated != null) {
            try {
                return sDateFormat.parse(updated).getTime();
            } catch (ParseException e) {
                // kinda ignore this exception.
            }
        }
        return 0;
    }

    /**
     * Parse an integer from a manifest JSON blob.
     *
     * @param object
     * @param key
     * @param defaultValue
     * @return The first integer for this key, or the default value.
     */
    protected int getInt(JSONObject object, String key, int defaultValue) {
        try {
            // The default applies when the key is missing or its value cannot be read as an int.
            return object.getInt(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    /**
     * Return how much progress this operation has made.
     * @return The progress, or INDETERMINATE_PROGRESS if it is unknown.
     */
    int getProgress() {
        // The default keeps SyncJob on the generic notification rather than a progress bar.
        return INDETERMINATE_PROGRESS;
    }

    /**
     * Parse a string from a manifest JSON blob.
     *
     * @param object
     * @param key
     * @return A string for this key, or an empty string if this key is null or missing.
     */
    protected String getString(JSONObject object, String key) {
        try {
            // JSON null and a missing key both give "".
            return object.isNull(key) ? "" : object.getString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Called when syncing will no longer take place due to repeated errors.
     */
    void onFailed() {
        // Non-overriders need not implement.
    }

    /**
     * Must return one of the RESULT_ codes above. Returning RESULT_SYNC_HAS_MORE makes SyncJob
     * call this again.
     */
    abstract int sync() throws AccountStatusException;
}
