/*
 * Keeps the local Track table in step with the remote track metadata service. It fetches audio
 * tracks whose update date is at or after a stored timestamp, one page per call to sync. The first
 * call fetches only a total count, which getProgress uses. Later calls page through changes sorted
 * by update date, deleting recycled tracks and inserting or updating the rest inside one database
 * transaction per page. When a page holds only tracks sharing one timestamp and more remain, that
 * page is rolled back and the object switches to a second mode. That mode pages through exactly
 * that timestamp with the next-results token, then moves the stored time forward by one. Each call
 * returns 0 when done, 1 when more calls are needed, 2 for an HTTP client error and 3 for a
 * service or JSON error, while account errors are rethrown.
 */
package com.amazon.mp3.amp.service.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.mp3.amp.cache.albumart.SingleSourceAlbumArtCache;
import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.net.HttpRequestBuilder;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.net.cirrus.CirrusHttpClient;
import com.amazon.mp3.net.cirrus.CirrusRequest;
import com.amazon.mp3.net.cirrus.RequestUtil;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.Log;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below carry state from one call to the next, so one instance must be driven by
 * repeated sync calls on the same object; a fresh instance begins again with a count request.
 */
class IncrementalTrackSyncOperation extends TrackSyncOperation {

    static private final String TAG = "IncrementalTrackSyncOperation";

    /**
     * Results of checkVersion: MATCH means the stored row needs no write, MISMATCH means it is
     * rewritten by luid, and DOES_NOT_EXIST means a new row is inserted.
     */
    static private final int FLAG_VERSION_MATCH = 0;
    static private final int FLAG_VERSION_MISMATCH = 1;
    static private final int FLAG_VERSION_DOES_NOT_EXIST = 2;

    /**
     * Incremental selects dates at or after the stored time and always asks for the first page.
     * IncrementalWithDateCollisionHack selects dates equal to it and follows mNextToken. CountOnly
     * asks only for a count.
     */
    private enum RequestType { Incremental, IncrementalWithDateCollisionHack, CountOnly };
    /**
     * Callers only treat UPDATE specially, by clearing that track's album from the album art
     * cache; a skipped write is also reported as INSERT.
     */
    enum Action { UPDATE, INSERT };

    /**
     * Token from the last committed page. Null makes the next equal-timestamp request start at its
     * first page, and nextTokenValid decides whether more pages remain.
     */
    private String mNextToken = null;
    /**
     * Chooses which sync path runs next. syncUpdates sets it and the equal-timestamp path clears
     * it once that timestamp is exhausted.
     */
    private boolean mRetryWithDateCollisionHack = false;
    /**
     * Integer.MIN_VALUE marks that no count has been fetched yet, which makes sync request the
     * count first.
     */
    private int mEstimated = Integer.MIN_VALUE;
    /**
     * Counts tracks in committed pages only, so pages that are rolled back do not raise progress.
     */
    private int mProcessed = 0;

    IncrementalTrackSyncOperation(Context context, SQLiteDatabase database) {
        super(context, database);
    }

