package com.amazon.mp3.service.metrics;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.amazon.mp3.AmazonApplication;
import com.amazon.mp3.amp.service.player.StreamCache;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.library.download.item.DownloadProviderType;
import com.amazon.mp3.service.error.CirrusError;
import com.amazon.mp3.service.error.CirrusErrorLogger;
import com.amazon.mp3.util.ConnectivityUtil;
import com.amazon.mp3.util.FileUtil;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.OtaUtil;
import com.amazon.mp3.util.StorageInfo;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AMP metrics logger logs metrics of events happening in the UI to a local file.
 */
public final class MetricsLogger {
    private static final String LOGTAG = "MetricsLogger";

    private static final int UNDEFINED_INT = -1;

    // Message Identifiers
    private static final int MESSAGE_DELAYED_STOP_HANDLER_EVENT = 1;
    private static final int MESSAGE_PROCESS_EVENT = 2;

    private static final String FILENAME = "/amazonmp3/AMPmetrics_v2.txt";

    private static final long DEFAULT_METRICS_FILE_MAX_SIZE_BYTES = 40000;
    /**
     * Added before dividing by NANO_SECONDS_PER_SECOND to round to the nearest second.
     */
    private static final long NANO_SECONDS_PER_HALF_SECOND = 500000000;
    private static final long NANO_SECONDS_PER_SECOND = NANO_SECONDS_PER_HALF_SECOND * 2;
    /**
     * 43,200 seconds, the upper bound for durations.
     */
    private static final long TWELVE_HOURS_IN_SECONDS = 3600 * 12;
    /**
     * Decimal megabytes: 100,000,000 bytes. This is the upper bound for byte counts and byte
     * rates.
     */
    private static final long ONE_HUNDRED_MEGABYTES_IN_BYTES = (long) 100 * 1000 * 1000;
    private static final long ONE_HOUR_IN_SECONDS = 3600;

    // Time before the handler asynchronously stops
    private static final long STOP_HANDLER_DELAY_MS = 1000 * 60;

    // UTC=GMT time zone short name
    private static final String TIME_ZONE_GMT = "GMT";
    // Example format: 2011-11-21T15:50:12.763Z
    private static final String DATE_TIME_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private static final String COMMA_AND_NEWLINE = ",\n";

    // Event names
    private static final String EVENT_AMP_OPT_IN_SEEN = "ampOptInSeen";
    private static final String EVENT_CLICKED_ON_STORE_LINK = "clickedOnStoreLink";
    private static final String EVENT_DOWNLOAD_INITIATED = "downloadInitiated";
    private static final String EVENT_DOWNLOAD_TERMINATED = "downloadTerminated";
    private static final String EVENT_STREAMING_TERMINATED = "streamingTerminated";
    private static final String EVENT_LOCAL_PLAYBACK_TERMINATED = "localPlaybackTerminated";
    private static final String EVENT_STREAMING_INITIATED = "streamingInitiated";
    private static final String EVENT_LOCAL_DOWNLOAD_REFUSED = "localDownloadRefused";
    private static final String EVENT_CLIENT_INFO = "clientInfo";
    private static final String EVENT_PURCHASE_FULFILLED_TO_DEVICE = "purchaseFulfilledToDevice";
    private static final String EVENT_INCREMENTAL_SYNC_COMPLETED = "incrementalSyncCompleted";
    private static final String EVENT_INITIAL_SYNC_COMPLETED = "initialSyncCompleted";
    private static final String EVENT_STREAMING_REQUIRED_REBUFFERING = "streamingRequiredReBuffering";
    private static final String EVENT_SCHEDULED_LIBRARY_STATS_REPORT = "scheduledLibraryStatsReport";
    private static final String EVENT_REFFERED_BY_EXTERNAL_APP = "referredByExternalApp";

    // Look-up values
    private static final String VALUE_LOCAL = "local";
    private static final String VALUE_WIFI = "wifi";

    // JSON Field names - fundamental
    private static final String KEY_EVENT_NAME = "actionName";
    private static final String KEY_CLIENT_TIME_STAMP = "timestamp";
    static final String KEY_ADDITIONAL_DETAILS = "additionalDetails";

