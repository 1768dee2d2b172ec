/*
 * Models one catalog named by a dotted identifier. The part after the last dot is its name and
 * anything before it is the app ID; both are used to build its directories. Construction loads
 * catalog.bon from either the downloaded copy under the library directory or the bundled asset,
 * whichever version wins, and records which one in mEmbedded. Paths and the resource loader are
 * built lazily and cached. After data changes, resetResourceLoader drops the loader, so the next
 * getResourceLoader builds one that reads the current paths and embedded flag.
 */
package net.jalsavo.papyrus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ZipArchive;
import net.jalsavo.papyrus.bon.BonParser;
import net.jalsavo.papyrus.bon.BonValue;

public class PapyrusCatalog {

    private String mIdentifier;
    private String mAppID;
    private String mName;
    private String mResourcePath;
    private String mDataPath;
    private String mAssetPath;
    private boolean mEmbedded;
    private HashMap<String, Object> mDataDict;
    private PapyrusCatalogResourceLoader mResourceLoader;

    //
    // Initialization
    //

    public PapyrusCatalog(String identifier) {
        mIdentifier = identifier;
        mAppID = PapyrusCatalog.getAppIDForIdentifier(identifier);
        mName = PapyrusCatalog.getNameForIdentifier(identifier);
        // Loading calls getResourcePath, so constructing a catalog creates its library directory
        // if missing; if loading fails, mDataDict stays null.
        loadCatalogData();
    }

    //
    // Accessors
    //

