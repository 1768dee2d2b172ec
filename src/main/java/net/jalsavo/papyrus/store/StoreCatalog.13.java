package net.jalsavo.papyrus.store;
import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKArrayList;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKScriptContext;
import net.jalsavo.papyrus.basekit.JSValueUtils;
import net.jalsavo.papyrus.basekit.Range;

import org.liquidplayer.javascript.JSObject;
import org.liquidplayer.javascript.JSValue;

/**
 * This class answers script calls against the catalog. Each call is dispatched on a key string:
 * "showcase", "collection", "panes" and "banner" address named display-unit containers. Other keys
 * address single catalog objects by id.
 */
public class StoreCatalog implements StoreCatalogExport {

    /**
     * This is the store given to paid products submitted without a "stores" list.
     */
    private String mDefaultStore;

    @Override
    public int scriptCountForKey(BKScriptContext context, String key, String name, String category, String membership) {
        // An unknown key returns 0. A null category counts all units of the name; a non-null one
        // counts only that category.
        int count = 0;
        if (key.equals("showcase")) {
            if (category != null) {
                count = this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(name, category);
            } else {
                count = this.getNumberOfDisplayUnitsInShowcaseOfName(name);
            }
        } else if (key.equals("collection")) {
            if (category != null) {
                count = this.getNumberOfDisplayUnitsInCollectionOfNameForCategory(name, category);
            } else {
                count = this.getNumberOfDisplayUnitsInCollectionOfName(name);
            }
        } else if (key.equals("panes")) {
            if (category != null) {
                count = this.getNumberOfDisplayUnitsInPanesOfNameForCategory(name, category);
            } else {
                count = this.getNumberOfDisplayUnitsInPanesOfName(name);
            }
        } else if (key.equals("banner")) {
            if (category != null) {
                count = this.getNumberOfDisplayUnitsInBannerOfNameForCategory(name, category);
            } else {
                count = this.getNumberOfDisplayUnitsInBannerOfName(name);
            }
        }
        return count;
    }

    @Override
    public ArrayList<Object> scriptValuesForKey(BKScriptContext context, String key, String name, String category, String membership, ArrayList<Object> dataRange, ArrayList<Object> sortRuleValues) {
        // This stays null for an unknown key or when the lookup finds nothing. Callers cannot tell
        // an unknown key from a missing name. The membership argument is not used on any path.
        ArrayList<Object> dataArray = null;
        if (key.equals("showcase")) {
            if (category != null) {
                if (sortRuleValues != null) {
                    ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(this.getRangeFromValues(dataRange), name, category, this.getSortRuleFromValues(sortRuleValues));
                    if (units != null) {
                        dataArray = this.getDataArrayFromDisplayUnits(units);
                    }
                } else {
                    ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(this.getRangeFromValues(dataRange), name, category);
                    if (units != null) {
                        dataArray = this.getDataArrayFromDisplayUnits(units);
                    }
                }
            } else {
                if (sortRuleValues != null) {
                    ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(this.getRangeFromValues(dataRange), name, this.getSortRuleFromValues(sortRuleValues));
                    if (units != null) {
                        dataArray = this.getDataArrayFromDisplayUnits(units);
                    }
                } else {
                    ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInShowcaseOfName(this.getRangeFromValues(dataRange), name);
                    if (units != null) {
                        dataArray = this.getDataArrayFromDisplayUnits(units);
                    }
                }
            }
        } else if (key.equals("collection")) {
            if (category != null) {
                if (sortRuleValues != null) {
                    ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInCollectionOfNameForCategoryWithSortRule(this.getRangeFromValues(dataRange), name, category, this.getSortRuleFromValues(sortRuleValues));
                    if (units != null) {
                        dataArray = this.getDataArrayFromDisplayUnits(units);
                    }
                } else {
                    ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInCollectionOfNameForCategory(this.getRangeFromValues(dataRange), name, category);
                    if (units != null) {
                        dataArray = this.getDataArrayFromDisplayUnits(units);
                    }
                }
            } else {
                if (sortRuleValues != null) {
                    ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(this.getRangeFromValues(dataRange), name, this.getSortRuleFromValues(sortRuleValues));
                    if (units != null) {
                        dataArray = this.getDataArrayFromDisplayUnits(units);
                    }
                } else {
                    ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInCollectionOfName(this.getRangeFromValues(dataRange), name);
                    if (units != null) {
                        dataArray = this.getDataArrayFromDisplayUnits(units);
                    }
                }
            }
        } else if (key.equals("panes")) {
            // Panes and banners take no sort rule, so sortRuleValues is ignored for them.
            if (category != null) {
                ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInPanesOfNameForCategory(this.getRangeFromValues(dataRange), name, category);
                if (units != null) {
                    dataArray = this.getDataArrayFromDisplayUnits(units);
                }
            } else {
                ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInPanesOfName(this.getRangeFromValues(dataRange), name);
                if (units != null) {
                    dataArray = this.getDataArrayFromDisplayUnits(units);
                }
            }
        } else if (key.equals("banner")) {
            if (category != null) {
                ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInBannerOfNameForCategory(this.getRangeFromValues(dataRange), name, category);
                if (units != null) {
                    dataArray = this.getDataArrayFromDisplayUnits(units);
                }
            } else {
                ArrayList<DisplayUnit> units = this.getDisplayUnitsAtRangeInBannerOfName(this.getRangeFromValues(dataRange), name);
                if (units != null) {
                    dataArray = this.getDataArrayFromDisplayUnits(units);
                }
            }
        }
        return dataArray;
    }

