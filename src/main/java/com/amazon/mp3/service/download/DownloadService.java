/*
 * Runs background music downloads as an Android service: start intents and bound clients drive a
 * DownloadQueue, while broadcasts from the queue, from individual download items and from
 * purchases update an ongoing progress notification and a completion summary. The download library
 * loads on its own thread, and getDownloadLibrary blocks on a one-shot latch until it is ready.
 * Queueing work runs on short-lived background threads that read pending items from the library
 * and add them to the queue. When none are pending, expired direct downloads go to an
 * ExpiredDownloadRefresher, whose listener either queues the results or finishes up. When the
 * queue finishes with nothing pending, the service posts a summary built from the collected final
 * item states, toggles the retry receiver and stops itself with the last start id.
 */
package com.amazon.mp3.service.download;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.download.DownloadActivity;
import com.amazon.mp3.amp.activity.LibraryActivityFactory;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.library.download.DownloadLibrary;
import com.amazon.mp3.library.download.DownloadLibraryType;
import com.amazon.mp3.library.download.cirrus.QueueUriDownloadRunnable;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.service.download.queue.DownloadQueue;
import com.amazon.mp3.service.download.queue.DownloadQueueIntentTypes;
import com.amazon.mp3.service.download.types.downloaditem.DownloadItem;
import com.amazon.mp3.service.download.types.downloaditem.DownloadItemIntentTypes;
import com.amazon.mp3.service.download.types.grouped.GroupedItem;
import com.amazon.mp3.store.intents.purchase.PurchaseIntentTypes;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.util.StorageInfo;
import com.amazon.mp3.view.BaseNotification;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Setup and teardown happen once per lifecycle through initialize and deinitialize, which are
 * gated on mState. Queue and item broadcasts arrive through receivers registered in initialize,
 * and the stub returned from onBind exposes read-only queue status to clients.
 */
public class DownloadService extends Service {
  private static final String TAG = "DownloadService";

  /** Not 1: StorageInfo posts its low-space warning under 1. */
  private static final int sNOTIFICATION_ONGOING_ID = 3;

  /**
   * showOngoingNotification cancels this id on every call, so a new download removes any earlier
   * summary before the progress notification appears.
   */
  public static final int sNOTIFICATION_COMPLETED_ID = 2;

  /**
   * This is the default for repurchase_retry_throttle_seconds: 5*60 = 300 s, which becomes 300000
   * ms when getAllExpiredDirectDownloads multiplies it by 1000.
   */
  private static final int RETRY_THROTTLE_SECONDS = 5 * 60; // 5 minutes

  /**
   * This is the default for repurchase_retry_lifetime_seconds: 7*24*60*60 = 604800 s, passed to
   * the library as 604800000 ms.
   */
  private static final int RETRY_LIFETIME_SECONDS = 7 * 24 * 60 * 60; // 7 days

  private static final int STATE_RUNNING = 0;

  private static final int STATE_STOPPED = 1;

  /**
   * Held by initialize and deinitialize so that a state check and the transition that follows it
   * happen together.
   */
  private final Object mServiceStateLock = new Object();

  /**
   * Starts as STOPPED, so the first initialize does the setup. A second initialize while RUNNING,
   * or a deinitialize while STOPPED, skips the state-dependent work.
   */
  private int mState = STATE_STOPPED;

  private NotificationManager mNotifyManager;

  private NotificationOngoingStatus mNotifyOngoingStatus;

  private NotificationCompletedStatus mNotifyCompletedStatus;

  /**
   * Set from the queue's ACTIVEDOWNLOAD broadcast and null when there is no active item. The
   * notification handlers and the binder read it to get the current title and percent.
   */
  private DownloadItem mActiveDownload;

  /**
   * Maps each download item id to its last reported final state. A repeated id overwrites the
   * earlier entry, so each item is counted once. The map is also the monitor that guards it.
   */
  private HashMap<Long, DownloadItemState> mDownloadItemFinishedMap;

  /**
   * Opened when the user taps the ongoing notification or a summary that reports failures.
   */
  private Intent mDownloadActivityIntent;

  /**
   * Opened when the user taps a summary that reports only successful downloads.
   */
  private Intent mRecentlyAddedActivityIntent;

  private DownloadQueueBroadcastReceiver mDownloadQueueReceiver;

  private DownloadItemBroadcastReceiver mDownloadItemReceiver;

  private PurchaseBroadcastReceiver mPurchaseReceiver;

  /**
   * stopSelf(startId) stops the service only if this is still the most recent start id, so a start
   * that arrives after the value was stored keeps the service alive.
   */
  private int mLastStartId = 0;

  /**
   * Created with a count of one and counted down once the loader thread has assigned
   * mDownloadLibrary.
   */
  private CountDownLatch mDownloadLibraryLatch;

  private DownloadQueue mDownloadQueue;