    // Result codes: 0 = finished, 1 = more to sync, 2 = I/O error, 3 = API error
    private int syncUpdates()
            throws SyncOperation.AccountStatusException {
        int result;
        ContentValues values = null;

        SQLiteDatabase database = getDatabase();

        // Cleared first so that a request failing before the assignment below leaves no token from
        // an earlier call.
        mNextToken = null;

        try {
            // The regular request always sends an empty token, so each call starts from the first
            // page at or after the stored time; progress comes from moving that time forward, not
            // from the token.
            HttpRequestBuilder request = RequestUtil.createAwsRequest(getContext(),
                    CirrusRequest.SelectTrackMetadata, getRequestArguments(RequestType.Incremental));

            CirrusHttpClient client = new CirrusHttpClient();
            client.executeAndValidateAws(request);
            JSONObject root = client.getResult();

            JSONArray trackList = getTrackList(root);

            String nextToken = getNextResultsToken(root);

            Action action;
            boolean success = false;
            long currentUpdateTime = -1;
            int count = 0;

            database.beginTransaction();
            try {
                count = trackList.length();

                // Hack:
                // If there are next token and at least one track in the request, we set the flag to retry with collision hack
                mRetryWithDateCollisionHack = nextToken != null && count > 0;
                // End of hack

                HashSet<Long> updatedAlbums = new HashSet<Long>();
                // The retry flag survives the loop only if every track in the page has the same
                // date_updated, because any change between neighbours clears it. For example,
                // dates 5,5,5 with a next token keep it, while 5,5,6 clear it.
                for (int i = 0; i < count; ++i) {
                    // Gives waiting threads a chance at the database between tracks of a long
                    // page.
                    database.yieldIfContended();
                    JSONObject object = trackList.getJSONObject(i).getJSONObject("metadata");

                    if (object != null) {
                        values = getContentValues(object);

                        // We use hack in order to deal with date collision
                        // For this to work we need: to know if we moved to next timestamp
                        // If we did, we went to next timestamp even by 1 ms we need to reset retry collision hack flag
                        // If we don't we still can keep retrying DB actions, pagination doesn't start till we change a timestamp
                        long newUpdateTime = values.getAsLong("date_updated");
                        // End of hack

                        if (isRecycled(object)) {
                            // Recycled tracks are deleted by luid and never mark their album for
                            // cache clearing.
                            removeTrack(database, values);
                        }
                        else {
                            // Only rewrites of stored data mark the album; fresh inserts and
                            // unchanged tracks do not.
                            action = updateOrInsertTrack(database, values);
                            if (action == Action.UPDATE) {
                                updatedAlbums.add(values.getAsLong("album_id"));
                            }
                        }

                        // More hack:
                        // Since we rely on which timestamp we are getting tracks from
                        // if we need to go from one to another, we cannot continue collision hack
                        // Because we can miss the track from the new timestamp
                        if (currentUpdateTime != -1 && newUpdateTime != currentUpdateTime) {
                            mRetryWithDateCollisionHack = false;
                        }

                        currentUpdateTime = newUpdateTime;
                        // End of hack
                    }
                }

                // Stores the date of the page's last track, the newest one since results are
                // sorted ascending by lastUpdatedDate. A page with no metadata objects leaves
                // currentUpdateTime at -1 and the stored time unchanged.
                if (currentUpdateTime > 0) {
                    setLastUpdatedTime(getContext(), currentUpdateTime);
                }

                // Only albums of tracks reported as UPDATE are cleared. The equal-timestamp path
                // clears the same way.
                SingleSourceAlbumArtCache.clearFromDiskCache("cirrus", updatedAlbums);

                // Kept for the result check below unless the finally block drops it.
                mNextToken = nextToken;

                success = true;
            } finally {
                // Additional hack: When previous mRetryWithDateCollisionHack and next mRetryWithDateCollisionHack do not
                // match, we keep retrying previous request. Do not add to stats.
                if (mRetryWithDateCollisionHack) {
                    // The equal-timestamp path must begin at its own first page, so the token from
                    // this query is discarded.
                    mNextToken = null;
                }
                // end of additional hack

                if (success && !mRetryWithDateCollisionHack) {
                    // A page whose tracks all share one timestamp, with more to come, is not
                    // committed. endTransaction then rolls it back, and the equal-timestamp path
                    // fetches those tracks again.
                    database.setTransactionSuccessful();
                    mProcessed += count;
                }
                database.endTransaction();
            }

            boolean valid = nextTokenValid(mNextToken);
            // Example: no valid token and a clear flag give 0, meaning finished; a valid token or
            // a pending equal-timestamp retry gives 1.
            result = !valid && !mRetryWithDateCollisionHack ? 0 : 1;
        } catch (CirrusExceptions.AccountNotFoundException exception) {
            // Account problems are not turned into result codes; they reach the caller as an
            // AccountStatusException.
            throw new SyncOperation.AccountStatusException(exception);
        } catch (CirrusExceptions.AccountLockedException exception) {
            throw new SyncOperation.AccountStatusException(exception);
        } catch (CirrusExceptions.CirrusException exception) {
            // Service errors, incomplete results and malformed JSON map to 3, and other HTTP
            // client failures map to 2.
            result = 3;
        } catch (AbstractHttpClient.IncompleteResultException exception) {
            result = 3;
        } catch (AbstractHttpClient.HttpClientException exception) {
            result = 2;
        } catch (JSONException exception) {
            result = 3;
        }

        return result;
    }

