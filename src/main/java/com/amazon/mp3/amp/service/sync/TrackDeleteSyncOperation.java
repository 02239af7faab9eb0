/*
 * Detects and removes local Track rows whose audio tracks no longer exist on the remote service,
 * over repeated sync() calls. The first call compares the remote track count with the local row
 * count. If the counts match, it records the check time and returns 0. Otherwise it returns 1.
 * Later calls clear every exists_flag before the first page, then fetch remote object ids page by
 * page and mark matching rows, with mNextToken carrying the paging token between calls. After the
 * last page, rows still unmarked are deleted and the check time is stored.
 */
package com.amazon.mp3.amp.service.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.amazon.mp3.R;
import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.net.HttpRequestBuilder;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.net.cirrus.CirrusHttpClient;
import com.amazon.mp3.net.cirrus.CirrusRequest;
import com.amazon.mp3.net.cirrus.RequestUtil;
import com.amazon.mp3.util.DbUtil;
import com.amazon.mp3.util.Log;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackDeleteSyncOperation extends TrackSyncOperation {
    private static final String TAG = "TrackDeleteSyncOperation";
    /**
     * Number of remote tracks marked present so far, counted only for committed pages; it is the
     * numerator of getProgress.
     */
    private int mProcessed = 0;
    /**
     * Remote track count; -1 means no count has been fetched yet, which sends the next sync() call
     * to validateLibraryCount.
     */
    private int mLibraryCount = -1;
    /**
     * Set on the first sync() call and used only to log the total run time.
     */
    private long mStartTime = 0;
    /**
     * Paging token for the next request; null before the first page, and sent as an empty string
     * in that case.
     */
    private String mNextToken;

    TrackDeleteSyncOperation(final Context context, final SQLiteDatabase db)
    {
        super(context, db);
    }

    private void beginTransaction() {
        Log.verbose(TAG, "beginTransaction");
        getDatabase().beginTransaction();
    }

    /**
     * Removes every row that processNextChunk did not mark during this pass, inside its own
     * transaction so a failure rolls the delete back.
     */
    private void deleteNonExistentTracks() {
        beginTransaction();
        boolean success = false;
        try {
            getDatabase().delete("Track", "exists_flag=0", null);
            success = true;
        } finally {
            endTransaction(success);
        }
    }

    /**
     * Without setTransactionSuccessful, endTransaction rolls back everything since
     * beginTransaction, so passing false discards the changes.
     */
    private void endTransaction(final boolean success) {
        Log.verbose(TAG, "endTransaction; success=" + success);
        if (success) {
            getDatabase().setTransactionSuccessful();
        }

        getDatabase().endTransaction();
    }

    /**
     * Counts all Track rows, whatever their exists_flag, for comparison with the remote count.
     */
    private int getLocalCirrusLibraryCount() {
        return DbUtil.intFromCursor(getDatabase().query("Track", new String[] { "count(*)" }, null, null, null, null, null));
    }

    /**
     * Issues a countOnly request and returns -1 when the response lacks the expected count fields,
     * which validateLibraryCount turns into code 3.
     */
    private int getRemoteCirrusLibraryCount() throws AbstractHttpClient.HttpClientException,
            CirrusExceptions.CirrusException {
        HttpRequestBuilder builder = RequestUtil.createAwsRequest(getContext(), CirrusRequest.SelectTrackMetadata, getRequestArguments(true));
        CirrusHttpClient client = new CirrusHttpClient();
        client.executeAndValidateAws(builder);
        int result = -1;
        try {
            result = getResultCount(client.getResult());
        } catch (JSONException e) {
            // ok, unexpected format.
        }

        return result;
    }

    /**
     * Queries audio tracks sorted by creation date and then object id, so pages follow a stable
     * order across requests. The count request selects "*", while page requests need only objectId
     * to mark rows. Page size comes from getChunkSize.
     */
    private JSONObject getRequestArguments(final boolean countOnly) {
        try {
            // select audio tracks only
            JSONArray selectCriteria = new JSONArray();
            selectCriteria.put(new JSONObject().put("attributeName", "assetType")
                    .put("comparisonType", "EQUALS")
                    .put("attributeValue", "AUDIO"));

            // sort by creation date, then by object id
            JSONArray sortCriteria = new JSONArray();
            sortCriteria.put(new JSONObject().put("sortColumn", "creationDate")
                    .put("sortType", "ASC"));
            sortCriteria.put(new JSONObject().put("sortColumn", "objectId")
                    .put("sortType", "ASC"));

            JSONArray selectedColumns;
            if (countOnly) {
                selectedColumns = new JSONArray().put("*");
            } else {
                selectedColumns = new JSONArray().put("objectId");
            }

            JSONObject requestArgs = new JSONObject().put( "selectedColumns", selectedColumns)
                    .put("selectCriteriaList", selectCriteria)
                    .put("sortCriteriaList", sortCriteria)
                    .put("maxResults", getChunkSize())
                    .put("countOnly", countOnly)

                    // request album art URLs as redirects
                    .put("albumArtUrlsRedirects", true)
                    .put("nextResultsToken", (mNextToken == null) ? "" : mNextToken);
            return requestArgs;
        } catch (JSONException ignore) {
            // Reached only if JSONObject.put rejects a value, such as a non-finite number; treated
            // as unrecoverable.
            throw new RuntimeException("Fatal: JSON generation failed!");
        }
    }

    /**
     * Fetches one page of object ids and marks each matching local row present. Returns 1 while
     * nextTokenValid accepts the returned token and 0 otherwise. HTTP client errors return 2,
     * service or JSON errors return 3, and account problems are rethrown as
     * AccountStatusException.
     */
    private int processNextChunk() throws AccountStatusException {
        Log.verbose(TAG, "processing chunk: " + mNextToken);
        boolean success = false;
        try {
            HttpRequestBuilder builder = RequestUtil.createAwsRequest(getContext(), CirrusRequest.SelectTrackMetadata, getRequestArguments(false));
            CirrusHttpClient client = new CirrusHttpClient();
            client.executeAndValidateAws(builder);
            JSONObject result = client.getResult();
            JSONArray trackList = getTrackList(result);
            final String nextToken = getNextResultsToken(result);
            final SQLiteDatabase db = getDatabase();

            ContentValues cv = new ContentValues();
            cv.put("exists_flag", 1);

            beginTransaction();
            try {
                for (int i = 0; i < trackList.length(); i++) {
                    // Lets other database users run between updates while this long transaction is
                    // open.
                    db.yieldIfContended();

                    JSONObject track = trackList.getJSONObject(i);
                    JSONObject metadata = track.getJSONObject("metadata");
                    String objectId = getString(metadata, "objectId");

                    // Stored luid values are lowercased by getContentValues, so the id is
                    // lowercased the same way to match; ids with no local row update nothing.
                    db.update("Track", cv, "luid=?",
                            new String[] { objectId.toLowerCase(Locale.US) });
                }
                success = true;
            } finally {
                // A JSONException in the loop leaves success false, so the whole page's updates
                // roll back and the catch below returns 3.
                endTransaction(success);
                if (success) {
                    // Counted only after a commit, so a rolled-back page is not counted twice when
                    // it is retried.
                    mProcessed += trackList.length();
                }
            }


            // Advanced only after a committed page; on any earlier failure the old token stays, so
            // the next sync() call repeats the same page.
            mNextToken = nextToken;
            boolean valid = nextTokenValid(nextToken);
            return (valid) ? 1 : 0;
        } catch (CirrusExceptions.AccountNotFoundException e) {
            throw new AccountStatusException(e);
        } catch (CirrusExceptions.AccountLockedException e) {
            throw new AccountStatusException(e);
        } catch (CirrusExceptions.CirrusException e) {
            // cirrus done something stupid. call it quits!
            return 3;
        } catch (AbstractHttpClient.IncompleteResultException e) {
            return 3;
        } catch (AbstractHttpClient.HttpClientException e) {
            return 2;
        } catch (JSONException e) {
            return 3;
        }
    }

    /**
     * Clears the mark on every row, so only rows seen in the coming pages survive
     * deleteNonExistentTracks.
     */
    private void resetAllExistsFlags() {
        beginTransaction();
        boolean success = false;
        try {
            ContentValues clear = new ContentValues();
            clear.put("exists_flag", 0);
            getDatabase().update("Track", clear, null, null);
            success = true;
        } finally {
            endTransaction(success);
        }
    }

    private void touchLastDeletionTime() {
        // record the time of the last deletion check
        String key = getContext().getString(R.string.setting_key_sync_last_deletion_check_time);
        final SharedPreferences.Editor modifier =
            PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        modifier.putLong(key, System.currentTimeMillis());
        modifier.commit();
    }

    /**
     * A -1 remote count returns 3, a mismatch returns 1 to start the paged pass, and equal counts
     * record the check time and return 0. HTTP errors leave mLibraryCount at -1, so the next call
     * fetches the count again.
     */
    private int validateLibraryCount() throws AccountStatusException {
        try {
            mLibraryCount = getRemoteCirrusLibraryCount();
            if (mLibraryCount == -1) {
                return 3;
            } else if (mLibraryCount != getLocalCirrusLibraryCount()) {
                Log.verbose(TAG, "remote/local library mismatch! performing chunked cleanup...");
                return 1;
            } else {
                touchLastDeletionTime();
                return 0;
            }
        } catch (CirrusExceptions.AccountNotFoundException e) {
            throw new AccountStatusException(e);
        } catch (CirrusExceptions.AccountLockedException e) {
            throw new AccountStatusException(e);
        } catch (CirrusExceptions.CirrusException e) {
            // cirrus done something stupid. call it quits!
            return 3;
        } catch (AbstractHttpClient.IncompleteResultException e) {
            return 3;
        } catch (AbstractHttpClient.HttpClientException e) {
            return 2;
        }
    }

    @Override
    int getProgress() {
        int progress = 0;

        if (mLibraryCount != -1 && mLibraryCount != 0) {
            progress = (mProcessed * 100) / mLibraryCount;
        }

        return progress;
    }

    @Override
    void onFailed() {
    }

    @Override
    int sync() throws AccountStatusException {
        if (mStartTime == 0) {
            mStartTime = System.currentTimeMillis();
            Log.verbose(TAG, "started");
        }

        if (mLibraryCount == -1) {
            // we haven't checked if we need to delete yet.
            return validateLibraryCount();
        } else {
            // A null token marks the start of a pass, so flags are cleared before the first page;
            // a failed first page leaves it null, and the retry clears them again.
            if (mNextToken == null) {
                resetAllExistsFlags();
            }

            final int result = processNextChunk();
            if (result == 0) {
                Log.verbose(TAG, "finished! cleaning up deleted tracks...");
                // Reached only when no further page follows, so every remote track has been marked
                // by this point.
                deleteNonExistentTracks();
                final long runTime = (System.currentTimeMillis() - mStartTime) / 1000;
                Log.verbose(TAG, "run time: " + runTime + " seconds");
                touchLastDeletionTime();
            }

            return result;
        }
    }
}
