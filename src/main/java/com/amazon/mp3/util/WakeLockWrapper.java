/*
 * Keeps the CPU running and Wi-Fi active together by holding a partial wake lock and a Wi-Fi lock,
 * both tagged WakeLockWrapper. acquire and release take the instance lock and handle each lock on
 * its own, so a failure with one is logged and does not stop the other. delayedRelease posts
 * release to the application's default handler, which runs it after the delay on that handler's
 * thread.
 */
package com.amazon.mp3.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.amazon.mp3.AmazonApplication;

/**
 * WakeLock helper class to encapsulate managing WakeLocks
 */
public class WakeLockWrapper {
    private static final String TAG = "WakeLockWrapper";

    private WakeLock mWakeLock;
    private WifiLock mWifiLock;

    public void acquire(Context context) {
        // Allow only one thread to invoke acquire / release at a time.
        synchronized (this) {
            // Each lock is created only while its field is null, so repeat calls neither stack nor
            // re-acquire.
            if (mWakeLock == null) {
                try {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                    mWakeLock.acquire();
                } catch (Exception e) {
                    // A lock that was created but failed to acquire is dropped, leaving the field
                    // null so a later call tries again.
                    mWakeLock = null;
                    Log.warning(TAG, "Failed to acquire WakeLock", e);
                }

                if (mWakeLock != null) {
                    Log.debug(TAG, "Acquired WakeLock");
                }
            }

            if (mWifiLock == null) {
                try {
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    mWifiLock = wm.createWifiLock(TAG);
                    mWifiLock.acquire();
                } catch (Exception e) {
                    mWifiLock = null;
                    Log.warning(TAG, "Failed to acquire WifiLock", e);
                }

                if (mWifiLock != null) {
                    Log.debug(TAG, "Acquired WifiLock");
                }
            }
        }
    }

    public void delayedRelease(long delay) {
        synchronized (this) {
            // Release the locks after the given delay.
            AmazonApplication.getDefaultHandler().postDelayed( new Runnable() {
                @Override
                public void run() {
                    release();
                }
            }, delay);
        }
    }

    public void release() {
        // Allow only one thread to invoke acquire / release at a time.
        synchronized (this) {
            if (mWakeLock != null) {
                try {
                    mWakeLock.release();
                    // Only a successful release clears the field; after a failure the lock stays
                    // referenced and the next release tries again.
                    mWakeLock = null;
                } catch (Exception e) {
                    Log.warning(TAG, "Failed to release WakeLock", e);
                }

                if (mWakeLock == null) {
                    Log.debug(TAG, "WakeLock released");
                }
            }

            if (mWifiLock != null) {
                try {
                    mWifiLock.release();
                    mWifiLock = null;
                } catch (Exception e) {
                    Log.warning(TAG, "Failed to release WifiLock", e);
                }

                if (mWifiLock == null) {
                    Log.debug(TAG, "WifiLock released");
                }
            }
        }
    }
}
