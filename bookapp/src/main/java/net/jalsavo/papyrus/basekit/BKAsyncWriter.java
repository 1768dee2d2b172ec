/*
 * Moves file writes onto one background thread: writeToFileWithObject queues a path and an object,
 * and the worker takes jobs in arrival order and hands each to the BKHashMap, BKArrayList or
 * BKString writer by its runtime type. The job list is guarded by the worker thread object's
 * monitor, which the worker also waits on when the list is empty.
 */
package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;
import java.util.HashMap;

public class BKAsyncWriter {
    /**
     * Created lazily by getSharedWriter; the constructor starts the worker.
     */
    private static BKAsyncWriter sSharedWriter;
    private ArrayList<WriterJob> mJobList = new ArrayList<>();
    private WriterThread mThread = new WriterThread();

    public static BKAsyncWriter getSharedWriter() {
        if (sSharedWriter == null) {
            sSharedWriter = new BKAsyncWriter();
        }
        return sSharedWriter;
    }

    private BKAsyncWriter() {
        mThread.start();
    }

    public void writeToFileWithObject(String path, Object object) {
        WriterJob job = new WriterJob();
        job.path = path;
        job.object = object;
        synchronized (mThread) {
            mJobList.add(job);
            // The worker is woken only after it has gone to wait; a job added while it is busy is
            // picked up on its next loop.
            if (mThread.isLocked()) {
                mThread.notify();
            }
        }
    }

    private void handleJob(WriterJob job) {
        if (job != null) {
            // Objects of any other type write nothing, and the job is still removed.
            if (job.object instanceof HashMap) {
                BKHashMap.writeDictionaryToFile((HashMap) job.object, job.path);
            } else if (job.object instanceof ArrayList) {
                BKArrayList.writeArrayToFile((ArrayList) job.object, job.path);
            } else if (job.object instanceof String) {
                BKString.writeStringToFile((String) job.object, job.path);
            }
        }
    }

    private class WriterJob {
        Object object;
        String path;
    }

    private class WriterThread extends Thread {
        private boolean mIsLocked = false;

        @Override
        public void run() {
            for (; ; ) {
                WriterJob job = null;
                synchronized (this) {
                    if (mJobList.size() == 0) {
                        lockThread();
                    } else {
                        // The job stays at the head of the list while it is written and is removed
                        // only afterwards.
                        job = mJobList.get(0);
                    }
                }
                if (job != null) {
                    handleJob(job);
                    synchronized (this) {
                        mJobList.remove(0);
                    }
                }
            }
        }

        private void lockThread() {
            mIsLocked = true;
            synchronized (this) {
                try {
                    mThread.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public boolean isLocked() {
            return mIsLocked;
        }
    }
}
