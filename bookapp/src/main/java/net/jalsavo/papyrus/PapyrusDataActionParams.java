/*
 * Wraps a data map as action parameters and cleans it on construction: it keeps only non-empty
 * strings and numbers, with numbers stored as their string form, so every stored value is a
 * non-empty String. A lookup first maps the key through getActualProperty, then checks mExtraDict
 * before the cleaned map.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKHashMap;

/**
 * @brief Action parameter.
 */
public class PapyrusDataActionParams extends PapyrusActionParams {

	private HashMap<String,Object> mDataDict;

	/**
	 * @brief Constructor
	 * @param dataDict HashMap<String,Object>
	 */
	public PapyrusDataActionParams(HashMap<String,Object> dataDict) {
		// Clean up.
		HashMap<String,Object> tmpDict = new HashMap<String,Object>(dataDict.size());
		for (String key : dataDict.keySet()) {
			Object value = dataDict.get(key);
			// Empty strings and values of any other type, including null, are dropped.
			if ((value instanceof String) && ((String) value).length() > 0) {
				tmpDict.put(key, value);
			} else if (value instanceof Number) {
				// For example, Integer 3 is stored as "3".
				String valueString = value.toString();
				if (valueString.length() > 0) {
					tmpDict.put(key, valueString);
				}
			}
		}
		mDataDict = new HashMap<String,Object>(tmpDict);
	}

	/**
	 * @brief getProperties
	 * @return list of property strings.
	 */
	@Override
	public ArrayList<String> getProperties() {
		ArrayList<String> properties; 
		if (getPrefix() != null) {
			properties = new ArrayList<String>();
			String prefix = getPrefix();
			for (String key : mDataDict.keySet()) {
				// An index of 0 means the key begins with the prefix.
				if (key.indexOf(prefix) == 0)  {
					properties.add(key);
				}
			}
		} else {
			properties = new ArrayList<String>(mDataDict.keySet());
		}
		return properties;
	}

	/**
	 * @brief Get value for property.
	 * @param key identifier string.
	 * @return value string.
	 */
	@Override
	public String valueForProperty(String key) {
		key = getActualProperty(key);
		// A value in mExtraDict wins over the constructor's data; the result is null when neither
		// map holds the key.
		String value = BKHashMap.getStringForKey(mExtraDict, key);
		if (value == null) {
			value = BKHashMap.getStringForKey(mDataDict, key);
		}
		return value;
	}

}