    // JSON Field names - additional details
    private static final String KEY_APP_ENDPOINT = "appEndpoint";
    private static final String KEY_APP_BUILD = "appBuild";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_APP_STAGE = "appStage";
    private static final String KEY_APP_OTA_STATE = "appOtaState";
    private static final String KEY_DISPLAY_HEIGHT_PIXELS = "displayHeightPixels";
    private static final String KEY_DISPLAY_WIDTH_PIXELS = "displayWidthPixels";
    private static final String KEY_DOWNLOAD_SOURCE = "downloadSource";
    private static final String KEY_TERMINATION_REASON = "terminationReason";
    private static final String KEY_CLOUD_DRIVE_OBJECT_ID = "cdObjectId";
    private static final String KEY_DEVICE_BUILD_VERSION = "deviceBuildVersion";
    private static final String KEY_DEVICE_MODEL = "deviceModel";
    private static final String KEY_FIRMWARE_VERSION = "firmwareVersion";
    private static final String KEY_HARDWARE_VERSION = "hardwareVersion";
    private static final String KEY_LOCALE = "locale";
    private static final String KEY_KERNEL_VERSION = "kernelVersion";
    private static final String KEY_REMOTE_SOURCE = "source";
    private static final String KEY_STREAMING_CACHE_HIT_STATUS = "cacheHitStatus";
    private static final String KEY_DURATION_SECONDS = "durationSeconds";
    private static final String KEY_TRANSFER_SPEED_BPS = "transferSpeedBPS";
    private static final String KEY_INITIAL_PLAYBACK_DELAY_SECONDS = "initialPlaybackDelaySeconds";
    private static final String KEY_STORE_LINK_TYPE = "linkType";
    private static final String KEY_APP_IDENTITY = "appIdentity";

    private static final String NULL_PARAMETER_MESSAGE = "parameter cannot be null";

    private static String sFilePath;
    private static HandlerThread sThread;
    private static Handler sHandler;
    private static String sDownloadCloudDriveObjectId;
    /**
     * Restored to this value after every playback termination.
     */
    private static String sMostRecentRemoteSource = "unknown";
    /**
     * UNDEFINED_INT is the "not set" marker for these playback fields and is tested explicitly
     * below.
     */
    private static long sPlaybackStartTimeNanoSeconds = UNDEFINED_INT;
    private static long sStreamingInitialDelayNanoSeconds = UNDEFINED_INT;
    private static int sStreamingCacheHitStatus = UNDEFINED_INT;
    private static boolean sPlaybackSourceIsStreaming = false;
    private static String sStreamingCloudDriveId;

	// required private constructor to prevent instantiation
	private MetricsLogger() {}

    /**
     * Type for store link clicked on event
     */
    public static enum StoreLinkType {
        Album,
        Artist,
        Any
    }

    /**
     * Tracks when a user has seen the opt-in request.
     */
    public static void ampOptInSeen() {
        trackEvent(EVENT_AMP_OPT_IN_SEEN);
    }


    /**
     * Ensures the handler thread is ready to process events.
     */
    private static void checkHandlerThread() {
        synchronized (MetricsLogger.class) {
            if (sThread == null) {
                // A low-priority background thread, so file writes never run on the caller's
                // thread.
                sThread = new HandlerThread("MetricsLogger.MessageQueue",
                        android.os.Process.THREAD_PRIORITY_BACKGROUND);
                sThread.start();
                sHandler = new LoggingHandler(sThread.getLooper());
            }
        }
    }

    /**
     * Helper method for range checking numbers
     * @param actual the actual value
     * @param min the minimum expected value
     * @param max the maximum expected value
     * @return true if actual is within min max range or false if it's not
     */
    private static boolean checkRange(long actual, long min, long max) {
        // Both bounds are inclusive, so min and max themselves are in range.
        return (actual < min || actual > max) ? false : true;
    }

    /**
     * Store link clicked on event - the UI showed a store link and the user followed it.
     */
    public static void clickedOnStoreLink(StoreLinkType storeLinkType) {
        // With a null link type the event is still tracked, carrying only the locale.
        Attributes attributes = null;
        if (storeLinkType != null) {
            attributes = new Attributes(KEY_STORE_LINK_TYPE, storeLinkType.toString());
        }

        trackEvent(EVENT_CLICKED_ON_STORE_LINK, attributes);
    }

    /**
     * Tracks information about this client.
     */
    public static void clientInfo() {
        Log.verbose(LOGTAG, "Logging clientInfo event");
        trackEvent(EVENT_CLIENT_INFO, createCompleteClientInfoAttributes());
    }

    /**
     * Closes the logger, which shuts down the background thread, which cleans up
     * memory use.
     */
    private static void close() {
        synchronized (MetricsLogger.class) {
            if (sThread != null) {
                // Events queued after the stop timer fired keep the thread alive.
                if (sHandler != null && sHandler.hasMessages(MESSAGE_PROCESS_EVENT)) {
                    return;
                }
                Log.verbose(LOGTAG, "Killing handler thread");
                Looper looper = sThread.getLooper();
                if (looper != null) {
                    looper.quit();
                }
                sThread.interrupt();
                sHandler = null;
                sThread = null;
                // Cleared so that the next thread looks up the storage path again instead of
                // reusing one that may no longer be valid.
                sFilePath = null;
            }
        }
    }

    /**
     * Creates basic client info attributes
     * @return the basic client info attributes
     */
    private static Attributes createBasicClientInfoAttributes() {
        Attributes attributes = new Attributes();
        Configuration config = Configuration.getInstance();

        attributes.putOpt(KEY_APP_VERSION, config.getVersion());
        attributes.putOpt(KEY_APP_BUILD, String.valueOf(config.getVersionCode()));
        attributes.putOpt(KEY_DEVICE_MODEL, android.os.Build.MODEL);
        attributes.putOpt(KEY_FIRMWARE_VERSION, android.os.Build.VERSION.RELEASE);
        attributes.putOpt(KEY_DEVICE_BUILD_VERSION, android.os.Build.DISPLAY);

        return attributes;
    }