    /**
     * Pages through every track whose date_updated equals the stored time, following mNextToken
     * and committing each page. When no valid token remains after a committed page, it clears the
     * flag and adds one to the stored time so that syncUpdates resumes past it. It returns 1 on
     * success even at the end, so the regular path runs at least once more to report completion.
     */
    private int syncUpdatesWithDateCollisionHack() throws SyncOperation.AccountStatusException {
        int result;
        ContentValues values = null;

        SQLiteDatabase database = getDatabase();

        try {
            HttpRequestBuilder request = RequestUtil.createAwsRequest(getContext(),
                    CirrusRequest.SelectTrackMetadata,
                    getRequestArguments(RequestType.IncrementalWithDateCollisionHack));

            CirrusHttpClient client = new CirrusHttpClient();
            client.executeAndValidateAws(request);
            JSONObject root = client.getResult();

            JSONArray trackList = getTrackList(root);

            String nextToken = getNextResultsToken(root);

            boolean success = false;

            database.beginTransaction();
            try {
                int count = trackList.length();

                HashSet<Long> updatedAlbums = new HashSet<Long>();
                for (int i = 0; i < count; ++i) {
                    database.yieldIfContended();
                    JSONObject object = trackList.getJSONObject(i).getJSONObject("metadata");

                    if (object != null) {
                        values = getContentValues(object);
                        if (isRecycled(object)) {
                            removeTrack(database, values);
                        }
                        else {
                            if (updateOrInsertTrack(database, values) == Action.UPDATE) {
                                updatedAlbums.add(values.getAsLong("album_id"));
                            }
                        }
                    }
                }

                SingleSourceAlbumArtCache.clearFromDiskCache("cirrus", updatedAlbums);

                // Unlike syncUpdates, the token is kept across calls, so the next call continues
                // with the following page of the same timestamp.
                mNextToken = nextToken;

                success = true;
            } finally {
                if (success) {
                    database.setTransactionSuccessful();
                    mProcessed += trackList.length();
                }
                database.endTransaction();
            }

            boolean valid = nextTokenValid(mNextToken);

            // Example: with a stored time of 1000 and the last page reached, the stored time
            // becomes 1001, and the next syncUpdates asks for dates at or after 1001.
            if (!valid && success == true) {
                mRetryWithDateCollisionHack = false;

                // Move just past the current timestamp to continue the regular incremental sync
                setLastUpdatedTime(getContext(), getLastUpdatedTime(getContext()) + 1);
            }

            result = 1;
        } catch (CirrusExceptions.AccountNotFoundException exception) {
            throw new SyncOperation.AccountStatusException(exception);
        } catch (CirrusExceptions.AccountLockedException exception) {
            throw new SyncOperation.AccountStatusException(exception);
        } catch (CirrusExceptions.CirrusException exception) {
            result = 3;
        } catch (AbstractHttpClient.IncompleteResultException exception) {
            result = 3;
        } catch (AbstractHttpClient.HttpClientException exception) {
            result = 2;
        } catch (JSONException exception) {
            result = 3;
        }

        return result;
    }

    /**
     * Fetches only the number of matching tracks into mEstimated. It returns 1 so that sync is
     * called again for the real pages, or 3 if mEstimated still holds the sentinel.
     */
    private int syncCounts()
            throws SyncOperation.AccountStatusException {
        int result;
        try {
            CirrusHttpClient client = new CirrusHttpClient();
            client.executeAndValidateAws(RequestUtil.createAwsRequest(getContext(),
                    CirrusRequest.SelectTrackMetadata, getRequestArguments(RequestType.CountOnly)));
            mEstimated = getTrackCount(client.getResult());
            Log.verbose(TAG, "count=" + mEstimated);
        } catch (CirrusExceptions.AccountNotFoundException exception) {
            throw new SyncOperation.AccountStatusException(exception);
        } catch (CirrusExceptions.AccountLockedException exception) {
            throw new SyncOperation.AccountStatusException(exception);
        } catch (CirrusExceptions.CirrusException exception) {
            return 3;
        } catch (AbstractHttpClient.IncompleteResultException exception) {
            return 3;
        } catch (AbstractHttpClient.HttpClientException exception) {
            return 2;
        } catch (JSONException exception) {
            return 3;
        }

        if (mEstimated == Integer.MIN_VALUE) {
            result = 3;
        }
        else {
            result = 1;
        }

        return result;
    }

