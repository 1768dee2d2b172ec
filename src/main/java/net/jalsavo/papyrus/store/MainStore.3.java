package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKNetwork;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BaseKit;
import net.jalsavo.papyrus.basekit.OperationQueue;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.basekit.ThreadUtils;

/**
 * Front for store lookups. Each query runs as an operation on mOperationQueue, returns a cached
 * object when one is usable, and otherwise asks mAgent. Concurrent single lookups share one agent
 * request, with their callbacks kept in mDataHandlers. The class also serves as the agent's
 * delegate.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {
    protected StoreAgent mAgent;

    /**
     * Pending identifiers of the current batch for each kind. Each list is used as its own lock. A
     * non-empty list means a batch leader is already waiting to send it.
     */
    protected ArrayList<String> mProductsToQuery;
    protected ArrayList<String> mSeriesToQuery;
    protected ArrayList<String> mItemsToQuery;
    /**
     * Callbacks waiting per identifier. While an identifier has handlers, a query for it is
     * already pending, so new callers only add theirs.
     */
    protected StoreDataHandler mDataHandlers;
    protected OperationQueue mOperationQueue;


    /**
     * Displayables : Applier
     */

    public void extendDisplayUnit(final DisplayUnit displayUnit, final StoreCatalog requestedCatalog, final RunBlock handler) {
        // Adds the data of every product, series or item named in displayUnit's data dictionary to
        // that dictionary. handler is called with null once all of them have been merged.
        // Completion is tracked by data key, so a key ends in at most one of product, series or
        // item and adds at most one job.
        final ArrayList<Runnable> extendJobs = new ArrayList<>();
        final HashMap<String, String> identifiers = new HashMap<>();

        StoreCatalog catalog = requestedCatalog;
        // The "MainApp" catalog is replaced by the default catalog, which then supplies the
        // auxiliary data for every job.
        if (catalog.getIdentifier().equals("MainApp")) {
            catalog = this.getDefaultCatalog();
        }

        // A null displayUnit gives no keys, so no jobs are made.
        Collection<String> dataKeys = displayUnit != null ? displayUnit.getDataDict().keySet() : new ArrayList<String>();
        for (final String key : dataKeys) {
            /*
             * Product
             */
            {
                // Group 1 is the part of the key before "product". For example, "cover-product"
                // gives "cover-" and so the modifier "cover-product.", while a bare "product"
                // gives the modifier "product.". A null result means the key does not end in
                // "product", and the key is skipped here.
                String productModifier = BKString.searchStringWithPattern(key, "(.*\\-?)product$", 1);
                String metaIdentifier;
                if (productModifier != null) {
                    metaIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), key);
                } else {
                    metaIdentifier = null;
                }

                if (metaIdentifier != null && metaIdentifier.length() > 0) {
                    final StoreCatalog finalCatalog1 = catalog;
                    final String identifier = metaIdentifier;
                    Runnable job = new Runnable() {
                        @Override
                        public void run() {
                            queryProductForIdentifier(identifier, false, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    final StoreProduct product = (StoreProduct) param;
                                    BaseKit.performBlockInBackground(new Runnable() {
                                        @Override
                                        public void run() {
                                            HashMap<String, Object> dataDict = new HashMap<>();
                                            HashMap<String, Object> auxiliaryDict = finalCatalog1.getDataDictForAuxiliaryOfProduct(product);
                                            String modifier = String.format("%sproduct.", productModifier);
                                            if (product.getDataDict() != null) {
                                                BKHashMap.addEntriesFromDictionary(dataDict, BKHashMap.safeDictionary(product.getDataDict()), modifier);
                                                // discount-rate is added only when the product has
                                                // its own data dictionary.
                                                BKHashMap.setValueForKey(dataDict, discountRateForProduct(product), "discount-rate", modifier);
                                            }
                                            if (auxiliaryDict != null) {
                                                BKHashMap.addEntriesFromDictionary(dataDict, auxiliaryDict, modifier);
                                            }

                                            // Several background blocks may prepend to the same
                                            // displayUnit at once, so each prepend is serialized
                                            // on it.
                                            synchronized (displayUnit) {
                                                displayUnit.prependDataDict(dataDict);
                                            }

                                            // The removal and the empty check share one lock, so
                                            // only the job that removes the last key sees the map
                                            // empty and posts handler. If any query never calls
                                            // back, handler is never called.
                                            synchronized (identifiers) {
                                                identifiers.remove(key);
                                                if (identifiers.size() == 0) {
                                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            handler.run(null);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    };
                    identifiers.put(key, metaIdentifier);
                    extendJobs.add(job);
                }
            }

            /*
             * Series
             */
            {
                final String seriesModifier = BKString.searchStringWithPattern(key, "(.*\\-?)series$", 1);
                String metaIdentifier;
                if (seriesModifier != null) {
                    metaIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), key);
                } else {
                    metaIdentifier = null;
                }

                if (metaIdentifier != null && metaIdentifier.length() > 0) {
                    final StoreCatalog finalCatalog = catalog;
                    final String identifier = metaIdentifier;
                    Runnable job = new Runnable() {
                        @Override
                        public void run() {
                            querySeriesForIdentifier(identifier, false, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    final StoreSeries series = (StoreSeries) param;
                                    BaseKit.performBlockInBackground(new Runnable() {
                                        @Override
                                        public void run() {
                                            HashMap<String, Object> dataDict = new HashMap<>();
                                            HashMap<String, Object> auxiliaryDict = finalCatalog.getDataDictForAuxiliaryOfSeries(series);
                                            String modifier = String.format("%sseries.", seriesModifier);
                                            BKHashMap.addEntriesFromDictionary(dataDict, BKHashMap.safeDictionary(series.getDataDict()), modifier);
                                            if (auxiliaryDict != null) {
                                                BKHashMap.addEntriesFromDictionary(dataDict, auxiliaryDict, modifier);
                                            }

                                            synchronized (displayUnit) {
                                                displayUnit.prependDataDict(dataDict);
                                            }

                                            synchronized (identifiers) {
                                                identifiers.remove(key);
                                                if (identifiers.size() == 0) {
                                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            handler.run(null);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    };
                    identifiers.put(key, metaIdentifier);
                    extendJobs.add(job);
                }
            }

            /*
             * Item
             */
            {
                String itemModifier = BKString.searchStringWithPattern(key, "(.*\\-?)item$", 1);
                String metaIdentifier;
                if (itemModifier != null) {
                    metaIdentifier = BKHashMap.getStringForKey(displayUnit.getDataDict(), key);
                } else {
                    metaIdentifier = null;
                }

                if (metaIdentifier != null && metaIdentifier.length() > 0) {
                    final StoreCatalog finalCatalog2 = catalog;
                    final String identifier = metaIdentifier;
                    Runnable job = new Runnable() {
                        @Override
                        public void run() {
                            queryItemForIdentifier(identifier, false, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    final StoreItem item = (StoreItem) param;
                                    BaseKit.performBlockInBackground(new Runnable() {
                                        @Override
                                        public void run() {
                                            HashMap<String, Object> dataDict = new HashMap<>();
                                            HashMap<String, Object> auxiliaryDict = finalCatalog2.getDataDictForAuxiliaryOfItem(item);
                                            String modifier = String.format("%sitem.", itemModifier);
                                            if (item.getDataDict() != null) {
                                                BKHashMap.addEntriesFromDictionary(dataDict, BKHashMap.safeDictionary(item.getDataDict()), modifier);
                                            }
                                            if (auxiliaryDict != null) {
                                                BKHashMap.addEntriesFromDictionary(dataDict, auxiliaryDict, modifier);
                                            }

                                            // An item found among purchased products gets
                                            // "<modifier>valid" set to "yes"; otherwise that key
                                            // is left absent.
                                            if (MainStore.this.containsItemInPurchasedProducts(item, true)) {
                                                dataDict.put(String.format("%svalid", modifier), "yes");
                                            }

                                            synchronized (displayUnit) {
                                                displayUnit.prependDataDict(dataDict);
                                            }

                                            synchronized (identifiers) {
                                                identifiers.remove(key);
                                                if (identifiers.size() == 0) {
                                                    BaseKit.performBlockOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            handler.run(null);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    };
                    identifiers.put(key, metaIdentifier);
                    extendJobs.add(job);
                }
            }
        }

        // start jobs
        for (Runnable job : extendJobs) {
            // Jobs start only after the loop has put every key into identifiers. Starting each job
            // as it was built could let an early callback empty the map and call handler before
            // later keys were added.
            job.run();
        }

        // When no key names a product, series or item, handler runs here. This includes a null
        // displayUnit. The call is synchronous on the caller's thread rather than posted to the
        // main thread.
        if (identifiers.size() == 0) {
            handler.run(null);
        }
    }


    /**
     * Displayables : Queries
     */

    public void queryDisplayUnitForIdentifierOfCatalog(String identifier, StoreCatalog catalog, RunBlock handler) {
        mAgent.queryDisplayUnitForIdentifierOfCatalog(identifier, catalog, handler);
    }


    /**
     * Products : Queries
     */

    public void queryProductForIdentifier(final String identifier, final boolean force, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                StoreProduct cachedProduct = force ? null : MainStore.this.getProductForIdentifier(identifier);
                // A cached product is reused unless it is item-addable and the network is
                // reachable; in that case it is fetched again. force skips the cache lookup
                // entirely.
                if (cachedProduct != null && (!cachedProduct.itemAddable() || !BKNetwork.isNetworkReachable())) { // productが取得済みで取得可能な場合は、それを返す
                    final StoreProduct readonlyProduct = cachedProduct;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(readonlyProduct);
                            // The payment update starts only after the caller already has the
                            // cached product.
                            if (readonlyProduct.needsUpdatingForPayment()) {
                                MainStore.this.updateProductForPayment(readonlyProduct);
                            }
                        }
                    });
                } else { // productが未取得の場合
                    boolean flag;

                    // Checked before the handler is registered on the next line. Only the first
                    // waiter for an identifier may start a query; later callers just add their
                    // handler and are served when that query returns. Swapping the two lines would
                    // make the check always see a handler.
                    flag = !MainStore.this.mDataHandlers.hasProductHandlersForIdentifier(identifier);
                    MainStore.this.mDataHandlers.setProductHandler(handler, identifier);
                    if (flag) {
                        synchronized (MainStore.this.mProductsToQuery) {
                            MainStore.this.mProductsToQuery.add(identifier);
                            if (MainStore.this.mProductsToQuery.size() > 1) { // すでに他のスレッドでqueryProductListForIdentifiers:のqueueが行われている場合
                                flag = false; // 他のスレッドでqueryProductListForIdentifiers:の結果を待つ
                            }
                        }
                    }

                    // Only the operation that added the first identifier to an empty pending list
                    // gets here. It is the batch leader; all later callers found the list
                    // non-empty and only wait. For example, lookups for three identifiers arriving
                    // within the wait produce one agent call for all three.
                    if (flag) {
                        // 200msのwaitを入れ他のスレッドで同時に行われるqueryProductForIdentifier:のqueueを同時に処理できるようにする
                        ThreadUtils.sleep(200);

                        // query product list
                        synchronized (MainStore.this.mProductsToQuery) {
                            // The agent is given a copy, so clearing the shared list below cannot
                            // change the identifiers it was asked for.
                            ArrayList<String> productsToQuery = new ArrayList<>(MainStore.this.mProductsToQuery);
                            MainStore.this.mAgent.queryProductListForIdentifiers(productsToQuery, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) param;

                                    for (StoreProduct _product: MainStore.this.updateCachedProductList(productList)) {
                                        final StoreProduct product = _product;
                                        // Handlers run, and are reset, only for identifiers
                                        // present in the returned list. Each one receives the
                                        // instance returned by updateCachedProductList, not the
                                        // raw agent object.
                                        final ArrayList<RunBlock> handlers = MainStore.this.mDataHandlers.getProductHandlersForIdentifier(product.getIdentifier());
                                        for (RunBlock handler: handlers) {
                                            handler.run(product);
                                        }
                                        MainStore.this.mDataHandlers.resetProductHandlersForIdentifier(product.getIdentifier());

                                        if (product.needsUpdatingForPayment()) {
                                            MainStore.this.updateProductForPayment(product);
                                        }
                                    }
                                }
                            });
                            // Cleared while the lock is still held. The next identifier added then
                            // finds the list with a size of 1 and leads a new batch, rather than
                            // joining one already sent.
                            MainStore.this.mProductsToQuery.clear();
                        }
                    }
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * No batching across callers here. The result lists cached products first and fetched ones
     * after, so its order need not follow identifiers. handler runs on the main thread when
     * everything came from the cache, and inside the agent callback otherwise. An empty
     * identifiers list gives an empty list on the main thread.
     */
    public void queryProductListForIdentifiers(final ArrayList<String> identifiers, final boolean force, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final ArrayList<StoreProduct> productList = new ArrayList<>();
                ArrayList<String> identifiersNeedQuerying = new ArrayList<>();
                for (String identifier: identifiers) {
                    StoreProduct product = force ? null : MainStore.this.getProductForIdentifier(identifier);
                    if (product != null && (!product.itemAddable() || !BKNetwork.isNetworkReachable())) { // productが取得済みで取得可能な場合は、それを返す
                        productList.add(product);
                    } else {
                        identifiersNeedQuerying.add(identifier);
                    }
                }

                if (identifiersNeedQuerying.size() > 0) {
                    MainStore.this.mAgent.queryProductListForIdentifiers(identifiersNeedQuerying, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            ArrayList<StoreProduct> _productList = (ArrayList<StoreProduct>) param;
                            ArrayList<StoreProduct> cachedProducts = MainStore.this.updateCachedProductList(_productList);
                            productList.addAll(cachedProducts);
                            handler.run(productList);

                            // Payment updates follow the handler call and cover the whole list,
                            // including products that came from the cache.
                            for (StoreProduct product: productList) {
                                if (product.needsUpdatingForPayment()) {
                                    MainStore.this.updateProductForPayment(product);
                                }
                            }
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(productList);
                            for (StoreProduct product: productList) {
                                if (product.needsUpdatingForPayment()) {
                                    MainStore.this.updateProductForPayment(product);
                                }
                            }
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }


    /**
     * Series : Queries
     */

    public void querySeriesForIdentifier(final String identifier, final boolean force, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                StoreSeries series = force ? null : MainStore.this.getSeriesForIdentifier(identifier);
                // Unlike a product, a cached series is returned whenever it exists, regardless of
                // network state.
                if (series == null) { // seriesが未取得の場合
                    boolean flag;

                    flag = !MainStore.this.mDataHandlers.hasSeriesHandlersForIdentifier(identifier);
                    MainStore.this.mDataHandlers.setSeriesHandler(handler, identifier);
                    if (flag) {
                        synchronized (MainStore.this.mSeriesToQuery) {
                            MainStore.this.mSeriesToQuery.add(identifier);
                            if (MainStore.this.mSeriesToQuery.size() > 1) { // すでに他のスレッドでquerySeriesListForIdentifiers:のqueueが行われている場合
                                flag = false; // 他のスレッドでquerySeriesListForIdentifiers:の結果を待つ
                            }
                        }
                    }

                    // Same batching as for products: only the leader of an empty pending list
                    // waits, then queries everything gathered.
                    if (flag) {
                        // 200msのwaitを入れ他のスレッドで同時に行われるquerySeriesForIdentifier:のqueueを同時に処理できるようにする
                        ThreadUtils.sleep(200);

                        // query series list
                        synchronized (MainStore.this.mSeriesToQuery) {
                            ArrayList<String> seriesToQuery = new ArrayList<>(MainStore.this.mSeriesToQuery);
                            MainStore.this.mAgent.querySeriesListForIdentifiers(seriesToQuery, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    ArrayList<StoreSeries> seriesList = (ArrayList<StoreSeries>) param;

                                    // The series list reaches the handlers as the agent returned
                                    // it, without a cache update. Only series present in it have
                                    // their handlers run and reset.
                                    for (StoreSeries _series: seriesList) {
                                        final StoreSeries series = _series;
                                        final ArrayList<RunBlock> handlers = MainStore.this.mDataHandlers.getSeriesHandlersForIdentifier(series.getIdentifier());
                                        for (RunBlock handler: handlers) {
                                            handler.run(series);
                                        }
                                        MainStore.this.mDataHandlers.resetSeriesHandlersForIdentifier(series.getIdentifier());
                                    }
                                }
                            });
                            MainStore.this.mSeriesToQuery.clear();
                        }
                    }
                } else { // seriesが取得済みの場合はそれを直接返す
                    final StoreSeries readonlySeries = series;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(readonlySeries);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Cached series come first in the result, followed by fetched ones. The thread on which
     * handler runs depends on whether the agent was asked.
     */
    public void querySeriesListForIdentifiers(final ArrayList<String> identifiers, final boolean force, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final ArrayList<StoreSeries> seriesList = new ArrayList<StoreSeries>();
                ArrayList<String> identifiersNeedQuerying = new ArrayList<>();
                for (String identifier: identifiers) {
                    StoreSeries series = force ? null : MainStore.this.getSeriesForIdentifier(identifier);
                    if (series != null) {
                        seriesList.add(series);
                    } else {
                        identifiersNeedQuerying.add(identifier);
                    }
                }

                if (identifiersNeedQuerying.size() > 0) {
                    MainStore.this.mAgent.querySeriesListForIdentifiers(identifiersNeedQuerying, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            ArrayList<StoreSeries> seriesList2 = (ArrayList<StoreSeries>) param;
                            seriesList.addAll(seriesList2);
                            handler.run(seriesList);
                        }
                    });
                } else {
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(seriesList);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }


    /**
     * Items : Queries
     */

    public void queryItemForIdentifier(final String identifier, final boolean force, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                StoreItem item = force ? null : MainStore.this.getItemForIdentifier(identifier);
                // Same batching as for series: a cached item is returned whenever it exists, and
                // otherwise the first waiter leads a batch.
                if (item == null) { // itemが未取得の場合
                    boolean flag;

                    flag = !MainStore.this.mDataHandlers.hasItemHandlersForIdentifier(identifier);
                    MainStore.this.mDataHandlers.setItemHandler(handler, identifier);
                    if (flag) {
                        synchronized (MainStore.this.mItemsToQuery) {
                            MainStore.this.mItemsToQuery.add(identifier);
                            if (MainStore.this.mItemsToQuery.size() > 1) { // すでに他のスレッドでqueryItemListForIdentifiers:のqueueが行われている場合
                                flag = false; // 他のスレッドでqueryItemListForIdentifiers:の結果を待つ
                            }
                        }
                    }

                    if (flag) {
                        // 200msのwaitを入れ他のスレッドで同時に行われるqueryItemForIdentifier:のqueueを同時に処理できるようにする
                        ThreadUtils.sleep(200);

                        // query item list
                        synchronized (MainStore.this.mItemsToQuery) {
                            ArrayList<String> itemsToQuery = new ArrayList<>(MainStore.this.mItemsToQuery);
                            MainStore.this.mAgent.queryItemListForIdentifiers(itemsToQuery, new RunBlock() {
                                @Override
                                public void run(Object param) {
                                    ArrayList<StoreItem> itemList = (ArrayList<StoreItem>) param;

                                    // Only items present in the returned list have their handlers
                                    // run and reset.
                                    for (StoreItem _item: itemList) {
                                        final StoreItem item = _item;
                                        final ArrayList<RunBlock> handlers = MainStore.this.mDataHandlers.getItemHandlersForIdentifier(item.getIdentifier());
                                        for (RunBlock handler: handlers) {
                                            handler.run(item);
                                        }
                                        MainStore.this.mDataHandlers.resetItemHandlersForIdentifier(item.getIdentifier());
                                    }
                                }
                            });
                            MainStore.this.mItemsToQuery.clear();
                        }
                    }
                } else { // itemが取得済みの場合はそれを直接返す
                    final StoreItem readonlyItem = item;
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(readonlyItem);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Cached items come first, followed by fetched ones. handler runs on the main thread only when
     * nothing had to be fetched.
     */
    public void queryItemListForIdentifiers(final ArrayList<String> identifiers, final boolean force, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final ArrayList<StoreItem> itemList = new ArrayList<StoreItem>();
                ArrayList<String> identifiersNeedQuerying = new ArrayList<>();
                for (String identifier: identifiers) {
                    StoreItem item = force ? null : MainStore.this.getItemForIdentifier(identifier);
                    if (item != null) {
                        itemList.add(item);
                    } else {
                        identifiersNeedQuerying.add(identifier);
                    }
                }

                if (identifiersNeedQuerying.size() > 0) {
                    MainStore.this.mAgent.queryItemListForIdentifiers(identifiersNeedQuerying, new RunBlock() {
                        @Override
                        public void run(Object param) {
                            ArrayList<StoreItem> itemList2 = (ArrayList<StoreItem>) param;
                            itemList.addAll(itemList2);
                            handler.run(itemList);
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
        };
        mOperationQueue.addOperation(operation);
    }

    /**
     * Always asks the agent, with no cache lookup and no batching.
     */
    public void queryItemListForProductIdentifier(final String productIdentifier, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                MainStore.this.mAgent.queryItemListForProductIdentifier(productIdentifier, new RunBlock() {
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


    /**
     * Membership : Queries
     */

    public void queryMembershipForIdentifier(final String identifier, final RunBlock handler) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                final StoreMembership membership = MainStore.this.getMembershipForIdentifier(identifier);
                // There is no force flag and no batching wait. The first waiter for an identifier
                // queries the agent directly, and later ones only register their handler.
                if (membership == null) { // membershipが未取得の場合
                    boolean flag;

                    flag = !MainStore.this.mDataHandlers.hasMembershipHandlersForIdentifier(identifier);
                    MainStore.this.mDataHandlers.setMembershipHandler(handler, identifier);
                    if (flag) {
                        MainStore.this.mAgent.queryMembershipForIdentifier(identifier, new RunBlock() {
                            @Override
                            public void run(Object param) {
                                StoreMembership membership = (StoreMembership) param;
                                // Handlers are found by the requested identifier, not by the
                                // returned object. Waiters are therefore run and cleared even when
                                // membership comes back null.
                                final ArrayList<RunBlock> handlers = MainStore.this.mDataHandlers.getMembershipHandlersForIdentifier(identifier);
                                for (RunBlock handler: handlers) {
                                    handler.run(membership);
                                }
                                MainStore.this.mDataHandlers.resetMembershipHandlersForIdentifier(identifier);
                            }
                        });
                    }
                } else { // membershipが取得済みの場合はそれを直接返す
                    BaseKit.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            handler.run(membership);
                        }
                    });
                }
            }
        };
        mOperationQueue.addOperation(operation);
    }
}