    /**
     * Creates complete client info attributes
     * @return the built attributes object
     */
    private static Attributes createCompleteClientInfoAttributes() {
        Attributes attributes = createBasicClientInfoAttributes();
        Configuration config = Configuration.getInstance();

        attributes.putOpt(KEY_REMOTE_SOURCE, getRemoteSource());
        attributes.putOpt(KEY_APP_ENDPOINT, config.getEndpoint());
        attributes.putOpt(KEY_APP_STAGE, config.getStage());

        String otaState = "no ota";
        if (OtaUtil.isEnabled()) {
            otaState = "ota";
        }
        attributes.putOpt(KEY_APP_OTA_STATE, otaState);
        attributes.putOpt(KEY_KERNEL_VERSION, getFormattedKernelVersion());
        attributes.putOpt(KEY_HARDWARE_VERSION, getBuildHardwareField());

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) AmazonApplication.getContext().getSystemService(
                Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Display sizes come from the default display at the moment clientInfo is called.
        attributes.put(KEY_DISPLAY_HEIGHT_PIXELS, dm.heightPixels);
        attributes.put(KEY_DISPLAY_WIDTH_PIXELS, dm.widthPixels);
        return attributes;
    }

    /**
     * Seen when a new download/caching attempt begins.
     *
     * @param cloudDriveObjectId The Cloud Drive object identifier for the object in question
     * @param downloadProviderType the download provider type
     */
    public static void downloadInitiated(String cloudDriveObjectId,
            DownloadProviderType downloadProviderType) {
        sDownloadCloudDriveObjectId = cloudDriveObjectId;
        Attributes attributes = new Attributes(KEY_CLOUD_DRIVE_OBJECT_ID, cloudDriveObjectId);
        // put skips a null carrier name, so the source field can be missing when not on Wi-Fi.
        attributes.put(KEY_REMOTE_SOURCE, getRemoteSource());
        attributes.putOpt(KEY_DOWNLOAD_SOURCE, getDownloadSourceString(downloadProviderType));
        trackEvent(EVENT_DOWNLOAD_INITIATED, attributes);
    }

    /**
     * Seen when a download/caching attempt ends and provides information about how
     * long it had taken expressed measured in seconds, and the data rate in bytes per
     * second.
     *
     * @param terminationReason String describing why this download was terminated
     * @param bytesTransferredSinceLastInitiated bytes transferred from the server to
     *        this device during this downloading session, such as from the time it was
     *        first requested.
     * @param elapsedTimeNano number of nanoseconds since download attempt of the object
     *        was first requested.
     * @param downloadProviderType the download provider type
     */
    public static void downloadTerminated(String terminationReason,
            long bytesTransferredSinceLastInitiated,
            long elapsedTimeNano, DownloadProviderType downloadProviderType) {
        Attributes attributes = new Attributes();
        attributes.putOpt(KEY_CLOUD_DRIVE_OBJECT_ID, sDownloadCloudDriveObjectId);
        // Cleared so that a later termination without a matching downloadInitiated carries no
        // object id. putOpt skips the null value.
        sDownloadCloudDriveObjectId = null;
        attributes.put(KEY_TERMINATION_REASON, terminationReason);
        attributes.put(KEY_REMOTE_SOURCE, getRemoteSource());
        attributes.putOpt(KEY_DOWNLOAD_SOURCE, getDownloadSourceString(downloadProviderType));

        // Rounds to the nearest second instead of truncating. For example, 1.4e9 ns gives (1.4e9 +
        // 0.5e9) / 1e9 = 1, and 1.5e9 ns gives 2. Integer division truncates toward zero, so a
        // small negative elapsed time such as -0.3e9 ns also becomes 0 and passes the range check.
        long elapsedTimeSeconds = (elapsedTimeNano + NANO_SECONDS_PER_HALF_SECOND)
                / NANO_SECONDS_PER_SECOND;

        // An out-of-range duration is reported to Cirrus, but the event is still tracked, just
        // without duration or speed.
        if (checkRange(elapsedTimeSeconds, 0, TWELVE_HOURS_IN_SECONDS)) {
            attributes.put(KEY_DURATION_SECONDS, elapsedTimeSeconds);
            // A byte count of -1 is reported as 0 bytes, giving a speed of 0 rather than a range
            // error.
            if (bytesTransferredSinceLastInitiated == -1) {
                bytesTransferredSinceLastInitiated = 0;
            }
            if (checkRange(bytesTransferredSinceLastInitiated, 0,
                    ONE_HUNDRED_MEGABYTES_IN_BYTES)) {
                // Any download shorter than half a second rounds to 0 seconds and is treated as 1
                // second to avoid dividing by zero. For example, 50,000 bytes in 0.3 s is reported
                // as 50,000 B/s.
                if (elapsedTimeSeconds <= 0) {
                    elapsedTimeSeconds = 1;
                }
                attributes.put(KEY_TRANSFER_SPEED_BPS, bytesTransferredSinceLastInitiated
                        / elapsedTimeSeconds);
            } else {
                sendDataErrorToCirrus(String.format(
                        "downloadTerminated bytesTransfered is outside of valid range: %d",
                        bytesTransferredSinceLastInitiated));
            }
        } else {
            sendDataErrorToCirrus(String.format(
                    "downloadTerminated elapsedSeconds is outside of valid range: %d",
                    elapsedTimeSeconds));
        }

        trackEvent(EVENT_DOWNLOAD_TERMINATED, attributes);
    }

