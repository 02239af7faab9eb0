/*
 * Turns media button key events into start-service commands for PlaybackService and registers
 * itself for those events. init must run first: it looks up the AudioManager registration methods
 * reflectively and builds the component that register and unregister pass to them. When the lookup
 * fails, registration falls back to a runtime receiver for ACTION_MEDIA_BUTTON. onReceive keeps
 * static state, whether a key is held and when the hook key was last pressed, so it acts once per
 * press and turns a quick second hook press into a skip-and-play command.
 */
package com.amazon.mp3.amp.service.player;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.amazon.mp3.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * HeadsetControlsReceiver listens for media button events
 * and starts the player service with the matching command.
 */
public class HeadsetControlsReceiver extends BroadcastReceiver {

    private static final String LOGTAG = "HeadsetControlsReceiver";
    /**
     * Threshold between two toggle pause intents to decide to send force play
     * intent.
     */
    private static final long DOUBLE_TAP_THRESHOLD_MS = 400;

    /**
     * Play and pause key codes declared locally as literal values instead of taken from KeyEvent.
     */
    private static final int KEYCODE_MEDIA_PAUSE = 127;
    private static final int KEYCODE_MEDIA_PLAY = 126;

    private AudioManager mAudioManager;
    private Context mContext;

    /**
     * Names this class within the app's package; it is passed to both reflective register and
     * unregister calls.
     */
    private ComponentName mRemoteControlResponder;

    private static Method sRegisterMediaButtonEventReceiver;
    private static Method sUnregisterMediaButtonEventReceiver;

    private static boolean sHeadsetControlMethodsAvailable;
    /**
     * Set only on the fallback path, so unregister calls unregisterReceiver only after a matching
     * manual registration.
     */
    private static boolean sReceiverManuallyRegistered;

