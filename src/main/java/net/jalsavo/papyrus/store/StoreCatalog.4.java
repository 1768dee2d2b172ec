package net.jalsavo.papyrus.store;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Serves display units from the in-memory showcase maps first. It falls back to the CatalogDAO
 * only when mUsesDatabase is set and a DAO is present. Every unit returned, whichever path it
 * comes from, has appendAuxiliaryForDisplayUnit applied before it leaves this class.
 */
public class StoreCatalog implements StoreCatalogExport {
    protected CatalogDAO mCatalogDAO;
    /**
     * Gates every database fallback. When this is false, only the in-memory maps are consulted.
     */
    private boolean mUsesDatabase;

    /*
     * Showcase name -> list of data dictionaries of its display units.
     */
    protected HashMap<String, Object> mShowcases;

    /*
     * Showcase name -> (category -> list of data dictionaries of its display units).
     */
    protected HashMap<String, Object> mCategorizedShowcases;



    /**
     * Checks the given categories against the first display unit in the named banner.
     *
     * @param categories Categories to be checked
     * @param bannerName Banner name to be checked
     *
     * @return the result for the first display unit, false if the banner has none
     */
    public boolean hasCategoriesInBannerOfName(ArrayList<String> categories, String bannerName) {
        // The enhanced for loop requires a non-null list; iterating over null throws a
        // NullPointerException.
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfName(bannerName);

        // Only the first display unit is checked.
        for (DisplayUnit displayUnit : displayUnits)
            return hasCategoriesInBannersForDisplayUnit(categories, displayUnit);

        // This line is reached only when the banner has no display units.
        return false;
    }


    /**
     * Adds the given categories to every display unit of the named banner
     * belonging to the specified category.
     *
     * @param categories Categories to be added
     * @param bannerName Banner name to add to
     * @param category   Category to which banner belongs
     */
    public void addCategoriesInBannerOfNameForCategory(ArrayList<String> categories, String bannerName, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfNameForCategory(bannerName, category);

        // Each unit is updated on its own. An empty list leaves everything unchanged.
        for (DisplayUnit displayUnit : displayUnits)
            addCategoriesInBannersForDisplayUnit(categories, displayUnit);
    }


    /**
     * Removes the given categories from every display unit of the named banner
     * belonging to the specified category.
     *
     * @param categories Categories to be removed
     * @param bannerName Banner name to remove from
     * @param category   Category to which banner belongs
     */
    public void removeCategoriesInBannerOfNameForCategory(ArrayList<String> categories, String bannerName, String category) {
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfNameForCategory(bannerName, category);

        // Each unit is updated on its own. An empty list leaves everything unchanged.
        for (DisplayUnit displayUnit : displayUnits)
            removeCategoriesInBannersForDisplayUnit(categories, displayUnit);
    }


    /**
     * Checks the given categories against the first display unit of the named banner
     * belonging to the specified category.
     *
     * @param categories Categories to be checked
     * @param bannerName Banner name to be checked
     * @param category   Category to which banner belongs
     *
     * @return the result for the first display unit, false if the banner has none
     */
    public boolean hasCategoriesInBannerOfNameForCategory(ArrayList<String> categories, String bannerName, String category) {
        // Like the uncategorized variant, only the first unit of the named banner in this category
        // decides the result.
        ArrayList<DisplayUnit> displayUnits = getDisplayUnitsInBannerOfNameForCategory(bannerName, category);

        // Only the first display unit is checked.
        for (DisplayUnit displayUnit : displayUnits)
            return hasCategoriesInBannersForDisplayUnit(categories, displayUnit);

        return false;
    }


    /**
     * Returns the number of display units in the default showcase.
     *
     * @return the number of display units in the default showcase
     */
    public int getNumberOfDisplayUnitsInShowcase() {
        // "__DEFAULT__" is the showcase name used by every convenience overload below. It must
        // match the key under which the default showcase is stored.
        return this.getNumberOfDisplayUnitsInShowcaseOfName("__DEFAULT__");
    }

