package com.amazon.mp3.amp.service.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.net.HttpRequestBuilder;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.net.cirrus.CirrusHttpClient;
import com.amazon.mp3.net.cirrus.CirrusRequest;
import com.amazon.mp3.net.cirrus.RequestUtil;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works as a step-by-step state machine, Idle, then SyncVersions, then SyncContents. Each sync()
 * call does one step and returns 1 while it should be called again, 0 when finished, 2 on a
 * network error and 3 on a server or response error.
 */
class PlaylistSyncOperation extends SyncOperation {
    private static final String TAG = "PlaylistSyncOperation";

    enum Stage {
        Idle, SyncVersions, SyncContents
    }

    private HashSet<String> mUpdatedPlaylists;
    private Stage mStage = Stage.Idle;
    private String mNextToken = null;
    private String mCurrentPlaylist;
    private int mEstimated = 0;
    private int mProcessed = 0;
    private int mCurrentUdo = 0;

    PlaylistSyncOperation(Context context, SQLiteDatabase database) {
        super(context, database);
    }

    @Override
    Uri getContentUri() {
        return super.getContentUri();
    }
    @Override
    int getProgress() {
        if (mEstimated == 0) {
            return 0;
        }
        // Whole percent, for example 30 of 120 entries gives 25. It is not capped at 100, because
        // entry counts come from the pages while the estimate comes from trackCount.
        return (100 * mProcessed) / mEstimated;
    }

    @Override
    int sync() throws AccountStatusException {
        switch (mStage) {
        case SyncVersions:
            return syncVersions();
        case SyncContents:
            return syncNextPlaylist();
        case Idle:
            return bootstrap();
        default:
            throw new IllegalStateException("Unknown state entered!");
        }
    }

    private int bootstrap() {
        Log.verbose(TAG, "started -------------------------------");

        // Mark all playlists as non-existent
        final ContentValues values = new ContentValues();
        // Every row starts as missing; syncVersions sets the flag back to 1 for each playlist the
        // server returns, and the rows still at 0 after the last page are deleted.
        values.put("exists_flag", 0);
        getDatabase().update("Playlist", values, null, null);

        // Create the HashSet to hold updated playlist identifiers
        mUpdatedPlaylists = new HashSet<String>();

        // Move to next state
        mStage = Stage.SyncVersions;

        Log.verbose(TAG, "bootstrap completed");
        return 1;
    }

