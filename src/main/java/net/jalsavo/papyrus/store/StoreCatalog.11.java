package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import net.jalsavo.papyrus.basekit.BKHashMap;

/**
 * Keeps catalog objects in in-memory maps. When mUsesDatabase is set and a CatalogDAO is present,
 * writes are mirrored to the DAO, and lookups that miss in memory fall back to it. Every DAO call
 * is made while holding the DAO's own monitor, so calls made through this class never run against
 * it at the same time.
 */
public class StoreCatalog implements StoreCatalogExport {
    /**
     * When false, or when mCatalogDAO is null, the catalog works from memory alone and a miss in
     * memory returns null.
     */
    private boolean mUsesDatabase;
    protected CatalogDAO mCatalogDAO;
    protected HashMap<String,StoreSeries> mSeries;
    protected HashMap<String,StoreItem> mItems;
    protected HashMap<String,StoreMembership> mMemberships;
    protected HashMap<String,StorePoints> mPoints;
    protected HashMap<String,StoreEvent> mEvents;
    protected HashMap<String,StoreApp> mApps;
    protected HashMap<String,StoreAd> mAds;
    protected HashMap<String,StoreNotification> mNotifications;
    /**
     * Each display map, from categories through collections, maps a catalog name to an ArrayList
     * of HashMap entries that carry their identifier under "id". The lookups below cast to that
     * shape, so any other value type fails with ClassCastException.
     */
    protected HashMap<String,Object> mCategories;
    protected HashMap<String,Object> mPanes;
    protected HashMap<String,Object> mBanners;
    protected HashMap<String,Object> mShowcases;
    protected HashMap<String,Object> mCollections;
    /**
     * Purchases, promos and readings are keyed by kind, such as "series", "items", "memberships"
     * or "points". Each kind maps an object identifier to its data dictionary.
     */
    protected HashMap<String,Object> mPurchases;
    protected HashMap<String,Object> mPromos;
    protected HashMap<String,Object> mReadings;

    /**
     * Filled only through cacheDisplayUnit; getDisplayUnitForIdentifier reads it but never adds to
     * it. Values are cast to DisplayUnit on read.
     */
    protected HashMap<String,Object> mDisplayUnitCache;

