package net.jalsavo.papyrus.basekit;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A set of distinct indexes kept in ascending order, like NSIndexSet. It is a list, so
 * get(0) is the first index and it can go wherever a list of indexes is taken.
 */
public class IndexSet extends ArrayList<Integer> {
	private static final long serialVersionUID = 1L;

	/**
	 * Called with each index in ascending order; setting stop to true ends the enumeration.
	 */
	public interface EnumerateHandler {
		public void run(int index, BooleanPtr stop);
	}

	public static IndexSet getIndexSetWithIndex(int index) {
		IndexSet indexSet = new IndexSet();
		indexSet.add(index);
		return indexSet;
	}

	/**
	 * The indexes from range.location up to, not including, range.getMax().
	 */
	public static IndexSet getIndexSetWithIndexesInRange(Range range) {
		IndexSet indexSet = new IndexSet();
		for (long index = range.location; index < range.getMax(); index++) {
			indexSet.add((int)index);
		}
		return indexSet;
	}

	/**
	 * Puts the index in its place; an index already in the set is not added again.
	 */
	@Override
	public boolean add(Integer index) {
		int position = Collections.binarySearch(this, index);
		if (position >= 0) {
			return false;
		}
		super.add(-position - 1, index);
		return true;
	}

	public boolean containsIndex(int index) {
		return Collections.binarySearch(this, index) >= 0;
	}

	public void enumerateIndexesUsingBlock(EnumerateHandler handler) {
		BooleanPtr stop = new BooleanPtr();
		for (int index : new ArrayList<Integer>(this)) {
			handler.run(index, stop);
			if (stop.get()) {
				break;
			}
		}
	}
}
