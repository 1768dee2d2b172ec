/*
 * Keeps one package store per identifier, shared through reference counting, that records
 * installed packages in a SQLite database under its base directory and keeps their catalogs in the
 * library and document directories. getMainStorageForIdentifier creates or reuses an instance and
 * locks a reference on it; releaseMainStorage unlocks it, and didRelease gives back the shared
 * MainStore and MyBooksStorage and drops the registry entry. A package is first read from a zip
 * with getPackageWithZippedFile, which unzips it and records the unzip path. installPackage then
 * moves its catalogs into place, loads each one into MainStore and records the package in the DAO,
 * while uninstallPackage undoes these steps in reverse. Every DAO call runs while holding the
 * mPackageDAO monitor.
 */
package net.jalsavo.papyrus.app;

import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.basekit.ArrayUtils;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKBonParser;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.ZipArchive;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.MainStore;

public class PackageStorage extends BKSingleInstance {
    /**
     * Registry of live instances, keyed by identifier, with null mapped to "__MAIN__". It is
     * guarded by its own monitor, and didRelease removes entries from it using the same key rule.
     */
    private static final HashMap<String, PackageStorage> sMainStorages = new HashMap<String, PackageStorage>();

    private String mBasePath;
    private String mIdentifier;

    /**
     * MainStore for the same identifier, taken in the constructor and released in didRelease;
     * installPackage and uninstallPackage load and unload catalogs here.
     */
    protected MainStore mMainStore;
    protected MyBooksStorage mBooksStorage;
    /**
     * DAO over packages.sqlite, assigned by loadDatabase in the constructor. It doubles as the
     * lock for every DAO access, so it must be set before any other method runs.
     */
    protected PackageDAO mPackageDAO;

    /**
     * Each call locks one reference, so every call must be paired with releaseMainStorage. For
     * example, a null identifier gives key "__MAIN__" and base path <library>/Packages, while
     * "alt" gives key "alt" and base path <library>/alt.
     */
    public static PackageStorage getMainStorageForIdentifier(String identifier) {
        synchronized ( sMainStorages ) {
        String key = (identifier != null) ? identifier : "__MAIN__";
        PackageStorage mainStorage = sMainStorages.get(key);
        if ( mainStorage == null ) {
            String rootPath = BaseKit.getPathForLibraryDirectory();
            String basePath = BKString.getStringByAppendingPathComponent(rootPath, "Packages");
            if ( identifier != null ) {
                // This replaces the Packages path rather than appending to it, so named stores sit
                // beside Packages, not inside it.
                basePath = BKString.getStringByAppendingPathComponent(rootPath, identifier);
            }
            mainStorage = new PackageStorage(basePath, identifier);
            sMainStorages.put(key, mainStorage);
        }
        // The reference is locked while the registry monitor is still held, so the lookup and the
        // count change happen together.
        mainStorage.lockRef();
        return mainStorage;
        }
    }

    public static PackageStorage getMainStorage() {
        return PackageStorage.getMainStorageForIdentifier(null);
    }

    /**
     * Expects an instance returned by getMainStorageForIdentifier. Unlocking under the registry
     * monitor matches didRelease, which takes the same monitor to remove the entry.
     */
    public static void releaseMainStorage(PackageStorage mainStorage) {
        synchronized ( sMainStorages ) {
            mainStorage.unlockRef();
        }
    }

    /**
     * The base directory is created first and the shared stores are acquired next, because
     * loadDatabase relies on mBasePath and its directory.
     */
    public PackageStorage(String basePath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;
        if ( !BKFileManager.directoryExistsAtPath(basePath) ) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }
        mMainStore = MainStore.getMainStoreForIdentifier(identifier);
        mBooksStorage = MyBooksStorage.getMainStorageForIdentifier(identifier);
        loadDatabase();
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /* Package Management */

    public void installPackage(PapyrusPackage pkg) {
        // The package must carry an unzip path, as set by getPackageWithZippedFile, because
        // extraction moves <unzip>/catalogs. Files are moved before enumeration, since enumeration
        // reads catalog directories from disk.
        extractCatalogsForPackage(pkg);
        enumerateCatalogsForPackage(pkg, new RunBlock() {
            @Override
            public void run(Object param) {
                String identifier = (String)param;
                mMainStore.loadCatalogForIdentifier(identifier);
            }
        });
        // The channel package is added only when it is missing, while the package itself is always
        // passed to addPackage.
        synchronized ( mPackageDAO ) {
            PapyrusPackage channel = pkg.getChannel();
            if ( channel != null ) {
                if ( !mPackageDAO.containsPackageForIdentifier(channel.getIdentifier()) ) {
                    mPackageDAO.addPackage(channel);
                }
            }
            mPackageDAO.addPackage(pkg);
        }
    }

