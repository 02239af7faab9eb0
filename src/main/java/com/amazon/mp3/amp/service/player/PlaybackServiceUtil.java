/*
 * Supports the playback service with static helpers for binding to it, resolving a track to a
 * playable Uri and deciding whether streaming is allowed on the current network. A cloud track's
 * luid is the last path segment of its content Uri. That luid is first matched against a
 * previously downloaded file recorded in the LocalTrackUri table, whose length is checked against
 * the size stored in the Track table. Otherwise it is sent in a GetDownloadUrl request whose JSON
 * reply yields a full or downsampled stream Uri. Local records are deleted when their file is
 * missing or has the wrong size.
 */
package com.amazon.mp3.amp.service.player;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.net.wifi.WifiManager.WifiLock;
import android.os.RemoteException;

import com.amazon.mp3.amp.provider.source.cirrus.CirrusDatabase;
import com.amazon.mp3.amp.provider.source.local.LocalMediaSource;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.net.HttpRequestBuilder;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.net.cirrus.CirrusHttpClient;
import com.amazon.mp3.net.cirrus.CirrusRequest;
import com.amazon.mp3.net.cirrus.RequestUtil;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.ConnectivityUtil;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.Log;

import java.io.File;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackServiceUtil {

    private static final String LOGTAG = "PlaybackServiceUtil";

    // AAC is the default downsampled bitstream and will be used if Configuration does not
    // have a valid value.
    private static final String DEFAULT_DOWNSAMPLE_FORMAT = "AAC";

    /**
     * Binds through the application context, and calls startService first so the service keeps
     * running after every client unbinds. Returns false only when bindService refuses, after
     * logging.
     */
    public static boolean bindToService(Context context, ServiceConnection conn) {

        context = context.getApplicationContext();
        Intent i = new Intent().setClass(context, PlaybackService.class);
        context.startService(i);
        if (!context.bindService(i, conn, Context.BIND_AUTO_CREATE)) {
            Log.error(LOGTAG, "Failed to bind to service");
            return false;
        }

        return true;
    }

    /**
     * Builds a GetDownloadUrl request for one luid, runs it with the given connect and socket
     * timeouts, validates the reply and extracts the Uri. Network, service and JSON failures reach
     * the caller as the declared exceptions.
     */
    public static Uri getCirrusUriFromLuid(Context context, String luid, int kbps, int connectionTimeoutMs, int requestTimeoutMs, boolean isSSL) throws JSONException,
            AbstractHttpClient.HttpClientException, CirrusExceptions.CirrusException {

        JSONObject jsonRequest = new JSONObject()
                .put("adriveIdList", new JSONArray().put(luid))
                .put("https", isSSL);

        // A positive kbps adds one variant entry asking for that bit rate in the configured
        // format, so kbps 64 with no configured format asks for AAC at bitRate 64. Zero or
        // negative asks only for the original file.
        if (kbps > 0) {
            String locale = Configuration.getInstance().getString(
                    "amp_downsampling_preferred_format", DEFAULT_DOWNSAMPLE_FORMAT);

            JSONObject obj = new JSONObject();
            obj.put("encoding", locale).put("bitRate", kbps);
            JSONArray variant = new JSONArray();
            variant.put(obj);
            jsonRequest.put("variantDescriptionList", variant);
        }

        Log.verbose(PlaybackServiceUtil.LOGTAG, "JSON request params: %s", jsonRequest.toString());
        HttpRequestBuilder request = RequestUtil.createAwsRequest(context, CirrusRequest.GetDownloadUrl, jsonRequest);

        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutMs);
        HttpConnectionParams.setSoTimeout(params, requestTimeoutMs);

        CirrusHttpClient client = new CirrusHttpClient(params);
        client.execute(request);

        JSONObject response = client.getResult();
        // validateAwsResponse runs before any parsing, so an error reply stops here and
        // getUriFromResponse only sees an accepted response.
        CirrusExceptions.validateAwsResponse(client);

        return getUriFromResponse(response, kbps);
    }

    /**
     * Reads the duration column from the first row at uri. A null cursor, an empty result or a
     * caught SQLiteException all fall through to the IllegalStateException, so callers get a value
     * or an exception, never a default. A missing column throws from getColumnIndexOrThrow
     * instead.
     */
    public static long getDurationFromCirrusContentUri(Context context, Uri uri) {
        Cursor cursor = null;

        try {
            String[] columns = new String[] { "duration" };
            cursor = context.getContentResolver().query(uri, columns, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int idx = cursor.getColumnIndexOrThrow("duration");
                cursor.moveToFirst();
                return cursor.getLong(idx);
            }
        } catch (SQLiteException e) {
            Log.warning(LOGTAG, "SQLite exception caught: %s", e.getMessage());
        } finally {
            DbUtil.closeCursor(cursor);
        }

        throw new IllegalStateException("Invalid cursor - can't get data");
    }

    /**
     * Follows the same query and failure rules as the duration lookup, but for the extension
     * column. A null value stored in the row is returned as null.
     */
    public static String getExtensionFromCirrusContentUri(Context context, Uri uri) {
        Cursor cursor = null;

        try {
            String[] columns = new String[] { "extension" };
            cursor = context.getContentResolver().query(uri, columns, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int idx = cursor.getColumnIndexOrThrow("extension");
                cursor.moveToFirst();
                return cursor.getString(idx);
            }
        } catch (SQLiteException e) {
            Log.warning(LOGTAG, "SQLite exception caught: %s", e.getMessage());
        } finally {
            DbUtil.closeCursor(cursor);
        }

        throw new IllegalStateException("Invalid cursor - can't get data");
    }

    /**
     * Returns the Uri of a copy already on the device, or null when the track must be fetched. A
     * recorded path is used only if the file exists and its length matches the Track table.
     * Otherwise the record is deleted, so later calls stop offering it. An SQLiteException also
     * yields null.
     */
    public static Uri getLocalUri(Context context, Uri uri) {
        // Local tracks are resolved directly through their own content uri
        if (LocalMediaSource.match(uri)) {
            return getUriForLocalTrack(context, uri);
        }

        String luid = getLuidFromCirrusContentUri(uri);
        if (luid == null) {
            Log.debug(LOGTAG, "Luid is null - can't look for local copy");
            return null;
        }

        // A writable handle is needed because a stale row may be deleted below.
        SQLiteDatabase db = CirrusDatabase.getWritableDatabase(context);
        Cursor cursor = null;

        try {
            cursor = db.query("LocalTrackUri",
                              new String[] { "local_uri" },
                              "track_luid=?",
                              new String[] { luid },
                              null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex("local_uri");
                String path = cursor.getString(idx);

                if (path != null) {
                    Log.debug(LOGTAG, "Track was previously downloaded: %s", path);
                    File file = new File(path);
                    // A row pointing to a file that was removed from storage fails exists(), so
                    // the row is deleted and the method returns null.
                    if (file.exists() && trackSizeIsCorrect(db, luid, file)) {
                        return Uri.parse(path);
                    }

                    Log.verbose(LOGTAG, "Removing track from local tracks table");
                    removeTrackFromLocalTable(db, luid);
                } else {
                    Log.debug(LOGTAG, "Luid found in local tracks table but local uri is null");
                }
            } else {
                Log.verbose(LOGTAG, "Luid not found in local tracks table");
            }
        } catch (SQLiteException e) {
            Log.warning(LOGTAG, "SQLite exception caught: %s", e.getMessage());
        } finally {
            DbUtil.closeCursor(cursor);
        }

        return null;
    }

    /**
     * A Uri ending in /tracks/abc yields abc. A Uri with no path segments gives null, which
     * getLocalUri treats as having no local copy.
     */
    public static String getLuidFromCirrusContentUri(Uri uri) {
        return uri.getLastPathSegment();
    }

    /**
     * Local media rows carry their file location in local_uri. Unlike the duration and extension
     * lookups, null or empty values and query failures give null rather than an exception.
     */
    public static Uri getUriForLocalTrack(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] columns = new String[] { "local_uri" };
            cursor = context.getContentResolver().query(uri, columns, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int idx = cursor.getColumnIndexOrThrow("local_uri");
                cursor.moveToFirst();
                String string = cursor.getString(idx);
                if (string != null && string.length() > 0) {
                    return Uri.parse(string);
                }
            }
        } catch (SQLiteException e) {
            Log.warning(LOGTAG, "SQLite exception caught: %s", e.getMessage());
        } finally {
            DbUtil.closeCursor(cursor);
        }
        return null;
    }

    /**
     * Walks getDownloadUrlResponse, getDownloadUrlResult and downloadUrlList, and uses only the
     * first entry. A missing level throws JSONException to the caller. When a bit rate was
     * requested the first variant url is preferred. A reply without variants falls back to the
     * full-quality url, so a 128 kbps request that the service cannot downsample still plays.
     */
    private static Uri getUriFromResponse(JSONObject json, int kbps) throws JSONException {
        if (json == null) {
            Log.debug(LOGTAG, "JSON response is null");
            return null;
        }

        Log.verbose(LOGTAG, "JSON response: %s", json.toString());
        JSONArray array = json.getJSONObject("getDownloadUrlResponse")
                              .getJSONObject("getDownloadUrlResult")
                              .getJSONArray("downloadUrlList");
        if (array == null || array.length() <= 0) {
            return null;
        }

        JSONObject track = array.getJSONObject(0);
        if (kbps > 0) {
            try {
                JSONArray variantList = track.getJSONArray("variantDownloadUrlList");
                JSONObject downsampledTrack = variantList.getJSONObject(0);
                return Uri.parse(downsampledTrack.getString("url"));
            } catch (JSONException ex) {
                Log.debug(LOGTAG, "Requested downsampled stream at %d kbps, but no variant Uri returned", kbps);
            }
        }

        return Uri.parse(track.getString("url"));
    }

    /**
     * Detects audio focus support by probing for the listener class by name, without checking a
     * platform version.
     */
    public static boolean isAudioFocusAvailable() {
        try {
            Class.forName("android.media.AudioManager$OnAudioFocusChangeListener");
        } catch (ClassNotFoundException e) {
            Log.verbose(LOGTAG, "AudioFocus not available - class does not exist");
            return false;
        }

        Log.verbose(LOGTAG, "AudioFocus is available");
        return true;
    }

    /**
     * True only while the service is playing or loading, its source is cirrus and DownloadThread
     * reports a download in progress. A null service or a failed remote call counts as not
     * streaming.
     */
    public static boolean isCirrusStreaming(IPlaybackService service) {
        if (service == null) {
            return false;
        }

        try {
            return (service.isPlaying() || service.isLoading())
                    && "cirrus".equals(service.getSource())
                    && DownloadThread.isDownloading();
        } catch (RemoteException e) {
            Log.verbose(LOGTAG, "PlaybackServiceUtil RemoteException", e);
        }

        return false;
    }

    /**
     * ALL_NETWORKS always allows streaming. WIFI_ONLY requires a Wi-Fi connection. WIFI_OR_3G4G
     * accepts Wi-Fi or a connection that ConnectivityUtil classes as high speed.
     */
    public static boolean isStreamingAllowed(Context context) {
        boolean result = false;

        // If network condition is none of the above, throw IllegalStateException
        String pref = SettingsUtility.getStreamingNetworkPreference(context);
        if ("ALL_NETWORKS".equals(pref)) {
            result = true;
        } else if ("WIFI_ONLY".equals(pref)) {
            // The Wi-Fi lock is held only for the check and is released in finally, even when the
            // check throws.
            WifiLock lock = null;
            try {
                // Streaming only allowed on WiFi - check network state
                lock = ConnectivityUtil.createAndAcquireWifiLock(context);
                result = ConnectivityUtil.isWifiConnected();
            } finally {
                ConnectivityUtil.releaseWifiLock(lock);
            }
        } else if ("WIFI_OR_3G4G".equals(pref)) {
            WifiLock lock = null;
            try {
                lock = ConnectivityUtil.createAndAcquireWifiLock(context);
                result = ConnectivityUtil.isConnectionHighSpeed()
                        || ConnectivityUtil.isWifiConnected();
            } finally {
                ConnectivityUtil.releaseWifiLock(lock);
            }
        } else {
            throw new IllegalStateException("Invalid streaming network value");
        }

        return result;
    }

    /**
     * Propagates the IllegalStateException for an unknown preference rather than returning a
     * value.
     */
    public static boolean isStreamingRestricted(Context context) {
        return !isStreamingAllowed(context);
    }

    /**
     * Deletes every row for the luid. The count is only logged, so zero or several deleted rows
     * are reported but not treated as an error.
     */
    private static void removeTrackFromLocalTable(SQLiteDatabase db, String luid) {
        int result = db.delete("LocalTrackUri", "track_luid=?", new String[] { luid });
        if (result == 1) {
            Log.verbose(LOGTAG, "Track removed from local table");
        } else if (result == 0) {
            Log.warning(LOGTAG, "Tried to delete track but failed - luid: %s", luid);
        } else {
            Log.warning(LOGTAG, "Multiple rows deleted with same luid: %s", luid);
        }
    }

    /**
     * Compares the file length with the size stored for the luid in Track. A missing row, a
     * mismatch or a query error returns false, which makes getLocalUri drop the record; a stored
     * 5000000 against a 4800000-byte file fails.
     */
    private static boolean trackSizeIsCorrect(SQLiteDatabase db, String luid, File file) {
        Cursor cursor = null;
        try {
            cursor = db.query("Track", new String[] { "size" }, "luid=?", new String[] { luid }, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex("size");
                long size = cursor.getLong(idx);

                if (size <= 0) {
                    Log.warning(LOGTAG, "Bad size found in Cirrus tracks table: %d", size);
                    // A stored size that is not positive can't be checked, so the local copy is accepted
                    return true;
                } else if (file.length() == size) {
                    Log.verbose(LOGTAG, "Local file and Cirrus sizes match: %d", size);
                    return true;
                } else {
                    Log.warning(LOGTAG, "Local file size and Cirrus size do not match: %d, %d", file.length(), size);
                }
            } else {
                Log.debug(LOGTAG, "Luid not found in Cirrus tracks table: %s", luid);
            }
        } catch (SQLiteException e) {
            Log.warning(LOGTAG, "SQLite exception caught: %s", e.getMessage());
        } finally {
            DbUtil.closeCursor(cursor);
        }

        return false;
    }

    /**
     * Unbinds on the application context because bindToService bound there, and Android requires
     * unbinding on the same Context. The service that bindToService started is not stopped here.
     */
    public static void unbindFromService(Context context, ServiceConnection conn) {
        context.getApplicationContext().unbindService(conn);
    }
}
