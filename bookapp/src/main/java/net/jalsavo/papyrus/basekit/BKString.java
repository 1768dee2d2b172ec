package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static string helpers in the manner of NSString: path components, typed values that tolerate
 * garbage (like intValue, they read the leading number and give 0 otherwise), escaping, patterns
 * and file contents. Every helper accepts null where the iOS original accepted nil.
 */
public class BKString {
    private static final String UTF8 = "UTF-8";

    // Paths

    /**
     * "a/b" + "c" gives "a/b/c"; a trailing or leading slash is not doubled. A null or empty path
     * gives the component alone.
     */
    public static String getStringByAppendingPathComponent(String path, String component) {
        if (path == null || path.length() == 0) return component;
        if (component == null || component.length() == 0) return path;
        boolean slash0 = path.endsWith("/");
        boolean slash1 = component.startsWith("/");
        if (slash0 && slash1) return path + component.substring(1);
        if (slash0 || slash1) return path + component;
        return path + "/" + component;
    }

    public static String getLastPathComponent(String path) {
        if (path == null) return null;
        String p = path;
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        int slash = p.lastIndexOf('/');
        return (slash >= 0 && p.length() > 1) ? p.substring(slash + 1) : p;
    }

    /**
     * "a/b/c" gives "a/b", "/a" gives "/", "a" gives "".
     */
    public static String getStringByDeletingLastPathComponent(String path) {
        if (path == null) return null;
        String p = path;
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        int slash = p.lastIndexOf('/');
        if (slash < 0) return "";
        return slash == 0 ? "/" : p.substring(0, slash);
    }

    /**
     * The extension of the last component without its dot; "" when there is none.
     */
    public static String getPathExtension(String path) {
        if (path == null) return null;
        String last = getLastPathComponent(path);
        int dot = last.lastIndexOf('.');
        return (dot > 0) ? last.substring(dot + 1) : "";
    }

    public static String getStringByDeletingPathExtension(String path) {
        if (path == null) return null;
        String ext = getPathExtension(path);
        if (ext.length() == 0) return path;
        String p = path;
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p.substring(0, p.length() - ext.length() - 1);
    }

    public static String getStringByAppendingPathExtension(String path, String extension) {
        if (path == null) return null;
        if (extension == null || extension.length() == 0) return path;
        String p = path;
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p + "." + extension;
    }

    public static String getStringByReplacingPathExtension(String path, String extension) {
        return getStringByAppendingPathExtension(getStringByDeletingPathExtension(path), extension);
    }

    public static String getStringByAppendingString(String string, String other) {
        return safeString(string) + safeString(other);
    }

    // Values

    public static String safeString(String string) {
        return string != null ? string : "";
    }

    private static String leadingNumber(String string, boolean decimal) {
        if (string == null) return null;
        String s = string.trim();
        Matcher m = Pattern.compile(decimal ? "^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?" : "^[+-]?\\d+").matcher(s);
        return m.find() ? m.group() : null;
    }

    public static int getIntegerValue(String string) {
        return (int) getLongValue(string);
    }

    public static long getLongValue(String string) {
        String number = leadingNumber(string, false);
        if (number == null) return 0;
        try {
            return Long.parseLong(number.startsWith("+") ? number.substring(1) : number);
        } catch (NumberFormatException e) {
            return number.startsWith("-") ? Long.MIN_VALUE : Long.MAX_VALUE;
        }
    }

    public static double getDoubleValue(String string) {
        String number = leadingNumber(string, true);
        return (number != null) ? Double.parseDouble(number) : 0.0;
    }

    public static float getFloatValue(String string) {
        return (float) getDoubleValue(string);
    }

    /**
     * A time interval in milliseconds. "1.5" is seconds (1500), "1:30" minutes and seconds
     * (90000), "1:00:00.5" hours, minutes and seconds; "200ms" and "2s" take their unit.
     */
    public static long toTimeInterval(String string) {
        if (string == null) return 0;
        String s = string.trim();
        if (s.endsWith("ms")) return (long) getDoubleValue(s.substring(0, s.length() - 2));
        if (s.endsWith("s")) s = s.substring(0, s.length() - 1);
        double seconds = 0;
        for (String part : s.split(":")) {
            seconds = seconds * 60 + getDoubleValue(part);
        }
        return Math.round(seconds * 1000);
    }

