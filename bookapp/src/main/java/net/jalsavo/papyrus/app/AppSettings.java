/*
 * Keeps one settings object per identifier in a static cache, each backed by a directory under the
 * library directory. Lookups check a catalog-bundled settings file first and fall back to the
 * process-wide shared settings. Callers obtain an instance through getMainSettingsForIdentifier,
 * which takes a reference with lockRef, and must return it with releaseMainSettings. didRelease
 * removes the instance from the cache, so a later request builds a fresh one. The constructor
 * creates the directory, loads the auxiliary settings and derives the MD5 key that
 * getDecryptedStringAtPath uses to decode base64 strings.
 */
package net.jalsavo.papyrus.app;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusEncryptedData;
import net.jalsavo.papyrus.PapyrusSettings;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHash;
import net.jalsavo.papyrus.basekit.BKJsonParser;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;

public class AppSettings extends BKSingleInstance {
	/**
	 * Cache keyed by identifier, with "__MAIN__" standing in for a null identifier; created lazily
	 * on first request.
	 */
	private static HashMap<String, AppSettings> sMainSettings = null;
	private String mBasePath ;
	private String mIdentifier ;

	public static AppSettings getMainSettingsForIdentifier(String identifier) {
		String key ;
		AppSettings mainSettings ;
		if ( sMainSettings==null ) sMainSettings = new HashMap<>() ;
		key = identifier!=null ? identifier : "__MAIN__" ;
		mainSettings = sMainSettings.get(key) ;
		if ( mainSettings==null ) {
			String rootPath, basePath ;
			rootPath = BaseKit.getPathForLibraryDirectory() ;
			basePath = BKString.getStringByAppendingPathComponent(rootPath, "AppSettings") ;
			// A non-null identifier replaces the "AppSettings" component rather than nesting under
			// it, so "Reader" gives <library>/Reader while null gives <library>/AppSettings.
			if ( identifier!=null ) basePath = BKString.getStringByAppendingPathComponent(rootPath, identifier) ;
			mainSettings = new AppSettings(basePath, identifier) ;
			sMainSettings.put(key, mainSettings) ;
		}
		// Both a cache hit and a new instance take a reference here, so every get must be paired
		// with one releaseMainSettings.
		mainSettings.lockRef() ;
		return mainSettings ;
	}

	public static AppSettings getMainSettings() {
		return getMainSettingsForIdentifier(null) ;
	}

	public static void releaseMainSettings(AppSettings mainSettings) {
		mainSettings.unlockRef() ;
	}

	public AppSettings(String basePath, String identifier) {
		super() ;
		mBasePath = basePath ;
		mIdentifier = identifier ;
		// Creates the directory, with intermediate directories per the true flag, before anything
		// else uses the instance.
		if ( !BKFileManager.directoryExistsAtPath(basePath) ) {
			BKFileManager.createDirectoryAtPath(basePath, true) ;
		}
		// mIdentifier must already be set because getAuxiliarySettings and getCipherKey both read
		// it.
		mSettings = PapyrusSettings.getSharedSettings() ;
		mAuxiliary = getAuxiliarySettings() ;
		mCipherKey = getCipherKey() ;
	}

	public String getBasePath() {
		return mBasePath ;
	}

	public String getIdentifier() {
		return mIdentifier ;
	}

	// Values from the catalog's settings.bon take precedence over the shared settings.
	public HashMap<String, Object> getDictionaryAtPath(String path) {
		synchronized ( this ) {
			HashMap<String, Object> dict ;
			dict = null ;
			if ( mAuxiliary !=null ) dict = mAuxiliary.getDictionaryAtPath(path) ;
			if ( dict==null ) dict = mSettings.getDictionaryAtPath(path) ;
			return dict ;
		}
	}

	public ArrayList<Object> getArrayAtPath(String path) {
		synchronized ( this ) {
			ArrayList<Object> array ;
			array = null ;
			if ( mAuxiliary!=null ) array = mAuxiliary.getArrayAtPath(path) ;
			if ( array==null ) array = mSettings.getArrayAtPath(path) ;
			return array ;
		}
	}

	public String getStringAtPath(String path) {
		synchronized ( this ) {
			String string ;
			string = null ;
			if ( mAuxiliary!=null ) string = mAuxiliary.getStringAtPath(path) ;
			if ( string==null ) string = mSettings.getStringAtPath(path) ;
			return string ;
		}
	}

	public int getIntValueAtPath(String path) {
		synchronized ( this ) {
			int value ;
			// Presence is tested with getObjectAtPath because an int getter cannot signal absence;
			// any value stored in the auxiliary settings, even zero, overrides the shared one. The
			// same pattern holds for the float and bool getters below.
			if ( mAuxiliary!=null && mAuxiliary.getObjectAtPath(path)!=null ) value = mAuxiliary.getIntValueAtPath(path) ;
			else value = mSettings.getIntValueAtPath(path) ;
			return value ;
		}
	}

