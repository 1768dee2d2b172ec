package net.jalsavo.papyrus.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import net.jalsavo.papyrus.basekit.Range;

/**
 * Reads display units of a collection from the main tables merged with the tables of the schema
 * named aux. Each query has two halves joined by UNION ALL. The first half is main rows
 * left-joined to their aux attributes, so attr2 is NULL when aux has no row. The second half is
 * rows found only in aux, so attr1 is NULL.
 */
public class CatalogDAO {

    /**
     * Every query names aux.collections, so aux must be attached to this database first. If it is
     * not, rawQuery throws and each method falls back to null, or to the count fallback.
     */
    protected SQLiteDatabase mDatabase;

    /**
     * Returns the unit at zero-based index in the sorted merged list. Returns null when index is
     * past the end or when any step throws.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String collectionName, CatalogSortRule sortRule) {
        DisplayUnit displayUnit = null;
        try {
            //
            // Step 1: Construct an unified SQL.
            // Main rows joined with their aux attributes, followed by the rows that exist only in aux.
            //
            String sql = "SELECT id, attr1, attr2 " +
                    "FROM (" +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM (" +
                    "SELECT id,  attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    "ORDER BY %s " +
                    ") a LEFT JOIN (" +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id" +
                    " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    "ORDER BY %s " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") " +
                    "LIMIT ?, 1";

            // String.format fills the first %s (main subquery) with the main clause and the second
            // (aux subquery) with the aux clause, so the false/true order must match the template.
            // Every % in sql is read as a format specifier, so any literal % added to the SQL must
            // be written %%.
            String orderString = getOrderClauseForSortRule(sortRule, false);
            String orderStringAux = getOrderClauseForSortRule(sortRule, true);
            sql = String.format(sql, orderString, orderStringAux);

            //
            // Step 2: SQL
            //

            List<String> selectionArgs = new ArrayList<String>();
            // Bind values follow the ? positions: main subquery, aux join, aux-only subquery, main
            // anti-join, then the offset.
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            // LIMIT ?, 1 is offset, count. Index 0 gives the first row; index 5 skips five rows
            // and returns the sixth.
            selectionArgs.add(String.format("%d", index));

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);
            // A past-the-end offset returns no rows, which ends here with null rather than an
            // exception.
            int count = cursor.getCount();
            if (count == 0) {
                cursor.close();
                return displayUnit;
            }
            cursor.moveToFirst();

            // Step 3.0: Get the cursor with SQL (single tuple)
            String pk = cursor.getString(0);
            // attr1 is NULL for aux-only rows and attr2 is NULL for main rows without an aux
            // counterpart. Both are passed to getDictionaryWithUTF8String as they come.
            HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

            // Step 3.1: Add.
            HashMap<String, Object> fullDict = new HashMap<String, Object>();
            // Aux attributes are put last, so on a duplicate key the aux value wins over the main
            // one.
            fullDict.putAll(dict1);
            fullDict.putAll(dict2);

            displayUnit = new DisplayUnit(pk, "collection", collectionName, fullDict);

            // Step 4: Close.
            cursor.close();
        }
        catch (Exception e) {
            // A SQL error and a missing row both reach the caller as null.
            return null;
        }
        return displayUnit;
    }

    /**
     * Returns up to range.length units starting at range.location. The SQL has no ORDER BY, so row
     * order is left to SQLite.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(Range range, String collectionName) {

        ArrayList< DisplayUnit > displayUnits;

        try {

            //
            // Step 1: Construct an unified SQL.
            //
            String sql = "SELECT id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id,  attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id" +
                    " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") " +
                    "LIMIT ?, ?";


            //
            // Step 2: SQL
            //

            List<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            // Location becomes the offset and length the count. Location 20 with length 10 gives
            // the rows at zero-based positions 20 to 29. SQLite treats a negative count as no
            // upper bound.
            selectionArgs.add(String.format("%d", (int) range.location));
            selectionArgs.add(String.format("%d", (int) range.length));

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);

            // The list exists before the cursor is read, so an empty result gives an empty list.
            // Null means only that something threw.
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {

                    // Step 3.0: Get the cursor with SQL (single tuple)
                    String pk = cursor.getString(0);
                    HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

                    // Step 3.1: Add.
                    HashMap<String, Object> fullDict = new HashMap<String, Object>();
                    fullDict.putAll(dict1);
                    fullDict.putAll(dict2);

                    DisplayUnit displayUnit = new DisplayUnit(pk, "collection", collectionName, fullDict);
                    displayUnits.add(displayUnit);

                    // Stepping past the last row makes isAfterLast true and ends the loop.
                    cursor.moveToNext();
                }
            }

            // Step 4: Close.
            cursor.close();

        } catch (Exception e) {
            return null;
        }

        return displayUnits;
    }

    /**
     * Same as the unsorted range query, except each half is ordered by the clause built from
     * sortRule for its own table.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(Range range, String collectionName, CatalogSortRule sortRule) {

        ArrayList< DisplayUnit > displayUnits;

        try {

            //
            // Step 1: Construct an unified SQL.
            //
            String sql = "SELECT id, attr1, attr2 " +
                    "FROM (" +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM (" +
                    "SELECT id,  attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    "ORDER BY %s " +
                    ") a LEFT JOIN (" +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id" +
                    " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    "ORDER BY %s " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") " +
                    "LIMIT ?, ?";

            // The main clause fills the first %s and the aux clause the second. Swapping them
            // applies main columns to the aux subquery.
            String orderString = getOrderClauseForSortRule(sortRule, false);
            String orderStringAux = getOrderClauseForSortRule(sortRule, true);
            sql = String.format(sql, orderString, orderStringAux);

            //
            // Step 2: SQL
            //

            List<String> selectionArgs = new ArrayList<String>();
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(String.format("%d", (int) range.location));
            selectionArgs.add(String.format("%d", (int) range.length));

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);

            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {

                    // Step 3.0: Get the cursor with SQL (single tuple)
                    String pk = cursor.getString(0);
                    HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

                    // Step 3.1: Add.
                    HashMap<String, Object> fullDict = new HashMap<String, Object>();
                    fullDict.putAll(dict1);
                    fullDict.putAll(dict2);

                    DisplayUnit displayUnit = new DisplayUnit(pk, "collection", collectionName, fullDict);
                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            // Step 4: Close.
            cursor.close();

        } catch (Exception e) {
            return null;
        }

        return displayUnits;
    }

    /**
     * Counts the rows that the membership index and range queries page through. The membership
     * filter only narrows main rows; every aux-only row of the collection is counted whatever the
     * membership.
     */
    public int getNumberOfDisplayUnitsInCollectionOfName(String collectionName, String membership) {
        int count = 0;
        try {

            //
            // Step 1: Construct an unified SQL.
            //
            String sql = "SELECT COUNT(id) " +
                    "FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    "AND id IN ( " +
                    "SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) " +
                    ") " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id" +
                    " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") ";

            //
            // Step 2: SQL
            //
            List<String> selectionArgs = new ArrayList<String>();
            // Order of ?: main collection, then collection and membership for
            // collection_to_membership, then the aux join, aux-only and anti-join collection
            // names.
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(membership);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);
            // COUNT without GROUP BY always yields one row, so this branch only guards. The
            // fallback 0x7fffffff - 1 is 2147483646, returned here and on any exception, so a
            // failure shows up as a very large count, not as 0.
            if (cursor.getCount() == 0) {
                cursor.close();
                return 0x7fffffff - 1;
            }
            cursor.moveToFirst();

            // Step 3.0: Get the cursor with SQL (single tuple)
            count = cursor.getInt(0);

            // Step 4: Close.
            cursor.close();

        } catch (Exception e) {
            return 0x7fffffff - 1;
        }
        return count;
    }

    /**
     * Returns the unit at zero-based index among members of the collection, with main rows ordered
     * by rowid, or null when index is past the end or anything throws.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String collectionName, String membership) {
        DisplayUnit displayUnit = null;
        try {

            //
            // Step 1: Construct an unified SQL.
            //
            String sql = "SELECT id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    "AND id IN ( " +
                    "SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) " +
                    ") " +
                    "ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id" +
                    " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") " +
                    "LIMIT ?, 1";

            //
            // Step 2: SQL
            //

            List<String> selectionArgs = new ArrayList<String>();
            // Binding order matches the ? order of the SQL; the membership value must stay third.
            selectionArgs.add(collectionName);  // 1
            selectionArgs.add(collectionName);  // 2
            selectionArgs.add(membership);      // 3
            selectionArgs.add(collectionName);  // 4
            selectionArgs.add(collectionName);  // 5
            selectionArgs.add(collectionName);  // 6
            // The offset is always the last ?, after the six filter values.
            selectionArgs.add(String.format("%d", index));

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);
            if (cursor.getCount() == 0) {
                cursor.close();
                return displayUnit;
            }
            cursor.moveToFirst();

            // Step 3.0: Get the cursor with SQL (single tuple)
            String pk = cursor.getString(0);
            HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

            // Step 3.1: Add.
            HashMap<String, Object> fullDict = new HashMap<String, Object>();
            fullDict.putAll(dict1);
            fullDict.putAll(dict2);

            displayUnit = new DisplayUnit(pk, "collection", collectionName, fullDict);

            // Step 4: Close.
            cursor.close();

        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * In this variant the main subquery does not test collections.collection. It keeps only ids
     * that collection_to_membership lists for the collection and membership. This leaves five
     * filter ? instead of six.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String collectionName, String membership, CatalogSortRule sortRule) {
        DisplayUnit displayUnit = null;
        try {

            //
            // Step 1: Construct an unified SQL.
            //
            String sql = "SELECT id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE id IN ( " +
                    "SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) " +
                    ") " +
                    "ORDER BY %s " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id" +
                    " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    "ORDER BY %s " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") " +
                    "LIMIT ?, 1";

            // The first %s is the main subquery and the second is the aux-only one, in that order.
            String orderString = getOrderClauseForSortRule(sortRule, false);
            String orderStringAux = getOrderClauseForSortRule(sortRule, true);
            sql = String.format(sql, orderString, orderStringAux);

            //
            // Step 2: SQL
            //

            List<String> selectionArgs = new ArrayList<String>();
            // The first two values feed collection_to_membership. This variant binds one
            // collection name fewer than the unsorted one, so copying bindings between them shifts
            // every later value.
            selectionArgs.add(collectionName);  // 1
            selectionArgs.add(membership);      // 2
            selectionArgs.add(collectionName);  // 3
            selectionArgs.add(collectionName);  // 4
            selectionArgs.add(collectionName);  // 5
            // Offset for LIMIT ?, 1; index 3 returns the fourth merged row.
            selectionArgs.add(String.format("%d", index));

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);
            if (cursor.getCount() == 0) {
                cursor.close();
                return displayUnit;
            }
            cursor.moveToFirst();

            // Step 3.0: Get the cursor with SQL (single tuple)
            String pk = cursor.getString(0);
            HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

            // Step 3.1: Add.
            HashMap<String, Object> fullDict = new HashMap<String, Object>();
            fullDict.putAll(dict1);
            fullDict.putAll(dict2);

            displayUnit = new DisplayUnit(pk, "collection", collectionName, fullDict);

            // Step 4: Close.
            cursor.close();

        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }

    /**
     * Returns up to range.length members of the collection starting at range.location, or an empty
     * list. The SQL has no ORDER BY, so row order is left to SQLite. The membership filter narrows
     * main rows only.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(Range range, String collectionName, String membership) {
        ArrayList< DisplayUnit > displayUnits;
        try {

            //
            // Step 1: Construct an unified SQL.
            //
            String sql = "SELECT id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    "AND id IN ( " +
                    "SELECT id " +
                    "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) " +
                    ") " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id" +
                    " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                    "SELECT id, attr AS attr2 " +
                    "FROM aux.collections " +
                    "WHERE collection = ? " +
                    ") a LEFT JOIN ( " +
                    "SELECT id, attr AS attr1 " +
                    "FROM collections " +
                    "WHERE collection = ? " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                    ") " +
                    "LIMIT ?, ?";

            //
            // Step 2: SQL
            //

            List<String> selectionArgs = new ArrayList<String>();
            // Same six filter values and order as the membership count query, followed by offset
            // and count.
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(membership);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(String.format("%d", (int)range.location));
            selectionArgs.add(String.format("%d", (int)range.length));

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);

            // An empty page gives an empty list; null is returned only when something throws.
            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {

                    // Step 3.0: Get the cursor with SQL (single tuple)
                    String pk = cursor.getString(0);
                    HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

                    // Step 3.1: Add.
                    HashMap<String, Object> fullDict = new HashMap<String, Object>();
                    fullDict.putAll(dict1);
                    fullDict.putAll(dict2);

                    DisplayUnit displayUnit = new DisplayUnit(pk, "collection", collectionName, fullDict);
                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            // Step 4: Close.
            cursor.close();

        } catch (Exception e) {
            return null;
        }

        return displayUnits;
    }

    /**
     * Sorted range over members. As in the sorted index variant, the main subquery filters by the
     * membership mapping alone, so there are five filter ? before offset and count.
     */
    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(Range range, String collectionName, String membership, CatalogSortRule sortRule) {
        ArrayList< DisplayUnit > displayUnits;
        try {

            //
            // Step 1: Construct an unified SQL.
            //
            String sql = "SELECT id, attr1, attr2 " +
                "FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                        "SELECT id, attr AS attr1 " +
                        "FROM collections " +
                        "WHERE id IN ( " +
                            "SELECT id " +
                            "FROM ( SELECT id FROM collection_to_membership WHERE collection = ? AND membership = ? ) " +
                            ") " +
                        "ORDER BY %s " +
                    ") a LEFT JOIN ( " +
                        "SELECT id, attr AS attr2 " +
                        "FROM aux.collections " +
                        "WHERE collection = ? " +
                    ") b ON a.id = b.id" +
                " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                        "SELECT id, attr AS attr2 " +
                        "FROM aux.collections " +
                        "WHERE collection = ? " +
                        "ORDER BY %s " +
                    ") a LEFT JOIN ( " +
                        "SELECT id, attr AS attr1 " +
                        "FROM collections " +
                        "WHERE collection = ? " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                ") " +
                "LIMIT ?, ?";

            //
            // Step 2: SQL
            //

            String orderString = getOrderClauseForSortRule(sortRule, false);
            // String.format runs before binding and leaves the ? markers untouched, so bindings
            // can be built afterwards.
            String orderStringAux = getOrderClauseForSortRule(sortRule, true);
            sql = String.format(sql, orderString, orderStringAux);

            List<String> selectionArgs = new ArrayList<String>();
            // Order: collection and membership for the mapping subquery, then three collection
            // names, then offset and count.
            selectionArgs.add(collectionName);
            selectionArgs.add(membership);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            selectionArgs.add(collectionName);
            // Location 0 with length 25 returns the first 25 merged rows.
            selectionArgs.add(String.format("%d", (int)range.location));
            selectionArgs.add(String.format("%d", (int)range.length));

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);

            displayUnits = new ArrayList<DisplayUnit>();
            if (cursor.moveToFirst()) {
                while (cursor.isAfterLast() == false) {

                    // Step 3.0: Get the cursor with SQL (single tuple)
                    String pk = cursor.getString(0);
                    HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
                    HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

                    // Step 3.1: Add.
                    HashMap<String, Object> fullDict = new HashMap<String, Object>();
                    fullDict.putAll(dict1);
                    fullDict.putAll(dict2);

                    DisplayUnit displayUnit = new DisplayUnit(pk, "collection", collectionName, fullDict);
                    displayUnits.add(displayUnit);

                    cursor.moveToNext();
                }
            }

            // Step 4: Close.
            cursor.close();

        } catch (Exception e) {
            return null;
        }

        return displayUnits;
    }

    /**
     * Counts units of the collection in a category. Category ids come from both the main and the
     * aux collection_to_category tables, and all four subqueries are narrowed by that id set. IN
     * tests membership only, so an id listed in both mapping tables still counts once per matching
     * collection row.
     */
    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String collectionName, String category) {
        int count = 0;
        try {

            //
            // Step 1: Construct an unified SQL.
            //
            String sql = "SELECT COUNT(id) " +
                "FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                        "SELECT id,  attr AS attr1 " +
                        "FROM collections " +
                        "WHERE id IN ( " +
                            "SELECT id " +
                            "FROM ( " +
                                "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                                "UNION ALL " +
                                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                            ") " +
                        ") " +
                    ") a LEFT JOIN ( " +
                        "SELECT id, attr AS attr2 " +
                        "FROM aux.collections " +
                        "WHERE id IN ( " +
                            "SELECT id " +
                            "FROM ( " +
                                "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                                "UNION ALL " +
                                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                            ") " +
                        ") " +
                    ") b ON a.id = b.id" +
                " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                        "SELECT id, attr AS attr2 " +
                        "FROM aux.collections " +
                        "WHERE id IN ( " +
                            "SELECT id " +
                            "FROM ( " +
                                "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                                "UNION ALL " +
                                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                            ") " +
                        ") " +
                    ") a LEFT JOIN ( " +
                        "SELECT id, attr AS attr1 " +
                        "FROM collections " +
                        "WHERE id IN ( " +
                            "SELECT id " +
                            "FROM ( " +
                                "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                                "UNION ALL " +
                                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                            ") " +
                        ") " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                ")";

            //
            // Step 2: SQL
            //

            List<String> selectionArgs = new ArrayList<String>();
            // Sixteen values in four groups, one per id IN subquery. Each group is a (collection,
            // category) pair for the main mapping table followed by one for the aux mapping table.
            selectionArgs.add(collectionName);
            selectionArgs.add(category);
            selectionArgs.add(collectionName);
            selectionArgs.add(category);

            selectionArgs.add(collectionName);
            selectionArgs.add(category);
            selectionArgs.add(collectionName);
            selectionArgs.add(category);

            selectionArgs.add(collectionName);
            selectionArgs.add(category);
            selectionArgs.add(collectionName);
            selectionArgs.add(category);

            selectionArgs.add(collectionName);
            selectionArgs.add(category);
            selectionArgs.add(collectionName);
            selectionArgs.add(category);

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);
            // COUNT always returns one row, so this is only a guard. The fallback is 2147483646,
            // the same value returned on an exception.
            if (cursor.getCount() == 0) {
                cursor.close();
                return 0x7fffffff - 1;
            }
            cursor.moveToFirst();

            // Step 3.0: Get the cursor with SQL (single tuple)
            count = cursor.getInt(0);

            // Step 4: Close.
            cursor.close();

        } catch (Exception e) {
            return 0x7fffffff - 1;
        }
        return count;
    }

    /**
     * Returns the unit at zero-based index among the collection's units in a category, with
     * subqueries ordered by rowid. Returns null when index is past the end or anything throws.
     */
    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String collectionName, String category) {
        DisplayUnit displayUnit = null;
        try {

            //
            // Step 1: Construct an unified SQL.
            //
            String sql = "SELECT id, attr1, attr2 " +
                "FROM ( " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                        "SELECT id,  attr AS attr1 " +
                        "FROM collections " +
                        "WHERE id IN ( " +
                            "SELECT id " +
                            "FROM ( " +
                                "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                                "UNION ALL " +
                                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                            ") " +
                        ") " +
                        "ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                        "SELECT id, attr AS attr2 " +
                        "FROM aux.collections " +
                        "WHERE id IN ( " +
                            "SELECT id " +
                            "FROM ( " +
                                "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                                "UNION ALL " +
                                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                            ") " +
                        ") " +
                        "ORDER BY rowid " +
                    ") b ON a.id = b.id" +
                " " +
                    "UNION ALL " +
                    "SELECT a.id AS id, attr1, attr2 " +
                    "FROM ( " +
                        "SELECT id, attr AS attr2 " +
                        "FROM aux.collections " +
                        "WHERE id IN ( " +
                            "SELECT id " +
                            "FROM ( " +
                                "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                                "UNION ALL " +
                                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                            ") " +
                        ") " +
                        "ORDER BY rowid " +
                    ") a LEFT JOIN ( " +
                        "SELECT id, attr AS attr1 " +
                        "FROM collections " +
                        "WHERE id IN ( " +
                            "SELECT id " +
                            "FROM ( " +
                                "SELECT id FROM collection_to_category WHERE collection = ? AND category = ? " +
                                "UNION ALL " +
                                "SELECT id FROM aux.collection_to_category WHERE collection = ? AND category = ? " +
                            ") " +
                        ") " +
                        "ORDER BY rowid " +
                    ") b ON a.id = b.id " +
                    "WHERE b.id is NULL " +
                ") " +
                "LIMIT ?, 1";

            //
            // Step 2: SQL
            //

            List<String> selectionArgs = new ArrayList<String>();
            // Same sixteen-value layout as the category count: four subqueries, each binding main
            // then aux (collection, category) pairs.
            selectionArgs.add(collectionName);
            selectionArgs.add(category);
            selectionArgs.add(collectionName);
            selectionArgs.add(category);

            selectionArgs.add(collectionName);
            selectionArgs.add(category);
            selectionArgs.add(collectionName);
            selectionArgs.add(category);

            selectionArgs.add(collectionName);
            selectionArgs.add(category);
            selectionArgs.add(collectionName);
            selectionArgs.add(category);

            selectionArgs.add(collectionName);
            selectionArgs.add(category);
            selectionArgs.add(collectionName);
            selectionArgs.add(category);

            // The offset comes last, after all sixteen category values.
            selectionArgs.add(String.format("%d", index));

            String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

            //
            // Step 3: Filter
            //
            Cursor cursor = mDatabase.rawQuery(sql, selectionArgsArray);
            if (cursor.getCount() == 0) {
                cursor.close();
                return displayUnit;
            }
            cursor.moveToFirst();

            // Step 3.0: Get the cursor with SQL (single tuple)
            String pk = cursor.getString(0);
            HashMap<String, Object> dict1 = getDictionaryWithUTF8String(cursor.getString(1));
            HashMap<String, Object> dict2 = getDictionaryWithUTF8String(cursor.getString(2));

            // Step 3.1: Add.
            HashMap<String, Object> fullDict = new HashMap<String, Object>();
            // Aux attributes are put after main ones, so on a duplicate key the aux value wins.
            fullDict.putAll(dict1);
            fullDict.putAll(dict2);

            displayUnit = new DisplayUnit(pk, "collection", collectionName, fullDict);

            // Step 4: Close.
            cursor.close();

        } catch (Exception e) {
            return null;
        }

        return displayUnit;
    }


}
