/*
 * Represents one book for the reader. It finds the book's resource, data and cache directories and
 * reads its book.bon info dictionary, taking either the copy on disk or the one bundled in the app
 * assets, whichever has the newer version. load() compiles one Book per supported orientation and
 * answers page, location, style and section queries from those results. State for each orientation
 * lives in two-slot arrays indexed by Orientation ordinal, and mOrientation picks the slot.
 * Per-book user data (defaults, key/value data, marks, review, reading steps, exam scores) is read
 * from XML files in the Data directory, changed in memory behind "altered" flags and written back
 * by synchronize(). The constructor reads the info and defaults, and load() must succeed before
 * page, section or mark methods are used.
 */
package net.jalsavo.papyrus;

import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.jalsavo.papyrus.basekit.ArrayUtils;
import net.jalsavo.papyrus.basekit.BKAppDelegate;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHash;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.basekit.StringUtils;
import net.jalsavo.papyrus.basekit.ZipArchive;
import net.jalsavo.papyrus.bon.BonParser;
import net.jalsavo.papyrus.bon.BonValue;
import net.jalsavo.papyrus.sbml.Book;
import net.jalsavo.papyrus.sbml.Box;
import net.jalsavo.papyrus.sbml.Document;
import net.jalsavo.papyrus.sbml.Font;
import net.jalsavo.papyrus.sbml.ObjectBox;
import net.jalsavo.papyrus.sbml.Page;
import net.jalsavo.papyrus.sbml.PageBackgroundContext;
import net.jalsavo.papyrus.sbml.Point;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.sbml.Section;
import net.jalsavo.papyrus.sbml.Side;
import net.jalsavo.papyrus.sbml.Size;
import net.jalsavo.papyrus.sbml.Style;
import net.jalsavo.papyrus.sbml.TextBox;
import net.jalsavo.papyrus.sbml.TextRect;

/**
 * Instances are normally made through the static factories, which reflectively build the class
 * named by the app delegate. If that fails, they fall back to a plain instance with the identifier
 * __UNKNOWN__. Subclasses can override the protected path, cache and loading hooks.
 */
public class PapyrusBook {

	/**
	 * The ordinal is both the slot index in the two-slot per-orientation arrays and the bit
	 * position in mOrientationMask: PORTRAIT is slot 0 (mask bit 1) and LANDSCAPE is slot 1 (mask
	 * bit 2).
	 */
	public enum Orientation {
		PORTRAIT,
		LANDSCAPE;

		/**
		 * Maps by constant name, since toString is not overridden here. PapyrusPage.Orientation
		 * must declare constants with the same names, or valueOf throws IllegalArgumentException.
		 */
		public PapyrusPage.Orientation toPageOrientation() {
			return PapyrusPage.Orientation.valueOf(this.toString());
		}
	}
	
	/**
	 * Derived in getPageDirection from the compiled layout: a pageDirection of 1 means
	 * RIGHT_TO_LEFT and any other value means LEFT_TO_RIGHT.
	 */
	public enum PageDirection {
		LEFT_TO_RIGHT,
		RIGHT_TO_LEFT
	}
	
	/**
	 * Sentinel cached in mCustomFontNameDict when a custom font file can't be resolved, so the
	 * lookup isn't repeated. getFontNameForCustomFontFace turns it back into null before
	 * returning.
	 */
	private static final String INVALID_FONT_NAME = "__INVALID_FONT_NAME__";
	
	private String mIdentifier;
	protected String mResourcePath;
	protected String mDataPath;
	protected String mCachePath;
	protected String mAssetPath;
	/**
	 * When true and the info was read from a file rather than an asset, load() requires a matching
	 * device fingerprint. loadBookInfo clears it when the info has no "p-code" entry.
	 */
	private boolean mManaged;
	private float mFontScale;
	/**
	 * Set to 1.0 in both constructors; it feeds the cache file name.
	 */
	private float mMarginScale;	
	private Orientation mOrientation;
	/**
	 * Set only at the end of a successful load() and cleared by unload(). It switches
	 * supportsOrientation from the layout mask to the compiled slots.
	 */
	private boolean mLoaded;
	/**
	 * Compiled book per orientation. A slot is null before load, for an unsupported orientation,
	 * and after cleanupSbmlData.
	 */
	private Book[] mImpl = new Book[2];
	/**
	 * Extra documents compiled from info keys ending in "-files", stored under the key without
	 * that suffix. cleanupSbmlData nulls the slots and load() recreates them on demand.
	 */
	private HashMap<String, Document>[] mDocumentMap = new HashMap[2];
	/**
	 * Filled lazily by getAnchorMap from the compiled document of the current orientation.
	 */
	private Map<String, long[]>[] mAnchorMap = new Map[2];
	/**
	 * These tables start as empty arrays but are set to null by cleanupSbmlData. Readers that
	 * don't check mLoaded first therefore need a successful load.
	 */
	private String[][] mOrderedStyleNames = new String[2][0];
	private Map<String, Style>[] mStyleMap = new Map[2];
	private Section[][] mTocSections = new Section[2][0];
	private Section[][] mEpisodeSections = new Section[2][0];
	private Section[][] mReadingTracks = new Section[2][0];
	private Section[][] mAudioTracks = new Section[2][0];
	private Section[][] mExamSections = new Section[2][0];
	/**
	 * List of sync-typed styles per orientation, built during load().
	 */
	private ArrayList<PapyrusMediaSyncBlock>[] mMediaSyncBlocks = new ArrayList[2];
	/**
	 * Created lazily per orientation by getFontFactoryForOrientation and dropped by
	 * cleanupFontFactory.
	 */
	private PapyrusFontFactory[] mFontFactory = new PapyrusFontFactory[2];
	/**
	 * True when book.bon came from the asset bundle (any stream that isn't a FileInputStream).
	 * Embedded books skip the fingerprint check in load() and the re-signing in repair().
	 */
	private boolean mEmbedded;
	
	/**
	 * Parsed book.bon. It stays null until loadBookInfo succeeds, so most info getters check it
	 * first.
	 */
	protected HashMap<String, Object> mInfoDict;
	/**
	 * One bit per orientation that has at least one matching layout name in the info's "layouts"
	 * map.
	 */
	protected int mOrientationMask;
	/**
	 * Built lazily by getResourceLoader and dropped whenever the info or resources change, so the
	 * next use builds a fresh one.
	 */
	protected PapyrusResourceLoader mResourceLoader;

	// General data
	protected HashMap<String, Object> mDefaults;
	/**
	 * Set by setObjectForKey and removeObjectForKey, and cleared by loadData and saveData.
	 * synchronize writes data.xml only while it is set.
	 */
	protected boolean mDataAltered;
	protected HashMap<String, Object> mDataDict;
	
	/**
	 * Null until loadMarks runs in load() and again after unload(). The list is kept in
	 * PapyrusMark comparator order by every method here that adds marks.
	 */
	protected ArrayList<PapyrusMark> mMarks;
	/**
	 * Set by each mark mutation; saveMarks runs from synchronize only while it is true.
	 */
	protected boolean mMarksAltered;
	
	/**
	 * Null when review.xml is empty or missing. It is loaded on demand by ensureReviewValid, not
	 * by load().
	 */
	protected PapyrusReview mReview;
	protected boolean mReviewAltered;
	
	// Reading step data
	protected HashMap<String, PapyrusReadingStep> mReadingSteps;
	protected boolean mReadingStepsAltered;
	
	// Exam score data
	protected HashMap<String, PapyrusExamScore> mExamScores;
	protected boolean mExamScoresAltered;
	
	// Custom fonts
	protected HashMap<String, PapyrusFontFace> mCustomFontFaceDict;
	/**
	 * Cache from a font-face key to its resolved font name or to INVALID_FONT_NAME.
	 */
	protected HashMap<String, String> mCustomFontNameDict;
	
	/**
	 * The resource directory is derived later from the identifier under the documents folder.
	 * Reading the info and defaults here resolves the resource and Data paths, which creates those
	 * directories if they don't exist.
	 */
	public PapyrusBook(String identifier) {
		mIdentifier = identifier;
		mManaged = true;
		mFontScale = 1.0f;
		mMarginScale = 1.0f;
		mOrientation = Orientation.PORTRAIT;
		mDocumentMap[0] = new HashMap<String, Document>();
		mDocumentMap[1] = new HashMap<String, Document>();
		loadBookInfo();
		loadDefaults();
	}

	/**
	 * The identifier is the last path component without its extension; for example,
	 * "/x/Books/ST_001.pkg" gives "ST_001". The resource path is taken as given, while the data
	 * and cache paths are still built from the identifier.
	 */
	public PapyrusBook(String resourcePath, boolean managed) {
		String identifier = BKString.getStringByDeletingPathExtension(BKString.getLastPathComponent(resourcePath));
		mIdentifier = identifier;
		mResourcePath = resourcePath;
		mManaged = managed;
		mFontScale = 1.0f;
		mMarginScale = 1.0f;
		mOrientation = Orientation.PORTRAIT;
		mDocumentMap[0] = new HashMap<String, Document>();
		mDocumentMap[1] = new HashMap<String, Document>();
		loadBookInfo();
		loadDefaults();
	}

	/**
	 * Any failure falls back to a placeholder book: a missing (String) constructor, a class that
	 * isn't a PapyrusBook subclass, or an exception thrown by the constructor. The fallback still
	 * runs the constructor's info and defaults loading for the identifier __UNKNOWN__.
	 */
	public static PapyrusBook createBookForIdentifier(String identifier) {
		PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
		PapyrusBook book = null;
		try {
			Constructor constructor = appDelegate.getClassForBook().getConstructor(String.class);
			book = (PapyrusBook)constructor.newInstance(identifier);
		}
		catch (Exception e) {
			book = new PapyrusBook("__UNKNOWN__");
		}
		return book;
	}
	
	/**
	 * Unzips into <documents>/Books/<identifier> before constructing, so the new instance reads
	 * the extracted book.bon. The book is created unmanaged and so skips the fingerprint check in
	 * load().
	 */
	public static PapyrusBook createBookWithZippedFile(String filePath) {
		PapyrusAppDelegate appDelegate = (PapyrusAppDelegate)BKAppDelegate.getSharedDelegate();
		String identifier = BKString.getStringByDeletingPathExtension(BKString.getLastPathComponent(filePath));
		String basePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForDocumentDirectory(), "Books");
		String unzipPath = BKString.getStringByAppendingPathComponent(basePath, identifier);
		ZipArchive.unzipFileAtPath(filePath, unzipPath);
		PapyrusBook book = null;
		try {
			Constructor constructor = appDelegate.getClassForBook().getConstructor(String.class, boolean.class);
			book = (PapyrusBook)constructor.newInstance(unzipPath, false);
		}
		catch (Exception e) {
			book = new PapyrusBook("__UNKNOWN__");
		}
		return book;
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	/**
	 * Each info getter returns null both when no info has been loaded and when the key is absent.
	 */
	public String getTitle() {
		return mInfoDict != null ? BKHashMap.getStringForKey(mInfoDict, "title") : null;
	}
	
	public String getAuthor() {
		return mInfoDict != null ? BKHashMap.getStringForKey(mInfoDict, "author") : null;
	}
	
	public String getPublisher() {
		return mInfoDict != null ? BKHashMap.getStringForKey(mInfoDict, "publisher") : null;
	}
	
	public String getVersion() {
		return mInfoDict != null ? BKHashMap.getStringForKey(mInfoDict, "version") : null;
	}
	
	public String getSbmlVersion() {
		return mInfoDict != null ? BKHashMap.getStringForKey(mInfoDict, "sbml-version") : null;
	}
	
	public String getType() {
		return mInfoDict != null ? BKHashMap.getStringForKey(mInfoDict, "type") : null;
	}
	
	public String getFormat() {
		return mInfoDict != null ? BKHashMap.getStringForKey(mInfoDict, "format") : null;
	}
	
	/**
	 * Passes true as the fallback for a missing key, and also returns true when there is no info
	 * at all.
	 */
	public boolean isStandaloneEpisode() {
		return mInfoDict != null ? BKHashMap.getBoolForKey(mInfoDict, "standalone-episode", true) : true;
	}
	
	public boolean isEmbedded() {
		return mEmbedded;
	}

	public PapyrusResourceLoader getResourceLoader() {
		if (mResourceLoader == null)
			mResourceLoader = new PapyrusBookResourceLoader(this);
		return mResourceLoader;
	}
	
	public HashMap<String, Object> getInfoDict() {
		return mInfoDict;
	}

	public void setOrientation(Orientation orientation) {
		mOrientation = orientation;
	}
	
	public Orientation getOrientation() {
		return mOrientation;
	}
	
	public void setFontScale(float fontScale) {
		mFontScale = fontScale;
	}
	
	public float getFontScale() {
		return mFontScale;
	}
	
	public float getMarginScale() {
		return mMarginScale;
	}
	
