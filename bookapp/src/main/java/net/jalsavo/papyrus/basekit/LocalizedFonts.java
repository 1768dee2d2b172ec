/*
 * Holds per-language text styling loaded once from the bundled Fonts.json resource and answers
 * lookups by slash-separated paths of the form identifier/languageCode/key. Most getters build
 * such a path and read it through getObjectAtPath, which walks nested maps. The typed AtPath
 * helpers then keep only values of the expected type and otherwise return null, zero or a default.
 */
package net.jalsavo.papyrus.basekit;

import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalizedFonts {

	/**
	 * Created lazily by getLocalizedFonts; it stays null while the resource cannot be opened, so
	 * each later call tries again.
	 */
	private static LocalizedFonts sLocalizedFonts = null;
	private HashMap<String, Object> mDict;

	public static LocalizedFonts getLocalizedFonts() {
		if (sLocalizedFonts == null) {
			InputStream stream = BKFileManager.getResourceStreamWithName("Fonts.json");
			if (stream != null) {
				sLocalizedFonts = new LocalizedFonts(stream);
			}
		}
		return sLocalizedFonts;
	}

	private LocalizedFonts(InputStream stream) {
		// For a JSON object, parseStream yields a HashMap, and mDict is the root that every path
		// lookup starts from.
		mDict = (HashMap<String, Object>)BKJsonParser.parseStream(stream);
	}

	public String getFontName(String identifier, String languageCode) {
		return (String)BKHashMap.getObjectAtPath(mDict, identifier + "/" + languageCode + "/fontName");
	}

	public Integer getFontSize(String identifier, String languageCode) {
		Integer retval = null;
		Object obj = null;
		// Tablets read fontSize-p and other devices read fontSize-f, falling back to the plain
		// fontSize key. For identifier "title" and language "en" on a tablet, the first path tried
		// is title/en/fontSize-p.
		if (BaseKit.isTablet()) {
			obj = getObjectAtPath(identifier + "/" + languageCode + "/fontSize-p");
		} else {
			obj = getObjectAtPath(identifier + "/" + languageCode + "/fontSize-f");
		}
		if (obj == null) {
			obj = getObjectAtPath(identifier + "/" + languageCode + "/fontSize");
		}
		if (obj != null) {
			Log.e("value", ">>> " + obj);

			try {
				// The stored number is truncated toward zero, so 18.5 becomes 18.
				double dv = (Double)obj;
				retval = (int)dv;
			} catch (NumberFormatException e) {
			}
		}
		return retval;
	}

	public String getTextColor(String identifier, String languageCode) {
		return (String)getObjectAtPath(identifier + "/" + languageCode + "/textColor");
	}

	public String getHighlightColor(String identifier, String languageCode) {
		return (String)getObjectAtPath(identifier + "/" + languageCode + "/highlightColor");
	}

	public String getSelectedColor(String identifier, String languageCode) {
		return (String)getObjectAtPath(identifier + "/" + languageCode + "/selectedColor");
	}

	public Object getObjectAtPath(String nodePath) {
		Object retval = null;
		// Every segment but the last selects a nested map, and the last is read from the innermost
		// map, so "a/b/c" returns the value at a, then b, then c. An exception during the walk is
		// printed and leaves the result null.
		String[] nodeNames = nodePath.split("/");
		try {
			HashMap<String, Object> dict = mDict;
			for (int i = 0; i < nodeNames.length; i++) {
				String nodeName = nodeNames[i];
				if (i == nodeNames.length -1) {
					retval = dict.get(nodeName);
					break;
				} else {
					dict = BKHashMap.getDictionaryForKey(dict, nodeName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

	public String getStringAtPath(String nodePath) {
		Object obj = getObjectAtPath(nodePath);
		String retval;
		if (obj instanceof String) {
			retval = (String)obj;
		} else {
			retval = null;
		}
		return retval;
	}

	public JSONArray getArrayAtPath(String nodePath) {
		Object obj = getObjectAtPath(nodePath);
		JSONArray retval;
		if (obj instanceof JSONArray) {
			retval = (JSONArray)obj;
		} else {
			retval = null;
		}
		return retval;
	}

	public JSONObject getDictionaryAtPath(String nodePath) {
		Object obj = getObjectAtPath(nodePath);
		JSONObject retval;
		if (obj instanceof JSONObject) {
			retval = (JSONObject)obj;
		} else {
			retval = null;
		}
		return retval;
	}

	public float getFloatValueAtPath(String nodePath) {
		float retval = 0.0f;
		Object obj = getObjectAtPath(nodePath);
		if (obj != null) {
			if (obj instanceof Number) {
				retval = ((Number)obj).floatValue();
			}
		}
		return retval;
	}

	public int getIntValueAtPath(String nodePath) {
		int retval = 0;
		// Only string values are parsed, so "12" gives 12, while a missing, empty or non-string
		// value gives 0.
		String valueString = getStringAtPath(nodePath);
		if (valueString != null && valueString.length() > 0) {
			retval = Integer.parseInt(valueString);
		}
		return retval;
	}

	public boolean getBoolValueAtPath(String nodePath) {
		return getBoolValueAtPath(nodePath, false);
	}

	public boolean getBoolValueAtPath(String nodePath, boolean defaultValue) {
		boolean retval = defaultValue;
		Object obj = getObjectAtPath(nodePath);
		// Only the strings yes and no, in any letter case, change the result; any other value
		// keeps defaultValue.
		if (obj != null && obj instanceof String) {
			String s = (String)obj;
			if (s.equalsIgnoreCase("yes")) {
				retval = true;
			} else if (s.equalsIgnoreCase("no")) {
				retval = false;
			}
		}
		return retval;
	}
}
