package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.BKJsonWriter;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Reads combine the main tables with same-named tables in the aux schema, while writes and deletes
 * touch only aux. Every method swallows exceptions: queries return null, false or
 * Integer.MAX_VALUE - 1, and writes fail silently.
 */
public class CatalogDAO
{
    protected SQLiteDatabase mDatabase;

    // CATEGORY AND SHOWCASE MEMBERS
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(Range range, String showcaseName, String category, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        try {
            // This overload reads only the main showcases table and has no membership filter, so
            // aux overrides and aux-only units are not included. The IN list and ORDER BY text are
            // spliced in with String.format because neither can be a bound parameter.
            String sql = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, ?";
            // itemIdentifiers add nothing to params, so the text from getInClauseForIdentifiers
            // goes into the SQL as is. Only the ? placeholders are bound, in order: showcase,
            // category, offset, count.
            String in = this.getInClauseForIdentifiers(itemIdentifiers);
            String order = this.getOrderClauseForSortRule(sortRule, false);
            sql = String.format(sql, in, order);

            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);
            params.add(category);
            // LIMIT offset, count: range.location is the zero-based offset and range.length the
            // row count, each cast to int. Example: location 20, length 10 returns at most the
            // 21st to 30th rows.
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String unitId = cursor.getString(0);
                    HashMap<String, Object> attr1 = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attributes= new HashMap<String, Object>();
                    attributes.putAll(attr1);
                    DisplayUnit displayUnit = new DisplayUnit(unitId, "showcase", showcaseName, attributes);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;

        } catch (Exception e) {
        }

