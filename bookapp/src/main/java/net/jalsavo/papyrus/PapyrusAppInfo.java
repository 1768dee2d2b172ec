/*
 * Reads the AppInfo.json resource once into a map and answers lookups by slash-separated path
 * through BKHashMap.getObjectAtPath. Each typed getter returns the value only when it has the
 * expected Java type, and otherwise returns null or the supplied default. Booleans are stored as
 * strings, and only the exact string yes reads as true.
 */
package net.jalsavo.papyrus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BaseKit;

public class PapyrusAppInfo {

	private static PapyrusAppInfo sSharedInfo = null;
	
	/**
	 * Not synchronized. A missing resource returns null and is retried on the next call, while a
	 * parse failure still caches an instance whose root map is null.
	 */
	public static PapyrusAppInfo getSharedInfo() {
		if (sSharedInfo == null) {
			InputStream stream = BKFileManager.getResourceStreamWithName("AppInfo.json");
			if (stream != null)
				sSharedInfo = new PapyrusAppInfo(stream);
		}
		return sSharedInfo;
	}
	
	private HashMap<String, Object> mRootDict;
	
	/**
	 * Any parse exception, including a ClassCastException when the root is not a map, is caught
	 * and printed, leaving mRootDict null.
	 */
	public PapyrusAppInfo(InputStream stream) {
		try {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> rootDict = (HashMap<String, Object>) BKJsonParser.parseStream(stream);
			mRootDict = rootDict;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	
	public String getAppID() {
		// Reads AppID from the General section, or null if it is missing or not a string.
		return this.getStringAtPath("General/AppID");
	}
	
	public String getAppVersion() {
		return BaseKit.getAppVersion();
	}
	
	public String getFacebookAppID() {
		return "";
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> getDictionaryAtPath(String path) {
		Object dict = BKHashMap.getObjectAtPath(mRootDict, path);
		dict = (dict instanceof HashMap) ? (HashMap)dict : null;
		return (HashMap<String, Object>)dict;
	}
	
	@SuppressWarnings("unchecked")
	public ArrayList<Object> getArrayAtPath(String path) {
		Object array = BKHashMap.getObjectAtPath(mRootDict, path);
		array = (array instanceof ArrayList) ? (ArrayList)array : null;
		return (ArrayList<Object>)array;
	}
	
	public String getStringAtPath(String path) {
		Object string = BKHashMap.getObjectAtPath(mRootDict, path);
		string = (string instanceof String) ? (String)string : null;
		return (String)string;
	}
	
	public String getStringAtPath(String path, String defaultValue) {
		Object string = BKHashMap.getObjectAtPath(mRootDict, path);
		string = (string instanceof String) ? (String)string : defaultValue;
		return (String)string;
	}
	
	public boolean getBoolValueAtPath(String path) {
		Object value = BKHashMap.getObjectAtPath(mRootDict, path);
		// Only the lowercase string yes counts as true; Yes, true or any non-string value give
		// false.
		return (value instanceof String) ? value.equals("yes") : false;
	}
	
	public boolean getBoolValueAtPath(String path, boolean defaultValue) {
		Object value = BKHashMap.getObjectAtPath(mRootDict, path);
		// The default applies only when the value is missing or not a string; a string other than
		// yes still gives false.
		return (value instanceof String) ? value.equals("yes") : defaultValue;
	}
}
