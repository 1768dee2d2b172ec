/*
 * Holds a span of long positions as a start and a length, with an inclusive end test and
 * value-based equality and hashing.
 */
package net.jalsavo.papyrus.basekit;

public class Range {

	public long location;
	public long length;

	public Range() {

	}

	public Range(long location, long length) {
		this.location = location;
		this.length = length;
	}

	/**
	 * Range(5, 3) gives 8, the last location containsLocation accepts.
	 */
	public long getMax() {
		return location + length;
	}

	/**
	 * Both ends are inclusive: Range(5, 3) contains 5 through 8.
	 */
	public boolean containsLocation(long loc) {
		return (loc >= location && loc <= getMax());
	}

	/**
	 * Two ranges are equal when both location and length match.
	 */
	@Override public boolean equals(Object another) {
		boolean retval = false;
		if (another != this) {
			if (another instanceof Range) {
				Range another_rg = (Range)another;
				retval = (location == another_rg.location && length == another_rg.length);
			} else {
				// Object.equals compares identity, and another is not this here, so this gives
				// false.
				retval = super.equals(another);
			}
		} else {
			retval = true;
		}
		return retval;
	}

	@Override public int hashCode() {
		// Folds each long's high and low halves together, so equal ranges hash alike.
		return 31 * (int)(location ^ (location >>> 32)) + (int)(length ^ (length >>> 32));
	}
}
