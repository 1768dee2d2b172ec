package net.jalsavo.papyrus.store;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKDevice;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;

public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {   
    // Instance Properties
    private String mBasePath;
    protected StoreAgent mAgent;
    protected StoreCache mCache;

    protected HashMap<String, StoreEvent> mEventRecords;
    protected HashMap<String, ArrayList<String>> mEventTickets;

    protected HashMap<String, PointsInfo> mPointsList;
    protected HashMap<String, PointsInfo> mPointsCache;
    protected ArrayList<PointsUsage> mDeferredPoints;
    protected HashMap<String, PointsInfo> mScheduledPoints;

    protected HashMap<String, SubscriptionInfo> mSubscriptionList;
    protected HashMap<String, PurchaseInfo> mPurchaseList;

    protected ArrayList<ProductInvoice> mProcessingPurchases;

    // Parsing Subscription List (subscriptions.xml)


    public void saveSubscriptionList() {
        HashMap<String, Object> fileData = new HashMap<>();
        HashMap<String, Object> subscriptionsDict = new HashMap<>(mSubscriptionList.size());

        for (String membershipIdentifier : mSubscriptionList.keySet()) {
            SubscriptionInfo subscriptionInfo = mSubscriptionList.get(membershipIdentifier);
            HashMap<String, Object> infoDict = new HashMap<String, Object>();
            infoDict.put("createdDate", subscriptionInfo.getCreatedDate());
            infoDict.put("product", subscriptionInfo.getNumber());
            if (subscriptionInfo.getExpiredDate() != null) infoDict.put("expiredDate", subscriptionInfo.getExpiredDate());
            if (subscriptionInfo.getNumber() != null) infoDict.put("number", subscriptionInfo.getNumber());
            subscriptionsDict.put(membershipIdentifier, infoDict);
        }

        String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String signature = getSignatureForSubscriptionList(subscriptionsDict, deviceID);
        fileData.put("signature", signature);
        fileData.put("subscriptions", subscriptionsDict);

        BKHashMap.writeDictionaryToFile(fileData, getPathForSubscriptionList());
    }

    private String getPathForSubscriptionList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "subscriptions.xml");
    }

    private String getSignatureForSubscriptionList(HashMap<String, Object> subscriptionDict, String deviceID) {
        // Collect verification identifiers
        ArrayList<String> sortedKeys = BKArrayList.getSortedArray(subscriptionDict.keySet());
        StringBuilder text = new StringBuilder();
        for (String identifier : sortedKeys) {
            Date nullableExpiredDate;
            HashMap<String, Object> info = BKHashMap.getDictionaryForKey(subscriptionDict, identifier);
            nullableExpiredDate = BKHashMap.getDateForKey(info, "expiredDate");
            text.append(identifier);
            if (nullableExpiredDate != null) text.append(nullableExpiredDate.getTime());
        }

        // Append device type
        String deviceType = BKDevice.getCurrentDevice().getType();
        text.append(deviceID);
        text.append(deviceType);

        return BKString.md5String(text.toString());
    }

    // Parsing Points List (points.xml)

    private void processDeferredPoints() {
        for (PointsUsage pointsUsage : mDeferredPoints) {
            StorePoints points = getPointsForIdentifier(pointsUsage.getIdentifier());
            consumePoints(points, pointsUsage.getAmount());
        }
        mDeferredPoints.clear();
    }

    private void processScheduledPoints() {
        HashMap<String, PointsInfo> scheduledPoints = new HashMap<>();
        Date now = new Date();
        for (PointsInfo pointsInfo : mScheduledPoints.values()) {
            if (now.after(pointsInfo.getRefillDate())) {
                mAgent.inquirePointsForIdentifier(pointsInfo.getIdentifier());
            } else {
                scheduledPoints.put(pointsInfo.getIdentifier(), pointsInfo);
            }
        }
        mScheduledPoints.clear();
        mScheduledPoints.putAll(scheduledPoints);
    }
    
    
    private void loadPointsList() {
        HashMap<String, Object> fileData;
        fileData = BKHashMap.getDictionaryWithContentsOfFile(getPathForPointsList());
        HashMap<String, Object> pointsDict;
        pointsDict = BKHashMap.getSafeDictionaryForKey(fileData, "points");
        mPointsList = new HashMap<>(pointsDict.size());
        mPointsCache = new HashMap<>();
        mDeferredPoints = new ArrayList<>();
        mScheduledPoints = new HashMap<>();

        // Load points list
        String savedSignature;
        savedSignature = BKHashMap.getStringForKey(fileData, "signature");

        if (savedSignature != null) {
            String deviceID;
            deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();

            // Validate signature
            String signature = getSignatureForPointsList(pointsDict, deviceID);
            if (signature.equals(savedSignature)) {
                // Load points into points list
                for (String pointsIdentifier : pointsDict.keySet()) {
                    HashMap<String, Object> infoDict;
                    infoDict = BKHashMap.getDictionaryForKey(pointsDict, pointsIdentifier);
                    boolean activated = BKHashMap.getBoolForKey(infoDict, "activated");
                    Number totalAmount = BKHashMap.getNumberForKey(infoDict, "totalAmount");
                    Number amountUsed = BKHashMap.getNumberForKey(infoDict, "amountUsed");
                    String product = BKHashMap.getStringForKey(infoDict, "product");
                    Date refillDate = BKHashMap.getDateForKey(infoDict, "refillDate");

                    PointsInfo pointsInfo = new PointsInfo(pointsIdentifier);
                    pointsInfo.setActivated(activated);
                    pointsInfo.setTotalAmount(totalAmount.longValue());
                    pointsInfo.setAmountUsed(amountUsed.longValue());
                    pointsInfo.setProduct(product);
                    pointsInfo.setRefillDate(refillDate);
                    mPointsList.put(pointsIdentifier, pointsInfo);

                    if (pointsInfo.getAmountUsed() > 0) {
                        PointsUsage pointsUsage = new PointsUsage(pointsIdentifier);
                        pointsUsage.setAmount(pointsInfo.getAmountUsed());
                        mDeferredPoints.add(pointsUsage);
                    }
                }
            }
        }
    }
    
    public void savePointsList() {
        HashMap<String, Object> fileData = new HashMap<>();
        HashMap<String, Object> pointsDict = new HashMap<>(mPointsList.size());

        for (String pointsIdentifier : mPointsList.keySet()) {
            PointsInfo pointsInfo = mPointsList.get(pointsIdentifier);
            HashMap<String, Object> infoDict = new HashMap<String, Object>();
            infoDict.put("activated", pointsInfo.isActivated());
            infoDict.put("totalAmount", pointsInfo.getTotalAmount());
            infoDict.put("amountUsed", pointsInfo.getAmountUsed());
            if (pointsInfo.getProduct() != null) infoDict.put("product", pointsInfo.getProduct());
            if (pointsInfo.getRefillDate() != null) infoDict.put("refillDate", pointsInfo.getRefillDate());
            pointsDict.put(pointsIdentifier, infoDict);
        }

        String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String signature = getSignatureForPointsList(pointsDict, deviceID);
        fileData.put("signature", signature);
        fileData.put("points", pointsDict);

        BKHashMap.writeDictionaryToFile(fileData, getPathForPointsList());
    }

    private String getPathForPointsList() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "points.xml");
    }

    private String getSignatureForPointsList(HashMap<String, Object> pointsDict, String deviceID) {
        // Collect verification identifiers
        ArrayList<String> sortedKeys = BKArrayList.getSortedArray(pointsDict.keySet());
        StringBuilder text = new StringBuilder();
        for (String key : sortedKeys) {
            HashMap<String, Object> infoDict = (HashMap<String, Object>)pointsDict.get(key);
            Number totalAmount = BKHashMap.getNumberForKey(infoDict, "totalAmount");
            Number amountUsed = BKHashMap.getNumberForKey(infoDict, "amountUsed");
            text.append(key);
            text.append(String.format("%d", totalAmount.longValue()));
            text.append(String.format("%d", amountUsed.longValue()));
        }

        // Append device type
        String deviceType = BKDevice.getCurrentDevice().getType();
        text.append(deviceID);
        text.append(deviceType);

        return BKString.md5String(text.toString());
    }

    // Parsing Event Records (events.xml), Event Tickets (tickets.xml)

    private void loadEventRecords() {
        HashMap<String, Object> fileData;
        fileData = BKHashMap.getDictionaryWithContentsOfFile(getPathForEventRecords());
        ArrayList<String> eventRecords;
        eventRecords = BKHashMap.getSafeArrayForKey(fileData, "events");
        mEventRecords = new HashMap<>(eventRecords.size());
        
        // Load event records
        String savedSignature;
        savedSignature = BKHashMap.getStringForKey(fileData, "signature");
        
        if (savedSignature != null) {
            String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
            String signature = getSignatureForEventRecords(eventRecords, deviceID);
            if (signature.equals(savedSignature)) {
                // Load event records into pool
                for (String eventIdentifier : eventRecords) {
                    StoreEvent event = getEventForIdentifier(eventIdentifier);
                    if (event != null) {
                        mEventRecords.put(eventIdentifier, event);
                    }
                }
            }
        }
    }
    
    private void saveEventRecords() {
        HashMap<String, Object> fileData = new HashMap<String, Object>();    
        ArrayList<String> eventRecords = new ArrayList<String>(mEventRecords.size());
        for (String eventIdentifier : mEventRecords.keySet()) {
            eventRecords.add(eventIdentifier);
        }
        
        String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String signature = getSignatureForEventRecords(eventRecords, deviceID);

        fileData.put("signature", signature);
        fileData.put("events", eventRecords);

        BKHashMap.writeDictionaryToFile(fileData, getPathForEventRecords());
        eventRecords.clear();
        fileData.clear();
    }
    
    private String getPathForEventRecords() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "events.xml");
    }
    
    private String getSignatureForEventRecords(ArrayList<String> eventRecords, String deviceID) {
        // Collect verification identifiers
        ArrayList<String> sortedRecords = BKArrayList.getSortedArray(eventRecords);
        StringBuilder text = new StringBuilder();
        for (String eventIdentifier : sortedRecords) {
            text.append(eventIdentifier);
        }
        
        // Append device type
        String deviceType = BKDevice.getCurrentDevice().getType();
        text.append(deviceID);
        text.append(deviceType);
        
        return BKString.md5String(text.toString());
    }

    private void loadEventTickets() {
        HashMap<String, Object> fileData;
        fileData = BKHashMap.getDictionaryWithContentsOfFile(getPathForEventTickets());

        HashMap<String, ArrayList<String>> ticketDict = new HashMap<>();
        for (String key : fileData.keySet()) {
            Object value = fileData.get(key);
            ArrayList<String> ticketList = (ArrayList<String>)value;
            ticketDict.put(key, ticketList);
        }

        mEventTickets = ticketDict;
    }
    
    private void saveEventTickets() {
        BKHashMap.writeDictionaryToFile(new HashMap(mEventTickets), getPathForEventTickets());
    }
    
    private String getPathForEventTickets() {
        return BKString.getStringByAppendingPathComponent(mBasePath, "tickets.xml");
    }
    
    // Checking Adult
    
    private String getAdultSignature() {
        String deviceID = BKDevice.getCurrentDevice().getUniqueIdentifier();
        String deviceType = BKDevice.getCurrentDevice().getType();
        return BKString.md5String("ADULT-" + deviceID + deviceType);
    }

    // Restored Date

    private void setLastRestoredTime(Date restoredTime) {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        SharedPreferences.Editor editor = userDefaults.edit();
        editor.putLong("MainStore:LastRestoredTime", restoredTime.getTime());
        editor.apply();
    }

    private Date getLastRestoredTime() {
        SharedPreferences userDefaults = BaseKit.getDefaultPreferences();
        long time = userDefaults.getLong("MainStore:LastRestoredTime", 0);
        if (time > 0) return new Date(time);
        return null;
    }

    // Update Cached Products
    
    private ArrayList<StoreProduct> updateCachedProductList(ArrayList<StoreProduct> productList) {      
        ArrayList<StoreProduct> cachedProducts = new ArrayList<StoreProduct>(productList.size());
        for (StoreProduct product : productList) {
            StoreProduct cachedProduct = getProductForIdentifier(product.getIdentifier());
            if (cachedProduct != null) {
                cachedProduct.updateWithProduct(product);
            } else {
                mCache.cacheProduct(product, true);
            }
            cachedProducts.add(mCache.getProductForIdentifier(product.getIdentifier(), true));
        }
        
        return cachedProducts;
    }
    
    private StoreProduct updateCachedProduct(StoreProduct product) {     
        StoreProduct cachedProduct = getProductForIdentifier(product.getIdentifier());
        if (cachedProduct != null) {
            cachedProduct.updateWithProduct(product);
        } else {
            mCache.cacheProduct(product, true);
        }
        
        return mCache.getProductForIdentifier(product.getIdentifier(), true);
    }

    // Processing Product Invoices

    private void processProductInvoices(final ArrayList<ProductInvoice> invoices, final RunBlock handler) {
        ArrayList<String> productIdentifiers = getIdentifiersForProductInvoices(invoices);
        final ArrayList<PaymentInvoice> waitingInvoices = new ArrayList<>(invoices);
        final ArrayList<PaymentInvoice> validInvoices = new ArrayList<>();
        
        queryProductListForIdentifiers(productIdentifiers, false, new RunBlock() {
            @Override
            public void run(Object param) {
                for (final ProductInvoice productInvoice : invoices) {                    
                    // Check uses points
                    StoreProduct product = getProductForIdentifier(productInvoice.getIdentifier());
                    if (product.usesPoints()) {
                        productInvoice.getPurchaseInfo().setUsesPoints(true);
                    }
                    
                    // Alter purchases data
                    mPurchaseList.put(productInvoice.getIdentifier(), productInvoice.getPurchaseInfo());
                    savePurchaseList();
                    
                    // Process purchase at external store
                    final String store = productInvoice.getPurchaseInfo().getStore();
                    if (!store.equals("jalsavo")) {
                        if (!mAgent.canQueryProcessingPurchasesForStore(store)) {
                            // Save the invoice while completing purchase on device
                            mProcessingPurchases.add(productInvoice);
                            saveProcessingPurchases();
                        }
                        
                        mAgent.processPurchase(productInvoice, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                final ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>)param;
                                
                                // Complete purchase
                                mAgent.completePurchase(productInvoice);
                                
                                if (!mAgent.canQueryProcessingPurchasesForStore(store)) {
                                    // Remove invoice; it's finally done!
                                    mProcessingPurchases.remove(productInvoice);
                                    saveProcessingPurchases();
                                }
                                
                                if (invoices.size() > 0) {
                                    didReceiveInvoices(invoices, new RunBlock() {
                                        @Override
                                        public void run(Object param) {
                                            ArrayList<PaymentInvoice> nextValidInvoices = (ArrayList<PaymentInvoice>)param;
                                            validInvoices.addAll(nextValidInvoices);
                                            waitingInvoices.remove(productInvoice);
                                            
                                            if (waitingInvoices.size() == 0) {
                                                handler.run(validInvoices);
                                            }
                                        }
                                    });
                                    
                                } else {
                                    validInvoices.add(productInvoice);
                                    waitingInvoices.remove(productInvoice);
                                    
                                    if (waitingInvoices.size() == 0) {
                                        handler.run(validInvoices);
                                    }
                                }
                            }
                        });
                        
                    } else {
                        // Complete purchase
                        mAgent.completePurchase(productInvoice);
                        
                        validInvoices.add(productInvoice);
                        waitingInvoices.remove(productInvoice);
                        
                        if (waitingInvoices.size() == 0) {
                            handler.run(validInvoices);
                        }
                    }                    
                }
            }
        });
        
        if (waitingInvoices.size() == 0) {
            handler.run(validInvoices);
        }
    }
    
    private void didReceiveInvoices(final ArrayList<PaymentInvoice> invoices, final RunBlock handler) {
        final ArrayList<PaymentInvoice> waitingInvoices = new ArrayList<PaymentInvoice>(invoices);
        final ArrayList<PaymentInvoice> validInvoices = new ArrayList<PaymentInvoice>();
        
        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                final ProductInvoice productInvoice = (ProductInvoice)invoice;
                queryProductForIdentifier(productInvoice.getIdentifier(), false, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        StoreProduct product = (StoreProduct)param;
                        if (!product.consumable() || product.isSubscription()) {
                            // Check uses points
                            if (product.usesPoints()) {
                                productInvoice.getPurchaseInfo().setUsesPoints(true);
                            }
                            
                            // Alter purchases data
                            mPurchaseList.put(productInvoice.getIdentifier(), productInvoice.getPurchaseInfo());
                            savePurchaseList();
                        }
                        
                        // Process purchase at external store
                        final String store = productInvoice.getPurchaseInfo().getStore();
                        if (!store.equals("jalsavo")) {
                            if (!mAgent.canQueryProcessingPurchasesForStore(store)) {
                                // Save the invoice while completing purchase on device
                                mProcessingPurchases.add(productInvoice);
                                saveProcessingPurchases();
                            }
                            
                            mAgent.processPurchase(productInvoice, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    final ArrayList<PaymentInvoice> invoices = (ArrayList<PaymentInvoice>)param;

                                    // Complete purchase
                                    mAgent.completePurchase(productInvoice);
                                    
                                    if (!mAgent.canQueryProcessingPurchasesForStore(store)) {
                                        // Remove invoice; it's finally done!
                                        mProcessingPurchases.remove(productInvoice);
                                        saveProcessingPurchases();
                                    }
                                    
                                    if (invoices.size() > 0) {
                                        didReceiveInvoices(invoices, new RunBlock() {
                                            @Override
                                            public void run(Object param) {
                                                ArrayList<PaymentInvoice> nextValidInvoices = (ArrayList<PaymentInvoice>)param;
                                                validInvoices.addAll(nextValidInvoices);
                                                waitingInvoices.remove(productInvoice);
                                                
                                                if (waitingInvoices.size() == 0) {
                                                    handler.run(validInvoices);
                                                }
                                            }
                                        });
                                        
                                    } else {
                                        validInvoices.add(productInvoice);
                                        waitingInvoices.remove(productInvoice);
                                        
                                        if (waitingInvoices.size() == 0) {
                                            handler.run(validInvoices);
                                        }
                                    }
                                }
                            });
                            
                        } else {
                            // Complete purchase
                            mAgent.completePurchase(productInvoice);
                            
                            validInvoices.add(productInvoice);
                            waitingInvoices.remove(productInvoice);
                            
                            if (waitingInvoices.size() == 0) {
                                handler.run(validInvoices);
                            }
                        }
                    }
                });
                
            } else if (invoice instanceof MembershipInvoice) {
                final MembershipInvoice membershipInvoice = (MembershipInvoice)invoice;
                queryMembershipForIdentifier(membershipInvoice.getIdentifier(), new RunBlock() {
                    @Override
                    public void run(Object param) {
                        // Alter subscription data
                        mSubscriptionList.put(membershipInvoice.getIdentifier(), membershipInvoice.getSubscriptionInfo());
                        saveSubscriptionList();
                        
                        validInvoices.add(membershipInvoice);
                        waitingInvoices.remove(membershipInvoice);
                        
                        if (waitingInvoices.size() == 0) {
                            handler.run(validInvoices);
                        }
                    }
                });
                
            } else if (invoice instanceof PointsInvoice) {
                final PointsInvoice pointsInvoice = (PointsInvoice)invoice;
                queryPointsForIdentifier(pointsInvoice.getIdentifier(), new RunBlock() {
                    @Override
                    public void run(Object param) {
                        // Keep amount used
                        StorePoints points = (StorePoints)param;
                        PointsInfo pointsInfo = mPointsList.get(points.getIdentifier());
                        if (pointsInfo != null) {
                            pointsInvoice.getPointsInfo().setAmountUsed(pointsInfo.getAmountUsed());
                        }
                        
                        // Alter points data
                        cachePointsInfo(pointsInvoice.getPointsInfo());
                        savePointsList();

                        // Schedule points refill
                        if (pointsInvoice.getPointsInfo().getRefillDate() != null) {
                            mScheduledPoints.put(points.getIdentifier(), pointsInvoice.getPointsInfo());
                        }
                        
                        validInvoices.add(pointsInvoice);
                        waitingInvoices.remove(pointsInvoice);
                        
                        if (waitingInvoices.size() == 0) {
                            handler.run(validInvoices);
                        }
                    }
                });
            }
        }
        
        if (waitingInvoices.size() == 0) {
            handler.run(validInvoices);
        }
    }
    
    
    private ArrayList<String> getIdentifiersForProductInvoices(ArrayList<ProductInvoice> invoices) {
        // Make sure remove the duplicate product identifiers        
        HashMap<String, ProductInvoice> productInvoices = new HashMap<String, ProductInvoice>();
        for (ProductInvoice productInvoice : invoices) {
            productInvoices.put(productInvoice.getIdentifier(), productInvoice);
        }

        return new ArrayList<String>(productInvoices.keySet());
    }

}