    public void uninstallPackage(PapyrusPackage pkg) {
        // Catalogs are unloaded before their files are discarded, because enumeration finds them
        // by listing the resource directory.
        enumerateCatalogsForPackage(pkg, new RunBlock() {
            @Override
            public void run(Object param) {
                String identifier = (String)param;
                mMainStore.unloadCatalogForIdentifier(identifier);
            }
        });
        discardCatalogsForPackage(pkg);
        synchronized ( mPackageDAO ) {
            mPackageDAO.removePackage(pkg);
        }
    }

    public boolean isPackageInstalled(PapyrusPackage pkg) {
        synchronized ( mPackageDAO ) {
            return mPackageDAO.containsPackageForIdentifier(pkg.getIdentifier());
        }
    }

    public int getNumberOfPackages() {
        synchronized ( mPackageDAO ) {
            int numberOfPackages = mPackageDAO.getNumberOfPackages();
            if ( numberOfPackages == Integer.MAX_VALUE - 1 ) {
                numberOfPackages = 0;
            }
            return numberOfPackages;
        }
    }

    public PapyrusPackage getPackageAtIndex(int index) {
        synchronized ( mPackageDAO ) {
            PapyrusPackage pkg = mPackageDAO.getPackageAtIndex(index);
            if ( pkg == null ) {
                pkg = null;
            }
            return pkg;
        }
    }

    public PapyrusPackage getPackageAtIndexWithSortRule(int index, PackageSortRule sortRule) {
        synchronized ( mPackageDAO ) {
            PapyrusPackage pkg = mPackageDAO.getPackageAtIndexWithSortRule(index, sortRule);
            if ( pkg == null ) {
                pkg = null;
            }
            return pkg;
        }
    }

    public PapyrusPackage getPackageForIdentifier(String identifier) {
        synchronized ( mPackageDAO ) {
            PapyrusPackage pkg = mPackageDAO.getPackageForIdentifier(identifier);
            if ( pkg == null ) {
                pkg = null;
            }
            return pkg;
        }
    }

    public PapyrusPackage getPackageWithZippedFile(String filePath) {
        // The unzip directory name comes from the MD5 of the zip's path, so unzipping the same
        // file again reuses the same directory.
        String unzipPath = getUnzipPathForZippedFile(filePath);
        ZipArchive.unzipFileAtPath(filePath, unzipPath);
        String bonPath = BKString.getStringByAppendingPathComponent(unzipPath, "package.bon");
        // If package.bon is not at the top level and the archive unpacked to exactly one entry,
        // that entry's contents are moved up one level. For example, an archive holding only
        // MyPack/package.bon ends up with <unzip>/package.bon.
        if ( !BKFileManager.fileExistsAtPath(bonPath) ) {
            String[] contents = BKFileManager.getContentsOfDirectoryAtPath(unzipPath);
            if ( contents != null && contents.length == 1 ) {
                String dirPath = BKString.getStringByAppendingPathComponent(unzipPath, contents[0]);
                BKFileManager.moveItemsAtPath(dirPath, unzipPath);
                BKFileManager.removeItemAtPath(dirPath);
            }
        }
        // This is the same bonPath as before, which may now exist after the move; a null parse
        // result leaves pkg null.
        HashMap<String, Object> packageDict = (HashMap<String, Object>) BKBonParser.parseContentsOfFile(bonPath);
        PapyrusPackage pkg = null;
        if ( packageDict != null ) {
            pkg = createPackageWithDataDict(packageDict);
        }
        // The unzip path is needed later by installPackage and discardCatalogsForPackage.
        if ( pkg != null ) {
            pkg.setUnzipPath(unzipPath);
        }
        return pkg;
    }

    public int getNumberOfPackagesForCategory(String category) {
        synchronized ( mPackageDAO ) {
            int numberOfPackages = mPackageDAO.getNumberOfPackagesForCategory(category);
            if ( numberOfPackages == Integer.MAX_VALUE - 1 ) {
                numberOfPackages = 0;
            }
            return numberOfPackages;
        }
    }

