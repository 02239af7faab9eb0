/*
 * Dumps the device log into a text file on external storage: createLogcatFile builds the target
 * path, runs logcat through the private helper and writes its text, returning the path, or null
 * when storage, the command or the write fails.
 */
package com.amazon.mp3.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Provides various methods for system logging
 */
public class LogcatUtil {
    private static final String LOGTAG = "LogcatUtil";
    private static final String FILENAME = "logcat.txt";

    /**
     * Creates a logcat file
     * @return path to the output file
     */
    public static String createLogcatFile(Context context) {
        String path = null;
        try {
            StorageInfo info = StorageInfo.getInstance();
            // FileOutputStream creates no directories, so the amazonmp3 folder must already exist;
            // PersistentLog.initializeStoragePath creates it when non-critical logging is on,
            // otherwise opening throws FileNotFoundException and null is returned.
            path = info.getExternalStorageDirectory() + "/amazonmp3/" + FILENAME;

            FileOutputStream os = new FileOutputStream(path);

            try {
                String logcatText = logcat();
                if (logcatText == null) {
                    // Turning a null dump into an IOException sends it to the same handler that
                    // clears the path.
                    throw new IOException("Logcat output unavailable");
                }
                // getBytes() encodes with the platform default charset.
                byte[] content = logcatText.getBytes();
                os.write(content);
            } finally {
                // Runs whether or not the write succeeded, so the stream is released on every
                // path.
                os.close();
            }
        } catch (StorageInfo.DeviceNotAvailableException e) {
            Log.warning(LOGTAG, "Device not available - could not create file: %s", FILENAME);
            // Cleared so a caller never receives a path for a file that was not written.
            path = null;
        } catch (IOException e) {
            Log.warning(LOGTAG, "Could not create file: %s", FILENAME);
            path = null;
        }

        return path;
    }

    /**
     * @return output of the "logcat" system command
     */
    private static String logcat() {
        String logcatText = null;
        BufferedReader reader = null;
        Process process = null;

        try {
            // "-d" dumps the current buffer and exits instead of streaming, which lets readLine
            // reach end of input; "-v time" prefixes each line with a timestamp.
            String command[] = { "system/bin/logcat", "-d", "-v", "time" };
            process = Runtime.getRuntime().exec(command);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so the platform separator is added back after
                // each line.
                sb.append(line).append(System.getProperty("line.separator"));
            }

            logcatText = sb.toString();
        } catch (IOException ioe) {
            Log.warning(LOGTAG, "Logcat command execution failed");
        } finally {
            // The reader is closed and the process destroyed; a null logcatText is returned if the command fails.
            IoUtil.close(reader);
            if (process != null) {
                process.destroy();
            }
        }

        return logcatText;
    }

}
