package net.jalsavo.papyrus.store;
import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Answers catalog queries about banners and panes. Banners are looked up first in the in-memory
 * maps and then in the database. Panes live only in the database, so with the database off their
 * getters return null or false and their mutators do nothing.
 */
public class StoreCatalog implements StoreCatalogExport {
    protected CatalogDAO mCatalogDAO;
    /**
     * When false, every database branch is skipped. Banner queries then see only the in-memory
     * maps.
     */
    private boolean mUsesDatabase;
    protected HashMap<String, Object> mBanners;
    protected HashMap<String, Object> mCategorizedBanners;
    /**
     * Keyed by display unit identifier. The setters below evict an entry after writing the unit.
     */
    protected HashMap<String, Object> mDisplayUnitCache;

    // === PANES ===

    public void setDisplayUnitInPanesOfName(DisplayUnit displayUnit, String panesName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            // All database access is serialized on the DAO object. Getters also run
            // appendAuxiliaryForDisplayUnit while holding this lock.
            synchronized (mCatalogDAO) {
                mCatalogDAO.setDisplayUnitInPanesOfName(displayUnit, panesName);
            }
        }

        // The cache entry is evicted whether or not the database write ran, so the next lookup by
        // this identifier cannot return the unit as it was before this call.
        mDisplayUnitCache.remove(displayUnit.getIdentifier());
    }

    public DisplayUnit getDisplayUnitForIdentifierInPanesOfName(String displayUnitIdentifier, String panesName) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForIdentifierInPanesOfName(displayUnitIdentifier, panesName);
                if (displayUnit != null) {
                    // Auxiliary data is added before the unit is returned. Units from memory and
                    // from the database therefore reach callers in the same shape.
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        // Returns null both when the unit is not found and when the database is unavailable.
        return null;
    }

    public void removeDisplayUnitForIdentifierInPanesOfName(String displayUnitIdentifier, String panesName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitForIdentifierInPanesOfName(displayUnitIdentifier, panesName);
            }
        }
    }

    public void removeDisplayUnitsInPanesOfName(String panesName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInPanesOfName(panesName);
            }
        }
    }

    public void removeDisplayUnitsInPanesOfNameForCategory(String panesName, String category) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInPanesOfNameForCategory(panesName, category);
            }
        }
    }

    /**
     * Without the database this always reports false.
     */
    public boolean hasDisplayUnitForIdentifierInPanesOfName(String displayUnitIdentifier, String panesName) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInPanesOfName(displayUnitIdentifier, panesName);
            }
        }

        return false;
    }

    public boolean hasDisplayUnitForIdentifierInPanes(String displayUnitIdentifier) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInPanes(displayUnitIdentifier);
            }
        }

        return false;
    }

    public void addCategoriesInPanesForDisplayUnit(ArrayList<String> categoriesToAdd, DisplayUnit displayUnit) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.addCategoriesInPanesForDisplayUnit(categoriesToAdd, displayUnit);
            }
        }
    }

    public void removeCategoriesInPanesForDisplayUnit(ArrayList<String> categoriesToRemove, DisplayUnit displayUnit) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeCategoriesInPanesForDisplayUnit(categoriesToRemove, displayUnit);
            }
        }
    }

    public ArrayList<String> getCategoriesInPanesForDisplayUnit(DisplayUnit displayUnit) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.getCategoriesInPanesForDisplayUnit(displayUnit);
            }
        }

        // Without the database the result is null rather than an empty list.
        return null;
    }

    public boolean hasCategoriesInPanesForDisplayUnit(ArrayList<String> categoriesToExist, DisplayUnit displayUnit) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasCategoriesInPanesForDisplayUnit(categoriesToExist, displayUnit);
            }
        }

        return false;
    }

    public void addCategoriesInPanesOfName(ArrayList<String> categoriesToAdd, String panesName) {
        // Categories are added one display unit at a time, each under its own acquisition of the
        // DAO lock. Another thread can therefore observe a partly updated pane set.
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfName(panesName);
        for (DisplayUnit displayUnit : displayUnits) {
            addCategoriesInPanesForDisplayUnit(categoriesToAdd, displayUnit);
        }
    }

    public void removeCategoriesInPanesOfName(ArrayList<String> categoriesToRemove, String panesName) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfName(panesName);
        for (DisplayUnit displayUnit : displayUnits) {
            removeCategoriesInPanesForDisplayUnit(categoriesToRemove, displayUnit);
        }
    }

    // only the first display unit is checked
    public boolean hasCategoriesInPanesOfName(ArrayList<String> categoriesToExist, String panesName) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfName(panesName);
        for (DisplayUnit displayUnit : displayUnits) {
            // An empty pane set yields false, because the loop body never runs.
            return hasCategoriesInPanesForDisplayUnit(categoriesToExist, displayUnit);
        }

        return false;
    }

    public void addCategoriesInPanesOfNameForCategory(ArrayList<String> categoriesToAdd, String panesName, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfNameForCategory(panesName, category);
        for (DisplayUnit displayUnit : displayUnits) {
            addCategoriesInPanesForDisplayUnit(categoriesToAdd, displayUnit);
        }
    }

    public void removeCategoriesInPanesOfNameForCategory(ArrayList<String> categoriesToRemove, String panesName, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfNameForCategory(panesName, category);
        for (DisplayUnit displayUnit : displayUnits) {
            removeCategoriesInPanesForDisplayUnit(categoriesToRemove, displayUnit);
        }
    }

    // only the first display unit is checked
    public boolean hasCategoriesInPanesOfNameForCategory(ArrayList<String> categoriesToExist, String panesName, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInPanesOfNameForCategory(panesName, category);
        for (DisplayUnit displayUnit : displayUnits) {
            // An empty result for the category yields false, because the loop body never runs.
            return hasCategoriesInPanesForDisplayUnit(categoriesToExist, displayUnit);
        }

        return false;
    }

    // === BANNERS ===

    public int getNumberOfDisplayUnitsInBannerOfName(String bannerName) {
        int numberOfDisplayUnits = 0;

        // An in-memory banner always wins over the database, even when its list is empty: an empty
        // list gives 0 here without asking the database, while only a banner missing from mBanners
        // falls through.
        ArrayList<HashMap<String, Object>> banner = (ArrayList<HashMap<String, Object>>) mBanners.get(bannerName);
        if (banner != null) {
            numberOfDisplayUnits = banner.size();
        }
        else {
            // try database
            if (mUsesDatabase && mCatalogDAO != null) {
                synchronized (mCatalogDAO) {
                    int count = mCatalogDAO.getNumberOfDisplayUnitsInBannerOfName(bannerName);
                    // A negative count from the database is treated as unknown, so the result
                    // stays 0.
                    if (count >= 0) {
                        numberOfDisplayUnits = count;
                    }
                }
            }
        }

        return numberOfDisplayUnits;
    }

    public DisplayUnit getDisplayUnitAtIndexInBannerOfName(int index, String bannerName) {
        ArrayList<HashMap<String, Object>> banner = (ArrayList<HashMap<String, Object>>) mBanners.get(bannerName);
        // The index is expected to be non-negative. An index at or past the end falls through to
        // the database rather than returning null at once.
        if (banner != null && index < banner.size()) {
            HashMap<String, Object> dataDict = banner.get(index);
            String identifier = BKHashMap.getStringForKey(dataDict, "id");
            // A new DisplayUnit is built on every call from the stored entry map, typed "banner"
            // and identified by the entry's "id" value. Repeated calls do not share an instance.
            DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }

        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInBannerOfName(index, bannerName);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfName(Range range, String bannerName) {
        ArrayList<DisplayUnit> displayUnits = null;

        ArrayList<HashMap<String, Object>> banner = (ArrayList<HashMap<String, Object>>) mBanners.get(bannerName);
        // A location at or past the end of the in-memory banner falls through to the database
        // instead of returning an empty list. For example, with 5 entries a location of 5 goes to
        // the database.
        if (banner != null && range.location < banner.size()) {
            displayUnits = new ArrayList<>();

            int lowerBound = (int)(range.location);
            // The end is clipped to the banner size. For example, with 5 entries, location 3 and
            // length 10, the bound is min(13, 5) = 5, so entries 3 and 4 are returned.
            int upperBound = Math.min(lowerBound + (int)(range.length), banner.size());

            for (int i = lowerBound; i < upperBound; ++i) {
                HashMap<String, Object> dataDict = banner.get(i);
                String identifier = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit cachedDisplayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
                appendAuxiliaryForDisplayUnit(cachedDisplayUnit);
                displayUnits.add(cachedDisplayUnit);
            }

            return displayUnits;
        }

        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                // Database results get the same auxiliary data as in-memory ones before being
                // returned.
                displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInBannerOfName(range, bannerName);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfName(String bannerName) {
        ArrayList<DisplayUnit> displayUnits = null;

        // The whole in-memory banner is converted. The database is asked only when the banner name
        // is absent from mBanners.
        ArrayList<HashMap<String, Object>> banner = (ArrayList<HashMap<String, Object>>) mBanners.get(bannerName);
        if (banner != null) {
            displayUnits = new ArrayList<>();

            for (HashMap<String, Object> dataDict : banner) {
                String identifier = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit cachedDisplayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
                appendAuxiliaryForDisplayUnit(cachedDisplayUnit);
                displayUnits.add(cachedDisplayUnit);
            }

            return displayUnits;
        }

        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                displayUnits = mCatalogDAO.getDisplayUnitsInBannerOfName(bannerName);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }

    public int getNumberOfDisplayUnitsInBannerOfNameForCategory(String bannerName, String category) {
        int numberOfDisplayUnits = 0;

        // mCategorizedBanners maps a banner name to a map from category to a list of entry maps. A
        // missing banner or missing category falls through to the database.
        HashMap<String, Object> categorizedBanner = (HashMap<String, Object>) mCategorizedBanners.get(bannerName);
        if (categorizedBanner != null) {
            ArrayList<HashMap<String, Object>> categoryBanner = (ArrayList<HashMap<String, Object>>)categorizedBanner.get(category);
            if (categoryBanner != null) {
                numberOfDisplayUnits = categoryBanner.size();
                // An in-memory category list, even an empty one, answers without consulting the
                // database.
                return numberOfDisplayUnits;
            }
        }

        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInBannerOfNameForCategory(bannerName, category);
                if (count >= 0) {
                    numberOfDisplayUnits = count;
                }
            }
        }

        return numberOfDisplayUnits;
    }

    public DisplayUnit getDisplayUnitAtIndexInBannerOfNameForCategory(int index, String bannerName, String category) {
        HashMap<String, Object> categorizedBanner = (HashMap<String, Object>) mCategorizedBanners.get(bannerName);
        if (categorizedBanner != null) {
            ArrayList<HashMap<String, Object>> categoryBanner = (ArrayList<HashMap<String, Object>>) categorizedBanner.get(category);
            // The index is expected to be non-negative. An index past the end of the category
            // list, or a category absent from memory, falls through to the database.
            if (categoryBanner != null && index < categoryBanner.size()) {
                HashMap<String, Object> dataDict = categoryBanner.get(index);
                String identifier = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInBannerOfNameForCategory(index, bannerName, category);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfNameForCategory(Range range, String bannerName, String category) {
        HashMap<String, Object> categorizedBanner = (HashMap<String, Object>) mCategorizedBanners.get(bannerName);
        if (categorizedBanner != null) {
            ArrayList<HashMap<String, Object>> categoryBanner = (ArrayList<HashMap<String, Object>>) categorizedBanner.get(category);
            // A location at or past the end of the category list falls through to the database.
            // Otherwise the end is clipped to the list size, as in the uncategorized range lookup.
            if (categoryBanner != null && range.location < categoryBanner.size()) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<>();

                int lowerBound = (int)(range.location);
                int upperBound = Math.min(lowerBound + (int)(range.length), categoryBanner.size());

                for (int i = lowerBound; i < upperBound; ++i) {
                    HashMap<String, Object> dataDict = categoryBanner.get(i);
                    String identifier = BKHashMap.getStringForKey(dataDict, "id");
                    DisplayUnit cachedDisplayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
                    appendAuxiliaryForDisplayUnit(cachedDisplayUnit);
                    displayUnits.add(cachedDisplayUnit);
                }

                return displayUnits;
            }
        }

        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInBannerOfNameForCategory(range, bannerName, category);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfNameForCategory(String bannerName, String category) {
        // The whole in-memory category list is converted. The database is asked only when the
        // banner or the category is absent from memory.
        HashMap<String, Object> categorizedBanner = (HashMap<String, Object>) mCategorizedBanners.get(bannerName);
        if (categorizedBanner != null) {
            ArrayList<HashMap<String, Object>> categoryBanner = (ArrayList<HashMap<String, Object>>)categorizedBanner.get(category);
            if (categoryBanner != null) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<>();

                for (HashMap<String, Object> dataDict : categoryBanner) {
                    String identifier = BKHashMap.getStringForKey(dataDict, "id");
                    DisplayUnit cachedDisplayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
                    appendAuxiliaryForDisplayUnit(cachedDisplayUnit);
                    displayUnits.add(cachedDisplayUnit);
                }

                return displayUnits;
            }
        }

        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsInBannerOfNameForCategory(bannerName, category);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }

        return null;
    }

    public void setDisplayUnitInBannerOfName(DisplayUnit displayUnit, String bannerName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.setDisplayUnitInBannerOfName(displayUnit, bannerName);
            }
        }

        // The cache entry is evicted whether or not the database write ran, so the next lookup by
        // this identifier cannot return the unit as it was before this call.
        mDisplayUnitCache.remove(displayUnit.getIdentifier());
    }

    /**
     * Banner lookup by identifier consults only the database and never the in-memory banners.
     */
    public DisplayUnit getDisplayUnitForIdentifierInBannerOfName(String displayUnitIdentifier, String bannerName) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitForIdentifierInBannerOfName(displayUnitIdentifier, bannerName);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }

    public void removeDisplayUnitForIdentifierInBannerOfName(String displayUnitIdentifier, String bannerName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitForIdentifierInBannerOfName(displayUnitIdentifier, bannerName);
            }
        }
    }

    public void removeDisplayUnitsInBannerOfName(String bannerName) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInBannerOfName(bannerName);
            }
        }
    }

    public void removeDisplayUnitsInBannerOfNameForCategory(String bannerName, String category) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeDisplayUnitsInBannerOfNameForCategory(bannerName, category);
            }
        }
    }

    /**
     * Only the identifier and banner name are passed to the database. The answer is false whenever
     * the database is off, even if the unit sits in an in-memory banner.
     */
    public boolean hasDisplayUnitForIdentifierInBannerOfName(DisplayUnit displayUnit, String displayUnitIdentifier, String bannerName) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInBannerOfName(displayUnitIdentifier, bannerName);
            }
        }

        return false;
    }

    /**
     * Checks only the database, so units present only in in-memory banners report false.
     */
    public boolean hasDisplayUnitForIdentifierInBanners(String displayUnitIdentifier) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasDisplayUnitForIdentifierInBanners(displayUnitIdentifier);
            }
        }

        return false;
    }

    public void addCategoriesInBannersForDisplayUnit(ArrayList<String> categoriesToAdd, DisplayUnit displayUnit) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.addCategoriesInBannersForDisplayUnit(categoriesToAdd, displayUnit);
            }
        }
    }

    public void removeCategoriesInBannersForDisplayUnit(ArrayList<String> categoriesToRemove, DisplayUnit displayUnit) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                mCatalogDAO.removeCategoriesInBannersForDisplayUnit(categoriesToRemove, displayUnit);
            }
        }
    }

    public ArrayList<String> getCategoriesInBannersForDisplayUnit(DisplayUnit displayUnit) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.getCategoriesInBannersForDisplayUnit(displayUnit);
            }
        }

        return null;
    }

    public boolean hasCategoriesInBannersForDisplayUnit(ArrayList<String> categoriesToExist, DisplayUnit displayUnit) {
        // try database
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                return mCatalogDAO.hasCategoriesInBannersForDisplayUnit(categoriesToExist, displayUnit);
            }
        }

        return false;
    }

    public void addCategoriesInBannerOfName(ArrayList<String> categoriesToAdd, String bannerName) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfName(bannerName);
        // Without an in-memory banner and with no database result, the lookup returns null. In
        // that case there is nothing to update.
        if (displayUnits == null) {
            return;
        }
        for (DisplayUnit displayUnit : displayUnits) {
            // Each update goes through the database. Units that exist only in the in-memory banner
            // are updated only when the database is in use.
            addCategoriesInBannersForDisplayUnit(categoriesToAdd, displayUnit);
        }
    }

    public void removeCategoriesInBannerOfName(ArrayList<String> categoriesToRemove, String bannerName) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfName(bannerName);
        // Without an in-memory banner and with no database result, the lookup returns null. In
        // that case there is nothing to update.
        if (displayUnits == null) {
            return;
        }
        for (DisplayUnit displayUnit : displayUnits) {
            removeCategoriesInBannersForDisplayUnit(categoriesToRemove, displayUnit);
        }
    }

}
