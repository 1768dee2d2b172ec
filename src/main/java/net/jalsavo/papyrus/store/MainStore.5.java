package net.jalsavo.papyrus.store;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKAssetManager;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKFileManager;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.payment.ProductInvoice;

public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {
    protected HashMap<String, PurchaseInfo> mPurchaseList;
    protected HashMap<String, SubscriptionInfo> mSubscriptionCache;
    protected HashMap<String, SubscriptionInfo> mSubscriptionList;
    protected HashMap<String, PointsInfo> mPointsList;
    protected StoreAgent mAgent;
    protected ArrayList<ProductInvoice> mProcessingPurchases;
    protected HashMap<String, StoreProduct> mUpdatingProducts;
    protected ArrayList<String> mProductsToUpdate;

    private String mBasePath;
    private String mIdentifier;

    public void removePointsInfoForPoints(StorePoints points) {
        mPointsList.remove(points.getIdentifier());
        savePointsList();
    }

    public void removeAllPointsInfos() {
        mPointsList.clear();
        savePointsList();
    }

    public void consumePointsForProduct(StoreProduct product, long amount) {
        long remainingAmount = amount;

        for (String identifier : product.getPoints()) {
            PointsInfo pointsInfo = mPointsList.get(identifier);

            if (pointsInfo == null || remainingAmount <= 0)
                continue;

            StorePoints points = getPointsForIdentifier(pointsInfo.getIdentifier());

            long amountUsed = Math.min(remainingAmount, pointsInfo.getTotalAmount());

            if (amountUsed == 0)
                continue;

            pointsInfo.setAmountUsed(pointsInfo.getAmountUsed() + amountUsed);
            remainingAmount -= amountUsed;

            consumePoints(points, amountUsed);
        }
        savePointsList();
    }

    public long getAmountOfPointsForProduct(StoreProduct product) {
        long amount = 0;

        for ( String identifier : product.getPoints() ) {
            PointsInfo pointsInfo = mPointsList.get(identifier);
            if ( pointsInfo == null )
                continue;
            amount += pointsInfo.getTotalAmount();
        }

        return amount;
    }

    public StorePoints getPointsForProduct(StoreProduct product) {
        for (String identifier : product.getPoints()) {
            PointsInfo pointsInfo = mPointsList.get(identifier);
            if (pointsInfo != null && pointsInfo.getTotalAmount() > 0) {
                StorePoints points = getPointsForIdentifier(
                    pointsInfo.getIdentifier());
                return points;
            }
        }
        return null;
    }

    // Download management

    public void downloadItem(StoreItem item, String type, String path, StoreProduct product, PurchaseInfo purchaseInfo) {
        mAgent.downloadItem(item, type, path, product, purchaseInfo);
    }

    public boolean isDownloadingItem(StoreItem item) {
        return mAgent.isDownloadingItem(item);
    }

    public void cancelDownloadingItem(StoreItem item) {
        mAgent.cancelDownloadingItem(item);
    }

    public void downloadFile(StoreFile file, String path) {
        mAgent.downloadFile(file, path);
    }

    public boolean isDownloadingFile(StoreFile file) {
        return mAgent.isDownloadingFile(file);
    }

    public void cancelDownloadingFile(StoreFile file) {
        mAgent.cancelDownloadingFile(file);
    }

    public void downloadImageForName(String name, boolean landscape, boolean twoSided, StoreCatalog catalog) {
        mAgent.downloadImageForName(name, landscape, twoSided, catalog);
    }

    public boolean isDownloadingImageForName(String name, StoreCatalog catalog) {
        return mAgent.isDownloadingImageForName(name, catalog);
    }

    public void cancelDownloadingImageForName(String name, StoreCatalog catalog) {
        mAgent.cancelDownloadingImageForName(name, catalog);
    }

    public void downloadCoverImageForIdentifier(String identifier, StoreCatalog catalog) {
        mAgent.downloadCoverImageForIdentifier(identifier, catalog);
    }

    public boolean isDownloadingCoverImageForIdentifier(String identifier) {
        return mAgent.isDownloadingCoverImageForIdentifier(identifier);
    }

    public void cancelDownloadingCoverImageForIdentifier(String identifier) {
        mAgent.cancelDownloadingCoverImageForIdentifier(identifier);
    }

    public void submitDataToURL(HashMap<String, Object> dataDict, Uri url) {
        mAgent.submitDataToURL(dataDict, url);
    }

    public void registerDeviceToken(String deviceToken) {
        mAgent.registerDeviceToken(deviceToken);
    }

    public void unregisterDeviceToken(String deviceToken) {
        mAgent.unregisterDeviceToken(deviceToken);
    }

    public void scheduleNotificationWithDates(StoreNotification notification, ArrayList<NotificationDate> dates) {
        // nop
    }

    public void cancelNotification(StoreNotification notification) {
        // nop
    }

    public void cancelAllNotifications() {
        // nop
    }

    public void repairPurchaseList() {
        HashMap<String, Object> dict = BKHashMap.getDictionaryWithContentsOfFile(getPathForPurchaseList());
        dict = BKHashMap.getSafeDictionaryForKey(dict, "purchases");

        for (String productIdentifier : dict.keySet()) {
            HashMap<String, Object> infoDict = BKHashMap.getDictionaryForKey(dict, productIdentifier);
            String type = BKHashMap.getStringForKey(infoDict, "type");
            String receipt = BKHashMap.getStringForKey(infoDict, "receipt");
            String store = BKHashMap.getStringForKey(infoDict, "store");
            String source = BKHashMap.getStringForKey(infoDict, "source", "local");

            if (store.equals("jalsavo")) {
                PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, store, source);
                mPurchaseList.put(productIdentifier, purchaseInfo);
            }
        }

        savePurchaseList();
    }

    public void repairDeviceWithOldIdentifier(String oldIdentifier) {
        mAgent.repairDeviceWithOldIdentifier(oldIdentifier);
    }

    public boolean hasExpiryPurchases() {
        boolean hasExpiryDate = false;
        for (PurchaseInfo purchaseInfo : mPurchaseList.values()) {
            if (purchaseInfo.getExpiredDate() != null && !purchaseInfo.expired()) {
                hasExpiryDate = true;
                break;
            }
        }
        return hasExpiryDate;
    }

    private ArrayList<String> getBundleCatalogIdentifiers() {
        String bundlePath = getBundlePathForIdentifier(mIdentifier);
        boolean isAssetPath = false;

        if (mIdentifier != null) {
            // nop
        } else {
            isAssetPath = true;
        }

        if ((isAssetPath == false) && (!BKFileManager.directoryExistsAtPath(bundlePath))) {
            return new ArrayList<String>();
        }

        ArrayList<String> identifiers = getIdentifiersAtBundlePath(bundlePath, mIdentifier, isAssetPath);
        return identifiers;
    }

    private ArrayList<String> getIdentifiersAtBundlePath(String bundlePath, String appID, boolean assetPath) {
        ArrayList<String> identifiers = new ArrayList<String>();
        ArrayList<String> dirs = getDirectoriesAtBundlePath(bundlePath, assetPath);

        for (String name : dirs) {
            String dirPath = BKString.getStringByAppendingPathComponent(bundlePath, name);
            String catalogFile = BKString.getStringByAppendingPathComponent(dirPath, "catalog.bon");

            if ((assetPath && BKAssetManager.fileExistsAtPath(catalogFile)) || BKFileManager.fileExistsAtPath(catalogFile)) {
                String identifier = name;

                if (appID != null) {
                    identifier = PapyrusCatalog.getIdentifierForAppID(appID, name);
                }

                identifiers.add(identifier);
            } else {
                ArrayList<String> subIdentifiers = getIdentifiersAtBundlePath(dirPath, name, assetPath);

                if (subIdentifiers.size() > 0) {
                    identifiers.addAll(subIdentifiers);
                }
            }
        }

        return identifiers;
    }

    private ArrayList<String> getDirectoriesAtBundlePath(String bundlePath, boolean assetPath) {
        ArrayList<String> names = new ArrayList<String>();

        try {
            if (!assetPath) {
                for (String name : BKFileManager.getContentsOfDirectoryAtPath(bundlePath)) {
                    String path = BKString.getStringByAppendingPathComponent(bundlePath, name);

                    if (BKFileManager.directoryExistsAtPath(path)) {
                        names.add(name);
                    }
                }
            } else {
                for (String name : BaseKit.getAssetManager().list(bundlePath)) {
                    names.add(name);
                }
            }
        } catch (Exception exception) {
            // nop
        }

        return names;
    }

    private String getBundlePathForIdentifier(String identifier) {
        String bundlePath;

        if (identifier != null) {
            String cacheDir = BaseKit.getPathForCacheDirectory();
            String catalogDir = BKString.getStringByAppendingPathComponent(cacheDir, "Catalogs");
            bundlePath = BKString.getStringByAppendingPathComponent(catalogDir, identifier);
        } else {
            bundlePath = "catalogs";
        }

        return bundlePath;
    }

    private String getPathToDownloadForCatalog(StoreCatalog catalog) {
        String cacheDir = BaseKit.getPathForCacheDirectory();
        String downloadDir = BKString.getStringByAppendingPathComponent(cacheDir, "Downloads");
        String path = BKString.getStringByAppendingPathComponent(downloadDir, catalog.getIdentifier());
        return path;
    }

    // Update

    public void updateDeferredProducts() {
        HashMap<String, StoreProduct> products;
        products = new HashMap<String, StoreProduct>();

        for (String identifier : mProductsToUpdate) {
            StoreProduct product = getProductForIdentifier(identifier);
            if (product == null)
                continue;
            products.put(identifier, product);
        }
        mProductsToUpdate.clear();
        mUpdatingProducts.putAll(products);

        mAgent.updateProductsForPayment(products);
    }

    private void loadPurchaseList() {
        String path = getPathForPurchaseList();
        HashMap<String, Object> dict = BKHashMap.getDictionaryWithContentsOfFile(path);
        HashMap<String, Object> purchases = BKHashMap.getSafeDictionaryForKey(dict, "purchases");

        mPurchaseList = new HashMap<String, PurchaseInfo>();

        String signature = BKHashMap.getStringForKey(dict, "signature");

        if (signature == null)
            return;

        String uniqueIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String expectedSignature = getSignatureForPurchaseList(purchases, uniqueIdentifier);

        if (!expectedSignature.equals(signature))
            return;

        for (String productIdentifier : purchases.keySet()) {
            HashMap<String, Object> infoDict = BKHashMap.getDictionaryForKey(purchases, productIdentifier);
            String receipt = BKHashMap.getStringForKey(infoDict, "receipt");
            String type = BKHashMap.getStringForKey(infoDict, "type");
            String store = BKHashMap.getStringForKey(infoDict, "store");
            String source = BKHashMap.getStringForKey(infoDict, "source", "local");
            Date purchaseDate = BKHashMap.getDateForKey(infoDict, "purchaseDate");
            Date expiredDate = BKHashMap.getDateForKey(infoDict, "expiredDate");
            Boolean usesPoints = BKHashMap.getBoolForKey(infoDict, "usesPoints");
            PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, store, source);

            if (purchaseDate != null) {
                purchaseInfo.setPurchaseDate(purchaseDate);
            }
            if (expiredDate != null) {
                purchaseInfo.setExpiredDate(expiredDate);
            }
            if (usesPoints != null) {
                purchaseInfo.setUsesPoints(usesPoints);
            }
            mPurchaseList.put(productIdentifier, purchaseInfo);
        }
    }

    public void savePurchaseList() {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        HashMap<String, Object> purchases = new HashMap<String, Object>();

        for (String productIdentifier : mPurchaseList.keySet()) {
            PurchaseInfo purchaseInfo = mPurchaseList.get(productIdentifier);
            HashMap<String, Object> infoDict = new HashMap<String, Object>();

            infoDict.put("receipt", purchaseInfo.getReceipt());
            infoDict.put("type", purchaseInfo.getType());
            infoDict.put("store", purchaseInfo.getStore());
            infoDict.put("source", purchaseInfo.getSource());

            if (purchaseInfo.getPurchaseDate() != null) {
                infoDict.put("purchaseDate", purchaseInfo.getPurchaseDate());
            }
            if (purchaseInfo.getExpiredDate() != null) {
                infoDict.put("expiredDate", purchaseInfo.getExpiredDate());
            }
            if (purchaseInfo.usesPoints()) {
                infoDict.put("usesPoints", new Boolean(true));
            }

            purchases.put(productIdentifier, infoDict);
        }

        String uniqueIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String signature = getSignatureForPurchaseList(purchases, uniqueIdentifier);

        dict.put("signature", signature);
        dict.put("purchases", purchases);

        String path = getPathForPurchaseList();
        BKHashMap.writeDictionaryToFile(dict, path);

        purchases.clear();
        dict.clear();
    }

    private String getPathForPurchaseList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "purchases.xml");
    }

    private String getSignatureForPurchaseList(HashMap<String, Object> purchases, String uniqueIdentifier) {
        ArrayList<String> list = BKArrayList.getSortedArray(purchases.keySet());
        StringBuilder builder = new StringBuilder();

        for (String productIdentifier : list) {
            HashMap<String, Object> infoDict = BKHashMap.getDictionaryForKey(purchases, productIdentifier);
            String receipt = BKHashMap.getStringForKey(infoDict, "receipt");
            Date expiredDate = BKHashMap.getDateForKey(infoDict, "expiredDate");
            Boolean usesPoints = BKHashMap.getBoolForKey(infoDict, "usesPoints");

            builder.append(receipt);

            if (expiredDate != null)
                builder.append(expiredDate.getTime());
            if (usesPoints)
                builder.append("__USES_POINTS__");
        }

        String deviceType = BKDevice.getCurrentDevice().getType();

        builder.append(uniqueIdentifier);
        builder.append(deviceType);

        return BKString.md5String(builder.toString());
    }

    private void loadProcessingPurchases() {
        String path = getPathForProcessingPurchases();
        HashMap<String, Object> dict = BKHashMap.getDictionaryWithContentsOfFile(path);
        HashMap<String, Object> purchases = BKHashMap.getSafeDictionaryForKey(dict, "purchases");

        mProcessingPurchases = new ArrayList<ProductInvoice>(purchases.size());

        String signature = BKHashMap.getStringForKey(dict, "signature");

        if (signature == null)
            return;

        String uniqueIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String expectedSignature = getSignatureForPurchaseList(purchases, uniqueIdentifier);

        if (!expectedSignature.equals(signature))
            return;

        for (String productIdentifier : purchases.keySet()) {
            HashMap<String, Object> infoDict = BKHashMap.getDictionaryForKey(purchases, productIdentifier);
            String receipt = BKHashMap.getStringForKey(infoDict, "receipt");
            String type = BKHashMap.getStringForKey(infoDict, "type");
            String store = BKHashMap.getStringForKey(infoDict, "store");
            String source = BKHashMap.getStringForKey(infoDict, "source", "local");
            Date purchaseDate = BKHashMap.getDateForKey(infoDict, "purchaseDate");
            Date expiredDate = BKHashMap.getDateForKey(infoDict, "expiredDate");
            Boolean usesPoints = BKHashMap.getBoolForKey(infoDict, "usesPoints");
            PurchaseInfo purchaseInfo = new PurchaseInfo(receipt, type, store, source);

            if (purchaseDate != null) {
                purchaseInfo.setPurchaseDate(purchaseDate);
            }
            if (expiredDate != null) {
                purchaseInfo.setExpiredDate(expiredDate);
            }
            if (usesPoints != null) {
                purchaseInfo.setUsesPoints(usesPoints);
            }

            ProductInvoice productInvoice = new ProductInvoice(productIdentifier, purchaseInfo);

            mProcessingPurchases.add(productInvoice);
        }
    }

    private void saveProcessingPurchases() {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        HashMap<String, Object> purchases = new HashMap<String, Object>(mProcessingPurchases.size());

        for (ProductInvoice productInvoice : mProcessingPurchases) {
            PurchaseInfo purchaseInfo = productInvoice.getPurchaseInfo();
            HashMap<String, Object> infoDict = new HashMap<String, Object>();

            infoDict.put("receipt", purchaseInfo.getReceipt());
            infoDict.put("type", purchaseInfo.getType());
            infoDict.put("store", purchaseInfo.getStore());
            infoDict.put("source", purchaseInfo.getSource());

            if (purchaseInfo.getPurchaseDate() != null) {
                infoDict.put("purchaseDate", purchaseInfo.getPurchaseDate());
            }
            if (purchaseInfo.getExpiredDate() != null) {
                infoDict.put("expiredDate", purchaseInfo.getExpiredDate());
            }
            if (purchaseInfo.usesPoints()) {
                infoDict.put("usesPoints", new Boolean(true));
            }

            purchases.put(productInvoice.getIdentifier(), infoDict);
        }

        String uniqueIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String signature = getSignatureForPurchaseList(purchases, uniqueIdentifier);

        dict.put("signature", signature);
        dict.put("purchases", purchases);

        String path = getPathForProcessingPurchases();
        BKHashMap.writeDictionaryToFile(dict, path);

        purchases.clear();
        dict.clear();
    }

    private String getPathForProcessingPurchases() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "processing-purchases.xml");
    }

    private void loadSubscriptionList() {
        String path = getPathForSubscriptionList();
        HashMap<String, Object> dict = BKHashMap.getDictionaryWithContentsOfFile(path);
        HashMap<String, Object> subscriptions = BKHashMap.getSafeDictionaryForKey(dict, "subscriptions");

        mSubscriptionList = new HashMap<String, SubscriptionInfo>(subscriptions.size());
        mSubscriptionCache = new HashMap<String, SubscriptionInfo>();

        String signature = BKHashMap.getStringForKey(dict, "signature");

        if (signature == null)
            return;

        String uniqueIdentifier = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String expectedSignature = getSignatureForSubscriptionList(subscriptions, uniqueIdentifier);

        if (!expectedSignature.equals(signature))
            return;

        for (String identifier : subscriptions.keySet()) {
            HashMap<String, Object> infoDict = BKHashMap.getDictionaryForKey(subscriptions, identifier);
            Date createdDate = BKHashMap.getDateForKey(infoDict, "createdDate");
            Date expiredDate = BKHashMap.getDateForKey(infoDict, "expiredDate");
            String product = BKHashMap.getStringForKey(infoDict, "product", "");
            String number = BKHashMap.getStringForKey(infoDict, "number");
            SubscriptionInfo subscriptionInfo = new SubscriptionInfo(identifier);

            subscriptionInfo.setCreatedDate(createdDate);
            subscriptionInfo.setExpiredDate(expiredDate);
            subscriptionInfo.setProduct(product);
            subscriptionInfo.setNumber(number);

            mSubscriptionList.put(identifier, subscriptionInfo);
        }
    }

}
