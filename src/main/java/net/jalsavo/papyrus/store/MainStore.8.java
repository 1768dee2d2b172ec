package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKSingleInstance;
import net.jalsavo.papyrus.basekit.RunBlock;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;

/**
 * Receives StoreAgent results and failures. Each callback first updates local state (cache, lists,
 * pending handlers) and then notifies every StoreObserver, so observers that read back from the
 * store see the new data.
 */
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate{

    @Override
    public void storeAgentDidFailToInquireMembershipForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        // Pending subscription-info handlers for this identifier are dropped without being run, so
        // a later request starts with no leftover waiters.
        this.mDataHandlers.resetSubscriptionInfoHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            // Observers are called on a snapshot of the list. An observer that adds or removes
            // itself during the callback then cannot break the iteration. The lock is held for the
            // whole loop, so other threads cannot change the list meanwhile.
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToInquireMembershipForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidInquireMemberships(StoreAgent storeAgent, ArrayList<MembershipInvoice> invoices) {
        // This refers to the same list the agent passed in, not a copy. It is final so the
        // callback below can hand it to observers.
        final ArrayList<MembershipInvoice> invoicesCopy = invoices;
        HashMap<String, MembershipInvoice> invoiceMap = new HashMap<>();

        // If two invoices share an identifier, the later one in the list wins.
        for (MembershipInvoice invoice : invoices) {
            invoiceMap.put(invoice.getIdentifier(), invoice);
        }

        // With no invoices there is nothing to query, so the list is cleared straight away.
        // Otherwise the clear, save and flag reset wait until the membership query answers.
        if(invoiceMap.size() > 0) {
            final HashMap<String, MembershipInvoice> membershipInvoices = invoiceMap;
            queryMembershipListForIdentifiers(new ArrayList<>(invoiceMap.keySet()), new RunBlock() {
                @Override
                public void run(Object param) {
                    ArrayList<StoreMembership> membershipList = (ArrayList<StoreMembership>) param;
                    HashMap<String, SubscriptionInfo> inquiringList = new HashMap<>();

                    // Only identifiers for which the query returned a StoreMembership end up in
                    // the subscription list. Invoices for any other identifier are left out of it.
                    for(StoreMembership membership : membershipList) {
                        MembershipInvoice invoice = membershipInvoices.get(membership.getIdentifier());
                        inquiringList.put(membership.getIdentifier(), invoice.getSubscriptionInfo());
                    }

                    // The subscription list is replaced as a whole, not merged. Identifiers
                    // missing from this inquiry lose their entry.
                    mSubscriptionList.clear();
                    mSubscriptionList.putAll(inquiringList);

                    saveSubscriptionList();
                    // The in-progress flag is cleared only after the new list is stored and saved.
                    // Anything that checks the flag therefore sees either an inquiry still running
                    // or the finished list.
                    mInquiringMemberships = false;

                    synchronized (mObservers) {
                        List<MainStore.StoreObserver> observers = new ArrayList<>(mObservers);
                        for (MainStore.StoreObserver observer : observers) {
                            // Observers get the full invoice list from the agent, including
                            // invoices whose identifier was left out of the subscription list
                            // above.
                            observer.storeDidInquireMemberships(MainStore.this, invoicesCopy);
                        }
                    }
                }
            });
        }
        else{
            // An empty answer also empties the saved subscription list. It does not leave the
            // previous one in place.
            mSubscriptionList.clear();
            saveSubscriptionList();
            mInquiringMemberships = false;

            synchronized (mObservers) {
                List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
                for (MainStore.StoreObserver observer : observers) {
                    observer.storeDidInquireMemberships(this, invoicesCopy);
                }
            }
        }
    }

    @Override
    public void storeAgentDidFailToInquireMembershipsWithError(StoreAgent storeAgent, int error) {
        // The flag is cleared on failure too, so a failed inquiry never leaves it set. The
        // subscription list keeps its previous contents.
        this.mInquiringMemberships = false;

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToInquireMembershipsWithError(this, error);
            }
        }
    }

    @Override
    public void storeAgentDidInquirePointsForIdentifier(StoreAgent storeAgent, String identifier, final PointsInvoice invoice) {
        // Cached before the handlers run, so a handler that reads the store sees the new info.
        this.cachePointsInfo(invoice.getPointsInfo());

        // Only info with a refill date is kept in mScheduledPoints. An entry put here earlier is
        // not removed when the new info has no refill date.
        if(invoice.getPointsInfo().getRefillDate() != null) {
            mScheduledPoints.put(identifier, invoice.getPointsInfo());
        }

        // Handlers run with the new points info before they are reset. Observers are notified
        // after that.
        List<RunBlock> handlers = BKArrayList.safeArray(this.mDataHandlers.getPointsInfoHandlersForIdentifier(identifier));
        for (RunBlock handler : handlers) {
            handler.run(invoice.getPointsInfo());
        }

        // The handlers are cleared after they run, so each pending handler is called at most once
        // per answer.
        this.mDataHandlers.resetPointsInfoHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidInquirePointsForIdentifier(this, identifier, invoice);
            }
        }
    }

    @Override
    public void storeAgentDidFailToInquirePointsForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        this.mDataHandlers.resetPointsInfoHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToInquirePointsForIdentifierWithError(this, identifier, error);
            }
        }
    }

    /**
     * Mirrors storeAgentDidInquireMemberships, but for points. It also evicts cached points info
     * for the identifiers it refreshes.
     */
    @Override
    public void storeAgentDidInquirePoints(StoreAgent storeAgent, ArrayList<PointsInvoice> invoices) {
        final ArrayList<PointsInvoice> invoicesCopy = invoices;
        HashMap<String, PointsInvoice> invoiceMap = new HashMap<>();

        for (PointsInvoice invoice : invoices) {
            invoiceMap.put(invoice.getIdentifier(), invoice);
        }

        if(invoiceMap.size() > 0) {
            final HashMap<String, PointsInvoice> pointsInvoices = invoiceMap;
            queryPointsListForIdentifiers(new ArrayList<>(invoiceMap.keySet()), new RunBlock() {
                @Override
                public void run(Object param) {
                    ArrayList<StorePoints> pointsList = (ArrayList<StorePoints>) param;
                    HashMap<String, PointsInfo> inquiringList = new HashMap<>();

                    // Only identifiers that the points query returned end up in the points list.
                    for(StorePoints points : pointsList) {
                        PointsInvoice invoice = pointsInvoices.get(points.getIdentifier());
                        inquiringList.put(points.getIdentifier(), invoice.getPointsInfo());
                    }

                    // Drops any per-identifier entry in mPointsCache for the identifiers just
                    // refreshed, before the list itself is replaced.
                    BKHashMap.removeObjectsForKeys(mPointsCache, inquiringList.keySet());
                    // The list is replaced as a whole. Identifiers missing from this inquiry lose
                    // their entry.
                    mPointsList.clear();
                    mPointsList.putAll(inquiringList);

                    savePointsList();
                    mInquiringPoints = false;

                    synchronized (mObservers) {
                        List<MainStore.StoreObserver> observers = new ArrayList<>(mObservers);
                        for (MainStore.StoreObserver observer : observers) {
                            observer.storeDidInquirePoints(MainStore.this, invoicesCopy);
                        }
                    }
                }
            });
        }
        else{
            // An empty answer empties the saved points list. mPointsCache is left as it was.
            mPointsList.clear();
            savePointsList();
            mInquiringPoints = false;

            synchronized (mObservers) {
                List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
                for (MainStore.StoreObserver observer : observers) {
                    observer.storeDidInquirePoints(this, invoicesCopy);
                }
            }
        }
    }

    @Override
    public void storeAgentDidFailToInquirePointsWithError(StoreAgent storeAgent, int error) {
        // The flag is cleared on failure as well. mPointsList keeps its previous contents.
        this.mInquiringPoints = false;

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToInquirePointsWithError(this, error);
            }
        }
    }

    @Override
    public void storeAgentDidInquireAdult(StoreAgent storeAgent, boolean adult) {
        // Stored before observers are notified, so an observer that reads the store sees the new
        // value.
        this.setAdult(adult);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidInquireAdult(this, adult);
            }
        }
    }

    @Override
    public void storeAgentDidFailToInquireAdultWithError(StoreAgent storeAgent, int error) {
        // On failure the stored adult value is left unchanged.
        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToInquireAdultWithError(this, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveProductForIdentifier(StoreAgent storeAgent, StoreProduct product, String identifier) {
        // Observers receive the object returned by updateCachedProduct, not the incoming product.
        StoreProduct cachedProduct = this.updateCachedProduct(product);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveProductForIdentifier(this, cachedProduct, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveProductForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        // Pending handlers for the identifier are discarded without being called.
        this.mDataHandlers.resetProductHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveProductForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveProductListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreProduct> productList, ArrayList<String> identifiers) {
        // As with a single product, observers get the list returned by updateCachedProductList.
        ArrayList<StoreProduct> cachedProducts = this.updateCachedProductList(productList);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveProductListForIdentifiers(this, cachedProducts, identifiers);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveProductListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int error) {
        // Every requested identifier has its pending handlers discarded, whether or not it had
        // any.
        for (String identifier : identifiers) {
            this.mDataHandlers.resetProductHandlersForIdentifier(identifier);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveProductListForIdentifiersWithError(this, identifiers, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveSeriesForIdentifier(StoreAgent storeAgent, StoreSeries series, String identifier) {
        // The series is cached before observers are told, so an observer that reads the cache
        // finds it.
        this.mCache.cacheSeries(series, true);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveSeriesForIdentifier(this, series, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveSeriesForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        this.mDataHandlers.resetSeriesHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveSeriesForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveSeriesListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {
        // Every received series is cached before any observer is notified.
        for(StoreSeries series : seriesList) {
            this.mCache.cacheSeries(series, true);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveSeriesListForIdentifiers(this, seriesList, identifiers);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveSeriesListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int error) {
        for (String identifier : identifiers) {
            this.mDataHandlers.resetSeriesHandlersForIdentifier(identifier);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveSeriesListForIdentifiersWithError(this, identifiers, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveItemForIdentifier(StoreAgent storeAgent, StoreItem item, String identifier) {
        // The item is cached before observers are told, so an observer that reads the cache finds
        // it.
        this.mCache.cacheItem(item, true);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveItemForIdentifier(this, item, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveItemForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        this.mDataHandlers.resetItemHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveItemForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveItemListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreItem> itemList, ArrayList<String> identifiers) {
        // Every received item is cached before any observer is notified.
        for(StoreItem item : itemList) {
            this.mCache.cacheItem(item, true);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveItemListForIdentifiers(this, itemList, identifiers);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveItemListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int error) {
        for (String identifier : identifiers) {
            this.mDataHandlers.resetItemHandlersForIdentifier(identifier);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveItemListForIdentifiersWithError(this, identifiers, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveItemListForProductIdentifier(StoreAgent storeAgent, ArrayList<StoreItem> itemList, String productIdentifier) {
        // Items are cached and linked only when the product is already known. Observers are
        // notified either way.
        StoreProduct product = this.getProductForIdentifier(productIdentifier);
        if(product != null) {
            ArrayList<String> identifiers = new ArrayList<>();

            // The product's item list follows the order of itemList and holds only the items
            // received now.
            for(StoreItem item : itemList) {
                this.mCache.cacheItem(item, true);
                identifiers.add(item.getIdentifier());
            }

            // Replaces the product's item list rather than adding to it. The product is then
            // cached again so it holds the new list.
            product.setItems(identifiers);
            this.mCache.cacheProduct(product, true);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveItemListForProductIdentifier(this, itemList, productIdentifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveItemListForProductIdentifierWithError(StoreAgent storeAgent, String productIdentifier, int error) {
        // Nothing is reset here. Only observers are told of the failure.
        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveItemListForProductIdentifierWithError(this, productIdentifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveMembershipForIdentifier(StoreAgent storeAgent, StoreMembership membership, String identifier) {
        // The membership is cached before observers are told, so an observer that reads the cache
        // finds it.
        this.mCache.cacheMembership(membership, true);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveMembershipForIdentifier(this, membership, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveMembershipForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        this.mDataHandlers.resetMembershipHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveMembershipForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveMembershipListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreMembership> membershipList, ArrayList<String> identifiers) {
        // Every received membership is cached before any observer is notified.
        for(StoreMembership membership : membershipList) {
            this.mCache.cacheMembership(membership, true);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveMembershipListForIdentifiers(this, membershipList, identifiers);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int error) {
        for (String identifier : identifiers) {
            this.mDataHandlers.resetMembershipHandlersForIdentifier(identifier);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveMembershipListForIdentifiersWithError(this, identifiers, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceivePointsForIdentifier(StoreAgent storeAgent, StorePoints points, String identifier) {
        // The points are cached before observers are told, so an observer that reads the cache
        // finds them.
        this.mCache.cachePoints(points, true);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceivePointsForIdentifier(this, points, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceivePointsForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        this.mDataHandlers.resetPointsHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceivePointsForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceivePointsListForIdentifiers(StoreAgent storeAgent, ArrayList<StorePoints> pointsList, ArrayList<String> identifiers) {
        // Every received points entry is cached before any observer is notified.
        for(StorePoints points : pointsList) {
            this.mCache.cachePoints(points, true);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceivePointsListForIdentifiers(this, pointsList, identifiers);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceivePointsListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int error) {
        for (String identifier : identifiers) {
            this.mDataHandlers.resetPointsHandlersForIdentifier(identifier);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceivePointsListForIdentifiersWithError(this, identifiers, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveEventForIdentifier(StoreAgent storeAgent, StoreEvent event, String identifier) {
        // The event is cached before observers are told, so an observer that reads the cache finds
        // it.
        this.mCache.cacheEvent(event, true);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveEventForIdentifier(this, event, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveEventForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        this.mDataHandlers.resetEventHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
            observer.storeDidFailToReceiveEventForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveAppForIdentifier(StoreAgent storeAgent, StoreApp app, String identifier) {
        // The app is cached before observers are told, so an observer that reads the cache finds
        // it.
        this.mCache.cacheApp(app, true);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveAppForIdentifier(this, app, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        this.mDataHandlers.resetAppHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
            observer.storeDidFailToReceiveEventForIdentifierWithError(this, identifier, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveAppListForIdentifiers(StoreAgent storeAgent, ArrayList<StoreApp> appList, ArrayList<String> identifiers) {
        // Every received app is cached before any observer is notified.
        for(StoreApp app : appList) {
            this.mCache.cacheApp(app, true);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveAppListForIdentifiers(this, appList, identifiers);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent storeAgent, ArrayList<String> identifiers, int error) {
        for (String identifier : identifiers) {
            this.mDataHandlers.resetAppHandlersForIdentifier(identifier);
        }

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveAppListForIdentifiersWithError(this, identifiers, error);
            }
        }
    }

    @Override
    public void storeAgentDidReceiveAdForIdentifier(StoreAgent storeAgent, StoreAd ad, String identifier) {
        // The ad is cached before observers are told, so an observer that reads the cache finds
        // it.
        this.mCache.cacheAd(ad, true);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidReceiveAdForIdentifier(this, ad, identifier);
            }
        }
    }

    @Override
    public void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent storeAgent, String identifier, int error) {
        this.mDataHandlers.resetEventHandlersForIdentifier(identifier);

        synchronized (this.mObservers) {
            List<MainStore.StoreObserver> observers = new ArrayList<>(this.mObservers);
            for (MainStore.StoreObserver observer : observers) {
                observer.storeDidFailToReceiveEventForIdentifierWithError(this, identifier, error);
            }
        }
    }

    //Observers

    protected ArrayList<MainStore.StoreObserver> mObservers;

    /**
     * Holds fetched products, series, items, memberships, points, events, apps and ads. Success
     * callbacks write to it before notifying observers.
     */
    protected StoreCache mCache;
    /**
     * Pending per-identifier handlers. Failure callbacks reset them, and the points inquiry runs
     * its handlers before resetting them.
     */
    protected StoreDataHandler mDataHandlers;

    /**
     * Filled only from a completed membership inquiry and saved after every change.
     */
    protected HashMap<String, SubscriptionInfo> mSubscriptionList;
    protected HashMap<String, PointsInfo> mPointsList;

    /**
     * Cleared on every success and failure answer to a membership inquiry. On success with
     * invoices, it is cleared only once the membership query returns.
     */
    protected boolean mInquiringMemberships;
    protected boolean mInquiringPoints;

    /**
     * Written through cachePointsInfo. Entries are evicted when a full points inquiry refreshes
     * their identifier.
     */
    protected HashMap<String, PointsInfo> mPointsCache;
    /**
     * Holds only points info that has a refill date, keyed by identifier.
     */
    protected HashMap<String, PointsInfo> mScheduledPoints;
}