    @Override
    public Object scriptValueForKey(BKScriptContext context, String key, String name, String id) {
        // An unknown key, or an id that is not found, returns null.
        HashMap<String, Object> dataDict = null;
        // This is the literal text "null", not a null reference. It looks the id up among all
        // display units without using name. A null key throws NullPointerException here and in
        // every other script method, because each begins with key.equals.
        if (key.equals("null")) {
            DisplayUnit unit = this.getDisplayUnitForIdentifier(id);
            dataDict = unit != null ? unit.getDataDict() : null;
        } else if (key.equals("showcase")) {
            DisplayUnit unit = this.getDisplayUnitForIdentifierInShowcaseOfName(id, name);
            dataDict = unit != null ? unit.getDataDict() : null;
        } else if (key.equals("collection")) {
            DisplayUnit unit = this.getDisplayUnitForIdentifierInCollectionOfName(id, name);
            dataDict = unit != null ? unit.getDataDict() : null;
        } else if (key.equals("panes")) {
            DisplayUnit unit = this.getDisplayUnitForIdentifierInPanesOfName(id, name);
            dataDict = unit != null ? unit.getDataDict() : null;
        } else if (key.equals("banner")) {
            DisplayUnit unit = this.getDisplayUnitForIdentifierInBannerOfName(id, name);
            dataDict = unit != null ? unit.getDataDict() : null;
        } else if (key.equals("product")) {
            StoreProduct product = this.getProductForIdentifier(id);
            dataDict = product != null ? product.getDataDict() : null;
        } else if (key.equals("series")) {
            StoreSeries series = this.getSeriesForIdentifier(id);
            dataDict = series != null ? series.getDataDict() : null;
        } else if (key.equals("item")) {
            StoreItem item = this.getItemForIdentifier(id);
            dataDict = item != null ? item.getDataDict() : null;
        } else if (key.equals("membership")) {
            StoreMembership membership = this.getMembershipForIdentifier(id);
            dataDict = membership != null ? membership.getDataDict() : null;
        } else if (key.equals("points")) {
            StorePoints points = this.getPointsForIdentifier(id);
            dataDict = points != null ? points.getDataDict() : null;
        } else if (key.equals("event")) {
            StoreEvent event = this.getEventForIdentifier(id);
            dataDict = event != null ? event.getDataDict() : null;
        } else if (key.equals("app")) {
            StoreApp app = this.getAppForIdentifier(id);
            dataDict = app != null ? app.getDataDict() : null;
        } else if (key.equals("ad")) {
            StoreAd ad = this.getAdForIdentifier(id);
            dataDict = ad != null ? ad.getDataDict() : null;
        } else if (key.equals("notification")) {
            StoreNotification notification = this.getNotificationForIdentifier(id);
            dataDict = notification != null ? notification.getDataDict() : null;
        }
        return dataDict;
    }

