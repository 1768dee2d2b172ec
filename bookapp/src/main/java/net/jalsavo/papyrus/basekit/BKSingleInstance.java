/*
 * Reference counter whose didRelease hook fires when unlocks bring the count back down to zero;
 * both updates run under the object's monitor.
 */
package net.jalsavo.papyrus.basekit;

//--------------------------------------------------------------------------------------------------

public class BKSingleInstance {

    public void didRelease() {

    }

    //--------------------------------------------------------------------------------------------------

    private int mRefCount;

    //--------------------------------------------------------------------------------------------------

    public void lockRef() {
        synchronized(this) {
            mRefCount++;
        }
    }

    public void unlockRef() {
        synchronized(this) {
            mRefCount--;

            // Fires only on the step that lands exactly on zero, still holding the lock.
            if (mRefCount == 0) {
                didRelease();
            }
        }
    }
}
