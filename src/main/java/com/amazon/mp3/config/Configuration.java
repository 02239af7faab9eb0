/*
 * Holds a single process-wide set of string settings and serves typed lookups from whichever of
 * two sources is current: a local endpoint built from a bundled resource, or a remote endpoint.
 * initialize must run first. It creates the instance and starts a loader thread. That thread
 * installs a first endpoint, releases readers waiting on a latch, then tries the remote source and
 * switches to it if it loads. Readers block on that latch in getValue and may start a throttled
 * background reload when the remote source is missing or expired. getInstance compares the current
 * region with the last one seen; on a change it clears both sources and reloads before returning.
 */
package com.amazon.mp3.config;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.amazon.mp3.util.Log;

import java.util.concurrent.CountDownLatch;

public final class Configuration
{
    /**
     * Sent by setKeyValueMap when the current endpoint changes to local or to remote; setting the
     * same endpoint again sends nothing.
     */
    public static final String ACTION_LOCAL_CONFIG_LOADED  = "com.amazon.mp3.configuration.LOCAL_CONFIG_LOADED";
    public static final String ACTION_REMOTE_CONFIG_LOADED = "com.amazon.mp3.configuration.REMOTE_CONFIG_LOADED";

    /**
     * Keys looked up in the current endpoint through the typed getters; every value arrives as a
     * string and is parsed by whichever getter the caller uses.
     */
    public static final String KEY_ALLOW_SELF_SIGNED_CERTS = "allow_self_signed_certs";

    public static final String KEY_APP_REFERRAL_TIMEOUT_MS = "app_referral_timeout_ms";
    public static final String KEY_ASSOCIATE_TAG_OTA  = "associate_tag_ota";
    public static final String KEY_ASSOCIATE_TAG_WIFI  = "associate_tag_wifi";
    public static final String KEY_AUTH_SERVER_HOST = "auth_server_host";

    public static final String KEY_AUTH_SERVER_LINK_DEVICE_PATH = "auth_server_link_device_path";
    public static final String KEY_AUTH_SERVER_PORT = "auth_server_port";
    public static final String KEY_AUTH_SERVER_USE_HTTPS = "auth_server_use_https";
    public static final String KEY_BROWSE_BY_SUBGENRE = "browse_by_subgenre";
    public static final String KEY_CIRRUS_HOST = "cirrus_host";

    public static final String KEY_CIRRUS_PATH = "cirrus_path";
    public static final String KEY_CIRRUS_PORT = "cirrus_port";
    public static final String KEY_CIRRUS_SUPPORTED_LOCALES = "cirrus_supported_locales";

    public static final String KEY_CIRRUS_USE_HTTPS = "cirrus_use_https";
    public static final String KEY_CLAIM_CODE_SERVER_HOST = "claim_code_server_host";
    public static final String KEY_CLAIM_CODE_SERVER_PATH = "claim_code_server_path";

    public static final String KEY_CLAIM_CODE_SERVER_PORT = "claim_code_server_port";
    public static final String KEY_CLAIM_CODE_SERVER_USE_HTTPS = "claim_code_server_use_https";
    public static final String KEY_DEBUG_LOGGING_ENABLED = "debug_logging_enabled";
    public static final String KEY_AMP_DOWNSAMPLING_PREFERRED_FORMAT = "amp_downsampling_preferred_format";
    public static final String KEY_AMP_DOWNSAMPLING_PREFERRED_BITRATE_KBPS = "amp_downsampling_preferred_bitrate_kbps";
    public static final String KEY_AMP_DOWNSAMPLING_ENABLED = "amp_downsampling_enabled";
    public static final String KEY_METADATA_SYNC_CHUNK_SIZE = "metadata_sync_chunk_size";
    public static final String KEY_METADATA_SYNC_EXPIRY = "metadata_sync_expiry";
    public static final String KEY_AMP_NUMBER_OF_TRACKS_TO_PREFETCH = "amp_number_of_tracks_to_prefetch" ;
    public static final String KEY_AMP_SMART_PLAYLISTS_VERSION = "amp_smart_playlists_version" ;
    public static final String KEY_LIBRARY_DEFAULT_DISK = "library_local_default_disk";
    public static final String KEY_LIBRARY_LOCAL_ALBUM_ART_URI = "library_local_album_art_uri";