    public PapyrusPackage getPackageAtIndexForCategory(int index, String category) {
        synchronized ( mPackageDAO ) {
            PapyrusPackage pkg = mPackageDAO.getPackageAtIndexForCategory(index, category);
            if ( pkg == null ) {
                pkg = null;
            }
            return pkg;
        }
    }

    public PapyrusPackage getPackageAtIndexForCategoryWithSortRule(int index, String category, PackageSortRule sortRule) {
        synchronized ( mPackageDAO ) {
            PapyrusPackage pkg = mPackageDAO.getPackageAtIndexForCategoryWithSortRule(index, category, sortRule);
            if ( pkg == null ) {
                pkg = null;
            }
            return pkg;
        }
    }

    public int getNumberOfPackagesForChannel(String channel) {
        synchronized ( mPackageDAO ) {
            int numberOfPackages = mPackageDAO.getNumberOfPackagesForChannel(channel);
            if ( numberOfPackages == Integer.MAX_VALUE - 1 ) {
                numberOfPackages = 0;
            }
            return numberOfPackages;
        }
    }

    public PapyrusPackage getPackageAtIndexForChannel(int index, String channel) {
        synchronized ( mPackageDAO ) {
            PapyrusPackage pkg = mPackageDAO.getPackageAtIndexForChannel(index, channel);
            if ( pkg == null ) {
                pkg = null;
            }
            return pkg;
        }
    }

    public PapyrusPackage getPackageAtIndexForChannelWithSortRule(int index, String channel, PackageSortRule sortRule) {
        synchronized ( mPackageDAO ) {
            PapyrusPackage pkg = mPackageDAO.getPackageAtIndexForChannelWithSortRule(index, channel, sortRule);
            if ( pkg == null ) {
                pkg = null;
            }
            return pkg;
        }
    }

    public void setPasswordForPackage(PapyrusPackage pkg, String password) {
        synchronized ( mPackageDAO ) {
            mPackageDAO.setPasswordForPackage(pkg, password);
        }
    }

    public void resetPasswordForPackage(PapyrusPackage pkg) {
        synchronized ( mPackageDAO ) {
            mPackageDAO.resetPasswordForPackage(pkg);
        }
    }

    public void setPinningForPackage(PapyrusPackage pkg, boolean pinning) {
        synchronized ( mPackageDAO ) {
            mPackageDAO.setPinningForPackage(pkg, pinning);
        }
    }

    public void updateOpenedDateForPackage(PapyrusPackage pkg, Date openedDate) {
        // The database row and the in-memory package are both updated under the lock, so readers
        // never see one changed without the other.
        synchronized ( mPackageDAO ) {
            mPackageDAO.updateOpenedDataForPackage(pkg, openedDate);
            pkg.setOpenedDate(openedDate);
        }
    }

    public void updateSizeForPackage(PapyrusPackage pkg, int size) {
        synchronized ( mPackageDAO ) {
            mPackageDAO.updateSizeForPackage(pkg, size);
            pkg.setSize(size);
        }
    }

    public long getStorageSizeForPackage(PapyrusPackage pkg) {
        return 0;
    }

    /* Private */

    private void loadDatabase() {
        // On first use the database is seeded from the bundled asset; an existing file is kept as
        // it is.
        String resourcePath = BKString.getStringByAppendingPathComponent(mBasePath, "packages.sqlite");
        if ( !BKFileManager.fileExistsAtPath(resourcePath) ) {
            BKAssetManager.copyFileAtPath("Papyrus/packages.sqlite", resourcePath);
        }
        mPackageDAO = PackageDAO.initWithResourcePath(resourcePath);
    }

    private void discardDatabase() {
        String resourcePath = BKString.getStringByAppendingPathComponent(mBasePath, "packages.sqlite");
        if ( BKFileManager.fileExistsAtPath(resourcePath) ) {
            BKFileManager.removeItemAtPath(resourcePath);
        }
    }

    private PapyrusPackage createPackageWithDataDict(HashMap<String, Object> dataDict) {
        // Returns null when the "id" entry is missing or fails isValidPackageIdentifier, so no
        // package object is built for it.
        String identifier = BKHashMap.getStringForKey(dataDict, "id");
        return isValidPackageIdentifier(identifier) ? new PapyrusPackage(identifier, dataDict) : null;
    }

