/*
 * Holds at most one wake lock per instance, tagged with the given name and set to wake the device
 * when taken. acquire and release are serialized on the instance, repeat calls to either do
 * nothing, and finalization releases a lock still held.
 */
package com.amazon.mp3.util;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

public class WakeLockHelper {
    private static final String TAG = "WakeLockHelper";

    private String mName = "(unnamed)";
    private WakeLock mWakeLock;

    public WakeLockHelper(String name) {
        mName = name;
    }

    private void acquire(Context context, int lockType) {
        synchronized(this) {
            // Only do this once
            if (mWakeLock == null) {
                PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                // While a lock is held, a second acquire is ignored even when it asks for the
                // other type; release first to switch.
                mWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | lockType, mName);
                mWakeLock.acquire();
                Log.debug(TAG, mName+" WakeLock acquired");
            }
        }
    }

    public void acquireFull(Context context) {
        acquire(context, PowerManager.FULL_WAKE_LOCK);
    }

    public void acquirePartial(Context context) {
        acquire(context, PowerManager.PARTIAL_WAKE_LOCK);
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    public void release() {
        synchronized(this) {
            if (mWakeLock != null) {
                mWakeLock.release();
                // Clearing the field lets a later acquire create a fresh lock and makes a repeated
                // release do nothing.
                mWakeLock = null;
                Log.debug(TAG, mName+" WakeLock released");
            }
        }
    }
}
