package com.amazon.mp3.util;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Simple helper functions for file I/O.
 */
public class IoUtil {
    private static final String LOGTAG = "IoUtil";

    /**
     * Convenience function for closing a database.
     *
     * @param database Database to close.
     */
    public static boolean close(SQLiteDatabase database) {
        // Returns false for a null database or when close throws SQLiteException; the exception is
        // logged, not rethrown.
        boolean closed = false;
        if (database != null) {
            try {
                database.close();
                closed = true;
            } catch (SQLiteException se) {
                Log.error(LOGTAG, "failed to delete database");
            }
        }
        return closed;
    }

    /**
     * Closes a closable.
     *
     * @param closable Resource to attempt to close.
     */
    public static boolean close(Closeable closable) {
        // Unlike the socket overloads, a null closable returns false. An IOException from close is
        // swallowed and shows only as a false result.
        boolean closed = false;
        if (closable != null) {
            try {
                closable.close();
                closed = true;
            } catch (IOException ioe) {
                // Do nothing
            }
        }
        return closed;
    }

    /**
     * Closes a server socket.
     *
     * @return false only if closing threw an IOException; a null socket counts as closed.
     */
    public static boolean close(ServerSocket socket) {
        boolean closed = true;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ioe) {
                closed = false;
            }
        }
        return closed;
    }
    
    /**
     * Closes a socket.
     *
     * @return false only if closing threw an IOException; a null socket counts as closed.
     */
    public static boolean close(Socket socket) {
        boolean closed = true;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ioe) {
                closed = false;
            }
        }
        return closed;
    }

    /**
     * Consume the content of the entity.
     *
     * @param entity
     *            The entity.
     * @return true if the entity exists, consumed the content, and didn't throw an IOException.
     */
    public static boolean close(HttpEntity entity) {
        boolean consumedContent = false;
        if (entity != null) {
            try {
                // consumeContent releases the entity's content resources. A null entity returns
                // false.
                entity.consumeContent();
                consumedContent = true;
            } catch (IOException e) {
                // Do nothing
            }
        }

        return consumedContent;
    }

    /**
     * Consume content from the HTTP response.
     *
     * @param response
     *            The HTTP response.
     * @return true if the HTTP response's entity did not cause an exception during content consumption.
     */
    public static boolean close(HttpResponse response) {
        boolean consumedContent = false;
        if (response != null) {
            // A response without an entity yields false, the same as a null response.
            consumedContent = close(response.getEntity());
        }

        return consumedContent;
    }

    /**
     * Read from a input stream and write it into the given output stream in 32k chunks.
     *
     * @param inputStream The input stream to copy from.
     * @param outputStream The destination where the data is copied to.
     * @return The number of bytes written.
     */
    public static long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        return copyStream(inputStream, outputStream, 32 * 1024);
    }

    /**
     * Read from a input stream and write it into the given output stream.
     *
     * @param inputStream The input stream to copy from.
     * @param outputStream The destination where the data is copied to.
     * @param bufferSize The size of the read buffer.
     * @return The number of bytes written.
     */
    public static long copyStream(InputStream inputStream, OutputStream outputStream, int bufferSize)
            throws IOException {
        // bufferSize must be positive. A negative size throws NegativeArraySizeException, and with
        // 0 every read returns 0, so the loop never ends.
        byte[]  readBuffer = new byte[bufferSize];
        int     bytesRead;
        long    count = 0L;

        // Read from the input stream
        while ((bytesRead = inputStream.read(readBuffer, 0, readBuffer.length)) > -1) {
            // A read of 0 bytes writes nothing and loops again; only -1 ends the copy. Neither
            // stream is flushed or closed here.
            outputStream.write(readBuffer, 0, bytesRead);
            // The count is a long so copies past 2 GiB are counted correctly; for example,
            // 3,000,000,000 bytes exceeds int's 2,147,483,647.
            count += bytesRead;
        }

        return count;
    }

    /**
     * Deletes all files in a specified directory, but does not remove
     * subdirectories.
     *
     * @param path directory path
     */
    public static void deleteFilesInDirectory(String path) {
        IoUtil.deleteFilesInDirectory(path, false);
    }

    /**
     * Deletes all files in a specified directory, and also removes subdirectories
     * if <code>recursive</code> is <code>true</code>
     * @param path directory path
     * @param recursive true to delete subdirectories
     */
    public static void deleteFilesInDirectory(String path, boolean recursive) {
        if (null != path) {
            File targetDir = new File(path);

            // A missing or unwritable directory is skipped silently. The directory itself is never
            // deleted.
            if (targetDir.exists() && targetDir.canWrite()) {
                File[] files = targetDir.listFiles();
                // listFiles() returns null if the path is not a directory or cannot be read
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    try {
                        // The subdirectory is emptied first because File.delete only removes empty
                        // directories.
                        if (file.isDirectory() && recursive) {
                            IoUtil.deleteFilesInDirectory(file.getAbsolutePath(), true);
                        }

                        // With recursive false, this still removes an empty subdirectory; a
                        // non-empty one fails and is logged.
                        if (!file.delete()) {
                            Log.warning(LOGTAG, "Couldn't delete file: %s", file.toString());
                        }
                    } catch (SecurityException se) {
                        // A SecurityException on one entry is logged, and the loop moves on to the
                        // next.
                        Log.warning(LOGTAG, "Couldn't delete file: %s", file.toString());
                    }
                }
            }
        }
    }

    /**
     * Flushes an output stream
     * @param ostream output stream
     */
    public static boolean flushOutputStream(OutputStream ostream) {
        boolean flushed = false;
        if (ostream != null) {
            try {
                ostream.flush();
                flushed = true;
            } catch (IOException e) {
                // Do nothing
            }
        }
        return flushed;
    }

    /**
     * Gets the free space in external storage
     *
     * @return the amount of free space in bytes, or 0 if external storage
     *         isn't available.
     */
    public static long getFreeSpaceOnExternalStorage() {
        long freeSpace = 0;

        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (path == null) {
            return 0;
        }
        try {
            StatFs stat = new StatFs(path);
            // Cast to long before multiplying, since both values are int. For example, 2,000,000
            // blocks of 4096 bytes is 8,192,000,000, beyond int's 2,147,483,647.
            freeSpace = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            Log.verbose(LOGTAG, "Free space in external storage: %d", freeSpace);
        } catch (RuntimeException e) {
            // Storage could not be queried; report no free space
            freeSpace = 0;
        }

        return freeSpace;
    }

    /**
     * Gets the total space of external storage
     *
     * @return the amount of total space in bytes, or 0 if external storage
     *         isn't available.
     */
    public static long getTotalSpaceOfExternalStorage() {
        long totalSpace = 0;

        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (path == null) {
            return 0;
        }
        try {
            StatFs stat = new StatFs(path);
            // This uses the same long cast as free space so large volumes do not overflow. Any
            // failure leaves the result at 0.
            totalSpace = (long) stat.getBlockSize() * stat.getBlockCount();
        } catch (RuntimeException e) {
            // Storage could not be queried; report no total space
        }

        return totalSpace;
    }

    /**
     * Reads an input stream in chunks of 1024 characters and converts it to a UTF-8 string.
     *
     * @param inputStream The input stream to read.
     * @return String from input stream, or an empty string if reading failed.
     */
    public static String inputStreamToString(InputStream inputStream) {
        StringBuilder response = new StringBuilder();

        try {
            // The stream is wrapped but never closed here; the caller keeps ownership. The 1024
            // buffer counts characters, not bytes.
            InputStreamReader reader = new InputStreamReader(new BufferedInputStream(inputStream), "UTF-8");
            char[] readBuffer = new char[1024];

            int bytesRead;
            do {
                bytesRead = reader.read(readBuffer, 0, readBuffer.length);
                if (bytesRead > 0) {
                    response.append(readBuffer, 0, bytesRead);
                } else {
                    break;
                }
            } while (true);
        } catch (Exception e) {
            // Log any exceptions, but ignore them and throw away the response to prevent the app from crashing.
            Log.warning(LOGTAG, "Error reading input stream", e);
            // Partial text is dropped, so an empty result means either empty input or a failed
            // read.
            response = new StringBuilder();
        }

        return response.toString();
    }

    /**
     * Converts an input stream to a byte array.
     * The input stream will be closed on return.
     * @param in the stream to read
     * @return input stream contents, or null if reading failed
     */
    public static byte[] streamToByteArray(InputStream in) {
        return streamToByteArray(in, 1024);
    }

    /**
     * Converts an input stream to a byte array.
     * The input stream will be closed on return.
     *
     * @param in the stream to read
     * @param bufferSize the size of the read buffer
     * @return input stream contents, or null if reading failed
     */
    public static byte[] streamToByteArray(InputStream in, int bufferSize) {
        // bufferSize is both the read chunk and the output's initial capacity. With 0, the first
        // read returns 0 and an empty array comes back without consuming the stream.
        ByteArrayOutputStream out = new ByteArrayOutputStream(bufferSize);
        byte[] buffer = new byte[bufferSize];
        int bytesRead;
        byte[] result = null;

        try {
            // Unlike copyStream, a read of 0 bytes ends the loop, as does -1.
            while ((bytesRead = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, bytesRead);
            }

            result = out.toByteArray();
        } catch (IOException ioe) {
            result = null;
        } finally {
            // The input stream is closed on every path, including after an IOException.
            IoUtil.close(in);
        }
        return result;
    }
}