    static HashMap<Integer, String> sKeycodeMap = new HashMap<Integer, String>();
    /**
     * Static, so the state holds across receiver instances. sKeyActionDown blocks repeated DOWN
     * events until an UP arrives. sLastClickTime is the event time of the last single hook press,
     * or 0.
     */
    private static boolean sKeyActionDown;
    private static long sLastClickTime = 0;
    static {
        // Rewind and fast forward are mapped to null, so they are ignored.

        sKeycodeMap.put(KeyEvent.KEYCODE_HEADSETHOOK,
                "com.amazon.mp3.playerservicecommand.togglepause");
        sKeycodeMap.put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                "com.amazon.mp3.playerservicecommand.togglepause");
        sKeycodeMap.put(KEYCODE_MEDIA_PLAY, "com.amazon.mp3.playerservicecommand.play");
        sKeycodeMap.put(KEYCODE_MEDIA_PAUSE, "com.amazon.mp3.playerservicecommand.pause");
        sKeycodeMap.put(KeyEvent.KEYCODE_MEDIA_STOP, "com.amazon.mp3.playerservicecommand.pause");
        sKeycodeMap.put(KeyEvent.KEYCODE_MEDIA_NEXT, "com.amazon.mp3.playerservicecommand.next");
        sKeycodeMap.put(KeyEvent.KEYCODE_MEDIA_PREVIOUS,
                "com.amazon.mp3.playerservicecommand.previous");
        sKeycodeMap.put(KeyEvent.KEYCODE_MEDIA_REWIND, null);
        sKeycodeMap.put(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, null);
    }

    /**
     * Caches both Method objects in static fields after a successful lookup. Returns false if
     * either method is missing, and callers then use the fallback registration. The class lock
     * stops concurrent init calls from racing on the caches.
     */
    private static boolean initializeHeadsetControlMethods() {
        // Look the methods up reflectively; they may be missing on some
        // platform versions.
        synchronized (HeadsetControlsReceiver.class) {
            try {
                if (sRegisterMediaButtonEventReceiver == null) {
                    sRegisterMediaButtonEventReceiver =
                        AudioManager.class.getMethod("registerMediaButtonEventReceiver",
                            new Class[] {ComponentName.class});
                }

                if (sUnregisterMediaButtonEventReceiver == null) {
                    sUnregisterMediaButtonEventReceiver =
                        AudioManager.class.getMethod("unregisterMediaButtonEventReceiver",
                                new Class[] {ComponentName.class});
                }

                Log.debug(LOGTAG, "Headset control methods are available");
                return true;
            }
            catch (NoSuchMethodException nsme) {
                Log.debug(LOGTAG, "Headset control methods are *not* available");
                return false;
            }
        }
    }

    /**
     * Invokes the given AudioManager method with the responder component and ignores a null
     * method. Exceptions thrown by the platform call are unwrapped and rethrown unchecked, while
     * an access failure is only logged.
     */
    private void invokeEventReceiver(Method method) {
        if (method == null) {
            return;
        }

        try {
            method.invoke(mAudioManager, mRemoteControlResponder);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();

            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            } else if (cause instanceof Error) {
                throw (Error)cause;
            } else {
                throw new RuntimeException(e);
            }
        } catch (IllegalAccessException e) {
            Log.error(LOGTAG, "Unexpected exception: ", e);
        }
    }

    /** Initialize the receiver */
    public void init(Context context) {
        synchronized (this) {
            // The static flag is recomputed on every init, so all instances share the latest
            // lookup result.
            sHeadsetControlMethodsAvailable = initializeHeadsetControlMethods();

            // The application context is used later to register and unregister on the fallback
            // path.
            mContext = context.getApplicationContext();

            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

            mRemoteControlResponder = new ComponentName(
                    mContext.getPackageName(),
                    HeadsetControlsReceiver.class.getName());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            final KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (keyEvent != null) {
                final int keyCode = keyEvent.getKeyCode();
                final int keyAction = keyEvent.getAction();
                final long eventTime = keyEvent.getEventTime();

                // Unmapped keys and keys mapped to null both give null here and are ignored, UP
                // events included, so they never touch sKeyActionDown.
                final String command = sKeycodeMap.get(keyCode);
                if (command != null) {
                    if (keyAction == KeyEvent.ACTION_DOWN) {
                        // Only the first DOWN of a press acts; repeats while the key is held are
                        // dropped until an UP clears the flag.
                        if (!sKeyActionDown) {
                            Log.verbose(LOGTAG, "key down: %d", keyCode);

                            // This detects the double click action on the headset button to
                            // skip to the next track and force playback. Ignore repeats.
                            if (keyCode == android.view.KeyEvent.KEYCODE_HEADSETHOOK &&
                                    (eventTime - sLastClickTime < DOUBLE_TAP_THRESHOLD_MS)) {
                                // Example: a hook press at 1000 ms sends togglepause and stores
                                // 1000. A second press at 1300 ms is 300 ms later, under 400, so
                                // it sends next_force_play instead. A second press at 1500 ms
                                // would send togglepause again.
                                context.startService(new Intent(
                                        "com.amazon.mp3.playerservicecommand.next_force_play")
                                        .setClass(context, PlaybackService.class));
                                // Double tap redeemed; set timer to zero, so that force action
                                // is not taken once more if one more tap comes within
                                // {@link #DOUBLE_TAP_THRESHOLD_MS} milliseconds.
                                sLastClickTime = 0;
                            } else {
                                context.startService(new Intent(command).setClass(context, PlaybackService.class));
                                // Only hook presses arm the double-tap timer. Any other mapped key
                                // clears it, so a following hook press cannot pair with an earlier
                                // one.
                                sLastClickTime = keyCode == KeyEvent.KEYCODE_HEADSETHOOK ? eventTime : 0;
                            }
                            sKeyActionDown = true;
                        }
                    } else {    
                        // Any non-DOWN action on a mapped key ends the press.
                        sKeyActionDown = false;
                    }
                }
            }
        }
    }

    /** Register the headset controls receiver */
    public void registerHeadsetControlsReceiver() {
        synchronized (this) {
            // The path is chosen by the last init, and register and unregister must see the same
            // value to undo each other.
            if (sHeadsetControlMethodsAvailable) {
                Log.verbose(LOGTAG, "Registering headset receiver using api");

                invokeEventReceiver(sRegisterMediaButtonEventReceiver);
            } else {
                // Use the old hacky way of registering an intent filter of type
                // ACTION_MEDIA_BUTTON
                sReceiverManuallyRegistered = true;
                Log.verbose(LOGTAG, "Manually registering headset receiver for MEDIA_BUTTON");

                // Registers this very instance, so unregister must be called on the same object.
                mContext.registerReceiver(
                        this,
                        new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
            }
        }
    }

    /** Unregister the headset controls receiver */
    public void unregisterHeadsetControlsReceiver() {
        synchronized (this) {
            if (sHeadsetControlMethodsAvailable) {
                Log.verbose(LOGTAG, "Unregistering headset receiver using api");

                invokeEventReceiver(sUnregisterMediaButtonEventReceiver);
            } else if (sReceiverManuallyRegistered) {
                sReceiverManuallyRegistered = false;

                Log.verbose(LOGTAG, "Manually unregistering receiver for MEDIA_BUTTON");

                // Unregisters the same instance that registered, after clearing the flag, so a
                // second call does nothing.
                mContext.unregisterReceiver(this);
            }
        }
    }

}
