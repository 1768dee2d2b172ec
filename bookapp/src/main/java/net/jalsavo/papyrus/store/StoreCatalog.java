/*
 * Keeps one store catalog's contents in memory and answers the lookups that store screens and
 * scripts make. It covers products, series, items, memberships and other entities by identifier,
 * and ordered lists of display entries grouped as panes, banners, showcases and collections, each
 * also indexed by category. loadCatalogData fills every map from the wrapped catalog's data
 * dictionary and opens a CatalogDAO when the data asks for a database. Most getters try memory
 * first, then the DAO under a lock on the DAO object, and pass each DisplayUnit through
 * appendAuxiliaryForDisplayUnit. The nested Bridge forwards script calls to the script* methods.
 */
package net.jalsavo.papyrus.store;

import android.content.SharedPreferences;
import android.net.Uri;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;
import java.util.Iterator;
import net.jalsavo.papyrus.basekit.Range;
import java.util.Collections;
import java.util.Comparator;
import java.io.InputStream;
import java.util.Random;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

/**
 * Two instances compare equal when their catalog identifiers match (see equals), even if they were
 * loaded from different data. Nearly all state lives in the maps below. loadCatalogData rebuilds
 * them on construction, on reloadData and on updateWithZippedFile. Between rebuilds they change
 * only through the update, reset and set* methods and through getters that copy DAO results into
 * memory.
 */
public class StoreCatalog implements StoreCatalogExport {
    /**
     * Source of identity, paths and the raw data dictionary. Each load re-reads that dictionary,
     * so changes to it take effect only when loadCatalogData runs again.
     */
    private PapyrusCatalog mCatalog;
    /**
     * Set only by lock and unlock and reported by isLocked. No other method of this class reads
     * it, so honouring the lock is left to callers or subclasses.
     */
    protected boolean mLocked;
    /**
     * Recomputed on every load from "uses-database". Together with a null check on mCatalogDAO it
     * gates every database path. While it is false, database-only getters return 0, null or false
     * and database-only writers do nothing.
     */
    private boolean mUsesDatabase;
    /**
     * Like mAdultOnly and mNeedsNetwork, this is recomputed on every load and is true only for the
     * exact string "yes". A value such as "Yes" or "true" in the data reads as false.
     */
    private boolean mLoginRequired;
    private boolean mAdultOnly;
    private boolean mNeedsNetwork;
    /**
     * A plain flag for callers. No load, reload or discard in this class sets or clears it.
     */
    private boolean mNeedsToUpdate;
    /**
     * Starts as the constructor argument and is replaced when the data has "default-store". A
     * later load without that key keeps the last value. Paid products with no stores are given
     * this store, and it is passed to CatalogDAO.initWithResourcePath.
     */
    private String mDefaultStore;
    /**
     * Null until a load finds "default-points". After that it keeps the last value found, even
     * through loads that lack the key.
     */
    private String mDefaultPoints;
    /**
     * Taken from "default-layout", or from "showcase-mode" when that key is absent. Like
     * mDefaultPoints, it keeps its previous value when neither key is present.
     */
    private String mDefaultLayout;
    /**
     * Built lazily by getResourceLoader and dropped by resetResourceLoader after every reload. The
     * next resource request then builds a loader over the refreshed files.
     */
    protected StoreResourceLoader mResourceLoader;
    /**
     * Created on first request by getHistory and never replaced, so one history object serves this
     * catalog through all reloads.
     */
    protected CatalogHistory mHistory;
    /**
     * Null while the database is off or after unloadDatabase. Every DAO call is made inside
     * synchronized (mCatalogDAO), which serializes those calls between threads sharing this
     * catalog. The lock is the DAO object itself, so each load that opens a new DAO also brings a
     * new lock object.
     */
    protected CatalogDAO mCatalogDAO;
    /**
     * Entity maps keyed by identifier. Each load clears and refills them from the data dictionary.
     * set* methods merge into existing entries, and get*ForIdentifier methods add what they fetch
     * from the DAO, so between loads a map can hold more than the data listed.
     */
    protected HashMap<String, StoreProduct> mProducts;
    protected HashMap<String, StoreSeries> mSeries;
    protected HashMap<String, StoreItem> mItems;
    protected HashMap<String, StoreMembership> mMemberships;
    protected HashMap<String, StorePoints> mPoints;
    protected HashMap<String, StoreEvent> mEvents;
    protected HashMap<String, StoreApp> mApps;
    protected HashMap<String, StoreAd> mAds;
    protected HashMap<String, StoreNotification> mNotifications;
    /**
     * Raw subview dictionaries keyed by subview identifier, copied by putAll from "subviews". A
     * DisplayUnit is built for each request rather than stored here.
     */
    protected HashMap<String, Object> mSubviews;
    /**
     * Raw subcatalog dictionaries keyed by identifier, also copied by putAll.
     * getDisplayUnitForSubcatalog wraps them on demand with kind "subcatalog".
     */
    protected HashMap<String, Object> mSubcatalogs;
    /**
     * Maps a subcatalog name to its list of category dictionaries. A plain list under "categories"
     * in the data is stored under "__DEFAULT__", which the category getters without a subcatalog
     * argument read.
     */
    protected HashMap<String, Object> mCategories;
    /**
     * Maps a pane name to an ordered list of entry dictionaries. Each name gets its own new
     * ArrayList at load, so appending to or sorting it does not reorder the list inside the data
     * dictionary.
     */
    protected HashMap<String, Object> mPanes;
    /**
     * Maps a pane name to a map from category identifier to the entries tagged with that category.
     * The same entry object can sit in several category lists and in the plain list at once.
     */
    protected HashMap<String, Object> mCategorizedPanes;
    /**
     * Banners, showcases and collections use the same pairing as panes: a plain ordered list per
     * name, plus a per-name map from category to entries filed by the updateCategoryFor* methods.
     */
    protected HashMap<String, Object> mBanners;
    protected HashMap<String, Object> mCategorizedBanners;
    /**
     * Besides the names under "showcases", this holds "__DEFAULT__" for the top-level "showcase"
     * list. The showcase methods that take no name read that entry.
     */
    protected HashMap<String, Object> mShowcases;
    protected HashMap<String, Object> mCategorizedShowcases;
    /**
     * Unlike panes and banners, collections can also be sorted in place by the WithSortRule
     * getters, so their stored order can change after load.
     */
    protected HashMap<String, Object> mCollections;
    protected HashMap<String, Object> mCategorizedCollections;
    /**
     * Two levels: a type such as "series", "items", "memberships" or "points", then an entity
     * identifier, then that entity's purchase dictionary. mPromos and mReadings have the same
     * shape and are read by the promo and reading lookups.
     */
    protected HashMap<String, Object> mPurchases;
    protected HashMap<String, Object> mPromos;
    protected HashMap<String, Object> mReadings;
    /**
     * Type name ("products", "series" or "items" in the getDataDictForAuxiliaryOf* methods) mapped
     * to identifier-keyed dictionaries. This is separate from the per-entry "auxiliary" key that
     * appendAuxiliaryForDisplayUnit follows.
     */
    protected HashMap<String, Object> mAuxiliary;
    /**
     * Maps an identifier to a DisplayUnit. Only cacheDisplayUnit fills it, and
     * getDisplayUnitForIdentifier checks it before any container. The set*In*OfName writers drop
     * the matching entry and every load clears it, so cached units do not survive a reload.
     */
    protected HashMap<String, Object> mDisplayUnitCache;

    /**
     * Every map is created before loadCatalogData runs, because loading writes straight into these
     * fields and may replace defaultStore with the value in the data.
     */
    public StoreCatalog(String identifier, String defaultStore) {
        mCatalog = new PapyrusCatalog(identifier);
        mDefaultStore = defaultStore;
        mProducts = new HashMap<>();
        mSeries = new HashMap<>();
        mItems =  new HashMap<>();
        mMemberships = new HashMap<>();
        mPoints = new HashMap<>();
        mEvents = new HashMap<>();
        mApps =  new HashMap<>();
        mAds =  new HashMap<>();
        mNotifications = new HashMap<>();
        mSubviews = new HashMap<>();
        mSubcatalogs =  new HashMap<>();
        mCategories = new HashMap<>();
        mPanes = new HashMap<>();
        mCategorizedPanes =  new HashMap<>();
        mBanners = new HashMap<>();
        mCategorizedBanners =  new HashMap<>();
        mShowcases = new HashMap<>();
        mCategorizedShowcases =  new HashMap<>();
        mCollections = new HashMap<>();
        mCategorizedCollections =  new HashMap<>();
        mPurchases =  new HashMap<>();
        mPromos =  new HashMap<>();
        mReadings =  new HashMap<>();
        mAuxiliary =  new HashMap<>();
        mDisplayUnitCache = new HashMap<>();
        // Must come last. It reads the catalog's data into the maps just built and opens the
        // database when the data asks for one.
        loadCatalogData();
    }

    /**
     * Creates the loader on first use. After resetResourceLoader the next call builds a new one,
     * so callers should fetch the loader each time rather than keep a reference across reloads.
     */
    public StoreResourceLoader getResourceLoader() {
        if (mResourceLoader == null) {
            mResourceLoader = new StoreResourceLoader(this);
        }
        return mResourceLoader;
    }

    /**
     * Lazily created with this catalog as its owner. Reloads do not replace it.
     */
    public CatalogHistory getHistory() {
        if (mHistory == null) {
            mHistory = new CatalogHistory(this);
        }
        return mHistory;
    }

    public PapyrusCatalog getCatalog() {
        return mCatalog;
    }

    public String getIdentifier() {
        return mCatalog.getIdentifier();
    }

    public String getAppID() {
        return mCatalog.getAppID();
    }

    public String getName() {
        return mCatalog.getName();
    }

    public String getTitle() {
        return mCatalog.getTitle();
    }

    public String getVersion() {
        return mCatalog.getVersion();
    }

    public boolean isEmbedded() {
        return mCatalog.isEmbedded();
    }

    public String getResourcePath() {
        return mCatalog.getResourcePath();
    }

    public String getDataPath() {
        return mCatalog.getDataPath();
    }

    public String getAssetPath() {
        return mCatalog.getAssetPath();
    }

    public HashMap<String, Object> getDataDict() {
        return mCatalog.getDataDict();
    }

    /**
     * Uses "track-code" when present, else the catalog identifier. A catalog with identifier
     * "books" and no track code reports "books".
     */
    public String getTrackCode() {
        return BKHashMap.getStringForKey(mCatalog.getDataDict(), "track-code", mCatalog.getIdentifier());
    }

    /**
     * The value may be a single string or a list. A string goes through the varargs helper and
     * becomes a one-element list, so "related-catalogs": "news" yields ["news"]. A stored list is
     * returned as the array getter reads it.
     */
    public ArrayList<String> getRelatedCatalogs() {
        String relatedCatalogs = BKHashMap.getStringForKey(mCatalog.getDataDict(), "related-catalogs");
        return relatedCatalogs != null ? BKArrayList.getArrayWithObjects(relatedCatalogs) : BKHashMap.getArrayForKey(mCatalog.getDataDict(), "related-catalogs");
    }

    /**
     * Same string-or-list handling as getRelatedCatalogs: a single orientation string becomes a
     * one-element list.
     */
    public ArrayList<String> getOrientations() {
        String orientations = BKHashMap.getStringForKey(mCatalog.getDataDict(), "orientations");
        return orientations != null ? BKArrayList.getArrayWithObjects(orientations) : BKHashMap.getArrayForKey(mCatalog.getDataDict(), "orientations");
    }

    /**
     * These version getters return the raw strings from the data. No comparison with the running
     * app's version happens here.
     */
    public String getRequiredAppVersion() {
        return BKHashMap.getStringForKey(mCatalog.getDataDict(), "required-app-version");
    }

    public String getRecentAppVersion() {
        return BKHashMap.getStringForKey(mCatalog.getDataDict(), "recent-app-version");
    }

    public String getPrivacyVersion() {
        return BKHashMap.getStringForKey(mCatalog.getDataDict(), "privacy-version");
    }

    /**
     * These flags report the last load only. Editing the data dictionary afterwards changes
     * nothing until loadCatalogData runs again.
     */
    public boolean usesDatabase() {
        return mUsesDatabase;
    }

    public boolean isLoginRequired() {
        return mLoginRequired;
    }

    public boolean adultOnly() {
        return mAdultOnly;
    }

    public boolean needsNetwork() {
        return mNeedsNetwork;
    }

    public String getDefaultStore() { return mDefaultStore; }

    public String getDefaultPoints() { return mDefaultPoints; }

    public String getDefaultLayout() { return mDefaultLayout; }

    /**
     * Resolves the "bgm" file name among the catalog's "Audios" resources and returns a file URI.
     * Returns null when the key is absent or the name does not resolve to a path.
     */
    public Uri getBgmURL() {
        String bgm = BKHashMap.getStringForKey(mCatalog.getDataDict(), "bgm");
        if (bgm != null) {
            String path = mCatalog.getResourcePathWithName(bgm, "Audios");
            if (path != null) {
                return Uri.fromFile(new File(path));
            }
        }
        return null;
    }

    /**
     * Each list getter copies the current map values into a new ArrayList, so callers may change
     * the list without touching the map. The order follows HashMap iteration and is not stable
     * across loads.
     */
    public ArrayList<StoreProduct> getProductList() {
        return new ArrayList<>(mProducts.values());
    }

    public ArrayList<StoreSeries> getSeriesList() {
        return new ArrayList<>(mSeries.values());
    }

    public ArrayList<StoreItem> getItemList() {
        return new ArrayList<>(mItems.values());
    }

    public ArrayList<StoreMembership> getMembershipList() {
        return new ArrayList<>(mMemberships.values());
    }

    public ArrayList<StorePoints> getPointsList() { return new ArrayList<>(mPoints.values()); }

    public ArrayList<StoreEvent> getEventList() {
        return new ArrayList<>(mEvents.values());
    }

    public ArrayList<StoreApp> getAppList() {
        return new ArrayList<>(mApps.values());
    }

    public ArrayList<StoreAd> getAdList() {
        return new ArrayList<>(mAds.values());
    }

    public ArrayList<StoreNotification> getNotificationList() {
        return new ArrayList<>(mNotifications.values());
    }