	public int getIntValueAtPath(String path, int defaultValue) {
		synchronized ( this ) {
			int value ;
			// When the key exists in the auxiliary settings, defaultValue is passed there and the
			// shared settings are never consulted.
			if ( mAuxiliary!=null && mAuxiliary.getObjectAtPath(path)!=null ) value = mAuxiliary.getIntValueAtPath(path, defaultValue) ;
			else value = mSettings.getIntValueAtPath(path, defaultValue) ;
			return value ;
		}
	}

	public float getFloatValueAtPath(String path) {
		synchronized ( this ) {
			float value ;
			if ( mAuxiliary!=null && mAuxiliary.getObjectAtPath(path)!=null ) value = mAuxiliary.getFloatValueAtPath(path) ;
			else value = mSettings.getFloatValueAtPath(path) ;
			return value ;
		}
	}

	public float getFloatValueAtPath(String path, float defaultValue) {
		synchronized ( this ) {
			float value ;
			if ( mAuxiliary!=null && mAuxiliary.getObjectAtPath(path)!=null ) value = mAuxiliary.getFloatValueAtPath(path, defaultValue) ;
			else value = mSettings.getFloatValueAtPath(path, defaultValue) ;
			return value ;
		}
	}

	public boolean getBoolValueAtPath(String path) {
		synchronized ( this ) {
			boolean value ;
			if ( mAuxiliary!=null && mAuxiliary.getObjectAtPath(path)!=null ) value = mAuxiliary.getBoolValueAtPath(path) ;
			else value = mSettings.getBoolValueAtPath(path) ;
			return value ;
		}
	}

	public boolean getBoolValueAtPath(String path, boolean defaultValue) {
		synchronized ( this ) {
			boolean value ;
			if ( mAuxiliary!=null && mAuxiliary.getObjectAtPath(path)!=null ) value = mAuxiliary.getBoolValueAtPath(path, defaultValue) ;
			else value = mSettings.getBoolValueAtPath(path, defaultValue) ;
			return value ;
		}
	}

	/**
	 * Returns null if the path has no string or if decryption with mCipherKey yields no data.
	 */
	public String getDecryptedStringAtPath(String path) {
		String string, result ;
		string = getStringAtPath(path) ;
		result = null ;
		if ( string!=null ) {
			ArrayList<Byte> data ;
			data = PapyrusEncryptedData.getDataWithBase64String(string, mCipherKey) ;
			if ( data!=null ) result = BKString.getStringWithByteArray(data) ;
		}
		return result ;
	}

	/**
	 * Returns null when the catalog has no settings.bon or it fails to parse, and every getter
	 * then reads only the shared settings.
	 */
	private PapyrusSettings getAuxiliarySettings() {
		PapyrusCatalog catalog ;
		String path ;
		catalog = getCatalogForIdentifier(mIdentifier) ;
		path = catalog.getResourcePathWithName("settings.bon") ;
		if ( path!=null ) {
			HashMap<String, Object> dataDict ;
			// The cast assumes the file's top-level value is an object.
			dataDict = (HashMap) BKJsonParser .parseContentsOfFile(path) ;
			if ( dataDict!=null ) return new PapyrusSettings(dataDict) ;
		}
		return null ;
	}

	// Key is the MD5 of the reversed identifier followed by the identifier itself.
	private byte[] getCipherKey() {
		BKHash hash ;
		String identifier ;
		hash = new BKHash(BKHash.BKHashAlgorithm.MD5) ;
		// With no identifier the app ID seeds the key, so the main settings and
		// identifier-specific settings decrypt with different keys.
		identifier = mIdentifier!=null ? mIdentifier : PapyrusAppInfo.getSharedInfo().getAppID() ;
		// If both identifier and app ID are null, the key is the MD5 of empty input.
		if ( identifier!=null ) {
			hash.updateString(BKString.getReversedString(identifier)) ;
			hash.updateString(identifier) ;
		}
		return hash.digest() ;
	}

	private PapyrusCatalog getCatalogForIdentifier(String identifier) {
		String catalogIdentifier ;
		PapyrusCatalog catalog ;
		catalogIdentifier = "MainApp" ;
		// For example, identifier "Reader" loads catalog "Reader.MainApp", and null loads
		// "MainApp".
		if ( identifier!=null ) catalogIdentifier = String.format("%s.MainApp", identifier) ;
		catalog = new PapyrusCatalog(catalogIdentifier) ;
		return catalog ;
	}

	@Override
	public void didRelease() {
		super.didRelease() ;
		synchronized (sMainSettings) {
			// Uses the same key rule as getMainSettingsForIdentifier, so it removes exactly the
			// entry this instance was stored under.
			String key = mIdentifier!=null ? mIdentifier : "__MAIN__" ;
			sMainSettings.remove(key) ;
		}
	}

	protected PapyrusSettings mSettings ;
	protected PapyrusSettings mAuxiliary ;
	protected byte[] mCipherKey ;
}