    public static final String KEY_HIGH_SPEED_DOWNLOAD_ONLY = "high_speed_download_only";
    public static final String KEY_HOME_MSHOP_MARKET_URI = "home_mshop_market_uri";
    public static final String KEY_HOME_MSHOP_PACKAGE = "home_mshop_package_name";
    public static final String KEY_HOME_MSHOP_SHOW_ADVERT = "home_mshop_show_advert";
    public static final String KEY_MARKETPLACE_ID = "marketplace_id";

    public static final String KEY_METRICS_ENABLE = "amp_metrics_enable";
    public static final String KEY_METRICS_SUBMISSION_INTERVAL_SEC = "amp_metrics_submission_interval_sec";
    public static final String KEY_METRICS_MAX_FILE_SIZE_BYTES = "amp_metrics_max_file_size_bytes";
    public static final String KEY_OTA_ENABLED              = "ota_enabled";
    public static final String KEY_PURCHASE_SERVER_DEVICE_TYPE_ID = "purchase_server_device_type_id";

    public static final String KEY_PURCHASE_SERVER_HOST = "purchase_server_host";
    public static final String KEY_PURCHASE_SERVER_LINK_DEVICE_PATH = "purchase_server_link_device_path";
    public static final String KEY_PURCHASE_SERVER_PURCHASE_PATH = "purchase_server_purchase_path";
    public static final String KEY_PURCHASE_SERVER_PORT = "purchase_server_port";
    public static final String KEY_PURCHSE_SERVER_USE_HTTPS = "purchase_server_use_https";
    public static final String KEY_SPLIT_BUY_BUTTON_PRICE = "split_buy_button_price";

    public static final String KEY_UPDATE_CHECK_CRITICAL_VERSION = "update_check_critical_version";
    public static final String KEY_UPDATE_CHECK_LATEST_VERSION   = "update_check_latest_version";
    public static final String KEY_UPDATE_CHECK_MARKET_URL       = "update_check_market_url";
    public static final String KEY_UPDATE_CHECK_WEBSITE_URL      = "update_check_website_url";
    public static final String KEY_TRANSPORT_RESET_HACK_ENABLED = "transport_reset_hack_enabled";
    public static final String KEY_REPURCHASE_RETRY_LIFETIME_SECONDS = "repurchase_retry_lifetime_seconds";
    public static final String KEY_REPURCHASE_RETRY_THROTTLE_SECONDS = "repurchase_retry_throttle_seconds";
    public static final String KEY_PURCHASE_SERVER_ALLOW_PARTNER_SVC = "purchase_server_allow_partner_svc";

    public static final String KEY_URL_ACCOUNT_SETUP = "url_account_setup";
    public static final String KEY_URL_ALBUM_DETAIL  = "url_album_detail";
    public static final String KEY_URL_ARTIST_ALBUMS = "url_artist_albums";
    public static final String KEY_URL_ARTIST_TRACKS = "url_artist_tracks";
    public static final String KEY_URL_BASE          = "url_base";
    public static final String KEY_URL_CIRRUS_LEARN_MORE = "url_cirrus_learn_more";
    public static final String KEY_URL_CLAIM_CODE_TERMS  = "url_claim_code_terms";
    public static final String KEY_URL_CONTACT_US    = "url_contact_us";
    public static final String KEY_URL_FORGOT_PASSWORD = "url_forgot_password";

    public static final String KEY_URL_GENRE_HIERARCHY = "url_genre_hierarchy";
    public static final String KEY_URL_HELP_GENERIC  = "url_help_generic";
    public static final String KEY_URL_HELP_LIBRARY  = "url_help_library";
    public static final String KEY_URL_HELP_STORE    = "url_help_store";
    public static final String KEY_URL_LOOKUP        = "url_lookup";
    public static final String KEY_URL_MERCHANDISING = "url_merchandising";
    public static final String KEY_URL_NEW_CUSTOMER  = "url_new_customer";
    public static final String KEY_URL_TOS           = "url_tos";
    public static final String KEY_URL_UPSELL        = "url_upsell";
    public static final String KEY_URL_SEARCH        = "url_search";
    public static final String KEY_URL_SAMPLE_TRACK  = "url_sample_track";
    public static final String KEY_URL_TOP_ALBUMS    = "url_top_albums";
    public static final String KEY_URL_TOP_TRACKS    = "url_top_tracks";

