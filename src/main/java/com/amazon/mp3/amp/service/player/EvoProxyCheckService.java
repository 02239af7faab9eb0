/*
 * Measures, on matching device builds, how long the platform MediaPlayer takes to connect to a
 * local HTTP server socket, and records whether the device is too slow. startIfCheckRequired
 * starts the service only when isEvo matches both model and build. Each attempt runs on a worker
 * thread that binds a socket on a free port, points the shared player at it and times accept().
 * Results are posted back to the main thread through mHandler, where the counters are updated. The
 * service then either schedules another attempt or stores its verdict in the static sBadEvo and
 * stops. A delayed runnable interrupts attempts that run too long, and
 * showNotificationIfBadEvoAndNotSuppressed later reads the verdict.
 */
package com.amazon.mp3.amp.service.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.amazon.mp3.AmazonApplication;
import com.amazon.mp3.R;
import com.amazon.mp3.activity.util.UniqueCodeUtil;
import com.amazon.mp3.util.IoUtil;
import com.amazon.mp3.util.Log;
import com.amazon.mp3.view.SimpleNotification;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class EvoProxyCheckService extends Service {
    private static final String TAG = "EvoProxyCheckService";
    private static final int NOTIFICATION_ID = UniqueCodeUtil.nextUniqueCode();

    private static final int MAX_ATTEMPTS = 3;
    /**
     * REQUIRED_ATTEMPTS is both the attempt count after which a verdict is taken and the timeout
     * count that alone marks the device as bad.
     */
    private static final int REQUIRED_ATTEMPTS = 2;

    /**
     * An average connect time above this many milliseconds marks the device bad. For example,
     * attempts of 1500 and 3000 ms give 4500 / 2 = 2250, which is above the limit.
     */
    private static final int THRESHOLD_MILLIS = 2000;

    /**
     * An attempt starts 1000 ms after it is scheduled and is interrupted at 3000 ms. This leaves
     * it about 2000 ms to connect before it counts as a timeout.
     */
    private static final int DELAY_BEFORE_INTERRUPT_MILLIS = 3000;
    private static final int DELAY_BETWEEN_ATTEMPTS_MILLIS = 1000;

    public static final String EVO_MODEL = "PC36100";
    public static final String EVO_VERSION = "3.70.651.1";
    public static final String EVO_SHIFT_MODEL = "PG06100";
    public static final String EVO_SHIFT_VERSION = "1.17.651.1";

    public static final String ACTION_START_EVO_PROXY_CHECK =
            "com.amazon.mp3.player.service.ACTION_START_EVO_PROXY_CHECK";

    private int mTotalAttempts;
    private int mSuccessfulAttempts;
    private int mTimeouts;
    private int mTotalMillis;

    /**
     * Shared across service instances and guarded by the class lock. The worker thread prepares
     * and resets it, while onDestroy releases it on the main thread.
     */
    private static MediaPlayer sMediaPlayer;
    /**
     * Holds the verdict of the last finished check. It stays false until a check reaches
     * REQUIRED_ATTEMPTS, and it outlives the service because it is static.
     */
    private static boolean sBadEvo = false;

    private Handler mHandler = new Handler();
    /**
     * The worker of the attempt in progress, or null between attempts, which is what lets
     * scheduleNextAttempt start a new one. It is only read and written on the main thread.
     */
    private Thread mCurrentThread;

    /** Start an attempt. */
    private Runnable mStartRunnable = new Runnable() {
        @Override
        public void run() {
            mCurrentThread = new EvoProxyCheckThread();
            mCurrentThread.start();
        }
    };

    /** Interrupt the current attempt. */
    private Runnable mInterruptRunnable = new Runnable() {
        @Override
        public void run() {
            // Interrupting also closes the worker's server socket, so a blocked accept() throws
            // and the attempt is counted as a timeout.
            if (mCurrentThread != null) {
                mCurrentThread.interrupt();
                mCurrentThread = null;
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();

        // The first attempt starts after DELAY_BETWEEN_ATTEMPTS_MILLIS. A repeated startService on
        // a running instance does not call onCreate again, so it does not begin a second check.
        scheduleNextAttempt();
    }

    @Override
    public IBinder onBind(Intent i) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        // Releases the player under the class lock so a worker inside prepareMediaPlayer or its
        // finally block cannot use a released player. The next prepare then creates a fresh one.
        synchronized (EvoProxyCheckService.class) {
            if (sMediaPlayer != null) {
                sMediaPlayer.release();
                sMediaPlayer = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Called from the worker's finally block with the connect time, or -1 when no connection was
     * accepted. It hops to the main thread so that counters and scheduling change on one thread.
     */
    private void onThreadFinished(final long connectTimeMillis) {
        // Bridge to the main thread.

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCurrentThread = null;

                // Drops the pending interrupt for the attempt that just ended, so it cannot fire
                // against the next attempt's thread.
                removeCallbacks();

                // Track the number of successful & total attempts
                mTotalAttempts++;
                // Only accepted connections add to mTotalMillis, but the average divides by all
                // attempts, so a failed attempt counts as 0 ms. For example, 3000 ms plus one
                // failure gives 3000 / 2 = 1500, which is not bad by average.
                if (connectTimeMillis > -1) {
                    mTotalMillis += connectTimeMillis;
                    mSuccessfulAttempts++;
                }

                // Continue until we hit the minimum attempts
                if (mTotalAttempts >= REQUIRED_ATTEMPTS) {
                    // Mark as bad Evo if we either exceed the threshold on average
                    // or have too many timeouts
                    sBadEvo = (mTotalMillis / mTotalAttempts > THRESHOLD_MILLIS ||
                            mTimeouts >= REQUIRED_ATTEMPTS);
                    // Stopping the service leads to onDestroy, which releases the shared player.
                    stopSelf();
                } else if (mTotalAttempts >= MAX_ATTEMPTS) {
                    stopSelf();
                } else {
                    // Make another attempt
                    scheduleNextAttempt();
                }
            }
        });
    }

    /**
     * True only when Build.MODEL and Build.DISPLAY exactly equal one of the two model/build pairs
     * above; any other build skips the check.
     */
    public static final boolean isEvo() {
        final boolean correctEvoVersion = EVO_VERSION.equals(Build.DISPLAY) &&
            EVO_MODEL.equals(Build.MODEL);
        final boolean correctEvoShiftVersion = EVO_SHIFT_VERSION.equals(Build.DISPLAY) &&
            EVO_SHIFT_MODEL.equals(Build.MODEL);
        return correctEvoVersion || correctEvoShiftVersion;
    }

    public static boolean isBadEvo() {
        return sBadEvo;
    }

    private static MediaPlayer prepareMediaPlayer(final Context context, final int port)
            throws IOException {
        synchronized (EvoProxyCheckService.class) {
            if (sMediaPlayer == null) {
                sMediaPlayer = new MediaPlayer();
                sMediaPlayer.setVolume(0.0f, 0.0f);
                sMediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
                sMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }

            final String url = String.format(
                    "http://%s:%d",
                    InetAddress.getLocalHost().getHostAddress(),
                    port);

            sMediaPlayer.reset();
            sMediaPlayer.setDataSource(url);
            sMediaPlayer.prepareAsync();
        }

        return sMediaPlayer;
    }

    private void removeCallbacks() {
        mHandler.removeCallbacks(mStartRunnable);
        mHandler.removeCallbacks(mInterruptRunnable);
    }

    /**
     * Does nothing while an attempt is running. Otherwise it replaces any pending start/interrupt
     * pair with a new pair timed from now.
     */
    private void scheduleNextAttempt() {
        if (mCurrentThread == null) {
            removeCallbacks();

            mHandler.postDelayed(mStartRunnable, DELAY_BETWEEN_ATTEMPTS_MILLIS);

            // Once we exceed the threshold for failure, interrupt
            // the attempt; it is then counted as a timeout (see run())
            mHandler.postDelayed(mInterruptRunnable, DELAY_BEFORE_INTERRUPT_MILLIS);
        }
    }

    /**
     * Does nothing until a finished check has set sBadEvo.
     */
    public static void showNotificationIfBadEvoAndNotSuppressed() {
        if (isBadEvo()) {
            showNotificationIfNotSuppressed();
        }
    }

    private static void showNotificationIfNotSuppressed() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(AmazonApplication.getContext());
        // Reads the same key that the dialog's checkbox writes. The default of false means the
        // notification shows until the user opts out.
        final boolean suppressed =
            prefs.getBoolean(
                    AmazonApplication.getContext().getString(
                            R.string.setting_key_suppress_evo_proxy_check),
                            false);

        if (!suppressed) {
            final Intent intent =
                new Intent(AmazonApplication.getContext(), EvoProxyCheckActivity.class);

            // Tapping the notification opens EvoProxyCheckActivity and its dialog.
            final SimpleNotification notification = new SimpleNotification(
                    AmazonApplication.getContext(),
                    R.drawable.icon_dialog_warning,
                    AmazonApplication.getContext().getString(
                            R.string.dmusic_playback_evo_proxy_notification_title),
                    AmazonApplication.getContext().getString(
                            R.string.dmusic_playback_evo_proxy_notification_desc),
                    intent);

            // Dismiss the warning once it is tapped
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            final NotificationManager nm = (NotificationManager) AmazonApplication.getContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // The id is fixed for the life of the process, so repeated calls replace the shown
            // notification instead of adding another.
            nm.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Starts the check only on matching builds.
     */
    public static final void startIfCheckRequired(final Context context) {
        if (isEvo()) {
            context.startService(new Intent(ACTION_START_EVO_PROXY_CHECK).setClass(context, EvoProxyCheckService.class));
        }
    }

    /**
     * One attempt: binds a server socket, prepares the player against it and times how long the
     * player takes to connect.
     */
    private final class EvoProxyCheckThread extends Thread {
        private ServerSocket mServerSocket;

        public EvoProxyCheckThread() {
            setName("EvroProxyCheckService.Worker");
            setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void interrupt() {
            // Locks the thread object, as run() does, so either run() sees the interrupt flag
            // before creating the socket, or the socket already exists and is closed here, which
            // unblocks accept().
            synchronized (this) {
                super.interrupt();
                IoUtil.close(mServerSocket);
            }
        }

        @Override
        public void run() {
            long connectTimeMillis = -1;
            Socket clientSocket = null;

            try {
                final InetSocketAddress serverAddress =
                        new InetSocketAddress(InetAddress.getLocalHost(), 0);

                long startTime = 0;

                synchronized (this) {
                    // Returning here still runs the finally block, so the attempt is reported as
                    // failed without counting as a timeout.
                    if (isInterrupted()) {
                        return;
                    }

                    mServerSocket = new ServerSocket();
                    mServerSocket.bind(serverAddress);

                    // Timing starts just before prepare, so it covers the player's setup as well
                    // as its connection.
                    startTime = System.currentTimeMillis();
                    prepareMediaPlayer(EvoProxyCheckService.this, mServerSocket.getLocalPort());
                }

                // Wait for a connection to the socket
                clientSocket = mServerSocket.accept();
                if (clientSocket != null) {
                    connectTimeMillis = System.currentTimeMillis() - startTime;
                }
            } catch (SocketException ex) {
                // Closing the socket from interrupt() makes accept() throw SocketException, which
                // is counted as a timeout. Other I/O errors are only logged and leave
                // connectTimeMillis at -1.
                mTimeouts++;
            } catch (IOException ex) {
                Log.info(TAG, "EvoProxyCheckThread: IOException %s", ex.toString());
            } finally {
                IoUtil.close(mServerSocket);
                IoUtil.close(clientSocket);
                onThreadFinished(connectTimeMillis);

                synchronized (EvoProxyCheckService.class) {
                    if (sMediaPlayer != null) {
                        // Returns the shared player to idle after every attempt, ending any
                        // prepare still in progress.
                        sMediaPlayer.reset();
                    }
                }
            }
        }
    }
}