	/**
	 * Order matters here. New files are unzipped over the resource directory first. The
	 * fingerprint is then re-signed from the newly selected info so load() accepts it on this
	 * device, and the info is re-read. Finally the loader and its cache are dropped so stale
	 * resources aren't served, and compiled caches are deleted.
	 */
	public void updateWithZippedFile(String filePath) {
		ZipArchive.unzipFileAtPath(filePath, getResourcePath());
		saveFingerprintToBookInfo();
		loadBookInfo();
		resetResourceLoader();
		discardCaches();
	}
	
	/**
	 * The loader's cache is cleared before the reference is dropped, so objects it still holds are
	 * released too.
	 */
	public void resetResourceLoader() {
		if (mResourceLoader != null)
			mResourceLoader.clearCache();
		mResourceLoader = null;
	}
	
	/**
	 * With the default paths the Data directory sits inside the resource directory, so this also
	 * removes user data. Clearing mResourcePath makes the next getResourcePath recreate an empty
	 * directory.
	 */
	public void discard() {
		if (BKFileManager.directoryExistsAtPath(getResourcePath())) {
			BKFileManager.removeItemAtPath(getResourcePath());
			mResourcePath = null;
		}
		discardCaches();
		mInfoDict = null;
		mResourceLoader = null;
	}

	/**
	 * Deletes only the four media folders, keeping book.bon and the Data directory, so the info
	 * and user data survive.
	 */
	public void discardResources() {
		for (String resourceDir : BKArrayList.getArrayWithObjects("Images", "Texts", "Audios", "Videos")) {
			String path = BKString.getStringByAppendingPathComponent(getResourcePath(), resourceDir);
			if (BKFileManager.directoryExistsAtPath(path))
				BKFileManager.removeItemAtPath(path);
		}
	}
	
	/**
	 * Clearing mCachePath lets the next getCachePath recreate the directory.
	 */
	public void discardCaches() {
		if (BKFileManager.directoryExistsAtPath(getCachePath())) {
			BKFileManager.removeItemAtPath(getCachePath());
			mCachePath = null;
		}
	}

	public void discardData() {
		if (BKFileManager.directoryExistsAtPath(getDataPath())) {
			BKFileManager.removeItemAtPath(getDataPath());
			mDataPath = null;
		}
	}
	