    /**
     * Bit flags for reload, combined with |. For example, 1 | 2 = 3 clears both endpoints before
     * the loader restarts, and 4 skips the wait so that a run already in progress is left alone.
     */
    private static final int RELOAD_FLAG_DEFAULT                    = 0;
    private static final int RELOAD_FLAG_CLEAR_LOCAL                = 1;
    private static final int RELOAD_FLAG_CLEAR_REMOTE               = 2;
    private static final int RELOAD_FLAG_RETURN_IF_ALREADY_RUNNING  = 4;

    /**
     * Minimum gap in milliseconds between the end of a loader run and a background remote refresh
     * started from getValue.
     */
    private static final int REMOTE_RELOAD_THROTTLE = 5000;
    private static final String TAG = "Configuration";

    public static final String CLIENT_ID = "android";

    /**
     * Singleton created by initialize; sRegion is assigned only through setRegion, which only the
     * constructor calls.
     */
    private static Configuration sInstance;
    private static Region sRegion;

    /**
     * Non-null while a loader run is active; set in reload and cleared by the loader itself under
     * mLoaderThreadStateLock. The second field is set in refreshRemoteEndpointIfStale and cleared
     * by its thread after the reload call returns.
     */
    private Thread mLoaderThread = null;
    private Thread mRemoteEndpointThread = null;

    private Application mApplication;
    /**
     * Endpoint that getValue reads; null until the first loader run installs one, and changed only
     * by setKeyValueMap.
     */
    private Endpoint mCurrentEndpoint;

    private LocalEndpoint mLocalEndpoint = null;
    /**
     * Region string last seen by getInstance, used to detect a region change between calls.
     */
    private String mLastRegion;

    /**
     * Epoch milliseconds at which the last loader run ended; 0 means no run has ended yet, so the
     * throttle check passes on the first stale read.
     */
    private long mLastRemoteLoadAttempt = 0;

    private RemoteEndpoint mRemoteEndpoint = null;

    /**
     * Both latches start at count zero so waits return at once before any reload; reload replaces
     * each with a fresh count-one latch per run. The first is released once an endpoint is
     * installed, the second when the run ends.
     */
    private CountDownLatch mInitialEndpointLoadedLatch = new CountDownLatch(0);
    private CountDownLatch mLoaderThreadFinishedLatch = new CountDownLatch(0);
    /**
     * Guards mLoaderThread and the swapping of both latches; the loader calls notifyAll on it when
     * it finishes.
     */
    private Object mLoaderThreadStateLock = new Object();

    /**
     * The getters treat a null value as absent and return the caller's default instead.
     */
    public interface Endpoint {
        String getValue(String key);
    }

    /**
     * Only forwards the application to the package Region constructor; sRegion has this type.
     */
    private static class Region extends com.amazon.mp3.config.Region {
        public Region(Application app) {
            super(app);
        }
    }

    /**
     * Runs one load cycle; only reload creates and starts it, while holding
     * mLoaderThreadStateLock.
     */
    private class LoaderThread extends Thread {
        public LoaderThread() {
            setName("Configuration.LoaderThread");
        }

        public void run() {

            // Prefer a remote endpoint that is already loaded; otherwise fill the local one from
            // the resource if it is empty and make it current, so readers have an endpoint before
            // the slower remote attempt.
            if (mRemoteEndpoint.loaded()) {
                setKeyValueMap(mRemoteEndpoint);
            } else {
                if (!mLocalEndpoint.loaded()) {
                    mLocalEndpoint.load();
                }
                setKeyValueMap(mLocalEndpoint);
            }

            // Releases getValue callers blocked in waitForInitialEndpoint; reads can proceed from
            // here while the remote load below runs.
            mInitialEndpointLoadedLatch.countDown();

            // When remote is missing or expired, fall back to local while it reloads, then switch
            // to remote only if the load succeeded; a failed load leaves local current.
            if (!mRemoteEndpoint.loaded() || mRemoteEndpoint.expired()) {
                setKeyValueMap(mLocalEndpoint);
                mRemoteEndpoint.load();

                if (mRemoteEndpoint.loaded()) {
                    setKeyValueMap(mRemoteEndpoint);
                }
            }

            // Recorded after every run, whether or not a remote load was tried or succeeded, and
            // read by the throttle in refreshRemoteEndpointIfStale.
            mLastRemoteLoadAttempt = System.currentTimeMillis();

            // Ends the run: releases waitForLoaderThread callers, clears mLoaderThread so a new
            // run may start, and wakes reload calls waiting in their loop on this lock.
            synchronized (mLoaderThreadStateLock) {
                mLoaderThreadFinishedLatch.countDown();
                mLoaderThread = null;
                mLoaderThreadStateLock.notifyAll();
            }
        }
    }