    /**
     * Returns a display unit at the specified index in the default showcase.
     *
     * @param index  A index of display unit
     * @return a DisplayUnit object
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcase(int index) {
        return this.getDisplayUnitAtIndexInShowcaseOfName(index, "__DEFAULT__");
    }


    /**
     * Returns a display unit at the specified index in the default showcase sorted by the sort rule.
     *
     * @param index             An index of display unit
     * @param sortRule          A sort rule to be applied.
     * @return a DisplayUnit object
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseWithSortRule(int index, CatalogSortRule sortRule) {
        return this.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, "__DEFAULT__", sortRule);
    }


    /**
     * Returns the display units at the given range in the default showcase.
     *
     * @param range            A range of indexs of display units
     * @return a list of DisplayUnit objects
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcase(Range range) {
        return this.getDisplayUnitsAtRangeInShowcaseOfName(range, "__DEFAULT__");
    }


    /**
     * Returns the display units at the given range in the default showcase sorted by the sort rule.
     *
     * @param range              A range of indexs of display units
     * @param sortRule           A sort rule to be applied.
     * @return a list of DisplayUnit objects
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseWithSortRule(Range range, CatalogSortRule sortRule) {
        return this.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, "__DEFAULT__", sortRule);
    }


    /**
     * Returns the number of display units in the default showcase for the specified category
     *
     * @param category   A category to search
     * @return the number of display units in the default showcase for the specified category
     */
    public int getNumberOfDisplayUnitsInShowcaseForCategory(String category) {
        // Delegates to the named-showcase variant. The categorized map is looked up under
        // "__DEFAULT__".
        return this.getNumberOfDisplayUnitsInShowcaseOfNameForCategory("__DEFAULT__", category);
    }


    /**
     * Returns a display unit at the specified index in the default showcase for the specified category
     *
     * @param index    A index of display unit
     * @param category A category to search
     * @return a DisplayUnit object
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseForCategory(int index, String category) {
        return this.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, "__DEFAULT__", category);
    }


    /**
     * Returns a display unit at the specified index in the default showcase for the specified category
     * sorted by the sort rule.
     *
     * @param index             An index of display unit
     * @param category          A category to search.
     * @param sortRule          A sort rule to be applied.
     * @return a DisplayUnit object
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseForCategoryWithSortRule(int index, String category, CatalogSortRule sortRule) {
        return this.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, "__DEFAULT__", category, sortRule);
    }


    /**
     * Returns the display units at the given range in the default showcase for the specified category
     *
     * @param range             A range of indexs of display units
     * @param category          A category to search
     * @return a list of DisplayUnit objects
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseForCategory(Range range, String category) {
        return this.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, "__DEFAULT__", category);
    }


    /**
     * Returns the display units at the given range in the default showcase for the specified category
     * sorted by the sort rule.
     *
     * @param range            A range of indexs of display units
     * @param category         A category to search.
     * @param sortRule         A sort rule to be applied.
     * @return a list of DisplayUnit objects
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseForCategoryWithSortRule(Range range, String category, CatalogSortRule sortRule) {
        return this.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, "__DEFAULT__", category, sortRule);
    }


    /**
     * Returns the number of display units in the named showcase,
     * falling back to the database when the showcase is not loaded.
     *
     * @param showcaseName A showcase name
     * @return the number of display units in the showcase, 0 if unknown
     */
    public int getNumberOfDisplayUnitsInShowcaseOfName(String showcaseName) {
        // The values in mShowcases must be lists of data dictionaries. Any other value type fails
        // on this cast with a ClassCastException.
        ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) mShowcases.get(showcaseName);
        if (showcase != null)
            return showcase.size();

