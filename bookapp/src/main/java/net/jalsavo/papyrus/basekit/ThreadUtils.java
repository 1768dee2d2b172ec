package net.jalsavo.papyrus.basekit;

/**
 * Thread helpers.
 */
public class ThreadUtils {
	/**
	 * Sleeps for the given milliseconds; an interruption ends the sleep early.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Waits until a started thread is running.
	 */
	public static void waitUntilAlive(Thread thread) {
		while (!thread.isAlive() && thread.getState() != Thread.State.TERMINATED) {
			Thread.yield();
		}
	}
}