    /**
     * If an instance is already stored for this identifier, it is passed to updateWithSeries
     * rather than replaced, so the object earlier callers received stays the one in the map.
     */
    public void setSeries(StoreSeries series) {
        StoreSeries _series = mSeries.get(series.getIdentifier());
        if (_series != null) {
            _series.updateWithSeries(series);
        } else {
            mSeries.put(series.getIdentifier(),series);
        }

        // The incoming object, not the stored one, is what gets written to the DAO.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setSeries(series);
            }
        }
    }

    /**
     * Memory first, then the DAO; a DAO hit is stored so later calls skip the database. A miss is
     * not remembered, so asking again for an unknown identifier queries the DAO every time.
     */
    public StoreSeries getSeriesForIdentifier(final String identifier) {
        StoreSeries series = mSeries.get(identifier);
        if (series == null) {
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    series = mCatalogDAO.getSeriesForIdentifier(identifier);
                    if (series != null) {
                        // Stored under the requested identifier, not the one the returned object
                        // reports.
                        mSeries.put(identifier, series);
                    }
                }
            }
        }
        return series;
    }

    /**
     * Same rule as setSeries: an existing instance is updated in place, and the incoming object is
     * what reaches the DAO.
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

    /**
     * Same memory-then-DAO lookup as getSeriesForIdentifier; only hits are cached.
     */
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
     * Same update-in-place and DAO write as setSeries.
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

    /**
     * Same lookup as getSeriesForIdentifier; only hits are cached.
     */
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
     * Same update-in-place and DAO write as setSeries.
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

    /**
     * Same lookup as getSeriesForIdentifier; only hits are cached.
     */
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
     * Same update-in-place and DAO write as setSeries.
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

    /**
     * Same lookup as getSeriesForIdentifier; only hits are cached.
     */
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
     * Same update-in-place and DAO write as setSeries.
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

    /**
     * Same lookup as getSeriesForIdentifier; only hits are cached.
     */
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
     * Same update-in-place and DAO write as setSeries.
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

    /**
     * Same lookup as getSeriesForIdentifier; only hits are cached.
     */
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
     * Same update-in-place and DAO write as setSeries.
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
     * Same lookup as getSeriesForIdentifier; only hits are cached.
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
     * Order decides the result when one identifier appears in several kinds. The cache wins, then
     * showcases, banners, categories, panes and collections, and the first non-null result is
     * returned. Each kind checks memory and then the DAO before the next kind is tried, so a
     * showcase found in the database beats a banner held in memory.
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
     * Replaces any unit already cached under the same identifier. A cached unit shadows the
     * catalog search in getDisplayUnitForIdentifier until it is removed.
     */
    public void cacheDisplayUnit(DisplayUnit displayUnit) {
        mDisplayUnitCache.put(displayUnit.getIdentifier(),displayUnit);
    }

    /**
     * Removes by identifier, so it drops whichever unit is cached under that identifier, not
     * necessarily this instance.
     */
    public void uncacheDisplayUnit(DisplayUnit displayUnit) {
        mDisplayUnitCache.remove(displayUnit.getIdentifier());
    }

    /**
     * Searches every catalog's category list for an entry whose "id" equals identifier, then falls
     * back to the DAO. identifier must not be null once any list has an entry, since equals is
     * called on it. HashMap gives no order over catalog names, so if two catalogs hold the same
     * id, which one is returned is not fixed.
     */
    public DisplayUnit getDisplayUnitInCategoriesForIdentifier(final String identifier) {
        DisplayUnit displayUnit = null;

        Iterator<String> catalogIt = mCategories.keySet().iterator();

        while (catalogIt.hasNext()) {
            String catalog = catalogIt.next();
            // A catalog name mapped to null throws NullPointerException at the iterator call
            // below.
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
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    // Leaves only the inner loop; the check below ends the search across catalogs.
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

        // Reached only when no in-memory catalog matched. Auxiliary data is appended to DAO
        // results too, as on the in-memory path.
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
     * Same search as for categories, but pane units get no auxiliary data, whether found in memory
     * or through the DAO.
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
     * Same search and DAO fallback as for categories, typing the unit "banner".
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
     * Same search and DAO fallback as for categories, typing the unit "showcase".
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
     * Same search and DAO fallback as for categories, typing the unit "collection".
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
     * Memory wins over the DAO. The kind key "series" goes where other lookups pass the catalog
     * name. Neither path appends auxiliary data, and a DAO result is not cached, so each miss in
     * memory queries the database again.
     */
    public DisplayUnit getDisplayUnitForPurchaseOfSeries(StoreSeries series) {
        //
        // look in memory first
        //
        HashMap<String,Object> seriesPurchases = (HashMap<String,Object>) mPurchases.get("series");
        // With no "series" entry at all, the lookup goes straight to the DAO.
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
     * Same rules as getDisplayUnitForPurchaseOfSeries, under the "items" kind.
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

    /**
     * Same rules as getDisplayUnitForPurchaseOfSeries, under the "memberships" kind.
     */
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

    /**
     * Same rules as getDisplayUnitForPurchaseOfSeries, under the "points" kind.
     */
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
     * Same rules as the purchase lookups, reading mPromos and typing the unit "promo".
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

    /**
     * Same promo lookup, under the "items" kind.
     */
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

    /**
     * Same promo lookup, under the "memberships" kind.
     */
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

    /**
     * Same promo lookup, under the "points" kind.
     */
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
     * Same rules as the purchase lookups, reading mReadings and typing the unit "reading".
     * Readings are looked up only for series here.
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

}