    private int syncVersions() throws AccountStatusException {
        Log.verbose(TAG, "syncVersions() started");

        try {
            JSONObject result = null;
            String nextToken = null;

            final SQLiteDatabase database = getDatabase();

            // request a chunk of the user's playlists
            result = requestPlaylists();

            // determine the next page token
            nextToken = getNextResultsToken(result);

            // get the playlists
            final JSONArray playlists = getPlaylists(result);

            // reused for every playlist row
            final ContentValues values = new ContentValues();

            beginTransaction();
            boolean success = false;
            try {
                Log.verbose(TAG, "syncVersions: processing " + playlists.length() + " playlists.");

                // create/update the playlist rows with the sync flag
                for (int i = 0; i < playlists.length(); i++) {
                    database.yieldIfContendedSafely();

                    JSONObject current = playlists.getJSONObject(i);
                    final String luid = current.getString("adriveId");
                    final long id = generatePlaylistId(luid);
                    final String version = (current.isNull("version") ? null : current.getString("version"));
                    final int trackCount = (current.isNull("trackCount") ? 0 : current.getInt("trackCount"));

                    values.clear();
                    values.put("_id",     id);
                    values.put("name",    current.getString("title"));
                    values.put("type",    "vnd.android.cursor.item/vnd.amazonmp3.udoplaylist");
                    values.put("luid",    luid);
                    values.put("version", version);

                    // update the playlist row in the local database
                    insertOrUpdatePlaylist(values, trackCount);
                }

                // remember where we need to start again for the next call to sync
                mNextToken = nextToken;
                success = true;
            } finally {
                Log.verbose(TAG, "syncVersions: processing finished. success=" + success);
                endTransaction(success);
            }

            // more pages of playlists remain
            if (nextTokenValid(mNextToken)) {
                return 1;
            }

            // all pages seen: drop stale playlists and the tracks of outdated ones
            beginTransaction();
            boolean removed = false;
            try {
                Log.verbose(TAG, "syncVersions: removing dead references...");
                // This runs only after the last page, so every playlist still on the server has
                // already been set back to exists_flag=1.
                deleteNonExistentPlaylists();
                // Entries of out-of-date playlists are cleared before the contents stage so the
                // re-inserted entries do not add to the old ones.
                deleteUpdatedPlaylistTracks();
                removed = true;
            } finally {
                endTransaction(removed);
            }

            if (mUpdatedPlaylists.size() == 0) {
                Log.verbose(TAG, "syncVersions: short circuiting, all playlists up to date!");
                return 0;
            }

            Log.verbose(TAG, "syncVersions: need to update " + mUpdatedPlaylists.size() + " playlists...");
            Log.verbose(TAG, "syncVersions: will process " + mEstimated + " tracks");

            // move on to syncing the contents of the updated playlists
            mStage = Stage.SyncContents;
            // The contents stage pages through each playlist from its first page.
            mNextToken = null;
            // The set cannot be empty here, so this returns a luid.
            mCurrentPlaylist = popNextUpdatedPlaylistLuid();
            // udo is the entry's position in the playlist and keeps counting across pages.
            mCurrentUdo = 0;
            return 1;

        } catch (CirrusExceptions.AccountNotFoundException exception) {
            throw new AccountStatusException(exception);
        } catch (CirrusExceptions.AccountLockedException exception) {
            throw new AccountStatusException(exception);
        } catch (CirrusExceptions.CirrusException exception) {
            return 3;
        } catch (AbstractHttpClient.HttpClientException exception) {
            Log.verbose(TAG, "failed due to a network error");
            return 2;
        } catch (JSONException exception) {
            Log.error(TAG, "failed due to an invalid response");
            return 3;
        }
    }

    private int syncNextPlaylist() throws AccountStatusException {
        Log.verbose(TAG, "syncNextPlaylist: processing " + mCurrentPlaylist);

        String nextToken = null;
        boolean success = false;
        JSONArray entries = null;

        try {
            final SQLiteDatabase database = getDatabase();
            final JSONObject result = requestPlaylists();
            nextToken = getNextResultsToken(result);

            final JSONArray playlists = getPlaylists(result);

            // allocate a ContentValues to avoid unnecessary allocations
            final ContentValues values = new ContentValues();

            long id = -1;
            String version = null;

            beginTransaction();
            try {
                // attempt to resolve the playlist and insert the associated entries if the playlist was
                // found
                final long numPlaylists = playlists.length();
                if(numPlaylists > 1) {
                    Log.debug(TAG, "syncNextPlaylist: malformed response detected, > 1 playlist");
                    // Returning from inside the try still runs the finally block, so the
                    // transaction ends without being marked successful.
                    return 3;
                } else if (numPlaylists == 1){
                    final JSONObject playlist = playlists.getJSONObject(0);;
                    entries = playlist.getJSONArray("playlistEntryList");
                    final String luid = playlist.getString("adriveId");
                    version = playlist.getString("version");
                    // If the response holds no playlist, id stays -1 and no entries are inserted.
                    id = generatePlaylistId(luid);
                    // create/update entries for the playlist
                    for (int i = 0; i < entries.length(); i++) {
                        database.yieldIfContendedSafely();

                        final String trackId = entries.getJSONObject(i).getString("trackAdriveId").toLowerCase(Locale.US);

                        // pre-create the playlist entry object
                        values.clear();
                        values.put("udo_playlist_id", id);
                        values.put("track_luid",      trackId);
                        values.put("udo",             mCurrentUdo);

                        database.insert("PlaylistTrack", "_id", values);
                        mCurrentUdo++;
                    }
                }

                // check if there are still tracks to process in the playlist
                if(!nextTokenValid(nextToken)) {
                    // we've finished paging, store the new version and advance the playlist
                    Log.verbose(TAG, "syncNextPlaylist: finished pagination for current playlist");
                    // The version is written only after the last page. A playlist that is
                    // interrupted keeps the NULL version, so the next run sees it as out of date
                    // again.
                    updatePlaylistVersion(id, version);
                    mCurrentPlaylist = popNextUpdatedPlaylistLuid();
                    mCurrentUdo = 0;
                }

                // A valid token makes the next call fetch the next page of the same playlist.
                mNextToken = nextToken;

                if (nextTokenValid(mNextToken)) {
                    Log.verbose(TAG, "syncNextPlaylist: paginating...");
                }
                success = true;
            } finally {
                endTransaction(success);
                // count the entries processed in this page
                if (success && entries != null) {
                    // Only pages whose transaction was marked successful count toward progress.
                    mProcessed += entries.length();
                }
            }

        } catch (CirrusExceptions.AccountNotFoundException exception) {
            throw new AccountStatusException(exception);
        } catch (CirrusExceptions.AccountLockedException exception) {
            throw new AccountStatusException(exception);
        } catch (CirrusExceptions.CirrusException exception) {
            return 3;
        } catch (AbstractHttpClient.HttpClientException exception) {
            Log.verbose(TAG, "failed due to a network error");
            return 2;
        } catch (JSONException exception) {
            Log.debug(TAG, "failed due to an invalid response");
            return 3;
        }

        // Keep going while this playlist has more pages or another playlist is queued.
        if (success && (nextTokenValid(mNextToken) || mCurrentPlaylist != null)) {
            return 1;
        }
        Log.verbose(TAG, "syncNextPlaylist: finished all playlists");
        return 0;
    }

