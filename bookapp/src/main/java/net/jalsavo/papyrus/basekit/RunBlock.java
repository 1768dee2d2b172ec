package net.jalsavo.papyrus.basekit;

/**
 * A block of code handed to an asynchronous call and run with its result
 * (or null when there is none), like a completion block on iOS.
 */

public interface RunBlock {
	void run(Object param);
}