    /**
     * Stores the date as epoch milliseconds under a key that embeds the catalog identifier, for
     * example "StoreCatalog:books:LastUpdatedDate", so several catalogs keep separate dates in one
     * preferences file. apply() updates the in-memory preferences at once and writes to disk in
     * the background. A null date throws at getTime.
     */
    public void setLastUpdatedDate(Date lastUpdatedDate) {
        SharedPreferences pref = BaseKit.getSharedPreferences("StoreCatalog");
        String key = String.format("StoreCatalog:%s:LastUpdatedDate", mCatalog.getIdentifier());

        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, lastUpdatedDate.getTime());
        editor.apply();
    }

    /**
     * Returns time zero of the epoch when nothing was stored, so a catalog that was never updated
     * sorts before any real update date.
     */
    public Date getLastUpdatedDate() {
        SharedPreferences pref = BaseKit.getSharedPreferences("StoreCatalog");
        String key = String.format("StoreCatalog:%s:LastUpdatedDate", mCatalog.getIdentifier());
        long lastUpdatedDate = pref.getLong(key, new Date(0).getTime());
        return new Date(lastUpdatedDate);
    }

    /**
     * Only records the value for needsToUpdate. Nothing in this class acts on it.
     */
    public void setNeedsToUpdate(boolean needsToUpdate) {
        mNeedsToUpdate = needsToUpdate;
    }

    public boolean needsToUpdate() {
        return mNeedsToUpdate;
    }

    /**
     * Joins identifier and version with a colon. Identifier "books" with version "1.2" gives
     * "books:1.2", so each new version yields a new key.
     */
    public String getUniqueKey() {
        return String.format("%s:%s", mCatalog.getIdentifier(), mCatalog.getVersion());
    }

    /**
     * Steps in order: refresh the catalog's data, then delete the data-path copy of catalog.sqlite
     * so loadDatabase copies it fresh. Then reload every map, which also releases and reopens the
     * DAO, and finally drop the resource loader so resources resolve against the refreshed files.
     */
    public void reloadData() {
        mCatalog.reloadData();
        discardDatabase();
        loadCatalogData();
        resetResourceLoader();
    }

    /**
     * Unlike reloadData, this releases the DAO before the catalog applies the archive. The
     * remaining steps repeat the reload sequence: delete the copied catalog.sqlite, reload, reset
     * the resource loader.
     */
    public void updateWithZippedFile(String filePath) {
        unloadDatabase();
        mCatalog.updateWithZippedFile(filePath);
        discardDatabase();
        loadCatalogData();
        resetResourceLoader();
    }

    /**
     * Clears the old loader's cache before dropping it. The next getResourceLoader call then
     * starts from an empty loader.
     */
    public void resetResourceLoader() {
        if (mResourceLoader != null) {
            mResourceLoader.clearCache();
        }
        mResourceLoader = null;
    }

    /**
     * Has the catalog discard its files, deletes the data-path catalog.sqlite and drops the
     * resource loader. The in-memory maps and mCatalogDAO are left as they were.
     */
    public void discard() {
        mCatalog.discard();
        discardDatabase();
        resetResourceLoader();
    }

    /**
     * Both cache calls go through getResourceLoader, so calling either while no loader exists
     * first creates one just to discard or clear it.
     */
    public void discardCache() {
        getResourceLoader().discardCaches();
    }

    public void clearCaches() {
        getResourceLoader().clearCaches();
    }

    public int getMajorVersion() {
        return mCatalog.getMajorVersion();
    }

    public int getMinorVersion() {
        return mCatalog.getMinorVersion();
    }

    /**
     * True only when the catalog type is exactly "quiz".
     */
    public boolean isQuiz() {
        return mCatalog.getType().equals("quiz");
    }

    /**
     * Wraps the "autorun" dictionary in a DisplayUnit with the fixed identifier "__AUTORUN__",
     * kind "catalog" and this catalog's identifier as owner. Returns null when the key is absent.
     * A new unit is built on every call and no auxiliary data is merged.
     */
    public DisplayUnit getAutorun() {
        HashMap<String, Object> dataDict = BKHashMap.getDictionaryForKey(mCatalog.getDataDict(), "autorun");
        return dataDict != null ? new DisplayUnit("__AUTORUN__", "catalog", mCatalog.getIdentifier(), dataDict) : null;
    }

    /**
     * True only for the exact string "yes". Any other value, or no value, reports no new notices.
     */
    public boolean hasNewNotices() {
        String value = BKHashMap.getStringForKey(mCatalog.getDataDict(), "has-new-notices");
        return value != null && value.equals("yes");
    }

    /**
     * Builds one StoreProduct per key of the given map and stores it under that key, replacing any
     * product already there. Products not named in the map stay. Load clears mProducts before
     * calling this, so after a load the map matches the data exactly.
     */
    public void updateProductsWithData(HashMap<String, Object> productsDict) {
        for (String productIdentifier : productsDict.keySet()) {
            HashMap<String, Object> productDict = BKHashMap.getDictionaryForKey(productsDict, productIdentifier);

            ArrayList<String> stores = BKHashMap.getArrayForKey(productDict, "stores");
            boolean freeOfCharge = BKHashMap.getBoolForKey(productDict, "free-of-charge");
            ArrayList<String> items = BKHashMap.getArrayForKey(productDict, "items");

            // A product with a missing or empty "stores" list gets one store. Free products get
            // "jalsavo" and paid ones get the store given to the constructor.
            if (stores == null || stores.size() == 0) {
                stores = BKArrayList.getArrayWithObjects(freeOfCharge ? "jalsavo" : mDefaultStore);
            }

            // The whole source dictionary is passed along, so keys this method does not read still
            // travel with the product.
            StoreProduct product = new StoreProduct(productIdentifier, stores, freeOfCharge, items, productDict);
            mProducts.put(productIdentifier, product);
        }
    }

    /**
     * Same replace-by-key rule as updateProductsWithData. The title is null when the entry has
     * none and is passed on as is.
     */
    public void updateSeriesWithData(HashMap<String, Object> seriesDict) {
        for (String seriesIdentifier : seriesDict.keySet()) {
            HashMap<String, Object> aSeriesDict = BKHashMap.getDictionaryForKey(seriesDict, seriesIdentifier);
            String title = BKHashMap.getStringForKey(aSeriesDict, "title");
            StoreSeries series = new StoreSeries(seriesIdentifier, title, aSeriesDict);
            mSeries.put(seriesIdentifier, series);
        }
    }

    /**
     * An item's "series" list links it to series identifiers. It is passed on as read, without
     * checking that those series exist in mSeries.
     */
    public void updateItemsWithData(HashMap<String, Object> itemsDict) {
        for (String itemIdentifier : itemsDict.keySet()) {
            HashMap<String, Object> itemDict = BKHashMap.getDictionaryForKey(itemsDict, itemIdentifier);
            String title = BKHashMap.getStringForKey(itemDict, "title");
            ArrayList<String> series = BKHashMap.getArrayForKey(itemDict, "series");
            StoreItem item = new StoreItem(itemIdentifier, title, series, itemDict);
            mItems.put(itemIdentifier, item);
        }
    }

    /**
     * Memberships, points, events, apps, ads and notifications all follow this pattern: one object
     * per key, built from the entry's title and full dictionary, replacing any entry already under
     * that identifier.
     */
    public void updateMembershipsWithData(HashMap<String, Object> membershipsDict) {
        for (String membershipIdentifier : membershipsDict.keySet()) {
            HashMap<String, Object> membershipDict = BKHashMap.getDictionaryForKey(membershipsDict, membershipIdentifier);
            String title = BKHashMap.getStringForKey(membershipDict, "title");
            StoreMembership membership = new StoreMembership(membershipIdentifier, title, membershipDict);
            mMemberships.put(membershipIdentifier, membership);
        }
    }

    public void updatePointsWithData(HashMap<String, Object> pointsDict) {
        for (String pointsIdentifier : pointsDict.keySet()) {
            HashMap<String, Object> aPointsDict = BKHashMap.getDictionaryForKey(pointsDict, pointsIdentifier);
            String title = BKHashMap.getStringForKey(aPointsDict, "title");
            StorePoints point = new StorePoints(pointsIdentifier, title, aPointsDict);
            mPoints.put(pointsIdentifier, point);
        }
    }

    public void updateEventsWithData(HashMap<String, Object> eventsDict) {
        for (String eventIdentifier : eventsDict.keySet()) {
            HashMap<String, Object> eventDict = BKHashMap.getDictionaryForKey(eventsDict, eventIdentifier);
            String title = BKHashMap.getStringForKey(eventDict, "title");
            StoreEvent event = new StoreEvent(eventIdentifier, title, eventDict);
            mEvents.put(eventIdentifier, event);
        }
    }

    public void updateAppsWithData(HashMap<String, Object> appsDict) {
        for (String appIdentifier : appsDict.keySet()) {
            HashMap<String, Object> appDict = BKHashMap.getDictionaryForKey(appsDict, appIdentifier);
            String title = BKHashMap.getStringForKey(appDict, "title");
            StoreApp app = new StoreApp(appIdentifier, title, appDict);
            mApps.put(appIdentifier, app);
        }
    }

    public void updateAdsWithData(HashMap<String, Object> adsDict) {
        for (String adIdentifier : adsDict.keySet()) {
            HashMap<String, Object> adDict = BKHashMap.getDictionaryForKey(adsDict, adIdentifier);
            String title = BKHashMap.getStringForKey(adDict, "title");
            StoreAd ad = new StoreAd(adIdentifier, title, adDict);
            mAds.put(adIdentifier, ad);
        }
    }

    public void updateNotificationsWithData(HashMap<String, Object> notificationsDict) {
        for (String notificationIdentifier : notificationsDict.keySet()) {
            HashMap<String, Object> notificationDict = BKHashMap.getDictionaryForKey(notificationsDict, notificationIdentifier);
            String title = BKHashMap.getStringForKey(notificationDict, "title");
            StoreNotification notification = new StoreNotification(notificationIdentifier, title, notificationDict);
            mNotifications.put(notificationIdentifier, notification);
        }
    }

    /**
     * Accepts two shapes. A list is one flat set of categories stored under "__DEFAULT__". A map
     * is split by key, so {"comics": [...], "novels": [...]} yields two subcatalog entries. Any
     * other value is ignored. Keys are overwritten, not cleared, so callers replacing everything
     * clear mCategories first, as loadCatalogData does.
     */
    public void updateCategoriesWithData(Object categoriesData) {
        if (categoriesData instanceof ArrayList) {
            mCategories.put("__DEFAULT__", categoriesData);
        }
        else if (categoriesData instanceof HashMap) {
            HashMap<String, Object> categoriesDict = (HashMap)categoriesData;
            for (String subcatalog : categoriesDict.keySet()) {
                mCategories.put(subcatalog, categoriesDict.get(subcatalog));
            }
        }
    }

    /**
     * Empties the plain list and drops every category list for the name, but keeps both containers
     * in their maps. Because the plain list still exists, the pane count then answers 0 from
     * memory instead of asking the DAO.
     */
    public void resetPanesOfName(String panesName) {
        ArrayList<Object> panes = (ArrayList) mPanes.get(panesName);
        if (panes != null) {
            panes.clear();
        }
        HashMap<String, Object> categoryDict = (HashMap) mCategorizedPanes.get(panesName);
        if (categoryDict != null) {
            categoryDict.clear();
        }
    }

    /**
     * Appends rather than replaces, creating the list on first use. To replace contents, call
     * resetPanesOfName first. To index the new entries, follow with updateCategoryForPanesOfName,
     * as scriptUpdateForKey does.
     */
    public void updatePanesOfNameWithData(String panesName, ArrayList<Object> panesData) {
        ArrayList<Object> panes =  (ArrayList) mPanes.get(panesName);
        if (panes == null) {
            panes = new ArrayList<>();
            mPanes.put(panesName, panes);
        }
        panes.addAll(panesData);
    }

    /**
     * Walks the pane through getNumberOfDisplayUnitsInPanesOfName and
     * getDisplayUnitAtIndexInPanesOfName. When the pane exists only in the DAO, the DAO's units
     * are therefore filed into memory. Each unit has already been through
     * appendAuxiliaryForDisplayUnit before its dictionary is filed.
     */
    public void updateCategoryForPanesOfName(String panesName) {
        HashMap<String, Object> categoryDict = (HashMap)mCategorizedPanes.get(panesName);
        if (categoryDict == null) {
            categoryDict = new HashMap<>();
            mCategorizedPanes.put(panesName, categoryDict);
        }
        int numberOfDisplayUnits = getNumberOfDisplayUnitsInPanesOfName(panesName);
        for (int index = 0;index < numberOfDisplayUnits;index++) {
            DisplayUnit displayUnit = getDisplayUnitAtIndexInPanesOfName(index, panesName);
            HashMap<String, Object> dataDict = displayUnit.getDataDict();
            ArrayList<String> categories = BKHashMap.getSafeArrayForKey(dataDict, "categories");
            for (String identifier : categories) {
                ArrayList<Object> panes = (ArrayList) categoryDict.get(identifier);
                // Category lists are created lazily, so only categories that some entry actually
                // lists get a key. An entry tagged ["new", "sale"] is appended to both lists.
                if (panes == null) {
                    panes = new ArrayList<>();
                    categoryDict.put(identifier, panes);
                }
                panes.add(dataDict);
            }
            // The tag list is dropped from the dictionary once it has been filed. A later call on
            // the same name files again only those entries whose dictionary still carries the
            // "categories" key.
            dataDict.remove("categories");
        }
    }

    /**
     * Empties one category list but keeps it in place, so that category's count answers 0 from
     * memory. Other categories and the plain pane list are untouched.
     */
    public void resetCategorizedPanesOfName(String panesName, String category) {
        HashMap<String, Object> categoryDict = (HashMap)mCategorizedPanes.get(panesName);
        if (categoryDict != null) {
            ArrayList<Object> panes = (ArrayList) categoryDict.get(category);
            if (panes != null) {
                panes.clear();
            }
        }
    }

    /**
     * Appends directly into one category list, creating the outer map and the list as needed.
     * Unlike updateCategoryForPanesOfName, it ignores "categories" tags and leaves the plain pane
     * list alone.
     */
    public void updateCategorizedPanesOfNameWithData(String panesName, String category, ArrayList<Object> panesData) {
        HashMap<String, Object> categoryDict = (HashMap)mCategorizedPanes.get(panesName);
        if (categoryDict == null) {
            categoryDict = new HashMap<>();
            mCategorizedPanes.put(panesName, categoryDict);
        }
        ArrayList<Object> panes = (ArrayList) categoryDict.get(category);
        if (panes == null) {
            panes = new ArrayList<>();
            categoryDict.put(category, panes);
        }
        panes.addAll(panesData);
    }

    /**
     * Same reset rules as resetPanesOfName: both containers survive, emptied, so the plain banner
     * count answers 0 from memory afterwards.
     */
    public void resetBannerOfName(String bannerName) {
        ArrayList<Object> banner = (ArrayList) mBanners.get(bannerName);
        if (banner != null) {
            banner.clear();
        }
        HashMap<String, Object> categoryDict = (HashMap)mCategorizedBanners.get(bannerName);
        if (categoryDict != null) {
            categoryDict.clear();
        }
    }

    /**
     * Appends to the named banner, creating its list on first use. Categorization is a separate
     * step via updateCategoryForBannerOfName.
     */
    public void updateBannerOfNameWithData(String bannerName, ArrayList<Object> bannerData) {
        ArrayList<Object> banner = (ArrayList) mBanners.get(bannerName);
        if (banner == null) {
            banner = new ArrayList<>();
            mBanners.put(bannerName, banner);
        }
        banner.addAll(bannerData);
    }

    /**
     * Files banner entries by their "categories" tags exactly as the pane version does. Entries
     * reach the lists through getDisplayUnitAtIndexInBannerOfName, so DAO-only banners are pulled
     * into memory as well.
     */
    public void updateCategoryForBannerOfName(String bannerName) {
        HashMap<String, Object> categoryDict = (HashMap)mCategorizedBanners.get(bannerName);
        if (categoryDict == null) {
            categoryDict = new HashMap<>();
            mCategorizedBanners.put(bannerName, categoryDict);
        }
        int numberOfDisplayUnits = getNumberOfDisplayUnitsInBannerOfName(bannerName);
        for (int index = 0;index < numberOfDisplayUnits;index++) {
            DisplayUnit displayUnit = getDisplayUnitAtIndexInBannerOfName(index, bannerName);
            HashMap<String, Object> dataDict = displayUnit.getDataDict();
            ArrayList<String> categories = BKHashMap.getSafeArrayForKey(dataDict, "categories");
            for (String identifier : categories) {
                ArrayList<Object> banner = (ArrayList) categoryDict.get(identifier);
                if (banner == null) {
                    banner = new ArrayList<>();
                    categoryDict.put(identifier, banner);
                }
                banner.add(dataDict);
            }
            dataDict.remove("categories");
        }
    }

    /**
     * Clears one category's banner list without removing it, so memory keeps answering for that
     * category with an empty result.
     */
    public void resetCategorizedBannerOfName(String bannerName, String category) {
        HashMap<String, Object> categoryDict = (HashMap)mCategorizedBanners.get(bannerName);
        if (categoryDict != null) {
            ArrayList<Object> banner = (ArrayList) categoryDict.get(category);
            if (banner != null) {
                banner.clear();
            }
        }
    }

    /**
     * Adds entries to one category directly, without reading tags and without touching the plain
     * banner list.
     */
    public void updateCategorizedBannerOfNameWithData(String bannerName, String category, ArrayList<Object> bannerData) {
        HashMap<String, Object> categoryDict = (HashMap)mCategorizedBanners.get(bannerName);
        if (categoryDict == null) {
            categoryDict = new HashMap<>();
            mCategorizedBanners.put(bannerName, categoryDict);
        }
        ArrayList<Object> banner = (ArrayList) categoryDict.get(category);
        if (banner == null) {
            banner = new ArrayList<>();
            categoryDict.put(category, banner);
        }
        banner.addAll(bannerData);
    }

    /**
     * Same reset rules as the pane and banner versions. The plain list and the category map both
     * stay in place, emptied.
     */
    public void resetShowcaseOfName(String showcaseName) {
        ArrayList<Object> showcase = (ArrayList) mShowcases.get(showcaseName);
        if (showcase != null) {
            showcase.clear();
        }
        HashMap<String, Object> categoryDict = (HashMap)mCategorizedShowcases.get(showcaseName);
        if (categoryDict != null) {
            categoryDict.clear();
        }
    }

    /**
     * Appends to the named showcase. For "__DEFAULT__" this extends the list loaded from the
     * top-level "showcase" key.
     */
    public void updateShowcaseOfNameWithData(String showcaseName, ArrayList<Object> showcaseData) {
        ArrayList<Object> showcase = (ArrayList) mShowcases.get(showcaseName);
        if (showcase == null) {
            showcase = new ArrayList<>();
            mShowcases.put(showcaseName, showcase);
        }
        showcase.addAll(showcaseData);
    }

    /**
     * Tag-based filing as for panes. Because the list may later be sorted in place by the
     * WithSortRule getters, category lists keep their filing order and are not reordered along
     * with it.
     */
    public void updateCategoryForShowcaseOfName(String showcaseName) {
        HashMap<String, Object> categoryDict = (HashMap)mCategorizedShowcases.get(showcaseName);
        if (categoryDict == null) {
            categoryDict = new HashMap<>();
            mCategorizedShowcases.put(showcaseName, categoryDict);
        }
        int numberOfDisplayUnits = getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
        for (int index = 0;index < numberOfDisplayUnits;index++) {
            DisplayUnit displayUnit = getDisplayUnitAtIndexInShowcaseOfName(index, showcaseName);
            HashMap<String, Object> dataDict = displayUnit.getDataDict();
            ArrayList<String> categories = BKHashMap.getSafeArrayForKey(dataDict, "categories");
            for (String identifier : categories) {
                ArrayList<Object> showcase = (ArrayList) categoryDict.get(identifier);
                if (showcase == null) {
                    showcase = new ArrayList<>();
                    categoryDict.put(identifier, showcase);
                }
                showcase.add(dataDict);
            }
            dataDict.remove("categories");
        }
    }

    /**
     * Empties one category's showcase list while keeping it as the memory answer for that
     * category.
     */
    public void resetCategorizedShowcaseOfName(String showcaseName, String category) {
        HashMap<String, Object> categorizedShowcase = (HashMap<String, Object>)mCategorizedShowcases.get(showcaseName);
        if (categorizedShowcase != null) {
            ArrayList<Object> showcase = (ArrayList<Object>)categorizedShowcase.get(category);
            if (showcase != null) showcase.clear();
        }
    }

    /**
     * Direct append into one category list, creating the containers on demand. Tags are not read.
     */
    public void updateCategorizedShowcaseOfNameWithData(String showcaseName,
                                                        String category,
                                                        ArrayList<Object> showcaseData) {
        HashMap<String, Object> categorizedShowcase = (HashMap<String, Object>)mCategorizedShowcases.get(showcaseName);
        if (categorizedShowcase == null) {
            categorizedShowcase = new HashMap<String, Object>();
            mCategorizedShowcases.put(showcaseName, categorizedShowcase);
        }
        ArrayList<Object> showcase = (ArrayList<Object>)categorizedShowcase.get(category);
        if (showcase == null) {
            showcase = new ArrayList<Object>();
            categorizedShowcase.put(category, showcase);
        }
        showcase.addAll(showcaseData);
    }

    /**
     * Same reset rules as the other containers: the collection list and its category map are
     * emptied but stay registered.
     */
    public void resetCollectionOfName(String collectionName) {
        ArrayList<Object> collection = (ArrayList<Object>)mCollections.get(collectionName);
        if (collection != null) collection.clear();
        HashMap<String, Object> categorizedCollection = (HashMap<String, Object>)mCategorizedCollections.get(collectionName);
        if (categorizedCollection != null) categorizedCollection.clear();
    }

    /**
     * Appends to the named collection, creating its list on first use.
     */
    public void updateCollectionOfNameWithData(String collectionName,
                                               ArrayList<Object> collectionData) {
        ArrayList<Object> collection = (ArrayList<Object>)mCollections.get(collectionName);
        if (collection == null) {
            collection = new ArrayList<Object>();
            mCollections.put(collectionName, collection);
        }
        collection.addAll(collectionData);
    }

    /**
     * Files collection entries by tag. It uses an explicit iterator, but the filing rule,
     * including dropping "categories" afterwards, matches the pane version.
     */
    public void updateCategoryForCollectionOfName(String collectionName) {
        HashMap<String, Object> categorizedCollection = (HashMap<String, Object>)mCategorizedCollections.get(collectionName);
        if (categorizedCollection == null) {
            categorizedCollection = new HashMap<String, Object>();
            mCategorizedCollections.put(collectionName, categorizedCollection);
        }
        int numberOfDisplayUnits = getNumberOfDisplayUnitsInCollectionOfName(collectionName);
        for (int index = 0; index < numberOfDisplayUnits; index++) {
            DisplayUnit displayUnit = getDisplayUnitAtIndexInCollectionOfName(index, collectionName);
            HashMap<String, Object> dataDict = displayUnit.getDataDict();
            ArrayList<String> categories = BKHashMap.getSafeArrayForKey(dataDict, "categories");
            Iterator<String> iterator = categories.iterator();
            while (iterator.hasNext()) {
                String identifier = iterator.next();
                ArrayList<Object> collection = (ArrayList<Object>)
                        categorizedCollection.get(identifier);
                if (collection == null) {
                    collection = new ArrayList<Object>();
                    categorizedCollection.put(identifier, collection);
                }
                collection.add(dataDict);
            }
            dataDict.remove("categories");
        }
    }

    /**
     * Empties one category list of a collection, keeping the list so memory answers with an empty
     * result.
     */
    public void resetCategorizedCollectionOfName(String collectionName, String category) {
        HashMap<String, Object> categorizedCollection = (HashMap<String, Object>) mCategorizedCollections.get(collectionName);
        if (categorizedCollection != null) {
            ArrayList<Object> collection = (ArrayList<Object>) categorizedCollection.get(category);
            if (collection != null) collection.clear();
        }
    }

    /**
     * Appends to one category list of a collection, creating the outer map and the list when
     * missing.
     */
    public void updateCategorizedCollectionOfNameWithData(String collectionName,
                                                          String category,
                                                          ArrayList<Object> collectionData) {
        HashMap<String, Object> categorizedCollection = (HashMap<String, Object>)mCategorizedCollections.get(collectionName);
        if (categorizedCollection == null) {
            categorizedCollection = new HashMap<String, Object>();
            mCategorizedCollections.put(collectionName, categorizedCollection);
        }
        ArrayList<Object> collection = (ArrayList<Object>)categorizedCollection.get(category);
        if (collection == null) {
            collection = new ArrayList<Object>();
            categorizedCollection.put(category, collection);
        }
        collection.addAll(collectionData);
    }

    /**
     * Clears the inner map for one type but keeps it, so later updatePurchasesForTypeWithData
     * calls for that type still have a target.
     */
    public void resetPurchasesForType(String purchasesType) {
        HashMap<String, Object> purchases = (HashMap<String, Object>)mPurchases.get(purchasesType);
        if (purchases != null) purchases.clear();
    }

    /**
     * Merges only into a type that already exists from the loaded "purchases" data. For a type the
     * data never listed, the call does nothing. New keys overwrite old ones, so updating "items"
     * with {"a1": ...} replaces only the entry for "a1".
     */
    public void updatePurchasesForTypeWithData(String purchasesType,
                                               HashMap<String, Object> purchasesDict) {
        HashMap<String, Object> purchases = (HashMap<String, Object>)mPurchases.get(purchasesType);
        if (purchases != null) purchases.putAll(purchasesDict);
    }

    /**
     * Promos follow the same clear-but-keep rule as purchases.
     */
    public void resetPromosForType(String promosType) {
        HashMap<String, Object> promos = (HashMap<String, Object>)mPromos.get(promosType);
        if (promos != null) promos.clear();
    }

    /**
     * Merges only into a promo type already present. Unknown types are ignored.
     */
    public void updatePromosForTypeWithData(String promosType,
                                            HashMap<String, Object> promosDict) {
        HashMap<String, Object> promos = (HashMap<String, Object>)mPromos.get(promosType);
        if (promos != null) promos.putAll(promosDict);
    }

    public void resetReadingsForType(String readingsType) {
        HashMap<String, Object> readings = (HashMap<String, Object>)mPurchases.get(readingsType);
        if (readings != null) readings.clear();
    }

    public void updateReadingsForTypeWithData(String readingsType,
                                              HashMap<String, Object> readingsDict) {
        HashMap<String, Object> readings = (HashMap<String, Object>)mPurchases.get(readingsType);
        if (readings != null) readings.putAll(readingsDict);
    }

    /**
     * Clears one auxiliary type, keeping its map for later merges.
     */
    public void resetAuxiliaryForType(String auxiliaryType) {
        HashMap<String, Object> auxiliary = (HashMap<String, Object>)mAuxiliary.get(auxiliaryType);
        if (auxiliary != null) auxiliary.clear();
    }

    /**
     * Merges only into an auxiliary type already loaded. A missing type leaves the data unchanged.
     */
    public void updateAuxiliaryForTypeWithData(String auxiliaryType,
                                               HashMap<String, Object> auxiliaryDict) {
        HashMap<String, Object> auxiliary = (HashMap<String, Object>)mAuxiliary.get(auxiliaryType);
        if (auxiliary != null) auxiliary.putAll(auxiliaryDict);
    }

    //-------------------------------------------------------------------------

    public void lock() {
        // Only sets the flag. It does not wait for or block any other call.
        mLocked = true;
    }

    public void unlock() {
        mLocked = false;
    }

    public boolean isLocked() {
        return mLocked;
    }

    //-------------------------------------------------------------------------

    public ArrayList<DisplayUnit> getDisplayUnitsForAllSubViews() {
        // Memory wins whenever it holds any subview, and the DAO is asked only when "subviews"
        // yielded none. Units are built fresh with kind "subview" and owner "catalog", in HashMap
        // iteration order, and each gets its auxiliary merge.
        if (mSubviews.size() > 0) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            Iterator<String> iterator = mSubviews.keySet().iterator();
            while (iterator.hasNext()) {
                String identifier = iterator.next();
                HashMap<String, Object> dataDict = (HashMap<String, Object>)mSubviews.get(identifier);
                DisplayUnit DisplayUnit = new DisplayUnit(identifier, "subview", "catalog", dataDict);
                appendAuxiliaryForDisplayUnit(DisplayUnit);
                displayUnits.add(DisplayUnit);
            }
            return displayUnits;
        }
        // DAO units get the same auxiliary merge. A null DAO answer falls through to null, not to
        // an empty list.
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsForAllSubViews();
                if (displayUnits != null) {
                    Iterator<DisplayUnit> iterator = displayUnits.iterator();
                    while (iterator.hasNext()) {
                        DisplayUnit displayUnit = iterator.next();
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    /**
     * Returns the identifier of the first in-memory subview whose "type" equals the argument, in
     * HashMap iteration order, so with two subviews of one type either may win. The DAO is asked
     * only when nothing in memory matches, even if memory held other subviews.
     */
    public String getSubViewForType(String type) {
        Iterator<String> iterator = mSubviews.keySet().iterator();
        while (iterator.hasNext()) {
            String identifier = iterator.next();
            HashMap<String, Object> dataDict = BKHashMap.getDictionaryForKey(mSubviews, identifier);
            String subviewType = BKHashMap.getStringForKey(dataDict, "type");
            if ((subviewType != null) && subviewType.equals(type))
                return identifier;
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.getSubViewForType(type);
            }
        }
        return null;
    }

    /**
     * Looks the identifier up among in-memory subviews first, then in the DAO. Either way the
     * result has had its auxiliary merge.
     */
    public DisplayUnit getDisplayUnitForSubView(String identifier) {
        HashMap<String, Object> dataDict = BKHashMap.getDictionaryForKey(mSubviews, identifier);
        if (dataDict != null) {
            DisplayUnit displayUnit = new DisplayUnit(identifier, "subview", "catalog", dataDict);
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForSubView(identifier);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Same two-step lookup as for subviews, with kind "subcatalog" and owner "catalog" for
     * in-memory hits.
     */
    public DisplayUnit getDisplayUnitForSubcatalog(String identifier) {
        HashMap<String, Object> dataDict = BKHashMap.getDictionaryForKey(mSubcatalogs, identifier);
        if (dataDict != null) {
            DisplayUnit displayUnit = new DisplayUnit(identifier, "subcatalog", "catalog", dataDict);
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForSubcatalog(identifier);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * These three category methods read the "__DEFAULT__" subcatalog, where a flat "categories"
     * list is stored at load.
     */
    public int getNumberOfCategories() {
        return getNumberOfCategoriesInSubcatalog("__DEFAULT__");
    }

    public DisplayUnit getCategoryAtIndex(int index) {
        return getCategoryAtIndexInSubcatalog(index, "__DEFAULT__");
    }

    public DisplayUnit getCategoryForIdentifier(String identifier) {
        return getCategoryForIdentifierInSubcatalog(identifier, "__DEFAULT__");
    }

    /**
     * A loaded subcatalog list answers even when it is empty, so the DAO is asked only for names
     * with no list in memory. A negative DAO count is treated as unknown and becomes 0.
     */
    public int getNumberOfCategoriesInSubcatalog(String subcatalog) {
        ArrayList<HashMap<String, Object>> categories = (ArrayList<HashMap<String, Object>>)mCategories.get(subcatalog);
        if (categories != null) return categories.size();
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                int numberOfCategories = mCatalogDAO.getNumberOfCategoriesInSubcatalog(subcatalog);
                if (numberOfCategories >= 0) {
                    return numberOfCategories;
                }
            }
        }
        return 0;
    }

    /**
     * Memory serves the index only when it lies inside the list. An index past the end falls
     * through to the DAO, so one subcatalog's indexes can be served from two sources. The
     * category's "id" becomes the identifier and the subcatalog name the owner.
     */
    public DisplayUnit getCategoryAtIndexInSubcatalog(int index, String subcatalog) {
        ArrayList<HashMap<String, Object>> categories = (ArrayList<HashMap<String, Object>>)mCategories.get(subcatalog);
        if ((categories != null) && (index < categories.size())) {
            HashMap<String, Object> dataDict = categories.get(index);
            String identifier = BKHashMap.getStringForKey(dataDict, "id");
            DisplayUnit displayUnit = new DisplayUnit(identifier,"category", subcatalog, dataDict);
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getCategoryAtIndexInSubcatalog(index, subcatalog);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Linear scan for the first category whose "id" equals the identifier, which must be non-null
     * because equals is called on it. If the list exists but holds no match, the DAO is still
     * asked.
     */
    public DisplayUnit getCategoryForIdentifierInSubcatalog(String identifier, String subcatalog) {
        ArrayList<HashMap<String, Object>> categories = (ArrayList<HashMap<String, Object>>)mCategories.get(subcatalog);
        if (categories != null) {
            Iterator<HashMap<String, Object>> iterator = categories.iterator();
            while (iterator.hasNext()) {
                HashMap<String, Object> dataDict = iterator.next();
                String categoryId = BKHashMap.getStringForKey(dataDict, "id");
                if (identifier.equals(categoryId)) {
                    DisplayUnit displayUnit = new DisplayUnit(identifier,"category", subcatalog, dataDict);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getCategoryForIdentifierInSubcatalog(identifier, subcatalog);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Scans each subcatalog's list for an "id" equal to the unit's identifier and returns that
     * subcatalog's name. If the same id appears in two subcatalogs, HashMap iteration order
     * decides which one is returned.
     */
    public String getSubcatalogContainsCategory(DisplayUnit category) {
        Iterator<String> iterator = mCategories.keySet().iterator();
        while (iterator.hasNext()) {
            String subcatalogId = iterator.next();
            ArrayList<HashMap<String, Object>> categories = (ArrayList<HashMap<String, Object>>)mCategories.get(subcatalogId);
            Iterator<HashMap<String, Object>> iter = categories.iterator();
            while (iter.hasNext()) {
                HashMap<String, Object> dataDict = iter.next();
                String categoryId = BKHashMap.getStringForKey(dataDict, "id");
                if (category.getIdentifier().equals(categoryId))
                    return subcatalogId;
            }
        }
        // The DAO is asked only when no in-memory subcatalog contains the category.
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.getSubcatalogContainsCategory(category);
            }
        }
        return null;
    }

    /**
     * Memory answers whenever the pane list exists, including after a reset leaves it empty. A DAO
     * count equal to BaseKit.NotFound is treated as no answer and gives 0; any other value,
     * negatives included, is returned.
     */
    public int getNumberOfDisplayUnitsInPanesOfName(String panesName) {
        ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>)mPanes.get(panesName);
        if (panes != null) return panes.size();
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInPanesOfName(panesName);
                if (numberOfDisplayUnits != BaseKit.NotFound) {
                    return numberOfDisplayUnits;
                }
            }
        }
        return 0;
    }

    /**
     * The unit's kind is "panes" and its owner the pane name. The identifier comes from the
     * entry's "id" and is null when the entry has none.
     */
    public DisplayUnit getDisplayUnitAtIndexInPanesOfName(int index, String panesName) {
        ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>)mPanes.get(panesName);
        if ((panes != null) && (index < panes.size())) {
            HashMap<String, Object> dataDict = panes.get(index);
            String identifier = BKHashMap.getStringForKey(dataDict, "id");
            DisplayUnit displayUnit = new DisplayUnit(identifier,"panes", panesName, dataDict);
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInPanesOfName(index, panesName);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Example: a pane of 10 entries with location 8 and length 5 yields entries 8 and 9, because
     * the end is clipped to the size. A location at or beyond the size skips memory and goes to
     * the DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfName(Range range, String panesName) {
        ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>)mPanes.get(panesName);
        if ((panes != null) && (range.location < panes.size())) {
            ArrayList<DisplayUnit> result = new ArrayList<DisplayUnit>();
            // The sum is formed in long and then narrowed to int before clipping, so the clipped
            // end always lies within the list.
            int end = Math.min((int)(range.location + range.length), panes.size());
            int start = (int)range.location;
            for (int index = start; index < end; index++) {
                HashMap<String, Object> dataDict = panes.get(index);
                String identifier = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "panes", panesName, dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                result.add(displayUnit);
            }
            return result;
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInPanesOfName(range, panesName);
                if (displayUnits != null)  {
                    Iterator<DisplayUnit> iterator = displayUnits.iterator();
                    while (iterator.hasNext()) {
                        DisplayUnit displayUnit = iterator.next();
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    /**
     * Returns every entry in stored order. An existing empty list yields an empty result; a
     * missing list falls back to the DAO and then to null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfName(String panesName) {
        ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>)mPanes.get(panesName);
        if (panes != null) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            Iterator<HashMap<String, Object>> iterator = panes.iterator();
            while (iterator.hasNext()) {
                HashMap<String, Object> dataDict = iterator.next();
                String identifier = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "panes", panesName, dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                displayUnits.add(displayUnit);
            }
            return displayUnits;
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsInPanesOfName(panesName);
                if (displayUnits != null) {
                    Iterator<DisplayUnit> iterator = displayUnits.iterator();
                    while (iterator.hasNext()) {
                        DisplayUnit displayUnit = iterator.next();
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    /**
     * Memory answers only when both the pane's category map and that category's list exist. A
     * category never filed in memory goes to the DAO, where BaseKit.NotFound again means no
     * answer.
     */
    public int getNumberOfDisplayUnitsInPanesOfNameForCategory(String panesName, String category) {
        HashMap<String, Object> categorizedPanes = (HashMap<String, Object>)mCategorizedPanes.get(panesName);
        if (categorizedPanes != null) {
            ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>)categorizedPanes.get(category);
            if (panes != null) return panes.size();
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInPanesOfNameForCategory(panesName, category);
                if (numberOfDisplayUnits != BaseKit.NotFound) {
                    return numberOfDisplayUnits;
                }
            }
        }
        return 0;
    }

    /**
     * Units from a category list still carry kind "panes" and the pane name as owner. Nothing on
     * the unit records which category it was fetched through.
     */
    public DisplayUnit getDisplayUnitAtIndexInPanesOfNameForCategory(int index,
                                                                     String panesName,
                                                                     String category) {
        HashMap<String, Object> categorizedPanes = (HashMap<String, Object>)mCategorizedPanes.get(panesName);
        if (categorizedPanes != null) {
            ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>)categorizedPanes.get(category);
            if ((panes != null) && (index < panes.size())) {
                HashMap<String, Object> dataDict = panes.get(index);
                String identifier = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "panes", panesName, dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInPanesOfNameForCategory(index, panesName, category);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Same clipping as the uncategorized range: a category list of 3 with location 1 and length 10
     * returns entries 1 and 2.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfNameForCategory(Range range,
                                                                                 String panesName,
                                                                                 String category) {
        HashMap<String, Object> categorizedPanes = (HashMap<String, Object>)mCategorizedPanes.get(panesName);
        if (categorizedPanes != null) {
            ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>)categorizedPanes.get(category);
            if ((panes != null) && (range.location < panes.size())) {
                ArrayList<DisplayUnit> result = new ArrayList<DisplayUnit>();
                int end = Math.min((int)(range.location + range.length), panes.size());
                int start = (int)range.location;
                for (int index = start; index < end; index++) {
                    HashMap<String, Object> dataDict = panes.get(index);
                    String identifier = BKHashMap.getStringForKey(dataDict, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier, "panes", panesName, dataDict);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    result.add(displayUnit);
                }
                return result;
            }
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits =
                        mCatalogDAO.getDisplayUnitsAtRangeInPanesOfNameForCategory(range, panesName, category);
                if (displayUnits != null) {
                    Iterator<DisplayUnit> iterator = displayUnits.iterator();
                    while (iterator.hasNext()) {
                        DisplayUnit displayUnit = iterator.next();
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    /**
     * Returns the whole category list in filing order. If either container is missing, the DAO is
     * asked with the same pane and category.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfNameForCategory(String panesName,
                                                                          String category) {
        HashMap<String, Object> categorizedPanes = (HashMap<String, Object>)mCategorizedPanes.get(panesName);
        if (categorizedPanes != null) {
            ArrayList<HashMap<String, Object>> panes = (ArrayList<HashMap<String, Object>>)categorizedPanes.get(category);
            if (panes != null) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                Iterator<HashMap<String, Object>> iterator = panes.iterator();
                while (iterator.hasNext()) {
                    HashMap<String, Object> dataDict = iterator.next();
                    String identifier = BKHashMap.getStringForKey(dataDict, "id");
                    DisplayUnit displayUnit = new DisplayUnit(identifier,"panes", panesName, dataDict);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    displayUnits.add(displayUnit);
                }
                return displayUnits;
            }
        }
        if (mUsesDatabase && (mCatalogDAO != null)) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits =
                        mCatalogDAO.getDisplayUnitsInPanesOfNameForCategory(panesName, category);
                if (displayUnits != null) {
                    Iterator<DisplayUnit> iterator = displayUnits.iterator();
                    while (iterator.hasNext()) {
                        DisplayUnit displayUnit = iterator.next();
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    // === PANES ===

    public void setDisplayUnitInPanesOfName(DisplayUnit displayUnit, String panesName) {
        // Writes through the DAO only; the in-memory pane lists are not changed by this call. The
        // cache entry for the identifier is dropped either way.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setDisplayUnitInPanesOfName(displayUnit, panesName);
            }
        }

        // This runs even when the database is off, so a cached copy of this identifier does not
        // outlive the write.
        mDisplayUnitCache.remove(displayUnit.getIdentifier());
    }

    /**
     * Database only: entries loaded into memory from the data are not searched here, so without a
     * database this returns null.
     */
    public DisplayUnit getDisplayUnitForIdentifierInPanesOfName(String displayUnitIdentifier, String panesName) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForIdentifierInPanesOfName(displayUnitIdentifier, panesName);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    /**
     * Deletes through the DAO only. Memory lists and the display unit cache are left as they are.
     */
    public void removeDisplayUnitForIdentifierInPanesOfName(String displayUnitIdentifier, String panesName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitForIdentifierInPanesOfName(displayUnitIdentifier, panesName);
            }
        }
    }

    /**
     * Clears a whole pane in the database. A no-op when the database is off.
     */
    public void removeDisplayUnitsInPanesOfName(String panesName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInPanesOfName(panesName);
            }
        }
    }

    /**
     * Clears one category of a pane in the database only. The in-memory category lists keep their
     * entries.
     */
    public void removeDisplayUnitsInPanesOfNameForCategory(String panesName, String category) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInPanesOfNameForCategory(panesName, category);
            }
        }
    }

    /**
     * The answer comes from the DAO alone and is false whenever the database is off, even for
     * identifiers present in memory.
     */
    public boolean hasDisplayUnitForIdentifierInPanesOfName(String displayUnitIdentifier, String panesName) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInPanesOfName(displayUnitIdentifier, panesName);
            }
        }

        return false;
    }

    /**
     * Searches every pane in the database for the identifier. Used by hasDisplayUnitForIdentifier
     * and false without a database.
     */
    public boolean hasDisplayUnitForIdentifierInPanes(String displayUnitIdentifier) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInPanes(displayUnitIdentifier);
            }
        }

        return false;
    }

    /**
     * Category tags change only in the database. In-memory category lists are not refiled.
     */
    public void addCategoriesInPanesForDisplayUnit(ArrayList<String> categoriesToAdd, DisplayUnit displayUnit) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.addCategoriesInPanesForDisplayUnit(categoriesToAdd, displayUnit);
            }
        }
    }

    public void removeCategoriesInPanesForDisplayUnit(ArrayList<String> categoriesToRemove, DisplayUnit displayUnit) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeCategoriesInPanesForDisplayUnit(categoriesToRemove, displayUnit);
            }
        }
    }

    /**
     * Returns null, not an empty list, when the database is off.
     */
    public ArrayList<String> getCategoriesInPanesForDisplayUnit(DisplayUnit displayUnit) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.getCategoriesInPanesForDisplayUnit(displayUnit);
            }
        }

        return null;
    }

    /**
     * Delegates the whole membership test to the DAO. Without a database the answer is false.
     */
    public boolean hasCategoriesInPanesForDisplayUnit(ArrayList<String> categoriesToExist, DisplayUnit displayUnit) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasCategoriesInPanesForDisplayUnit(categoriesToExist, displayUnit);
            }
        }

        return false;
    }

    /**
     * Applies the change to each unit the pane yields, from memory or the DAO, with one DAO call
     * per unit.
     */
    public void addCategoriesInPanesOfName(ArrayList<String> categoriesToAdd, String panesName) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfName(panesName);
        for (DisplayUnit displayUnit : displayUnits) {
            addCategoriesInPanesForDisplayUnit(categoriesToAdd, displayUnit);
        }
    }

    /**
     * Removes the categories unit by unit, with one locked DAO call each.
     */
    public void removeCategoriesInPanesOfName(ArrayList<String> categoriesToRemove, String panesName) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfName(panesName);
        for (DisplayUnit displayUnit : displayUnits) {
            removeCategoriesInPanesForDisplayUnit(categoriesToRemove, displayUnit);
        }
    }

    // only the first display unit is checked
    public boolean hasCategoriesInPanesOfName(ArrayList<String> categoriesToExist, String panesName) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfName(panesName);
        for (DisplayUnit displayUnit : displayUnits) {
            return hasCategoriesInPanesForDisplayUnit(categoriesToExist, displayUnit);
        }

        return false;
    }

    /**
     * Uses the category's unit list to pick targets, then tags each through the DAO.
     */
    public void addCategoriesInPanesOfNameForCategory(ArrayList<String> categoriesToAdd, String panesName, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfNameForCategory(panesName, category);
        for (DisplayUnit displayUnit : displayUnits) {
            addCategoriesInPanesForDisplayUnit(categoriesToAdd, displayUnit);
        }
    }

    /**
     * Removes the categories from every unit currently filed under the given category.
     */
    public void removeCategoriesInPanesOfNameForCategory(ArrayList<String> categoriesToRemove, String panesName, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfNameForCategory(panesName, category);
        for (DisplayUnit displayUnit : displayUnits) {
            removeCategoriesInPanesForDisplayUnit(categoriesToRemove, displayUnit);
        }
    }

    // only the first display unit is checked
    public boolean hasCategoriesInPanesOfNameForCategory(ArrayList<String> categoriesToExist, String panesName, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfNameForCategory(panesName, category);
        for (DisplayUnit displayUnit : displayUnits) {
            return hasCategoriesInPanesForDisplayUnit(categoriesToExist, displayUnit);
        }

        return false;
    }

    // === BANNERS ===

    public int getNumberOfDisplayUnitsInBannerOfName(String bannerName) {
        // Unlike the pane count, this accepts any non-negative DAO count and treats negatives as
        // unknown, which gives 0.
        int numberOfDisplayUnits = 0;

        ArrayList<HashMap<String, Object>> banner = (ArrayList<HashMap<String, Object>>) mBanners.get(bannerName);
        if (banner != null) {
            numberOfDisplayUnits = banner.size();
        }
        else {
            // try database
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    int count = mCatalogDAO.getNumberOfDisplayUnitsInBannerOfName(bannerName);
                    if (count >= 0) {
                        numberOfDisplayUnits = count;
                    }
                }
            }
        }

        return numberOfDisplayUnits;
    }

    /**
     * The unit's kind is "banner" and its owner the banner name. An index past the in-memory end
     * falls through to the DAO.
     */
    public DisplayUnit getDisplayUnitAtIndexInBannerOfName(int index, String bannerName) {
        ArrayList<HashMap<String, Object>> banner = (ArrayList<HashMap<String, Object>>) mBanners.get(bannerName);
        if (banner != null && index < banner.size()) {
            HashMap<String, Object> dataDict = banner.get(index);
            String identifier = BKHashMap.getStringForKey(dataDict, "id");
            DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }

        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInBannerOfName(index, bannerName);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    /**
     * Returns a slice of the banner, clipped to its end. A location at or past the size goes to
     * the DAO instead.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfName(Range range, String bannerName) {
        ArrayList<DisplayUnit> displayUnits = null;

        ArrayList<HashMap<String, Object>> banner = (ArrayList<HashMap<String, Object>>) mBanners.get(bannerName);
        if (banner != null && range.location < banner.size()) {
            displayUnits = new ArrayList<>();

            int lowerBound = (int)(range.location);
            // Here the int cast is applied to the length alone before adding it to the lower
            // bound, then the sum is clipped to the size.
            int upperBound = Math.min(lowerBound + (int)(range.length), banner.size());

            for (int i = lowerBound; i < upperBound; ++i) {
                HashMap<String, Object> dataDict = banner.get(i);
                String identifier = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit cachedDisplayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
                appendAuxiliaryForDisplayUnit(cachedDisplayUnit);
                displayUnits.add(cachedDisplayUnit);
            }

            return displayUnits;
        }

        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInBannerOfName(range, bannerName);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }

    /**
     * Returns all entries of the banner in stored order, or the DAO's list when memory has none.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfName(String bannerName) {
        ArrayList<DisplayUnit> displayUnits = null;

        ArrayList<HashMap<String, Object>> banner = (ArrayList<HashMap<String, Object>>) mBanners.get(bannerName);
        if (banner != null) {
            displayUnits = new ArrayList<>();

            for (HashMap<String, Object> dataDict : banner) {
                String identifier = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit cachedDisplayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
                appendAuxiliaryForDisplayUnit(cachedDisplayUnit);
                displayUnits.add(cachedDisplayUnit);
            }

            return displayUnits;
        }

        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnits = mCatalogDAO.getDisplayUnitsInBannerOfName(bannerName);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }

    /**
     * Memory answers when the category list exists, even if empty. Otherwise a non-negative DAO
     * count is used and anything else gives 0.
     */
    public int getNumberOfDisplayUnitsInBannerOfNameForCategory(String bannerName, String category) {
        int numberOfDisplayUnits = 0;

        HashMap<String, Object> categorizedBanner = (HashMap<String, Object>) mCategorizedBanners.get(bannerName);
        if (categorizedBanner != null) {
            ArrayList<HashMap<String, Object>> categoryBanner = (ArrayList<HashMap<String, Object>>)categorizedBanner.get(category);
            if (categoryBanner != null) {
                numberOfDisplayUnits = categoryBanner.size();
                return numberOfDisplayUnits;
            }
        }

        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInBannerOfNameForCategory(bannerName, category);
                if (count >= 0) {
                    numberOfDisplayUnits = count;
                }
            }
        }

        return numberOfDisplayUnits;
    }

    /**
     * Index lookup inside one banner category. The unit still names the banner, not the category,
     * as its owner.
     */
    public DisplayUnit getDisplayUnitAtIndexInBannerOfNameForCategory(int index, String bannerName, String category) {
        HashMap<String, Object> categorizedBanner = (HashMap<String, Object>) mCategorizedBanners.get(bannerName);
        if (categorizedBanner != null) {
            ArrayList<HashMap<String, Object>> categoryBanner = (ArrayList<HashMap<String, Object>>) categorizedBanner.get(category);
            if (categoryBanner != null && index < categoryBanner.size()) {
                HashMap<String, Object> dataDict = categoryBanner.get(index);
                String identifier = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInBannerOfNameForCategory(index, bannerName, category);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    /**
     * Clipped slice of one banner category, with the same bounds rule as the uncategorized banner
     * range.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfNameForCategory(Range range, String bannerName, String category) {
        HashMap<String, Object> categorizedBanner = (HashMap<String, Object>) mCategorizedBanners.get(bannerName);
        if (categorizedBanner != null) {
            ArrayList<HashMap<String, Object>> categoryBanner = (ArrayList<HashMap<String, Object>>) categorizedBanner.get(category);
            if (categoryBanner != null && range.location < categoryBanner.size()) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<>();

                int lowerBound = (int)(range.location);
                int upperBound = Math.min(lowerBound + (int)(range.length), categoryBanner.size());

                for (int i = lowerBound; i < upperBound; ++i) {
                    HashMap<String, Object> dataDict = categoryBanner.get(i);
                    String identifier = BKHashMap.getStringForKey(dataDict, "id");
                    DisplayUnit cachedDisplayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
                    appendAuxiliaryForDisplayUnit(cachedDisplayUnit);
                    displayUnits.add(cachedDisplayUnit);
                }

                return displayUnits;
            }
        }

        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInBannerOfNameForCategory(range, bannerName, category);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }

    /**
     * Whole banner category from memory, or from the DAO when either in-memory container is
     * missing.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfNameForCategory(String bannerName, String category) {
        HashMap<String, Object> categorizedBanner = (HashMap<String, Object>) mCategorizedBanners.get(bannerName);
        if (categorizedBanner != null) {
            ArrayList<HashMap<String, Object>> categoryBanner = (ArrayList<HashMap<String, Object>>)categorizedBanner.get(category);
            if (categoryBanner != null) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<>();

                for (HashMap<String, Object> dataDict : categoryBanner) {
                    String identifier = BKHashMap.getStringForKey(dataDict, "id");
                    DisplayUnit cachedDisplayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
                    appendAuxiliaryForDisplayUnit(cachedDisplayUnit);
                    displayUnits.add(cachedDisplayUnit);
                }

                return displayUnits;
            }
        }

        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsInBannerOfNameForCategory(bannerName, category);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }

    /**
     * Persists through the DAO and then drops any cached unit with the same identifier. The
     * in-memory banner lists are not changed.
     */
    public void setDisplayUnitInBannerOfName(DisplayUnit displayUnit, String bannerName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setDisplayUnitInBannerOfName(displayUnit, bannerName);
            }
        }

        mDisplayUnitCache.remove(displayUnit.getIdentifier());
    }

    /**
     * Database only, so banners known only from the loaded data are not found here.
     */
    public DisplayUnit getDisplayUnitForIdentifierInBannerOfName(String displayUnitIdentifier, String bannerName) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForIdentifierInBannerOfName(displayUnitIdentifier, bannerName);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    /**
     * Deletes one banner entry in the database. Memory and cache are untouched.
     */
    public void removeDisplayUnitForIdentifierInBannerOfName(String displayUnitIdentifier, String bannerName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitForIdentifierInBannerOfName(displayUnitIdentifier, bannerName);
            }
        }
    }

    public void removeDisplayUnitsInBannerOfName(String bannerName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInBannerOfName(bannerName);
            }
        }
    }

    /**
     * Clears one category of a banner in the database only.
     */
    public void removeDisplayUnitsInBannerOfNameForCategory(String bannerName, String category) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInBannerOfNameForCategory(bannerName, category);
            }
        }
    }

    /**
     * The displayUnit argument is not used. Only the identifier and banner name reach the DAO.
     */
    public boolean hasDisplayUnitForIdentifierInBannerOfName(DisplayUnit displayUnit, String displayUnitIdentifier, String bannerName) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInBannerOfName(displayUnitIdentifier, bannerName);
            }
        }

        return false;
    }

    /**
     * True if any banner in the database has the identifier. False without a database.
     */
    public boolean hasDisplayUnitForIdentifierInBanners(String displayUnitIdentifier) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInBanners(displayUnitIdentifier);
            }
        }

        return false;
    }

    /**
     * Tags one banner unit with categories in the database only.
     */
    public void addCategoriesInBannersForDisplayUnit(ArrayList<String> categoriesToAdd, DisplayUnit displayUnit) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.addCategoriesInBannersForDisplayUnit(categoriesToAdd, displayUnit);
            }
        }
    }

    public void removeCategoriesInBannersForDisplayUnit(ArrayList<String> categoriesToRemove, DisplayUnit displayUnit) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeCategoriesInBannersForDisplayUnit(categoriesToRemove, displayUnit);
            }
        }
    }

    /**
     * Categories of a banner unit from the database, or null when it is off.
     */
    public ArrayList<String> getCategoriesInBannersForDisplayUnit(DisplayUnit displayUnit) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.getCategoriesInBannersForDisplayUnit(displayUnit);
            }
        }

        return null;
    }

    public boolean hasCategoriesInBannersForDisplayUnit(ArrayList<String> categoriesToExist, DisplayUnit displayUnit) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasCategoriesInBannersForDisplayUnit(categoriesToExist, displayUnit);
            }
        }

        return false;
    }

    /**
     * Returns early when the banner yields no units from either memory or the DAO.
     */
    public void addCategoriesInBannerOfName(ArrayList<String> categoriesToAdd, String bannerName) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfName(bannerName);
        if (displayUnits == null) {
            return;
        }
        for (DisplayUnit displayUnit : displayUnits) {
            addCategoriesInBannersForDisplayUnit(categoriesToAdd, displayUnit);
        }
    }

    /**
     * Same early return on a null list, then one DAO removal per unit.
     */
    public void removeCategoriesInBannerOfName(ArrayList<String> categoriesToRemove, String bannerName) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfName(bannerName);
        if (displayUnits == null) {
            return;
        }
        for (DisplayUnit displayUnit : displayUnits) {
            removeCategoriesInBannersForDisplayUnit(categoriesToRemove, displayUnit);
        }
    }



    /**
     * Checks the given categories against the first display unit in the named banner.
     *
     * @param categories Categories to be checked
     * @param bannerName Banner name to be checked
     *
     * @return the result for the first display unit, false if the banner has none
     */
    public boolean hasCategoriesInBannerOfName(ArrayList<String> categories, String bannerName) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfName(bannerName);

        // Only the first display unit is checked.
        for (DisplayUnit displayUnit : displayUnits)
            return hasCategoriesInBannersForDisplayUnit(categories, displayUnit);

        return false;
    }


    /**
     * Adds the given categories to every display unit of the named banner
     * belonging to the specified category.
     *
     * @param categories Categories to be added
     * @param bannerName Banner name to add to
     * @param category   Category to which banner belongs
     */
    public void addCategoriesInBannerOfNameForCategory(ArrayList<String> categories, String bannerName, String category) {
        // Each unit from the category lookup is tagged through the DAO. The in-memory category
        // lists themselves are not refiled.
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfNameForCategory(bannerName, category);

        for (DisplayUnit displayUnit : displayUnits)
            addCategoriesInBannersForDisplayUnit(categories, displayUnit);
    }


    /**
     * Removes the given categories from every display unit of the named banner
     * belonging to the specified category.
     *
     * @param categories Categories to be removed
     * @param bannerName Banner name to remove from
     * @param category   Category to which banner belongs
     */
    public void removeCategoriesInBannerOfNameForCategory(ArrayList<String> categories, String bannerName, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfNameForCategory(bannerName, category);

        for (DisplayUnit displayUnit : displayUnits)
            removeCategoriesInBannersForDisplayUnit(categories, displayUnit);
    }


    /**
     * Checks the given categories against the first display unit of the named banner
     * belonging to the specified category.
     *
     * @param categories Categories to be checked
     * @param bannerName Banner name to be checked
     * @param category   Category to which banner belongs
     *
     * @return the result for the first display unit, false if the banner has none
     */
    public boolean hasCategoriesInBannerOfNameForCategory(ArrayList<String> categories, String bannerName, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfNameForCategory(bannerName, category);

        // Only the first display unit is checked.
        for (DisplayUnit displayUnit : displayUnits)
            return hasCategoriesInBannersForDisplayUnit(categories, displayUnit);

        return false;
    }


    /**
     * Returns the number of display units in the default showcase.
     *
     * @return the number of display units in the default showcase
     */
    public int getNumberOfDisplayUnitsInShowcase() {
        // All default-showcase methods forward to their named versions with "__DEFAULT__", the
        // slot filled from the top-level "showcase" key at load.
        return this.getNumberOfDisplayUnitsInShowcaseOfName("__DEFAULT__");
    }

    /**
     * Returns a display unit at the specified index in the default showcase.
     *
     * @param index  A index of display unit
     * @return a DisplayUnit object
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcase(int index) {
        return this.getDisplayUnitAtIndexInShowcaseOfName(index, "__DEFAULT__");
    }


    /**
     * Returns a display unit at the specified index in the default showcase sorted by the sort rule.
     *
     * @param index             An index of display unit
     * @param sortRule          A sort rule to be applied.
     * @return a DisplayUnit object
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseWithSortRule(int index, CatalogSortRule sortRule) {
        // Sorting happens in place on the "__DEFAULT__" list, so later unsorted reads of the
        // default showcase return the last sorted order.
        return this.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, "__DEFAULT__", sortRule);
    }


    /**
     * Returns the display units at the given range in the default showcase.
     *
     * @param range            A range of indexs of display units
     * @return a list of DisplayUnit objects
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcase(Range range) {
        return this.getDisplayUnitsAtRangeInShowcaseOfName(range, "__DEFAULT__");
    }


    /**
     * Returns the display units at the given range in the default showcase sorted by the sort rule.
     *
     * @param range              A range of indexs of display units
     * @param sortRule           A sort rule to be applied.
     * @return a list of DisplayUnit objects
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseWithSortRule(Range range, CatalogSortRule sortRule) {
        return this.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, "__DEFAULT__", sortRule);
    }


    /**
     * Returns the number of display units in the default showcase for the specified category
     *
     * @param category   A category to search
     * @return the number of display units in the default showcase for the specified category
     */
    public int getNumberOfDisplayUnitsInShowcaseForCategory(String category) {
        // Reads the category map filed for "__DEFAULT__" when the default showcase was categorized
        // at load.
        return this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory("__DEFAULT__", category);
    }


    /**
     * Returns a display unit at the specified index in the default showcase for the specified category
     *
     * @param index    A index of display unit
     * @param category A category to search
     * @return a DisplayUnit object
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseForCategory(int index, String category) {
        return this.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, "__DEFAULT__", category);
    }


    /**
     * Returns a display unit at the specified index in the default showcase for the specified category
     * sorted by the sort rule.
     *
     * @param index             An index of display unit
     * @param category          A category to search.
     * @param sortRule          A sort rule to be applied.
     * @return a DisplayUnit object
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseForCategoryWithSortRule(int index, String category, CatalogSortRule sortRule) {
        return this.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, "__DEFAULT__", category, sortRule);
    }


    /**
     * Returns the display units at the given range in the default showcase for the specified category
     *
     * @param range             A range of indexs of display units
     * @param category          A category to search
     * @return a list of DisplayUnit objects
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseForCategory(Range range, String category) {
        return this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, "__DEFAULT__", category);
    }


    /**
     * Returns the display units at the given range in the default showcase for the specified category
     * sorted by the sort rule.
     *
     * @param range            A range of indexs of display units
     * @param category         A category to search.
     * @param sortRule         A sort rule to be applied.
     * @return a list of DisplayUnit objects
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseForCategoryWithSortRule(Range range, String category, CatalogSortRule sortRule) {
        return this.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, "__DEFAULT__", category, sortRule);
    }


    /**
     * Returns the number of display units in the named showcase,
     * falling back to the database when the showcase is not loaded.
     *
     * @param showcaseName A showcase name
     * @return the number of display units in the showcase, 0 if unknown
     */
    public int getNumberOfDisplayUnitsInShowcaseOfName(String showcaseName) {
        // An empty in-memory showcase still answers 0 from memory rather than asking the DAO.
        ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) mShowcases.get(showcaseName);
        if (showcase != null)
            return showcase.size();

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
                if (result >= 0) return result;
            }
        }

        return 0;
    }


    /**
     * Returns a display unit at the specified index in the named showcase,
     * falling back to the database when it is not available in memory.
     *
     * @param index    An index of display unit
     * @param showcaseName A showcase name
     * @return a DisplayUnit object, or null
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String showcaseName) {
        ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) mShowcases.get(showcaseName);
        if (showcase != null && index < showcase.size()) {
            HashMap<String, Object> dataDict = showcase.get(index);
            // The entry's "id" becomes the unit identifier, with kind "showcase" and the showcase
            // name as owner.
            String contentID = BKHashMap.getStringForKey(dataDict, "id");
            DisplayUnit displayUnit = new DisplayUnit(contentID, "showcase", showcaseName, dataDict);
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfName(index, showcaseName);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }


    /**
     * Returns a display unit at the specified index in the named showcase sorted by the sort rule.
     * The in-memory showcase is sorted in place.
     *
     * @param index             An index of display unit
     * @param showcaseName      A showcase name
     * @param sortRule          A sort rule to be applied.
     * @return a DisplayUnit object, or null
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index, String showcaseName, CatalogSortRule sortRule) {
        Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
        ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) mShowcases.get(showcaseName);
        // The comparator is null only when the sort order is null, and sorting is skipped then.
        // Otherwise the stored list is re-sorted on each call and keeps that order for later
        // unsorted reads. With RANDOM every call reshuffles.
        if (showcase != null && showcase.size() > 0 && comparator != null)
            Collections.sort(showcase, comparator);

        if (showcase != null && index < showcase.size()) {
            HashMap<String, Object> dataDict = showcase.get(index);
            String contentID = BKHashMap.getStringForKey(dataDict, "id");
            DisplayUnit displayUnit = new DisplayUnit(contentID, "showcase", showcaseName, dataDict);
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }

        // The DAO receives the sort rule and orders its own rows. The in-memory sort above does
        // not affect it.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, showcaseName, sortRule);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }


    /**
     * Returns the display units at the given range in the named showcase.
     * The range is clipped to the end of the showcase.
     *
     * @param range            A range of indexs of display units
     * @param showcaseName     A showcase name
     * @return a list of DisplayUnit objects, or null
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(Range range, String showcaseName) {
        ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) mShowcases.get(showcaseName);
        if (showcase != null && range.location < showcase.size()) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            // With 12 entries, location 10 and length 10 give an end of min(20, 12) = 12, so
            // entries 10 and 11 come back.
            int endIndex = Math.min((int) (range.location + range.length), showcase.size());

            for (int i = (int) range.location; i < endIndex; i++) {
                HashMap<String, Object> dataDict = showcase.get(i);
                String contentID = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(contentID, "showcase", showcaseName, dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                displayUnits.add(displayUnit);
            }

            return displayUnits;
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfName(range, showcaseName);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits)
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnits;
                }
            }
        }

        return null;
    }


    /**
     * Returns the display units at the given range in the named showcase sorted by the sort rule.
     * The in-memory showcase is sorted in place.
     *
     * @param range             An range of indexes of display units
     * @param showcaseName      A showcase name
     * @param sortRule          A sort rule to be applied.
     * @return a list of DisplayUnit objects, or null
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(Range range, String showcaseName, CatalogSortRule sortRule) {
        Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
        ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) mShowcases.get(showcaseName);
        // The whole showcase is sorted before the slice is taken, so pages taken with one
        // ascending or descending rule line up. With RANDOM each page call reshuffles the whole
        // list before slicing.
        if (showcase != null && showcase.size() > 0 && comparator != null)
            Collections.sort(showcase, comparator);

        if (showcase != null && range.location < showcase.size()) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            int endIndex = Math.min((int) (range.location + range.length), showcase.size());

            for (int i = (int) range.location; i < endIndex; i++) {
                HashMap<String, Object> dataDict = showcase.get(i);
                String contentID = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(contentID, "showcase", showcaseName, dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                displayUnits.add(displayUnit);
            }

            return displayUnits;
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, showcaseName, sortRule);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits)
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnits;
                }
            }
        }

        return null;
    }


    /**
     * Returns the number of display units in the named showcase for the given membership.
     * Only available from the database.
     *
     * @param showcaseName A showcase name
     * @param membership   A membership
     * @return the number of display units, 0 if unknown
     */
    public int getNumberOfDisplayUnitsInShowcaseOfName(String showcaseName, String membership) {
        // Membership filtering exists only in the DAO. This and the other membership overloads
        // below have no in-memory path and return 0 or null without a database.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName, membership);
                if (result >= 0) return result;
            }
        }

        return 0;
    }


    /**
     * Returns a display unit at the specified index in the named showcase for the given membership.
     * Only available from the database.
     *
     * @param index        An index of display unit
     * @param showcaseName A showcase name
     * @param membership   A membership
     * @return a DisplayUnit object, or null
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String showcaseName, String membership) {
        // Returns the DAO's unit after the auxiliary merge, or null when the database is off or
        // has nothing at that index.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfName(index, showcaseName, membership);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }


    /**
     * Returns a display unit at the specified index in the named showcase for the given membership
     * sorted by the sort rule. Only available from the database.
     *
     * @param index        An index of display unit
     * @param showcaseName A showcase name
     * @param membership   A membership
     * @param sortRule     A sort rule to be applied.
     * @return a DisplayUnit object, or null
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index, String showcaseName, String membership, CatalogSortRule sortRule) {
        // The membership and sort rule both go to the DAO. Nothing is sorted in memory.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, showcaseName, membership, sortRule);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }


    /**
     * Returns the display units at the given range in the named showcase for the given membership.
     * Only available from the database.
     *
     * @param range        A range of indexs of display units
     * @param showcaseName A showcase name
     * @param membership   A membership
     * @return a list of DisplayUnit objects, or null
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(Range range, String showcaseName, String membership) {
        // Fetches a membership-filtered page from the DAO and merges auxiliary data into each unit
        // in place in the returned list.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfName(range, showcaseName, membership);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits)
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnits;
                }
            }
        }

        return null;
    }


    /**
     * Returns the display units at the given range in the named showcase for the given membership
     * sorted by the sort rule. Only available from the database.
     *
     * @param range        A range of indexs of display units
     * @param showcaseName A showcase name
     * @param membership   A membership
     * @param sortRule     A sort rule to be applied.
     * @return a list of DisplayUnit objects, or null
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(Range range, String showcaseName, String membership, CatalogSortRule sortRule) {
        // Sorted membership page from the DAO. A null DAO answer is passed on as null.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, showcaseName, membership, sortRule);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits)
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnits;
                }
            }
        }

        return null;
    }


    /**
     * Returns the number of display units in the named showcase for the specified category,
     * falling back to the database when it is not loaded.
     *
     * @param showcaseName A showcase name
     * @param category     A category to search
     * @return the number of display units, 0 if unknown
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category) {
        // Memory answers only when this showcase has a category map containing the category.
        // Otherwise a non-negative DAO count is used.
        HashMap<String, Object> showcases = (HashMap<String, Object>) mCategorizedShowcases.get(showcaseName);
        if (showcases != null) {
            ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) showcases.get(category);
            if (showcase != null)
                return showcase.size();
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category);
                if (result >= 0) return result;
            }
        }

        return 0;
    }


    /**
     * Returns a display unit at the specified index in the named showcase for the specified category.
     *
     * @param index            An index of display unit
     * @param showcaseName     A showcase name
     * @param category         A category to search
     * @return a DisplayUnit object, or null
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String showcaseName, String category) {
        // Index lookup inside one showcase category. The owner recorded on the unit is the
        // showcase name.
        HashMap<String, Object> showcases = (HashMap<String, Object>) mCategorizedShowcases.get(showcaseName);
        if (showcases != null) {
            ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) showcases.get(category);
            if (showcase != null && index < showcase.size()) {
                HashMap<String, Object> dataDict = showcase.get(index);
                String contentID = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(contentID, "showcase", showcaseName, dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, showcaseName, category);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }


    /**
     * Returns a display unit at the specified index in the named showcase for the specified category
     * sorted by the sort rule. The in-memory showcase is sorted in place.
     *
     * @param index             An index of display unit
     * @param showcaseName      A showcase name
     * @param category          A category to search
     * @param sortRule          A sort rule to be applied.
     * @return a DisplayUnit object, or null
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index, String showcaseName, String category, CatalogSortRule sortRule) {
        HashMap<String, Object> showcases = (HashMap<String, Object>) mCategorizedShowcases.get(showcaseName);
        if (showcases != null) {
            // The comparator is built only when the showcase has a category map, and only that
            // category's list is sorted, in place. The plain showcase list keeps its own order.
            Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
            ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) showcases.get(category);
            if (showcase != null && showcase.size() > 0 && comparator != null)
                Collections.sort(showcase, comparator);
            if (showcase != null && index < showcase.size()) {
                HashMap<String, Object> dataDict = showcase.get(index);
                String contentID = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(contentID, "showcase", showcaseName, dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, showcaseName, category, sortRule);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }


    /**
     * Returns the display units at the given range in the named showcase for the specified category.
     * The range is clipped to the end of the showcase.
     *
     * @param range            A range of indexs of display units to be loaded
     * @param showcaseName     A showcase name
     * @param category         A category to search
     * @return a list of DisplayUnit objects, or null
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(Range range, String showcaseName, String category) {
        HashMap<String, Object> showcases = (HashMap<String, Object>) mCategorizedShowcases.get(showcaseName);
        if (showcases != null) {
            ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) showcases.get(category);
            if (showcase != null && range.location < showcase.size()) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                // Clipped slice of one showcase category: location 4 with length 4 on a list of 6
                // returns entries 4 and 5.
                int endIndex = Math.min((int) (range.location + range.length), showcase.size());

                for (int i = (int) range.location; i < endIndex; i++) {
                    HashMap<String, Object> dataDict = showcase.get(i);
                    String contentID = BKHashMap.getStringForKey(dataDict, "id");
                    DisplayUnit displayUnit = new DisplayUnit(contentID, "showcase", showcaseName, dataDict);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    displayUnits.add(displayUnit);
                }

                return displayUnits;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcaseName, category);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits)
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnits;
                }
            }
        }

        return null;
    }


    /**
     * Returns the display units at the given range in the named showcase for the specified category
     * sorted by the sort rule. The in-memory showcase is sorted in place.
     *
     * @param range             An range of indexes of display units to be loaded
     * @param showcaseName      A showcase name
     * @param category          A category to search
     * @param sortRule          A sort rule to be applied.
     * @return a list of DisplayUnit objects, or null
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(Range range, String showcaseName, String category, CatalogSortRule sortRule) {
        HashMap<String, Object> showcases = (HashMap<String, Object>) mCategorizedShowcases.get(showcaseName);
        if (showcases != null) {
            // Sorts the category list in place before slicing, so the sorted order persists for
            // later reads of that category.
            Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
            ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) showcases.get(category);
            if (showcase != null && showcase.size() > 0 && comparator != null)
                Collections.sort(showcase, comparator);
            if (showcase != null && range.location < showcase.size()) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                int endIndex = Math.min((int) (range.location + range.length), showcase.size());

                for (int i = (int) range.location; i < endIndex; i++) {
                    HashMap<String, Object> dataDict = showcase.get(i);
                    String contentID = BKHashMap.getStringForKey(dataDict, "id");
                    DisplayUnit displayUnit = new DisplayUnit(contentID, "showcase", showcaseName, dataDict);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    displayUnits.add(displayUnit);
                }

                return displayUnits;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, showcaseName, category, sortRule);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits)
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnits;
                }
            }
        }

        return null;
    }


    /**
     * Returns the number of display units in the named showcase for the specified category
     * and membership. Only available from the database.
     *
     * @param showcaseName A showcase name
     * @param category     A category to search
     * @param membership   A membership
     * @return the number of display units, 0 if unknown
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category, String membership) {
        // Category plus membership counts come from the DAO only. Negative answers become 0.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category, membership);
                if (result >= 0) return result;
            }
        }

        return 0;
    }

    //
    // Display units in showcases, by category and membership
    //

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String showcaseName, String category, String membership) {

        // Database only. A result gets the same auxiliary merge as in-memory units.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, showcaseName, category, membership);
                if (displayUnit != null) {

                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * The sort rule is handed to the DAO, which orders rows itself.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index, String showcaseName, String category, String membership, CatalogSortRule sortRule) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, showcaseName, category, membership, sortRule);
                if (displayUnit != null) {

                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * A page of one category for one membership, straight from the DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(Range range, String showcaseName, String category, String membership) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcaseName, category, membership);
                if (displayUnits != null) {

                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(Range range, String showcaseName, String category, String membership, CatalogSortRule sortRule) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, showcaseName, category, membership, sortRule);
                if (displayUnits != null) {

                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    //
    // Display units in showcases, by series identifiers
    //

    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcaseName, ArrayList<String> identifiers) {

        // Filters by a list of series identifiers inside the DAO. The list is passed on unchanged,
        // without any null or emptiness check at this layer.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(showcaseName, identifiers);
                // 2147483646 is the DAO's "no count" marker
                if (numberOfDisplayUnits != BaseKit.NotFound) {
                    return numberOfDisplayUnits;
                }
            }
        }
        return 0;
    }

    /**
     * Index lookup among units of the given series, database only.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int index, String showcaseName, ArrayList<String> identifiers) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, showcaseName, identifiers);
                if (displayUnit != null) {

                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int index, String showcaseName, ArrayList<String> identifiers, CatalogSortRule sortRule) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index, showcaseName, identifiers, sortRule);
                if (displayUnit != null) {

                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Page of units of the given series from the DAO, each with its auxiliary merge.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(Range range, String showcaseName, ArrayList<String> identifiers) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, showcaseName, identifiers);
                if (displayUnits != null) {

                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(Range range, String showcaseName, ArrayList<String> identifiers, CatalogSortRule sortRule) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, showcaseName, identifiers, sortRule);
                if (displayUnits != null) {

                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    /**
     * Series filter combined with membership. Apart from the extra membership argument this is the
     * same as the plain series count.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcaseName, String membership, ArrayList<String> identifiers) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(showcaseName, membership, identifiers);
                if (numberOfDisplayUnits != BaseKit.NotFound) {
                    return numberOfDisplayUnits;
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int index, String showcaseName, String membership, ArrayList<String> identifiers) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, showcaseName, membership, identifiers);
                if (displayUnit != null) {

                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int index, String showcaseName, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index, showcaseName, membership, identifiers, sortRule);
                if (displayUnit != null) {

                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(Range range, String showcaseName, String membership, ArrayList<String> identifiers) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, showcaseName, membership, identifiers);
                if (displayUnits != null) {

                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(Range range, String showcaseName, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, showcaseName, membership, identifiers, sortRule);
                if (displayUnits != null) {

                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    //
    // Display units in showcases, by category and series identifiers
    //

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String showcaseName, String category, ArrayList<String> identifiers) {

        // Category and series filters combined. This layer only forwards and normalizes the count.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(showcaseName, category, identifiers);
                if (numberOfDisplayUnits != BaseKit.NotFound) {
                    return numberOfDisplayUnits;
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int index, String showcaseName, String category, ArrayList<String> identifiers) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, showcaseName, category, identifiers);
                if (displayUnit != null) {

                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String showcaseName, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, showcaseName, category, identifiers, sortRule);
                if (displayUnit != null) {

                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(Range range, String showcaseName, String category, ArrayList<String> identifiers) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, showcaseName, category, identifiers);
                if (displayUnits != null) {

                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range, String showcaseName, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, showcaseName, category, identifiers, sortRule);
                if (displayUnits != null) {

                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    /**
     * Adds membership to the category-and-series filter. BaseKit.NotFound from the DAO gives 0.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String showcaseName, String category, String membership, ArrayList<String> identifiers) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(showcaseName, category, membership, identifiers);
                if (numberOfDisplayUnits != BaseKit.NotFound) {
                    return numberOfDisplayUnits;
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int index, String showcaseName, String category, String membership, ArrayList<String> identifiers) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, showcaseName, category, membership, identifiers);
                if (displayUnit != null) {

                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String showcaseName, String category, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, showcaseName, category, membership, identifiers, sortRule);
                if (displayUnit != null) {

                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }
	
    // +------------------------------------------------------------------------
    // | Query methods
    // +------------------------------------------------------------------------
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(Range range,
    		String showcaseName, String category, String membership, ArrayList<String> identifiers)
    {
    	// The same database-only pattern written as an early return: without a database it answers
    	// null at once.
    	if (!mUsesDatabase || mCatalogDAO == null)
    		return null;
    	
    	synchronized (mCatalogDAO) {
    		ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range,
    				showcaseName, category, membership, identifiers);
    		
    		if (results != null) {
    			for (DisplayUnit result : results) {
    				appendAuxiliaryForDisplayUnit(result);
    			}
    			return results;
    		}
    	}
    	
    	return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range,
    		String showcaseName, String category, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule)
    {
    	if (!mUsesDatabase || mCatalogDAO == null)
    		return null;
    	
    	synchronized (mCatalogDAO) {
    		ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range,
    				showcaseName, category, membership, identifiers, sortRule);
    		
    		if (results != null) {
    			for (DisplayUnit result : results) {
    				appendAuxiliaryForDisplayUnit(result);
    			}
    			return results;
    		}
    	}
    	
    	return null;
    }
    
	/**
	 * Counts showcase units matching the given item identifiers, database only.
	 */
	public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(String showcaseName, ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return 0;
		
		synchronized (mCatalogDAO) {
			int results = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(showcaseName, identifiers);
			// 2147483646 is the DAO's marker for a count it could not produce
			if (results != BaseKit.NotFound)
				return results;
		}
		
		return 0;
	}
	
	/**
	 * Index lookup among units matching the item identifiers. The auxiliary merge is applied as
	 * for every other getter.
	 */
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int index, String showcaseName,
			ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, showcaseName,
					identifiers);
			
			if (result != null) {
				appendAuxiliaryForDisplayUnit(result);
				return result;
			}
		}
		
		return null;
	}
	
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(int index, String showcaseName,
			ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index,
					showcaseName, identifiers, sortRule);
			
			if (result != null) {
				appendAuxiliaryForDisplayUnit(result);
				return result;
			}
		}
		
		return null;
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(Range range, String showcaseName,
			ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range,
					showcaseName, identifiers);
			
			if (results != null) {
				for (DisplayUnit result : results) {
					appendAuxiliaryForDisplayUnit(result);
				}
				return results;
			}
		}
		
		return null;
	}

	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(Range range,
			String showcaseName, ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(
					range, showcaseName, identifiers, sortRule);
			
			if (results != null) {
				for (DisplayUnit result : results) {
					appendAuxiliaryForDisplayUnit(result);
				}
				return results;
			}
		}
		
		return null;
	}
	
	/**
	 * Item-identifier count with a membership filter. Returns 0 at once when the database is off.
	 */
	public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(String showcaseName, String membership,
			ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return 0;
		
		synchronized (mCatalogDAO) {
			int results = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(showcaseName, membership,
					identifiers);
			if (results != BaseKit.NotFound)
				return results;
		}
		
		return 0;
	}
	
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int index, String showcaseName,
			String membership, ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(index, showcaseName,
					membership, identifiers);
			
			if (result != null) {
				appendAuxiliaryForDisplayUnit(result);
				return result;
			}
		}
		
		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(int index, String showcaseName,
			String membership, ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(index,
					showcaseName, membership, identifiers, sortRule);
			
			if (result != null) {
				appendAuxiliaryForDisplayUnit(result);
				return result;
			}
		}
		
		return null;
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(Range range, String showcaseName,
			String membership, ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(range,
					showcaseName, membership, identifiers);
			
			if (results != null) {
				for (DisplayUnit result : results) {
					appendAuxiliaryForDisplayUnit(result);
				}
				return results;
			}
		}
		
		return null;
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(Range range,
			String showcaseName, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(
					range, showcaseName, membership, identifiers, sortRule);
			
			if (results != null) {
				for (DisplayUnit result : results) {
					appendAuxiliaryForDisplayUnit(result);
				}
				return results;
			}
		}
		
		return null;
	}
	
	/**
	 * Category plus item-identifier count from the DAO. BaseKit.NotFound is folded into 0.
	 */
	public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String showcaseName, String category,
			ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return 0;
		
		synchronized (mCatalogDAO) {
			int results = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(showcaseName,
					category, identifiers);
			if (results != BaseKit.NotFound)
				return results;
		}
		
		return 0;
	}
	
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int index, String showcaseName,
			String category, ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index,
					showcaseName, category, identifiers);
			
			if (result != null) {
				appendAuxiliaryForDisplayUnit(result);
				return result;
			}
		}
		
		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int index,
			String showcaseName, String category, ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(
					index, showcaseName, category, identifiers, sortRule);
			
			if (result != null) {
				appendAuxiliaryForDisplayUnit(result);
				return result;
			}
		}
		
		return null;
	}
	
	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(Range range,
			String showcaseName, String category, ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(
					range, showcaseName, category, identifiers);
			
			if (results != null) {
				for (DisplayUnit result : results) {
					appendAuxiliaryForDisplayUnit(result);
				}
				return results;
			}
		}
		
		return null;
	}

	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(Range range,
			String showcase, String category, ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(
					range, showcase, category, identifiers, sortRule);
			
			if (results != null) {
				for (DisplayUnit result : results) {
					appendAuxiliaryForDisplayUnit(result);
				}
				return results;
			}
		}
		
		return null;
	}
	
	/**
	 * The same count further narrowed by membership. Database only.
	 */
	public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String showcaseName, String category,
			String membership, ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return 0;
		
		synchronized (mCatalogDAO) {
			int results = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(showcaseName,
					category, membership, identifiers);
			if (results != BaseKit.NotFound)
				return results;
		}
		
		return 0;
	}
	
	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int index, String showcaseName,
			String category, String membership, ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(index,
					showcaseName, category, membership, identifiers);
			
			if (result != null) {
				appendAuxiliaryForDisplayUnit(result);
				return result;
			}
		}
		
		return null;
	}

	public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int index,
			String showcaseName, String category, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			DisplayUnit result = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(
					index, showcaseName, category, membership, identifiers, sortRule);
			
			if (result != null) {
				appendAuxiliaryForDisplayUnit(result);
				return result;
			}
		}
		
		return null;
	}

	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(Range range,
			String showcaseName, String category, String membership, ArrayList<String> identifiers)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(
					range, showcaseName, category, membership, identifiers);
			
			if (results != null) {
				for (DisplayUnit result : results) {
					appendAuxiliaryForDisplayUnit(result);
				}
				return results;
			}
		}
		
		return null;
	}

	public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(Range range,
			String showcase, String category, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule)
	{
		if (!mUsesDatabase || mCatalogDAO == null)
			return null;
		
		synchronized (mCatalogDAO) {
			ArrayList<DisplayUnit> results = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(
					range, showcase, category, membership, identifiers, sortRule);
			
			if (results != null) {
				for (DisplayUnit result : results) {
					appendAuxiliaryForDisplayUnit(result);
				}
				return results;
			}
		}
		
		return null;
	}

    //	MARK: -
    //	MARK: Showcase

    public void setDisplayUnitInShowcaseOfName(DisplayUnit displayUnit, String showcaseName) {
        // The nested checks are equivalent to the combined condition used elsewhere: the write
        // reaches the DAO only when the database is on and open.
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    mCatalogDAO.setDisplayUnitInShowcaseOfName(displayUnit, showcaseName);
                }
            }
        }

        // The cache entry is dropped even when nothing was written, matching the pane and banner
        // setters.
        mDisplayUnitCache.remove(displayUnit.getIdentifier());
    }

    /**
     * Database only. Showcase entries loaded into memory from the data are not searched here.
     */
    public DisplayUnit getDisplayUnitForIdentifierInShowcaseOfName(String identifier, String showcaseName) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForIdentifierInShowcaseOfName(identifier, showcaseName);
                    if (displayUnit != null) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Deletes through the DAO only. In-memory showcases still list the entry.
     */
    public void removeDisplayUnitForIdentifierInShowcaseOfName(String identifier, String showcaseName) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    mCatalogDAO.removeDisplayUnitForIdentifierInShowcaseOfName(identifier, showcaseName);
                }
            }
        }
    }

    public void removeDisplayUnitsInShowcaseOfName(String showcaseName) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    mCatalogDAO.removeDisplayUnitsInShowcaseOfName(showcaseName);
                }
            }
        }
    }

    public void removeDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    mCatalogDAO.removeDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category);
                }
            }
        }
    }

    /**
     * Defaults to false, and only the DAO can turn it true.
     */
    public boolean hasDisplayUnitForIdentifierInShowcaseOfName(String identifier, String showcaseName) {
        boolean exists = false;

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    exists = mCatalogDAO.hasDisplayUnitForIdentifierInShowcaseOfName(identifier, showcaseName);
                }
            }
        }

        return exists;
    }

    /**
     * Searches all showcases in the database. Used by hasDisplayUnitForIdentifier.
     */
    public boolean hasDisplayUnitForIdentifierInShowcases(String identifier) {
        boolean exists = false;

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    exists = mCatalogDAO.hasDisplayUnitForIdentifierInShowcases(identifier);
                }
            }
        }

        return exists;
    }

    //	MARK: -
    //	MARK: Showcase Categories

    public void addCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        // Showcase category tags change in the database only.
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    mCatalogDAO.addCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
                }
            }
        }
    }

    public void removeCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    mCatalogDAO.removeCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
                }
            }
        }
    }

    /**
     * Null rather than an empty list when there is no database.
     */
    public ArrayList<String> getCategoriesInShowcasesForDisplayUnit(DisplayUnit displayUnit) {
        ArrayList<String> categories = null;

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    categories = mCatalogDAO.getCategoriesInShowcasesForDisplayUnit(displayUnit);
                }
            }
        }

        return categories;
    }

    /**
     * Defaults to false unless the DAO confirms the categories.
     */
    public boolean hasCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        boolean qualifies = false;

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    qualifies = mCatalogDAO.hasCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
                }
            }
        }

        return qualifies;
    }

    public void addCategoriesInShowcaseOfName(ArrayList<String> categories, String showcaseName) {
        // Fetches the whole showcase as one range from 0 to its count, so 25 entries become
        // Range(0, 25). Count and fetch use the memory-first getters, but each tag change is
        // written only through the DAO.
        int count = this.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
        Range range = new Range(0L, count);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfName(range, showcaseName);
        for (DisplayUnit displayUnit: displayUnits) {
            this.addCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
    }

    public void removeCategoriesInShowcaseOfName(ArrayList<String> categories, String showcaseName) {
        // Mirrors addCategoriesInShowcaseOfName with removal for each unit.
        int count = this.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
        Range range = new Range(0L, count);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfName(range, showcaseName);
        for (DisplayUnit displayUnit: displayUnits) {
            this.removeCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
    }

    public boolean hasCategoriesInShowcaseOfName(ArrayList<String> categories, String showcaseName) {
        // The range spans the entire showcase, but only the first unit is checked, as the loop's
        // early return shows.
        int count = this.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
        Range range = new Range(0L, count);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfName(range, showcaseName);
        // Only the first display unit decides the result.
        for (DisplayUnit displayUnit: displayUnits) {
            return this.hasCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
        return false;
    }

    public void addCategoriesInShowcaseOfNameForCategory(ArrayList<String> categories, String showcaseName, String category) {
        // Counts and fetches the units filed under the category, then tags each through the DAO.
        int count = this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category);
        Range range = new Range(0L, count);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcaseName, category);
        for (DisplayUnit displayUnit: displayUnits) {
            this.addCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
    }

    public void removeCategoriesInShowcaseOfNameForCategory(ArrayList<String> categories, String showcaseName, String category) {
        int count = this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category);
        Range range = new Range(0L, count);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcaseName, category);
        for (DisplayUnit displayUnit: displayUnits) {
            this.removeCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
    }

    public boolean hasCategoriesInShowcaseOfNameForCategory(ArrayList<String> categories, String showcaseName, String category) {
        int count = this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category);
        Range range = new Range(0L, count);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcaseName, category);
        // Only the first display unit decides the result.
        for (DisplayUnit displayUnit: displayUnits) {
            return this.hasCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        }
        return false;
    }

    //	MARK: -
    //	MARK: Collection

    public int getNumberOfDisplayUnitsInCollectionOfName(String collectionName) {
        // Memory answers whenever the collection list exists. The DAO value Integer.MAX_VALUE - 1
        // is treated as no answer and gives 0; any other value, negatives included, is returned as
        // is.
        ArrayList<HashMap<String, Object>> collection = (ArrayList<HashMap<String, Object>>)mCollections.get(collectionName);
        if (collection != null) {
            return collection.size();
        }

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfName(collectionName);
                    if (count != Integer.MAX_VALUE-1) {
                        return count;
                    }
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String collectionName) {
        // The unit's kind is "collection" and its owner the collection name.
        ArrayList<HashMap<String, Object>> collection = (ArrayList<HashMap<String, Object>>)mCollections.get(collectionName);
        if (collection != null && index < collection.size()) {
            HashMap<String, Object> data = collection.get(index);
            String identifier = BKHashMap.getStringForKey(data, "id");
            DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, data);
            this.appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfName(index, collectionName);
                    if (displayUnit != null) {
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String collectionName, CatalogSortRule sortRule) {
        Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);

        ArrayList<HashMap<String, Object>> collection = (ArrayList<HashMap<String, Object>>)mCollections.get(collectionName);
        // Sorts the stored collection in place before indexing, so the order remains for later
        // reads of this collection.
        if (collection != null) {
            if (collection.size() > 0)
                Collections.sort(collection, comparator);
        }

        if (collection != null && index < collection.size()) {
            HashMap<String, Object> data = collection.get(index);
            String identifier = BKHashMap.getStringForKey(data, "id");
            DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, data);
            this.appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, collectionName, sortRule);
                    if (displayUnit != null) {
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(Range range, String collectionName) {
        ArrayList<HashMap<String, Object>> collection = (ArrayList<HashMap<String, Object>>)mCollections.get(collectionName);
        // Clipped slice of the collection: the end is min(location + length, size).
        if (collection != null && range.location < collection.size()) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            int endIndex = Math.min((int)(range.location+range.length), collection.size());
            for (int index=(int)range.location; index<endIndex; index++) {
                HashMap<String, Object> data = collection.get(index);
                String identifier = BKHashMap.getStringForKey(data, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, data);
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                displayUnits.add(displayUnit);
            }
            return displayUnits;
        }

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfName(range, collectionName);
                    if (displayUnits != null) {
                        for (DisplayUnit displayUnit: displayUnits) {
                            this.appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                        return displayUnits;
                    }
                }
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(Range range, String collectionName, CatalogSortRule sortRule) {
        Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);

        ArrayList<HashMap<String, Object>> collection = (ArrayList<HashMap<String, Object>>)mCollections.get(collectionName);
        // Sorts the whole collection in place before slicing, so consecutive pages share one
        // ordering unless the rule is RANDOM.
        if (collection != null) {
            if (collection.size() > 0)
                Collections.sort(collection, comparator);
        }

        if (collection != null && range.location < collection.size()) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            int endIndex = Math.min((int)(range.location+range.length), collection.size());
            for (int index=(int)range.location; index<endIndex; index++) {
                HashMap<String, Object> data = collection.get(index);
                String identifier = BKHashMap.getStringForKey(data, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, data);
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                displayUnits.add(displayUnit);
            }
            return displayUnits;
        }

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, collectionName, sortRule);
                    if (displayUnits != null) {
                        for (DisplayUnit displayUnit: displayUnits) {
                            this.appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                        return displayUnits;
                    }
                }
            }
        }

        return null;
    }

    //	MARK: -
    //	MARK: Collection (Membership)

    public int getNumberOfDisplayUnitsInCollectionOfName(String collectionName, String membership) {
        // Collection membership counts exist only in the DAO, and the same Integer.MAX_VALUE - 1
        // value means no answer.
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfName(collectionName, membership);
                    if (count != Integer.MAX_VALUE-1) {
                        return count;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Membership-filtered index lookup, database only, with the auxiliary merge.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String collectionName, String membership) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfName(index, collectionName, membership);
                    if (displayUnit != null) {
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String collectionName, String membership, CatalogSortRule sortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameWithSortRule(index, collectionName, membership, sortRule);
                    if (displayUnit != null) {
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(Range range, String collectionName, String membership) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfName(range, collectionName, membership);
                    if (displayUnits != null) {
                        for (DisplayUnit displayUnit: displayUnits) {
                            this.appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                        return displayUnits;
                    }
                }
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(Range range, String collectionName, String membership, CatalogSortRule sortRule) {
        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(range, collectionName, membership, sortRule);
                    if (displayUnits != null) {
                        for (DisplayUnit displayUnit: displayUnits) {
                            this.appendAuxiliaryForDisplayUnit(displayUnit);
                        }
                        return displayUnits;
                    }
                }
            }
        }

        return null;
    }

    //	MARK: -
    //	MARK: Categorized Collection

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String collectionName, String category) {
        // Memory answers when the category list exists. Otherwise a non-negative DAO count is used
        // and anything else gives 0.
        HashMap<String, Object> categorizedCollection = (HashMap<String, Object>)mCategorizedCollections.get(collectionName);
        if (categorizedCollection != null) {
            ArrayList<HashMap<String, Object>> collection = (ArrayList<HashMap<String, Object>>)categorizedCollection.get(category);
            if (collection != null) {
                return collection.size();
            }
        }

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, category);
                    if (count >= 0) {
                        return count;
                    }
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String collectionName, String category) {
        // The local is reused for the DAO result, and a null from either path ends in the final
        // null.
        DisplayUnit displayUnit = null;

        HashMap<String, Object> categorizedCollection = (HashMap<String, Object>)mCategorizedCollections.get(collectionName);
        if (categorizedCollection != null) {
            ArrayList<HashMap<String, Object>> collection = (ArrayList<HashMap<String, Object>>)categorizedCollection.get(category);
            if (collection != null && index < collection.size()) {
                HashMap<String, Object> data = collection.get(index);
                String identifier = BKHashMap.getStringForKey(data, "id");
                displayUnit = new DisplayUnit(identifier, "collection", collectionName, data);
                this.appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        if (mUsesDatabase) {
            if (mCatalogDAO != null) {
                synchronized(mCatalogDAO) {
                    displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, collectionName, category);
                    if (displayUnit != null) {
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                        return displayUnit;
                    }
                }
            }
        }

        return null;
    }
    
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String collectionName, String category,
            CatalogSortRule sortRule)
    {
    	HashMap<String,Object> categorizedCollection = (HashMap<String,Object>)mCategorizedCollections.get(collectionName);
        
        if (categorizedCollection != null) {
        	// Only the category's list is sorted, and only when the collection has a category map
        	// in memory.
        	Comparator<HashMap<String,Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
        	
        	ArrayList<HashMap<String,Object>> collection = (ArrayList<HashMap<String,Object>>)categorizedCollection.get(category);
        	
        	if (collection != null && collection.size() > 0) {
        		Collections.sort(collection, comparator);
        	}
        	
        	if (collection != null && index < collection.size()) {
        		HashMap<String,Object> dataDict = collection.get(index);
        		String identifier = BKHashMap.getStringForKey(dataDict, "id");
        		DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
        		appendAuxiliaryForDisplayUnit(displayUnit);
        		return displayUnit;
        	}
        }
        
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule
            		(index, collectionName, category, sortRule);

            	if (displayUnit != null) {
            		appendAuxiliaryForDisplayUnit(displayUnit);
                	return displayUnit;
            	}
            }
    	}
    	
    	return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(Range range, String collectionName, String category)
    {
    	HashMap<String,Object> categorizedCollection = (HashMap<String,Object>)mCategorizedCollections.get(collectionName);
        
        if (categorizedCollection != null) {
        	ArrayList<HashMap<String,Object>> collection = (ArrayList<HashMap<String,Object>>)categorizedCollection.get(category);
        	
            if (collection != null && range.location < collection.size()) {
            	ArrayList<DisplayUnit> displayUnits;
                displayUnits = new ArrayList<DisplayUnit>();
                
                // Despite its name, count holds the exclusive end index, location plus length
                // clipped to the list size.
                int count = Math.min((int)(range.location + range.length), collection.size());
                
                for (int i = (int)range.location; i < count; i++) {
                	HashMap<String,Object> dataDict = collection.get(i);
                	String identifier = BKHashMap.getStringForKey(dataDict, "id");
                	DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
                	appendAuxiliaryForDisplayUnit(displayUnit);
                	displayUnits.add(displayUnit);
                }
                
                return displayUnits;
            }
        }
        
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategory(
                        range, collectionName, category);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(Range range, String collectionName,
            String category, CatalogSortRule sortRule)
    {
    	HashMap<String,Object> categorizedCollection = (HashMap<String,Object>)mCategorizedCollections.get(collectionName);
        
        if (categorizedCollection != null) {
        	// Sorts this category's list in place before slicing, as the showcase counterpart
        	// does.
        	Comparator<HashMap<String,Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
        	
        	ArrayList<HashMap<String,Object>> collection = (ArrayList<HashMap<String,Object>>)categorizedCollection.get(category);
        	
        	if (collection != null && collection.size() > 0) {
        		Collections.sort(collection, comparator);
        	}
        	
            if (collection != null && range.location < collection.size()) {
            	ArrayList<DisplayUnit> displayUnits;
                displayUnits = new ArrayList<DisplayUnit>();
                
                int count = Math.min((int)(range.location + range.length), collection.size());
                
                for (int i = (int)range.location; i < count; i++) {
                	HashMap<String,Object> dataDict = collection.get(i);
                	String identifier = BKHashMap.getStringForKey(dataDict, "id");
                	DisplayUnit displayUnit = new DisplayUnit(identifier, "collection", collectionName, dataDict);
                	appendAuxiliaryForDisplayUnit(displayUnit);
                	displayUnits.add(displayUnit);
                }
                
                return displayUnits;
            }
        }
        
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.
                        getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, collectionName, category, sortRule);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }
    
    /**
     * Category-and-membership count, database only. Negative answers give 0.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String collectionName, String category, String membership)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategory(collectionName, category, membership);
                
                if (count >= 0) {
                    return count;
                }            
            }
        }
    	
    	return 0;
    }
    
    /**
     * Index lookup by category and membership in the DAO, with the auxiliary merge.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String collectionName, String category, String membership)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategory(index, collectionName, category, membership);
                
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        
    	return null;
    }
    
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String collectionName, String category,
    		        String membership, CatalogSortRule sortRule)
    {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(index,
                	    collectionName, category, membership, sortRule);
                
                if (displayUnit != null) {
                	appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        
        return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(Range range, String collectionName, 
            String category, String membership)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.
                        getDisplayUnitsAtRangeInCollectionOfNameForCategory(range, collectionName, category, membership);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(Range range, String collectionName,
            String category, String membership, CatalogSortRule sortRule)
    {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.
                        getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, collectionName, category, membership, sortRule);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }
    
    /**
     * Filters by several categories at once, database only. BaseKit.NotFound from the DAO gives 0.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategories(String collectionName, ArrayList<String> categories)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategories(collectionName, categories);
            
            // 2147483646 marks a count the DAO could not provide
            if (count != BaseKit.NotFound) {
                return count;
            }
        }
    	
    	return 0;
    }
    
    /**
     * Returns the DAO's unit as is, without the auxiliary merge the other index getters apply.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategories(int index, String collectionName, ArrayList<String> categories)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategories(index, collectionName, categories);
            
            if (displayUnit != null) {
                return displayUnit;
            }
        }
        
    	return null;
    }
    
    /**
     * Sorted variant of the multi-category lookup. It also returns the DAO's unit without an
     * auxiliary merge.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoriesWithSortRule(int index, String collectionName,
            ArrayList<String> categories, CatalogSortRule sortRule)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoriesWithSortRule(
            	    index, collectionName, categories, sortRule);
            
            if (displayUnit != null) {
                return displayUnit;
            }
        }
        
        return null;
    }
    
    /**
     * Multi-category page from the DAO. Unlike the two index lookups above, each unit here gets
     * its auxiliary merge.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategories(Range range, String collectionName, ArrayList<String> categories)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategories(
                        range, collectionName, categories);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(Range range, String collectionName,
            ArrayList<String> categories, CatalogSortRule sortRule)
    {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.
                        getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(range, collectionName, categories, sortRule);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }
    
    /**
     * Series-filtered collection count from the DAO, 0 when unavailable.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collectionName, ArrayList<String> seriesIdentifiers)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(collectionName, seriesIdentifiers);
                
                if (count != BaseKit.NotFound) {
                    return count;
                }            
            }
        }
    	
    	return 0;
    }
    
    /**
     * Index lookup among collection units of the given series. Returns null without a database.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName, ArrayList<String> seriesIdentifiers)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, collectionName, seriesIdentifiers);
                
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }                        	
            }
        }
        
    	return null;
    }
    
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, ArrayList<String> seriesIdentifiers,
    		CatalogSortRule sortRule)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index,
                	    collectionName, seriesIdentifiers, sortRule);
                
                if (displayUnit != null) {
                	appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }                        	
            }
        }
        
        return null;
    }

    /**
     * Page of collection units for the given series, each merged with its auxiliary data.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(Range range, String collectionName,
            ArrayList<String> seriesIdentifiers)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(
                        range, collectionName, seriesIdentifiers);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(Range range, String collectionName,
    		        ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule)
    {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.
                        getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, collectionName, seriesIdentifiers, sortRule);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }
    
    /**
     * Series filter plus membership for collections. Database only.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collectionName, String membership, ArrayList<String> seriesIdentifiers)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(collectionName, membership, seriesIdentifiers);
                
                if (count != BaseKit.NotFound) {
                    return count;
                }            
            }
        }
    	
    	return 0;
    }
    
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName,
    		String membership, ArrayList<String> seriesIdentifiers)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(index, collectionName, membership, seriesIdentifiers);
                
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }                        	
            }
        }
        
    	return null;
    }
    
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, String membership,
    		ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(index, collectionName, membership, seriesIdentifiers, sortRule);
                
                if (displayUnit != null) {
                	appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        
        return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(Range range, String collectionName, 
            String membership, ArrayList<String> seriesIdentifiers)
    {
    	if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.
                        getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(range, collectionName, membership, seriesIdentifiers);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(Range range, String collectionName, String membership, 
    		ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule)
    {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.
                        getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(range, collectionName, membership, seriesIdentifiers, sortRule);
                
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }            
            }
        }
        
        return null;
    }

    /**
     * Category and series filters combined for a collection, forwarded to the DAO.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String name, String category, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(name, category, seriesIdentifiers);
                // 2147483646 is the DAO's sentinel for a count it could not produce
                if (count != BaseKit.NotFound) {
                    return count;
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String name, String category, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, name, category, seriesIdentifiers);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String name, String category, ArrayList<String> seriesIdentifiers, CatalogSortRule sort) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, name, category, seriesIdentifiers, sort);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(Range range, String name, String category, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, name, category, seriesIdentifiers);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range, String name, String category, ArrayList<String> seriesIdentifiers, CatalogSortRule sort) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, name, category, seriesIdentifiers, sort);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String name, String category, String membership, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(name, category, membership, seriesIdentifiers);
                if (count != BaseKit.NotFound) {
                    return count;
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String name, String category, String membership, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, name, category, membership, seriesIdentifiers);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String name, String category, String membership, ArrayList<String> seriesIdentifiers, CatalogSortRule sort) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, name, category, membership, seriesIdentifiers, sort);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(Range range, String name, String category, String membership, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, name, category, membership, seriesIdentifiers);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range, String name, String category, String membership, ArrayList<String> seriesIdentifiers, CatalogSortRule sort) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, name, category, membership, seriesIdentifiers, sort);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    /**
     * Item-identifier filter for collections. A database-only count that folds BaseKit.NotFound
     * into 0.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String name, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(name, itemIdentifiers);
                if (count != BaseKit.NotFound) {
                    return count;
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String name, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, name, itemIdentifiers);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String name, ArrayList<String> itemIdentifiers, CatalogSortRule sort) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, name, itemIdentifiers, sort);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(Range range, String name, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range, name, itemIdentifiers);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(Range range, String name, ArrayList<String> itemIdentifiers, CatalogSortRule sort) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range, name, itemIdentifiers, sort);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String name, String membership, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(name, membership, itemIdentifiers);
                if (count != BaseKit.NotFound) {
                    return count;
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String name, String membership, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, name, membership, itemIdentifiers);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String name, String membership, ArrayList<String> itemIdentifiers, CatalogSortRule sort) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, name, membership, itemIdentifiers, sort);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(Range range, String name, String membership, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range, name, membership, itemIdentifiers);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(Range range, String name, String membership, ArrayList<String> itemIdentifiers, CatalogSortRule sort) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range, name, membership, itemIdentifiers, sort);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        return null;
    }

    /**
     * Category plus item-identifier count for a collection, from the DAO.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String name, String category, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(name, category, itemIdentifiers);
                if (count != BaseKit.NotFound) {
                    return count;
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String name, String category, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, name, category, itemIdentifiers);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(int index, String name, String category, ArrayList<String> itemIdentifiers, CatalogSortRule sort) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, name, category, itemIdentifiers, sort);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }
    
    /**
     * Category and item-identifier page from the DAO, each unit merged with its auxiliary data
     * before the list is returned.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(Range range, String collectionName, String categoryName, ArrayList<String> itemIdentifiers)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, collectionName, categoryName, itemIdentifiers);
                if (displayUnits != null)
                {
                    for (DisplayUnit displayUnit : displayUnits)
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                    
                    return displayUnits;
                }
            }
        }
        return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(Range range, String collectionName, String categoryName, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, collectionName, categoryName, itemIdentifiers, sortRule);
                if (displayUnits != null)
                {
                    for (DisplayUnit displayUnit : displayUnits)
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                    
                    return displayUnits;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Adds membership to the category and item filter. BaseKit.NotFound gives 0.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String collectionName, String categoryName, String membership, ArrayList<String> itemIdentifiers)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(collectionName, categoryName, membership, itemIdentifiers);
                // 2147483646 marks a count that is not available
                if (numberOfDisplayUnits != BaseKit.NotFound)
                    return numberOfDisplayUnits;
            }
        }
        return 0;
    }
    
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String collectionName, String categoryName, String membership, ArrayList<String> itemIdentifiers)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, collectionName, categoryName, membership, itemIdentifiers);
                if (displayUnit != null)
                {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }
    
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(int index, String collectionName, String categoryName, String membership, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, collectionName, categoryName, membership, itemIdentifiers, sortRule);
                if (displayUnit != null)
                {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(Range range, String collectionName, String categoryName, String membership, ArrayList<String> itemIdentifiers)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(range, collectionName, categoryName, membership, itemIdentifiers);
                if (displayUnits != null)
                {
                    for (DisplayUnit displayUnit : displayUnits)
                        this.appendAuxiliaryForDisplayUnit(displayUnit);

                    return displayUnits;
                }
            }
        }
        return null;
    }
    
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(Range range, String collectionName, String categoryName, String membership, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(range, collectionName, categoryName, membership, itemIdentifiers, sortRule);
                if (displayUnits != null)
                {
                    for (DisplayUnit displayUnit : displayUnits)
                        this.appendAuxiliaryForDisplayUnit(displayUnit);
                    
                    return displayUnits;
                }
            }
        }
        return null;
    }
    
    /**
     * Persists the unit through the DAO, then drops any cached unit with the same identifier.
     * In-memory collection lists are unchanged.
     */
    public void setDisplayUnitInCollectionOfName(DisplayUnit displayUnit, String collectionName)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                mCatalogDAO.setDisplayUnitInCollectionOfName(displayUnit, collectionName);
            }
        }
        
        mDisplayUnitCache.remove( displayUnit.getIdentifier() );
    }
    
    /**
     * Database only, so collections known only from the loaded data are not searched.
     */
    public DisplayUnit getDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
                if (displayUnit != null)
                {
                    this.appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }
    
    /**
     * Deletes one collection entry in the database only.
     */
    public void removeDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                mCatalogDAO.removeDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
            }
        }
    }
    
    /**
     * Clears a whole collection in the database. A no-op without one.
     */
    public void removeDisplayUnitsInCollectionOfName(String collectionName)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                mCatalogDAO.removeDisplayUnitsInCollectionOfName(collectionName);
            }
        }
    }
    
    public void removeDisplayUnitsInCollectionOfNameForCategory(String collectionName, String categoryName)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                mCatalogDAO.removeDisplayUnitsInCollectionOfNameForCategory(collectionName, categoryName);
            }
        }
    }
    
    /**
     * False whenever the database is off, even for identifiers present in memory.
     */
    public boolean hasDisplayUnitForIdentifierInCollectionOfName(String identifier, String collectionName)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                return mCatalogDAO.hasDisplayUnitForIdentifierInCollectionOfName(identifier, collectionName);
            }
        }
        return false;
    }
    
    /**
     * Searches all collections in the database for the identifier.
     */
    public boolean hasDisplayUnitForIdentifierInCollections(String identifier)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                return mCatalogDAO.hasDisplayUnitForIdentifierInCollections(identifier);
            }
        }
        return false;
    }
    
    /**
     * Collection category tags live in the DAO. The in-memory category lists are not refiled.
     */
    public void addCategoriesInCollectionsForDisplayUnit(ArrayList<String> categoryNames, DisplayUnit displayUnit)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                mCatalogDAO.addCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
            }
        }
    }
    
    public void removeCategoriesInCollectionsForDisplayUnit(ArrayList<String> categoryNames, DisplayUnit displayUnit)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                mCatalogDAO.removeCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
            }
        }
    }
    
    /**
     * Categories of a collection unit from the DAO, or null without a database.
     */
    public ArrayList<String> getCategoriesInCollectionsForDisplayUnit(DisplayUnit displayUnit)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                return mCatalogDAO.getCategoriesInCollectionsForDisplayUnit(displayUnit);
            }
        }
        return null;
    }
    
    public boolean hasCategoriesInCollectionsForDisplayUnit(ArrayList<String> categoryNames, DisplayUnit displayUnit)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                return mCatalogDAO.hasCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
            }
        }
        return false;
    }
    
    /**
     * Selects all units of the collection through the memory-first getters, then tags each through
     * the DAO.
     */
    public void addCategoriesInCollectionOfName(ArrayList<String> categoryNames, String collectionName)
    {
        int numberOfDisplayUnits = this.getNumberOfDisplayUnitsInCollectionOfName(collectionName);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfName(new Range(0L, numberOfDisplayUnits), collectionName);
        for (DisplayUnit displayUnit : displayUnits)
        {
            this.addCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
        }
    }
    
    public void removeCategoriesInCollectionOfName(ArrayList<String> categoryNames, String collectionName)
    {
        int numberOfDisplayUnits = this.getNumberOfDisplayUnitsInCollectionOfName(collectionName);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfName(new Range(0L, numberOfDisplayUnits), collectionName);
        
        for (DisplayUnit displayUnit : displayUnits)
        {
            this.removeCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
        }
    }
    
    /**
     * Only the first unit of the full-range fetch decides the answer.
     */
    public boolean hasCategoriesInCollectionOfName(ArrayList<String> categoryNames, String collectionName)
    {
        int numberOfDisplayUnits = this.getNumberOfDisplayUnitsInCollectionOfName(collectionName);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfName(new Range(0L, numberOfDisplayUnits), collectionName);
        
        // Only the first display unit is checked
        for (DisplayUnit displayUnit : displayUnits)
        {
            return this.hasCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
        }
        
        return false;
    }
    
    public void addCategoriesInCollectionOfNameForCategory(ArrayList<String> categoryNames, String collectionName, String categoryName)
    {
        int numberOfDisplayUnits = this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(collectionName, categoryName);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategory(new Range(0L, numberOfDisplayUnits), collectionName, categoryName);
        for (DisplayUnit displayUnit : displayUnits)
        {
            this.addCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
        }
    }

    public void removeCategoriesInCollectionOfNameForCategory(ArrayList<String> categoryNames, String collectionName, String categoryName)
    {
        int numberOfDisplayUnits = this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(collectionName, categoryName);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategory(new Range(0L, numberOfDisplayUnits), collectionName, categoryName);
        for (DisplayUnit displayUnit : displayUnits)
        {
            this.removeCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
        }
    }

    public boolean hasCategoriesInCollectionOfNameForCategory(ArrayList<String> categoryNames, String collectionName, String categoryName)
    {
        int numberOfDisplayUnits = this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(collectionName, categoryName);
        ArrayList<DisplayUnit> displayUnits = this.getDisplayUnitsAtRangeInCollectionOfNameForCategory(new Range(0L, numberOfDisplayUnits), collectionName, categoryName);
        // Only the first display unit is checked
        for (DisplayUnit displayUnit : displayUnits)
        {
            return this.hasCategoriesInCollectionsForDisplayUnit(categoryNames, displayUnit);
        }
        return false;
    }
    
    /**
     * Per-identifier state dictionaries live only in the DAO. This setter and the reset, reset-all
     * and get methods below do nothing, or return null, without a database.
     */
    public void setStateParamsForIdentifier(HashMap<String, Object> params, String identifier)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                mCatalogDAO.setStateParamsForIdentifier(params, identifier);
            }
        }
    }
    
    public void resetStateParamsForIdentifier(String identifier)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                mCatalogDAO.resetStateParamsForIdentifier(identifier);
            }
        }
    }
    
    /**
     * Clears every stored state dictionary in the database at once.
     */
    public void resetAllStateParams()
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                mCatalogDAO.resetAllStateParams();
            }
        }
    }
    
    /**
     * Null when the database is off or holds nothing for the identifier.
     */
    public HashMap<String, Object> getStateParamsForIdentifier(String identifier)
    {
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                return mCatalogDAO.getStateParamsForIdentifier(identifier);
            }
        }
        return null;
    }

    /**
     * Checks collections, showcases, panes and banners in that order and stops at the first hit.
     * Every check is database only, so the answer is false without a database.
     */
    public boolean hasDisplayUnitForIdentifier(String identifier)
    {
        return this.hasDisplayUnitForIdentifierInCollections(identifier) ||
               this.hasDisplayUnitForIdentifierInShowcases(identifier) ||
               this.hasDisplayUnitForIdentifierInPanes(identifier) ||
               this.hasDisplayUnitForIdentifierInBanners(identifier);
    }
    
    /**
     * Finds the identifier in collections, then showcases, panes and banners, each by memory then
     * DAO. The change is applied only in the first kind that has it; later kinds are not touched
     * even if they also hold the identifier.
     */
    public void addCategoriesForIdentifier(ArrayList<String> categories, String identifier)
    {
        DisplayUnit displayUnit = this.getDisplayUnitInCollectionsForIdentifier(identifier);
        if (displayUnit != null)
        {
            this.addCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
            return;
        }
        
        displayUnit = this.getDisplayUnitInShowcasesForIdentifier(identifier);
        if (displayUnit != null)
        {
            this.addCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
            return;
        }
        
        displayUnit = this.getDisplayUnitInPanesForIdentifier(identifier);
        if (displayUnit != null)
        {
            this.addCategoriesInPanesForDisplayUnit(categories, displayUnit);
            return;
        }
        
        displayUnit = this.getDisplayUnitInBannersForIdentifier(identifier);
        if (displayUnit != null)
        {
            this.addCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
    }
    
    /**
     * Same search order as addCategoriesForIdentifier, removing the categories only in the first
     * kind that holds the identifier.
     */
    public void removeCategoriesForIdentifier(ArrayList<String> categories, String identifier)
    {
        DisplayUnit displayUnit = this.getDisplayUnitInCollectionsForIdentifier(identifier);
        if (displayUnit != null)
        {
            this.removeCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
            return;
        }
        
        displayUnit = this.getDisplayUnitInShowcasesForIdentifier(identifier);
        if (displayUnit != null)
        {
            this.removeCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
            return;
        }
        
        displayUnit = this.getDisplayUnitInPanesForIdentifier(identifier);
        if (displayUnit != null)
        {
            this.removeCategoriesInPanesForDisplayUnit(categories, displayUnit);
            return;
        }
        
        displayUnit = this.getDisplayUnitInBannersForIdentifier(identifier);
        if (displayUnit != null)
        {
            this.removeCategoriesInBannersForDisplayUnit(categories, displayUnit);
        }
    }

    /**
     * Answers from the first kind that holds the identifier, and false when none does.
     */
    public boolean hasCategoriesForIdentifier(ArrayList<String> categories, String identifier)
    {
        DisplayUnit displayUnit = this.getDisplayUnitInCollectionsForIdentifier(identifier);
        if (displayUnit != null)
            return this.hasCategoriesInCollectionsForDisplayUnit(categories, displayUnit);
        
        displayUnit = this.getDisplayUnitInShowcasesForIdentifier(identifier);
        if (displayUnit != null)
            return this.hasCategoriesInShowcasesForDisplayUnit(categories, displayUnit);
        
        displayUnit = this.getDisplayUnitInPanesForIdentifier(identifier);
        if (displayUnit != null)
            return this.hasCategoriesInPanesForDisplayUnit(categories, displayUnit);
        
        displayUnit = this.getDisplayUnitInBannersForIdentifier(identifier);
        if (displayUnit != null)
            return this.hasCategoriesInBannersForDisplayUnit(categories, displayUnit);

        return false;
    }
    
    /**
     * Keeps one object per identifier in memory. A new identifier is stored as given.
     */
    public void setProduct(StoreProduct product)
    {
        StoreProduct storedProduct = mProducts.get(product.getIdentifier());
        if (storedProduct != null)
        {
            // The existing object stays in the map and receives the new one through
            // updateWithProduct; in that case the argument is not stored.
            storedProduct.updateWithProduct(product);
        }
        else
        {
            mProducts.put(product.getIdentifier(), product);
        }
        
        if (mUsesDatabase && (mCatalogDAO != null))
        {
            synchronized (mCatalogDAO)
            {
                // The DAO gets the argument itself, not the merged object kept in memory.
                mCatalogDAO.setProduct(product);
            }
        }
    }
    
    /**
     * Memory first, then the DAO. A product found in the DAO is copied into mProducts so later
     * lookups skip the database until the next load clears the map.
     */
    public StoreProduct getProductForIdentifier(String identifier)
    {
        StoreProduct product = mProducts.get(identifier);
        if ((product == null) && (mUsesDatabase && (mCatalogDAO != null)))
        {
            synchronized (mCatalogDAO)
            {
                product = mCatalogDAO.getProductForIdentifier(identifier);
                if (product != null)
                    mProducts.put(identifier, product);
            }
        }
        
        return product;
    }

    /**
     * Same merge-then-persist pattern as setProduct: merge into an existing series via
     * updateWithSeries, or store the new one, then write the argument through the DAO.
     */
    public void setSeries(StoreSeries series) {
        StoreSeries _series = mSeries.get(series.getIdentifier());
        if (_series != null) {
            _series.updateWithSeries(series);
        } else {
            mSeries.put(series.getIdentifier(),series);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setSeries(series);
            }
        }
    }

    /**
     * A series fetched from the DAO is cached in mSeries until the next load.
     */
    public StoreSeries getSeriesForIdentifier(final String identifier) {
        StoreSeries series = mSeries.get(identifier);
        if (series == null) {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    series = mCatalogDAO.getSeriesForIdentifier(identifier);
                    if (series != null) {
                        mSeries.put(identifier, series);
                    }
                }
            }
        }
        return series;
    }

    /**
     * Merges through updateWithItem when the item is already known, then persists the argument.
     */
    public void setItem(StoreItem item) {
        StoreItem _item = mItems.get(item.getIdentifier());
        if (_item != null) {
            _item.updateWithItem(item);
        } else {
            mItems.put(item.getIdentifier(),item);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setItem(item);
            }
        }
    }

    public StoreItem getItemForIdentifier(final String identifier) {
        StoreItem item = mItems.get(identifier);
        if (item == null) {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    item = mCatalogDAO.getItemForIdentifier(identifier);
                    if (item != null) {
                        mItems.put(identifier, item);
                    }
                }
            }
        }
        return item;
    }

    /**
     * Membership version of the merge-then-persist pattern.
     */
    public void setMembership(StoreMembership membership) {
        StoreMembership _membership = mMemberships.get(membership.getIdentifier());
        if (_membership != null) {
            _membership.updateWithMembership(membership);
        } else {
            mMemberships.put(membership.getIdentifier(),membership);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setMembership(membership);
            }
        }
    }

    public StoreMembership getMembershipForIdentifier(final String identifier) {
        StoreMembership membership = mMemberships.get(identifier);
        if (membership == null) {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    membership = mCatalogDAO.getMembershipForIdentifier(identifier);
                    if (membership != null) {
                        mMemberships.put(identifier, membership);
                    }
                }
            }
        }
        return membership;
    }

    /**
     * Points version of the same pattern. The in-memory map and the DAO may hold different objects
     * after a merge.
     */
    public void setPoints(StorePoints points) {
        StorePoints _points = mPoints.get(points.getIdentifier());
        if (_points != null) {
            _points.updateWithPoints(points);
        } else {
            mPoints.put(points.getIdentifier(),points);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setPoints(points);
            }
        }
    }

    public StorePoints getPointsForIdentifier(final String identifier) {
        StorePoints points = mPoints.get(identifier);
        if (points == null) {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    points = mCatalogDAO.getPointsForIdentifier(identifier);
                    if (points != null) {
                        mPoints.put(identifier, points);
                    }
                }
            }
        }
        return points;
    }

    /**
     * Event version: merge or insert in memory, then write through the DAO.
     */
    public void setEvent(StoreEvent event) {
        StoreEvent _event = mEvents.get(event.getIdentifier());
        if (_event != null) {
            _event.updateWithEvent(event);
        } else {
            mEvents.put(event.getIdentifier(),event);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setEvent(event);
            }
        }
    }

    public StoreEvent getEventForIdentifier(final String identifier) {
        StoreEvent event = mEvents.get(identifier);
        if (event == null) {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    event = mCatalogDAO.getEventForIdentifier(identifier);
                    if (event != null) {
                        mEvents.put(identifier,event);
                    }
                }
            }
        }
        return event;
    }

    /**
     * App version of the merge-then-persist pattern.
     */
    public void setApp(StoreApp app) {
        StoreApp _app = mApps.get(app.getIdentifier());
        if (_app != null) {
            _app.updateWithApp(app);
        } else {
            mApps.put(app.getIdentifier(),app);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setApp(app);
            }
        }
    }

    public StoreApp getAppForIdentifier(final String identifier) {
        StoreApp app = mApps.get(identifier);
        if (app == null) {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    app = mCatalogDAO.getAppForIdentifier(identifier);
                    if (app != null) {
                        mApps.put(identifier, app);
                    }
                }
            }
        }
        return app;
    }

    /**
     * Ad version of the merge-then-persist pattern.
     */
    public void setAd(StoreAd ad) {
        StoreAd _ad = mAds.get(ad.getIdentifier());
        if (_ad != null) {
            _ad.updateWithAd(ad);
        } else {
            mAds.put(ad.getIdentifier(),ad);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setAd(ad);
            }
        }
    }

    public StoreAd getAdForIdentifier(final String identifier) {
        StoreAd ad = mAds.get(identifier);
        if (ad == null) {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    ad = mCatalogDAO.getAdForIdentifier(identifier);
                    if (ad != null) {
                        mAds.put(identifier, ad);
                    }
                }
            }
        }
        return ad;
    }

    /**
     * Notification version of the merge-then-persist pattern.
     */
    public void setNotification(StoreNotification notification) {
        StoreNotification _notification = mNotifications.get(notification.getIdentifier());
        if (_notification != null) {
            _notification.updateWithNotification(notification);
        } else {
            mNotifications.put(notification.getIdentifier(),notification);
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setNotification(notification);
            }
        }
    }

    /**
     * Memory first, then the DAO, caching any DAO hit in mNotifications.
     */
    public StoreNotification getNotificationForIdentifier(final String identifier) {
        StoreNotification notification = mNotifications.get(identifier);
        if (notification == null) {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    notification = mCatalogDAO.getNotificationForIdentifier(identifier);
                    if (notification != null) {
                        mNotifications.put(identifier, notification);
                    }
                }
            }
        }
        return notification;
    }

    /**
     * Checks the cache, then showcases, banners, categories, panes and collections, taking the
     * first hit. Results are not added to the cache; only cacheDisplayUnit does that.
     */
    public DisplayUnit getDisplayUnitForIdentifier(final String identifier) {
        DisplayUnit displayUnit = (DisplayUnit) mDisplayUnitCache.get(identifier);
        if (displayUnit == null) {
            displayUnit = getDisplayUnitInShowcasesForIdentifier(identifier);
        }
        if (displayUnit == null) {
            displayUnit = getDisplayUnitInBannersForIdentifier(identifier);
        }
        if (displayUnit == null) {
            displayUnit = getDisplayUnitInCategoriesForIdentifier(identifier);
        }
        if (displayUnit == null) {
            displayUnit = getDisplayUnitInPanesForIdentifier(identifier);
        }
        if (displayUnit == null) {
            displayUnit = getDisplayUnitInCollectionsForIdentifier(identifier);
        }
        return displayUnit;
    }

    /**
     * A cached unit shadows every container lookup in getDisplayUnitForIdentifier until it is
     * uncached, replaced by a set*In*OfName call or cleared by a reload.
     */
    public void cacheDisplayUnit(DisplayUnit displayUnit) {
        mDisplayUnitCache.put(displayUnit.getIdentifier(),displayUnit);
    }

    /**
     * Removes by the unit's identifier, so any cached unit with that identifier goes, whichever
     * object was cached.
     */
    public void uncacheDisplayUnit(DisplayUnit displayUnit) {
        mDisplayUnitCache.remove(displayUnit.getIdentifier());
    }

    /**
     * Scans every subcatalog's categories in memory, returning the first whose "id" matches, with
     * kind "category" and the subcatalog as owner. The DAO is asked only when memory has no match.
     */
    public DisplayUnit getDisplayUnitInCategoriesForIdentifier(final String identifier) {
        DisplayUnit displayUnit = null;

        Iterator<String> catalogIt = mCategories.keySet().iterator();

        while (catalogIt.hasNext()) {
            String catalog = catalogIt.next();
            ArrayList<HashMap<String,Object>> categories = (ArrayList<HashMap<String,Object>>) mCategories.get(catalog);

            Iterator<HashMap<String,Object>> it = categories.iterator();
            while (it.hasNext()) {
                HashMap<String,Object> dataDict = it.next();

                final String _identifier = BKHashMap.getStringForKey(dataDict,"id");

                if (identifier.equals(_identifier)) {
                    //
                    // found
                    //
                    displayUnit = new DisplayUnit(_identifier,"category",catalog,dataDict);
                    // The break leaves only the inner loop. The check below then returns before
                    // any further subcatalog is scanned.
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    break;
                }
            }

            //
            // return if found
            //
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        // The DAO result is merged with its auxiliary data. A null answer is returned as null.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnit = mCatalogDAO.getDisplayUnitInCategoriesForIdentifier(identifier);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
        }

        return displayUnit;
    }

    /**
     * Same memory-then-DAO search over panes, but neither an in-memory hit nor a DAO hit is passed
     * through the auxiliary merge.
     */
    public DisplayUnit getDisplayUnitInPanesForIdentifier(final String identifier) {
        DisplayUnit displayUnit = null;

        Iterator<String> catalogIt = mPanes.keySet().iterator();

        while (catalogIt.hasNext()) {
            String catalog = catalogIt.next();
            ArrayList<HashMap<String,Object>> panes = (ArrayList<HashMap<String,Object>>) mPanes.get(catalog);

            Iterator<HashMap<String,Object>> it = panes.iterator();
            while (it.hasNext()) {
                HashMap<String,Object> dataDict = it.next();

                final String _identifier = BKHashMap.getStringForKey(dataDict,"id");

                if (identifier.equals(_identifier)) {
                    //
                    // found
                    //
                    displayUnit = new DisplayUnit(identifier,"panes",catalog,dataDict);
                    break;
                }
            }

            //
            // return if found
            //
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnit = mCatalogDAO.getDisplayUnitInPanesForIdentifier(identifier);
            }
        }

        return displayUnit;
    }

    /**
     * Memory-then-DAO search over all banners. Hits from both sources get their auxiliary merge.
     */
    public DisplayUnit getDisplayUnitInBannersForIdentifier(final String identifier) {
        DisplayUnit displayUnit = null;

        Iterator<String> catalogIt = mBanners.keySet().iterator();

        while (catalogIt.hasNext()) {
            String catalog = catalogIt.next();
            ArrayList<HashMap<String,Object>> banners = (ArrayList<HashMap<String,Object>>) mBanners.get(catalog);

            Iterator<HashMap<String,Object>> it = banners.iterator();
            while (it.hasNext()) {
                HashMap<String,Object> dataDict = it.next();

                final String _identifier = BKHashMap.getStringForKey(dataDict,"id");

                if (identifier.equals(_identifier)) {
                    //
                    // found
                    //
                    displayUnit = new DisplayUnit(identifier,"banner",catalog,dataDict);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    break;
                }
            }

            //
            // return if found
            //
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnit = mCatalogDAO.getDisplayUnitInBannersForIdentifier(identifier);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
        }

        return displayUnit;
    }

    /**
     * Searches every showcase, including "__DEFAULT__", in HashMap key order, so an identifier
     * present in two showcases may resolve to either.
     */
    public DisplayUnit getDisplayUnitInShowcasesForIdentifier(final String identifier) {
        DisplayUnit displayUnit = null;

        Iterator<String> catalogIt = mShowcases.keySet().iterator();

        while (catalogIt.hasNext()) {
            String catalog = catalogIt.next();
            ArrayList<HashMap<String,Object>> showcases = (ArrayList<HashMap<String,Object>>) mShowcases.get(catalog);

            Iterator<HashMap<String,Object>> it = showcases.iterator();
            while (it.hasNext()) {
                HashMap<String,Object> dataDict = it.next();

                final String _identifier = BKHashMap.getStringForKey(dataDict,"id");

                if (identifier.equals(_identifier)) {
                    //
                    // found
                    //
                    displayUnit = new DisplayUnit(identifier,"showcase",catalog,dataDict);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    break;
                }
            }

            //
            // return if found
            //
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnit = mCatalogDAO.getDisplayUnitInShowcasesForIdentifier(identifier);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
        }

        return displayUnit;
    }

    /**
     * Memory-then-DAO search across collections, merging auxiliary data into whichever unit is
     * found.
     */
    public DisplayUnit getDisplayUnitInCollectionsForIdentifier(final String identifier) {
        DisplayUnit displayUnit = null;

        Iterator<String> catalogIt = mCollections.keySet().iterator();

        while (catalogIt.hasNext()) {
            String catalog = catalogIt.next();
            ArrayList<HashMap<String,Object>> collections = (ArrayList<HashMap<String,Object>>) mCollections.get(catalog);

            Iterator<HashMap<String,Object>> it = collections.iterator();
            while (it.hasNext()) {
                HashMap<String,Object> dataDict = it.next();

                final String _identifier = BKHashMap.getStringForKey(dataDict,"id");

                if (identifier.equals(_identifier)) {
                    //
                    // found
                    //
                    displayUnit = new DisplayUnit(identifier,"collection",catalog,dataDict);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    break;
                }
            }

            //
            // return if found
            //
            if (displayUnit != null) {
                return displayUnit;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnit = mCatalogDAO.getDisplayUnitInCollectionsForIdentifier(identifier);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                }
            }
        }

        return displayUnit;
    }

    /**
     * Purchase data lives under type "series", keyed by series identifier. The unit has kind
     * "purchase" and owner "series". Neither source's result gets an auxiliary merge.
     */
    public DisplayUnit getDisplayUnitForPurchaseOfSeries(StoreSeries series) {
        //
        // look in memory first
        //
        HashMap<String,Object> seriesPurchases = (HashMap<String,Object>) mPurchases.get("series");
        if (seriesPurchases != null) {
            HashMap<String,Object> dataDict = BKHashMap.getDictionaryForKey(seriesPurchases,series.getIdentifier());
            if (dataDict != null) {
                return new DisplayUnit(series.getIdentifier(),"purchase","series",dataDict);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPurchaseOfSeries(series);
                if (displayUnit != null) {
                    return displayUnit;
                }
            }
        }

        return null;
    }

    /**
     * Item purchases live under type "items". The lookup order and result shape match the series
     * version.
     */
    public DisplayUnit getDisplayUnitForPurchaseOfItem(StoreItem item) {
        //
        // look in memory first
        //
        HashMap<String,Object> itemsPurchases = (HashMap<String,Object>) mPurchases.get("items");
        if (itemsPurchases != null) {
            HashMap<String,Object> dataDict = BKHashMap.getDictionaryForKey(itemsPurchases,item.getIdentifier());
            if (dataDict != null) {
                return new DisplayUnit(item.getIdentifier(),"purchase","items",dataDict);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPurchaseOfItem(item);
                if (displayUnit != null) {
                    return displayUnit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitForPurchaseOfMembership(StoreMembership membership) {
        //
        // look in memory first
        //
        HashMap<String,Object> membershipPurchases = (HashMap<String,Object>) mPurchases.get("memberships");
        if (membershipPurchases != null) {
            HashMap<String,Object> dataDict = BKHashMap.getDictionaryForKey(membershipPurchases,membership.getIdentifier());
            if (dataDict != null) {
                return new DisplayUnit(membership.getIdentifier(),"purchase","memberships",dataDict);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPurchaseOfMembership(membership);
                if (displayUnit != null) {
                    return displayUnit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitForPurchaseOfPoints(StorePoints points) {
        //
        // look in memory first
        //
        HashMap<String,Object> pointsPurchases = (HashMap<String,Object>) mPurchases.get("points");
        if (pointsPurchases != null) {
            HashMap<String,Object> dataDict = BKHashMap.getDictionaryForKey(pointsPurchases,points.getIdentifier());
            if (dataDict != null) {
                return new DisplayUnit(points.getIdentifier(),"purchase","points",dataDict);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPurchaseOfPoints(points);
                if (displayUnit != null) {
                    return displayUnit;
                }
            }
        }

        return null;
    }

    /**
     * Promo lookups mirror the purchase lookups but read mPromos and build units of kind "promo".
     */
    public DisplayUnit getDisplayUnitForPromoOfSeries(StoreSeries series) {
        //
        // look in memory first
        //
        HashMap<String,Object> seriesPromos = (HashMap<String,Object>) mPromos.get("series");
        if (seriesPromos != null) {
            HashMap<String,Object> dataDict = BKHashMap.getDictionaryForKey(seriesPromos,series.getIdentifier());
            if (dataDict != null) {
                return new DisplayUnit(series.getIdentifier(),"promo","series",dataDict);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPromoOfSeries(series);
                if (displayUnit != null) {
                    return displayUnit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitForPromoOfItem(StoreItem item) {
        //
        // look in memory first
        //
        HashMap<String,Object> itemsPromos = (HashMap<String,Object>) mPromos.get("items");
        if (itemsPromos != null) {
            HashMap<String,Object> dataDict = BKHashMap.getDictionaryForKey(itemsPromos,item.getIdentifier());
            if (dataDict != null) {
                return new DisplayUnit(item.getIdentifier(),"promo","items",dataDict);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPromoOfItem(item);
                if (displayUnit != null) {
                    return displayUnit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitForPromoOfMembership(StoreMembership membership) {
        //
        // look in memory first
        //
        HashMap<String,Object> membershipPromos = (HashMap<String,Object>) mPromos.get("memberships");
        if (membershipPromos != null) {
            HashMap<String,Object> dataDict = BKHashMap.getDictionaryForKey(membershipPromos,membership.getIdentifier());
            if (dataDict != null) {
                return new DisplayUnit(membership.getIdentifier(),"promo","memberships",dataDict);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPromoOfMembership(membership);
                if (displayUnit != null) {
                    return displayUnit;
                }
            }
        }

        return null;
    }

    public DisplayUnit getDisplayUnitForPromoOfPoints(StorePoints points) {
        //
        // look in memory first
        //
        HashMap<String,Object> pointsPromos = (HashMap<String,Object>) mPromos.get("points");
        if (pointsPromos != null) {
            HashMap<String,Object> dataDict = BKHashMap.getDictionaryForKey(pointsPromos,points.getIdentifier());
            if (dataDict != null) {
                return new DisplayUnit(points.getIdentifier(),"promo","points",dataDict);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForPromoOfPoints(points);
                if (displayUnit != null) {
                    return displayUnit;
                }
            }
        }

        return null;
    }

    /**
     * Reading lookups read mReadings and build units of kind "reading". Memory is checked before
     * the DAO.
     */
    public DisplayUnit getDisplayUnitForReadingOfSeries(StoreSeries series) {
        //
        // look in memory first
        //
        HashMap<String,Object> seriesReadings = (HashMap<String,Object>) mReadings.get("series");
        if (seriesReadings != null) {
            HashMap<String,Object> dataDict = BKHashMap.getDictionaryForKey(seriesReadings,series.getIdentifier());
            if (dataDict != null) {
                return new DisplayUnit(series.getIdentifier(),"reading","series",dataDict);
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForReadingOfSeries(series);
                if (displayUnit != null) {
                    return displayUnit;
                }
            }
        }

        return null;
    }
    
    /**
     * Sort order for the comparators. NOORDER shares the ascending comparator in
     * getComparatorForSortKey, so it still sorts by key ascending; RANDOM uses
     * getRandomComparator.
     */
    public enum ShowcaseSortOrder {
    ASCENDING,
    DESCENDING,
    RANDOM,
    NOORDER;

}
    /**
     * Mapped to sort keys by getSortKeyForSortType: TITLE to "title", AUTHOR to "author", and
     * RECOMMEND and RECENT both to "id".
     */
    public enum ShowcaseSortType {
    RECOMMEND,
    RECENT,
    TITLE,
    AUTHOR;

}
    
    /**
     * Item readings under type "items" in memory, else the DAO. No auxiliary merge is applied.
     */
    public DisplayUnit getDisplayUnitForReadingOfItem(StoreItem item) {
        HashMap<String, Object> readingsOfItems = (HashMap<String, Object>)mReadings.get("items");
        if (readingsOfItems != null) {
            HashMap<String, Object> readingsDict = BKHashMap.getDictionaryForKey(readingsOfItems, item.getIdentifier());
            if (readingsDict != null) {
                return new DisplayUnit(item.getIdentifier(), "reading", "items", readingsDict);
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit unit = mCatalogDAO.getDisplayUnitForReadingOfItem(item);
                if (unit != null) {
                    return unit;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the raw dictionary filed under "products" for this product's identifier, falling
     * back to the DAO. No DisplayUnit is built.
     */
    public HashMap<String, Object> getDataDictForAuxiliaryOfProduct(StoreProduct product) {
        HashMap<String, Object> auxiliaryOfProducts = BKHashMap.getDictionaryForKey(mAuxiliary, "products");
        if (auxiliaryOfProducts != null) {
            HashMap<String, Object> dataDict = BKHashMap.getDictionaryForKey(auxiliaryOfProducts, product.getIdentifier());
            if (dataDict != null) {
                return dataDict;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                HashMap<String, Object> dataDict = mCatalogDAO.getDataDictForAuxiliaryOfProduct(product);
                if (dataDict != null) {
                    return dataDict;
                }
            }
        }
        return null;
    }
    
    public HashMap<String, Object> getDataDictForAuxiliaryOfSeries(StoreSeries series) {
        HashMap<String, Object> auxiliaryOfSeries = BKHashMap.getDictionaryForKey(mAuxiliary, "series");
        if (auxiliaryOfSeries != null) {
            HashMap<String, Object> dataDict = BKHashMap.getDictionaryForKey(auxiliaryOfSeries, series.getIdentifier());
            if (dataDict != null) {
                return dataDict;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                HashMap<String, Object> dataDict = mCatalogDAO.getDataDictForAuxiliaryOfSeries(series);
                if (dataDict != null) {
                    return dataDict;
                }
            }
        }
        return null;
    }
    
    public HashMap<String, Object> getDataDictForAuxiliaryOfItem(StoreItem item) {
        HashMap<String, Object> auxiliaryOfItems = BKHashMap.getDictionaryForKey(mAuxiliary, "items");
        if (auxiliaryOfItems != null) {
            HashMap<String, Object> dataDict = BKHashMap.getDictionaryForKey(auxiliaryOfItems, item.getIdentifier());
            if (dataDict != null) {
                return dataDict;
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                HashMap<String, Object> dataDict = mCatalogDAO.getDataDictForAuxiliaryOfItem(item);
                if (dataDict != null) {
                    return dataDict;
                }
            }
        }
        return null;
    }
    
    /**
     * Matches on the entry's "item" key rather than its "id", scanning showcases in key order and
     * entries in list order. The first match is returned with the item identifier as the unit
     * identifier and no auxiliary merge.
     */
    public DisplayUnit getDisplayUnitForItem(StoreItem item) {
        for (String identifier : mShowcases.keySet()) {
            ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>)mShowcases.get(identifier);
            for (HashMap<String, Object> data : showcase) {
                String itemIdentifier = BKHashMap.getStringForKey(data, "item");
                if (itemIdentifier != null && itemIdentifier.equals(item.getIdentifier())) {
                    return new DisplayUnit(itemIdentifier, "showcase", identifier, data);
                }
            }
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit unit = mCatalogDAO.getDisplayUnitForItem(item);
                if (unit != null) {
                    return unit;
                }
            }
        }
        return null;
    }
    
    // =========================
    // Utilities
    // =========================
    
    public boolean containsProduct(StoreProduct product) {
        // True if the product is known in memory or in the DAO. Unlike getProductForIdentifier, a
        // DAO hit is not copied into memory.
        if (mProducts.containsKey(product.getIdentifier())) {
            return true;
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                boolean contains = mCatalogDAO.containsProduct(product);
                if (contains) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean containsItem(StoreItem item) {
        if (mItems.containsKey(item.getIdentifier())) {
            return true;
        }
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                boolean contains = mCatalogDAO.containsItem(item);
                if (contains) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * "newly-days" defaults to "7". The date counts as new while its age in seconds is below days
     * times 86400.
     */
    public boolean isNewlyDate(Date d) {
        int newlyDays = BKString.getIntegerValue(BKHashMap.getStringForKey(mCatalog.getDataDict(), "newly-days", "7"));
        if (d != null) {
            // Example: with 7 days the limit is 604800 seconds. A date 3 days old is 259200
            // seconds old and counts as new. A future date has a negative age and also counts as
            // new.
            long ontime = (new Date().getTime() - d.getTime()) / 1000;
            if (ontime < (newlyDays * 24 * 60 * 60)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads "network-required" from the data on every call, whereas needsNetwork reports
     * "needs-network" as captured at the last load.
     */
    public boolean isNetworkRequired() {
        String value = BKHashMap.getStringForKey(mCatalog.getDataDict(), "network-required");
        return value != null && value.equals("yes"); 
    }
    
    /**
     * Every resource helper goes through getResourceLoader, so the first call after a reset builds
     * a new loader.
     */
    public String getResourcePathWithName(String name) {
        StoreResourceLoader resourceLoader = getResourceLoader();
        return resourceLoader.getResourcePathWithName(name);
    }
    
    public String getResourcePathWithName(String name, String type) {
        StoreResourceLoader resourceLoader = getResourceLoader();
        return resourceLoader.getResourcePathWithName(name, type);
    }
    
    public String getDataPathWithName(String name) {
        StoreResourceLoader resourceLoader = getResourceLoader();
        return resourceLoader.getDataPathWithName(name);
    }
    
    public String getDataPathWithName(String name, String type) {
        StoreResourceLoader resourceLoader = getResourceLoader();
        return resourceLoader.getDataPathWithName(name, type);
    }
    
    /**
     * Null when the name does not resolve to a path. Otherwise the loader opens a stream on that
     * file.
     */
    public InputStream getResourceStreamWithName(String name) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String path = resourceLoader.getResourcePathWithName(name);
        return (path != null ? resourceLoader.getStreamWithContentsOfFile(path) : null);
    }
    
    public InputStream getResourceStreamWithName(String name, String type) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String path = resourceLoader.getResourcePathWithName(name, type);
        return (path != null ? resourceLoader.getStreamWithContentsOfFile(path) : null);
    }
    
    /**
     * Image loading is delegated to the lazily built loader, which keeps its own cache until
     * resetResourceLoader clears it.
     */
    public PapyrusImage getResourceImageNamed(String name) {
        StoreResourceLoader resourceLoader = getResourceLoader();
        return resourceLoader.loadImageNamed(name);
    }
    
    public PapyrusImage getResourceImageNamed(String name, boolean usePreviews) {
        StoreResourceLoader resourceLoader = getResourceLoader();
        return resourceLoader.loadImageNamed(name, usePreviews);
    }

    /**
     * Picks the file paths for CatalogDAO. The main database comes from the catalog's own
     * catalog.sqlite when it has one, copied out of the app assets when needed. Otherwise it is
     * seeded from the bundled template also used for auxiliary.sqlite. Copies happen only when the
     * target file is missing, so existing files are reused.
     */
    private void loadDatabase() {
        String catalogResourcePath = mCatalog.getResourcePathWithName("catalog.sqlite"); 
        String catalogDataPath = mCatalog.getDataPathWithName("auxiliary.sqlite");
        // No catalog.sqlite among the catalog's resources. A data-path file is used instead,
        // created from the bundled template on first use.
        if (catalogResourcePath == null) {
            catalogResourcePath = mCatalog.getDataPathWithName("catalog.sqlite");
            if (!BKFileManager.fileExistsAtPath(catalogResourcePath)) {
                BKAssetManager.copyFileAtPath("Papyrus/auxiliary.sqlite", catalogResourcePath);
            }
        }
        // A resource path under the asset path is not a plain file that SQLite can open, so the
        // catalog's bundled database, for example "catalogs/books/catalog.sqlite", is copied to
        // the data path once and opened there.
        if (catalogResourcePath.startsWith(mCatalog.getAssetPath())) {
            catalogResourcePath = mCatalog.getDataPathWithName("catalog.sqlite");
            if (!BKFileManager.fileExistsAtPath(catalogResourcePath)) {
                BKAssetManager.copyFileAtPath(String.format("catalogs/%s/catalog.sqlite", getIdentifier()), catalogResourcePath);
            }
        }
        // auxiliary.sqlite is seeded once and never deleted by discardDatabase, so it carries over
        // reloads while catalog.sqlite is recopied.
        if (!BKFileManager.fileExistsAtPath(catalogDataPath)) {
            BKAssetManager.copyFileAtPath("Papyrus/auxiliary.sqlite", catalogDataPath);
        }
        // The default store is passed on as it stands after the defaults at the top of
        // loadCatalogData have been read.
        mCatalogDAO = CatalogDAO.initWithResourcePath(catalogResourcePath, catalogDataPath, mDefaultStore);
    }
    
    /**
     * Releases and forgets the DAO. Safe to call repeatedly, since a null DAO is skipped.
     */
    private void unloadDatabase() {
        if (mCatalogDAO != null) {
            mCatalogDAO.release();
        }
        mCatalogDAO = null;
    }
    
    /**
     * Deletes only the data-path copy of catalog.sqlite, forcing loadDatabase to recopy or reseed
     * it. auxiliary.sqlite is kept.
     */
    private void discardDatabase() {
        String catalogPath = mCatalog.getDataPathWithName("catalog.sqlite");
        if (BKFileManager.fileExistsAtPath(catalogPath)) {
            BKFileManager.removeItemAtPath(catalogPath);
        }
    }
    
    /**
     * Rebuilds all in-memory state from the catalog's data dictionary, in order: defaults,
     * database, flags, entity maps, subviews and subcatalogs, categories, the four container kinds
     * with their category indexes, the typed purchase, promo, reading and auxiliary maps, and
     * finally the display unit cache.
     */
    private void loadCatalogData() {
        String defaultStore = BKHashMap.getStringForKey(mCatalog.getDataDict(), "default-store");
        if (defaultStore != null) {
            mDefaultStore = defaultStore;
        }
        String defaultPoints = BKHashMap.getStringForKey(mCatalog.getDataDict(), "default-points");
        if (defaultPoints != null) {
            mDefaultPoints = defaultPoints;
        }
        String defaultLayout = BKHashMap.getStringForKey(mCatalog.getDataDict(), "default-layout");
        // "showcase-mode" is read only as a fallback when "default-layout" is absent.
        if (defaultLayout == null) {
            defaultLayout = BKHashMap.getStringForKey(mCatalog.getDataDict(), "showcase-mode");
        }
        if (defaultLayout != null) {
            mDefaultLayout = defaultLayout;
        }
        
        String usesDatabase = BKHashMap.getStringForKey(mCatalog.getDataDict(), "uses-database");
        if (usesDatabase != null && usesDatabase.equals("yes")) {
            mUsesDatabase = true;
        } else {
            mUsesDatabase = false;
        }
        // The DAO is always released before a database is opened, so switching "uses-database" off
        // on a reload also closes the previous DAO.
        unloadDatabase();
        if (mUsesDatabase) {
            loadDatabase();
        }
        
        String loginRequired = BKHashMap.getStringForKey(mCatalog.getDataDict(), "login-required");
        if (loginRequired != null && loginRequired.equals("yes")) {
            mLoginRequired = true;
        } else {
            mLoginRequired = false;
        }
        
        String adultOnly = BKHashMap.getStringForKey(mCatalog.getDataDict(), "adult-only");
        if (adultOnly != null && adultOnly.equals("yes")) {
            mAdultOnly = true;
        } else {
            mAdultOnly = false;
        }
        
        String needsNetwork = BKHashMap.getStringForKey(mCatalog.getDataDict(), "needs-network");
        if (needsNetwork != null && needsNetwork.equals("yes")) {
            mNeedsNetwork = true;
        } else {
            mNeedsNetwork = false;
        }

        // Each entity map is cleared before its update method runs, so entries from a previous
        // load do not linger when the data drops them.
        HashMap<String, Object> seriesList = BKHashMap.getDictionaryForKey(mCatalog.getDataDict(), "series");
        mSeries.clear();
        if (seriesList != null) {
            updateSeriesWithData(seriesList);
        }
        
        HashMap<String, Object> itemsList = BKHashMap.getDictionaryForKey(mCatalog.getDataDict(), "items");
        mItems.clear();
        if (itemsList != null) {
            updateItemsWithData(itemsList);
        }
        
        HashMap<String, Object> productsList = BKHashMap.getDictionaryForKey(mCatalog.getDataDict(), "products");
        mProducts.clear();
        if (productsList != null) {
            updateProductsWithData(productsList);
        }
        
        HashMap<String, Object> membershipsList = BKHashMap.getDictionaryForKey(mCatalog.getDataDict(), "memberships");
        mMemberships.clear();
        if (membershipsList != null) {
            updateMembershipsWithData(membershipsList);
        }
        
        HashMap<String, Object> pointsList = BKHashMap.getDictionaryForKey(mCatalog.getDataDict(), "points");
        mPoints.clear();
        if (pointsList != null) {
            updatePointsWithData(pointsList);
        }
        
        HashMap<String, Object> eventsList = BKHashMap.getDictionaryForKey(mCatalog.getDataDict(), "events");
        mEvents.clear();
        if (eventsList != null) {
            updateEventsWithData(eventsList);
        }
        
        HashMap<String, Object> appsList = BKHashMap.getDictionaryForKey(mCatalog.getDataDict(), "apps");
        mApps.clear();
        if (appsList != null) {
            updateAppsWithData(appsList);
        }
        
        HashMap<String, Object> adsList = BKHashMap.getDictionaryForKey(mCatalog.getDataDict(), "ads");
        mAds.clear();
        if (adsList != null) {
            updateAdsWithData(adsList);
        }
        
        HashMap<String, Object> notificationsList = BKHashMap.getDictionaryForKey(mCatalog.getDataDict(), "notifications");
        mNotifications.clear();
        if (notificationsList != null) {
            updateNotificationsWithData(notificationsList);
        }
        
        // Subview and subcatalog dictionaries are copied by putAll, so the maps are new but the
        // entry dictionaries are shared with the data.
        HashMap<String, Object> subviews = BKHashMap.getDictionaryForKey(mCatalog.getDataDict(), "subviews");
        mSubviews.clear();
        if (subviews != null) {
            mSubviews.putAll(subviews);
        }
        
        HashMap<String, Object> subcatalogs = BKHashMap.getDictionaryForKey(mCatalog.getDataDict(), "subcatalogs");
        mSubcatalogs.clear();
        if (subcatalogs != null) {
            mSubcatalogs.putAll(subcatalogs);
        }
        
        // Read as a plain object because "categories" may be a list or a map.
        // updateCategoriesWithData sorts out which.
        Object categories = BKHashMap.getObjectForKey(mCatalog.getDataDict(), "categories");
        mCategories.clear();
        if (categories != null) {
            updateCategoriesWithData(categories);
        }
        
        // The safe getter is relied on to give a map to iterate even when "panes" is absent.
        HashMap<String, Object> panes = BKHashMap.getSafeDictionaryForKey(mCatalog.getDataDict(), "panes");
        mPanes.clear();
        mCategorizedPanes.clear();
        for (String identifier : panes.keySet()) {
            // Each pane gets a new list so later appends, resets and sorts do not alter the list
            // inside the data dictionary. The entry dictionaries themselves are shared.
            ArrayList<Object> pane = new ArrayList<Object>(BKHashMap.getArrayForKey(panes, identifier));
            mPanes.put(identifier, pane);
            // Filing runs the auxiliary merge for each entry. Panes are filed before banners,
            // showcases and collections are refilled, and the cache is cleared only at the end, so
            // lookups made while filing see those maps as they stood before this load.
            updateCategoryForPanesOfName(identifier);
        }
        
        HashMap<String, Object> banners = BKHashMap.getSafeDictionaryForKey(mCatalog.getDataDict(), "banners");
        mBanners.clear();
        mCategorizedBanners.clear();
        for (String identifier : banners.keySet()) {
            ArrayList<Object> banner = new ArrayList<Object>(BKHashMap.getArrayForKey(banners, identifier));
            mBanners.put(identifier, banner);
            updateCategoryForBannerOfName(identifier);
        }
        
        HashMap<String, Object> showcases = BKHashMap.getSafeDictionaryForKey(mCatalog.getDataDict(), "showcases");
        mShowcases.clear();
        mCategorizedShowcases.clear();
        for (String identifier : showcases.keySet()) {
            ArrayList<Object> showcase = new ArrayList<Object>(BKHashMap.getArrayForKey(showcases, identifier));
            mShowcases.put(identifier, showcase);
            updateCategoryForShowcaseOfName(identifier);
        }
        
        // The top-level "showcase" list is stored after the "showcases" loop, so it replaces any
        // "showcases" entry that is also named "__DEFAULT__".
        ArrayList<Object> showcase = BKHashMap.getArrayForKey(mCatalog.getDataDict(), "showcase");
        if (showcase != null) {
            ArrayList<Object> showcaseClone = new ArrayList<Object>(showcase);
            mShowcases.put("__DEFAULT__", showcaseClone);
            updateCategoryForShowcaseOfName("__DEFAULT__");
        }
      
        HashMap<String, Object> collections = BKHashMap.getSafeDictionaryForKey(mCatalog.getDataDict(), "collections");
        mCollections.clear();
        mCategorizedCollections.clear();
        for (String identifier : collections.keySet()) {
            ArrayList<Object> collection = new ArrayList<Object>(BKHashMap.getArrayForKey(collections, identifier));
            mCollections.put(identifier, collection);
            updateCategoryForCollectionOfName(identifier);
        }

        // Each purchase type gets a new HashMap, so merges made through
        // updatePurchasesForTypeWithData do not alter the data dictionary's inner maps. The same
        // holds for promos, readings and auxiliary below.
        HashMap<String, Object> purchases = BKHashMap.getSafeDictionaryForKey(mCatalog.getDataDict(), "purchases");
        mPurchases.clear();
        for (String identifier : purchases.keySet()) {
            HashMap<String, Object> purchase = new HashMap<String, Object>(BKHashMap.getDictionaryForKey(purchases, identifier));
            mPurchases.put(identifier, purchase);
        }
        
        HashMap<String, Object> promos = BKHashMap.getSafeDictionaryForKey(mCatalog.getDataDict(), "promos");
        mPromos.clear();
        for (String identifier : promos.keySet()) {
            HashMap<String, Object> promo = new HashMap<String, Object>(BKHashMap.getDictionaryForKey(promos, identifier));
            mPromos.put(identifier, promo);
        }
        
        HashMap<String, Object> readings = BKHashMap.getSafeDictionaryForKey(mCatalog.getDataDict(), "readings");
        mReadings.clear();
        for (String identifier : readings.keySet()) {
            HashMap<String, Object> reading = new HashMap<String, Object>(BKHashMap.getDictionaryForKey(readings, identifier));
            mReadings.put(identifier, reading);
        }
        
        HashMap<String, Object> auxiliary = BKHashMap.getSafeDictionaryForKey(mCatalog.getDataDict(), "auxiliary");
        mAuxiliary.clear();
        for (String identifier : auxiliary.keySet()) {
            HashMap<String, Object> aux = new HashMap<String, Object>(BKHashMap.getDictionaryForKey(auxiliary, identifier));
            mAuxiliary.put(identifier, aux);
        }
        
        // Cleared last, so no unit cached before the reload can shadow the new data.
        mDisplayUnitCache.clear();
    }
    
    /**
     * An entry may name another display unit in its "auxiliary" key. That unit's data dictionary
     * is merged into this one.
     */
    private void appendAuxiliaryForDisplayUnit(DisplayUnit unit) {
        String identifier = BKHashMap.getStringForKey(unit.getDataDict(), "auxiliary");
        if (identifier != null) {
            // The lookup goes through getDisplayUnitForIdentifier, whose finders also merge
            // auxiliaries. If A names B and B names C, C's data reaches B before B is merged into
            // A.
            DisplayUnit auxiliary = getDisplayUnitForIdentifier(identifier);
            if (auxiliary != null) {
                HashMap<String, Object> aux = auxiliary.getDataDict();
                unit.appendDataDict(aux);
            }
        }
    }
    
    /**
     * Unmatched types, RECOMMEND and RECENT, fall back to "id", so both sort by identifier.
     */
    public static String getSortKeyForSortType(ShowcaseSortType sortType) {
        if (sortType == ShowcaseSortType.TITLE) {
            return "title";
        } else if (sortType == ShowcaseSortType.AUTHOR) {
            return "author";
        } else {
            return "id";
        }
    }
    
    /**
     * Builds a comparator over entry dictionaries that compares the string under sortKey. Returns
     * null when sortOrder is null; callers then skip sorting or pass the null on.
     */
    public static Comparator<HashMap<String, Object>> getComparatorForSortKey(final String sortKey, ShowcaseSortOrder sortOrder) {
        Comparator<HashMap<String, Object>> comparator = null;
        // NOORDER is grouped with ASCENDING, so asking for no order still sorts ascending by the
        // key.
        if (sortOrder == ShowcaseSortOrder.ASCENDING || sortOrder == ShowcaseSortOrder.NOORDER) {
            comparator = new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
                    String lhsValue = BKHashMap.getStringForKey(lhs, sortKey);
                    String rhsValue = BKHashMap.getStringForKey(rhs, sortKey);
                    return BKString.compareTo(lhsValue, rhsValue);
                }
            };
        } else if (sortOrder == ShowcaseSortOrder.DESCENDING) {
            // Descending reuses the ascending comparison with the arguments swapped.
            comparator = new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
                    String lhsValue = BKHashMap.getStringForKey(lhs, sortKey);
                    String rhsValue = BKHashMap.getStringForKey(rhs, sortKey);
                    return BKString.compareTo(rhsValue, lhsValue);
                }
            };
        } else if (sortOrder == ShowcaseSortOrder.RANDOM) {
            // RANDOM ignores sortKey entirely.
            comparator = getRandomComparator();
        }
        return comparator;
    }

    /**
     * A random order for one sort: each item gets one random key for the whole sort, so the order
     * is random but every comparison stays consistent.
     */
    public static <T> Comparator<T> getRandomComparator() {
        final Random random = new Random();
        // IdentityHashMap keys on object identity, so two entries with equal contents still get
        // separate random keys.
        final IdentityHashMap<Object, Integer> keys = new IdentityHashMap<>();
        return new Comparator<T>() {
            @Override
            public int compare(T lhs, T rhs) {
                return Integer.compare(keyFor(lhs), keyFor(rhs));
            }

            private int keyFor(Object obj) {
                Integer key = keys.get(obj);
                if (key == null) {
                    // Keys are drawn lazily on first comparison and then fixed for this
                    // comparator. Two equal draws compare as 0, and Collections.sort, being
                    // stable, keeps that pair in input order.
                    key = random.nextInt();
                    keys.put(obj, key);
                }
                return key;
            }
        };
    }

    /**
     * Maps a script key to the matching count method: "showcase", "collection", "panes" or
     * "banner", with or without a category. The membership argument is not used, and any other key
     * gives 0.
     */
    @Override
    public int scriptCountForKey(BKScriptContext context, String key, String name, String category, String membership) {
        int count = 0;
        if (key.equals("showcase")) {
            if (category != null) {
                count = this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(name, category);
            } else {
                count = this.getNumberOfDisplayUnitsInShowcaseOfName(name);
            }
        } else if (key.equals("collection")) {
            if (category != null) {
                count = this.getNumberOfDisplayUnitsInCollectionOfNameForCategory(name, category);
            } else {
                count = this.getNumberOfDisplayUnitsInCollectionOfName(name);
            }
        } else if (key.equals("panes")) {
            if (category != null) {
                count = this.getNumberOfDisplayUnitsInPanesOfNameForCategory(name, category);
            } else {
                count = this.getNumberOfDisplayUnitsInPanesOfName(name);
            }
        } else if (key.equals("banner")) {
            if (category != null) {
                count = this.getNumberOfDisplayUnitsInBannerOfNameForCategory(name, category);
            } else {
                count = this.getNumberOfDisplayUnitsInBannerOfName(name);
            }
        }
        return count;
    }

    /**
     * Turns the script's [location, length] range and optional [key, order] sort rule into a page
     * of entry dictionaries. Showcases and collections honour the sort rule; panes and banners
     * ignore it. Membership is not used, and an unknown key or an empty lookup gives null.
     */
    @Override
    public ArrayList<Object> scriptValuesForKey(BKScriptContext context, String key, String name, String category, String membership, ArrayList<Object> dataRange, ArrayList<Object> sortRuleValues) {
        ArrayList<Object> dataArray = null;
        if (key.equals("showcase")) {
            if (category != null) {
                if (sortRuleValues != null) {
                    ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(this.getRangeFromValues(dataRange), name, category, this.getSortRuleFromValues(sortRuleValues));
                    if (units != null) {
                        dataArray = this.getDataArrayFromDisplayUnits(units);
                    }
                } else {
                    ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(this.getRangeFromValues(dataRange), name, category);
                    if (units != null) {
                        dataArray = this.getDataArrayFromDisplayUnits(units);
                    }
                }
            } else {
                if (sortRuleValues != null) {
                    ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(this.getRangeFromValues(dataRange), name, this.getSortRuleFromValues(sortRuleValues));
                    if (units != null) {
                        dataArray = this.getDataArrayFromDisplayUnits(units);
                    }
                } else {
                    ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInShowcaseOfName(this.getRangeFromValues(dataRange), name);
                    if (units != null) {
                        dataArray = this.getDataArrayFromDisplayUnits(units);
                    }
                }
            }
        } else if (key.equals("collection")) {
            if (category != null) {
                if (sortRuleValues != null) {
                    ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(this.getRangeFromValues(dataRange), name, category, this.getSortRuleFromValues(sortRuleValues));
                    if (units != null) {
                        dataArray = this.getDataArrayFromDisplayUnits(units);
                    }
                } else {
                    ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInCollectionOfNameForCategory(this.getRangeFromValues(dataRange), name, category);
                    if (units != null) {
                        dataArray = this.getDataArrayFromDisplayUnits(units);
                    }
                }
            } else {
                if (sortRuleValues != null) {
                    ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(this.getRangeFromValues(dataRange), name, this.getSortRuleFromValues(sortRuleValues));
                    if (units != null) {
                        dataArray = this.getDataArrayFromDisplayUnits(units);
                    }
                } else {
                    ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInCollectionOfName(this.getRangeFromValues(dataRange), name);
                    if (units != null) {
                        dataArray = this.getDataArrayFromDisplayUnits(units);
                    }
                }
            }
        } else if (key.equals("panes")) {
            // Pane and banner pages go through the same memory-first range getters as showcases,
            // just without sort variants.
            if (category != null) {
                ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInPanesOfNameForCategory(this.getRangeFromValues(dataRange), name, category);
                if (units != null) {
                    dataArray = this.getDataArrayFromDisplayUnits(units);
                }
            } else {
                ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInPanesOfName(this.getRangeFromValues(dataRange), name);
                if (units != null) {
                    dataArray = this.getDataArrayFromDisplayUnits(units);
                }
            }
        } else if (key.equals("banner")) {
            if (category != null) {
                ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInBannerOfNameForCategory(this.getRangeFromValues(dataRange), name, category);
                if (units != null) {
                    dataArray = this.getDataArrayFromDisplayUnits(units);
                }
            } else {
                ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInBannerOfName(this.getRangeFromValues(dataRange), name);
                if (units != null) {
                    dataArray = this.getDataArrayFromDisplayUnits(units);
                }
            }
        }
        return dataArray;
    }

    /**
     * Returns a single data dictionary. The key "null", a literal string, searches every container
     * through getDisplayUnitForIdentifier. Container keys use the database-only identifier
     * getters, and entity keys such as "product" or "item" use memory-then-DAO lookups. Unknown
     * keys give null.
     */
    @Override
    public Object scriptValueForKey(BKScriptContext context, String key, String name, String id) {
        HashMap<String, Object> dataDict = null;
        // Here the name argument is not used; only the id is looked up.
        if (key.equals("null")) {
            DisplayUnit unit = this.getDisplayUnitForIdentifier(id);
            dataDict = unit != null ? unit.getDataDict() : null;
        } else if (key.equals("showcase")) {
            DisplayUnit unit = this.getDisplayUnitForIdentifierInShowcaseOfName(id, name);
            dataDict = unit != null ? unit.getDataDict() : null;
        } else if (key.equals("collection")) {
            DisplayUnit unit = this.getDisplayUnitForIdentifierInCollectionOfName(id, name);
            dataDict = unit != null ? unit.getDataDict() : null;
        } else if (key.equals("panes")) {
            DisplayUnit unit = this.getDisplayUnitForIdentifierInPanesOfName(id, name);
            dataDict = unit != null ? unit.getDataDict() : null;
        } else if (key.equals("banner")) {
            DisplayUnit unit = this.getDisplayUnitForIdentifierInBannerOfName(id, name);
            dataDict = unit != null ? unit.getDataDict() : null;
        } else if (key.equals("product")) {
            StoreProduct product = this.getProductForIdentifier(id);
            dataDict = product != null ? product.getDataDict() : null;
        } else if (key.equals("series")) {
            StoreSeries series = this.getSeriesForIdentifier(id);
            dataDict = series != null ? series.getDataDict() : null;
        } else if (key.equals("item")) {
            StoreItem item = this.getItemForIdentifier(id);
            dataDict = item != null ? item.getDataDict() : null;
        } else if (key.equals("membership")) {
            StoreMembership membership = this.getMembershipForIdentifier(id);
            dataDict = membership != null ? membership.getDataDict() : null;
        } else if (key.equals("points")) {
            StorePoints points = this.getPointsForIdentifier(id);
            dataDict = points != null ? points.getDataDict() : null;
        } else if (key.equals("event")) {
            StoreEvent event = this.getEventForIdentifier(id);
            dataDict = event != null ? event.getDataDict() : null;
        } else if (key.equals("app")) {
            StoreApp app = this.getAppForIdentifier(id);
            dataDict = app != null ? app.getDataDict() : null;
        } else if (key.equals("ad")) {
            StoreAd ad = this.getAdForIdentifier(id);
            dataDict = ad != null ? ad.getDataDict() : null;
        } else if (key.equals("notification")) {
            StoreNotification notification = this.getNotificationForIdentifier(id);
            dataDict = notification != null ? notification.getDataDict() : null;
        }
        return dataDict;
    }

    /**
     * Finds the unit in the named container through the database-only identifier getters, then
     * asks the DAO for its categories. Returns null when either step finds nothing or the key is
     * unknown.
     */
    @Override
    public ArrayList<String> scriptCategoriesForKey(BKScriptContext context, String key, String name, String id) {
        ArrayList<String> categories = null;
        if (key.equals("showcase")) {
            DisplayUnit unit = this.getDisplayUnitForIdentifierInShowcaseOfName(id, name);
            if (unit != null) {
                categories = this.getCategoriesInShowcasesForDisplayUnit(unit);
            }
        } else if (key.equals("collection")) {
            DisplayUnit unit = this.getDisplayUnitForIdentifierInCollectionOfName(id, name);
            if (unit != null) {
                categories = this.getCategoriesInShowcasesForDisplayUnit(unit);
            }
        } else if (key.equals("panes")) {
            DisplayUnit unit = this.getDisplayUnitForIdentifierInPanesOfName(id, name);
            if (unit != null) {
                categories = this.getCategoriesInPanesForDisplayUnit(unit);
            }
        } else if (key.equals("banner")) {
            DisplayUnit unit = this.getDisplayUnitForIdentifierInBannerOfName(id, name);
            if (unit != null) {
                categories = this.getCategoriesInBannersForDisplayUnit(unit);
            }
        }
        return categories;
    }

    /**
     * A non-null array appends entries and files them by their "categories" tags. A null array
     * resets the named container instead. The key is tested against each kind in turn, so at most
     * one branch applies.
     */
    @Override
    public void scriptUpdateForKey(BKScriptContext context, String key, String name, ArrayList<Object> dataArray) {
        if (key.equals("showcase")) {
            if (dataArray != null) {
                this.updateShowcaseOfNameWithData(name, dataArray);
                this.updateCategoryForShowcaseOfName(name);
            } else {
                this.resetShowcaseOfName(name);
            }
        }
        if (key.equals("collection")) {
            if (dataArray != null) {
                this.updateCollectionOfNameWithData(name, dataArray);
                this.updateCategoryForCollectionOfName(name);
            } else {
                this.resetCollectionOfName(name);
            }
        }
        if (key.equals("panes")) {
            if (dataArray != null) {
                this.updatePanesOfNameWithData(name, dataArray);
                this.updateCategoryForPanesOfName(name);
            } else {
                this.resetPanesOfName(name);
            }
        }
        if (key.equals("banner")) {
            if (dataArray != null) {
                this.updateBannerOfNameWithData(name, dataArray);
                this.updateCategoryForBannerOfName(name);
            } else {
                this.resetBannerOfName(name);
            }
        }
    }

    /**
     * Writes one record from a script. Container keys build a DisplayUnit with the script's id and
     * name as identifier and owner and hand it to the database-backed setters. Entity keys build
     * the matching store object and merge it through its set* method.
     */
    @Override
    public void scriptSubmitForKey(BKScriptContext context, String key, String name, String id, HashMap<String, Object> dataDict) {
        if (key.equals("showcase")) {
            DisplayUnit unit = new DisplayUnit(id, "showcase", name, dataDict);
            this.setDisplayUnitInShowcaseOfName(unit, name);
        } else if (key.equals("collection")) {
            DisplayUnit unit = new DisplayUnit(id, "collection", name, dataDict);
            this.setDisplayUnitInCollectionOfName(unit, name);
        } else if (key.equals("panes")) {
            DisplayUnit unit = new DisplayUnit(id, "panes", name, dataDict);
            this.setDisplayUnitInPanesOfName(unit, name);
        } else if (key.equals("banner")) {
            DisplayUnit unit = new DisplayUnit(id, "banner", name, dataDict);
            this.setDisplayUnitInBannerOfName(unit, name);
        } else if (key.equals("product")) {
            ArrayList<String> stores = BKHashMap.getArrayForKey(dataDict, "stores");
            boolean freeOfCharge = BKHashMap.getBoolForKey(dataDict, "free-of-charge");
            ArrayList<String> items = BKHashMap.getArrayForKey(dataDict, "items");
            // A product with no stores, or an empty list, gets exactly one store. That store is
            // "jalsavo" when it is free of charge, otherwise mDefaultStore.
            if (stores == null || stores.size() == 0) {
                stores = BKArrayList.getArrayWithObjects(new String[]{freeOfCharge ? "jalsavo" : this.mDefaultStore});
            }
            StoreProduct product = new StoreProduct(id, stores, freeOfCharge, items, dataDict);
            this.setProduct(product);
        } else if (key.equals("series")) {
            String title = BKHashMap.getStringForKey(dataDict, "title");
            StoreSeries series = new StoreSeries(id, title, dataDict);
            this.setSeries(series);
        } else if (key.equals("item")) {
            // An item's "series" list is carried as read, as in updateItemsWithData.
            String title = BKHashMap.getStringForKey(dataDict, "title");
            ArrayList<String> seriesRefs = BKHashMap.getArrayForKey(dataDict, "series");
            StoreItem item = new StoreItem(id, title, seriesRefs, dataDict);
            this.setItem(item);
        } else if (key.equals("membership")) {
            String title = BKHashMap.getStringForKey(dataDict, "title");
            StoreMembership membership = new StoreMembership(id, title, dataDict);
            this.setMembership(membership);
        } else if (key.equals("points")) {
            String title = BKHashMap.getStringForKey(dataDict, "title");
            StorePoints points = new StorePoints(id, title, dataDict);
            this.setPoints(points);
        } else if (key.equals("event")) {
            String title = BKHashMap.getStringForKey(dataDict, "title");
            StoreEvent event = new StoreEvent(id, title, dataDict);
            this.setEvent(event);
        } else if (key.equals("app")) {
            String title = BKHashMap.getStringForKey(dataDict, "title");
            StoreApp app = new StoreApp(id, title, dataDict);
            this.setApp(app);
        } else if (key.equals("ad")) {
            String title = BKHashMap.getStringForKey(dataDict, "title");
            StoreAd ad = new StoreAd(id, title, dataDict);
            this.setAd(ad);
        } else if (key.equals("notification")) {
            String title = BKHashMap.getStringForKey(dataDict, "title");
            StoreNotification notification = new StoreNotification(id, title, dataDict);
            this.setNotification(notification);
        }
    }

    /**
     * Deletes one entry by id from the named container, through the DAO only. Entity keys are not
     * handled here.
     */
    @Override
    public void scriptRemoveForKey(BKScriptContext context, String key, String name, String id) {
        if (key.equals("showcase")) {
            this.removeDisplayUnitForIdentifierInShowcaseOfName(id, name);
        } else if (key.equals("collection")) {
            this.removeDisplayUnitForIdentifierInCollectionOfName(id, name);
        } else if (key.equals("panes")) {
            this.removeDisplayUnitForIdentifierInPanesOfName(id, name);
        } else if (key.equals("banner")) {
            this.removeDisplayUnitForIdentifierInBannerOfName(id, name);
        }
    }

    /**
     * Without an id, every unit in the named container is retagged. With an id, the unit is found
     * across all containers of that kind and the name is ignored. Additions run before removals,
     * so a category in both lists ends up removed.
     */
    @Override
    public void scriptCategorizeForKey(BKScriptContext context, String key, String name, String id, ArrayList<Object> categoriesToAdd, ArrayList<Object> categoriesToRemove) {
        if (key.equals("showcase")) {
            if (id != null) {
                DisplayUnit unit = this.getDisplayUnitInShowcasesForIdentifier(id);
                if (unit != null) {
                    if (categoriesToAdd != null) {
                        // The double cast only relabels the list type. Its elements are used as
                        // strings by the DAO calls.
                        this.addCategoriesInShowcasesForDisplayUnit((ArrayList<String>)(ArrayList)categoriesToAdd, unit);
                    }
                    if (categoriesToRemove != null) {
                        this.removeCategoriesInShowcasesForDisplayUnit((ArrayList<String>)(ArrayList)categoriesToRemove, unit);
                    }
                }
            } else {
                if (categoriesToAdd != null) {
                    this.addCategoriesInShowcaseOfName((ArrayList<String>)(ArrayList)categoriesToAdd, name);
                }
                if (categoriesToRemove != null) {
                    this.removeCategoriesInShowcaseOfName((ArrayList<String>)(ArrayList)categoriesToRemove, name);
                }
            }
        } else if (key.equals("collection")) {
            if (id != null) {
                DisplayUnit unit = this.getDisplayUnitInCollectionsForIdentifier(id);
                if (unit != null) {
                    if (categoriesToAdd != null) {
                        this.addCategoriesInCollectionsForDisplayUnit((ArrayList<String>)(ArrayList)categoriesToAdd, unit);
                    }
                    if (categoriesToRemove != null) {
                        this.removeCategoriesInCollectionsForDisplayUnit((ArrayList<String>)(ArrayList)categoriesToRemove, unit);
                    }
                }
            } else {
                if (categoriesToAdd != null) {
                    this.addCategoriesInCollectionOfName((ArrayList<String>)(ArrayList)categoriesToAdd, name);
                }
                if (categoriesToRemove != null) {
                    this.removeCategoriesInCollectionOfName((ArrayList<String>)(ArrayList)categoriesToRemove, name);
                }
            }
        } else if (key.equals("panes")) {
            if (id != null) {
                DisplayUnit unit = this.getDisplayUnitInPanesForIdentifier(id);
                if (unit != null) {
                    if (categoriesToAdd != null) {
                        this.addCategoriesInPanesForDisplayUnit((ArrayList<String>)(ArrayList)categoriesToAdd, unit);
                    }
                    if (categoriesToRemove != null) {
                        this.removeCategoriesInPanesForDisplayUnit((ArrayList<String>)(ArrayList)categoriesToRemove, unit);
                    }
                }
            } else {
                if (categoriesToAdd != null) {
                    this.addCategoriesInPanesOfName((ArrayList<String>)(ArrayList)categoriesToAdd, name);
                }
                if (categoriesToRemove != null) {
                    this.removeCategoriesInPanesOfName((ArrayList<String>)(ArrayList)categoriesToRemove, name);
                }
            }
        } else if (key.equals("banner")) {
            if (id != null) {
                DisplayUnit unit = this.getDisplayUnitInBannersForIdentifier(id);
                if (unit != null) {
                    if (categoriesToAdd != null) {
                        this.addCategoriesInBannersForDisplayUnit((ArrayList<String>)(ArrayList)categoriesToAdd, unit);
                    }
                    if (categoriesToRemove != null) {
                        this.removeCategoriesInBannersForDisplayUnit((ArrayList<String>)(ArrayList)categoriesToRemove, unit);
                    }
                }
            } else {
                if (categoriesToAdd != null) {
                    this.addCategoriesInBannerOfName((ArrayList<String>)(ArrayList)categoriesToAdd, name);
                }
                if (categoriesToRemove != null) {
                    this.removeCategoriesInBannerOfName((ArrayList<String>)(ArrayList)categoriesToRemove, name);
                }
            }
        }
    }

    /**
     * Keeps the units' order and collects only each unit's data dictionary, which is what scripts
     * receive.
     */
    protected ArrayList<Object> getDataArrayFromDisplayUnits(ArrayList<DisplayUnit> units) {
        ArrayList<Object> dataArray = new ArrayList<Object>(units.size());
        for (DisplayUnit unit : units) {
            dataArray.add(unit.getDataDict());
        }
        return dataArray;
    }

    /**
     * Expects exactly [location, length], so [20, 10] selects entries 20 through 29. Any other
     * size leaves the Range as its no-argument constructor makes it.
     */
    protected Range getRangeFromValues(ArrayList<Object> values) {
        Range range = new Range();
        if (values.size() == 2) {
            range.location = BKArrayList.getNumberAtIndex(values, 0).longValue();
            range.length = BKArrayList.getNumberAtIndex(values, 1).longValue();
        }
        return range;
    }

    /**
     * Expects exactly [key, order], for example ["title", "descending"]. Other sizes leave the
     * rule as its no-argument constructor makes it.
     */
    protected CatalogSortRule getSortRuleFromValues(ArrayList<Object> values) {
        CatalogSortRule sortRule = new CatalogSortRule();
        if (values.size() == 2) {
            sortRule.sortKey = BKArrayList.getStringAtIndex(values, 0);
            sortRule.sortOrder = this.getSortOrderForValue(BKArrayList.getStringAtIndex(values, 1));
        }
        return sortRule;
    }

    /**
     * "ascending", "descending" and "random" map to their orders. Any other string, such as
     * "shuffle", becomes NOORDER, which still sorts ascending.
     */
    protected ShowcaseSortOrder getSortOrderForValue(String value) {
        return value.equals("ascending") ? ShowcaseSortOrder.ASCENDING : (value.equals("descending") ? ShowcaseSortOrder.DESCENDING : (value.equals("random") ? ShowcaseSortOrder.RANDOM : ShowcaseSortOrder.NOORDER));
    }

    /**
     * Catalogs are equal by identifier. Any non-catalog object falls back to the identity check
     * inherited from Object.
     */
    @Override
    public boolean equals(Object object) {
        boolean result;
        if (object instanceof StoreCatalog) {
            StoreCatalog sc = (StoreCatalog)object;
            result = sc.getIdentifier().equals(this.getIdentifier());
        } else {
            result = super.equals(object);
        }
        return result;
    }

    /**
     * Exposes the Export methods to scripts as a JavaScript object. Each call turns JSValue
     * arguments into Java strings, lists or maps and forwards them to the matching script* method
     * of the wrapped catalog.
     */
    public static class Bridge extends JSObject implements Export {
        /**
         * The catalog every script call is forwarded to. Set once by the constructor.
         */
        private StoreCatalog mCatalog;

        /**
         * Passing Export.class tells the JavaScript object which interface's methods scripts may
         * call on it.
         */
        public Bridge(BKScriptContext ctx, StoreCatalog catalog) {
            super(ctx, Export.class);
            this.mCatalog = catalog;
        }

        /**
         * The context cast holds because the constructor only accepts a BKScriptContext. A
         * non-string category or membership becomes null, which means no category filter.
         */
        @Override
        public int count(String key, String name, JSValue category, JSValue membership) {
            BKScriptContext context = (BKScriptContext)this.context;
            return this.mCatalog.scriptCountForKey(context, key, name, this.toString(category), this.toString(membership));
        }

        /**
         * The range and sort rule arrive as JS arrays and are converted to Java lists. A missing
         * rule stays null, so no sort is applied.
         */
        @Override
        public ArrayList<Object> values(String key, String name, JSValue category, JSValue membership, JSValue dataRange, JSValue sortRuleValues) {
            BKScriptContext context = (BKScriptContext)this.context;
            return this.mCatalog.scriptValuesForKey(context, key, name, this.toString(category), this.toString(membership), this.toArray(dataRange), this.toArray(sortRuleValues));
        }

        /**
         * Plain string arguments pass straight through. The result is the data dictionary or null.
         */
        @Override
        public Object value(String key, String name, String id) {
            BKScriptContext context = (BKScriptContext)this.context;
            return this.mCatalog.scriptValueForKey(context, key, name, id);
        }

        /**
         * Forwards unchanged and returns the category list from scriptCategoriesForKey.
         */
        @Override
        public ArrayList<String> categories(String key, String name, String id) {
            BKScriptContext context = (BKScriptContext)this.context;
            return this.mCatalog.scriptCategoriesForKey(context, key, name, id);
        }

        /**
         * A JS array becomes a Java list. A null value reaches scriptUpdateForKey as null and
         * resets the container.
         */
        @Override
        public void update(String key, String name, JSValue dataArray) {
            BKScriptContext context = (BKScriptContext) this.context;
            this.mCatalog.scriptUpdateForKey(context, key, name, this.toArray(dataArray));
        }

        /**
         * The JS object is converted to a HashMap before submission. A null value is passed on as
         * null.
         */
        @Override
        public void submit(String key, String name, String id, JSValue dataDict) {
            BKScriptContext context = (BKScriptContext) this.context;
            this.mCatalog.scriptSubmitForKey(context, key, name, id, this.toDictionary(dataDict));
        }

        /**
         * Forwards removal by key, name and id unchanged.
         */
        @Override
        public void remove(String key, String name, String id) {
            BKScriptContext context = (BKScriptContext) this.context;
            this.mCatalog.scriptRemoveForKey(context, key, name, id);
        }

        /**
         * The id is taken only when it is a JS string. Anything else becomes null and retags the
         * whole named container.
         */
        @Override
        public void categorize(String key, String name, JSValue id, JSValue categoriesToAdd, JSValue categoriesToRemove) {
            BKScriptContext context = (BKScriptContext) this.context;
            this.mCatalog.scriptCategorizeForKey(context, key, name, this.toString(id),
                    this.toArray(categoriesToAdd), this.toArray(categoriesToRemove));
        }

        /**
         * A null JSValue becomes null rather than an empty map.
         */
        private HashMap<String, Object> toDictionary(JSValue jsvalue) {
            return jsvalue != null ? JSValueUtils.toDictionary(jsvalue) : null;
        }

        private ArrayList<Object> toArray(JSValue jsvalue) {
            return jsvalue != null ? JSValueUtils.toArray(jsvalue) : null;
        }

        /**
         * Only genuine JS strings convert. Numbers, booleans and other values come back as null
         * instead of their text form.
         */
        private String toString(JSValue jsvalue) {
            String result = null;
            if (jsvalue != null && jsvalue.isString()) {
                result = jsvalue.toString();
            }
            return result;
        }
}
    /**
     * The calls scripts can make on a catalog bridge. Key selects the container or entity kind,
     * name the container, and the JSValue parameters carry optional or structured arguments that
     * Bridge converts.
     */
    public interface Export {
        int count(String key, String name, JSValue category, JSValue membership);
        ArrayList<Object> values(String key, String name, JSValue category, JSValue membership, JSValue dataRange, JSValue sortRule);
        Object value(String key, String name, String id);
        ArrayList<String> categories(String key, String name, String id);
        void update(String key, String name, JSValue dataArray);
        void submit(String key, String name, String id, JSValue dataDict);
        void remove(String key, String name, String id);
        void categorize(String key, String name, JSValue id, JSValue categoriesToAdd, JSValue categoriesToRemove);
}
    public enum ShowcaseMode {
    THUMBNAIL,
    LIST;

}
}
