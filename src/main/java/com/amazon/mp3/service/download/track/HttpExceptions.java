/*
 * Defines checked exceptions for download failures, each carrying the DownloadItemState the item
 * should move to. Most subclasses fix that state in their constructors, so a catcher can read
 * getFailureState() instead of testing the type. createStorageException picks between the two
 * storage subclasses from DownloadItemState.getStorageMediaState().
 */
package com.amazon.mp3.service.download.track;

import com.amazon.mp3.library.download.item.DownloadItemState;

public class HttpExceptions {

    public static class DownloadException extends Exception {

        /**
         * Failure state chosen at construction; it is final, so it cannot change as the exception
         * propagates.
         */
        private final DownloadItemState mFailedState;

        public DownloadException(final DownloadItemState state) {
            mFailedState = state;
        }

        public DownloadException(final String message, final DownloadItemState state) {
            super(message);
            mFailedState = state;
        }

        public final DownloadItemState getFailureState() {
            return mFailedState;
        }
    }

    /**
     * Shadows java.lang.InterruptedException inside this scope, so callers name it
     * HttpExceptions.InterruptedException. The state passed in tells why the transfer stopped,
     * e.g. CANCELED or PAUSED.
     */
    public static class InterruptedException extends DownloadException {
        public InterruptedException(final DownloadItemState state) {
            super(state);
        }
    }

    public static class StorageMediaException extends DownloadException {
        public StorageMediaException(final DownloadItemState state) {
            super(state);
        }
        public StorageMediaException(final String message, final DownloadItemState state) {
            super(message, state);
        }
    }

    public static class StorageMediaFull extends StorageMediaException {
        public StorageMediaFull() {
            super(DownloadItemState.STORAGE_MEDIA_FULL);
        }
        public StorageMediaFull(final String message) {
            super(message, DownloadItemState.STORAGE_MEDIA_FULL);
        }
    }

    public static class StorageMediaUnavailable extends StorageMediaException {
        public StorageMediaUnavailable() {
            super(DownloadItemState.STORAGE_MEDIA_UNAVAILABLE);
        }
        public StorageMediaUnavailable(final String message) {
            super(message, DownloadItemState.STORAGE_MEDIA_UNAVAILABLE);
        }
    }

    public static class CirrusException extends DownloadException {
        public CirrusException(final DownloadItemState state) {
            super(state);
        }
    }

    /**
     * A malformed or unexpected server reply is reported as NETWORK_ERROR, the same state as
     * NetworkReadException.
     */
    public static class InvalidResponseException extends DownloadException {
        public InvalidResponseException(final String message) {
            super(message, DownloadItemState.NETWORK_ERROR);
        }
    }

    /**
     * Maps to CIRRUS_UNKNOWN_ERROR; this type takes no message, so only the state distinguishes
     * it.
     */
    public static class UnrecoverableHttpResponseException extends DownloadException {
        public UnrecoverableHttpResponseException() {
            super(DownloadItemState.CIRRUS_UNKNOWN_ERROR);
        }
    }

    public static class ExpiredException extends DownloadException {
        public ExpiredException() {
            super(DownloadItemState.EXPIRED);
        }
    }

    public static class NetworkReadException extends DownloadException {
        public NetworkReadException() {
            super(DownloadItemState.NETWORK_ERROR);
        }
    }

    /**
     * Only STORAGE_MEDIA_FULL gives StorageMediaFull; any other state from getStorageMediaState()
     * falls to the default and gives StorageMediaUnavailable. The message may be null, as the
     * no-argument form passes.
     */
    public static StorageMediaException createStorageException(String message) {
        final DownloadItemState state = DownloadItemState.getStorageMediaState();
        switch (state) {
        case STORAGE_MEDIA_FULL:
            return new StorageMediaFull(message);
        case STORAGE_MEDIA_UNAVAILABLE:
        default:
            return new StorageMediaUnavailable(message);
        }
    }

    public static StorageMediaException createStorageException() {
        return createStorageException(null);
    }
}
