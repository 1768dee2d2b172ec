/*
 * Keeps the state of one cloud account per identifier: session, user info, profile image, app list
 * and purchased item list, each mirrored in a file under the instance's base directory and
 * reloaded by the constructor. Public commands pass straight to a CloudAgent, which answers
 * through the CloudAgent.Delegate callbacks; these update the mirrored state where needed and then
 * fan the result out to every registered CloudObserver. While logged in, the instance also
 * observes the MainStore and sends product invoices from purchases, restores, events and coupons
 * to the agent as purchase lists. Instances come reference-counted from getMainCloudForIdentifier
 * and go back through releaseMainCloud.
 */
package net.jalsavo.papyrus.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAsyncWriter;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.ImageUtils;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;

/**
 * Reference counting comes from BKSingleInstance through lockRef and unlockRef; didRelease,
 * overridden near the end, undoes what the constructor acquired and drops the instance from the
 * static registry.
 */
public class MainCloud extends BKSingleInstance implements CloudAgent.Delegate, MainStore.StoreObserver {
    private String mBasePath;
    /**
     * Null selects the main instance. The same value is passed to MainStore and AppSettings so
     * that each identifier gets its own matching store and settings, and didRelease rebuilds the
     * registry key from it.
     */
    private String mIdentifier;
    /**
     * Null while logged out. A non-null session alone is not enough for isLoggedIn, which also
     * requires it to be unexpired and activated.
     */
    private CloudSession mSession;
    /**
     * loadUserInfo always leaves a non-null object, empty when no file exists, but logout sets
     * this to null, so callers of getUserInfo must handle null after a logout.
     */
    private UserInfo mUserInfo;
    private Bitmap mProfileImage;
    protected ArrayList<String> mAppList;
    /**
     * mItemList holds the server's item list keyed by item identifier and is persisted with a
     * signature. mItemCache holds items given to cacheItem that were not in the list at that
     * moment; it lives only in memory and is cleared by logout but not by setItemList.
     */
    protected HashMap<String, CloudItem> mItemList;
    protected HashMap<String, CloudItem> mItemCache;
    /**
     * Version that came with the last accepted item list. It is 0 when no signed list could be
     * loaded or after logout, and inquireItemList passes it to the agent; refreshItemList passes 0
     * instead.
     */
    protected int mVersionOfItemList;

    protected CloudAgent mAgent;
    protected MainStore mMainStore;
    protected AppSettings mAppSettings;
    /**
     * Starts as a locally built device with status "unknown". Device list and single device
     * inquiries replace it with the server's object whenever that object carries the same
     * identifier.
     */
    private CloudDevice mCurrentDevice;
    /**
     * Observers to notify; the list object itself is also the lock held during every add, remove
     * and notification loop.
     */
    protected ArrayList<CloudObserver> mObservers;

    // --------------------------------------------------------------------------------------------
    // MARK: - Static Fields and Methods

    private static HashMap<String, MainCloud> sMainClouds = null;

    /**
     * Returns the shared instance for an identifier, creating it on first use. A null identifier
     * uses the library directory's "Cloud" folder; any other identifier uses a folder named after
     * it directly inside the library directory, not inside "Cloud". Example: identifier "x" gives
     * Library/x, null gives Library/Cloud. Every call takes a reference, so each one must be
     * matched by releaseMainCloud.
     */
    public static MainCloud getMainCloudForIdentifier(String identifier) {
        if (sMainClouds == null) {
            sMainClouds = new HashMap<>();
        }

        // Null cannot serve as a map key here in a way that didRelease can rebuild, so the fixed
        // key "__MAIN__" is used for it, and didRelease computes exactly the same key when
        // removing the entry.
        String key = (identifier != null) ? identifier : "__MAIN__";
        MainCloud obj = sMainClouds.get(key);
        if (obj == null) {
            String rootPath = BaseKit.getPathForLibraryDirectory();
            String path = BKString.getStringByAppendingPathComponent(rootPath, "Cloud");
            if (identifier != null) {
                // Replaces the "Cloud" path rather than appending to it, so named instances sit
                // beside the main one.
                path = BKString.getStringByAppendingPathComponent(rootPath, identifier);
            }

            obj = new MainCloud(path, identifier);
            sMainClouds.put(key, obj);
        }

        // Taken on both the new and the existing instance, so a second caller for the same
        // identifier raises the count again.
        obj.lockRef();
        return obj;
    }

    /**
     * Shortcut for the main instance; it also takes a reference that needs releaseMainCloud.
     */
    public static MainCloud getMainCloud() {
        return MainCloud.getMainCloudForIdentifier(null);
    }

    /**
     * Gives back one reference taken by either accessor above.
     */
    public static void releaseMainCloud(MainCloud obj) {
        obj.unlockRef();
    }

    // --------------------------------------------------------------------------------------------
    // MARK: - init

    public MainCloud(String basePath, String identifier) {
        // The constructor needs the directory first because every load reads a file under it, and
        // the MainStore and AppSettings references it takes here are given back in didRelease.
        mBasePath = basePath;
        mIdentifier = identifier;

        // Created with the intermediate-directory flag set, so a missing library path is built as
        // well.
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        // These instances are acquired per identifier and must be released exactly once, which
        // didRelease does.
        mMainStore = MainStore.getMainStoreForIdentifier(identifier);
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier);

        // The loads must all run before anything reads the fields: loadItemList is also what
        // creates mItemCache, so item lookups before it would hit a null map.
        this.loadSession();
        this.loadUserInfo();
        this.loadProfileImage();
        this.loadAppList();
        this.loadItemList();
        // Built from BKDevice data only; no request is made here, so the status stays "unknown"
        // until a device inquiry answers.
        mCurrentDevice = this.getDefaultDevice();

        // The agent reads the session back through getSessionForCloudAgent, which is why the
        // session is loaded before the agent exists.
        mAgent = new CloudAgent(identifier);
        mAgent.setDelegate(this);

        // Created after the loads; nothing in the constructor notifies observers, so none can be
        // missed.
        mObservers = new ArrayList<>();

