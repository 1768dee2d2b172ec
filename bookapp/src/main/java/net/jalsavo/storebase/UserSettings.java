/*
 * Keeps per-identifier user preferences on top of the shared default preferences, one cached
 * instance per identifier. getMainSettingsForIdentifier builds an instance on first use, creating
 * its directory and seeding preference defaults from the matching AppSettings "Preferences"
 * dictionary. Every value lives under a "UserSettings:" key prefix. Callers pair each get with
 * releaseMainSettings; when didRelease runs, the instance releases its AppSettings and drops
 * itself from the cache.
 */
package net.jalsavo.storebase;

import android.content.SharedPreferences;

import java.util.HashMap;

import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;

public class UserSettings extends BKSingleInstance {

	/**
	 * Cache of live instances keyed by identifier, with "__MAIN__" for the null identifier;
	 * created lazily on the first lookup.
	 */
	private static HashMap<String,UserSettings> sMainSettings = null;

	public static UserSettings getMainSettingsForIdentifier(String identifier) {
		if ( sMainSettings == null ) {
			sMainSettings = new HashMap();
		}

		String key;
		if ( identifier != null ) {
			key = identifier;
		} else {
			key = "__MAIN__";
		}
		// Key "__MAIN__" stands for the null identifier, so getMainSettings() and
		// getMainSettingsForIdentifier(null) share one instance.
		UserSettings mainSettings = sMainSettings.get(key);
		if ( mainSettings == null ) {
			String rootPath = BaseKit.getPathForLibraryDirectory();
			String basePath = BKString.getStringByAppendingPathComponent(rootPath, "Settings");
			// A null identifier gives <library>/Settings; an identifier such as "shelf" replaces
			// that, giving <library>/shelf rather than a subfolder of Settings.
			if ( identifier != null ) {
				basePath = BKString.getStringByAppendingPathComponent(rootPath, identifier);
			}
			mainSettings = new UserSettings(basePath, identifier);
			sMainSettings.put(key, mainSettings);
		}
		// Every return takes a reference, cached or new, so each call should be matched by one
		// releaseMainSettings.
		mainSettings.lockRef();
		return mainSettings;
	}

	public static UserSettings getMainSettings() {
		return getMainSettingsForIdentifier(null);
	}

	public static void releaseMainSettings(UserSettings mainSettings) {
		mainSettings.unlockRef();
	}



	private String mBasePath;
	private String mIdentifier;

	protected SharedPreferences mUserDefaults;

	protected AppSettings mAppSettings;


	public UserSettings(String basePath, String identifier) {
		mBasePath = basePath;
		mIdentifier = identifier;

		if ( ! BKFileManager.directoryExistsAtPath(basePath) ) {
			BKFileManager.createDirectoryAtPath(basePath, true);
		}

		mUserDefaults = BaseKit.getDefaultPreferences();

		mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);

		// Must run last: it reads both mAppSettings and mUserDefaults, which are assigned just
		// above.
		registerDefaults();
	}

	public String getBasePath() {
		return mBasePath;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	/**
	 * Copies the flat values of the "Preferences" dictionary into preferences under prefixed keys.
	 * For example, Preferences {"ScreenLockerEnabled": true} becomes
	 * "UserSettings:ScreenLockerEnabled" = true.
	 */
	private void registerDefaults() {
		HashMap<String,Object> preferences = mAppSettings.getDictionaryAtPath("Preferences");
		HashMap<String,Object> defaultsToRegister = new HashMap();
		for ( String key : preferences.keySet() ) {
			String newKey = String.format("UserSettings:%s", key);
			Object value = preferences.get(key);
			// Nested dictionaries are skipped; only top-level values become defaults.
			if ( value instanceof HashMap ) continue;
			defaultsToRegister.put(newKey, value);
		}

		SharedPreferences.Editor editor = mUserDefaults.edit();
		for ( String key : defaultsToRegister.keySet() ) {
			// A key already stored is left alone, so values the user changed survive each new
			// instance.
			if ( mUserDefaults.contains(key) ) continue;
			Object value = defaultsToRegister.get(key);
			if ( value instanceof String ) {
				editor.putString(key, (String)value);
			} else if ( value instanceof Boolean ) {
				editor.putBoolean(key, (Boolean)value);
			} else if ( value instanceof Integer ) {
				// Only String, Boolean and Integer values are written; any other type is silently
				// dropped.
				editor.putInt(key, (Integer)value);
			}
		}
		editor.apply();
	}

	public void setRemoteNotificationEnabled(boolean enabled) {
		SharedPreferences.Editor editor = mUserDefaults.edit();
		editor.putBoolean("UserSettings:RemoteNotificationEnabled", enabled);
		editor.apply();
	}

	public boolean isRemoteNotificationEnabled() {
		// The fallback true applies only when neither registerDefaults nor a setter has stored
		// this key.
		return mUserDefaults.getBoolean("UserSettings:RemoteNotificationEnabled", true);
	}

	public void setMaximumStorageSize(int size) {
		SharedPreferences.Editor editor = mUserDefaults.edit();
		editor.putInt("UserSettings:MaximumStorageSize", size);
		editor.apply();
	}

	public int getMaximumStorageSize() {
		return mUserDefaults.getInt("UserSettings:MaximumStorageSize", 0);
	}

	public void setScreenLockerEnabled(boolean enabled) {
		SharedPreferences.Editor editor = mUserDefaults.edit();
		editor.putBoolean("UserSettings:ScreenLockerEnabled", enabled);
		editor.apply();
	}

	public boolean isScreenLockerEnabled() {
		return mUserDefaults.getBoolean("UserSettings:ScreenLockerEnabled", false);
	}

	public void setPasscode(String passcode) {
		SharedPreferences.Editor editor = mUserDefaults.edit();
		// Only the signature is kept, never the passcode text itself.
		String signature = getSignatureForPasscode(passcode);
		editor.putString("UserSettings:Passcode", signature);
		editor.apply();
	}

	public void clearPasscode() {
		SharedPreferences.Editor editor = mUserDefaults.edit();
		editor.remove("UserSettings:Passcode");
		editor.apply();
	}

	public boolean isRightPasscode(String passcode) {
		String signature = getSignatureForPasscode(passcode);
		String savedSignature = mUserDefaults.getString("UserSettings:Passcode", null);
		// With no saved passcode, savedSignature is null and the result is false.
		return signature.equals(savedSignature);
	}

	public boolean hasPasscode() {
		String savedSignature = mUserDefaults.getString("UserSettings:Passcode", null);
		return savedSignature != null;
	}

	private String getSignatureForPasscode(String passcode) {
		String deviceID = BaseKit.getDeviceID();
		// Binds the passcode to the device ID, e.g. "<deviceID>:1234" is hashed, so a stored
		// signature matches only when the device ID is the same.
		String message = String.format("%s:%s", deviceID, passcode);
		return BKString.md5String(message);
	}

	@Override
	public void didRelease() {
		super.didRelease();

		AppSettings.releaseMainSettings(mAppSettings);

		// Removing the cache entry makes the next getMainSettingsForIdentifier for this key build
		// a fresh instance.
		synchronized (sMainSettings) {
			String key = mIdentifier != null ? mIdentifier : "__MAIN__";
			sMainSettings.remove(key);
		}
	}
}
