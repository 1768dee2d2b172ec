/*
 * Holds one mutable boolean, false until set is called.
 */
package net.jalsavo.papyrus.basekit;

public class BooleanPtr {
	private boolean mValue;
	
	public void set(boolean value) {
		mValue = value;
	}
	
	public boolean get() {
		return mValue;
	}
}
