package com.amazon.mp3.activity.download;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.mp3.service.download.DownloadServiceIntentTypes;
import com.amazon.mp3.service.download.DownloadService;
import com.amazon.mp3.service.download.IDownloadService;
import com.amazon.mp3.util.Log;

/**
 * Manages binding and interaction with the download service.
 */
class DownloadServiceControl {

    /**
     * The listener for DownloadService messages.
     */
    private final class DownloadServiceBroadcastReceiver extends BroadcastReceiver {

        /**
         * Centralizes method for handling what happens when a RefreshExpired Action finishes.
         */
        public void handleRefreshExpiredFinished() {
            // mDialogs is null once dispose has run.
            if (mDialogs != null) {
                mDialogs.dismissRefreshExpiredDialog();
            }
        }

        /**
         * Centralizes method for handling what happens when a RefreshExpired Action starts.
         */
        public void handleRefreshExpiredStarted() {
            if (mDialogs != null) {
                mDialogs.showRefreshExpiredDialog();
            }
        }

        /** {@inheritDoc} **/
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            // Read before validation only so that an invalid action can be logged with its value.
            int actionType = intent.getIntExtra("DOWNLOADSERVICE_ACTION", Integer.MIN_VALUE);
            if (!DownloadServiceIntentTypes.validateIntentAction(intent)) {
                Log.error(TAG, "DownloadServiceBroadcastReceiver - onReceive, invalid action type: " + actionType);
                return;
            }

            switch (actionType) {
            case DownloadServiceIntentTypes.ACTION_REFRESHEXPIRED_FINISHED:
                handleRefreshExpiredFinished();
                break;
            case DownloadServiceIntentTypes.ACTION_REFRESHEXPIRED_STARTED:
                handleRefreshExpiredStarted();
                break;
            }
        }
    }

    private static final String TAG = "DownloadServiceControl";
    private DownloadActivity mActivity;
    private DownloadActivityControl mActivityControl;
    private Dialogs mDialogs;
    private DownloadServiceBroadcastReceiver mDownloadServiceReceiver;
    private DownloadActivityModel mModel;
    private ServiceConnection mServiceConnection;

    /**
     * Instantiates a new DownloadServiceControl.
     *
     * @param activity the DownloadActivity that will be managed by this control
     */
    DownloadServiceControl(DownloadActivity activity) {
        mActivity = activity;
        // Read only once here, so the activity must create its control and dialogs before this
        // object.
        mActivityControl = mActivity.getActivityControl(); // DownloadActivityControl is maintained at the DownloadActivity level
        mModel = mActivity.getModel(); // DownloadActivityModel is maintained at the DownloadActivity level
        mDialogs = mActivity.getDialogs();

        initialize();
    }

    /**
     * Initializes what is needed to interact with the DownloadService.
     */
    private void initialize() {
        // Register the DownloadServiceReceiver to receive refresh-expired actions from the DownloadService.
        mDownloadServiceReceiver = new DownloadServiceBroadcastReceiver();
        // Registered here and unregistered only in dispose.
        mActivity.registerReceiver(mDownloadServiceReceiver, 
            new IntentFilter("com.amazon.mp3.service.download.DOWNLOADSERVICE"));

        // This code creates the listener for Service callbacks
        mServiceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (mModel != null) {
                    // Hand the service interface to the model so the Activity can query the service.
                    IDownloadService downloadService = IDownloadService.Stub.asInterface(service);
                    mModel.setDownloadService(downloadService);

                    try {
                        // Set the active download (if it exists) and update the first item in the list view
                        long activeDownloadId = downloadService.getActiveDownloadId();
                        // -1 means the service has no active download.
                        if (activeDownloadId != -1L) {
                            mActivityControl.updateActiveDownload(activeDownloadId);
                        }
                        else {
                            mActivityControl.resetActiveDownload();
                        }
                        // The progress is taken from the service right away, so the status view is
                        // correct as soon as binding completes.
                        mActivity.getViews().getDownloadStatusView().updateProgress(downloadService.getActivePercentComplete());
                        mActivityControl.updateAllElements();
                    } catch (RemoteException error){
                        Log.error(TAG, "failed to register callback or queue pending downloads");
                    }
                }
            }

            public void onServiceDisconnected(ComponentName name) {}
        };
    }

    /**
     * Connects to the DownloadService so the Activity can interact with a remote process.
     */
    void bindDownloadService() {
        if (mActivity != null) {
            Intent intent = new Intent(IDownloadService.class.getCanonicalName());
            intent.setClass(mActivity, DownloadService.class);
            // BIND_AUTO_CREATE starts the service if it is not already running.
            mActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Clears the existing data and disposes of model pointers.  This should be called just before the
     * Activity is discarded.
     *
     * @return always true
     */
    boolean dispose() {
        try {
            if ((mActivity != null) && (mDownloadServiceReceiver != null)) {
                // unregisterReceiver throws if the receiver is no longer registered, which is why
                // the call is wrapped.
                mActivity.unregisterReceiver(mDownloadServiceReceiver);
            }
        } catch (Exception exception) {
            Log.error(TAG, "dispose error: exception while unregistering Intent receiver.");
        }
        // dispose does not unbind. unbindDownloadService needs mActivity, so it must be called
        // before this point.
        mModel = null;
        mActivityControl = null;
        mActivity = null;
        mDialogs = null;

        return true;
    }

    /**
     * Disables download service data transmission
     **/
    void unbindDownloadService() {
        if (mActivity != null) {
            // unbindService throws if the connection is not bound, so this must be paired with
            // bindDownloadService.
            mActivity.unbindService(mServiceConnection);
        }
    }
}