	/**
	 * Removes every entry under <caches>/Books, for all books at once. A missing base directory
	 * yields null and nothing is removed.
	 */
	public static void discardAllCache() {
		String basePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForCacheDirectory(), "Books");
		String[] directories = BKFileManager.getContentsOfDirectoryAtPath(basePath);
		if (directories != null) {
			for (String identifier : directories) {
				String cachePath = BKString.getStringByAppendingPathComponent(basePath, identifier);
				BKFileManager.removeItemAtPath(cachePath);
			}
		}
	}

	/**
	 * Resolved once to <documents>/Books/<identifier> and created if missing; for example,
	 * identifier "ST_001" gives <documents>/Books/ST_001.
	 */
	public String getResourcePath() {
		if (mResourcePath == null) {
			mResourcePath = BaseKit.getPathForDocumentDirectory();
			mResourcePath = BKString.getStringByAppendingPathComponent(mResourcePath, "Books");
			mResourcePath = BKString.getStringByAppendingPathComponent(mResourcePath, mIdentifier);
			if (!BKFileManager.directoryExistsAtPath(mResourcePath))
				BKFileManager.createDirectoryAtPath(mResourcePath, true);
		}
		return mResourcePath;
	}

	/**
	 * Always <documents>/Books/<identifier>/Data, whatever mResourcePath was set to.
	 */
	public String getDataPath() {
		if (mDataPath == null) {
			mDataPath = BaseKit.getPathForDocumentDirectory();
			mDataPath = BKString.getStringByAppendingPathComponent(mDataPath, "Books");
			mDataPath = BKString.getStringByAppendingPathComponent(mDataPath, mIdentifier);
			mDataPath = BKString.getStringByAppendingPathComponent(mDataPath, "Data");
			if (!BKFileManager.directoryExistsAtPath(mDataPath))
				BKFileManager.createDirectoryAtPath(mDataPath, true);
		}
		return mDataPath;
	}
	
	/**
	 * <caches>/Books/<identifier>, which discardAllCache removes for every book.
	 */
	public String getCachePath() {
		if (mCachePath == null) {
			mCachePath = BaseKit.getPathForCacheDirectory();
			mCachePath = BKString.getStringByAppendingPathComponent(mCachePath, "Books");
			mCachePath = BKString.getStringByAppendingPathComponent(mCachePath, mIdentifier);
			if (!BKFileManager.directoryExistsAtPath(mCachePath))
				BKFileManager.createDirectoryAtPath(mCachePath, true);
		}
		return mCachePath;
	}
	
	/**
	 * A path relative to the app asset root, such as "books/ST_001". It is opened through the
	 * AssetManager, so no directory is checked or created.
	 */
	public String getAssetPath() {
		if (mAssetPath == null)
			mAssetPath = BKString.getStringByAppendingPathComponent("books", mIdentifier);
		return mAssetPath;
	}
	
	/**
	 * For managed file-based books this rewrites the fingerprint for the current device before
	 * re-reading the info, so a later load() passes its fingerprint check.
	 */
	public void repair() {
		if (!mEmbedded && mManaged)
			saveFingerprintToBookInfo();
		loadBookInfo();
	}
	
	/**
	 * The next call to each path getter recomputes its path from the identifier and recreates the
	 * directory.
	 */
	public void refreshPaths() {
		mResourcePath = null;
		mDataPath = null;
		mCachePath = null;
		mAssetPath = null;
	}
	
	/**
	 * Returns the compiled slot of the current orientation, which is null before load or when that
	 * orientation failed to compile. Many callers dereference it directly.
	 */
	public Book getImpl() {
		return mImpl[mOrientation.ordinal()];
	}

	public Document getDocument() {
		return getImpl().getDocument();
	}
	
	/**
	 * Returns false without compiling when the fingerprint check fails. If either supported
	 * orientation fails to compile, the compiled state of both orientations is discarded and false
	 * is returned. mLoaded is set only on full success.
	 */
	public boolean load() {
		if (!mEmbedded && mManaged) {
            // The stored fingerprint must equal one recomputed from this device's identifier and
            // the info's title, author and version. A book copied from another device, or info
            // edited afterwards, fails here.
            String savedFingerprint = BKHashMap.getStringForKey(mInfoDict, "fingerprint");
            if (savedFingerprint == null)
            	return false;
            String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
            String fingerprint = getFingerprintForInfoDict(mInfoDict, deviceID);
            if (!fingerprint.equals(savedFingerprint))
            	return false;
		}
        // The layout migration runs once: it writes "deprecated-layouts-updated" into book.bon and
        // replaces mInfoDict.
        if (!BKHashMap.getBoolForKey(mInfoDict, "deprecated-layouts-updated"))
        	updateDeprecatedLayouts();

		// Taken from the shared settings, with true as the fallback when the setting is missing.
		boolean usesCache = PapyrusSettings.getSharedSettings().getBoolValueAtPath("Book/usesCache", true);
		for (int i = 0; i < 2; i++) {
			// values()[i] keeps the slot index equal to the ordinal that the per-orientation
			// getters use.
			Orientation orientation = Orientation.values()[i];
			if (supportsOrientation(orientation)) {
				// 1. Load 'impl'
				if (usesCache) {
					mImpl[i] = loadCacheForOrientation(orientation);
					if (mImpl[i] != null)
						Log.d("PapyrusBook", "\tcache loaded");
					else
						Log.d("PapyrusBook", "\tcache loading failed");
				}
				if (mImpl[i] == null) {
					Log.d("PapyrusBook", "\tCompiling impl...");
					mImpl[i] = PapyrusCompiler.compileBook(this, orientation);
					if (mImpl[i] != null)
						Log.d("PapyrusBook", "\tcompilation successful.");
					else
						Log.d("PapyrusBook", "\tcompilation failed.");
				}
				// One failed orientation aborts the whole load, so a book never ends up
				// half-compiled with only one orientation usable.
				if (mImpl[i] == null) {
					cleanupSbmlData();
					cleanupFontFactory();
					return false;
				}
				// Each info key ending in "-files" lists source files for an extra document. For
				// example, "glossary-files" is parsed and stored as "glossary". A document that
				// fails to parse is skipped without failing the load.
				for (String key : mInfoDict.keySet()) {
					if (key.endsWith("-files")) {
						ArrayList<String> fileNames = BKHashMap.getSafeArrayForKey(mInfoDict, key);
						String documentName = key.substring(0, key.length()-"-files".length());
						Document metaDoc = PapyrusCompiler.parseDocument(fileNames.toArray(new String[0]), this, orientation);
						if (metaDoc != null) {
							HashMap<String, Document> documentDict = mDocumentMap[i];
							// The slot is null after cleanupSbmlData, so it is recreated here on
							// first use.
							if (documentDict == null) {
								mDocumentMap[i] = new HashMap<String, Document>();
								documentDict = mDocumentMap[i];
							}
							documentDict.put(documentName, metaDoc);
						}
					}
				}
				// 2. Init things
				mOrderedStyleNames[i] = mImpl[i].getDocument().getOrderedStyleNames();
				mStyleMap[i] = mImpl[i].getDocument().getStyleMap();
				mTocSections[i] = ArrayUtils.safeArray(mImpl[i].getTocSections(), new Section[0]);
				mEpisodeSections[i] = ArrayUtils.safeArray(mImpl[i].getEpisodeSections(), new Section[0]);
				mReadingTracks[i] = ArrayUtils.safeArray(mImpl[i].getReadingTrackSections(), new Section[0]);
				mAudioTracks[i] = ArrayUtils.safeArray(mImpl[i].getAudioTrackSections(), new Section[0]);
				mExamSections[i] = ArrayUtils.safeArray(mImpl[i].getExamSections(), new Section[0]);
				mMediaSyncBlocks[i] = buildMediaSyncBlocksWithStyleNames(mOrderedStyleNames[i], mStyleMap[i]);
			}
		}
		// Runs only after both orientations have been compiled, so a failed load writes nothing.
		if (usesCache) {
			Log.d("PapyrusBook", "Caching impl(s)...");
			for (int i = 0; i < 2; i++) {
				Orientation orientation = Orientation.values()[i];
				if (mImpl[i] != null)
					writeCacheForOrientation(mImpl[i], orientation);
			}
			Log.d("PapyrusBook", "Done.");
		}
		// User data is loaded after compiling, because updateReadingSteps and updateExamScores
		// rebuild their maps from the compiled sections of the current orientation. loadMarks
		// replaces mMarks, so unsaved marks must be synchronized first, as reloadWithSettings
		// does.
		loadMarks();
		loadData();
		loadReadingSteps();
		updateReadingSteps();
		loadExamScores();
		updateExamScores();
		mLoaded = true;
		return true;		
	}
	
	/**
	 * Saves nothing, so call synchronize first. Reading steps, exam scores, the review and the
	 * defaults stay in memory. The cast assumes the loader is a PapyrusBookResourceLoader, which
	 * is what getResourceLoader builds.
	 */
	public void unload() {
		cleanupSbmlData();
		cleanupFontFactory();
		if (mResourceLoader != null)
			((PapyrusBookResourceLoader)mResourceLoader).stopMediaRelayServers();
		mResourceLoader = null;
		mMarks = null;
		mDataDict = null;
		mLoaded = false;
	}

	public boolean isLoaded() {
		return mLoaded;
	}
		
	/**
	 * Walks the styles in document order and keeps those whose "type" property is "sync". Every
	 * name in styleNames must have an entry in styleMap.
	 */
	protected ArrayList<PapyrusMediaSyncBlock> buildMediaSyncBlocksWithStyleNames(String[] styleNames, Map<String, Style> styleMap) {
		ArrayList<PapyrusMediaSyncBlock> syncBlocks = new ArrayList<PapyrusMediaSyncBlock>();
		for (String styleName : styleNames) {
			Style style = styleMap.get(styleName);
			String type = style.getProperty("type");
			if (type != null && type.equals("sync"))
				syncBlocks.add(createMediaSyncBlockWithStyleName(styleName, style));
		}
		return syncBlocks;
	}

	/**
	 * The block's identifier is the style name, which getMediaSyncBlocksForEpisode later resolves
	 * back to a document location through getLocationForStyle.
	 */
	protected PapyrusMediaSyncBlock createMediaSyncBlockWithStyleName(String styleName, Style style) {
		PapyrusMediaSyncBlock syncBlock = new PapyrusMediaSyncBlock();
		syncBlock.setIdentifier(styleName);
		syncBlock.setMediaName(style.getProperty("filename"));
		syncBlock.setBeginTime(BKString.toTimeInterval(style.getProperty("begin-time")));
		syncBlock.setEndTime(BKString.toTimeInterval(style.getProperty("end-time")));
		return syncBlock;
	}
	
	/**
	 * When loaded, pending changes are saved and the book is unloaded before the new font scale is
	 * applied. The cleanup calls then cover the not-loaded case too, so load() always starts from
	 * empty compiled state. The margin scale and orientation are left unchanged.
	 */
	public boolean reloadWithSettings() {
		PapyrusBookSettings settings = PapyrusBookSettings.getSharedSettings();
		if (isLoaded()) {
			synchronize();
			unload();			
		}
		mFontScale = settings.getFontScale();
		cleanupSbmlData();
		cleanupFontFactory();
		return load();
	}

	public void synchronize() {
		// Defaults are written on every call. Every other store is written only when its altered
		// flag is set, and each save resets its own flag.
		saveDefaults();
		if (mDataAltered)
			saveData();
		if (mMarksAltered)
			saveMarks();
		if (mReviewAltered)
			saveReview();
		if (mReadingStepsAltered)
			saveReadingSteps();
		if (mExamScoresAltered)
			saveExamScores();
	}
	
	/**
	 * When the map for the current orientation exists, the result is the named document or null
	 * for an unknown name. Only when the map itself is null does it fall back to the main compiled
	 * document.
	 */
	public Document getDocumentNamed(String documentName) {
		HashMap<String, Document> documentDict = mDocumentMap[mOrientation.ordinal()];
		return documentDict != null ? documentDict.get(documentName) : getDocument();
	}
	
	/**
	 * mInfoDict and the fields derived from it change only when the parsed top-level value is a
	 * map. Any exception, such as neither copy of book.bon being readable, is swallowed. Fields
	 * assigned before the failure keep their new values, and the rest keep their old ones.
	 */
	protected void loadBookInfo() {
		try {
			InputStream stream = getStreamForBookInfo();
			BonValue value = parseAndClose(stream);
			if (value != null && value.isMap()) {
				mInfoDict = (HashMap<String, Object>)value.toNative();
				HashMap<String, Object> layouts = BKHashMap.getDictionaryForKey(mInfoDict, "layouts");
				mOrientationMask = getOrientationMaskWithLayouts(layouts);
				// A book with no portrait layout starts in landscape, so getImpl reads a slot that
				// load() can fill.
				if (!supportsOrientation(Orientation.PORTRAIT))
					mOrientation = Orientation.LANDSCAPE;
				if (mInfoDict.get("p-code") == null)
					mManaged = false;				
				// An asset stream isn't a FileInputStream, so this detects which copy of book.bon
				// was chosen.
				mEmbedded = !(stream instanceof FileInputStream);
				mResourceLoader = null;
			}
			stream.close();			
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Writes go to the resource copy even when the info was read from the asset.
	 */
	protected String getFilePathForBookInfo() {
		return BKString.getStringByAppendingPathComponent(getResourcePath(), "book.bon");
	}
	
	/**
	 * A result of zero or less from compareVersion(bundle, resource) keeps the file copy.
	 * Otherwise, or when the file has no version, the asset is opened, which throws IOException if
	 * it is missing. A rewrite of the file keeps the version it was read with, so on a tie the
	 * rewritten file wins.
	 */
	protected InputStream getStreamForBookInfo() throws IOException {
		String resourcePath = BKString.getStringByAppendingPathComponent(getResourcePath(), "book.bon");
		String resourceVersion = getVersionForBookInfoAtPath(resourcePath, false);
		String bundlePath = BKString.getStringByAppendingPathComponent(getAssetPath(), "book.bon");
		String bundleVersion = getVersionForBookInfoAtPath(bundlePath, true);
		return	resourceVersion != null &&
				(bundleVersion == null || BKString.compareVersion(bundleVersion, resourceVersion) <= 0) ? new FileInputStream(new File(resourcePath)) : BaseKit.getAssetManager().open(bundlePath);
	}
	
	protected InputStream getStreamForBookInfoAtPath(String path, boolean isAsset) throws IOException {
		return isAsset ? BaseKit.getAssetManager().open(path) : new FileInputStream(new File(path));
	}

	/**
	 * The stream is closed even when parsing throws, and the exception still reaches the caller.
	 */
	private static BonValue parseAndClose(InputStream stream) throws Exception {
		try {
			return BonParser.parse(stream);
		}
		finally {
			stream.close();
		}
	}

	/**
	 * Returns null for a missing or unreadable file, a non-map top level, or no "version" key.
	 */
	protected String getVersionForBookInfoAtPath(String path, boolean isAsset) {
		try {
			InputStream stream = getStreamForBookInfoAtPath(path, isAsset);
			BonValue value = parseAndClose(stream);
			if (value != null && value.isMap()) {
				HashMap<String, Object> infoDict = (HashMap<String, Object>)value.toNative();
				return BKHashMap.getStringForKey(infoDict, "version");
			}
		}
		catch (Exception e) {
		}
		return null;
	}

	/**
	 * Reads the currently selected info, adds the fingerprint for this device and writes it to the
	 * resource copy as text from BKJsonWriter. Errors are swallowed, leaving the file as it was.
	 */
	protected void saveFingerprintToBookInfo() {
        try {
        	InputStream stream = getStreamForBookInfo();
    		BonValue value = parseAndClose(stream);
    		if (value != null && value.isMap()) {
    			HashMap<String, Object> infoDict = (HashMap<String, Object>)value.toNative();
    			String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
    			String fingerprint = getFingerprintForInfoDict(infoDict, deviceID);
    			infoDict.put("fingerprint", fingerprint);
    			String bonText = BKJsonWriter.stringWithDict(infoDict);
    			BKString.writeStringToFile(bonText, getFilePathForBookInfo());
    		}
    		stream.close();			
        }
        catch (Exception e) {
    	}
	}
	
	/**
	 * Hashes "<deviceID>:<title>:<author>:<version>", with missing values as empty strings, using
	 * MD5 and returns the Base64 of the digest. For example, device "D1", title "Moon", no author
	 * and version "1.0" hash the text "D1:Moon::1.0".
	 */
	protected String getFingerprintForInfoDict(HashMap<String, Object> infoDict, String deviceID) {
		String title = BKHashMap.getStringForKey(infoDict, "title");
        String author = BKHashMap.getStringForKey(infoDict, "author");
        String version = BKHashMap.getStringForKey(infoDict, "version");
        String fingerprint = String.format("%s:%s:%s:%s", deviceID, title != null ? title : "", author != null ? author : "", version != null ? version : "");
        BKHash hash = new BKHash(BKHash.BKHashAlgorithm.MD5);
        hash.updateString(fingerprint);
        return StringUtils.toBase64String(hash.digest());
	}

	/**
	 * Each of the four legacy layout entries is replaced either by a map holding only its
	 * "page-direction" or by the string "default"; all its other fields are dropped. Entries are
	 * replaced rather than removed, so the orientation mask computed from key presence stays
	 * valid.
	 */
	protected void updateDeprecatedLayouts() {
		try {
			InputStream stream = getStreamForBookInfo();
			BonValue value = parseAndClose(stream);
			if (value != null && value.isMap()) {
				HashMap<String, Object> infoDict = (HashMap<String, Object>)value.toNative();
				HashMap<String, Object> layouts = BKHashMap.getDictionaryForKey(infoDict, "layouts");
				for (String layoutName : BKArrayList.getArrayWithObjects("iphone-portrait", "iphone-landscape", "ipad-portrait", "ipad-landscape")) {
					if (layouts.get(layoutName) != null) {
						final HashMap<String, Object> deprecatedLayout = BKHashMap.getDictionaryForKey(layouts, layoutName);

						if (deprecatedLayout.get("page-direction") != null) {
							HashMap<String, Object> modifiedLayout = new HashMap<String, Object>() {
								{
									put("page-direction", deprecatedLayout.get("page-direction"));
								}
							};
							layouts.put(layoutName, modifiedLayout);
						}
						else
							layouts.put(layoutName, "default");
					}
				}
				// The flag makes load() skip this migration next time; mInfoDict is switched to
				// the migrated dictionary before it is written.
				infoDict.put("deprecated-layouts-updated", "yes");
				mInfoDict = infoDict;
    			String bonText = BKJsonWriter.stringWithDict(infoDict);
    			BKString.writeStringToFile(bonText, getFilePathForBookInfo());
			}
    		stream.close();			
        }
        catch (Exception e) {
    	}
	}
	
	/**
	 * For example, if layouts holds only a "landscape" key, the portrait names all miss and the
	 * result is 1 << 1 = 2. loadBookInfo then switches the book to LANDSCAPE.
	 */
	protected int getOrientationMaskWithLayouts(HashMap<String, Object> layouts) {
		int orientationMask = 0;
		for (int i = 0; i < 2; i++) {
			Orientation orientation = Orientation.values()[i];
			for (String layoutName : getLayoutNamesForOrientation(orientation)) {
				if (layouts.get(layoutName) != null) {
					orientationMask |= 1 << orientation.ordinal();
					break;
				}
			}
		}
		return orientationMask;
	}

	/**
	 * Builds four names from the most to the least specific: device family, screen and ratio
	 * characters, screen character, then the bare orientation. The device type string must be at
	 * least ten characters long. For example, with characters 'x' and 'y' at positions 8 and 9 on
	 * a phone in portrait, the names are "iphone-portrait", "xy-portrait", "x-portrait" and
	 * "portrait".
	 */
	public static ArrayList<String> getLayoutNamesForOrientation(Orientation orientation) {
		String orientationName = orientation == Orientation.PORTRAIT ? "portrait" : "landscape";
		String deviceFamily = BaseKit.isPhone() ? "iphone" : "ipad";
		String deviceType = BKDevice.getCurrentDevice().getType();
		String screenChar = deviceType.substring(8, 9);
		String ratioChar = deviceType.substring(9, 10);
		ArrayList<String> layoutNames = new ArrayList<String>();
		layoutNames.add(String.format("%s-%s", deviceFamily, orientationName));
		layoutNames.add(String.format("%s%s-%s", screenChar, ratioChar, orientationName));
		layoutNames.add(String.format("%s-%s", screenChar, orientationName));
		layoutNames.add(String.format("%s", orientationName));
		return layoutNames;
	}
	
	/**
	 * Returns a new map on each call, with 0.6em spacing on tablets and 0.4em otherwise.
	 */
	public static HashMap<String, String> getBaseProperties() {
		HashMap<String, String> properties = new HashMap<String, String>();
		if (BaseKit.isTablet()) {
			properties.put("line-spacing", "0.6em");
			properties.put("paragraph-spacing", "0.6em");
		}
		else {
			properties.put("line-spacing", "0.4em");
			properties.put("paragraph-spacing", "0.4em");
		}
		return properties;
	}
	
	/**
	 * Joins the system version, app version and book version with ':'. The asserts only run when
	 * assertions are enabled.
	 */
	protected String makeCacheSignature() {
		String systemVersion = BKDevice.getCurrentDevice().getSystemVersion();
		String bundleVersion = BaseKit.getAppVersion();
		assert systemVersion != null;
		assert bundleVersion != null;
		return String.format("%s:%s:%s", systemVersion, bundleVersion, getVersion());
	}
	
	protected Book loadCacheForOrientation(Orientation orientation) {
		// The cache path is resolved, but no cache is read
		getFilePathForCacheWithOrientation(orientation);
		return null;
	}
	
	protected void writeCacheForOrientation(Book impl, Orientation orientation) {
		// The cache path is resolved, but no cache is written
		getFilePathForCacheWithOrientation(orientation);
	}
	
	/**
	 * The name depends on font size, font scale, margin scale and orientation, each number to two
	 * decimals. For example, a font size of 34, scales of 1 and portrait give
	 * "34.00-1.00-1.00-p.sbar". String.format uses the default locale, which picks the decimal
	 * separator.
	 */
	protected String getFilePathForCacheWithOrientation(Orientation orientation) {
		String orientationCode = orientation == Orientation.PORTRAIT ? "p" : "l";
		String cacheName = String.format("%.2f-%.2f-%.2f-%s.sbar", getFontSize(), getFontScale(), getMarginScale(), orientationCode);
		return BKString.getStringByAppendingPathComponent(getCachePath(), cacheName);
	}
		
	/**
	 * Null-safe, unlike the other layout getters, and returns false when nothing is compiled.
	 */
	public boolean isTwoSided() {
		return getImpl() != null ? getImpl().getLayout().isTwoSided : false;
	}

	public PageDirection getPageDirection() {
		return getImpl().getLayout().pageDirection == 1 ? PageDirection.RIGHT_TO_LEFT : PageDirection.LEFT_TO_RIGHT;
	}
	
	public long getVolume() {
		return getImpl().getVolume();
	}
	
	/**
	 * The base size is 19 on tablets and 17 elsewhere, times the display's scaledDensity; for
	 * example, 17 × 3.0 gives 51. mFontScale isn't applied here.
	 */
	public float getFontSize() {
		DisplayMetrics metrics = BaseKit.getDisplayMetrics();
		float defaultFontSize = BaseKit.isTablet() ? 19 : 17;
		return defaultFontSize * metrics.scaledDensity;		
	}
	
	/**
	 * Side takes top, right, bottom, left, the same clockwise order in which they are read.
	 */
	public Side getPageMargin() {
		float top = getImpl().getLayout().pageMarginTop;
		float right = getImpl().getLayout().pageMarginRight;
		float bottom = getImpl().getLayout().pageMarginBottom;
		float left = getImpl().getLayout().pageMarginLeft;
		return new Side(top, right, bottom, left);
	}
	
	public boolean supportsOrientation(Orientation orientation) {
		// Before load the layout mask decides; after a successful load, only orientations that
		// actually compiled count. After unload() the mask is used again.
		return mLoaded ? mImpl[orientation.ordinal()] != null : (mOrientationMask & (1 << orientation.ordinal())) != 0;
	}
	
	public boolean isLandscape() {
		return mOrientation == Orientation.LANDSCAPE;
	}
	
	/**
	 * For example, "2.5.1" splits into 2, 5 and 1, giving major 2 and minor 5, while "2" gives
	 * NotFound for the minor version.
	 */
	public int getMajorVersion() {
		String[] versions = getVersion().split("\\.");
		return versions.length > 0 ? BKString.getIntegerValue(versions[0]) : BaseKit.NotFound;
	}
	
	public int getMinorVersion() {
		String[] versions = getVersion().split("\\.");
		return versions.length > 1 ? BKString.getIntegerValue(versions[1]) : BaseKit.NotFound;
	}

	/**
	 * True when content-type is "comic", or otherwise when the identifier's text before the first
	 * "_" is "CM". For example, "CM_0042" counts as a comic with no content-type set. The next
	 * three methods use the same pattern with WT, ST and AU.
	 */
	public boolean isComic() {
		String contentType = mInfoDict != null ? BKHashMap.getStringForKey(mInfoDict, "content-type") : null;
		if (contentType == null || !contentType.equals("comic")) {
			String[] tokens = mIdentifier.split("_");
			String code = tokens.length > 0 ? tokens[0] : null;
			if (code == null || !code.equals("CM"))
				return false;
		}
		return true;
	}

	public boolean isWebtoon() {
		String contentType = mInfoDict != null ? BKHashMap.getStringForKey(mInfoDict, "content-type") : null;
		if (contentType == null || !contentType.equals("webtoon")) {
			String[] tokens = mIdentifier.split("_");
			String code = tokens.length > 0 ? tokens[0] : null;
			if (code == null || !code.equals("WT"))
				return false;
		}
		return true;
	}
	
	public boolean isStory() {
		String contentType = mInfoDict != null ? BKHashMap.getStringForKey(mInfoDict, "content-type") : null;
		if (contentType == null || !contentType.equals("story")) {
			String[] tokens = mIdentifier.split("_");
			String code = tokens.length > 0 ? tokens[0] : null;
			if (code == null || !code.equals("ST"))
				return false;
		}
		return true;
	}

	public boolean isAudio() {
		String contentType = mInfoDict != null ? BKHashMap.getStringForKey(mInfoDict, "content-type") : null;
		if (contentType == null || !contentType.equals("audio")) {
			String[] tokens = mIdentifier.split("_");
			String code = tokens.length > 0 ? tokens[0] : null;
			if (code == null || !code.equals("AU"))
				return false;
		}
		return true;
	}
	
	/**
	 * Defaults to true unless the info says "no".
	 */
	public boolean hasCover() {
		String value = BKHashMap.getStringForKey(mInfoDict, "has-cover");
		return value == null || !value.equals("no");
	}

	public boolean hasTocSections() {
		return mLoaded && mTocSections[mOrientation.ordinal()].length > 0; 
	}

	public boolean hasEpisodeSections() {
		return mLoaded && mEpisodeSections[mOrientation.ordinal()].length > 0; 
	}

	public boolean hasReadingTracks() {
		return mLoaded && mReadingTracks[mOrientation.ordinal()].length > 0; 
	}

	public boolean hasAudioTracks() {
		return mLoaded && mAudioTracks[mOrientation.ordinal()].length > 0; 
	}
	
	public boolean isReverseDirection() {
		return mLoaded && getPageDirection() == PageDirection.RIGHT_TO_LEFT;
	}
	
	/**
	 * Parsed as ("yes") || !isComic(): non-comics are searchable whatever the flag says, and
	 * comics only when it is "yes".
	 */
	public boolean isSearchable() {
		String value = BKHashMap.getStringForKey(mInfoDict, "searchable");
		return value != null && value.equals("yes") || !isComic();
	}
	
	public boolean isShareable() {
		String value = BKHashMap.getStringForKey(mInfoDict, "shareable");
		return value == null || !value.equals("no");
	}
	
	public boolean isCopyable() {
		String value = BKHashMap.getStringForKey(mInfoDict, "copyable");
		return value == null || !value.equals("no");
	}
	
	/**
	 * True only when both orientations are compiled, so the reader can switch between them.
	 */
	public boolean isRotatable() {
		return mImpl[0] != null && mImpl[1] != null;
	}
	
	public String getTurnEffect() {
		String value = BKHashMap.getStringForKey(mInfoDict, "turn-effect");
		return value != null ? value : null;
	}

	/**
	 * Off unless the info says exactly "yes".
	 */
	public boolean isAutosync() {
		String value = BKHashMap.getStringForKey(mInfoDict, "autosync");
		return value != null && value.equals("yes"); 
	}
	
	public Size getPageSize() {
		float width = getImpl().getLayout().pageWidth;
		float height = getImpl().getLayout().pageHeight;
		return new Size(width, height);
	}

	public int getNumberOfPages() {
		return getImpl().getPageCount();		
	}
	
	public long getStorageSize() {
		return BKFileManager.getDirectorySizeAtPath(getResourcePath());
	}
	
	/**
	 * Negative offsets from the compiled book become NotFound; the same applies to page indexes
	 * below.
	 */
	public long getLocationOfPageAtIndex(int pageIndex) {
		long location = getImpl().convertPageIndexToOffset(pageIndex);
		return location >= 0 ? location : BaseKit.NotFound;
	}
	
	public int getPageIndexForLocation(long location) {
		int pageIndex = getImpl().convertOffsetToPageIndex(location);
		return pageIndex >= 0 ? pageIndex : BaseKit.NotFound;
	}
	
	/**
	 * Cached per orientation, but only once the document returns a non-null map.
	 */
	public Map<String, long[]> getAnchorMap() {
		Map<String, long[]> anchorMap = mAnchorMap[mOrientation.ordinal()];
		if (anchorMap == null) {
			anchorMap = getImpl().getDocument().getAnchorMap();
			if (anchorMap != null)
				mAnchorMap[mOrientation.ordinal()] = anchorMap;
		}
		return anchorMap;
	}

	public long[] getLocationsForAnchor(String anchor) {
		return getAnchorMap().get(anchor);
	}
	
	/**
	 * An index past the end of the anchor's locations, or an unknown anchor, gives NotFound.
	 */
	public long getLocationForAnchorAtIndex(String anchor, int index) {
		long[] locations = getLocationsForAnchor(anchor);
		return locations != null && index < locations.length ? locations[index] : BaseKit.NotFound;
	}
	
	public boolean pageAtIndexUsesVerticalWritingAtLocation(int pageIndex, long location) {
		Page page = getImpl() != null ? getImpl().getPageAt(pageIndex) : null;
		// Vertical writing is never reported
		return false;
	}
	
	public boolean pageAtIndexIntersectsWithRange(int pageIndex, Range range) {
		Page page = getImpl() != null ? getImpl().getPageAt(pageIndex) : null;
		return page != null ? page.intersectsWithRange(range.location, range.length) : false;
	}
	
	public boolean pageAtIndexContainsLocation(int pageIndex, long location) {
		Page page = getImpl() != null ? getImpl().getPageAt(pageIndex) : null;
		return page != null ? page.containsLocation(location) : false;
	}
	
	/**
	 * PROPGET_ORDER_FIRST selects the first "title" property on the page; an empty string means
	 * none was found.
	 */
	public String getTitleForPageAtIndex(int pageIndex) {
		Page page = getImpl() != null ? getImpl().getPageAt(pageIndex) : null;
		if (page != null) {
			String title = page.getProperty("title", Page.PROPGET_ORDER_FIRST);
			if (title != null)
				return title;
		}
		return "";
	}
	
	/**
	 * Returns the first usable box in page order. A TextBox gives up to 60 characters with
	 * newlines turned into spaces, trimmed; for example, a 100-character paragraph gives its first
	 * 60. An ObjectBox gives its "alt" text, or is skipped if it has none.
	 */
	public String getPreviewTextForPageAtIndex(int pageIndex) {
		Page page = getImpl() != null ? getImpl().getPageAt(pageIndex) : null;
		for (int i = 0, count = page != null ? page.getBoxCount() : 0; i < count; i++) {
			Box box = page.getBoxAt(i);
			if (box instanceof TextBox) {
				TextBox textBox = (TextBox)box;
				String text = textBox.getText();
				int length = Math.min(text.length(), 60);
				String previewText = text.substring(0, length).replace("\n", " ");
				return BKString.getStringByTrimmingWhitespaces(previewText);
			}
			else if (box instanceof ObjectBox) {
				ObjectBox objectBox = (ObjectBox)box;
				String alt = objectBox.getProperty("alt");
				if (alt != null) 
					return alt;
			}
		}
		return "";		
	}

	/**
	 * Objects whose display is NONE are left out, so the list can be shorter than the page's
	 * object count.
	 */
	public ArrayList<PapyrusObject> enumerateObjectsForPageAtIndex(int pageIndex) {
		Page page = getImpl() != null ? getImpl().getPageAt(pageIndex) : null;
		ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();
		if (page != null) {
			for (net.jalsavo.papyrus.sbml.Object sbmlObject : page.getObjects()) {
				PapyrusObject object = new PapyrusObject(sbmlObject, pageIndex);
				if (object.getDisplay() != PapyrusObject.Display.NONE)
					objects.add(object);
			}
		}
		return objects;
	}
	
	public String getSideModifierForPageAtIndex(int pageIndex) {
		if (isTwoSided()) {
			boolean isReverseDirection = isReverseDirection();
			// Two-sided only. Left to right, even indexes are "verso" and odd ones "rector"; right
			// to left swaps them. For example, index 0 is "verso" left to right and "rector" right
			// to left.
			return (pageIndex % 2) == (isReverseDirection ? 1 : 0) ? "verso" : "rector";
		}
		return null;
	}
	
	public PapyrusImage getThumbnailImageForPageAtIndex(int pageIndex) {
		return null;
	}
	
	/**
	 * Scans every page in order and returns the first object whose "id" property matches, or null.
	 * The cost grows with pages times objects.
	 */
	public PapyrusObject getObjectForIdentifier(String identifier) {
		PapyrusObject object = null;
		for (int i = 0; i < getNumberOfPages(); i++) {
			Page page = getImpl() != null ? getImpl().getPageAt(i) : null;
			if (page != null) {
				for (net.jalsavo.papyrus.sbml.Object sbmlObject : page.getObjects()) {
					String objId = sbmlObject.getProps().get("id");
					if (identifier.equals(objId))
						return new PapyrusObject(sbmlObject, i);
				}
			}
		}
		return object;
	}
	
	public String getTextInRange(Range range) {
		return getImpl() != null ? getImpl().getText(range.location, range.length) : null;
	}
	
	/**
	 * The length is capped at 300; for example, a range of 1000 characters previews only its first
	 * 300, trimmed.
	 */
	public String getPreviewTextForRange(Range range) {
		Range previewRange = new Range(range.location, Math.min(range.length, (long)300));
		String previewText = getImpl().getText(previewRange.location, previewRange.length);
		return previewText.trim();
	}

	/**
	 * Uses the first word rectangle on the page that covers the location. Locations at or past the
	 * book's volume give (NotFound, 0).
	 */
	public Range getWordRangeForLocation(long location, int pageIndex) {
		if (location < getVolume()) {
			Page page = getImpl() != null ? getImpl().getPageAt(pageIndex) : null;
			if (page != null) {
				TextRect[] rects = page.getWordRects(location);
				if (rects != null)
					return new Range(rects[0].location, rects[0].length);
			}
		}
		return new Range(BaseKit.NotFound, 0L);
	}

	/**
	 * Name and path resolution rules are handled by the resource loader; these four methods only
	 * delegate.
	 */
	public String getResourcePathWithName(String name) {
		return getResourceLoader().getResourcePathWithName(name);
	}

	public String getResourcePathWithName(String name, String basePath) {
		return getResourceLoader().getResourcePathWithName(name, basePath);
	}
	
	public String getDataPathWithName(String name) {
		return getResourceLoader().getDataPathWithName(name);
	}
	
	public String getDataPathWithName(String name, String basePath) {
		return getResourceLoader().getDataPathWithName(name, basePath);
	}

	public PapyrusImage getPageImageNamed(String name) {
		return getResourceLoader().loadImageNamed(name);
	}

	public PapyrusImage getThumbnailImageNamed(String name, Size size) {
		return getResourceLoader().loadThumbnailImageNamed(name, size);
	}
	
	/**
	 * TOC images are looked up under a "TOC" subpath of the name.
	 */
	public PapyrusImage getTocImageNamed(String name) {
		String tocName = BKString.getStringByAppendingPathComponent("TOC", name);
		return getResourceLoader().loadImageNamed(tocName);
	}
	
	/**
	 * Saves the image as <identifier>_cover.jpg in the data "Images" area. The drawable must be a
	 * BitmapDrawable for the cast to succeed.
	 */
	public void setCoverImage(PapyrusImage coverImage) {
		String imageName = String.format("%s_cover.jpg", mIdentifier);
		String imagePath = getDataPathWithName(imageName, "Images");
		Bitmap jpgData = ((BitmapDrawable)coverImage.getDrawable()).getBitmap();
		if (jpgData != null)
			ImageUtils.writeImageToFile(jpgData, imagePath, Bitmap.CompressFormat.JPEG);
	}
	
	/**
	 * Loads by the same file name that setCoverImage writes, through the resource loader's name
	 * lookup.
	 */
	public PapyrusImage getCoverImage() {
		String imageName = String.format("%s_cover.jpg", mIdentifier);
		return getResourceLoader().loadImageNamed(imageName);
	}
	
	public boolean hasCoverImage() {
		String imageName = String.format("%s_cover.jpg", mIdentifier);
		String imagePath = getDataPathWithName(imageName, "Images");
		return BKFileManager.fileExistsAtPath(imagePath);
	}
	
	public PapyrusFontFactory getFontFactory() {
		return getFontFactoryForOrientation(mOrientation);
	}
	
	/**
	 * Built once per orientation and reused until cleanupFontFactory, which load failures, reloads
	 * and unload call.
	 */
	public PapyrusFontFactory getFontFactoryForOrientation(Orientation orientation) {
		PapyrusFontFactory fontFactory = mFontFactory[orientation.ordinal()];
		if (fontFactory == null) {
			fontFactory = PapyrusFontFactory.getInstance(this, orientation);
			mFontFactory[orientation.ordinal()] = fontFactory;
		}
		return fontFactory;
	}
	
	/**
	 * Tries up to three keys, relaxing one trait at a time: the exact weight and style first, then
	 * normal weight, then also style 0. Steps that would repeat a key are skipped. For example, a
	 * bold italic request tries (bold, italic), (normal, italic), then (normal, 0).
	 */
	public PapyrusFontFace getCustomFontFaceWithFontFamily(String fontFamily, int fontWeight, int fontStyle) {
		if (mCustomFontFaceDict == null)
			mCustomFontFaceDict = loadCustomFontFaces();
		PapyrusFontFace fontFace = null;
		for (int i = 0; i < 3; i++) {
			if (i == 1) {
				if (fontWeight != Font.WEIGHT_NORMAL)
					fontWeight = Font.WEIGHT_NORMAL;
				else
					continue;
			}
			else if (i == 2) {
				if (fontStyle != 0)
					fontStyle = 0;
				else
					continue;
			}
			String key = getUniqueKeyWithFontFamily(fontFamily, fontWeight, fontStyle);
			fontFace = mCustomFontFaceDict.get(key);
			if (fontFace != null)
				break;
		}
		return fontFace;
	}
	
	/**
	 * The result is cached per face. It is the face's src when the loader resolves that file under
	 * "Fonts", otherwise the sentinel, which is returned as null. A cached empty name is resolved
	 * again.
	 */
	public String getFontNameForCustomFontFace(PapyrusFontFace fontFace) {
		if (mCustomFontNameDict == null)
			mCustomFontNameDict = new HashMap<String, String>();
		String key = getUniqueKeyWithFontFamily(fontFace.family, fontFace.weight, fontFace.style);
		String fontName = mCustomFontNameDict.get(key);
		if (fontName == null || fontName.length() == 0) {
			String filePath = getResourceLoader().getResourcePathWithName(fontFace.src, "Fonts");
			if (filePath != null)
				fontName = fontFace.src;
			if (fontName == null)
				fontName = INVALID_FONT_NAME;
			mCustomFontNameDict.put(key, fontName);
		}
		if (fontName.equals(INVALID_FONT_NAME))
			fontName = null;
		return fontName;
	}
	
	/**
	 * Reads the info's "fonts" list; entries that aren't maps or lack font-family or src are
	 * ignored. Only "bold" and "italic" change weight and style. Of two entries with the same key,
	 * the later one wins.
	 */
	protected HashMap<String, PapyrusFontFace> loadCustomFontFaces() {
		ArrayList<Object> fontFaceArray = BKHashMap.getSafeArrayForKey(mInfoDict, "fonts");
		HashMap<String, PapyrusFontFace> fontFaceDict = new HashMap<String, PapyrusFontFace>();
		for (Object elem : fontFaceArray) {
			if (elem instanceof HashMap) {
				HashMap<String, Object> dict = (HashMap<String, Object>)elem;
				String fontFamily = BKHashMap.getStringForKey(dict, "font-family");
				String src = BKHashMap.getStringForKey(dict, "src");
				if (fontFamily != null && src != null) {
					int fontWeight = Font.WEIGHT_NORMAL;
					int fontStyle = 0;
					if (BKHashMap.isEqualForKey(dict, "font-weight", "bold"))
						fontWeight = Font.WEIGHT_BOLD;
					if (BKHashMap.isEqualForKey(dict, "font-style", "italic"))
						fontStyle = Font.STYLE_ITALIC;
					PapyrusFontFace fontFace = new PapyrusFontFace(fontFamily, fontWeight, fontStyle, src);
					String key = getUniqueKeyWithFontFamily(fontFamily, fontWeight, fontStyle);
					fontFaceDict.put(key, fontFace);
				}
			}
		}
		return fontFaceDict;
	}

	/**
	 * Lowercasing makes family lookups case-insensitive; for example, "Serif" and "serif" give the
	 * same key.
	 */
	protected String getUniqueKeyWithFontFamily(String fontFamily, int fontWeight, int fontStyle) {
		return String.format("%s:%d:%d", fontFamily.toLowerCase(), fontWeight, fontStyle);
	}
	
	/**
	 * Uses the named image when it loads, tiled in both directions unless the method is "stretch".
	 * Otherwise it falls back to the context color. With no context at all, color 0 gives a fully
	 * transparent drawable.
	 */
	public Drawable getBackgroundColorForPageAtIndex(int pageIndex) {
		PageBackgroundContext context = getImpl().getPageBackgroundContext(pageIndex);
		if (context != null) {
			if (context.imageName != null) {
				PapyrusImage image = getPageImageNamed(context.imageName);
				if (image != null) {
					BitmapDrawable bitmapDrawable = (BitmapDrawable)image.getDrawable();
					if (!context.imageMethod.equals("stretch"))
						bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					return bitmapDrawable;
				}
			}
			return new ColorDrawable(context.color);
		}
		return new ColorDrawable(0);
	}
	
	public long searchText(String text) {
		return searchText(text, 0);
	}
	
	public long searchText(String text, long fromLocation) {
		return getImpl().searchText(text, fromLocation);
	}
	
	public String[] getOrderedStyleNames() {
		return mOrderedStyleNames[mOrientation.ordinal()];
	}
	
	public long getLocationForStyle(String styleName) {
		return getImpl().getDocument().getStyleLocation(styleName);
	}
	
	/**
	 * Style lookups use the current orientation and return null, or do nothing, before load. Edits
	 * change the compiled style objects in memory only, and a reload builds new ones.
	 */
	public String getValueForProperty(String name, String styleName) {
		Style style = getStyleNamed(styleName);
		return style != null ? style.getProperty(name) : null;
	}
	
	public void setValueForProperty(String value, String name, String styleName) {
		Style style = getStyleNamed(styleName);
		if (style != null)
			style.setProperty(name, value);
	}
	
	public void removeProperty(String name, String styleName) {
		Style style = getStyleNamed(styleName);
		if (style != null)
			style.removeProperty(name);		
	}
	
	protected Style getStyleNamed(String styleName) {
		Map<String, Style> styleMap = mStyleMap[mOrientation.ordinal()];
		return styleMap != null ? styleMap.get(styleName) : null;
	}
	
	public int compare(PapyrusBook otherBook) {
		return BKString.compareVersion(getVersion(), otherBook.getVersion());
	}

	/**
	 * A null identifier sets the book-wide "RecentLocation". Otherwise the location goes into the
	 * "EpisodeLocations" sub-map, which is created on first use. Both are saved with the defaults
	 * in synchronize.
	 */
	public void setRecentLocationForEpisode(long location, String identifier) {
		Number value = new Long(location);
		if (identifier != null) {
			HashMap<String, Object> episodeLocations = BKHashMap.getDictionaryForKey(mDefaults, "EpisodeLocations");
			if (episodeLocations == null) {
				episodeLocations = new HashMap<String, Object>();
				mDefaults.put("EpisodeLocations", episodeLocations);
			}
			episodeLocations.put(identifier, value);
		}
		else
			mDefaults.put("RecentLocation", value);
	}
	
	/**
	 * An episode without a saved location falls back to its section start. With no identifier, a
	 * missing "RecentLocation" gives 0.
	 */
	public long getRecentLocationForEpisode(String identifier) {
		long location = 0;
		if (identifier != null) {
			HashMap<String, Object> episodeLocations = BKHashMap.getDictionaryForKey(mDefaults, "EpisodeLocations");
			Number number = episodeLocations != null ? BKHashMap.getNumberForKey(episodeLocations, identifier) : null;
			if (number != null)
				location = number.longValue();
			else
				location = getDefaultLocationForEpisode(identifier);
		}
		else
			location = BKHashMap.getNumberForKey(mDefaults, "RecentLocation") != null ? BKHashMap.getNumberForKey(mDefaults, "RecentLocation").longValue() : 0;
		return location;
	}
	
	public long getDefaultLocationForEpisode(String identifier) {
		if (identifier != null) {
			PapyrusEpisodeSection episode = getEpisodeSectionForIdentifier(identifier);
			if (episode != null)
				return episode.getLocation();
		}
		return 0;
	}
	
	public void setRecentHighlightColorIndex(int index) {
		Number value = new Integer(index);
		mDefaults.put("RecentHighlightColorIndex", value);
	}
	
	public int getRecentHighlightColorIndex() {
		// 0 is used when no index has been saved.
		Number value = BKHashMap.getNumberForKey(mDefaults, "RecentHighlightColorIndex", new Integer(0));
		return value.intValue();
	}
	
	protected void loadDefaults() {
		HashMap<String, Object> dict = BKHashMap.getDictionaryWithContentsOfFile(getFilePathForDefaults());
		// Copied into a fresh HashMap so later puts from the setters work on a map owned by this
		// book.
		mDefaults = new HashMap<String, Object>();
		for (String key : dict.keySet())
			mDefaults.put(key, dict.get(key));
	}

	protected void saveDefaults() {
		BKHashMap.writeDictionaryToFile(mDefaults, getFilePathForDefaults());
	}
	
	protected String getFilePathForDefaults() {
		return BKString.getStringByAppendingPathComponent(getDataPath(), "defaults.xml");
	}
	
	/**
	 * mDataDict exists only between load() and unload(), so these setters need a loaded book.
	 */
	public void setObjectForKey(Object value, String key) {
		mDataDict.put(key, value);
		mDataAltered = true;
	}
	
	public void removeObjectForKey(String key) {
		mDataDict.remove(key);
		mDataAltered = true;
	}
	
	public ArrayList<?> getArrayForKey(String key) {
		return BKHashMap.getArrayForKey(mDataDict, key);
	}
	
	public HashMap<String, ?> getDictionaryForKey(String key) {
		return BKHashMap.getDictionaryForKey(mDataDict, key);
	}
	
	public String getStringForKey(String key) {
		return BKHashMap.getStringForKey(mDataDict, key);
	}
	
	public String getStringForKey(String key, String defaultValue) {
		return BKHashMap.getStringForKey(mDataDict, key, defaultValue);
	}

	public Number getNumberForKey(String key) {
		return BKHashMap.getNumberForKey(mDataDict, key);
	}

	public boolean getBoolForKey(String key) {
		return BKHashMap.getBoolForKey(mDataDict, key);
	}

	public boolean getBoolForKey(String key, boolean defaultValue) {
		return BKHashMap.getBoolForKey(mDataDict, key, defaultValue);
	}

	protected void loadData() {
		HashMap<String, Object> dict = BKHashMap.getDictionaryWithContentsOfFile(getFilePathForData());
		mDataDict = new HashMap<String, Object>();
		for (String key : dict.keySet())
			mDataDict.put(key, dict.get(key));
		mDataAltered = false;
	}
	
	protected void saveData() {
		BKHashMap.writeDictionaryToFile(mDataDict, getFilePathForData());
		mDataAltered = false;
	}
	
	protected String getFilePathForData() {
		return BKString.getStringByAppendingPathComponent(getDataPath(), "data.xml");
	}
	
	public String getValueForPropertyAtSection(String name, String identifier) {
		return getValueForPropertyAtSection(name, identifier, false);
	}
	
	/**
	 * With deep set, getDeepProperty is used instead of getProperty. An unknown section or a
	 * missing property gives null.
	 */
	public String getValueForPropertyAtSection(String name, String identifier, boolean deep) {
		Section section = getImpl().getDocument().findSectionById(identifier);
		if (section != null) {
			String value = deep ? section.getDeepProperty(name) : section.getProperty(name);
			if (value != null)
				return value;
		}
		return null;
	}
	
	/**
	 * Hit-tests with the default tolerance and returns the matching style's name; the next method
	 * returns that style's value for the property.
	 */
	public String getStyleForPropertyAtPage(String name, Point point, int pageIndex) {
		Page page = getImpl() != null ? getImpl().getPageAt(pageIndex) : null;
		Style style = page != null ? page.queryStyleForProperty(name, point.x, point.y, BaseKit.getDefaultTolerance()) : null;
		return style != null ? style.getName() : null;
	}
	
	public String getValueForPropertyAtPage(String name, Point point, int pageIndex) {
		Page page = getImpl() != null ? getImpl().getPageAt(pageIndex) : null;
		Style style = page != null ? page.queryStyleForProperty(name, point.x, point.y, BaseKit.getDefaultTolerance()) : null;
		return style != null ? style.getProperty(name) : null;
	}
	
	public long queryLocationWithPointAtPage(Point point, int pageIndex) {
		Page page = getImpl() != null ? getImpl().getPageAt(pageIndex) : null;
		if (page != null) {
			long location = page.queryLocationForPoint(point.x, point.y, BaseKit.getDefaultTolerance());
			return location != -1 ? location : BaseKit.NotFound;
		}
		return BaseKit.NotFound;
	}
	
	public long queryLocationAtSection(String identifier) {
		Section section = getImpl() != null ? getImpl().getDocument().findSectionById(identifier) : null;
		return section != null ? section.getOffset() : BaseKit.NotFound;
	}
	
	/**
	 * Returns null, not an empty list, when the page is missing or no rectangles cover the range.
	 * Each TextRect is reduced to its geometry.
	 */
	public ArrayList<Rect> queryRectsForRange(Range range, int pageIndex) {
		Page page = getImpl() != null ? getImpl().getPageAt(pageIndex) : null;
		ArrayList<Rect> rectArray = null;
		if (page != null) {
			TextRect[] rects = page.getTextRects(range.location, range.length);
			if (rects.length > 0) {
				rectArray = new ArrayList<Rect>(rects.length);
				for (int i = 0; i < rects.length; i++) {
					Rect rect = new Rect(rects[i].x, rects[i].y, rects[i].width, rects[i].height);
					rectArray.add(rect);
				}
			}
		}
		return rectArray;
	}

	public ArrayList<TextRect> queryTextRectsForRange(Range range, int pageIndex) {
		Page page = getImpl() != null ? getImpl().getPageAt(pageIndex) : null;
		ArrayList<TextRect> rectArray = null;
		if (page != null) {
			TextRect[] rects = page.getTextRects(range.location, range.length);
			if (rects.length > 0) {
				rectArray = new ArrayList<TextRect>(rects.length);
				for (int i = 0; i < rects.length; i++) {
					rectArray.add(rects[i]);
				}
			}
		}
		return rectArray;
	}
	
	/**
	 * Measures a one-character range at the location. A zero rectangle stands for no match, so
	 * callers can't tell that apart from a real empty rectangle.
	 */
	public Rect queryRectForLocation(long location, int pageIndex) {
		ArrayList<Rect> rects = queryRectsForRange(new Range(location, 1L), pageIndex);
		return rects != null && rects.size() > 0 ? rects.get(0) : new Rect(0.0f, 0.0f, 0.0f, 0.0f);
	}
	
	public int getNumberOfTocSections() {
		Section[] sections = mTocSections[mOrientation.ordinal()];
		return sections.length;
	}
	
	/**
	 * Each call wraps the raw section in a new PapyrusTocSection. An index outside 0..count-1
	 * throws ArrayIndexOutOfBoundsException; the episode, track and exam accessors below follow
	 * the same rule.
	 */
	public PapyrusTocSection getTocSectionAtIndex(int index) {
		Section[] sections = mTocSections[mOrientation.ordinal()];
		return new PapyrusTocSection(sections[index]);
	}
	
	/**
	 * Returns the first section whose "toc" property equals the identifier, or null. The episode,
	 * reading-track, audio-track and exam lookups match on their own property names in the same
	 * way.
	 */
	public PapyrusTocSection getTocSectionForIdentifier(String identifier) {
		Section[] sections = mTocSections[mOrientation.ordinal()];
		for (Section section_ : sections) {
			if (section_.getProperty("toc").equals(identifier)) {
				return new PapyrusTocSection(section_);
			}
		}
		return null;
	}

	public int getNumberOfEpisodeSections() {
		Section[] sections = mEpisodeSections[mOrientation.ordinal()];
		return sections.length;
	}

	public PapyrusEpisodeSection getEpisodeSectionAtIndex(int index) {
		Section[] sections = mEpisodeSections[mOrientation.ordinal()];
		return new PapyrusEpisodeSection(sections[index]);
	}
	
	public PapyrusEpisodeSection getEpisodeSectionForIdentifier(String episode) {
		Section[] sections = mEpisodeSections[mOrientation.ordinal()];
		for (Section section_ : sections) {
			if (section_.getProperty("episode").equals(episode)) {
				return new PapyrusEpisodeSection(section_);
			}
		}
		return null;
	}

	public int getNumberOfReadingTracks() {
		Section[] sections = mReadingTracks[mOrientation.ordinal()];
		return sections.length;
	}
	
	public PapyrusReadingTrack getReadingTrackAtIndex(int index) {
		Section[] sections = mReadingTracks[mOrientation.ordinal()];
		return new PapyrusReadingTrack(sections[index]);
	}
	
	public PapyrusReadingTrack getReadingTrackForIdentifier(String identifier) {
		Section[] sections = mReadingTracks[mOrientation.ordinal()];
		for (Section section_ : sections) {
			if (section_.getProperty("reading-track").equals(identifier)) {
				return new PapyrusReadingTrack(section_);
			}
		}
		return null;
	}
	
	public int getNumberOfAudioTracks() {
		Section[] sections = mAudioTracks[mOrientation.ordinal()];
		return sections.length;
	}
	
	public PapyrusAudioTrack getAudioTrackAtIndex(int index) {
		Section[] sections = mAudioTracks[mOrientation.ordinal()];
		return new PapyrusAudioTrack(sections[index]);
	}
	
	public PapyrusAudioTrack getAudioTrackForIdentifier(String identifier) {
		Section[] sections = mAudioTracks[mOrientation.ordinal()];
		for (Section section_ : sections) {
			if (section_.getProperty("audio-track").equals(identifier)) {
				return new PapyrusAudioTrack(section_);
			}
		}
		return null;
	}
	
	public int getNumberOfExamSections() {
		Section[] sections = mExamSections[mOrientation.ordinal()];
		return sections.length;
	}
	
	public PapyrusExamSection getExamSectionAtIndex(int index) {
		Section[] sections = mExamSections[mOrientation.ordinal()];
		return new PapyrusExamSection(sections[index]);
	}
	
	public PapyrusExamSection getExamSectionForIdentifier(String identifier) {
		Section[] sections = mExamSections[mOrientation.ordinal()];
		for (Section section_ : sections) {
			if (section_.getProperty("exam").equals(identifier)) {
				return new PapyrusExamSection(section_);
			}
		}
		return null;
	}

	/**
	 * Adds up the points of the input marks inside the section that are flagged as right answers;
	 * wrong or unscored marks add nothing.
	 */
	public int getTotalScoreForExamSection(PapyrusExamSection examSection) {
		ArrayList<PapyrusInputMark> inputMarks = getInputMarksForExamSection(examSection);
		int totalScore = 0;
		for (PapyrusInputMark inputMark : inputMarks)
			if (inputMark.isRightAnswer())
				totalScore += inputMark.getPoints();
		return totalScore;
	}
	
	/**
	 * With an identifier, only blocks whose style location falls inside that episode are kept, and
	 * an unknown episode gives an empty list. A null identifier returns the stored list for the
	 * orientation itself.
	 */
	public ArrayList<PapyrusMediaSyncBlock> getMediaSyncBlocksForEpisode(String identifier) {
		if (identifier != null) {
			PapyrusEpisodeSection episode = getEpisodeSectionForIdentifier(identifier);
			ArrayList<PapyrusMediaSyncBlock> syncBlocks = new ArrayList<PapyrusMediaSyncBlock>();
			if (episode != null) {
				for (PapyrusMediaSyncBlock syncBlock : mMediaSyncBlocks[mOrientation.ordinal()]) {
					long location = getLocationForStyle(syncBlock.getIdentifier());
					if (location != BaseKit.NotFound && episode.containsLocation(location))
						syncBlocks.add(syncBlock);					
				}
			}
			return syncBlocks;
		}
		return mMediaSyncBlocks[mOrientation.ordinal()];
	}
	
	/**
	 * Returns null for an unrecognized type string.
	 */
	public static PapyrusMark createMarkForType(String type) {
		PapyrusMark mark = null;
		if (type.equals(PapyrusHighlight.getMarkType()))
			mark = new PapyrusHighlight();
		else if (type.equals(PapyrusBookmark.getMarkType()))
			mark = new PapyrusBookmark();
		else if (type.equals(PapyrusObjectMark.getMarkType()))
			mark = new PapyrusObjectMark();
		else if (type.equals(PapyrusGroupMark.getMarkType()))
			mark = new PapyrusGroupMark();
		else if (type.equals(PapyrusClipMark.getMarkType()))
			mark = new PapyrusClipMark();
		else if (type.equals(PapyrusQuestionMark.getMarkType()))
			mark = new PapyrusQuestionMark();
		else if (type.equals(PapyrusAudioMark.getMarkType()))
			mark = new PapyrusAudioMark();
		return mark;
	}

	public void setMarks(ArrayList<PapyrusMark> marks) {
		// Both setMarks and getMarks copy the list but share the mark objects. Changing a mark in
		// place needs setMarksAltered to be saved.
		mMarks = new ArrayList<PapyrusMark>(marks);
		mMarksAltered = true;
	}
	
	public ArrayList<PapyrusMark> getMarks() {
		return new ArrayList<PapyrusMark>(mMarks);
	}
	
	public void setMarksAltered() {
		mMarksAltered = true;
	}
	
	public void ensureMarksValid() {
		if (mMarks == null)
			loadMarks();
	}
	
	/**
	 * The list is re-sorted on every insert, so lookups here always see comparator order.
	 */
	public void addMark(PapyrusMark mark) {
		mMarks.add(mark);
		Collections.sort(mMarks, PapyrusMark.getComparator());
		mMarksAltered = true;
	}
	
	/**
	 * The flag is set only when the mark was actually present.
	 */
	public void removeMark(PapyrusMark mark) {
		if (mMarks.contains(mark)) {
			mMarks.remove(mark);
			mMarksAltered = true;
		}
	}

	public void removeAllMarks() {
		mMarks.clear();
		mMarksAltered = true;
	}
	
	/**
	 * An existing bookmark at exactly this location only gets a new timestamp. Otherwise a new one
	 * is made, with preview text from the page that contains the location.
	 */
	public void setBookmarkAtLocation(long location) {
		PapyrusBookmark bookmark = getBookmarkAtLocation(location);
		if (bookmark == null) {
			int pageIndex = getPageIndexForLocation(location);
			String previewText = getPreviewTextForPageAtIndex(pageIndex);
			bookmark = new PapyrusBookmark();
			bookmark.setLocation(location);
			bookmark.setLength(0);
			bookmark.setVolume(getVolume());
			bookmark.setPreviewText(previewText);
			bookmark.setSource("local");
			mMarks.add(bookmark);
			Collections.sort(mMarks, PapyrusMark.getComparator());
		}
		bookmark.setMarkedTime(new Date());
		mMarksAltered = true;
	}

	public PapyrusBookmark getBookmarkAtLocation(long location) {
		for (PapyrusMark mark : mMarks) {
			if (mark instanceof PapyrusBookmark && mark.getLocation() == location)
				return (PapyrusBookmark)mark;
		}
		return null;
	}

	public boolean hasBookmarkInPageAtIndex(int pageIndex) {
		if (pageIndex < getNumberOfPages()) {
			for (PapyrusMark mark : mMarks) {
				if (mark instanceof PapyrusBookmark && pageAtIndexContainsLocation(pageIndex, mark.getLocation()))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Matches are collected first and removed afterwards, because removing from mMarks during the
	 * for-each loop would throw ConcurrentModificationException.
	 */
	public void removeBookmarksInPageAtIndex(int pageIndex) {
		if (pageIndex < getNumberOfPages()) {
			ArrayList<PapyrusMark> marksToRemove = new ArrayList<PapyrusMark>();
			for (PapyrusMark mark : mMarks) {
				if (mark instanceof PapyrusBookmark && pageAtIndexContainsLocation(pageIndex, mark.getLocation()))
					marksToRemove.add(mark);
			}
			if (marksToRemove.size() > 0) {
				mMarks.removeAll(marksToRemove);
				mMarksAltered = true;
			}
		}
	}
	
	public ArrayList<PapyrusHighlight> getHighlightsThatContainLocation(long location) {
		ArrayList<PapyrusHighlight> highlights = new ArrayList<PapyrusHighlight>();
		for (PapyrusMark mark : mMarks) {
			if (mark instanceof PapyrusHighlight) {
				PapyrusHighlight highlight = (PapyrusHighlight)mark;
				// Half-open span: a highlight at 100 with length 5 covers 100 to 104 but not 105.
				if (location >= highlight.getLocation() && location < highlight.getLocation() + highlight.getLength())
					highlights.add(highlight);
			}
		}
		return highlights;
	}
	
	public ArrayList<PapyrusHighlight> getHighlightsInPageAtIndex(int pageIndex) {
		ArrayList<PapyrusHighlight> highlights = new ArrayList<PapyrusHighlight>();
		for (PapyrusMark mark : mMarks) {
			if (mark instanceof PapyrusHighlight) {
				PapyrusHighlight highlight = (PapyrusHighlight)mark;
				if (pageAtIndexIntersectsWithRange(pageIndex, highlight.getRange()))
					highlights.add(highlight);
			}
		}
		return highlights;
	}
	
	public ArrayList<PapyrusHighlight> getHighlightsIntersectWithRange(Range range) {
		ArrayList<PapyrusHighlight> highlights = new ArrayList<PapyrusHighlight>();
		for (PapyrusMark mark : mMarks) {
			if (mark instanceof PapyrusHighlight) {
				PapyrusHighlight highlight = (PapyrusHighlight)mark;
				if (highlight.intersectsWithRange(range))
					highlights.add(highlight);
			}
		}
		return highlights;
	}
	
	/**
	 * The flag is set even if nothing matched.
	 */
	public void removeHighlightsIntersectWithRange(Range range) {
		ArrayList<PapyrusHighlight> highlights = getHighlightsIntersectWithRange(range);
		mMarks.removeAll(highlights);
		mMarksAltered = true;
	}

	/**
	 * Non-empty notes are joined with a blank line; for example, notes "A", "" and "B" give
	 * "A\n\nB".
	 */
	public String getNoteTextIntersectWithRange(Range range) {
		StringBuilder noteText = new StringBuilder();
		ArrayList<PapyrusHighlight> highlights = getHighlightsIntersectWithRange(range);
		for (PapyrusHighlight highlight : highlights) {
			if (highlight.getNoteText().length() > 0) {
				if (noteText.toString().length() > 0)
					noteText.append("\n\n");
				noteText.append(highlight.getNoteText());
			}
		}
		return noteText.toString();
	}
	
	public void updateInputMarkForObject(PapyrusObject obj, ArrayList<PapyrusObject> group) {
		PapyrusInputMark inputMark = getInputMarkForObject(obj);
		// A group of more than one object needs a group mark. An existing per-object mark is
		// removed and replaced by a group mark that takes the object's group name and location.
		if (group.size() > 1 && !(inputMark instanceof PapyrusGroupMark)) {
			if (inputMark != null)
				mMarks.remove(inputMark);
			PapyrusGroupMark groupMark = new PapyrusGroupMark();
			groupMark.setGroup(obj.getGroup());
			groupMark.setLocation(obj.getLocation());
			groupMark.setLength(0);
			groupMark.setVolume(getVolume());
			groupMark.setMarkedTime(new Date());
			groupMark.setPreviewText("");
			groupMark.setSource("local");
			mMarks.add(groupMark);
			Collections.sort(mMarks, PapyrusMark.getComparator());
			inputMark = groupMark;
		}
		// Reached when no mark exists for a single object.
		if (inputMark == null) {
			PapyrusObjectMark objectMark = new PapyrusObjectMark();
			objectMark.setIdentifier(obj.getIdentifier());
			objectMark.setLocation(obj.getLocation());
			objectMark.setLength(0);
			objectMark.setVolume(getVolume());
			objectMark.setMarkedTime(new Date());
			objectMark.setPreviewText("");
			objectMark.setSource("local");
			mMarks.add(objectMark);
			Collections.sort(mMarks, PapyrusMark.getComparator());
			inputMark = objectMark;
		}
		// The answer counts as right only if no view in the group reports a wrong answer. Each
		// object's view must be a PapyrusObjectView, and state is stored per object identifier.
		boolean isRightAnswer = true;
		for (PapyrusObject object : group) {
			PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
			HashMap<String, Object> stateParams = objectView.getStateParams();
			if (stateParams != null) 
				inputMark.setStateParamsForIdentifier(stateParams, object.getIdentifier());
			if (objectView.isWrongAnswer())
				isRightAnswer = false;
		}
		inputMark.setQuestion(obj.valueForProperty("question"));
		inputMark.setRightAnswer(isRightAnswer);
		// Points are changed only when the object's "points" property is non-empty, so a mark
		// keeps earlier points otherwise.
		String points = obj.valueForProperty("points");
		if (points.length() > 0)
			inputMark.setPoints(BKString.getIntegerValue(points));
		mMarksAltered = true;
	}
	
	/**
	 * Returns the first mark, in sorted order, that matches either the object's identifier or its
	 * group.
	 */
	public PapyrusInputMark getInputMarkForObject(PapyrusObject obj) {
		for (PapyrusMark mark : mMarks) {
			if (mark instanceof PapyrusObjectMark) {
				PapyrusObjectMark objectMark = (PapyrusObjectMark)mark;
				if (objectMark.getIdentifier().equals(obj.getIdentifier()))
					return objectMark;
			}
			if (mark instanceof PapyrusGroupMark) {
				PapyrusGroupMark groupMark = (PapyrusGroupMark)mark;
				if (groupMark.getGroup().equals(obj.getGroup()))
					return groupMark;
			}
		}
		return null;
	}
	
	/**
	 * The identifier is checked against both object mark identifiers and group names, so a group
	 * name finds its group mark.
	 */
	public PapyrusInputMark getInputMarkForIdentifier(String identifier) {
		for (PapyrusMark mark : mMarks) {
			if (mark instanceof PapyrusObjectMark) {
				PapyrusObjectMark objectMark = (PapyrusObjectMark)mark;
				if (objectMark.getIdentifier().equals(identifier))
					return objectMark;
			}
			if (mark instanceof PapyrusGroupMark) {
				PapyrusGroupMark groupMark = (PapyrusGroupMark)mark;
				if (groupMark.getGroup().equals(identifier))
					return groupMark;
			}
		}
		return null;
	}
	
	/**
	 * Selects input marks by location only: any object or group mark whose location lies within
	 * the exam section.
	 */
	public ArrayList<PapyrusInputMark> getInputMarksForExamSection(PapyrusExamSection examSection) {
		ArrayList<PapyrusInputMark> inputMarks = new ArrayList<PapyrusInputMark>();
		for (PapyrusMark mark : mMarks) {
			if (mark instanceof PapyrusInputMark) {
				PapyrusInputMark inputMark = (PapyrusInputMark)mark;
				if (examSection.containsLocation(inputMark.getLocation()))
					inputMarks.add(inputMark);
			}
		}
		return inputMarks;
	}
	
	public void removeInputMarksForExamSection(PapyrusExamSection examSection) {
		ArrayList<PapyrusInputMark> inputMarks = getInputMarksForExamSection(examSection);
		mMarks.removeAll(inputMarks);
		mMarksAltered = true;
	}
	
	/**
	 * The clip covers the section from its offset with length volume − 1; for example, offset 500
	 * and volume 120 give a length of 119. The flag is set even when the clip already exists or
	 * the section isn't found.
	 */
	public void clipSectionForIdentifier(String identifier) {
		PapyrusClipMark clipMark = getClipMarkForIdentifier(identifier);
		if (clipMark == null) {
			Section section = getImpl().getDocument().findSectionById(identifier);
			if (section != null) {
				int pageIndex = getPageIndexForLocation(section.getOffset());
				String previewText = getPreviewTextForPageAtIndex(pageIndex);
				clipMark = new PapyrusClipMark();
				clipMark.setIdentifier(identifier);
				clipMark.setLocation(section.getOffset());
				clipMark.setLength(section.getVolume() - 1);
				clipMark.setVolume(getVolume());
				clipMark.setPreviewText(previewText);
				clipMark.setSource("local");
				mMarks.add(clipMark);
				Collections.sort(mMarks, PapyrusMark.getComparator());
			}
		}
		mMarksAltered = true;
	}
	
	public PapyrusClipMark getClipMarkForIdentifier(String identifier) {
		for (PapyrusMark mark : mMarks) {
			if (mark instanceof PapyrusClipMark) {
				PapyrusClipMark clipMark = (PapyrusClipMark)mark;
				if (clipMark.getIdentifier().equals(identifier))
					return clipMark;
			}
		}
		return null;
	}

	public void collectWrongQuestionsForExamSection(PapyrusExamSection examSection) {
		mMarksAltered = true;
	}
	
	public ArrayList<PapyrusQuestionMark> getQuestionMarksForExamSection(PapyrusExamSection examSection) {
		return new ArrayList<PapyrusQuestionMark>();
	}
	
	public void removeQuestionMarksForExamSection(PapyrusExamSection examSection) {
		ArrayList<PapyrusQuestionMark> questionMarks = getQuestionMarksForExamSection(examSection);
		mMarks.removeAll(questionMarks);
		mMarksAltered = true;
	}
	
	public PapyrusQuestionMark getQuestionMarkForIdentifier(String identifier) {
		for (PapyrusMark mark : mMarks) {
			if (mark instanceof PapyrusQuestionMark) {
				PapyrusQuestionMark questionMark = (PapyrusQuestionMark)mark;
				if (questionMark.getIdentifier().equals(identifier))
					return questionMark;
			}
		}
		return null;
	}

	/**
	 * Rebuilds marks in file order; saveMarks writes them in list order, which the add methods
	 * keep sorted. Missing numbers default to 0. Each mark gets the extra fields for the types it
	 * implements: highlight color and note, input-mark state with its id or group, or a section
	 * id.
	 */
	protected void loadMarks() {
		ArrayList<Object> array = BKArrayList.getArrayWithContentsOfFile(getFilePathForMarks());
		mMarks = new ArrayList<PapyrusMark>(array.size());
		for (Object value : array) {
			HashMap<String, Object> dict = (HashMap<String, Object>)value;
			String type = BKHashMap.getStringForKey(dict, "type");
			PapyrusMark mark = createMarkForType(type);
			mark.setLocation(BKHashMap.getNumberForKey(dict, "location", new Integer(0)).longValue());
			mark.setLength(BKHashMap.getNumberForKey(dict, "length", new Integer(0)).longValue());
			mark.setVolume(BKHashMap.getNumberForKey(dict, "volume", new Integer(0)).longValue());
			mark.setMarkedTime(BKHashMap.getDateForKey(dict, "markedTime"));
			mark.setPreviewText(BKHashMap.getStringForKey(dict, "previewText"));
			mark.setSource(BKHashMap.getStringForKey(dict, "source"));
			if (mark instanceof PapyrusReadingMark && mark instanceof PapyrusHighlight) {
				PapyrusHighlight highlight = (PapyrusHighlight)mark;
				highlight.setColorIndex(BKHashMap.getNumberForKey(dict, "color", new Integer(0)).intValue());
				highlight.setNoteText(BKHashMap.getStringForKey(dict, "noteText"));
			}
			if (mark instanceof PapyrusInputMark) {
				PapyrusInputMark inputMark = (PapyrusInputMark)mark;
				inputMark.setStatesDict(BKHashMap.getDictionaryForKey(dict, "statesDict"));
				inputMark.setQuestion(BKHashMap.getStringForKey(dict, "question"));
				inputMark.setRightAnswer(BKHashMap.getBoolForKey(dict, "rightAnswer"));
				if (mark instanceof PapyrusObjectMark) {
					PapyrusObjectMark objectMark = (PapyrusObjectMark)mark;
					objectMark.setIdentifier(BKHashMap.getStringForKey(dict, "id"));
				}
				if (mark instanceof PapyrusGroupMark) {
					PapyrusGroupMark groupMark = (PapyrusGroupMark)mark;
					groupMark.setGroup(BKHashMap.getStringForKey(dict, "group"));
				}
			}
			if (mark instanceof PapyrusSectionMark) {
				PapyrusSectionMark sectionMark = (PapyrusSectionMark)mark;
				sectionMark.setIdentifier(BKHashMap.getStringForKey(dict, "id"));
			}
			mMarks.add(mark);
		}
		mMarksAltered = false;
	}
	
	/**
	 * Writes the same keys that loadMarks reads, so the two methods must change together.
	 */
	protected void saveMarks() {
		ArrayList<HashMap<String, Object>> array = new ArrayList<HashMap<String, Object>>();
		for (PapyrusMark mark : mMarks) {
			HashMap<String, Object> dict = new HashMap<String, Object>();
			dict.put("type", mark.getType());
			dict.put("location", mark.getLocation());
			dict.put("length", mark.getLength());
			dict.put("volume", mark.getVolume());
			dict.put("markedTime", mark.getMarkedTime());
			dict.put("previewText", mark.getPreviewText());
			dict.put("source", mark.getSource());
			if (mark instanceof PapyrusReadingMark && mark instanceof PapyrusHighlight) {
				PapyrusHighlight highlight = (PapyrusHighlight)mark;
				dict.put("color", highlight.getColorIndex());
				dict.put("noteText", highlight.getNoteText());
			}
			if (mark instanceof PapyrusInputMark) {
				PapyrusInputMark inputMark = (PapyrusInputMark)mark;
				dict.put("statesDict", inputMark.getStatesDict());
				dict.put("question", inputMark.getQuestion());
				dict.put("rightAnswer", inputMark.isRightAnswer());
				if (mark instanceof PapyrusObjectMark)
					dict.put("id", ((PapyrusObjectMark)mark).getIdentifier());
				if (mark instanceof PapyrusGroupMark)
					dict.put("group", ((PapyrusGroupMark)mark).getGroup());				
			}
			if (mark instanceof PapyrusSectionMark)
				dict.put("id", ((PapyrusSectionMark)mark).getIdentifier());
			array.add(dict);
		}
		BKArrayList.writeArrayToFile(new ArrayList<HashMap<String, Object>>(array), getFilePathForMarks());
		mMarksAltered = false;
	}
	
	protected String getFilePathForMarks() {
		return BKString.getStringByAppendingPathComponent(getDataPath(), "marks.xml");
	}

	public void setReview(PapyrusReview review) {
		mReview = review;
		mReviewAltered = true;
	}
	
	public PapyrusReview getReview() {
		return mReview;
	}
	
	public void ensureReviewValid() {
		if (mReview == null)
			loadReview();
	}
	
	/**
	 * An empty or missing review.xml leaves mReview null.
	 */
	protected void loadReview() {
		HashMap<String, Object> dict = BKHashMap.getDictionaryWithContentsOfFile(getFilePathForReview());
		mReview = null;
		if (dict.size() > 0) {
			PapyrusReview review = new PapyrusReview();
			review.setText(BKHashMap.getStringForKey(dict, "text"));
			review.setUpdatedDate(BKHashMap.getDateForKey(dict, "updatedDate"));
			review.setSource(BKHashMap.getStringForKey(dict, "source"));
			mReview = review;
		}
		mReviewAltered = false;
	}
	
	/**
	 * With no review, nothing is written and the existing file is left as it is.
	 */
	protected void saveReview() {
		if (mReview != null) {
			HashMap<String, Object> dict = new HashMap<String, Object>();
			dict.put("text", mReview.getText());
			dict.put("updatedDate", mReview.getUpdatedDate());
			dict.put("source", mReview.getSource());
			BKHashMap.writeDictionaryToFile(dict, getFilePathForReview());
		}
		mReviewAltered = false;
	}
	
	protected String getFilePathForReview() {
		return BKString.getStringByAppendingPathComponent(getDataPath(), "review.xml");
	}
	
	public void setReadingSteps(HashMap<String, PapyrusReadingStep> readingSteps) {
		// Both setReadingSteps and getReadingSteps copy the map; the step objects themselves are
		// shared.
		mReadingSteps = new HashMap<String, PapyrusReadingStep>(readingSteps);
		mReadingStepsAltered = true;
	}
	
	public HashMap<String, PapyrusReadingStep> getReadingSteps() {
		return new HashMap<String, PapyrusReadingStep>(mReadingSteps);
	}
	
	public void setReadingStepsAltered() {
		mReadingStepsAltered = true;
	}
	
	public void ensureReadingStepsValid() {
		if (mReadingSteps == null)
			loadReadingSteps();
	}
	
	public int getNumberOfReadingSteps() {
		return mReadingSteps.size();
	}
	
	public PapyrusReadingStep getReadingStepForIdentifier(String identifier) {
		return mReadingSteps.get(identifier);
	}
	
	/**
	 * HashMap iteration order is unspecified, so with overlapping steps it is not fixed which
	 * match is returned.
	 */
	public PapyrusReadingStep getReadingStepContainsLocation(long location) {
		for (PapyrusReadingStep step : mReadingSteps.values()) {
			if (step.containsLocation(location))
				return step;
		}
		return null;
	}
	
	/**
	 * Rebuilds the map from the current orientation's reading tracks. Saved steps for tracks that
	 * still exist keep their position and source but take the track's current location and length.
	 * Steps for vanished tracks are dropped, and new tracks start with position at their start and
	 * source "local".
	 */
	protected void updateReadingSteps() {
		HashMap<String, PapyrusReadingStep> lastReadingSteps = new HashMap<String, PapyrusReadingStep>(mReadingSteps);
		mReadingSteps = new HashMap<String, PapyrusReadingStep>();
		Section[] sections = mReadingTracks[mOrientation.ordinal()];
		for (Section section : sections) {
			PapyrusReadingTrack readingTrack = new PapyrusReadingTrack(section);
			PapyrusReadingStep readingStep = lastReadingSteps.get(readingTrack.getIdentifier()); 
			if (readingStep == null) {
				readingStep = new PapyrusReadingStep(readingTrack.getIdentifier());
				readingStep.setPosition(readingTrack.getLocation());
				readingStep.setSource("local");
			}
			readingStep.setLocation(readingTrack.getLocation());
			readingStep.setLength(readingTrack.getLength());
			mReadingSteps.put(readingTrack.getIdentifier(), readingStep);
		}
	}

	/**
	 * Each saved entry needs location, length and position numbers; a missing source defaults to
	 * "local".
	 */
	protected void loadReadingSteps() {
		HashMap<String, Object> readingStepsDict = BKHashMap.getDictionaryWithContentsOfFile(getFilePathForReadingSteps());
		mReadingSteps = new HashMap<String, PapyrusReadingStep>(readingStepsDict.size());
		for (String identifier : readingStepsDict.keySet()) {
			HashMap<String, Object> dict = (HashMap<String, Object>)readingStepsDict.get(identifier);
			PapyrusReadingStep readingStep = new PapyrusReadingStep(identifier);
			readingStep.setLocation(BKHashMap.getNumberForKey(dict, "location").longValue());
			readingStep.setLength(BKHashMap.getNumberForKey(dict, "length").longValue());
			readingStep.setPosition(BKHashMap.getNumberForKey(dict, "position").longValue());
			readingStep.setSource(BKHashMap.getStringForKey(dict, "source", "local"));
			mReadingSteps.put(identifier, readingStep);
		}
		mReadingStepsAltered = false;
	}

	protected void saveReadingSteps() {
		HashMap<String, Object> readingStepsDict = new HashMap<String, Object>();
		for (PapyrusReadingStep readingStep : mReadingSteps.values()) { 
			HashMap<String, Object> dict = new HashMap<String, Object>();
			dict.put("location", Long.valueOf(readingStep.getLocation()));
			dict.put("length", Long.valueOf(readingStep.getLength()));
			dict.put("position", Long.valueOf(readingStep.getPosition()));
			dict.put("source", readingStep.getSource());
			readingStepsDict.put(readingStep.getIdentifier(), dict);
		}
		BKHashMap.writeDictionaryToFile(readingStepsDict, getFilePathForReadingSteps());
		mReadingStepsAltered = false;
	}

	protected String getFilePathForReadingSteps() {
		return BKString.getStringByAppendingPathComponent(getDataPath(), "reading-steps.xml");
	}
	
	public void setExamScores(HashMap<String, PapyrusExamScore> examScores) {
		mExamScores = new HashMap<String, PapyrusExamScore>(examScores);
		mExamScoresAltered = true;
	}
	
	public HashMap<String, PapyrusExamScore> getExamScores() {
		// Unlike getReadingSteps, this returns the live map, so changes made through it need
		// setExamScoresAltered to be saved.
		return mExamScores;
	}
	
	public void setExamScoresAltered() {
		mExamScoresAltered = true;
	}
	
	public void ensureExamScoresValid() {
		if (mExamScores == null)
			loadExamScores();
	}
	
	public int getNumberOfExamScores() {
		return mExamScores.size();
	}
	
	public PapyrusExamScore getExamScoreForIdentifier(String identifier) {
		return mExamScores.get(identifier);
	}
	
	public PapyrusExamScore getExamScoreContainsLocation(long location) {
		for (PapyrusExamScore examScore : mExamScores.values()) {
			if (examScore.containsLocation(location))
				return examScore;
		}
		return null;
	}
	
	/**
	 * Needs both a stored score and a matching exam section. The score is recomputed from the
	 * current right-answer marks.
	 */
	public void updateExamScoreForIdentifier(String identifier) {
		PapyrusExamScore examScore = getExamScoreForIdentifier(identifier);
		if (examScore != null) {
			PapyrusExamSection examSection = getExamSectionForIdentifier(identifier);
			int totalScore = getTotalScoreForExamSection(examSection);
			examScore.setScored(true);
			examScore.setTotalPoints(examSection.getTotalPoints());
			examScore.setTotalScore(totalScore);
			mExamScoresAltered = true;
		}
	}
	
	public void clearExamScoreForIdentifier(String identifier) {
		PapyrusExamScore examScore = getExamScoreForIdentifier(identifier);
		if (examScore != null) {
			examScore.setScored(false);
			examScore.setTotalPoints(0);
			examScore.setTotalScore(0);
			mExamScoresAltered = true;
		}
	}

	/**
	 * Keeps saved scored, points and total values for exam sections that still exist and refreshes
	 * their span. Scores for removed sections are dropped, and new sections get fresh scores.
	 */
	protected void updateExamScores() {
		HashMap<String, PapyrusExamScore> lastExamScores = new HashMap<String, PapyrusExamScore>(mExamScores);
		mExamScores = new HashMap<String, PapyrusExamScore>();
		Section[] sections = mExamSections[mOrientation.ordinal()];
		for (Section examSectionSource : sections) {
			PapyrusExamSection examSection = new PapyrusExamSection(examSectionSource);
			PapyrusExamScore examScore = lastExamScores.get(examSection.getIdentifier());
			if (examScore == null)
				examScore = new PapyrusExamScore(examSection.getIdentifier());
			examScore.setLocation(examSection.getLocation());
			examScore.setLength(examSection.getLength());
			mExamScores.put(examSection.getIdentifier(), examScore);
		}
	}

	/**
	 * Each entry needs totalPoints and totalScore numbers.
	 */
	protected void loadExamScores() {
		HashMap<String, Object> examScoresDict = BKHashMap.getDictionaryWithContentsOfFile(getFilePathForExamScores());
		mExamScores = new HashMap<String, PapyrusExamScore>();
		for (String identifier : examScoresDict.keySet()) {
			HashMap<String, Object> dict = BKHashMap.getDictionaryForKey(examScoresDict, identifier);
			PapyrusExamScore examScore = new PapyrusExamScore(identifier);
			examScore.setScored(BKHashMap.getBoolForKey(dict, "scored"));
			examScore.setTotalPoints(BKHashMap.getNumberForKey(dict, "totalPoints").intValue());
			examScore.setTotalScore(BKHashMap.getNumberForKey(dict, "totalScore").intValue());
			mExamScores.put(identifier, examScore);
		}
		mExamScoresAltered = false;
	}

	protected void saveExamScores() {
		HashMap<String, Object> examScoresDict = new HashMap<String, Object>(mExamScores.size());
		for (PapyrusExamScore examScore : mExamScores.values()) {
			HashMap<String, Object> dict = new HashMap<String, Object>();
			dict.put("scored", examScore.isScored());
			dict.put("totalPoints", examScore.getTotalPoints());
			dict.put("totalScore", examScore.getTotalScore());
			examScoresDict.put(examScore.getIdentifier(), dict);
		}
		BKHashMap.writeDictionaryToFile(examScoresDict, getFilePathForExamScores());
		mExamScoresAltered = false;
	}

	protected String getFilePathForExamScores() {
		return BKString.getStringByAppendingPathComponent(getDataPath(), "exam-scores.xml");
	}
	
	/**
	 * Clears both orientations. The section tables become null rather than empty, so their readers
	 * need a new successful load.
	 */
	protected void cleanupSbmlData() {
		for (int i = 0; i < 2; i++) {
			mImpl[i] = null;
			mDocumentMap[i] = null;
			mAnchorMap[i] = null;
			mOrderedStyleNames[i] = null;
			mStyleMap[i] = null;
			mTocSections[i] = null;
			mEpisodeSections[i] = null;
			mExamSections[i] = null;
			mReadingTracks[i] = null;
			mAudioTracks[i] = null;
		}
	}
	
	protected void cleanupFontFactory() {
		for (int i = 0; i < 2; i++)
			mFontFactory[i] = null;
	}
	
}
