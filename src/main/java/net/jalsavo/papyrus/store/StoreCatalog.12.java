package net.jalsavo.papyrus.store;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusImage;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;

public class StoreCatalog implements StoreCatalogExport {
    
    private boolean mAdultOnly;
    private boolean mLoginRequired;
    private boolean mNeedsNetwork;
    private boolean mUsesDatabase;
    
    private String mDefaultStore;
    private String mDefaultPoints;
    private String mDefaultLayout;
    
    private PapyrusCatalog mCatalog;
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
    
    public enum ShowcaseSortOrder { ASCENDING, DESCENDING, RANDOM, NOORDER }
    public enum ShowcaseSortType { RECOMMEND, RECENT, TITLE, AUTHOR }
    
    public DisplayUnit getDisplayUnitForReadingOfItem(StoreItem item) {
        // mReadings maps a kind such as "items" to a dictionary keyed by item identifier.
        HashMap<String, Object> readingsOfItems = (HashMap<String, Object>)mReadings.get("items");
        if (readingsOfItems != null) {
            HashMap<String, Object> readingsDict = BKHashMap.getDictionaryForKey(readingsOfItems, item.getIdentifier());
            if (readingsDict != null) {
                return new DisplayUnit(item.getIdentifier(), "reading", "items", readingsDict);
            }
        }
        // In-memory catalog data wins; the database is asked only when nothing was found there.
        // Calls lock on the DAO instance, so database access is serialized across threads.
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
    
    public HashMap<String, Object> getDataDictForAuxiliaryOfProduct(StoreProduct product) {
        // Same lookup order as readings: the "products" section of the auxiliary data first, then
        // the database.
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
    
    public DisplayUnit getDisplayUnitForItem(StoreItem item) {
        // mShowcases is a HashMap, so when an item appears in several showcases it is not defined
        // which one is returned.
        for (String identifier : mShowcases.keySet()) {
            // Each showcase value is expected to be a list of dictionaries; the item identifier
            // sits under "item".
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
        // An identifier held in memory counts as present without touching the database.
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
    
    public boolean isNewlyDate(Date d) {
        // newly-days defaults to "7", which is 7 * 24 * 60 * 60 = 604800 seconds.
        int newlyDays = BKString.getIntegerValue(BKHashMap.getStringForKey(mCatalog.getDataDict(), "newly-days", "7"));
        if (d != null) {
            // ontime is in seconds. A date in the future gives a negative value, which is below
            // the limit, so it counts as new. A null date is never new.
            long ontime = (new Date().getTime() - d.getTime()) / 1000;
            if (ontime < (newlyDays * 24 * 60 * 60)) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isNetworkRequired() {
        // Only the exact string "yes" counts; any other value or an absent key means false.
        String value = BKHashMap.getStringForKey(mCatalog.getDataDict(), "network-required");
        return value != null && value.equals("yes"); 
    }
    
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
    
    public InputStream getResourceStreamWithName(String name) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String path = resourceLoader.getResourcePathWithName(name);
        // A name that does not resolve to a path gives null instead of opening a stream.
        return (path != null ? resourceLoader.getStreamWithContentsOfFile(path) : null);
    }
    
    public InputStream getResourceStreamWithName(String name, String type) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();
        String path = resourceLoader.getResourcePathWithName(name, type);
        return (path != null ? resourceLoader.getStreamWithContentsOfFile(path) : null);
    }
    
    public PapyrusImage getResourceImageNamed(String name) {
        StoreResourceLoader resourceLoader = getResourceLoader();
        return resourceLoader.loadImageNamed(name);
    }
    
    public PapyrusImage getResourceImageNamed(String name, boolean usePreviews) {
        StoreResourceLoader resourceLoader = getResourceLoader();
        return resourceLoader.loadImageNamed(name, usePreviews);
    }

    private void loadDatabase() {
        String catalogResourcePath = mCatalog.getResourcePathWithName("catalog.sqlite"); 
        String catalogDataPath = mCatalog.getDataPathWithName("auxiliary.sqlite");
        // With no catalog.sqlite among the resources, the data-directory path is used instead and
        // seeded from the bundled asset when that file is absent.
        if (catalogResourcePath == null) {
            catalogResourcePath = mCatalog.getDataPathWithName("catalog.sqlite");
            if (!BKFileManager.fileExistsAtPath(catalogResourcePath)) {
                BKAssetManager.copyFileAtPath("Papyrus/auxiliary.sqlite", catalogResourcePath);
            }
        }
        // A resource database inside the bundled asset path is swapped for a copy in the data
        // directory. The copy comes from catalogs/<identifier>/catalog.sqlite and is made only
        // once; an existing copy is kept, even if the bundled one changes.
        if (catalogResourcePath.startsWith(mCatalog.getAssetPath())) {
            catalogResourcePath = mCatalog.getDataPathWithName("catalog.sqlite");
            if (!BKFileManager.fileExistsAtPath(catalogResourcePath)) {
                BKAssetManager.copyFileAtPath(String.format("catalogs/%s/catalog.sqlite", getIdentifier()), catalogResourcePath);
            }
        }
        // auxiliary.sqlite is seeded only when missing, so data already written there survives
        // reloads and discardDatabase.
        if (!BKFileManager.fileExistsAtPath(catalogDataPath)) {
            BKAssetManager.copyFileAtPath("Papyrus/auxiliary.sqlite", catalogDataPath);
        }
        // mDefaultStore is passed in here, so loadCatalogData must read default-store before it
        // calls this method.
        mCatalogDAO = CatalogDAO.initWithResourcePath(catalogResourcePath, catalogDataPath, mDefaultStore);
    }
    
    private void unloadDatabase() {
        if (mCatalogDAO != null) {
            mCatalogDAO.release();
        }
        mCatalogDAO = null;
    }
    
    private void discardDatabase() {
        // Only the data-directory copy of catalog.sqlite is removed; auxiliary.sqlite and any
        // database bundled with the resources stay in place.
        String catalogPath = mCatalog.getDataPathWithName("catalog.sqlite");
        if (BKFileManager.fileExistsAtPath(catalogPath)) {
            BKFileManager.removeItemAtPath(catalogPath);
        }
    }
    
    private void loadCatalogData() {
        // default-store, default-points and default-layout only overwrite when present, so a
        // reload without them keeps the earlier value.
        String defaultStore = BKHashMap.getStringForKey(mCatalog.getDataDict(), "default-store");
        if (defaultStore != null) {
            mDefaultStore = defaultStore;
        }
        String defaultPoints = BKHashMap.getStringForKey(mCatalog.getDataDict(), "default-points");
        if (defaultPoints != null) {
            mDefaultPoints = defaultPoints;
        }
        String defaultLayout = BKHashMap.getStringForKey(mCatalog.getDataDict(), "default-layout");
        // showcase-mode is read only as a fallback when default-layout is absent.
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
        // The old DAO is always released first, so a reload never keeps two DAOs open. When
        // uses-database is not "yes", mCatalogDAO stays null and every lookup answers from the
        // in-memory maps alone.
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

        // Each map is cleared before it is refilled, so entries dropped from the catalog data do
        // not linger across reloads.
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
        
        Object categories = BKHashMap.getObjectForKey(mCatalog.getDataDict(), "categories");
        mCategories.clear();
        if (categories != null) {
            updateCategoriesWithData(categories);
        }
        
        HashMap<String, Object> panes = BKHashMap.getSafeDictionaryForKey(mCatalog.getDataDict(), "panes");
        mPanes.clear();
        mCategorizedPanes.clear();
        for (String identifier : panes.keySet()) {
            // Each list is copied into a new ArrayList so later changes to mPanes do not alter the
            // catalog's data dict. The copy is shallow, so the element dictionaries are still
            // shared.
            ArrayList<Object> pane = new ArrayList<Object>(BKHashMap.getArrayForKey(panes, identifier));
            mPanes.put(identifier, pane);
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
        
        // The single "showcase" array is stored under "__DEFAULT__" after the named showcases are
        // loaded, so it replaces any named showcase with that key.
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

        HashMap<String, Object> purchases = BKHashMap.getSafeDictionaryForKey(mCatalog.getDataDict(), "purchases");
        mPurchases.clear();
        for (String identifier : purchases.keySet()) {
            // Each entry is copied into its own HashMap so edits here leave the catalog's data
            // dict unchanged.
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
        
        // Cleared last, after all sources are reloaded, so no cached unit can refer to data from
        // before the reload.
        mDisplayUnitCache.clear();
    }
    
    private void appendAuxiliaryForDisplayUnit(DisplayUnit unit) {
        // The unit's data may name another display unit under "auxiliary"; that unit's data is
        // appended to this one's. Nothing happens when the key is absent or the unit is not found.
        String identifier = BKHashMap.getStringForKey(unit.getDataDict(), "auxiliary");
        if (identifier != null) {
            DisplayUnit auxiliary = getDisplayUnitForIdentifier(identifier);
            if (auxiliary != null) {
                HashMap<String, Object> aux = auxiliary.getDataDict();
                unit.appendDataDict(aux);
            }
        }
    }
    
    /**
     * RECOMMEND and RECENT both sort by "id".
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
    
    public static Comparator<HashMap<String, Object>> getComparatorForSortKey(final String sortKey, ShowcaseSortOrder sortOrder) {
        // An order outside these cases leaves the comparator null.
        Comparator<HashMap<String, Object>> comparator = null;
        // NOORDER sorts the same as ASCENDING.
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
            comparator = new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
                    String lhsValue = BKHashMap.getStringForKey(lhs, sortKey);
                    String rhsValue = BKHashMap.getStringForKey(rhs, sortKey);
                    // Descending order comes from swapping the arguments, not from negating the
                    // result.
                    return BKString.compareTo(rhsValue, lhsValue);
                }
            };
        } else if (sortOrder == ShowcaseSortOrder.RANDOM) {
            comparator = new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
                    Random random = new Random();
                    int value = random.nextInt(2) + 1;
                    return ((value % 2) == 0 ? -1 : 1);
                }
            };
        }
        return comparator;
    }
    
}
