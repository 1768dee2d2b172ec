/*
 * Reads by recursive descent: each parse call builds a fresh parser that holds the whole text and
 * a single cursor, mPos, which every helper advances. parseDocument drives the parse, and
 * parseValue looks at the next character to choose a map, an array, a quoted string or a bare
 * word. parseMap and parseArray call parseValue again for each element. skipSpaces runs before
 * each token, so comments count as white space, and every error message carries the cursor
 * position where reading stopped.
 */
package net.jalsavo.papyrus.bon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads BON text, JSON written more loosely, into a BonValue. Every scalar becomes a String:
 * numbers and bare words keep their text, true and false become "yes" and "no", and null leaves
 * the entry out. Line and block comments and a trailing comma are allowed. Empty text gives an
 * empty string value; malformed text throws IllegalArgumentException.
 */
public final class BonParser {
    private final String mText;
    /**
     * Index of the next unread character; it is only ever moved forward.
     */
    private int mPos;

    private BonParser(String text) {
        mText = text;
        mPos = 0;
    }

    /** Public Functions */
    public static BonValue parse(String text) {
        // A null text is read as empty, which gives an empty string value.
        BonParser parser = new BonParser(text != null ? text : "");
        return parser.parseDocument();
    }

    /**
     * Reads the stream to its end as UTF-8 and leaves it open. A read failure throws
     * IllegalArgumentException.
     */
    public static BonValue parse(InputStream stream) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[8192];
            int length;
            while ((length = stream.read(bytes)) != -1) {
                buffer.write(bytes, 0, length);
            }
            // The bytes are decoded only once the whole stream is in memory, so a multi-byte
            // character split across two reads stays intact.
            return parse(new String(buffer.toByteArray(), "UTF-8"));
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Private Functions */
    private BonValue parseDocument() {
        // A leading byte-order mark is skipped before anything else is read.
        if (mText.length() > 0 && mText.charAt(0) == '\uFEFF') {
            mPos = 1;
        }
        skipSpaces();
        if (mPos >= mText.length()) {
            return new BonValue("");
        }
        BonValue value = parseValue();
        skipSpaces();
        if (mPos < mText.length()) {
            throw error("unexpected text");
        }
        // A document that is only the literal null also becomes an empty string value.
        return value != null ? value : new BonValue("");
    }

    /**
     * Returns null for the literal null.
     */
    private BonValue parseValue() {
        skipSpaces();
        if (mPos >= mText.length()) {
            throw error("unexpected end");
        }
        char c = mText.charAt(mPos);
        if (c == '{') {
            return parseMap();
        }
        else if (c == '[') {
            return parseArray();
        }
        else if (c == '"' || c == '\'') {
            return new BonValue(parseString());
        }
        // Anything else is a bare word, so numbers such as 1.5e3 or -2 keep their exact text and
        // are never checked as numbers.
        String word = parseWord();
        if (word.equals("null")) {
            return null;
        }
        else if (word.equals("true")) {
            return new BonValue("yes");
        }
        else if (word.equals("false")) {
            return new BonValue("no");
        }
        return new BonValue(word);
    }

    private BonValue parseMap() {
        BonMap map = new BonMap();
        // Steps past the opening brace; the loop then reads key, colon, value and separator in
        // turn.
        mPos++;
        while (true) {
            skipSpaces();
            // Checking for the closing brace before each key is what lets an empty map and a
            // trailing comma through: in {a:1,} the comma is consumed, and the next pass sees the
            // brace.
            if (peek() == '}') {
                mPos++;
                break;
            }
            char c = peek();
            // Keys may be quoted with either quote mark or left bare.
            String key = (c == '"' || c == '\'') ? parseString() : parseWord();
            skipSpaces();
            if (peek() != ':') {
                throw error("':' expected");
            }
            mPos++;
            BonValue value = parseValue();
            // A null value drops the entry, so {a:null} gives an empty map.
            if (value != null) {
                map.put(key, value);
            }
            skipSpaces();
            c = peek();
            if (c == ',') {
                mPos++;
            }
            else if (c != '}') {
                throw error("',' or '}' expected");
            }
        }
        return new BonValue(map);
    }

    private BonValue parseArray() {
        BonArray array = new BonArray();
        mPos++;
        while (true) {
            skipSpaces();
            if (peek() == ']') {
                mPos++;
                break;
            }
            // Unlike in a map, the null that parseValue returns for a null literal is added as it
            // stands rather than skipped.
            array.add(parseValue());
            skipSpaces();
            char c = peek();
            if (c == ',') {
                mPos++;
            }
            else if (c != ']') {
                throw error("',' or ']' expected");
            }
        }
        return new BonValue(array);
    }

    private String parseString() {
        // Only the opening quote mark ends the string, so a single-quoted string may hold double
        // quotes unescaped, and a double-quoted one may hold single quotes.
        char quote = mText.charAt(mPos++);
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (mPos >= mText.length()) {
                throw error("unterminated string");
            }
            char c = mText.charAt(mPos++);
            if (c == quote) {
                break;
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (mPos >= mText.length()) {
                throw error("unterminated string");
            }
            c = mText.charAt(mPos++);
            switch (c) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (mPos + 4 > mText.length()) {
                        throw error("bad escape");
                    }
                    try {
                        sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                    } catch (NumberFormatException e) {
                        throw error("bad escape");
                    }
                    mPos += 4;
                    break;
                default:
                    // \" \\ \/ and any other escaped character stand for themselves
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * A bare token runs up to white space or one of , : [ ] { } and must not be empty.
     */
    private String parseWord() {
        int start = mPos;
        while (mPos < mText.length()) {
            char c = mText.charAt(mPos);
            // A quote also ends a word, and a slash ends one only when / or * follows it, so a/b
            // stays a single word.
            if (Character.isWhitespace(c) || ",:[]{}\"'".indexOf(c) >= 0 || isCommentStart()) {
                break;
            }
            mPos++;
        }
        if (mPos == start) {
            throw error("value expected");
        }
        return mText.substring(start, mPos);
    }

    private void skipSpaces() {
        while (mPos < mText.length()) {
            char c = mText.charAt(mPos);
            if (Character.isWhitespace(c)) {
                mPos++;
            }
            else if (isCommentStart()) {
                // isCommentStart has already checked that a second character exists, so reading
                // mPos + 1 stays in range.
                boolean line = mText.charAt(mPos + 1) == '/';
                int end = line ? mText.indexOf('\n', mPos + 2) : mText.indexOf("*/", mPos + 2);
                if (end < 0) {
                    if (!line) {
                        throw error("unterminated comment");
                    }
                    // A line comment may run to the end of the text with no newline; a block
                    // comment without its closing mark is an error.
                    mPos = mText.length();
                }
                else {
                    mPos = line ? end + 1 : end + 2;
                }
            }
            else {
                break;
            }
        }
    }

    private boolean isCommentStart() {
        return mText.charAt(mPos) == '/' && mPos + 1 < mText.length() &&
               (mText.charAt(mPos + 1) == '/' || mText.charAt(mPos + 1) == '*');
    }

    private char peek() {
        if (mPos >= mText.length()) {
            throw error("unexpected end");
        }
        return mText.charAt(mPos);
    }

    private IllegalArgumentException error(String message) {
        // The position is an index into the text, counting any leading byte-order mark.
        return new IllegalArgumentException(String.format("BON: %s at %d", message, mPos));
    }
}