    /**
     * The count is fetched first. After that, each call runs the equal-timestamp path while the
     * flag is set and the regular path otherwise; a result of 1 means another call is needed.
     */
    @Override int sync()
            throws SyncOperation.AccountStatusException {
        if (mEstimated == Integer.MIN_VALUE) {
            return syncCounts();
        } else if (mRetryWithDateCollisionHack) {
            return syncUpdatesWithDateCollisionHack();
        }
        return syncUpdates();
    }

    /**
     * Percentage of committed tracks over the estimate; for example, 50 of 200 gives 25. Integer
     * division rounds down, the result is not capped at 100, and a missing or zero estimate gives
     * 0 instead of dividing by zero.
     */
    @Override int getProgress() {
        if (mEstimated != Integer.MIN_VALUE && mEstimated != 0) {
            return (100 * mProcessed) / mEstimated;
        }
        return 0;
    }

    /**
     * Builds the JSON body for all three request kinds; only the date comparison, the selected
     * columns, countOnly and the token differ between them.
     */
    private JSONObject getRequestArguments(RequestType type) {
        JSONObject root = null;
        try {
            String nextToken = "";// Default request uses the special case of nextToken == "";
            // Only the equal-timestamp request carries mNextToken; the other kinds keep the empty
            // token and so ask for the first page.
            if (type == RequestType.IncrementalWithDateCollisionHack) {
                nextToken = mNextToken == null ? "" : mNextToken;
            }
            JSONArray selectCriteria = new JSONArray();

            // Only query for audio asset type
            selectCriteria.put(new JSONObject()
                    .put("attributeName", "assetType")
                    .put("comparisonType", "EQUALS")
                    .put("attributeValue", "AUDIO"));

            long lastUpdatedTime = getLastUpdatedTime(getContext());
            // Since we can have multiple tracks with same time we need to get all of them, not just ones greater than time.
            // For this the values sent with request arguments differ per type of a request.
            // If we are doing a IncrementalWithDateCollisionHack, we'll be getting tracks with timestamp exactly equal to
            // the one we have in the preference!
            // If regular incremental sync is needed, we use GREATER_THAN_OR_EQUAL with the timestamp in the prefs.
            if (type == RequestType.IncrementalWithDateCollisionHack) {
                selectCriteria.put(new JSONObject()
                        .put("attributeName", "lastUpdatedDate")
                        .put("comparisonType", "EQUALS")
                        .put("attributeValue", getFormattedDate(lastUpdatedTime)));

                nextToken = mNextToken == null ? "" : mNextToken;
            }
            else {
                selectCriteria.put(new JSONObject()
                        .put("attributeName", "lastUpdatedDate")
                        .put("comparisonType", "GREATER_THAN_OR_EQUAL")
                        .put("attributeValue", getFormattedDate(lastUpdatedTime)));
            }

            // Sorting by date, then creation date, then objectId gives every track a fixed place
            // in the order, so the last track of a page has the newest date in it.
            JSONArray sortCriteriaArray = new JSONArray();
            sortCriteriaArray.put(new JSONObject()
                    .put("sortColumn", "lastUpdatedDate")
                    .put("sortType", "ASC"));
            sortCriteriaArray.put(new JSONObject()
                    .put("sortColumn", "creationDate")
                    .put("sortType", "ASC"));
            sortCriteriaArray.put(new JSONObject()
                    .put("sortColumn", "objectId")
                    .put("sortType", "ASC"));

            // CountOnly sends an empty column list and countOnly true, since only the count is
            // read from the reply.
            root = new JSONObject()
                    .put("selectedColumns", type == RequestType.CountOnly ? new JSONArray() : getSelectedColumns())
                    .put("selectCriteriaList", selectCriteria)
                    .put("sortCriteriaList", sortCriteriaArray)
                    .put("maxResults", getChunkSize())
                    .put("albumArtUrlsRedirects", true)
                    .put("countOnly", type == RequestType.CountOnly)
                    .put("nextResultsToken", nextToken);
        } catch (JSONException exception) {
            // The objects are built from fixed keys and values, so a JSONException is turned into
            // an unchecked error instead of a result code.
            throw new RuntimeException("Fatal: JSON generation failed!");
        }

        return root;
    }

    /**
     * Deletes by luid; a luid that is not stored deletes nothing.
     */
    private static void removeTrack(SQLiteDatabase database, ContentValues values) {
        String stringLuid = values.getAsString("luid");
        database.delete("Track", "luid=?", new String[] { stringLuid });
    }

