/*
 * Checks IndexSet's ordering and enumeration, and ArrayUtils' conversion of a list to an array.
 */
package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class IndexSetTest {
    @Test
    public void indexesStaySortedAndDistinct() {
        IndexSet indexes = new IndexSet();
        indexes.add(5);
        indexes.add(1);
        // Adding 5 a second time changes nothing.
        indexes.add(5);
        indexes.add(3);
        // IndexSet is compared as a List, kept in ascending order.
        assertEquals(Arrays.asList(1, 3, 5), indexes);
    }

    @Test
    public void enumerationStopsWhenAsked() {
        final ArrayList<Integer> seen = new ArrayList<Integer>();
        // Range(2, 4) is location 2 with length 4, so it holds the indexes 2 to 5.
        IndexSet.getIndexSetWithIndexesInRange(new Range(2, 4)).enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                seen.add(index);
                // Stop is set at 3, so 4 and 5 are never visited.
                stop.set(index == 3);
            }
        });
        assertEquals(Arrays.asList(2, 3), seen);
    }

    @Test
    public void listOfStringsBecomesStringArray() {
        String[] names = ArrayUtils.toArray(new ArrayList<String>(Arrays.asList("a", "b")), new String[0]);
        assertArrayEquals(new String[] {"a", "b"}, names);
    }
}
