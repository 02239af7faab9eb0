/*
 * Re-sends purchase requests for expired download items on a background thread and writes the
 * returned download locations back so those items can be downloaded again. startAsync starts at
 * most one Worker per refresher at a time, and each worker holds a lock on the class for its whole
 * run, so workers of separate refreshers also run one after another. For each item the worker
 * builds a purchase request and sends it through either a purchase client or a partner service
 * client. It hands the reply to storeRefreshedDownloads, which matches the returned tracks to the
 * stored ones by ASIN and resets them to WAITING. The optional StatusListener gets onStarted
 * before any work and onFinished with the overall result, both on the worker thread.
 */
package com.amazon.mp3.service.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.amazon.mp3.R;
import com.amazon.mp3.account.AccountCredentials;
import com.amazon.mp3.account.RepurchaseCredentials;
import com.amazon.mp3.library.download.DownloadLibrary;
import com.amazon.mp3.library.download.DownloadLibraryType;
import com.amazon.mp3.library.download.DownloadLibraryType.DownloadItems;
import com.amazon.mp3.library.download.DownloadLibraryType.Tracks;
import com.amazon.mp3.library.download.item.DownloadItemState;
import com.amazon.mp3.store.account.purchase.Purchasable;
import com.amazon.mp3.store.account.purchase.PurchasableFactory;
import com.amazon.mp3.store.account.purchase.PurchaseClient;
import com.amazon.mp3.store.account.purchase.PurchaseClientFactory;
import com.amazon.mp3.store.account.purchase.PurchaseResult;
import com.amazon.mp3.store.metadata.Track;
import com.amazon.mp3.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class ExpiredDownloadRefresher
{
    private static final String TAG = "ExpiredDownloadRefresher";
    
    /**
     * Callbacks made on the worker thread; onFinished is called from a finally block, so it
     * follows onStarted even when the run throws.
     */
    public interface StatusListener
    {
        void onStarted();
        void onFinished(final boolean success);
    }
    
    /**
     * Background thread that refreshes one batch of expired items; a new one is created by each
     * startAsync call that finds no worker running.
     */
    private class Worker extends Thread
    {
        private List<DownloadItems> mExpiredItems;
        
        /**
         * Overall result passed to onFinished; run sets it to true at the start and clears it on a
         * fulfillment mismatch, a null purchase reply or an incomplete track reset.
         */
        private boolean mSucceeded = false;
        
        public Worker(final List<DownloadItems> expiredItems)
        {
            setName("ExpiredDownloadRefresher.Worker");
            mExpiredItems = expiredItems;
        }
        
        /**
         * Returns true only when every track stored under the item got a new remote URI and the
         * WAITING state. Example: the item has 3 stored tracks and the reply lists ASINs for 2 of
         * them, so at most 2 are reset and the method returns false, even though the item itself
         * is set to WAITING. Any exception also yields false.
         */
        private boolean storeRefreshedDownloads(final DownloadLibrary downloadLibrary, final DownloadItems oldTrackGroupItem, final PurchaseResult response)
        {
            boolean allTracksSuccessfullyReset = false;
            try
            {
                long numTracksSuccessfullyReset = 0;
                
                Log.verbose(TAG, TAG + " - storeRefreshedDownloads - 0");
                
                // Build a hashmap of the old tracks
                HashMap<String, Tracks> oldTrackMap = new HashMap<String, Tracks>();
                List<Tracks> oldTracks = downloadLibrary
                    .getTracksByDownloadItemId(oldTrackGroupItem.getId(), new ArrayList<DownloadLibraryType.Tracks>());
                for (Tracks oldTrack : oldTracks)
                {
                    Log.verbose(TAG, TAG + " - storeRefreshedDownloads - track: %s", oldTrack.toString());
                    // Keyed by ASIN; if two stored tracks share an ASIN, only the later one stays
                    // in the map and can be reset.
                    oldTrackMap.put(oldTrack.getASIN(), oldTrack);
                }
                
                // A returned track whose ASIN matches no stored track is ignored and does not
                // change the count.
                for (final Track newTrack : response.getTrackList())
                {
                    final Tracks oldTrack = oldTrackMap.get(newTrack.getASIN());
                    
                    Log.verbose(TAG, TAG + " - storeRefreshedDownloads - oldTrack: %s", String.valueOf(oldTrack));
                    
                    if (oldTrack != null)
                    {
                        // The && stops at a failed URI update, so a track whose URI could not be
                        // set keeps its old state and is not counted.
                        boolean resetSuccess =
                            oldTrack.setRemoteUri(newTrack.getValue("location"))
                                && oldTrack.setTrackItemState(DownloadItemState.WAITING);
                        
                        if (resetSuccess)
                        {
                            oldTrack.setRetryCount(0);
                            numTracksSuccessfullyReset++;
                        }
                    }
                }
                // The item is reset even when some of its tracks were not; only the return value
                // reports the shortfall.
                oldTrackGroupItem.setRetryCount(0);
                oldTrackGroupItem.setDownloadItemState(DownloadItemState.WAITING);
                allTracksSuccessfullyReset = oldTracks.size() == numTracksSuccessfullyReset;
            }
            catch (Exception e)
            {
                allTracksSuccessfullyReset = false;
                Log.warning(TAG, "storeRefreshedDownloads failed", e);
            }
            return allTracksSuccessfullyReset;
        }
        
        @Override
        public void run()
        {
            // The purchase clients built below create a Handler, which needs a Looper.
            Looper.prepare();
            // Locks the class, not the instance, so no two workers of any refresher run at once;
            // startAsync's check uses the instance lock instead.
            synchronized (ExpiredDownloadRefresher.class)
            {
                mSucceeded = true;
                try
                {
                    if (mListener != null)
                    {
                        mListener.onStarted();
                    }
                    
                    // The fulfillment setting is stored per account: its key is the setting key
                    // string, then ".", then the account's email address.
                    final String userName = (new AccountCredentials(mContext)).getEmailAddress();
                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                    final String fulfillmentSettingKey =
                        mContext.getString(R.string.setting_key_fulfillment_preference) + "." + userName;
                    // Null when nothing was ever stored, which leads to the refresh path.
                    final String fulfillment = preferences.getString(fulfillmentSettingKey, null);
                    
                    Log.verbose(TAG, TAG + " - run - 0");
                    
                    // A fulfillment mismatch means the expired items cannot be refreshed automatically
                    if ("YES".equals(fulfillment))
                    {
                        Log.verbose(TAG, TAG + " - run - 1 - fulfillment mismatch!");
                        
                        // Every item gets the mismatch state and no purchase request is sent for
                        // any of them.
                        for (final DownloadItems item : mExpiredItems)
                        {
                            item.setDownloadItemState(DownloadItemState.EXPIRED_FULFILLMENT_MISMATCH);
                        }
                        
                        mSucceeded = false;
                    }
                    else
                    {
                        final DownloadLibrary library = DownloadLibrary.getInstance(mContext);
                        
                        for (final DownloadItems item : mExpiredItems)
                        {
                            Log.verbose(TAG, TAG + " - run - 2 - item: %s", item.toString());
                        }
                        
                        // Attempt to refresh each item (separately).
                        Log.verbose(TAG, TAG + " - run - 2");
                        // Each item has its own try block, so an exception on one item does not
                        // stop the loop over the rest.
                        for (final DownloadItems item : mExpiredItems)
                        {
                            try
                            {
                                Log.verbose(TAG, TAG + " - run - 3 - attempting to refresh item: %s", item.toString());
                                
                                final RepurchaseCredentials repurchaseCredentials =
                                    new RepurchaseCredentials(mContext, item);
                                final Purchasable purchasable = PurchasableFactory.getInstance(item);
                                // An item with no purchasable sends no request and leaves
                                // mSucceeded unchanged.
                                if (purchasable != null)
                                {
                                    Log.verbose(
                                        TAG,
                                        TAG + " - run - 3a - purchasable: %s",
                                        purchasable.toString());
                                    
                                    boolean itemRefreshed = false;
                                    
                                    String purchaseUserName = item.getPurchaseUserName();
                                    
                                    PurchaseClient client;
                                    
                                    // A non-empty purchase user name selects the purchase client;
                                    // a null or empty one selects the partner service client.
                                    if (purchaseUserName != null && purchaseUserName.length() != 0)
                                    {
                                        client = PurchaseClientFactory.createPurchaseClient(mContext);
                                    }
                                    else
                                    {
                                        client = PurchaseClientFactory.createPartnerServiceClient(mContext);
                                    }
                                    
                                    // The call returns its result directly, so the loop finishes
                                    // one item before it starts the next. A null reply marks the
                                    // whole run as failed.
                                    PurchaseResult response = client.purchase(purchasable, repurchaseCredentials, null);
                                    
                                    if (response != null)
                                    {
                                        Log.verbose(TAG, TAG + " - run - 3b - PurchaseResult: %s", response.toString());
                                        
                                        itemRefreshed = storeRefreshedDownloads(library, item, response);
                                        
                                        Log.verbose(TAG, TAG + " - run - 3c - itemSucceeded: " + itemRefreshed);
                                        
                                        if (itemRefreshed == false)
                                        {
                                            mSucceeded = false;
                                        }
                                    }
                                    else
                                    {
                                        mSucceeded = false;
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                // The exception is only logged, and the loop goes on with the next
                                // item.
                                Log.warning(TAG, "failed to refresh download for order ASIN: " + item.getPurchaseASIN());
                            }
                            finally
                            {
                                // Runs from finally, so the retry time is stamped for every item
                                // the loop reaches, whether it was refreshed, skipped, failed or
                                // threw.
                                item.setPurchaseLastRetryTime(System.currentTimeMillis());
                            }
                        }
                        
                        Log.verbose(TAG, TAG + " - run - 4 - done.");
                    }
                }
                catch (Exception e)
                {
                    Log.warning(TAG, "failed due to exception", e);
                }
                finally
                {
                    // Called from finally and still inside the class lock, so the listener gets
                    // the result even after an exception.
                    if (mListener != null)
                    {
                        mListener.onFinished(mSucceeded);
                    }
                }
            }
            // Cleared after the lock is released, so the next startAsync call can start a new
            // worker.
            mWorker = null;
        }
    }
    
    /**
     * Non-null while a worker is running; startAsync checks it to refuse overlapping runs.
     */
    private Worker mWorker;
    /**
     * Optional; when it is null, no callbacks are made.
     */
    private StatusListener mListener;
    private Context mContext;
    
    public ExpiredDownloadRefresher(final Context context, final StatusListener listener)
    {
        // Keeps the application context, so the worker thread holds no shorter-lived context.
        mContext = context.getApplicationContext();
        mListener = listener;
    }
    
    /**
     * Starts a worker for the given items unless one is already running; in that case the call and
     * its list are dropped without any callback.
     */
    public void startAsync(final List<DownloadItems> expiredItems)
    {
        synchronized (this)
        {
            if (mWorker == null)
            {
                mWorker = new Worker(expiredItems);
                mWorker.start();
            }
        }
    }
}