    @Override
    public ArrayList<String> scriptCategoriesForKey(BKScriptContext context, String key, String name, String id) {
        ArrayList<String> categories = null;
        if (key.equals("showcase")) {
            DisplayUnit unit = this.getDisplayUnitForIdentifierInShowcaseOfName(id, name);
            if (unit != null) {
                categories = this.getCategoriesInShowcasesForDisplayUnit(unit);
            }
        } else if (key.equals("collection")) {
            DisplayUnit unit = this.getDisplayUnitForIdentifierInCollectionOfName(id, name);
            if (unit != null) {
                categories = this.getCategoriesInShowcasesForDisplayUnit(unit);
            }
        } else if (key.equals("panes")) {
            DisplayUnit unit = this.getDisplayUnitForIdentifierInPanesOfName(id, name);
            if (unit != null) {
                categories = this.getCategoriesInPanesForDisplayUnit(unit);
            }
        } else if (key.equals("banner")) {
            DisplayUnit unit = this.getDisplayUnitForIdentifierInBannerOfName(id, name);
            if (unit != null) {
                categories = this.getCategoriesInBannersForDisplayUnit(unit);
            }
        }
        return categories;
    }

    @Override
    public void scriptUpdateForKey(BKScriptContext context, String key, String name, ArrayList<Object> dataArray) {
        // These are separate ifs rather than else-if. Because the keys are distinct, at most one
        // branch still runs. Data is replaced before categories are recomputed, so the categories
        // reflect the new units. A null array resets the container instead of updating it.
        if (key.equals("showcase")) {
            if (dataArray != null) {
                this.updateShowcaseOfNameWithData(name, dataArray);
                this.updateCategoryForShowcaseOfName(name);
            } else {
                this.resetShowcaseOfName(name);
            }
        }
        if (key.equals("collection")) {
            if (dataArray != null) {
                this.updateCollectionOfNameWithData(name, dataArray);
                this.updateCategoryForCollectionOfName(name);
            } else {
                this.resetCollectionOfName(name);
            }
        }
        if (key.equals("panes")) {
            if (dataArray != null) {
                this.updatePanesOfNameWithData(name, dataArray);
                this.updateCategoryForPanesOfName(name);
            } else {
                this.resetPanesOfName(name);
            }
        }
        if (key.equals("banner")) {
            if (dataArray != null) {
                this.updateBannerOfNameWithData(name, dataArray);
                this.updateCategoryForBannerOfName(name);
            } else {
                this.resetBannerOfName(name);
            }
        }
    }

    /**
     * Display units take the key as their kind and the name as their container. Every other kind
     * reads its fields from dataDict, and keeps the whole dict too. An unknown key stores nothing.
     */
    @Override
    public void scriptSubmitForKey(BKScriptContext context, String key, String name, String id, HashMap<String, Object> dataDict) {
        if (key.equals("showcase")) {
            DisplayUnit unit = new DisplayUnit(id, "showcase", name, dataDict);
            this.setDisplayUnitInShowcaseOfName(unit, name);
        } else if (key.equals("collection")) {
            DisplayUnit unit = new DisplayUnit(id, "collection", name, dataDict);
            this.setDisplayUnitInCollectionOfName(unit, name);
        } else if (key.equals("panes")) {
            DisplayUnit unit = new DisplayUnit(id, "panes", name, dataDict);
            this.setDisplayUnitInPanesOfName(unit, name);
        } else if (key.equals("banner")) {
            DisplayUnit unit = new DisplayUnit(id, "banner", name, dataDict);
            this.setDisplayUnitInBannerOfName(unit, name);
        } else if (key.equals("product")) {
            ArrayList<String> stores = BKHashMap.getArrayForKey(dataDict, "stores");
            boolean freeOfCharge = BKHashMap.getBoolForKey(dataDict, "free-of-charge");
            ArrayList<String> items = BKHashMap.getArrayForKey(dataDict, "items");
            // A product with no stores, or an empty list, gets exactly one store. That store is
            // "jalsavo" when it is free of charge, otherwise mDefaultStore.
            if (stores == null || stores.size() == 0) {
                stores = BKArrayList.getArrayWithObjects(new String[]{freeOfCharge ? "jalsavo" : this.mDefaultStore});
            }
            StoreProduct product = new StoreProduct(id, stores, freeOfCharge, items, dataDict);
            this.setProduct(product);
        } else if (key.equals("series")) {
            String title = BKHashMap.getStringForKey(dataDict, "title");
            StoreSeries series = new StoreSeries(id, title, dataDict);
            this.setSeries(series);
        } else if (key.equals("item")) {
            String title = BKHashMap.getStringForKey(dataDict, "title");
            ArrayList<String> seriesRefs = BKHashMap.getArrayForKey(dataDict, "series");
            StoreItem item = new StoreItem(id, title, seriesRefs, dataDict);
            this.setItem(item);
        } else if (key.equals("membership")) {
            String title = BKHashMap.getStringForKey(dataDict, "title");
            StoreMembership membership = new StoreMembership(id, title, dataDict);
            this.setMembership(membership);
        } else if (key.equals("points")) {
            String title = BKHashMap.getStringForKey(dataDict, "title");
            StorePoints points = new StorePoints(id, title, dataDict);
            this.setPoints(points);
        } else if (key.equals("event")) {
            String title = BKHashMap.getStringForKey(dataDict, "title");
            StoreEvent event = new StoreEvent(id, title, dataDict);
            this.setEvent(event);
        } else if (key.equals("app")) {
            String title = BKHashMap.getStringForKey(dataDict, "title");
            StoreApp app = new StoreApp(id, title, dataDict);
            this.setApp(app);
        } else if (key.equals("ad")) {
            String title = BKHashMap.getStringForKey(dataDict, "title");
            StoreAd ad = new StoreAd(id, title, dataDict);
            this.setAd(ad);
        } else if (key.equals("notification")) {
            String title = BKHashMap.getStringForKey(dataDict, "title");
            StoreNotification notification = new StoreNotification(id, title, dataDict);
            this.setNotification(notification);
        }
    }

