/*
 * Re-runs PersistentLog.initializeStoragePath on every broadcast received, recomputing the log
 * path from current storage.
 */
package com.amazon.mp3.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for media mount broadcast.
 */
public class MediaMountListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PersistentLog.initializeStoragePath();
    }

}
