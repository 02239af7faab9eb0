package com.amazon.mp3.service.download.queue;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.amazon.mp3.amp.service.player.DownloadThread;
import com.amazon.mp3.amp.service.player.IPlaybackService;
import com.amazon.mp3.amp.service.player.PlaybackServiceUtil;
import com.amazon.mp3.config.Configuration;
import com.amazon.mp3.library.download.DownloadLibrary;
import com.amazon.mp3.library.download.DownloadLibraryType;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.service.download.DownloadService;
import com.amazon.mp3.service.download.types.DownloadItemFactory;
import com.amazon.mp3.service.download.types.downloaditem.DownloadItem;
import com.amazon.mp3.service.download.types.downloaditem.DownloadItemCancelType;
import com.amazon.mp3.service.download.types.downloaditem.DownloadItemIntentTypes;
import com.amazon.mp3.service.download.types.downloaditem.DownloadItemRunnable;
import com.amazon.mp3.util.Log;

import java.util.HashMap;
import java.util.concurrent.Future;

/*
 * The download queue contains a set of download items waiting to be downloaded.  The scheduling
 * of downloads is delegated to the java concurrency library
 */
public class DownloadQueue {
	
	/**
	 * Items whose retry count is above this are not queued; a count of exactly 3 is still queued,
	 * while 4 is skipped.
	 */
	public final static int MAX_RETRY_COUNT = 3;
	
	/**
	 * With one worker thread at most one item downloads at a time. Both mActiveDownload and the
	 * requeueing at the head of the queue rely on this.
	 */
	private static final int THREAD_POOL_SIZE = 1;

    private boolean mInitialConfigReceived = false;         // have we received the configuration yet?
    private final Object mConfigLock = new Object();        // used to protect mInitialConfigReceived

	/*
	 * The lock protects access to the following data structures:
	 * mIDRunnableMap, mFutureItemRunnables, mReverseFutureRunnables and mActiveDownload
	 */
    private final Object mIDObjectLock;
	
	/*
	 * The item requested to be downloaded next.
	 */
	private DownloadItemRunnable mDownloadNowRunnable;

	/*
	 * The current item being downloaded used when sending out download progress area
	 * updates.
	 */
	private DownloadItem mActiveDownload;
	
	/*
	 * Connection to the playback service, used to detect active streaming.
	 */
	private ServiceConnection mPlayerServiceConnection;

	private IPlaybackService mPlaybackService;
	
	/*
	 * Used by the task scheduling of java.util.concurrent and is applied to
	 * the threads used to execute the download tasks
	 */
	private DownloadQueueExecutor mExecutor;
	
	/*
	 * Mappings between download item ids, runnables and their futures
	 */
	private HashMap<Long,	DownloadItemRunnable>	mIDRunnableMap;
	private HashMap<Future<?>,DownloadItemRunnable> mFutureItemRunnables;
	
	private HashMap<Long,Future<?>>					mReverseFutureRunnables;

	/*
	 * the download service itself, used for sending intent based messages
	 */
	private DownloadService	mDownloadService;
	
	/// Starts the queue once the configuration is loaded
	private ConfigurationBroadcastReceiver mConfigurationReceiver;

	/// Handling of download queue pause and start requests
	private DownloadQueueBroadcastReceiver mDownloadQueueReceiver;
	
	/// Handling of DownloadItem cancel requests
	private DownloadItemBroadcastReceiver  mDownloadItemReceiver;

	private final static String TAG = "DownloadQueue";
	
	/*
	 * determines if download queue was explicitly paused by user intervention or triggered
	 * by other application events
	 */
	private boolean mExplicitUserPause;

