package com.amazon.mp3.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers for downloads and caches: closing, copying, moving, deleting, sizes, free space
 * and safe file names.
 */
public class FileUtil {
    private static final String LOGTAG = "FileUtil";

    /** Longest file name most file systems take. */
    private static final int MAX_FILENAME_LENGTH = 255;

    /** Characters that may not stand in a path component. */
    private static final String INVALID_PATH_CHARS = "[\\\\/:*?\"<>|\\x00-\\x1f]";

    /**
     * Closes quietly: null is ignored and an IOException is only logged.
     */
    public static void close(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            Log.warning(LOGTAG, "Could not close %s", c);
        }
    }

    /**
     * Copies src to dst, creating dst's directories.
     *
     * @param deleteSource delete src once it is copied
     */
    public static void copyFile(String src, String dst, boolean deleteSource) throws IOException {
        createDirectory(dst);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            close(in);
            close(out);
        }
        if (deleteSource) {
            deleteFile(src);
        }
    }

    /**
     * Creates the missing parent directories of the file at filePath.
     */
    public static void createDirectory(String filePath) {
        File parent = new File(filePath).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }

    public static boolean deleteFile(String path) {
        return path != null && deleteFile(new File(path));
    }

    /**
     * @return bytes free on external storage, or 0 when it is not mounted
     */
    public static long getExternalMediaFreeSpace() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        return getFreeSpace(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    /**
     * @return the file's size in bytes, or -1 when it does not exist
     */
    public static long getFileSize(String path) {
        File file = new File(path);
        return file.exists() ? file.length() : -1;
    }

    /**
     * @return bytes available under the directory dirPath
     */
    public static long getFreeSpace(String dirPath) {
        StatFs stat = new StatFs(dirPath);
        return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }

    /**
     * @return true when filename names an existing file
     */
    public static boolean isFilenameValid(String filename) {
        return filename != null && new File(filename).exists();
    }

    /**
     * Lists the files of dir that filter accepts, and with recursive those of its subdirectories.
     *
     * @return the files, or null when dir is not a directory
     */
    public static File[] listFiles(File dir, FilenameFilter filter, boolean recursive) {
        File[] entries = dir.listFiles();
        if (entries == null) {
            return null;
        }
        List<File> result = new ArrayList<File>();
        for (File entry : entries) {
            if (recursive && entry.isDirectory()) {
                File[] sub = listFiles(entry, filter, true);
                if (sub != null) {
                    for (File f : sub) {
                        result.add(f);
                    }
                }
            } else if (filter == null || filter.accept(dir, entry.getName())) {
                result.add(entry);
            }
        }
        return result.toArray(new File[result.size()]);
    }

    /**
     * Renames from to to, creating to's directories.
     */
    public static boolean moveFile(String from, String to) {
        createDirectory(to);
        return new File(from).renameTo(new File(to));
    }

    /**
     * @return s with every character that a path component may not hold replaced by '_'
     */
    public static String replaceInvalidPathChars(String s) {
        return s.replaceAll(INVALID_PATH_CHARS, "_");
    }

    /**
     * Shortens the file name of path to the file-name length limit, keeping its extension.
     */
    public static String trimPath(String path) {
        int slash = path.lastIndexOf('/');
        String name = path.substring(slash + 1);
        if (name.length() <= MAX_FILENAME_LENGTH) {
            return path;
        }
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 && name.length() - dot < MAX_FILENAME_LENGTH ? name.substring(dot) : "";
        name = name.substring(0, MAX_FILENAME_LENGTH - extension.length()) + extension;
        return path.substring(0, slash + 1) + name;
    }
}