    /**
     * Takes the event and adds it to the handler queue for processing.
     *
     * @param eventJSON The event data
     */
    private static void enqueueProcessingEvent(JSONObject eventJSON) {
        // Starts the thread if it was stopped or never started.
        synchronized (MetricsLogger.class) {
            checkHandlerThread();
            Message msg = sHandler.obtainMessage(MESSAGE_PROCESS_EVENT);
            msg.obj = eventJSON;
            sHandler.sendMessage(msg);
        }
    }

    /**
     * Checks to see if we can even attempt to write the file
     *
     * @return true if the file can be written to, or false otherwise.
     */
    private static boolean filePathOkay() {
        synchronized (MetricsLogger.class) {
            if (sFilePath != null) {
                return true;
            }

            // A null result is not cached, so the next write tries the lookup again. This covers
            // external storage that comes back after being unavailable.
            sFilePath = getFilePath();
            if (sFilePath == null) {
                return false;
            }

            return true;
        }
    }

    /**
     * Returns the build hardware field, looked up via reflection, or null if not available.
     *
     * @return the build hardware field, or null, depending on the platform.
     */
    private static String getBuildHardwareField() {
        try {
            // Build.HARDWARE is looked up by name, so a platform without the field yields null,
            // which putOpt then omits.
            return (String) android.os.Build.class.getField("HARDWARE").get(null);
        } catch (IllegalArgumentException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static String getCacheHitStatusString(int cacheHitStatus) {
        switch (cacheHitStatus) {
            case StreamCache.CACHE_NO_HIT:
                return "none";
            case StreamCache.CACHE_PARTIAL_HIT:
                return "partial";
            case StreamCache.CACHE_FULL_HIT:
                return "full";
            default:
                return "unknown";
        }
    }

    /**
     * Get the download Source string based on download provider type
     *
     * @param downloadProviderType the download provider type
     * @return the download source string
     */
    private static String getDownloadSourceString(DownloadProviderType downloadProviderType) {
        if (downloadProviderType == null) {
            return null;
        }

        switch (downloadProviderType) {
            case CIRRUS:
                return DOWNLOAD_SOURCES.CLOUD;
            case DIRECT:
                return DOWNLOAD_SOURCES.STORE;
            default:
                // A provider type without a mapping throws a runtime exception out of
                // downloadInitiated or downloadTerminated, and the event is not tracked.
                throw new InvalidParameterException("Invalid download provider type");
        }
    }

    /**
     * Returns the File path where the summary data is written.
     */
    static String getFilePath() {
        try {
            if (!StorageInfo.getInstance().isExternalStorageAvailable()) {
                return null;
            }
            return StorageInfo.getInstance().getExternalStorageDirectory() + FILENAME;
        }
        catch (StorageInfo.DeviceNotAvailableException e) {
            return null;
        }
    }

    private static String getFormattedKernelVersion() {
        // Single file operation with a small amount of data.
        BufferedReader rdr = null;
        try {
            rdr = new BufferedReader(new FileReader("/proc/version"), 256);
            final String strVersion;
            try {
                strVersion = rdr.readLine();
            } finally {
                // The file is closed before parsing, so a failed match leaves no reader open.
                rdr.close();
            }
            // Parses the single line of /proc/version into kernel version, user@host, build number
            // and timestamp. Anything else makes the method return "Unavailable".
            final Pattern pattern = Pattern.compile(
                    "\\w+\\s+" /* ignore: Linux */ +
                    "\\w+\\s+" /* ignore: version */ +
                    "([^\\s]+)\\s+" /* group 1: kernel version */ +
                    "\\(" +
                    "([^\\s@]+(?:@[^\\s.]+)?)[^)]*" /* group 2: (user@host) */+
                    "\\)\\s+" +
                    "\\(.*?(?:\\(.*?\\)).*?\\)\\s+" /* ignore: (gcc ...) */ +
                    "([^\\s]+)\\s+" /*  group 3: build number */ +
                    "(?:PREEMPT\\s+)?" /*  preempt */ +
                    "(.+)" /* group 4: timestamp */
                    );
            final Matcher m = pattern.matcher(strVersion);
            if (!m.matches()) {
                Log.error(LOGTAG, "Regex did not match on /proc/version: " + strVersion);
                return "Unavailable";
            } else if (m.groupCount() < 4) {
                Log.error(LOGTAG, "Regex match on /proc/version only returned " + m.groupCount()
                        + " groups");
                return "Unavailable";
            }

            // The result has three lines: the kernel version, then user@host and the build number,
            // then the timestamp.
            return (new StringBuilder(m.group(1)).append("\n").append(m
                    .group(2)).append(" ").append(m.group(3)).append("\n")
                    .append(m.group(4))).toString();
        } catch (IOException e) {
            Log.error(LOGTAG, "IO Exception when getting kernel version for metrics info", e);
            return "Unavailable";
        }
    }

    /**
     * Provides an ISO-like UTC=GMT date/time of now.
     * @return String representing UTC/GMT time.
     */
    private static String getGmtDateTime() {
        // A new formatter is created on every call, so no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_TIME_FORMAT_STRING);
        formatter.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_GMT));
        return formatter.format(new Date());
    }

