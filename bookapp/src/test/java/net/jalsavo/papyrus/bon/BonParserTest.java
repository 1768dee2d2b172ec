/*
 * Checks BonParser on a JSON-like text that also allows line and block comments, an unquoted key
 * and a trailing comma. Numbers come back as strings, true and false as "yes" and "no", and a null
 * value drops its key. A mismatched bracket throws IllegalArgumentException.
 */
package net.jalsavo.papyrus.bon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class BonParserTest {

    @Test
    public void scalarsBecomeStringsAndNullIsLeftOut() throws Exception {
        String text = "// catalog\n{\"version\": 12, \"free\": true, \"adult\": false, \"cover\": null,\n"
                + " \"title\": \"A \\\"b\\\"\\u00e9\", tags: [\"x\", 1.5, null, ], /* end */}";
        BonValue value = BonParser.parse(new ByteArrayInputStream(text.getBytes("UTF-8")));

        assertTrue(value.isMap());
        HashMap<?, ?> dict = (HashMap<?, ?>) value.toNative();
        assertEquals("12", dict.get("version"));
        assertEquals("yes", dict.get("free"));
        assertEquals("no", dict.get("adult"));
        assertFalse(dict.containsKey("cover"));
        assertEquals("A \"b\"\u00e9", dict.get("title"));
        ArrayList<?> tags = (ArrayList<?>) dict.get("tags");
        // Of "x", 1.5 and null followed by a trailing comma, only two entries remain: the null
        // adds nothing and neither does the trailing comma.
        assertEquals(2, tags.size());
        assertEquals("1.5", tags.get(1));
        // Blank input parses to a string value instead of failing.
        assertTrue(BonParser.parse("  ").isString());
    }

    @Test(expected = IllegalArgumentException.class)
    public void malformedTextThrows() {
        BonParser.parse("{\"a\": [1, 2}");
    }
}
