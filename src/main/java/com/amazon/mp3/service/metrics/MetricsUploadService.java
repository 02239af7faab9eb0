package com.amazon.mp3.service.metrics;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.amazon.mp3.AmazonApplication;
import com.amazon.mp3.R;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.net.AbstractHttpClient;
import com.amazon.mp3.net.HttpRequestBuilder;
import com.amazon.mp3.net.cirrus.CirrusExceptions;
import com.amazon.mp3.net.cirrus.CirrusHttpClient;
import com.amazon.mp3.net.cirrus.CirrusRequest;
import com.amazon.mp3.net.cirrus.RequestUtil;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.FileUtil;
import com.amazon.mp3.util.JSONMap;
import com.amazon.mp3.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A <code>Service</code> that handles uploading metric to Cirrus.  Locks
 * are used so only a single metric upload can occur at a time.
 */
public class MetricsUploadService extends Service {
    private static final String LOGTAG = "MetricsUploadService";

    private static final String ACTION_UPLOAD_METRICS_AND_CLEAR_FILE =
        "com.amazon.mp3.service.metrics.ACTION_UPLOAD_METRICS_AND_CLEAR_FILE";

    /**
     * Key for clientActionList argument.
     */
    private static final String KEY_CLIENT_ACTION_LIST = "clientActionList";

    private static final int BUFFER_SIZE = 8 * 1024;

    private static final long DEFAULT_METRICS_SUBMISSION_INTERVAL_SEC = 600L;

    /**
     * Interval to wait before sending in metrics when Amazon Music is first
     * initialized. After the first send, the usual interval gets used to
     * post metrics.
     */
    public static final long INITIAL_METRICS_SUBMISSION_INTERVAL_MS = 1000L * 60L;

    private Handler mHandler;
    private int mStartId;
    private UploadMetricsThread mUploadThread;

    /**
     * Called by UploadMetricsThread when it's finished running.
     */
    private Runnable mUploadThreadFinished = new Runnable() {
        public void run() {
            // stopSelf(int) only stops the service if no newer start request has arrived since
            // mStartId was recorded.
            mUploadThread = null;

            // done with the service, shut it down
            stopSelf(mStartId);
        }
    };

