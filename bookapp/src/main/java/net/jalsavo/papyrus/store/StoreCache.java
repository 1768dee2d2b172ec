/*
 * Keeps nine in-memory maps of store records keyed by identifier, each backed by one XML file per
 * record in its own subdirectory of the base path. A getter looks in its map first and, on a miss
 * when cacheOnly is false, reads the record's file, builds the record and stores it in the map. A
 * cache method puts a record in its map and, if asked, writes the record's data dictionary to the
 * same path the loader reads. Each map is also the lock for its own kind, and the load or save for
 * that kind runs while the lock is held, so one kind never blocks another. clearAllCache empties
 * only the maps and discardAllCache deletes only the directories, so dropping both memory and disk
 * needs both calls.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAsyncWriter;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.payment.PaymentProduct;

public class StoreCache {

    /**
     * Root for all record files; products go under mBasePath/products, series under
     * mBasePath/series, and so on. The constructor creates it if it does not exist.
     */
    private String mBasePath;
    /**
     * Read only when a product file is loaded with no usable "stores" list and is not free of
     * charge; it becomes that product's single store.
     */
    protected String mDefaultStore;

    /**
     * Maps identifier to the record loaded or cached for it. Each of these maps is also the
     * monitor that its getter, cache and clear methods synchronize on, so access to it must stay
     * inside synchronized (map) blocks.
     */
    protected HashMap<String,StoreProduct> mProductCache;
    protected HashMap<String,StoreSeries> mSeriesCache;
    protected HashMap<String,StoreItem> mItemCache;
    protected HashMap<String,StoreMembership> mMembershipCache;
    protected HashMap<String,StorePoints> mPointsCache;
    protected HashMap<String,StoreEvent> mEventCache;
    protected HashMap<String,StoreApp> mAppCache;
    protected HashMap<String,StoreAd> mAdCache;
    protected HashMap<String,StoreNotification> mNotificationCache;

    /**
     * The maps start empty; nothing is read from disk until a getter misses with cacheOnly set to
     * false.
     */
    public StoreCache(String basePath, String defaultStore) {
        // Prepare base directory.
        mBasePath = basePath;
        mDefaultStore = defaultStore;

        if (! BKFileManager.directoryExistsAtPath(mBasePath))
            BKFileManager.createDirectoryAtPath(mBasePath, true);

        // Initialize cache.
        mProductCache = new HashMap<String,StoreProduct>();
        mSeriesCache = new HashMap<String,StoreSeries>();
        mItemCache = new HashMap<String,StoreItem>();
        mMembershipCache = new HashMap<String,StoreMembership>();
        mPointsCache = new HashMap<String,StorePoints>();
        mEventCache = new HashMap<String,StoreEvent>();
        mAppCache = new HashMap<String,StoreApp>();
        mAdCache = new HashMap<String,StoreAd>();
        mNotificationCache = new HashMap<String,StoreNotification>();
    }

    /**
     * Deletes the on-disk directory of every kind, but records already in the maps stay and are
     * still returned by the getters until clearAllCache runs. The names here must match the
     * subdirectory names used by the path helpers below, so a new record kind needs an entry in
     * both places. No map lock is held here.
     */
    public void discardAllCache() {
        String[] dirs = new String[] { "products", "series", "items", "memberships", "points", "events", "apps", "ads", "notifications" };
        for (String dir : dirs) {
            String dirpath = BKString.getStringByAppendingPathComponent(mBasePath, dir);
            BKFileManager.removeItemAtPath(dirpath);
        }
    }

    /**
     * Empties every map but leaves the files, so the next getter call with cacheOnly false reloads
     * records from disk. Each map is locked and cleared on its own, so a reader may briefly see
     * one kind cleared and another not yet.
     */
    public void clearAllCache() {
        clearProductCache();
        clearSeriesCache();
        clearItemCache();
        clearMembershipCache();
        clearPointsCache();
        clearEventCache();
        clearAppCache();
        clearAdCache();
        clearNotificationCache();
    }

	//------------------------------
    // Record Retrieval
    //------------------------------

    public StoreProduct getProductForIdentifier(String identifier, boolean cacheOnly) {
        // Holding the map lock across the file load means two threads asking for the same missing
        // identifier load the file only once, but it also stalls every other product lookup while
        // the file is read.
        synchronized (mProductCache) {
            StoreProduct obj = mProductCache.get(identifier);
            if (obj == null) {
	            // With cacheOnly true a miss returns null without touching the disk, even if the
	            // record's file exists.
	            if (cacheOnly) {
	                return null;
	            }
	
	            obj = loadProductForIdentifier(identifier);
	            // No file means null, and nothing is stored for the miss, so every later lookup of
	            // that identifier checks the disk again.
	            if (obj == null) {
	                return null;
	            }
	
	            // Example: "p1" is not in the map and products/p1.xml exists, so the file is
	            // loaded, stored under "p1" and returned; the next call for "p1" returns that same
	            // object from the map.
	            mProductCache.put(identifier, obj);
            }
            return obj;
        }
    }

    public StoreSeries getSeriesForIdentifier(String identifier, boolean cacheOnly) {
        // Same lookup-then-load pattern as products, with the series map as lock and the series
        // directory as source.
        synchronized (mSeriesCache) {
            StoreSeries obj = mSeriesCache.get(identifier);
            if (obj == null) {
	            if (cacheOnly) {
	                return null;
	            }
	
	            obj = loadSeriesForIdentifier(identifier);
	            if (obj == null) {
	                return null;
	            }
	
	            mSeriesCache.put(identifier, obj);
            }
            return obj;
        }
    }

    /**
     * Same pattern for items; a loaded item keeps whatever "series" list its file holds.
     */
    public StoreItem getItemForIdentifier(String identifier, boolean cacheOnly) {
        synchronized (mItemCache) {
            StoreItem obj = mItemCache.get(identifier);
            if (obj == null) {
	            if (cacheOnly) {
	                return null;
	            }
	
	            obj = loadItemForIdentifier(identifier);
	            if (obj == null) {
	                return null;
	            }
	
	            mItemCache.put(identifier, obj);
            }
            return obj;
        }
    }

    /**
     * Same pattern for memberships, read from the memberships directory.
     */
    public StoreMembership getMembershipForIdentifier(String identifier, boolean cacheOnly) {
        synchronized (mMembershipCache) {
            StoreMembership obj = mMembershipCache.get(identifier);
            if (obj == null) {
	            if (cacheOnly) {
	                return null;
	            }
	
	            obj = loadMembershipForIdentifier(identifier);
	            if (obj == null) {
	                return null;
	            }
	
	            mMembershipCache.put(identifier, obj);
            }
            return obj;
        }
    }

    /**
     * Same pattern for points records, read from the points directory.
     */
    public StorePoints getPointsForIdentifier(String identifier, boolean cacheOnly) {
        synchronized (mPointsCache) {
            StorePoints obj = mPointsCache.get(identifier);
            if (obj == null) {
	            if (cacheOnly) {
	                return null;
	            }
	
	            obj = loadPointsForIdentifier(identifier);
	            if (obj == null) {
	                return null;
	            }
	
	            mPointsCache.put(identifier, obj);
            }
            return obj;
        }
    }

    /**
     * Same pattern for events, read from the events directory.
     */
    public StoreEvent getEventForIdentifier(String identifier, boolean cacheOnly) {
        synchronized (mEventCache) {
            StoreEvent obj = mEventCache.get(identifier);
            if (obj == null) {
	            if (cacheOnly) {
	                return null;
	            }
	
	            obj = loadEventForIdentifier(identifier);
	            if (obj == null) {
	                return null;
	            }
	
	            mEventCache.put(identifier, obj);
            }
            return obj;
        }
    }

    /**
     * Same pattern for app records, read from the apps directory.
     */
    public StoreApp getAppForIdentifier(String identifier, boolean cacheOnly) {
        synchronized (mAppCache) {
            StoreApp obj = mAppCache.get(identifier);
            if (obj == null) {
	            if (cacheOnly) {
	                return null;
	            }
	
	            obj = loadAppForIdentifier(identifier);
	            if (obj == null) {
	                return null;
	            }
	
	            mAppCache.put(identifier, obj);
            }
            return obj;
        }
    }

    /**
     * Same pattern for ads, read from the ads directory.
     */
    public StoreAd getAdForIdentifier(String identifier, boolean cacheOnly) {
        synchronized (mAdCache) {
            StoreAd obj = mAdCache.get(identifier);
            if (obj == null) {
	            if (cacheOnly) {
	                return null;
	            }
	
	            obj = loadAdForIdentifier(identifier);
	            if (obj == null) {
	                return null;
	            }
	
	            mAdCache.put(identifier, obj);
            }
            return obj;
        }
    }

    /**
     * Same pattern for notifications, read from the notifications directory.
     */
    public StoreNotification getNotificationForIdentifier(String identifier, boolean cacheOnly) {
        synchronized (mNotificationCache) {
            StoreNotification obj = mNotificationCache.get(identifier);
            if (obj == null) {
	            if (cacheOnly) {
	                return null;
	            }
	
	            obj = loadNotificationForIdentifier(identifier);
	            if (obj == null) {
	                return null;
	            }
	
	            mNotificationCache.put(identifier, obj);
            }
            return obj;
        }
    }

	//------------------------------
    // Saving Records
	//------------------------------

    public void cacheProduct(StoreProduct value, boolean persistent) {
        // value must not be null, since its identifier is read at once. Before the new record
        // replaces the old one, each payment product attached to the old record for one of its
        // stores is copied onto the new record for that store. This way, fresh product data put
        // here keeps the payment information gathered earlier.
        synchronized (mProductCache) {
            StoreProduct cachedProduct = mProductCache.get(value.getIdentifier());
            if (cachedProduct != null) {
                for (String store : cachedProduct.getStores()) {
                    PaymentProduct paymentProduct = cachedProduct.getPaymentProductForStore(store);
                    // Stores with no payment product on the old record are skipped, so any payment
                    // product already set on value for those stores is kept.
                    if (paymentProduct != null)
                        value.setPaymentProduct(paymentProduct,store);
                }
            }

            mProductCache.put(value.getIdentifier(), value);
            // The write happens inside the lock, so another thread cannot cache a newer version of
            // this product between the put and the save.
            if (persistent)
            	saveProduct(value);
        }
    }

    public void cacheSeries(StoreSeries value, boolean persistent) {
        synchronized (mSeriesCache) {
            // Unlike products, the old entry is simply replaced; nothing from it is carried over.
            mSeriesCache.put(value.getIdentifier(), value);
	        if (persistent) {
	        	saveSeries(value);
	        }
        }
    }

    /**
     * Replaces any cached item with this identifier; persistent also writes it to
     * items/<identifier>.xml.
     */
    public void cacheItem(StoreItem value, boolean persistent) {
        synchronized (mItemCache) {
            mItemCache.put(value.getIdentifier(), value);
	        if (persistent) {
	        	saveItem(value);
	        }
        }
    }

    /**
     * Replaces any cached membership; persistent also writes it to the memberships directory.
     */
    public void cacheMembership(StoreMembership value, boolean persistent) {
        synchronized (mMembershipCache) {
            mMembershipCache.put(value.getIdentifier(), value);
	        if (persistent) {
	        	saveMembership(value);
	        }
        }
    }

    /**
     * Replaces any cached points record; persistent also writes it to the points directory.
     */
    public void cachePoints(StorePoints value, boolean persistent) {
        synchronized (mPointsCache) {
            mPointsCache.put(value.getIdentifier(), value);
	        if (persistent) {
	        	savePoints(value);
	        }
        }
    }

    /**
     * Replaces any cached event; persistent also writes it to the events directory.
     */
    public void cacheEvent(StoreEvent value, boolean persistent) {
        synchronized (mEventCache) {
            mEventCache.put(value.getIdentifier(), value);
	        if (persistent) {
	        	saveEvent(value);
	        }
        }
    }

    /**
     * Replaces any cached app record; persistent also writes it to the apps directory.
     */
    public void cacheApp(StoreApp value, boolean persistent) {
        synchronized (mAppCache) {
            mAppCache.put(value.getIdentifier(), value);
	        if (persistent) {
	        	saveApp(value);
	        }
        }
    }

    /**
     * Replaces any cached ad; persistent also writes it to the ads directory.
     */
    public void cacheAd(StoreAd value, boolean persistent) {
        synchronized (mAdCache) {
            mAdCache.put(value.getIdentifier(), value);
	        if (persistent) {
	        	saveAd(value);
	        }
        }
    }

    /**
     * Replaces any cached notification; persistent also writes it to the notifications directory.
     */
    public void cacheNotification(StoreNotification value, boolean persistent) {
        synchronized (mNotificationCache) {
            mNotificationCache.put(value.getIdentifier(), value);
	        if (persistent) {
	        	saveNotification(value);
	        }
        }
    }

	//------------------------------
	// Destroying Records
	//------------------------------

    private void clearProductCache() {
        // The clear methods are private and are reached only through clearAllCache; they empty
        // memory and leave files alone.
        synchronized (mProductCache) {
            mProductCache.clear();
        }
    }

    private void clearSeriesCache() {
        synchronized (mSeriesCache) {
            mSeriesCache.clear();
        }
    }

    private void clearItemCache() {
        synchronized (mItemCache) {
            mItemCache.clear();
        }
    }

    private void clearMembershipCache() {
        synchronized (mMembershipCache) {
            mMembershipCache.clear();
        }
    }

    private void clearPointsCache() {
        synchronized (mPointsCache) {
            mPointsCache.clear();
        }
    }

    private void clearEventCache() {
        synchronized (mEventCache) {
            mEventCache.clear();
        }
    }

    private void clearAppCache() {
        synchronized (mAppCache) {
            mAppCache.clear();
        }
    }

    private void clearAdCache() {
        synchronized (mAdCache) {
            mAdCache.clear();
        }
    }

    private void clearNotificationCache() {
        synchronized (mNotificationCache) {
            mNotificationCache.clear();
        }
    }

    //------------------------------
    // Store record
    //------------------------------

    private StoreProduct loadProductForIdentifier(String identifier) {
        // Building the path also creates the products directory, so even a load that finds no file
        // leaves that directory in place.
        String path = getPathForProductWithIdentifier(identifier);
        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap<String,Object> dict = BKHashMap.getDictionaryWithContentsOfFile(path);
            // Fields missing from the file come back as null or false through the BKHashMap
            // helpers, and itemIDs is passed on as is, even when null.
            ArrayList<String> stores = BKHashMap.getArrayForKey(dict, "stores");
            boolean freeOfCharge = BKHashMap.getBoolForKey(dict, "free-of-charge");
            ArrayList<String> itemIDs = BKHashMap.getArrayForKey(dict, "items");

            // A missing or empty "stores" list falls back to a single store. A free-of-charge
            // product with no stores gets ["jalsavo"], and any other product gets [mDefaultStore].
            if (stores == null || stores.size() == 0) {
                // Example: a file with no "stores" key, "free-of-charge" false, and mDefaultStore
                // "store-a" yields a product whose stores list is ["store-a"].
                stores = BKArrayList.getArrayWithObjects(new String[]{ (freeOfCharge ? "jalsavo" : mDefaultStore) });
            }

            return new StoreProduct(identifier, stores, freeOfCharge, itemIDs, dict);
        }
        return null;
    }

    private void saveProduct(StoreProduct product) {
        // Writes the record's data dictionary to the same path the loader reads, so a later load
        // rebuilds the product from that dictionary.
        BKAsyncWriter asyncWriter = BKAsyncWriter.getSharedWriter();
        String path = getPathForProductWithIdentifier(product.getIdentifier());
        asyncWriter.writeToFileWithObject(path, product.getDataDict());
    }

    /**
     * The identifier goes into the filename verbatim: identifier "p1" gives
     * <base>/products/p1.xml.
     */
    private String getPathForProductWithIdentifier(String identifier) {
        String dirpath = BKString.getStringByAppendingPathComponent(mBasePath, "products");
        String filename = String.format("%s.xml",identifier);

        // Needed because discardAllCache removes these directories; the next save or load
        // recreates the directory before using the path.
        if (! BKFileManager.directoryExistsAtPath(dirpath))
            BKFileManager.createDirectoryAtPath(dirpath, true);

        return BKString.getStringByAppendingPathComponent(dirpath,filename);
    }

    private StoreSeries loadSeriesForIdentifier(String identifier) {
        String path = getPathForSeriesWithIdentifier(identifier);
        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap<String,Object> dict = BKHashMap.getDictionaryWithContentsOfFile(path);

            // A file without "title" gives a null title, and a non-string value makes this cast
            // throw ClassCastException.
            String title = (String)dict.get("title");
            return new StoreSeries(identifier, title, dict);
        }
        return null;
    }

    private void saveSeries(StoreSeries series) {
        BKAsyncWriter asyncWriter = BKAsyncWriter.getSharedWriter();
        String path = getPathForSeriesWithIdentifier(series.getIdentifier());
        asyncWriter.writeToFileWithObject(path, series.getDataDict());
    }

    private String getPathForSeriesWithIdentifier(String identifier) {
        String dirpath = BKString.getStringByAppendingPathComponent(mBasePath, "series");
        String filename = String.format("%s.xml",identifier);

        if (! BKFileManager.directoryExistsAtPath(dirpath))
            BKFileManager.createDirectoryAtPath(dirpath, true);

        return BKString.getStringByAppendingPathComponent(dirpath,filename);
    }

    private StoreItem loadItemForIdentifier(String identifier) {
        String path = getPathForItemWithIdentifier(identifier);
        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap<String,Object> dict = BKHashMap.getDictionaryWithContentsOfFile(path);

            String title = (String)dict.get("title");
            // The list is cast without checking its elements, so a wrong element type would only
            // fail later, where the strings are used.
            ArrayList<String> series = (ArrayList<String>)dict.get("series");
            return new StoreItem(identifier, title, series, dict);
        }
        return null;
    }

    private void saveItem(StoreItem item) {
        BKAsyncWriter asyncWriter = BKAsyncWriter.getSharedWriter();
        String path = getPathForItemWithIdentifier(item.getIdentifier());
        asyncWriter.writeToFileWithObject(path, item.getDataDict());
    }

    private String getPathForItemWithIdentifier(String identifier) {
        String dirpath = BKString.getStringByAppendingPathComponent(mBasePath, "items");
        String filename = String.format("%s.xml",identifier);

        if (! BKFileManager.directoryExistsAtPath(dirpath))
            BKFileManager.createDirectoryAtPath(dirpath, true);

        return BKString.getStringByAppendingPathComponent(dirpath,filename);
    }

    /**
     * Membership records are built from the title and the full dictionary, like series.
     */
    private StoreMembership loadMembershipForIdentifier(String identifier) {
        String path = getPathForMembershipWithIdentifier(identifier);
        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap<String,Object> dict = BKHashMap.getDictionaryWithContentsOfFile(path);

            String title = (String)dict.get("title");
            return new StoreMembership(identifier, title, dict);
        }
        return null;
    }

    private void saveMembership(StoreMembership obj) {
        BKAsyncWriter asyncWriter = BKAsyncWriter.getSharedWriter();
        String path = getPathForMembershipWithIdentifier(obj.getIdentifier());
        asyncWriter.writeToFileWithObject(path, obj.getDataDict());
    }

    /**
     * Gives <base>/memberships/<identifier>.xml and creates that directory if needed.
     */
    private String getPathForMembershipWithIdentifier(String identifier) {
        String dirpath = BKString.getStringByAppendingPathComponent(mBasePath, "memberships");
        String filename = String.format("%s.xml",identifier);

        if (! BKFileManager.directoryExistsAtPath(dirpath))
            BKFileManager.createDirectoryAtPath(dirpath, true);

        return BKString.getStringByAppendingPathComponent(dirpath,filename);
    }

    /**
     * Loads a points record from its file; returns null when the file is absent.
     */
    private StorePoints loadPointsForIdentifier(String identifier) {
        String path = getPathForPointsWithIdentifier(identifier);
        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap<String,Object> dict = BKHashMap.getDictionaryWithContentsOfFile(path);

            String title = (String)dict.get("title");
            return new StorePoints(identifier, title, dict);
        }
        return null;
    }

    private void savePoints(StorePoints obj) {
        BKAsyncWriter asyncWriter = BKAsyncWriter.getSharedWriter();
        String path = getPathForPointsWithIdentifier(obj.getIdentifier());
        asyncWriter.writeToFileWithObject(path, obj.getDataDict());
    }

    /**
     * Gives <base>/points/<identifier>.xml and creates that directory if needed.
     */
    private String getPathForPointsWithIdentifier(String identifier) {
        String dirpath = BKString.getStringByAppendingPathComponent(mBasePath, "points");
        String filename = String.format("%s.xml",identifier);

        if (! BKFileManager.directoryExistsAtPath(dirpath))
            BKFileManager.createDirectoryAtPath(dirpath, true);

        return BKString.getStringByAppendingPathComponent(dirpath,filename);
    }

    /**
     * Loads an event from its file; returns null when the file is absent.
     */
    private StoreEvent loadEventForIdentifier(String identifier) {
        String path = getPathForEventWithIdentifier(identifier);
        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap<String,Object> dict = BKHashMap.getDictionaryWithContentsOfFile(path);

            String title = (String)dict.get("title");
            return new StoreEvent(identifier, title, dict);
        }
        return null;
    }

    private void saveEvent(StoreEvent obj) {
        BKAsyncWriter asyncWriter = BKAsyncWriter.getSharedWriter();
        String path = getPathForEventWithIdentifier(obj.getIdentifier());
        asyncWriter.writeToFileWithObject(path, obj.getDataDict());
    }

    /**
     * Gives <base>/events/<identifier>.xml and creates that directory if needed.
     */
    private String getPathForEventWithIdentifier(String identifier) {
        String dirpath = BKString.getStringByAppendingPathComponent(mBasePath, "events");
        String filename = String.format("%s.xml",identifier);

        if (! BKFileManager.directoryExistsAtPath(dirpath))
            BKFileManager.createDirectoryAtPath(dirpath, true);

        return BKString.getStringByAppendingPathComponent(dirpath,filename);
    }

    /**
     * Loads an app record from its file; returns null when the file is absent.
     */
    private StoreApp loadAppForIdentifier(String identifier) {
        String path = getPathForAppWithIdentifier(identifier);
        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap<String,Object> dict = BKHashMap.getDictionaryWithContentsOfFile(path);

            String title = (String)dict.get("title");
            return new StoreApp(identifier, title, dict);
        }
        return null;
    }

    private void saveApp(StoreApp obj) {
        BKAsyncWriter asyncWriter = BKAsyncWriter.getSharedWriter();
        String path = getPathForAppWithIdentifier(obj.getIdentifier());
        asyncWriter.writeToFileWithObject(path, obj.getDataDict());
    }

    /**
     * Gives <base>/apps/<identifier>.xml and creates that directory if needed.
     */
    private String getPathForAppWithIdentifier(String identifier) {
        String dirpath = BKString.getStringByAppendingPathComponent(mBasePath, "apps");
        String filename = String.format("%s.xml",identifier);

        if (! BKFileManager.directoryExistsAtPath(dirpath))
            BKFileManager.createDirectoryAtPath(dirpath, true);

        return BKString.getStringByAppendingPathComponent(dirpath,filename);
    }

    /**
     * Loads an ad from its file; returns null when the file is absent.
     */
    private StoreAd loadAdForIdentifier(String identifier) {
        String path = getPathForAdWithIdentifier(identifier);
        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap<String,Object> dict = BKHashMap.getDictionaryWithContentsOfFile(path);

            String title = (String)dict.get("title");
            return new StoreAd(identifier, title, dict);
        }
        return null;
    }

    private void saveAd(StoreAd obj) {
        BKAsyncWriter asyncWriter = BKAsyncWriter.getSharedWriter();
        String path = getPathForAdWithIdentifier(obj.getIdentifier());
        asyncWriter.writeToFileWithObject(path, obj.getDataDict());
    }

    /**
     * Gives <base>/ads/<identifier>.xml and creates that directory if needed.
     */
    private String getPathForAdWithIdentifier(String identifier) {
        String dirpath = BKString.getStringByAppendingPathComponent(mBasePath, "ads");
        String filename = String.format("%s.xml",identifier);

        if (! BKFileManager.directoryExistsAtPath(dirpath))
            BKFileManager.createDirectoryAtPath(dirpath, true);

        return BKString.getStringByAppendingPathComponent(dirpath,filename);
    }

    /**
     * Loads a notification from its file; returns null when the file is absent.
     */
    private StoreNotification loadNotificationForIdentifier(String identifier) {
        String path = getPathForNotificationWithIdentifier(identifier);
        if (BKFileManager.fileExistsAtPath(path)) {
            HashMap<String,Object> dict = BKHashMap.getDictionaryWithContentsOfFile(path);

            String title = (String)dict.get("title");
            return new StoreNotification(identifier, title, dict);
        }
        return null;
    }

    private void saveNotification(StoreNotification obj) {
        BKAsyncWriter asyncWriter = BKAsyncWriter.getSharedWriter();
        String path = getPathForNotificationWithIdentifier(obj.getIdentifier());
        asyncWriter.writeToFileWithObject(path, obj.getDataDict());
    }

    /**
     * Gives <base>/notifications/<identifier>.xml and creates that directory if needed.
     */
    private String getPathForNotificationWithIdentifier(String identifier) {
        String dirpath = BKString.getStringByAppendingPathComponent(mBasePath, "notifications");
        String filename = String.format("%s.xml",identifier);

        if (! BKFileManager.directoryExistsAtPath(dirpath))
            BKFileManager.createDirectoryAtPath(dirpath, true);

        return BKString.getStringByAppendingPathComponent(dirpath,filename);
    }

}
