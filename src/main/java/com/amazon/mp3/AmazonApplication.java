package com.amazon.mp3;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.activity.UpdateCheckActivity;
import com.amazon.mp3.amp.cache.albumart.SingleSourceAlbumArtCache;
import com.amazon.mp3.amp.service.player.EvoProxyCheckService;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.config.UpdateCheck;
import com.amazon.mp3.library.download.DownloadLibrary;
import com.amazon.mp3.library.download.cirrus.CirrusUriDatabaseResolver;
import com.amazon.mp3.service.download.DownloadServiceIntentTypes;
import com.amazon.mp3.service.metrics.MetricsLogger;
import com.amazon.mp3.service.metrics.MetricsUploadService;
import com.amazon.mp3.store.metadata.GenreHierarchy;
import com.amazon.mp3.store.receiver.CheckLocaleReceiver;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.ConnectivityUtil;

/**
 * <p>
 * Application entry point to the Amazon MP3 client
 * </p>
 */
public class AmazonApplication extends Application {

    /**
     * Intent action passed straight to the locale receiver from onApplicationStarted, without
     * going through a system broadcast.
     */
    public static final String ACTION_APPLICATION_STARTED = "com.amazon.mp3.ACTION_APPLICATION_STARTED";

    /**
     * Delay before the client-info metrics event is logged: 50000 ms is 50 seconds after onCreate.
     */
    private static final long CLIENT_INFO_EVENT_DELAY_MS = 50000;

    /**
     * Set once by createHandler and null until onCreate runs, so static callers must not use it
     * earlier.
     */
    private static Handler sDefaultHandler = null;
    private static Context sContext;

    /**
     * Last locale seen, in Locale.toString() form (for example "en_US"). It is set at startup and
     * replaced on every localeHasChanged call.
     */
    private static String sLocale;