  private DownloadLibrary mDownloadLibrary;

  private ExpiredDownloadRefresher mExpiredRefresher;

  /**
   * Serializes the code that shows and hides notifications and builds the summary, so that
   * mVisible and the posted notification stay consistent.
   */
  private final Object mNotifyStatusLock = new Object();

  /**
   * May block the calling thread until the loader thread started in initialize has finished.
   */
  public DownloadLibrary getDownloadLibrary() {
    waitForDownloadLibraryLatch();
    return mDownloadLibrary;
  }

  /**
   * If the wait is interrupted, the caller gets a RuntimeException rather than a library reference
   * that may not be assigned yet.
   */
  private void waitForDownloadLibraryLatch() {
    try {
      mDownloadLibraryLatch.await();
    } catch (InterruptedException e) {
      throw new RuntimeException("waitForDownloadLibraryLatch interrupted!");
    }
  }

  /**
   * Broadcasts when the expired refresh begins and when it ends. On finish it either queues the
   * refreshed downloads or reports the queue finished with false, which skips
   * handleExpiredDownloads and so cannot start another refresh in a loop.
   */
  private ExpiredDownloadRefresher.StatusListener mExpiredRefresherListener =
    new ExpiredDownloadRefresher.StatusListener() {
    // Broadcasts that the refresh has started, so other parts of the app can react to it.
    @Override
    public void onStarted() {
      Intent intent =
        DownloadServiceIntentTypes.createNewIntent(DownloadServiceIntentTypes.ACTION_REFRESHEXPIRED_STARTED);
      sendBroadcast(intent);
    }
    @Override
    public void onFinished(boolean downloadsQueued) {
      Intent intent =
        DownloadServiceIntentTypes.createNewIntent(DownloadServiceIntentTypes.ACTION_REFRESHEXPIRED_FINISHED);
      sendBroadcast(intent);

      if (downloadsQueued) {
        queuePendingDownloadsInBackground(new QueuePendingRunnable(DownloadService.this));
      } else {
        onDownloadQueueFinished(false);
      }
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    IBinder serviceBinder = null;
    final String action = intent.getAction();

    if (action.equals(IDownloadService.class.getName())) {
      serviceBinder = mDownloadServiceBinder;
    }
    return serviceBinder;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    initialize();
  }

  @Override
  public void onDestroy() {
    deinitialize();
    super.onDestroy();
  }

  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);
    Log.verbose(TAG, "DownloadService Start");

    // Start a thread to check storage
    Thread storageThread = new Thread(new Runnable() {

      @Override
      public void run() {
        StorageInfo.showNotificationIfDiskFull(DownloadService.this);
      }
    });
    storageThread.start();

    /* store service start id for later use */
    mLastStartId = startId;

