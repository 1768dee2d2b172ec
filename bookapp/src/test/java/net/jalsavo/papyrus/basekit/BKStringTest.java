/*
 * Checks BKString's helpers for path strings, version numbers, time intervals, query parameters
 * and leading integers.
 */
package net.jalsavo.papyrus.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class BKStringTest {
    @Test
    public void pathComponentsAreJoinedAndSplitLikeNSString() {
        assertEquals("a/b/c.txt", BKString.getStringByAppendingPathComponent("a/b/", "c.txt"));
        assertEquals("a/b", BKString.getStringByDeletingLastPathComponent("a/b/c.txt"));
        assertEquals("txt", BKString.getPathExtension("a/b/c.txt"));
        assertEquals("a/b/c", BKString.getStringByDeletingPathExtension("a/b/c.txt"));
        assertEquals("a/b/c.sbss", BKString.getStringByReplacingPathExtension("a/b/c.txt", "sbss"));
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts are compared as numbers, so 10 beats 9 even though "1.10" sorts before "1.9" as
        // text.
        assertTrue(BKString.compareVersion("1.10", "1.9") > 0);
        // A part that is missing counts as zero, so "1" equals "1.0".
        assertEquals(0, BKString.compareVersion("1.0", "1"));
        // A null version sorts before any real one.
        assertTrue(BKString.compareVersion(null, "1.0") < 0);
    }

    @Test
    public void timeIntervalsAreMilliseconds() {
        // A bare number is in seconds: 1.5 s is 1500 ms.
        assertEquals(1500, BKString.toTimeInterval("1.5"));
        // Minutes and seconds: 1 × 60 + 30 = 90 s, which is 90000 ms.
        assertEquals(90000, BKString.toTimeInterval("1:30"));
        // The "ms" suffix takes the value as milliseconds already.
        assertEquals(200, BKString.toTimeInterval("200ms"));
    }

    @Test
    public void paramsAreReadAsAQueryString() {
        HashMap<String, Object> params = BKString.toParams("x=1&name=a%20b");
        assertEquals("1", params.get("x"));
        assertEquals("a b", params.get("name"));
    }

    @Test
    public void numbersAreReadFromTheLeadingDigits() {
        // Reading stops at the first non-digit, and a string with no leading digits gives 0.
        assertEquals(42, BKString.getIntegerValue("42px"));
        assertEquals(0, BKString.getIntegerValue("abc"));
    }
}
