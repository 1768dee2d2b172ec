/*
 * Reads typed values out of string-keyed HashMaps, and saves and loads whole maps as single
 * Java-serialized objects. Each ...ForKey reader first fetches the raw value through
 * getObjectForKey, then tests it with instanceof. A value of the wanted type is returned as is.
 * Strings are converted where the target is a number, date, URL, list or parameter map. Anything
 * else falls back to null, a caller default, or a shared empty collection. The class holds no
 * state except the shared EMPTY map, which the safe readers return directly. Further helpers merge
 * maps, prefix keys and walk slash-separated paths through nested maps.
 */
package net.jalsavo.papyrus.basekit;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

/**
 * Static helpers for reading typed values out of string-keyed maps, tolerating a missing map, a
 * missing key or a value of the wrong type.
 */
public class BKHashMap {
	/**
	 * Shared instance handed out by the "safe" getters and safeDictionary; callers must not put
	 * entries into it, or every later empty result would contain them.
	 */
	public static final HashMap<String, ?> EMPTY = new HashMap<String, Object>();
	
	/**
	 * Reads one serialized object and casts it to a map. A missing file, a broken stream or a
	 * stored object that is not a HashMap ends in the catch, so the caller always gets a map,
	 * never null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> HashMap<String, T> getDictionaryWithContentsOfFile(String filePath) {
		HashMap<String, T> dictionary = null;
		FileInputStream inputStream = null;
    	try {
    		inputStream = new FileInputStream(filePath);
    		ObjectInputStream objectIn = new ObjectInputStream(inputStream);
    		// The cast checks only the HashMap class; key and value types are unchecked, so wrong
    		// element types surface later at the caller's use.
    		dictionary = (HashMap<String, T>) objectIn.readObject();
    		// Closing the object stream also closes the file stream. The finally block still
    		// closes it for the paths where the constructor or readObject threw first.
    		objectIn.close();
    	} catch (Exception e) {
    	} finally {
    		if (inputStream != null) {
    			try {
    				inputStream.close();
    			} catch (Exception e) {
    			}
    		}
    	}
    	// Null here means a step threw or the file held a serialized null; both give a fresh empty
    	// map the caller may modify.
    	if (dictionary == null) {
    		dictionary = new HashMap<String, T>();
    	}
    	return dictionary;
	}
	
	/**
	 * Returns false on any failure, including values that cannot be serialized. Parent directories
	 * are created only when the file does not exist yet.
	 */
	public static boolean writeDictionaryToFile(HashMap<String, ?> dictionary, String filePath) {
    	// Starts true, and only an exception in the try block clears it.
    	boolean success = true;
    	FileOutputStream outputStream = null;
    	try {
    		if (BKFileManager.fileExistsAtPath(filePath) == false) {
    			String directoryPath = BKString.getStringByDeletingLastPathComponent(filePath);
    			BKFileManager.createDirectoryAtPath(directoryPath, true);
    		}
    		// Opening the stream truncates any existing file before anything is written.
    		outputStream = new FileOutputStream(filePath);
    		ObjectOutputStream objectOut = new ObjectOutputStream(outputStream);
    		objectOut.writeObject(dictionary);
    		// Flushes the object stream's buffered block data before closing.
    		objectOut.flush();
    		objectOut.close();
    	} catch (Exception e) {
    		success = false;
    	} finally {
    		// Releases the file when the object stream could not be built or writing threw before
    		// objectOut.close ran.
    		if (outputStream != null) {
    			try {
    				outputStream.close();
    			} catch (Exception e) {
    			}
    		}
    	}
    	return success;
	}
	
	/**
	 * Neither input is modified; on a duplicate key the value from dictionary1 wins.
	 */
	public static <T> HashMap<String, T> getDictionaryByAddingEntriesFromDictionary(HashMap<String,T> dictionary0, HashMap<String,T> dictionary1) {
		// Copies dictionary0, then overlays dictionary1, e.g. {a:1, b:2} and {b:3} give {a:1,
		// b:3}. A null argument throws NullPointerException from the HashMap constructor or
		// putAll.
		HashMap<String,T> dictionary = new HashMap<String, T>(dictionary0);
		dictionary.putAll(dictionary1);
		return dictionary;
	}
	
