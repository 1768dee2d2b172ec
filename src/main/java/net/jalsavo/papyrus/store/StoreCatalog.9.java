package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import net.jalsavo.papyrus.basekit.Range;

// Lookup methods that query the catalog database for display unit counts, single units and ranges,
// filtered by collection, category, membership and series or item identifiers, optionally with a
// sort rule. Each display unit found is passed through appendAuxiliaryForDisplayUnit.
public class StoreCatalog implements StoreCatalogExport {

    /**
     * Protected so that subclasses can supply the DAO. A null DAO turns every lookup into its
     * empty result instead of an error.
     */
    protected CatalogDAO mCatalogDAO;
    /**
     * When false, every method returns 0 or null without touching the DAO, even if one is set.
     */
    private boolean mUsesDatabase;

    /**
     * Counts units in the named collection and category that belong to the given series. The count
     * should agree with the index and range lookups that take the same filters, so the positions
     * they accept stay within it.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String name, String category, ArrayList<String> seriesIdentifiers) {
        // Both flags are checked before entering the synchronized block because locking on a null
        // reference would throw NullPointerException. Whenever the database is off or no DAO is
        // set, every lookup here falls through to an empty answer instead of failing.
        if (mUsesDatabase && mCatalogDAO != null) {
            // All lookups lock the same DAO instance, so queries made through this class run one
            // at a time against it. Any other code that uses this DAO should lock on it too, or it
            // will not be serialized with these calls.
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(name, category, seriesIdentifiers);
                // 2147483646 is the DAO's sentinel for a count it could not produce
                if (count != 2147483646) {
                    return count;
                }
            }
        }
        // A caller gets 0 for a disabled database, a missing DAO and the excluded value alike, so
        // it cannot tell these apart from a real empty result.
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String name, String category, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, name, category, seriesIdentifiers);
                if (displayUnit != null) {
                    // The auxiliary data is attached while the DAO lock is still held, so the unit
                    // is complete before any other thread can run a catalog query through this
                    // class.
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        // Null covers a disabled database, a missing DAO and an index with no unit. Callers must
        // check for null before using the result.
        return null;
    }

    /**
     * Same as the unsorted index lookup, except that the sort rule decides which unit sits at the
     * given index. The same index can therefore give different units with and without a rule.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String name, String category, ArrayList<String> seriesIdentifiers, CatalogSortRule sort) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, name, category, seriesIdentifiers, sort);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Returns the units that fall within the range under the same filters. Whether the range may
     * go past the count is up to the DAO.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(Range range, String name, String category, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, name, category, seriesIdentifiers);
                if (displayUnits != null) {
                    // Each unit in the DAO's list is changed in place and the same list object is
                    // returned, with no copy. An empty list skips the loop and is returned as it
                    // is.
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        // Only a null list from the DAO, or no database, gives null here. An empty match comes
        // back as an empty list, so callers must handle both cases.
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range, String name, String category, ArrayList<String> seriesIdentifiers, CatalogSortRule sort) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, name, category, seriesIdentifiers, sort);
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

    /**
     * These overloads add a membership filter to the collection, category and series filters. The
     * count returned here is the one to pair with the membership index and range lookups.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String name, String category, String membership, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(name, category, membership, seriesIdentifiers);
                // The value is Integer.MAX_VALUE - 1 (2147483646), not MAX_VALUE, so only that
                // exact value is turned into 0. Every other count, negative values included, goes
                // back to the caller unchanged.
                if (count != 2147483646) {
                    return count;
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String name, String category, String membership, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(index, name, category, membership, seriesIdentifiers);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String name, String category, String membership, ArrayList<String> seriesIdentifiers, CatalogSortRule sort) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(index, name, category, membership, seriesIdentifiers, sort);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(Range range, String name, String category, String membership, ArrayList<String> seriesIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(range, name, category, membership, seriesIdentifiers);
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

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range, String name, String category, String membership, ArrayList<String> seriesIdentifiers, CatalogSortRule sort) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(range, name, category, membership, seriesIdentifiers, sort);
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

    /**
     * These overloads filter by item identifiers instead of series and take no category. The 0 and
     * null fallbacks follow the same rules as the series overloads.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String name, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(name, itemIdentifiers);
                if (count != 2147483646) {
                    return count;
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String name, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, name, itemIdentifiers);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String name, ArrayList<String> itemIdentifiers, CatalogSortRule sort) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, name, itemIdentifiers, sort);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(Range range, String name, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range, name, itemIdentifiers);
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

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(Range range, String name, ArrayList<String> itemIdentifiers, CatalogSortRule sort) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range, name, itemIdentifiers, sort);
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

    /**
     * These are the item identifier overloads with a membership filter added. Their results are
     * empty on the same conditions as the rest.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String name, String membership, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(name, membership, itemIdentifiers);
                if (count != 2147483646) {
                    return count;
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String name, String membership, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(index, name, membership, itemIdentifiers);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String name, String membership, ArrayList<String> itemIdentifiers, CatalogSortRule sort) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(index, name, membership, itemIdentifiers, sort);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(Range range, String name, String membership, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(range, name, membership, itemIdentifiers);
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

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(Range range, String name, String membership, ArrayList<String> itemIdentifiers, CatalogSortRule sort) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(range, name, membership, itemIdentifiers, sort);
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

    /**
     * These filter by category and item identifiers together. The count uses the same 0 fallback
     * and the same excluded value as every other count here.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String name, String category, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int count = mCatalogDAO.getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(name, category, itemIdentifiers);
                if (count != 2147483646) {
                    return count;
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String name, String category, ArrayList<String> itemIdentifiers) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(index, name, category, itemIdentifiers);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Like the other sorted single-unit lookups, a null sort rule is handed to the DAO unchanged.
     * No default ordering is chosen here.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(int index, String name, String category, ArrayList<String> itemIdentifiers, CatalogSortRule sort) {
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(index, name, category, itemIdentifiers, sort);
                if (displayUnit != null) {
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

}