    private void insertOrUpdatePlaylist(final ContentValues values, int trackCount) {
        final SQLiteDatabase database = getDatabase();

        final String luid = values.getAsString("luid");

        // look up the existing row by luid; it is updated if found, otherwise a new row is inserted
        Cursor c = database.query("Playlist",
                                  new String[] { "_id", "version" },
                                  "luid=?",
                                  new String[] { luid },
                                  null,
                                  null,
                                  null);

        boolean found = false;

        // if the playlist exists, then our version may be out of date
        boolean outOfDate = false;
        try {
            // determine whether or not this playlist already exists in the local library
            found = (c != null && c.getCount() > 0);

            if (found && c.moveToFirst()) {
                final String remoteVersion = values.getAsString("version");
                final String localVersion = c.getString(c.getColumnIndexOrThrow("version"));
                // A playlist is out of date only when the server sends a version that differs from
                // the local one. A null remote version leaves an existing row as it is.
                outOfDate = remoteVersion != null && !remoteVersion.equals(localVersion);
            }
        } finally {
            DbUtil.closeCursor(c);
        }

        // if we're out of date (or did not exist) then we need to mark this playlist as in need of
        // synchronization. we do this by adding its identifier to our set of playlists which need
        // to be updated.
        if (!found || outOfDate) {
            // mark this playlist as being in need of updating
            mUpdatedPlaylists.add(luid);

            // track the track count for the playlist as needing synchronization
            mEstimated += trackCount;

            // store a NULL version until playlist synchronization is complete
            values.put("version", (String)null);
        }

        // mark the playlist as present on the server so it survives the removal of
        // non-existent playlists
        values.put("exists_flag", 1);

        // if we found the entry, then perform an update instead of an insert
        if (found) {
            database.update("Playlist",
                            values,
                            "luid=?",
                            new String[] { luid });
        } else {
            database.insert("Playlist", null, values);
        }
    }

    private JSONObject requestPlaylists() throws AbstractHttpClient.HttpClientException,
            CirrusExceptions.CirrusException, JSONException {
        final HttpRequestBuilder request = RequestUtil.createAwsRequest(getContext(), CirrusRequest.GetPlaylists, getRequestArgumentsForCurrentStage());

        CirrusHttpClient client = new CirrusHttpClient();
        client.executeAndValidateAws(request);
        return client.getResult();
    }

    private static long generatePlaylistId(String luid) {
        // The cast makes the sum a long, so it cannot overflow: hash codes from -2147483648 to
        // 2147483647 map to ids from -1 to 4294967294. The id depends only on the luid's hash
        // code, and the track cleanup rebuilds ids with this same function, so both places must
        // derive ids the same way.
        return Integer.MAX_VALUE + (long) luid.hashCode();
    }