    /**
     * A null map or null key yields null, so every getter below falls back to its default in those
     * cases.
     */
    public static <T> Object getObjectForKey(HashMap<String, ?> dictionary, String key) {
    	// A key that is absent and a key mapped to null both return null here.
    	if (dictionary != null && key != null) {
    		return dictionary.get(key);
    	}
    	return null;
    }
    
    @SuppressWarnings("unchecked")
	public static <T> HashMap<String, T> getDictionaryForKey(HashMap<String, ?> dictionary, String key) {
    	Object object = getObjectForKey(dictionary, key);
    	// instanceof accepts HashMap subclasses but no other Map type. The stored map itself is
    	// returned, so changes to it write through to the parent.
    	return (object instanceof HashMap) ? (HashMap<String, T>) object : null;
    }
    
    @SuppressWarnings("unchecked")
	public static <T> HashMap<String, T> getSafeDictionaryForKey(HashMap<String, ?> dictionary, String key) {
    	Object object = getObjectForKey(dictionary, key);
    	// The unchecked cast hands out the one shared EMPTY instance, not a new map.
    	return (object instanceof HashMap) ? (HashMap<String, T>) object : (HashMap<String, T>) EMPTY;
    }

    @SuppressWarnings("unchecked")
	public static <T> ArrayList<T> getArrayForKey(HashMap<String, ?> dictionary, String key) {
    	Object object = getObjectForKey(dictionary, key);
    	// Only ArrayList and its subclasses match; any other List yields null.
    	return (object instanceof ArrayList) ? (ArrayList<T>) object : null;
    }
    
    @SuppressWarnings("unchecked")
	public static <T> ArrayList<T> getSafeArrayForKey(HashMap<String, ?> dictionary, String key) {
    	Object object = getObjectForKey(dictionary, key);
    	// Falls back to BKArrayList.EMPTY instead of null when the value is not an ArrayList.
    	return (object instanceof ArrayList) ? (ArrayList<T>) object : (ArrayList<T>) BKArrayList.EMPTY;
    }

    public static String getStringForKey(HashMap<String, ?> dictionary, String key) {
    	Object object = getObjectForKey(dictionary, key);
    	// A number stored under the key yields null, not its text.
    	return (object instanceof String) ? (String) object : null;
    }

    public static String getStringForKey(HashMap<String, ?> dictionary, String key, String defaultValue) {
    	Object object = getObjectForKey(dictionary, key);
    	return (object instanceof String) ? (String) object : defaultValue;
	}

    /**
     * Keeps only digits and dots, e.g. "1,234.5px" becomes "1234.5" and "v1.2.3" becomes "1.2.3".
     */
    public static String getDigitsForKey(HashMap<String, ?> dictionary, String key) {
    	Object object = getObjectForKey(dictionary, key);
    	// A string with no digits or dots yields "", e.g. "px" gives "".
    	return (object instanceof String) ? ((String) object).replaceAll("[^\\.0123456789]", "") : null;
    }

    public static String getDigitsForKey(HashMap<String, ?> dictionary, String key, String defaultValue) {
    	Object object = getObjectForKey(dictionary, key);
    	return (object instanceof String) ? ((String) object).replaceAll("[^\\.0123456789]", "") : defaultValue;
	}

    /**
     * Numeric strings are parsed as Double, so "3" comes back as 3.0; an unparsable string yields
     * null.
     */
    public static Number getNumberForKey(HashMap<String, ?> dictionary, String key) {
        Number number = null;
    	Object object = getObjectForKey(dictionary, key);
    	// A stored Number keeps its own type, so an Integer comes back as an Integer, not a
    	// Double.
    	if (object instanceof Number) {
    		number = (Number) object;
    	} else if (object instanceof String) {
    		try {
        		number = Double.parseDouble((String) object);
    		} catch (Exception e) {
    		}
    	}
    	return number;
    }

    public static Number getNumberForKey(HashMap<String, ?> dictionary, String key, Number defaultValue) {
        // Unlike the int and float readers, a parse failure here leaves defaultValue in place,
        // because the catch does not reset number.
        Number number = defaultValue;
    	Object object = getObjectForKey(dictionary, key);
    	if (object instanceof Number) {
    		number = (Number) object;
    	} else if (object instanceof String) {
    		try {
        		number = Double.parseDouble((String) object);
    		} catch (Exception e) {
    		}
    	}
    	return number;
	}
    