    private static String getRemoteSource() {
        return (ConnectivityUtil.isWifiConnected() ? VALUE_WIFI : ConnectivityUtil.getCarrierName());
    }

    /**
     * A full cache hit is reported as "local", because no data comes from the network.
     */
    private static String getRemoteSourceOrLocal() {
        return (sStreamingCacheHitStatus
                == StreamCache.CACHE_FULL_HIT ? VALUE_LOCAL :
                getRemoteSource());
    }

    /**
     * Invoked when an incremental library sync completes.
     * @param durationSeconds Number of seconds recorded at completion.
     */
    public static void incrementalSync(long durationSeconds) {
        if (checkRange(durationSeconds, 0, TWELVE_HOURS_IN_SECONDS)) {
            Attributes attributes = new Attributes();
            attributes.put(KEY_DURATION_SECONDS, durationSeconds);
            trackEvent(EVENT_INCREMENTAL_SYNC_COMPLETED, attributes);
        } else {
            sendDataErrorToCirrus(String.format(
                    "incrementalSync seconds is outside of valid range: %d", durationSeconds));
        }
    }

    /**
     * Invoked when the initial library sync completes.
     * @param durationSeconds Number of seconds recorded at completion.
     */
    public static void initialSync(long durationSeconds) {
        if (checkRange(durationSeconds, 0, TWELVE_HOURS_IN_SECONDS)) {
            Attributes attributes = new Attributes();
            attributes.put(KEY_DURATION_SECONDS, durationSeconds);
            trackEvent(EVENT_INITIAL_SYNC_COMPLETED, attributes);
        } else {
            sendDataErrorToCirrus(String.format(
                    "initialSync seconds is outside of valid range: %d", durationSeconds));
        }
    }

    /**
     * Tracks that a local download was refused.
     */
    public static void localDownloadRefused() {
        trackEvent(EVENT_LOCAL_DOWNLOAD_REFUSED);
    }

    /**
     * Playback has been initiated. Records the start time and, when streaming,
     * tracks a streaming initiated event.
     */
    public static void playbackInitiated(boolean playbackSourceIsStreaming,
            int streamingCacheHitStatus, String streamingCloudDriveId) {
        sPlaybackSourceIsStreaming = playbackSourceIsStreaming;
        sStreamingCloudDriveId = streamingCloudDriveId;
        sPlaybackStartTimeNanoSeconds = System.nanoTime();
        if (sPlaybackSourceIsStreaming) {
            sStreamingCacheHitStatus = streamingCacheHitStatus;
            Attributes attributes = new Attributes();
            attributes.put(KEY_REMOTE_SOURCE, getRemoteSourceOrLocal());
            trackEvent(EVENT_STREAMING_INITIATED, attributes);
        } else {
            sStreamingCacheHitStatus = UNDEFINED_INT;
        }
    }

    /**
     * Playback player prepared event - records the delay since playback was initiated.
     */
    public static void playbackPlayerPrepared() {
        // The delay is measured from playbackInitiated. It stays UNDEFINED_INT if no playback was
        // initiated since the last termination.
        sStreamingInitialDelayNanoSeconds = (sPlaybackStartTimeNanoSeconds == UNDEFINED_INT) ? UNDEFINED_INT :
                System.nanoTime() - sPlaybackStartTimeNanoSeconds;
    }

    /**
     * Playback started event - fills in the start time and initial delay if they are
     * not yet known, and records the current remote source.
     */
    public static void playbackStarted(String streamingCloudDriveId) {
        // When playbackStarted arrives without a prior playbackInitiated, timing starts now and
        // the initial delay is counted as 0.
        if (sPlaybackStartTimeNanoSeconds == UNDEFINED_INT) {
            sPlaybackStartTimeNanoSeconds = System.nanoTime();
        }
        if (sStreamingInitialDelayNanoSeconds == UNDEFINED_INT) {
            sStreamingInitialDelayNanoSeconds = 0;
        }

        // The id is filled in only for streaming playback, and only when none was given at
        // initiation.
        if ((sStreamingCloudDriveId == null) && sPlaybackSourceIsStreaming) {
            sStreamingCloudDriveId = streamingCloudDriveId;
        }

        // The source is captured at start so that playbackTerminated reports where the stream came
        // from, not the connection at stop time.
        sMostRecentRemoteSource = getRemoteSourceOrLocal();
    }