    /**
     * Records only the application and region; the endpoints are attached and loading begins in
     * initialize.
     */
    private Configuration(Application application) {
        mApplication = application;

        setRegion(application);
        mLastRegion = sRegion.get();
    }

    /**
     * Throws until initialize has run. Because the region is checked on every call, a region
     * change is applied by the first caller that notices it, and that caller blocks in
     * onLocaleChanged until the new initial endpoint is ready.
     */
    public static Configuration getInstance() {
        synchronized (Configuration.class) {
            if (sInstance == null) {
                throw new RuntimeException("Configuration.getInstance: not initialized!");
            }

            String region = sRegion.get();
            if (!sInstance.mLastRegion.equals(region)) {
                sInstance.mLastRegion = region;
                sInstance.onLocaleChanged();
            }

            return sInstance;
        }
    }

    /**
     * LocalEndpoint calls this from its constructor, which succeeds because initialize assigns
     * sInstance before creating the endpoints.
     */
    public static com.amazon.mp3.config.Region getRegion() {
        if (sInstance == null) {
            throw new RuntimeException("Configuration.getRegion: not initialized!");
        }

        return sRegion;
    }

    /**
     * Blocks until the latest run has installed an endpoint, may start a background remote
     * refresh, then reads from whichever endpoint is current at that moment.
     */
    private String getValue(String key) throws InterruptedException {
        waitForInitialEndpoint();
        refreshRemoteEndpointIfStale();
        return mCurrentEndpoint.getValue(key);
    }

    /**
     * A repeat call keeps the existing instance but replaces both endpoints with new ones and
     * waits for any running load before starting another.
     */
    public static void initialize(Application application) {
        synchronized (Configuration.class) {
            if (sInstance == null) {
                sInstance = new Configuration(application);
            }

            // The endpoints must exist before reload, since the loader thread dereferences both;
            // LocalEndpoint's constructor also needs sInstance set so that getRegion does not
            // throw.
            sInstance.mLocalEndpoint  = new LocalEndpoint(application);
            sInstance.mRemoteEndpoint = new RemoteEndpoint(application);

            sInstance.reload(RELOAD_FLAG_DEFAULT);
        }
    }

    /**
     * Clearing both endpoints makes the new run load fresh values for the new region; an interrupt
     * during the wait is logged and the call returns early.
     */
    private void onLocaleChanged() {
        reload(RELOAD_FLAG_CLEAR_LOCAL | RELOAD_FLAG_CLEAR_REMOTE);

        // wait until the reloaded initial endpoint is available
        try {
            waitForInitialEndpoint();
        } catch (InterruptedException e) {
            Log.verbose(TAG, "waitForLocalEndpoint() latch await interrupted during a locale change");
        }
    }

    /**
     * Starts at most one background thread, which reruns the loader when remote is missing or
     * expired and more than REMOTE_RELOAD_THROTTLE ms have passed since the last run. For example,
     * with the last run at t=10000, a call at t=15000 does nothing (5000 <= 5000) and one at
     * t=15001 starts the thread. Returns false on every path.
     */
    private boolean refreshRemoteEndpointIfStale() {
        synchronized (this) {

            final Runnable reloadTask = new Runnable() {
                @Override
                public void run() {
                    // Flag 4 makes reload start nothing if a loader run is still active.
                    reload(RELOAD_FLAG_RETURN_IF_ALREADY_RUNNING);
                    mRemoteEndpointThread = null;
                }
            };

            // Checked under the instance lock, so concurrent readers cannot start two refresh
            // threads.
            if (mRemoteEndpointThread != null) {
                // remote endpoint thread is already refreshing
                return false;
            }

            boolean shouldBeReloaded = !mRemoteEndpoint.loaded() || mRemoteEndpoint.expired();
            if (!shouldBeReloaded) {
                return false;
            }

            long timeSinceLastReload = System.currentTimeMillis() - mLastRemoteLoadAttempt;
            if (timeSinceLastReload <= REMOTE_RELOAD_THROTTLE) {
                return false;
            }

            mRemoteEndpointThread = new Thread(reloadTask);
            mRemoteEndpointThread.setName("Configuration.RemoteEndpointThread");
            mRemoteEndpointThread.start();

            return false;
        }
    }

