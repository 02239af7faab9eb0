package com.amazon.mp3.service.download.queue;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * The download executor's work queue: items run in order, and putHead lets an item jump the
 * queue so it runs next.
 */
class DownloadLinkedBlockingQueue extends LinkedBlockingDeque<Runnable> {
    private static final long serialVersionUID = 1L;

    /**
     * Puts the item at the head of the queue.
     *
     * @return false if the item was not queued
     */
    boolean putHead(Runnable r) throws InterruptedException {
        if (r == null) {
            return false;
        }
        putFirst(r);
        return true;
    }
}