    /**
     * User or system initiated playback terminated. If streaming this
     * supports an additional playback speed metric.
     *
     * @param terminationReason A best guess reason as to why playback has stopped
     * @param dataRateBytesPerSecond Speed data rate experienced while streaming
     */
    public static void playbackTerminated(String terminationReason, long dataRateBytesPerSecond) {
        Attributes attributes = new Attributes();
        attributes.putOpt(KEY_TERMINATION_REASON, terminationReason);
        if (sPlaybackStartTimeNanoSeconds != UNDEFINED_INT) {

            // Rounded to the nearest second, the same way as download durations.
            long playbackTimeSeconds = (NANO_SECONDS_PER_HALF_SECOND +
                    (System.nanoTime() - sPlaybackStartTimeNanoSeconds))
                    / NANO_SECONDS_PER_SECOND;

            if (checkRange(playbackTimeSeconds, 0, TWELVE_HOURS_IN_SECONDS)) {
                attributes.put(KEY_DURATION_SECONDS, playbackTimeSeconds);
            } else {
                sendDataErrorToCirrus(String.format(
                        "playbackTerminated streamTimeSeconds is outside of valid range: %d, " +
                                "sPlaybackStartTimeNanoSeconds: %d", playbackTimeSeconds,
                                sPlaybackStartTimeNanoSeconds));
            }
        }

        if (sPlaybackSourceIsStreaming) {
            attributes.putOpt(KEY_CLOUD_DRIVE_OBJECT_ID, sStreamingCloudDriveId);
            attributes.putOpt(KEY_REMOTE_SOURCE, sMostRecentRemoteSource);
            // An undefined status means it was not set by a streaming playbackInitiated, so the
            // field is omitted.
            if (sStreamingCacheHitStatus != UNDEFINED_INT) {
                attributes.put(KEY_STREAMING_CACHE_HIT_STATUS,
                        getCacheHitStatusString(sStreamingCacheHitStatus));
            }

            // An undefined rate is omitted without reporting an error.
            if (dataRateBytesPerSecond != UNDEFINED_INT) {
                if (checkRange(dataRateBytesPerSecond, 0, ONE_HUNDRED_MEGABYTES_IN_BYTES)) {
                    attributes.put(KEY_TRANSFER_SPEED_BPS, dataRateBytesPerSecond);
                } else {
                    sendDataErrorToCirrus(String.format(
                            "playbackTerminated dataRateBps is outside of valid range: %d",
                            dataRateBytesPerSecond));
                }
            }

            if (sStreamingInitialDelayNanoSeconds != UNDEFINED_INT) {
                long streamingInitialDelaySeconds = (NANO_SECONDS_PER_HALF_SECOND +
                        sStreamingInitialDelayNanoSeconds) / NANO_SECONDS_PER_SECOND;
                // The initial delay has a tighter limit than the playback duration: at most one
                // hour.
                if (checkRange(streamingInitialDelaySeconds, 0, ONE_HOUR_IN_SECONDS)) {
                    attributes.put(KEY_INITIAL_PLAYBACK_DELAY_SECONDS, streamingInitialDelaySeconds);
                } else {
                    sendDataErrorToCirrus(String.format(
                            "playbackTerminated streamingInitialDelaySeconds is outside of valid " +
                                    "range: %d", streamingInitialDelaySeconds));
                }
            }
            trackEvent(EVENT_STREAMING_TERMINATED, attributes);
        } else {
            trackEvent(EVENT_LOCAL_PLAYBACK_TERMINATED, attributes);
        }
        // Timing, source and id are reset after each termination. sPlaybackSourceIsStreaming and
        // sStreamingCacheHitStatus are not reset and keep their values until the next
        // playbackInitiated.
        sPlaybackStartTimeNanoSeconds = UNDEFINED_INT;
        sStreamingInitialDelayNanoSeconds = UNDEFINED_INT;
        sMostRecentRemoteSource = "unknown";
        sStreamingCloudDriveId = null;
    }

    /**
     * Tracks the moment in time when a purchase has been fulfilled to the device.
     */
    public static void purchaseFulfilledToDevice() {
        trackEvent(EVENT_PURCHASE_FULFILLED_TO_DEVICE);
    }

    /**
     * Called when an application external to AMP has referred the user to AMP.
     *
     * @param appIdentity The app identity parameter provided in the referenced
     *            app
     */
    public static void referredByExternalApp(String appIdentity) {
        // Unlike most fields here, a null identity is rejected instead of being silently omitted.
        if (appIdentity == null) {
            throw new IllegalArgumentException(NULL_PARAMETER_MESSAGE);
        }
        trackEvent(EVENT_REFFERED_BY_EXTERNAL_APP, new Attributes(KEY_APP_IDENTITY, appIdentity));
    }

