package com.amazon.mp3.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Parcelable;

import com.amazon.mp3.activity.IntentProxyActivity;
import com.amazon.mp3.client.activity.LauncherActivity;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.config.Region;
import com.amazon.mp3.service.download.AutoDownloadPurchaseReceiver;
import com.amazon.mp3.service.download.DownloadService;
import com.amazon.mp3.store.receiver.FirstBootReceiver;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.MediaMountListener;
import com.amazon.mp3.util.StorageInfo;

/**
 * Service used to notify configuration events such as locale changes and
 * component initialization events.
 */
public class LocaleService extends Service {

    /** Action identifier which requests a check of the calling intent */
    public static final String ACTION_CHECK_LOCALE = "com.amazon.mp3.service.locale.ACTION_CHECK_LOCALE";

    /** Action identifier which tells the system locale has changed */
    public static final String ACTION_LOCALE_CHANGED = "android.intent.action.LOCALE_CHANGED";

    /** The extra intent provided in ACTION_CHECK_LOCALE **/
    public static final String EXTRA_CALLING_INTENT = "com.amazon.mp3.EXTRA_CALLING_INTENT";

    /** The region for the last or current locale */
    private Region mRegion;
    
    /**
     * Record the start id - when there is a new intent to handle, we need set
     * it as the local start id, which will be used in the worker thread
     */
    private int mStartId;
    
    /**
     * Worker thread class which is used to check what the calling intent is,
     * and call corresponding function to handle the request
     */
    private class Worker extends Thread {

        Intent mIntent;

        /** The start id of the request this worker handles */
        final int mWorkerStartId = mStartId;

        /**
         * Create the worker thread with incoming intent
         *
         * @param intent incoming calling intent
         */
        public Worker(Intent intent) {
            mIntent = intent;
        }

        /**
         * Override run function to handle incoming intent
         * Synchronized so that only one worker handles a request at a time.
         */
        public void run() {
            // Locking on the class object serializes workers across every service instance, so
            // component updates from two starts never interleave.
            synchronized (LocaleService.class) {
                String action = mIntent.getAction();
                try {
                    // Any configuration change, not only a locale change, takes the same exit
                    // path.
                    if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                        // onLocaleChanged ends the process with System.exit, so the finally block
                        // below does not run for these two actions.
                        onLocaleChanged();
                    } else if (ACTION_LOCALE_CHANGED.equals(action)) {
                        onLocaleChanged();
                    } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                        onBootCompleted(mIntent);
                    } else if ("com.amazon.mp3.ACTION_APPLICATION_STARTED".equals(action)) {
                        onApplicationStarted();
                    }
                } finally {
                    // stopSelf(int) stops the service only when the id is the newest start id, so
                    // a start that arrived in the meantime keeps it running.
                    stopSelf(mWorkerStartId);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Captured once per service instance; checkAndSetComponentEnabledStates asks this object
        // whether the detected locale is supported.
        mRegion = Configuration.getRegion();
    }
    
    @Override
    public void onStart(final Intent intent, final int startId) {
        super.onStart(intent, startId);
        
        // Runs on every start, including starts that are stopped straight away below.
        StorageInfo.showNotificationIfDiskFull(this);
        
        // Handle intent processing in a separate thread to avoid blocking main application
        mStartId = startId;
        // A null intent or any other action is not handled here, and that start is stopped at
        // once.
        if (intent != null && ACTION_CHECK_LOCALE.equals(intent.getAction())) {
            Log.debug("LocaleService", "incoming intent: " + intent.getAction());
            // The action to handle is the one carried in this extra, not the outer
            // ACTION_CHECK_LOCALE.
            Parcelable extra = intent.getParcelableExtra(EXTRA_CALLING_INTENT);
            if(null != extra && extra instanceof Intent) {
                // check the calling intent and spawn a new worker thread to handle
                new Worker((Intent)extra).start();
            }
        } else {
            stopSelf(startId);
        }
    }

    /**
     * Called when the locale has changed, in this case, we need ensure we have
     * the correct language-dependent components enabled/disabled and we will
     * exit so that a proper restart will occur performing all the regular
     * steps with the new locale
     */
    private void onLocaleChanged() {
        // The region is updated before the component states are recomputed. Exiting afterwards
        // makes the next launch run every regular step with the new locale.
        Configuration.getRegion().onConfigurationChanged();

        // Ensure the activity for the new locale is enabled/disabled properly
        checkAndSetComponentEnabledStates();
        
        // bye bye
        System.exit(0);
    }

    /**
     * Called when the device is first booted
     *
     * @param intent the boot completed intent
     */
    private void onBootCompleted(final Intent intent) {
        checkAndSetComponentEnabledStates(intent);
    }

    /**
     * Called when the application is started
     */
    private void onApplicationStarted() {
        checkAndSetComponentEnabledStates();
    }

    private void checkAndSetComponentEnabledStates() {
        checkAndSetComponentEnabledStates(null);
    }

    private void checkAndSetComponentEnabledStates(Intent intent) {
        boolean supported = mRegion.isDetectedLocaleSupported();
        // Only the boot path passes an intent. The other callers pass null, which counts as not
        // booting.
        boolean bootCompleted = (intent != null) && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
        
        // Handle IntentProxyActivity enabled state
        setComponentEnabled(IntentProxyActivity.class, supported);
        
        // Handle DownloadService enabled state
        if (!isComponentEnabled(DownloadService.class)) {
            // DownloadService is only ever enabled here, never disabled.
            setComponentEnabled(DownloadService.class, true);
        }

        // Handle LauncherActivity enabled state
    	if (bootCompleted) {
            // On boot the launcher simply follows locale support, and the first-boot receiver is
            // always switched off.
            setComponentEnabled(LauncherActivity.class, supported);
            setComponentEnabled(FirstBootReceiver.class, false);
    	} else if (supported) {
    	    // Outside boot, a supported locale always enables the launcher. The receiver is
    	    // written only if it is still enabled.
    	    setComponentEnabled(LauncherActivity.class, true);
            if (isComponentEnabled(FirstBootReceiver.class)) {
                setComponentEnabled(FirstBootReceiver.class, false);
            }
    	} else {
            // For an unsupported locale the launcher is disabled only while the first-boot
            // receiver is still enabled. Once that receiver is off, the launcher's state is left
            // as it is.
            if (isComponentEnabled(FirstBootReceiver.class)) {
                setComponentEnabled(LauncherActivity.class, false);
                setComponentEnabled(FirstBootReceiver.class, false);
            }
    	}

    	// Handle AutoDownloadPurchaseReceiver
    	setComponentEnabled(AutoDownloadPurchaseReceiver.class, SettingsUtility.getCirrusDownloadPreference(this));
    	
        // Handle MediaMountListener
    	setComponentEnabled(MediaMountListener.class, Log.getNonCriticalLoggingEnabled());
    }
    
    /**
     * Query to see if a component is currently enabled
     */
    private boolean isComponentEnabled(Class<?> clazz) {
        final int setting = getPackageManager().getComponentEnabledSetting(new ComponentName(this, clazz));
        // The manifest default counts as enabled.
        return ((setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) || (setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT));
    }

    /**
     * Sets the component to enabled or disabled
     */
    private void setComponentEnabled(Class<?> clazz, boolean enable) {
        setComponentState(clazz, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private void setComponentState(Class<?> clazz, int state) {
        // DONT_KILL_APP keeps the app process running while the state changes, and these calls run
        // inside that process.
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, clazz),
                state, PackageManager.DONT_KILL_APP);
    }
}
