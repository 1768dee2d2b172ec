package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Reads display units from the collections table of mDatabase. Every query is narrowed to the
 * series identifiers passed in. Every failure is caught and reported as null, or as
 * Integer.MAX_VALUE - 1 for counts, so mDatabase must be open before any call.
 */
public class CatalogDAO {

    protected SQLiteDatabase mDatabase;

    /**
     * Returns the unit at the zero-based index after sorting by sortRule. Returns null when the
     * index is past the end or the query fails.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT id, attr FROM collections WHERE collection = ? AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            // Both %s slots are filled into the SQL text before binding, in order: the IN list
            // first, then the ORDER BY clause. Only the ? marks are bound, so the parameter list
            // has entries for those alone. Swapping the format arguments would put the sort clause
            // inside IN.
            String sql = String.format(format, identifier, orderClause);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            // The index is a zero-based offset, so 0 selects the first match. An index at or past
            // the last matching row gives an empty cursor and a null result.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String dataUnitId = cursor.getString(0);
            // The parsed attributes are copied into a fresh HashMap, so the DisplayUnit holds its
            // own map. The copy is shallow, so nested values stay shared. If the parse yields
            // null, putAll throws and the catch turns that into a null result.
            HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dictionary = new HashMap<>();
            dictionary.putAll(attrDict);
            // Every unit built in this class is tagged "collection" and carries the collection
            // name, whichever filter selected it.
            DisplayUnit displayUnit = new DisplayUnit(dataUnitId, "collection", collectionName, dictionary);
            cursor.close();

            return displayUnit;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * There is no ORDER BY here, so rows come back in SQLite's scan order. Consecutive ranges fit
     * together only while that order stays the same.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(Range range, String collectionName, ArrayList<String> seriesIdentifiers) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT id, attr FROM collections WHERE collection = ? AND series IN (%s) LIMIT ?, ?";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(format, identifier);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            // rawQuery binds every argument as text, so the offset and count go in as decimal
            // strings. SQLite accepts them for LIMIT because they convert to integers without
            // loss. Both are narrowed to int before formatting.
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            // An empty result gives an empty list, not null. Null comes back only when an
            // exception is caught, for example when mDatabase is not set or the SQL fails to
            // prepare.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String tocID = cursor.getString(0);
                    HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dictionary = new HashMap<>();
                    dictionary.putAll(attrDict);
                    DisplayUnit displayUnit = new DisplayUnit(tocID, "collection", collectionName, dictionary);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;
        } catch(Exception e) {
            return null;
        }
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(Range range, String collectionName, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT id, attr FROM collections WHERE collection = ? AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(format, identifier, orderClause);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String tocID = cursor.getString(0);
                    HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dictionary = new HashMap<>();
                    dictionary.putAll(attrDict);
                    DisplayUnit displayUnit = new DisplayUnit(tocID, "collection", collectionName, dictionary);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Counts collection rows that belong to the given membership of this collection and whose
     * series is in seriesIdentifiers. Sorting does not affect the count, so the sorted and
     * unsorted fetches share this total.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String collectionName, String membership, ArrayList<String> seriesIdentifiers) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT COUNT(id) FROM collections WHERE collection = ? AND id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s)";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(format, identifier);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(membership);
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            if (cursor.getCount() == 0) {
                cursor.close();
                // An empty cursor and any caught exception both report Integer.MAX_VALUE - 1
                // rather than 0. COUNT yields one row even when nothing matches, so a true zero
                // comes back as 0 and only this value marks a failure.
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        } catch(Exception e) {
            return Integer.MAX_VALUE - 1;
        }
    }

    /**
     * Without ORDER BY, the row a given index reaches follows SQLite's scan order. It need not
     * match the row at the same index from the WithSortRule variant.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String collectionName, String membership, ArrayList<String> seriesIdentifiers) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, 1";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(format, identifier);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(membership);
            // Parameters follow the ? marks left to right: collection, collection again for the
            // membership table, membership, then the offset.
            params.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String dataUnitId = cursor.getString(0);
            HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dictionary = new HashMap<>();
            dictionary.putAll(attrDict);
            DisplayUnit displayUnit = new DisplayUnit(dataUnitId, "collection", collectionName, dictionary);
            cursor.close();

            return displayUnit;
        } catch(Exception e) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String collectionName, String membership, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(format, identifier, orderClause);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(membership);
            params.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String dataUnitId = cursor.getString(0);
            HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dictionary = new HashMap<>();
            dictionary.putAll(attrDict);
            DisplayUnit displayUnit = new DisplayUnit(dataUnitId, "collection", collectionName, dictionary);
            cursor.close();

            return displayUnit;
        } catch(Exception e) {
            return null;
        }
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(Range range, String collectionName, String membership, ArrayList<String> seriesIdentifiers) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, ?";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(format, identifier);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(membership);
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String tocID = cursor.getString(0);
                    HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dictionary = new HashMap<>();
                    dictionary.putAll(attrDict);
                    DisplayUnit displayUnit = new DisplayUnit(tocID, "collection", collectionName, dictionary);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * The range is applied after sorting, so location counts positions in the sorted order.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(Range range, String collectionName, String membership, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT id, attr FROM collections WHERE collection = ? AND id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(format, identifier, orderClause);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(collectionName);
            params.add(membership);
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String tocID = cursor.getString(0);
                    HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dictionary = new HashMap<>();
                    dictionary.putAll(attrDict);
                    DisplayUnit displayUnit = new DisplayUnit(tocID, "collection", collectionName, dictionary);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Counts rows linked to the category within this collection and limited to the given series.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String collectionName, String category, ArrayList<String> seriesIdentifiers) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT COUNT(id) FROM collections WHERE id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s)";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(format, identifier);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(category);
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        } catch(Exception e) {
            return Integer.MAX_VALUE - 1;
        }
    }

    /**
     * The offset indexes rows in scan order, because this query has no ORDER BY.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String collectionName, String category, ArrayList<String> seriesIdentifiers) {
        try {
            String format = "SELECT id, attr FROM collections WHERE id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s) LIMIT ?, 1";
            // LIMITING WITH INDEX
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(format, identifier);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(category);
            params.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }

            cursor.moveToFirst();
            String dataUnitId = cursor.getString(0);
            HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dictionary = new HashMap<>();
            dictionary.putAll(attrDict);
            DisplayUnit displayUnit = new DisplayUnit(dataUnitId, "collection", collectionName, dictionary);
            cursor.close();

            return displayUnit;
        } catch(Exception e) {
            return null;
        }
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String collectionName, String category, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT id, attr FROM collections WHERE id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, 1";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(format, identifier, orderClause);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(category);
            params.add(String.format("%d", index));

            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String dataUnitId = cursor.getString(0);
            HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dictionary = new HashMap<>();
            dictionary.putAll(attrDict);
            DisplayUnit displayUnit = new DisplayUnit(dataUnitId, "collection", collectionName, dictionary);
            cursor.close();

            return displayUnit;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Rows come back in scan order, so the range slices an unsorted sequence. Parameters are
     * collection, category, offset, count.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(Range range, String collectionName, String category, ArrayList<String> seriesIdentifiers) {
        try {
            String format = "SELECT id, attr FROM collections WHERE id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s) LIMIT ?, ?";
            // [RANGING WITH LOCATION, LENGTH]
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(format, identifier);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(category);
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));

            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String tocID = cursor.getString(0);
                    HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dictionary = new HashMap<>();
                    dictionary.putAll(attrDict);
                    DisplayUnit displayUnit = new DisplayUnit(tocID, "collection", collectionName, dictionary);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;
        } catch(Exception e) {
            return null;
        }
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(Range range, String collectionName, String category, ArrayList<String> seriesIdentifiers, CatalogSortRule sortRule) {
        try {
            // [1] SQLite Query 날리기 -------------------------------------------------------
            String format = "SELECT id, attr FROM collections WHERE id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND series IN (%s) ORDER BY %s LIMIT ?, ?";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String orderClause = getOrderClauseForSortRule(sortRule, false);
            String sql = String.format(format, identifier, orderClause);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(category);
            params.add(String.format("%d", (int)range.location));
            params.add(String.format("%d", (int)range.length));
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String tocID = cursor.getString(0);
                    HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dictionary = new HashMap<>();
                    dictionary.putAll(attrDict);
                    DisplayUnit displayUnit = new DisplayUnit(tocID, "collection", collectionName, dictionary);
                    displayUnits.add(displayUnit);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return displayUnits;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * This overload adds a membership argument after category. It counts rows that have both the
     * category and the membership, filtered by series.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String collectionName, String category, String membership, ArrayList<String> seriesIdentifiers) {
        try {
            // Parameters bind in text order: collection and category for the category subquery,
            // then collection and membership for the membership subquery. A row must be linked in
            // both tables to be counted.
            String format = "SELECT COUNT(id) FROM collections WHERE id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND " +
                    "id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s)";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(format, identifier);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(category);
            params.add(collectionName);
            params.add(membership);
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return Integer.MAX_VALUE - 1;
            }
            cursor.moveToFirst();
            int count = cursor.getInt(0);
            cursor.close();
            return count;
        } catch(Exception e) {
            return Integer.MAX_VALUE - 1;
        }
    }

    /**
     * This uses the same filter as the category-and-membership count above, so an index below that
     * count should find a row. The offset is zero-based over unsorted rows.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String collectionName, String category, String membership, ArrayList<String> seriesIdentifiers) {
        try {
            String format = "SELECT id, attr FROM collections WHERE id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_category WHERE collection = ? AND category = ? ) ) AND " +
                    "id IN ( SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) ) AND series IN (%s) LIMIT ?, 1";
            String identifier = getInClauseForIdentifiers(seriesIdentifiers);
            String sql = String.format(format, identifier);
            ArrayList<String> params = new ArrayList<String>();
            params.add(collectionName);
            params.add(category);
            params.add(collectionName);
            params.add(membership);
            // The offset is bound last because LIMIT is the last ? in the SQL text.
            params.add(String.format("%d", index));
            Cursor cursor = mDatabase.rawQuery(sql, params.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String dataUnitId = cursor.getString(0);
            HashMap<String, Object> attrDict = this.getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dictionary = new HashMap<>();
            dictionary.putAll(attrDict);
            DisplayUnit displayUnit = new DisplayUnit(dataUnitId, "collection", collectionName, dictionary);
            cursor.close();
            return displayUnit;
        } catch(Exception e) {
            return null;
        }
    }
}