        if (mUsesDatabase && mCatalogDAO != null) {
            // Every DAO call in this class locks on the DAO instance, so database reads from
            // several threads run one at a time. The in-memory paths take no lock, and neither
            // does the in-place sort.
            synchronized (mCatalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName);
                // A negative count from the DAO means the count is unknown. It is not passed on,
                // so the method falls through and returns 0.
                if (result >= 0) return result;
            }
        }

        return 0;
    }


    /**
     * Returns a display unit at the specified index in the named showcase,
     * falling back to the database when it is not available in memory.
     *
     * @param index    An index of display unit
     * @param showcaseName A showcase name
     * @return a DisplayUnit object, or null
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String showcaseName) {
        ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) mShowcases.get(showcaseName);
        // An index past the end of a loaded showcase does not return null straight away. It falls
        // through to the database, so a short in-memory list can still be answered from the DAO.
        if (showcase != null && index < showcase.size()) {
            HashMap<String, Object> dataDict = showcase.get(index);
            String contentID = BKHashMap.getStringForKey(dataDict, "id");
            // Units built from memory are tagged "showcase" with the showcase name. Their content
            // ID comes from the "id" key of the data dictionary.
            DisplayUnit displayUnit = new DisplayUnit(contentID, "showcase", showcaseName, dataDict);
            // Auxiliary data is attached on both the memory path and the database path. This gives
            // callers units of the same shape either way.
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfName(index, showcaseName);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }


    /**
     * Returns a display unit at the specified index in the named showcase sorted by the sort rule.
     * The in-memory showcase is sorted in place.
     *
     * @param index             An index of display unit
     * @param showcaseName      A showcase name
     * @param sortRule          A sort rule to be applied.
     * @return a DisplayUnit object, or null
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index, String showcaseName, CatalogSortRule sortRule) {
        // Sorting happens before the lookup and works on the list stored in mShowcases itself, not
        // on a copy. A later call without a sort rule for the same showcase therefore sees the
        // order left by the last sorted call. sortRule must be non-null here, because its fields
        // are read before any check.
        Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
        ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) mShowcases.get(showcaseName);
        // The sort is skipped when the comparator is null or the list is empty. In that case the
        // stored order is kept and the index is applied to it as is.
        if (showcase != null && showcase.size() > 0 && comparator != null)
            Collections.sort(showcase, comparator);

        if (showcase != null && index < showcase.size()) {
            HashMap<String, Object> dataDict = showcase.get(index);
            String contentID = BKHashMap.getStringForKey(dataDict, "id");
            DisplayUnit displayUnit = new DisplayUnit(contentID, "showcase", showcaseName, dataDict);
            appendAuxiliaryForDisplayUnit(displayUnit);
            return displayUnit;
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, showcaseName, sortRule);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }


    /**
     * Returns the display units at the given range in the named showcase.
     * The range is clipped to the end of the showcase.
     *
     * @param range            A range of indexs of display units
     * @param showcaseName     A showcase name
     * @return a list of DisplayUnit objects, or null
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(Range range, String showcaseName) {
        ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) mShowcases.get(showcaseName);
        // A location at or past the end, such as 10 on a showcase of 10, skips the in-memory path
        // entirely. The result then comes from the DAO, or is null. A length of 0 with a valid
        // location returns an empty list, not null.
        if (showcase != null && range.location < showcase.size()) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            // The end of the range is clipped to the showcase size, so a range running past the
            // end returns only what exists. For example, location 8 and length 5 on a showcase of
            // 10 give endIndex 10, and only units 8 and 9 are returned.
            int endIndex = Math.min((int) (range.location + range.length), showcase.size());

            for (int i = (int) range.location; i < endIndex; i++) {
                HashMap<String, Object> dataDict = showcase.get(i);
                String contentID = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(contentID, "showcase", showcaseName, dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                displayUnits.add(displayUnit);
            }

            return displayUnits;
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfName(range, showcaseName);
                // A null list from the DAO ends in a null return. A non-empty DAO list is
                // decorated unit by unit and returned as is.
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits)
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnits;
                }
            }
        }

        // The caller gets null, not an empty list, when neither memory nor the DAO can serve the
        // range. Callers must tell these two cases apart.
        return null;
    }


    /**
     * Returns the display units at the given range in the named showcase sorted by the sort rule.
     * The in-memory showcase is sorted in place.
     *
     * @param range             An range of indexes of display units
     * @param showcaseName      A showcase name
     * @param sortRule          A sort rule to be applied.
     * @return a list of DisplayUnit objects, or null
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(Range range, String showcaseName, CatalogSortRule sortRule) {
        Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
        ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) mShowcases.get(showcaseName);
        if (showcase != null && showcase.size() > 0 && comparator != null)
            Collections.sort(showcase, comparator);

        if (showcase != null && range.location < showcase.size()) {
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            // The clipping matches the unsorted range variant, but the indices refer to the order
            // after the sort above.
            int endIndex = Math.min((int) (range.location + range.length), showcase.size());

            for (int i = (int) range.location; i < endIndex; i++) {
                HashMap<String, Object> dataDict = showcase.get(i);
                String contentID = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(contentID, "showcase", showcaseName, dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                displayUnits.add(displayUnit);
            }

            return displayUnits;
        }

        // The DAO receives the sort rule unchanged. Any ordering from the database path comes from
        // the DAO, not from the comparator built here.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, showcaseName, sortRule);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits)
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnits;
                }
            }
        }

        return null;
    }


    /**
     * Returns the number of display units in the named showcase for the given membership.
     * Only available from the database.
     *
     * @param showcaseName A showcase name
     * @param membership   A membership
     * @return the number of display units, 0 if unknown
     */
    public int getNumberOfDisplayUnitsInShowcaseOfName(String showcaseName, String membership) {
        // The membership overloads never read the in-memory maps. Without the database, or without
        // a DAO, they always return 0 or null.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfName(showcaseName, membership);
                if (result >= 0) return result;
            }
        }

        return 0;
    }


    /**
     * Returns a display unit at the specified index in the named showcase for the given membership.
     * Only available from the database.
     *
     * @param index        An index of display unit
     * @param showcaseName A showcase name
     * @param membership   A membership
     * @return a DisplayUnit object, or null
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String showcaseName, String membership) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfName(index, showcaseName, membership);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }


    /**
     * Returns a display unit at the specified index in the named showcase for the given membership
     * sorted by the sort rule. Only available from the database.
     *
     * @param index        An index of display unit
     * @param showcaseName A showcase name
     * @param membership   A membership
     * @param sortRule     A sort rule to be applied.
     * @return a DisplayUnit object, or null
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index, String showcaseName, String membership, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(index, showcaseName, membership, sortRule);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }


    /**
     * Returns the display units at the given range in the named showcase for the given membership.
     * Only available from the database.
     *
     * @param range        A range of indexs of display units
     * @param showcaseName A showcase name
     * @param membership   A membership
     * @return a list of DisplayUnit objects, or null
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(Range range, String showcaseName, String membership) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfName(range, showcaseName, membership);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits)
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnits;
                }
            }
        }

        return null;
    }


    /**
     * Returns the display units at the given range in the named showcase for the given membership
     * sorted by the sort rule. Only available from the database.
     *
     * @param range        A range of indexs of display units
     * @param showcaseName A showcase name
     * @param membership   A membership
     * @param sortRule     A sort rule to be applied.
     * @return a list of DisplayUnit objects, or null
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(Range range, String showcaseName, String membership, CatalogSortRule sortRule) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(range, showcaseName, membership, sortRule);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits)
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnits;
                }
            }
        }

        return null;
    }


    /**
     * Returns the number of display units in the named showcase for the specified category,
     * falling back to the database when it is not loaded.
     *
     * @param showcaseName A showcase name
     * @param category     A category to search
     * @return the number of display units, 0 if unknown
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category) {
        HashMap<String, Object> showcases = (HashMap<String, Object>) mCategorizedShowcases.get(showcaseName);
        if (showcases != null) {
            // A loaded showcase that has no entry for this category still falls through to the
            // database. A missing category is not treated as a count of zero.
            ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) showcases.get(category);
            if (showcase != null)
                return showcase.size();
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category);
                if (result >= 0) return result;
            }
        }

        return 0;
    }


    /**
     * Returns a display unit at the specified index in the named showcase for the specified category.
     *
     * @param index            An index of display unit
     * @param showcaseName     A showcase name
     * @param category         A category to search
     * @return a DisplayUnit object, or null
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String showcaseName, String category) {
        HashMap<String, Object> showcases = (HashMap<String, Object>) mCategorizedShowcases.get(showcaseName);
        if (showcases != null) {
            ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) showcases.get(category);
            // The index is checked against the category list only. An index past its end goes on
            // to the database.
            if (showcase != null && index < showcase.size()) {
                HashMap<String, Object> dataDict = showcase.get(index);
                String contentID = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(contentID, "showcase", showcaseName, dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, showcaseName, category);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }


    /**
     * Returns a display unit at the specified index in the named showcase for the specified category
     * sorted by the sort rule. The in-memory showcase is sorted in place.
     *
     * @param index             An index of display unit
     * @param showcaseName      A showcase name
     * @param category          A category to search
     * @param sortRule          A sort rule to be applied.
     * @return a DisplayUnit object, or null
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index, String showcaseName, String category, CatalogSortRule sortRule) {
        HashMap<String, Object> showcases = (HashMap<String, Object>) mCategorizedShowcases.get(showcaseName);
        if (showcases != null) {
            // Here the comparator is built only when the showcase name is present in
            // mCategorizedShowcases. The sort then changes that category's stored list in place,
            // the same way the uncategorized sorted lookups do.
            Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
            ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) showcases.get(category);
            if (showcase != null && showcase.size() > 0 && comparator != null)
                Collections.sort(showcase, comparator);
            if (showcase != null && index < showcase.size()) {
                HashMap<String, Object> dataDict = showcase.get(index);
                String contentID = BKHashMap.getStringForKey(dataDict, "id");
                DisplayUnit displayUnit = new DisplayUnit(contentID, "showcase", showcaseName, dataDict);
                appendAuxiliaryForDisplayUnit(displayUnit);
                return displayUnit;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, showcaseName, category, sortRule);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }

        return null;
    }


    /**
     * Returns the display units at the given range in the named showcase for the specified category.
     * The range is clipped to the end of the showcase.
     *
     * @param range            A range of indexs of display units to be loaded
     * @param showcaseName     A showcase name
     * @param category         A category to search
     * @return a list of DisplayUnit objects, or null
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(Range range, String showcaseName, String category) {
        HashMap<String, Object> showcases = (HashMap<String, Object>) mCategorizedShowcases.get(showcaseName);
        if (showcases != null) {
            ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) showcases.get(category);
            if (showcase != null && range.location < showcase.size()) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                // Clipped as in the uncategorized range variant. For example, location 3 and
                // length 10 on a category list of 5 give units 3 and 4.
                int endIndex = Math.min((int) (range.location + range.length), showcase.size());

                for (int i = (int) range.location; i < endIndex; i++) {
                    HashMap<String, Object> dataDict = showcase.get(i);
                    String contentID = BKHashMap.getStringForKey(dataDict, "id");
                    DisplayUnit displayUnit = new DisplayUnit(contentID, "showcase", showcaseName, dataDict);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    displayUnits.add(displayUnit);
                }

                return displayUnits;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcaseName, category);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits)
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnits;
                }
            }
        }

        return null;
    }


    /**
     * Returns the display units at the given range in the named showcase for the specified category
     * sorted by the sort rule. The in-memory showcase is sorted in place.
     *
     * @param range             An range of indexes of display units to be loaded
     * @param showcaseName      A showcase name
     * @param category          A category to search
     * @param sortRule          A sort rule to be applied.
     * @return a list of DisplayUnit objects, or null
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(Range range, String showcaseName, String category, CatalogSortRule sortRule) {
        HashMap<String, Object> showcases = (HashMap<String, Object>) mCategorizedShowcases.get(showcaseName);
        if (showcases != null) {
            Comparator<HashMap<String, Object>> comparator = getComparatorForSortKey(sortRule.sortKey, sortRule.sortOrder);
            ArrayList<HashMap<String, Object>> showcase = (ArrayList<HashMap<String, Object>>) showcases.get(category);
            if (showcase != null && showcase.size() > 0 && comparator != null)
                Collections.sort(showcase, comparator);
            // The location is checked after sorting, so the returned slice follows the sorted
            // order.
            if (showcase != null && range.location < showcase.size()) {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
                int endIndex = Math.min((int) (range.location + range.length), showcase.size());

                for (int i = (int) range.location; i < endIndex; i++) {
                    HashMap<String, Object> dataDict = showcase.get(i);
                    String contentID = BKHashMap.getStringForKey(dataDict, "id");
                    DisplayUnit displayUnit = new DisplayUnit(contentID, "showcase", showcaseName, dataDict);
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    displayUnits.add(displayUnit);
                }

                return displayUnits;
            }
        }

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, showcaseName, category, sortRule);
                if (displayUnits != null) {
                    for (DisplayUnit displayUnit : displayUnits)
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnits;
                }
            }
        }

        return null;
    }


    /**
     * Returns the number of display units in the named showcase for the specified category
     * and membership. Only available from the database.
     *
     * @param showcaseName A showcase name
     * @param category     A category to search
     * @param membership   A membership
     * @return the number of display units, 0 if unknown
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category, String membership) {
        // Database only. A negative count from the DAO is reported as 0.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int result = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategory(showcaseName, category, membership);
                if (result >= 0) return result;
            }
        }

        return 0;
    }

}