    // A null intent, or one with a different action, gets only the storage check and the start-id
    // update.
    if (intent != null && "com.amazon.mp3.service.download.DOWNLOADSERVICE".equals(intent.getAction()))
    {
      // Integer.MIN_VALUE marks a missing extra. validateIntentAction decides whether the value is
      // usable, and the raw value is used only in the error log.
      final int actionType = intent.getIntExtra("DOWNLOADSERVICE_ACTION", Integer.MIN_VALUE);
      if (!DownloadServiceIntentTypes.validateIntentAction(intent)) {
        Log.error(TAG, "DownloadServiceIntentTypes - onStart, invalid action type: " + actionType);
        return;
      }

      // Each case gives a different runnable to queuePendingDownloadsInBackground; the class names
      // describe the extra step each one performs before queueing pending items.
      switch (actionType) {
        case DownloadServiceIntentTypes.ACTION_QUEUE_PENDING_DOWNLOADS:
          queuePendingDownloadsInBackground(new QueuePendingRunnable(this));
          break;
        case DownloadServiceIntentTypes.ACTION_NETWORK_CONNECTIVITY_CHANGED:
          queuePendingDownloadsInBackground(new ConnectivityChangeAndQueuePendingRunnable(this));
          break;
        case DownloadServiceIntentTypes.ACTION_MEDIA_MOUNTED:
          queuePendingDownloadsInBackground(new MediaMountedAndQueuePendingRunnable(this));
          break;
        case DownloadServiceIntentTypes.ACTION_RESET_ALL_AND_QUEUE_PENDING_DOWNLOADS:
          queuePendingDownloadsInBackground(new ResetAllAndQueuePendingRunnable(this));
          break;
        case DownloadServiceIntentTypes.ACTION_QUEUE_URI:
          // Queue downloads for the uris passed with the intent.
          if (intent.hasExtra("DOWNLOADSERVICE_EXTRA_QUEUE_URI")) {
            // Defaults to false when the caller does not set the silent flag.
            final boolean queueSilent =
                intent.getBooleanExtra("DOWNLOADSERVICE_EXTRA_QUEUE_SILENT", false);
            // Runs on a named thread of its own rather than the shared QueuePending helper.
            final Thread thread = new Thread(new QueueUriDownloadRunnable(this,
                intent.getParcelableArrayListExtra("DOWNLOADSERVICE_EXTRA_QUEUE_URI"), queueSilent));
            thread.setName("DownloadService.QueueUriDownloadRunnable");
            thread.start();
          }
          break;
       }
    }
  }

  private void initialize() {
    // Order matters here: the latch exists before the loader thread starts and before any receiver
    // is registered, so getDownloadLibrary is never reached while the latch is null.
    synchronized(mServiceStateLock) {
      if (mState == STATE_STOPPED) {
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyOngoingStatus = new NotificationOngoingStatus(this);
        mNotifyCompletedStatus = new NotificationCompletedStatus(this);
        // Filled by the item receiver and emptied in handleShutdownService after each summary is
        // built.
        mDownloadItemFinishedMap = new HashMap<Long, DownloadItemState>();

        mDownloadActivityIntent = new Intent();
        mDownloadActivityIntent.setClass(this, DownloadActivity.class);
        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP reuses an
        // existing DownloadActivity instead of stacking a new one.
        mDownloadActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mDownloadActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mDownloadActivityIntent.setAction(Intent.ACTION_VIEW);

        // Points at the tracks of a smart playlist from MediaProvider and is used as the target
        // for an all-success summary.
        mRecentlyAddedActivityIntent =
          LibraryActivityFactory.getIntentForContentUri(getApplication(), MediaProvider.SmartPlaylists.Tracks.getContentUri("local", 0L));
        mRecentlyAddedActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mRecentlyAddedActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mRecentlyAddedActivityIntent.setAction(Intent.ACTION_VIEW);

        mDownloadLibraryLatch = new CountDownLatch(1);
        mDownloadQueue = new DownloadQueue(this);
        mExpiredRefresher = new ExpiredDownloadRefresher(this, mExpiredRefresherListener);

        // Load the download library off the calling thread.
        Thread t = new Thread(new Runnable() {
          @Override
          public void run() {
            mDownloadLibrary = DownloadLibrary.getInstance(DownloadService.this);
            mDownloadLibraryLatch.countDown();
          }
        });
        t.start();

        // The state becomes RUNNING before the receivers are registered, so deinitialize after
        // this point will stop the queue and hide the notification.
        mState = STATE_RUNNING;

        // Register for intents
        mDownloadQueueReceiver = new DownloadQueueBroadcastReceiver();
        // Receives queue lifecycle broadcasts: started, paused, finished and active-item changes.
        registerReceiver(mDownloadQueueReceiver, new IntentFilter("com.amazon.mp3.service.download.queue.DOWNLOADQUEUE"));

        mDownloadItemReceiver = new DownloadItemBroadcastReceiver();
        // Receives per-item progress, track and finish broadcasts for the notifications.
        registerReceiver(mDownloadItemReceiver, new IntentFilter("com.amazon.mp3.library.download.types.DOWNLOADITEM"));

        mPurchaseReceiver = new PurchaseBroadcastReceiver();
        // Receives purchase start and finish broadcasts, which toggle the notifications' tap
        // intents.
        registerReceiver(mPurchaseReceiver, new IntentFilter("com.amazon.mp3.store.intents.purchase.PURCHASE"));

      }
    }
  }

  /**
   * The queue is stopped and the notification hidden only when the service was running. The three
   * receivers are unregistered in separate try blocks so that a failure on one does not skip the
   * others, and the queue is disposed last.
   */
  private void deinitialize() {
    synchronized(mServiceStateLock) {
      if (mState == STATE_RUNNING) {
        mDownloadQueue.stop(false);
        hideOngoingNotification();
        mState = STATE_STOPPED;
      }

      try {
        if (mDownloadQueueReceiver != null) {
          unregisterReceiver(mDownloadQueueReceiver);
        }
      } catch (Exception e) {
        Log.error(TAG, "dispose error: exception while unregistering Intent receiver.");
      }

      try {
        if (mDownloadItemReceiver != null) {
          unregisterReceiver(mDownloadItemReceiver);
        }
      } catch (Exception e) {
        Log.error(TAG, "dispose error: exception while unregistering Intent receiver.");
      }

      try {
        if (mPurchaseReceiver != null) {
          unregisterReceiver(mPurchaseReceiver);
        }
      } catch (Exception e) {
        Log.error(TAG, "dispose error: exception while unregistering Intent receiver.");
      }

      if (mDownloadQueue != null) {
        mDownloadQueue.dispose();
      }
    }
  }

  /**
   * Turns queue broadcasts into notification updates, retry-receiver changes and updates to
   * mActiveDownload.
   */
  private final class DownloadQueueBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Integer.MIN_VALUE marks a missing extra. validateIntentAction decides whether the value is
      // usable.
      final int actionType = intent.getIntExtra("DOWNLOADQUEUE_ACTION", Integer.MIN_VALUE);
      if (!DownloadQueueIntentTypes.validateIntentAction(intent)) {
        Log.error(TAG, "DownloadQueueBroadcastReceiver - onReceive, invalid action type: " + actionType);
        return;
      }
      switch (actionType) {
      case DownloadQueueIntentTypes.ACTION_DOWNLOADQUEUE_STARTED:
        handleDownloadQueueStarted();
        break;
      case DownloadQueueIntentTypes.ACTION_DOWNLOADQUEUE_PAUSED:
        handleDownloadQueuePaused();
        break;
      // true means the finish came from the queue, so the finish handler first tries an
      // expired-download refresh.
      case DownloadQueueIntentTypes.ACTION_DOWNLOADQUEUE_FINISHED:
        onDownloadQueueFinished(true);
        break;
      case DownloadQueueIntentTypes.ACTION_DOWNLOADQUEUE_ACTIVEDOWNLOAD:
        // A missing extra defaults to Long.MIN_VALUE, which is negative, so it also clears the
        // active item.
        long libItemId = intent.getLongExtra("DOWNLOADQUEUE_EXTRA_ITEM_LIBRARYID", Long.MIN_VALUE);
        /* a negative library id means there is no active item */
        if (libItemId >= 0) {
          // The item object comes from the queue; the intent carries only its id.
          mActiveDownload = mDownloadQueue.getActiveDownload();
        } else {
          mActiveDownload = null;
        }
        break;
      }
    }
  }

  /**
   * Drives the ongoing notification from item events and records final states for the summary.
   */
  private final class DownloadItemBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final int actionType = intent.getIntExtra("DOWNLOADITEM_ACTION", Integer.MIN_VALUE);
      if (!DownloadItemIntentTypes.validateIntentAction(intent)) {
        Log.error(TAG, "TrackDownloadBroadcastReceiver - onReceive, invalid action type: " + actionType);
        return;
      }
      switch (actionType) {
      case DownloadItemIntentTypes.ACTION_STARTED:
        showOngoingNotification();
        break;
      case DownloadItemIntentTypes.ACTION_PROGRESSCHANGED_SLOW:
        // The percent is passed through unchanged. A missing extra arrives as Integer.MIN_VALUE
        // and is handed to the progress bar as is.
        int percentComplete = intent.getIntExtra("DOWNLOADITEM_EXTRA_PROGRESSPERCENT", Integer.MIN_VALUE);
        handleDownloadProgressChanged(percentComplete);
        break;
      case DownloadItemIntentTypes.ACTION_TRACK_STARTED:
        String trackTitle = intent.getStringExtra("DOWNLOADITEM_EXTRA_ACTIVE_TRACK_TITLE");
        DownloadItemState itemState = (DownloadItemState) intent.getParcelableExtra("DOWNLOADITEM_EXTRA_STARTSTATE");
        handleDownloadTrackStarted(trackTitle, itemState);
        break;
      case DownloadItemIntentTypes.ACTION_FINISHED:
        // A missing id becomes the key Long.MIN_VALUE, so all such finishes share one map entry.
        Long downloadItemId = intent.getLongExtra("DOWNLOADITEM_EXTRA_ID", Long.MIN_VALUE);
        DownloadItemState finalState = intent.getParcelableExtra("DOWNLOADITEM_EXTRA_FINALSTATE");
        // Synchronized because handleShutdownService reads and clears this map on a background
        // thread.
        synchronized (mDownloadItemFinishedMap) {
          mDownloadItemFinishedMap.put(downloadItemId, finalState);
        }
        break;
      case DownloadItemIntentTypes.ACTION_TRACK_FINISHED:
        handleDownloadTrackFinished();
        break;
      // Hides the progress notification only when the cancelled id matches the active download. A
      // cancel for any other item leaves the notification as it is.
      case DownloadItemIntentTypes.ACTION_CANCEL:
        Long pauseItemId = intent.getLongExtra("DOWNLOADITEM_EXTRA_ID", Long.MIN_VALUE);
        if (mActiveDownload != null && mActiveDownload.getDownloadItemId() == pauseItemId.longValue()) {
          hideOngoingNotification();
        }
      }
    }
  }

  /**
   * Toggles whether tapping the download notifications opens anything while a purchase is in
   * progress.
   */
  private final class PurchaseBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final int actionType = intent.getIntExtra("PURCHASE_ACTION", Integer.MIN_VALUE);
      if (!PurchaseIntentTypes.validateIntentAction(intent)) {
        Log.error(TAG, "PurchaseIntentTypes - onReceive, invalid action type: %s", PurchaseIntentTypes.getActionString(actionType));
        return;
      }
      switch (actionType) {
      case PurchaseIntentTypes.ACTION_PURCHASE_STARTED:
        // Cancel the pending intents of both notifications.
        PendingIntent pendingIntent = null;
        // Cancels the content intents of both notifications, so tapping them opens nothing. The
        // finished case restores only the ongoing one; the completed notification stays inert
        // until it is rebuilt.
        if (mNotifyOngoingStatus != null && mNotifyOngoingStatus.mNotification != null && mNotifyOngoingStatus.mNotification.contentIntent != null) {
          pendingIntent = mNotifyOngoingStatus.mNotification.contentIntent;
        }
        if (pendingIntent != null) {
          pendingIntent.cancel();
        }
        pendingIntent = null;
        if (mNotifyCompletedStatus != null && mNotifyCompletedStatus.mNotification != null && mNotifyCompletedStatus.mNotification.contentIntent != null) {
          pendingIntent = mNotifyCompletedStatus.mNotification.contentIntent;
        }
        if (pendingIntent != null) {
          pendingIntent.cancel();
        }
        break;
      // A fresh PendingIntent is assigned to the stored Notification object, but it is not
      // reposted here. The restored tap target takes effect at the next notify of the ongoing id.
      case PurchaseIntentTypes.ACTION_PURCHASE_FINISHED:
        // Restore the pending intent of the ongoing notification.
        if (mNotifyOngoingStatus != null && mNotifyOngoingStatus.mNotification != null) {
          mNotifyOngoingStatus.mNotification.contentIntent =
            PendingIntent.getActivity(DownloadService.this, 0, mDownloadActivityIntent, 0);
        }
        break;
      }
    }
  }

  /**
   * These calls run on binder threads and read queue state directly, without taking
   * mNotifyStatusLock or mServiceStateLock.
   */
  private final IDownloadService.Stub mDownloadServiceBinder = new IDownloadService.Stub() {
    @Override
    public boolean getQueuePaused() {
      return mDownloadQueue.getQueuePaused();
    }

    @Override
    public int getActivePercentComplete() {
      int percentComplete = 0;
      if (mActiveDownload != null) {
        percentComplete = mActiveDownload.getPercentComplete();
      }
      return percentComplete;
    }

    @Override
    public long getActiveDownloadId() {
      DownloadItem activeDownload = null;
      if (mActiveDownload != null) {
        // Try our local reference first.
        activeDownload = mActiveDownload;
      } else {
        // If that fails then we try to get the active item from our queue.
        activeDownload = mDownloadQueue.getActiveDownload();
      }
      /* Return the active download ID if it was found. */
      long trackId = Long.MIN_VALUE;
      if (activeDownload != null) {
        trackId = activeDownload.getDownloadItemId();
      }
      return trackId;
    }

    @Override
    public int getQueueSize() {
      return mDownloadQueue.size();
    }
  };

  /**
   * Reads the two settings in seconds and converts them to milliseconds. With the defaults, the
   * library receives a throttle of 300000 ms and a lifetime of 604800000 ms.
   */
  private List<DownloadLibraryType.DownloadItems> getAllExpiredDirectDownloads() {
    final Configuration config = Configuration.getInstance();
    final long retryLifetime = config.getInteger("repurchase_retry_lifetime_seconds", RETRY_LIFETIME_SECONDS);
    final long timeBetweenRetries = config.getInteger("repurchase_retry_throttle_seconds", RETRY_THROTTLE_SECONDS);

    // Uses the field directly, so it relies on the library having been loaded before this is
    // called.
    return mDownloadLibrary.getAllExpiredDirectDownloads(1000 * timeBetweenRetries, 1000 * retryLifetime);
  }

  /**
   * The return value is the number of expired items handed to the refresher, and 0 when the list
   * is null or empty. Callers read a positive result as "the refresher now owns the finish" and do
   * not stop the service themselves.
   */
  private int handleExpiredDownloads() {
    int expiredDownloads = 0;

    final List<DownloadLibraryType.DownloadItems> expiredItems = getAllExpiredDirectDownloads();

    Log.verbose(TAG, "DownloadService - handleExpiredDownloads - expired count: " + (expiredItems != null ? expiredItems.size() : 0));

    if (expiredItems != null && expiredItems.size() > 0) {
      expiredDownloads = expiredItems.size();
      mExpiredRefresher.startAsync(expiredItems);
    }

    return expiredDownloads;
  }

  /**
   * Blocks until the library is loaded, then queues items whose state is outside
   * sNON_PENDING_STATES, with DownloadQueue.MAX_RETRY_COUNT passed as the retry limit. It returns
   * the number queued, or the expired count when nothing was pending. Example: with the flag true,
   * no pending items, no expired items and an empty queue, the count is 0 and the service shuts
   * down without a summary.
   */
  int queuePendingDownloads(boolean stopServiceIfNoPendingDownloads) {
    int queuedCount = 0;

    DownloadLibrary downloadLibrary = getDownloadLibrary();

    Log.verbose(TAG, "DownloadService - queuePendingDownloads - 0");
    if (mDownloadQueue != null && downloadLibrary != null) {
      // Get list of all the pending downloads.
      List<DownloadLibraryType.DownloadItems> pendingDownloadItems = downloadLibrary.queryByDownloadStateNot(DownloadItemState.sNON_PENDING_STATES, DownloadQueue.MAX_RETRY_COUNT);

      Log.verbose(TAG, "DownloadService - queuePendingDownloads - 1 - queuedCount: " + queuedCount);

      if (pendingDownloadItems != null && pendingDownloadItems.size() > 0) {
        queuedCount = mDownloadQueue.addItems(getApplicationContext(), downloadLibrary, pendingDownloadItems);
        // Added some tracks to download queue.
      } else {
        // if we have no downloads pending, refresh the list of available expired downloads; the
        // service keeps running for the refresh, whose listener queues them or stops it
        queuedCount = handleExpiredDownloads();
      }

      Log.verbose(TAG, "DownloadService - queuePendingDownloads - 2 - queuedCount: " + queuedCount);

      // A positive count keeps the service running.
      if (queuedCount > 0) {
        Log.verbose(TAG, "DownloadService - queuePendingDownloads - 3 - queued one or more tracks acquiring wake lock");
      } else if (queuedCount <= 0 && stopServiceIfNoPendingDownloads == true && mDownloadQueue.size() <= 0) {
        Log.verbose(TAG, "DownloadService - queuePendingDownloads - 4 - queued no items & stopService is true and download queue is empty - stopping service");
        handleShutdownService(false);
      }
    }

    return queuedCount;
  }

  /**
   * The notification is built only when it is not already visible, so repeated STARTED broadcasts
   * do not rebuild it. Later changes go through the handlers that edit mViews and repost it.
   */
  private void showOngoingNotification() {
    synchronized(mNotifyStatusLock) {
      if (mNotifyManager != null) {
        mNotifyManager.cancel(sNOTIFICATION_COMPLETED_ID);
      }
      if (mNotifyOngoingStatus != null && !mNotifyOngoingStatus.mVisible) {
        // Initialize the notification.
        mNotifyOngoingStatus.mTitle = getResources().getString(R.string.dmusic_download_queue_started);
        mNotifyOngoingStatus.mNotification = new Notification(R.drawable.icon_notification_downloading, null, System.currentTimeMillis());
        // The ongoing-event flag stops the user from swiping the progress notification away while
        // downloads run.
        mNotifyOngoingStatus.mNotification.flags |= Notification.FLAG_ONGOING_EVENT;

        // Falls back to the generic "queue started" string when no active item is known yet.
        String title = mActiveDownload != null ? mActiveDownload.getNotifyStatusText() : mNotifyOngoingStatus.mTitle;
        mNotifyOngoingStatus.mViews.setTextViewText(R.id.DownloadNotificationTitleView, title);
        mNotifyOngoingStatus.mViews.setTextColor(R.id.DownloadNotificationTitleView, BaseNotification.getPrimaryTextColor(this));
        int percentComplete = mActiveDownload != null ? mActiveDownload.getPercentComplete() : 0;
        // Uses a determinate bar with a maximum of 100, so percentComplete is read directly as a
        // percentage.
        mNotifyOngoingStatus.mViews.setProgressBar(R.id.DownloadNotificationProgressBar, 100, percentComplete, false);

        mNotifyOngoingStatus.mNotification.contentView = mNotifyOngoingStatus.mViews;
        mNotifyOngoingStatus.mNotification.contentIntent = PendingIntent.getActivity(this, 0, mDownloadActivityIntent, 0);
        // Set before the notify call because the progress and track handlers check mVisible before
        // they update anything.
        mNotifyOngoingStatus.mVisible = true;
        mNotifyManager.notify(sNOTIFICATION_ONGOING_ID, mNotifyOngoingStatus.mNotification);
      }
    }
  }

  /**
   * Clearing mVisible lets the next showOngoingNotification rebuild the notification from scratch,
   * and it makes the update handlers skip their work until then.
   */
  private void hideOngoingNotification() {
    synchronized(mNotifyStatusLock) {
      mNotifyManager.cancel(sNOTIFICATION_ONGOING_ID);
      if (mNotifyOngoingStatus != null) {
        mNotifyOngoingStatus.mVisible = false;
      }
    }
  }

  /**
   * Counts error states as failures and DOWNLOADED as successes. Any other final state is left out
   * of both counts. Callers hold the map's monitor.
   */
  private void showCompletedNotification() {
    int completed = 0;
    int failed = 0;

    // Iterate over the final states of all the downloads and count the number of complete and
    // failed downloads.
    for (DownloadItemState state : mDownloadItemFinishedMap.values()) {
      if (DownloadItemState.isErrorState(state)) {
        failed++;
      } else if (DownloadItemState.DOWNLOADED == state) {
        completed++;
      }
    }

    // If there were any successful or failed downloads, generate a completion notification.
    if (completed > 0 || failed > 0) {
      synchronized(mNotifyStatusLock) {
        if (mNotifyCompletedStatus != null) {
          final String title;
          final String detailsText;
          final Intent intent;
          final int icon;

          // Failures take precedence over successes. Example: 4 completed and 1 failed gives the
          // failed title, a plural detail built for 1 and the download screen as the tap target.
          if (failed > 0) {
            title = getResources().getString(R.string.dmusic_download_notification_failed);
            icon = R.drawable.icon_notification_warning;
            detailsText = getResources().getQuantityString(R.plurals.dmusic_download_notification_failed_detail, failed, failed);
            intent = mDownloadActivityIntent;
          } else if (completed > 0) {
            title = getResources().getString(R.string.dmusic_download_notification_completed);
            icon = R.drawable.icon_notification_complete;
            detailsText = getResources().getQuantityString(R.plurals.dmusic_download_notification_completed_detail, completed, completed);
            intent = mRecentlyAddedActivityIntent;
          } else {
            // We should never get here.
            title = null;
            detailsText = null;
            intent = null;
            icon = 0;
          }

          // Initialize the notification.
          mNotifyCompletedStatus.mTitle = title;
          mNotifyCompletedStatus.mNotification = new Notification(icon, null, System.currentTimeMillis());
          // The flags are assigned rather than or-ed in, so the notification alerts only once and
          // is removed when the user taps it.
          mNotifyCompletedStatus.mNotification.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;

          mNotifyCompletedStatus.mViews.setImageViewResource(R.id.DownloadNotificationIconView, icon);
          mNotifyCompletedStatus.mViews.setTextViewText(R.id.DownloadNotificationTitleView, mNotifyCompletedStatus.mTitle);
          mNotifyCompletedStatus.mViews.setTextColor(R.id.DownloadNotificationTitleView, BaseNotification.getPrimaryTextColor(this));
          mNotifyCompletedStatus.mViews.setTextViewText(R.id.DownloadNotificationDetailView, detailsText);
          mNotifyCompletedStatus.mViews.setTextColor(R.id.DownloadNotificationDetailView, BaseNotification.getSecondaryTextColor(this));

          mNotifyCompletedStatus.mNotification.contentView = mNotifyCompletedStatus.mViews;
          mNotifyCompletedStatus.mNotification.contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
          mNotifyManager.notify(sNOTIFICATION_COMPLETED_ID, mNotifyCompletedStatus.mNotification);
        }
      }
    }
  }

  /**
   * Enables the retry receiver only while the library holds items in a retry-receiver error state.
   * This blocks on the library latch.
   */
  private void handleDownloadQueueStarted() {
    final Application application = this.getApplication();
    final boolean enabled = getDownloadLibrary().getCountByDownloadState(DownloadItemState.sRETRY_RECEIVER_ERROR_STATES) > 0;
    RetryDownloadsReceiver.enableReceiver(application, enabled);
  }

  /**
   * Disables the retry receiver whenever the queue pauses. The visible notification is retitled as
   * the paused string in parentheses, followed by the item's status text.
   */
  private void handleDownloadQueuePaused() {
    RetryDownloadsReceiver.enableReceiver(getApplication(), false);

    if (mNotifyOngoingStatus != null &&
        mNotifyOngoingStatus.mVisible &&
        mActiveDownload != null) {
      String statusText = "(" + getResources().getString(R.string.dmusic_download_state_paused) + ") " + mActiveDownload.getNotifyStatusText();
      mNotifyOngoingStatus.mTitle = statusText;
      mNotifyOngoingStatus.mViews.setTextViewText(R.id.DownloadNotificationTitleView, statusText);
      mNotifyManager.notify(sNOTIFICATION_ONGOING_ID, mNotifyOngoingStatus.mNotification);
    }
  }

  /**
   * For grouped items with a track title, the title reads as "status - track". The bar resets to 0
   * for a new track unless the start state is PAUSED, in which case the earlier progress stays.
   */
  private void handleDownloadTrackStarted(String trackTitle, DownloadItemState itemState) {
    if (mNotifyOngoingStatus != null &&
        mNotifyOngoingStatus.mVisible &&
        mActiveDownload != null) {
      String statusText = "";

      if (mActiveDownload instanceof GroupedItem && trackTitle != null) {
        statusText = mActiveDownload.getNotifyStatusText() + " - " + trackTitle;
      } else {
        statusText = mActiveDownload.getNotifyStatusText();
      }

      mNotifyOngoingStatus.mTitle = statusText;
      mNotifyOngoingStatus.mViews.setTextViewText(R.id.DownloadNotificationTitleView, statusText);

      if (itemState != DownloadItemState.PAUSED) {
        mNotifyOngoingStatus.mViews.setProgressBar(R.id.DownloadNotificationProgressBar, 100, 0, false);
      }
      mNotifyManager.notify(sNOTIFICATION_ONGOING_ID, mNotifyOngoingStatus.mNotification);
    }
  }

  /**
   * Updates happen only while the ongoing notification is visible, so progress broadcasts that
   * arrive after a hide are dropped.
   */
  private void handleDownloadProgressChanged(int percentComplete) {
    if (mNotifyOngoingStatus.mVisible) {
      mNotifyOngoingStatus.mViews.setProgressBar(R.id.DownloadNotificationProgressBar, 100, percentComplete, false);
      mNotifyManager.notify(sNOTIFICATION_ONGOING_ID, mNotifyOngoingStatus.mNotification);
    }
  }

  /**
   * The bar returns to 0 so that the next track starts from an empty progress bar.
   */
  private void handleDownloadTrackFinished() {
    // Reset the ongoing notification to the active download unless it is paused.
    if (mNotifyOngoingStatus != null &&
        mNotifyOngoingStatus.mVisible &&
        mActiveDownload != null &&
        !mActiveDownload.isPaused()) {
      String statusText = mActiveDownload.getNotifyStatusText();
      mNotifyOngoingStatus.mTitle = statusText;
      mNotifyOngoingStatus.mViews.setTextViewText(R.id.DownloadNotificationTitleView, statusText);
      mNotifyOngoingStatus.mViews.setProgressBar(R.id.DownloadNotificationProgressBar, 100, 0, false);
      mNotifyManager.notify(sNOTIFICATION_ONGOING_ID, mNotifyOngoingStatus.mNotification);
    }
  }

  /**
   * Order: hide the progress notification, build the summary and clear the states under the map's
   * monitor, update the retry receiver, then stop. The library call can block until the library is
   * loaded.
   */
  private void handleShutdownService(boolean showCompletedNotification) {
   // Hide the ongoing notification if it was previously shown.
    hideOngoingNotification();

    if (showCompletedNotification) {
      synchronized (mDownloadItemFinishedMap) {
        // Display the completed notification.
        showCompletedNotification();

        // Remove any old finish states so we don't pollute the next scan.
        mDownloadItemFinishedMap.clear();
      }
    }

    // Enable the RetryDownloadsReceiver only if any downloads are in a retryable error state.
    final Application application = this.getApplication();
    final boolean enabled = getDownloadLibrary().getCountByDownloadState(DownloadItemState.sRETRY_RECEIVER_ERROR_STATES) > 0;
    RetryDownloadsReceiver.enableReceiver(application, enabled);

    // Stop the service.
    stopSelf(mLastStartId);
  }

  /**
   * Runs on its own named thread. true, used for a queue finish, first tries an expired refresh.
   * false, used when the refresher ends without queueing anything, skips that step so a refresh
   * cannot start another refresh.
   */
  private void onDownloadQueueFinished(final boolean isUserInitiatedFinish) {
    final Thread t = new Thread(new Runnable()
    {
      public void run() {
        // A refresh of expired downloads keeps the service running; its listener finishes up.
        if (isUserInitiatedFinish && handleExpiredDownloads() > 0) {
          return;
        }

        // Reads the field directly, so it relies on the library having been loaded before the
        // queue could finish.
        int pendingCount = mDownloadLibrary.getCountByDownloadStateNot(DownloadItemState.sNON_PENDING_STATES, DownloadQueue.MAX_RETRY_COUNT);
        Log.verbose(TAG, "DownloadService - onDownloadQueueFinished - pendingCount: " + pendingCount);
        if (pendingCount > 0) {
          Log.verbose(TAG, "DownloadService - onDownloadQueueFinished - queueing additional downloads");
          // Passing false keeps the service running even if this pass queues nothing.
          queuePendingDownloads(false /*stop service if no downloads queued*/);
        } else {
          Log.verbose(TAG, "DownloadService - onDownloadQueueFinished - all downloads complete / stopping service");
          Log.debug(TAG, "onDownloadQueueFinished - attempting to disable retry download receiver");

          // handleShutdownService updates the retry receiver and stops the service.
          handleShutdownService(true);
        }
      }
    }, "DownloadQueueFinishedThread");
    t.start();
  }

  /**
   * Each call starts a new thread with the same name, so several queueing passes can run at the
   * same time.
   */
  private void queuePendingDownloadsInBackground(final Runnable pendingRunnable) {
    Thread thread = new Thread(pendingRunnable);
    thread.setName("DownloadService.QueuePending");
    thread.start();
  }
}
