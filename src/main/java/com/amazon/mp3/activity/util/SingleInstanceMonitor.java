package com.amazon.mp3.activity.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.amazon.mp3.util.Log;

import java.util.HashMap;

/**
 * Used internally on activities designed to run once throughout the
 * app's lifecycle. When a new instance of the given activity is started, 
 * all other currently running instances will automatically finish.
 */
public class SingleInstanceMonitor {

    private static final String TAG = "SingleInstanceMonitor";
    
    private static final String ACTION_NEW_INSTANCE_STARTED = 
        "com.amazon.mp3.ACTION_NEW_INSTANCE_STARTED";

    private static final String EXTRA_INSTANCE_TYPE = 
        "com.amazon.mp3.activity.EXTRA_INSTANCE_TYPE";

    private static final String EXTRA_INSTANCE_ID =
        "com.amazon.mp3.activity.EXTRA_INSTANCE_ID";

    private static final IntentFilter INTENT_FILTER = new IntentFilter();
    
    static {
        INTENT_FILTER.addAction(ACTION_NEW_INSTANCE_STARTED);
    }
    
    /**
     * Maps each activity class name to the id of its most recently started instance. The map is
     * shared by all monitors in the process.
     */
    private static HashMap<String, Integer> sLastInstanceIdMap = 
        new HashMap<String, Integer>();
    
    private Activity mActivity;
    /**
     * Each monitor gets a distinct id from the shared counter.
     */
    private int mInstanceId = UniqueCodeUtil.nextUniqueCode();
    private String mInstanceType;

    public SingleInstanceMonitor(Activity activity) {
        mInstanceType = activity.getClass().getName();
        mActivity = activity;
    }
    
    public void onCreate(Bundle savedInstanceState) {
        // Registration here must be paired with the unregister in onDestroy.
        mActivity.registerReceiver(mInstanceStartedReceiver, INTENT_FILTER);
    }
    
    public void onDestroy() {
        mActivity.unregisterReceiver(mInstanceStartedReceiver);
    }
    
    public void onStart() {
        // A type seen for the first time is only recorded. The current latest instance restarting
        // sends nothing. Any other instance becomes the latest and tells its older siblings to
        // finish.
        Integer lastInstanceId = sLastInstanceIdMap.get(mInstanceType);
        if (lastInstanceId == null) {
            // this is a new activity type
            sLastInstanceIdMap.put(mInstanceType, mInstanceId);

        } else if (mInstanceId == lastInstanceId) {
            // this instance is already the latest one of its type
        
        } else {
            // this is a newly started instance
            sLastInstanceIdMap.put(mInstanceType, mInstanceId);
            
            // notify all other instances of the same activity type to finish
            Intent intent = new Intent(ACTION_NEW_INSTANCE_STARTED);
            intent.putExtra(EXTRA_INSTANCE_TYPE, mInstanceType);
            intent.putExtra(EXTRA_INSTANCE_ID, mInstanceId);
            // The sender's own receiver also gets this broadcast; the id check below makes it
            // ignore it.
            mActivity.sendBroadcast(intent);
        }
    }
    
    
    private BroadcastReceiver mInstanceStartedReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            if (!mInstanceType.equals(intent.getStringExtra(EXTRA_INSTANCE_TYPE))) {
                // this isn't our type of activity
                return;
            }

            // The -1 default never matches, because instance ids start at 10000.
            int senderId = intent.getIntExtra(EXTRA_INSTANCE_ID, -1);
            if (senderId == mInstanceId) {
                // don't need to finish ourselves
                return;
            }
            
            Log.info(TAG, "Finishing instance: %s (%d)", mInstanceType, mInstanceId);
            mActivity.finish();
        }
        
    };
    
}
