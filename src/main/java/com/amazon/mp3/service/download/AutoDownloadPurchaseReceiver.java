/*
 * Queues newly purchased cloud tracks for download when a broadcast's sync-event-type extra equals
 * 5. The receiver starts one AsyncTask, which queries purchased tracks newer than the saved last
 * auto-download date, saves the newest date and sends a single silent ACTION_QUEUE_URI intent with
 * every track URI to the download service. A static field holds the pending task, so a second
 * event that arrives while one is running is dropped. setComponentEnabled lets other code turn
 * this receiver on or off.
 */
package com.amazon.mp3.service.download;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.amazon.mp3.R;
import com.amazon.mp3.amp.provider.MediaProvider;
import com.amazon.mp3.store.util.SettingsUtility;
import com.amazon.mp3.util.DbUtil;

import java.util.ArrayList;

public class AutoDownloadPurchaseReceiver extends BroadcastReceiver {

    /**
     * Non-null from the moment a task is handed out until its onPostExecute runs; while set, new
     * sync events start no work.
     */
    private static AddToDownloadQueueTask sAddToQueueTask = null;
    
    private static class AddToDownloadQueueTask extends AsyncTask<Context, Void, Void> {
        
        private void addToDownloadQueue(final Context context) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final String preference = context.getString(R.string.setting_key_auto_download_last_date);
            // -1 means no date has been saved yet and selects the unfiltered query below.
            final long lastDate = preferences.getLong(preference, -1);
            
            // query for new purchases using the optional condition parameter
            final String predicate;
            String[] selectionArgs;
            // With no saved date every purchased track is queued; otherwise only strictly newer
            // ones, e.g. a saved 1000 skips a track dated 1000 but queues one dated 1001.
            if (lastDate == -1) {
                predicate = null;
                selectionArgs = null;
            } else {
                predicate = "date_purchased > ?" ;
                selectionArgs = new String[] { Long.toString(lastDate) };
            }

            final Uri uri = MediaProvider.SmartPlaylists.Tracks.getContentUri("cirrus", 0L);
            Cursor c = context.getContentResolver().query(uri, 
                                                          new String[] {"luid", "date_purchased"},
                                                          predicate,
                                                          selectionArgs,
                                                          "date_purchased DESC");
            if (null != c) {
                try {
                    // An empty result sends no intent and leaves the saved date unchanged.
                    if (c.moveToFirst()) {
                        // create/populate the uri argument list
                        final ArrayList<Uri> uriArgs = new ArrayList<Uri>(c.getCount());
                        do {
                            final String luid = c.getString(0);
                            // Rows are sorted newest first, so the first row's date is the maximum
                            // and becomes the next filter bound; a non-numeric value throws here,
                            // before that date is saved.
                            final long date = Long.parseLong(c.getString(1));
                            uriArgs.add(MediaProvider.Tracks.getContentUri("cirrus", luid));
                            
                            // always the latest
                            if (c.isFirst()) {
                                // save the latest purchase date
                                SettingsUtility.setLastAutoDownloadDate(context, date);
                            }
                        } while(c.moveToNext());
                        
                        // queue it up
                        final Intent intent = DownloadServiceIntentTypes.createNewIntent(DownloadServiceIntentTypes.ACTION_QUEUE_URI, uriArgs, true);
                        // All found tracks go to the download service in one intent rather than
                        // one per track.
                        context.startService(intent);
                    }
                } finally {
                    // Runs even if parsing throws, so the cursor is always released.
                    DbUtil.closeCursor(c);
                }
            }
        }
        
        @Override
        protected Void doInBackground(Context... params) {
            // Only the first context passed to execute is used.
            addToDownloadQueue(params[0]);
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // Frees the slot so the next purchase sync event can start a fresh task.
            sAddToQueueTask = null;
        }
    }
    
    /**
     * Returns null when a task already exists, so overlapping events never run two queries at
     * once.
     */
    private AddToDownloadQueueTask getAddToQueueTaskOrNull() {
        synchronized(AutoDownloadPurchaseReceiver.class) {
            if (null != sAddToQueueTask) {
                return null;
            }
            sAddToQueueTask = new AddToDownloadQueueTask();
            return sAddToQueueTask;
        }
    }
    
    /**
     * DONT_KILL_APP keeps the running process alive while the receiver's state changes.
     */
    public static void setComponentEnabled(final Context context, final boolean enable) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, AutoDownloadPurchaseReceiver.class), 
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
                PackageManager.DONT_KILL_APP);
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A missing extra reads as 0 and falls to the default case, doing nothing.
        switch(intent.getIntExtra("com.amazon.mp3.amp.service.sync.EXTRA_SYNC_EVENT_TYPE", 0)) {
            case 5:
                
                // queue it up on a background task, unless one is already running
                final AddToDownloadQueueTask task = getAddToQueueTaskOrNull();
                if (null != task) {
                    task.execute(context);
                }
                
                break;
            default:
                // nothing to do
        }
    }
}