    /**
     * Unless flag 4 is set, waits for the latest run to finish, then waits under the lock until
     * mLoaderThread is null, and starts a new run with fresh latches and any requested clears.
     * With flag 4, a run starts only when none is active; otherwise the call does nothing.
     */
    private void reload(int flags) {
        boolean returnIfAlreadyRunning = (flags & RELOAD_FLAG_RETURN_IF_ALREADY_RUNNING) != 0 ? true : false;

        if (!returnIfAlreadyRunning) {
            try {
                // The latch captured here may belong to a run that another caller replaces before
                // the lock is taken, so the loop below rechecks mLoaderThread.
                waitForLoaderThread();
            } catch (InterruptedException e) {
                Log.verbose(TAG, "Remote endpoint wait interrupted, reload will not proceed");
                return;
            }
        }

        synchronized (mLoaderThreadStateLock) {
            while (!returnIfAlreadyRunning && mLoaderThread != null) {
                try {
                    mLoaderThreadStateLock.wait();
                } catch (InterruptedException e) {
                    Log.verbose(TAG, "Remote endpoint wait interrupted, reload will not proceed");
                    return;
                }
            }
            if (!returnIfAlreadyRunning || mLoaderThread == null) {
                // Creating new latches before the thread starts makes readers that arrive after
                // this point wait for the new run to install an endpoint.
                mInitialEndpointLoadedLatch = new CountDownLatch(1);
                mLoaderThreadFinishedLatch = new CountDownLatch(1);

                // Clearing before the run starts makes loaded() report false, so the run loads
                // that endpoint again from scratch.
                if ((flags & RELOAD_FLAG_CLEAR_LOCAL) != 0) {
                    mLocalEndpoint.clear();
                }

                if ((flags & RELOAD_FLAG_CLEAR_REMOTE) != 0) {
                    mRemoteEndpoint.clear();
                }

                mLoaderThread = new LoaderThread();
                mLoaderThread.start();
            }
        }
    }

    /**
     * Makes the given endpoint current and broadcasts the matching action; passing the current
     * endpoint again returns without a broadcast, and any other endpoint, including null, throws.
     */
    private void setKeyValueMap(Endpoint endpoint) {
        if (endpoint == mCurrentEndpoint) {
            return;
        }

        mCurrentEndpoint = endpoint;
        if (endpoint == mRemoteEndpoint) {
            mApplication.sendBroadcast(new Intent(Configuration.ACTION_REMOTE_CONFIG_LOADED));
            Log.info(TAG, "active endpoint = remote");
        } else if (endpoint == mLocalEndpoint) {
            mApplication.sendBroadcast(new Intent(Configuration.ACTION_LOCAL_CONFIG_LOADED));
            Log.info(TAG, "active endpoint = local");
        } else {
            throw new RuntimeException("Configuration.setActiveEndpoint(endpoint): endpoint == null!");
        }
    }

    private static void setRegion(Application application) {
        synchronized (Configuration.class) {
            sRegion = new Region(application);
        }
    }

    /**
     * Awaits the latch of the most recent reload, read through sInstance, while holding
     * mLoaderThreadStateLock.
     */
    private void waitForInitialEndpoint() throws InterruptedException {
        synchronized (mLoaderThreadStateLock) {
            sInstance.mInitialEndpointLoadedLatch.await();
        }
    }