    /**
     * Parameters written as a query string: "a=1&b=two" gives {a:"1", b:"two"}. Keys and values are
     * trimmed and URL-decoded; a key without "=" maps to "".
     */
    public static HashMap<String, Object> toParams(String string) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (string == null) return params;
        for (String pair : string.split("&")) {
            if (pair.trim().length() == 0) continue;
            int eq = pair.indexOf('=');
            String key = (eq >= 0) ? pair.substring(0, eq) : pair;
            String value = (eq >= 0) ? pair.substring(eq + 1) : "";
            params.put(URLDecodedString(key.trim()), URLDecodedString(value.trim()));
        }
        return params;
    }

    /**
     * Null sorts before any string.
     */
    public static int compareTo(String string, String other) {
        if (string == null) return (other == null) ? 0 : -1;
        if (other == null) return 1;
        return string.compareTo(other);
    }

    /**
     * Compares dotted versions number by number: "1.10" is newer than "1.9", "1.0" equals "1".
     * A null version is older than any other.
     */
    public static int compareVersion(String version, String other) {
        if (version == null || other == null) return compareTo(version, other);
        String[] a = version.trim().split("\\.");
        String[] b = other.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = (i < a.length) ? getLongValue(a[i]) : 0;
            long y = (i < b.length) ? getLongValue(b[i]) : 0;
            if (x != y) return (x < y) ? -1 : 1;
        }
        return 0;
    }

    // Components and patterns

    /**
     * Splits at each literal separator and keeps the empty pieces: "a;;b" gives [a, "", b].
     */
    public static ArrayList<String> getComponentsSeparatedByString(String string, String separator) {
        ArrayList<String> components = new ArrayList<String>();
        if (string == null) return components;
        int from = 0, at;
        while (separator != null && separator.length() > 0 && (at = string.indexOf(separator, from)) >= 0) {
            components.add(string.substring(from, at));
            from = at + separator.length();
        }
        components.add(string.substring(from));
        return components;
    }

    /**
     * The given group of the first match, or null when the pattern does not occur.
     */
    public static String searchStringWithPattern(String string, String pattern, int group) {
        if (string == null || pattern == null) return null;
        Matcher matcher = Pattern.compile(pattern).matcher(string);
        return (matcher.find() && group <= matcher.groupCount()) ? matcher.group(group) : null;
    }

    /**
     * A matcher standing on the first match, for reading its groups; null when the pattern does
     * not occur.
     */
    public static Matcher searchStringWithPattern(String string, String pattern) {
        if (string == null || pattern == null) return null;
        Matcher matcher = Pattern.compile(pattern).matcher(string);
        return matcher.find() ? matcher : null;
    }

    /**
     * True when the whole string matches the pattern.
     */
    public static boolean matchesStringWithPattern(String string, String pattern) {
        if (string == null || pattern == null) return false;
        return Pattern.compile(pattern).matcher(string).matches();
    }

    public static boolean isEmailAddress(String string) {
        return matchesStringWithPattern(string, "[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}");
    }

    public static String getStringByTrimmingWhitespaces(String string) {
        return (string != null) ? string.replaceAll("^[\\s\\u00a0\\u3000]+|[\\s\\u00a0\\u3000]+$", "") : null;
    }

    /**
     * Turns the two characters "\n" written in settings and messages into line breaks.
     */
    public static String getStringByUnescapingNewline(String string) {
        return (string != null) ? string.replace("\\n", "\n") : null;
    }

    /**
     * Line breaks become single spaces, for one-line previews.
     */
    public static String getStringByIgnoringNewline(String string) {
        return (string != null) ? string.replaceAll("\\r\\n|\\r|\\n", " ") : null;
    }

    public static String getStringByIgnoringSpace(String string) {
        return (string != null) ? string.replace(" ", "") : null;
    }

    public static String getReversedString(String string) {
        return (string != null) ? new StringBuilder(string).reverse().toString() : null;
    }

    public static String capitalize(String string) {
        if (string == null || string.length() == 0) return string;
        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }

    // Escaping

    public static String URLEncodedString(String string) {
        if (string == null) return null;
        try {
            return URLEncoder.encode(string, UTF8);
        } catch (Exception e) {
            return string;
        }
    }

    public static String URLDecodedString(String string) {
        if (string == null) return null;
        try {
            return URLDecoder.decode(string, UTF8);
        } catch (Exception e) {
            return string;
        }
    }

    /**
     * Escapes what may not stand in a URL (spaces, non-ASCII letters, quotes...) and keeps the
     * characters that give the URL its structure, and existing escapes.
     */
    public static String getStringByAddingPercentEscapes(String string) {
        if (string == null) return null;
        StringBuilder sb = new StringBuilder();
        try {
            for (byte b : string.getBytes(UTF8)) {
                int c = b & 0xff;
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                        || "-._~:/?#[]@!$&'()*+,;=%".indexOf(c) >= 0) {
                    sb.append((char) c);
                } else {
                    sb.append(String.format("%%%02X", c));
                }
            }
        } catch (Exception e) {
            return string;
        }
        return sb.toString();
    }

    public static String HTMLEncodedString(String string) {
        if (string == null) return null;
        return string.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Resolves the named entities amp, lt, gt, quot, apos, nbsp and numeric ones (&#65; &#x41;).
     */
    public static String HTMLDecodedString(String string) {
        if (string == null) return null;
        Matcher m = Pattern.compile("&(#[xX]?[0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);").matcher(string);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1), r;
            if (e.equals("amp")) r = "&";
            else if (e.equals("lt")) r = "<";
            else if (e.equals("gt")) r = ">";
            else if (e.equals("quot")) r = "\"";
            else if (e.equals("apos")) r = "'";
            else if (e.equals("nbsp")) r = "\u00a0";
            else {
                try {
                    boolean hex = e.length() > 1 && (e.charAt(1) == 'x' || e.charAt(1) == 'X');
                    r = new String(Character.toChars(Integer.parseInt(e.substring(hex ? 2 : 1), hex ? 16 : 10)));
                } catch (Exception ex) {
                    r = m.group();
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // Bytes and hashes

    public static byte[] getBytesUsingEncoding(String string, String encoding) {
        if (string == null) return null;
        try {
            return string.getBytes(encoding);
        } catch (Exception e) {
            return string.getBytes();
        }
    }

    public static String getStringWithByteArray(ArrayList<Byte> data) {
        if (data == null) return null;
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = data.get(i);
        try {
            return new String(bytes, UTF8);
        } catch (Exception e) {
            return new String(bytes);
        }
    }

    /**
     * The MD5 digest of the UTF-8 bytes, in 32 lower-case hex digits.
     */
    public static String md5String(String string) {
        if (string == null) return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes(UTF8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // Files and URLs

    private static String readStream(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try {
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), UTF8);
    }

    /**
     * The UTF-8 text of the file, or null when it cannot be read.
     */
    public static String getStringWithContentsOfFile(String path) {
        if (path == null) return null;
        try {
            return readStream(new FileInputStream(path));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads a file URL from disk and any other URL through its connection; null on failure.
     */
    public static String getStringWithContentsOfURL(Uri url) {
        if (url == null) return null;
        if (url.getScheme() == null || url.getScheme().equals("file")) {
            return getStringWithContentsOfFile(url.getPath());
        }
        try {
            return readStream(new URL(url.toString()).openStream());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the text as UTF-8, making the parent directories; false on failure.
     */
    public static boolean writeStringToFile(String string, String path) {
        if (string == null || path == null) return false;
        try {
            File parent = new File(path).getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            FileOutputStream out = new FileOutputStream(path);
            try {
                out.write(string.getBytes(UTF8));
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