    /**
     * Numbers are truncated by intValue (2.9 gives 2); strings must be whole-number text, so "2.5"
     * yields 0.
     */
    public static int getIntegerForKey(HashMap<String, ?> dictionary, String key) {
    	int defaultValue = 0;
    	Object object = getObjectForKey(dictionary, key);
    	if (object instanceof Number) {
    		Number number = (Number) object;
    		// Follows Java narrowing: a Double beyond int range saturates, e.g. 1e10 gives
    		// Integer.MAX_VALUE, while a Long beyond int range wraps.
    		defaultValue = number.intValue();
    	} else if (object instanceof String) {
        	try {
        		// parseInt rejects spaces, decimals and values outside int range; each failure
        		// leaves the result at 0.
        		defaultValue = Integer.parseInt((String) object);
        	} catch (Exception e) {
        	}
    	}
    	return defaultValue;
    }

    /**
     * An absent or non-numeric value returns defaultValue, but a string that fails to parse
     * returns 0 instead.
     */
    public static int getIntegerForKey(HashMap<String, ?> dictionary, String key, int defaultValue) {
    	Object object = getObjectForKey(dictionary, key);
    	if (object instanceof Number) {
    		Number number = (Number) object;
    		defaultValue = number.intValue();
    	} else if (object instanceof String) {
        	try {
        		defaultValue = Integer.parseInt((String) object);
        	} catch (Exception e) {
        		defaultValue = 0;
        	}
    	}
	    return defaultValue;
    }

    public static float getFloatForKey(HashMap<String, ?> dictionary, String key) {
    	float defaultValue = 0.0f;
    	Object object = getObjectForKey(dictionary, key);
    	if (object instanceof Number) {
    		Number number = (Number) object;
    		defaultValue = number.floatValue();
    	} else if (object instanceof String) {
        	try {
            	// parseFloat accepts decimals and surrounding whitespace, e.g. " 2.5 " gives 2.5f.
            	defaultValue = Float.parseFloat((String) object);
        	} catch (Exception e) {
        	}
    	}
    	return defaultValue;
    }

    /**
     * As in the int variant, an unparsable string returns 0.0f rather than defaultValue.
     */
    public static float getFloatForKey(HashMap<String, ?> dictionary, String key, float defaultValue) {
    	Object object = getObjectForKey(dictionary, key);
    	if (object instanceof Number) {
    		Number number = (Number) object;
    		defaultValue = number.floatValue();
    	} else if (object instanceof String) {
    		try {
            	defaultValue = Float.parseFloat((String) object);
    		} catch (Exception e) {
    			defaultValue = 0.0f;
    		}
    	}
	    return defaultValue;
    }

	/**
	 * Numbers and numeric strings are seconds since the epoch, scaled to milliseconds: 1.5 becomes
	 * 1 second, i.e. 1000 ms. Strings must be whole numbers.
	 */
	public static Date getDateForKey(HashMap<String, ?> dictionary, String key) {
		Date date = null;
    	Object object = getObjectForKey(dictionary, key);
    	// A stored Date is returned as the same instance, not a copy.
    	if (object instanceof Date) {
    		date = (Date) object;
    	} else if (object instanceof Number) {
    		long timeInterval = ((Number) object).longValue();
    		// The multiplication by 1000 wraps silently for values beyond Long.MAX_VALUE / 1000.
    		date = new Date(timeInterval * 1000);
    	} else if (object instanceof String) {
    		try {
    			long timeInterval = Long.parseLong((String) object);
    			date = new Date(timeInterval * 1000);
    		} catch (Exception e) {
        	}
    	}
    	return date;
    }

	public static Date getDateForKey(HashMap<String, ?> dictionary, String key, Date defaultValue) {
    	Object object = getObjectForKey(dictionary, key);
    	if (object instanceof Date) {
    		defaultValue = (Date) object;
    	} else if (object instanceof Number) {
    		long timeInterval = ((Number) object).longValue();
    		defaultValue = new Date(timeInterval * 1000);
    	} else if (object instanceof String) {
    		// Unlike the int and float readers, a failed parse here keeps defaultValue.
    		try {
    			long timeInterval = Long.parseLong((String) object);
        		defaultValue = new Date(timeInterval * 1000);
    		} catch (Exception e) {
        	}
    	}
    	return defaultValue;
    }