    /**
     * Sends an error to Cirrus.
     *
     * @param message the message for the error
     */
    private static void sendDataErrorToCirrus(String message) {
        // The error text starts with the basic client info JSON so the receiver can tell which app
        // build and device produced it.
        StringBuilder builder = new StringBuilder(createBasicClientInfoAttributes().toString());
        builder.append(": ");
        builder.append(message);
        CirrusErrorLogger.getInstance().log(CirrusError.INVALID_DATA_ERROR, builder.toString());
    }

    /**
     * Tracks that a streaming source required re-buffering during playback.
     */
    public static void streamingRequiredReBuffering() {
        Attributes attributes = new Attributes();
        // Outside streaming playback, nothing is tracked at all.
        if (sPlaybackSourceIsStreaming) {
            attributes.putOpt(KEY_CLOUD_DRIVE_OBJECT_ID, sStreamingCloudDriveId);
            attributes.putOpt(KEY_REMOTE_SOURCE, getRemoteSourceOrLocal());
            trackEvent(EVENT_STREAMING_REQUIRED_REBUFFERING, attributes);
        }
    }

    private static void trackEvent(String eventName) {
        trackEvent(eventName, null);
    }

    private static void trackEvent(String eventName, JSONObject additionalDetails) {
        // Metrics are off unless the configuration enables them. When disabled, nothing is built
        // or queued and no thread is started.
        if (!Configuration.getInstance().getBoolean("amp_metrics_enable", false)) {
            return;
        }

        try {
            JSONObject record = new JSONObject();

            record.put(KEY_EVENT_NAME, eventName);
            record.put(KEY_CLIENT_TIME_STAMP, getGmtDateTime());

            // Events tracked without details still get an additionalDetails object, because the
            // locale is always added.
            if( additionalDetails == null ) {
                    additionalDetails = new JSONObject();
            }
            // Adds the URL-encoded country code of the current locale to every event. This
            // modifies the caller's attributes object in place.
            additionalDetails.put(KEY_LOCALE, java.net.URLEncoder.encode(
                    AmazonApplication.getContext().getResources().getConfiguration().locale.getCountry()));
            record.put(KEY_ADDITIONAL_DETAILS, additionalDetails);
            enqueueProcessingEvent(record);
        } catch (JSONException e) {
            Log.warning(LOGTAG, "JSON exception: %s", e.getMessage());
            return;
        }
    }

    /**
     * Writes a record to external storage. If it can't write the record or it goes over
     * the max file size, it will be discarded (and logged). It will open and close the
     * file between each write.
     *
     * @param eventJSON
     *            JSON record to write.
     */
    private static void writeEventToFile(JSONObject eventJSON) {
        // Checked on every write, because storage can become unavailable after the path was
        // cached.
        if (!StorageInfo.getInstance().isExternalStorageAvailable())
            return;

        if (!filePathOkay()) {
            return;
        }

        // if the file is already over the max file size (meaning we didn't write to it because it
        // was too full, and we stopped trying), then don't try to wait for the lock
        FileChannel channel = null;
        FileOutputStream stream = null;
        try {
            // Opened in append mode and closed after each record, so nothing stays open between
            // events.
            stream = new FileOutputStream(sFilePath, true); // append mode
            channel = stream.getChannel();
            final long maxMetricsFileSize = Configuration.getInstance().getLong(
                    "amp_metrics_max_file_size_bytes",
                    DEFAULT_METRICS_FILE_MAX_SIZE_BYTES);

            // The size check runs before the lock and never truncates the file, so once it passes
            // the limit every later event is dropped. Because the test is "greater than", a file
            // just under the limit still accepts one more record and can end up over it by that
            // record and its separator.
            if (channel.size() > maxMetricsFileSize) {
                Log.debug(LOGTAG, "Metrics file is too large to write to - max size: %d",
                        maxMetricsFileSize);
                return;
            }

            // Blocks until this process holds an exclusive lock on the whole file. The lock is
            // released when the channel is closed in the finally block, so it lasts only for this
            // one append.
            channel.lock();

            // If we know there is already a record in the file, write the comma and a line feed
            // before the new record.
            if (channel.size() > 0) {
                stream.write(COMMA_AND_NEWLINE.getBytes());
            }
            String eventString = eventJSON.toString();
            stream.write(eventString.getBytes());
            Log.verbose(LOGTAG, "%s", eventString);
            return;
        } catch (IOException e) {
            Log.warning(LOGTAG, "IOException: %s", e.getMessage());
        } finally {
            FileUtil.close(channel);
            FileUtil.close(stream);
        }
    }

    /**
     * Stores the mapping of Downloader Provider types to string values
     */
    private static class DOWNLOAD_SOURCES {
        private static final String STORE = "Store";
        private static final String CLOUD = "Cloud";
   }

