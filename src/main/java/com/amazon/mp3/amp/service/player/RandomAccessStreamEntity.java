package com.amazon.mp3.amp.service.player;

import com.amazon.mp3.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.channels.ClosedByInterruptException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Serves one RandomAccessStream as an HTTP entity. The entity is single-use because writeTo closes
 * the stream it reads from.
 */
class RandomAccessStreamEntity extends AbstractHttpEntity {

    private static final String LOGTAG = "RandomAccessStreamEntity";
    private static final int BUFFER_SIZE = 2048;

    private RandomAccessStream mStream;
    private boolean mIsStreaming;
    static HashMap<String, String> sExtMap = new HashMap<String, String>();

    static {
        sExtMap.put("mp3", "audio/mpeg");
        sExtMap.put("m4a", "audio/m4a");
        sExtMap.put("mp4", "audio/mp4");
        sExtMap.put("3gp", "audio/mp4");
        sExtMap.put("ogg", "audio/ogg");
        sExtMap.put("wav", "audio/x-wav");
    }

    public RandomAccessStreamEntity(RandomAccessStream stream) throws IOException {
        mStream = stream;
        // The stream is opened here and it stays open. getContent hands out this same stream
        // rather than a new one.
        mStream.open();
        setContentType();
    }

    /**
     * Use the extension in the RandomAccessStream to determine the correct
     * mime type. Lowercase the mime types expected to be found in the sExtMap.
     */
    private void setContentType() {
        // The extension is lowercased with Locale.US so the lookup does not depend on the device
        // locale. An unknown extension gives an empty content type, not null.
        final String mime = sExtMap.get(mStream.getFileExtension().toLowerCase(Locale.US));
        Log.verbose(LOGTAG, "MIME type: %s", (mime != null) ? mime : "");
        super.setContentType(mime != null ? mime : "");
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        // We've already opened the stream so we don't create a separate InputStream, but
        // use the stream itself.
        return mStream;
    }

    /**
     * The bytes left from the stream's position, so a body after a seek has the length it sends.
     */
    @Override
    public long getContentLength() {
        return mStream.getRemaining();
    }

    @Override
    public boolean isRepeatable() {
        // This is false because writeTo closes the stream when it finishes, so the content cannot
        // be written a second time.
        return false;
    }

    @Override
    public boolean isStreaming() {
        return mIsStreaming;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        try {
            mIsStreaming = true;
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;

            final Thread currentThread = Thread.currentThread();
            // The loop stops on thread interrupt, when another thread closes the stream, or when
            // read returns -1 at the end of data. The interrupt is checked before each read.
            while (!currentThread.isInterrupted() && mStream.isOpen() &&
                      (read = mStream.read(buffer, 0, BUFFER_SIZE)) >= 0) {
                out.write(buffer, 0, read);
            }

        } catch (ClosedByInterruptException ciex) {
            Log.warning(LOGTAG, "Channel closed by interrupt");

        } catch (SocketException sex) {
            Log.debug(LOGTAG, "Socket exception - probably closed by client: %s", sex.getMessage());

        } catch (IOException ioex) {
            Log.error(LOGTAG, "Error writing to stream entity", ioex);

        } finally {
            Log.verbose(LOGTAG, "writeTo() done");
            // This runs on every exit path. It clears the streaming flag and closes the stream if
            // it is still open.
            mIsStreaming = false;
            if (mStream.isOpen()) {
                mStream.close();
            }
        }
    }
}