        // null comes only after an exception; a query with no matches returns an empty list.
        return null;
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String showcaseName, String category, String membership, ArrayList<String> itemIdentifiers)
    {
        try {
            // showcaseName is bound twice because both subqueries filter by showcase. The four ?
            // are showcase, category, showcase, membership.
            String sql = "SELECT COUNT(id) FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s)";
            String in = this.getInClauseForIdentifiers(itemIdentifiers);
            sql = String.format(sql, in);

            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);
            params.add(category);
            params.add(showcaseName);
            params.add(membership);

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            if ( cursor.getCount() == 0 ) {
                cursor.close();
                // With no row here, or after any exception below, the count is Integer.MAX_VALUE -
                // 1 rather than 0, and callers must treat that value as the failure result.
                return 0x7fffffff - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;

        } catch (Exception e) {
        }

        return 0x7fffffff - 1;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int index, String showcaseName, String category, String membership, ArrayList<String> itemIdentifiers)
    {
        try {
            // Without ORDER BY, index counts rows in whatever order SQLite returns them. The
            // sorted overload below applies sortRule first. Only the main table is read.
            String sql = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) LIMIT ?, 1";
            String in = this.getInClauseForIdentifiers(itemIdentifiers);
            sql = String.format(sql, in);

            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);
            params.add(category);
            params.add(showcaseName);
            params.add(membership);
            params.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            // There is no row at that offset, for example when index is past the end, so the
            // result is null.
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String unitId = cursor.getString(0);
            HashMap<String, Object> attr1 = this.getDictionaryWithUTF8String(cursor.getString(1));

            HashMap<String, Object> attributes= new HashMap<String, Object>();
            attributes.putAll(attr1);

            DisplayUnit displayUnit = new DisplayUnit(unitId, "showcase", showcaseName, attributes);
            cursor.close();
            return displayUnit;

        } catch (Exception e) {
        }

        return null;
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int index, String showcaseName, String category, String membership, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        try {
            String sql = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, 1";
            String in = this.getInClauseForIdentifiers(itemIdentifiers);
            String order = this.getOrderClauseForSortRule(sortRule, false);
            sql = String.format(sql, in, order);

            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);
            params.add(category);
            params.add(showcaseName);
            params.add(membership);
            params.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String unitId = cursor.getString(0);
            HashMap<String, Object> attr1 = this.getDictionaryWithUTF8String(cursor.getString(1));

            HashMap<String, Object> attributes= new HashMap<String, Object>();
            attributes.putAll(attr1);

            DisplayUnit displayUnit = new DisplayUnit(unitId, "showcase", showcaseName, attributes);
            cursor.close();
            return displayUnit;

        } catch (Exception e) {
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(Range range, String showcaseName, String category, String membership, ArrayList<String> itemIdentifiers)
    {
        try {
            String sql = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) LIMIT ?, ?";
            String in = this.getInClauseForIdentifiers(itemIdentifiers);
            sql = String.format(sql, in);

            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);
            params.add(category);
            params.add(showcaseName);
            params.add(membership);
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String unitId = cursor.getString(0);
                    HashMap<String, Object> attr1 = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> attributes= new HashMap<String, Object>();
                    attributes.putAll(attr1);

                    DisplayUnit displayUnit = new DisplayUnit(unitId, "showcase", showcaseName, attributes);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;

        } catch (Exception e) {
        }

        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(Range range, String showcaseName, String category, String membership, ArrayList<String> itemIdentifiers, CatalogSortRule sortRule)
    {
        try {
            String sql = "SELECT id, attr FROM showcases WHERE id IN ( SELECT id FROM ( SELECT id FROM showcase_to_category WHERE showcase = ? AND category = ? ) ) AND id IN ( SELECT id FROM ( SELECT id FROM showcase_to_membership WHERE showcase = ? AND membership = ? ) ) AND item IN (%s) ORDER BY %s LIMIT ?, ?";
            String in = this.getInClauseForIdentifiers(itemIdentifiers);
            String order = this.getOrderClauseForSortRule(sortRule, false);
            sql = String.format(sql, in, order);

            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);
            params.add(category);
            params.add(showcaseName);
            params.add(membership);
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String unitId = cursor.getString(0);
                    HashMap<String, Object> attr1 = this.getDictionaryWithUTF8String(cursor.getString(1));

                    HashMap<String, Object> attributes= new HashMap<String, Object>();
                    attributes.putAll(attr1);

                    DisplayUnit displayUnit = new DisplayUnit(unitId, "showcase", showcaseName, attributes);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;

        } catch (Exception e) {
        }

        return null;
    }

    public void setDisplayUnitInShowcaseOfName(DisplayUnit displayUnit, String showcaseName)
    {
        try {
            // Writes go to aux.showcases only, since this class never writes the main showcases
            // table. An existing row is replaced only when the new one clashes with a unique key
            // on that table.
            String sql = "INSERT OR REPLACE INTO aux.showcases (id, showcase, attr) VALUES (?, ?, ?)";

            ArrayList<String> params = new ArrayList<String>();
            params.add(displayUnit.getIdentifier());
            params.add(showcaseName);
            // The unit's data dict is stored as JSON in attr, and the identifier lookup reads it
            // back as attr2.
            params.add(BKJsonWriter.stringWithDict(displayUnit.getDataDict()));

            // Android's rawQuery does not run the statement until the cursor is moved, so
            // moveToLast is what makes the write execute before close. The remove and add methods
            // below rely on the same step.
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();

        } catch (Exception e) {
        }
    }

    public DisplayUnit getDisplayUnitForIdentifierInShowcaseOfName(String unitId, String showcaseName)
    {
        try {
            // The UNION ALL of two LEFT JOINs acts as a full outer join on id. The first half
            // gives every main-table row with its aux row if one exists, and the second half adds
            // aux rows that have no main row (b.id is NULL). Each id comes back once, with attr1
            // from showcases and attr2 from aux.showcases, and either may be NULL. The eight
            // parameters are unitId, showcaseName pairs in the order of the placeholders.
            String sql = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr1 FROM showcases WHERE id = ? AND showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr2 FROM aux.showcases WHERE id = ? AND showcase = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.showcases WHERE id = ? AND showcase = ? ) a LEFT JOIN ( SELECT id, attr AS attr1 FROM showcases WHERE id = ? AND showcase = ? ) b ON a.id = b.id WHERE b.id is NULL ) ";

            ArrayList<String> params = new ArrayList<String>();
            params.add(unitId);
            params.add(showcaseName);
            params.add(unitId);
            params.add(showcaseName);
            params.add(unitId);
            params.add(showcaseName);
            params.add(unitId);
            params.add(showcaseName);

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            HashMap<String, Object> attr1 = this.getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> attr2 = this.getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> attributes= new HashMap<String, Object>();
            attributes.putAll(attr1);
            // attr2 is merged after attr1, so for a key in both maps the aux value wins. Example:
            // main {"title":"A","price":3} and aux {"price":5} give {"title":"A","price":5}.
            attributes.putAll(attr2);

            DisplayUnit displayUnit = new DisplayUnit(unitId, "showcase", showcaseName, attributes);
            cursor.close();
            return displayUnit;

        } catch (Exception e) {
        }

        return null;
    }

    public void removeDisplayUnitForIdentifierInShowcaseOfName(String unitId, String showcaseName)
    {
        try {
            String sql = "DELETE FROM aux.showcases WHERE id = ? AND showcase = ?";

            ArrayList<String> params = new ArrayList<String>();
            params.add(unitId);
            params.add(showcaseName);

            // Moving the cursor is what executes the DELETE.
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();

        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitsInShowcaseOfName(String showcaseName)
    {
        try {
            String sql = "DELETE FROM aux.showcases WHERE showcase = ?";

            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();

        } catch (Exception e) {
        }
    }

    public void removeDisplayUnitsInShowcaseOfNameForCategory(String showcaseName, String category)
    {
        try {
            // The subquery filters links by showcase and category, but the outer DELETE matches on
            // id alone, so a matching id is removed from aux.showcases under every showcase. The
            // rows in aux.showcase_to_category are left in place.
            String sql = "DELETE FROM aux.showcases WHERE id IN ( SELECT id FROM aux.showcase_to_category WHERE showcase = ? AND category = ? ) ";

            ArrayList<String> params = new ArrayList<String>();
            params.add(showcaseName);
            params.add(category);

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();

        } catch (Exception e) {
        }
    }

    public boolean hasDisplayUnitForIdentifierInShowcaseOfName(String unitId, String showcaseName)
    {
        try {
            // This is true when the id is in either table for that showcase. UNION ALL may count
            // it twice, which only matters as > 0.
            String sql = "SELECT COUNT(*) FROM ( SELECT id FROM showcases WHERE id = ? AND showcase = ? UNION ALL SELECT id FROM aux.showcases WHERE id = ? AND showcase = ? ) ";

            ArrayList<String> params = new ArrayList<String>();
            params.add(unitId);
            params.add(showcaseName);
            params.add(unitId);
            params.add(showcaseName);

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return false;
            }
            cursor.moveToFirst();
            int count1 = cursor.getInt(0);
            cursor.close();
            if ( count1 > 0 ) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * This is the same check without a showcase filter, so a match under any showcase counts.
     */
    public boolean hasDisplayUnitForIdentifierInShowcases(String unitId)
    {
        try {
            String sql = "SELECT COUNT(*) FROM ( SELECT id FROM showcases WHERE id = ?"
                         + " UNION ALL SELECT id FROM aux.showcases WHERE id = ? ) ";

            ArrayList<String> params = new ArrayList<String>();
            params.add(unitId);
            params.add(unitId);

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return false;
            }
            cursor.moveToFirst();
            int count1 = cursor.getInt(0);
            cursor.close();
            if ( count1 > 0 ) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    public void addCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit)
    {
        try {
            String sql = "INSERT INTO aux.showcase_to_category (id, showcase, category) VALUES %s";
            String values = this.getValuesClauseForCategories(categories);
            // The params supply three values per category (id, owner, category) in that order, and
            // these must line up with the placeholders in the VALUES text. The unit's owner is
            // stored as the showcase.
            sql = String.format(sql, values);

            ArrayList<String> params = new ArrayList<String>();
            for ( String category : categories ) {
                params.add(displayUnit.getIdentifier());
                params.add(displayUnit.getOwner());
                params.add(category);
            }

            // A multi-row INSERT is one statement, so if a constraint rejects any row, no row is
            // added and the exception is dropped.
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();

        } catch (Exception e) {
        }
    }

    public void removeCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit)
    {
        try {
            String sql = "DELETE FROM aux.showcase_to_category WHERE id = ? AND showcase = ? AND category IN (%s)";
            String in = this.getInClauseForCategories(categories);
            sql = String.format(sql, in);

            ArrayList<String> params = new ArrayList<String>();
            params.add(displayUnit.getIdentifier());
            params.add(displayUnit.getOwner());
            for ( String category : categories ) {
                params.add(category);
            }

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();

        } catch (Exception e) {
        }
    }

    public ArrayList<String> getCategoriesInShowcasesForDisplayUnit(DisplayUnit displayUnit)
    {
        try {
            // UNION ALL keeps duplicates, so a category linked in both the main and aux table
            // appears twice in the result.
            String sql = "SELECT category FROM ( SELECT category FROM showcase_to_category WHERE id = ? AND showcase = ? UNION ALL SELECT category FROM aux.showcase_to_category WHERE id = ? AND showcase = ? ) ";

            ArrayList<String> params = new ArrayList<String>();
            params.add(displayUnit.getIdentifier());
            params.add(displayUnit.getOwner());
            params.add(displayUnit.getIdentifier());
            params.add(displayUnit.getOwner());

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            ArrayList<String> categories = new ArrayList<String>();

            if ( cursor.moveToFirst() ) {
                while ( cursor.isAfterLast() == false ) {
                    String category = cursor.getString(0);
                    categories.add(category);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return categories;

        } catch (Exception e) {
        }

        return null;
    }

    public boolean hasCategoriesInShowcasesForDisplayUnit(ArrayList<String> categories, DisplayUnit displayUnit)
    {
        try {
            String sql = "SELECT COUNT(*) FROM (SELECT id FROM showcase_to_category WHERE id = ? AND showcase = ? AND category IN (%s) UNION ALL SELECT id FROM aux.showcase_to_category WHERE id = ? AND showcase = ? AND category IN (%s) )";
            String in = this.getInClauseForCategories(categories);
            // The same IN text is used for both halves, so the categories are bound twice: id,
            // owner and categories for the main table, then again for aux.
            sql = String.format(sql, in, in);

            ArrayList<String> params = new ArrayList<String>();
            params.add(displayUnit.getIdentifier());
            params.add(displayUnit.getOwner());
            for ( String category : categories ) {
                params.add(category);
            }
            params.add(displayUnit.getIdentifier());
            params.add(displayUnit.getOwner());
            for ( String category : categories ) {
                params.add(category);
            }

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return false;
            }
            cursor.moveToFirst();
            int count1 = cursor.getInt(0);
            cursor.close();
            if ( count1 > 0 ) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }


    // COLLECTION MEMBERS
    public int getNumberOfDisplayUnitsInCollectionOfName(String collectionName)
    {
        try {
            // This uses the same full-outer-join pattern as the showcase lookup, so an id in both
            // collections and aux.collections is counted once, not twice.
            String sql = "SELECT COUNT(id) FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,"
                    + "  attr AS attr1 FROM collections WHERE collection = ? ) a LEFT JOIN ( SELECT id,"
                    + " attr AS attr2 FROM aux.collections WHERE collection = ? ) b ON a.id = b.id UNION ALL"
                    + " SELECT a.id AS id, attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? )"
                    + " a LEFT JOIN ( SELECT id, attr AS attr1 FROM collections WHERE collection = ? ) b ON a.id = b.id"
                    + " WHERE b.id is NULL ) ";

            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(collectionName);
            params.add(collectionName);

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return 0x7fffffff - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;

        } catch (Exception e) {
        }

        return 0x7fffffff - 1;
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String collectionName)
    {
        try {
            // LIMIT ?, 1 picks the one row at zero-based offset index from the merged set. With no
            // ORDER BY, the index follows whatever row order SQLite yields for the union.
            String sql = "SELECT id, attr1, attr2 FROM ( SELECT a.id AS id, attr1, attr2 FROM ( SELECT id,"
                         + "  attr AS attr1 FROM collections WHERE collection = ? ) a LEFT JOIN ( SELECT id, attr AS attr2"
                         + " FROM aux.collections WHERE collection = ? ) b ON a.id = b.id UNION ALL SELECT a.id AS id,"
                         + " attr1, attr2 FROM ( SELECT id, attr AS attr2 FROM aux.collections WHERE collection = ? ) a"
                         + " LEFT JOIN ( SELECT id, attr AS attr1 FROM collections WHERE collection = ? ) b ON a.id = b.id"
                         + " WHERE b.id is NULL ) LIMIT ?, 1";


            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(collectionName);
            params.add(collectionName);
            params.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            // The row may come from aux alone, in which case attr1 is NULL, or from the main table
            // alone, in which case attr2 is NULL.
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String unitId = cursor.getString(0);
            HashMap<String, Object> attr1 = this.getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> attr2 = this.getDictionaryWithUTF8String(cursor.getString(2));

            HashMap<String, Object> attributes= new HashMap<String, Object>();
            attributes.putAll(attr1);
            attributes.putAll(attr2);
            DisplayUnit displayUnit = new DisplayUnit(unitId, "collection", collectionName, attributes);
            cursor.close();
            return displayUnit;

        } catch (Exception e) {
        }

        return null;
    }

}