    private void beginTransaction() {
        Log.verbose(TAG, "beginTransaction");
        getDatabase().beginTransaction();
    }

    private void endTransaction(boolean success) {
        Log.verbose(TAG, "endTransaction. success=" + success);
        if (success) {
            getDatabase().setTransactionSuccessful();
        }
        getDatabase().endTransaction();
    }

    private void deleteNonExistentPlaylists() {
        final SQLiteDatabase database = getDatabase();

        // remove the tracks of playlists which no longer exist
        database.execSQL(" DELETE FROM PlaylistTrack WHERE udo_playlist_id IN (   SELECT _id FROM Playlist   WHERE exists_flag=0 )");

        // remove all local playlists which were removed remotely
        database.delete("Playlist", "exists_flag=?", new String[] {
                "0"
        });
    }

    private void updatePlaylistVersion(long playlist, String version) {
        final ContentValues values = new ContentValues();
        values.put("version", version);

        final SQLiteDatabase database = getDatabase();
        database.update("Playlist", values, "_id=?", new String[] {
                String.valueOf(playlist)
        });
    }

    private void deleteUpdatedPlaylistTracks() {
        // generate a representative playlist id for each updated playlist
        final StringBuilder builder = new StringBuilder();
        final int size = mUpdatedPlaylists.size();
        int current = 0;
        for (final String id : mUpdatedPlaylists) {
            builder.append(generatePlaylistId(id));
            // A comma goes after every id except the last.
            if (current < (size - 1)) {
                builder.append(", ");
            }
            current++;
        }

        // for each updated playlist, delete the entries
        final SQLiteDatabase database = getDatabase();
        // The ids are numbers built by generatePlaylistId, so they are joined straight into the IN
        // list.
        database.execSQL(" DELETE FROM PlaylistTrack WHERE udo_playlist_id IN  (" + builder.toString() + ")");
    }

    private JSONArray getPlaylists (JSONObject object) throws JSONException {
        return object.getJSONObject("getPlaylistsResponse").
                      getJSONObject("getPlaylistsResult").
                      getJSONArray("playlistInfoList");
    }

    private String getNextResultsToken (JSONObject object) throws JSONException {
        // isNull is true both for a JSON null and for a missing key, so either one ends
        // pagination.
        if(object.getJSONObject("getPlaylistsResponse").
                   getJSONObject("getPlaylistsResult").
                   isNull("nextResultsToken")) {
            return null;
        } else {
            return object.getJSONObject("getPlaylistsResponse").
                   getJSONObject("getPlaylistsResult").
                   getString("nextResultsToken");
        }
    }

    /**
     * HashSet order is unspecified, so playlists are visited in no set order. Each luid is removed
     * when it is returned, so each playlist is processed once, and null means none are left.
     */
    private String popNextUpdatedPlaylistLuid() {
        Iterator<String> iterator = mUpdatedPlaylists.iterator();
        String retval = null;

        if(iterator != null && iterator.hasNext()) {
            retval = iterator.next();
        }

        if(retval != null) {
            mUpdatedPlaylists.remove(retval);
        }

        return retval;
    }

    private JSONObject getRequestArgumentsForCurrentStage() {
        try {
            final JSONArray playlistId = new JSONArray();
            // The versions stage asks only for track counts and sends an empty id list. The
            // contents stage names the single current playlist and gets its entries.
            final boolean traversal = mStage == Stage.SyncVersions;

            //in the contents stage, request only the current playlist
            if(mStage == Stage.SyncContents) {
                playlistId.put(mCurrentPlaylist);
            }

            JSONObject playlists = new JSONObject().put("playlistIdList", playlistId).put("includeTrackMetadata", false)
                    .put("maxResults", getChunkSize()).put("trackCountOnly", traversal);

            //Add the pagination token
            playlists.put("nextResultsToken", (mNextToken == null ? "" : mNextToken));

            return playlists;
        } catch(JSONException e) {
            //a JSONException here means the request could not be built, which is a fatal error.
            throw new RuntimeException("Fatal: JSON generation failed");
        }
    }
}
