/*
 * Keeps a remote playlist service and the local Playlist tables in step. Each public method builds
 * a JSON request and sends it with a CirrusHttpClient, and only after that call validates does it
 * insert, delete or rename the matching local rows. Local playlist _id values are derived from the
 * server's adriveId through generatePlaylistId, so create and delete agree on which PlaylistTrack
 * rows belong to a playlist. When tracks are written to the server, the caller blocks in
 * waitForPlaylistSync until a sync service run reports back, so those paths must run off the main
 * thread. Network and parse failures are logged and reported as -1 or false rather than thrown.
 */
package com.amazon.mp3.amp.provider.source.cirrus;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.amazon.mp3.amp.service.sync.SyncService;
import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.net.HttpRequestBuilder;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.net.cirrus.CirrusHttpClient;
import com.amazon.mp3.net.cirrus.CirrusRequest;
import com.amazon.mp3.net.cirrus.RequestUtil;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.Log;

import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PlaylistRequestUtil {

    /**
     * Shared source of the per-call codes that tie sync broadcasts to the waitForPlaylistSync call
     * that asked for them.
     */
    private static final Random RANDOM = new Random();
    private static final String TAG = "PlaylistRequestUtil";

    /**
     * Creates an empty playlist; with no tracks to push, the later sync wait is skipped, so this
     * overload does not block on the sync service.
     */
    public static long createPlaylist(Context context, String title) {
        return createPlaylist(context, title, new JSONArray());
    }

    /**
     * Returns the new local row id, or -1 when the request fails, the response lacks an adriveId
     * or the insert fails. Blank titles are rejected before any request is built.
     */
    public static long createPlaylist(Context context, String title, JSONArray trackIdList) {
        if (title == null || title.length() == 0) {
            throw new IllegalArgumentException("Playlist title can't be null or empty!");
        }

        long rowId = -1;
        HttpRequestBuilder requestBuilder
            = newCreatePlaylistRequest(context, title, trackIdList);
        CirrusHttpClient httpClient = new CirrusHttpClient();
        try {
            httpClient.executeAndValidateAws(requestBuilder);
            JSONObject createPlaylistResponse = httpClient.getResult();
            JSONObject createPlaylistResult = createPlaylistResponse
                .getJSONObject("createPlaylistResponse")
                .getJSONObject("createPlaylistResult");
            // getString throws JSONException when the key is absent, which lands in the catch
            // below and leaves rowId at -1.
            String adriveId = createPlaylistResult.getString("adriveId");
            boolean success = adriveId != null && adriveId.length() > 0;
            if (success) {
                ContentValues values = new ContentValues();
                // The row id is derived from adriveId so deletePlaylist can rebuild it from the
                // same id; for an adriveId whose hashCode is 0 it is 2147483647.
                values.put("_id", generatePlaylistId(adriveId));
                values.put("name", title);
                values.put("type", "vnd.android.cursor.item/vnd.amazonmp3.udoplaylist");
                values.put("luid", adriveId);
                values.put("version", (String)null);
                SQLiteDatabase db = CirrusDatabase.getWritableDatabase(context);
                rowId = db.insert("Playlist", null, values);
                // Only a playlist created with tracks waits for a sync, so its tracks are fetched
                // before returning; this throws IllegalStateException on the main thread.
                if (trackIdList.length()>0)
                    waitForPlaylistSync(context);
            }
        } catch (JSONException e) {
            Log.error(TAG, "JSONException parsing createPlaylist response!");
        } catch (CirrusExceptions.CirrusException e) {
            Log.error(TAG, "CirrusException while creating playlist: " + e.getClass());
        } catch (AbstractHttpClient.HttpClientException e) {
            Log.verbose(TAG, "createPlaylist failed: " + e.getClass());
        }
        return rowId;
    }

    /**
     * Removes the playlist on the server first; local rows are deleted only when that call
     * validates, so a failed request leaves the local copy intact and returns false.
     */
    public static boolean deletePlaylist(Context context, String playlistObjectId) {
        if (playlistObjectId == null || playlistObjectId.length() == 0) {
            throw new IllegalArgumentException("playlist objectId cannot be null!");
        }
        HttpRequestBuilder requestBuilder = newDeletePlaylistRequest(context, playlistObjectId);
        CirrusHttpClient httpClient = new CirrusHttpClient();
        try {
            httpClient.executeAndValidateAws(requestBuilder);

            SQLiteDatabase db = CirrusDatabase.getWritableDatabase(context);
            db.delete(
                "Playlist",
                "luid=?",
                new String[] { playlistObjectId }
            );
            // Track rows are keyed by the derived id, not the adriveId, so the id is recomputed
            // from the same value createPlaylist used.
            db.delete(
                "PlaylistTrack",
                "udo_playlist_id=?",
                new String[] { String.valueOf(generatePlaylistId(playlistObjectId)) }
            );
            return true;
        } catch (CirrusExceptions.CirrusException e) {
            Log.error(TAG, "CirrusException while deleting playlist: " + e.getClass());
            return false;
        } catch (AbstractHttpClient.HttpClientException e) {
            Log.verbose(TAG, "removeFiles failed: " + e.getClass());
            return false;
        }
    }

    /**
     * Widening to long before adding keeps the sum from overflowing: any hashCode maps into the
     * range -1 to 4294967294, and equal ids always map to the same value.
     */
    private static long generatePlaylistId(String luid) {
        return (long) Integer.MAX_VALUE + luid.hashCode();
    }

    /**
     * Collects track_luid values in cursor order, stopping after 500; rows beyond that are not
     * included. The cursor is closed here in every case, so callers must not reuse it, and a null
     * cursor yields an empty array.
     */
    private static JSONArray idListFromCursor(Cursor cursor) {
        JSONArray rArray = new JSONArray();

        if (cursor != null) {
            try {
                int trackLuidCol = cursor.getColumnIndexOrThrow("track_luid");
                while (cursor.moveToNext() && rArray.length() < 500) {
                    rArray.put(cursor.getString(trackLuidCol));
                }
            } finally {
                DbUtil.closeCursor(cursor);
            }
        }

        return rArray;
    }

    private static HttpRequestBuilder newCreatePlaylistRequest(Context context, String title, JSONArray trackIdList) {
        try {
            JSONObject properties = new JSONObject()
                .put("title", title)
                .put("trackIdList", trackIdList)
                .put("selectIdsCriteria", new JSONObject());
            return RequestUtil.createAwsRequest(context, CirrusRequest.CreatePlaylist, properties);
        } catch (JSONException e) {
            // The JSONException is rethrown unchecked, and since createPlaylist builds the request
            // before its try block, it escapes createPlaylist instead of reaching its
            // JSONException handler.
            throw new RuntimeException("Unable to build createPlaylist request!");
        }
    }

    private static HttpRequestBuilder newDeletePlaylistRequest(Context context, String playlistObjectId) {
        try {
            JSONObject properties = new JSONObject()
                .put("adriveIds", new JSONArray().put(playlistObjectId));
            return RequestUtil.createAwsRequest(context, CirrusRequest.RemoveFiles, properties);
        } catch (JSONException e) {
            throw new RuntimeException("JSON generation failed!");
        }
    }

    /**
     * Renames go through the UpdatePlaylist call carrying only a title and playlistId.
     */
    private static HttpRequestBuilder newRenamePlaylistRequest(Context context,
                                                              String playlistObjectId,
                                                              String title) {
        try {
            JSONObject properties = new JSONObject()
                .put("title", title)
                .put("playlistId", playlistObjectId);
            return RequestUtil.createAwsRequest(context, CirrusRequest.UpdatePlaylist, properties);
        } catch (JSONException e) {
            throw new RuntimeException("Unable to build updatePlaylist request!");
        }
    }

    /**
     * The last path segment of uri is taken as the local playlist _id; it is used both to find the
     * playlist's luid and to select its tracks from PlaylistTrackScratch.
     */
    private static HttpRequestBuilder newUpdatePlaylistRequest(Context context, Uri uri) {
        SQLiteDatabase db = CirrusDatabase.getWritableDatabase(context);
        // before we do anything else, we need to confirm that we can
        // actually resolve this playlist's LUID
        Cursor cursor = db.query("Playlist",
            new String[] { "luid" },
            "_id=?",
            new String[] { uri.getLastPathSegment() },
            null, null, null);
        String playlistLuid = null;
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    playlistLuid = cursor.getString(cursor.getColumnIndexOrThrow("luid"));
                }
            }
        } finally {
            DbUtil.closeCursor(cursor);
        }

        // Without a luid the server cannot be addressed, so this fails before the track list is
        // read; the exception is unchecked and propagates out of updatePlaylist.
        if (playlistLuid == null) {
            throw new RuntimeException("unable to resolve playlist LUID");
        }
        // Tracks are read from the scratch table in ascending udo order, which becomes the order
        // of trackIdList sent to the server.
        cursor = db.query(
            "PlaylistTrackScratch",
            new String[] { "track_luid", },
            "udo_playlist_id=?",
            new String[] { uri.getLastPathSegment() },
            null, null, "udo ASC");

        JSONArray tracklist = idListFromCursor(cursor);

        try {
            JSONObject properties = new JSONObject()
                .put("trackIdList", tracklist)
                .put("playlistId", playlistLuid);
            return RequestUtil.createAwsRequest(context, CirrusRequest.UpdatePlaylist, properties);
        } catch (JSONException e) {
            throw new RuntimeException("JSON generation failed!");
        }
    }

    /**
     * Returns true only when the server echoes the same adriveId and at least one local row with
     * that luid was renamed; every failure path leaves rowsAffected at -1.
     */
    public static boolean renamePlaylist(Context context, String playlistObjectId, String title) {
        long rowsAffected = -1;

        if (playlistObjectId == null || playlistObjectId.length() == 0) {
            throw new IllegalArgumentException("playlist objectId cannot be null!");
        }

        if (title == null || title.length() == 0) {
            throw new IllegalArgumentException("playlist title cannot be null!");
        }

        HttpRequestBuilder requestBuilder = newRenamePlaylistRequest(context, playlistObjectId, title);
        CirrusHttpClient httpClient = new CirrusHttpClient();
        try {
            httpClient.executeAndValidateAws(requestBuilder);
            JSONObject updatePlaylistResponse = httpClient.getResult();
            JSONObject updatePlaylistResult = updatePlaylistResponse
                .getJSONObject("updatePlaylistResponse")
                .getJSONObject("updatePlaylistResult");
            String returnedLuid = updatePlaylistResult.getString("adriveId");
            // A mismatched id means the server did not confirm this playlist, so the local name is
            // left unchanged.
            if ( playlistObjectId.equals(returnedLuid) ) {
                ContentValues values = new ContentValues();
                values.put("name", title);
                SQLiteDatabase db = CirrusDatabase.getWritableDatabase(context);
                rowsAffected = db.update("Playlist", values, "luid=?", new String[] { playlistObjectId });
            }
        } catch (JSONException e) {
            Log.error(TAG, "JSONException parsing renamePlaylist response!");
        } catch (CirrusExceptions.CirrusException e) {
            Log.error(TAG, "CirrusException while renaming playlist: " + e.getClass());
        } catch (AbstractHttpClient.HttpClientException e) {
            Log.verbose(TAG, "renamePlaylist failed: " + e.getClass());
        }
        return rowsAffected > 0L;
    }

    /**
     * Pushes the full scratch track list for the playlist named by uri, then blocks until the sync
     * service reports, so it must run off the main thread. Returns false on request failures; a
     * missing playlist throws instead.
     */
    public static boolean updatePlaylist(Context context, Uri uri) {
        HttpRequestBuilder requestBuilder = newUpdatePlaylistRequest(context, uri);
        CirrusHttpClient httpClient = new CirrusHttpClient();
        try {
            httpClient.executeAndValidateAws(requestBuilder);
            waitForPlaylistSync(context);
            return true;
        } catch (CirrusExceptions.CirrusException e) {
            Log.error(TAG, "CirrusException while updating playlist: " + e.getClass() );
        } catch (AbstractHttpClient.HttpClientException e) {
            Log.verbose(TAG, "updatePlaylist failed: " + e.getClass());
        }
        return false;
    }

    /**
     * Starts a sync run and blocks for up to 300 seconds until a matching finished or failed
     * broadcast arrives. Timing out or being interrupted returns silently, so callers cannot tell
     * a completed sync from one that was abandoned.
     */
    private static void waitForPlaylistSync(Context context) {

        // Blocking on the latch here would freeze the UI thread, so the call is refused.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("waitForPlaylistSync may not be called from the UI thread!");
        }

        final CountDownLatch latch = new CountDownLatch(1);
        // A random code tags the request; broadcasts from other sync runs carry a different code
        // and are ignored by the receiver.
        final String code = String.valueOf(RANDOM.nextLong());

        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                if (code.equals(intent.getStringExtra("com.amazon.mp3.amp.service.sync.EXTRA_BROADCAST_CODE")))
                {
                    // A missing event type counts as finished, which also releases the wait.
                    int syncEventType = intent.getIntExtra("com.amazon.mp3.amp.service.sync.EXTRA_SYNC_EVENT_TYPE",
                                                           SyncService.SYNC_EVENT_FINISHED);
                    // Any other event type leaves the latch closed and the wait continues.
                    switch (syncEventType)
                    {
                    case SyncService.SYNC_EVENT_FAILED:
                    case SyncService.SYNC_EVENT_FINISHED:
                        latch.countDown();
                        break;
                    }
                }
            }
        };

        try {
            IntentFilter filter = new IntentFilter("com.amazon.mp3.amp.service.sync.ACTION_SYNC_EVENT");
            // The receiver is registered before the service starts so a broadcast sent quickly
            // cannot be missed.
            context.registerReceiver(listener, filter);
            Intent requestIntent = new Intent( context, SyncService.class );
            final int syncFlags = 17;
            requestIntent.putExtra("com.amazon.mp3.amp.service.sync.EXTRA_SYNC_FLAGS", syncFlags);
            requestIntent.putExtra("com.amazon.mp3.amp.service.sync.EXTRA_BROADCAST_CODE", code);
            context.startService( requestIntent );
            try {
                latch.await(300, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.verbose(TAG, "waitForPlaylistSync: interrupted");
            }
        } finally {
            // Unregistering in finally removes the receiver on every exit, including a timeout or
            // an exception from startService.
            context.unregisterReceiver(listener);
        }
    }
}
