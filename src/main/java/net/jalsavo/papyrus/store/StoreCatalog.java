package net.jalsavo.papyrus.store;

import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BaseKit;

/**
 * Wraps a PapyrusCatalog and keeps in-memory maps of store objects keyed by identifier. The update
 * methods fill these maps, and reset methods empty them in place.
 */
public class StoreCatalog implements StoreCatalogExport {
    private PapyrusCatalog mCatalog;
    protected boolean mLocked;
    private boolean mUsesDatabase;
    private boolean mLoginRequired;
    private boolean mAdultOnly;
    private boolean mNeedsNetwork;
    private boolean mNeedsToUpdate;
    private String mDefaultStore;
    private String mDefaultPoints;
    private String mDefaultLayout;
    protected StoreResourceLoader mResourceLoader;
    protected CatalogHistory mHistory;
    protected CatalogDAO mCatalogDAO;
    protected HashMap<String, StoreProduct> mProducts;
    protected HashMap<String, StoreSeries> mSeries;
    protected HashMap<String, StoreItem> mItems;
    protected HashMap<String, StoreMembership> mMemberships;
    protected HashMap<String, StorePoints> mPoints;
    protected HashMap<String, StoreEvent> mEvents;
    protected HashMap<String, StoreApp> mApps;
    protected HashMap<String, StoreAd> mAds;
    protected HashMap<String, StoreNotification> mNotifications;
    protected HashMap<String, Object> mSubviews;
    protected HashMap<String, Object> mSubcatalogs;
    protected HashMap<String, Object> mCategories;
    protected HashMap<String, Object> mPanes;
    protected HashMap<String, Object> mCategorizedPanes;
    protected HashMap<String, Object> mBanners;
    protected HashMap<String, Object> mCategorizedBanners;
    protected HashMap<String, Object> mShowcases;
    protected HashMap<String, Object> mCategorizedShowcases;
    protected HashMap<String, Object> mCollections;
    protected HashMap<String, Object> mCategorizedCollections;
    protected HashMap<String, Object> mPurchases;
    protected HashMap<String, Object> mPromos;
    protected HashMap<String, Object> mReadings;
    protected HashMap<String, Object> mAuxiliary;
    protected HashMap<String, Object> mDisplayUnitCache;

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
        // This runs only after every map has been created, so anything it reaches can assume the
        // maps are non-null. Keep it as the last step.
        loadCatalogData();
    }

    public StoreResourceLoader getResourceLoader() {
        // The loader is created lazily. resetResourceLoader sets it back to null, so the next call
        // here builds a fresh loader bound to the current data.
        if (mResourceLoader == null) {
            mResourceLoader = new StoreResourceLoader(this);
        }
        return mResourceLoader;
    }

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

    public boolean isEmbeded() {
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

    public String getTrackCode() {
        // Falls back to the catalog identifier when "track-code" is absent.
        return BKHashMap.getStringForKey(mCatalog.getDataDict(), "track-code", mCatalog.getIdentifier());
    }

    public ArrayList<String> getRelatedCatalogs() {
        // "related-catalogs" may be a plain string or an array. The string form is checked first
        // and turned into a list by getArrayWithObjects. If the key is absent, the array lookup is
        // returned.
        String relatedCatalogs = BKHashMap.getStringForKey(mCatalog.getDataDict(), "related-catalogs");
        return relatedCatalogs != null ? BKArrayList.getArrayWithObjects(relatedCatalogs) : BKHashMap.getArrayForKey(mCatalog.getDataDict(), "related-catalogs");
    }

    public ArrayList<String> getOrientations() {
        // Same string-or-array handling as getRelatedCatalogs, applied to "orientations".
        String orientations = BKHashMap.getStringForKey(mCatalog.getDataDict(), "orientations");
        return orientations != null ? BKArrayList.getArrayWithObjects(orientations) : BKHashMap.getArrayForKey(mCatalog.getDataDict(), "orientations");
    }

    public String getRequiredAppVersion() {
        return BKHashMap.getStringForKey(mCatalog.getDataDict(), "required-app-version");
    }

    public String getRecentAppVersion() {
        return BKHashMap.getStringForKey(mCatalog.getDataDict(), "recent-app-version");
    }

    public String getPrivacyVersion() {
        return BKHashMap.getStringForKey(mCatalog.getDataDict(), "privacy-version");
    }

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

    public Uri getBgmURL() {
        String bgm = BKHashMap.getStringForKey(mCatalog.getDataDict(), "bgm");
        // Returns null both when "bgm" is missing and when the name can't be resolved under
        // "Audios".
        if (bgm != null) {
            String path = mCatalog.getResourcePathWithName(bgm, "Audios");
            if (path != null) {
                return Uri.fromFile(new File(path));
            }
        }
        return null;
    }

    public ArrayList<StoreProduct> getProductList() {
        // Returns a new list on each call, so changing it does not touch mProducts. The order
        // follows HashMap iteration, not insertion order. The same holds for the other list
        // getters below.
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

    public void setLastUpdatedDate(Date lastUpdatedDate) {
        SharedPreferences pref = BaseKit.getSharedPreferences("StoreCatalog");
        // Each catalog has its own key, e.g. identifier "comics" gives
        // "StoreCatalog:comics:LastUpdatedDate". The getter must build exactly the same string.
        // lastUpdatedDate must be non-null.
        String key = String.format("StoreCatalog:%s:LastUpdatedDate", mCatalog.getIdentifier());

        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, lastUpdatedDate.getTime());
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public Date getLastUpdatedDate() {
        SharedPreferences pref = BaseKit.getSharedPreferences("StoreCatalog");
        String key = String.format("StoreCatalog:%s:LastUpdatedDate", mCatalog.getIdentifier());
        // A catalog that was never updated reads as Date(0), the epoch, so any real update time
        // compares later.
        long lastUpdatedDate = pref.getLong(key, new Date(0).getTime());
        return new Date(lastUpdatedDate);
    }

    public void setNeedsToUpdate(boolean needsToUpdate) {
        mNeedsToUpdate = needsToUpdate;
    }

    public boolean needsToUpdate() {
        return mNeedsToUpdate;
    }

    public String getUniqueKey() {
        // Identifier and version joined by a colon, e.g. "comics" at version "1.2" gives
        // "comics:1.2". A new version therefore yields a new key.
        return String.format("%s:%s", mCatalog.getIdentifier(), mCatalog.getVersion());
    }

    public void reloadData() {
        // The order matters. The catalog data is reloaded first, then the old database is dropped,
        // then the store data is rebuilt from the fresh catalog. The resource loader is reset
        // last, so later lookups don't use caches from the old data.
        mCatalog.reloadData();
        discardDatabase();
        loadCatalogData();
        resetResourceLoader();
    }

    public void updateWithZippedFile(String filePath) {
        // The database is unloaded before the zipped file replaces the catalog's contents and is
        // discarded only afterwards. After that, the same rebuild sequence as reloadData runs.
        unloadDatabase();
        mCatalog.updateWithZippedFile(filePath);
        discardDatabase();
        loadCatalogData();
        resetResourceLoader();
    }

    public void resetResourceLoader() {
        // The old loader's cache is cleared before the reference is dropped. Any holder of the old
        // loader then sees an empty cache.
        if (mResourceLoader != null) {
            mResourceLoader.clearCache();
        }
        mResourceLoader = null;
    }

    public void discard() {
        // Drops the catalog, its database and the resource loader. The in-memory maps are left as
        // they are.
        mCatalog.discard();
        discardDatabase();
        resetResourceLoader();
    }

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

    public boolean isQuiz() {
        return mCatalog.getType().equals("quiz");
    }

    public DisplayUnit getAutorun() {
        HashMap<String, Object> dataDict = BKHashMap.getDictionaryForKey(mCatalog.getDataDict(), "autorun");
        // A synthetic unit with identifier "__AUTORUN__". It is null when "autorun" is missing or
        // not a dictionary.
        return dataDict != null ? new DisplayUnit("__AUTORUN__", "catalog", mCatalog.getIdentifier(), dataDict) : null;
    }

    public boolean hasNewNotices() {
        String value = BKHashMap.getStringForKey(mCatalog.getDataDict(), "has-new-notices");
        // Only the exact string "yes" counts; any other value, or none, is false.
        return value != null && value.equals("yes");
    }

    public void updateProductsWithData(HashMap<String, Object> productsDict) {
        // Merges into mProducts. An identifier already present is replaced, and products absent
        // from productsDict are kept. The other update methods below merge the same way.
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

            StoreProduct product = new StoreProduct(productIdentifier, stores, freeOfCharge, items, productDict);
            mProducts.put(productIdentifier, product);
        }
    }

    public void updateSeriesWithData(HashMap<String, Object> seriesDict) {
        for (String seriesIdentifier : seriesDict.keySet()) {
            HashMap<String, Object> aSeriesDict = BKHashMap.getDictionaryForKey(seriesDict, seriesIdentifier);
            String title = BKHashMap.getStringForKey(aSeriesDict, "title");
            StoreSeries series = new StoreSeries(seriesIdentifier, title, aSeriesDict);
            mSeries.put(seriesIdentifier, series);
        }
    }

    public void updateItemsWithData(HashMap<String, Object> itemsDict) {
        for (String itemIdentifier : itemsDict.keySet()) {
            HashMap<String, Object> itemDict = BKHashMap.getDictionaryForKey(itemsDict, itemIdentifier);
            String title = BKHashMap.getStringForKey(itemDict, "title");
            ArrayList<String> series = BKHashMap.getArrayForKey(itemDict, "series");
            StoreItem item = new StoreItem(itemIdentifier, title, series, itemDict);
            mItems.put(itemIdentifier, item);
        }
    }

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

    public void updateCategoriesWithData(Object categoriesData) {
        // A bare list is stored under "__DEFAULT__". A map is merged one subcatalog at a time,
        // replacing any entries with the same name. Any other type is ignored.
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

    public void resetPanesOfName(String panesName) {
        // The list and the category map are cleared in place rather than removed. They stay
        // registered under panesName for later appends.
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
     * Appends to what is already stored, so call resetPanesOfName first to replace the contents.
     * panesData must be non-null.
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
     * Builds the category index. Each unit's data dict is added to the list of every category
     * named in its "categories" array. For example, a unit with ["new", "sale"] is placed under
     * both "new" and "sale", and both lists hold the same dict. The index is not cleared here, so
     * results add to any earlier entries.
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
            // The safe lookup lets units without "categories" pass through with no entries.
            ArrayList<String> categories = BKHashMap.getSafeArrayForKey(dataDict, "categories");
            for (String identifier : categories) {
                ArrayList<Object> panes = (ArrayList) categoryDict.get(identifier);
                if (panes == null) {
                    panes = new ArrayList<>();
                    categoryDict.put(identifier, panes);
                }
                panes.add(dataDict);
            }
            // The key is removed only after indexing. The category lists then hold dicts that no
            // longer carry it.
            dataDict.remove("categories");
        }
    }

    /**
     * Clears just one category's list. The map and the other categories are untouched.
     */
    public void resetCategoriezedPanesOfName(String panesName, String category) {
        HashMap<String, Object> categoryDict = (HashMap)mCategorizedPanes.get(panesName);
        if (categoryDict != null) {
            ArrayList<Object> panes = (ArrayList) categoryDict.get(category);
            if (panes != null) {
                panes.clear();
            }
        }
    }

    /**
     * Creates the per-name map and the category list on demand, then appends. panesData must be
     * non-null.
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

    public void resetBannerOfName(String bannerName) {
        // Same in-place clearing as resetPanesOfName, applied to banners.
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
     * Appends, like updatePanesOfNameWithData. Reset first to replace. bannerData must be
     * non-null.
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
     * Same indexing as updateCategoryForPanesOfName. Each banner's dict is added to every listed
     * category, then its "categories" key is removed.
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
     * Clears only the given category's banner list.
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
     * Creates missing levels on demand and appends bannerData, which must be non-null.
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

    public void resetShowcaseOfName(String showcaseName) {
        // Same in-place clearing as the panes and banners, applied to showcases.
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
     * Appends to the stored showcase. Reset first to replace. showcaseData must be non-null.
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
     * Same category indexing as for panes and banners. Each showcase unit's dict is shared by
     * every category it names, and its "categories" key is removed afterwards.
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

}