    private CheckLocaleReceiver mCheckLocaleReceiver = new CheckLocaleReceiver();
    private BroadcastReceiver mConnectivityChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only connectivity changes trigger the proxy check; any other action is ignored.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                EvoProxyCheckService.startIfCheckRequired(context);
            }
        }
    };

    public static boolean DEBUG = false;

    /**
     * Cache the locale at startup to compare it later to various locale change events
     */
    private void cacheInitialLocaleInformation() {
        // Only the first call sets the value. After that, localeHasChanged alone replaces it.
        synchronized (AmazonApplication.class) {
            if (sLocale == null) {
                android.content.res.Configuration configuration = getResources().getConfiguration();
                sLocale = configuration.locale.toString();
            }
        }
    }

    /**
     * Validate that the application has the correct credentials and if not
     * force a signout so that the user can log in again
     */
    private void checkAndValidateSignInStatus() {
        SettingsUtility.signOutIfCredentialsIncomplete(this);
        
        // if we don't have explicit user credentials or the user has not opted in to cirrus player or
        // the store does not support cirrus player, we want to reset to local source on startup
        AccountCredentials credentials = new AccountCredentials(this);
        // Any one of these conditions is enough to reset the saved library source to "local".
        if (credentials.libraryAuthenticationRequired() || 
                !SettingsUtility.isUserOptedInToCirrusPlayer(this) ||
                !Configuration.getRegion().isCirrusSupportedLocaleDetected()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Editor editor = prefs.edit();
            editor.putString(getString(R.string.setting_key_last_library_source), "local");
            // commit() writes synchronously, so the reset is stored before the rest of onCreate
            // runs.
            editor.commit();
        }
    }

    /**
     * Register a Broadcast Receiver to handle system receiver calls to change
     * Locale if the Platform does not support it
     */
    private void checkRegisterConfigurationChangedForLocale() {
        // On ECLAIR or newer no receiver is registered. The unregister check must stay identical
        // so unregisterReceiver is only called for a registered receiver.
        if (!platformSupportsLocaleChanged()) {
            registerReceiver(mCheckLocaleReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        }
    }

    /**
     * Unregister the platform Locale checking if the system has changed
     */
    private void checkUnregisterConfigurationChangedForLocale() {
        if (!platformSupportsLocaleChanged()) {
            unregisterReceiver(mCheckLocaleReceiver);
        }
    }

    /**
     * Check whether the app has been updated and runs any migration code if necessary
     */
    private void checkVersion() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String versionSettingKey = getString(R.string.setting_key_last_started_version);
        String lastStartedVersionString = prefs.getString(versionSettingKey, null);
        String currentVersionString = Configuration.getInstance().getVersion();

        // A first run has no stored version, so it always counts as a change.
        if (!currentVersionString.equals(lastStartedVersionString)) {
            onVersionChanged(UpdateCheck.Version.parse(lastStartedVersionString), UpdateCheck.Version.parse(currentVersionString));
            // The new version is stored only after onVersionChanged returns. If the migration
            // throws, it runs again on the next start.
            prefs.edit().putString(versionSettingKey, currentVersionString).commit();
        }
    }

    /**
     * Create the context and default Handler used for most operations in the application
     */
    private static void createHandler(Application app) {
        // Only the first call creates the Handler. A Handler binds to the Looper of the thread
        // that creates it, here the thread running onCreate.
        synchronized (AmazonApplication.class) {
            if (sDefaultHandler == null) {
                sDefaultHandler = new Handler();
                sContext = app.getApplicationContext();
            }
        }
    }

    /**
     * @return
     * Application Context
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * @return
     * Application default Handler
     */
    public static Handler getDefaultHandler() {
        return sDefaultHandler;
    }

    /**
     * @return true if the Locale has changed since last calling this method or when
     * the Application started if it is the first call
     */
    public static boolean localeHasChanged(Context ctxt) {
        // Reading and replacing sLocale makes each change report true once. A second call with the
        // same locale returns false.
        String locale = sLocale;
        sLocale = ctxt.getApplicationContext().getResources().getConfiguration().locale.toString();
        if (!sLocale.equals(locale)) {
            return true;
        }
        return false;
    }

    /**
     * Notify the BroadcastReceivers when the Application has started so that the receivers
     * do not need to do additional work on the Application onCreate() when they are properly
     * registered in onResume
     */
    private void onApplicationStarted() {
        // A direct call, so the receiver handles the start on this thread with no broadcast round
        // trip.
        mCheckLocaleReceiver.onReceive(this, new Intent(ACTION_APPLICATION_STARTED));
    }

    /**
     * Called whenever it is determined that the app version has changed.  Attempts to handle
     * checking version compatibility and if necessary triggers data migration operations
     *
     * @param oldVersion The previous version of the app, or null if this is first time running.
     * @param newVersion The new version of the app
     */
    private void onVersionChanged(UpdateCheck.Version oldVersion, UpdateCheck.Version newVersion) {
        // On a first start at version 2.0.10, existing Cirrus track downloads are wiped out
        // so that they get downloaded again.
        UpdateCheck.Version mirrorVersion = new UpdateCheck.Version(2, 0, 10);

        // Applies only when there is no stored previous version and the new version is exactly
        // 2.0.10. Upgrades from an earlier version keep their downloads.
        if (oldVersion == null && newVersion.equalTo(mirrorVersion)) {
            DownloadLibrary library = DownloadLibrary.getInstance(this);

            // only remove the downloads when there are any
            if (library.getCirrusTrackDownloadCount() > 0) {
                library.removeAllCirrusTrackDownloads();
            }
        }
    }

    /**
     * @return true if the Locale changed event receiver is supported otherwise
     * it needs to be manually handled
     */
    private boolean platformSupportsLocaleChanged() {
        // Build.VERSION.SDK is the API level as a string; parseInt throws NumberFormatException on
        // a non-numeric value.
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
            return true;
        }
        return false;
    }

    /**
     * Checks if there are downloads in the database being queued that
     * were interrupted in some way previously and re-queues them for download
     * again
     */
    private void queuePendingDownloads() {
        startService(DownloadServiceIntentTypes.createNewIntent(DownloadServiceIntentTypes.ACTION_RESET_ALL_AND_QUEUE_PENDING_DOWNLOADS));
    }

    /**
     * Register the Broadcast Receiver to handle Evo connectivity changes
     */
    private void registerEvoConnectivityReceiver() {
        // Registered only on Evo devices. unregisterEvoConnectivityReceiver uses the same test, so
        // registration and unregistration stay paired.
        if (EvoProxyCheckService.isEvo()) {
            registerReceiver(mConnectivityChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Registers Broadcast Receiver for handling remote and local configuration
     * load events
     */
    private void registerRemoteConfigurationLoaded() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.amazon.mp3.configuration.REMOTE_CONFIG_LOADED");
        filter.addAction("com.amazon.mp3.configuration.LOCAL_CONFIG_LOADED");
        registerReceiver(mRemoteConfigLoadedReceiver, filter);
    }

    /**
     * A field initializer, so the receiver exists before onCreate registers it.
     */
    private final BroadcastReceiver mRemoteConfigLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UpdateCheckActivity.refreshUpdateInformation();
        }
    };

    /**
     * Unregister the connectivity receiver for Evo devices
     */
    private void unregisterEvoConnectivityReceiver() {
        if (EvoProxyCheckService.isEvo()) {
            unregisterReceiver(mConnectivityChangedReceiver);
        }
    }

    /**
     * Order matters. The handler comes first because the delayed metrics post uses it.
     * Configuration is initialized before checkVersion and checkAndValidateSignInStatus, which
     * both read it.
     */
    @Override
    public void onCreate() {

        // Create the global default Handler for the application
        createHandler(AmazonApplication.this);

        // Start up the Evo Proxy if it is required
        EvoProxyCheckService.startIfCheckRequired(this);

        // Initialize the ConnectivityUtil for Ota and Wi-Fi updates
        ConnectivityUtil.initialize(this);

        // Register the connectivity change receiver
        registerEvoConnectivityReceiver();
        // Registered before Configuration.initialize, so load broadcasts sent from that point on
        // reach the receiver.
        registerRemoteConfigurationLoaded();

        // Initialize the configuration of the app
        Configuration.initialize(AmazonApplication.this);

        // check if version changed and handle upgrade logic
        checkVersion();

        // Init the Cirrus URI database we use to resolve Cirrus-based files names to downloaded
        // temp files, etc.
        CirrusUriDatabaseResolver.initialize(this);

        // Re-queue interrupted downloads
        queuePendingDownloads();

        // Runs before onApplicationStarted, so the startup locale is cached before the locale
        // receiver is first notified.
        cacheInitialLocaleInformation();
        checkAndValidateSignInStatus();

        checkRegisterConfigurationChangedForLocale();
        onApplicationStarted();

        // Posted on the default handler and runs 50 seconds later, only while the process is still
        // alive.
        sDefaultHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MetricsLogger.clientInfo();
            }
        }, CLIENT_INFO_EVENT_DELAY_MS);

        // Upload the metrics at a delay
        MetricsUploadService.startDelayedMetricsUpload();
    }

    @Override
    public void onLowMemory() {
        // Only the album art caches are released on low memory.
        SingleSourceAlbumArtCache.clearAllCaches();
    }

    /**
     * Android calls onTerminate only in emulated processes. On devices the process is killed
     * without it.
     */
    @Override
    public void onTerminate() {
        // clean up the LocaleFlag
        checkUnregisterConfigurationChangedForLocale();

        // unregister the evo connectivity receiver
        unregisterEvoConnectivityReceiver();

        // close the GenreHierarchy database
        GenreHierarchy.close();

        CirrusUriDatabaseResolver.dispose();

        // This receiver is always registered in onCreate, so it is unregistered without a check.
        unregisterReceiver(mRemoteConfigLoadedReceiver);

        super.onTerminate();
    }

}
