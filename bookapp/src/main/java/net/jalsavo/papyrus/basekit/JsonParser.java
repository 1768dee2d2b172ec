/*
 * Parses JSON from a string, a file, a URL or a stream with one shared Jackson ObjectMapper,
 * trying a top-level object (HashMap) first and a top-level array (ArrayList) second. Every
 * exception is swallowed, so callers get null when the input is malformed or is neither an object
 * nor an array.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class JsonParser {

	private static ObjectMapper sObjectMapper = new ObjectMapper();

	public static Object parseText(String str) {
		Object retval = null;


		try {
			retval = sObjectMapper.readValue(str, HashMap.class);
		} catch (Exception e) {
			// Not an object; try an array below
		}

		if (retval == null) {
			try {
				retval = sObjectMapper.readValue(str, ArrayList.class);
			} catch (Exception e) {
			}
		}

		return retval;
	}

	public static Object parseContentsOfFile(String path) {
		Object retval = null;
		String str = BKString.getStringWithContentsOfFile(path);

		try {
			retval = sObjectMapper.readValue(str, HashMap.class);
		} catch (Exception e) {
		}
		// This is the same two-step attempt as parseText: file text [1,2] fails as a HashMap and
		// yields an ArrayList of two Integers here.
		if (retval == null) {
			try {
				retval = sObjectMapper.readValue(str, ArrayList.class);
			} catch (Exception e) {
			}
		}

		return retval;
	}

	public static Object parseContentsOfURL(Uri uri) {
		Object retval = null;
		String str = BKString.getStringWithContentsOfURL(uri);

		try {
			retval = sObjectMapper.readValue(str, HashMap.class);
		} catch (Exception e) {
		}
		if (retval == null) {
			try {
				retval = sObjectMapper.readValue(str, ArrayList.class);
			} catch (Exception e) {
			}
		}

		return retval;
	}

	public static Object parseStream(InputStream stream) {
		Object retval = null;

		JsonNode node = null;
		// A stream can be consumed only once, so it is read into a tree a single time and both
		// conversions start from that tree. If reading fails, node stays null, which skips the
		// array attempt.
		try {
			node = sObjectMapper.readTree(stream);
			retval = sObjectMapper.convertValue(node, HashMap.class);
		} catch (Exception e) {
		}
		if (retval == null && node != null) {
			try {
				retval = sObjectMapper.convertValue(node, ArrayList.class);
			} catch (Exception e) {
			}
		}

		return retval;
	}

}
