package com.amazon.mp3.activity.download;

import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.amazon.mp3.amp.service.player.PlaybackServiceUtil;
import com.amazon.mp3.library.download.DownloadLibrary;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.service.download.IDownloadService;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.view.PersistentPlayerWrapper;

/**
 * The DownloadActivityModel class is the "model" in the MVC pattern for the Download activity.
 *
 * In the MVC pattern, the model will keep track of the state of information relating to the activity.
 */
class DownloadActivityModel {
    /**
     * TAG is for logging messages.
     */
    private static final String TAG = DownloadActivityModel.class.getSimpleName();

    /**
     * DEFAULT_PAUSED indicates the default paused state of the activity when the model is created.
     */
    private static final boolean DEFAULT_PAUSED = true;

    /**
     * mDownloadService is the download service used by this activity.
     */
    private IDownloadService mDownloadService;

    /**
     * mDownloadLibrary is the download library for the activity.
     */
    private DownloadLibrary mDownloadLibrary;

    /**
     * mActiveDownloadLock is the synchronization object for all accesses to the member variable mActiveDownload.
     */
    private final Object mActiveDownloadLock = new Object();

    /**
     * mActiveDownload keeps track of the active (currently in download) downloaded item.
     */
    private ActiveDownload mActiveDownload;

    /**
     * mActivityPaused keeps track of whether the Activity is currently in a paused state.
     */

    private boolean mActivityPaused;
    /**
     * mStatusViewVisible keeps track of whether the Status View is currently visible.
     */
    private boolean mStatusViewVisible;

    /**
     * mPersistentPlayerWrapper is the Mp3 player that the activity uses.
     */
    private PersistentPlayerWrapper mPersistentPlayerWrapper;

    private SharedPreferences mPrefs;

    /**
     * DownloadActivityModel is the constructor for the model for the Download activity.
     *
     * @param pPlayerWrapper is the PlayerWrapper object to use for this activity.
     */
    DownloadActivityModel(DownloadActivity activity, PersistentPlayerWrapper pPlayerWrapper) {
        mPersistentPlayerWrapper = pPlayerWrapper;
        // Starting paused means mUpdateAllElementsRunnable does nothing until
        // setActivityPaused(false) is called.
        mActivityPaused = DEFAULT_PAUSED;
        mActiveDownload = new ActiveDownload();
        // The library is obtained through the application context, so this model keeps no
        // reference to the activity.
        mDownloadLibrary = DownloadLibrary.getInstance(activity.getApplication());
        mPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplication());
    }

    /**
     * Cleanup should be called before the Activity that uses this gets destroyed.
     */
    boolean dispose() {
        // Nothing is released here. The download library instance comes from getInstance and is
        // not owned by this model.
        return true;
    }
    
    /**
     * getActiveDownload returns a reference to the data for the active download.
     */
    ActiveDownload getActiveDownload() {
        return mActiveDownload;
    }

    /**
     * getActiveDownloadLock returns a synchronization object for mActiveDownload member variable.
     */
    Object getActiveDownloadLock() {
        // The lock object is final, so all callers synchronize on the same monitor. Reads and
        // writes of getActiveDownload() should happen while holding it.
        return mActiveDownloadLock;
    }

    /**
     * getActivityPaused returns the current activity paused state.
     */
    boolean getActivityPaused() {
        return mActivityPaused;
    }

    /**
     * getDownloadLibrary returns a reference to the instance of the download library for this activity.
     */
    DownloadLibrary getDownloadLibrary() {
        return mDownloadLibrary;
    }

    /**
     * getDownloadService returns the download service associated with this download activity.
     *
     * @return The download service associated with this download activity.
     */
    IDownloadService getDownloadService() {
        return mDownloadService;
    }

    /**
     * getPersistentPlayerWrapper returns the persistent player wrapper associated with this download activity.
     *
     * @return The persistent player wrapper associated with this download activity.
     */
    PersistentPlayerWrapper getPersistentPlayerWrapper() {
        return mPersistentPlayerWrapper;
    }

    /**
     * getQueuePaused returns whether the download queue is currently paused.
     *
     * @return True if the download queue is paused; false otherwise.
     */
    boolean getQueuePaused() {
        // With no service set, or after a RemoteException, the queue is reported as running. The
        // button then shows pause, and a tap sends a pause request.
        boolean queuePaused = false;
        if(mDownloadService != null) {
            try {
                queuePaused = mDownloadService.getQueuePaused();
            } catch (RemoteException e) {
                Log.error(TAG,"Remote exception");
                queuePaused = false;
            }
        }
        return queuePaused;
    }
    
    /**
     * getStatusViewVisible returns whether the status view is visible.
     *
     * @return True if the status view is visible; false otherwise.
     */
    boolean getStatusViewVisible() {
        return mStatusViewVisible;
    }

    /**
     * isCirrusStreaming returns whether the player's playback service is currently Cirrus streaming.
     */
    boolean isCirrusStreaming() {
        // No player wrapper means not streaming, so a paused queue can be resumed.
        if ((mPersistentPlayerWrapper != null) && PlaybackServiceUtil.isCirrusStreaming(mPersistentPlayerWrapper.getPlaybackService())) {
            return true;
        }
        return false;
    }
    
    /**
     * hasFailedDownloads returns whether there exist any failed downloads.
     *
     * @return True if there exist any failed downloads; false otherwise.
     */
    boolean hasFailedDownloads() {
        // A null library counts as no failed downloads; only items in sERROR_STATES are counted.
        if ((this.mDownloadLibrary != null) &&
            (this.mDownloadLibrary.getCountByDownloadState(DownloadItemState.sERROR_STATES) > 0)) {
            return true;
        }
        return false;
    }

    SharedPreferences getSharedPreferences() {
        return mPrefs;
    }
    
    /**
     * setActivityPaused sets whether the activity is currently paused.
     * @param isActivityPaused if true, the activity is paused.
     */
    void setActivityPaused(boolean isActivityPaused) {
        // While true, queued full UI refreshes are skipped.
        mActivityPaused = isActivityPaused;
    }   

    /**
     * setDownloadService sets the download service to be used by this download activity.
     *
     * @param downloadService This will be the download service to be used by this download activity.
     */
    void setDownloadService(IDownloadService downloadService) {
        // May be null until a service is provided; getQueuePaused handles null.
        mDownloadService = downloadService;
    }

    /**
     * setStatusViewVisible sets whether the status view is visible.
     *
     * @param statusViewVisible if true, the status view is visible.
     */
    void setStatusViewVisible(boolean statusViewVisible) {
        // Set by the status view runnable on the main thread. The progress handler reads it to
        // skip updates while the view is hidden.
        mStatusViewVisible = statusViewVisible;
    }

}