    /**
     * A single shared instance lets removeCallbacks cancel any earlier posting, so at most one
     * scheduled upload is pending.
     */
    private static Runnable sStartMetricsServiceRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(ACTION_UPLOAD_METRICS_AND_CLEAR_FILE);
            intent.setClass(AmazonApplication.getContext(), MetricsUploadService.class);
            AmazonApplication.getContext().startService(intent);
        }
    };

    private class UploadMetricsThread extends Thread {
        private static final String THREAD_NAME =
            "MetricsUploadService.UploadMetricsThread";

        private Context mContext;

        /**
         * Instantiate and set the provided context.
         *
         * @param context context used to build the upload request
         */
        public UploadMetricsThread(Context context) {
            super(THREAD_NAME);
            mContext = context;
        }

        /**
         * Create the JSON args for uploading to Cirrus.
         */
        private JSONObject prepMetricsArgs(final JSONArray metricsArray)
                throws JSONException {
            // wrap each item's 'additionalDetails' in a JSONMap
            final JSONArray fixedMetricsArray = new JSONArray();
            for (int i = 0; i < metricsArray.length(); i++) {
                final JSONObject item = (JSONObject) metricsArray.get(i);
                // An item without an "additionalDetails" key makes get throw JSONException. That
                // aborts the whole upload and keeps the file.
                final JSONObject details = (JSONObject)
                    item.get("additionalDetails");
                if (details != null) {
                    final JSONMap detailsMap = new JSONMap(details.toString());
                    // The key is replaced with the JSONMap form, so the item keeps the same key
                    // with the new value type.
                    item.remove("additionalDetails");
                    item.put("additionalDetails", detailsMap);
                    fixedMetricsArray.put(item);
                }
            }

            // create the root object
            return new JSONObject().put(KEY_CLIENT_ACTION_LIST,
                fixedMetricsArray);
        }

        /**
         * Read in the metrics file.
         */
        private JSONArray readMetricsFile(final RandomAccessFile file)
                throws IOException, JSONException {
            final StringBuilder sb = new StringBuilder("[");

            int bytesRead;
            final byte[] buffer = new byte[BUFFER_SIZE];
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            while ((bytesRead = file.read(buffer)) != -1) {
                bytes.write(buffer, 0, bytesRead);
            }
            sb.append(new String(bytes.toByteArray()));

            // Wrapping in brackets makes the file body parse as one JSON array, so the file must
            // hold comma-separated objects without brackets. For example, "{a},{b}" becomes
            // "[{a},{b}]".
            sb.append("]");

            return new JSONArray(sb.toString());
        }

        /**
         * Actually upload the parsed metrics file.
         */
        private void sendMetricsFile(final JSONObject args)
                throws AbstractHttpClient.HttpClientException,
                       CirrusExceptions.CirrusException {
            // create the request
            final HttpRequestBuilder request =
                RequestUtil.createAwsRequest(mContext,
                CirrusRequest.ReportClientActions, args);

            Log.debug(LOGTAG, "Sending metrics to server");
            CirrusHttpClient httpClient = new CirrusHttpClient(
                new BasicHttpParams());
            // Exception thrown from HTTP post are logged up one level and we
            // don't need the response
            httpClient.executeAndValidateAws(request);

            // The flag is committed before the file is deleted. If the process dies between a
            // successful post and the delete, the next start removes the file instead of uploading
            // the same metrics twice.
            setPendingDeleteFlag(true);
        }

        @Override
        public void run() {
            Log.verbose(LOGTAG, "Running %s thread", THREAD_NAME);

            // Run the thread at lowest priority so it doesn't affect the
            // rest of the application
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            boolean deleteFile = false;
            File metricsFile = null;
            RandomAccessFile metricsRandomAccessFile = null;
            FileChannel metricsFileChannel = null;
            try {
                if (!SettingsUtility.isSignedIn(getApplicationContext())) {
                    Log.verbose(LOGTAG, "user not logged in, failing fast...");
                    return;
                }

                // ensure the metrics can be uploaded
                final String filePath = MetricsLogger.getFilePath();
                if (filePath == null) {
                    Log.verbose(LOGTAG, "External storage not available");
                    return;
                }

                metricsFile =  new File(filePath);

                // length() also returns 0 for a file that does not exist, so a missing file is
                // skipped here too.
                if (metricsFile.length() <= 0) {
                    Log.verbose(LOGTAG, "No metrics file to upload");
                    return;
                }

                // The file is opened in "rwd" mode because an exclusive lock needs a writable
                // channel.
                metricsRandomAccessFile =
                    new RandomAccessFile(metricsFile, "rwd");

                metricsFileChannel = metricsRandomAccessFile.getChannel();
                // This blocks until an exclusive lock is held, so only one upload reads the file
                // at a time. The lock is released when the channel is closed in the finally block.
                metricsFileChannel.lock();

                // parse out the metrics
                final JSONArray metricsArray =
                    readMetricsFile(metricsRandomAccessFile);

                final JSONObject metricsArgs = prepMetricsArgs(metricsArray);

                sendMetricsFile(metricsArgs);

                deleteFile = true;

                Log.debug(LOGTAG, "Metrics file uploaded successfully");
            } catch (AbstractHttpClient.HttpClientException hce) {
                // Network failure keeps the file so the same metrics are retried on the next
                // scheduled run.
                deleteFile = false;
                Log.debug(LOGTAG, "Http exception: %s", hce.getMessage());
            } catch (CirrusExceptions.InvalidParameterException ipe) {
                // The server rejected the contents, so the file is dropped rather than rejected
                // again on every later interval.
                deleteFile = true;
                Log.warning(LOGTAG,
                    "Cirrus returned InvalidParamterException, clearing log...");
            } catch (CirrusExceptions.CirrusException ce) {
                deleteFile = false;
                Log.warning(LOGTAG, "Cirrus exception: %s, %s",
                    ce.getClass(), ce.getMessage());
            } catch (IOException ioe) {
                deleteFile = false;
                Log.warning(LOGTAG, "IO exception: %s", ioe.getMessage());
            } catch (JSONException jsonException) {
                deleteFile = false;
                Log.warning(LOGTAG, "JSON exception: %s",
                    jsonException.getMessage());
            } catch (Exception e) {
                deleteFile = false;
                Log.warning(LOGTAG, "Unexpected exception:", e);
            } finally {
                FileUtil.close(metricsFileChannel);
                FileUtil.close(metricsRandomAccessFile);

                if (deleteFile) {
                    Log.verbose(LOGTAG, "Deleting metrics file");

                    FileUtil.deleteFile(metricsFile);
                } else {
                    Log.debug(LOGTAG, "Metrics file was not uploaded");
                }

                // This runs on every path, including the early returns above. So the flag is
                // cleared, the next upload is scheduled and the service is told the thread
                // finished, even when nothing was sent.
                setPendingDeleteFlag(false);

                postDelayedMetricsUpload();

                // mHandler was created in onCreate, so the finish callback runs on that thread.
                // That is the same thread where handleStart checks mUploadThread.
                final Handler handler = mHandler;
                if (handler != null) {
                    handler.post(mUploadThreadFinished);
                }
            }
        }
    }

    private void handleStart(final Intent intent) {
        // When metrics are disabled, the start request is ignored and no upload is rescheduled.
        if (Configuration.getInstance().getBoolean(
                "amp_metrics_enable", false)) {
            Log.debug(LOGTAG, "Starting metrics upload service");
        } else {
            return;
        }

        if (ACTION_UPLOAD_METRICS_AND_CLEAR_FILE.equals(intent.getAction())) {
            // check if the thread is running, just return if it is
            if (mUploadThread != null) {
                return;
            }

            // if there is a pending file deletion, delete the file and quit
            boolean deletePending = false;
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            deletePending =
                prefs.getBoolean(
                    getString(R.string.setting_key_delete_metrics_file_event_pending),
                    false);
            // A pending delete means a previous upload reached the server. The file is deleted
            // instead of uploaded, and no thread is started.
            if (deletePending) {
                postDelayedMetricsUpload();
                stopSelf();
                final String filePath = MetricsLogger.getFilePath();

                // When the storage path is unavailable, the flag also stays set for a later start.
                if (filePath != null) {
                    // If deletion fails, the flag stays set so the next start retries the delete.
                    if (!FileUtil.deleteFile(new File(filePath))) {
                        return;
                    }

                    // clear the pending flag
                    setPendingDeleteFlag(false);

                    return;
                }

                return;
            }

            // there is no file to delete, start uploading metrics
            mUploadThread = new UploadMetricsThread(this);
            mUploadThread.start();
        }
    }

    /**
     * Post a delayed message to MetricsUploadService to upload metrics,
     * using the configured submission interval.
     */
    private static void postDelayedMetricsUpload() {
        // read the interval and post under the same lock
        synchronized (MetricsUploadService.class) {
            // The outer and inner methods lock the same class monitor, and Java monitors are
            // reentrant.
            final long submissionIntervalSec =
                    Configuration.getInstance().getLong(
                            "amp_metrics_submission_interval_sec",
                            DEFAULT_METRICS_SUBMISSION_INTERVAL_SEC);

            // With the default of 600 s, this gives 600000 ms, or ten minutes.
            final long delayMillis = 1000 * submissionIntervalSec;

            postDelayedMetricsUpload(delayMillis);
        }
    }

    /**
     * Post a delayed message to MetricsUploadService to upload metrics.
     *
     * @param delayMillis in milliseconds
     */
    private static void postDelayedMetricsUpload(final long delayMillis) {
        // this method has a lock because the following operations:
        // - call removeCallbacks()
        // - check whether metrics are enabled
        // - call postDelayed
        // must not be interleaved with another caller
        synchronized (MetricsUploadService.class) {
            final Handler handler = AmazonApplication.getDefaultHandler();
            // Earlier posts are cancelled first so only one pending upload is scheduled. When
            // metrics are disabled, nothing is reposted.
            handler.removeCallbacks(sStartMetricsServiceRunnable);

            final boolean ampMetricsEnabled =
                Configuration.getInstance().getBoolean(
                    "amp_metrics_enable", false);
            if (ampMetricsEnabled) {
                Log.debug(LOGTAG,
                    "Reposting metrics upload intent with delay of %d ms",
                    delayMillis);
                handler.postDelayed(sStartMetricsServiceRunnable, delayMillis);
            }
        }
    }

    /**
     * Tells MetricsUploadService to upload metrics after a delay from now.
     */
    public static void startDelayedMetricsUpload() {
        // this method has a lock because the following operations:
        // - call removeCallbacks()
        // - check whether metrics are enabled
        // - call postDelayed
        // must not be interleaved with another caller
        synchronized (MetricsUploadService.class){
            final Handler handler = AmazonApplication.getDefaultHandler();

            handler.removeCallbacks(sStartMetricsServiceRunnable);

            // The first upload waits 60000 ms, one minute. Later runs use the configured interval.
            if (Configuration.getInstance().getBoolean(
                    "amp_metrics_enable", false)) {
                handler.postDelayed(sStartMetricsServiceRunnable,
                                    INITIAL_METRICS_SUBMISSION_INTERVAL_MS);
            }
        }
    }

    // Simple helper method to place or remove the event pending tag for the
    // delete metrics event.
    // These values will be used at the start of the service.
    private void setPendingDeleteFlag(boolean status) {
        // this method has a lock for the following operations: get editor,
        // commit changes.
        synchronized (this) {
            SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
            String pendingDeleteKey =
                getString(R.string.setting_key_delete_metrics_file_event_pending);

            Editor editor = prefs.edit();
            editor.putBoolean(pendingDeleteKey, status);
            // commit() writes synchronously, so the flag is stored before the caller goes on to
            // delete or upload.
            editor.commit();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mUploadThread != null) {
            // Interrupting does not wait for the thread to finish.
            mUploadThread.interrupt();
        }

        mUploadThread = null;
        mHandler = null;
    }

    @Override
    public void onStart(final Intent intent, int startId) {
        super.onStart(intent, startId);
        mStartId = startId;
        handleStart(intent);
    }

    /**
     * This <code>START_NOT_STICKY</code> service does not attempt to recreate
     * if killed. This is desirable in this instance, as we only want this
     * service running when we're logging metrics.
     * @return <code>START_NOT_STICKY</code>
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // onStart is not called from here, so handleStart runs once per start request.
        handleStart(intent);
        mStartId = startId;
        return START_NOT_STICKY;
    }
}