        // Store events are only followed while logged in; a later login adds the observer in
        // cloudAgentDidLoginViaChannel, and logout removes it in didLogoutForSession.
        if (this.isLoggedIn()) {
            mMainStore.addObserver(this);
        }
    }

    // --------------------------------------------------------------------------------------------
    // MARK: - Observers

    public void addObserver(CloudObserver observer) {
        // Duplicate registrations are ignored, so each observer receives each callback once; the
        // lock is the same one the notification loops hold.
        synchronized (mObservers) {
            if (!mObservers.contains(observer)) {
                mObservers.add(observer);
            }
        }
    }

    public void removeObserver(CloudObserver observer) {
        synchronized (mObservers) {
            // Safe to call from inside a callback, because every notification loop iterates over a
            // copy of the list.
            mObservers.remove(observer);
        }
    }

    /**
     * Copies the account state of another instance into this one. If this instance is logged in
     * but the other is not, a full logout runs first, deleting this instance's files and
     * scheduling a logout notification; then session, user info and profile image references are
     * taken over.
     */
    public void syncSession(MainCloud cloudForSync) {
        if (this.isLoggedIn() && !cloudForSync.isLoggedIn()) {
            this.logout();
        }

        mSession = cloudForSync.getSession();
        mUserInfo = cloudForSync.getUserInfo();
        mProfileImage = cloudForSync.getProfileImage();

        // Only the session file is written; user info and profile image are adopted in memory but
        // their files under this base path are not rewritten. With a null session nothing is
        // written at all.
        this.saveSession();
    }

    // --------------------------------------------------------------------------------------------
    // MARK: - Accessors

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public CloudSession getSession() {
        return mSession;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public ArrayList<String> getAppList() {
        return mAppList;
    }

    /**
     * Returns the live map; setItemList swaps in a new map, so a reference kept from an earlier
     * call no longer reflects later lists.
     */
    public HashMap<String, CloudItem> getItemList() {
        return mItemList;
    }

    public CloudDevice getCurrentDevice() {
        return mCurrentDevice;
    }

    public Bitmap getProfileImage() {
        return mProfileImage;
    }

    // --------------------------------------------------------------------------------------------
    // MARK: - Public: Session Management

    public void registerViaChannel(String channel, HashMap<String, Object> credentials) {
        // Like the other session commands below, this only starts a request; the outcome arrives
        // through the matching cloudAgentDid callbacks, and only a successful login changes local
        // state.
        mAgent.registerViaChannel(channel, credentials);
    }

    public void loginViaChannel(String channel, HashMap<String, Object> credentials) {
        mAgent.loginViaChannel(channel, credentials);
    }

    public void verifyUserForChannel(String channel, HashMap<String, Object> credentials) {
        mAgent.verifyUserForChannel(channel, credentials);
    }

    public void requestToActivate() {
        mAgent.requestToActivate();
    }

    public void resetPasswordForEmail(String email) {
        mAgent.resetPasswordForEmail(email);
    }

    /**
     * Tears down local account state in an order that matters: pending requests are cancelled
     * first so no late callback repopulates the lists, then the files and in-memory lists are
     * removed.
     */
    public void logout() {
        mAgent.cancelAllRequests();

        this.discardSession();
        this.discardProfileImage();
        this.discardAppList();
        this.discardItemList();

        // Captured before the fields are nulled below, so the scheduled block hands observers the
        // session that was active rather than null.
        final CloudSession session = mSession;
        // The notification is scheduled through BaseKit with a delay argument of 10 instead of
        // being sent inline; didLogoutForSession also removes the store observer.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                MainCloud.this.didLogoutForSession(session);
            }
        });

        // Clearing these makes isLoggedIn false at once, even before observers hear about the
        // logout.
        mSession = null;
        mUserInfo = null;
        mProfileImage = null;
    }

    /**
     * All three conditions must hold. Example: a stored session that is unexpired but not yet
     * activated counts as logged out, so the constructor does not register for store events.
     */
    public boolean isLoggedIn() {
        return (mSession != null && !mSession.isExpired() && mSession.isActivated());
    }

    // --------------------------------------------------------------------------------------------
    // MARK: - Public: Item Management

    public CloudItem getItemForIdentifier(String identifier) {
        // The cache is checked before the list. If an identifier is in both maps, which can happen
        // after setItemList brings in an item that was cached earlier, the cache copy is returned.
        CloudItem item = mItemCache.get(identifier);
        if (item == null) {
            item = mItemList.get(identifier);
        }

        return item;
    }

    /**
     * An item already in the server list replaces that entry, so it is persisted on the next
     * saveItemList; any other item goes to the memory-only cache.
     */
    public void cacheItem(CloudItem item) {
        if (mItemList.get(item.getIdentifier()) != null) {
            mItemList.put(item.getIdentifier(), item);
        } else {
            mItemCache.put(item.getIdentifier(), item);
        }
    }

    // --------------------------------------------------------------------------------------------
    // MARK: - Public: Cloud Commands

    public void inquireDeviceList() {
        // Version 0 is passed, so the device list is always requested in full.
        mAgent.inquireDeviceListWithVersion(0);
    }

    public void registerDevice(CloudDevice device) {
        mAgent.registerDevice(device);
    }

    public void unregisterDevice(CloudDevice device) {
        mAgent.unregisterDevice(device);
    }

    public void inquireDevice(CloudDevice device) {
        mAgent.inquireDevice(device);
    }

    public void repairDeviceWithOldIdentifier(String oldIdentifier) {
        mAgent.repairDeviceWithOldIdentifier(oldIdentifier);
    }

    /**
     * Also called by the store callbacks below to forward product invoices; results arrive in
     * cloudAgentDidRegisterPurchaseList.
     */
    public void registerPurchaseList(HashMap<String, PurchaseInfo> purchaseList) {
        mAgent.registerPurchaseList(purchaseList);
    }

    public void inquirePurchaseInfoForItem(CloudItem item) {
        mAgent.inquirePurchaseInfoForItem(item);
    }

    public void inquireAppList() {
        mAgent.inquireAppList();
    }

    /**
     * Asks for the item list since mVersionOfItemList. The refresh flag is set when the store
     * reports that purchased products can add items or include a subscription, because either can
     * change the list without a version change on this side.
     */
    public void inquireItemList() {
        boolean cacheNeedsToRefresh = mMainStore.itemAddableInPurchasedProducts();
        if (!cacheNeedsToRefresh) {
            cacheNeedsToRefresh = mMainStore.hasSubscriptionInPurchasedProducts();
        }

        mAgent.inquireItemListWithVersion(mVersionOfItemList, cacheNeedsToRefresh);
    }

    public void inquireItemListWithFilter(String filter) {
        mAgent.inquireItemListWithFilter(filter);
    }

    public void refreshItemList() {
        // Version 0 with the refresh flag forces a full list whatever version is stored.
        mAgent.inquireItemListWithVersion(0, true);
    }

    public int getVersionOfItemList() {
        return mVersionOfItemList;
    }

    public void inquireRecentLocationForItem(CloudItem item, String contentID) {
        mAgent.inquireRecentLocationForItem(item, contentID);
    }

    /**
     * Location, review, mark and reading-step commands keep nothing locally; their results reach
     * observers unchanged through the matching callbacks.
     */
    public void saveRecentLocationForItem(long location, long volume, CloudItem item, String contentID) {
        mAgent.saveRecentLocationForItem(location, volume, item, contentID);
    }

    public void inquireReviewForItem(CloudItem item) {
        mAgent.inquireReviewForItem(item);
    }

    public void saveReviewForItem(PapyrusReview review, CloudItem item) {
        mAgent.saveReviewForItem(review, item);
    }

    /**
     * The version is passed through unchanged; how it limits the reply is decided by the agent.
     */
    public void inquireMarksForItem(CloudItem item, int version) {
        mAgent.inquireMarksForItem(item, version);
    }

    public void saveMarksForItem(ArrayList<PapyrusMark> marks, CloudItem item, int maxVersion) {
        mAgent.saveMarksForItem(marks, item, maxVersion);
    }

    public void inquireReadingStepsForItem(CloudItem item, int version) {
        mAgent.inquireReadingStepsForItem(item, version);
    }

    public void saveReadingStepsForItem(HashMap<String, PapyrusReadingStep> steps, CloudItem item, int maxVersion) {
        mAgent.saveReadingStepsForItem(steps, item, maxVersion);
    }

    public void recordActionForItem(String action, CloudItem item) {
        mAgent.recordActionForItem(action, item);
    }

    public void inquireUserInfo() {
        mAgent.inquireUserInfo();
    }

    /**
     * Sends the info to the agent. The private saveUserInfo with no argument only writes the local
     * file, and runs when the agent's reply arrives.
     */
    public void saveUserInfo(UserInfo userInfo) {
        mAgent.saveUserInfo(userInfo);
    }

    public void inquireProfileImage() {
        mAgent.inquireProfileImage();
    }

    /**
     * Sends the image through the agent; mProfileImage and profile.jpg are not changed on success,
     * only by a later profile image inquiry.
     */
    public void saveProfileImage(Bitmap image) {
        mAgent.saveProfileImage(image);
    }

    public void inquireUserDataForIdentifier(String dataIdentifier) {
        mAgent.inquireUserDataForIdentifier(dataIdentifier);
    }

    public void saveUserDataForIdentifier(HashMap<String, Object> userData, String dataIdentifier) {
        mAgent.saveUserDataForIdentifier(userData, dataIdentifier);
    }

    public void sendInquiry(UserInquiry inquiry) {
        mAgent.sendInquiry(inquiry);
    }

    // --------------------------------------------------------------------------------------------
    // MARK: - Public: Content Management

    public void queryProductListForItems(final RunBlock handler) {
        // Runs a chain of store queries and hands the StoreProduct list to the handler at the end.
        // Products are those of all listed and cached items; items of those products are fetched
        // next, and any listed or cached identifier that none of them covers is fetched by
        // identifier together with its series.
        ArrayList<String> productIdentifiers = this.getProductsForItemList();
        mMainStore.queryProductListForIdentifiers(productIdentifiers, false, new RunBlock() {
            @Override
            public void run(Object object) {
                final ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) object;
                mMainStore.queryItemListForProducts(productList, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) object;
                        // Identifiers from both maps; after the product items are subtracted, what
                        // remains are items the product query did not return.
                        final ArrayList<String> identifiers = new ArrayList<>(mItemList.keySet());
                        identifiers.addAll(mItemCache.keySet());
                        for (StoreItem item : itemList) {
                            identifiers.remove(item.getIdentifier());
                        }
                        // With nothing left over, the handler is called without the extra item and
                        // series queries.
                        if (identifiers.size() > 0) {
                            mMainStore.queryItemListForIdentifiers(identifiers, false, new RunBlock() {
                                @Override
                                public void run(Object object) {
                                    ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) object;
                                    mMainStore.querySeriesListForItems(itemList, new RunBlock() {
                                        @Override
                                        public void run(Object object) {
                                            // The handler is given to
                                            // BaseKit.performBlockOnMainThread in both branches,
                                            // so it sees the same thread whichever path ran.
                                            BaseKit.performBlockOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    handler.run(productList);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        } else {
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    handler.run(productList);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * True as soon as one unexpired item, cached or listed, belongs to any of the given products.
     * Cache items are checked first; an empty product list always gives false.
     */
    public boolean hasAnyProduct(ArrayList<String> products) {
        for (CloudItem item : mItemCache.values()) {
            if (!item.expired()) {
                if (products.contains(item.getProduct())) {
                    return true;
                }
            }
        }
        for (CloudItem item : mItemList.values()) {
            if (!item.expired()) {
                if (products.contains(item.getProduct())) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasProduct(StoreProduct product) {
        boolean hasProduct = false;

        // Only the server list counts here, not the cache. Example: a product listing items "a"
        // and "b" is owned when "a" is listed, unexpired and recorded under this product's
        // identifier; a listed "a" recorded under another product does not count.
        for (String itemIdentifier : BKArrayList.safeArray(product.getItems())) {
            CloudItem item = mItemList.get(itemIdentifier);
            if (item != null && !item.expired() && product.getIdentifier().equals(item.getProduct())) {
                hasProduct = true;
                break;
            }
        }

        return hasProduct;
    }

    public boolean containsItemsForProduct(StoreProduct product, boolean includingExpired) {
        // Starts at true, so a product that lists no items is reported as fully contained.
        boolean status = true;

        // Each item of the product must be found in cache or list and pass containsItem; the first
        // one that fails ends the loop with false.
        for (String itemIdentifier : BKArrayList.safeArray(product.getItems())) {
            CloudItem item = this.getItemForIdentifier(itemIdentifier);
            if (item == null || !this.containsItem(item, includingExpired)) {
                status = false;
                break;
            }
        }

        return status;
    }

    /**
     * With includingExpired false, any item that has an expiry date is excluded, even one whose
     * date lies ahead. Example: an item with a future expiry date gives false when
     * includingExpired is false and true when it is true; an item whose expired() is true gives
     * false in both cases.
     */
    public boolean containsItem(CloudItem item, boolean includingExpired) {
        boolean contains = true;

        if (!includingExpired && item.getExpiredDate() != null) {
            contains = false;
        } else if (item.expired()) {
            contains = false;
        }

        return contains;
    }

    /**
     * Passed to the agent; no local state is changed.
     */
    public void cancelRequestsForItem(CloudItem item) {
        mAgent.cancelRequestsForItem(item);
    }

    // --------------------------------------------------------------------------------------------
    // MARK: - Private: Session

    /**
     * Load stored session contents.
     */
    private void loadSession() {
        // Rebuilds the session from session.xml. The field is set to null first, so an empty
        // result leaves the instance logged out.
        String path = this.getPathForSession();

        HashMap<String, Object> cfg = BKHashMap.getDictionaryWithContentsOfFile(path);
        mSession = null;
        // The three constructor arguments are required; the remaining fields are set afterwards
        // and may come back null when saveSession left them out.
        if (!cfg.isEmpty()) {
            String channel = BKHashMap.getStringForKey(cfg, "channel");
            String userID = BKHashMap.getStringForKey(cfg, "userID");
            String sessionKey = BKHashMap.getStringForKey(cfg, "sessionKey");
            mSession = new CloudSession(channel, userID, sessionKey);
            mSession.setName(BKHashMap.getStringForKey(cfg, "name"));
            mSession.setEmail(BKHashMap.getStringForKey(cfg, "email"));
            mSession.setExpiredDate(BKHashMap.getDateForKey(cfg, "expiredDate"));
            mSession.setActivated(BKHashMap.getBoolForKey(cfg, "activated"));
            mSession.setDeviceStatus(BKHashMap.getStringForKey(cfg, "deviceStatus"));
            mSession.setEmailStatus(BKHashMap.getStringForKey(cfg, "emailStatus"));
            mSession.setExternalID(BKHashMap.getStringForKey(cfg, "externalID"));
            mSession.setChannelData(BKHashMap.getDictionaryForKey(cfg, "channelData"));
            mSession.setLinkedIDs(BKHashMap.getDictionaryForKey(cfg, "linkedIDs"));
        }
    }

    /**
     * Writes obtained session contents to file.
     */
    private void saveSession() {
        // Channel, user ID, key, expiry, activation and device status are always written; the
        // remaining fields only when non-null, matching the optional reads in loadSession.
        HashMap<String, Object> cfg = new HashMap<>();
        // With no session nothing is written and the old file stays; logout deletes it through
        // discardSession instead.
        if (mSession != null) {
            cfg.put("channel", mSession.getChannel());
            cfg.put("userID", mSession.getUserID());
            cfg.put("sessionKey", mSession.getSessionKey());
            cfg.put("expiredDate", mSession.getExpiredDate());
            cfg.put("activated", mSession.isActivated());
            cfg.put("deviceStatus", mSession.getDeviceStatus());
            if (mSession.getName() != null) {
                cfg.put("name", mSession.getName());
            }
            if (mSession.getEmail() != null) {
                cfg.put("email", mSession.getEmail());
            }
            if (mSession.getEmailStatus() != null) {
                cfg.put("emailStatus", mSession.getEmailStatus());
            }
            if (mSession.getExternalID() != null) {
                cfg.put("externalID", mSession.getExternalID());
            }
            if (mSession.getChannelData() != null) {
                cfg.put("channelData", mSession.getChannelData());
            }
            if (mSession.getLinkedIDs() != null) {
                cfg.put("linkedIDs", mSession.getLinkedIDs());
            }

            BKHashMap.writeDictionaryToFile(cfg, this.getPathForSession());
        }
    }

    /**
     * Only the file goes; the mSession field is cleared separately by logout.
     */
    private void discardSession() {
        BKFileManager.removeItemAtPath(this.getPathForSession());
    }

    private String getPathForSession() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "session.xml");
    }

    // --------------------------------------------------------------------------------------------
    // MARK: - Private: Device

    private CloudDevice getDefaultDevice() {
        // Identifier, type and name all come from the current device, and the identifier must
        // match the server's copy for the device callbacks to replace this object.
        CloudDevice device = new CloudDevice(BKDevice.getCurrentDevice().getUniqueIdentifier());
        device.setType(BKDevice.getCurrentDevice().getType());
        device.setName(BKDevice.getCurrentDevice().getName());
        device.setStatus("unknown");

        return device;
    }

    // --------------------------------------------------------------------------------------------
    // MARK: - Private: User Info Management

    private void loadUserInfo() {
        // Always produces an object, so a missing user.xml yields an empty UserInfo rather than
        // null.
        HashMap<String, Object> cfg = BKHashMap.getDictionaryWithContentsOfFile(this.getPathForUserInfo());
        mUserInfo = new UserInfo();
        if (!cfg.isEmpty()) {
            mUserInfo.setName(BKHashMap.getStringForKey(cfg, "name"));
            mUserInfo.setEmail(BKHashMap.getStringForKey(cfg, "email"));
        }
    }

    /**
     * Writes only name and email, the same two fields loadUserInfo reads back.
     */
    private void saveUserInfo() {
        HashMap<String, Object> cfg = new HashMap<>();
        if (mUserInfo != null) {
            cfg.put("name", mUserInfo.getName());
            cfg.put("email", mUserInfo.getEmail());

            BKHashMap.writeDictionaryToFile(cfg, this.getPathForUserInfo());
        }
    }

    private String getPathForUserInfo() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "user.xml");
    }

    // --------------------------------------------------------------------------------------------
    // MARK: - Private: Profile Image Management

    private void loadProfileImage() {
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
        // which leaves the instance without a profile image.
        mProfileImage = BitmapFactory.decodeFile(this.getPathForProfileImage());
    }

    /**
     * Stored as JPEG; a null image writes nothing and leaves any old file in place.
     */
    private void saveProfileImage() {
        if (mProfileImage != null) {
            ImageUtils.writeImageToFile(mProfileImage, this.getPathForProfileImage(), Bitmap.CompressFormat.JPEG);
        }
    }

    private void discardProfileImage() {
        BKFileManager.removeItemAtPath(this.getPathForProfileImage());
    }

    private String getPathForProfileImage() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "profile.jpg");
    }

    // --------------------------------------------------------------------------------------------
    // MARK: - Private: App List Management

    private void setAppList(ArrayList<String> appList) {
        // Keeps its own copy, so later changes to the caller's list do not reach mAppList.
        mAppList = new ArrayList<>(appList);
        this.saveAppList();
    }

    private void loadAppList() {
        HashMap<String, Object> cfg = BKHashMap.getDictionaryWithContentsOfFile(this.getPathForAppList());
        ArrayList<String> apps = BKHashMap.getArrayForKey(cfg, "apps");
        // A missing "apps" entry is turned into an empty list through BKArrayList.safeArray, so
        // mAppList is never null after loading.
        mAppList = new ArrayList<>(BKArrayList.safeArray(apps));
    }

    private void saveAppList() {
        HashMap<String, Object> cfg = new HashMap<>();
        // A copy goes to the writer, so later changes to mAppList do not alter what the background
        // writer saves.
        ArrayList<String> apps = new ArrayList<>(mAppList);
        cfg.put("apps", apps);

        // Handed to the shared BKAsyncWriter instead of being written inline like the session
        // file.
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(this.getPathForAppList(), cfg);
    }

    private void discardAppList() {
        // Cleared in place, so a reference from getAppList sees the empty list too.
        mAppList.clear();
        BKFileManager.removeItemAtPath(this.getPathForAppList());
    }

    private String getPathForAppList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "applist.xml");
    }

    // --------------------------------------------------------------------------------------------
    // MARK: - Private: Item List Management

    private void setItemList(ArrayList<CloudItem> itemList, int version) {
        // Builds a new map; a duplicate identifier in the incoming list keeps the last item with
        // that identifier.
        mItemList = new HashMap<>();
        for (CloudItem item : itemList) {
            mItemList.put(item.getIdentifier(), item);
        }
        // Set before saveItemList runs, because the saved file records this version.
        mVersionOfItemList = version;

        this.saveItemList();
    }

    private void loadItemList() {
        // Restores the item list only if its stored signature matches one recomputed from the
        // stored items and this device. Without a signature, or with a mismatch, both maps stay
        // empty and the version stays 0, so the next inquireItemList asks for the whole list.
        HashMap<String, Object> cfg = BKHashMap.getDictionaryWithContentsOfFile(this.getPathForItemList());
        ArrayList<HashMap<String, Object>> items = BKHashMap.getSafeArrayForKey(cfg, "items");
        mItemList = new HashMap<>();
        mItemCache = new HashMap<>();
        mVersionOfItemList = 0;

        String signature = BKHashMap.getStringForKey(cfg, "signature");
        if (signature != null) {
            String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
            String expectedSignature = this.getSignatureForItemList(items, deviceID);
            // A file written with a different device identifier or device type, or with changed
            // products or expiry dates, fails this check.
            if (expectedSignature.equals(signature)) {
                mVersionOfItemList = BKHashMap.getNumberForKey(cfg, "version").intValue();
                for (HashMap<String, Object> obj : items) {
                    String identifier = BKHashMap.getStringForKey(obj, "identifier");
                    // Only identifier, title, product and expiry date are restored; other
                    // CloudItem fields are unset until the server list arrives again.
                    CloudItem item = new CloudItem(identifier);
                    item.setTitle(BKHashMap.getStringForKey(obj, "title"));
                    item.setProduct(BKHashMap.getStringForKey(obj, "product"));
                    item.setExpiredDate(BKHashMap.getDateForKey(obj, "expiredDate"));

                    mItemList.put(identifier, item);
                }
            }
        }
    }

    private void saveItemList() {
        HashMap<String, Object> cfg = new HashMap<>();
        // Values of a HashMap come in no fixed order, but the signature is computed over this same
        // list in this same order, and loadItemList recomputes it over the stored array, so the
        // two agree as long as order is kept.
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        for (CloudItem item : mItemList.values()) {
            HashMap<String, Object> obj = new HashMap<>();
            obj.put("identifier", item.getIdentifier());
            obj.put("title", item.getTitle());
            obj.put("product", item.getProduct());
            if (item.getExpiredDate() != null) {
                obj.put("expiredDate", item.getExpiredDate());
            }
            items.add(obj);
        }

        // Tied to the device, so loadItemList accepts the file only on the device that wrote it.
        String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String signature = this.getSignatureForItemList(items, deviceID);

        cfg.put("version", mVersionOfItemList);
        cfg.put("items", items);
        cfg.put("signature", signature);

        // Written through the shared BKAsyncWriter like the app list.
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(this.getPathForItemList(), cfg);
    }

    private void discardItemList() {
        // Both maps are emptied and the version reset, so the next inquireItemList asks from
        // version 0.
        mItemList.clear();
        mItemCache.clear();
        mVersionOfItemList = 0;

        BKFileManager.removeItemAtPath(this.getPathForItemList());
    }

    private String getPathForItemList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "itemlist.xml");
    }

    private String getSignatureForItemList(ArrayList<HashMap<String, Object>> items, String deviceID) {
        // Concatenates each item's product and, when present, the expiry time in milliseconds,
        // then appends device ID and type and hashes the result with BKString.md5String. Example:
        // product "p1" with expiry time 1000, product "p2" without expiry, device "D" of type "T"
        // gives the hash of "p11000p2DT". Identifier and title take no part.
        StringBuilder sb = new StringBuilder();
        for (HashMap<String, Object> obj : items) {
            String productID = BKHashMap.getStringForKey(obj, "product");
            Date expiredDate = BKHashMap.getDateForKey(obj, "expiredDate");
            // A null product is appended as the text "null" by StringBuilder, which gives the same
            // result on save and load.
            sb.append(productID);
            if (expiredDate != null) {
                sb.append(expiredDate.getTime());
            }
        }

        // The type is read from the current device here, while the identifier comes in as an
        // argument.
        String deviceType = BKDevice.getCurrentDevice().getType();
        sb.append(deviceID);
        sb.append(deviceType);

        return BKString.md5String(sb.toString());
    }

    // --------------------------------------------------------------------------------------------
    // MARK: - Private: Content Management

    private void queryItemListForProducts(final RunBlock handler) {
        // The same store chain as queryProductListForItems, but only over listed items, not the
        // cache, and the handler receives StoreItem objects. Its callers ignore the handler's
        // argument and only use it to notify observers once the store data has been fetched.
        ArrayList<String> productIdentifiers = this.getProductsForItemList();
        mMainStore.queryProductListForIdentifiers(productIdentifiers, false, new RunBlock() {
            @Override
            public void run(Object object) {
                final ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) object;
                mMainStore.queryItemListForProducts(productList, new RunBlock() {
                    @Override
                    public void run(Object object) {
                        final ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) object;
                        // The subtraction of identifiers runs in a block given to
                        // BaseKit.performBlockInBackground, and the handler is later handed back
                        // through performBlockOnMainThread.
                        BaseKit.performBlockInBackground(new Runnable() {
                            @Override
                            public void run() {
                                // Keys of the server list; removing the product query's items
                                // leaves listed items that need fetching by identifier.
                                final ArrayList<String> identifiers = new ArrayList<>(mItemList.keySet());
                                for (StoreItem item : itemList) {
                                    identifiers.remove(item.getIdentifier());
                                }
                                if (identifiers.size() > 0) {
                                    mMainStore.queryItemListForIdentifiers(identifiers, false, new RunBlock() {
                                        @Override
                                        public void run(Object object) {
                                            ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) object;
                                            mMainStore.querySeriesListForItems(itemList, new RunBlock() {
                                                @Override
                                                public void run(Object object) {
                                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Inside this branch the name refers to the items
                                                            // fetched by identifier, not the product query's
                                                            // items, so the handler receives whichever list the
                                                            // last query produced.
                                                            handler.run(itemList);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            handler.run(itemList);
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private ArrayList<String> getProductsForItemList() {
        // A set removes duplicates, so a product shared by several items is queried once.
        HashSet<String> products = new HashSet<>();
        for (CloudItem item : mItemCache.values()) {
            products.add(item.getProduct());
        }
        for (CloudItem item : mItemList.values()) {
            products.add(item.getProduct());
        }

        return new ArrayList<>(products);
    }

    // --------------------------------------------------------------------------------------------
    // MARK: - Private: Notifications

    private void didLogoutForSession(CloudSession session) {
        // Store events stop once the user is logged out, matching the registration made at login.
        mMainStore.removeObserver(this);

        synchronized (mObservers) {
            // Observers receive the session captured by logout, which is no longer the instance's
            // current session.
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidLogoutForSession(this, session);
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    // MARK: - CloudAgentDelegate

    @Override
    public void cloudAgentDidRegisterViaChannel(CloudAgent agent, String channel, HashMap<String, Object> credentials) {
        // Every callback below follows this pattern: hold the observer lock and iterate over a
        // copy, so an observer may add or remove observers during its callback without breaking
        // the loop.
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidRegisterViaChannel(this, channel, credentials);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToRegisterViaChannelWithError(CloudAgent agent, String channel, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToRegisterViaChannelWithError(this, channel, error);
            }
        }
    }

    @Override
    public void cloudAgentDidLoginViaChannel(CloudAgent agent, String channel, CloudSession session) {
        // The session is stored and written to disk before observers hear of it, so getSession
        // already returns it inside their callbacks.
        mSession = session;
        this.saveSession();

        // Starts forwarding store purchases to the agent for the new session.
        mMainStore.addObserver(this);

        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidLoginViaChannel(this, channel, session);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToLoginViaChannelWithError(CloudAgent agent, String channel, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToLoginViaChannelWithError(this, channel, error);
            }
        }
    }

    @Override
    public void cloudAgentDidVerifyUserForChannel(CloudAgent agent, String channel, HashMap<String, Object> credentials) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidVerifyUserForChannel(this, channel, credentials);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToVerifyUserForChannelWithError(CloudAgent agent, String channel, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToVerifyUserForChannelWithError(this, channel, error);
            }
        }
    }

    @Override
    public void cloudAgentDidRequestToActivate(CloudAgent agent) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidRequestToActivate(this);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToRequestToActivateWithError(CloudAgent agent, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToRequestToActivateWithError(this, error);
            }
        }
    }

    @Override
    public void cloudAgentDidResetPasswordForEmail(CloudAgent agent, String email) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidResetPasswordForEmail(this, email);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToResetPasswordForEmailWithError(CloudAgent agent, String email, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToResetPasswordForEmailWithError(this, email, error);
            }
        }
    }

    @Override
    public void cloudAgentDidInquireDeviceList(CloudAgent agent, ArrayList<CloudDevice> deviceList) {
        // Only the first entry with the current device's identifier replaces mCurrentDevice; with
        // no match the local object and its "unknown" status stay.
        for (CloudDevice device : deviceList) {
            if (mCurrentDevice.getIdentifier().equals(device.getIdentifier())) {
                mCurrentDevice = device;
                break;
            }
        }

        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireDeviceList(this, deviceList);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToInquireDeviceListWithError(CloudAgent agent, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireDeviceListWithError(this, error);
            }
        }
    }

    @Override
    public void cloudAgentDidRegisterDevice(CloudAgent agent, CloudDevice device) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidRegisterDevice(this, device);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToRegisterDeviceWithError(CloudAgent agent, CloudDevice device, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToRegisterDeviceWithError(this, device, error);
            }
        }
    }

    @Override
    public void cloudAgentDidUnregisterDevice(CloudAgent agent, CloudDevice device) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidUnregisterDevice(this, device);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToUnregisterDeviceWithError(CloudAgent agent, CloudDevice device, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToUnregisterDeviceWithError(this, device, error);
            }
        }
    }

    @Override
    public void cloudAgentDidInquireDevice(CloudAgent agent, CloudDevice device, String status) {
        // The device is replaced only when the inquired device is this one; observers are told
        // about every inquired device.
        if (mCurrentDevice.getIdentifier().equals(device.getIdentifier())) {
            mCurrentDevice = device;
        }

        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireDevice(this, device, status);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToInquireDeviceWithError(CloudAgent agent, CloudDevice device, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireDeviceWithError(this, device, error);
            }
        }
    }

    @Override
    public void cloudAgentDidRepairDevice(CloudAgent agent) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidRepairDevice(this);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToRepairDeviceWithError(CloudAgent agent, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToRepairDeviceWithError(this, error);
            }
        }
    }

    @Override
    public void cloudAgentDidRegisterPurchaseList(CloudAgent agent,
                                                  HashMap<String, PurchaseInfo> purchaseList,
                                                  HashMap<String, Integer> errors) {
        // mark purchases registered without error as coming from the cloud
        for (String productID : purchaseList.keySet()) {
            PurchaseInfo purchaseInfo = purchaseList.get(productID);
            if (errors.containsKey(productID))
                continue;
            purchaseInfo.setSource("cloud");
        }

        // Observers receive the purchase infos after the source has been updated above.
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidRegisterPurchaseList(this, purchaseList, errors);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToRegisterPurchaseListWithError(CloudAgent agent,
                                                                 HashMap<String, PurchaseInfo> purchaseList,
                                                                 int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToRegisterPurchaseListWithError(this, purchaseList, error);
            }
        }
    }

    @Override
    public void cloudAgentDidInquirePurchaseInfoForItem(CloudAgent agent,
                                                        final PurchaseInfo purchaseInfo,
                                                        String productID,
                                                        final CloudItem item) {
        // Resolves the product from the store before notifying, so observers receive a
        // StoreProduct rather than the bare product ID; the purchase info is attached to that
        // product in the store first.
        mMainStore.queryProductForIdentifier(productID, true, new RunBlock() {
            @Override
            public void run(Object object) {
                StoreProduct product = (StoreProduct)object;
                mMainStore.setPurchaseInfoForProduct(purchaseInfo, product);

                synchronized (mObservers) {
                    for (CloudObserver observer : new ArrayList<>(mObservers)) {
                        observer.cloudDidInquirePurchaseInfoForItem(MainCloud.this, purchaseInfo, product, item);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquirePurchaseInfoForItemWithError(CloudAgent agent, CloudItem item, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquirePurchaseInfoForItemWithError(this, item, error);
            }
        }
    }

    @Override
    public void cloudAgentDidInquireAppList(CloudAgent agent, final ArrayList<String> appList) {
        // Stored and saved before the store query, so getAppList already holds the new list when
        // observers are called.
        this.setAppList(appList);

        // Observers are notified only once the store has answered for these app identifiers; the
        // callback's result is not used.
        mMainStore.queryAppListForIdentifiers(appList, new RunBlock() {
            @Override
            public void run(Object object) {
                synchronized (mObservers) {
                    for (CloudObserver observer : new ArrayList<>(mObservers)) {
                        observer.cloudDidInquireAppList(MainCloud.this, appList);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireAppListWithError(this, error);
            }
        }
    }

    @Override
    public void cloudAgentDidInquireAppList(CloudAgent agent, ArrayList<String> appList, String filter) {
        // Filtered replies are only forwarded; they never replace the saved app list.
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireAppList(this, appList, filter);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, String filter, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireAppListWithError(this, filter, error);
            }
        }
    }

    @Override
    public void cloudAgentDidInquireItemList(CloudAgent agent, final ArrayList<CloudItem> itemList, final int version) {
        // The new list and version are stored and saved first; observers hear of it only after the
        // store data for its products and items has been queried.
        this.setItemList(itemList, version);

        this.queryItemListForProducts(new RunBlock() {
            @Override
            public void run(Object object) {
                synchronized (mObservers) {
                    for (CloudObserver observer : new ArrayList<>(mObservers)) {
                        observer.cloudDidInquireItemList(MainCloud.this, itemList, version);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, final int error) {
        // On failure the store query still runs over the list kept from before, so observers are
        // told of the failure only after that store data is fetched.
        this.queryItemListForProducts(new RunBlock() {
            @Override
            public void run(Object object) {
                synchronized (mObservers) {
                    for (CloudObserver observer : new ArrayList<>(mObservers)) {
                        observer.cloudDidFailToInquireItemListWithError(MainCloud.this, error);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidInquireItemList(CloudAgent agent, ArrayList<CloudItem> itemList, String filter) {
        // Filtered item lists are passed on without touching mItemList or the version.
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireItemList(this, itemList, filter);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, String filter, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireItemListWithError(this, filter, error);
            }
        }
    }

    @Override
    public void cloudAgentDidInquireRecentLocationForItem(CloudAgent agent,
                                                          long location, long version, Date date,
                                                          CloudItem item, String contentID) {
        // This and the callbacks down to the user data ones keep nothing locally and forward the
        // agent's values unchanged.
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireRecentLocationForItem(this, location, version,
                        date, item, contentID);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToInquireRecentLocationForItemWithError(CloudAgent agent,
                                                                         CloudItem item,
                                                                         String contentID, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireRecentLocationForItemWithError(this, item, contentID, error);
            }
        }
    }

    @Override
    public void cloudAgentDidSaveRecentLocationForItem(CloudAgent agent,
                                                       long location, long version, Date date,
                                                       CloudItem item, String contentID) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidSaveRecentLocationForItem(this, location, version,
                        date, item, contentID);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToSaveRecentLocationForItemWithError(CloudAgent agent,
                                                                      CloudItem item,
                                                                      String contentID, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToSaveRecentLocationForItemWithError(this, item, contentID, error);
            }
        }
    }

    @Override
    public void cloudAgentDidInquireReviewForItem(CloudAgent agent,
                                                  PapyrusReview review, CloudItem item) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireReviewForItem(this, review, item);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToInquireReviewForItemWithError(CloudAgent agent,
                                                                 CloudItem item, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireReviewForItemWithError(this, item, error);
            }
        }
    }

    @Override
    public void cloudAgentDidSaveReviewForItem(CloudAgent agent,
                                               PapyrusReview review, CloudItem item) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidSaveReviewForItem(this, review, item);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToSaveReviewForItemWithError(CloudAgent agent,
                                                              CloudItem item, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToSaveReviewForItemWithError(this, item, error);
            }
        }
    }

    @Override
    public void cloudAgentDidInquireMarksForItem(CloudAgent agent,
                                                 ArrayList<PapyrusMark> marks,
                                                 CloudItem item, int version) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireMarksForItem(this, marks, item, version);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToInquireMarksForItemWithError(CloudAgent agent,
                                                                CloudItem item, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireMarksForItemWithError(this, item, error);
            }
        }
    }

    @Override
    public void cloudAgentDidSaveMarksForItem(CloudAgent agent,
                                              ArrayList<PapyrusMark> marks,
                                              CloudItem item, int version) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidSaveMarksForItem(this, marks, item, version);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToSaveMarksForItemWithError(CloudAgent agent,
                                                             CloudItem item, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToSaveMarksForItemWithError(this, item, error);
            }
        }
    }

    @Override
    public void cloudAgentDidInquireReadingStepsForItem(CloudAgent agent,
                                                        HashMap<String,PapyrusReadingStep> readingSteps,
                                                        CloudItem item, int version) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireReadingStepsForItem(this, readingSteps, item, version);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToInquireReadingStepsForItemWithError(CloudAgent agent,
                                                                       CloudItem item,
                                                                       int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireReadingStepsForItemWithError(this, item, error);
            }
        }
    }

    @Override
    public void cloudAgentDidSaveReadingStepsForItem(CloudAgent agent,
                                                     HashMap<String, PapyrusReadingStep> readingSteps,
                                                     CloudItem item, int version) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidSaveReadingStepsForItem(this, readingSteps, item, version);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToSaveReadingStepsForItemWithError(CloudAgent agent,
                                                                    HashMap<String, PapyrusReadingStep> readingSteps,
                                                                    CloudItem item, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToSaveReadingStepsForItemWithError(this, readingSteps, item, error);
            }
        }
    }

    @Override
    public void cloudAgentDidRecordActionForItem(CloudAgent agent, String actionName, CloudItem item) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidRecordActionForItem(this, actionName, item);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToRecordActionForItemWithError(CloudAgent agent,
                                                                String actionName, CloudItem item, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToRecordActionForItemWithError(this, actionName, item, error);
            }
        }
    }

    @Override
    public void cloudAgentDidInquireUserInfo(CloudAgent agent, UserInfo userInfo) {
        // Stored and written to user.xml before observers run, so getUserInfo matches the value
        // they receive.
        mUserInfo = userInfo;
        this.saveUserInfo();

        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireUserInfo(this, mUserInfo);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToInquireUserInfoWithError(CloudAgent agent, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireUserInfoWithError(this, error);
            }
        }
    }

    @Override
    public void cloudAgentDidSaveUserInfo(CloudAgent agent, UserInfo userInfo) {
        // A successful save also replaces the local copy and its file with the object the agent
        // returns.
        mUserInfo = userInfo;
        this.saveUserInfo();

        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidSaveUserInfo(this, userInfo);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToSaveUserInfoWithError(CloudAgent agent, UserInfo userInfo, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToSaveUserInfoWithError(this, userInfo, error);
            }
        }
    }

    @Override
    public void cloudAgentDidInquireProfileImage(CloudAgent agent, Bitmap image) {
        // The downloaded image becomes the local copy and is written as profile.jpg; a null image
        // clears the field but leaves any old file.
        mProfileImage = image;
        this.saveProfileImage();

        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireProfileImage(this, image);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToInquireProfileImageWithError(CloudAgent agent, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireProfileImageWithError(this, error);
            }
        }
    }

    @Override
    public void cloudAgentDidSaveProfileImage(CloudAgent agent, Bitmap image) {
        // The local image is not updated after a successful upload.
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidSaveProfileImage(this, image);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToSaveProfileImageWithError(CloudAgent agent, Bitmap image, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToSaveProfileImageWithError(this, image, error);
            }
        }
    }

    @Override
    public void cloudAgentDidInquireUserDataForIdentifier(CloudAgent agent,
                                                          HashMap<String, Object> userData, String dataIdentifier) {
        // User data is never cached here; each answer is only forwarded.
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidInquireUserDataForIdentifier(this, userData, dataIdentifier);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToInquireUserDataForIdentifierWithError(CloudAgent agent, String dataIdentifier, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToInquireUserDataForIdentifier(this, dataIdentifier, error);
            }
        }
    }

    @Override
    public void cloudAgentDidSaveUserDataForIdentifier(CloudAgent agent,
                                                       HashMap<String, Object> userData, String dataIdentifier) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidSaveUserDataForIdentifier(this, userData, dataIdentifier);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToSaveUserDataForIdentifierWithError(CloudAgent agent,
                                                                      HashMap<String, Object> userData,
                                                                      String dataIdentifier, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToSaveUserDataForIdentifier(this, userData, dataIdentifier, error);
            }
        }
    }

    @Override
    public void cloudAgentDidSendInquiry(CloudAgent agent, UserInquiry inquiry) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidSendInquiry(this, inquiry);
            }
        }
    }

    @Override
    public void cloudAgentDidFailToSendInquiryWithError(CloudAgent agent, UserInquiry inquiry, int error) {
        synchronized (mObservers) {
            for (CloudObserver observer : new ArrayList<>(mObservers)) {
                observer.cloudDidFailToSendInquiryWithError(this, inquiry, error);
            }
        }
    }

    @Override
    public CloudSession getSessionForCloudAgent(CloudAgent agent) {
        // The agent obtains the session through this delegate method, so it always sees the
        // current value of mSession, null after logout.
        return mSession;
    }

    @Override
    public AppSettings getSettingsForCloudAgent(CloudAgent agent) {
        // Settings come from the AppSettings instance acquired for the same identifier in the
        // constructor.
        return mAppSettings;
    }

    // --------------------------------------------------------------------------------------------
    // MARK: - StoreObserver

    @Override
    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long remainingBytes) {

    }

    /**
     * Catalog, banner, showcase, collection and payment-product events need no reaction here; of
     * the store events, only purchases, restores, submitted events and coupons lead to work.
     */
    @Override
    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long receivedBytes) {

    }

    @Override
    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {

    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int error) {

    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String bannerName) {

    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String bannerName, int error) {

    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String showcaseName) {

    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String showcaseName, int error) {

    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String collectionName) {

    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String collectionName, int error) {

    }

    @Override
    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> productList) {

    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> productList, int error) {

    }

    @Override
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        // Collects the purchase infos of product invoices keyed by invoice identifier and sends
        // them to the agent.
        HashMap<String, PurchaseInfo> purchases = new HashMap<>();
        for (PaymentInvoice invoice : invoices) {
            // Invoices of other kinds, such as points or memberships, are skipped.
            if (!(invoice instanceof ProductInvoice))
                continue;
            ProductInvoice pinvoice = (ProductInvoice)invoice;
            PurchaseInfo purchaseInfo = pinvoice.getPurchaseInfo();
            // Purchase infos whose store equals the literal compared here are left out; all others
            // are sent.
            if (!purchaseInfo.getStore().equals("jalsavo"))
                purchases.put(pinvoice.getIdentifier(), pinvoice.getPurchaseInfo());
        }
        // Nothing is sent when every invoice was filtered out.
        if (purchases.size() > 0) {
            this.registerPurchaseList(purchases);
        }
    }

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int error) {

    }

    @Override
    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> productList, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        HashMap<String, PurchaseInfo> purchases = new HashMap<>();
        for (PaymentInvoice invoice : invoices) {
            if (!(invoice instanceof ProductInvoice))
                continue;
            ProductInvoice pinvoice = (ProductInvoice)invoice;
            PurchaseInfo purchaseInfo = pinvoice.getPurchaseInfo();
            if (!purchaseInfo.getStore().equals("jalsavo"))
                purchases.put(pinvoice.getIdentifier(), pinvoice.getPurchaseInfo());
        }
        if (purchases.size() > 0) {
            this.registerPurchaseList(purchases);
        }
    }

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> productList, StorePoints storePoints, int error) {

    }

    @Override
    public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidRestoreProducts(MainStore store, ArrayList<PaymentInvoice> invoices) {
        HashMap<String, PurchaseInfo> purchases = new HashMap<>();
        for (PaymentInvoice invoice : invoices) {
            // Every invoice is cast directly, so restores must deliver only product invoices, and
            // all of them are sent whatever their store.
            ProductInvoice pinvoice = (ProductInvoice)invoice;
            purchases.put(pinvoice.getIdentifier(), pinvoice.getPurchaseInfo());
        }
        // Sent even when the map is empty, unlike the purchase handlers.
        this.registerPurchaseList(purchases);
    }

    @Override
    public void storeDidFailToRestoreProductsWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoices) {
        HashMap<String, PurchaseInfo> purchases = new HashMap<>();
        for (PaymentInvoice invoice : invoices) {
            // Events and coupons filter by invoice kind but not by store, and send the map even
            // when empty.
            if (!(invoice instanceof ProductInvoice))
                continue;
            ProductInvoice pinvoice = (ProductInvoice)invoice;
            purchases.put(pinvoice.getIdentifier(), pinvoice.getPurchaseInfo());
        }
        this.registerPurchaseList(purchases);
    }

    @Override
    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int error) {

    }

    @Override
    public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        HashMap<String, PurchaseInfo> purchases = new HashMap<>();
        for (PaymentInvoice invoice : invoices) {
            if (!(invoice instanceof ProductInvoice))
                continue;
            ProductInvoice pinvoice = (ProductInvoice)invoice;
            purchases.put(pinvoice.getIdentifier(), pinvoice.getPurchaseInfo());
        }
        this.registerPurchaseList(purchases);
    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int error) {

    }

    @Override
    public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        HashMap<String, PurchaseInfo> purchases = new HashMap<>();
        for (PaymentInvoice invoice : invoices) {
            // Same collection as for registered coupons.
            if (!(invoice instanceof ProductInvoice))
                continue;
            ProductInvoice pinvoice = (ProductInvoice)invoice;
            purchases.put(pinvoice.getIdentifier(), pinvoice.getPurchaseInfo());
        }
        this.registerPurchaseList(purchases);
    }

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int error) {

    }

    /**
     * Ad rewards, points, memberships and adult checks bring no purchase list to forward.
     */
    @Override
    public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int error) {

    }

    @Override
    public void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice invoice) {

    }

    @Override
    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int error) {

    }

    @Override
    public void storeDidInquireMembershipForIdentifier(MainStore store, String membershipIdentifier, MembershipInvoice invoice) {

    }

    @Override
    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String membershipIdentifier, int error) {

    }

    @Override
    public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> invoices) {

    }

    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidInquirePointsForIdentifier(MainStore store, String pointIdentifier, PointsInvoice invoice) {

    }

    @Override
    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String pointIdentifier, int error) {

    }

    @Override
    public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> invoices) {

    }

    @Override
    public void storeDidFailToInquirePointsWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidInquireAdult(MainStore store, boolean verified) {

    }

    @Override
    public void storeDidFailToInquireAdultWithError(MainStore store, int error) {

    }

    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoices) {

    }

    /**
     * Product, series, item, app and other lookups by identifier are consumed through the RunBlock
     * handlers passed to the store queries above, not through these observer events.
     */
    @Override
    public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> productList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> itemList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> itemList, String productIdentifier) {

    }

    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String productIdentifier, int error) {

    }

    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> membershipList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier) {

    }

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> appList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int error) {

    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int error) {

    }

    @Override
    public void storeDidReceiveCurrentDate(MainStore store, Date currentDate) {

    }

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int error) {

    }

    /**
     * Downloads, images, URL submissions and device token events need no reaction here.
     */
    @Override
    public void storeWillStartDownloadItem(MainStore store, StoreItem item, long remainingBytes) {

    }

    @Override
    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long receivedBytes) {

    }

    @Override
    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {

    }

    @Override
    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int error) {

    }

    @Override
    public void storeWillStartDownloadFile(MainStore store, StoreFile file, long remainingBytes) {

    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long receivedBytes) {

    }

    @Override
    public void storeDidFinishDownloadFile(MainStore store, StoreFile file, String path) {

    }

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int error) {

    }

    @Override
    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String imageName) {

    }

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String imageName, int error) {

    }

    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore store, String appIdentifier) {

    }

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String appIdentifier, int error) {

    }

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String productIdentifier) {

    }

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String productIdentifier, int error) {

    }

    @Override
    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> data, Uri url, HashMap<String, Object> result) {

    }

    @Override
    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> data, Uri url, int error) {

    }

    @Override
    public void storeDidRegisterDeviceToken(MainStore store, String token) {

    }

    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String token, int error) {

    }

    @Override
    public void storeDidUnregisterDeviceToken(MainStore store, String token) {

    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String token, int error) {

    }

    @Override
    public void storeDidRepairDeviceForOldIdentifier(MainStore store, String oldIdentifier) {

    }

    @Override
    public void storeDidFailToRepairDeviceForOldIdentifierWithError(MainStore store, String oldIdentifier, int error) {

    }

    // --------------------------------------------------------------------------------------------
    // MARK: - Overrides

    @Override
    public void didRelease() {
        // After the base class's own work, releases in turn everything the constructor acquired.
        super.didRelease();

        // Removed even if the instance never logged in; removal of an observer that was never
        // added is left to MainStore.
        mMainStore.removeObserver(this);

        // Gives back the references taken by getMainStoreForIdentifier and
        // getMainSettingsForIdentifier in the constructor.
        MainStore.releaseMainStore(mMainStore);
        AppSettings.releaseMainSettings(mAppSettings);

        // The key is built exactly as in getMainCloudForIdentifier, so the next request for this
        // identifier creates a fresh instance with freshly loaded files.
        synchronized (sMainClouds) {
            String key = (mIdentifier != null) ? mIdentifier : "__MAIN__";
            sMainClouds.remove(key);
        }
    }

    // --------------------------------------------------------------------------------------------
    // MARK: - CloudObserver

    public interface CloudObserver {
        /**
         * Observers must implement every callback; each receives the MainCloud that produced it
         * first and is called while the observer lock is held, over a copy of the list. This one
         * receives the session that was active before logout.
         */
        public abstract void cloudDidLogoutForSession(MainCloud obj, CloudSession session);

        public abstract void cloudDidRegisterViaChannel(MainCloud obj, String channel, HashMap<String, Object> credentials);

        public abstract void cloudDidFailToRegisterViaChannelWithError(MainCloud obj, String channel, int error);

        public abstract void cloudDidLoginViaChannel(MainCloud obj, String channel, CloudSession session);

        public abstract void cloudDidFailToLoginViaChannelWithError(MainCloud obj, String channel, int error);

        public abstract void cloudDidVerifyUserForChannel(MainCloud obj, String channel, HashMap<String, Object> credentials);

        public abstract void cloudDidFailToVerifyUserForChannelWithError(MainCloud obj, String channel, int error);

        public abstract void cloudDidRequestToActivate(MainCloud obj);

        public abstract void cloudDidFailToRequestToActivateWithError(MainCloud obj, int error);

        public abstract void cloudDidResetPasswordForEmail(MainCloud obj, String email);

        public abstract void cloudDidFailToResetPasswordForEmailWithError(MainCloud obj, String email, int error);

        public abstract void cloudDidInquireDeviceList(MainCloud obj, ArrayList<CloudDevice> deviceList);

        public abstract void cloudDidFailToInquireDeviceListWithError(MainCloud obj, int error);

        public abstract void cloudDidRegisterDevice(MainCloud obj, CloudDevice device);

        public abstract void cloudDidFailToRegisterDeviceWithError(MainCloud obj, CloudDevice device, int error);

        public abstract void cloudDidUnregisterDevice(MainCloud obj, CloudDevice device);

        public abstract void cloudDidFailToUnregisterDeviceWithError(MainCloud obj, CloudDevice device, int error);

        public abstract void cloudDidInquireDevice(MainCloud obj, CloudDevice device, String regStatus);

        public abstract void cloudDidFailToInquireDeviceWithError(MainCloud obj, CloudDevice device, int error);

        public abstract void cloudDidRepairDevice(MainCloud obj);

        public abstract void cloudDidFailToRepairDeviceWithError(MainCloud obj, int error);

        /**
         * The errors map is keyed by product ID; purchases absent from it have had their source
         * set before this call.
         */
        public abstract void cloudDidRegisterPurchaseList(MainCloud obj, HashMap<String, PurchaseInfo> purchaseList, HashMap<String, Integer> errors);

        public abstract void cloudDidFailToRegisterPurchaseListWithError(MainCloud obj, HashMap<String, PurchaseInfo> purchaseList, int error);

        /**
         * The product is the one resolved from the store for the product ID the agent returned,
         * and it already carries the purchase info.
         */
        public abstract void cloudDidInquirePurchaseInfoForItem(MainCloud obj, PurchaseInfo purchaseInfo, StoreProduct product, CloudItem item);

        public abstract void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud obj, CloudItem item, int error);

        public abstract void cloudDidInquireAppList(MainCloud obj, ArrayList<String> appList);

        public abstract void cloudDidFailToInquireAppListWithError(MainCloud obj, int error);

        public abstract void cloudDidInquireAppList(MainCloud obj, ArrayList<String> appList, String filter);

        public abstract void cloudDidFailToInquireAppListWithError(MainCloud obj, String filter, int error);

        /**
         * Called only after the new list has been stored and saved and the store queries for its
         * products and items have finished.
         */
        public abstract void cloudDidInquireItemList(MainCloud obj, ArrayList<CloudItem> itemList, int version);

        public abstract void cloudDidFailToInquireItemListWithError(MainCloud obj, int error);

        public abstract void cloudDidInquireItemList(MainCloud obj, ArrayList<CloudItem> itemList, String filter);

        public abstract void cloudDidFailToInquireItemListWithError(MainCloud obj, String filter, int error);

        public abstract void cloudDidInquireRecentLocationForItem(MainCloud obj, long location, long version, Date date, CloudItem item, String contentID);

        public abstract void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud obj, CloudItem item, String contentID, int error);

        public abstract void cloudDidSaveRecentLocationForItem(MainCloud obj, long location, long version, Date date, CloudItem item, String contentID);

        public abstract void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud obj, CloudItem item, String contentID, int error);

        public abstract void cloudDidInquireReviewForItem(MainCloud obj, PapyrusReview review, CloudItem item);

        public abstract void cloudDidFailToInquireReviewForItemWithError(MainCloud obj, CloudItem item, int error);

        public abstract void cloudDidSaveReviewForItem(MainCloud obj, PapyrusReview review, CloudItem item);

        public abstract void cloudDidFailToSaveReviewForItemWithError(MainCloud obj, CloudItem item, int error);

        public abstract void cloudDidInquireMarksForItem(MainCloud obj, ArrayList<PapyrusMark> marks, CloudItem item, int version);

        public abstract void cloudDidFailToInquireMarksForItemWithError(MainCloud obj, CloudItem item, int error);

        public abstract void cloudDidSaveMarksForItem(MainCloud obj, ArrayList<PapyrusMark> marks, CloudItem item, int version);

        public abstract void cloudDidFailToSaveMarksForItemWithError(MainCloud obj, CloudItem item, int error);

        public abstract void cloudDidInquireReadingStepsForItem(MainCloud obj, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int version);

        public abstract void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud obj, CloudItem item, int error);

        /**
         * The last argument carries the version the agent reports after saving.
         */
        public abstract void cloudDidSaveReadingStepsForItem(MainCloud obj, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int maxVersion);

        public abstract void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud obj, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int error);

        public abstract void cloudDidRecordActionForItem(MainCloud obj, String actionName, CloudItem item);

        public abstract void cloudDidFailToRecordActionForItemWithError(MainCloud obj, String actionName, CloudItem item, int error);

        public abstract void cloudDidInquireUserInfo(MainCloud obj, UserInfo userInfo);

        public abstract void cloudDidFailToInquireUserInfoWithError(MainCloud obj, int error);

        public abstract void cloudDidSaveUserInfo(MainCloud obj, UserInfo userInfo);

        public abstract void cloudDidFailToSaveUserInfoWithError(MainCloud obj, UserInfo userInfo, int error);

        public abstract void cloudDidInquireProfileImage(MainCloud obj, Bitmap image);

        public abstract void cloudDidFailToInquireProfileImageWithError(MainCloud obj, int error);

        public abstract void cloudDidSaveProfileImage(MainCloud obj, Bitmap image);

        public abstract void cloudDidFailToSaveProfileImageWithError(MainCloud obj, Bitmap image, int error);

        public abstract void cloudDidInquireUserDataForIdentifier(MainCloud obj, HashMap<String, Object> userData, String dataIdentifier);

        /**
         * Called when the agent fails to fetch user data; nothing is cached for user data either
         * way.
         */
        public abstract void cloudDidFailToInquireUserDataForIdentifier(MainCloud obj, String dataIdentifier, int error);

        public abstract void cloudDidSaveUserDataForIdentifier(MainCloud obj, HashMap<String, Object> userData, String dataIdentifier);

        public abstract void cloudDidFailToSaveUserDataForIdentifier(MainCloud obj, HashMap<String, Object> userData, String dataIdentifier, int error);

        public abstract void cloudDidSendInquiry(MainCloud obj, UserInquiry inquiry);

        public abstract void cloudDidFailToSendInquiryWithError(MainCloud obj, UserInquiry inquiry, int error);
    }
}