    /**
     * Only display units can be removed. Catalog objects such as products or items are left alone
     * for any other key.
     */
    @Override
    public void scriptRemoveForKey(BKScriptContext context, String key, String name, String id) {
        if (key.equals("showcase")) {
            this.removeDisplayUnitForIdentifierInShowcaseOfName(id, name);
        } else if (key.equals("collection")) {
            this.removeDisplayUnitForIdentifierInCollectionOfName(id, name);
        } else if (key.equals("panes")) {
            this.removeDisplayUnitForIdentifierInPanesOfName(id, name);
        } else if (key.equals("banner")) {
            this.removeDisplayUnitForIdentifierInBannerOfName(id, name);
        }
    }

    @Override
    public void scriptCategorizeForKey(BKScriptContext context, String key, String name, String id, ArrayList<Object> categoriesToAdd, ArrayList<Object> categoriesToRemove) {
        if (key.equals("showcase")) {
            // With an id, the unit is looked up across all showcases and name is not used. An
            // unknown id changes nothing. Without an id, the categories apply to the showcase of
            // that name.
            if (id != null) {
                DisplayUnit unit = this.getDisplayUnitInShowcasesForIdentifier(id);
                if (unit != null) {
                    // Adding runs before removing. A category named in both lists therefore goes
                    // through the removal last.
                    if (categoriesToAdd != null) {
                        // The double cast is unchecked: the elements are not verified to be
                        // strings. A non-string element only fails with ClassCastException when it
                        // is later read as a String.
                        this.addCategoriesInShowcasesForDisplayUnit((ArrayList<String>)(ArrayList)categoriesToAdd, unit);
                    }
                    if (categoriesToRemove != null) {
                        this.removeCategoriesInShowcasesForDisplayUnit((ArrayList<String>)(ArrayList)categoriesToRemove, unit);
                    }
                }
            } else {
                if (categoriesToAdd != null) {
                    this.addCategoriesInShowcaseOfName((ArrayList<String>)(ArrayList)categoriesToAdd, name);
                }
                if (categoriesToRemove != null) {
                    this.removeCategoriesInShowcaseOfName((ArrayList<String>)(ArrayList)categoriesToRemove, name);
                }
            }
        } else if (key.equals("collection")) {
            if (id != null) {
                DisplayUnit unit = this.getDisplayUnitInCollectionsForIdentifier(id);
                if (unit != null) {
                    if (categoriesToAdd != null) {
                        this.addCategoriesInCollectionsForDisplayUnit((ArrayList<String>)(ArrayList)categoriesToAdd, unit);
                    }
                    if (categoriesToRemove != null) {
                        this.removeCategoriesInCollectionsForDisplayUnit((ArrayList<String>)(ArrayList)categoriesToRemove, unit);
                    }
                }
            } else {
                if (categoriesToAdd != null) {
                    this.addCategoriesInCollectionOfName((ArrayList<String>)(ArrayList)categoriesToAdd, name);
                }
                if (categoriesToRemove != null) {
                    this.removeCategoriesInCollectionOfName((ArrayList<String>)(ArrayList)categoriesToRemove, name);
                }
            }
        } else if (key.equals("panes")) {
            if (id != null) {
                DisplayUnit unit = this.getDisplayUnitInPanesForIdentifier(id);
                if (unit != null) {
                    if (categoriesToAdd != null) {
                        this.addCategoriesInPanesForDisplayUnit((ArrayList<String>)(ArrayList)categoriesToAdd, unit);
                    }
                    if (categoriesToRemove != null) {
                        this.removeCategoriesInPanesForDisplayUnit((ArrayList<String>)(ArrayList)categoriesToRemove, unit);
                    }
                }
            } else {
                if (categoriesToAdd != null) {
                    this.addCategoriesInPanesOfName((ArrayList<String>)(ArrayList)categoriesToAdd, name);
                }
                if (categoriesToRemove != null) {
                    this.removeCategoriesInPanesOfName((ArrayList<String>)(ArrayList)categoriesToRemove, name);
                }
            }
        } else if (key.equals("banner")) {
            if (id != null) {
                DisplayUnit unit = this.getDisplayUnitInBannersForIdentifier(id);
                if (unit != null) {
                    if (categoriesToAdd != null) {
                        this.addCategoriesInBannersForDisplayUnit((ArrayList<String>)(ArrayList)categoriesToAdd, unit);
                    }
                    if (categoriesToRemove != null) {
                        this.removeCategoriesInBannersForDisplayUnit((ArrayList<String>)(ArrayList)categoriesToRemove, unit);
                    }
                }
            } else {
                if (categoriesToAdd != null) {
                    this.addCategoriesInBannerOfName((ArrayList<String>)(ArrayList)categoriesToAdd, name);
                }
                if (categoriesToRemove != null) {
                    this.removeCategoriesInBannerOfName((ArrayList<String>)(ArrayList)categoriesToRemove, name);
                }
            }
        }
    }