    /**
     * Copies the current latch under the lock and awaits it outside the lock, so the loader can
     * still take the lock to finish. An interrupt is rethrown wrapped in RuntimeException, not as
     * InterruptedException.
     */
    private void waitForLoaderThread() throws InterruptedException {
        CountDownLatch latch;
        synchronized(mLoaderThreadStateLock) {
            latch = mLoaderThreadFinishedLatch;
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            Log.verbose(TAG, "waitForRemoteEndpoint() latch await interrupted!");
            throw new RuntimeException(e);
        }
    }

    /**
     * Any non-null value other than "true" (in any letter case) parses as false; a null value or
     * an interrupt yields the default.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            String value = getValue(key);

            if (value != null) {
                return Boolean.parseBoolean(value);
            }
        } catch (InterruptedException e) {
            Log.verbose(TAG, "InterruptedException waiting for endpoint to load, returning default value");
        }

        return defaultValue;
    }

    /**
     * Reports "local" whenever remote is not current, including before any endpoint is installed.
     */
    public String getEndpoint() {
        return (isRemoteEndpointLoaded()) ? "remote" : "local";
    }

    /**
     * A missing key (parseInt(null)) or a non-numeric value throws NumberFormatException, which
     * the outer try catches to return the default; for example, "42" gives 42 and "4.2" gives the
     * default.
     */
    public int getInteger(String key, int defaultValue) {
        try {
            int value = defaultValue;

            try {
                value = Integer.parseInt(getValue(key));
            } catch (InterruptedException e) {
                Log.verbose(TAG, "InterruptedException waiting for endpoint to load, returning default value");
            }

            return value;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Same fallback rules as getInteger, using Long.parseLong.
     */
    public long getLong(String key, long defaultValue) {
        try {
            long value = defaultValue;

            try {
                value = Long.parseLong(getValue(key));
            } catch (InterruptedException e) {
                Log.verbose(TAG, "InterruptedException waiting for endpoint to load, returning default value");
            }

            return value;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Takes the stage from the class of the current endpoint; the local stage is the fixed
     * constant in LocalEndpoint.
     */
    public String getStage() {
        return (isRemoteEndpointLoaded()) ? RemoteEndpoint.getStage() : LocalEndpoint.getStage();
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        try {
            String value = getValue(key);
            return (value != null) ? value : defaultValue;
        } catch (InterruptedException e) {
            Log.verbose(TAG, "InterruptedException waiting for endpoint to load, returning default value");
        }

        return defaultValue;
    }

    /**
     * Returns an empty string if the package lookup fails.
     */
    public String getVersion() {
        PackageManager manager = mApplication.getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(mApplication.getPackageName(), 0);
            return info.versionName;
        } catch (NameNotFoundException e) {
            return "";
        }
    }

    public int getVersionCode() {
        PackageManager manager = mApplication.getPackageManager();

        try {
            PackageInfo info = manager.getPackageInfo(mApplication.getPackageName(), 0);
            return info.versionCode;
        } catch (NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Keeps the first two dot-separated parts of the version name; for example, "3.1.4" gives
     * "3.1". A name with no dot, or a failed lookup, leaves "unknown".
     */
    public String getVersionShort() {
        PackageManager manager = mApplication.getPackageManager();

        String version = "unknown";

        try {
            PackageInfo info = manager.getPackageInfo(mApplication.getPackageName(), 0);

            String[] versionBits = info.versionName.split("\\.");
            if (versionBits != null && versionBits.length >= 2) {
                version = String.format("%s.%s", versionBits[0], versionBits[1]);
            }
        } catch (NameNotFoundException e) {
        }

        return version;
    }

    /**
     * True once any endpoint has been installed, and it stays true after clears, since
     * mCurrentEndpoint is never reset to null.
     */
    public boolean isCurrentEndpointLoaded() {
        return mCurrentEndpoint != null;
    }

    public boolean isRemoteEndpointLoaded() {
        return (mCurrentEndpoint == mRemoteEndpoint);
    }

    /**
     * With remote cleared, the new run installs local first, loading it if it is empty, and then
     * fetches remote again.
     */
    public void reloadRemoteEndpoint() {
        try {
            waitForLoaderThread();
            reload(RELOAD_FLAG_DEFAULT | RELOAD_FLAG_CLEAR_REMOTE);
        } catch (InterruptedException e) {
            Log.verbose(TAG, "Remote endpoint wait interrupted, reload will not proceed");
        }
    }
}
