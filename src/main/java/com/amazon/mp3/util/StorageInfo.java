/*
 * Reports device storage: free bytes on the data partition, and whether internal and external
 * storage are mounted. A static check warns the user with a notification and stops two services
 * when data space drops under 1 MB. getInstance picks a subclass on each call: one reaches
 * internal-storage methods on Environment by reflection when all three exist, the other throws
 * DeviceNotAvailableException for internal storage. External storage comes from the public
 * Environment calls, and the availability checks turn DeviceNotAvailableException into false.
 */
package com.amazon.mp3.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;

import com.amazon.mp3.R;
import com.amazon.mp3.activity.BaseActivity;
import com.amazon.mp3.service.LocaleService;
import com.amazon.mp3.service.download.DownloadService;
import com.amazon.mp3.store.activity.StorefrontActivity;

import java.io.File;
import java.lang.reflect.Method;

public abstract class StorageInfo {
    @SuppressWarnings("unused")
    private static final String LOGTAG = "StorageInfo";

    /**
     * Checks if the Data partitions has less than 1 MB available
     * 
     * @return <code>true</code> if the free space is less than 1 MB;
     *         <code>false</code> otherwise
     */
    public static boolean isDataPartitionFull() {
        // 1024 × 1024 = 1,048,576 bytes, so 1,048,575 free bytes counts as full.
        return getFreeSpace() < (1024L * 1024L);
    }

