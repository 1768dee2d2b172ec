package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.ProductInvoice;

/**
 * Facade over the store catalogs, cache and agent. Public query methods do their work inside an
 * operation added to mOperationQueue, so a query's cache lookup happens when that operation runs,
 * not when the method is called.
 */
public class MainStore extends BKSingleInstance
    implements
        StoreAgent.Delegate
{

    protected StoreAgent mAgent;
    protected OperationQueue mOperationQueue;

    protected StoreCache mCache;
    protected StoreDataHandler mDataHandlers;

    protected HashMap<String, StoreCatalog> mCatalogs;
    protected HashMap<String, PurchaseInfo> mPurchaseList;

    protected HashMap<String, SubscriptionInfo> mSubscriptionList;
    protected HashMap<String, SubscriptionInfo> mSubscriptionCache;

    protected HashMap<String, PointsInfo> mPointsList;
    protected HashMap<String, PointsInfo> mPointsCache;

    public void queryMembershipListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                ArrayList<StoreMembership> membershipList = new ArrayList<>();
                ArrayList<String> missingIdentifiers = new ArrayList<>();
                for(String identifier : identifiers) {
                    StoreMembership membership = getMembershipForIdentifier(identifier);
                    if(membership == null) {
                        missingIdentifiers.add(identifier);
                    } else {
                        membershipList.add(membership);
                    }
                }
                // An empty identifier list, or one that is fully cached, never reaches the agent.
                // The handler still runs on the main thread, with whatever was found.
                if(missingIdentifiers.size() > 0) {
                    mAgent.queryMembershipListForIdentifiers(missingIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            ArrayList<StoreMembership> missingList = (ArrayList<StoreMembership>) param;
                            // The result is not in request order. Cached entries come first, in
                            // input order, followed by what the agent returned for the missing
                            // ones. For input [a, b, c] where only b is cached, the result is [b,
                            // a', c'].
                            membershipList.addAll(missingList);
                            handler.run(membershipList);
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(membershipList);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryPointsForIdentifier(String identifier, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                StorePoints points = getPointsForIdentifier(identifier);
                if(points == null) {
                    // Concurrent requests for the same identifier share one agent query. Only the
                    // first caller, finding no pending handlers, triggers it. Later callers just
                    // add their handler and are answered by that same reply.
                    int needsQuery = !mDataHandlers.hasPointsHandlersForIdentifier(identifier) ? 1 : 0;
                    mDataHandlers.setPointsHandler(handler, identifier);
                    if(needsQuery == 1) {
                        mAgent.queryPointsForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                StorePoints points = (StorePoints) param;
                                // Every handler registered while the query was pending gets the
                                // same result. The list is reset afterwards, so the next miss for
                                // this identifier starts a fresh query.
                                for(RunBlock handler : mDataHandlers.getPointsHandlersForIdentifier(identifier)) {
                                    handler.run(points);
                                }
                                mDataHandlers.resetPointsHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    // A cache hit is delivered on the main thread. On a miss, the handler runs
                    // from inside the agent's callback instead.
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(points);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryPointsListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                ArrayList<StorePoints> pointsList = new ArrayList<>();
                ArrayList<String> missingIdentifiers = new ArrayList<>();
                for(String identifier : identifiers) {
                    StorePoints points = getPointsForIdentifier(identifier);
                    if(points == null) {
                        missingIdentifiers.add(identifier);
                    } else {
                        pointsList.add(points);
                    }
                }
                if(missingIdentifiers.size() > 0) {
                    mAgent.queryPointsListForIdentifiers(missingIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            ArrayList<StorePoints> missingList = (ArrayList<StorePoints>) param;
                            pointsList.addAll(missingList);
                            handler.run(pointsList);
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(pointsList);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryEventForIdentifier(String identifier, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                StoreEvent event = getEventForIdentifier(identifier);
                if(event == null) {
                    // Whether a request is already in flight must be read before this caller's
                    // handler is registered. Reversing the two lines would make every caller see a
                    // pending handler, and no query would ever be sent.
                    int needsQuery = !mDataHandlers.hasEventHandlersForIdentifier(identifier) ? 1 : 0;
                    mDataHandlers.setEventHandler(handler, identifier);
                    if(needsQuery == 1) {
                        mAgent.queryEventForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                StoreEvent event = (StoreEvent) param;
                                for(RunBlock handler : mDataHandlers.getEventHandlersForIdentifier(identifier)) {
                                    handler.run(event);
                                }
                                mDataHandlers.resetEventHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(event);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryAppForIdentifier(String identifier, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                StoreApp app = getAppForIdentifier(identifier);
                if(app == null) {
                    int needsQuery = !mDataHandlers.hasAppHandlersForIdentifier(identifier) ? 1 : 0;
                    mDataHandlers.setAppHandler(handler, identifier);
                    if(needsQuery == 1) {
                        mAgent.queryAppForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                StoreApp app = (StoreApp) param;
                                for(RunBlock handler : mDataHandlers.getAppHandlersForIdentifier(identifier)) {
                                    handler.run(app);
                                }
                                mDataHandlers.resetAppHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(app);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryAppListForIdentifiers(ArrayList<String> identifiers, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                ArrayList<StoreApp> appList = new ArrayList<>();
                ArrayList<String> missingIdentifiers = new ArrayList<>();
                for(String identifier : identifiers) {
                    StoreApp app = getAppForIdentifier(identifier);
                    if(app == null) {
                        missingIdentifiers.add(identifier);
                    } else {
                        appList.add(app);
                    }
                }
                if(missingIdentifiers.size() > 0) {
                    mAgent.queryAppListForIdentifiers(missingIdentifiers, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            ArrayList<StoreApp> missingList = (ArrayList<StoreApp>) param;
                            appList.addAll(missingList);
                            handler.run(appList);
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(appList);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryAdForIdentifier(String identifier, boolean force, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // When force is true the cache is skipped entirely, but the request still joins
                // any query already in flight for this identifier.
                StoreAd ad = (force) ? null : getAdForIdentifier(identifier);
                if(ad == null) {
                    int needsQuery = !mDataHandlers.hasAdHandlersForIdentifier(identifier) ? 1 : 0;
                    mDataHandlers.setAdHandler(handler, identifier);
                    if(needsQuery == 1) {
                        mAgent.queryAdForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                StoreAd ad = (StoreAd) param;
                                for(RunBlock handler : mDataHandlers.getAdHandlersForIdentifier(identifier)) {
                                    handler.run(ad);
                                }
                                mDataHandlers.resetAdHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    StoreAd loadedAd = ad;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(loadedAd);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryNotificationForIdentifier(String identifier, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                StoreNotification notification = getNotificationForIdentifier(identifier);
                if(notification == null) {
                    int needsQuery = !mDataHandlers.hasNotificationHandlersForIdentifier(identifier) ? 1 : 0;
                    mDataHandlers.setNotificationHandler(handler, identifier);
                    if(needsQuery == 1) {
                        mAgent.queryNotificationForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                StoreNotification notification = (StoreNotification) param;
                                for(RunBlock handler : mDataHandlers.getNotificationHandlersForIdentifier(identifier)) {
                                    handler.run(notification);
                                }
                                mDataHandlers.resetNotificationHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(notification);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryProductListForPurchases(RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // The purchase keys are copied when the operation runs, so later changes to
                // mPurchaseList do not affect this query.
                queryProductListForIdentifiers(new ArrayList<String>(mPurchaseList.keySet()), false, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) param;
                        // The handler receives the product list. The item list fetched here is
                        // discarded, but the handler waits until that fetch completes.
                        queryItemListForProducts(productList, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                handler.run(productList);
                            }
                        });
                    }
                });
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryMembershipListForSubscriptions(RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Subscription keys are copied when the operation runs. The handler gets the
                // membership list in the order described for queryMembershipListForIdentifiers.
                queryMembershipListForIdentifiers(new ArrayList<String>(mSubscriptionList.keySet()), new RunBlock() {
                    @Override
                    public void run(Object param) {
                        ArrayList<StoreMembership> membershipList = (ArrayList<StoreMembership>) param;
                        handler.run(membershipList);
                    }
                });
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryItemListForProductInvoices(ArrayList<ProductInvoice> invoices, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Invoices whose product is not found by getProductForIdentifier are dropped
                // without notice. Several invoices for one product yield one entry.
                HashSet<StoreProduct> products = new HashSet<>();
                for(ProductInvoice invoice : invoices) {
                    StoreProduct product = getProductForIdentifier(invoice.getIdentifier());
                    if(product != null) {
                        products.add(product);
                    }
                }
                queryItemListForProducts(new ArrayList<StoreProduct>(products), new RunBlock() {
                    @Override
                    public void run(Object param) {
                        ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) param;
                        handler.run(itemList);
                    }
                });
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryItemListForProducts(ArrayList<StoreProduct> products, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                ArrayList<StoreProduct> subscriptions = new ArrayList<>();
                // A set, so an item shared by several products is requested once.
                HashSet<String> identifiers = new HashSet<>();
                for(StoreProduct product : products) {
                    // Products that are purchased subscriptions have their item list refreshed
                    // through the product identifier before their items are read. All other
                    // products contribute their current items immediately.
                    if(product.isSubscription() && getPurchaseInfoForProduct(product) != null) {
                        subscriptions.add(product);
                    } else {
                        identifiers.addAll(BKArrayList.safeArray(product.getItems()));
                    }
                }

                if(subscriptions.size() > 0) {
                    // Countdown of subscription products still being refreshed. The combined item
                    // query runs once, from the callback that empties this list.
                    ArrayList<StoreProduct> waitingProducts = new ArrayList<>(subscriptions);
                    for(StoreProduct product : subscriptions) {
                        queryItemListForProductIdentifier(product.getIdentifier(), new RunBlock() {
                            @Override
                            public void run(Object param) {
                                // getItems() is read here, after the refresh, not from the value
                                // the product held when the loop above ran.
                                identifiers.addAll(BKArrayList.safeArray(product.getItems()));
                                waitingProducts.remove(product);
                                // If the same product appears twice in the input, it is also here
                                // twice. Each callback removes one copy, so the count still
                                // reaches zero exactly once.
                                if(waitingProducts.size() == 0) {
                                    queryItemListForIdentifiers(new ArrayList<String>(identifiers), false, new RunBlock() {
                                        @Override
                                        public void run(Object param) {
                                            ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) param;
                                            // The handler receives the item list, not the series
                                            // list. It is only called after the series for those
                                            // items have been queried.
                                            querySeriesListForItems(itemList, new RunBlock() {
                                                @Override
                                                public void run(Object param) {
                                                    handler.run(itemList);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else
                {
                    queryItemListForIdentifiers(new ArrayList<String>(identifiers), false, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) param;
                            querySeriesListForItems(itemList, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    handler.run(itemList);
                                }
                            });
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void querySeriesListForItems(ArrayList<StoreItem> items, RunBlock handler) {

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Series identifiers are deduplicated across items. An item with no series
                // contributes nothing.
                HashSet<String> identifiers = new HashSet<>();
                for(StoreItem item : items) {
                    identifiers.addAll(BKArrayList.safeArray(item.getSeries()));
                }
                querySeriesListForIdentifiers(new ArrayList<String>(identifiers), false, new RunBlock() {
                    @Override
                    public void run(Object param) {
                        ArrayList<StoreSeries> seriesList = (ArrayList<StoreSeries>) param;
                        handler.run(seriesList);
                    }
                });
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void queryCurrentDate() {
        // Called directly, not through mOperationQueue, so it is not ordered behind queued
        // operations.
        mAgent.queryCurrentDate();
    }

    public void inquireMembershipForIdentifier(String identifier, RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Same coalescing as the single-item queries: only the first pending inquiry for
                // an identifier reaches the agent. The handler is registered here and is not
                // called by this method.
                int needsQuery = !mDataHandlers.hasSubscriptionInfoHandlersForIdentifier(identifier) ? 1 : 0;
                mDataHandlers.setSubscriptionInfoHandler(handler, identifier);
                if(needsQuery == 1) {
                    mAgent.inquireMembershipForIdentifier(identifier);
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void inquirePointsForIdentifier(String identifier, RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                // Only the first pending points inquiry for an identifier is sent to the agent.
                // Later callers just add a handler.
                int needsQuery = !mDataHandlers.hasPointsInfoHandlersForIdentifier(identifier) ? 1 : 0;
                mDataHandlers.setPointsInfoHandler(handler, identifier);
                if(needsQuery == 1) {
                    mAgent.inquirePointsForIdentifier(identifier);
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    public void cacheProduct(StoreProduct product) {
        mCache.cacheProduct(product, true);
    }

    public void cacheSeries(StoreSeries series) {
        mCache.cacheSeries(series, true);
    }

    public void cacheItem(StoreItem item) {
        mCache.cacheItem(item, true);
    }

    public void cacheMembership(StoreMembership membership) {
        mCache.cacheMembership(membership, true);
    }

    public void cachePoints(StorePoints points) {
        mCache.cachePoints(points, true);
    }

    public void cacheEvent(StoreEvent event) {
        mCache.cacheEvent(event, true);
    }

    public void discardAllCache() {
        // Catalogs are discarded first, then the shared cache.
        for(StoreCatalog catalog : mCatalogs.values()) {
            catalog.discardCache();
        }
        mCache.discardAllCache();
    }

    public void clearAllCache() {
        // Every catalog's caches are cleared first, then the shared cache.
        for(StoreCatalog catalog : mCatalogs.values()) {
            catalog.clearCaches();
        }
        mCache.clearAllCache();
    }

    public void resetAllStateParams() {
        // Only catalogs hold state params. The shared cache is not touched.
        for(StoreCatalog catalog : mCatalogs.values()) {
            catalog.resetAllStateParams();
        }
    }

    public PricingProduct getPricingProductForQualifiedIdentifier(String identifier) {
        // A qualified identifier has the form "product@store". For example "p1@s1" selects product
        // "p1" priced in store "s1". Any other token count uses the whole string as the product
        // identifier, priced in that product's default store. So "p1@s1@x" is looked up as-is, and
        // so is "p1@", since split drops the trailing empty token.
        String[] tokens = identifier.split("@");
        StoreProduct product = getProductForIdentifier((tokens.length == 2) ?
                tokens[0] : identifier);
        // If the product is not found, the result is null.
        PricingProduct pricingProduct = (product != null) ?
                getPricingProductForProduct(product, (tokens.length == 2) ?
                        tokens[1] : product.getDefaultStore()) : null;
        return pricingProduct;
    }

    public PricingProduct getPricingProductForProduct(StoreProduct product, String store) {
        // A new PricingProduct is built on every call. Nothing is cached here.
        PricingProduct pricingProduct = new PricingProduct(product, store);
        return pricingProduct;
    }

    public PricingProduct getDefaultPricingProductForProduct(StoreProduct product) {
        // A product that names a pricing product is priced as that product, in that product's
        // default store. The named identifier must resolve, because the result is dereferenced
        // without a null check.
        product = (product.getPricingProduct() != null) ?
                getProductForIdentifier(product.getPricingProduct()) : product;
        return getPricingProductForProduct(product, product.getDefaultStore());
    }

    public PurchaseInfo getPurchaseInfoForProduct(StoreProduct product) {
        return mPurchaseList.get(product.getIdentifier());
    }

    public void setPurchaseInfoForProduct(PurchaseInfo info, StoreProduct product) {
        // Every purchase-list change is saved immediately.
        mPurchaseList.put(product.getIdentifier(), info);
        savePurchaseList();
    }

    /**
     * Saves once after all removals, not once per product.
     */
    public void removePurchaseInfoForProducts(ArrayList<StoreProduct> products) {
        for(StoreProduct product : products) {
            mPurchaseList.remove(product.getIdentifier());
        }
        savePurchaseList();
    }

    public void removePurchaseInfoForProduct(StoreProduct product) {
        mPurchaseList.remove(product.getIdentifier());
        savePurchaseList();
    }

    public void removeAllPurchaseInfos() {
        mPurchaseList.clear();
        savePurchaseList();
    }

    public SubscriptionInfo getSubscriptionInfoForMembership(StoreMembership membership) {
        // A cached subscription entry takes precedence over the stored list for the same
        // membership.
        SubscriptionInfo info = mSubscriptionCache.get(membership.getIdentifier());
        if(info == null) {
            info = mSubscriptionList.get(membership.getIdentifier());
        }
        return info;
    }

    public SubscriptionInfo getSubscriptionInfoForProduct(StoreProduct product) {
        // Linear search, cache first. The first entry whose product matches wins. Each entry's
        // product must be non-null, or equals throws.
        for(SubscriptionInfo info : mSubscriptionCache.values()) {
            if(info.getProduct().equals(product.getIdentifier())) {
                return info;
            }
        }
        for(SubscriptionInfo info : mSubscriptionList.values()) {
            if(info.getProduct().equals(product.getIdentifier())) {
                return info;
            }
        }
        return null;
    }

    public void setSubscriptionInfoForMembership(SubscriptionInfo info, StoreMembership membership) {
        // Writes only the stored list. An entry in mSubscriptionCache for the same identifier
        // still wins in getSubscriptionInfoForMembership.
        mSubscriptionList.put(membership.getIdentifier(), info);
        saveSubscriptionList();
    }

    public void removeSubscriptionInfoForMembership(StoreMembership membership) {
        mSubscriptionList.remove(membership.getIdentifier());
        saveSubscriptionList();
    }

    public void removeAllSubscriptionInfos() {
        mSubscriptionList.clear();
        saveSubscriptionList();
    }

    public PointsInfo getPointsInfoForPoints(StorePoints points) {
        // Cached points info takes precedence over the stored list.
        PointsInfo info = mPointsCache.get(points.getIdentifier());
        if(info == null) {
            info = mPointsList.get(points.getIdentifier());
        }
        return info;
    }

    public void setPointsInfoForPoints(PointsInfo info, StorePoints points) {
        // Updates and saves only the stored list. A cached entry for the same identifier still
        // shadows it on lookup.
        mPointsList.put(points.getIdentifier(), info);
        savePointsList();
    }

}
