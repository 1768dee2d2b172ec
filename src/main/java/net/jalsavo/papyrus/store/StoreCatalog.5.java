package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Store catalog backed by a {@link CatalogDAO}. Lookups go to the DAO only when
 * the database is in use, and every display unit returned gets its auxiliary
 * data appended.
 */
public class StoreCatalog implements StoreCatalogExport {

    /**
     * Besides serving queries, this object is the lock every lookup here synchronizes on. Code
     * that holds the same monitor keeps these lookups waiting.
     */
    protected CatalogDAO mCatalogDAO;

    /**
     * When false, every lookup here returns null or 0 without touching the DAO, even if one is
     * set.
     */
    private boolean mUsesDatabase;

    //
    // Display units in showcases, by category and membership
    //

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String showcaseName, String category, String membership) {

        // Index lookup filtered by showcase, category and membership. Returns null when the
        // database is off, no DAO is set, or the DAO finds no unit at that index.
        if (mUsesDatabase && mCatalogDAO != null) {
            // Every DAO call and the auxiliary append after it run under the DAO's own monitor, so
            // lookups from threads that share this DAO do not interleave. The null check must stay
            // ahead of this line, because synchronizing on null throws NullPointerException.
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategory(index, showcaseName, category, membership);
                if (displayUnit != null) {

                    // Decoration happens before the unit leaves this method, so callers never
                    // receive a unit found by the DAO without its auxiliary data.
                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * The sort rule is passed straight to the DAO. This class applies no ordering of its own, so
     * the index refers to whatever order the DAO uses.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index, String showcaseName, String category, String membership, CatalogSortRule sortRule) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(index, showcaseName, category, membership, sortRule);
                if (displayUnit != null) {

                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Range form of the category lookup. Every unit in the returned list has had its auxiliary
     * data appended.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(Range range, String showcaseName, String category, String membership) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategory(range, showcaseName, category, membership);
                if (displayUnits != null) {

                    // The DAO's list is decorated in place and returned as the same object. An
                    // empty list skips the loop and comes back empty, not null.
                    for (DisplayUnit displayUnit : displayUnits) {
                        appendAuxiliaryForDisplayUnit(displayUnit);
                    }
                    return displayUnits;
                }
            }
        }
        // Null means no result from the DAO at all, or the database is off. A showcase with no
        // units in range gives whatever the DAO returned, possibly an empty list.
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(Range range, String showcaseName, String category, String membership, CatalogSortRule sortRule) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(range, showcaseName, category, membership, sortRule);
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

    //
    // Display units in showcases, by series identifiers
    //

    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcaseName, ArrayList<String> identifiers) {

        // Count of units in the showcase whose series matches any of the identifiers, as the DAO
        // counts them. The result is 0 whenever no count can be produced.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(showcaseName, identifiers);
                // 2147483646 is the DAO's "no count" marker
                if (numberOfDisplayUnits != 2147483646) {
                    return numberOfDisplayUnits;
                }
            }
        }
        // Reached when the database is off, the DAO is absent or the marker came back. All three
        // read as an empty showcase.
        return 0;
    }

    /**
     * Index lookup by series identifiers only. The identifiers list is handed to the DAO
     * unchanged.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int index, String showcaseName, ArrayList<String> identifiers) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, showcaseName, identifiers);
                if (displayUnit != null) {

                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int index, String showcaseName, ArrayList<String> identifiers, CatalogSortRule sortRule) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index, showcaseName, identifiers, sortRule);
                if (displayUnit != null) {

                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(Range range, String showcaseName, ArrayList<String> identifiers) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, showcaseName, identifiers);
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

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(Range range, String showcaseName, ArrayList<String> identifiers, CatalogSortRule sortRule) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, showcaseName, identifiers, sortRule);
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
     * Overload that also filters by membership. It uses the same marker handling and the same
     * fallback to 0 as the version without membership.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String showcaseName, String membership, ArrayList<String> identifiers) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(showcaseName, membership, identifiers);
                // The DAO's no-count marker becomes 0 here too, so callers cannot tell "nothing
                // matches" from "no count available".
                if (numberOfDisplayUnits != 2147483646) {
                    return numberOfDisplayUnits;
                }
            }
        }
        return 0;
    }

    /**
     * Membership-filtered counterpart of the series index lookup. Null follows the same rules as
     * the overload without membership.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int index, String showcaseName, String membership, ArrayList<String> identifiers) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(index, showcaseName, membership, identifiers);
                if (displayUnit != null) {

                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int index, String showcaseName, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(index, showcaseName, membership, identifiers, sortRule);
                if (displayUnit != null) {

                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Range lookup by membership and series identifiers. The list is decorated in place before it
     * is returned.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(Range range, String showcaseName, String membership, ArrayList<String> identifiers) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(range, showcaseName, membership, identifiers);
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

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(Range range, String showcaseName, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(range, showcaseName, membership, identifiers, sortRule);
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

    //
    // Display units in showcases, by category and series identifiers
    //

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String showcaseName, String category, ArrayList<String> identifiers) {

        // The count combines category and series identifiers. The marker check mirrors the one in
        // the series-only count.
        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(showcaseName, category, identifiers);
                if (numberOfDisplayUnits != 2147483646) {
                    return numberOfDisplayUnits;
                }
            }
        }
        return 0;
    }

    /**
     * Index lookup filtered by both category and series identifiers. Only a unit the DAO actually
     * found gets auxiliary data.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int index, String showcaseName, String category, ArrayList<String> identifiers) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, showcaseName, category, identifiers);
                if (displayUnit != null) {

                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String showcaseName, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, showcaseName, category, identifiers, sortRule);
                if (displayUnit != null) {

                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Range form of the category and series lookup. A null list from the DAO is passed on as null.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(Range range, String showcaseName, String category, ArrayList<String> identifiers) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(range, showcaseName, category, identifiers);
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

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range, String showcaseName, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                ArrayList<DisplayUnit> displayUnits = mCatalogDAO.getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(range, showcaseName, category, identifiers, sortRule);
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
     * The most specific count, filtering by category, membership and series identifiers. It
     * returns 0 in the same cases as the other counts.
     */
    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String showcaseName, String category, String membership, ArrayList<String> identifiers) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                int numberOfDisplayUnits = mCatalogDAO.getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(showcaseName, category, membership, identifiers);
                if (numberOfDisplayUnits != 2147483646) {
                    return numberOfDisplayUnits;
                }
            }
        }
        return 0;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int index, String showcaseName, String category, String membership, ArrayList<String> identifiers) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(index, showcaseName, category, membership, identifiers);
                if (displayUnit != null) {

                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }

    /**
     * Most specific index lookup. The sort rule and every filter are passed through to the DAO
     * unchanged.
     */
    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String showcaseName, String category, String membership, ArrayList<String> identifiers, CatalogSortRule sortRule) {

        if (mUsesDatabase && mCatalogDAO != null) {
            synchronized (mCatalogDAO) {
                DisplayUnit displayUnit = mCatalogDAO.getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(index, showcaseName, category, membership, identifiers, sortRule);
                if (displayUnit != null) {

                    appendAuxiliaryForDisplayUnit(displayUnit);
                    return displayUnit;
                }
            }
        }
        return null;
    }
}