	/**
	 * Only the exact string "yes" is true; "YES" or "true" are false, and numeric values are
	 * ignored.
	 */
	public static boolean getBoolForKey(HashMap<String, ?> dictionary, String key) {
    	boolean defaultValue = false;
    	Object object = getObjectForKey(dictionary, key);
    	if (object instanceof Boolean) {
    		defaultValue = (Boolean) object;
    	} else if (object instanceof String) {
    		// equals is case-sensitive, and a null-free comparison is ensured because object is
    		// known to be a String.
    		defaultValue = object.equals("yes");  
    	}
	    return defaultValue;
	}

	public static boolean getBoolForKey(HashMap<String, ?> dictionary, String key, boolean defaultValues) {
    	Object object = getObjectForKey(dictionary, key);
    	if (object instanceof Boolean) {
    		defaultValues = (Boolean) object;
    	} else if (object instanceof String) {
    		// Any string other than "yes", including "", replaces defaultValues with false. The
    		// default survives only when the value is neither Boolean nor String.
    		defaultValues = object.equals("yes");  
    	}
		return defaultValues;
	}

	public static Uri getURLForKey(HashMap<String, ?> dictionary, String key) {
    	Uri uri = null;
    	Object object = getObjectForKey(dictionary, key);
    	if (object instanceof Uri) {
    		uri = (Uri) object;
    	} else if (object instanceof String) {
        	try {
        		// Uri.parse does not validate the text, so nearly any string produces a Uri rather
        		// than reaching the catch.
        		uri = Uri.parse((String) object);
        	} catch (Exception e) {
        	}
    	}
    	return uri;
	}

	/**
	 * Unlike the two-argument overload this returns java.net.URL; a malformed string keeps
	 * defaultValue.
	 */
	public static URL getURLForKey(HashMap<String, ?> dictionary, String key, URL defaultValue) {
		Object object = getObjectForKey(dictionary, key);
    	if (object instanceof URL) {
    		defaultValue = (URL) object;
    	} else if (object instanceof String) {
    		try {
    			// new URL throws MalformedURLException for text without a known protocol, e.g.
    			// "page.html", leaving defaultValue.
    			defaultValue = new URL((String) object);
    		} catch (Exception e) {
    		}
    	}
		return defaultValue;
	}
	 
	@SuppressWarnings("unchecked")
	public static <T> HashMap<String, T> getParamsForKey(HashMap<String, ?> dictionary, String key) {
		HashMap<String, T> defaultValue = null;
		Object object = getObjectForKey(dictionary, key); 
		// Any non-String value, including a stored HashMap, gives a fresh empty map, never null,
		// so each call returns a new map.
		if (object instanceof String) {
			defaultValue = (HashMap<String, T>) BKString.toParams((String) object);
		} else {
			defaultValue = new HashMap<String, T>();
		}
		return defaultValue;
	}

	@SuppressWarnings("unchecked")
	public static <T> HashMap<String,T> getParamsForKey(HashMap<String, ?> dictionary, String key, HashMap<String, T> defaultValue) {
		Object object = getObjectForKey(dictionary, key); 
		// The result of toParams is cast unchecked; defaultValue is used only when the value is
		// not a String.
		return (object instanceof String) ? (HashMap<String, T>) BKString.toParams((String) object) : defaultValue;
	}

	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> getValuesForKey(HashMap<String, ?> dictionary, String key) {
		ArrayList<T> defaultValue = null;
		Object object = getObjectForKey(dictionary, key);
		// An absent or non-String value leaves the result null.
		if (object instanceof String) {
			defaultValue = new ArrayList<T>();
			ArrayList<String> components = BKString.getComponentsSeparatedByString((String) object, ",");
			for (String component : components) {
				// Components that are empty after trimming are skipped, so blank entries between
				// commas add no element.
				String trimmedComponent = BKString.getStringByTrimmingWhitespaces(component);
				if (trimmedComponent.length() > 0) {
					// The elements are always Strings; the unchecked cast means a T other than
					// String fails only where the caller uses an element.
					defaultValue.add((T) trimmedComponent);
				}
			}
		}
		return defaultValue;
	}