    /**
     * The identifier becomes a path component under the catalogs directories, so anything that
     * could escape or nest a directory is rejected. For example, "a/b", "..", an empty string and
     * a string containing NUL all fail, while "books" passes.
     */
    private static boolean isValidPackageIdentifier(String identifier) {
        if ( identifier == null || identifier.length() == 0 ) {
            return false;
        }
        if ( identifier.equals(".") || identifier.equals("..") ) {
            return false;
        }
        return identifier.indexOf('/') < 0 && identifier.indexOf('\\') < 0 && identifier.indexOf('\0') < 0;
    }

    private String getUnzipPathForZippedFile(String filePath) {
        // Unzip directories live under <base>/.pkg, which is created on demand.
        String rootPath = BKString.getStringByAppendingPathComponent(mBasePath, ".pkg");
        if ( !BKFileManager.directoryExistsAtPath(rootPath) ) {
            BKFileManager.createDirectoryAtPath(rootPath, true);
        }
        return BKString.getStringByAppendingPathComponent(rootPath, BKString.md5String(filePath)).toString();
    }

    private void extractCatalogsForPackage(PapyrusPackage pkg) {
        // Any earlier catalogs directory for this package is removed before the move, and
        // afterwards the rest of the unzip directory is deleted.
        String resourcePath = getResourcePathForPackage(pkg);
        String catalogsPath = BKString.getStringByAppendingPathComponent(pkg.getUnzipPath(), "catalogs");
        if ( BKFileManager.fileExistsAtPath(resourcePath) ) {
            BKFileManager.removeItemAtPath(resourcePath);
        }
        BKFileManager.moveItemAtPath(catalogsPath, resourcePath);
        BKFileManager.removeItemAtPath(pkg.getUnzipPath());
    }

    private void discardCatalogsForPackage(PapyrusPackage pkg) {
        // Removes the leftover unzip directory if one is recorded, then the package's resource
        // directory and data directory.
        String resourcePath = getResourcePathForPackage(pkg);
        String dataPath = getDataPathForPackage(pkg);
        if ( pkg.getUnzipPath() != null ) {
            BKFileManager.removeItemAtPath(pkg.getUnzipPath());
        }
        BKFileManager.removeItemAtPath(resourcePath);
        BKFileManager.removeItemAtPath(dataPath);
    }

    private void enumerateCatalogsForPackage(PapyrusPackage pkg, RunBlock handler) {
        // Only subdirectories that contain catalog.bon count as catalogs. The handler receives the
        // identifier built from the package id and the subdirectory name, and a null listing
        // yields no calls because safeArray supplies an empty array.
        String resourcePath = getResourcePathForPackage(pkg);
        String[] contents = BKFileManager.getContentsOfDirectoryAtPath(resourcePath);
        for (String identifier : ArrayUtils.safeArray(contents, new String[0])) {
            String dirPath = BKString.getStringByAppendingPathComponent(resourcePath, identifier);
            String bonPath = BKString.getStringByAppendingPathComponent(dirPath, "catalog.bon");
            if ( BKFileManager.directoryExistsAtPath(dirPath) && BKFileManager.fileExistsAtPath(bonPath) ) {
                handler.run(PapyrusCatalog.getIdentifierForAppID(pkg.getIdentifier(), identifier));
            }
        }
    }

    private String getResourcePathForPackage(PapyrusPackage pkg) {
        // Resource paths sit under <library>/catalogs/<package id>, not under mBasePath, so they
        // are shared by every storage identifier.
        String basePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForLibraryDirectory(), "catalogs");
        return BKString.getStringByAppendingPathComponent(basePath, pkg.getIdentifier());
    }

    private String getDataPathForPackage(PapyrusPackage pkg) {
        // Data paths mirror the resource layout, but under the document directory.
        String basePath = BKString.getStringByAppendingPathComponent(BaseKit.getPathForDocumentDirectory(), "catalogs");
        return BKString.getStringByAppendingPathComponent(basePath, pkg.getIdentifier());
    }

    /* Extends */

    @Override
    public void didRelease() {
        // Releases the stores acquired in the constructor and removes this instance's registry
        // entry, computing the key the same way as getMainStorageForIdentifier.
        super.didRelease();
        MainStore.releaseMainStore(mMainStore);
        MyBooksStorage.releaseMainStorage(mBooksStorage);
        synchronized ( sMainStorages ) {
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainStorages.remove(key);
        }
    }
}
