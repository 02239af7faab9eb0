/*
 * Appends log records as indented JSON objects to a file on external storage. The static
 * initializer and MediaMountListener both call initializeStoragePath, which sets the shared
 * sLogFilePath only while non-critical logging is enabled. Both log overloads build a record and
 * hand it to writeToFile, which skips writing when the path is empty.
 */
package com.amazon.mp3.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PersistentLog {

    /**
     * Null until initializeStoragePath runs with logging enabled, empty when storage is
     * unavailable, otherwise the file path.
     */
    private static String sLogFilePath;

    static {
        // Runs on first use of the class, so the path depends on the logging flag at that moment.
        initializeStoragePath();
    }
    
    public static String getLogFilePath() {
        return sLogFilePath;
    }

    public static void initializeStoragePath() {

        // Returns without touching the path, so a previous value, possibly null, is kept.
        if (!Log.getNonCriticalLoggingEnabled()) {
            return;
        }

        StorageInfo storageInfo = StorageInfo.getInstance();
        if (!storageInfo.isExternalStorageAvailable()) {
            sLogFilePath = "";
            return;
        }

        try {
            // Creating the parent directories lets writeToFile open the file in append mode;
            // mkdirs' result is ignored.
            sLogFilePath = storageInfo.getExternalStorageDirectory() + "/amazonmp3/log.txt";
            File f = new File(sLogFilePath);
            File parent = f.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
        } catch (StorageInfo.DeviceNotAvailableException e) {
            sLogFilePath = "";
            e.printStackTrace();
        } catch (SecurityException e) {
            // The path assigned just above is kept even though the directories may not exist.
            e.printStackTrace();
        }
    }

    /**
     * A null tr throws NullPointerException at getStackTrace, which the handler below reports to
     * logcat instead of writing a record.
     */
    public static void log(String level, String tag, String msg, Throwable tr) {
        if (!StorageInfo.getInstance().isExternalStorageAvailable()) {
            return;
        }

        try {
            Calendar now = new GregorianCalendar();

            JSONObject logNode = new JSONObject();
            // Calendar.MONTH is zero-based
            logNode.put("date", String.format("%d/%d/%d", now.get(Calendar.MONTH) + 1,
                    now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.YEAR)));
            logNode.put("level", level);
            logNode.put("tag", tag);
            logNode.put("message", msg);

            StringBuffer stackTrace = new StringBuffer();
            // Each frame goes on its own line; the exception's message and cause are not recorded.
            for (StackTraceElement stackTraceElement : tr.getStackTrace()) {
                stackTrace.append(stackTraceElement.toString()).append('\n');
            }
            
            logNode.put("stackTrace", stackTrace);

            writeToFile(logNode);
        } catch (FileNotFoundException e) {
            android.util.Log.e("PersistentLog", "Cannot write to the log file : " + e.getMessage());
        } catch (NullPointerException e) {
            android.util.Log.e("PersistentLog", "Cannot write to the log file : " + e.getMessage());
        } catch (JSONException e) {
            android.util.Log.e("PersistentLog", "Cannot write to the log file : " + e.getMessage());
        }
    }

    public static void log(String level, String tag, String format, Object... args) {
        if (!StorageInfo.getInstance().isExternalStorageAvailable()) {
            return;
        }

        // This overload writes a full date and time, while the Throwable overload writes only
        // month/day/year.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            JSONObject logNode = new JSONObject();
            logNode.put("date", df.format(new Date()));
            logNode.put("level", level);
            logNode.put("tag", tag);
            logNode.put("message", String.format(format, args));

            writeToFile(logNode);
        } catch (FileNotFoundException e) {
            android.util.Log.e("PersistentLog", "Cannot write to the log file : " + e.getMessage());
        } catch (NullPointerException e) {
            android.util.Log.e("PersistentLog", "Cannot write to the log file : " + e.getMessage());
        } catch (JSONException e) {
            android.util.Log.e("PersistentLog", "Cannot write to the log file : " + e.getMessage());
        }
    }

    private static void writeToFile(JSONObject contents) throws FileNotFoundException, JSONException {

        // An empty path skips the write; a null path throws NullPointerException here, which both
        // callers catch.
        if (getLogFilePath().length() <= 0) {
            return;
        }

        // Log to file
        PrintWriter writer = new PrintWriter(new FileOutputStream(getLogFilePath(), true), true);
        try {
            // An indent of 4 spreads each record over several lines, and the blank line separates
            // records.
            writer.println(contents.toString(4));
            writer.println();
        } finally {
            // PrintWriter swallows write errors, so only FileNotFoundException from opening
            // reaches the callers.
            writer.close();
        }
    }

}
