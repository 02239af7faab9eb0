package com.amazon.mp3.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;

import com.amazon.mp3.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Implements the API compatibility shim for startForeground()
 * and stopForeground() for backwards compatibility.
 */
public abstract class ServiceBase extends Service {
    private static final String LOGTAG = "ServiceBase";

    /**
     * Utility type array to define that startForeground
     * requires two parameters: an Integer and a Notification.
     */
    @SuppressWarnings("unchecked")
    private static final Class[] START_FOREGROUND_SIGNATURE = new Class[] {
        int.class, Notification.class
    };

    /**
     * Utility type array to define that stopForeground
     * requires one Boolean parameter.
     */
    @SuppressWarnings("unchecked")
    private static final Class[] STOP_BACKGROUND_SIGNATURE = new Class[] {
        boolean.class
    };

    /**
     * A reference to the system's NotificationManager.
     * Used to dispatch notifications.
     */
    private NotificationManager mNM = null;

    /**
     * Reference to the startForeground API if it exists.
     */
    private Method mStartForeground;

    /**
     * Reference to the stopForeground API if it exists
     */
    private Method mStopForeground;

    /**
     * A pool of objects used with mStartForeground.
     */
    private Object[] mStartForegroundArgs = new Object[2];

    /**
     * A pool of objects used with mStopForeground.
     */
    private Object[] mStopForegroundArgs = new Object[1];
    
    @Override
    public void onCreate() {
        super.onCreate();

        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        try {
            // getMethod also finds public methods inherited from Service. If either method is
            // missing, the catch leaves both null, and both wrappers use the old API.
            mStartForeground = getClass().getMethod(
                   "startForeground",
                   START_FOREGROUND_SIGNATURE);

            mStopForeground = getClass().getMethod(
                   "stopForeground",
                   STOP_BACKGROUND_SIGNATURE);

        } catch (NoSuchMethodException e) {
            // Running on an older version of the SDK:
            mStartForeground = mStopForeground = null;
        }
    }
    /**
     * This is a wrapper around the new startForeground method,
     * using the older APIs if it is not available.
     */
    protected void startForegroundCompat(int id, Notification notification) {
        if (mStartForeground != null) {
            // The argument arrays are reused on every call, so calls on one instance must not
            // overlap.
            mStartForegroundArgs[0] = Integer.valueOf(id);
            mStartForegroundArgs[1] = notification;
            try {
                // A failed invoke is only logged. The return below means the old API is not tried
                // as a fallback.
                mStartForeground.invoke(this, mStartForegroundArgs);

            } catch (InvocationTargetException e) {
                Log.warning(LOGTAG, "Unable to invoke startForeground", e);

            } catch (IllegalAccessException e) {
                Log.warning(LOGTAG, "Unable to invoke startForeground", e);

            }
            return;
        }

        // Fall back on the old API.
        setForeground(true);
        // mNM is set in onCreate, so subclasses must call super.onCreate before using these
        // wrappers.
        mNM.notify(id, notification);
    }

    /**
     * This is a wrapper around the new stopForeground method,
     * using the older APIs if it is not available.
     */
    protected void stopForegroundCompat(int id) {
        if (mStopForeground != null) {
            // True also removes the foreground notification, so id is not needed on this path.
            mStopForegroundArgs[0] = Boolean.TRUE;
            try {
                mStopForeground.invoke(this, mStopForegroundArgs);

            } catch (InvocationTargetException e) {
                Log.warning(LOGTAG, "Unable to invoke stopForeground", e);

            } catch (IllegalAccessException e) {
                Log.warning(LOGTAG, "Unable to invoke stopForeground", e);

            }
            return;
        }

        // Fall back on the old API.
        // Note to cancel BEFORE changing the foreground state, since we could be killed at that point.
        mNM.cancel(id);
        setForeground(false);
    }

}
