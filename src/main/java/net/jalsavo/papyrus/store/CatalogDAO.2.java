package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Reads combine each main table with the table of the same name in the aux schema, while writes
 * touch only the aux tables, so the main tables are never changed here. Every method catches all
 * exceptions and reports failure as null, false, a sentinel count or a silent no-op, so a missing
 * aux schema or a closed database does not throw to the caller.
 */
public class CatalogDAO {

    protected SQLiteDatabase mDatabase;

    /**
     * Returns the pane unit with this identifier, with attributes merged from both schemas, or
     * null when neither schema has it or anything fails.
     */
    public DisplayUnit getDisplayUnitForIdentifierInPanesOfName(String identifier, String panesName) {
        DisplayUnit displayUnit = null;
        try {
            // Emulates a full outer join with LEFT JOIN and UNION ALL. The first half yields main
            // rows, with any aux match in attr2. The second half adds aux-only rows (b.id is
            // NULL), whose attr1 is NULL. A unit present in both schemas therefore comes back
            // once, not twice.
            String sql = "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM panes " +
                    "WHERE id = ? AND panes = ? " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.panes " +
                    "WHERE id = ? AND panes = ? " +
                    ") b " +
                    "ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.panes " +
                    "WHERE id = ? AND panes = ? " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM panes " +
                    "WHERE id = ? AND panes = ? " +
                    ") b " +
                    "ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") ";
            // Placeholders bind in textual order, so the four id/panes pairs must stay in this
            // order to line up with the four subqueries.
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(panesName);
            args.add(identifier);
            args.add(panesName);
            args.add(identifier);
            args.add(panesName);
            args.add(identifier);
            args.add(panesName);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                // Only the first row is used, so if one schema holds the same id more than once,
                // the other rows are ignored.
                cursor.moveToFirst();
                // One of the two columns is NULL whenever the unit exists in only one schema.
                HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));
                HashMap<String, Object> dataDict = new HashMap<>();
                // Aux attributes go in last, so for a key present in both, the aux value wins. For
                // example, main {title:"A", color:"red"} and aux {title:"B"} give {title:"B",
                // color:"red"}.
                dataDict.putAll(dict1);
                dataDict.putAll(dict2);

                displayUnit = new DisplayUnit(identifier, "panes", panesName, dataDict);
                cursor.close();
            }
        } catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    /**
     * Deletes only the aux row. A unit that also lives in the main table stays visible to the
     * getters and the has-checks.
     */
    public void removeDisplayUnitForIdentifierInPanesOfName(String identifier, String panesName) {
        try {
            String sql = "DELETE FROM aux.panes WHERE id = ? AND panes = ?";
            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(panesName);
            // rawQuery does not run the statement until the cursor is moved, so moveToLast is what
            // actually executes the DELETE. Dropping it would leave the row in place.
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes aux pane rows whose ids are mapped to this category in the aux mapping table. The
     * panes filter applies only to the mapping, so rows with the same id under other pane names
     * are deleted as well. The mapping rows themselves are kept.
     */
    public void removeDisplayUnitsInPanesOfNameForCategory(String panesName, String category) {
        try {
            String sql = "DELETE FROM aux.panes WHERE id IN ( SELECT id FROM aux.panes_to_category WHERE panes = ? AND category = ? ) ";
            ArrayList<String> args = new ArrayList<>();
            args.add(panesName);
            args.add(category);
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears every aux row for this pane name, leaving main rows untouched.
     */
    public void removeDisplayUnitsInPanesOfName(String panesName) {
        try {
            String sql = "DELETE FROM aux.panes WHERE panes = ?";
            ArrayList<String> args = new ArrayList<>();
            args.add(panesName);
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * True when either schema has this id under this pane name.
     */
    public boolean hasDisplayUnitForIdentifierInPanesOfName(String identifier, String panesName) {
        boolean result = false;
        try {
            // COUNT(*) always yields exactly one row, so the getCount() == 0 branch only guards an
            // unusual cursor. UNION ALL may count a unit twice, which does not matter because only
            // > 0 is tested.
            String sql = "SELECT COUNT(*) FROM ( " +
                    "SELECT id FROM panes WHERE id = ? AND panes = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.panes WHERE id = ? AND panes = ? " +
                    ") ";

            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(panesName);
            args.add(identifier);
            args.add(panesName);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                int numDisplayUnits = cursor.getInt(0);
                result = (numDisplayUnits > 0);
                cursor.close();
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Same check as above, but across every pane name.
     */
    public boolean hasDisplayUnitForIdentifierInPanes(String identifier) {
        boolean result = false;
        try {
            String sql = "SELECT COUNT(*) FROM ( " +
                    "SELECT id FROM panes WHERE id = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.panes WHERE id = ? " +
                    ") ";

            ArrayList<String> args = new ArrayList<>();
            args.add(identifier);
            args.add(identifier);
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                int numDisplayUnits = cursor.getInt(0);
                result = (numDisplayUnits > 0);
                cursor.close();
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Inserts one aux mapping row per category, with the unit's owner stored in the panes column.
     */
    public void addCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        try {
            String sqlFormat = "INSERT INTO " +
                    "aux.panes_to_category (id, panes, category) VALUES %s";
            // The clause must hold one three-placeholder group per category, because the loop
            // below binds id, owner and category in that order for each entry.
            String valuesClause = getValuesClauseForCategories(categories);
            String sql = String.format(sqlFormat, valuesClause);
            ArrayList<String> args = new ArrayList<>();
            for (String category : categories) {
                args.add(displayUnit.getIdentifier());
                args.add(displayUnit.getOwner());
                args.add(category);
            }
            // As with the deletes, moveToLast is what executes the INSERT. A single multi-row
            // INSERT is atomic, so any failure drops the whole batch silently.
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes only aux mappings. Categories mapped in the main table remain.
     */
    public void removeCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        try {
            String sqlFormat = "DELETE FROM aux.panes_to_category " +
                    "WHERE id = ? AND panes = ? AND category IN (%s)";
            // The clause must hold one placeholder per category; categories are bound after id and
            // owner.
            String inClause = getInClauseForCategories(categories);
            String sql = String.format(sqlFormat, inClause);

            ArrayList<String> args = new ArrayList<>();
            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());
            for (String category : categories) {
                args.add(category);
            }
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns categories from both schemas: an empty list when there are none, or null on failure.
     * A category mapped in both schemas appears twice.
     */
    public ArrayList<String> getCategoriesInPanesForDisplayUnit(DisplayUnit displayUnit) {
        ArrayList<String> result = null;
        try {
            String sql = "SELECT category FROM ( " +
                    "SELECT category FROM panes_to_category WHERE id = ? AND panes = ? " +
                    "UNION ALL " +
                    "SELECT category FROM aux.panes_to_category WHERE id = ? AND panes = ? " +
                    ") ";

            ArrayList<String> args = new ArrayList<>();
            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());
            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            result = new ArrayList<>();

            if (cursor.moveToFirst() == true) {
                while (!cursor.isAfterLast()) {
                    String category = cursor.getString(0);
                    result.add(category);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * True when any of the given categories is mapped to the unit in either schema.
     */
    public boolean hasCategoriesInPanesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit) {
        boolean result;
        try {
            String sqlFormat = "SELECT COUNT(*) FROM ( " +
                    "SELECT id FROM panes_to_category WHERE id = ? AND panes = ? AND category IN (%s) " +
                    "UNION ALL " +
                    "SELECT id FROM aux.panes_to_category WHERE id = ? AND panes = ? AND category IN (%s) " +
                    ") ";
            // The same IN clause fills both %s slots, so the category list is bound twice, each
            // time after its own id/owner pair. For example, two categories give 2 + 2 + 2 + 2 = 8
            // arguments.
            String inClause = getInClauseForCategories(categories);
            String sql = String.format(sqlFormat, inClause, inClause);
            ArrayList<String> args = new ArrayList<>();
            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());
            for (String category : categories) {
                args.add(category);
            }
            args.add(displayUnit.getIdentifier());
            args.add(displayUnit.getOwner());
            for (String category : categories) {
                args.add(category);
            }

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                result = false;
            } else {
                cursor.moveToFirst();
                int numDisplayUnits = cursor.getInt(0);
                result = (numDisplayUnits > 0);
                cursor.close();
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Counts banner units across both schemas, counting an id once when it is in both. The
     * sentinel 2147483646 is Integer.MAX_VALUE - 1.
     */
    public int getNumberOfDisplayUnitsInBannerOfName(String bannerName) {
        int result;
        try {
            String sql = "SELECT COUNT(id) FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id,  attr AS attr1 " +
                    "FROM banners " +
                    "WHERE banner = ? " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners " +
                    "WHERE banner = ? " +
                    ") b " +
                    "ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners " +
                    "WHERE banner = ? " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM banners " +
                    "WHERE banner = ? " +
                    ") b " +
                    "ON a.id = b.id " +
                    "WHERE b.id is NULL )";
            ArrayList<String> args = new ArrayList<>();
            args.add(bannerName);
            args.add(bannerName);
            args.add(bannerName);
            args.add(bannerName);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                // sentinel returned when the count can't be read
                result = 2147483646;
            } else {
                cursor.moveToFirst();
                result = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            result = 2147483646;
        }

        return result;
    }

    /**
     * LIMIT ?, 1 skips index rows and returns one, so index is zero-based: index 2 gives LIMIT 2,
     * 1, the third row. The outer query has no ORDER BY, so the position follows whatever order
     * SQLite produces for the union. An index past the end returns null.
     */
    public DisplayUnit getDisplayUnitAtIndexInBannerOfName(int index, String bannerName) {
        DisplayUnit displayUnit = null;
        try {
            String sql = "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id,  attr AS attr1 " +
                    "FROM banners " +
                    "WHERE banner = ? " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners " +
                    "WHERE banner = ? " +
                    ") b " +
                    "ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners " +
                    "WHERE banner = ? " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM banners " +
                    "WHERE banner = ? " +
                    ") b " +
                    "ON a.id = b.id " +
                    "WHERE b.id is NULL ) " +
                    "LIMIT ?, 1";

            ArrayList<String> args = new ArrayList<>();
            args.add(bannerName);
            args.add(bannerName);
            args.add(bannerName);
            args.add(bannerName);
            // The offset is bound as decimal text, which SQLite converts to an integer for LIMIT.
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                String identifier = cursor.getString(0);
                HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));
                HashMap<String, Object> dataDict = new HashMap<>();
                dataDict.putAll(dict1);
                dataDict.putAll(dict2);

                displayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
                cursor.close();
            }
        } catch (Exception e) {
            displayUnit = null;
        }
        return displayUnit;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfName(Range range, String bannerName) {
        return null;
    }

    /**
     * Returns every unit of the banner: an empty list when there are none, or null on failure.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfName(String bannerName) {
        ArrayList<DisplayUnit> result;
        try {
            String sql = "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id,  attr AS attr1 " +
                    "FROM banners " +
                    "WHERE banner = ? " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners " +
                    "WHERE banner = ? " +
                    ") b " +
                    "ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners " +
                    "WHERE banner = ? " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM banners " +
                    "WHERE banner = ? " +
                    ") b " +
                    "ON a.id = b.id " +
                    "WHERE b.id is NULL ) ";

            ArrayList<String> args = new ArrayList<>();
            args.add(bannerName);
            args.add(bannerName);
            args.add(bannerName);
            args.add(bannerName);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            result = new ArrayList<>();

            if (cursor.moveToFirst() == true) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> dataDict = new HashMap<>();
                    dataDict.putAll(dict1);
                    dataDict.putAll(dict2);

                    DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);

                    result.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * Counts only ids mapped to the category in either schema's banner_to_category table. The
     * banner filter applies to the mapping, not to the banners tables.
     */
    public int getNumberOfDisplayUnitsInBannerOfNameForCategory(String bannerName, String category) {
        // sentinel returned when the count can't be read
        int result = 2147483646;
        try {
            // Each ORDER BY rowid orders only its own derived table. It does not fix the order of
            // the joined and unioned result.
            String sql = "SELECT COUNT(id) FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") b " +
                    "ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid ) " +
                    "a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid ) b " +
                    "ON a.id = b.id WHERE b.id is NULL )";
            // Sixteen arguments are needed. Each of the four outer subqueries contains an inner
            // UNION ALL with two banner/category pairs, giving 4 × 2 × 2 = 16, bound in textual
            // order.
            ArrayList<String> args = new ArrayList<>();
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));

            // With no row, result keeps the sentinel set above.
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                result = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = 2147483646;
        }
        return result;
    }

    /**
     * Index lookup over the category-filtered set, with the same zero-based LIMIT semantics as the
     * unfiltered version.
     */
    public DisplayUnit getDisplayUnitAtIndexInBannerOfNameForCategory(int index, String bannerName, String category) {
        DisplayUnit displayUnit = null;
        try {
            String sql = "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id,  attr AS attr1 " +
                    "FROM banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") b " +
                    "ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid ) " +
                    "a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid ) b " +
                    "ON a.id = b.id WHERE b.id is NULL )" +
                    "LIMIT ?, 1";

            ArrayList<String> args = new ArrayList<>();
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            // The LIMIT offset must be bound last, because its placeholder follows all sixteen
            // banner/category ones.
            args.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                String identifier = cursor.getString(0);
                HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));
                HashMap<String, Object> dataDict = new HashMap<>();
                dataDict.putAll(dict1);
                dataDict.putAll(dict2);

                displayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
                cursor.close();
            }
        } catch (Exception e) {
            displayUnit = null;
        }

        return displayUnit;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfNameForCategory(Range range, String bannerName, String category) {
        return null;
    }

    /**
     * Returns every unit of the banner mapped to the category in either schema: an empty list when
     * there are none, or null on failure.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfNameForCategory(String bannerName, String category) {
        ArrayList<DisplayUnit> result;
        try {
            String sql = "SELECT id, attr1, attr2 FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id,  attr AS attr1 " +
                    "FROM banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") a " +
                    "LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid " +
                    ") b " +
                    "ON a.id = b.id " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid ) " +
                    "a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM banners WHERE id IN ( " +
                    "SELECT id FROM ( " +
                    "SELECT id FROM banner_to_category WHERE banner = ? AND category = ? " +
                    "UNION ALL " +
                    "SELECT id FROM aux.banner_to_category WHERE banner = ? AND category = ? " +
                    ") ) ORDER BY rowid ) b " +
                    "ON a.id = b.id WHERE b.id is NULL )";

            ArrayList<String> args = new ArrayList<>();
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);
            args.add(bannerName);
            args.add(category);

            Cursor cursor = mDatabase.rawQuery(sql, args.toArray(new String[0]));
            result = new ArrayList<>();

            if (cursor.moveToFirst() == true) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(0);
                    HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));
                    HashMap<String, Object> dataDict = new HashMap<>();
                    dataDict.putAll(dict1);
                    dataDict.putAll(dict2);

                    DisplayUnit displayUnit = new DisplayUnit(identifier, "banner", bannerName, dataDict);
                    result.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Exception e) {
            result = null;
        }

        return result;
    }
}
