/*
 * Static playback helpers: a timed wake lock, broadcasts announcing that playback is starting or
 * has stopped, and a formatter that turns a track's millisecond duration into a short label.
 */
package com.amazon.mp3.util;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.amazon.mp3.store.metadata.Track;

public class AudioPlaybackUtil {
    private static final String PLAYBACK_WAKELOCK_NAME = "AudioPlaybackUtility.WakeLock";

    public static void acquireTimedWakeLock(Context context, int timeout){
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // A new lock is made on each call and no reference is kept, so it is released only when
        // its timeout expires; this level keeps the CPU running and the screen at least dimmed.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, PLAYBACK_WAKELOCK_NAME);
        // The timeout is in milliseconds.
        wakeLock.acquire(timeout);
    }
    
    public static void broadcastPlaybackStarting(Context context) {
        Intent i = new Intent();
        // The first broadcast sends a pause command to another playback service's action; the
        // second announces this player's own starting state.
        i.setAction("com.dell.media.mediaplaybackservice");
        i.putExtra("command", "pause");
        context.sendBroadcast(i);
        
        i = new Intent();
        i.setAction("com.amazon.mp3.player.state");
        i.putExtra("command", "starting");
        context.sendBroadcast(i);
    }
    
    public static void broadcastPlaybackStopped(Context context) {
        Intent i = new Intent();
        i.setAction("com.amazon.mp3.player.state");
        i.putExtra("command", "stopped");
        context.sendBroadcast(i);            
    }
    
    /**
     * Returns "(m:ss)", for example 185000 gives "(3:05)". A missing or unparseable duration
     * gives "(0:00)", because parseLong also throws NumberFormatException on null.
     */
    public static String formatDuration(Track track){
        long duration;
        try {
            duration = Long.parseLong(track.getValue("duration"));
        } catch(NumberFormatException e) {
            duration = 0;
        }
        long seconds = (duration / 1000) % 60;
        // Minutes do not wrap at 60, so 3725000 ms gives "(62:05)".
        long minutes = (duration / 1000) / 60;
        return String.format("(%d:%02d)", minutes, seconds);
    }
}