    public PapyrusCatalogResourceLoader getResourceLoader() {
        // Built with a null module, so its loaders are rooted at the catalog's own paths rather
        // than a module subdirectory.
        if (mResourceLoader == null)
            mResourceLoader = new PapyrusCatalogResourceLoader(this, null);
        return mResourceLoader;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getAppID() {
        return mAppID;
    }

    public String getName() {
        return mName;
    }

    public String getTitle() {
        return BKHashMap.getStringForKey(mDataDict, "title");
    }

    public String getVersion() {
        return BKHashMap.getStringForKey(mDataDict, "version");
    }

    public String getType() {
        return BKHashMap.getStringForKey(mDataDict, "type");
    }

    public boolean isEmbedded() {
        return mEmbedded;
    }

    public HashMap<String, Object> getDataDict() {
        return mDataDict;
    }

    public HashMap<String, Object> getProducts() {
        return BKHashMap.getDictionaryForKey(mDataDict, "products");
    }

    public HashMap<String, Object> getItems() {
        return BKHashMap.getDictionaryForKey(mDataDict, "items");
    }

    public HashMap<String, Object> getEvents() {
        return BKHashMap.getDictionaryForKey(mDataDict, "events");
    }

    //
    // Manipulating
    //

    public void reloadData() {
        // loadCatalogData assigns mDataDict only on a successful parse, so clearing it first keeps
        // stale data from surviving a failed reload.
        mDataDict = null;
        loadCatalogData();
        resetResourceLoader();
    }

    public void updateWithZippedFile(String filePath) {
        // Unpacks into the library copy and reloads. Unlike reloadData, this keeps the old
        // dictionary if the new file fails to parse. A newer unpacked version can make the
        // downloaded copy win, switching mEmbedded to false.
        ZipArchive.unzipFileAtPath(filePath, getResourcePath());
        loadCatalogData();
        resetResourceLoader();
    }

    public void resetResourceLoader() {
        // Clears the old loader's cache before dropping it, so the next getResourceLoader starts
        // from empty caches.
        if (mResourceLoader != null)
            mResourceLoader.clearCache();
        mResourceLoader = null;
    }

    public void discard() {
        if (BKFileManager.directoryExistsAtPath(getResourcePath())) {
            BKFileManager.removeItemAtPath(getResourcePath());
            // Nulling the cached path makes the next getResourcePath rebuild it and recreate an
            // empty directory.
            mResourcePath = null;
        }
        if (BKFileManager.directoryExistsAtPath(getDataPath())) {
            BKFileManager.removeItemAtPath(getDataPath());
            mDataPath = null;
        }
        mDataDict = null;
        mResourceLoader = null;
    }

    public void discardData() {
        // Removes only the documents-side directory; the loaded catalog data and the resource
        // loader are left as they are.
        if (BKFileManager.directoryExistsAtPath(getDataPath())) {
            BKFileManager.removeItemAtPath(getDataPath());
            mDataPath = null;
        }
    }

    public int getMajorVersion() {
        // Example: version "2.5" gives major 2 and minor 5; version "3" gives major 3 and minor
        // Integer.MAX_VALUE - 1.
        String[] versions = getVersion().split("\\.");
        return versions.length > 0 ? BKString.getIntegerValue(versions[0]) : Integer.MAX_VALUE - 1;
    }

    public int getMinorVersion() {
        String[] versions = getVersion().split("\\.");
        return versions.length > 1 ? BKString.getIntegerValue(versions[1]) : Integer.MAX_VALUE - 1;
    }

    //
    // Paths
    //

    public String getResourcePath() {
        if (mResourcePath == null) {
            // Builds <library>/catalogs/<appID>/<name>, leaving out the app ID part when it is
            // null, and creates the directory on first call. For example, identifier
            // "shop.fiction" gives catalogs/shop/fiction.
            mResourcePath = BaseKit.getPathForLibraryDirectory();
            mResourcePath = BKString.getStringByAppendingPathComponent(mResourcePath, "catalogs");
            mResourcePath = mAppID != null ? BKString.getStringByAppendingPathComponent(mResourcePath, mAppID) : mResourcePath;
            mResourcePath = BKString.getStringByAppendingPathComponent(mResourcePath, mName);
            if (!BKFileManager.directoryExistsAtPath(mResourcePath))
                BKFileManager.createDirectoryAtPath(mResourcePath, true);
        }
        return mResourcePath;
    }

    public String getDataPath() {
        if (mDataPath == null) {
            // Same layout as getResourcePath, but under the documents directory.
            mDataPath = BaseKit.getPathForDocumentDirectory();
            mDataPath = BKString.getStringByAppendingPathComponent(mDataPath, "catalogs");
            mDataPath = mAppID != null ? BKString.getStringByAppendingPathComponent(mDataPath, mAppID) : mDataPath;
            mDataPath = BKString.getStringByAppendingPathComponent(mDataPath, mName);
            if (!BKFileManager.directoryExistsAtPath(mDataPath))
                BKFileManager.createDirectoryAtPath(mDataPath, true);
        }
        return mDataPath;
    }

    public String getAssetPath() {
        if (mAssetPath == null) {
            // A path relative to the app's assets, which can only be read, so nothing is created
            // here.
            mAssetPath = mAppID != null ? BKString.getStringByAppendingPathComponent("catalogs", mAppID) : "catalogs";
            mAssetPath = BKString.getStringByAppendingPathComponent(mAssetPath, mName);
        }
        return mAssetPath;
    }

    public String getResourcePathWithName(String name) {
        return getResourceLoader().getResourcePathWithName(name);
    }

    public String getResourcePathWithName(String name, String directory) {
        return getResourceLoader().getResourcePathWithName(name, directory);
    }

    public String getDataPathWithName(String name) {
        return getResourceLoader().getDataPathWithName(name);
    }

    public String getDataPathWithName(String name, String directory) {
        return getResourceLoader().getDataPathWithName(name, directory);
    }

    public PapyrusImage getResourceImageNamed(String name) {
        return getResourceLoader().loadImageNamed(name);
    }

    public PapyrusImage getResourceImageNamed(String name, boolean landscape) {
        return getResourceLoader().loadImageNamed(name, landscape);
    }

    //
    // Helper Methods
    //

    protected void loadCatalogData() {
        // Any failure, such as a missing file, an IO error or a non-map root, is swallowed and
        // leaves mDataDict unchanged; the stream is closed either way.
        InputStream stream = null;
        try {
            stream = getStreamForCatalogData();
            BonValue data = BonParser.parse(stream);
            if (data != null && data.isMap())
                mDataDict = (HashMap<String, Object>)data.toNative();
        } catch (Exception e) {
        } finally {
            if (stream != null)
                try { stream.close(); } catch (IOException e) { }
        }
    }

    protected InputStream getStreamForCatalogData() throws IOException {
        // Each candidate is parsed once here only to read its version, then the chosen one is
        // reopened from its start. The downloaded copy wins ties and wins whenever the bundle has
        // no readable version. If neither has a version, the bundle is opened, and a missing asset
        // throws to loadCatalogData.
        String resourcePath = BKString.getStringByAppendingPathComponent(getResourcePath(), "catalog.bon");
        String resourceVersion = getVersionForCatalogDataAtPath(resourcePath, false);
        String bundlePath = BKString.getStringByAppendingPathComponent(getAssetPath(), "catalog.bon");
        String bundleVersion = getVersionForCatalogDataAtPath(bundlePath, true);
        // Use whichever version is the highest
        if (resourceVersion != null && (bundleVersion == null || BKString.compareVersion(bundleVersion, resourceVersion) <= 0)) {
            mEmbedded = false;
            return new FileInputStream(new File(resourcePath));
        } else {
            // mEmbedded is set only after the asset opens, so a failed open leaves the previous
            // flag in place.
            InputStream stream = BaseKit.getAssetManager().open(bundlePath);
            mEmbedded = true;
            return stream;
        }
    }

    protected String getVersionForCatalogDataAtPath(String path, boolean asset) {
        // Returns null when the file is missing or unreadable, when its root is not a map, or when
        // it has no version key.
        InputStream stream = null;
        try {
            stream = getStreamForCatalogDataAtPath(path, asset);
            BonValue data = BonParser.parse(stream);
            if (data != null && data.isMap()) {
                HashMap<String, Object> dataDict = (HashMap<String, Object>)data.toNative();
                return BKHashMap.getStringForKey(dataDict, "version");
            }
        } catch (Exception e) {
        } finally {
            if (stream != null)
                try { stream.close(); } catch (IOException e) { }
        }
        return null;
    }

    protected InputStream getStreamForCatalogDataAtPath(String path, boolean asset) throws IOException {
        return asset ? BaseKit.getAssetManager().open(path) : new FileInputStream(new File(path));
    }

    static public String getAppIDForIdentifier(String identifier) {
        // Example: "a.b.c" splits into three tokens with last token "c", so toIndex = 5 - 1 - 1 =
        // 3 and the app ID is "a.b". An identifier without a dot has no app ID.
        String[] tokens = identifier.split("\\.");
        if (tokens.length > 1) {
            String lastToken = tokens[tokens.length - 1];
            int toIndex = identifier.length() - lastToken.length() - 1;
            return identifier.substring(0, toIndex);
        } else return null;
    }

    static public String getNameForIdentifier(String identifier) {
        // Example: "a.b.c" gives "c"; without a dot, the whole identifier is the name.
        String[] tokens = identifier.split("\\.");
        return tokens.length > 1 ? tokens[tokens.length - 1] : identifier;
    }

    static public String getIdentifierForAppID(String appID, String name) {
        // Inverse of the two methods above: ("a.b", "c") gives "a.b.c", and a null app ID gives
        // just the name.
        return appID != null ? String.format("%s.%s", appID, name) : name;
    }

}
