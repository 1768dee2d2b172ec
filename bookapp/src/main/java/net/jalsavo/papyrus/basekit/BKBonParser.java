/*
 * Turns BON text from a string, a file path, a URL or an input stream into a native object through
 * BonParser and BonValue.toNative. The first three methods read the text first and return null
 * when it is null. The stream method parses directly and returns null on any exception.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.InputStream;

import net.jalsavo.papyrus.bon.BonParser;
import net.jalsavo.papyrus.bon.BonValue;

public class BKBonParser {

    /**
     * Only parseStream catches exceptions; here a failure inside parsing reaches the caller.
     */
    public static Object parseText(String text) {
        if (text != null) {
            BonValue value = BonParser.parse(text);
            if (!value.isString()) {
                // string values yield null
                return value.toNative();
            }
        }

        return null;
    }

    public static Object parseContentsOfFile(String filePath) {
        String text = BKString.getStringWithContentsOfFile(filePath);
        if (text != null) {
            BonValue value = BonParser.parse(text);
            if (!value.isString()) {
                // string values yield null
                return value.toNative();
            }
        }

        return null;
    }

    public static Object parseContentsOfURL(Uri url) {
        String text = BKString.getStringWithContentsOfURL(url);
        if (text != null) {
            BonValue value = BonParser.parse(text);
            if (!value.isString()) {
                // string values yield null
                return value.toNative();
            }
        }

        return null;
    }

    /**
     * Every Exception during parsing or conversion is swallowed, so a malformed stream gives null
     * just as a top-level string does.
     */
    public static Object parseStream(InputStream input) {
        try {
            BonValue value = BonParser.parse(input);
            if (!value.isString()) {
                // string values yield null
                return value.toNative();
            }
        } catch (Exception e) {
        }

        return null;
    }

}
