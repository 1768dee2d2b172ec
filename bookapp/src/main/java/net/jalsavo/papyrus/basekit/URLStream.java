package net.jalsavo.papyrus.basekit;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An input stream from a URL that reports its events to a delegate on the scheduled run loops,
 * like NSInputStream with an NSStreamDelegate. A background thread opens the source and reads it
 * chunk by chunk; for each chunk the delegate is told HasBytesAvailable and takes the bytes with
 * readData. The end of the data gives EndEncountered, any failure ErrorOccurred. Subclasses open
 * the source (HttpStream, FtpStream).
 */
public abstract class URLStream {
    public enum Event {
        HasBytesAvailable,
        ErrorOccurred,
        EndEncountered
    }

    public interface Delegate {
        public void streamDidRequestToHandleEvent(URLStream stream, URLStream.Event eventCode);
    }

    private Delegate mDelegate;
    private ArrayList<RunLoop> mRunLoops = new ArrayList<RunLoop>();
    private InputStream mInputStream;
    private boolean mOpened;
    private boolean mClosed;
    private byte[] mBuffer = new byte[32768];
    private int mBufferOffset;
    private int mBufferLength;
    private final ReentrantLock mLock = new ReentrantLock();
    private final Condition mConsumed = mLock.newCondition();

    /**
     * Opens the source; called on the stream's background thread.
     */
    protected abstract InputStream openInputStream() throws Exception;

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void scheduleInRunLoop(RunLoop runLoop) {
        synchronized (mRunLoops) {
            if (runLoop != null && !mRunLoops.contains(runLoop)) {
                mRunLoops.add(runLoop);
            }
        }
    }

    public void removeFromRunLoop(RunLoop runLoop) {
        synchronized (mRunLoops) {
            mRunLoops.remove(runLoop);
        }
    }

    /**
     * Starts reading in the background. Without a scheduled run loop, events go to the run loop of
     * the calling thread.
     */
    public void open() {
        synchronized (this) {
            if (mOpened) return;
            mOpened = true;
        }
        if (mRunLoops.isEmpty()) {
            scheduleInRunLoop(RunLoop.getCurrentRunLoop());
        }
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                main();
            }
        });
    }

    /**
     * Stops reading; no event is reported afterwards.
     */
    public void close() {
        mLock.lock();
        mClosed = true;
        mConsumed.signalAll();
        mLock.unlock();
        InputStream in = mInputStream;
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copies up to maxLength of the bytes now available into buffer; 0 when none are, -1 when the
     * stream is closed.
     */
    public int readData(byte[] buffer, int maxLength) {
        mLock.lock();
        try {
            if (mClosed) return -1;
            int n = Math.min(maxLength, mBufferLength);
            System.arraycopy(mBuffer, mBufferOffset, buffer, 0, n);
            mBufferOffset += n;
            mBufferLength -= n;
            if (mBufferLength == 0) mConsumed.signalAll();
            return n;
        } finally {
            mLock.unlock();
        }
    }

    private boolean isClosed() {
        mLock.lock();
        try {
            return mClosed;
        } finally {
            mLock.unlock();
        }
    }

    private void main() {
        try {
            mInputStream = openInputStream();
            while (!isClosed()) {
                int n = mInputStream.read(mBuffer);
                if (n < 0) {
                    postEvent(Event.EndEncountered);
                    break;
                }
                if (n == 0) continue;
                mLock.lock();
                mBufferOffset = 0;
                mBufferLength = n;
                mLock.unlock();
                postEvent(Event.HasBytesAvailable);
                // The buffer is refilled only after the delegate has read all of it.
                mLock.lock();
                while (mBufferLength > 0 && !mClosed) {
                    try {
                        mConsumed.await();
                    } catch (InterruptedException e) {
                    }
                }
                mLock.unlock();
            }
        } catch (Exception e) {
            if (!isClosed()) postEvent(Event.ErrorOccurred);
        } finally {
            InputStream in = mInputStream;
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void postEvent(final Event event) {
        ArrayList<RunLoop> runLoops;
        synchronized (mRunLoops) {
            runLoops = new ArrayList<RunLoop>(mRunLoops);
        }
        for (RunLoop runLoop : runLoops) {
            runLoop.post(new Runnable() {
                @Override
                public void run() {
                    if (isClosed() || mDelegate == null) return;
                    mDelegate.streamDidRequestToHandleEvent(URLStream.this, event);
                    // A delegate that left bytes unread is asked again.
                    if (event == Event.HasBytesAvailable) {
                        mLock.lock();
                        boolean more = mBufferLength > 0 && !mClosed;
                        mLock.unlock();
                        if (more) postEvent(Event.HasBytesAvailable);
                    }
                }
            });
        }
    }
}
