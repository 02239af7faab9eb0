package com.amazon.mp3.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Debug;

import com.amazon.mp3.amp.provider.source.nowplaying.NowPlaying;
import com.amazon.mp3.service.error.CirrusError;
import com.amazon.mp3.service.error.CirrusErrorLogger;

public class ExitCheck {
    
    public static final String CHECK_PREFS = "ExitCheckPrefs";
    public static final String CHECK_SERVICE = "ServiceRunning";
    public static final String CHECK_ACTIVITY = "ActivityRunning";
    /** stores which process we *think* the activity is running in */
    public static final String CHECK_ACTIVITY_PID = "ActivityRunningPid";
        
    /**
     * If a previous run left the flag set under a different process id, that process ended without
     * exitActivity and is reported as an unexpected shutdown. A flag left set under the same pid
     * is not reported.
     */
    public synchronized static void enterActivity(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(ExitCheck.CHECK_PREFS, Context.MODE_PRIVATE);
        boolean wasActivityRunning = prefs.getBoolean(CHECK_ACTIVITY, false);
        
        int pid = android.os.Process.myPid();
        int runningPid = prefs.getInt(CHECK_ACTIVITY_PID, Integer.MIN_VALUE); // using Min value so we always fail
                                                                                // the equality check
        Editor e = prefs.edit();
        
        // mark as running in this process, even if it was already marked as running here
        e.putBoolean(CHECK_ACTIVITY, true);
        e.putInt(CHECK_ACTIVITY_PID, pid);
        // commit() writes synchronously, so the flag is persisted before the activity goes on.
        e.commit();
        
        // still marked as running from another process: the previous process ended unexpectedly
        if (wasActivityRunning && runningPid != pid) {
            // Nothing is cleared or logged while a debugger is attached or awaited.
            if (!Debug.isDebuggerConnected() && !Debug.waitingForDebugger()) {
                NowPlaying.getInstance(activity).clear();
                CirrusErrorLogger.getInstance().log(CirrusError.UNEXPECTED_SHUTDOWN, "Detected unexpected shutdown");
            }
        }
    }
    
    public synchronized static void exitActivity(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(ExitCheck.CHECK_PREFS, Context.MODE_PRIVATE);
        Editor e = prefs.edit();
        // Only the flag is cleared. The stored pid is left in place and is overwritten on the next
        // enterActivity.
        e.putBoolean(CHECK_ACTIVITY, false);
        e.commit();
    }
}
