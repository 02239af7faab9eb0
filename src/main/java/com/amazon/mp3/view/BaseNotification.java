package com.amazon.mp3.view;

import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.amazon.mp3.R;

/**
 * Base class for notifications to be placed in the notifications bar.
 * Provides the notification text colors for the running platform version.
 */
public abstract class BaseNotification extends Notification {

    protected Context mContext;

    /**
     * Constructor for BaseNotification.
     */
    public BaseNotification(Context context) {
        // Holding the application context means a passed-in activity is not retained by this
        // object.
        mContext = context.getApplicationContext();
    }

    /**
     * Gets the primary text color for the notification
     * @return the primary text color for the notification
     */
    public static int getPrimaryTextColor(Context context) {
        int sdkVersion = Build.VERSION.SDK_INT;
        Resources resources = context.getResources();
        // The newest version is checked first because each test is ">=". API 11 and up uses the
        // honeycomb color, 9 and 10 the gingerbread color, and below 9 the oldest.
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            return resources.getColor(R.color.notification_primary_honeycomb);
        } else if(sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
            return resources.getColor(R.color.notification_primary_gingerbread);
        } else {
            return resources.getColor(R.color.notification_primary_pre_gingerbread);
        }
    }

    /**
     * Gets the secondary text color for the notification
     * @return the secondary text color for the notification
     */
    public static int getSecondaryTextColor(Context context) {
        // The version thresholds match getPrimaryTextColor so both colors come from the same set.
        int sdkVersion = Build.VERSION.SDK_INT;
        Resources resources = context.getResources();
        if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
            return resources.getColor(R.color.notification_secondary_honeycomb);
        } else if(sdkVersion >= Build.VERSION_CODES.GINGERBREAD) {
            return resources.getColor(R.color.notification_secondary_gingerbread);
        } else {
            return resources.getColor(R.color.notification_secondary_pre_gingerbread);
        }
    }
}
