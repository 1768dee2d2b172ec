/*
 * Runs submitted Runnables on low-priority worker threads, growing up to MAXIMUM_POOL_SIZE threads
 * before it queues work and dropping to no threads when idle. WorkQueue refuses a task while every
 * thread is busy and the pool can still grow, which makes the executor add a thread. Once the pool
 * is full, the executor rejects the task and rejectedExecution puts it on the queue directly.
 */
package net.jalsavo.papyrus.basekit;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OperationQueue implements RejectedExecutionHandler {

    /**
     * Twice the processor count plus one, so 9 on a four-core device.
     */
    private static final int MAXIMUM_POOL_SIZE = Runtime.getRuntime().availableProcessors() * 2 + 1;
    private static final int KEEP_ALIVE = 10;

    private final ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(
            0,
            MAXIMUM_POOL_SIZE,
            KEEP_ALIVE,
            TimeUnit.SECONDS,
            new WorkQueue(),
            new WorkerFactory()
    );

    public OperationQueue() {
        ((WorkQueue)mThreadPool.getQueue()).setThreadPool(mThreadPool);
        mThreadPool.setRejectedExecutionHandler(this);
        // Idle threads exit after KEEP_ALIVE seconds, so an unused queue holds no threads.
        mThreadPool.allowCoreThreadTimeOut(true);
    }

    public void setMaxConcurrentOperationCount(int count) {
        // Caps how far the pool grows, and WorkQueue.offer reads this maximum on every submission.
        // ThreadPoolExecutor refuses a count of zero or less with IllegalArgumentException.
        mThreadPool.setMaximumPoolSize(count);
    }

    public void addOperation(Runnable runnable) {
        mThreadPool.execute(runnable);
    }

    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        try {
            // The executor refused the task, so queue it directly (blocking if necessary)
            threadPoolExecutor.getQueue().put(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void release() {
        mThreadPool.shutdown();
    }

    private static final class WorkerFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    throwable.printStackTrace();
                }
            });
            return thread;
        }
    }

    private static final class WorkQueue extends LinkedBlockingQueue<Runnable> {
        private ThreadPoolExecutor mThreadPool;

        public void setThreadPool(ThreadPoolExecutor threadPool) {
            mThreadPool = threadPool;
        }

        @Override
        public boolean offer(Runnable runnable) {
            // Refuse the task while the pool can still grow and all its threads are busy,
            // so that the executor starts a new thread instead of queueing.
            if (mThreadPool.getPoolSize() < mThreadPool.getMaximumPoolSize() && mThreadPool.getPoolSize() <= mThreadPool.getActiveCount()) {
                return false;
            } else {
                return super.offer(runnable);
            }
        }
    }
}