	/**
	 * The executor starts paused, so nothing downloads until handleDownloadQueueStart runs after
	 * the configuration has loaded.
	 */
	public DownloadQueue(DownloadService downloadService) {

		mIDObjectLock = new Object();
		
		mDownloadService = downloadService;
		mExecutor = new DownloadQueueExecutor(this, THREAD_POOL_SIZE);
		mFutureItemRunnables = new HashMap<Future<?>,DownloadItemRunnable>();
		mReverseFutureRunnables = new HashMap<Long,Future<?>>();
		mIDRunnableMap = new HashMap<Long,DownloadItemRunnable>();
		
		mPlayerServiceConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				mPlaybackService = IPlaybackService.Stub.asInterface(binder);				
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				mPlaybackService = null;
			}
		};
		// the mPlayerServiceConnection ServiceConnection handles the service
		// connection to the music service
		PlaybackServiceUtil.bindToService(mDownloadService, mPlayerServiceConnection);	
		
		// set up configuration intent receiver to sense when the server endpoint has been
		// loaded (either from local configuration file or remote location).
		mConfigurationReceiver = new ConfigurationBroadcastReceiver();
        // Both the local and the remote config action start the queue; whichever arrives first
        // does it.
        IntentFilter configIntentFilter = new IntentFilter("com.amazon.mp3.configuration.LOCAL_CONFIG_LOADED");
        configIntentFilter.addAction("com.amazon.mp3.configuration.REMOTE_CONFIG_LOADED");
        registerReceiverNotExported(downloadService, mConfigurationReceiver, configIntentFilter);
        
        // Listen for download queue intents that dictate download queue behavior
        mDownloadQueueReceiver = new DownloadQueueBroadcastReceiver();             
		IntentFilter downloadQueueIntentFilter = new IntentFilter("com.amazon.mp3.service.download.queue.DOWNLOADQUEUE") ;
		registerReceiverNotExported(downloadService, mDownloadQueueReceiver, downloadQueueIntentFilter);
        
        // Listen for download item intents that dictate download item behavior
        mDownloadItemReceiver = new DownloadItemBroadcastReceiver();             
		IntentFilter downloadItemIntentFilter = new IntentFilter("com.amazon.mp3.library.download.types.DOWNLOADITEM") ;
		registerReceiverNotExported(downloadService, mDownloadItemReceiver, downloadItemIntentFilter);		
		
		// check if start command was missed
        synchronized (mConfigLock) {
            // The config broadcast may have fired before the receiver was registered. Checking
            // under mConfigLock means the queue is started exactly once, either here or in the
            // receiver, never in both.
            if (!mInitialConfigReceived && Configuration.getInstance().isCurrentEndpointLoaded()) {
                mInitialConfigReceived = true;
                
                handleDownloadQueueStart(false);
            }
        }
	}	
	
	/**
	 * Returns the number of newly queued items. Items are skipped if they are already in
	 * mIDRunnableMap, if their retry count is above MAX_RETRY_COUNT, or if the factory returns
	 * null for them. An empty set returns 0 and sends no broadcast.
	 */
	public int addItems(final Context context, final DownloadLibrary library, final Iterable<DownloadLibraryType.DownloadItems> itemsSet)
    {
        int totalCount = 0;
        
        // check if streaming playback is active and pause download queue if active
        if (isStreamingActive()) {
            Log.debug(TAG, "addItems - DownloadThread (streaming media) is running pausing download queue.");
            
            // This pause is not explicit, so a later handleDownloadQueueStart(false) can resume
            // the queue.
            handleDownloadQueuePause(false);
        }
	    
		synchronized(mIDObjectLock) {
		    for (DownloadLibraryType.DownloadItems itemInList: itemsSet) {
		        
		        Log.verbose(TAG, "DownloadQueue - addItems 0 - item ID: " + itemInList.getId() +
		                "; state: " + itemInList.getDownloadItemState() + "; retry count: " + itemInList.getRetryCount());
		        
				if (mIDRunnableMap.containsKey(itemInList.getId()) ||
					(!(itemInList.getRetryCount() <= MAX_RETRY_COUNT))) {
					
				    // skip items already queued or out of retries
                    continue;
				}
				
				DownloadItem item = DownloadItemFactory.create(context, library, itemInList);
		        
		        if (item != null) {
		            itemInList.setDownloadItemState(DownloadItemState.WAITING);
		            
		            DownloadItemRunnable itemRunnable = new DownloadItemRunnable(item);
	            	mIDRunnableMap.put(item.getDownloadItemId(), itemRunnable);
                    
	            	totalCount++;	
	            	
					// This submit only wraps the runnable in a FutureTask and does not queue it.
					// The FutureTask is the object that beforeExecute and afterExecute receive
					// back, so it must be mapped before it can run.
					Future<?> future = mExecutor.submit(itemRunnable);
					mFutureItemRunnables.put(future, itemRunnable);
					mReverseFutureRunnables.put(item.getDownloadItemId(), future);
	
					// Queuing the same FutureTask is what schedules the download. If the executor
					// refuses it, the task ends up in rejectedExecution.
					mExecutor.execute((Runnable)future);					
	            }		        
			}
		}
		
		if (totalCount > 0) {
			Intent intent = DownloadQueueIntentTypes.createNewIntent(DownloadQueueIntentTypes.ACTION_ITEMS_ADDED);
			if (mDownloadService != null) {
				mDownloadService.sendBroadcast(intent);
			}
		}
		
		return totalCount;
	}
	
	/**
	 * Runs on the worker thread after each task. Canceled and paused items may be requeued; every
	 * other item has its mappings and resources released.
	 */
	protected void afterExecute(Runnable runnable, Throwable t)
    {
        if (!(runnable instanceof Future<?>)) {
            return;
        }
        
	    Future<?> future = (Future<?>) runnable;
		
		synchronized(mIDObjectLock) {
    	
			DownloadItemRunnable itemRunnable = mFutureItemRunnables.get(future);		
    		// A future that is not in the map is not tracked here, for example because it was
    		// already disposed.
    		if (itemRunnable == null) {
    			return;
    		}
    	
	    	DownloadItem item = itemRunnable.getDownloadItem();
	    	
	    	if ((item == null) || (item.getDownloadItemState() == null)) {
	    		disposeFuture(future);
	    	} else {
		    	switch(item.getDownloadItemState()) {
		    		case CANCELED:
		    			handleAfterExecuteCanceled(future, item, itemRunnable);
		    			break;
		    		case PAUSED:
		    			handleAfterExecutePaused(future, item, itemRunnable);
		    			break;
		    		default:
		    			disposeFuture(future);
		    			break;
		    	}
	    	}
	    	
	    	// notify once no download items remain
	    	if (mIDRunnableMap.size() == 0) {
	    		handleDownloadQueueFinished();
	    	}
		}
	}
	
	/**
	 * Runs before the worker blocks on a paused executor, so the item becomes mActiveDownload
	 * first. If the queue is paused, the item is marked PAUSED while it waits.
	 */
	protected void beforeExecute(Runnable runnable, boolean queuePaused) {
        if (!(runnable instanceof Future<?>)) {
            return;
        }
		
		synchronized(mIDObjectLock) {
			Future<?> future = (Future<?>) runnable;

			DownloadItemRunnable itemRunnable = mFutureItemRunnables.get(future);
			if (itemRunnable != null) {
				// send notification that a download item is now active
				mActiveDownload = itemRunnable.getDownloadItem();
				
				if (queuePaused) {
				    mActiveDownload.synchronizedSetState(DownloadItemState.PAUSED);
				}

				Intent intent = DownloadQueueIntentTypes.createNewIntent(mActiveDownload, DownloadQueueIntentTypes.ACTION_DOWNLOADQUEUE_ACTIVEDOWNLOAD);
				// broadcast intent
				if (mDownloadService != null) {
					mDownloadService.sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * Each receiver is unregistered in its own try block so that one failure does not skip the
	 * rest. Setting mDownloadService to null turns later broadcasts into no-ops through the null
	 * checks. The method always returns true.
	 */
	public boolean dispose()
    {
		// unregister configuration loading receiver
		try {
			if ((mDownloadService!=null) && (mConfigurationReceiver != null)) {
				mDownloadService.unregisterReceiver(mConfigurationReceiver);
			}
		} catch (Exception e) {
			Log.error(TAG, "dispose error: exception while unregistering Intent receiver.");
		}
		
		// unregister intent broadcast receivers
		try {
			if ((mDownloadService!=null) && (mDownloadQueueReceiver != null)){
				mDownloadService.unregisterReceiver(mDownloadQueueReceiver);
			}
		} catch (Exception e) {
			Log.error(TAG, "dispose error: exception while unregistering Intent receiver.");
		}
		try {
			if ((mDownloadService != null) && (mDownloadItemReceiver != null)) {
				mDownloadService.unregisterReceiver(mDownloadItemReceiver);
			}
		} catch (Exception e) {
			Log.error(TAG, "dispose error: exception while unregistering Intent receiver.");
		}
		
		if (mDownloadService != null) {
			PlaybackServiceUtil.unbindFromService(mDownloadService, mPlayerServiceConnection);
		}			
		
		mDownloadService = null;
        return true;
    }

	public DownloadItem getActiveDownload()	{
		return mActiveDownload;
	}

	public boolean getQueuePaused() {
		return mExecutor.isPaused();
	}

	public void handleDownloadQueueStart(boolean explicitResume)
    {
		synchronized(mIDObjectLock) {
		    // an explicit resume clears an explicit user pause; otherwise a user pause
		    // keeps the queue paused
		    if (mExplicitUserPause && explicitResume) {
		        mExplicitUserPause = false;
		    }
		    
		    // Once dispose has cleared mDownloadService, nothing is resumed or broadcast.
		    if ((mExplicitUserPause != true) && 
		            (mExecutor != null) &&
                    (mDownloadService != null)) {
                mExecutor.resume();	
                mDownloadService.sendBroadcast(DownloadQueueIntentTypes.createNewIntent(DownloadQueueIntentTypes.ACTION_DOWNLOADQUEUE_STARTED));				    
		    }
		}
	}
	
	/**
	 * The active item is only moved to PAUSING here; it stops later, and afterExecute then
	 * requeues it. The queueHasBeenPaused flag tells handleAfterExecutePaused that the executor
	 * pause came from the queue.
	 */
	private void handleDownloadQueuePause(boolean explicitStop)
    {
        synchronized (mIDObjectLock) {

            // move the active download into the pausing state
            if ((mActiveDownload != null) && (mActiveDownload.getDownloadItemState() == DownloadItemState.DOWNLOADING)) {
                mActiveDownload.setQueueHasBeenPaused(true);
                mActiveDownload.synchronizedSetState(DownloadItemState.PAUSING);
            }

            // Only an explicit stop sets the user-pause flag, which blocks later non-explicit
            // starts.
            if (explicitStop) {
                mExplicitUserPause = true;
            }

            if ((mExecutor != null) && (mDownloadService != null)) {
                mExecutor.pause();
                mDownloadService.sendBroadcast(DownloadQueueIntentTypes.createNewIntent(DownloadQueueIntentTypes.ACTION_DOWNLOADQUEUE_PAUSED));
            }
        }
	}
	
	public int size() {
		synchronized(mIDObjectLock) {
			return mIDRunnableMap.size();
		}
	}
	
	/*
	 * If postGraceful is true the executor is shut down and queued download items
	 * are allowed to finish.  Otherwise all downloads are cancelled immediately.
	 */
	public void stop(boolean postGraceful)
    {
		if (postGraceful) {
			mExecutor.shutdown();
		} else {
			// shutdownNow interrupts the worker. Every runnable in mFutureItemRunnables, whether
			// queued or running, is then cancelled and disposed.
			mExecutor.shutdownNow();

			// explicitly cancel remaining downloads
			synchronized(mIDObjectLock) {
				for (DownloadItemRunnable itemRunnable : mFutureItemRunnables.values()) {
					itemRunnable.cancel(DownloadItemCancelType.NONE);
					
					// closed and release connection resources
					itemRunnable.dispose();
				}
				mFutureItemRunnables.clear();
			}
		}
	}
	
	/**
	 * Reached through the executor's rejection handler when execute is refused. The future is
	 * dropped from mFutureItemRunnables and its item is cancelled. An id of -1 in the log marks a
	 * runnable that has no item.
	 */
	protected void rejectedExecution(Runnable runnable) {
		synchronized(mIDObjectLock) {
			Future<?> future = (Future<?>) runnable;
			
			DownloadItemRunnable itemRunnable;
			
			itemRunnable = mFutureItemRunnables.remove(future);
			if (itemRunnable != null) {
				itemRunnable.cancel(DownloadItemCancelType.NONE);

				itemRunnable.dispose();
				
				long id;
				if (itemRunnable.getDownloadItem() != null) {
					id = itemRunnable.getDownloadItem().getDownloadItemId();
				} else {
					id = -1L;
				}
				
				Log.error(TAG, "download rejected: " + id);
			} else {
				Log.error(TAG, "download rejected: null");
			}
		}
	}
	
	/**
	 * Missing id extras default to Long.MIN_VALUE. For DOWNLOAD_NOW aimed at the active item this
	 * also prepares mDownloadNowRunnable, which handleAfterExecuteCanceled puts at the head of the
	 * queue once the cancelled active item finishes; otherwise the item goes to the head at once.
	 */
	private void handleDownloadCanceled(Intent intent)
    {
	    DownloadLibrary library;
	    
	    if (mDownloadService == null) {
	        return;
	    }
	    
		long intentDLItemID = intent.getLongExtra("DOWNLOADITEM_EXTRA_ID", 
						      					  Long.MIN_VALUE);
		DownloadItemCancelType cancelType = 
			  (DownloadItemCancelType) intent.getParcelableExtra("DOWNLOADITEM_EXTRA_CANCELTYPE");
        
		if (cancelType != null && cancelType == DownloadItemCancelType.DOWNLOAD_NOW) {
			
		    library = mDownloadService.getDownloadLibrary();
		    DownloadLinkedBlockingQueue queue = (DownloadLinkedBlockingQueue)mExecutor.getQueue();
		    
		    long downloadNowID = intent.getLongExtra(
				"DOWNLOADITEM_EXTRA_DOWNLOAD_NOW_ID", Long.MIN_VALUE);
			if (downloadNowID == Long.MIN_VALUE) {
				return;
			}
			
			synchronized(mIDObjectLock) {
			DownloadItemRunnable itemRunnable = mIDRunnableMap.get(downloadNowID);
			if (itemRunnable != null) {
			    Log.verbose(TAG, "DownloadQueue - handleDownloadCanceled - 1 - queue size: " + queue.size());
		        // Taking the future out of the queue keeps the item from running twice once it is
		        // put back at the head.
		        queue.remove(mReverseFutureRunnables.get(downloadNowID));
		        
                Log.verbose(TAG, "DownloadQueue - handleDownloadCanceled - 2 - queue size: " + queue.size());
			} else {
	        	// A runnable built here is not submitted yet. It is queued below, or when
	        	// handleAfterExecuteCanceled picks up mDownloadNowRunnable.
	        	DownloadLibraryType.DownloadItems item = library.getDownloadItemById(downloadNowID);
	        	if (item == null) {
	        		return;
	        	}
                DownloadItem _item = DownloadItemFactory.create(mDownloadService, library, item);
                if (_item == null) {
                    return;
                }
                
                item.setDownloadItemState(DownloadItemState.WAITING);
                
                itemRunnable = new DownloadItemRunnable(_item);
                
	            mIDRunnableMap.put(_item.getDownloadItemId(), itemRunnable);
			}
			if ((mActiveDownload != null) && (mActiveDownload.getDownloadItemId() == intentDLItemID)) {
				mDownloadNowRunnable = itemRunnable;
			} else {
				// no active item is cancelled first, so the item goes to the head of the queue now
				handleAfterExecuteHelper(mReverseFutureRunnables.get(downloadNowID),
						itemRunnable.getDownloadItem(), itemRunnable);
			}
			}
		}
		
		if (mActiveDownload != null) {
			// Only the active item is cancelled here; a cancel aimed at a queued item goes no
			// further in this method.
			if (mActiveDownload.getDownloadItemId() == intentDLItemID) {			
				mActiveDownload.cancel(cancelType);
			}			
		}
			
		// Resuming lets the worker proceed if it is held in beforeExecute.
		if (this.getQueuePaused()) {
			mExecutor.resume();
		}
	}
	
	private void handleDownloadQueueFinished()
    {
		Intent intent = DownloadQueueIntentTypes.createNewIntent(DownloadQueueIntentTypes.ACTION_DOWNLOADQUEUE_FINISHED);
		// broadcast intent
		if (mDownloadService != null) {
			mDownloadService.sendBroadcast(intent);
		}
	}
	
	/**
	 * The cancel type decides what happens to the item. DOWNLOAD_NOW requeues it behind the
	 * download-now item. REMOVE deletes it from the library. STOP resets it to WAITING and
	 * releases its mappings. Any other type leaves the mappings in place.
	 */
	private void handleAfterExecuteCanceled(Future<?> future, DownloadItem item, DownloadItemRunnable itemRunnable)
    {
        if (item != null) {
            DownloadItemCancelType cancelType = item.getCancelType();
            
            switch (cancelType) {
                case DOWNLOAD_NOW:
                    // requeue the cancelled item at the head of the queue
                    handleAfterExecuteHelper(future, 
                            item,
                            itemRunnable);
                    
                    // switch state back to waiting
                    item.synchronizedSetState(DownloadItemState.WAITING);
                    
                    // put the download now item in front of it
                    if (mDownloadNowRunnable != null) {
                        // This runs second so that it lands ahead. With queue [B, C] and cancelled
                        // item A, the first putHead gives [A, B, C] and this one gives [D, A, B,
                        // C].
                        handleAfterExecuteHelper(null, 
                                mDownloadNowRunnable.getDownloadItem(), 
                                mDownloadNowRunnable);
                        
                        mDownloadNowRunnable = null;
                    }
                    
                    disposeFuture(future, false);
                    break;
                case REMOVE:
                    // remove the item from the download library, then clean up the runnable
                    if (mDownloadService != null) {
                        mDownloadService.getDownloadLibrary().removeDownloadItem(item.getDownloadItemId());
                    }

                    disposeFuture(future);
                    break;
                case STOP:
                    item.synchronizedSetState(DownloadItemState.WAITING);
                    disposeFuture(future);
                    break;
                default:
                    break;
                    
            }
        }
    }
	
	/*
	 * Pauses the executor unless the queue itself was paused, then requeues the
	 * paused item at the head of the queue.
	 */
	private void handleAfterExecutePaused(final Future<?> future, final DownloadItem item, final DownloadItemRunnable itemRunnable) {
		
		// An item that paused on its own pauses the executor so that no other item starts. When
		// the queue caused the pause, the executor is already paused. The flag is then reset so
		// the next run starts clear.
		if (!item.getQueueHasBeenPaused()) {
			mExecutor.pause();
		}
		item.setQueueHasBeenPaused(false);
		
		handleAfterExecuteHelper(future, 
								 item,
								 itemRunnable);
	}
	
	/*
	 * Used in handleAfterExecuteCanceled and handleAfterExecutePaused to wrap the runnable
	 * in a new Future, update mappings to the new Future object and put it at the head of
	 * the queue.
	 */
	private void handleAfterExecuteHelper(Future<?> future,
			                      DownloadItem item,
								  DownloadItemRunnable itemRunnable) {	
    	
		// A FutureTask that has already run cannot run again, so a fresh one is created and the
		// old future's mappings are moved to it.
		Future<?> _future = mExecutor.submit(itemRunnable);
		
    	synchronized(mIDObjectLock) {		    
    		mFutureItemRunnables.remove(future);
    		mIDRunnableMap.put(item.getDownloadItemId(), itemRunnable);
    		mFutureItemRunnables.put(_future, itemRunnable);
    		mReverseFutureRunnables.put(item.getDownloadItemId(), _future);
    	}
		try {
			// If putHead returns false or the thread is interrupted, the new future never reaches
			// the queue, so its mappings are released.
			if (!((DownloadLinkedBlockingQueue)mExecutor.getQueue()).putHead((Runnable) _future)) {
				disposeFuture(_future);
			}
		} catch (InterruptedException e) {
			Log.warning(TAG, "Interrupted while getting queue", e);
			disposeFuture(_future);
		}
	}
	
    /**
     * Thread safe with mIDObjectLock
     */
	private void disposeFuture(final Future<?> future, final boolean removeMapping) {
    	DownloadItem item;
    	
    	// A future that is not in mFutureItemRunnables is ignored, so disposing the same future
    	// twice has no further effect.
    	DownloadItemRunnable itemRunnable = mFutureItemRunnables.get(future);
    	if (itemRunnable != null) {
    		item = itemRunnable.getDownloadItem();

    		Log.verbose(TAG, "DownloadQueue - disposeFuture - 0 - item: %s", item);
    		
			synchronized(mIDObjectLock) {
				// mActiveDownload is cleared only when it is this item, which leaves a newer
				// active item untouched.
				if (mActiveDownload == item) {
					mActiveDownload = null;

					// Send intent letting the world know nothing is downloading
					Intent intent = DownloadQueueIntentTypes.createNewIntent(DownloadQueueIntentTypes.ACTION_DOWNLOADQUEUE_ACTIVEDOWNLOAD);
					if (mDownloadService != null) {
						mDownloadService.sendBroadcast(intent);
					}
				}
				
	    		/*
	    		 * Dispose will close connection and release resources
	    		 */
		    	itemRunnable.dispose();
		    	
	    		// False is passed when the item is requeued and its id mappings must stay in
	    		// place.
	    		if (removeMapping) {    		    	
	    			if (item != null) {
	    				long id = item.getDownloadItemId();
	    				
	    				mIDRunnableMap.remove(id);
	    				mReverseFutureRunnables.remove(id);
	    			}
	    			
	    			mFutureItemRunnables.remove(future);
	    		}				
			}
    	}
    }
    
	private void disposeFuture(final Future<?> future) {
    	disposeFuture(future, true);
    }   

	/**
	 * Context.RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps out of
	 * these receivers. Older versions use the overload without the flag.
	 */
	private static void registerReceiverNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
	    if (Build.VERSION.SDK_INT >= 33) {
	        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	    } else {
	        context.registerReceiver(receiver, filter);
	    }
	}
	
	/**
	 * Streaming counts as active only when DownloadThread is downloading, the playback service is
	 * bound, and the service is playing or loading. A RemoteException counts as not streaming.
	 */
	private boolean isStreamingActive() {
	    try {
            if (!(DownloadThread.isDownloading() && (mPlaybackService != null))) {
                return false;
            }
            
            boolean playing = mPlaybackService.isPlaying();
            if (playing) {
                return true;
            }            
            
            if (mPlaybackService.isLoading()) {
                return true;
            }  
        
        } catch (RemoteException e) {
            Log.debug(TAG, "DownloadQueue RemoteException" , e);
            return false;
        }
        
        return false;
	}
	
	
	private final class ConfigurationBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Intent received?
            synchronized (mConfigLock) {
                // Only the first config broadcast starts the queue; later ones are ignored.
                if (!mInitialConfigReceived) {
                    if ("com.amazon.mp3.configuration.LOCAL_CONFIG_LOADED".equals(action) || 
                            "com.amazon.mp3.configuration.REMOTE_CONFIG_LOADED".equals(action)) {
                        mInitialConfigReceived = true;
                        
                        handleDownloadQueueStart(false);
                    }    
                }
            }
        }
    }
	
	/*
	 * Handles download queue pause and start requests
	 */
    private final class DownloadQueueBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
        {
			int actionType = intent.getIntExtra("DOWNLOADQUEUE_ACTION", 
											   Integer.MIN_VALUE);
			
			if (!DownloadQueueIntentTypes.validateIntentAction(intent)) {
				Log.error(TAG, "DownloadQueueBroadcastReceiver - onReceive, invalid action type: " + actionType);
				return;
			}
			
			// The same extra means an explicit pause for a pause request and an explicit resume for
			// a start request.
			boolean userPause = intent.getBooleanExtra("DOWNLOADQUEUE_EXTRA_USER_PAUSE", false);
			
			switch(actionType) {
			    case DownloadQueueIntentTypes.ACTION_DOWNLOADQUEUE_PAUSE:
                    if (mActiveDownload != null) {
                        mActiveDownload.fireProgressChangeIntents();
                    }
					handleDownloadQueuePause(userPause);
					break;	
				case DownloadQueueIntentTypes.ACTION_DOWNLOADQUEUE_START:
				    handleDownloadQueueStart(userPause);
					break;
			}
		}
	}
	
	/*
	 * Handles download item cancel requests
	 */
    private final class DownloadItemBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            int actionType = intent.getIntExtra("DOWNLOADITEM_ACTION", 
                                                Integer.MIN_VALUE);

            if (!DownloadItemIntentTypes.validateIntentAction(intent)) {
                Log.error(TAG, "DownloadItemBroadcastReceiver - onReceive, invalid action type: " + actionType);
                return;
            }
            
            switch(actionType) {
                case DownloadItemIntentTypes.ACTION_CANCEL:
                    handleDownloadCanceled(intent);
                    break;          
            }
        }
    }	
}
