/*
 * Gives each thread its own RunLoop, whose loop method blocks that thread and runs posted
 * Runnables one at a time in order. Posts pass through one shared background HandlerThread, which
 * appends them to the target loop's queue under a lock and signals the waiting loop. stop empties
 * the queue and adds a sentinel that makes loop return.
 */
package net.jalsavo.papyrus.basekit;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class RunLoop {

	private static HandlerThread sLoopThread;
	private static final ThreadLocal<RunLoop> sThreadLocal = new ThreadLocal<RunLoop>();
	private static final Runnable sRequestToStop = new Runnable() {
		public void run() {
		}
	};

	public static RunLoop getCurrentRunLoop() {
		synchronized (RunLoop.class) {
			// Creation is serialized under the class lock, while the ThreadLocal still gives every
			// thread its own instance.
			if (sThreadLocal.get() == null) {
				sThreadLocal.set(new RunLoop());
			}
		}
		return sThreadLocal.get();
	}

	public static void run() {
		RunLoop runLoop = getCurrentRunLoop();
		runLoop.loop();
	}

	private Looper mLooper;
	private ArrayList<Runnable> mQueue = new ArrayList<Runnable>();
	private ReentrantLock mThreadLock = new ReentrantLock();
	private Condition mCondition = mThreadLock.newCondition();

	private RunLoop() {
		mLooper = getHandlerLooper();
	}

	public void post(final Runnable runnable) {
		Handler handler = new Handler(mLooper);
		handler.post(new Runnable() {
			@Override
			public void run() {
				mThreadLock.lock();
				mQueue.add(runnable);
				mCondition.signal();
				mThreadLock.unlock();
			}
		});
	}

	public void stop() {
		mThreadLock.lock();
		mQueue.clear();
		mQueue.add(sRequestToStop);
		mCondition.signal();
		mThreadLock.unlock();
	}

	private void loop() {
		for (;;) {
			mThreadLock.lock();
			Runnable runnable;
			while (mQueue.isEmpty()) {
				try {
					mCondition.await();
				} catch (InterruptedException ignore) {
				}
			}
			runnable = mQueue.get(0);
			// The task is removed under the lock but run after unlocking, so posts and stop are
			// not blocked while it executes. An exception from the task is printed without ending
			// the loop.
			mQueue.remove(0);

			if (runnable == sRequestToStop) {
				mThreadLock.unlock(); // Let anyone else who might be blocked finish up.
				break;
			}
			mThreadLock.unlock();
			try {
				runnable.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private Looper getHandlerLooper() {
		synchronized (RunLoop.class) {
			if (sLoopThread == null) {
				sLoopThread = new HandlerThread("RunLoop");
				sLoopThread.start();
				ThreadUtils.waitUntilAlive(sLoopThread);
			}
		}
		return sLoopThread.getLooper();
	}

}
