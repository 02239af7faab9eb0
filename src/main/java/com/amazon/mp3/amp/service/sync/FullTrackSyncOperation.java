package com.amazon.mp3.amp.service.sync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.mp3.amp.provider.source.cirrus.CirrusDatabaseUtil;
import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.net.HttpRequestBuilder;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.net.cirrus.CirrusHttpClient;
import com.amazon.mp3.net.cirrus.CirrusRequest;
import com.amazon.mp3.net.cirrus.RequestUtil;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FullTrackSyncOperation extends TrackSyncOperation {
    // Debugging.
    private final static String TAG = "FullTrackSyncOperation";

    // Creation date from which a full sync resumes, or -1 if the
    // request should not be limited by creation date.
    private long mLastFullSyncResumeTime;

    private static enum RequestType {
	Full, CountOnly
    }

    // Estimated number of tracks to sync.
    private int mEstimated;

    // How many tracks processed so far.
    private int mProcessed;

    // Token used to request the next chunk of results.
    private String mNextToken;

    // Whether or not sync is currently in progress.
    private boolean mInProgress;

    FullTrackSyncOperation(Context context, SQLiteDatabase database) {
	super(context, database);
	mLastFullSyncResumeTime = -1;
	// Integer.MIN_VALUE marks "count not fetched yet", so sync() requests the count before any
	// tracks, and getProgress() reports 0 meanwhile.
	mEstimated = Integer.MIN_VALUE;
	mProcessed = 0;
    }

    private JSONObject getRequestArguments(RequestType type) {
	final String COMPARISON_GTE = "GREATER_THAN_OR_EQUAL";
	final String SORT_ASCENDING = "ASC";
	final String SORT_COLUMN = "creationDate";
	final String SORT_TYPE = "sortType";
	final String SORT_COLUMN_NAME = "sortColumn";
	try {
	    final JSONArray criteria = new JSONArray();

	    criteria.put(new JSONObject()
			 .put("attributeName", "assetType")
			 .put("comparisonType", "EQUALS")
			 .put("attributeValue", "AUDIO"));

	    // The bound is inclusive, so tracks sharing the boundary creation date are returned again
	    // rather than skipped.
	    if (mLastFullSyncResumeTime != -1) {
		criteria.put(new JSONObject()
			     .put("attributeName", "creationDate")
			     .put("comparisonType", COMPARISON_GTE)
			     .put("attributeValue",
				  getFormattedDate(mLastFullSyncResumeTime)));
	    }

	    final JSONArray sort = new JSONArray();

	    sort.put(new JSONObject()
		     .put(SORT_COLUMN_NAME, SORT_COLUMN)
		     .put(SORT_TYPE, SORT_ASCENDING));

	    // Tracks may share the same creationDate, so a second sort
	    // criterion guarantees an ordering of the search results.

	    sort.put(new JSONObject()
		     .put(SORT_COLUMN_NAME, "objectId")
		     .put(SORT_TYPE, SORT_ASCENDING));

	    final JSONObject obj = new JSONObject()
		.put("selectedColumns",
		     (type == RequestType.CountOnly)
		     ? new JSONArray()
		     : getSelectedColumns())
		.put("selectCriteriaList", criteria)
		.put("sortCriteriaList", sort)
		.put("maxResults", getChunkSize())
		.put("albumArtUrlsRedirects", true)
		.put("countOnly", (type == RequestType.CountOnly) ?
		     true : false)
		.put("nextResultsToken", (mNextToken == null) ?
		     "" : mNextToken);
	    return obj;
	} catch (org.json.JSONException ex) {
	    throw new RuntimeException("Fatal: JSON generation failed!");
	}
    }

    // Returns the progress of this operation in percent.
    @Override
    int getProgress() {
	// Only return progress > 0 once a usable estimate exists.
	if (0 == mEstimated || mEstimated == Integer.MIN_VALUE) {
	    return 0;
	}
	// Integer division truncates, and the result is not capped at 100.
	return (100 * mProcessed) / mEstimated;
    }

    // Executes this operation.
    @Override
    int sync() throws AccountStatusException {
	// Fetch the track count first, then sync the tracks chunk by
	// chunk.
	return (mEstimated == Integer.MIN_VALUE)
	    ? syncCounts()
	    : syncTracks();
    }

    int syncCounts() throws AccountStatusException {
	// Make Cirrus request.
	int status = 3;
	final HttpRequestBuilder request =
	    RequestUtil.createAwsRequest(getContext(),
					 CirrusRequest.SelectTrackMetadata,
					 getRequestArguments(RequestType.CountOnly));
	final CirrusHttpClient request_client = new CirrusHttpClient();
	try {
	    // Try to execute Cirrus request.
	    request_client.executeAndValidateAws(request);
	    mEstimated = getTrackCount(request_client.getResult());
	    Log.verbose(TAG, "count=" + mEstimated);
	    status = 1;
	} catch (CirrusExceptions.AccountLockedException ex) {
	    throw new AccountStatusException(ex);
	} catch (CirrusExceptions.AccountNotFoundException ex) {
	    throw new AccountStatusException(ex);
	} catch (CirrusExceptions.CirrusException ex) {
	    // Problem with the Cirrus request.
	} catch (AbstractHttpClient.IncompleteResultException ex) {
	    // Incomplete result from Cirrus.
	} catch (AbstractHttpClient.HttpClientException ex) {
	    // Problem with the request to Cirrus that might be
	    // transient.
	    status = 2;
	} catch (JSONException ex) {
	    // Problem trying to parse metadata from Cirrus.
	}

	// Return status from count.  Tracks are synced on the next
	// call.
	return status;
    }

    /**
     * Sync tracks by performing a partial track sync request using
     * the next results token.
     */
    int syncTracks() throws AccountStatusException {
	// The token and the processed count advance only when the whole loop finishes. On any
	// exception the transaction is ended without success, and the next call re-requests the same
	// chunk with the old token.
	boolean success = false;

	// The creation-date floor is taken only on the first chunk, so every later request repeats the
	// criteria that produced mNextToken.
	if (!mInProgress) {
	    // This was a fresh sync, not a resume.  Update last
	    // resume time.
	    mLastFullSyncResumeTime =
		CirrusDatabaseUtil.getMostRecentDate(getContext(), "date_created");
	    mInProgress = true;
	}

	final SQLiteDatabase database = getDatabase();

	// Make Cirrus request.
	final HttpRequestBuilder request =
	    RequestUtil.createAwsRequest(getContext(),
					 CirrusRequest.SelectTrackMetadata,
					 getRequestArguments(RequestType.Full));
	try {
	    Log.verbose(TAG, "loading next chunk: " + mNextToken);

	    final CirrusHttpClient request_client = new CirrusHttpClient();
	    request_client.executeAndValidateAws(request);

	    final JSONObject response = request_client.getResult();
	    // Read out tracks and next token.
	    final JSONArray tracks = getTrackList(response);
	    final String next_token = getNextResultsToken(response);

	    database.beginTransaction();
	    try {
		for (int i = 0; i < tracks.length(); ++i) {
		    // Allow other transactions to write to the database.
		    database.yieldIfContended();

		    // Get next track metadata.
		    final JSONObject meta =
			tracks.getJSONObject(i).getJSONObject("metadata");

		    // Write.
		    if (meta != null && !isRecycled(meta)) {
			database.insert("Track", "_id", getContentValues(meta));
		    }
		}

		// Not set until success so that retry works if
		// unsuccessful.
		mNextToken = next_token;
		success = true;
	    } finally {
		if (success) {
		    database.setTransactionSuccessful();
		    // This counts every entry in the chunk, including recycled or metadata-less ones that
		    // were not inserted. With 37 processed of an estimate of 150, getProgress() returns 24
		    // after integer division.
		    mProcessed += tracks.length();
		}
		database.endTransaction();
	    }
	} catch (CirrusExceptions.AccountLockedException ex) {
	    throw new AccountStatusException(ex);
	} catch (CirrusExceptions.AccountNotFoundException ex) {
	    throw new AccountStatusException(ex);
	} catch (CirrusExceptions.CirrusException ex) {
	    // Problem with the Cirrus request.
	    return 3;
	} catch (AbstractHttpClient.IncompleteResultException ex) {
	    // Incomplete result from Cirrus.
	    return 3;
	} catch (AbstractHttpClient.HttpClientException ex) {
	    // Problem with the request to Cirrus that might be
	    // transient.
	    return 2;
	} catch (JSONException ex) {
	    // Problem trying to parse metadata from Cirrus.
	    return 3;
	}

	// Without a valid next token the full sync is complete.
	if (!nextTokenValid(mNextToken)) {
	    final Context context = getContext();

	    // A finished sync stores the newest local update date and returns 0.
	    setLastUpdatedTime(context,
			       CirrusDatabaseUtil.getMostRecentDate(getContext(), "date_updated"));

	    SettingsUtility.setLastAutoDownloadDateToLastPurchaseDateIfEnabled(getContext());

	    return 0;
	}

	// Record the most recent creation date of the synced tracks.
	final long last_time =
	    CirrusDatabaseUtil.getMostRecentDate(getContext(), "date_created");
	setLastUpdatedTime(getContext(), last_time);

	return 1;
    }
}