    /**
     * The units keep their order, one data dict per unit. The list must not be null, which is why
     * every caller checks for null first.
     */
    protected ArrayList<Object> getDataArrayFromDisplayUnits(ArrayList<DisplayUnit> units) {
        ArrayList<Object> dataArray = new ArrayList<Object>(units.size());
        for (DisplayUnit unit : units) {
            dataArray.add(unit.getDataDict());
        }
        return dataArray;
    }

    protected Range getRangeFromValues(ArrayList<Object> values) {
        Range range = new Range();
        // Only a two-element array is read, as [location, length]; [20, 10] gives location 20 and
        // length 10. Any other size leaves the Range exactly as its no-argument constructor made
        // it. Both elements must be numbers.
        if (values.size() == 2) {
            range.location = BKArrayList.getNumberAtIndex(values, 0).longValue();
            range.length = BKArrayList.getNumberAtIndex(values, 1).longValue();
        }
        return range;
    }

    protected CatalogSortRule getSortRuleFromValues(ArrayList<Object> values) {
        CatalogSortRule sortRule = new CatalogSortRule();
        // Only a two-element array is read, as [sortKey, sortOrder]; ["title", "descending"] gives
        // key "title" and DESCENDING. Any other size leaves both fields as the CatalogSortRule
        // constructor set them.
        if (values.size() == 2) {
            sortRule.sortKey = BKArrayList.getStringAtIndex(values, 0);
            sortRule.sortOrder = this.getSortOrderForValue(BKArrayList.getStringAtIndex(values, 1));
        }
        return sortRule;
    }

    protected ShowcaseSortOrder getSortOrderForValue(String value) {
        // The match is exact and case-sensitive, so "Ascending" or any unknown word yields NOORDER
        // rather than an error.
        return value.equals("ascending") ? ShowcaseSortOrder.ASCENDING : (value.equals("descending") ? ShowcaseSortOrder.DESCENDING : (value.equals("random") ? ShowcaseSortOrder.RANDOM : ShowcaseSortOrder.NOORDER));
    }

    /**
     * Two catalogs are equal when their identifiers are equal. For any other object this falls
     * back to Object.equals, which is identity.
     */
    @Override
    public boolean equals(Object object) {
        boolean result;
        if (object instanceof StoreCatalog) {
            StoreCatalog sc = (StoreCatalog)object;
            result = sc.getIdentifier().equals(this.getIdentifier());
        } else {
            result = super.equals(object);
        }
        return result;
    }

    /**
     * This is the JS-facing wrapper. It converts JSValue arguments to Java values and forwards
     * every call to the wrapped catalog with its script context.
     */
    public static class Bridge extends JSObject implements Export {
        private StoreCatalog mCatalog;