	@SuppressWarnings("unchecked")
	public static <T> ArrayList<T> getValuesForKey(HashMap<String, ?> dictionary, String key, ArrayList<T> defaultValue) {
		Object object = getObjectForKey(dictionary, key);
		if (object instanceof String) {
			// Any String value replaces defaultValue, even one that produces no components, giving
			// an empty list.
			defaultValue = new ArrayList<T>();
			ArrayList<String> components = BKString.getComponentsSeparatedByString((String) object, ",");
			for (String component : components) {
				String trimmedComponent = BKString.getStringByTrimmingWhitespaces(component);
				if (trimmedComponent.length() > 0) {
					defaultValue.add((T) trimmedComponent);
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Matches only a stored String equal to value; a null value never matches.
	 */
	public static boolean isEqualForKey(HashMap<String, ?> dictionary, String key, String value) {
		Object object = getObjectForKey(dictionary, key);
		return (object != null) ? object.equals(value) : false;
	}

	@SuppressWarnings("unchecked")
	public static Object getObjectAtPath(HashMap<String, ?> dictionary, String path) {
		Object object = null;
		// Splits on "/". String.split drops trailing empty strings, so "a/b/" walks the same keys
		// as "a/b". A null path or null dictionary throws NullPointerException, unlike
		// getObjectForKey.
		String keyPaths[] = path.split("/");
		for (int index = 0; index < keyPaths.length; index++) {
			String keyPath = keyPaths[index];
			object = dictionary.get(keyPath);
			// A missing segment ends the walk with null.
			if (object == null) {
				object = null;
				break;
			}
			// The last segment's value is returned whatever its type.
			if (index == keyPaths.length-1) {
				// finished
				break;
			} else {
				// Each intermediate value must be a HashMap to descend. For example, "a/b/c" over
				// {a: {b: {c: 5}}} gives 5, but it gives null if b holds a String.
				if (object instanceof HashMap<?, ?>) {
					dictionary = (HashMap<String, ?>) object;
				} else {
					object = null;
					break;
				}
			}
		}
		return object;
	}

	/**
	 * Modifies dictionary in place.
	 */
	public static void removeObjectsForKeys(HashMap<String, ?> dictionary, Collection<String> keys) {
		// Keys not present are ignored; a null keys collection throws NullPointerException.
		for (String key : keys) {
			dictionary.remove(key);
		}
	}
	
	/**
	 * Each key gets keyPrefix prepended, e.g. "style." and "color" give "style.color"; existing
	 * keys in dictionary are overwritten.
	 */
	public static <T> void addEntriesFromDictionary(HashMap<String, T> dictionary, HashMap<String,T> otherDictionary, String keyPrefix) {
		// Builds the prefixed entries in a separate map before putAll. Passing the same map as
		// both arguments therefore does not modify it while its key set is being iterated.
		HashMap<String,T> newDictionary = new HashMap<String,T>(otherDictionary.size());
		for (String key : otherDictionary.keySet()) {
			// String.format turns a null prefix into the text "null", e.g. "nullcolor".
			String newKey = String.format("%s%s", keyPrefix, key);
			T object = otherDictionary.get(key);
			newDictionary.put(newKey, object);
		}
		dictionary.putAll(newDictionary);
	}
	
	public static <T> void setValueForKey(HashMap<String, T> dictionary, T value, String key, String keyPrefix) {
		// Uses the same prefixing as addEntriesFromDictionary, so keys written here match keys it
		// produces.
		String newKey = String.format("%s%s", keyPrefix, key);
		dictionary.put(newKey, value);
	}
	
	/**
	 * Non-String values are dropped rather than converted, so numbers do not appear in the result.
	 */
	public static HashMap<String, String> toVariables(HashMap<String, ?> dictionary) {
		HashMap<String, String> variables = new HashMap<String, String>();
		for (String key : dictionary.keySet()) {
			Object value = dictionary.get(key);
			if (value instanceof String) {
				variables.put(key, (String) value);
			}
		}
		return variables;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> HashMap<String, T> safeDictionary(HashMap<String, T> dictionary) {
		// A non-null map is returned as is, not copied; only null is replaced by the shared EMPTY.
		return (dictionary != null) ? dictionary : (HashMap<String, T>) EMPTY;
	}
}