    /**
     * Checks if the Data partition has less than 1 MB and if true, calls
     * {@link BaseActivity#setLowMemory} and displays a notification
     * 
     * @param ctx The Context for the current application component
     */
    public static void showNotificationIfDiskFull(Context ctx) {
        if (isDataPartitionFull()) {
            BaseActivity.setLowMemory(StorageInfo.class, false);

            // notify the user
            final NotificationManager notificationManager = (NotificationManager) ctx
                    .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
            final Notification notification = new Notification(R.drawable.icon_notification_warning,
                ctx.getString(R.string.dmusic_lowspace_notification_title),
                System.currentTimeMillis());
            Intent intent = new Intent(ctx, StorefrontActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Tapping the notification opens the storefront; SINGLE_TOP reuses an instance already
            // on top instead of stacking another.
            PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
            notification.setLatestEventInfo(
                    ctx.getApplicationContext(),
                    ctx.getString(R.string.dmusic_lowspace_notification_title),
                    ctx.getString(R.string.dmusic_lowspace_notification_desc), pendingIntent);
            // With the fixed id 1, each repeat replaces the earlier warning instead of adding a
            // second one.
            notificationManager.notify(1, notification);

            // stop locale service if running
            ctx.stopService(new Intent(ctx, LocaleService.class));

            // stop download service if running
            ctx.stopService(new Intent(ctx, DownloadService.class));
        }
    }

    /**
     * Chosen when the reflective methods are missing: internal storage counts as absent, so
     * isInternalStorageAvailable and allDrivesMounted return false.
     */
    private static class DefaultStorageInfo extends StorageInfo {
        @Override
        public File getInternalStorageDirectory() throws DeviceNotAvailableException {
            throw new DeviceNotAvailableException();
        }

        @Override
        public String getInternalStorageState() throws DeviceNotAvailableException {
            throw new DeviceNotAvailableException();
        }
    }

    private static class HtcWithInternalStorageInfo extends StorageInfo {
        /**
         * Looked up once when the class loads; a null here marks the device unsupported.
         */
        private static Method sGetSupportedStorages;
        private static Method sGetPhoneStorageState;
        private static Method sGetPhoneStorageDirectory;

        static {
            // Lookups run in order, so a missing method leaves its own field and every later one
            // null.
            try {
                sGetSupportedStorages = Environment.class.getMethod("getSupportedStorages");
                sGetPhoneStorageState = Environment.class.getMethod("getPhoneStorageState");
                sGetPhoneStorageDirectory = Environment.class.getMethod("getPhoneStorageDirectory");
            } catch ( NoSuchMethodException ignored ) {}
        }

        private HtcWithInternalStorageInfo() {
            super();
        }

        public static boolean isCurrentDeviceSupported() {
            // All three must resolve for getInstance to choose this variant.
            return sGetSupportedStorages != null &&
                   sGetPhoneStorageState != null &&
                   sGetPhoneStorageDirectory != null;
        }

        @Override
        public File getInternalStorageDirectory() throws DeviceNotAvailableException {
            try {
                // The methods are static, so the receiver is null; any failure, including a result
                // of the wrong type, becomes DeviceNotAvailableException.
                return (File) sGetPhoneStorageDirectory.invoke(null);
            } catch ( Exception e ) {
                throw new DeviceNotAvailableException(e);
            }
        }

        @Override
        public String getInternalStorageState() throws DeviceNotAvailableException {
            try {
                return (String) sGetPhoneStorageState.invoke(null);
            } catch ( Exception e ) {
                throw new DeviceNotAvailableException(e);
            }
        }
    }

    /**
     * Builds a new object on every call; nothing is cached.
     */
    public static StorageInfo getInstance() {
        if ( HtcWithInternalStorageInfo.isCurrentDeviceSupported() ) {
            return new HtcWithInternalStorageInfo();
        }

        return new DefaultStorageInfo();
    }

    /**
     * @return available free space in bytes
     */
    private static long getFreeSpace() {
        final StatFs fs = new StatFs(
                Environment.getDataDirectory().getAbsolutePath());
        // Cast to long before multiplying, since 600,000 blocks × 4,096 bytes = 2,457,600,000
        // overflows int.
        return (long) fs.getAvailableBlocks() * fs.getBlockSize();
    }

    /**
     * Private, so only the nested classes can extend StorageInfo.
     */
    private StorageInfo() {}

    public File getExternalStorageDirectory() throws DeviceNotAvailableException {
        return Environment.getExternalStorageDirectory();
    }

    public String getExternalStorageState() throws DeviceNotAvailableException {
        return Environment.getExternalStorageState();
    }

    public abstract File getInternalStorageDirectory() throws DeviceNotAvailableException;
    public abstract String getInternalStorageState() throws DeviceNotAvailableException;

    public final boolean allDrivesMounted() {
        try {
            // Asks a fresh getInstance rather than this object, so the answer is the same
            // whichever instance is called; the two checks below do the same.
            StorageInfo sInfo = StorageInfo.getInstance();
            String internalState = sInfo.getInternalStorageState();
            String externalState = sInfo.getExternalStorageState();

            // Both states must equal MEDIA_MOUNTED exactly; read-only media counts as not mounted.
            return Environment.MEDIA_MOUNTED.equals(internalState) &&
                   Environment.MEDIA_MOUNTED.equals(externalState);
        } catch (DeviceNotAvailableException e) {
            return false;
        }
    }

    /**
     * @return <code>true</code> if External Storage is available; <code>false</code> otherwise
     */
    public final boolean isExternalStorageAvailable() {
        try {
            return Environment.MEDIA_MOUNTED
                .equals(StorageInfo.getInstance().getExternalStorageState());
        } catch (DeviceNotAvailableException e) {
            return false;
        }
    }

    /**
     * @return <code>true</code> if primary Storage is available; <code>false</code> otherwise
     */
    public final boolean isInternalStorageAvailable() {
        try {
            return Environment.MEDIA_MOUNTED
                .equals(StorageInfo.getInstance().getInternalStorageState());
        } catch (DeviceNotAvailableException e) {
            return false;
        }
    }

    /**
     * @return if either Internal or External Storage are available
     */
    public final boolean isStorageAvailable() {
        // Internal storage is checked first; external is queried only when internal is not
        // mounted.
        if (!isInternalStorageAvailable() && !isExternalStorageAvailable()) {
            return false;
        }

        return true;
    }

    /**
     * Thrown when can not access device storage
     */
    public static class DeviceNotAvailableException extends Exception {
        private static final long serialVersionUID = 4478546289470761494L;

        DeviceNotAvailableException() {
            super();
        }

        DeviceNotAvailableException(Exception e) {
            super(e);
        }
    }
}