    /**
     * Applies one track. If a different luid is already stored for the same asin, every row with
     * that asin is replaced and UPDATE is returned. Otherwise checkVersion chooses between a
     * rewrite by luid, an insert, or no write. No write still returns INSERT, so the caller leaves
     * that album's art alone.
     */
    private static Action updateOrInsertTrack(SQLiteDatabase database,
            ContentValues values) {
        Action action = Action.INSERT;
        boolean success = false;

        String stringLuid = values.getAsString("luid");
        String stringVersion = values.getAsString("version");
        String stringAsin = values.getAsString("asin");
        long longDateUpdated = values.getAsLong("date_updated");

        // checkLuidMismatchByAsin returns true when no conflicting luid exists, so this branch
        // runs only on a conflict.
        if (!checkLuidMismatchByAsin(database, stringAsin, stringLuid)) {
            database.delete("Track", "asin=?", new String[] { stringAsin });
            database.insert("Track", "_id", values);
            action = Action.UPDATE;
            success = true;
        }
        else {
            switch (checkVersion(database, stringLuid, stringVersion, longDateUpdated)) {
                case FLAG_VERSION_MATCH:
                    success = false;
                    break;
                case FLAG_VERSION_MISMATCH:
                    database.update("Track", values, "luid=?", new String[] { stringLuid });
                    action = Action.UPDATE;
                    success = true;
                    break;
                case FLAG_VERSION_DOES_NOT_EXIST:
                    database.insert("Track", "_id", values);
                    action = Action.INSERT;
                    success = true;
                    break;
            }
        }

        if (success) {
            return action;
        }

        return Action.INSERT;
    }

    /**
     * Returns false only when a stored row has this asin and its luid differs from the given one.
     * A null or empty asin, or no stored row, counts as a match.
     */
    private static boolean checkLuidMismatchByAsin(SQLiteDatabase database,
            String stringAsin, String stringLuid) {
        if (stringAsin == null || stringAsin.length() == 0) {
            return true;
        }

        boolean match = true;
        Cursor cursor = database.query("Track", new String[] {"luid"}, "asin=?",
                new String[] {stringAsin}, null /* groupBy */, null /* having */, null /* orderBy */);

        try {
            if (cursor != null && cursor.getCount() > 0) {
                String storedLuid = DbUtil.stringFromCursor(cursor);
                match = stringLuid.equals(storedLuid);
            }
        } finally {
            DbUtil.closeCursor(cursor);
        }

        return match;
    }

    /**
     * Looks up the stored row by luid. MATCH needs an equal version, an equal date_updated and
     * non-null purchased and uploaded columns. Any difference or null column gives MISMATCH, and
     * no row gives DOES_NOT_EXIST.
     */
    private static int checkVersion(SQLiteDatabase database, String stringLuid, String stringVersion,
            long longDateUpdated) {
        int flag = FLAG_VERSION_MATCH;

        Cursor cursor = database.query("Track", new String[] {"version", "date_updated", "purchased", "uploaded"},
                 "luid=?", new String[] { stringLuid }, null /* groupBy */, null /* having */,
                null /* orderBy */);

        boolean uploaded = false;

        try {
            if (cursor == null || cursor.getCount() == 0) {
                flag = FLAG_VERSION_DOES_NOT_EXIST;
            }
            else {
                // Only the first row stored for the luid is compared.
                cursor.moveToFirst();
                int index = cursor.getColumnIndexOrThrow("version");

                boolean dirty = true;
                String stringTrackVersion = cursor.getString(index);

                index = cursor.getColumnIndexOrThrow("date_updated");
                long longTrackDateUpdated = cursor.getLong(index);

                if (stringVersion.equals(stringTrackVersion) && longDateUpdated == longTrackDateUpdated) {
                    dirty = false;
                }

                // The uploaded local is set whenever the row must be rewritten, either because the
                // version or date changed or because purchased or uploaded is null.
                if (dirty) {
                    uploaded = true;
                }
                else {
                    index = cursor.getColumnIndexOrThrow("purchased");

                    if (cursor.isNull(index)) {
                        uploaded = true;
                    }
                    else {
                        index = cursor.getColumnIndexOrThrow("uploaded");

                        if (cursor.isNull(index)) {
                            uploaded = true;
                        }
                    }
                }

                if (uploaded) {
                    flag = FLAG_VERSION_MISMATCH;
                }
            }
        } finally {
            DbUtil.closeCursor(cursor);
        }

        return flag;
    }
}
