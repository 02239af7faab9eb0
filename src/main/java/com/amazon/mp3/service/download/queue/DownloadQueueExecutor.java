/*
 * A ThreadPoolExecutor for download tasks that can be paused and resumed. It starts paused, and a
 * worker that has taken a task blocks in beforeExecute until resume is called. The submit
 * overloads only wrap a task in a FutureTask and do not queue it, so DownloadQueue runs it itself
 * through execute or putHead. The before and after hooks and any rejections are passed on to
 * DownloadQueue, which maps each FutureTask back to its download item.
 */
package com.amazon.mp3.service.download.queue;

import com.amazon.mp3.util.concurrent.DefaultThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class DownloadQueueExecutor extends ThreadPoolExecutor implements RejectedExecutionHandler
{
    private final static String sDOWNLOAD_QUEUE_THREAD_PREFIX = "downloadqueue";

    private DownloadQueue mDownloadQueue;
    private volatile boolean mIsPaused;
    private ReentrantLock mPauseLock;
    private Condition mUnpaused;

    protected DownloadQueueExecutor(final DownloadQueue downloadQueue, final int threadPoolSize) {
        super(threadPoolSize, threadPoolSize, 0L, TimeUnit.MILLISECONDS, new DownloadLinkedBlockingQueue(),
                new DefaultThreadFactory(sDOWNLOAD_QUEUE_THREAD_PREFIX));

        // Starting paused means no task runs until resume is first called.
        mIsPaused = true;
        mPauseLock = new ReentrantLock();
        mUnpaused = mPauseLock.newCondition();

        mDownloadQueue = downloadQueue;

        // forward rejected executions to the download queue
        this.setRejectedExecutionHandler(this);
    }

    @Override
    protected void afterExecute(Runnable runnable, final Throwable t) {
        super.afterExecute(runnable, t);

        if (mDownloadQueue != null) {
            mDownloadQueue.afterExecute(runnable, t);
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);

        if (mDownloadQueue != null) {
            // The queue is told before the pause wait, so the item becomes the active download,
            // and is marked PAUSED if the queue is paused, even while the worker blocks.
            mDownloadQueue.beforeExecute(r, mIsPaused);
        }

        // block while the queue is paused
        mPauseLock.lock();
        try {
            // The loop waits again if it wakes up while mIsPaused is still true.
            while (mIsPaused) {
                mUnpaused.await();
            }
        } catch(InterruptedException ie) {
            // t is the worker thread, so this sets its interrupt flag again; the wait ends and the
            // task still runs.
            t.interrupt();
        } finally {
            mPauseLock.unlock();
        }

    }

    boolean isPaused() {
        return mIsPaused;
    }

    void pause() {
        mPauseLock.lock();
        try {
            this.mIsPaused = true;
        } finally {
            mPauseLock.unlock();
        }
    }

    public void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
        if (mDownloadQueue != null) {
            mDownloadQueue.rejectedExecution(r);
        }
    }

    void resume() {
        mPauseLock.lock();
        try {
            this.mIsPaused = false;
            // signalAll wakes every worker that is blocked in beforeExecute.
            mUnpaused.signalAll();
        } finally {
            mPauseLock.unlock();
        }
    }

    /*
     * Wraps the task without queueing it; the caller executes it.
     */
    public Future<?> submit(Runnable runnable) {
        if (runnable == null) throw new NullPointerException();
        // Nothing runs until the caller hands this FutureTask to execute or to the queue.
        return new FutureTask<Object>(runnable, null);
    }

    /*
     * Wraps the task without queueing it; the caller executes it.
     */
    public <T> Future<T> submit(Runnable runnable, T result) {
        if (runnable == null) throw new NullPointerException();
        return new FutureTask<T>(runnable, result);
    }

    /*
     * Wraps the task without queueing it; the caller executes it.
     */
    public <T> Future<T> submit(Callable<T> callable) {
        if (callable == null) throw new NullPointerException();
        return new FutureTask<T>(callable);
    }

}
