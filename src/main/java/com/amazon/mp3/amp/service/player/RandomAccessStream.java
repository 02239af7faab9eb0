/*
 * Reads a file that may still be growing, up to a declared size, tracking the bytes that remain
 * instead of relying on the file's current length. The channel exists only between open and close,
 * and reading an unopened stream returns 0 rather than failing. When the channel reaches end of
 * file before the declared size, read polls for growth every 500 ms for up to a minute, then
 * reports 0 bytes so the caller retries. The channel and counters are synchronized on the stream
 * itself.
 */
package com.amazon.mp3.amp.service.player;

import com.amazon.mp3.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/*package*/ class RandomAccessStream extends InputStream {
    private static final String LOGTAG = "RandomAccessStream";

    /**
     * Waiting longer than this interrupts the reading thread. That also ends later waits, because
     * getFileSize reports -1 on an interrupted thread.
     */
    private static final long MAX_WAIT_TIME_MS = 60000;
    private static final long SLEEP_TIME_ON_WAIT = 500;

    private FileChannel mFileChannel;
    private String mPath;
    private long mSize;
    private long mRemaining = 0;
    private boolean mOpen;

    /**
     * size is the full expected length, which the file on disk may not yet reach, and remaining
     * starts at that value.
     */
    public RandomAccessStream(String path, long size) {
        if (size < 0) {
            throw new IllegalArgumentException("Size < 0");
        }
        Log.verbose(LOGTAG, "Stream reading from %s", path);

        mSize = -1;
        mPath = path;
        mSize = size;
        mRemaining = mSize;
    }

    /**
     * Blocks while the read position has caught up with the current file length. With 1000 bytes
     * declared and 400 remaining the position is 600, so a 600-byte file waits and growth to 800
     * ends the loop. A size of 0 or -1 skips waiting entirely.
     */
    private void waitOnFile() throws IOException {
        long position = mSize - mRemaining;
        long size = getFileSize();

        Thread thread = Thread.currentThread();
        long waitStart = System.currentTimeMillis();
        while (position >= size && size > 0 && !thread.isInterrupted()) {
            try {
                Log.verbose(LOGTAG, "position %d >= file size %d - waiting...", position, size);
                Thread.sleep(SLEEP_TIME_ON_WAIT);
                size = getFileSize();

                long time = System.currentTimeMillis() - waitStart;
                if (time > MAX_WAIT_TIME_MS) {
                    Log.debug(LOGTAG, "Stream has been waiting for too long - interrupting");
                    thread.interrupt();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still see the interruption.
                Log.warning(LOGTAG, "Thread interrupted");
                thread.interrupt();
                break;
            }
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (this) {
            if (mFileChannel != null) {
                Log.verbose(LOGTAG, "Closing FileChannel");
                mFileChannel.close();
                mFileChannel = null;
                mOpen = false;
            }
        }
    }

    /**
     * Takes the text after the last dot in the path, so song.mp3 gives mp3 and a path with no dot
     * gives null.
     */
    public String getFileExtension() {
        String extension = null;
        synchronized (this) {
            int pos = mPath.lastIndexOf(".");
            if (pos < 0) {
                return null;
            }

            try {
                extension = mPath.substring(pos + 1);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }
        return extension;
    }

    /**
     * Returns -1 rather than throwing when the thread is interrupted, the stream is not open or
     * the size cannot be read.
     */
    long getFileSize() {
        long size = -1;
        synchronized (this) {
            try {
                if (!Thread.currentThread().isInterrupted() && mFileChannel != null) {
                    size = mFileChannel.size();
                }
            } catch (IOException e) {
                Log.warning(LOGTAG, "IO Error", e);
                size = -1;
            }
        }
        return size;
    }

    public long getSize() {
        synchronized (this) {
            return mSize;
        }
    }

    /**
     * The bytes left to read, from the position to the declared size: 750 after seek(250) of 1000.
     */
    public long getRemaining() {
        synchronized (this) {
            return mRemaining;
        }
    }

    public boolean isOpen() {
        synchronized (this) {
            return mOpen;
        }
    }

    public void open() throws IOException {
        synchronized (this) {
            Log.verbose(LOGTAG, "open: %s", mPath);
            RandomAccessFile raf = new RandomAccessFile(mPath, "r");
            mFileChannel = raf.getChannel();
            mOpen = true;
        }
    }

    /**
     * Only the offset form of read is supported, because it alone updates the remaining count.
     */
    @Override
    public int read() throws IOException {
        throw new RuntimeException("Don't invoke this method.");
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        throw new RuntimeException("Don't invoke this method.");
    }

    /**
     * Returns -1 only once the declared size has been consumed. It returns 0 when the stream is
     * closed or the file has not grown yet, so callers must loop on 0.
     */
    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (mRemaining <= 0) {
            return -1;
        }

        // With 300 bytes remaining, a request for 4096 reads at most 300.
        if (byteCount > mRemaining) {
            byteCount = (int) mRemaining;
        }

        ByteBuffer bb = ByteBuffer.wrap(buffer, byteOffset, byteCount);
        int bytesRead = 0;
        synchronized (this) {
            if (mFileChannel == null) {
                return 0;
            }
            bytesRead = mFileChannel.read(bb);
        }

        if (bytesRead > mRemaining) {
            throw new IllegalStateException("More bytes read than should be in file");
        } else if (bytesRead >= 0) {
            mRemaining -= bytesRead;
        } else { // bytesRead < 0
            // End of file before the declared size means the file has not caught up yet, so wait
            // and report no data instead of end of stream.
            waitOnFile();
            bytesRead = 0; // No data available yet
        }

        return bytesRead;
    }

    /**
     * Moves the channel and recomputes remaining from the declared size, so seek(900) of 1000
     * leaves 100. When the stream is not open the call does nothing.
     */
    public void seek(long position) throws IOException {
        synchronized (this) {
            if (mFileChannel != null) {
                mFileChannel.position(position);
                mRemaining = mSize - position;
            }
        }
    }
}