    /**
     * Use to ensure JSON does not have outer level construction exceptions in normal operations.
     * Log JSON issues as non-exception warnings.
     */
    private static class Attributes extends JSONObject {

        /**
         * Calls the default empty constructor of the super class
         */
        public Attributes() {
            super();
        }

        /**
         * Convenience constructor for an int put operation
         *
         * @param key the key
         * @param value the value
         */
        public Attributes(String key, int value) {
            super();
            put(key, value);
        }

        /**
         * Convenience constructor for long put operation
         *
         * @param key the key
         * @param value the value
         */
        public Attributes(String key, long value) {
            super();
            put(key, value);
        }

        /**
         * Convenience constructor for String put operation
         *
         * @param key the key
         * @param value the value
         */
        public Attributes(String key, String value) {
            super();
            put(key, value);
        }

        /**
         * Override of JSONObject put(key, int) which will log a warning if it encounters a problem
         *
         * @param key The name used in JSON output
         * @param value the value for this field
         * @return the JSONObject with the added pair
         */
        @Override
        public JSONObject put(String key, int value) {
            // Returns null instead of throwing when the put fails.
            JSONObject result = null;
            try {
                result = super.put(key, value);
            } catch (JSONException e) {
                Log.warning(LOGTAG, "JSON Exception: %s", e.getMessage());
            }
            return result;
        }

        /**
         * Override of JSONObject put(key, long) which will log a warning if it encounters a problem
         *
         * @param key The name used in JSON output
         * @param value the value for this field
         * @return the JSONObject with the added pair
         */
        @Override
        public JSONObject put(String key, long value) {
            JSONObject result = null;
            try {
                result = super.put(key, value);
            } catch (JSONException e) {
                Log.warning(LOGTAG, "JSON Exception: %s", e.getMessage());
            }
            return result;
        }

        /**
         * Override of JSONObject put(key, Object) which will not overwrite a null value for key,
         * and will log a warning if it encounters a problem
         *
         * @param key The name used in JSON output
         * @param value the value for this field
         * @return the JSONObject with the added pair
         */
        @Override
        public JSONObject put(String key, Object value) {
            JSONObject result = null;
            // Unlike the base JSONObject.put, a null key or value is ignored and leaves any
            // existing mapping unchanged. Callers can therefore pass possibly-null values such as
            // the carrier name.
            if (key == null || value == null) {
                result = this;
            } else {
                try {
                    result = super.put(key, value);
                } catch (JSONException e) {
                    Log.warning(LOGTAG, "JSON Exception: %s", e.getMessage());
                }
            }
            return result;
        }

        /**
         * Override of JSONObject putOpt(key, Object) which will log a warning if it encounters a
         * problem
         *
         * @param key The name used in JSON output
         * @param value the value for this field
         * @return the JSONObject with the added pair
         */
        @Override
        public JSONObject putOpt(String key, Object value) {
            // Wraps putOpt so JSON errors are logged as warnings instead of thrown. The result is
            // null when the put fails.
            JSONObject result = null;
            try {
                result = super.putOpt(key, value);
            } catch (JSONException e) {
                Log.warning(LOGTAG, "JSON Exception: %s", e.getMessage());
            }
            return result;
        }
    }

    /**
     * Handler that handles events related to app state and monitoring/tracking.
     */
    private static class LoggingHandler extends Handler {
        /**
         * @param looper
         *            handler looper
         */
        public LoggingHandler(Looper looper) {
            super(looper);
        }

        /**
         * Sends a delayed message to kill, initiating a timer for considering tracking stopped.
         */
        private void sendDelayedStopMessage() {
            Message msg = obtainMessage(MESSAGE_DELAYED_STOP_HANDLER_EVENT);
            sendMessageDelayed(msg, MetricsLogger.STOP_HANDLER_DELAY_MS);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every incoming message cancels the pending stop. Each processed event then schedules
            // a new one, so the thread stops only after STOP_HANDLER_DELAY_MS with no events.
            removeMessages(MESSAGE_DELAYED_STOP_HANDLER_EVENT);
            if (msg.what == MESSAGE_DELAYED_STOP_HANDLER_EVENT) {
                // Our timer expired, need to stop the whole MetricsLogger.
                close();
            } else if (msg.what == MESSAGE_PROCESS_EVENT) {
                // We must process the event and then reset our timer
                writeEventToFile((JSONObject) msg.obj);
                // If stopped, the next trackEvent starts a fresh thread through
                // checkHandlerThread.
                sendDelayedStopMessage();
            }
        }
    }

    /**
     * Stores the mapping of termination reason types to string values
     */
    public static class TERMINATION_REASONS {
        public static final String SONG_FINISHED = "trackFinished";
        public static final String USER_STOP = "userStop";
        public static final String USER_NEXT = "userNext";
        public static final String USER_PREV = "userPrev";
        public static final String SYSTEM_STOP = "systemStop";
        public static final String ERROR = "error";
   }
}
