/*
 * Minimal wait and notify event: await blocks until signal wakes one waiting thread, the timeout
 * passes, or the thread is interrupted, and the interrupt is swallowed. A signal sent while no
 * thread is waiting is not remembered.
 */
package net.jalsavo.papyrus.basekit;

public class ThreadEvent {
    private final Object mLock;

    public ThreadEvent() {
        mLock = new Object();
    }

    public void signal() {
        synchronized(mLock) {
            mLock.notify();
        }
    }

    public void await() {
        synchronized(mLock) {
            try {
                mLock.wait();
            }
            catch ( InterruptedException exception ) {
                ;
            }
        }
    }

    public void await(long timeout) {
        synchronized(mLock) {
            try {
                mLock.wait(timeout);
            }
            catch ( InterruptedException exception ) {
                ;
            }
        }
    }
}