        public Bridge(BKScriptContext ctx, StoreCatalog catalog) {
            super(ctx, Export.class);
            this.mCatalog = catalog;
        }

        @Override
        public int count(String key, String name, JSValue category, JSValue membership) {
            // The cast holds because the constructor only accepts a BKScriptContext as the
            // context.
            BKScriptContext context = (BKScriptContext)this.context;
            return this.mCatalog.scriptCountForKey(context, key, name, this.toString(category), this.toString(membership));
        }

        @Override
        public ArrayList<Object> values(String key, String name, JSValue category, JSValue membership, JSValue dataRange, JSValue sortRuleValues) {
            BKScriptContext context = (BKScriptContext)this.context;
            return this.mCatalog.scriptValuesForKey(context, key, name, this.toString(category), this.toString(membership), this.toArray(dataRange), this.toArray(sortRuleValues));
        }

        @Override
        public Object value(String key, String name, String id) {
            BKScriptContext context = (BKScriptContext)this.context;
            return this.mCatalog.scriptValueForKey(context, key, name, id);
        }

        @Override
        public ArrayList<String> categories(String key, String name, String id) {
            BKScriptContext context = (BKScriptContext)this.context;
            return this.mCatalog.scriptCategoriesForKey(context, key, name, id);
        }

        @Override
        public void update(String key, String name, JSValue dataArray) {
            BKScriptContext context = (BKScriptContext) this.context;
            this.mCatalog.scriptUpdateForKey(context, key, name, this.toArray(dataArray));
        }

        @Override
        public void submit(String key, String name, String id, JSValue dataDict) {
            BKScriptContext context = (BKScriptContext) this.context;
            this.mCatalog.scriptSubmitForKey(context, key, name, id, this.toDictionary(dataDict));
        }

        @Override
        public void remove(String key, String name, String id) {
            BKScriptContext context = (BKScriptContext) this.context;
            this.mCatalog.scriptRemoveForKey(context, key, name, id);
        }

        /**
         * The id arrives as a JSValue so that a missing or non-string id can become null, which
         * selects the whole-container path.
         */
        @Override
        public void categorize(String key, String name, JSValue id, JSValue categoriesToAdd, JSValue categoriesToRemove) {
            BKScriptContext context = (BKScriptContext) this.context;
            this.mCatalog.scriptCategorizeForKey(context, key, name, this.toString(id),
                    this.toArray(categoriesToAdd), this.toArray(categoriesToRemove));
        }

        private HashMap<String, Object> toDictionary(JSValue jsvalue) {
            return jsvalue != null ? JSValueUtils.toDictionary(jsvalue) : null;
        }

        /**
         * A null JSValue maps to null. Callers read null as "not given": update resets, and
         * categorize skips that list.
         */
        private ArrayList<Object> toArray(JSValue jsvalue) {
            return jsvalue != null ? JSValueUtils.toArray(jsvalue) : null;
        }

        /**
         * Only real JS strings become Java strings. A number, boolean, object or undefined comes
         * back as null, so a non-string category counts or lists every unit of the name, and a
         * non-string id in categorize acts on the whole named container.
         */
        private String toString(JSValue jsvalue) {
            String result = null;
            if (jsvalue != null && jsvalue.isString()) {
                result = jsvalue.toString();
            }
            return result;
        }
    }
    /**
     * These are the methods handed to JSObject in the Bridge constructor, and so the ones scripts
     * can call. A signature change here must be matched in Bridge.
     */
    public interface Export {
        int count(String key, String name, JSValue category, JSValue membership);
        ArrayList<Object> values(String key, String name, JSValue category, JSValue membership, JSValue dataRange, JSValue sortRule);
        Object value(String key, String name, String id);
        ArrayList<String> categories(String key, String name, String id);
        void update(String key, String name, JSValue dataArray);
        void submit(String key, String name, String id, JSValue dataDict);
        void remove(String key, String name, String id);
        void categorize(String key, String name, JSValue id, JSValue categoriesToAdd, JSValue categoriesToRemove);
    }
    public enum ShowcaseSortType {
        RECOMMEND,
        RECENT,
        TITLE,
        AUTHOR
    }
    public enum ShowcaseMode {
        THUMBNAIL,
        LIST
    }
    /**
     * getSortOrderForValue builds this from the strings "ascending", "descending" and "random".
     * NOORDER covers everything else.
     */
    public enum ShowcaseSortOrder {
        ASCENDING,
        DESCENDING,
        RANDOM,
        NOORDER
    }
}
